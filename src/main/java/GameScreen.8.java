import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static int selectedItem = -1;
    public static int spriteBase = -1;
    public static boolean active = true;
    public static long lastTime = 0L;
    private static boolean idle;
    private static long clockMillis;
    public static long frameTime;
    public static int textHeight = 9;
    public static int centerX = 130;
    public static int centerY = 75;
    public static int scrollOffset = 0;
    public static int screenState = -1;
    private static int savedScreenState;
    public static boolean gameOver = false;

    // ── Board ─────────────────────────────────────────────────────────────
    private static int levelIndex;
    private static short[] blockXs;
    private static short[] frameTable;
    private static short[] blockColors;
    private static short[] activeTable;
    private static short[] levelFlagsJ;
    private static short[] frameDelays;
    private static byte[][] boardData = new byte[20][];
    private static byte[] headerBytes;
    /** Block cell patterns [variant][x*2, y*2, ...]. */
    private static byte[][] packedRows;
    public static SpriteSheet[] sprites;
    public static Image[] images;

    // ── Animation ─────────────────────────────────────────────────────────
    public static int animIndex;
    public static int currentFrame;
    public static int cursorIndex;
    public static int alertState;
    public static int lastChoice;
    private static int bonusTimer;
    private static byte[] audioBuffer;
    private static int bonusStep = 0;
    private static int prevPrevScreen;
    private static int[] highScores = new int[10];
    public static int currentMode;
    private static int chosenItem;
    private static int selectedRow;
    private static int selectedColumn;
    private static int countdown;
    private static int blinkTimer;
    private static int difficulty3 = 2;
    private static long startTime;
    private static long baseTime;
    private static int lifeCount;
    private static int coinsLeft;
    private static int bestRun;
    private static int baseY;
    private static int animStep;

    // ── Drag / combo ──────────────────────────────────────────────────────
    private static int comboCount;
    private static boolean boardChanged = false;
    private static int cameraX;
    private static int highlightIndex2;
    private static boolean animating2;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static boolean drawBoard;
    private static boolean blocked;
    private static boolean ammoLow;
    private static boolean flagI;
    private static int bestScore3;
    public static int lastScore;
    private static int totalScore;
    private static int cellRange;
    private static int comboBonus;
    private static int bonus;
    private static int levelTimeScore;
    private static int clearedCells;
    private static int bonusTier;
    private static int gridOffsetX;
    private static boolean flagK;
    private static int dragTimer;
    private static int hintTimer;
    private static int hintOffsetY;

    // ── Actors ────────────────────────────────────────────────────────────
    public static BoardSprite actorPlayer = new BoardSprite();
    private static BoardSprite actorPool = new BoardSprite();

    private static Block[] blocks = new Block[12];
    private static Block[] buttonGroup = new Block[4];
    /** Shared sentinel returned for out-of-range board coordinates. */
    private static Block dialogButton = new Block(11);
    private static Block[] boardCells;
    private static int dragY;
    private static int clearFlash;
    private static int animTimer;
    private static int animStep2;
    private static int barColor;
    private static int bonusX;
    private static int bonusY;
    static int actionMode = 0;
    private static int dropPhase;
    private static boolean allowPlace;
    private static int shakeX;
    private static int shakeY;
    private static int flashTimer;
    private static int beatHits;
    private static boolean beatRunning;

    // =========================================================================
    //  Detonate the special block at (x, y) and clear the cells it reaches

    private static void cascadeFill(int x, int y) {
        Block cell = tileAt(x, y);
        // The visited bit is set before any neighbour is examined, so a chain that leads back to
        // this cell does not detonate it again.
        cell.flags |= 8192;

        if (cell.type == 4) cell.playEffect(4);
        else if (cell.type == 5) cell.playEffect(5);
        else if (cell.type == 6) cell.playEffect(6);

        if (cell.type == 3) {
            // These are (dx, dy) pairs for the eight surrounding cells, read two at a time.
            int[] neighbours = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
            for (int i = 0; i < 8; i++) {
                Block nb;
                if ((nb = tileAt(x + neighbours[i * 2], y + neighbours[i * 2 + 1])).type >= 3 && nb.type <= 6 && (nb.flags & 8192) == 0)
                    cascadeFill(x + neighbours[i * 2], y + neighbours[i * 2 + 1]);
                // Type 10 is empty and the out-of-range sentinel has type 11, so this skips empty
                // cells and off-board neighbours. A neighbour that just cascaded was already set
                // to 10 by its own call, so it is not scored twice.
                if (nb.type < 10) {
                    int score = animTimer;
                    if (nb.type == 8) {
                        // A type 8 cell stores the running score, animTimer plus animStep2, as its
                        // own points.
                        nb.points = (score += animStep2);
                        nb.playEffect(32);
                    }
                    if (nb.type == 7)
                        recordEffect(nb);
                    addScore(score);
                    checkCell(x + neighbours[i * 2], y + neighbours[i * 2 + 1]);
                    // Cells already flagged 4096 were counted earlier, so they are not added to
                    // the combo a second time.
                    if ((nb.flags & 4096) == 0) comboCount++;
                    nb.type = 10; nb.flags = 1; nb.playEffect(7);
                }
            }
        }

        if (cell.type == 4 || cell.type == 6) {
            for (int i = 0; i < 16; i++) {
                Block nb;
                if ((nb = tileAt(i, y)).type >= 3 && nb.type <= 6 && (nb.flags & 8192) == 0)
                    cascadeFill(i, y);
                // The detonating cell is skipped here because it is scored once at the end of the
                // method.
                if (nb.type < 10 && i != x) {
                    int score = animTimer;
                    if (nb.type == 8) {
                        nb.points = (score += animStep2);
                        nb.playEffect(32);
                    }
                    if (nb.type == 7)
                        recordEffect(nb);
                    addScore(score);
                    checkCell(i, y);
                    if ((nb.flags & 4096) == 0) comboCount++;
                    nb.type = 10; nb.flags = 1; nb.playEffect(7);
                }
            }
        }

        if (cell.type == 5 || cell.type == 6) {
            for (int i = 0; i < 10; i++) {
                Block nb;
                if ((nb = tileAt(x, i)).type >= 3 && nb.type <= 6 && (nb.flags & 8192) == 0)
                    cascadeFill(x, i);
                if (nb.type < 10 && i != y) {
                    int score = animTimer;
                    if (nb.type == 8) {
                        nb.points = (score += animStep2);
                        nb.playEffect(32);
                    }
                    if (nb.type == 7)
                        recordEffect(nb);
                    addScore(score);
                    checkCell(x, i);
                    if ((nb.flags & 4096) == 0) comboCount++;
                    nb.type = 10; nb.flags = 1; nb.playEffect(7);
                }
            }
        }

        cell.type = 10; cell.flags = 1;
        comboCount++;
        addScore(animTimer);
        checkCell(x, y);
        flagA = true;
    }

    // =========================================================================
    //  Returns the single tile type left on the board, 10 if empty, 11 if mixed

    private static int uniformTileType() {
        int type = 10;
        // The scan stops at the second distinct non-empty type and returns 11.
        for (int i = 159; i >= 0; i--) {
            if (boardCells[i].type != 10) {
                if (type == 10) type = boardCells[i].type;
                else if (type != boardCells[i].type) return 11;
            }
        }
        return type;
    }

    private static void handleInput() {
        if (isKeyPressed(262144)) {
            pauseGame();
            // prevPrevScreen must be saved before bonusStep is overwritten.
            prevPrevScreen = bonusStep; bonusStep = 3;
            highScores[bonusStep] = 0;
            savedScreenState = screenState;
            setState(5);
        }
        if (cycleRotateKey()) {
            if (currentMode == 5) enterState(true, actorPool);
            else if (currentMode == 6) enterState(true, null);
            else {
                comboCount += getStat(3);
                baseY = comboCount; checkStageGoal();
            }
        }
        // While allowPlace is set, movement and rotation are ignored except in mode 5.
        if (allowPlace && currentMode != 5) return;
        if (isKeyHeld(33024)) {
            int col;
            addScore(col = actorPlayer.drop(isKeyPressed(33024)));
            return;
        }
        if (isKeyHeld(4242)) {
            if (isKeyPressed(4242)) actorPlayer.moveLeft(); else actorPlayer.shift(-2, 0);
            return;
        }
        if (isKeyHeld(8776)) {
            if (isKeyPressed(8776)) actorPlayer.moveRight(); else actorPlayer.shift(2, 0);
            return;
        }
        Block btn;
        if (isKeyPressed(65568)) {
            // A first cell flagged 0x8000 blocks rotation. flagI reverses the direction of both
            // rotate keys.
            if (((btn = actorPlayer.cells[0]).flags & 0x8000) == 0) {
                actorPlayer.rotate(!flagI); actorPlayer.refresh(); return;
            }
        } else if (isKeyPressed(16388) && ((btn = actorPlayer.cells[0]).flags & 0x8000) == 0) {
            actorPlayer.rotate(flagI); actorPlayer.refresh();
        }
    }

    private static void chooseDifficulty() {
        difficulty3 = getStat(5);
    }

    private static void startNextRound() {
        lastScore++; lastChoice++;
        if (currentMode != 1 && currentMode != 3 && currentMode != 2) { comboCount = 0; baseY = 0; cameraX = 0; }
        if (currentMode == 5) {
            int stage;
            // The stage index is capped at 5 so the three-entry rows of activeTable are not read
            // past the last stage.
            if ((stage = lastScore) >= 6) stage = 5;
            actorPool.configure(activeTable[13 + stage * 3], activeTable[12 + stage * 3]);
            actorPlayer.configure(activeTable[13 + stage * 3], activeTable[12 + stage * 3]);
            dragY = 0;
        } else if (currentMode == 4) {
            actorPlayer.configure(levelFlagsJ[5], levelFlagsJ[4]);
        } else {
            if (currentMode == 0) { setupStage(); chooseDifficulty(); dragY = -21; }
            else { lifeCount = getStat(3); coinsLeft = 90 * lifeCount / 100; dragY = 0; }
            actorPlayer.configure(getStat(1), getStat(0));
        }
        if (currentMode == 0) { startBeatClock(120, clockMillis); setState(22); bonusTimer = 0; }
    }

    private static void setupRoundView() {
        startBeatClock(frameTable[currentFrame + 5 + ((currentMode == 0 || (currentMode == 5 && alertState >= 0)) ? levelIndex : 2)], clockMillis);
        if (currentMode == 5) setDropLimits(activeTable[32 + cursorIndex * 7], activeTable[33 + cursorIndex * 7]);
        else setDropLimits(0, frameTable[currentFrame + 5 + levelIndex] / 280);
        drawBoard = true; flagD = false;
        if (currentMode == 0) { actorPlayer.enabled = actorPool.enabled = getStat(11) == 100; dropPhase = 0; }
        else if (currentMode == 5) { actorPlayer.enabled = actorPool.enabled = activeTable[35 + cursorIndex * 7] == 100; }
        else actorPlayer.enabled = actorPool.enabled = true;
        if (currentMode != 1 && currentMode != 2) { baseY = 0; comboCount = 0; }
    }

    private static void addScore2(int points) {
        totalScore += points; beatHits++;
        if (bestScore3 <= totalScore) bestScore3 = totalScore;
        if (currentMode == 0 && comboCount - baseY >= 10 && lastScore > 0 && blocks[0].type != 9) {
            // The tier depends on clears since baseY: 10–15 gives 0, 16–21 gives 1, 22–29 gives 2,
            // and 30 or more gives 3.
            if      (comboCount - baseY < 16) bonusTier = 0;
            else if (comboCount - baseY < 22) bonusTier = 1;
            else if (comboCount - baseY < 30) bonusTier = 2;
            else                              bonusTier = 3;
            // The counter is decremented after each placement and the loop runs while it is still
            // zero or more, so tier 0 places one bonus block and tier 3 places four. Only free
            // slots (flags 0) are used, up to 12.
            for (int i = 0; i < 12 && bonusTier >= 0; i++) {
                if (blocks[i].flags == 0) { blocks[i].type = 8; blocks[i].flags = 32; bonusTier--; }
            }
        }
        advanceAnimation();
        if (screenState != 22) checkStageGoal();
        if (currentMode == 5) {
            int oldCellRange = cellRange;
            if (bonusX > bonusY) {
                cellRange++; if (cellRange > 12) cellRange = 12;
                // cellRange stays within 4..12. The player owns columns 0..cellRange and the pool
                // owns the rest. For example, cellRange 12 gives gridOffsetX 60 - 8 = 52.
                gridOffsetX = (cellRange * 10 >> 1) - 8; flagK = true;
                if (bonusX >= 10) dragTimer = 0;
            } else if (bonusX < bonusY) {
                cellRange--; if (cellRange < 4) cellRange = 4;
                gridOffsetX = ((16 - cellRange) * 10 >> 1) - 8; flagK = false;
                if (bonusY >= 10) dragTimer = 0;
            }
            actorPlayer.setRange(0, cellRange); actorPool.setRange(cellRange, 16);
            bonusX = 0; bonusY = 0;
            // The lock timer restarts only when the split between player and pool actually moved.
            if (oldCellRange != cellRange) setLockTimer(true, null);
        }
    }

    private static void advanceAnimation() {
        int offset = 4 * ((currentMode == 0 || (currentMode == 5 && alertState >= 0)) ? levelIndex : 2);
        // beatHits was already incremented by the caller, so the -1 makes the first hit index 0.
        // For example, a period of 4 with a table entry of 1 fires on hits 1, 5, 9 and so on.
        if ((beatHits - 1) % frameTable[currentFrame + 11 + offset] == frameTable[currentFrame + 8 + offset + animStep] - 1) {
            sprites[11 + animIndex].play(); animStep++;
            if (animStep >= frameTable[currentFrame + 2]) { animStep = 0; animating2 = false; }
            // A zero delay leaves actionMode alone, which also avoids a modulo by zero.
            if (frameDelays[animIndex] != 0) actionMode = (actionMode + 1) % frameDelays[animIndex];
        }
    }

    private static void checkStageGoal() {
        if (currentMode == 5) {
            int stage;
            if ((stage = lastScore) >= 6) stage = 5;
            if (comboCount >= activeTable[14 + stage * 3]) { startNextRound(); return; }
        } else if (currentMode != 4 && currentMode != 6 && currentMode != 7) {
            if (comboCount >= getStat(3)) {
                if (currentMode == 0) {
                    // ammoLow latches, so dragY is set to 1 only on the first time the goal is
                    // reached in mode 0.
                    if (!ammoLow) { dragY = 1; ammoLow = true; }
                } else {
                    // Any excess over the goal carries into the next level. For example, goal 30
                    // and count 34 leave 4.
                    comboCount -= getStat(3); cameraX = comboCount;
                    if (currentMode == 3) {
                        lastScore++; lastChoice++;
                        lifeCount = getStat(3); coinsLeft = 90 * lifeCount / 100;
                    } else nextLevel();
                }
            }
        }
    }

    // =========================================================================
    //  Pattern highlight — marks board cells matching the chosen pattern
    // =========================================================================

    private static void markMatches() {
        int item = chosenItem;
        if (flagC)
            for (int i = 0; i < 160; i++) boardCells[i].flags &= -131;
        int anyMatch = 0;
        // The scan starts one cell before the board edge on each side so patterns may overhang it.
        // Off-board cells read as the sentinel.
        for (int bx = 16 - headerBytes[9 + item * 2] + 1; bx >= -1; bx--) {
            for (int by = 10 - headerBytes[9 + item * 2 + 1] + 1; by >= -1; by--) {
                int kind = 10;
                boolean valid = true;

                // Every cell of packedRows[item] must hold the same non-empty type. The count of
                // those cells comes from headerBytes[27 + item*2].
                for (int k = headerBytes[27 + item * 2] - 1; k >= 0; k--) {
                    Block cell;
                    if ((cell = tileAt(bx + packedRows[item][k * 2], by + packedRows[item][k * 2 + 1])).type == 10) {
                        valid = false; break;
                    }
                    if (kind == 10) kind = cell.type;
                    else if (kind != cell.type) { valid = false; break; }
                }

                if (valid) {
                    // The cells of packedRows[item + 9] must not hold that type. Their count comes
                    // from headerBytes[28 + item*2].
                    for (int k = headerBytes[27 + item * 2 + 1] - 1; k >= 0; k--) {
                        if (kind == tileAt(bx + packedRows[item + 9][k * 2], by + packedRows[item + 9][k * 2 + 1]).type) {
                            valid = false; break;
                        }
                    }
                    if (valid) {
                        for (int k = headerBytes[27 + item * 2] - 1; k >= 0; k--) {
                            Block match;
                            (match = tileAt(bx + packedRows[item][k * 2], by + packedRows[item][k * 2 + 1])).flags |= 130;
                        }
                        anyMatch = 1;
                    }
                }
            }
        }
        // The highlight stays on only while at least one placement still matches.
        if (anyMatch == 0 && flagC) flagC = false;
    }

    // =========================================================================
    //  Clears the cells below a landed piece and optionally locks it in place

    public static final boolean tryDropColumn(int col, int dropH, boolean markOnly) {
        // The clearing row is two rows below the given one. If it is at or past the bottom row 9,
        // nothing is cleared.
        dropH += 2;
        if (dropH < 10) {
            // The cleared span is col-1..col+2, clamped to the board. For example, col 0 clears
            // columns 0..2.
            int minCol = col - 1;
            int maxCol = col + 2;
            if (minCol < 0) minCol = 0;
            if (maxCol >= 16) maxCol = 15;
            int score = 0;
            for (int c = minCol; c <= maxCol; c++) {
                Block cell;
                if ((cell = boardCells[dropH * 16 + c]).type != 10) {
                    score += animTimer;
                    if (cell.type >= 3) {
                        if (cell.type >= 3 && cell.type <= 6) cascadeFill(c, dropH);
                        else if (cell.type == 7) recordEffect(cell);
                        else if (cell.type == 8) { cell.points = (score += animStep2); cell.playEffect(32); }
                        cell.playEffect(1);
                    }
                    comboCount++; boardChanged = true;
                    cell.type = 10; cell.flags = 1; cell.playEffect(7);
                }
            }
            addScore(score);
        }
        // The original row is restored before it is used to index the landing cell.
        dropH -= 2;
        if (markOnly) {
            boardCells[dropH * 16 + col].playEffect(1);
            layoutSprite(actorPlayer);
            flagA = true;
            // The false result tells the caller that the piece was locked and a new one spawned.
            return false;
        }
        return true;
    }

    // =========================================================================
    //  Clear the marked cells of one column and score them
    // =========================================================================

    private static int settleColumn(int col) {
        // Nothing is settled until blocked is set.
        if (!blocked) return 0;

        int cleared = 0, chains = 0;

        for (int row = 0; row < 10; row++) {
            Block cell;
            if ((cell = boardCells[row * 16 + col]).type >= 3 && cell.type < 10 && (cell.flags & 640) != 0) {
                if (cell.type <= 6)       cascadeFill(col, row);
                else if (cell.type == 7)  recordEffect(cell);
            }
        }

        // This pass runs after the detonation pass, so cells cleared by a cascade are already type
        // 10 and are skipped.
        for (int row = 0; row < 10; row++) {
            Block cell;
            if ((cell = boardCells[row * 16 + col]).type == 10) continue;

            if (currentMode == 6 && (cell.flags & 2) != 0) {
                cell.flags |= 4096; flagC = true; clearedCells++; cleared++;
            }

            if ((cell.flags & 640) != 0) {
                cell.flags |= 4096; clearedCells++; cleared++;
                checkCell(col, row);
                if ((cell.flags & 2048) != 0) {
                    chains++;
                    Block right,upper,upRight;
                    right = tileAt(col + 1, row);
                    upper = tileAt(col, row + 1);
                    upRight = tileAt(col + 1, row + 1);
                    // This local shadows the static bonus field, so the time bonus set in
                    // layoutSprite is left untouched.
                    int cornerHits = 0, bonus = 0;
                    // This counts marked type 8 cells in the 2x2 square whose lower-left corner is
                    // (col, row). For example, three hits give 60 × barColor.
                    if (upper.type == 8 && (upper.flags & 640) != 0) cornerHits++;
                    if (upRight.type == 8 && (upRight.flags & 640) != 0) cornerHits++;
                    if (right.type == 8 && (right.flags & 640) != 0) cornerHits++;
                    if (cell.type == 8 && (cell.flags & 640) != 0) cornerHits++;
                    if (cornerHits == 1) bonus = 10 * barColor;
                    else if (cornerHits == 2) bonus = 30 * barColor;
                    else if (cornerHits == 3) bonus = 60 * barColor;
                    else if (cornerHits == 4) bonus = 100 * barColor;
                    if (bonus == 0) cell.playEffect(16); else cell.playEffect(32);
                    // comboBonus grows by animTimer on every chain and is not reset in this
                    // method, so each later chain scores more than the one before.
                    addScore(bonus); comboBonus += animTimer; bonus += comboBonus;
                    addScore(comboBonus); cell.points += bonus; cell.flags |= 4096; cell.playEffect(1);
                } else if ((cell.flags & 128) != 0) addScore(animTimer);
            }
        }

        if (currentMode == 0) comboCount += cleared;
        boardChanged = cleared > 0;

        // The sweep ends on the first column that clears nothing, or on column 15. clearedCells
        // survives only while flagC still needs the pattern pass.
        if ((cleared == 0 || col == 15) && clearedCells != 0) {
            flagB = true;
            if (flagC) flagD = true; else clearedCells = 0;
        }

        if (flagD) {
            if (screenState == 4) { flagD = false; flagC = false; enterState(true, null); clearedCells = 0; }
            else if (screenState == 22) { flagD = false; audioBuffer[49] = 0; blocked = false; beatRunning = false; audioBuffer[45] = 16; clearedCells = 0; }
        }
        return chains;
    }

    // =========================================================================
    //  Get tile at (col, row); returns the shared sentinel for
    //  any out-of-range coordinate

    public static final Block tileAt(int col, int row) {
        // Every off-board coordinate maps to the same Block, so writes made through it are shared.
        if (col < 0 || col >= 16 || row < 0 || row >= 10)
            return dialogButton;
        return boardCells[row * 16 + col];
    }

    // =========================================================================
    //  Place tile at (col, row) — copies it into the board slot and sets
    //  the slot's draw coordinates

    public static final void placeTile(int col, int row, Block tile) {
        // An empty tile is ignored, so placing one never overwrites an occupied cell.
        if (tile.type == 10) return;
        Block slot;
        (slot = tileAt(col, row)).copyFrom(tile);
        // Cells are 10 pixels square. For example, (3, 2) is drawn at (30, 20).
        slot.setPosition(col * 10, row * 10);
        flagA = true;
    }

    // =========================================================================
    //  Spawns the next piece for the given actor and shifts the preview queue;
    //  in mode 0 also awards the stage-clear time bonus

    public static final void layoutSprite(BoardSprite t) {
        if (t == actorPool) {
            // The pool spawns in the middle of its range. For example, cellRange 8 gives column 11
            // here and column 3 for the player.
            actorPool.spawn((cellRange + 16) / 2 - 1, buttonGroup);
            fillBlocks(buttonGroup, 0);
            shakeX = 0; shakeY = 0;
        } else {
            actorPlayer.spawn(cellRange / 2 - 1, blocks);
            actorPlayer.refresh();
            for (int i = 0; i < 4; i++) {
                // Slot 4 must be copied into slot 0 before slot 8 overwrites slot 4. Otherwise the
                // middle preview piece is lost.
                blocks[i].copyFrom(blocks[4 + i]);
                blocks[4 + i].copyFrom(blocks[8 + i]);
            }
            fillBlocks(blocks, 8);
            if (currentMode != 0 && currentMode != 5) { hintTimer = -28; hintOffsetY = 0; }
            if (currentMode == 0 && ammoLow && screenState != 22) {
                sprites[56 + spriteBase].play(); highlightIndex2 = -1; clearFlash = 1;
                drawBoard = false; blocked = false; flashTimer = 0;
                int elapsed = (int)((startTime - baseTime) / 1000L);
                levelTimeScore = 1;
                for (int tier = 0; tier < 3; tier++) {
                    // The first threshold from getStat(16..18) that the elapsed seconds meet sets
                    // the tier 4, 3 or 2. A slower clear gets 1.
                    if (elapsed <= getStat(16 + tier)) { levelTimeScore = 4 - tier; break; }
                }
                if (levelTimeScore == 4) bonus = 100 * barColor;
                else if (levelTimeScore == 3) bonus = 50 * barColor;
                else if (levelTimeScore == 2) bonus = 10 * barColor;
                else bonus = barColor;
                addScore(bonus); addScore(bestRun * animTimer);
            }
        }
        // shakeY is added back after the call, so any change setLockTimer makes lands on top of
        // the earlier value.
        int savedShake = shakeY; setLockTimer(false, t); shakeY += savedShake;
    }

}
