/*
 * Plays each game mode to its result, one nested class per mode, each in a fresh JVM with an
 * in-memory record store. The campaign classes go through startFirstStage; the others use
 * openModes to reach the modes page and pick their row. A round is ended by topping out, by the
 * key sequence, by the time limit or by placing tiles directly. Each class then checks the current
 * mode, the state reached and the save bytes where that mode keeps its best score or progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Each game mode started from its menu row and played to its result. The game keeps its state in
 * static fields, so each mode gets its own JVM: the nested classes are run one by one by surefire.
 */
public class ModesTest {
    /**
     * The main-menu row that opens modes page 2; PauseTest uses it as well.
     */
    static final int MODES = 1;

    /** A fresh game on its main menu, with the game modes page open. */
    static void openModes() {
        GameHarness.start("memory");
        GameHarness.reachMenu();
        GameHarness.pick(MODES, 2);
    }

    public static class Campaign {
        @Test
        public void clearingANodesStagesShowsTheirStatsAndUnlocksTheNextNode() {
            GameHarness.start("memory");
            GameHarness.reachMenu();
            GameHarness.startFirstStage();
            // The first node has three stages; the key sequence reaches each stage's goal.
            for (int stage = 0; stage < 3; stage++) {
                GameHarness.waitForPlay();
                GameHarness.winByKeySequence();
                // State 20 is the stage's stats screen, and thirty frames pass before the stage's
                // rank byte is read.
                GameHarness.waitForState(20);
                GameHarness.frames(30);
                // Save bytes 20, 21 and 22 belong to the first node's three stages and are
                // non-zero once each is cleared.
                assertTrue("stage " + stage + " has a time rank", GameHarness.saveByte(20 + stage) > 0);
                GameHarness.press(GameHarness.FIRE);
            }
            // After the third stage the node map, state 21, shows again, and save byte 17 holds 1.
            GameHarness.waitForState(21);
            assertEquals("the next node is unlocked and saved", 1, GameHarness.saveByte(17));
        }
    }

    public static class CampaignContinue {
        @Test
        public void continuingANodeSkipsOnlyItsOwnClearedStages() {
            // A save in which the first node's three stages and the second node's first are cleared.
            byte[] save = (byte[]) GameHarness.field("saveData");
            // These bytes are written into the static save array before start is called, so the
            // game begins with them already set.
            for (int level = 0; level < 4; level++) {
                save[20 + level] = 1;
            }
            GameHarness.start("memory");
            GameHarness.reachMenu();
            GameHarness.startFirstStage();
            // Levels 0 to 2 are all cleared, so play starts at level 3. Byte 23 is set for that
            // level too, yet it is still played because it belongs to the next node.
            assertEquals("the level after the first node's last", 3, GameScreen.roundIndex);
        }
    }

    public static class Endless {
        @Test
        public void gameOverEntersTheScoreInTheTopTenWithTheName() {
            openModes();
            // Row 1 of the modes page is the endless mode, mode 1; step -1 makes pick wait for the
            // menu to be left.
            GameHarness.pick(1, -1);
            GameHarness.waitForPlay();
            assertEquals(1, GameScreen.currentMode);
            GameHarness.topOut();
            int score = (Integer) GameHarness.field("currentScore");
            assertTrue(score > 0);
            GameHarness.leaveResult();
            GameHarness.waitForState(12);
            // The top score is read as a little-endian int at byte 174. Byte 178 + 6 * 9 = 232
            // holds 'P' stored 32 below its character code, so 80 - 32 = 48.
            assertEquals(score, GameHarness.saveInt(174));
            assertEquals('P', GameHarness.saveByte(178 + 6 * 9) + 32);
        }
    }

    public static class Shuffle {
        @Test
        public void rowShowsWithFourLooksAndTheBestIsKept() {
            ((byte[]) GameHarness.field("saveData"))[136] = 4;
            openModes();
            GameHarness.pick(6, -1);
            GameHarness.waitForPlay();
            assertEquals(2, GameScreen.currentMode);
            GameHarness.topOut();
            // The shuffle mode keeps its best score as an int at byte 80.
            assertEquals(GameHarness.field("currentScore"), GameHarness.saveInt(80));
        }
    }

    public static class SingleLook {
        @Test
        public void lookPickerStartsTheRoundAndKeepsItsBest() {
            openModes();
            GameHarness.pick(3, -1);
            // State 26 is the look picker. Ten frames let it settle before fire starts play, and
            // the round's result returns to it.
            GameHarness.waitForState(26);
            GameHarness.frames(10);
            GameHarness.pressUntil(GameHarness.FIRE, 4);
            assertEquals(3, GameScreen.currentMode);
            GameHarness.topOut();
            GameHarness.leaveResult();
            GameHarness.waitForState(26);
            // The single-look mode keeps its best score at byte 84.
            assertEquals(GameHarness.field("currentScore"), GameHarness.saveInt(84));
        }
    }

    public static class TimeAttack {
        @Test
        public void roundEndsAtTheLimitAndTheBestIsKept() {
            openModes();
            // Row 4 opens page 4 of time limits, and its row 0 is picked.
            GameHarness.pick(4, 4);
            GameHarness.pick(0, -1);
            GameHarness.waitForPlay();
            assertEquals(4, GameScreen.currentMode);
            // The shortest limit is 30 seconds.
            for (int i = 0; i < 45 && GameScreen.screenState == 4; i++) {
                // Polling once a second for up to 45 seconds leaves a margin over the 30-second
                // limit.
                GameHarness.sleep(1000);
            }
            assertEquals(9, GameScreen.screenState);
            // The time-attack mode keeps totalScore, not currentScore, as its best at byte 120.
            assertEquals(GameHarness.field("totalScore"), GameHarness.saveInt(120));
            GameHarness.leaveResult();
            GameHarness.waitForState(2);
        }
    }

    public static class Versus {
        @Test
        public void computerPlaysAndAWinGoesOnToTheNextOpponent() {
            openModes();
            GameHarness.pick(2, -1);
            GameHarness.waitForPlay();
            assertEquals(5, GameScreen.currentMode);
            // The computer's piece is fetched before the wait so its column can be checked
            // afterwards.
            ActivePiece computer = (ActivePiece) GameHarness.field("actorComputer");
            GameHarness.waitFor("the computer's pieces", () -> {
                int[][] field = GameHarness.fieldKinds();
                int count = 0;
                for (int[] row : field) {
                    // Columns 8 to 15 are the computer's half, so eight filled cells there, two
                    // pieces' worth, show that it has played.
                    for (int c = 8; c < 16; c++) {
                        count += row[c] != 10 ? 1 : 0;
                    }
                }
                return count >= 8;
            });
            assertTrue(computer.column >= 8);
            GameHarness.winByKeySequence();
            GameHarness.waitForState(9);
            GameHarness.leaveResult();
            // A cursorIndex of 1 marks the second opponent, and the win leads straight back into
            // play, state 4.
            GameHarness.waitFor("the next opponent", () -> GameScreen.cursorIndex == 1 && GameScreen.screenState == 4);
        }
    }

    public static class Puzzle {
        @Test
        public void buildingTheShapeUnlocksTheNextPuzzle() {
            openModes();
            // Row 5 opens page 5 of puzzles, and its row 0 is the first puzzle.
            GameHarness.pick(5, 5);
            GameHarness.pick(0, -1);
            GameHarness.waitForPlay();
            assertEquals(6, GameScreen.currentMode);
            // Four kind-0 tiles in columns 0 and 1 of rows 8 and 9 build the first puzzle's shape
            // without moving a piece.
            Block block = new Block();
            block.setKind(0);
            for (int c = 0; c < 2; c++) {
                GameScreen.placeTile(c, 8, block);
                GameScreen.placeTile(c, 9, block);
            }
            GameHarness.waitForState(9);
            assertEquals("the puzzle is solved", true, GameHarness.field("gameWon"));
            GameHarness.leaveResult();
            GameHarness.waitForState(2);
            // Save byte 137 becomes 1 once the first puzzle is solved.
            assertEquals(1, GameHarness.saveByte(137));
        }
    }
}
