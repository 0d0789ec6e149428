import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static int selectedLanguage = -1;

    public static int spriteBase = -1;

    public static String[] languageFiles = { "/string_DE.bin", "/string.bin", "/string_FR.bin", "/string_IT.bin",
            "/string_SP.bin" };

    public static boolean running = true;

    public static boolean paused = false;

    public static long frameTime = 0L;

    private static boolean initialized;

    private static long clockMillis;

    public static long elapsedMs;

    public static Graphics graphics;

    public static int baseX = 99;

    public static int bgColorIndex = 213;

    public static int gridCols = 9;

    public static int iconOffsetX = 12;

    public static int barWidth = 148;

    public static int buttonY = 88;

    public static int accentX = 169;

    public static int cellSize = 75;

    public static int comboCount2 = 0;

    public static int chainCount = 0;

    public static int cursorStep2 = 23;

    public static int screenState = -1;

    private static int savedScreen;

    private static int nextMode;

    public static int animTick;

    private static int columnCount;

    private static int levelIndex;

    private static short[] frameTable;

    private static short[] blockShapes;

    private static short[] blockFlags;

    private static short[] activeTable;

    private static short[] menuEntries = new short[66];

    private static byte[][] dataBlobs = new byte[62][];

    public static SpriteSheet[] sprites;

    public static Image[] images;

    private static int imageCount;

    private static int maxVisibleRow;

    private static int menuCursor;

    public static int animIndex;

    public static int currentFrame;

    public static int difficulty = 1;

    public static int phase;

    public static int collectedCount;

    public static int cursorIndex;

    public static int alertState;

    public static int finalLevel;

    public static int lastChoice;

    public static int pendingAction = -1;

    private static boolean gameOverFlag = false;

    private static int bonusTimer;

    private static boolean dirty2 = true;

    private static byte[] audioBuffer;

    private static BoardSprite audioManager = new BoardSprite();

    private static int menuStep = 0;

    private static int prevMenuStep;

    private static int[] highScores = new int[10];

    public static int currentMode;

    private static int animPhase;

    private static int attemptCount;

    private static int pendingFlag;

    private static boolean bossActive;

    private static boolean bonusUnlocked;

    private static int letterCursor;

    private static long startTime;

    private static long baseTime;

    private static long baseMillis;

    public static int blinkCounter;

    private static int lifeCount;

    private static int baseY;

    private static int animStep;

    private static int comboCount;

    private static int cameraX;

    private static boolean animating;

    private static boolean animating2;

    private static String[] strings;

    private static boolean flagA;

    private static boolean flagC;

    private static boolean fadeOut;

    private static boolean flagF;

    private static boolean blocked;

    private static boolean ammoLow;

    private static boolean flagI;

    private static String dialogText;

    public static int lastScore;

    private static int cellRange;

    private static int savedFrame;

    private static int gridOffsetX;

    public static BoardSprite actorPlayer = new BoardSprite();

    private static BoardSprite actorPool = new BoardSprite();

    private static Block[] boardCells;

    private static int bonusLabelA = 0;

    private static int bonusLabelB = 0;

    private static int bonusX;

    private static int bonusY;

    static int actionMode = 0;

    private static int cursorLock = 0;

    private static int hitTimer;

    private static int effectTail;

    private static int dropPhase;

    private static int[] cellOwners = new int[36];

    private static int beatHits;

    private static long beatStart;

    private static long beatBase;

    private static long beatPeriod;

    private static boolean beatRunning;

    private static boolean beatTick;

    public static final void update() {
        updateTimer(fadeOut);
        // animating2 makes this start-up run once per beat tick, until the score screen clears it
        // again.
        if (!animating2 && beatTick) {
            if (!fadeOut) {
                playMusic();
            }
            GameScreen.initialized = true;
            GameScreen.restartBeat();
            animating2 = true;
            beatHits = 0;
            animStep = 0;
            actionMode = 0;
        }
        updateBoard();
        drawScene();
    }

    private static void updateScoreScreen() {
        // Tick 1 is the first frame of this state, so the clocks and the sheets it uses are reset
        // only there.
        if (GameScreen.animTick == 1) {
            if (currentMode != 1
                    && currentMode != 2) {
                startTime = 0L;
                baseTime = 0L;
            }
            onPlayerEnd();
            startBeatClock(144, clockMillis);
            sprites[54].reset();
            sprites[53].reset();
            if (currentMode == 4) {
                sprites[21].reset();
            } else {
                sprites[11 + animIndex].reset();
            }
        }
        updateTimer(false);
        int i = blinkCounter;
        // The elapsed count is consumed here, so each count drives the animation only once.
        blinkCounter = 0;
        boolean b = false;
        if (currentMode >= 4) {
            drawScene();
            sprites[54].drawAnimation(0, i, 88, 109, false);
            if (currentMode == 5) {
                sprites[54].drawAnimation(2, i, 88, 109, true);

                graphics.setColor(15728640);
                graphics.fillRect(28, 147, 40, 20);
                graphics.setColor(29424);
                graphics.fillRect(108, 147, 40, 20);

                graphics.setColor(0);
                graphics.drawRect(28, 147, 40, 20);
                graphics.drawRect(108, 147, 40, 20);

                drawText(dialogText, 0, 155, -39);
                drawStringById(106, 0, 155, 41);
            }
            // b is false once the closing animation is over, and in modes below 4 it never becomes
            // true, so those modes move to state 4 at once.
            b = sprites[54].drawAnimation(1, i, 88, 109, false);
        }
        if (!b) {
            animating2 = false;
            if (attemptCount > 0) {
                attemptCount = 0;
                resumeTimer();
            } else if (currentMode != 1
                    && currentMode != 2) {
                baseMillis = clockMillis;
                startTime = 0L;
                baseTime = 0L;
            }
            setupRoundView();
            setState(4);
        }
        // The menu step and the screen are saved so that closing the pause menu can return here.
        if (isKeyPressed(262144)) {
            pauseTimer();
            prevMenuStep = menuStep;
            menuStep = 3;
            highScores[menuStep] = 0;
            savedScreen = screenState;
            setState(5);
        }
    }

    private static void renderMenu() {
        updateTimer(false);
        int menuIdx;
        switch (currentMode) {
        default -> menuIdx = lastScore;
        case 5 -> menuIdx = 20;
        case 6 -> {
            menuIdx = 21;
            if (attemptCount > 0) {
                attemptCount = 0;
                resumeTimer();
            }
        }

        }
        if (bonusUnlocked
                && (currentMode == 0 || currentMode == 5
                        && alertState >= 0)) {
            if (attemptCount > 0) {
                attemptCount = 0;
                resumeTimer();
            }
            // menuEntries holds three entries per menu index (66 = 22 * 3). A negative entry ends
            // that menu's pages, and this loop moves past every page that has one.
            while (menuEntries[(menuIdx * 3) + bonusTimer] >= 0
                    && bonusTimer < 3) {
                bonusTimer++;
            }
        }
        // true when no further menu entry follows the current one
        boolean b = bonusTimer == 3
                || menuEntries[(menuIdx * 3) + bonusTimer] < 0;

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(6908265);
        // The upper band starts at 39 and is 37 or 48 tall, so the lower band starts at 76 or 87
        // and both versions end at 178.
        graphics.fillRect(0, 39, 176, b ? 37 : 48);
        graphics.setColor(11579568);
        graphics.fillRect(0, b ? 76 : 87, 176, b ? 102 : 91);
        if (currentMode == 0 && b) {
            sprites[55].setVariant(1);

            drawStringById(138, 0, 88, 0);
            sprites[55].setVariant(0);
            sprites[56 + spriteBase].drawFrame(24, 0, 88, 109, false);
            drawText(strings[139], 0, 64, 0);
            int i = getStat(3);
            // The count is moved right by 4 pixels per extra digit width. With buttonY 88 this
            // gives x 104 up to 99, 108 below 200, and 112 from there on.
            int x = buttonY + 16 + 8 + 0;
            if (i <= 99) {
                x = buttonY + 16;
            } else if (i < 200) {
                x = buttonY + 16 + 4 + 0;
            }
            drawDigitsWithSheet(i, x, 59, 16, 14,
                    sprites[56 + spriteBase]);

            for (int j = 0; j < 4; j++) {
                sprites[48 + spriteBase].drawAnimation(23 - j, 1, 50,
                        98 + j * 20, true);
                if (j == 3) {
                    sprites[22 + spriteBase].drawFrame(37, 0, 110, 103 + j * 20, false);
                } else {
                    drawClock(getStat(16 + j), 110, 103 + j * 20, 7);
                }
            }
        } else {
            graphics.translate(0, 0);
            runScript();
            graphics.translate(0, 0);
            SpriteSheet.resetClip();
            if (currentMode == 6
                    && (audioBuffer[45] & 0xF0) >> 4 == 1) {
                showLoadingBar(0, 1, strings[27], -1, -1);
            }
        }

        drawHeaderFooter(100, 0);

        graphics.setColor(16777215);
        graphics.drawRect(0, 40, 175, 137);
        graphics.drawLine(0, b ? 76 : 87, 176, b ? 76 : 87);
        if (currentMode == 5) {
            drawSlots();
        }
        if (!b) {
            sprites[55].setVariant(0);
            drawStringById(menuEntries[menuIdx * 3 + bonusTimer], 0, 49, 0);
            sprites[56 + spriteBase].drawFrame(10, 0, 88, 18, false);
        } else {
            drawScoreRows(18);
        }
        if (currentMode == 0 && lastScore == 0 && bonusTimer == 2) {
            drawHintBar();
        }
        if (currentMode == 5) {
            graphics.setClip(0, 8, 176, 204);
            SpriteSheet.setClip(0, 87, 176, 200);
            sprites[32 + spriteBase].drawFrame(3, 0, 8 + cellRange * 10,
                    105, false);
            SpriteSheet.resetClip();
            SpriteSheet.resetClip();
        }

        if (currentMode == 6 && (audioBuffer[45] & 0xF0) >> 4 == 1) {
            showLoadingBar(0, 1, strings[27], -1, -1);
        }

        sprites[55].setVariant(0);
        drawLabel(12, !b && currentMode == 0 ? 13 : 10, 214);

        // While pages remain in mode 0, confirm only turns the page. Otherwise it resets the round
        // state and starts the round.
        if (isKeyPressed(65568)) {
            if (!b && currentMode == 0) {
                bonusTimer++;
                dirty2 = true;
                return;
            }
            restoreScore();
            setupStage();
            chooseDifficulty();

            dirty2 = true;
            audioBuffer = null;
            if (currentMode == 5) {
                cellRange = 8;
                // The board is split at column cellRange, with the player taking columns 0..8 and
                // the pool taking columns 8..16.
                actorPlayer.setColumnRange(0, cellRange);
                actorPool.setColumnRange(cellRange, 16);
            }
            gridOffsetX = 0;
            bonusX = 0;
            bonusY = 0;
            if (!bonusUnlocked) {
                ammoLow = false;
            }
            bonusLabelA = 0;
            bonusLabelB = 0;
            if (currentMode == 6) {
                flagC = false;
            }
            setState(11);
            return;
        }
        // This check comes before the plain back check, so back first steps through earlier pages
        // and leaves the menu only from the first page or when the bonus is unlocked.
        if (isKeyPressed(262144) && bonusTimer > 0 && !bonusUnlocked) {
            bonusTimer--;
            dirty2 = true;
            return;
        }
        if (isKeyPressed(262144)) {
            dirty2 = true;
            enterState(false, null);
            flagC = false;
            menuStep = 0;
            nextMode = 2;
            setState(18);
            flagC = false;
            return;
        }
    }

    private static void runScript() {
        try {
            if (dirty2) {
                int blobIndex;
                if (currentMode == 0) {
                    // dataBlobs has 62 entries. Mode 0 uses three per score row (lastScore * 3 +
                    // bonusTimer), mode 6 uses the last one (61), and the other modes use 60 +
                    // bonusTimer.
                    blobIndex = (lastScore * 3) + bonusTimer;
                } else if (currentMode == 6) {
                    blobIndex = 61;
                    flagC = false;
                } else {
                    blobIndex = 60 + bonusTimer;
                }
                // The blob is copied because running the script writes countdowns and retire marks
                // into it. Copying again on the next reload restores the stored values.
                audioBuffer = new byte[dataBlobs[blobIndex].length];
                System.arraycopy(dataBlobs[blobIndex], 0, audioBuffer, 0,
                        audioBuffer.length);
                for (int i = 0; i < 160; i++) {
                    boardCells[i].reset();
                }
                audioManager.setColumnRange(0, 16);
                dirty2 = false;
                blocked = false;
                beatRunning = false;
                flagF = false;
                lifeCount = getStat(3);
                comboCount = getStat(3) - 10;
                cameraX = comboCount;
                animating = false;
                baseY = comboCount;
                if (currentMode == 5) {
                    cellRange = 8;
                }
                startBeat();
                sprites[56 + spriteBase].reset();
                // All 36 owner slots are set to -1, meaning no owner.
                for (int length = 0; length < 36; length++) {
                    cellOwners[length] = -1;
                }
                dropPhase = 3;
                effectTail = 0;
                cursorLock = 2;
                hitTimer = 1;

                chooseDifficulty();

                sprites[47].reset();
            }
            if (audioBuffer.length == 0) {
                return;
            }
            // the script is a list of five-byte records; the high nibble of the first byte is the record type
            int i = audioBuffer.length;
            int j = 0;
            while (j < i) {
                int k;
                k = (audioBuffer[j] & 0xf0) >> 4;
                // A type-1 record with time left stops the scan with a break, so records after it
                // wait until its countdown reaches zero.
                if (k == 1 && audioBuffer[j + 4] > 0) {
                    if (lastScore == 0 && bonusTimer == 2) {
                        if (!animating && cameraX >= comboCount) {
                            audioBuffer[j + 4] -= blinkCounter;
                        }
                    } else {
                        audioBuffer[j + 4] -= blinkCounter;
                    }
                    if (audioBuffer[j + 4] < 0) {
                        audioBuffer[j + 4] = 0;
                    }
                    // When the last record (the one at length - 5) runs out, the script is flagged
                    // to be copied and run again on the next frame.
                    if (j == i - 5 && audioBuffer[j + 4] == 0) {
                        dirty2 = true;
                    }
                    break;
                } else if (k != 0 && k < 3) {
                    if (k == 2) {
                        if (!beatRunning) {
                            blocked = true;
                            resumeTimer();
                            int arg = (audioBuffer[j + 3] & 0xF0) >> 4;
                            startBeatClock(200, clockMillis);
                            // The beat clock is moved back by arg sixteenths of a period, so arg 8
                            // starts the beat half a period in.
                            beatStart -= beatPeriod * arg / 16L;
                            beatBase -= beatPeriod * arg / 16L;
                            comboCount = baseY;
                        }
                        // The mask reads the countdown as 0..255 rather than as a signed byte.
                        if ((audioBuffer[j + 4] & 0xFF) <= blinkCounter) {
                            audioBuffer[j + 4] = 0;
                            blocked = false;
                            beatRunning = false;
                            // Making it a finished type-1 record lets later records run on the
                            // next pass.
                            audioBuffer[j] = 16;
                            break;
                        }
                        audioBuffer[j + 4] -= blinkCounter;
                        break;
                    }
                } else {
                    int k2 = audioBuffer[j] & 0xF;
                    int col = (audioBuffer[j + 3] & 0xf0) >> 4;
                    int row = audioBuffer[j + 3] & 0xF;
                    for (int i2 = 0; i2 < 4; i2++) {
                        audioManager.cells[i2].flags = 0;
                        // Cells 0 and 1 take the high and low nibbles of byte 1, and cells 2 and 3
                        // take those of byte 2.
                        int indexOffset = i2 / 2 + 1;
                        if (i2 % 2 == 0) {
                            audioManager.cells[i2]
                                    .setType((audioBuffer[j + indexOffset] & 0xF0) >> 4);
                        } else {
                            audioManager.cells[i2]
                                    .setType(audioBuffer[j + indexOffset] & 0xF);
                        }
                        if (i2 == 4) {
                            audioManager.cells[i2].reset();
                        }
                    }
                    audioManager.setPosition(col, row);
                    if (k2 <= 6) {
                        shapeBlocks(k2, audioManager.cells, 0);
                    }
                    // The high nibble of byte 4 picks the command. 0xE and 0xD rotate one way or
                    // the other, 0xC is a falling marker, and 0xF only draws. Any other value
                    // counts down the low nibble and then places the piece, unless it is 0xB.
                    if ((audioBuffer[j + 4] & 0xf0) == 224) {
                        audioManager.rotate(false);
                    } else if ((audioBuffer[j + 4] & 0xf0) == 208) {
                        audioManager.rotate(true);
                    } else if ((audioBuffer[j + 4] & 0xf0) == 192) {
                        audioManager.cells[0].flags |= 0x8000;
                        audioManager.cells[0].kind = 9;
                        // A countdown of 15 means the marker falls one row per frame. Byte 3 is
                        // incremented, which raises only the row nibble because the row stops at
                        // 7, and at row 7 the column drop is tried and the record retires.
                        if ((audioBuffer[j + 4] & 15) == 15) {
                            if (audioManager.row >= 7) {
                                tryDropColumn(audioManager.column, audioManager.row, false);
                                audioBuffer[j] = 16;
                                audioBuffer[j + 4] = 0;
                            } else {
                                audioManager.move(0, 1);
                                audioBuffer[j + 3]++;
                            }
                        } else if ((audioBuffer[j + 4] & 15) <= blinkCounter) {
                            audioBuffer[j] = 16;
                            audioBuffer[j + 4] = 0;
                        } else {
                            audioBuffer[j + 4] -= blinkCounter;
                        }
                        audioManager.draw(sprites[47], 0);
                        break;
                    } else if ((audioBuffer[j + 4] & 0xf0) == 240) {
                        audioManager.draw(sprites[47], 0);
                    } else {
                        if ((audioBuffer[j + 4] & 15) > 0) {
                            if ((audioBuffer[j + 4] & 15) <= blinkCounter) {
                                // This clears the countdown nibble and keeps the command nibble,
                                // so the next pass goes on to place the piece.
                                audioBuffer[j + 4] &= -16;
                            } else {
                                audioBuffer[j + 4] -= blinkCounter;
                            }
                            if (k >= 3) {
                                int sprite;
                                // Types 3 and up map to sprite 20 + type, so type 3 gives 23 and
                                // type 6 gives 26.
                                sprite = 23 + k - 3;
                                if (sprite == 26 && flagI) {
                                    if (k2 == 7) {
                                        audioManager.rotate(false);
                                        audioManager.rotate(false);
                                    }
                                    sprite = 28;
                                }
                                sprites[46].drawAnimation(sprite, 1,
                                        8 + col * 10,
                                        77 + row * 10, true);
                            }
                            audioManager.draw(sprites[47], 0);
                            // This repeats the two rotations made before drawing when the
                            // animation was switched to sprite 28.
                            if (k >= 3 && k2 == 7 && flagI) {
                                audioManager.rotate(false);
                                audioManager.rotate(false);
                            }
                            break;
                        }
                        if ((audioBuffer[j + 4] & 0xf0) != 176) {
                            audioManager.place();
                            flagA = true;
                        }
                        audioBuffer[j] = 16;
                        audioBuffer[j + 4] = 0;
                    }
                }
                j += 5;
            }
            // Byte 45 is byte 0 of the tenth record (9 * 5). In mode 6 the board is not updated
            // while that record is type 1, and the script must be at least 46 bytes long.
            if (currentMode != 6 || (audioBuffer[45] & 0xF0) >> 4 != 1) {
                updateBoard();
            }
            paintScene(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawHeaderFooter(int y, int mode) {
        // offset by which the bars slide out, shrinking to 0 as y leaves the range -20..20
        y = (y >= 0) ? ((y < 20) ? ((20 - y) * 50 / 20) : 0)
                : ((y > -20) ? ((20 + y) * 50 / 20) : 0);
        // Example: y 0 gives an offset of 50, y 10 or -10 gives 25, and y 20 or more away from 0
        // gives 0, which leaves the bars at their resting place.
        graphics.setColor(5592405);

        graphics.fillRect(0, 0 - y, 176, 39);
        graphics.fillRect(0, 180 + y, 176, 48);

        graphics.setColor(0);
        graphics.fillRect(0, 39 - y, 176, 2);
        graphics.fillRect(0, 180 + y - 2, 176, 2);
        if (mode == 1) {
            sprites[56 + spriteBase].drawAnimation(0, 1, 88, 109, false);
        } else if (mode == 2) {
            drawDigitsWithSheet(getStat(3), 58, 108, 16, 14,
                    sprites[56 + spriteBase]);
            sprites[56 + spriteBase].drawFrame(13, -1, 88, 109, false);
            if (spriteBase == 4) {
                sprites[56 + spriteBase].drawFrame(25, -1, 58 - ((getStat(3) >= 100) ? 3 : 2) * 16 - 2, 108, false);
            }
            drawScoreRows(0 - y);
        }
    }

    public static final void showLoadingBar(int progress, int total, String text, int firstLine, int secondLine) {
        sprites[55].setVariant(1);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 88, 176, 2);
        graphics.fillRect(0, 137, 176, 2);
        graphics.setColor(16777215);
        graphics.drawLine(0, 90, 176, 90);
        graphics.drawLine(0, 136, 176, 136);
        graphics.setColor(12632256);
        graphics.fillRect(0, 91, 176, 45);
        graphics.setColor(16763904);
        // Width is 176 * progress / total, so 1 of 2 fills 88 pixels. total must not be 0.
        graphics.fillRect(0, 91, 176 * progress / total, 45);
        int y = (firstLine == -1) ? 109
                : (secondLine == -1) ? 102 : 100;
        drawText(text, 0, y, 0);
        int y2 = (text == null) ? 109
                : (secondLine == -1) ? 117 : 109;
        // String 103 is followed by the 1-based number of the current entry.
        if (firstLine == 103) {
            drawText(strings[103] + " " + (cursorIndex + 1), 0, y2, 0);
        } else {
            drawStringById(firstLine, 0, y2, 0);
        }
        if (secondLine != -1) {
            drawStringById(secondLine, 0, 118, 0);
        }
    }

    public static final void advanceState() {
        if (currentMode == 3 || currentMode == 4
                || currentMode == 6 || currentMode == 7) {
            if (cursorIndex > 0) {
                phase = 9;
            }
        } else {
            // The old index is kept because clearSprites uses animIndex to pick the sheets to free
            // and then sets it to -1.
            int index = animIndex;
            clearSprites();
            if (currentMode == 2) {
                // This keeps drawing until the random pick differs from the previous index.
                do {
                    animIndex = nextRandom(difficulty);
                } while (index == animIndex);
                pendingAction = 68 + animIndex;
            } else if (currentMode == 5) {
                attemptCount = 2;
                animIndex = activeTable[30 + cursorIndex * 7];
                if (alertState >= 0) {
                    pendingAction = 103;
                } else if (cursorIndex > 0) {
                    pendingAction = 101;
                }
            } else {
                // The index wraps around, so with 5 columns index 4 goes back to 0. After game
                // over it restarts at 0.
                animIndex = gameOverFlag ? 0
                        : (index + 1) % columnCount;
                pendingAction = 68 + animIndex;
                gameOverFlag = false;
            }
        }

        resetRound();
    }

    private static void loadAnimFrames(int index, int to) {
        Image[] images2 = new Image[sprites[index].frameCount];
        for (int i = 0; i < images2.length; i++) {
            if (to == -1 || to == i) {
                // Images are cached by id across sheets, so a shared image is created once. A
                // failed load leaves null in the cache, so the next call tries again.
                if (images[sprites[index].imageIds[i]] == null) {
                    images[sprites[index].imageIds[i]] = loadImage(
                            sprites[index].imageIds[i], false);
                }
                images2[i] = images[sprites[index].imageIds[i]];
            }
        }
        // A sheet with no frame array yet gets a full array, in which frames other than the
        // requested one stay null.
        if (to < 0 || sprites[index].frameImages == null) {
            sprites[index].setImages(images2);
        } else {
            sprites[index].setImage(to, images2[to]);
        }
    }

    private static void unloadAnimFrames(int index, int to) {
        for (int i = 0; i < sprites[index].frameCount; i++) {
            if (to == -1 || to == i) {
                if (images[sprites[index].imageIds[i]] != null) {
                    images[sprites[index].imageIds[i]] = null;
                }
            }
        }
        if (to < 0 || sprites[index].frameImages == null) {
            sprites[index].setImages((Image[]) null);
        } else {
            sprites[index].setImage(to, null);
        }
    }

    public static final void applyStageEffects(int stage) {
        // Phases 2..9 map to cases 1..8, and any other phase does nothing.
        switch (phase - 1) {
        case 1:
            sprites[48 + spriteBase].setImage(1, null);
            sprites[48 + spriteBase].setImage(2, null);
            currentFrame = animIndex * 20;
            break;
        case 2:
            if (bossActive && currentMode != 6) {
                break;
            }
            loadAnimFrames(0 + stage, -1);
            break;
        case 3:
            loadAnimFrames((bossActive && currentMode != 6) ? 19 : stage + 11, -1);
            break;
        case 4:
            actionMode = 0;
            savedFrame = frameTable[currentFrame + 4];
            loadSound(savedFrame);
            break;
        case 5:
            collectedCount = frameTable[currentFrame + 1];
            // Only the variant frame and the sheet's last frame are loaded for sheet 47, not the
            // whole sheet.
            loadAnimFrames(47, collectedCount);
            sprites[47].setVariant(collectedCount);
            loadAnimFrames(47, sprites[47].frameCount - 1);
            break;
        case 6:
            loadAnimFrames(22 + spriteBase, -1);
            break;
        case 7:
            if (stage < 9) {
                loadAnimFrames(37 + stage, -1);
            }
            break;
        case 8:
            if (currentMode == 5) {
                loadAnimFrames(32 + spriteBase, -1);
            } else if (currentMode == 4) {
                loadAnimFrames(27 + spriteBase, -1);
            }
            if (currentMode >= 4) {
                loadAnimFrames(54, -1);
            }
            sprites[46].reset();
            break;
        }
    }

    public static final void nextLevel() {
        if (currentMode == 1
                || currentMode == 2) {
            pauseTimer();
        }
        phase = 0;
        closePlayer();
        if (currentMode != 0) {
            cursorIndex++;
            lastChoice = -1;
            setState(7);
        }
    }

    public static final void clearSprites() {
        // -1 means the sheets are already cleared, so a second call does nothing.
        if (animIndex == -1) {
            return;
        }
        closePlayer();
        sprites[54].setImages((Image[]) null);
        sprites[22 + spriteBase].setImages((Image[]) null);
        sprites[27 + spriteBase].setImages((Image[]) null);
        sprites[32 + spriteBase].setImages((Image[]) null);
        sprites[47].setImages((Image[]) null);

        // Only stages 0..8 have a sheet at 37 + stage, matching case 7 of applyStageEffects.
        if (animIndex < 9) {
            sprites[37 + animIndex].setImages((Image[]) null);
        }
        // This has to pick the same sheet as case 3 of applyStageEffects, 19 for a boss outside
        // mode 6, or the loaded frames are never released.
        sprites[(bossActive && currentMode != 6) ? 19 : 11 + animIndex]
                .setImages((Image[]) null);
        sprites[0 + animIndex].setImages((Image[]) null);
        animIndex = -1;
    }

    private static Image loadImage(int index, boolean packedName) {
        try {
            // a packed name carries two characters of the file name in the id itself
            String str = packedName
                    ? new StringBuffer().append("/")
                            .append((char) ((index >> 8) & 0xFF))
                            .append((char) (index & 0xFF)).toString()
                    : ("/" + strings[156 + index]);
            return Image.createImage(str);
        } catch (Exception e) {
            ErrorHandler.report(e);
            return null;
        }
    }

}
