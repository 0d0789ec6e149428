import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** First start on an empty record store: language list, sound prompt, banners, title, name entry. */
public class StartUpTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start("memory");
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenNameAndPicture() {
        GameHarness.waitForState(15);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.pressUntil(GameHarness.FIRE, 8);
        assertEquals("French is stored", 2, GameHarness.saveByte(8));
        GameHarness.pressUntil(GameHarness.LEFT_SOFT, 0);
        assertEquals("the left soft key stores sound off", 0, GameHarness.saveByte(9));
        GameHarness.pressUntil(GameHarness.FIRE, 13);
        // The letter grid starts on A: right and fire type B, then C.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.pressUntil(GameHarness.LEFT_SOFT, 14);
        assertEquals("BC", GameHarness.field("playerName"));
        assertEquals('B', GameHarness.saveByte(0) + 32);
        assertEquals('C', GameHarness.saveByte(1) + 32);
        assertEquals(0, GameHarness.saveByte(2));
        GameHarness.pressUntil(GameHarness.FIRE, 2);
    }
}
