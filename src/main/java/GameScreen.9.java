import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{

    public static int initialSelection = -1;
    public static int spriteBase = -1;
    public static String languageFiles[] = {
        "/string_DE.bin", "/string.bin", "/string_FR.bin", "/string_IT.bin", "/string_SP.bin"
    };
    public static boolean running = true;
    public static boolean paused = false;
    public static long frameTime = 0L;
    private static long clockMillis;
    public static Graphics graphics;
    public static int baseX = 99;
    public static int gaugeMax = 100;
    public static int bgColorIndex = 213;
    public static int boardPixelHeight = 130;
    public static int cursorY = 112;
    public static int accentY = 78;
    public static int gap = 11;
    public static int accentX = 169;
    public static int barHeight = 11;
    public static int cellSize = 75;
    public static int screenState = -1;
    public static int animTick;
    private static short frameTable[];
    private static short blockFlags[];
    private static short activeTable[];
    private static short levelFlagsJ[];
    private static byte headerBytes[];
    private static byte dataBlobs[][] = new byte[62][];
    public static SpriteSheet sprites[];
    public static int animIndex;
    public static int cursorIndex;
    public static int alertState;
    public static int lastChoice;
    public static Image bannerImage;
    private static int bonusTimer;
    public static int currentMode;
    private static int chosenItem;
    private static int pendingFlag;
    private static int difficulty3 = 2;
    private static int dropDelay;
    private static int letterCursor;
    private static StringBuffer textBuffer;
    private static long startTime;
    private static long baseTime;
    public static int blinkCounter;
    private static int lifeCount;
    private static int coinsLeft;
    private static int bestRun;
    private static int baseY;
    private static int comboCount;
    private static String strings[];
    private static boolean drawBoard;
    private static boolean blocked;
    private static boolean flagI;
    private static int bestScore2;
    private static int bestScore3;
    private static int selectedIndex = -1;
    public static int lastScore;
    private static int levelNumber;
    private static int totalScore;
    private static int cellRange;
    private static int bonusTier;
    private static int gridOffsetX;
    private static boolean flagK;
    private static int dragTimer;
    private static int hintTimer;
    private static int hintOffsetY;
    public static BoardSprite actorPlayer = new BoardSprite();
    private static BoardSprite actorPool = new BoardSprite();
    private static Block blocks[] = new Block[12];
    private static Block boardCells[];
    private static int dragY;
    public static int comboLevel;
    private static int barW;
    private static int barH;
    private static int bonusLabelA = 0;
    private static int bonusLabelB = 0;
    private static int bonusX;
    private static int bonusY;
    private static int cursorLock = 0;
    private static int hitTimer;
    private static int dropPhase;
    private static int effectTail;
    private static int cellOwners[] = new int[36];
    private static boolean allowPlace;
    private static boolean flagM;
    private static boolean flagN;
    private static int dropThreshold;
    private static int dropLimit;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int shakeStep;
    private static int gridCopy[] = new int[160];
    private static int columnTop[] = new int[16];
    private static int paletteB[] = new int[192];
    private static int paletteC[] = new int[12];
    private static int bestCol;
    private static int bestRot;
    private static int beatAccum;
    private static int lastBeat;
    private static int flashTimer;
    private static int beatBonus;
    private static int beatHits;
    private static long beatStart;
    private static long beatBase;
    private static long beatPeriod;
    private static boolean beatRunning;
    private static boolean beatTick;

    private static void drawHud(Graphics graphics) {
        SpriteSheet overlay = sprites[47];
        SpriteSheet blank = sprites[46];
        overlay.drawCells(boardCells);
        // Effects advance for all 160 cells, 16 columns by 10 rows.
        for (int i = 0; i < 160; i++) {
            if (boardCells[i].effectTimer > 0) {
                boardCells[i].updateEffect();
            }
        }

        if (screenState != 22) {
            if (currentMode == 0) {
                drawAnimations();
            }
            boolean bAnim = currentMode == 0 || currentMode == 5;
            if (currentMode == 0 && hintTimer == 0)
                sprites[22 + spriteBase].drawFrame(39, 0, 88, 109, false);
            int x0 = bAnim ? 17 : 15;
            int y0 = bAnim ? 23 : 21;
            // The clip is 62 wide for the single current piece and 95 wide for the three queued
            // pieces.
            SpriteSheet.pushClip(-10, 11, 53 + ((bAnim) ? 9 : 21) + ((bAnim) ? 0 : 21), 52);
            int x = x0 + hintTimer;
            int y = y0 + hintOffsetY;
            // In modes 0 and 5 only the current piece in blocks 0 to 3 is drawn. Otherwise the
            // three pieces held in blocks are drawn 28 pixels apart, starting from the one at
            // blocks 8.
            for (int entry = (bAnim) ? 0 : 2; entry >= 0; entry--) {
                if (bAnim) {
                    if ((blocks[0].flags & 0x8000) != 0)
                        sprites[47].drawSprite(295, x, y);
                    else {
                        for (int l = 0; l < 4; l++)
                            blocks[l].draw(overlay, x, y);
                    }
                    // bonusTier is a block index whose effect plays once and is then cleared. -1
                    // means none.
                    if (bonusTier >= 0 && !blank.playAnim(21, 1, x + blocks[bonusTier].x, y + blocks[bonusTier].y, true)) {
                        blank.resetAnim();
                        bonusTier = -1;
                    }
                } else {
                    overlay.drawPiece(x, y, blocks, entry * 4);
                }
                y += 0;
                x += 28;
            }
            if (hintTimer != 0) {
                actorPlayer.drawAt(overlay, x, y, 0);
            }
            SpriteSheet.popClip();
        }
        if (blocked) {
            int _offsetC = beatProgress();
            blank.playAnim(2, blinkCounter, 8 + _offsetC, screenState != 22 ? 109 : 139, true);
            if (currentMode == 5) {
                drawDigitsWithSheet(bonusX + bonusY, _offsetC + 6, screenState != 22 ? 70 : 100, 6, 6, blank);
            } else {
                drawDigitsWithSheet(currentMode == 0 ? comboCount - baseY : beatBonus, _offsetC + 6, (screenState != 22) ? 70 : 100, 6, 6, blank);
            }
        }
        if (screenState != 22) {
            if (drawBoard) {
                actorPlayer.drawOutline(blank);
                actorPlayer.draw(overlay, 1);
                if (comboLevel > 0) {
                    // flagI swaps label 26 for 28 and back before drawing.
                    if (comboLevel == 26 && flagI)
                        comboLevel = 28;

                    if (comboLevel == 28 && !flagI) {
                        comboLevel = 26;
                    }
                    switch (comboLevel) {
                        case 26:
                        case 27:
                        case 28:
                            // these labels are only drawn above row 7
                            if (actorPlayer.row >= 7) {
                                break;
                            }

                        // Cases 26 to 28 fall through to here when the player row is below 7.
                        default:
                            blank.playAnim(comboLevel, blinkCounter, 8 + actorPlayer.column * 10, 77 + actorPlayer.row * 10, true);
                            break;
                    }
                }
            }
            if (currentMode == 5) {
                actorPool.drawOutline(blank);
                actorPool.draw(overlay, 2);
            }
        }
        SpriteSheet sprite1;
        // flashTimer counts frames of the flash. -1 means off, and it returns to -1 after the last
        // frame.
        if (currentMode < 4 && flashTimer >= 0 && !(sprite1 = sprites[37 + animIndex]).drawFrame(0, flashTimer++, 88, 109, false)) {
            flashTimer = -1;
        }
        if (screenState == 22) {
            if (lastScore == 0 && bonusTimer == 2 && comboCount >= getStat(3)) {
                sprites[56 + spriteBase].playAnim(0, 1, 88, 109, false);
            } else if (lastScore == 4 && bonusTimer == 1) {
                drawAnimations();
            }
            SpriteSheet.popClip();
            return;
        }
        sprites[55].selectPalette(0);
        if (currentMode == 5) {
            drawSlots();
            drawText(String.valueOf(bonusX), -141, 11, 0);
            drawText(String.valueOf(bonusY), -6, 11, 0);
            SpriteSheet.pushClip(0, 8, 176, 212);
            sprites[32 + spriteBase].drawFrame(3, 0, 8 + cellRange * 10, 77, false);
            SpriteSheet.popClip();
            drawClock((int) (startTime - (alertState >= 0 ? baseTime : 0L)) / 1000, cursorY, 11, 7);
        } else if (currentMode == 4) {
            // The table value is in seconds, so the difference is the time left in ms.
            long l = levelFlagsJ[0 + chosenItem] * 1000 - startTime;
            drawElapsed(l, 143, 20);
            drawCounter(totalScore, cellSize, 182, false, 7);
            drawCounter(bestScore3, 168, 182, false, 7);
        } else if (currentMode == 6) {
            long l = headerBytes[0 + chosenItem] * 1000 - startTime;
            drawElapsed(l, 143, 20);
            sprites[55].selectPalette(1);
            drawStringById(59 + chosenItem, (5), 12, 0);
            drawStringById(95, gaugeMax, 12, 0);
        } else {
            if (currentMode == 0) {
                drawCounter(cursorIndex + 1, 56, 203, false, 7);
                sprites[22 + spriteBase].drawFrame(38, 0, 64, 203, false);
                drawCounter(lastChoice + 1, 71, 203, false, 7);
            } else {
                drawCounter(lastScore + 1, 61, 203, false, 7);
            }
            drawClock((int) (startTime - (currentMode == 0 ? baseTime : 0L)) / 1000, 142, 203, 7);
            drawDigits(levelNumber, accentY, gap, 6, 7);
            drawDigits(bestScore2, accentX, barHeight, 6, 7);
        }
        sprites[55].selectPalette(0);
        if (bonusLabelB > 0 && levelNumber > 0) {
            bonusLabelB--;
            // Combo and line labels each show for a number of frames. The combo label wins when
            // both are set.
            String s_Combo = new StringBuffer().append(strings[96]).append(barW).append(strings[98]).toString();
            drawText(s_Combo, 0, 122, 0);
        } else if (bonusLabelA > 0 && levelNumber > 0) {
            bonusLabelA--;
            String s_Lines = new StringBuffer().append(strings[97]).append(barH).append(strings[98]).toString();
            drawText(s_Lines, 0, 122, 0);
        }
    }

    private static void drawSlots() {
        SpriteSheet cardBack = sprites[46];
        SpriteSheet cardBacks = sprites[53];
        SpriteSheet.pushClip(7, 0, 7 + cellRange * 10, 220);
        // While dragTimer runs, the side selected by flagK blinks on every other animTick.
        if (dragTimer >= 0 && flagK) {
            if (animTick % 2 == 0) {
                sprites[32 + spriteBase].drawFrame(1, 0, 88, 109, false);
            } else {
                graphics.setColor(15122110);
                graphics.fillRect(7, 192, (7 + cellRange * 10 - 7), 7);
            }
        } else {
            sprites[32 + spriteBase].drawFrame(1, 0, 88, 109, false);
        }
        SpriteSheet.pushClip(9 + cellRange * 10, 0, 169, 220);
        if (dragTimer >= 0 && !flagK) {
            if (animTick % 2 == 0) {
                sprites[32 + spriteBase].drawFrame(2, 0, 88, 109, false);
            } else {
                graphics.setColor(12570111);
                graphics.fillRect(9 + cellRange * 10, 192, 162, 7);
            }
        } else {
            sprites[32 + spriteBase].drawFrame(2, 0, 88, 109, false);
        }
        SpriteSheet.popClip();
        int _offsetA = 0 + selectedIndex * 2;
        int _offsetB_1 = activeTable[34 + cursorIndex * 7] * 2;
        cardBacks.playAnim(_offsetA, blinkCounter, (7 + cellRange * 10 + 7 >> 1) + (flagK ? gridOffsetX : 0), 194, true);
        // the same animation is advanced twice below, so undo one step
        if (_offsetA == _offsetB_1) {
            cardBacks.animTimes[_offsetB_1] -= blinkCounter;
        }
        cardBacks.playAnim(_offsetB_1, blinkCounter, (9 + cellRange * 10 + 7 + 162 >> 1) - (flagK ? 0 : gridOffsetX), 194, true);
        graphics.setClip(0, 8, 176, 204);
        int _offsetA1 = cellRange * 10 + 3;
        int _offsetB_3 = 0;
        if (dragTimer >= 0 && !cardBack.drawFrame(18, dragTimer++, _offsetA1, 191, false) && gridOffsetX == 0) {
            dragTimer = -1;
        }
        // Slides the offset back by 6 pixels a frame until it rests at 0. dragTimer only stops
        // once it is 0.
        if (gridOffsetX != 0) {
            gridOffsetX -= 6;
            if (gridOffsetX <= 0) {
                gridOffsetX = 0;
            }
        }
    }

    private static void recordEffect(Block block) {
        // Slots are 3 ints wide in a ring of 12. From -3 the next slot is 0, and after slot 33 it
        // wraps to 0, overwriting the oldest.
        effectTail = (effectTail + 3) % 36;
        cellOwners[effectTail + 0] = 0;
        cellOwners[effectTail + 1] = block.x;
        cellOwners[effectTail + 2] = block.y;
    }

    private static void drawAnimations() {
        int baseRow = 24;
        if (screenState == 22) {
            baseRow += 72;
        }
        // A stat 10 of 0 hides the counter and all of its effects.
        if (getStat(10) == 0) {
            return;
        }
        sprites[22 + spriteBase].drawFrame(1, 0, 140, baseRow, false);
        if (hitTimer >= 0) {
            // hitTimer selects frames 302 to 305, so it is held at 3 at most.
            if (hitTimer >= 4) {
                hitTimer = 3;
            }
            // Four collected pieces are spent to start the drop sequence, unless block 0 is
            // already kind 9.
            if (dropPhase == 0 && cursorLock >= 4 && (blocks[0]).kind != 9) {
                cursorLock -= 4;
                dropPhase = 1;
            }
            sprites[47].playAnim(302 + hitTimer, 1, 140, baseRow, true);
        }
        if (dropPhase > 0) {
            // In state 22 the phase is reset to 7 on each call. It therefore sits at 8 with the
            // arm at its start and never reaches the swap at 20.
            if (screenState == 22) {
                dropPhase = 7;
            }
            // Ticks 1 to 7 only wait. At 8 the counter shows the pieces left, and over ticks 8 to
            // 20 the arm moves from (140, baseRow) to (38, 21).
            if (dropPhase++ == 8) {
                hitTimer = cursorLock - 1;
            }
            if (dropPhase >= 8) {
                int armX = 140 + -102 * (dropPhase - 8) / 12;
                int armY = baseRow + (21 - baseRow) * (dropPhase - 8) / 12;
                sprites[47].drawFrame(288, 0, armX, armY, false);
                // At tick 20 the current piece becomes a kind 9 2x2 block. Flag 0x8000 makes
                // drawHud draw it as sprite 295.
                if (dropPhase >= 20 && screenState != 22) {
                    (blocks[0]).kind = 9;
                    blocks[0].flags |= 0x8000;
                    blocks[0].setPosition(0, 0);
                    blocks[1].setPosition(10, 0);
                    blocks[2].setPosition(0, 10);
                    blocks[3].setPosition(10, 10);
                    dropPhase = 0;
                }
            }
        }
        if (effectTail < 0) {
            return;
        }
        // Each of the 12 slots is (timer, x, y). Timer 0 to 12 flies a piece from its cell to the
        // counter: from x 28 at timer 6 it is at 28 + (150 - 28) * 6 / 12 = 89. Above 12 the
        // landing animation runs, and when it ends the slot goes negative and is skipped.
        for (int j1 = 0; j1 < 36; j1 += 3) {
            if (cellOwners[j1 + 0] >= 0) {
                if (cellOwners[j1 + 0] <= 12) {
                    int fromX;
                    int x = (fromX = 8 + cellOwners[j1 + 1]) + (150 - fromX) * cellOwners[j1 + 0] / 12;
                    int fromY;
                    int y = (fromY = 77 + cellOwners[j1 + 2]) + (baseRow + 10 - fromY) * cellOwners[j1 + 0] / 12;
                    sprites[46].drawFrame(22, cellOwners[j1 + 0], x, y, true);
                } else {
                    sprites[47].playAnim(302 + (hitTimer + 1 > 3 ? 3 : hitTimer + 1), 1, 140, baseRow, false);
                    if (!sprites[46].drawFrame(18, cellOwners[j1 + 0] - 12, 140 + (hitTimer + 1) % 2 * 10, baseRow + (hitTimer + 1) / 2 * 10, false)) {
                        cursorLock++;
                        hitTimer++;
                        cellOwners[j1 + 0] = -2;
                        // If the finished slot was the newest, effectTail goes to -3. The next
                        // recordEffect then lands in slot 0, and the loop is skipped until it
                        // does.
                        if (effectTail == j1) {
                            effectTail = -3;
                        }
                    }
                }
                cellOwners[j1 + 0]++;
            }
        }
    }

    private static void setDropLimits(int limit, int threshold) {
        dropLimit = limit;
        dropThreshold = threshold;
    }
    public static final void setLockTimer(boolean lock, BoardSprite sprite) {
        if (!allowPlace) {
            return;
        }
        if (currentMode == 5 && sprite == actorPlayer) {
            return;
        }
        // Setting shakeY to dropLimit makes the next updateColumn plan at once, and clearing it
        // restarts the full wait. In mode 5 the player's own sprite never changes it.
        if (lock) {
            shakeY = dropLimit;
            return;
        }
        shakeY = 0;
    }

    private static void updateColumn() {
        BoardSprite mover;
        if (currentMode == 5) {
            mover = actorPool;
        } else {
            mover = actorPlayer;
        }
        // Waits until shakeY, raised by blinkCounter each call, reaches dropLimit, then plans
        // once.
        if (shakeY <= dropLimit) {
            shakeY += blinkCounter;
            if (shakeY >= dropLimit) {
                planMove(mover);
            }
            return;
        }
        if (!flagM) {
            return;
        }
        int target = mover.column;
        // shakeStep holds the rotations still to apply. 1 or 2 are applied one rotate(false) per
        // call, while 3 becomes a single rotate(true) and goes straight to 0, since (3 + 1) % 4 is
        // 0.
        if (shakeStep != 0) {
            if (shakeStep <= 2) {
                shakeStep--;
                mover.rotate(false);
                return;
            }
            shakeStep = (shakeStep + 1) % 4;
            mover.rotate(true);
            return;
        }
        if (shakeTimer < target) {
            mover.move(-1, 0);
            return;
        }
        if (shakeTimer > target) {
            mover.move(1, 0);
            return;
        }
        if (flagN) {
            shakeX += blinkCounter;
            // Drops only after the hold time has passed and the beat sweep is more than one column
            // from the target. With the sweep in column 5, targets 4, 5 and 6 wait.
            if (shakeX >= dropThreshold && (beatRow() - target > 1 || beatRow() - target < -1)) {
                mover.drop(true);
            }
        }
    }

    public static final void planMove(BoardSprite sprite) {
        int column = sprite.column;
        int row;
        // Looks one row below the sprite, never past the bottom row 9.
        if ((row = sprite.row + 1) > 9) {
            row = 9;
        }

        int left;
        int right;
        if (currentMode == 5) {
            left = cellRange;
            right = 15;
        } else {
            left = 0;
            right = 15;
        }

        // kind 10 marks an empty cell
        if (row >= 0) {
            // Finds the run of empty cells in that row around the sprite's column. If the run
            // spans at most one cell, no plan is made and flagM is left as it was.
            for (right = column; right <= 15 && boardCells[right + row * 16].kind == 10; right++) {
            }
            right--;
            int scan;
            for (scan = column; scan >= left && boardCells[scan + row * 16].kind == 10; scan--) {
            }
            left = scan + 1;
            if (right <= left) {
                return;
            }
        }
        for (int cell = 0; cell < 160; cell++) {
            gridCopy[cell] = boardCells[cell].kind;
        }

        for (int col = 0; col < 16; col++) {
            int rowCount;
            // columnTop is the deepest empty row reached from the top, or -1 when the top cell is
            // filled. Such columns reject any part in the search.
            for (rowCount = 0; rowCount < 10 && gridCopy[col + rowCount * 16] == 10; rowCount++) {
            }
            columnTop[col] = rowCount - 1;
        }

        // Fills bestCol and bestRot. updateColumn then steers towards them one step per call.
        searchPlacements(left, right, sprite);
        shakeTimer = bestCol;
        shakeStep = bestRot;
        flagM = true;
        flagN = true;
    }

    // Tries every column and rotation in range and keeps the best-scoring one.
    private static void searchPlacements(int fromCol, int toCol, BoardSprite sprite) {
        for (int col = fromCol; col <= toCol; col++) {
            for (int rot = 0; rot < 4; rot++) {
                int score = 0;
                int invalid = 0;
                for (int part = 0; part < 4; part++) {
                    paletteC[part * 3 + 0] = col + sprite.blocks[part].column();
                    int cellCopy = paletteC[part * 3 + 0];
                    paletteC[part * 3 + 1] = sprite.row + sprite.blocks[part].row();
                    paletteC[part * 3 + 2] = sprite.blocks[part].kind;
                    if (cellCopy < 0 || cellCopy > 15 || columnTop[cellCopy] < 0) {
                        invalid = 1;
                        break;
                    }
                    // Keeps the parts ordered by descending row, so lower parts are stacked first
                    // and take the deepest free cell of their column.
                    for (int other = 0; other < part; other++) {
                        if (paletteC[part * 3 + 1] > paletteC[other * 3 + 1]) {
                            int tmpX = paletteC[part * 3 + 0];
                            paletteC[part * 3 + 0] = paletteC[other * 3 + 0];
                            paletteC[other * 3 + 0] = tmpX;
                            int tmpY = paletteC[part * 3 + 1];
                            paletteC[part * 3 + 1] = paletteC[other * 3 + 1];
                            paletteC[other * 3 + 1] = tmpY;
                            int tmpOwner = paletteC[part * 3 + 2];
                            paletteC[part * 3 + 2] = paletteC[other * 3 + 2];
                            paletteC[other * 3 + 2] = tmpOwner;
                        }
                    }
                }

                if (invalid == 0) {
                    for (int part = 0; part < 4; part++) {
                        int cellX = paletteC[part * 3 + 0];
                        // A part's row becomes the top empty row of its column, and that top then
                        // moves up one. Two parts in one column land on consecutive rows.
                        paletteC[part * 3 + 1] = columnTop[cellX];
                        int oldRow = paletteC[part * 3 + 1];
                        columnTop[cellX]--;
                        if (columnTop[cellX] >= 0) {
                            gridCopy[cellX + oldRow * 16] = paletteC[part * 3 + 2];
                        }
                    }

                    score += scorePlacement(fromCol, toCol);
                    // Undoes the trial placement so that gridCopy and columnTop match the board
                    // again for the next trial.
                    for (int part = 0; part < 4; part++) {
                        int cellX = paletteC[part * 3 + 0];
                        int cellRow = paletteC[part * 3 + 1];
                        columnTop[cellX]++;
                        if (cellRow >= 0) {
                            gridCopy[cellX + cellRow * 16] = 10;
                        }
                    }

                }
                // paletteB holds 16 columns times 4 rotations times (column, rotation, score), 192
                // ints. Column 3, rotation 2 starts at (3 * 4 + 2) * 3 = 42.
                int base = (col * 4 + rot) * 3;
                paletteB[base + 0] = col;
                paletteB[base + 1] = rot;
                paletteB[base + 2] = score;
                // Each trial turns the sprite once. rot counts these turns, and the stored rot
                // later becomes shakeStep.
                sprite.rotate(false);
            }
        }

        int best = 0;
        for (int i4 = fromCol * 4; i4 < (toCol + 1) * 4; i4++) {
            // Uses >= so that on equal scores the later column and rotation wins. Rejected trials
            // are stored with score 0 and still compete.
            if (paletteB[i4 * 3 + 2] >= paletteB[best * 3 + 2]) {
                best = i4;
            }
        }

        // In mode 5 the pick is sometimes moved to a neighbouring rotation of the same column.
        // Entries with best % 4 of 0 or 1 go up one and 2 or 3 go down one, so the column never
        // changes. pick must not be 0.
        if (currentMode == 5) {
            short pick = activeTable[31 + cursorIndex * 7];
            if (best % pick == nextRandom(pick)) {
                if (best % 4 < 2) {
                    best++;
                } else {
                    best--;
                }
            }
        }

        bestCol = paletteB[best * 3 + 0];
        bestRot = paletteB[best * 3 + 1];
    }

    // Rewards placed cells that match their neighbours, and lower rows.
    private static int scorePlacement(int fromCol, int toCol) {
        int score = 0;
        for (int part = 0; part < 4; part++) {
            int cellIndex;
            // Parts that got a negative cell index were not placed and add nothing.
            if ((cellIndex = paletteC[part * 3 + 0] + paletteC[part * 3 + 1] * 16) >= 0) {
                int sameAbove = paletteC[part * 3 + 1] > 0 && gridCopy[cellIndex] == gridCopy[cellIndex - 16] ? 1 : 0;
                int sameLeft = paletteC[part * 3 + 0] > fromCol && gridCopy[cellIndex] == gridCopy[cellIndex - 1] ? 1 : 0;
                int sameBelow = paletteC[part * 3 + 1] < 9 && gridCopy[cellIndex] == gridCopy[cellIndex + 16] ? 1 : 0;
                int sameRight = paletteC[part * 3 + 0] < toCol && gridCopy[cellIndex] == gridCopy[cellIndex + 1] ? 1 : 0;
                // A match above together with a match to the side adds 16 if the diagonal cell
                // also matches, which makes a 2x2 square, and 6 otherwise. A single match adds 1.
                if (sameAbove != 0) {
                    if (sameLeft != 0) {
                        if (gridCopy[cellIndex] == gridCopy[(cellIndex - 16) - 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                    if (sameRight != 0) {
                        if (gridCopy[cellIndex] == gridCopy[(cellIndex - 16) + 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                } else {
                    if (sameLeft != 0) {
                        score++;
                    }
                    if (sameRight != 0) {
                        score++;
                    }
                }
                if (sameBelow != 0) {
                    if (sameLeft != 0) {
                        if (gridCopy[cellIndex] == gridCopy[(cellIndex + 16) - 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                    if (sameRight != 0) {
                        if (gridCopy[cellIndex] == gridCopy[(cellIndex + 16) + 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                } else {
                    if (sameLeft != 0) {
                        score++;
                    }
                    if (sameRight != 0) {
                        score++;
                    }
                }
                // Adds the landing row, so of two equal fits the lower one scores more. Row 9 is
                // the bottom.
                score += paletteC[part * 3 + 1];
            }
        }
        return score;
    }

    private static void startBeat() {
        beatRunning = false;
        lastBeat = -1;
        flashTimer = -1;
        beatHits = 0;
        beatAccum = 0;
        beatBonus = 0;
        beatBase = clockMillis;
        beatTick = true;
    }

    private static void restartBeat() {
        beatAccum = 0;
        beatBonus = 0;
        beatBase = clockMillis;
        beatRunning = true;
    }

    private static int beatProgress() {
        // Sweep position in whole pixels, dropping the 8 fractional bits.
        return beatAccum >> 8;
    }

    private static int beatRow() {
        // Column under the sweep, 0 to 15 while the sweep is under 160 pixels.
        return (beatAccum >> 8) / 10;
    }

    private static long beatRemainder() {
        long eighth = beatPeriod / 8L;
        // Tenths of an eighth of the period. With beatPeriod 8000 and 2350 ms elapsed, 2350 * 10 /
        // 1000 = 23, giving 3.
        return (clockMillis - beatStart) * 10L / eighth % 10L;
    }

    private static void startBeatClock(int period, long start) {
        // A period of 120 gives 8000 ms per sweep, 500 ms per column. period must not be 0.
        beatPeriod = 960000 / period;
        beatStart = start;
        beatHits = 0;
    }

    private static void updateBeat() {
        if (!beatRunning) {
            return;
        }

        // fixed-point sweep position, 8 fractional bits
        beatAccum = (int) (40960L * (clockMillis - beatBase) / beatPeriod);
        beatTick = false;
        if (beatAccum >> 8 >= 160) {
            if (comboCount - baseY >= 10) {
                flashTimer = 0;
            }
            addScore2(beatBonus);
            // Advancing beatBase by one period, rather than setting it to now, carries the time
            // past the end into the next sweep, so the sweep does not drift.
            beatBase += beatPeriod;
            beatAccum = (int) (40960L * (clockMillis - beatBase) / beatPeriod);
            beatBonus = 0;
            // The run just finished is comboCount - baseY. baseY is then moved up so the next
            // sweep counts from zero.
            if (comboCount - baseY > bestRun && dragY == 0) {
                bestRun = comboCount - baseY;
            }
            baseY = comboCount;
            beatTick = true;
        }

        int row = (beatAccum >> 8) / 10 % 16;
        // Settles every column the sweep passed since the last call, wrapping after 15, so a slow
        // frame skips none. The lastBeat of -1 set by startBeat makes column 0 the first.
        while (row != lastBeat) {
            lastBeat = (lastBeat + 1) % 16;
            int step = settleColumn(lastBeat);
            beatBonus += step;
            // In mode 0 comboCount is not raised here.
            if (currentMode != 0) {
                comboCount += step;
            }
        }
    }

}
