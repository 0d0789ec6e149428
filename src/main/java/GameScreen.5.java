import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static int currentState = -1;
    public static int spriteBase = -1;
    public static boolean running = true;
    private static boolean initialized = false;
    private static long currentTime;
    public static long elapsedMs;
    public static Graphics graphics;
    public static boolean hintShown = false;
    public static int titleY = 51;
    public static int gaugeMax = 100;
    public static int bgColorIndex = 213;
    public static int gridCols = 9;
    public static int iconOffsetX = 12;
    public static int cursorStep2 = 23;

    public static int screenState = -1;
    private static int tickCounter;
    private static int nextMode;
    public static int animTick;
    private static int gridX;
    private static int[] gridSize = new int[2];
    private static int animationFrames;
    private static int cursorX;
    private static int levelIndex;
    private static short[] dropX;
    private static short[] blockYs;
    private static short[] frameTable;
    private static short[] activeTable;
    private static short[] timeLimits;
    private static short[][] bgColors;
    public static SpriteSheet[] sprites;
    private static int animationCount;
    private static int imageCount;
    private static int maxVisibleRow;
    private static boolean confirmPressed;
    public static int animIndex;
    public static int currentFrame;
    public static int difficulty = 1;
    public static int cursorIndex;
    public static int alertState;
    public static int finalLevel;
    public static int lastChoice;
    public static boolean inTransition;
    public static boolean endingShown;
    public static int currentMode;
    private static int chosenItem;
    private static int attemptCount;
    private static boolean helpOpen;
    private static boolean bossActive;
    public static int highlightIndex;
    public static boolean hasNewEntry;
    private static int dropDelay;
    private static int letterCursor;
    private static StringBuffer textBuffer;
    private static long startTime;
    private static long lastInputTime;
    public static int blinkCounter;
    private static int animStep;
    private static boolean showInput;
    private static boolean gameOverShown;
    private static boolean goBack;
    static int menuDepth = 0;
    public static int lastMenuChoice = -1;
    private static String[] strings;
    private static boolean fadeOut;
    private static String dialogText;
    private static boolean nameEntryForced;
    private static int difficultyLevel;
    private static int bestScore2;
    private static int bestScore3;
    private static int bestLevelReached;
    private static int selectedIndex = -1;
    private static int cursorStep = 4;
    private static int currentIndex = -1;
    public static int lastScore;
    public static int bestScore;
    private static int levelNumber;
    private static int totalScore;
    private static int cellRange;
    private static int levelTimeScore;
    private static BoardSprite actorPool = new BoardSprite();
    private static int dragY;
    private static int clearFlash;

    public static int comboLevel;

    static int boardDifficulty = 0;
    private static boolean allowPlace;

    private static void drawScoreRows(int y) {
        sprites[56 + spriteBase].drawFrame(9, 0, 88, y, false);
        sprites[56 + spriteBase].drawFrame(cursorIndex + 1, 0, 88, y, false);
        sprites[56 + spriteBase].drawFrame(lastChoice + 1, 0, 88 + 38, y, false);
    }

    private static void drawLevelTable() {
        sprites[48 + spriteBase].drawFrame(16, 0, 88, 109, false);
        sprites[48 + spriteBase].drawFrame(14, 0, 29, 47, false);

        int i;
        int i1;
        // highlightIndex picks one of three tables: 0 per-entry best scores with a total, 1 the
        // ten-entry list, 2 the timed records.
        if (highlightIndex == 0) {
            i1 = 140;
        } else if (highlightIndex == 1) {
            i1 = 141;
        } else {
            i1 = 46;
        }
        sprites[55].setPalette(0);
        drawStringById(i1, 0, titleY, 0);
        if (highlightIndex == 1) {
            for (i = 0; i < 11; i++) {
                if (i == 0) {
                    graphics.setColor(7566195);
                } else if (i % 2 == 1) {
                    graphics.setColor(11119017);
                } else {
                    graphics.setColor(13092807);
                }
                graphics.fillRect(23, 74 + i * 9, 127, 9);
                if (i == 0) {
                    drawStringById(112, 0, 76, -47);
                    drawStringById(20, 0, 76, -2);
                    drawStringById(114, 0, 76, 42);
                } else if (i != currentIndex || animTick % 3 != 0) {
                    sprites[55].setPalette(1);
                    drawText(Integer.toString(i), 0, 76 + i * 9, -47);
                    // Entries are stored at falling offsets: rank 1 at 174, rank 2 at 170, and so
                    // on. Names are 6 bytes from 232 downward.
                    if (getSaveInt(174 - 4 * (i - 1)) > 0) {
                        drawText(Integer.toString(getSaveInt(174 - 4 * (i - 1))), -74, 76 + i * 9, 0);
                        drawText(getSaveString(232 - 6 * (i - 1)), 0, 76 + i * 9, 41);
                    } else {
                        drawText("------", -74, 76 + i * 9, 0);
                    }
                }
                graphics.setColor(4934475);
                graphics.fillRect(23, 74 + (i + 1) * 9 - 1, 127, 1);
            }
            graphics.drawRect(23, 72, 127, 102);
            graphics.drawRect(24, 73, 125, 100);
            graphics.drawLine(62, 72, 62, 174);
            graphics.drawLine(108, 72, 108, 174);
        } else if (highlightIndex == 0) {
            // running total of the listed scores
            i1 = 0;
            for (i = 0; i < 10; i++) {
                if (i == 0) {
                    graphics.setColor(7566195);
                } else if (i % 2 == 1) {
                    graphics.setColor(11119017);
                } else {
                    graphics.setColor(13092807);
                }
                graphics.fillRect(23, 74 + i * 9, 127, 9);
                if (i == 0) {
                    drawStringById(113, 0, 76, -45);
                    drawStringById(20, 0, 76, -2);
                    drawStringById(114, 0, 76, 42);
                } else if (i < 9) {
                    sprites[55].setPalette(1);
                    drawText(Integer.toString(i), 0, 76 + i * 9, -47);
                    int score;
                    if ((score = getSaveInt(238 + (i - 1) * 4)) > 0) {
                        // Only positive scores are added to the total shown in the last row.
                        i1 += score;
                        drawText(Integer.toString(score), -74, 76 + i * 9, 0);
                        drawText(getSaveString(270 + 6 * (i - 1)), 0, 76 + i * 9, 41);
                    } else {
                        drawText("------", -74, 76 + i * 9, 0);
                    }
                } else {
                    drawStringById(22, 0, 76 + i * 9, -45);
                    drawText(Integer.toString(i1), -74, 76 + i * 9, 0);
                }
                graphics.setColor(4934475);
                graphics.fillRect(23, 74 + (i + 1) * 9 - 1, 127, 1);
            }
            graphics.drawRect(23, 72, 127, 93);
            graphics.drawRect(24, 73, 125, 91);
            graphics.drawLine(62, 72, 62, 165);
            graphics.drawLine(108, 72, 108, 165);
        } else {
            for (i = 0; i < 5; i++) {
                if (i == 0) {
                    graphics.setColor(11119017);
                    graphics.setColor(7566195);
                } else if (i % 2 == 1) {
                    graphics.setColor(11119017);
                } else {
                    graphics.setColor(13092807);
                }
                if (i == 0) {
                    graphics.fillRect(23, 74 + i * 9, 127, 9);
                    drawStringById(17, 0, 76, -45);
                    drawStringById(19, 0, 76, -2);
                    drawStringById(114, 0, 76, 42);
                } else {
                    sprites[55].setPalette(1);
                    graphics.fillRect(23, 74 + 9 + (i - 1) * 9, 127, 9);
                    // The first column shows the time limit of each timed entry.
                    drawText(Integer.toString(timeLimits[i + 0 - 1]), 0, 76 + i * 9, -47);
                    if (getSaveInt(120 + (i - 1) * 4) > 0) {
                        drawText(Integer.toString(getSaveInt(120 + (i - 1) * 4)), -83, 76 + i * 9, 0);
                        drawText(getSaveString(318 + 6 * (i - 1)), 0, 76 + i * 9, 41);
                    } else {
                        drawText("---", -83, 76 + i * 9, 0);
                    }
                }
                graphics.setColor(4934475);
                graphics.fillRect(23, 74 + 9 + i * 9 - 1, 127, 1);
                graphics.drawRect(23, 72, 127, 48);
                graphics.drawRect(24, 73, 125, 46);
                graphics.drawLine(62, 72, 62, 120);
                graphics.drawLine(108, 72, 108, 120);
            }
        }
        // While a new entry is flagged, only confirm leaves the table and scrolling is disabled.
        if (hasNewEntry) {
            if (isKeyPressed(65568)) {
                setState(2);
                currentIndex = -1;
            }
            drawLabel(-1, 13, 203);
        } else {
            sprites[48 + spriteBase].animate(6, 1, 88, 109, true);
            if (isKeyPressed(8776)) {
                highlightIndex = (highlightIndex + 1) % 3;
            } else if (isKeyPressed(4242)) {
                // Adding 3 before the modulo keeps the index non-negative when moving back from 0.
                highlightIndex = (highlightIndex + 3 - 1) % 3;
            } else if (isKeyPressed(262144)) {
                setState(2);
                currentIndex = -1;
            }
            drawLabel(12, -1, 203);
        }
    }

    private static void drawNameEntry() {
        // charAt and setCharAt below index slots 0..5, so the buffer must hold at least 6
        // characters.
        if (textBuffer.length() < 6) {
            textBuffer.setLength(6);
        }
        sprites[48 + spriteBase].drawFrame(16, 0, 88, 109, false);

        graphics.setClip(0, 0, 176, 220);

        graphics.setColor(11908781);

        graphics.fillRect(33, 103, 110, 66);

        graphics.setColor(4868434);
        graphics.fillRect(33, 103, 2, 66);
        graphics.fillRect(33, 103, 110, 2);
        graphics.fillRect(33, 167, 110, 2);
        graphics.fillRect(141, 103, 2, 66);
        sprites[48 + spriteBase].drawFrame(14, 0, 29, 47, false);

        sprites[48 + spriteBase].drawFrame(10, 0, 88, 109, true);
        // The marker sits on the next free slot but stays on slot 5 when full. dropDelay 3 gives x
        // 96, and 6 gives 136.
        sprites[48 + spriteBase].animate(11, 1, 35 + 1 + (dropDelay - (dropDelay < 6 ? 0 : 1)) * 20, 74, true);
        sprites[55].setPalette(0);
        drawStringById(102, 0, titleY, 0);
        sprites[55].setPalette(1);
        sprites[55].drawFrame(101, 0, 88, 109, true);
        for (int i = 0; i < 6; i++) {
            drawText("" + textBuffer.charAt(i), 0, 86, 38 + i * 20 - 88);
        }
        // Cell c is drawn at column c%9, row c/9. For example, 30 gives (71, 142).
        sprites[48 + spriteBase].drawFrame(12, 0, 38 + letterCursor % 9 * 11, 106 + letterCursor / 9 * 12, true);

        drawLabel(nameEntryForced ? 35 : 12, -1, 203);
        drawText(strings[13], 4, 203, 0);
        drawText(strings[11], 0, 203, 0);
        if (isKeyPressed(33024)) {
            // The grid has 45 cells, 9 per row. Cells 26 and 39..43 are gaps. One extra vertical
            // step always clears a gap: 39..43 wrap to 3..7, and 26 moves on to 35 or 17.
            letterCursor = (letterCursor + 9) % 45;
            if (letterCursor > 38 && letterCursor < 44 || letterCursor == 26) {
                letterCursor = (letterCursor + 9) % 45;
            }
        } else if (isKeyPressed(16388)) {
            letterCursor = (letterCursor - 9 + 45) % 45;
            if (letterCursor > 38 && letterCursor < 44 || letterCursor == 26) {
                letterCursor = (letterCursor - 9 + 45) % 45;
            }
        } else if (isKeyPressed(4242)) {
            // Horizontal moves jump over gaps instead of stepping again. From 44 going left lands
            // on 38, and from 27 lands on 25.
            letterCursor = (letterCursor - 1 + 45) % 45;
            if (letterCursor > 38 && letterCursor < 44) {
                letterCursor = 38;
            } else if (letterCursor == 26) {
                letterCursor = 25;
            }
        } else if (isKeyPressed(8776)) {
            letterCursor = (letterCursor + 1) % 45;
            if (letterCursor > 38 && letterCursor < 44) {
                letterCursor = 44;
            } else if (letterCursor == 26) {
                letterCursor = 27;
            }
        } else {
            if (isKeyPressed(131072)) {
                submitName();
                return;
            }
            // Cancel restores the stored name and is only allowed when entry is not forced.
            if (isKeyPressed(262144) && !nameEntryForced) {
                textBuffer = new StringBuffer(getSaveString(0));
                setState(2);
            } else if (isKeyPressed(65568)) {
                if (letterCursor != 44) {
                    // Once all 6 slots are filled (dropDelay 6), further letters overwrite the
                    // last slot instead of writing past the buffer.
                    if (dropDelay >= 6) {
                        dropDelay = 5;
                    }
                    // Cells 0..25 give 'A'..'Z' and 27..36 give '0'..'9'. Cell 37 is '_', 38 is
                    // '.' and 44 is backspace.
                    if (letterCursor <= 25) {
                        textBuffer.setCharAt(dropDelay, (char) (65 + letterCursor));
                    } else if (letterCursor <= 36) {
                        textBuffer.setCharAt(dropDelay, (char) (48 + (letterCursor - 27)));
                    } else if (letterCursor == 37) {
                        textBuffer.setCharAt(dropDelay, '_');
                    } else if (letterCursor == 38) {
                        textBuffer.setCharAt(dropDelay, '.');
                    }
                    dropDelay++;
                } else {
                    // Backspace clears the previous slot and does nothing when the name is empty.
                    if (dropDelay > 0) {
                        textBuffer.setCharAt(--dropDelay, ' ');
                    }
                    return;
                }
            } else if (isKeyPressed(262144)) {
                running = false;
            }
        }
    }

    private static void resetNameInput() {
        if (textBuffer.length() < 6) {
            textBuffer.setLength(6);
        }
        // Input continues right after the existing name.
        dropDelay = dialogText.length();
        letterCursor = 0;
    }

    private static void submitName() {
        // trim also strips the NUL characters that setLength padding adds, so a name left
        // untouched counts as blank and gets the default from strings[105].
        if (textBuffer.toString().trim().compareTo("") == 0) {
            textBuffer.setLength(0);
            textBuffer.append(strings[105]);
        }
        // The trimmed text is saved, so padding and trailing blanks never reach save slot 0.
        setSaveString(0, textBuffer.toString().trim());
        dialogText = getSaveString(0);
        // letterCursor is reused as the picker cell in the next screen. A selectedIndex of 9 or
        // more starts it at cell 0.
        letterCursor = selectedIndex < 9 ? selectedIndex : 0;
        setState(14);
    }

    private static void drawLetterGrid() {
        updateTimer(fadeOut);
        int i;
        int j;

        graphics.setClip(0, 0, 176, 220);
        sprites[48 + spriteBase].drawFrame(16, 0, 88, 109, false);
        sprites[48 + spriteBase].drawFrame(14, 0, 29, 47, false);

        sprites[55].setPalette(0);
        drawStringById(104, 0, titleY, 0);
        drawText(dialogText, 0, 213, 0);

        graphics.setColor(11908781);
        graphics.fillRect(47, 79, 83, 83);
        for (i = 0; i < 9; i++) {
            graphics.setColor(i == letterCursor ? 16777215 : 11908781);
            // Cell i sits at column i%3, row i/3, with 27-pixel cells from (47,79). Cell 5 is at
            // (101,106).
            graphics.fillRect(47 + i % 3 * 27, 79 + i / 3 * 27, 27, 27);

            if (i == letterCursor) {
                sprites[53].animate(0 + letterCursor * 2, blinkCounter, 62 + i % 3 * 27, 94 + i / 3 * 27, true);
            } else {
                // Only entries below cursorStep show their own frame; the rest show frame 18.
                sprites[53].drawFrame(i < cursorStep ? (i * 2 + 1) : 18, 0, 62 + i % 3 * 27, 94 + i / 3 * 27, true);
            }
        }
        graphics.setColor(4868434);
        for (j = 0; j < 4; j++) {
            graphics.fillRect(47, 79 + j * 27, 83, 2);
            graphics.fillRect(47 + j * 27, 79, 2, 83);
        }

        sprites[48 + spriteBase].drawFrame(13, 0, 47 + letterCursor % 3 * 27, 79 + letterCursor / 3 * 27, true);
        sprites[55].setPalette(1);
        drawLabel(12, 11, 203);
        // The mask covers all four directions. Vertical keys step 3 cells (one row of the 3x3
        // grid), and left/up keys step backwards.
        if (isKeyPressed(62430)) {
            i = 1;
            j = 1;
            if (isKeyPressed(49412)) {
                j = 3;
            }
            if (isKeyPressed(20630)) {
                i = -1;
            }
            // skip entries that are not unlocked yet
            do {
                // Adding 9 before the modulo keeps the sum non-negative, since the step is at most
                // -3. The loop skips cells at or above cursorStep. It always ends because each
                // cycle of steps returns to the starting cell, so letterCursor must already be
                // below cursorStep on entry.
                letterCursor += i * j + 9;
                letterCursor %= 9;
            } while (letterCursor >= cursorStep);
        } else if (isKeyPressed(65568)) {
            selectedIndex = letterCursor;
            setSaveByte(10, selectedIndex);
            // The choice is saved at byte 10 and flushed right away.
            setState(2);
            nameEntryForced = false;
            syncRecordStore(true);
        } else if (isKeyPressed(262144)) {
            // Back returns to name entry with the cursor after the current name.
            resetNameInput();
            setState(13);
        }
    }

    private static int getFrameCount(int i) {
        // frameTable[currentFrame + 2] must be non-zero.
        return sprites[11 + i].sequenceCount() / frameTable[currentFrame + 2];
    }

    private static int getStat(int i) {
        int j;
        // Modes 1, 2, 3 and 5 read the short per-row table for fields below 5. Everything else
        // uses the per-level table.
        if (currentMode != 1 && currentMode != 2 && currentMode != 3 && currentMode != 5 || i >= 5) {
            if (lastScore >= 20) {
                lastScore = 19;
            }
            // The table is laid out as [levelIndex][lastScore][i] with 20 rows of 19 values. The
            // clamp also writes back to lastScore. levelIndex 1, lastScore 2, i 3 reads index 421.
            return blockYs[levelIndex * 19 * 20 + lastScore * 19 + i];
        } else {
            j = lastScore;
            if (currentMode == 5) {
                j = cursorIndex;
            }
            if (j >= gridX) {
                j = gridX - 1;
            }
            // Five values per row; the row index is clamped to gridX - 1.
            return dropX[j * 5 + i];
        }
    }

    public static final void enterState(boolean flag, BoardSprite source) {
        releasePlayer();
        helpOpen = flag;
        goBack = false;
        gameOverShown = false;
        switch (currentMode) {
            case 0:
                highlightIndex = 0;
                if (!helpOpen) {
                    goBack = true;
                }
                break;
            case 1:
                currentIndex = -1;
                highlightIndex = 1;
                if (levelNumber > getSaveInt(138)) {
                    currentIndex = insertHighScore(levelNumber);
                    hasNewEntry = true;
                }
                // difficulty only rises, is capped at 9 and is saved at byte 136.
                if (difficulty < cursorIndex) {
                    if (cursorIndex > 9) {
                        cursorIndex = 9;
                    }
                    difficulty = cursorIndex;
                    setSaveByte(136, difficulty);
                }
                break;
            case 2:
                setSaveInt(80, bestScore2);
                break;
            case 3:
                setSaveInt(84 + animIndex * 4, bestScore2);
                break;
            case 4:
                highlightIndex = 2;
                // The comparison uses <=, so a tie also replaces the stored name with the current
                // one.
                if (bestScore3 <= totalScore) {
                    bestScore3 = totalScore;
                    setSaveInt(120 + chosenItem * 4, bestScore3);
                    setSaveString(318 + chosenItem * 6, dialogText);
                }
                break;
            case 5:
                if (source == actorPool) {
                    helpOpen = true;
                    // Finishing the entry at cursorIndex unlocks the picker up to cursorIndex + 4
                    // and saves it. gameOverShown marks that this happened, which hides the result
                    // text and shows the unlock banner.
                    if (cursorStep <= cursorIndex + 4) {
                        cursorStep = cursorIndex + 4 + 1;
                        setSaveByte(11, cursorStep);
                        gameOverShown = true;
                    }
                    sprites[56 + spriteBase].reset();
                    if (cursorIndex < 4) {
                        if (finalLevel == 11 && alertState == 11) {
                            setSaveByte(17 + levelIndex, 12);
                            setSaveByte(12, difficultyLevel);
                        } else if (alertState >= 0) {
                            alertState = cursorIndex * 3 + 2;
                            if (alertState >= finalLevel) {
                                inTransition = true;
                                setSaveByte(17 + levelIndex, alertState + 1);
                            }
                        }
                    }
                }
                goBack = true;
                break;
            case 6:
                if (!helpOpen) {
                    goBack = true;
                    break;
                }
                // The byte at 137 only moves up to one past chosenItem and never above 9.
                if (bestLevelReached <= chosenItem && bestLevelReached < 9) {
                    setSaveByte(137, chosenItem + 1);
                }
                break;
            default:
                break;
        }
        // lastInputTime 0 starts the result sequence in updateMenu.
        setState(9);
        lastInputTime = 0L;
    }

    private static void updateMenu() {
        String s;
        blinkCounter = 0;
        drawScene();
        if (currentMode == 5) {
            if (gameOverShown) {
                s = "";
            } else if (helpOpen) {
                s = strings[25];
            } else {
                s = strings[26];
            }
        } else if (currentMode == 4) {
            if (helpOpen) {
                s = new StringBuffer().append(strings[144]).append(totalScore).toString();
            } else {
                s = strings[23];
            }
        } else if (currentMode == 6) {
            if (helpOpen) {
                s = strings[27];
            } else {
                s = strings[23];
            }
        } else {
            s = new StringBuffer().append(strings[18]).append(" ").append(levelNumber).toString();
        }
        drawHeaderFooter(100, 0);
        if (goBack) {
            if (helpOpen) {
                if (!sprites[56 + spriteBase].animate(12, 1, 88, 109, false)) {
                    goBack = false;
                    return;
                }
            } else if (!sprites[56 + spriteBase].animate(11, 1, 88, 109, false)) {
                goBack = false;
                showInput = true;
                return;
            }
        } else if (showInput) {
            if (!showPrompt(116)) {
                if (confirmPressed) {
                    if (currentMode == 0) {
                        lastChoice--;
                        lastScore--;
                        restoreScore();
                        startNextRound();
                        attemptCount = 1;
                    } else {
                        resetRound();
                        initBoard();
                    }
                    setState(11);
                } else {
                    if (currentMode == 0 || (currentMode == 5 && alertState >= 0)) {
                        stopPlayer();
                        allowPlace = false;
                        cellRange = 16;
                        currentMode = 0;
                        nextMode = 21;
                    }
                    setState(18);
                }
                showInput = false;
                sprites[56 + spriteBase].reset();
                return;
            }
        } else {
            sprites[55].setPalette(1);
            if (currentMode == 6 && chosenItem == 8 && helpOpen && bestLevelReached <= chosenItem) {
                showLoadingBar(0, 1, strings[25], 143, -1);
            } else {
                showLoadingBar(0, 1, s, -1, -1);
            }
            // The unlock banner appears only after the first result frame has been drawn.
            if (gameOverShown && lastInputTime > 1L) {
                if (!sprites[46].animate(1, 1, 142, 102, false)) {
                    sprites[53].animate(activeTable[34 + cursorIndex * 7] * 2, 1, 142 + 8, 102 + 8, true);
                }
                drawText(strings[24], 0, 109, -14);
            }
            // lastInputTime runs as a small sequence. 0 means this is the first frame after
            // enterState, so only draw. 1 means close the player and flush the record store once
            // the result is on screen. After that it holds the time when waiting began.
            if (lastInputTime == 0L) {
                lastInputTime = 1L;
                return;
            }
            if (lastInputTime == 1L) {
                closePlayer();
                lastInputTime = currentTime;
                syncRecordStore(true);
                return;
            }
            // Keys count only after 1500 ms. A clock that has gone backwards also ends the wait,
            // so it cannot hang.
            if (currentTime - lastInputTime > 1500L || currentTime < lastInputTime) {
                sprites[55].setPalette(0);
                drawStringById(14, 0, 201, 0);
                if (anyKeyPressed()) {
                    drawHeaderFooter(100, 0);
                    if (currentMode == 5 && helpOpen) {
                        if (cursorIndex < 4) {
                            if (finalLevel == 11 && alertState == 11) {
                                finalLevel = 12;
                                setState(27);
                                return;
                            }
                            if (alertState >= 0) {
                                allowPlace = false;
                                cellRange = 16;
                                currentMode = 0;
                                nextMode = 21;
                                setState(18);
                            }
                            stopPlayer();
                            return;
                        } else {
                            setState(29);
                            return;
                        }
                    } else if (currentMode == 4) {
                        setState(18);
                        return;
                    } else if (currentMode == 3) {
                        cursorIndex = animIndex;
                        nextMode = 26;
                        setState(18);
                        return;
                    } else if (currentMode == 6) {
                        if (bestLevelReached <= chosenItem && bestLevelReached < 9) {
                            bestLevelReached = chosenItem + 1;
                        }
                        setState(18);
                        return;
                    } else if (currentMode == 1 && difficulty > imageCount) {
                        maxVisibleRow = difficulty;
                        cursorIndex = imageCount + 1;
                        if (cursorIndex >= maxVisibleRow) {
                            cursorIndex = imageCount;
                        }
                        nextMode = 28;
                    } else if (currentIndex >= 0) {
                        nextMode = 12;
                    }
                    // The ending plays once, on the first return with difficulty at 4 or more.
                    if (!endingShown && difficulty >= 4) {
                        endingShown = true;
                        setState(30);
                        return;
                    } else {
                        setState(18);
                    }
                }
            }
        }
    }

    private static void drawScene() {
        int flag;
        if (bossActive && currentMode != 6) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            drawSprite(19, 1, 0);
            ErrorHandler.display(9);
        } else {
            graphics.setClip(0, 0, 176, 220);
            if (animIndex != 7) {
                graphics.setColor(0);
            } else {
                graphics.setColor(13417081);
            }
            graphics.fillRect(0, 0, 176, 8);
            graphics.fillRect(0, 212, 176, 8);

            if ((flag = frameTable[currentFrame + 3]) == 0) {
                drawTintedStage(graphics);
            } else if (flag == 1) {
                drawTintOverlay(graphics);
            } else if (flag == 2) {
                drawPlainStage(graphics);
            } else {
                drawStage(graphics);
            }
            if (currentMode == 4) {
                int i1 = sprites[21].frameCount(0);
                // frame of the timer sprite follows the elapsed share of the time limit
                int j1 = (int) (startTime * i1 / timeLimits[0 + chosenItem] / 1000L);
                sprites[21].drawFrame(0, j1, 88, 109, false);
                int k1 = getFrameCount(animIndex);
                for (int l1 = 1; l1 < k1; l1++) {
                    drawSprite(21, l1, blinkCounter);
                }
            } else {
                int j = getFrameCount(animIndex);
                int k = animStep * j;
                for (int i1 = 0; i1 < j; i1++) {
                    drawSprite(11 + animIndex, k + i1, blinkCounter);
                }
            }
            SpriteSheet.endFrame();
        }

        if (currentMode == 5) {
            drawSprite(32 + spriteBase, 0, 0);
        } else if (currentMode == 4) {
            drawSprite(27 + spriteBase, 0, 0);
        } else if (currentMode != 6) {
            drawSprite(22 + spriteBase, 0, 0);
        }

        paintScene(graphics);

        if (dragY > 0) {
            // In state 4 a positive dragY slides the header down 2 pixels a frame, up to 100. A
            // negative dragY counts up to 0.
            if (screenState == 4 && dragY < 100) {
                dragY += 2;
            }
            drawHeaderFooter(dragY, clearFlash > 0 ? 1 : 0);
        } else if (dragY < 0) {
            dragY++;
            drawHeaderFooter(dragY, 2);
        }
        if (currentMode != 5 && currentMode != 6 && currentMode != 4 && screenState != 5) {
            drawFooter();
        }
        if (screenState == 4 && clearFlash > 0) {
            clearFlash += 4;
            drawMeter(clearFlash);
            // clearFlash grows by 4 a frame, so results are committed a little over 100 later.
            // Resetting both counters to 0 ensures the commit happens only once.
            if (clearFlash > 100) {
                setState(20);
                if (currentMode != 5 && lastScore < 19 && getSaveByte(20 + levelIndex * 20 + (lastScore + 1)) == 0) {
                    setSaveInt(343 + levelIndex * 4, getStat(2) == 1 ? 0 : levelNumber);
                } else if (currentMode != 5 && lastScore == 19) {
                    setSaveInt(343 + levelIndex * 4, 0);
                }
                // Each cursorIndex has an int at 238 + 4n and a 6-byte name at 270 + 6n. These are
                // the rows the first table lists.
                if (bestScore2 > getSaveInt(238 + cursorIndex * 4)) {
                    setSaveInt(238 + cursorIndex * 4, bestScore2);
                    setSaveString(270 + cursorIndex * 6, dialogText);
                }
                // The stored byte only ever increases.
                if (levelTimeScore > getSaveByte(20 + levelIndex * 20 + lastScore)) {
                    setSaveByte(20 + levelIndex * 20 + lastScore, levelTimeScore);
                }
                if (getStat(2) == 1) {
                    if (alertState >= finalLevel) {
                        inTransition = true;
                        setSaveByte(17 + levelIndex, alertState + 1);
                    }
                    if (difficulty <= animIndex && difficulty < 9) {
                        setSaveByte(136, animIndex + 1);
                    }
                }
                finishStage();
                dragY = 0;
                clearFlash = 0;
            }
        }
        if ((screenState == 11 || screenState == 4) && clearFlash == 0) {
            sprites[22 + spriteBase].drawFrame(2, 0, 88, 109 + 6, false);
        }
    }
}
