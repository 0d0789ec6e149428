import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The quit key on the first screen ends the game; the language is asked again next time. */
public class QuitTest {
    @Test
    public void rightSoftKeyOnTheLanguageListQuits() {
        GameHarness.start("memory");
        GameHarness.waitForState(15);
        GameHarness.frames(2);
        LuminesMIDlet.game.keyPressed(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the MIDlet to be destroyed", () -> LuminesMIDlet.instance == null);
        assertEquals(false, GameScreen.running);
        assertNull(LuminesMIDlet.game);
        assertEquals(111, GameHarness.saveByte(8));
    }
}
