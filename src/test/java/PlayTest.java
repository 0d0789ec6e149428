/*
 * Checks the rules of one round in the first campaign stage, started once in an in-memory JVM. The
 * tests run in name order on the same board. They cover where a dropped piece lands, how a turn
 * moves its blocks, how a one-colour square and a special block are cleared and counted, and that
 * topping out ends the round. The board is read through fieldKinds, a 10-row by 16-column grid of
 * cell kinds. Some tests place tiles directly with GameScreen's static methods instead of playing
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of a round, played in the first campaign stage. The tests run in name order on one round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startRound() {
        GameHarness.start("memory");
        GameHarness.reachMenu();
        GameHarness.startFirstStage();
    }

    @Test
    public void test1PieceLandsInItsOwnFourCells() {
        ActivePiece piece = GameScreen.actorPlayer;
        // A row of -2 or more means a piece is on its way, and its kinds are read before it lands.
        GameHarness.waitFor("a piece", () -> piece.row >= -2 && GameScreen.screenState == 4);
        int column = piece.column;
        int[] kinds = {piece.blocks[0].kind, piece.blocks[1].kind, piece.blocks[2].kind, piece.blocks[3].kind};
        // DOWN is held rather than pressed, so the piece keeps dropping until four cells are
        // filled.
        LuminesMIDlet.game.keyPressed(GameHarness.DOWN);
        GameHarness.waitFor("the piece to land", () -> GameHarness.filledCells() >= 4);
        LuminesMIDlet.game.keyReleased(GameHarness.DOWN);
        // Exactly four cells are filled, because the board was empty and the piece covers rows 8
        // and 9 of its two columns.
        assertEquals(4, GameHarness.filledCells());
        int[][] field = GameHarness.fieldKinds();
        // Blocks 0 to 3 sit top-left, top-right, bottom-right and bottom-left.
        assertEquals(kinds[0], field[8][column]);
        assertEquals(kinds[1], field[8][column + 1]);
        assertEquals(kinds[2], field[9][column + 1]);
        assertEquals(kinds[3], field[9][column]);
    }

    @Test
    public void test2RotationStaysOnTheGrid() {
        ActivePiece piece = GameScreen.actorPlayer;
        // A row of 1 or more means the next piece has entered the field.
        GameHarness.waitFor("the next piece in the field", () -> piece.row >= 1);
        int[] before = {piece.blocks[0].kind, piece.blocks[1].kind, piece.blocks[2].kind, piece.blocks[3].kind};
        int x = piece.blocks[0].posX;
        int y = piece.blocks[0].posY;
        // A key press can fall between two frames' reads; it is pressed again until the piece turns.
        for (int i = 0; i < 3 && piece.blocks[0].posX == x && piece.blocks[0].posY == y; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        for (int i = 0; i < 4; i++) {
            // Block offsets are 0 or 10 on each axis, so after a turn every block must still sit
            // on one of the four corners.
            assertTrue("x " + piece.blocks[i].posX, piece.blocks[i].posX == 0 || piece.blocks[i].posX == 10);
            assertTrue("y " + piece.blocks[i].posY, piece.blocks[i].posY == 0 || piece.blocks[i].posY == 10);
        }
        // A quarter turn moves each block to the next corner.
        int[] after = new int[4];
        for (int i = 0; i < 4; i++) {
            // Top-row blocks map x 0 and 10 to corners 0 and 1, and bottom-row blocks map x 10 to
            // 2 and x 0 to 3. For example, posY 10 with posX 0 gives 3 - 0 = 3, the bottom-left
            // corner.
            int corner = piece.blocks[i].posY == 0 ? piece.blocks[i].posX / 10 : 3 - piece.blocks[i].posX / 10;
            after[corner] = piece.blocks[i].kind;
        }
        boolean turned = true;
        boolean turnedBack = true;
        for (int i = 0; i < 4; i++) {
            // Either direction passes, because which way fire turns depends on the rotation swap
            // setting.
            turned &= after[(i + 1) % 4] == before[i];
            turnedBack &= after[(i + 3) % 4] == before[i];
        }
        assertTrue(java.util.Arrays.toString(before) + " -> " + java.util.Arrays.toString(after), turned || turnedBack);
    }

    @Test
    public void test3OneColourSquareIsClearedBySweepAndScores() {
        int score = (Integer) GameHarness.field("currentScore");
        Block block = new Block();
        block.setKind(1);
        // Kind 1 in columns 0 and 1 of rows 8 and 9 makes a 2 by 2 square of one colour for the
        // sweep to clear.
        GameScreen.placeTile(0, 8, block);
        GameScreen.placeTile(1, 8, block);
        GameScreen.placeTile(0, 9, block);
        GameScreen.placeTile(1, 9, block);
        // Cleared cells read 10, the empty kind.
        GameHarness.waitFor("the sweep to clear the square", () -> GameHarness.fieldKinds()[9][0] == 10 && GameHarness.fieldKinds()[9][1] == 10);
        assertTrue((Integer) GameHarness.field("currentScore") > score);
    }

    @Test
    public void test3SpecialBlockUnderADropIsCountedOnce() {
        Block block = new Block();
        block.setKind(3);
        // The tile is placed right after a frame's update, so no update runs between the placement
        // and the drop.
        GameHarness.betweenFrames();
        GameScreen.placeTile(15, 9, block);
        int combo = GameScreen.goalProgress;
        // A drop at column 14 whose clearing row is row 9 clears columns 13 to 15 of that row.
        GameScreen.tryDropColumn(14, 7, false);
        assertEquals(10, GameHarness.fieldKinds()[9][15]);
        // goalProgress rises by exactly one, showing that the special block under the drop is
        // counted once.
        assertEquals(combo + 1, GameScreen.goalProgress);
    }

    @Test
    public void test4ToppingOutEndsTheRound() {
        for (int i = 0; i < 40 && GameScreen.screenState == 4; i++) {
            // Each fifteen-frame hold drops a piece quickly, and forty holds are enough to stack
            // the columns past the top.
            GameHarness.hold(GameHarness.DOWN, 15);
        }
        GameHarness.waitForState(9);
    }
}
