import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The main game screen and lifecycle manager.
 * Extends GameCanvas and implements Runnable for the main game loop.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * -1 means no language cursor is active and no earlier language's sprites are loaded.
     */
    public static int languageCursor = -1;
    /**
     * -1 until chosen. The stored value 111 also means "not chosen".
     */
    public static int language = -1;
    /** Language filenames selectable at startup: DE, EN, FR, IT, ES. */
    public static String[] languageFiles = {"/string_DE.bin", "/string.bin", "/string_FR.bin", "/string_IT.bin", "/string_SP.bin"};
    /** Global game-running flag. When false, run() exits and destroys the MIDlet. */
    public static boolean running = true;
    public static boolean paused = false;
    public static long frameCount = 0L;
    private static boolean resetFrameTime;
    /** Last frame timestamp (millis). */
    private static long lastFrameTime;
    /** Current frame timestamp (millis). */
    private static long currentTime;
    /** Accumulated play time in millis. */
    private static long clockMillis;
    /** Elapsed time since last frame. */
    public static long elapsedMs;
    /** Reference to the backbuffer graphics context. */
    public static Graphics graphics;
    public static int baseX = 99;
    /** Set when the language or sound choice still has to be asked. */
    public static boolean askSetup = false;
    public static int titleY = 51;
    public static int gaugeMax = 100;
    public static int bgColorIndex = 213;
    public static int gridCols = 9;
    public static int iconOffsetX = 12;
    public static int barWidth = 148;
    public static int buttonY = 88;
    public static int boardPixelHeight = 130;
    public static int itemStartY = 77;
    public static int cursorY = 112;
    public static int accentY = 78;
    public static int gap = 11;
    public static int accentX = 169;
    public static int barHeight = 11;
    public static int cellSize = 75;
    public static int chainCount = 0;
    public static int titleOffset = 0;
    public static int lineHeight = 23;
    public static int columnOffset = 0;
    /** Current screen state. */
    public static int screenState = -1;
    private static int previousState;
    /** State entered once the transition screen has finished. */
    private static int nextMode;
    /** Frame counter within the current state (reset each state). */
    public static int animTick;
    public static boolean musicStarted = false;
    private static int pendingState;
    private static int[] musicIds = new int[2];
    private static int timeSlot;
    private static int levelTotal;
    private static int messageCount;
    private static int profileIndex;
    private static short[] frameDelays;
    private static short[] frameTable;
    private static short[] frameXs;
    private static short[] frameYs;
    private static short[] frameWidths;
    private static short[] frameHeights;
    private static short[] frameAnchors;
    private static short[] blockXs;
    private static short[] blockYs;
    private static short[] blockShapes;
    private static short[] blockColors;
    private static short[][] animationTables;
    private static byte[][] boardData = new byte[20][];
    private static byte[] headerBytes;
    private static byte[][] packedRows;
    private static short[] menuEntries = new short[66];
    private static byte[][] dataBlobs = new byte[62][];
    public static SpriteSheet[] sprites;
    public static Image[] images;
    private static int spriteCount;
    private static int imageCount;
    private static int animationCount;
    private static int blobCount;
    private static boolean boardSettled;
    public static int level;
    public static int score;
    public static int unlockedLevel = 1;
    public static int points;
    public static int bonusPoints;
    public static int stage;
    public static int menuSelection;
    public static int savedStage;
    public static int clearedCount;
    public static int lastChoice = -1;
    public static boolean gameOver;
    public static boolean bonusUnlocked;
    public static Image bannerImage;
    private static boolean loading = false;
    private static int loadStep;
    private static boolean soundEnabled = true;
    private static byte[] audioBuffer;
    private static BoardSprite actorPool = new BoardSprite();
    /**
     * Row counts per menu index. The array length bounds the valid indices.
     */
    private static final int[] menuRowCounts = {6, 3, 7, 6, 4, 9, 11, 8, 1, 2, 29, 39, 42, 49, 55, 59, 68, 77, 85, 36, 51, 38, 30,
            28, 46, 47, 45, 32, 77, 33};
    private static int playMode = 0;
    private static int savedPlayMode;
    private static int[] scoreTable = new int[10];
    public static int pendingPhase;
    private static int fadeLevel;
    private static int resultPhase;
    private static int resultTimer;
    private static int resultStep;
    private static int livesLeft;
    private static int selectPhase;
    private static boolean continueLevel;
    private static boolean levelLoaded;
    private static boolean levelStarted;
    /** When set, the next softkey drawing is skipped once. */
    private static boolean skipSoftkeys;
    private static int introStep = 2;
    private static boolean tutorialDone;
    private static boolean tutorialActive;
    public static int comboCount;
    public static boolean comboActive;
    private static int nameCursor;
    private static int messageScroll;
    /** String Buffer for the name dialog. */
    private static StringBuffer textBuffer;
    private static long sessionStart;
    private static long sessionTime;
    private static long levelStart;
    private static long levelTime;
    private static long bestTime;
    private static long totalTime;
    public static int blinkCounter;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int pageIndex;
    private static int pageCount;
    private static int lineIndex;
    private static int lineCount;
    private static long lastSaveTime;
    private static boolean saving = false;
    private static int keyRepeat;
    private static boolean moveLeft;
    private static boolean moveRight;
    private static boolean rotateLeft;
    private static boolean rotateRight;
    private static int keyDelay;
    private static int scrollMode = 109;
    private static int scrollY;
    /**
     * Instance lock for suspending the game thread. The suspended flag that guards it is static.
     */
    Object pauseLock = new Object();
    /** While set, the game thread waits on pauseLock. */
    public static boolean suspended = false;
    static int interruptState = 0;
    public static boolean repaintRequested = false;
    /**
     * The persisted record. Byte 8 is the language, 9 the sound, 342 the tutorial flag, and 20 +
     * profile * 20 + level the per-level cleared flags.
     */
    private static final byte[] saveData = new byte[355];
    private static int currentSound = 0;
    private static int queuedSound = 0;
    private static int soundDelay = 0;
    private static int soundPriority = 2;
    private static int soundSetting;
    private static int appliedSound;
    private static boolean retrying;
    private static Player player;
    private static boolean playerActive = false;
    public static int lastMenuChoice = -1;
    /** Currently selected language file path. */
    private static String currentLanguageFile = "/string.bin";
    private static String[] strings;
    private static int stringCount;
    private static boolean boardFull;
    private static boolean levelCleared;
    private static boolean timeUp;
    private static boolean skinChanged;
    /** While set, play time is not accumulated. */
    private static boolean clockPaused;
    private static boolean bonusShown;
    private static boolean recordSet;
    private static boolean menuChanged;
    private static boolean hintsEnabled;
    private static String playerName;
    private static boolean showingIntro;
    private static int difficultyLevel;
    private static int bestLevel;
    private static int bestStage;
    private static int bestScoreIndex;
    private static int highestLevel = -1;
    private static int cursorStep = 4;
    private static int currentIndex = -1;
    public static int levelIndex;
    public static int levelCount;
    private static int resultTick;
    private static int resultX;
    private static int resultY;
    private static int scoreX;
    private static int scoreY;
    private static int lineX;
    private static int lineY;
    private static int sweepX;
    private static int sweepSpeed;
    private static int sweepCount;
    private static int dropSpeed;
    private static int dropTimer;
    private static int spawnTimer;
    private static int spawnDelay;
    private static boolean sweepActive;
    private static int chainLength;
    private static int chainBonus;
    private static int chainTimer;
    public static BoardSprite actorPlayer = new BoardSprite();
    private static BoardSprite playerSprite = new BoardSprite();
    private static Block[] blocks = new Block[12];
    private static Block[] buttonGroup = new Block[4];
    private static Block dialogButton = new Block(11);
    private static Block[] boardCells;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int cellWidth;
    public static int blockCount;
    private static int pieceX;
    private static int pieceY;
    private static int pieceRotation;
    private static int nextPiece;
    private static int pieceColor;
    private static int pieceTimer;
    private static int hitTimer = 0;
    private static int dropPhase = 0;
    /**
     * Eight offset pairs covering every neighbour of a cell, the cell itself excluded.
     */
    static final int[] directionDeltas = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
    private static int shakeX;
    private static int shakeY;
    static int actionMode = 0;
    private static int cursorLock = 0;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int[] cellOwners = new int[36];
    private static boolean allowPlace;
    private static boolean dropActive;
    private static boolean pieceLanded;
    private static int gridLeft;
    private static int gridTop;
    private static int gridRight;
    private static int gridBottom;
    private static int columnCount;
    private static int rowCount;
    private static int[] gridCopy = new int[160];
    private static int[] columnTop = new int[16];
    private static int[] palette = new int[192];
    private static int[] colorTable = new int[12];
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

    public GameScreen() {
        super(false); // Don't suppress key events
        setFullScreenMode(true);
        // Without readable saved settings, the language and sound prompts are shown.
        if (!syncRecordStore(false)) { // Load persisted config
            askSetup = true;            // No saved settings yet
        }
    }

    public final void run() {
        while (running) {
            if (!suspended) {
                if (!paused) {
                    lastFrameTime = currentTime;
                    currentTime = System.currentTimeMillis();
                    elapsedMs = currentTime - lastFrameTime;
                    // Clamp implausible frame times to one nominal frame
                    if (elapsedMs < 0L || elapsedMs > 1000L || resetFrameTime) {
                        resetFrameTime = false;
                        elapsedMs = 70L;
                    }
                    if (!clockPaused) {
                        clockMillis += elapsedMs;
                    }
                    // Each frame is budgeted 70 ms, about 14 frames a second. The yield loop below
                    // spends whatever the update and flush left over.
                    long frameEnd = currentTime + 70L;
                    updateFrame(getGraphics());
                    flushGraphics();
                    do {
                        Thread.yield();
                    } while (System.currentTimeMillis() < frameEnd && System.currentTimeMillis() - currentTime >= 0L);
                    frameCount += 1L;
                    continue;
                }
                try {
                    Thread.sleep(250L);
                    continue;
                } catch (Exception e1) {
                    continue;
                }
            }
            // While suspended the thread blocks here until another thread notifies pauseLock.
            // Clearing suspended alone does not wake it.
            synchronized (pauseLock) {
                try {
                    pauseLock.wait();
                } catch (Exception e1) {}
            }
        }
        // Reached only after running is cleared. Data is saved and released before the application
        // is destroyed and its static instance dropped.
        shutdown();
        LuminesMIDlet.instance.destroyApp(true);
        LuminesMIDlet.instance = null;
    }

    /** Unloads the previous language's sprites and loads those of the current language. */
    public static final void swapLanguageSprites() {
        // A cursor of -1 means no previous language sprites are loaded, so nothing is unloaded.
        // Sprite slots 48, 56 and 22 each hold one entry per language at base plus index.
        if (languageCursor != -1) {
            unloadSprite(48 + languageCursor, -1);
            unloadSprite(48 + languageCursor, 1);
            unloadSprite(48 + languageCursor, 2);
            unloadSprite(56 + languageCursor, -1);
            unloadSprite(22 + languageCursor, -1);
        }
        loadSprite(48 + language, -1);
        loadSprite(48 + language, 1);
        loadSprite(48 + language, 2);
        loadSprite(56 + language, -1);
        loadSprite(22 + language, -1);
    }

    /** Sets the layout values that depend on the current language. */
    public static final void applyLanguageLayout() {
        // The branches overlap: each language's else branch resets the values only that language
        // changes. Every index 0 to 4 sets the accent, button, grid and cursor values, so any
        // other index leaves them as they were.
        if (language == 0) {
            accentX = 166;
            accentY = 80;
            buttonY = 88;
            gridCols = 9;
            itemStartY = 77;
            cursorY = 112;
            cellSize = 75;
        }
        if (language == 1) {
            accentX = 169;
            accentY = 78;
            buttonY = 88;
            gridCols = 9;
            itemStartY = 77;
            cursorY = 112;
            cellSize = 75;
        }
        if (language == 2) {
            titleY = 53;
            boardPixelHeight = 132;
            titleOffset = 1;
            columnOffset = 2;
            accentX = 169;
            accentY = 78;
            buttonY = 93;
            gridCols = 12;
            itemStartY = 79;
            cursorY = 122;
            cellSize = 80;
        } else {
            titleY = 51;
            boardPixelHeight = 130;
            titleOffset = 0;
            columnOffset = 0;
        }
        if (language == 3) {
            iconOffsetX = 9;
            barWidth = 154;
            accentX = 169;
            accentY = 70;
            buttonY = 92;
            gridCols = 9;
            itemStartY = 77;
            cursorY = 120;
            cellSize = 85;
        } else {
            iconOffsetX = 12;
            barWidth = 148;
        }
        if (language == 4) {
            bgColorIndex = 214;
            gaugeMax = 93;
            gap = 13;
            barHeight = 13;
            chainCount = 5;
            accentX = 162;
            accentY = 80;
            buttonY = 88;
            gridCols = 10;
            itemStartY = 78;
            cursorY = 126;
            cellSize = 85;
            // Returning here skips the defaults below, which every other language restores.
            return;
        }
        bgColorIndex = 213;
        gaugeMax = 100;
        gap = 11;
        barHeight = 11;
        chainCount = 0;
    }

    /** Switches to a new screen state and resets the state's frame counter. */
    public static final void setState(int newState) {
        animTick = 0;
        if (newState == 2) {
            // Returning to the menu restarts the play clock and stops the music.
            clockPaused = false;
            stopMusic();
        } else if (newState == 17) {
            scrollY = 182;
        } else if (newState == 18) {
            // Play mode 3 is temporary and is undone when a transition starts.
            if (playMode == 3) {
                playMode = savedPlayMode;
            }
            // screenState is still the old state here, so the backdrop is drawn unless the
            // transition comes from the title screen.
            if (screenState != 1) {
                drawBackdrop(100, 0);
            }
        }
        screenState = newState;
    }

    protected final void updateFrame(Graphics g) {
        // The frame's graphics context is published to the drawing helpers before any state runs,
        // as they all draw through these statics.
        graphics = g;
        BoardSprite.graphics = g;
        SpriteSheet.graphics = g;
        // A pending interrupt pauses the game unless the pause screen or playfield state is
        // already showing. Those states handle it themselves and the flag stays set for them.
        if (interruptState == 2 && screenState != 22 && screenState != 5) {
            pauseGame();
            interruptState = 0;
        }
        switch (screenState) {
            case -1:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    if (syncRecordStore(false)) {
                        language = getSaveByte(8);
                        // Save byte 8 holds the language index 0 to 4, or 111 when none has been
                        // chosen. If the store cannot be read, language keeps its previous value.
                        if (language != 111) {
                            applyLanguageLayout();
                            currentLanguageFile = languageFiles[language];
                        }
                    }
                    loadStrings();
                    initResources();
                    loadSprite(55, -1);
                    if (language != -1 && language != 111) {
                        loadProfile();
                        setState(8);
                        break;
                    }
                    // No language stored yet: ask for it
                    language = -1;
                    askSetup = true;
                    // Language and sound are both marked unchosen, so quitting before the prompts
                    // finish makes them ask again on the next start.
                    setSaveByte(8, 111);
                    setSaveByte(9, 111);
                    syncRecordStore(true);
                    setState(15);
                    break;
                }
            case 0:
                if (animTick == 0) {
                    break;
                }
                if (isKeyPressed(262144)) {
                    running = false;
                    break;
                }
                // The first banner stays for at most 26 frames, about 1.8 s at the nominal 70 ms,
                // or until any key.
                if (animTick <= 26 && !isAnyKeyPressed()) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(bannerImage, 88, 109, 3);
                    break;
                }
                // The old banner is released and collected before the next one is loaded, so two
                // banners never share memory.
                bannerImage = null;
                System.gc();
                bannerImage = loadImage(31353, true);
                setState(1);
                break;
            case 1:
                g.drawImage(bannerImage, 88, 110, 3);
                if (animTick == 1) {
                    break;
                }
                if (animTick == 2) {
                    loadMusic(musicIds[0]);
                    startMusic();
                    musicStarted = true;
                    break;
                }
                if (isKeyPressed(262144)) {
                    running = false;
                    break;
                }
                // The title stays for at most 35 frames, about 2.5 s nominally. Music starts on
                // frame 2.
                if (animTick <= 35 && !isAnyKeyPressed()) {
                    g.drawImage(bannerImage, 88, 110, 3);
                    break;
                }
                bannerImage = null;
                showingIntro = true;
                // An empty name leads to name entry, highest level 9 to the ending screen,
                // anything else to the menu. All go through the loading transition. playerName
                // must already be set by loadProfile.
                if (playerName.length() == 0) {
                    nextMode = 13;
                    nameCursor = 0;
                } else if (highestLevel == 9) {
                    nextMode = 14;
                    messageScroll = 0;
                } else {
                    showingIntro = false;
                    nextMode = 2;
                }
                setState(18);
                break;
            case 2:
                if (isGameComplete() && screenState == 2 && playMode == 6) {
                    unlockedLevel = 9;
                    setSaveByte(136, unlockedLevel);
                }
                updateMenu();
                break;
            case 3:
                unloadLevel();
                resetGame();
                stage = 0;
                clearedCount = -1;
                setState(7);
                break;
            case 4:
                updateLevel();
                break;
            case 5:
                drawPauseScreen();
                drawBackdrop(100, 0);
                updateMenu();
                break;
            case 6:
                running = false;
                break;
            case 7:
                updateLevelIntro();
                break;
            case 8:
                if (bannerImage == null) {
                    bannerImage = loadImage(31354, true);
                }
                if (!askSetup) {
                    soundSetting = getSaveByte(9);
                    if (soundSetting == 111) {
                        askSetup = true;
                    } else {
                        setState(0);
                        appliedSound = soundSetting;
                        setState(0);
                    }
                }
                if (askSetup) {
                    if (animTick == 0) {
                        // The sound choice is cleared on the prompt's first frame, so leaving
                        // before answering keeps it unset.
                        setSaveByte(9, 111);
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawString(1, 0, 100, 0);
                    drawSoftkeys(35, 6, 214, 7);
                    boolean yesPressed = isKeyPressed(131072);
                    boolean noPressed = isKeyPressed(65536);
                    if (isKeyPressed(262144)) {
                        soundSetting = 111;
                        appliedSound = soundSetting;
                        setSaveByte(9, 111);
                        running = false;
                        break;
                    }
                    if (!yesPressed && !noPressed) {
                        break;
                    }
                    drawSoftkeys(-1, -1, 203);
                    if (yesPressed) {
                        // Yes stores sound setting 0 and no stores 2. 111 remains reserved for
                        // "not asked".
                        soundSetting = 0;
                    } else {
                        soundSetting = 2;
                    }
                    appliedSound = soundSetting;
                    setSaveByte(9, soundSetting);
                    setState(0);
                }
                break;
            case 9:
                updateOptions();
                break;
            case 11:
                updateInstructions();
                break;
            case 12:
                updateHighScores();
                break;
            case 13:
                updateNameEntry();
                break;
            case 14:
                updateEndingScreen();
                break;
            case 15:
                {
                    String[] languageNames = {"DEUTSCH", "ENGLISH", "FRAN\u00c7AIS", "ITALIANO", "ESPA\u00d1OL"};
                    if (repaintRequested) {
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 220);
                        languageCursor = 1;
                        repaintRequested = false;
                    }
                    if (animTick == 0) {
                        languageCursor = 1;
                        break;
                    }
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    drawText("SELECT LANGUAGE:", 0, 25, 0);
                    for (int i = 0; i < 5; i++) {
                        if (i == languageCursor) {
                            g.setColor(16739840);
                            g.fillRect(20, 25 + (i + 2) * 15, 136, 11);
                            g.setColor(4934475);
                            g.drawRect(19, 25 + (i + 2) * 15 - 1, 136, 12);
                            g.drawRect(18, 25 + (i + 2) * 15 - 2, 138, 14);
                            sprites[55].setPalette(1);
                        }
                        drawText(languageNames[i], 0, 25 + (i + 2) * 15 + 1 + 3, 0);
                        sprites[55].setPalette(0);
                    }
                    if (isKeyPressed(16388)) {
                        // Adding 5 before the modulo keeps the index non-negative, so moving up
                        // from 0 wraps to 4.
                        languageCursor = (languageCursor - 1 + 5) % 5;
                        break;
                    }
                    if (isKeyPressed(33024)) {
                        languageCursor = (languageCursor + 1) % 5;
                        break;
                    }
                    if (isKeyPressed(262144)) {
                        setSaveByte(8, 111);
                        running = false;
                        break;
                    }
                    if (isKeyPressed(65568)) {
                        language = languageCursor;
                        // The cursor is cleared before swapLanguageSprites, so that call only
                        // loads the chosen language's sprites and unloads nothing.
                        languageCursor = -1;
                        setSaveByte(8, language);
                        currentLanguageFile = languageFiles[language];
                        // The old string table is dropped and collected before the new file is
                        // loaded, so both tables are never held at once.
                        strings = null;
                        System.gc();
                        loadStrings();
                        applyLanguageLayout();
                        swapLanguageSprites();
                        loadProfile();
                        setState(8);
                    }
                    break;
                }
            case 16:
                if (animTick == 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawString(109, 0, 46, 0);
                    break;
                }
                // The message stays about 30 frames, roughly 2.1 s nominally, before the profile
                // loads.
                if (animTick > 30) {
                    loadProfile();
                    setState(8);
                }
                break;
            case 17:
                if (isKeyPressed(262144)) {
                    setState(2);
                    break;
                }
                // In mode 109 the text scrolls by itself: 4 per frame while a key is held,
                // otherwise 2 every second frame. Other modes scroll 9 per frame only while up or
                // down is held.
                if (scrollMode == 109) {
                    if (isAnyKeyHeld()) {
                        scroll(4);
                        break;
                    }
                    if (animTick % 2 == 0) {
                        scroll(2);
                    }
                    break;
                }
                if (isKeyHeld(33024)) {
                    scroll(9);
                    break;
                }
                if (isKeyHeld(16388)) {
                    scroll(-9);
                    break;
                }
                scroll(0);
                break;
            case 18:
                // Loading transition: one step of work per frame, then enter nextMode
                drawMessageBox(animTick, 6, strings[99], -1, -1);
                if (animTick == 1) {
                    stopMusic();
                    break;
                }
                if (animTick == 2) {
                    break;
                }
                if (animTick == 3) {
                    if (sprites[48 + language].frames[1] == null) {
                        loadSprite(48 + language, 1);
                        loadSprite(48 + language, 2);
                    }
                    loadSprite(22 + language, -1);
                    break;
                }
                if (animTick == 4) {
                    break;
                }
                if (animTick == 5) {
                    // Music already started by the title screen is not restarted. The flag is
                    // cleared so later transitions restart it.
                    if (!musicStarted) {
                        loadMusic(musicIds[0]);
                        startMusic();
                    }
                    musicStarted = false;
                    break;
                }
                recordTime(timeSlot, clockMillis);
                setState(nextMode);
                // nextMode falls back to the menu, so a transition entered without setting it
                // returns there.
                nextMode = 2;
                break;
            case 20:
                updateResults();
                if (resultPhase == 4) {
                    // The game is only left once animation 117 has finished and the board has
                    // settled. Until then the phase-4 branch runs every frame.
                    if (!isAnimating(117) && boardSettled) {
                        setPlayerState(false, null);
                        endGame();
                        playMode = 0;
                        setState(18);
                    }
                    break;
                }
                if (animTick >= 2) {
                    if (animTick == 2) {
                        // The record store is written once, on the result screen's second frame.
                        syncRecordStore(true);
                    }
                    sprites[55].setPalette(0);
                    drawSoftkeys(getStat(2) == 1 ? -1 : 12, 13, 211);
                    if (isKeyPressed(65568)) {
                        if (getStat(2) == 1) {
                            commitScore();
                            resultTick = 0;
                            nextMode = 21;
                            // Clearing the highest unlocked level unlocks the next one, capped at
                            // 9, and shows the unlock message before the transition.
                            if (unlockedLevel <= level && unlockedLevel < 9) {
                                unlockedLevel = level + 1;
                                setState(23);
                                break;
                            }
                            setState(18);
                            break;
                        }
                        retrying = false;
                        setState(4);
                        // The retry path switches state before startLevel runs, so the level
                        // starts with state 4 already current.
                        startLevel();
                        break;
                    }
                    if (isKeyPressed(262144) && getStat(2) != 1) {
                        resultPhase = 4;
                    }
                }
                break;
            case 21:
                if (selectPhase == 2) {
                    selectPhase = 1;
                    if (menuSelection % 3 == 2) {
                        resetGame();
                        stage = menuSelection / 3;
                        pendingPhase = 5;
                    } else {
                        // Selections come in threes and the third of each triple starts a new run.
                        // Otherwise the stage is row * 2 + column, e.g. selection 4 gives 1 * 2 +
                        // 1 = 3 and selection 3 gives 2.
                        stage = menuSelection / 3 * 2 + menuSelection % 3;
                        level = stage - 1;
                        // levelIndex sits one before the stage's first level, so the skip loop and
                        // later increments land on the first uncleared level.
                        levelIndex = stageOffset(stage) - 1;
                        clearedCount = -1;
                        int remaining = stageOffset(stage + 1) - levelIndex;
                        // Skip over the levels of this stage that are already stored as cleared
                        for (int i = remaining - 1; i >= 0 && getSaveByte(20 + profileIndex * 20 + levelIndex + 1) != 0; i--) {
                            levelIndex++;
                            clearedCount++;
                        }
                        continueLevel = true;
                    }
                    unloadLevel();
                    setState(7);
                    break;
                }
                updateStageSelect();
                break;
            case 22:
                updatePlayfield();
                break;
            case 23:
                drawBackdrop(-20, 0);
                drawTitleBar(18);
                prepareText(142);
                // messageCount must be positive here or the modulo throws. The message cycles with
                // the level.
                drawMessageBox(1, 1, strings[142], 68 + level % messageCount, -1);
                if (animTick >= 2) {
                    sprites[55].setPalette(0);
                    drawString(14, 0, 201, 0);
                    if (isAnyKeyPressed()) {
                        // Reaching unlocked level 4 first shows the bonus screen, which then leads
                        // to the transition.
                        if (unlockedLevel == 4) {
                            bonusUnlocked = true;
                            setState(30);
                            break;
                        }
                        setState(18);
                    }
                }
                break;
            case 25:
                updateTutorial();
                break;
            case 26:
                updateCredits();
                break;
            case 27:
                updateAbout();
                break;
            case 28:
                updateResetPrompt();
                break;
            case 29:
                updateQuitPrompt();
                break;
            case 30:
                drawMessageBox(1, 1, strings[154], 0, -1);
                if (animTick >= 2) {
                    sprites[55].setPalette(0);
                    drawString(14, 0, 201, 0);
                    if (isAnyKeyPressed()) {
                        setState(18);
                    }
                }
                break;
            default:
                break;
        }
        // The counter advances after the state ran, so a state sees animTick 0 on its first frame
        // after setState.
        animTick++;
        updateKeys();
    }

    /** Draws the left and right softkey labels, unless skipping was requested once. */
    public static final void drawSoftkeys(int leftText, int rightText, int y) {
        // A skip request is used up by one call. The four-argument version still draws its centre
        // label when the side labels are skipped.
        if (skipSoftkeys) {
            skipSoftkeys = false;
            return;
        }
        drawString(rightText, 0, y, 0);
        drawString(leftText, -4, y, 0);
    }

    public static final void drawSoftkeys(int leftText, int rightText, int y, int centerText) {
        drawSoftkeys(leftText, rightText, y);
        drawString(centerText, 4, y, 0);
    }

    public static final void loadProfile() {
        resetResources();
        loadSprite(48 + language, 0);
        loadSprite(53, -1);
        loadSprite(56 + language, -1);
        loadSprite(46, -1);
        profileIndex = 0;
        hintsEnabled = getSaveByte(6) > 0;
        highestLevel = getSaveByte(10);
        cursorStep = getSaveByte(11);
        difficultyLevel = getSaveByte(12);
        // A stored step below 4, such as a fresh all-zero record, is raised to 4.
        if (cursorStep < 4) {
            cursorStep = 4;
        }
        playerName = getSaveString(0);
        soundSetting = getSaveByte(9);
        // The name buffer starts from the saved name so name entry edits the current value.
        textBuffer = new StringBuffer(playerName);
        tutorialDone = getSaveByte(342) > 0;
        currentIndex = -1;
        // Level and current index of -1 mean no level is selected yet.
        level = -1;
        initMenu();
        introStep = 0;
    }

    public static final void resetGame() {
        levelIndex = -1;
        savedStage = getSaveByte(17 + profileIndex);
        points = 0;
        // A new run starts with two spare lives and the saved stage for the active profile.
        livesLeft = 2;
    }

    /** Saves and releases all resources before the application exits. */
    public static final void shutdown() {
        // Data is saved before anything is released, then sprite 55's images are detached before
        // every sprite is released from last to first.
        syncRecordStore(true);
        unloadLevel();
        stopMusic();
        sprites[55].setImages((Image[]) null);
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].release();
            sprites[i] = null;
        }
        sprites = null;
        for (int i = stringCount - 1; i >= 0; i--) {
            strings[i] = null;
        }
        images = null;
        strings = null;
        System.gc();
    }
}
