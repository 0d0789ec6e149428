import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements Runnable, PlayerListener {
    public static int currentState;
    public static int spriteBase;
    public static String[] languageFiles;
    public static boolean running;
    public static boolean paused;
    private static boolean initialized;
    private static long clockMillis;
    public static long elapsedMs;
    public static Graphics graphics;
    public static int baseX;
    public static int titleY;
    public static int gaugeMax;
    public static int bgColorIndex;
    public static int gridCols;
    public static int barWidth;
    public static int boardPixelHeight;
    public static int column;
    public static int screenState;
    private static int nextMode;
    public static int animTick;
    public static boolean dirty;
    private static int gridX;
    private static int[] gridSize;
    private static int animationFrames;
    private static int cursorX;
    private static int columnCount;
    private static int levelIndex;
    private static short[] dropX;
    private static short[] blockXs;
    private static short[] blockYs;
    private static short[] frameTable;
    private static short[] levelFlagsE;
    private static short[] blockShapes;
    private static short[] blockColors;
    private static short[] blockFlags;
    private static short[] activeTable;
    private static short[] levelFlagsJ;
    private static short[] frameDelays;
    private static short[][] bgColors;
    private static byte[][] boardData;
    private static byte[] headerBytes;
    private static byte[][] packedRows;
    private static short[] menuEntries;
    private static byte[][] dataBlobs;
    public static SpriteSheet[] sprites;
    private static int animationCount;
    private static int imageCount;
    private static int maxVisibleRow;
    private static int menuCursor;
    private static boolean confirmPressed;
    public static int animIndex;
    public static int currentFrame;
    public static int difficulty;
    public static int phase;
    public static int collectedCount;
    public static int cursorIndex;
    public static int alertState;
    public static int finalLevel;
    public static int lastChoice;
    public static int pendingAction;
    public static boolean inTransition;
    private static int bonusTimer;
    private static int bonusStep;
    private static int[] highScores;
    public static int currentMode;
    private static int chosenItem;
    private static int animPhase;
    private static int attemptCount;
    private static boolean gameStarted;
    private static boolean bonusUnlocked;
    private static long startTime;
    private static long baseTime;
    private static int bestRun;
    private static int comboCount;
    private static String[] strings;
    private static boolean fadeOut;
    private static String dialogText;
    private static int difficultyLevel;
    private static int bestScore2;
    private static int selectedIndex;
    private static int currentIndex;
    public static int lastScore;
    private static int levelNumber;
    private static int penalty;
    private static int bonus;
    private static int levelTimeScore;
    private static int animTimer;

    private static void loadConfig() {
        int n;
        try {
            DataInputStream dataInputStream = new DataInputStream("/config.bin".getClass().getResourceAsStream("/config.bin"));
            int n2 = 0;
            short s2 = dataInputStream.readShort();
            // end offsets of the sections that follow
            int[] nArray = new int[s2];
            for (n = 0; n < s2; ++n) {
                nArray[n] = dataInputStream.readShort();
            }
            // Sections are read strictly in file order, so section 0 must come first. Its count,
            // cursorX, sizes frameTable, frameDelays and bgColors and moves where the frame and
            // colour sections start.
            for (n = 0; n < s2; ++n) {
                if (n == 0) {
                    cursorX = dataInputStream.readShort();
                    columnCount = 9;
                    frameTable = new short[cursorX * 20];
                    frameDelays = new short[cursorX];
                    bgColors = new short[cursorX][];
                    gridSize[0] = dataInputStream.readShort();
                    gridSize[1] = dataInputStream.readShort();
                    animationFrames = dataInputStream.readShort();
                    continue;
                }
                if (n == 1) {
                    levelFlagsE = new short[65];
                    for (int i = 0; i < 65; ++i) {
                        GameScreen.levelFlagsE[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n == 2) {
                    blockColors = new short[58];
                    for (int i = 0; i < 58; ++i) {
                        GameScreen.blockColors[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n == 3) {
                    blockShapes = new short[58];
                    for (int i = 0; i < 58; ++i) {
                        GameScreen.blockShapes[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n == 4) {
                    blockFlags = new short[58];
                    for (int i = 0; i < 58; ++i) {
                        GameScreen.blockFlags[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n == 5) {
                    levelFlagsJ = new short[6];
                    for (int i = 0; i < 6; ++i) {
                        GameScreen.levelFlagsJ[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n == 6) {
                    headerBytes = new byte[45];
                    dataInputStream.read(headerBytes);
                    continue;
                }
                if (n == 7) {
                    packedRows = new byte[18][];
                    // Row lengths come from headerBytes 27 to 44, so section 6 must already be
                    // read. Even entries size rows 0 to 8 and odd entries size rows 9 to 17. Each
                    // length counts byte pairs, so a value of 4 reads 8 bytes.
                    for (int i = 0; i < 9; ++i) {
                        byte by = headerBytes[27 + i * 2];
                        packedRows[i] = new byte[by * 2];
                        dataInputStream.read(packedRows[i]);
                    }
                    for (int i = 0; i < 9; ++i) {
                        byte by = headerBytes[27 + i * 2 + 1];
                        packedRows[i + 9] = new byte[by * 2];
                        dataInputStream.read(packedRows[i + 9]);
                    }
                    continue;
                }
                if (n == 8) {
                    // A section's size in shorts is the gap between two consecutive end offsets,
                    // halved. For example, ends of 1000 and 1100 give 50 shorts and a gridX of 10.
                    int n3 = (nArray[n] - nArray[n - 1]) / 2;
                    GameScreen.gridX = n3 / 5;
                    dropX = new short[n3];
                    for (int i = 0; i < n3; ++i) {
                        dropX[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n == 9) {
                    int n4 = (nArray[n] - nArray[n - 1]) / 2;
                    blockXs = new short[n4];
                    for (int i = 0; i < n4; ++i) {
                        blockXs[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n == 10) {
                    int n5 = (nArray[n] - nArray[n - 1]) / 2;
                    blockYs = new short[n5];
                    for (int i = 0; i < n5; ++i) {
                        blockYs[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n == 11) {
                    for (int i = 0; i < 66; ++i) {
                        menuEntries[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                // Sections 12 to 73 fill dataBlobs 0 to 61, and sections 74 to 93 fill boardData 0
                // to 19. These match the array sizes set in the static block.
                if (n < 74) {
                    int n6 = nArray[n] - nArray[n - 1];
                    GameScreen.dataBlobs[n - 12] = new byte[n6];
                    dataInputStream.read(GameScreen.dataBlobs[n - 12]);
                    continue;
                }
                if (n < 94) {
                    int n7 = nArray[n] - nArray[n - 1];
                    boardData[n - 74] = new byte[n7];
                    dataInputStream.read(boardData[n - 74]);
                    continue;
                }
                // From section 94 on, there is one section per cursorX entry, and each appends 20
                // shorts to frameTable through the running index n2.
                if (n < 94 + cursorX) {
                    for (int i = 0; i < 20; ++i) {
                        frameTable[n2++] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (n < 105 + cursorX) {
                    int n8 = n - 105;
                    GameScreen.frameDelays[n8] = dataInputStream.readShort();
                    // Each of these sections holds a count followed by that many triples of
                    // shorts.
                    bgColors[n8] = new short[GameScreen.frameDelays[n8] * 3];
                    for (int i = 0; i < GameScreen.frameDelays[n8]; ++i) {
                        GameScreen.bgColors[n8][i * 3 + 0] = dataInputStream.readShort();
                        GameScreen.bgColors[n8][i * 3 + 1] = dataInputStream.readShort();
                        GameScreen.bgColors[n8][i * 3 + 2] = dataInputStream.readShort();
                    }
                    continue;
                }
            }
        }
        catch (Exception exception) {
            ErrorHandler.handle(exception);
        }
    }

    private static void loadAnimations() {
        int n;
        try {
            DataInputStream dataInputStream = new DataInputStream("/anim.bin".getClass().getResourceAsStream("/anim.bin"));
            animationCount = dataInputStream.readShort();
            sprites = new SpriteSheet[animationCount];
            // Each SpriteSheet reads its own data from the shared stream in turn, so the sheet
            // order must match the file.
            for (n = 0; n < animationCount; ++n) {
                sprites[n] = new SpriteSheet();
                sprites[n].load(dataInputStream);
            }
            dataInputStream.close();
            return;
        }
        catch (Exception exception) {
            ErrorHandler.handle(exception);
            return;
        }
    }

    private static void updateResultMenu() {
        int n;
        GameScreen.drawHeaderFooter(100, 0);
        if (animTick <= 30) {
            GameScreen.showLoadingBar(1, 1, new StringBuffer().append(strings[25]).append("^").append(strings[148]).append(" ").append(strings[150]).append(" ").append(strings[39 + levelIndex]).append("!").toString(), 0, 0);
        } else {
            n = 0;
            String string = null;
            // Only levelIndex 0 to 2 pick a message. Level 2 takes any key instead of the two-key
            // choice.
            switch (levelIndex) {
                case 0: {
                    string = new StringBuffer().append(strings[151]).append(strings[150]).append(" ").append(strings[40]).append("?").toString();
                    break;
                }
                case 1: {
                    string = strings[152];
                    break;
                }
                case 2: {
                    string = strings[153];
                    n = 1;
                    break;
                }
            }
            GameScreen.showLoadingBar(0, 1, string, 0, 0);
            if (n == 0) {
                GameScreen.drawLabel(7, 6, 124);
                if (GameScreen.isKeyPressed(65568)) {
                    ++levelIndex;
                    GameScreen.loadStateTable(levelIndex);
                    GameScreen.setSaveByte(13, levelIndex);
                    GameScreen.resetSelection();
                    GameScreen.cursorIndex = 0;
                    // Clamps into 0 to 11, the node range drawNode accepts.
                    alertState = finalLevel < 12 ? finalLevel : 11;
                    currentMode = 0;
                    highScores[1] = levelIndex;
                    // From difficultyLevel 2 up, the next mode is 21 and the bonus flag is set.
                    if (difficultyLevel >= 2) {
                        nextMode = 21;
                        bonusUnlocked = true;
                    } else {
                        nextMode = 25;
                    }
                    GameScreen.setState(18);
                    return;
                }
                if (GameScreen.isKeyPressed(262144)) {
                    bonusStep = 1;
                    GameScreen.setState(18);
                }
                return;
            } else if (GameScreen.anyKeyPressed()) {
                bonusStep = 0;
                int n2 = bonusStep;
                GameScreen.highScores[n2] = 0;
                GameScreen.setState(18);
            }
        }
        if (animTick >= 30) {
            sprites[55].setPalette(0);
            GameScreen.drawStringById(14, 0, 201, 0);
            if (!GameScreen.anyKeyPressed()) {
                --animTick;
            }
        }
    }

    private static void showLevelIntro() {
        GameScreen.drawHeaderFooter(100, 0);
        GameScreen.showLoadingBar(1, 1, strings[149], 0, -1);
        if (animTick >= 30) {
            sprites[55].setPalette(0);
            GameScreen.drawStringById(14, 0, 201, 0);
            if (GameScreen.anyKeyPressed()) {
                int n = 2;
                bonusStep = n;
                highScores[bonusStep] = 2;
                GameScreen.setState(18);
            }
        }
    }

    private static void drawLevelHeader() {
        sprites[48 + spriteBase].drawFrame(16, 0, 88, 109, false);
        sprites[48 + spriteBase].drawFrame(14, 0, 29, 47, false);
        sprites[55].setPalette(0);
        GameScreen.drawText(new StringBuffer().append(strings[3]).append(" (").append(strings[39 + levelIndex]).append(")").toString(), 0, titleY, 0);
        sprites[53].drawAnimated(0 + selectedIndex * 2, 1, 12, 197, true);
        GameScreen.drawText(dialogText, 0, 213, 0);
        sprites[55].setPalette(1);
        // When the prompt closes with confirm, difficultyLevel resets to 0 and bonusUnlocked stays
        // off. Otherwise difficultyLevel rises by one and bonusUnlocked is set. Either way the
        // value is saved to byte 12.
        if (!GameScreen.showPrompt(2)) {
            if (confirmPressed) {
                difficultyLevel = 0;
            } else {
                ++difficultyLevel;
            }
            GameScreen.setSaveByte(12, difficultyLevel);
            bonusUnlocked = !confirmPressed;
            GameScreen.setState(21);
        }
    }

    private static void updateIntroPhase() {
        // phase goes up once per call. A negative phase delays the sequence: -3 gives three idle
        // calls before advanceState runs at phase 1. Phases 2 to 9 draw the bar, phase 10 sets up
        // play and changes state, and later phases do nothing.
        ++phase;
        if (phase < 1) {
            return;
        }
        if (phase == 1) {
            GameScreen.advanceState();
            return;
        }
        if (phase <= 9) {
            int n = -1;
            String string = null;
            GameScreen.applyStageEffects(animIndex);
            // With currentMode 5, a non-zero cursorIndex and a negative alertState, no text is
            // chosen and string stays null.
            if (cursorIndex != 0 && (currentMode != 5 || alertState < 0) && currentMode != 0) {
                if (currentMode != 5) {
                    string = strings[100];
                }
            } else {
                string = strings[99];
            }
            // pendingAction is 68 plus the map slot picked in updateMapSelect. Slots 0 and 4
            // choose string 146, and slot 1 chooses 147.
            if (pendingAction == 68 || pendingAction == 72) {
                n = 146;
            } else if (pendingAction == 69) {
                n = 147;
            }
            GameScreen.showLoadingBar(phase - 1, 7, string, pendingAction, n);
            return;
        }
        if (phase <= 10) {
            // More than one attempt resets the count to 1 and rebuilds the board. Otherwise the
            // next round starts.
            if (attemptCount > 1) {
                attemptCount = 1;
                GameScreen.initBoard();
            } else {
                GameScreen.startNextRound();
            }
            // Cleared after use. updateMapSelect sets it again on the next pick.
            pendingAction = -1;
            if (currentMode != 0 && (currentMode != 6 || chosenItem != 0 || difficultyLevel >= 2) && (currentMode != 5 || cursorIndex != 0 || (alertState < 0 || bonusUnlocked) && (alertState != -1 || difficultyLevel >= 2))) {
                GameScreen.setState(11);
            } else {
                GameScreen.startBeatClock(120, clockMillis);
                GameScreen.setState(22);
            }
            bonusTimer = 0;
        }
    }

    private static void updateLevelSelect() {
        int n;
        sprites[48 + spriteBase].drawFrame(16, 0, 88, 109, false);
        sprites[55].setPalette(0);
        GameScreen.drawHeaderFooter(100, 0);
        GameScreen.drawLabel(-1, 13, 203);
        GameScreen.drawStringById(142, 0, 19, 0);
        // The cursor stays between imageCount + 1 and maxVisibleRow - 2. Each arrow shows only
        // while a move in that direction is possible.
        if (cursorIndex < maxVisibleRow - 2) {
            sprites[48 + spriteBase].drawAnimated(8, 1, 88, 48, true);
        }
        if (cursorIndex > imageCount + 1) {
            sprites[48 + spriteBase].drawAnimated(9, 1, 88, 170, true);
        }
        graphics.setClip(0, 50, 176, 118);
        for (n = -2; n <= 2; ++n) {
            // Rows outside imageCount to maxVisibleRow - 1 are not drawn.
            if (cursorIndex + n < imageCount || cursorIndex + n >= maxVisibleRow) continue;
            GameScreen.drawSlot(cursorIndex + n, menuCursor - 40 * n - 22);
        }
        // While menuCursor is off zero, the list slides 10 pixels per frame toward rest and input
        // is ignored. An offset of 40 settles in four frames.
        if (menuCursor > 0) {
            menuCursor -= 10;
            return;
        }
        if (menuCursor < 0) {
            menuCursor += 10;
            return;
        }
        if (GameScreen.isKeyHeld(33024)) {
            if (cursorIndex > imageCount + 1) {
                --cursorIndex;
                menuCursor = 40;
            }
        } else if (GameScreen.isKeyHeld(16388)) {
            if (cursorIndex < maxVisibleRow - 2) {
                ++cursorIndex;
                menuCursor = -40;
            }
        } else if (GameScreen.isKeyPressed(65568)) {
            if (currentIndex >= 0) {
                GameScreen.setState(12);
            } else {
                GameScreen.setState(2);
            }
        }
    }

    private static void updateMapSelect() {
        if (menuCursor > 0) {
            menuCursor -= 10;
        } else if (menuCursor < 0) {
            menuCursor += 10;
        } else {
            if (GameScreen.isKeyPressed(65568)) {
                gameStarted = true;
                animIndex = cursorIndex;
                // Save ints start at 84, four bytes per slot.
                bestScore2 = GameScreen.getSaveInt(84 + animIndex * 4);
                currentMode = 3;
                levelIndex = 1;
                GameScreen.loadStateTable(levelIndex);
                GameScreen.setState(3);
                pendingAction = 68 + animIndex;
            } else if (GameScreen.isKeyPressed(262144)) {
                GameScreen.setState(2);
            } else if (GameScreen.isKeyHeld(33024)) {
                if (cursorIndex > 0) {
                    --cursorIndex;
                    menuCursor = 40;
                }
            } else if (GameScreen.isKeyHeld(16388) && cursorIndex < difficulty - 1 && cursorIndex < 8) {
                ++cursorIndex;
                menuCursor = -40;
            }
            // A true result sets difficulty to 9, making all nine slots reachable.
            if (GameScreen.cycleRotateKey()) {
                difficulty = 9;
            }
        }
        sprites[48 + spriteBase].drawFrame(16, 0, 88, 109, false);
        sprites[48 + spriteBase].drawFrame(0, 0, 29, 47, false);
        sprites[55].setPalette(0);
        GameScreen.drawText(strings[45], 45, titleY, 0);
        if (cursorIndex < difficulty - 2) {
            sprites[48 + spriteBase].drawAnimated(8, 1, 88, 70, true);
        }
        if (cursorIndex > 1) {
            sprites[48 + spriteBase].drawAnimated(9, 1, 88, 192, true);
        }
        graphics.setClip(0, 72, 176, 118);
        for (int i = -2; i <= 2; ++i) {
            if (cursorIndex + i >= difficulty) continue;
            GameScreen.drawSlot(cursorIndex + i, menuCursor - 40 * i);
        }
        graphics.setClip(0, 0, 176, 220);
        sprites[55].setPalette(1);
        GameScreen.drawLabel(12, 10, 203);
    }

    /**
     * Draws slot n at offset n2 from y 121. An n outside 0 to 8 draws nothing. Only offset 0 gets
     * the blinking frame, whose colours swap every 3 ticks.
     */
    private static void drawSlot(int n, int n2) {
        int n3;
        if (n >= 9 || n < 0) return;
        if (n2 == 0) {
            int n5;
            // blinking frame around the selected slot
            if (animTick % 6 < 3) {
                n5 = 4718079;
                n3 = 51927;
            } else {
                n5 = 16494429;
                n3 = 15366656;
            }
            graphics.setColor(n3);
            graphics.drawRect(27, 121 + n2 - 2, 121, 23);
            graphics.setColor(n5);
            graphics.drawRect(28, 121 + n2 - 1, 119, 21);
        } else {
            graphics.setColor(3355443);
            graphics.drawRect(27, 121 + n2 - 2, 121, 23);
            graphics.setColor(4473924);
            graphics.drawRect(28, 121 + n2 - 1, 119, 21);
        }
        sprites[48 + spriteBase].drawFrame(36 + n, 0, 29, 121 + n2, false);
    }

    private static void drawStatsScreen() {
        GameScreen.updateTimer(fadeOut);
        if (menuCursor > 0) {
            menuCursor -= 10;
        } else if (menuCursor < 0) {
            menuCursor += 10;
        } else if (inTransition) {
            if (animTick < 10 && finalLevel > alertState) {
                inTransition = false;
            } else if (animTick == 30) {
                inTransition = false;
                finalLevel = alertState;
            } else if (animTick == 10) {
                alertState += 1;
                if (alertState < 12) {
                    menuCursor = -50;
                }
            }
        } else {
            if (GameScreen.isKeyPressed(65568)) {
                gameStarted = true;
                // Nodes come in groups of three, and the third is a special node. Regular nodes
                // are numbered without the specials, so alertState 4 maps to entry 1 * 2 + 1 = 3
                // and alertState 5 maps to special node 1. drawNode and computeNodeOffset use the
                // same mapping.
                if (alertState % 3 == 2) {
                    GameScreen.resetSelection();
                    cursorIndex = alertState / 3;
                    currentMode = 5;
                } else {
                    cursorIndex = alertState / 3 * 2 + alertState % 3;
                    animIndex = cursorIndex - 1;
                    lastScore = GameScreen.findNodeIndex(cursorIndex) - 1;
                    levelNumber = 0;
                }
                GameScreen.closePlayer();
                lastChoice = -1;
                GameScreen.setState(7);
                // Save byte 14 plus levelIndex keeps the last cursor node for each level. Byte 17
                // plus levelIndex keeps the furthest unlocked node, which computeNodeOffset reads.
                GameScreen.setSaveByte(14 + levelIndex, alertState);
                bestScore2 = GameScreen.getSaveInt(238 + cursorIndex * 4);
            } else if (!inTransition && GameScreen.isKeyPressed(262144)) {
                GameScreen.setState(2);
                GameScreen.setSaveByte(14 + levelIndex, alertState);
            } else if (GameScreen.isKeyHeld(33024)) {
                if (alertState > 0) {
                    --alertState;
                    menuCursor = 50;
                }
            } else if (GameScreen.isKeyHeld(16388) && alertState < finalLevel && alertState < 11) {
                ++alertState;
                menuCursor = -50;
            }
            if (GameScreen.cycleRotateKey()) {
                finalLevel = 11;
                GameScreen.setSaveByte(17 + levelIndex, finalLevel);
            }
        }
        sprites[48 + spriteBase].drawFrame(16, 0, 88, 109, false);
        sprites[55].setPalette(0);
        GameScreen.drawText(new StringBuffer().append(strings[42]).append(" (").append(strings[39 + levelIndex]).append(")").toString(), 0, bgColorIndex, 0);
        sprites[55].setPalette(1);
        graphics.setClip(0, 45, 176, 150);
        for (int i = -2; i <= 2; ++i) {
            GameScreen.drawNode(alertState + i, menuCursor - 50 * i);
        }
        if (inTransition && animTick >= 20) {
            for (int i = -1; i <= 1; ++i) {
                sprites[46].drawFrame(18, animTick - 20, 83 + i * 40, 114, false);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        if (!inTransition && screenState != 7) {
            GameScreen.drawLabel(inTransition ? -1 : 12, 10, 203);
        }
    }

    private static void drawNode(int n, int n2) {
        int n3;
        if (n >= 12 || n < 0) return;
        int n4 = n / 3 * 2 + n % 3;
        if (n2 == 0) {
            int n5;
            if (animTick % 6 < 3) {
                n5 = 4718079;
                n3 = 51927;
            } else {
                n5 = 16494429;
                n3 = 15366656;
            }
            graphics.setColor(n3);
            graphics.drawRect(27, 106 + n2 - 2, 121, 23);
            graphics.setColor(n5);
            graphics.drawRect(28, 106 + n2 - 1, 119, 21);
        } else {
            graphics.setColor(3355443);
            graphics.drawRect(27, 106 + n2 - 2, 121, 23);
            graphics.setColor(4473924);
            graphics.drawRect(28, 106 + n2 - 1, 119, 21);
        }
        // Nodes beyond finalLevel are drawn grey and locked.
        if (n > finalLevel) {
            graphics.setColor(6710886);
            graphics.fillRect(29, 106 + n2, 118, 20);
            sprites[48 + spriteBase].drawFrame(17, 0, 29, 106 + n2, false);
        } else {
            if (n % 3 == 2) {
                n3 = 45 + n / 3;
                sprites[48 + spriteBase].drawFrame(n3, 0, 29, 106 + n2, false);
                // The icon frame is doubled, plus one when the node is off the centred row.
                // activeTable holds seven shorts per group, starting at 34.
                sprites[53].drawAnimated(activeTable[34 + n / 3 * 7] * 2 + (n2 == 0 ? 0 : 1), 1, 121, 116 + n2, true);
            } else {
                n3 = 36 + n4;
                sprites[48 + spriteBase].drawFrame(n3, 0, 29, 106 + n2, false);
            }
        }
        if (n % 3 == 2) {
            n3 = 32 + n / 3;
            sprites[48 + spriteBase].drawFrame(n3, 0, 27, boardPixelHeight + n2, false);
        } else {
            n3 = 24 + n4;
            sprites[48 + spriteBase].drawFrame(n3, 0, 27, boardPixelHeight + n2, false);
            n3 = animTick % 20;
            byte by = 0;
            // Each regular node owns the run of entries from findNodeIndex(k) up to
            // findNodeIndex(k + 1).
            int n6 = GameScreen.findNodeIndex(n4);
            int n7 = GameScreen.findNodeIndex(n4 + 1) - n6;
            int n8 = n7 - 1;
            // One marker is drawn per entry, right to left, 13 pixels apart. Each state byte comes
            // from a 20-byte block per level that starts at save byte 20.
            while (n8 >= 0) {
                by = GameScreen.getSaveByte(20 + (levelIndex * 20 + n6));
                sprites[48 + spriteBase].drawFrame(19 + by, n3, 137 - n8 * 13, 130 + n2, true);
                // Stops after the entry that closes the group.
                if (blockYs[n6 * 19 + 2] == 1) break;
                ++n6;
                --n8;
            }
        }
    }

    // index of the first entry after the n-th entry that closes a group
    private static int findNodeIndex(int n) {
        int n2 = 0;
        int n3 = 0;
        // Each blockYs record is 19 shorts, and a field 2 equal to 1 marks the entry that closes a
        // group. With closers at entries 1 and 4, n of 1 returns 2 and n of 2 returns 5, so that
        // group holds 3 entries. n of 0 returns 0. n must not exceed the number of closers, or the
        // walk runs past the array.
        while (n3 != n) {
            if (blockYs[n2 * 19 + 2] == 1) {
                ++n3;
            }
            ++n2;
        }
        return n2;
    }

    /**
     * From the start of level n's furthest unlocked node, this counts the entries whose save byte
     * is above zero, stopping at the first zero. It then adds one for each special node before
     * that point. A saved value of 12 returns 24 directly. A saved 4, for example, starts at
     * regular node 3 and adds 1.
     */
    private static int computeNodeOffset(int n) {
        int n2;
        int n3;
        int n4;
        byte by = GameScreen.getSaveByte(17 + n);
        if (by == 12) {
            return 24;
        }
        int n5 = GameScreen.findNodeIndex(n4 = by / 3 * 2 + by % 3);
        if (by % 3 != 2) {
            n3 = GameScreen.findNodeIndex(n4 + 1) - n5;
            n2 = n3 - 1;
            while (n2 >= 0 && GameScreen.getSaveByte(20 + n * 20 + n5) > 0) {
                ++n5;
                --n2;
            }
        }
        n5 += by / 3;
        return n5;
    }

    /**
     * Returns true while the prompt waits and false once it closes. confirmPressed tells whether
     * it closed with key 65568. Prompt 115 closes at once as confirmed and draws nothing.
     */
    private static boolean showPrompt(int n) {
        if (n == 115) {
            confirmPressed = true;
            return false;
        }
        sprites[55].setPalette(1);
        GameScreen.showLoadingBar(0, 1, strings[n], 0, -1);
        GameScreen.drawLabel(7, 6, 124);
        confirmPressed = false;
        if (GameScreen.isKeyPressed(65568)) {
            confirmPressed = true;
        } else if (!GameScreen.isKeyPressed(262144)) {
            animPhase = 4;
            return true;
        }
        animPhase = 0;
        return false;
    }

    /**
     * Draws three bands, each smaller, centred in the 220-pixel screen: black of height n, white
     * of n - 4, grey of n - 6. With n at 142 they start at y 39, 41 and 42, leaving a 2-pixel
     * black edge and a 1-pixel white edge. Odd differences round down.
     */
    public static final void drawBanner(int n) {
        int n2 = 220;
        graphics.setClip(0, 0, 176, n2);
        graphics.setColor(0);
        graphics.fillRect(0, (n2 - n) / 2 + 0, 176, n);
        graphics.setColor(16777215);
        graphics.fillRect(0, (n2 - (n -= 4)) / 2 + 0, 176, n);
        n -= 2;
        graphics.setColor(12632256);
        graphics.fillRect(0, (n2 - n) / 2 + 0, 176, n);
    }

    private static void drawStatsScreenHeader() {
        sprites[55].setPalette(0);
        GameScreen.drawHeaderFooter(-20, 0);
        GameScreen.drawScoreRows(18);
        GameScreen.drawBanner(142);
        graphics.setColor(7039339);
        graphics.fillRect(10, 55, 156, 14);
        graphics.fillRect(10, 115, 156, 14);
        graphics.fillRect(10, 148, 156, 14);
        graphics.setColor(0);
        graphics.drawRect(10, 55, 156, 93);
        graphics.drawRect(10, 69, 156, 93);
        graphics.drawRect(10, 115, 156, 14);
        GameScreen.drawStringById(15, 0, 60, 0);
        GameScreen.drawStringById(138, 0, 120, 0);
        GameScreen.drawStringById(22, 40, 153, 0);
        sprites[55].setPalette(1);
        GameScreen.drawStringById(16, 40, 75, 0);
        GameScreen.drawStringById(17, 40, 85, 0);
        GameScreen.drawStringById(21, 40, 95, 0);
        GameScreen.drawStringById(18, 40, 105, 0);
        sprites[48 + spriteBase].drawAnimated(19 + levelTimeScore, 1, 40, 131, true);
        GameScreen.drawCounter(comboCount, 136, 75, true, 27);
        // Elapsed time in whole seconds.
        GameScreen.drawClock((int)((startTime - baseTime) / 1000L), 136, 85, 27);
        // The returned value becomes the x for the sign sprite and for bestRun, placing both left
        // of animTimer.
        int n5 = GameScreen.drawCounter(animTimer, 136, 95, false, 7);
        n5 -= 2;
        sprites[22 + spriteBase].drawFrame(5, 0, n5, 95, false);
        n5 -= 8;
        GameScreen.drawCounter(bestRun, n5, 95, true, 27);
        // This row is the total minus the bonus and the bestRun-times-animTimer row, so the three
        // rows add up to the total at y 153. With levelNumber 500, penalty 50, bonus 100, bestRun
        // 3 and animTimer 20, it shows 290, and 290 + 60 + 100 = 450.
        GameScreen.drawCounter(levelNumber - penalty - bonus - bestRun * animTimer, 136, 105, true, 27);
        GameScreen.drawCounter(bonus, 136, 135, true, 27);
        GameScreen.drawCounter(levelNumber - penalty, 136, 153, true, 27);
        sprites[55].setPalette(0);
    }

    static {
        currentState = -1;
        spriteBase = -1;
        languageFiles = new String[]{"/string_DE.bin", "/string.bin", "/string_FR.bin", "/string_IT.bin", "/string_SP.bin"};
        running = true;
        paused = false;
        baseX = 99;
        titleY = 51;
        gaugeMax = 100;
        bgColorIndex = 213;
        gridCols = 9;
        barWidth = 148;
        boardPixelHeight = 130;
        column = 0;
        screenState = -1;
        dirty = false;
        gridSize = new int[2];
        boardData = new byte[20][];
        menuEntries = new short[66];
        // These sizes match the section ranges in loadConfig: 62 data blobs, 20 boards and 66 menu
        // entries.
        dataBlobs = new byte[62][];
        difficulty = 1;
        pendingAction = -1;
        bonusStep = 0;
        highScores = new int[10];
        selectedIndex = -1;
        currentIndex = -1;
    }
}
