import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, in this JVM, and drives it with key presses
 * the way a player does. Each test class runs in a fresh JVM (see pom.xml), since the game keeps
 * its state in static fields.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameHarness() {
    }

    /** Starts the game with the given record store kind ("memory" or "file") and waits for its first frames. */
    static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "LuminesMIDlet"});
        waitFor("first frames", () -> LuminesMIDlet.game != null && GameScreen.frameCount > 2);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.screenState + ")");
            }
            sleep(5);
        }
    }

    static void frames(int count) {
        long target = GameScreen.frameCount + count;
        waitFor(count + " frames", () -> GameScreen.frameCount >= target);
    }

    /**
     * Waits until the current frame has read its keys: a frame runs its update first and then
     * idles for the rest of its 70 ms, so a key pressed then is read by the next frame.
     */
    static void betweenFrames() {
        long frame = GameScreen.frameCount;
        while (GameScreen.frameCount == frame) {
            sleep(1);
        }
        sleep(35);
    }

    /** Presses and releases a key, holding it for two frames. */
    static void press(int keyCode) {
        betweenFrames();
        LuminesMIDlet.game.keyPressed(keyCode);
        frames(2);
        LuminesMIDlet.game.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Presses a key until the screen state becomes the expected one. Each press waits for the screen
     * to settle first, so no press lands on a screen that a transition leads to.
     */
    static void pressUntil(int keyCode, int state) {
        for (int i = 0; i < 20 && GameScreen.screenState != state; i++) {
            int before = GameScreen.screenState;
            frames(8);
            if (GameScreen.screenState != before) {
                continue;
            }
            press(keyCode);
            long end = GameScreen.frameCount + 30;
            waitFor("a change from state " + before, () -> GameScreen.screenState != before || GameScreen.frameCount > end);
        }
        waitFor("state " + state, () -> GameScreen.screenState == state);
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> GameScreen.screenState == state);
    }

    /** A static field of GameScreen, private ones included. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Byte i of the 355-byte save record the game keeps in memory and writes to the record store. */
    static int saveByte(int i) {
        return ((byte[]) field("saveData"))[i];
    }

    /** First start: English, sound off, the banners skipped; stops at name entry. */
    static void reachNameEntry() {
        waitForState(15);
        frames(2);
        pressUntil(FIRE, 8);
        pressUntil(LEFT_SOFT, 0);
        pressUntil(FIRE, 13);
    }

    /** First start on to the main menu, with the default name. */
    static void reachMenu() {
        reachNameEntry();
        pressUntil(LEFT_SOFT, 14);
        pressUntil(FIRE, 2);
    }

    /** From the main menu of a fresh save: play, no instructions, the first node, its first stage. */
    static void startFirstStage() {
        pick(0, 1);
        pick(0, -1);
        // The instructions prompt, the node map and the goal card each take fire once settled.
        for (int i = 0; i < 40 && GameScreen.screenState != 4; i++) {
            int before = GameScreen.screenState;
            frames(8);
            if (GameScreen.screenState == before && (before == 25 || before == 21 || before == 22)) {
                press(FIRE);
            }
        }
        waitForState(4);
    }

    /** Holds a key for the given number of frames. */
    static void hold(int keyCode, int count) {
        betweenFrames();
        LuminesMIDlet.game.keyPressed(keyCode);
        frames(count);
        LuminesMIDlet.game.keyReleased(keyCode);
        frames(1);
    }

    /** The field, 16 columns by 10 rows: the kind of each cell, 10 for empty. */
    static int[][] fieldKinds() {
        Block[] cells = (Block[]) field("boardCells");
        int[][] kinds = new int[10][16];
        for (int i = 0; i < 160; i++) {
            kinds[i / 16][i % 16] = cells[i].kind;
        }
        return kinds;
    }

    static int filledCells() {
        int count = 0;
        for (int[] row : fieldKinds()) {
            for (int kind : row) {
                count += kind != 10 ? 1 : 0;
            }
        }
        return count;
    }

    /** The menu page and the row the cursor is on. */
    static int menuStep() {
        return (Integer) field("menuPage");
    }

    static int menuRow() {
        return ((int[]) field("menuSelections"))[menuStep()];
    }

    /** Moves the menu cursor down to a row of the current page. */
    static void menuRow(int row) {
        for (int i = 0; i < 12 && menuRow() != row; i++) {
            press(DOWN);
        }
        waitFor("menu row " + row, () -> menuRow() == row);
    }

    /** Picks a row of the current menu page and waits for the given page, or for the menu to be left. */
    static void pick(int row, int step) {
        menuRow(row);
        int from = menuStep();
        for (int i = 0; i < 10 && menuStep() == from && GameScreen.screenState == 2; i++) {
            press(FIRE);
            frames(6);
        }
        waitFor("menu page " + step, () -> menuStep() == step || GameScreen.screenState != 2);
        frames(8);
    }

    /** Drops pieces until the round is over. */
    static void topOut() {
        for (int i = 0; i < 80 && GameScreen.screenState == 4; i++) {
            hold(DOWN, 12);
        }
        waitForState(9);
    }

    /** The key sequence 1, 3, 6, 0 that the game reads as an instant goal or win. */
    static void winByKeySequence() {
        for (int i = 0; i < 5 && GameScreen.screenState == 4; i++) {
            for (int key : new int[] {'1', '3', '6', '0'}) {
                press(key);
            }
        }
    }

    /** Leaves the result screen once it takes keys. */
    static void leaveResult() {
        frames(30);
        for (int i = 0; i < 20 && GameScreen.screenState == 9; i++) {
            press(FIRE);
            frames(3);
        }
    }

    /** Waits for play, turning the pages of the goal card on the way. */
    static void waitForPlay() {
        waitFor("play", () -> GameScreen.screenState == 4 || GameScreen.screenState == 22);
        while (GameScreen.screenState == 22) {
            frames(8);
            press(FIRE);
        }
        waitForState(4);
    }

    static int saveInt(int offset) {
        return saveByte(offset) & 0xFF | (saveByte(offset + 1) & 0xFF) << 8 | (saveByte(offset + 2) & 0xFF) << 16 | saveByte(offset + 3) << 24;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
