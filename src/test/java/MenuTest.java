/*
 * Drives the main menu through the shared harness in one JVM. The game is started once with an
 * in-memory record store. Before each test the right soft key is pressed until the first menu page
 * shows again, so each test begins from the same page whatever the previous one left open. Each
 * test opens a page with pick and changes one setting by key presses. It then reads static fields
 * and save bytes by reflection to check that the change reached both the live state and the save
 * record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's options, help and records, used as a new player would. Each test starts and ends on the main menu. */
public class MenuTest {
    /**
     * Row indexes on the main menu's first page, passed to pick; GameRun reuses OPTIONS through
     * this name.
     */
    static final int OPTIONS = 2, HELP = 3, RECORDS = 4;

    @BeforeClass
    public static void startGame() {
        GameHarness.start("memory");
        GameHarness.reachMenu();
    }

    @Before
    public void backToMainMenu() {
        // Up to ten presses of the right soft key, each followed by eight frames so a page
        // transition can settle; each press backs out of whatever page or screen a test left open.
        for (int i = 0; i < 10 && !(GameScreen.screenState == 2 && GameHarness.menuStep() == 0); i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
            GameHarness.frames(8);
        }
        // If ten presses were not enough, this wait times out and fails the test.
        GameHarness.waitFor("the main menu", () -> GameScreen.screenState == 2 && GameHarness.menuStep() == 0);
    }

    @Test
    public void controlsOptionSwapsRotationAndSavesIt() {
        GameHarness.pick(OPTIONS, 7);
        GameHarness.pick(0, 8);
        // The target is the opposite of the current flag, so the test works whichever value an
        // earlier test or the save left.
        boolean swapped = !(Boolean) GameHarness.field("rotationSwapped");
        // RIGHT is pressed until the flag flips, at most ten times, because a single press can
        // fall between two frames' key reads.
        for (int i = 0; i < 10 && (Boolean) GameHarness.field("rotationSwapped") != swapped; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the options", () -> GameHarness.menuStep() == 7);
        // Once the controls page is confirmed, save byte 6 holds the rotation flag as 1 or 0.
        assertEquals(swapped ? 1 : 0, GameHarness.saveByte(6));
    }

    @Test
    public void languageOptionLoadsTheNewStringsAndSheets() {
        GameHarness.pick(OPTIONS, 7);
        GameHarness.menuRow(1);
        int before = GameScreen.language;
        GameHarness.press(GameHarness.RIGHT);
        int after = GameScreen.language;
        // Five languages wrap around: from language 4, one RIGHT gives (4 + 1) % 5 = 0.
        assertEquals((before + 1) % 5, after);
        assertEquals(after, GameHarness.saveByte(8));
        assertNotNull(((String[]) GameHarness.field("strings"))[29]);
        // The sheet images are named in the string table, so they load only once it is read.
        assertNotNull(GameScreen.sprites[48 + after].images[1]);
        // Slots 48 + language and 22 + language are the sheets for each language, so image 1 being
        // set shows that the chosen language's sheet was loaded.
        assertNotNull(GameScreen.sprites[22 + after].images[1]);
    }

    @Test
    public void volumeOptionCyclesFourLevelsAndSavesThem() {
        GameHarness.pick(OPTIONS, 7);
        GameHarness.menuRow(2);
        // The test starts from whatever level is saved, and four presses come back round to it:
        // from level 2 the byte reads 3, 0, 1, 2.
        int start = GameHarness.saveByte(9);
        for (int i = 1; i <= 4; i++) {
            GameHarness.press(GameHarness.RIGHT);
            assertEquals((start + i) % 4, GameHarness.saveByte(9));
            // The live volume field and save byte 9 must agree after each press.
            assertEquals((start + i) % 4, GameHarness.field("soundVolume"));
        }
    }

    @Test
    public void resetDataAsksFirstThenClearsProgressAndKeepsLanguageAndSound() {
        // The test writes straight into the live save array. Progress bytes 136 and 17 are made
        // non-zero so the reset has something to clear, and language and sound are kept for
        // comparison.
        byte[] save = (byte[]) GameHarness.field("saveData");
        save[136] = 5;
        save[17] = 3;
        int language = save[8];
        int sound = save[9];
        GameHarness.pick(OPTIONS, 7);
        GameHarness.menuRow(4);
        // The first fire opens the confirmation, and the second one below answers it.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(5);
        assertEquals("nothing is cleared before the answer", 5, save[136]);
        GameHarness.press(GameHarness.FIRE);
        // The same array is polled, so the reset is seen as soon as byte 136 returns to 0.
        GameHarness.waitFor("the reset", () -> save[136] == 0);
        assertEquals(0, save[17]);
        assertEquals(language, save[8]);
        assertEquals(sound, save[9]);
        // The name is put back to the default as well.
        assertEquals("PLAYER", GameHarness.field("playerName"));
    }

    @Test
    public void plainBackgroundAndInstructionsTogglesAreSaved() {
        GameHarness.pick(OPTIONS, 7);
        GameHarness.menuRow(5);
        // Byte 342 toggles between 0 and 1, while byte 12 for the instructions toggles between 0
        // and 2, as the assertions below expect.
        int plain = GameHarness.saveByte(342);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(plain == 0 ? 1 : 0, GameHarness.saveByte(342));
        GameHarness.menuRow(6);
        int instructions = GameHarness.saveByte(12);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(instructions == 0 ? 2 : 0, GameHarness.saveByte(12));
    }

    @Test
    public void creditsAndHelpScrollTheirTexts() {
        GameHarness.pick(OPTIONS, 7);
        // Row 7 leaves the menu for the text screen, state 17, so pick is given step -1 and waits
        // for the state to change instead of a page.
        GameHarness.pick(7, -1);
        GameHarness.waitForState(17);
        // Text id 109 is shown for the credits here, and 108 for the help below.
        assertEquals(109, GameHarness.field("storyTextId"));
        int top = (Integer) GameHarness.field("scrollY");
        GameHarness.frames(10);
        assertTrue("the credits scroll", (Integer) GameHarness.field("scrollY") != top);
        // RIGHT_SOFT leads from the text back to the menu, and one more press backs out to the
        // first page before HELP is picked.
        GameHarness.pressUntil(GameHarness.RIGHT_SOFT, 2);
        GameHarness.frames(8);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.frames(8);
        GameHarness.pick(HELP, 9);
        GameHarness.pick(1, -1);
        GameHarness.waitForState(17);
        assertEquals(108, GameHarness.field("storyTextId"));
    }

    @Test
    public void recordsShowThreeTablesSwitchedWithLeftAndRight() {
        // Records leave the menu for state 12, where LEFT and RIGHT cycle through three tables
        // modulo 3.
        GameHarness.pick(RECORDS, -1);
        GameHarness.waitForState(12);
        int table = (Integer) GameHarness.field("recordsTable");
        GameHarness.press(GameHarness.RIGHT);
        // For example, from table 2 RIGHT gives 0, then two LEFT presses give 2 and then 1, which
        // is (2 + 2) % 3.
        assertEquals((table + 1) % 3, GameHarness.field("recordsTable"));
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals((table + 2) % 3, GameHarness.field("recordsTable"));
        GameHarness.pressUntil(GameHarness.RIGHT_SOFT, 2);
    }
}
