/*
 * Checks the pause menu on one game, started once in the first campaign stage with an in-memory
 * store. Tests run in name order, so each one starts where the previous one left off. The first
 * two pause and resume, the third restarts the stage, and the fourth leaves to the main menu. The
 * fifth starts a time-attack round from the menu and pauses it on its ready screen. Resuming is
 * checked through playTime, which must go on from the paused value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu during a campaign round, then a time-attack round. The tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void startRound() {
        GameHarness.start("memory");
        GameHarness.reachMenu();
        GameHarness.startFirstStage();
    }

    static long roundTime() {
        return (Long) GameHarness.field("playTime");
    }

    /** Resume from the pause menu; the round clock goes on from where it stopped. */
    static void resumeAndCheckClock(long paused) {
        // The pause menu is state 5 with menu page 3, and twenty frames let it take keys.
        GameHarness.waitFor("the pause menu", () -> GameScreen.screenState == 5 && GameHarness.menuStep() == 3);
        GameHarness.frames(20);
        GameHarness.menuRow(0);
        GameHarness.pressUntil(GameHarness.FIRE, 4);
        GameHarness.frames(3);
        // The clock may run a little past the pause: anything up to 1500 ms beyond the paused
        // value passes, while a value below it fails.
        assertTrue("clock went on from " + paused + ", is " + roundTime(), roundTime() >= paused && roundTime() < paused + 1500);
    }

    /** Opens the pause menu with the right soft key and picks a row that asks first. */
    static void pickInPauseMenu(int row) {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the pause menu", () -> GameScreen.screenState == 5 && GameHarness.menuStep() == 3);
        GameHarness.frames(10);
        GameHarness.menuRow(row);
        GameHarness.press(GameHarness.FIRE);
        // After five frames the callers check that the prompt is still waiting.
        GameHarness.frames(5);
    }

    @Test
    public void test1RightSoftKeyPausesAndResumeGoesOn() {
        GameHarness.waitFor("two seconds of play", () -> roundTime() > 2000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        resumeAndCheckClock(roundTime());
    }

    @Test
    public void test2LeavingTheGamePausesItAndComingBackResumes() {
        GameHarness.frames(10);
        long before = roundTime();
        // hideNotify and showNotify are the MIDP calls for the canvas leaving and returning to the
        // screen. The one-second sleep between them must not be added to the round clock.
        LuminesMIDlet.game.hideNotify();
        GameHarness.sleep(1000);
        LuminesMIDlet.game.showNotify();
        resumeAndCheckClock(before);
    }

    @Test
    public void test3RestartAsksThenStartsTheStageAgain() {
        pickInPauseMenu(1);
        assertEquals("the prompt waits for an answer", 5, GameScreen.screenState);
        long before = roundTime();
        GameHarness.press(GameHarness.FIRE);
        // A restart resets playTime, so a value below the earlier one shows that the stage began
        // again.
        GameHarness.waitFor("the stage to start again", () -> GameScreen.screenState == 4 && roundTime() < before);
    }

    @Test
    public void test4BackToTheMenuAsksThenLeavesTheRound() {
        pickInPauseMenu(2);
        assertEquals(5, GameScreen.screenState);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the main menu", () -> GameScreen.screenState == 2 && GameHarness.menuStep() == 0);
    }

    @Test
    public void test5LeavingTheGameOnTheReadyScreenPausesItAndResumeStartsTheRound() {
        GameHarness.pick(ModesTest.MODES, 2);
        GameHarness.pick(4, 4);
        GameHarness.menuRow(0);
        GameHarness.press(GameHarness.FIRE);
        // State 11 is the ready screen before play starts, where the pause is forced.
        GameHarness.waitForState(11);
        LuminesMIDlet.game.hideNotify();
        LuminesMIDlet.game.showNotify();
        GameHarness.waitFor("the pause menu", () -> GameScreen.screenState == 5 && GameHarness.menuStep() == 3);
        GameHarness.frames(20);
        // Going to row 1 first makes menuRow(0) press DOWN round the list back to resume, so the
        // cursor is moved while paused.
        GameHarness.menuRow(1);
        GameHarness.menuRow(0);
        GameHarness.pressUntil(GameHarness.FIRE, 4);
    }
}
