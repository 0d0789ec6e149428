import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One run of the game in its own JVM, for the tests that quit and start again: "first" answers the
 * first-start screens with an empty name, turns the volume up and quits from the menu's Exit; "second" starts, goes on
 * to the menu and prints the screens it passed and the player's name.
 */
public class GameRun {
    public static void main(String[] args) {
        Set<Integer> states = new LinkedHashSet<>();
        Thread watcher = new Thread(() -> {
            while (true) {
                states.add(GameScreen.screenState);
                GameHarness.sleep(2);
            }
        });
        watcher.setDaemon(true);
        GameHarness.start("file");
        watcher.start();
        if (args[0].equals("first")) {
            GameHarness.reachNameEntry();
            GameHarness.pressUntil(GameHarness.LEFT_SOFT, 14);
            GameHarness.pressUntil(GameHarness.FIRE, 2);
            // Volume up one step in the options, then back to the main menu.
            GameHarness.pick(MenuTest.OPTIONS, 7);
            GameHarness.menuRow(2);
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.press(GameHarness.RIGHT_SOFT);
            GameHarness.waitFor("the main menu", () -> GameHarness.menuStep() == 0);
            GameHarness.frames(8);
            // Up from the first row wraps to Exit.
            GameHarness.press(GameHarness.UP);
            GameHarness.press(GameHarness.FIRE);
        } else {
            GameHarness.waitFor("the title", () -> GameScreen.screenState == 1);
            GameHarness.pressUntil(GameHarness.FIRE, 2);
        }
        System.out.println("STATES=" + states);
        System.out.println("NAME=" + GameHarness.field("playerName"));
        System.out.println("VOLUME=" + GameHarness.saveByte(9));
        System.out.flush();
        GameHarness.sleep(3000);
        System.exit(0);
    }
}
