/*
 * Runs the whole game on one canvas. A thread loop in run() calls updateFrame about every 70 ms,
 * and updateFrame dispatches on screenState to the menu, loading, briefing, play and result
 * handlers, while setState moves between states and resets the per-state frame counter. Play
 * happens on a 16 by 10 array of Block cells in boardCells: handleInput and a planning computer
 * move pieces, updateBoard settles tiles and marks 2x2 matches, and a timed sweep (updateBeat
 * calling settleColumn) clears marked cells and scores them. Key events are folded into bit masks
 * that clearKeys resets after each frame, music runs through one shared Player, and all progress
 * lives in the 355-byte saveData array that syncRecordStore reads or writes as one record. Nearly
 * all state is static, so the handlers share fields rather than passing values.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The main game screen and lifecycle manager.
 * Extends GameCanvas and implements Runnable for the main game loop.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Holds the previous language index while swapLanguageSprites frees that language's sheets,
     * and also serves as the highlighted row on the language screen (state 15). A value of -1
     * means there is nothing to unload, which is the case on the first choice.
     */
    public static int languageCursor = -1;
    /**
     * Index 0 to 4 into languageFiles and into the per-language sprite slots at 22, 27, 32, 48 and
     * 56 plus this value. The value 111 is what save byte 8 holds while no language has been
     * chosen, and -1 means the save has not supplied one yet.
     */
    public static int language = -1;
    /** Language filenames selectable at startup: DE, EN, FR, IT, ES. */
    public static String[] languageFiles = {"/string_DE.bin", "/string.bin", "/string_FR.bin", "/string_IT.bin", "/string_SP.bin"};
    /** Global game-running flag. When false, run() exits and destroys the MIDlet. */
    public static boolean running = true;
    /**
     * Set by onHide and cleared by onShowResume. While it is set, run() draws nothing and sleeps
     * 250 ms per pass.
     */
    public static boolean hidden = false;
    /**
     * Incremented once for every frame run() draws. Nothing in this class resets it.
     */
    public static long frameCount = 0L;
    /**
     * Forces the next frame's elapsedMs to the nominal 70 ms, so the game clock does not jump
     * after a restart of the clock or the start of a track.
     */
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
    /**
     * Starting scroll position of the controls help text. drawHelp clamps scrollY to it, and the
     * help page and rotation toggle reset scrollY to it.
     */
    public static int helpScrollTop = 99;
    /** Set when the language or sound choice still has to be asked. */
    public static boolean askSetup = false;
    /**
     * The values from here to storyArrowOffset are pixel positions used by drawing code.
     * applyLanguageLayout overwrites them for the chosen language, and these initial values match
     * its branch for language 1.
     */
    public static int titleY = 51;
    public static int puzzleLabelX = 100;
    public static int mapTitleY = 213;
    public static int menuHighlightHeight = 9;
    public static int menuBoxX = 12;
    public static int menuBoxWidth = 148;
    public static int goalCountX = 88;
    public static int nodeLabelY = 130;
    public static int itemStartY = 77;
    public static int versusTimeX = 112;
    public static int scoreX = 78;
    public static int scoreY = 11;
    public static int bestScoreX = 169;
    public static int bestScoreY = 11;
    public static int totalScoreX = 75;
    public static int storyTitleOffset = 0;
    public static int barTextOffset = 0;
    public static int helpArrowOffset = 23;
    public static int storyArrowOffset = 0;
    /** Current screen state. */
    public static int screenState = -1;
    /**
     * State that the pause page's resume row returns to. onHide, handleInput and updateRoundStart
     * store screenState here before switching to the pause state 5.
     */
    private static int savedScreen;
    /** State entered once the transition screen has finished. */
    private static int nextState;
    /** Frame counter within the current state (reset each state). */
    public static int animTick;
    /**
     * Set when state 1 has already started the menu music, so the loading transition (state 18)
     * does not restart it. The transition clears it again on its fifth frame.
     */
    public static boolean musicStarted = false;
    private static int modeStatRows;
    /**
     * Two music ids read from config section 0. musicIds[0] is the track loadSound opens for the
     * title screen and the menus; each id packs a two-character resource name.
     */
    private static int[] musicIds = new int[2];
    /**
     * Tempo from config section 0 that the loading transition passes to startBeatClock, which sets
     * the tick rate the menus animate with.
     */
    private static int menuTempo;
    /**
     * Number of skin records in config. It sizes skinTable, skinColorCounts and skinColors when
     * section 0 is read.
     */
    private static int skinCount;
    /**
     * Length of the skin cycle selectNextSkin steps through and the modulo used by state 23's
     * message. loadConfig fixes it at 9.
     */
    private static int stageSkinCount;
    /**
     * Level set 0 to 2. It selects the 380-short block of stageStats, the tier in skinTable tempo
     * lookups, the scoringTable row loaded for the campaign and the per-set save offsets 14, 17,
     * 20 + levelIndex * 20 and 343 + levelIndex * 4.
     */
    private static int levelIndex;
    /**
     * Five shorts per row, modeStatRows rows. getStageParam reads it for modes 1, 2, 3 and 5 when
     * the index is below 5.
     */
    private static short[] modeStats;
    /**
     * Five shorts per row, in the order loadScoreTable reads them: cellPoints, bonusCellPoints,
     * singleColorBonus, allClearBonus and bonusMultiplier.
     */
    private static short[] scoringTable;
    /**
     * Records of 19 shorts. getStageParam treats it as 20 records per level set, and findNodeIndex
     * and drawNode read field 2, where 1 marks the record that closes a group of levels.
     */
    private static short[] stageStats;
    /**
     * 20 shorts per skin, read at skinOffset plus a field: 1 block image, 2 phase count, 3
     * background style, 4 music id, 5 to 7 one tempo per tier, and from 8 four values per tier
     * (three phase triggers and a cycle length) that advanceAnimation reads.
     */
    private static short[] skinTable;
    /**
     * The four tables from config sections 1 to 4. activeTable points at one of them; code reads
     * it at 12 + stage * 3 for fall timing and goals and at 30 + cursorIndex * 7 for per-opponent
     * settings, so 65 shorts hold five opponent entries and 58 shorts hold four.
     */
    private static short[] versusModeTable;
    private static short[] level1VersusTable;
    private static short[] level0VersusTable;
    private static short[] level2VersusTable;
    /**
     * Table of the current mode 5 context: the level set's table on the campaign path,
     * versusModeTable when mode 5 is chosen from the menu.
     */
    private static short[] activeTable;
    /**
     * Six shorts. Entries 0 to 3 are time limits in seconds indexed by chosenItem, and entries 4
     * and 5 are the fall timing passed to setFallTiming in mode 4.
     */
    private static short[] timeAttackTable;
    /**
     * Number of RGB triples per skin in skinColors. colorSet cycles below this count, and a count
     * of 0 turns the background fill off.
     */
    private static short[] skinColorCounts;
    /**
     * Per skin, skinColorCounts triples of red, green and blue, passed as the three arguments of
     * Graphics.setColor.
     */
    private static short[][] skinColors;
    /**
     * Twenty level layouts for mode 0. Each starts with 80 bytes that pack the 160 board cells two
     * per byte, followed by three bytes per scripted piece that fillBlocks hands out first.
     */
    private static byte[][] boardData = new byte[20][];
    /**
     * 45 bytes for the pattern mode. Byte chosenItem is a time limit in seconds, bytes 9 + item *
     * 2 and 10 + item * 2 are the extents markMatches subtracts from 16 columns and 10 rows, and
     * bytes 27 + item * 2 and 28 + item * 2 count the cells of the pattern's two halves in
     * puzzleCells.
     */
    private static byte[] puzzleHeader;
    /**
     * 18 rows of column and row byte pairs. Rows 0 to 8 are the cells a pattern must fill with one
     * kind, and rows 9 to 17 the cells that must not hold that kind.
     */
    private static byte[][] puzzleCells;
    /**
     * Three text ids per briefing index, 22 indexes in all. A negative id ends that index's pages,
     * which is how updateBriefing finds the last page.
     */
    private static short[] instructionTextIds = new short[66];
    /**
     * Tutorial scripts made of five-byte records that runScript interprets. Mode 0 uses three per
     * level, mode 6 uses entry 61, and other modes use 60 plus the page.
     */
    private static byte[][] instructionScripts = new byte[62][];
    /**
     * Every sprite sheet from anim.bin, addressed by fixed slots: 55 draws the font glyphs, 53 the
     * avatars, 46 the effects, 47 the board cells, and the language-dependent sheets sit at 22,
     * 27, 32, 48 and 56 plus language.
     */
    public static SpriteSheet[] sprites;
    /**
     * Shared image cache indexed by image id. It is sized stringCount - 156 because strings from
     * 156 on hold the file names loadImage opens, and loadAnimFrames fills it while
     * unloadAnimFrames clears entries.
     */
    public static Image[] images;
    private static int animationCount;
    /**
     * Unlocked skin count before a mode 1 run. With skinsUnlockedAfterRun it bounds the list that
     * showNewSkins scrolls after the run.
     */
    private static int skinsUnlockedBeforeRun;
    private static int skinsUnlockedAfterRun;
    /**
     * Pixel offset of a sliding list. Each frame a non-zero value moves 10 toward 0, and list
     * input waits until it is 0 again.
     */
    private static int listSlideOffset;
    /**
     * Result of showPrompt: true when the prompt closed with the confirm mask, false when it
     * closed with the 262144 mask.
     */
    private static boolean confirmPressed;
    /**
     * Skin whose sheets are loaded. clearSprites resets it to -1, and the pattern and timed modes
     * use the fixed values 9 and 10.
     */
    public static int skinIndex;
    /**
     * skinIndex * 20, the start of the current skin's record in skinTable, set in the first
     * loading case of loadStageResources.
     */
    public static int skinOffset;
    /**
     * How many skin slots the skin list offers, 1 to 9. It is saved at byte 136.
     */
    public static int skinsUnlocked = 1;
    /**
     * Step counter of updateStageLoading. loadStageResources switches on loadingPhase - 1.
     */
    public static int loadingPhase;
    public static int blockImageIndex;
    /**
     * Reused index: the opponent or special-node number in mode 5, the regular node entry on the
     * map, the slot in the skin lists, and the stage number drawStageNumber shows.
     */
    public static int cursorIndex;
    /**
     * Campaign map node 0 to 11, grouped in threes where the third is a special node. The value -1
     * means mode 5 was entered from the menu rather than the map.
     */
    public static int mapNode;
    /**
     * Furthest map node reachable in the current level set. 12 means every node has been cleared;
     * the value is saved per set at byte 17 + levelIndex.
     */
    public static int lastUnlockedNode;
    /**
     * Level within the current stage, counted from 0 and shown after the stage number.
     */
    public static int subStage;
    /**
     * Second-line text id for the loading box: 68 plus a skin for skin names, or 101 and 103 in
     * mode 5. The value -1 means no second line.
     */
    public static int loadingTextId = -1;
    /**
     * While set, updateCampaignMap plays the unlock animation and moves the cursor on to the next
     * node.
     */
    public static boolean unlockingNode;
    public static boolean endingShown;
    public static Image bannerImage;
    /**
     * Makes the next selectNextSkin start the skin cycle at 0. The pause page's restart row sets
     * it in modes 1 and 2.
     */
    private static boolean restartRun = false;
    /**
     * Briefing page 0 to 3. runScript uses it to pick the tutorial script, and the page count
     * comes from instructionTextIds.
     */
    private static int instructionPage;
    /**
     * Requests that runScript copy a fresh script and reset the board on its next call.
     */
    private static boolean reloadScript = true;
    /**
     * Working copy of the current tutorial script. runScript decrements counters in it and
     * rewrites finished records, so the source in instructionScripts stays as loaded.
     */
    private static byte[] runningScript;
    /**
     * Piece that runScript rebuilds from each record before drawing or locking it.
     */
    private static ActivePiece scriptPiece = new ActivePiece();
    /**
     * Per menu page: row counts at 0..9, first row text ids at 10..19 and title text ids at 20..29.
     */
    private static final int[] menuPageTable = {6, 3, 7, 6, 4, 9, 11, 8, 1, 2, 29, 39, 42, 49, 55, 59, 68, 77, 85, 36, 51, 38, 30,
            28, 46, 47, 45, 32, 77, 33};
    /**
     * Current menu page 0 to 9. Page 3 is shown while a round is paused and page 8 shows the
     * scrolling controls help.
     */
    private static int menuPage = 0;
    /**
     * Page to return to when the pause page is left.
     */
    private static int savedMenuPage;
    /**
     * Selected row of each page, indexed by menuPage.
     */
    private static int[] menuSelections = new int[10];
    /**
     * Game mode 0 to 7 chosen from the menus. Mode 0 plays scripted campaign boards, 4 is timed, 5
     * adds a computer opponent on a split board and 6 checks patterns.
     */
    public static int currentMode;
    /**
     * Row chosen on page 4 (timed) or page 5 (pattern). It indexes timeAttackTable, puzzleHeader
     * and the matching save slots.
     */
    private static int chosenItem;
    /**
     * Menu animation state: 1 plays the page-change animation, 2 blinks the selected row for 4
     * frames, 3 for 2 frames, 0 is idle and 4 marks an open prompt.
     */
    private static int animPhase;
    /**
     * Frame counter of the menu animation that animPhase selects.
     */
    private static int animCounter;
    private static int menuAction;
    /**
     * Set to 2 by resetGame so loading phase 10 builds the board with initBoard once. It is then
     * 1, and updateRoundStart or updateBriefing clear it to 0 while calling resumeGame.
     */
    private static int attemptCount;
    /**
     * Hand-off for continuing the campaign: 2 makes state 21 enter the saved map node at once, and
     * 1 shows the map normally.
     */
    private static int pendingFlag;
    /**
     * Set when continuing so initBoard takes currentScore from save offset 343 + levelIndex * 4
     * instead of 0.
     */
    private static boolean restoreSavedScore;
    /**
     * Direction for option rows changed with the side keys. It is true for the 4242 mask, which
     * steps values down.
     */
    private static boolean reverseDirection;
    /**
     * Outcome recorded by endRound and read by updateRoundResult.
     */
    private static boolean gameWon;
    /** When set, the next softkey drawing is skipped once. */
    private static boolean skipSoftkeys;
    /**
     * Stage parameter 5, copied by chooseColorMode. fillBlocks adds colour variants when bit 0 is
     * set.
     */
    private static int colorMode = 2;
    /**
     * Saved at byte 342. Outside mode 6 it draws the plain sheet 19 on black instead of the skin's
     * background.
     */
    private static boolean plainBackground;
    /**
     * When set, updateBriefing moves past the instruction pages. It follows instructionsDeclined
     * at 2 or more, or a declined prompt.
     */
    private static boolean skipInstructions;
    /**
     * Which records table drawRecordTables shows: 0, 1 or 2.
     */
    public static int recordsTable;
    /**
     * Set after a new top-ten score, so drawRecordTables only offers the confirm key.
     */
    public static boolean hasNewEntry;
    /**
     * Next name slot, 0 to 6, in drawNameEntry.
     */
    private static int nameCursor;
    /**
     * Selected cell in the 45-cell letter grid, reused by submitName as the selected cell of the
     * avatar grid.
     */
    private static int letterCursor;
    /** String Buffer for the name dialog. */
    private static StringBuffer textBuffer;
    /**
     * Milliseconds of round time, clockMillis - baseMillis, frozen while headerSlide is non-zero.
     */
    private static long playTime;
    /**
     * playTime at the start of the current stage. Stage times and time ranks subtract it.
     */
    private static long stageStartTime;
    /**
     * clockMillis value that playTime counts from. resumeGame moves it so time spent paused is
     * skipped.
     */
    private static long baseMillis;
    /**
     * beatTenth and prevBeatTenth are the last two beatRemainder readings; updateTimer turns their
     * difference into elapsedTicks.
     */
    private static long beatTenth;
    private static long prevBeatTenth;
    /**
     * Result-screen sequence: 0 just entered, 1 first draw done, otherwise the time waiting began.
     */
    private static long resultWaitStart;
    /**
     * Animation ticks since the previous updateTimer call, 0 to 9. Many sprite animations advance
     * by it.
     */
    public static int elapsedTicks;
    /**
     * Goal of the current stage, from getStageParam(3). drawProgressBar divides by it.
     */
    private static int stageGoal;
    /**
     * 90 percent of stageGoal. Past it the progress bar blinks instead of showing the remaining
     * count.
     */
    private static int nearGoalThreshold;
    /**
     * Largest count one sweep added to goalProgress during this stage. It is scored at stage end
     * as bestRun * cellPoints.
     */
    private static int bestRun;
    /**
     * goalProgress when the current sweep began; the difference is the count drawn beside the
     * sweep line.
     */
    public static int progressAtSweepStart;
    /**
     * Background phase of the skin, advanced by advanceAnimation and wrapped at skinTable field 2.
     */
    private static int skinPhase;
    /**
     * Cells counted toward stageGoal.
     */
    public static int goalProgress;
    /**
     * Time before which drawProgressBar does not start filling the bar.
     */
    private static long barDelayUntil;
    private static boolean boardChanged = false;
    /**
     * Progress the bar currently shows; it trails goalProgress while filling.
     */
    private static int barShown;
    /**
     * True while barShown climbs toward goalProgress.
     */
    private static boolean barFilling;
    /**
     * Set after a lost round so updateRoundResult shows the retry prompt.
     */
    private static boolean askRetry;
    /**
     * Set when finishing a mode 5 entry raised unlockedAvatars.
     */
    private static boolean avatarUnlocked;
    /**
     * True while updateRoundResult plays the win or lose animation.
     */
    private static boolean resultAnimPlaying;
    /**
     * Last column drawSweep turned empty; -1 before the stage-end sweep starts.
     */
    private static int sweepColumn;
    /**
     * Story text for state 17: 109 scrolls by itself, and 107 and 108 scroll with keys.
     */
    private static int storyTextId = 109;
    /**
     * Y of the first line of scrolling text. drawScrolledLines lowers it by its speed on each
     * call.
     */
    private static int scrollY;
    /**
     * Object the game thread waits on while isPaused. pause and resume notify it.
     */
    Object pauseLock = new Object();
    /** While set, the game thread waits on pauseLock. */
    public static boolean isPaused = false;
    /**
     * 1 when hiding stopped playing music, 2 when showing should restart it. updateFrame restarts
     * it and sets 0.
     */
    static int musicResume = 0;
    /**
     * Set on every hide and show. The language screen repaints black and resets its cursor when it
     * finds it set.
     */
    public static boolean repaintRequested = false;
    /**
     * Save layout beyond the setByte javadoc: 6 rotation swap, 8 language, 9 sound, 13 level set,
     * 14-16 map cursor per set, 17-19 unlocked node per set, 20-79 level ranks, 80 mode 2 best,
     * 84-119 best per skin, 120-135 timed bests, 136 skins unlocked, 137 pattern rows unlocked,
     * 238-269 stage bests, 270-317 their names, 318-341 timed names, 342 plain background and
     * 343-354 a saved campaign score per set.
     */
    private static final byte[] saveData = new byte[355];
    /**
     * Keys held down. keyPressed sets bits here and clearKeys removes them once the release has
     * been seen.
     */
    private static int keysHeld = 0;
    /**
     * Keys pressed since the last frame; cleared at the end of every updateFrame.
     */
    private static int keysPressed = 0;
    /**
     * Keys released since the last frame; clearKeys removes them from keysHeld.
     */
    private static int keysReleased = 0;
    /**
     * Mask that checkKeySequence expects next. It starts at 2.
     */
    private static int sequenceKey = 2;
    /**
     * Sound setting 0 to 3, where 0 is silent, or 111 while not asked. The VolumeControl level is
     * soundVolume * 33.
     */
    private static int soundVolume;
    /**
     * Sound setting last applied to the player. Resuming compares it with soundVolume to decide
     * whether playback must restart.
     */
    private static int appliedVolume;
    /**
     * Set once updatePlay has started the music and beat for the current track. Clearing it makes
     * the next beat tick start them again.
     */
    private static boolean trackStarted;
    private static Player musicPlayer;
    /**
     * Set by playerUpdate on deviceUnavailable, so deviceAvailable is handled only after such a
     * loss.
     */
    private static boolean deviceLost = false;
    /**
     * Id of the sound loaded into musicPlayer. resumePlayer reloads it when starting fails.
     */
    public static int loadedSoundId = -1;
    /** Currently selected language file path. */
    private static String currentLanguageFile = "/string.bin";
    /**
     * Texts from the language file. Ids 0 to 155 are screen texts, the range drawText accepts, and
     * later ids are image file names.
     */
    private static String[] strings;
    private static int stringCount;
    /**
     * Requests the settling pass at the end of the next updateBoard.
     */
    private static boolean settlePending;
    /**
     * Set by settleColumn when a sweep finished clearing; updateBoard then removes the cleared
     * cells.
     */
    private static boolean boardSettled;
    /**
     * Mode 6: set when a matched pattern was cleared by the sweep.
     */
    private static boolean patternCleared;
    /**
     * Set when the cleared pattern completes the puzzle; settleColumn then ends the round or the
     * demonstration.
     */
    private static boolean puzzleSolved;
    /** While set, play time is not accumulated. */
    private static boolean roundPaused;
    /**
     * False while no piece is under control, such as during the stage-end sweep. handleInput and
     * drawing of the active piece wait on it.
     */
    private static boolean pieceInPlay;
    /**
     * Enables settleColumn. It is cleared during the stage-end sweep and between script sweeps.
     */
    private static boolean sweepEnabled;
    /**
     * Mode 0: set the first time goalProgress reaches the goal. The next spawned piece then starts
     * the stage-end sweep.
     */
    private static boolean goalReached;
    /**
     * Reverses both rotation keys. It is saved at byte 6 and reloaded when the help page is left
     * without confirming.
     */
    private static boolean rotationSwapped;
    /**
     * Name read from save bytes 0 to 5.
     */
    private static String playerName;
    /**
     * Set when name entry is compulsory. The cancel mask then quits instead of returning to the
     * menu.
     */
    private static boolean nameEntryForced;
    /**
     * Count of declined instruction prompts, saved at byte 12. 2 or more skips instructions.
     */
    private static int instructionsDeclined;
    /**
     * Best score shown beside the current score. addScore raises it, and endRound or the stage end
     * stores it.
     */
    private static int modeBestScore;
    /**
     * Best total of the chosen timed row. finishSweep raises it.
     */
    private static int bestTotalScore;
    /**
     * Pattern rows unlocked, from save byte 137.
     */
    private static int bestLevelReached;
    /**
     * Chosen avatar 0 to 8. 9 means none has been chosen, and the avatar sprite frame is
     * avatarIndex * 2.
     */
    private static int avatarIndex = -1;
    /**
     * Number of selectable avatars, at least 4, saved at byte 11.
     */
    private static int unlockedAvatars = 4;
    /**
     * Rank of a new top-ten entry, flashed in the table, or -1 for none.
     */
    private static int newHighScoreRank = -1;
    /**
     * Index of the current level or round in the mode; startNextRound increments it.
     */
    public static int roundIndex;
    /**
     * Next scripted piece in the current boardData layout.
     */
    public static int scriptedPieceIndex;
    /**
     * Score of the current run, capped at 999999 by addScore.
     */
    private static int currentScore;
    /**
     * Sum of sweep points that finishSweep adds; the timed table stores it.
     */
    private static int totalScore;
    /**
     * Column where the player's area ends in mode 5, kept between 4 and 12 during play. 16 gives
     * the player the whole board.
     */
    private static int splitColumn;
    /**
     * Chain bonus that grows by cellPoints with each 2x2 square a sweep clears. dropRemaining
     * resets it.
     */
    private static int comboBonus;
    /**
     * currentScore at the start of the stage; the results table shows the difference.
     */
    private static int roundStartScore;
    /**
     * Stage-end bonus for a fast clear, set from levelTimeScore.
     */
    private static int timeBonus;
    /**
     * Rank 1 to 4 for the stage time, shown in results and saved per level.
     */
    private static int levelTimeScore;
    /**
     * Number of scripted pieces after the 80 layout bytes.
     */
    private static int scriptedPieceCount;
    /**
     * totalScore and bestTotalScore at the start of the stage, kept for restoreScore on a retry.
     */
    private static int savedPrevScore;
    private static int savedBest;
    /**
     * Cells marked cleared during the current sweep.
     */
    private static int clearedCells;
    /**
     * Bonus blocks still to show in the preview after a large sweep, or -1.
     */
    private static int bonusTier;
    /**
     * Music id of the current skin.
     */
    private static int skinMusicId;
    /**
     * Extra x offset of the avatar on the side that just gained columns; drawSplitBar slides it
     * back to 0.
     */
    private static int avatarSlideX;
    /**
     * True when the last split change favoured the player.
     */
    private static boolean playerGained;
    /**
     * Frame of the split flash effect, -1 when idle.
     */
    private static int splitFlashFrame;
    /**
     * Offset of the preview queue while it slides after a spawn.
     */
    private static int queueSlideX;
    private static int queueSlideY;
    /**
     * The piece the player controls. In mode 5 its range is columns 0 to splitColumn.
     */
    public static ActivePiece actorPlayer = new ActivePiece();
    /**
     * The computer's piece in mode 5.
     */
    private static ActivePiece actorComputer = new ActivePiece();
    /**
     * Preview queue of three pieces with four blocks each, at 0, 4 and 8.
     */
    private static Block[] blocks = new Block[12];
    /**
     * Next piece for the computer.
     */
    private static Block[] computerNextPiece = new Block[4];
    /**
     * Returned by tileAt for coordinates outside the board, so callers need no bounds checks.
     */
    private static Block offBoardCell = new Block(11);
    /** Frames of extra delay before a spawned piece drops, set by ActivePiece.spawn. */
    public static int spawnDropDelay;
    /** Font colour that SpriteSheet.selectImage sets for the chosen font image. */
    public static int fontColor;
    /**
     * Board of 16 columns by 10 rows, index row * 16 + column, with row 0 at the top. updateBoard
     * swaps Block objects between slots as tiles fall.
     */
    private static Block[] boardCells;
    /**
     * Pieces since the last chain block; the chance in fillBlocks grows with it.
     */
    private static int chainBlockTimer;
    /**
     * Pieces since the last detonating block (kinds 3 to 6).
     */
    private static int bombTimer;
    /**
     * Pieces since the last item block (kind 7).
     */
    private static int itemTimer;
    /**
     * Slide of the header and footer. Positive values run the stage-end slide, and negative values
     * count up to 0 for the stage-start slide.
     */
    private static int headerSlide;
    /**
     * Progress of the stage-end sweep, 0 when idle. It is passed to drawSweep as a percentage.
     */
    private static int clearWave;
    /**
     * Hint sprite drawn near the active piece; 0 for none.
     */
    public static int comboLevel;
    /**
     * The five values below are loaded from one scoringTable row by loadScoreTable.
     */
    private static int cellPoints;
    private static int bonusCellPoints;
    private static int singleColorBonus;
    private static int allClearBonus;
    private static int bonusMultiplier;
    /**
     * Seed of nextRandom, taken from clockMillis in initBoard.
     */
    private static int randomSeed;
    /**
     * Frames left to show the all-clear and single-colour labels in drawHud.
     */
    private static int allClearLabelTimer = 0;
    private static int singleColorLabelTimer = 0;
    /**
     * Eight column and row offsets of the cells around a cell, used by clearLinked.
     */
    static final int[] directionDeltas = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
    /**
     * Cells each side cleared during the current sweep in mode 5. finishSweep compares them to
     * move the split.
     */
    private static int playerCleared;
    private static int opponentCleared;
    /**
     * Index of the RGB triple used for the skin background.
     */
    static int colorSet = 0;
    /**
     * Items collected toward the gauge; four arm the special piece.
     */
    private static int itemsCollected = 0;
    /**
     * Gauge frame 0 to 3, or -1 while the gauge is hidden.
     */
    private static int itemGaugeFrame;
    /**
     * Step of the arm animation that turns the next piece into the special piece; 0 when idle.
     */
    private static int itemArmPhase;
    /**
     * Start of the most recently used triple in flyingItems, -3 when none is active.
     */
    private static int newestItemSlot;
    /**
     * 12 triples of (frame, x, y) for items flying to the gauge. A frame of -1 or -2 marks a free
     * slot.
     */
    private static int[] flyingItems = new int[36];
    /**
     * True while updateCpuPlayer steers a piece.
     */
    private static boolean computerActive;
    /**
     * Set once planMove has chosen a target.
     */
    private static boolean movePlanned;
    private static boolean dropPlanned;
    /**
     * Wait limits set by setDropLimits: dropThreshold ticks before a fast drop and dropLimit ticks
     * before planning.
     */
    private static int dropThreshold;
    private static int dropLimit;
    /**
     * Running counters compared with dropThreshold and dropLimit.
     */
    private static int dropWait;
    private static int planWait;
    private static int targetColumn;
    private static int pendingRotations;
    /**
     * Copy of board kinds that the placement search edits and restores.
     */
    private static int[] gridCopy = new int[160];
    /**
     * Per column, the lowest empty row above the first filled cell, or -1 when the top cell is
     * filled.
     */
    private static int[] columnTop = new int[16];
    private static int[] placementScores = new int[192];
    /**
     * Four placement cells of one trial, as column, row and kind.
     */
    private static int[] trialCells = new int[12];
    private static int bestCol;
    private static int bestRot;
    /**
     * Sweep position in 1/256 pixel; 160 pixels make a full pass.
     */
    private static int beatAccum;
    private static int lastSettledColumn;
    private static int flashTimer;
    /**
     * Square corners cleared during the current sweep. finishSweep adds it to totalScore.
     */
    private static int beatBonus;
    /**
     * Number of completed sweeps, which drives advanceAnimation.
     */
    private static int beatHits;
    /**
     * Time the beat clock started; beatRemainder counts from it.
     */
    private static long beatStart;
    /**
     * Time the current sweep pass started.
     */
    private static long beatBase;
    /**
     * Length of one sweep in ms, 960000 / tempo.
     */
    private static long beatPeriod;
    /**
     * Whether updateBeat moves the sweep.
     */
    private static boolean beatRunning;
    /**
     * True after a sweep completes until updateBeat next runs. updatePlay uses it to start the
     * track on a sweep boundary.
     */
    private static boolean beatTick;

    public GameScreen() {
        super(false); // Don't suppress key events
        setFullScreenMode(true);
        if (!syncRecordStore(false)) { // Load persisted config
            askSetup = true;            // No saved settings yet
        }
    }

    /**
     * Game thread loop. Each pass either blocks on pauseLock, sleeps while hidden, or runs one
     * frame and then yields until 70 ms have passed since the frame began.
     */
    public final void run() {
        while (running) {
            if (!isPaused) {
                if (!hidden) {
                    // elapsedMs is the time since the previous frame; frames at 1000 and 1085 give
                    // 85.
                    lastFrameTime = currentTime;
                    currentTime = System.currentTimeMillis();
                    elapsedMs = currentTime - lastFrameTime;
                    // Clamp implausible frame times to one nominal frame
                    if (elapsedMs < 0L || elapsedMs > 1000L || resetFrameTime) {
                        resetFrameTime = false;
                        elapsedMs = 70L;
                    }
                    // clockMillis is the game's own clock and stops while roundPaused, so playTime
                    // and the beat derived from it stand still during a pause.
                    if (!roundPaused) {
                        clockMillis += elapsedMs;
                    }
                    // Target end of this frame, 70 ms after it began.
                    long frameEnd = currentTime + 70L;
                    updateFrame(getGraphics());
                    flushGraphics();
                    // Yields until the target passes; the second test leaves early if the system
                    // clock moves backwards.
                    do {
                        Thread.yield();
                    } while (System.currentTimeMillis() < frameEnd && System.currentTimeMillis() - currentTime >= 0L);
                    frameCount += 1L;
                    continue;
                }
                // Hidden: poll four times a second without drawing.
                try {
                    Thread.sleep(250L);
                    continue;
                } catch (Exception e1) {
                    continue;
                }
            }
            // While paused the thread blocks here until resume() clears isPaused and notifies pauseLock.
            // The flag is read again under the lock, so a resume made just before the wait is not
            // lost.
            synchronized (pauseLock) {
                try {
                    if (isPaused) pauseLock.wait();
                } catch (Exception e1) {}
            }
        }
        // Reached only after running is cleared. destroyApp saves and releases the data before the
        // application is destroyed and its static instance dropped.
        LuminesMIDlet.instance.destroyApp(true);
        LuminesMIDlet.instance = null;
    }

    /** Unloads the previous language's sprites and loads those of the current language. */
    public static final void swapLanguageSprites() {
        // On the first choice languageCursor is -1 and nothing is freed. Sheet 48 is handled image
        // by image, so images 1 and 2, which the transition loads separately, are freed and
        // reloaded as well.
        if (languageCursor != -1) {
            unloadAnimFrames(48 + languageCursor, -1);
            unloadAnimFrames(48 + languageCursor, 1);
            unloadAnimFrames(48 + languageCursor, 2);
            unloadAnimFrames(56 + languageCursor, -1);
            unloadAnimFrames(22 + languageCursor, -1);
        }
        loadAnimFrames(48 + language, -1);
        loadAnimFrames(48 + language, 1);
        loadAnimFrames(48 + language, 2);
        loadAnimFrames(56 + language, -1);
        loadAnimFrames(22 + language, -1);
    }

    /** Sets the layout values that depend on the current language. */
    public static final void applyLanguageLayout() {
        // Each language block sets its own values. titleY, nodeLabelY, the menu box and the score
        // rows have else branches, so switching away from languages 2, 3 or 4 restores them.
        if (language == 0) {
            bestScoreX = 166;
            scoreX = 80;
            goalCountX = 88;
            menuHighlightHeight = 9;
            itemStartY = 77;
            versusTimeX = 112;
            totalScoreX = 75;
        }
        if (language == 1) {
            bestScoreX = 169;
            scoreX = 78;
            goalCountX = 88;
            menuHighlightHeight = 9;
            itemStartY = 77;
            versusTimeX = 112;
            totalScoreX = 75;
        }
        if (language == 2) {
            titleY = 53;
            nodeLabelY = 132;
            barTextOffset = 1;
            storyArrowOffset = 2;
            bestScoreX = 169;
            scoreX = 78;
            goalCountX = 93;
            menuHighlightHeight = 12;
            itemStartY = 79;
            versusTimeX = 122;
            totalScoreX = 80;
        } else {
            titleY = 51;
            nodeLabelY = 130;
            barTextOffset = 0;
            storyArrowOffset = 0;
        }
        if (language == 3) {
            menuBoxX = 9;
            menuBoxWidth = 154;
            bestScoreX = 169;
            scoreX = 70;
            goalCountX = 92;
            menuHighlightHeight = 9;
            itemStartY = 77;
            versusTimeX = 120;
            totalScoreX = 85;
        } else {
            menuBoxX = 12;
            menuBoxWidth = 148;
        }
        if (language == 4) {
            mapTitleY = 214;
            puzzleLabelX = 93;
            scoreY = 13;
            bestScoreY = 13;
            storyTitleOffset = 5;
            bestScoreX = 162;
            scoreX = 80;
            goalCountX = 88;
            menuHighlightHeight = 10;
            itemStartY = 78;
            versusTimeX = 126;
            totalScoreX = 85;
            return;
        }
        mapTitleY = 213;
        puzzleLabelX = 100;
        scoreY = 11;
        bestScoreY = 11;
        storyTitleOffset = 0;
    }

    /** Switches to a new screen state and resets the state's frame counter. */
    public static final void setState(int newState) {
        // Called during updateFrame, the increment at its end makes the new state's first frame
        // see animTick 1; several handlers key their setup on that.
        animTick = 0;
        // Entering state 2 frees the stage sheets and unpauses the round clock.
        if (newState == 2) {
            roundPaused = false;
            clearSprites();
        } else if (newState == 17) {
            scrollY = 182;
        } else if (newState == 18) {
            if (menuPage == 3) {
                menuPage = savedMenuPage;
            }
            if (screenState != 1) {
                drawHeaderFooter(100, 0);
            }
        }
        screenState = newState;
    }

    /**
     * Per-frame dispatcher. It points every drawing class at this frame's Graphics, runs the
     * handler for screenState, then advances animTick and drops the frame's key presses.
     */
    protected final void updateFrame(Graphics g) {
        graphics = g;
        ActivePiece.graphics = g;
        SpriteSheet.graphics = g;
        // Music stopped by hiding starts again once the game is shown, except on the pause screen
        // and the playfield pages, which restart it themselves.
        if (musicResume == 2 && screenState != 22 && screenState != 5) {
            resumePlayer();
            musicResume = 0;
        }
        switch (screenState) {
            // Startup: reads the save, loads strings, config, sprites and the font, then goes to
            // the sound question (state 8) when a language is stored, or to the language list
            // (state 15).
            case -1:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    // A stored language picks its file before loadStrings. With no record,
                    // language stays -1 and the default file is used.
                    if (syncRecordStore(false)) {
                        language = getByte(8);
                        if (language != 111) {
                            applyLanguageLayout();
                            currentLanguageFile = languageFiles[language];
                        }
                    }
                    loadStrings();
                    initResources();
                    loadAnimFrames(55, -1);
                    if (language != -1 && language != 111) {
                        loadProfile();
                        setState(8);
                        break;
                    }
                    // No language stored yet: ask for it
                    language = -1;
                    // 111 in bytes 8 and 9 marks both questions as unanswered, and the record is
                    // written so a restart asks again.
                    askSetup = true;
                    setByte(8, 111);
                    setByte(9, 111);
                    syncRecordStore(true);
                    setState(15);
                    break;
                }
            // First banner: held for up to 26 frames or until a key, then the second banner image
            // is loaded and state 1 follows. The 262144 mask quits from here.
            case 0:
                if (animTick == 0) {
                    break;
                }
                if (isKeyPressed(262144)) {
                    running = false;
                    break;
                }
                if (animTick <= 26 && !isAnyKeyPressed()) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(bannerImage, 88, 109, 3);
                    break;
                }
                // The old banner is dropped and collected before the next one loads, so both
                // images are not held at once.
                bannerImage = null;
                System.gc();
                bannerImage = loadImage(31353, true);
                setState(1);
                break;
            // Second banner: frame 2 starts the menu music, and after up to 35 frames or a key the
            // player continues to name entry, avatar choice or the menu.
            case 1:
                g.drawImage(bannerImage, 88, 110, 3);
                if (animTick == 1) {
                    break;
                }
                if (animTick == 2) {
                    loadSound(musicIds[0]);
                    playMusic();
                    musicStarted = true;
                    break;
                }
                if (isKeyPressed(262144)) {
                    running = false;
                    break;
                }
                if (animTick <= 35 && !isAnyKeyPressed()) {
                    g.drawImage(bannerImage, 88, 110, 3);
                    break;
                }
                bannerImage = null;
                nameEntryForced = true;
                // An empty name leads to name entry, avatarIndex 9 (none chosen) to the avatar picker,
                // anything else to the menu. All go through the loading transition. playerName
                // must already be set by loadProfile.
                if (playerName.length() == 0) {
                    nextState = 13;
                    nameCursor = 0;
                } else if (avatarIndex == 9) {
                    nextState = 14;
                    letterCursor = 0;
                } else {
                    nameEntryForced = false;
                    nextState = 2;
                }
                setState(18);
                break;
            // Main menu. Completing the key sequence while page 6 is open unlocks all nine skins
            // and stores them at byte 136.
            case 2:
                if (checkKeySequence() && screenState == 2 && menuPage == 6) {
                    skinsUnlocked = 9;
                    setByte(136, skinsUnlocked);
                }
                updateMenuScreen();
                break;
            // Starts a new game: frees the player, resets progress counters and enters loading
            // (state 7) with no level loaded yet.
            case 3:
                closePlayer();
                resetGame();
                cursorIndex = 0;
                subStage = -1;
                setState(7);
                break;
            case 4:
                updatePlay();
                break;
            // Pause screen: the frozen scene under the pause page, with the header and footer
            // drawn fully open.
            case 5:
                drawScene();
                drawHeaderFooter(100, 0);
                updateMenuScreen();
                break;
            // Exit: clearing running lets run() leave its loop and destroy the application.
            case 6:
                running = false;
                break;
            case 7:
                // Loading starts from its first phase whichever screen led here.
                if (animTick == 1) {
                    loadingPhase = 0;
                }
                updateStageLoading();
                break;
            // Sound question. A stored setting skips it; otherwise each frame redraws the question
            // until one of two softkey masks answers or the 262144 mask quits.
            case 8:
                if (bannerImage == null) {
                    bannerImage = loadImage(31354, true);
                }
                if (!askSetup) {
                    soundVolume = getByte(9);
                    if (soundVolume == 111) {
                        askSetup = true;
                    } else {
                        setState(0);
                        appliedVolume = soundVolume;
                        setState(0);
                    }
                }
                if (askSetup) {
                    if (animTick == 0) {
                        setByte(9, 111);
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawText(1, 0, 100, 0);
                    drawSoftkeys(35, 6, 214, 7);
                    // 131072 and 65536 are the masks keyMask gives codes 6 and 5.
                    boolean soundOffPressed = isKeyPressed(131072);
                    boolean soundOnPressed = isKeyPressed(65536);
                    if (isKeyPressed(262144)) {
                        soundVolume = 111;
                        appliedVolume = soundVolume;
                        setByte(9, 111);
                        running = false;
                        break;
                    }
                    if (!soundOffPressed && !soundOnPressed) {
                        break;
                    }
                    // Draws nothing visible, since drawText ignores id -1, but uses up a pending
                    // skipSoftkeys request.
                    drawSoftkeys(-1, -1, 203);
                    if (soundOffPressed) {
                        // Sound off stores sound setting 0 and sound on stores 2. 111 remains reserved for
                        // "not asked".
                        soundVolume = 0;
                    } else {
                        soundVolume = 2;
                    }
                    appliedVolume = soundVolume;
                    setByte(9, soundVolume);
                    setState(0);
                }
                break;
            case 9:
                updateRoundResult();
                break;
            case 11:
                updateRoundStart();
                break;
            case 12:
                drawRecordTables();
                break;
            case 13:
                drawNameEntry();
                break;
            case 14:
                drawAvatarPicker();
                break;
            // Language list: five rows 15 pixels apart from y 55, with the highlighted row drawn
            // in the second font image. The 16388 and 33024 masks move the cursor back and forward
            // with wrap-around.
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
                    drawString("SELECT LANGUAGE:", 0, 25, 0);
                    for (int i = 0; i < 5; i++) {
                        if (i == languageCursor) {
                            g.setColor(16739840);
                            g.fillRect(20, 25 + (i + 2) * 15, 136, 11);
                            g.setColor(4934475);
                            g.drawRect(19, 25 + (i + 2) * 15 - 1, 136, 12);
                            g.drawRect(18, 25 + (i + 2) * 15 - 2, 138, 14);
                            sprites[55].selectImage(1);
                        }
                        drawString(languageNames[i], 0, 25 + (i + 2) * 15 + 1 + 3, 0);
                        sprites[55].selectImage(0);
                    }
                    if (isKeyPressed(16388)) {
                        languageCursor = (languageCursor - 1 + 5) % 5;
                        break;
                    }
                    if (isKeyPressed(33024)) {
                        languageCursor = (languageCursor + 1) % 5;
                        break;
                    }
                    if (isKeyPressed(262144)) {
                        setByte(8, 111);
                        running = false;
                        break;
                    }
                    // Confirming reloads the strings for the new language, applies its layout,
                    // swaps its sprite sheets and reads the profile before the sound question.
                    if (isKeyPressed(65568)) {
                        language = languageCursor;
                        languageCursor = -1;
                        setByte(8, language);
                        currentLanguageFile = languageFiles[language];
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
            // Shows text 109 once on frame 1 and, after 30 frames, loads the profile and continues
            // to the sound question.
            case 16:
                if (animTick == 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawText(109, 0, 46, 0);
                    break;
                }
                if (animTick > 30) {
                    loadProfile();
                    setState(8);
                }
                break;
            // Story screen; the 262144 mask returns to the menu. Text 109 scrolls on its own, 2
            // pixels every other frame or 4 per frame while any key is held, and the other stories
            // scroll 9 pixels per frame while a vertical mask is held.
            case 17:
                if (isKeyPressed(262144)) {
                    setState(2);
                    break;
                }
                if (storyTextId == 109) {
                    if (isAnyKeyHeld()) {
                        drawStory(4);
                        break;
                    }
                    if (animTick % 2 == 0) {
                        drawStory(2);
                    }
                    break;
                }
                if (isKeyHeld(33024)) {
                    drawStory(9);
                    break;
                }
                if (isKeyHeld(16388)) {
                    drawStory(-9);
                    break;
                }
                drawStory(0);
                break;
            case 18:
                // Loading transition: one step of work per frame, then enter nextState
                drawMessageBox(animTick, 6, strings[99], -1, -1);
                // Frame 1 frees the stage sheets, frame 3 reloads the language menu images that
                // loading dropped, and frame 5 starts the menu music unless state 1 already did.
                // Frames 2 and 4 only draw, so the work is spread over frames.
                if (animTick == 1) {
                    clearSprites();
                    break;
                }
                if (animTick == 2) {
                    break;
                }
                if (animTick == 3) {
                    if (sprites[48 + language].images[1] == null) {
                        loadAnimFrames(48 + language, 1);
                        loadAnimFrames(48 + language, 2);
                    }
                    loadAnimFrames(22 + language, -1);
                    break;
                }
                if (animTick == 4) {
                    break;
                }
                if (animTick == 5) {
                    if (!musicStarted) {
                        loadSound(musicIds[0]);
                        playMusic();
                    }
                    musicStarted = false;
                    break;
                }
                // The beat clock restarts at the menu tempo, so elapsedTicks in the next state
                // counts from a fresh start.
                startBeatClock(menuTempo, clockMillis);
                setState(nextState);
                // nextState falls back to the menu, so a transition entered without setting it
                // returns there.
                nextState = 2;
                break;
            // Stage results. animPhase 4 means the quit prompt is open. From frame 2 the results
            // are saved once, and confirm continues: after a group's last level (stage parameter 2
            // equal to 1) to the map, otherwise to the next level of the group.
            case 20:
                drawStageResults();
                if (animPhase == 4) {
                    if (!showPrompt(117) && confirmPressed) {
                        endRound(false, null);
                        closePlayer();
                        menuPage = 0;
                        setState(18);
                    }
                    break;
                }
                if (animTick >= 2) {
                    if (animTick == 2) {
                        syncRecordStore(true);
                    }
                    sprites[55].selectImage(0);
                    // The right label is hidden on a group's last level, where the 262144 mask
                    // does nothing.
                    drawSoftkeys(getStageParam(2) == 1 ? -1 : 12, 13, 211);
                    if (isKeyPressed(65568)) {
                        if (getStageParam(2) == 1) {
                            nextLevel();
                            currentScore = 0;
                            nextState = 21;
                            // When this stage's skin was not yet unlocked, the unlock message
                            // (state 23) comes before the transition to the map.
                            if (skinsUnlocked <= skinIndex && skinsUnlocked < 9) {
                                skinsUnlocked = skinIndex + 1;
                                setState(23);
                                break;
                            }
                            setState(18);
                            break;
                        }
                        trackStarted = false;
                        setState(4);
                        // The retry path switches state before startNextRound runs, so the level
                        // starts with state 4 already current.
                        startNextRound();
                        break;
                    }
                    if (isKeyPressed(262144) && getStageParam(2) != 1) {
                        animPhase = 4;
                    }
                }
                break;
            // Campaign map. With pendingFlag 2 the saved node is entered once, directly: a special
            // node starts mode 5 against opponent mapNode / 3, and a regular node resumes at its
            // first uncleared level.
            case 21:
                if (pendingFlag == 2) {
                    pendingFlag = 1;
                    if (mapNode % 3 == 2) {
                        resetGame();
                        cursorIndex = mapNode / 3;
                        currentMode = 5;
                    } else {
                        cursorIndex = mapNode / 3 * 2 + mapNode % 3;
                        skinIndex = cursorIndex - 1;
                        // roundIndex sits one before the stage's first level, so the skip loop and
                        // later increments land on the first uncleared level.
                        roundIndex = findNodeIndex(cursorIndex) - 1;
                        subStage = -1;
                        int remaining = findNodeIndex(cursorIndex + 1) - roundIndex - 1;
                        // Skip over the levels of this stage that are already stored as cleared
                        for (int i = remaining - 1; i >= 0 && getByte(20 + levelIndex * 20 + roundIndex + 1) != 0; i--) {
                            roundIndex++;
                            subStage++;
                        }
                        restoreSavedScore = true;
                    }
                    closePlayer();
                    setState(7);
                    break;
                }
                updateCampaignMap();
                break;
            case 22:
                updateBriefing();
                break;
            // Skin unlock message. From frame 2 any key continues, through the ending screen
            // (state 30) the first time four skins are unlocked.
            case 23:
                drawHeaderFooter(-20, 0);
                drawStageNumber(18);
                drawBanner(142);
                // stageSkinCount must be positive here or the modulo throws. The message cycles with
                // the level.
                drawMessageBox(1, 1, strings[142], 68 + skinIndex % stageSkinCount, -1);
                if (animTick >= 2) {
                    sprites[55].selectImage(0);
                    drawText(14, 0, 201, 0);
                    if (isAnyKeyPressed()) {
                        if (skinsUnlocked == 4) {
                            endingShown = true;
                            setState(30);
                            break;
                        }
                        setState(18);
                    }
                }
                break;
            case 25:
                updateInstructionsPrompt();
                break;
            case 26:
                updateSkinSelect();
                break;
            case 27:
                updateSetComplete();
                break;
            case 28:
                showNewSkins();
                break;
            case 29:
                showOpponentsBeaten();
                break;
            // Ending text; from frame 2 any key goes to the transition.
            case 30:
                drawMessageBox(1, 1, strings[154], 0, -1);
                if (animTick >= 2) {
                    sprites[55].selectImage(0);
                    drawText(14, 0, 201, 0);
                    if (isAnyKeyPressed()) {
                        setState(18);
                    }
                }
                break;
            default:
                break;
        }
        // animTick counts frames in the current state; clearKeys then keeps held keys but forgets
        // this frame's presses.
        animTick++;
        clearKeys();
    }

    /** Draws the centre and right softkey labels, unless skipping was requested once. */
    public static final void drawSoftkeys(int rightLabel, int centerLabel, int y) {
        // A skip request is used up by one call. The four-argument version still draws its left
        // label when the other two are skipped.
        if (skipSoftkeys) {
            skipSoftkeys = false;
            return;
        }
        drawText(centerLabel, 0, y, 0);
        drawText(rightLabel, -4, y, 0);
    }

    public static final void drawSoftkeys(int rightLabel, int centerLabel, int y, int leftLabel) {
        drawSoftkeys(rightLabel, centerLabel, y);
        drawText(leftLabel, 4, y, 0);
    }

    /**
     * Reads the profile fields from saveData, which must already hold the record, and loads the
     * avatar, font and effect sheets the menus share. skinIndex -1 tells clearSprites that no
     * stage sheets are loaded.
     */
    public static final void loadProfile() {
        loadAnimFrames(48 + language, 0);
        loadAnimFrames(53, -1);
        loadAnimFrames(56 + language, -1);
        loadAnimFrames(46, -1);
        levelIndex = 0;
        rotationSwapped = getByte(6) > 0;
        avatarIndex = getByte(10);
        unlockedAvatars = getByte(11);
        instructionsDeclined = getByte(12);
        // At least four avatars are selectable, even with an empty save.
        if (unlockedAvatars < 4) {
            unlockedAvatars = 4;
        }
        playerName = getString(0);
        soundVolume = getByte(9);
        textBuffer = new StringBuffer(playerName);
        plainBackground = getByte(342) > 0;
        newHighScoreRank = -1;
        skinIndex = -1;
        colorMode = 0;
    }

    /**
     * Rewinds to before the first level of the current set: roundIndex -1 so startNextRound lands
     * on 0, and attemptCount 2 so loading builds a fresh board.
     */
    public static final void resetGame() {
        roundIndex = -1;
        lastUnlockedNode = getByte(17 + levelIndex);
        loadingPhase = 0;
        attemptCount = 2;
    }

    /** Reads the config tables and sprite sheets and allocates the board cells and pieces. */
    private static void initResources() {
        loadConfig();
        loadAnimations();
        initBoard();
    }

    /** Saves and releases all resources before the application exits. */
    public static final void shutdown() {
        syncRecordStore(true);
        closePlayer();
        clearSprites();
        sprites[55].setImages(null);
        // Sheets are reset from the last to the first before the array itself is dropped.
        for (int i = animationCount - 1; i >= 0; i--) {
            sprites[i].reset();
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

    /**
     * Reads config.bin: a count, one end offset per section, then the sections in order. A failure
     * is reported through Profiler.logException and leaves the tables after it unset.
     */
    private static void loadConfig() {
        int section;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(GameScreen.class.getResourceAsStream("/config.bin"));
            int frameIndex = 0;
            short sectionCount = dataInputStream.readShort();
            // end offsets of the sections that follow
            int[] sectionEnds = new int[sectionCount];
            for (section = 0; section < sectionCount; ++section) {
                sectionEnds[section] = dataInputStream.readShort();
            }
            // Sections are read strictly in file order, so section 0 must come first. Its count,
            // skinCount, sizes skinTable, skinColorCounts and skinColors and moves where the frame and
            // colour sections start.
            for (section = 0; section < sectionCount; ++section) {
                if (section == 0) {
                    skinCount = dataInputStream.readShort();
                    stageSkinCount = 9;
                    skinTable = new short[skinCount * 20];
                    skinColorCounts = new short[skinCount];
                    skinColors = new short[skinCount][];
                    musicIds[0] = dataInputStream.readShort();
                    musicIds[1] = dataInputStream.readShort();
                    menuTempo = dataInputStream.readShort();
                    continue;
                }
                if (section == 1) {
                    versusModeTable = new short[65];
                    for (int i = 0; i < 65; ++i) {
                        GameScreen.versusModeTable[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (section == 2) {
                    level0VersusTable = new short[58];
                    for (int i = 0; i < 58; ++i) {
                        GameScreen.level0VersusTable[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (section == 3) {
                    level1VersusTable = new short[58];
                    for (int i = 0; i < 58; ++i) {
                        GameScreen.level1VersusTable[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (section == 4) {
                    level2VersusTable = new short[58];
                    for (int i = 0; i < 58; ++i) {
                        GameScreen.level2VersusTable[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (section == 5) {
                    timeAttackTable = new short[6];
                    for (int i = 0; i < 6; ++i) {
                        GameScreen.timeAttackTable[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (section == 6) {
                    puzzleHeader = new byte[45];
                    dataInputStream.read(puzzleHeader);
                    continue;
                }
                if (section == 7) {
                    puzzleCells = new byte[18][];
                    // Row lengths come from puzzleHeader 27 to 44, so section 6 must already be
                    // read. Even entries size rows 0 to 8 and odd entries size rows 9 to 17. Each
                    // length counts byte pairs, so a value of 4 reads 8 bytes.
                    for (int i = 0; i < 9; ++i) {
                        byte rowLength = puzzleHeader[27 + i * 2];
                        puzzleCells[i] = new byte[rowLength * 2];
                        dataInputStream.read(puzzleCells[i]);
                    }
                    for (int i = 0; i < 9; ++i) {
                        byte rowLength = puzzleHeader[27 + i * 2 + 1];
                        puzzleCells[i + 9] = new byte[rowLength * 2];
                        dataInputStream.read(puzzleCells[i + 9]);
                    }
                    continue;
                }
                if (section == 8) {
                    // A section's size in shorts is the gap between two consecutive end offsets,
                    // halved. For example, ends of 1000 and 1100 give 50 shorts and a modeStatRows of 10.
                    int size = (sectionEnds[section] - sectionEnds[section - 1]) / 2;
                    GameScreen.modeStatRows = size / 5;
                    modeStats = new short[size];
                    for (int i = 0; i < size; ++i) {
                        modeStats[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (section == 9) {
                    int size = (sectionEnds[section] - sectionEnds[section - 1]) / 2;
                    scoringTable = new short[size];
                    for (int i = 0; i < size; ++i) {
                        scoringTable[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (section == 10) {
                    int size = (sectionEnds[section] - sectionEnds[section - 1]) / 2;
                    stageStats = new short[size];
                    for (int i = 0; i < size; ++i) {
                        stageStats[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                if (section == 11) {
                    for (int i = 0; i < 66; ++i) {
                        instructionTextIds[i] = dataInputStream.readShort();
                    }
                    continue;
                }
                // Sections 12 to 73 fill instructionScripts 0 to 61, and sections 74 to 93 fill boardData 0
                // to 19. These match the array sizes set where instructionScripts and boardData are declared.
                if (section < 74) {
                    int size = sectionEnds[section] - sectionEnds[section - 1];
                    GameScreen.instructionScripts[section - 12] = new byte[size];
                    dataInputStream.read(GameScreen.instructionScripts[section - 12]);
                    continue;
                }
                if (section < 94) {
                    int size = sectionEnds[section] - sectionEnds[section - 1];
                    boardData[section - 74] = new byte[size];
                    dataInputStream.read(boardData[section - 74]);
                    continue;
                }
                // From section 94 on, there is one section per skinCount entry, and each appends 20
                // shorts to skinTable through the running index frameIndex.
                if (section < 94 + skinCount) {
                    for (int i = 0; i < 20; ++i) {
                        skinTable[frameIndex++] = dataInputStream.readShort();
                    }
                    continue;
                }
                // The colour sections follow the skin tables, and section 105 fills skin 0.
                if (section < 105 + skinCount) {
                    int skin = section - 105;
                    GameScreen.skinColorCounts[skin] = dataInputStream.readShort();
                    skinColors[skin] = new short[GameScreen.skinColorCounts[skin] * 3];
                    for (int i = 0; i < GameScreen.skinColorCounts[skin]; ++i) {
                        GameScreen.skinColors[skin][i * 3 + 0] = dataInputStream.readShort();
                        GameScreen.skinColors[skin][i * 3 + 1] = dataInputStream.readShort();
                        GameScreen.skinColors[skin][i * 3 + 2] = dataInputStream.readShort();
                    }
                    continue;
                }
            }
        }
        catch (Exception exception) {
            Profiler.logException(exception);
        }
        finally {
            try { dataInputStream.close(); } catch (Exception exception) {}
        }
    }

    /**
     * Reads anim.bin: a sheet count, then each SpriteSheet loads its own record from the same
     * stream, so sheets must be read in file order.
     */
    private static void loadAnimations() {
        int sheet;
        try {
            DataInputStream dataInputStream = new DataInputStream(GameScreen.class.getResourceAsStream("/anim.bin"));
            animationCount = dataInputStream.readShort();
            sprites = new SpriteSheet[animationCount];
            for (sheet = 0; sheet < animationCount; ++sheet) {
                sprites[sheet] = new SpriteSheet();
                sprites[sheet].load(dataInputStream);
            }
            dataInputStream.close();
            return;
        }
        catch (Exception exception) {
            Profiler.logException(exception);
            return;
        }
    }

    /**
     * Level-set complete screen. First it congratulates; then it offers the next set (confirm) or
     * returns to the level page, and after the last set any key returns to the main menu.
     */
    private static void updateSetComplete() {
        int lastSet;
        GameScreen.drawHeaderFooter(100, 0);
        if (animTick <= 30) {
            GameScreen.drawMessageBox(1, 1, new StringBuffer().append(strings[25]).append("^").append(strings[148]).append(" ").append(strings[150]).append(" ").append(strings[39 + levelIndex]).append("!").toString(), 0, 0);
        } else {
            lastSet = 0;
            String message = null;
            switch (levelIndex) {
                case 0: {
                    message = new StringBuffer().append(strings[151]).append(strings[150]).append(" ").append(strings[40]).append("?").toString();
                    break;
                }
                case 1: {
                    message = strings[152];
                    break;
                }
                case 2: {
                    message = strings[153];
                    lastSet = 1;
                    break;
                }
            }
            GameScreen.drawMessageBox(0, 1, message, 0, 0);
            if (lastSet == 0) {
                GameScreen.drawSoftkeys(7, 6, 124);
                if (GameScreen.isKeyPressed(65568)) {
                    // The next set becomes the stored current set at byte 13 and opens at its
                    // furthest unlocked node, at most node 11.
                    ++levelIndex;
                    GameScreen.loadScoreTable(levelIndex);
                    GameScreen.setByte(13, levelIndex);
                    GameScreen.resetGame();
                    GameScreen.cursorIndex = 0;
                    mapNode = lastUnlockedNode < 12 ? lastUnlockedNode : 11;
                    currentMode = 0;
                    menuSelections[1] = levelIndex;
                    // From instructionsDeclined 2 up, the next mode is 21 and skipInstructions is set.
                    if (instructionsDeclined >= 2) {
                        nextState = 21;
                        skipInstructions = true;
                    } else {
                        nextState = 25;
                    }
                    GameScreen.setState(18);
                    return;
                }
                if (GameScreen.isKeyPressed(262144)) {
                    menuPage = 1;
                    GameScreen.setState(18);
                }
                return;
            } else if (GameScreen.isAnyKeyPressed()) {
                menuPage = 0;
                GameScreen.menuSelections[menuPage] = 0;
                GameScreen.setState(18);
            }
        }
        // Decrementing animTick while no key is pressed holds the counter: the congratulation
        // stays at 30 until a key, and the question after it stays at 31 while it waits.
        if (animTick >= 30) {
            sprites[55].selectImage(0);
            GameScreen.drawText(14, 0, 201, 0);
            if (!GameScreen.isAnyKeyPressed()) {
                --animTick;
            }
        }
    }

    /**
     * Shown after the last mode 5 opponent. After 30 frames any key returns to page 2 with row 2
     * selected.
     */
    private static void showOpponentsBeaten() {
        GameScreen.drawHeaderFooter(100, 0);
        GameScreen.drawMessageBox(1, 1, strings[149], 0, -1);
        if (animTick >= 30) {
            sprites[55].selectImage(0);
            GameScreen.drawText(14, 0, 201, 0);
            if (GameScreen.isAnyKeyPressed()) {
                menuPage = 2;
                menuSelections[menuPage] = 2;
                GameScreen.setState(18);
            }
        }
    }

    /**
     * Asks whether to see instructions before the map. The answer updates the declined count, and
     * the map (state 21) follows either way.
     */
    private static void updateInstructionsPrompt() {
        sprites[48 + language].triggerCell(16, 0, 88, 109, false);
        sprites[48 + language].triggerCell(14, 0, 29, 47, false);
        sprites[55].selectImage(0);
        GameScreen.drawString(new StringBuffer().append(strings[3]).append(" (").append(strings[39 + levelIndex]).append(")").toString(), 0, titleY, 0);
        sprites[53].advanceCell(0 + avatarIndex * 2, 1, 12, 197, true);
        GameScreen.drawString(playerName, 0, 213, 0);
        sprites[55].selectImage(1);
        // When the prompt closes with confirm, instructionsDeclined resets to 0 and skipInstructions stays
        // off. Otherwise instructionsDeclined rises by one and skipInstructions is set. Either way the
        // value is saved to byte 12.
        if (!GameScreen.showPrompt(2)) {
            if (confirmPressed) {
                instructionsDeclined = 0;
            } else {
                ++instructionsDeclined;
            }
            GameScreen.setByte(12, instructionsDeclined);
            skipInstructions = !confirmPressed;
            GameScreen.setState(21);
        }
    }

    private static void updateStageLoading() {
        // loadingPhase goes up once per call. A negative loadingPhase delays the sequence: -3 gives three idle
        // calls before selectNextSkin runs at phase 1. Phases 2 to 9 draw the bar, phase 10 sets up
        // play and changes state, and later phases do nothing.
        ++loadingPhase;
        if (loadingPhase < 1) {
            return;
        }
        if (loadingPhase == 1) {
            GameScreen.selectNextSkin();
            return;
        }
        if (loadingPhase <= 9) {
            int secondLine = -1;
            String text = null;
            GameScreen.loadStageResources(skinIndex);
            // With currentMode 5, a non-zero cursorIndex and a negative mapNode, no text is
            // chosen and string stays null.
            if (cursorIndex != 0 && (currentMode != 5 || mapNode < 0) && currentMode != 0) {
                if (currentMode != 5) {
                    text = strings[100];
                }
            } else {
                text = strings[99];
            }
            // loadingTextId is 68 plus the skin picked in updateSkinSelect. Slots 0 and 4
            // choose string 146, and slot 1 chooses 147.
            if (loadingTextId == 68 || loadingTextId == 72) {
                secondLine = 146;
            } else if (loadingTextId == 69) {
                secondLine = 147;
            }
            GameScreen.drawMessageBox(loadingPhase - 1, 7, text, loadingTextId, secondLine);
            return;
        }
        if (loadingPhase <= 10) {
            // The first load after resetGame builds the board; later loads only advance to the
            // next round.
            if (attemptCount > 1) {
                attemptCount = 1;
                GameScreen.initBoard();
            } else {
                GameScreen.startNextRound();
            }
            // Cleared after use. updateSkinSelect sets it again on the next pick.
            loadingTextId = -1;
            // Mode 0 always gets the briefing (22). Mode 6 gets it for row 0 unless instructions
            // are off. Mode 5 at opponent 0 gets it from the menu (mapNode -1) unless instructions
            // are off, or from the map unless skipInstructions is set. Everything else goes to the
            // round start (11).
            if (currentMode != 0 && (currentMode != 6 || chosenItem != 0 || instructionsDeclined >= 2) && (currentMode != 5 || cursorIndex != 0 || (mapNode < 0 || skipInstructions) && (mapNode != -1 || instructionsDeclined >= 2))) {
                GameScreen.setState(11);
            } else {
                GameScreen.startBeatClock(120, clockMillis);
                GameScreen.setState(22);
            }
            instructionPage = 0;
        }
    }

    /**
     * After a mode 1 run that unlocked skins, shows a scrolling list of the new slots. Confirm
     * continues to the records table when a new top-ten entry exists, otherwise to the menu.
     */
    private static void showNewSkins() {
        int rowOffset;
        sprites[48 + language].triggerCell(16, 0, 88, 109, false);
        sprites[55].selectImage(0);
        GameScreen.drawHeaderFooter(100, 0);
        GameScreen.drawSoftkeys(-1, 13, 203);
        GameScreen.drawText(142, 0, 19, 0);
        // The cursor stays between skinsUnlockedBeforeRun + 1 and skinsUnlockedAfterRun - 2. Each arrow shows only
        // while a move in that direction is possible.
        if (cursorIndex < skinsUnlockedAfterRun - 2) {
            sprites[48 + language].advanceCell(8, 1, 88, 48, true);
        }
        if (cursorIndex > skinsUnlockedBeforeRun + 1) {
            sprites[48 + language].advanceCell(9, 1, 88, 170, true);
        }
        graphics.setClip(0, 50, 176, 118);
        for (rowOffset = -2; rowOffset <= 2; ++rowOffset) {
            // Rows outside skinsUnlockedBeforeRun to skinsUnlockedAfterRun - 1 are not drawn.
            if (cursorIndex + rowOffset < skinsUnlockedBeforeRun || cursorIndex + rowOffset >= skinsUnlockedAfterRun) continue;
            // Rows sit 40 pixels apart, shifted up 22 from drawSlot's base.
            GameScreen.drawSlot(cursorIndex + rowOffset, listSlideOffset - 40 * rowOffset - 22);
        }
        // While listSlideOffset is off zero, the list slides 10 pixels per frame toward rest and input
        // is ignored. An offset of 40 settles in four frames.
        if (listSlideOffset > 0) {
            listSlideOffset -= 10;
            return;
        }
        if (listSlideOffset < 0) {
            listSlideOffset += 10;
            return;
        }
        if (GameScreen.isKeyHeld(33024)) {
            if (cursorIndex > skinsUnlockedBeforeRun + 1) {
                --cursorIndex;
                listSlideOffset = 40;
            }
        } else if (GameScreen.isKeyHeld(16388)) {
            if (cursorIndex < skinsUnlockedAfterRun - 2) {
                ++cursorIndex;
                listSlideOffset = -40;
            }
        } else if (GameScreen.isKeyPressed(65568)) {
            if (newHighScoreRank >= 0) {
                GameScreen.setState(12);
            } else {
                GameScreen.setState(2);
            }
        }
    }

    /**
     * Skin list for mode 3: up to skinsUnlocked slots, five drawn around the cursor. Confirm loads
     * the slot's best score and starts a game through state 3.
     */
    private static void updateSkinSelect() {
        if (listSlideOffset > 0) {
            listSlideOffset -= 10;
        } else if (listSlideOffset < 0) {
            listSlideOffset += 10;
        } else {
            if (GameScreen.isKeyPressed(65568)) {
                skipSoftkeys = true;
                skinIndex = cursorIndex;
                modeBestScore = GameScreen.getInt(84 + skinIndex * 4);
                currentMode = 3;
                levelIndex = 1;
                GameScreen.loadScoreTable(levelIndex);
                GameScreen.setState(3);
                // Mode 3 keeps this skin in selectNextSkin, which sets no text for it, so the
                // loading box text is set here.
                loadingTextId = 68 + skinIndex;
            } else if (GameScreen.isKeyPressed(262144)) {
                GameScreen.setState(2);
            } else if (GameScreen.isKeyHeld(33024)) {
                if (cursorIndex > 0) {
                    --cursorIndex;
                    listSlideOffset = 40;
                }
            } else if (GameScreen.isKeyHeld(16388) && cursorIndex < skinsUnlocked - 1 && cursorIndex < 8) {
                ++cursorIndex;
                listSlideOffset = -40;
            }
            // A true result sets skinsUnlocked to 9, making all nine slots reachable.
            if (GameScreen.checkKeySequence()) {
                skinsUnlocked = 9;
            }
        }
        sprites[48 + language].triggerCell(16, 0, 88, 109, false);
        sprites[48 + language].triggerCell(0, 0, 29, 47, false);
        sprites[55].selectImage(0);
        GameScreen.drawString(strings[45], 45, titleY, 0);
        // Arrows show only while the list can scroll further in that direction.
        if (cursorIndex < skinsUnlocked - 2) {
            sprites[48 + language].advanceCell(8, 1, 88, 70, true);
        }
        if (cursorIndex > 1) {
            sprites[48 + language].advanceCell(9, 1, 88, 192, true);
        }
        graphics.setClip(0, 72, 176, 118);
        for (int i = -2; i <= 2; ++i) {
            if (cursorIndex + i >= skinsUnlocked) continue;
            GameScreen.drawSlot(cursorIndex + i, listSlideOffset - 40 * i);
        }
        graphics.setClip(0, 0, 176, 220);
        sprites[55].selectImage(1);
        GameScreen.drawSoftkeys(12, 10, 203);
    }

    /**
     * Draws the slot at offsetY from y 121. A slot outside 0 to 8 draws nothing. Only offset 0 gets
     * the blinking frame, whose colours swap every 3 ticks.
     */
    private static void drawSlot(int slot, int offsetY) {
        int outerColor;
        if (slot >= 9 || slot < 0) return;
        if (offsetY == 0) {
            int innerColor;
            // blinking frame around the selected slot
            if (animTick % 6 < 3) {
                innerColor = 4718079;
                outerColor = 51927;
            } else {
                innerColor = 16494429;
                outerColor = 15366656;
            }
            graphics.setColor(outerColor);
            graphics.drawRect(27, 121 + offsetY - 2, 121, 23);
            graphics.setColor(innerColor);
            graphics.drawRect(28, 121 + offsetY - 1, 119, 21);
        } else {
            graphics.setColor(3355443);
            graphics.drawRect(27, 121 + offsetY - 2, 121, 23);
            graphics.setColor(4473924);
            graphics.drawRect(28, 121 + offsetY - 1, 119, 21);
        }
        sprites[48 + language].triggerCell(36 + slot, 0, 29, 121 + offsetY, false);
    }

    /**
     * Campaign map of 12 nodes, five drawn 50 pixels apart around mapNode. It plays the unlock
     * animation when a node was just earned, otherwise moves the cursor within the unlocked nodes
     * and starts the chosen one.
     */
    private static void updateCampaignMap() {
        GameScreen.updateTimer(roundPaused);
        if (listSlideOffset > 0) {
            listSlideOffset -= 10;
        } else if (listSlideOffset < 0) {
            listSlideOffset += 10;
        } else if (unlockingNode) {
            if (animTick < 10 && lastUnlockedNode > mapNode) {
                unlockingNode = false;
            } else if (animTick == 30) {
                unlockingNode = false;
                lastUnlockedNode = mapNode;
            } else if (animTick == 10) {
                mapNode += 1;
                if (mapNode < 12) {
                    listSlideOffset = -50;
                }
            }
        } else {
            if (GameScreen.isKeyPressed(65568)) {
                skipSoftkeys = true;
                // Nodes come in groups of three, and the third is a special node. Regular nodes
                // are numbered without the specials, so mapNode 4 maps to entry 1 * 2 + 1 = 3
                // and mapNode 5 maps to special node 1. drawNode and countProgress use the
                // same mapping.
                if (mapNode % 3 == 2) {
                    GameScreen.resetGame();
                    cursorIndex = mapNode / 3;
                    currentMode = 5;
                } else {
                    cursorIndex = mapNode / 3 * 2 + mapNode % 3;
                    skinIndex = cursorIndex - 1;
                    roundIndex = GameScreen.findNodeIndex(cursorIndex) - 1;
                    currentScore = 0;
                }
                GameScreen.closePlayer();
                subStage = -1;
                GameScreen.setState(7);
                // Save byte 14 plus levelIndex keeps the last cursor node for each level. Byte 17
                // plus levelIndex keeps the furthest unlocked node, which countProgress reads.
                GameScreen.setByte(14 + levelIndex, mapNode);
                modeBestScore = GameScreen.getInt(238 + cursorIndex * 4);
            } else if (!unlockingNode && GameScreen.isKeyPressed(262144)) {
                GameScreen.setState(2);
                GameScreen.setByte(14 + levelIndex, mapNode);
            } else if (GameScreen.isKeyHeld(33024)) {
                if (mapNode > 0) {
                    --mapNode;
                    listSlideOffset = 50;
                }
            } else if (GameScreen.isKeyHeld(16388) && mapNode < lastUnlockedNode && mapNode < 11) {
                ++mapNode;
                listSlideOffset = -50;
            }
            // Completing the key sequence unlocks every node of the current set and stores it.
            if (GameScreen.checkKeySequence()) {
                lastUnlockedNode = 11;
                GameScreen.setByte(17 + levelIndex, lastUnlockedNode);
            }
        }
        sprites[48 + language].triggerCell(16, 0, 88, 109, false);
        sprites[55].selectImage(0);
        GameScreen.drawString(new StringBuffer().append(strings[42]).append(" (").append(strings[39 + levelIndex]).append(")").toString(), 0, mapTitleY, 0);
        sprites[55].selectImage(1);
        graphics.setClip(0, 45, 176, 150);
        for (int i = -2; i <= 2; ++i) {
            GameScreen.drawNode(mapNode + i, listSlideOffset - 50 * i);
        }
        if (unlockingNode && animTick >= 20) {
            for (int i = -1; i <= 1; ++i) {
                sprites[46].triggerCell(18, animTick - 20, 83 + i * 40, 114, false);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        if (!unlockingNode && screenState != 7) {
            GameScreen.drawSoftkeys(unlockingNode ? -1 : 12, 10, 203);
        }
    }

    /**
     * Draws one map node at offsetY: a frame, blinking for the centre node, then a grey locked box
     * or the node's picture, then its label. Regular nodes also show one rank icon per level from
     * the save, 13 pixels apart and right-aligned at x 137.
     */
    private static void drawNode(int node, int offsetY) {
        int n3;
        if (node >= 12 || node < 0) return;
        int regularNode = node / 3 * 2 + node % 3;
        if (offsetY == 0) {
            int innerColor;
            if (animTick % 6 < 3) {
                innerColor = 4718079;
                n3 = 51927;
            } else {
                innerColor = 16494429;
                n3 = 15366656;
            }
            graphics.setColor(n3);
            graphics.drawRect(27, 106 + offsetY - 2, 121, 23);
            graphics.setColor(innerColor);
            graphics.drawRect(28, 106 + offsetY - 1, 119, 21);
        } else {
            graphics.setColor(3355443);
            graphics.drawRect(27, 106 + offsetY - 2, 121, 23);
            graphics.setColor(4473924);
            graphics.drawRect(28, 106 + offsetY - 1, 119, 21);
        }
        // Nodes beyond lastUnlockedNode are drawn grey and locked.
        if (node > lastUnlockedNode) {
            graphics.setColor(6710886);
            graphics.fillRect(29, 106 + offsetY, 118, 20);
            sprites[48 + language].triggerCell(17, 0, 29, 106 + offsetY, false);
        } else {
            if (node % 3 == 2) {
                n3 = 45 + node / 3;
                sprites[48 + language].triggerCell(n3, 0, 29, 106 + offsetY, false);
                // Special nodes show the opponent's avatar, whose number activeTable stores at 34
                // + group * 7.
                sprites[53].advanceCell(activeTable[34 + node / 3 * 7] * 2 + (offsetY == 0 ? 0 : 1), 1, 121, 116 + offsetY, true);
            } else {
                n3 = 36 + regularNode;
                sprites[48 + language].triggerCell(n3, 0, 29, 106 + offsetY, false);
            }
        }
        if (node % 3 == 2) {
            n3 = 32 + node / 3;
            sprites[48 + language].triggerCell(n3, 0, 27, nodeLabelY + offsetY, false);
        } else {
            n3 = 24 + regularNode;
            sprites[48 + language].triggerCell(n3, 0, 27, nodeLabelY + offsetY, false);
            n3 = animTick % 20;
            byte rank = 0;
            int entry = GameScreen.findNodeIndex(regularNode);
            int entryCount = GameScreen.findNodeIndex(regularNode + 1) - entry;
            int remaining = entryCount - 1;
            // Walks the node's levels until the one whose stage parameter 2 closes the group.
            while (remaining >= 0) {
                rank = GameScreen.getByte(20 + (levelIndex * 20 + entry));
                sprites[48 + language].triggerCell(19 + rank, n3, 137 - remaining * 13, 130 + offsetY, true);
                if (stageStats[entry * 19 + 2] == 1) break;
                ++entry;
                --remaining;
            }
        }
    }

    // index of the first entry after the regularNode-th entry that closes a group
    private static int findNodeIndex(int regularNode) {
        int entry = 0;
        int groupsPassed = 0;
        // Each stageStats record is 19 shorts, and a field 2 equal to 1 marks the entry that closes a
        // group. With closers at entries 1 and 4, 1 returns 2 and 2 returns 5, so that
        // group holds 3 entries. 0 returns 0. regularNode must not exceed the number of closers, or the
        // walk runs past the array.
        while (groupsPassed != regularNode) {
            if (stageStats[entry * 19 + 2] == 1) {
                ++groupsPassed;
            }
            ++entry;
        }
        return entry;
    }

    /**
     * From the start of the level set's furthest unlocked node, this counts the entries whose save byte
     * is above zero, stopping at the first zero. It then adds one for each special node before
     * that point. A saved value of 12 returns 24 directly. A saved 4, for example, starts at
     * regular node 3 and adds 1.
     */
    private static int countProgress(int levelSet) {
        int remaining;
        int entryCount;
        int regularNode;
        byte unlockedNode = GameScreen.getByte(17 + levelSet);
        if (unlockedNode == 12) {
            return 24;
        }
        int progress = GameScreen.findNodeIndex(regularNode = unlockedNode / 3 * 2 + unlockedNode % 3);
        if (unlockedNode % 3 != 2) {
            entryCount = GameScreen.findNodeIndex(regularNode + 1) - progress;
            remaining = entryCount - 1;
            while (remaining >= 0 && GameScreen.getByte(20 + levelSet * 20 + progress) > 0) {
                ++progress;
                --remaining;
            }
        }
        progress += unlockedNode / 3;
        return progress;
    }

    /**
     * Draws a yes/no box for textId and reports whether it is still open: true while neither key
     * has been pressed, false once confirm or 262144 closes it, with confirmPressed holding the
     * answer. Text 115 is answered yes at once without drawing.
     */
    private static boolean showPrompt(int textId) {
        if (textId == 115) {
            confirmPressed = true;
            return false;
        }
        sprites[55].selectImage(1);
        GameScreen.drawMessageBox(0, 1, strings[textId], 0, -1);
        GameScreen.drawSoftkeys(7, 6, 124);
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
     * Draws three bands, each smaller, centred in the 220-pixel screen: black of the given height, white
     * of height - 4, grey of height - 6. With a height of 142 they start at y 39, 41 and 42, leaving a 2-pixel
     * black edge and a 1-pixel white edge. Odd differences round down.
     */
    public static final void drawBanner(int height) {
        int screenHeight = 220;
        graphics.setClip(0, 0, 176, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, (screenHeight - height) / 2 + 0, 176, height);
        graphics.setColor(16777215);
        graphics.fillRect(0, (screenHeight - (height -= 4)) / 2 + 0, 176, height);
        height -= 2;
        graphics.setColor(12632256);
        graphics.fillRect(0, (screenHeight - height) / 2 + 0, 176, height);
    }

    /**
     * Results table of a finished level: goal count, time, best run times cell points, the rest of
     * the score, time rank with its bonus, and the total at y 153.
     */
    private static void drawStageResults() {
        sprites[55].selectImage(0);
        GameScreen.drawHeaderFooter(-20, 0);
        GameScreen.drawStageNumber(18);
        GameScreen.drawBanner(142);
        graphics.setColor(7039339);
        graphics.fillRect(10, 55, 156, 14);
        graphics.fillRect(10, 115, 156, 14);
        graphics.fillRect(10, 148, 156, 14);
        graphics.setColor(0);
        graphics.drawRect(10, 55, 156, 93);
        graphics.drawRect(10, 69, 156, 93);
        graphics.drawRect(10, 115, 156, 14);
        GameScreen.drawText(15, 0, 60, 0);
        GameScreen.drawText(138, 0, 120, 0);
        GameScreen.drawText(22, 40, 153, 0);
        sprites[55].selectImage(1);
        GameScreen.drawText(16, 40, 75, 0);
        GameScreen.drawText(17, 40, 85, 0);
        GameScreen.drawText(21, 40, 95, 0);
        GameScreen.drawText(18, 40, 105, 0);
        sprites[48 + language].advanceCell(19 + levelTimeScore, 1, 40, 131, true);
        GameScreen.drawNumber(goalProgress, 136, 75, true, 27);
        GameScreen.drawTime((int)((playTime - stageStartTime) / 1000L), 136, 85, 27);
        // The returned value becomes the x for the sign sprite and for bestRun, placing both left
        // of cellPoints.
        int x = GameScreen.drawNumber(cellPoints, 136, 95, false, 7);
        x -= 2;
        sprites[22 + language].triggerCell(5, 0, x, 95, false);
        x -= 8;
        GameScreen.drawNumber(bestRun, x, 95, true, 27);
        // This row is the total minus timeBonus and the bestRun-times-cellPoints row, so the three
        // rows add up to the total at y 153. With currentScore 500, roundStartScore 50, timeBonus 100, bestRun
        // 3 and cellPoints 20, it shows 290, and 290 + 60 + 100 = 450.
        GameScreen.drawNumber(currentScore - roundStartScore - timeBonus - bestRun * cellPoints, 136, 105, true, 27);
        GameScreen.drawNumber(timeBonus, 136, 135, true, 27);
        GameScreen.drawNumber(currentScore - roundStartScore, 136, 153, true, 27);
        sprites[55].selectImage(0);
    }

    /**
     * Play state: the board update and the scene draw run every frame.
     */
    public static final void updatePlay() {
        updateTimer(roundPaused);
        // trackStarted makes this start-up run once per beat tick, until the score screen clears it
        // again.
        if (!trackStarted && beatTick) {
            if (!roundPaused) {
                playMusic();
            }
            GameScreen.resetFrameTime = true;
            GameScreen.restartBeat();
            trackStarted = true;
            beatHits = 0;
            skinPhase = 0;
            colorSet = 0;
        }
        updateBoard();
        drawScene();
    }

    /**
     * Round start (state 11). Frame 1 resets the play clock, except in modes 1 and 2 whose time
     * runs across rounds, and restarts animations. Modes 4 and up play an intro animation, mode 5
     * with both names, and play (state 4) follows when it ends.
     */
    private static void updateRoundStart() {
        if (GameScreen.animTick == 1) {
            if (currentMode != 1
                    && currentMode != 2) {
                playTime = 0L;
                stageStartTime = 0L;
            }
            restartClock();
            startBeatClock(144, clockMillis);
            sprites[54].clearCellTimers();
            sprites[53].clearCellTimers();
            if (currentMode == 4) {
                sprites[21].clearCellTimers();
            } else {
                sprites[11 + skinIndex].clearCellTimers();
            }
        }
        updateTimer(false);
        int ticks = elapsedTicks;
        elapsedTicks = 0;
        boolean introRunning = false;
        if (currentMode >= 4) {
            drawScene();
            sprites[54].advanceCell(0, ticks, 88, 109, false);
            if (currentMode == 5) {
                sprites[54].advanceCell(2, ticks, 88, 109, true);

                graphics.setColor(15728640);
                graphics.fillRect(28, 147, 40, 20);
                graphics.setColor(29424);
                graphics.fillRect(108, 147, 40, 20);

                graphics.setColor(0);
                graphics.drawRect(28, 147, 40, 20);
                graphics.drawRect(108, 147, 40, 20);

                drawString(playerName, 0, 155, -39);
                drawText(106, 0, 155, 41);
            }
            // introRunning is false once the closing animation is over, and in modes below 4 it never becomes
            // true, so those modes move to state 4 at once.
            introRunning = sprites[54].advanceCell(1, ticks, 88, 109, false);
        }
        if (!introRunning) {
            trackStarted = false;
            // The first start after a fresh board resumes the round; later starts rebase the clock
            // instead.
            if (attemptCount > 0) {
                attemptCount = 0;
                resumeGame();
            } else if (currentMode != 1
                    && currentMode != 2) {
                baseMillis = clockMillis;
                playTime = 0L;
                stageStartTime = 0L;
            }
            setupRoundView();
            setState(4);
        }
        // The 262144 mask pauses and opens the pause page from here too.
        if (isKeyPressed(262144)) {
            pauseGame();
            savedMenuPage = menuPage;
            menuPage = 3;
            menuSelections[menuPage] = 0;
            savedScreen = screenState;
            setState(5);
        }
    }

    /**
     * Briefing (state 22) before a round. Mode 0 shows up to three instruction pages, each with a
     * demonstration script, then the goal and time ranks; confirm on the last page starts the
     * round, and 262144 steps back a page or leaves.
     */
    private static void updateBriefing() {
        updateTimer(false);
        int menuIdx;
        switch (currentMode) {
        default -> menuIdx = roundIndex;
        case 5 -> menuIdx = 20;
        case 6 -> {
            menuIdx = 21;
            if (attemptCount > 0) {
                attemptCount = 0;
                resumeGame();
            }
        }

        }
        if (skipInstructions
                && (currentMode == 0 || currentMode == 5
                        && mapNode >= 0)) {
            if (attemptCount > 0) {
                attemptCount = 0;
                resumeGame();
            }
            // instructionTextIds holds three entries per menu index (66 = 22 * 3). A negative entry ends
            // that menu's pages, and this loop moves past every page that has one.
            while (instructionTextIds[(menuIdx * 3) + instructionPage] >= 0
                    && instructionPage < 3) {
                instructionPage++;
            }
        }
        // true when no further menu entry follows the current one
        boolean lastPage = instructionPage == 3
                || instructionTextIds[(menuIdx * 3) + instructionPage] < 0;

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(6908265);
        // The upper band is 37 pixels high on the last page and 48 on instruction pages, and the
        // lower band starts right under it.
        graphics.fillRect(0, 39, 176, lastPage ? 37 : 48);
        graphics.setColor(11579568);
        graphics.fillRect(0, lastPage ? 76 : 87, 176, lastPage ? 102 : 91);
        if (currentMode == 0 && lastPage) {
            sprites[55].selectImage(1);

            drawText(138, 0, 88, 0);
            sprites[55].selectImage(0);
            sprites[56 + language].triggerCell(24, 0, 88, 109, false);
            drawString(strings[139], 0, 64, 0);
            int goal = getStageParam(3);
            // The count is moved right by 4 pixels per extra digit width. With goalCountX 88 this
            // gives x 104 up to 99, 108 below 200, and 112 from there on.
            int x = goalCountX + 16 + 8 + 0;
            if (goal <= 99) {
                x = goalCountX + 16;
            } else if (goal < 200) {
                x = goalCountX + 16 + 4 + 0;
            }
            drawNumberSpaced(goal, x, 59, 16, 14,
                    sprites[56 + language]);

            // Four rows: three time thresholds (stage parameters 16 to 18) with their rank icons,
            // then a row with a label for slower times.
            for (int j = 0; j < 4; j++) {
                sprites[48 + language].advanceCell(23 - j, 1, 50,
                        98 + j * 20, true);
                if (j == 3) {
                    sprites[22 + language].triggerCell(37, 0, 110, 103 + j * 20, false);
                } else {
                    drawTime(getStageParam(16 + j), 110, 103 + j * 20, 7);
                }
            }
        } else {
            graphics.translate(0, 0);
            runScript();
            graphics.translate(0, 0);
            SpriteSheet.resetClip();
            if (currentMode == 6
                    && (runningScript[45] & 0xF0) >> 4 == 1) {
                drawMessageBox(0, 1, strings[27], -1, -1);
            }
        }

        drawHeaderFooter(100, 0);

        graphics.setColor(16777215);
        graphics.drawRect(0, 40, 175, 137);
        graphics.drawLine(0, lastPage ? 76 : 87, 176, lastPage ? 76 : 87);
        if (currentMode == 5) {
            drawSplitBar();
        }
        if (!lastPage) {
            sprites[55].selectImage(0);
            drawText(instructionTextIds[menuIdx * 3 + instructionPage], 0, 49, 0);
            sprites[56 + language].triggerCell(10, 0, 88, 18, false);
        } else {
            drawStageNumber(18);
        }
        if (currentMode == 0 && roundIndex == 0 && instructionPage == 2) {
            drawProgressBar();
        }
        if (currentMode == 5) {
            graphics.setClip(0, 8, 176, 204);
            SpriteSheet.setClipRect(0, 87, 176, 200);
            sprites[32 + language].triggerCell(3, 0, 8 + splitColumn * 10,
                    105, false);
            SpriteSheet.resetClip();
            SpriteSheet.resetClip();
        }

        if (currentMode == 6 && (runningScript[45] & 0xF0) >> 4 == 1) {
            drawMessageBox(0, 1, strings[27], -1, -1);
        }

        sprites[55].selectImage(0);
        drawSoftkeys(12, !lastPage && currentMode == 0 ? 13 : 10, 214);

        // Confirm on the last page starts the round: restores the score from stage start, rebuilds
        // the stage, resets the split for mode 5 and the counters, then goes to state 11.
        if (isKeyPressed(65568)) {
            if (!lastPage && currentMode == 0) {
                instructionPage++;
                reloadScript = true;
                return;
            }
            restoreScore();
            setupStage();
            chooseColorMode();

            reloadScript = true;
            runningScript = null;
            if (currentMode == 5) {
                splitColumn = 8;
                // The board is split at column splitColumn, with the player taking columns 0..8 and
                // the computer taking columns 8..16.
                actorPlayer.setRange(0, splitColumn);
                actorComputer.setRange(splitColumn, 16);
            }
            avatarSlideX = 0;
            playerCleared = 0;
            opponentCleared = 0;
            if (!skipInstructions) {
                goalReached = false;
            }
            allClearLabelTimer = 0;
            singleColorLabelTimer = 0;
            if (currentMode == 6) {
                patternCleared = false;
            }
            setState(11);
            return;
        }
        if (isKeyPressed(262144) && instructionPage > 0 && !skipInstructions) {
            instructionPage--;
            reloadScript = true;
            return;
        }
        if (isKeyPressed(262144)) {
            reloadScript = true;
            endRound(false, null);
            patternCleared = false;
            menuPage = 0;
            nextState = 2;
            setState(18);
            patternCleared = false;
            return;
        }
    }

    /**
     * Plays a tutorial script on the real board. On reload it copies the script and resets the
     * board and counters, then walks the five-byte records and updates and draws the board. The
     * try block keeps an exception here from leaving updateFrame.
     */
    private static void runScript() {
        try {
            if (reloadScript) {
                int blobIndex;
                if (currentMode == 0) {
                    // instructionScripts has 62 entries. Mode 0 uses three per score row (roundIndex * 3 +
                    // instructionPage), mode 6 uses the last one (61), and the other modes use 60 +
                    // instructionPage.
                    blobIndex = (roundIndex * 3) + instructionPage;
                } else if (currentMode == 6) {
                    blobIndex = 61;
                    patternCleared = false;
                } else {
                    blobIndex = 60 + instructionPage;
                }
                runningScript = new byte[instructionScripts[blobIndex].length];
                System.arraycopy(instructionScripts[blobIndex], 0, runningScript, 0,
                        runningScript.length);
                for (int i = 0; i < 160; i++) {
                    boardCells[i].reset();
                }
                scriptPiece.setRange(0, 16);
                reloadScript = false;
                sweepEnabled = false;
                beatRunning = false;
                pieceInPlay = false;
                stageGoal = getStageParam(3);
                // The bar starts 10 below the goal, so the demonstration can reach it.
                goalProgress = getStageParam(3) - 10;
                barShown = goalProgress;
                barFilling = false;
                progressAtSweepStart = goalProgress;
                if (currentMode == 5) {
                    splitColumn = 8;
                }
                startBeat();
                sprites[56 + language].clearCellTimers();
                // All 36 item slots are set to -1, meaning free.
                for (int slot = 0; slot < 36; slot++) {
                    flyingItems[slot] = -1;
                }
                newestItemSlot = 3;
                itemArmPhase = 0;
                itemsCollected = 2;
                itemGaugeFrame = 1;

                chooseColorMode();

                sprites[47].clearCellTimers();
            }
            if (runningScript.length == 0) {
                return;
            }
            // the script is a list of five-byte records; the high nibble of the first byte is the record type
            int scriptLength = runningScript.length;
            int recordStart = 0;
            // Records run in order each frame. Byte 0's high nibble is the type and its low nibble
            // the shape, byte 3 packs column and row, and byte 4 holds a command nibble and a
            // countdown. Spent records are rewritten as type 1 with count 0 and are passed over.
            while (recordStart < scriptLength) {
                int recordType;
                recordType = (runningScript[recordStart] & 0xf0) >> 4;
                // A running wait stops this frame's walk. On the second page of level 0 the wait
                // counts only once the bar has caught up, and the last record's wait ending
                // restarts the whole script.
                if (recordType == 1 && runningScript[recordStart + 4] > 0) {
                    if (roundIndex == 0 && instructionPage == 2) {
                        if (!barFilling && barShown >= goalProgress) {
                            runningScript[recordStart + 4] -= elapsedTicks;
                        }
                    } else {
                        runningScript[recordStart + 4] -= elapsedTicks;
                    }
                    if (runningScript[recordStart + 4] < 0) {
                        runningScript[recordStart + 4] = 0;
                    }
                    if (recordStart == scriptLength - 5 && runningScript[recordStart + 4] == 0) {
                        reloadScript = true;
                    }
                    break;
                } else if (recordType != 0 && recordType < 3) {
                    // Type 2 starts the sweep once, shifted back by the high nibble of byte 3 in
                    // sixteenths of a period, and runs it for byte 4 ticks.
                    if (recordType == 2) {
                        if (!beatRunning) {
                            sweepEnabled = true;
                            resumeGame();
                            int arg = (runningScript[recordStart + 3] & 0xF0) >> 4;
                            startBeatClock(200, clockMillis);
                            beatStart -= beatPeriod * arg / 16L;
                            beatBase -= beatPeriod * arg / 16L;
                            goalProgress = progressAtSweepStart;
                        }
                        if ((runningScript[recordStart + 4] & 0xFF) <= elapsedTicks) {
                            runningScript[recordStart + 4] = 0;
                            sweepEnabled = false;
                            beatRunning = false;
                            runningScript[recordStart] = 16;
                            break;
                        }
                        runningScript[recordStart + 4] -= elapsedTicks;
                        break;
                    }
                } else {
                    // Types 0 and 3 and above build a piece from the record, with two block kinds
                    // per byte in bytes 1 and 2.
                    int shape = runningScript[recordStart] & 0xF;
                    int col = (runningScript[recordStart + 3] & 0xf0) >> 4;
                    int row = runningScript[recordStart + 3] & 0xF;
                    for (int part = 0; part < 4; part++) {
                        scriptPiece.blocks[part].flags = 0;
                        int indexOffset = part / 2 + 1;
                        if (part % 2 == 0) {
                            scriptPiece.blocks[part]
                                    .setKind((runningScript[recordStart + indexOffset] & 0xF0) >> 4);
                        } else {
                            scriptPiece.blocks[part]
                                    .setKind(runningScript[recordStart + indexOffset] & 0xF);
                        }
                        if (part == 4) {
                            scriptPiece.blocks[part].reset();
                        }
                    }
                    scriptPiece.setPosition(col, row);
                    if (shape <= 6) {
                        shapeBlocks(shape, scriptPiece.blocks, 0);
                    }
                    // Command 0xE or 0xD rotates the piece and 0xC drives a special piece (low
                    // nibble 15 moves it down a row per frame until row 7, then drops it). 0xF
                    // only draws the piece, and other commands show a hint for the countdown, then
                    // lock the piece unless the command is 0xB.
                    if ((runningScript[recordStart + 4] & 0xf0) == 224) {
                        scriptPiece.rotate(false);
                    } else if ((runningScript[recordStart + 4] & 0xf0) == 208) {
                        scriptPiece.rotate(true);
                    } else if ((runningScript[recordStart + 4] & 0xf0) == 192) {
                        scriptPiece.blocks[0].flags |= 0x8000;
                        scriptPiece.blocks[0].kind = 9;
                        if ((runningScript[recordStart + 4] & 15) == 15) {
                            if (scriptPiece.row >= 7) {
                                tryDropColumn(scriptPiece.column, scriptPiece.row, false);
                                runningScript[recordStart] = 16;
                                runningScript[recordStart + 4] = 0;
                            } else {
                                scriptPiece.tryMove(0, 1);
                                runningScript[recordStart + 3]++;
                            }
                        } else if ((runningScript[recordStart + 4] & 15) <= elapsedTicks) {
                            runningScript[recordStart] = 16;
                            runningScript[recordStart + 4] = 0;
                        } else {
                            runningScript[recordStart + 4] -= elapsedTicks;
                        }
                        scriptPiece.renderInField(sprites[47], 0);
                        break;
                    } else if ((runningScript[recordStart + 4] & 0xf0) == 240) {
                        scriptPiece.renderInField(sprites[47], 0);
                    } else {
                        if ((runningScript[recordStart + 4] & 15) > 0) {
                            if ((runningScript[recordStart + 4] & 15) <= elapsedTicks) {
                                runningScript[recordStart + 4] &= -16;
                            } else {
                                runningScript[recordStart + 4] -= elapsedTicks;
                            }
                            // Types 3 and up draw hint sprite 20 + type beside the piece. With
                            // rotation swapped, sprite 26 becomes 28 and a shape 7 piece is turned
                            // twice for drawing and back afterwards.
                            if (recordType >= 3) {
                                int sprite;
                                sprite = 23 + recordType - 3;
                                if (sprite == 26 && rotationSwapped) {
                                    if (shape == 7) {
                                        scriptPiece.rotate(false);
                                        scriptPiece.rotate(false);
                                    }
                                    sprite = 28;
                                }
                                sprites[46].advanceCell(sprite, 1,
                                        8 + col * 10,
                                        77 + row * 10, true);
                            }
                            scriptPiece.renderInField(sprites[47], 0);
                            if (recordType == 6 && shape == 7 && rotationSwapped) {
                                scriptPiece.rotate(false);
                                scriptPiece.rotate(false);
                            }
                            break;
                        }
                        if ((runningScript[recordStart + 4] & 0xf0) != 176) {
                            scriptPiece.lockPiece();
                            settlePending = true;
                        }
                        runningScript[recordStart] = 16;
                        runningScript[recordStart + 4] = 0;
                    }
                }
                recordStart += 5;
            }
            // Board updates pause while the pattern message is shown in mode 6.
            if (currentMode != 6 || (runningScript[45] & 0xF0) >> 4 != 1) {
                updateBoard();
            }
            drawHud(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the grey header and footer bars, which slide out of view as y nears 0. Mode 1 adds a
     * banner cell, and mode 2 the stage goal and number.
     */
    private static void drawHeaderFooter(int y, int mode) {
        // offset by which the bars slide out, shrinking to 0 as y leaves the range -20..20
        y = (y >= 0) ? ((y < 20) ? ((20 - y) * 50 / 20) : 0)
                : ((y > -20) ? ((20 + y) * 50 / 20) : 0);
        graphics.setColor(5592405);

        // For y 10 the offset is (20 - 10) * 50 / 20 = 25, so the header is drawn 25 pixels higher
        // and the footer 25 lower.
        graphics.fillRect(0, 0 - y, 176, 39);
        graphics.fillRect(0, 180 + y, 176, 48);

        graphics.setColor(0);
        graphics.fillRect(0, 39 - y, 176, 2);
        graphics.fillRect(0, 180 + y - 2, 176, 2);
        if (mode == 1) {
            sprites[56 + language].advanceCell(0, 1, 88, 109, false);
        } else if (mode == 2) {
            drawNumberSpaced(getStageParam(3), 58, 108, 16, 14,
                    sprites[56 + language]);
            sprites[56 + language].triggerCell(13, -1, 88, 109, false);
            if (language == 4) {
                // This language gets an extra cell left of the number, placed for a two- or
                // three-digit goal.
                sprites[56 + language].triggerCell(25, -1, 58 - ((getStageParam(3) >= 100) ? 3 : 2) * 16 - 2, 108, false);
            }
            drawStageNumber(0 - y);
        }
    }

    /**
     * Centre message box with a progress fill: the yellow part is 176 * progress / total wide, so
     * 3 of 7 gives 75 pixels. The text rows move up when a second line is given.
     */
    public static final void drawMessageBox(int progress, int total, String text, int firstLine, int secondLine) {
        sprites[55].selectImage(1);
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
        graphics.fillRect(0, 91, 176 * progress / total, 45);
        int y = (firstLine == -1) ? 109
                : (secondLine == -1) ? 102 : 100;
        drawString(text, 0, y, 0);
        int y2 = (text == null) ? 109
                : (secondLine == -1) ? 117 : 109;
        // Text 103 gets the opponent number cursorIndex + 1 appended.
        if (firstLine == 103) {
            drawString(strings[103] + " " + (cursorIndex + 1), 0, y2, 0);
        } else {
            drawText(firstLine, 0, y2, 0);
        }
        if (secondLine != -1) {
            drawText(secondLine, 0, 118, 0);
        }
    }

    /**
     * Loading phase 1: picks the skin for the next level and frees the old one's sheets.
     */
    public static final void selectNextSkin() {
        if (currentMode == 3 || currentMode == 4
                || currentMode == 6 || currentMode == 7) {
            // These modes keep their skin. After the first level, loading jumps to phase 10 on the
            // next call and nothing is reloaded.
            if (cursorIndex > 0) {
                loadingPhase = 9;
            }
        } else {
            // The old index is kept because clearSprites uses skinIndex to pick the sheets to free
            // and then sets it to -1.
            int index = skinIndex;
            clearSprites();
            if (currentMode == 2) {
                // Mode 2 draws again until the random skin differs from the previous one.
                do {
                    skinIndex = nextRandom(skinsUnlocked);
                } while (index == skinIndex);
                loadingTextId = 68 + skinIndex;
            } else if (currentMode == 5) {
                attemptCount = 2;
                skinIndex = activeTable[30 + cursorIndex * 7];
                if (mapNode >= 0) {
                    loadingTextId = 103;
                } else if (cursorIndex > 0) {
                    loadingTextId = 101;
                }
            } else {
                skinIndex = restartRun ? 0
                        : (index + 1) % stageSkinCount;
                loadingTextId = 68 + skinIndex;
                restartRun = false;
            }
        }

        // resetRound makes the new level count score and time from here.
        resetRound();
    }

    /**
     * Loads images of one sheet into the shared cache, reusing cached ones, and hands them to the
     * sheet: all of them for imageIndex -1, otherwise one. An image two sheets share is loaded
     * once.
     */
    private static void loadAnimFrames(int sheet, int imageIndex) {
        Image[] sheetImages = new Image[sprites[sheet].imageCount];
        for (int i = 0; i < sheetImages.length; i++) {
            if (imageIndex == -1 || imageIndex == i) {
                if (images[sprites[sheet].imageIds[i]] == null) {
                    images[sprites[sheet].imageIds[i]] = loadImage(
                            sprites[sheet].imageIds[i], false);
                }
                sheetImages[i] = images[sprites[sheet].imageIds[i]];
            }
        }
        // A single image is installed on its own only if the sheet already has an array; otherwise
        // the whole new array, with its other entries null, becomes the sheet's.
        if (imageIndex < 0 || sprites[sheet].images == null) {
            sprites[sheet].setImages(sheetImages);
        } else {
            sprites[sheet].setImage(imageIndex, sheetImages[imageIndex]);
        }
    }

    /**
     * Drops a sheet's images from the cache and from the sheet. Another sheet that was given the
     * same image keeps its own array entry.
     */
    private static void unloadAnimFrames(int sheet, int imageIndex) {
        for (int i = 0; i < sprites[sheet].imageCount; i++) {
            if (imageIndex == -1 || imageIndex == i) {
                if (images[sprites[sheet].imageIds[i]] != null) {
                    images[sprites[sheet].imageIds[i]] = null;
                }
            }
        }
        if (imageIndex < 0 || sprites[sheet].images == null) {
            sprites[sheet].setImages(null);
        } else {
            sprites[sheet].setImage(imageIndex, null);
        }
    }

    /**
     * Loads one part of a stage per call; loading phases 2 to 9 map to cases 1 to 8: menu images
     * dropped, background, skin animation, music, blocks, language digits, flash sheet and mode
     * overlays.
     */
    public static final void loadStageResources(int stage) {
        switch (loadingPhase - 1) {
        case 1:
            sprites[48 + language].setImage(1, null);
            sprites[48 + language].setImage(2, null);
            skinOffset = skinIndex * 20;
            break;
        case 2:
            if (plainBackground && currentMode != 6) {
                break;
            }
            loadAnimFrames(0 + stage, -1);
            break;
        case 3:
            loadAnimFrames((plainBackground && currentMode != 6) ? 19 : stage + 11, -1);
            break;
        case 4:
            colorSet = 0;
            skinMusicId = skinTable[skinOffset + 4];
            loadSound(skinMusicId);
            break;
        case 5:
            // Only the skin's block image and the sheet's last image are loaded, not the whole
            // block sheet.
            blockImageIndex = skinTable[skinOffset + 1];
            loadAnimFrames(47, blockImageIndex);
            sprites[47].selectImage(blockImageIndex);
            loadAnimFrames(47, sprites[47].imageCount - 1);
            break;
        case 6:
            loadAnimFrames(22 + language, -1);
            break;
        case 7:
            if (stage < 9) {
                loadAnimFrames(37 + stage, -1);
            }
            break;
        case 8:
            if (currentMode == 5) {
                loadAnimFrames(32 + language, -1);
            } else if (currentMode == 4) {
                loadAnimFrames(27 + language, -1);
            }
            if (currentMode >= 4) {
                loadAnimFrames(54, -1);
            }
            sprites[46].clearCellTimers();
            break;
        }
    }

    /**
     * Leaves the current level: modes 1 and 2 pause the round, and every mode except 0 advances
     * cursorIndex and reloads through state 7.
     */
    public static final void nextLevel() {
        if (currentMode == 1
                || currentMode == 2) {
            pauseGame();
        }
        loadingPhase = 0;
        closePlayer();
        if (currentMode != 0) {
            cursorIndex++;
            subStage = -1;
            setState(7);
        }
    }

    public static final void clearSprites() {
        if (skinIndex == -1) {
            return;
        }
        closePlayer();
        sprites[54].setImages(null);
        sprites[22 + language].setImages(null);
        sprites[27 + language].setImages(null);
        sprites[32 + language].setImages(null);
        sprites[47].setImages(null);

        // Only stages 0..8 have a sheet at 37 + stage, matching case 7 of loadStageResources.
        if (skinIndex < 9) {
            sprites[37 + skinIndex].setImages(null);
        }
        // This has to pick the same sheet as case 3 of loadStageResources, 19 for a boss outside
        // mode 6, or the loaded frames are never released.
        sprites[(plainBackground && currentMode != 6) ? 19 : 11 + skinIndex]
                .setImages(null);
        sprites[0 + skinIndex].setImages(null);
        skinIndex = -1;
    }

    private static Image loadImage(int index, boolean packedName) {
        try {
            // a packed name carries two characters of the file name in the id itself
            String path = packedName
                    ? new StringBuffer().append("/")
                            .append((char) ((index >> 8) & 0xFF))
                            .append((char) (index & 0xFF)).toString()
                    : ("/" + strings[156 + index]);
            return Image.createImage(path);
        } catch (Exception e) {
            Profiler.logException(e);
            return null;
        }
    }

  /**
   * Runs once per frame. menuAction is the hand-off with drawMenuScreen: 0 accepts input, and 1, -2
   * and 3 start an animation. drawMenuScreen adds one when the animation reaches its trigger point,
   * so 2 runs the chosen item, -1 goes up a step and 4 toggles rotationSwapped.
   */
  private static void updateMenuScreen()
  {
    if (menuAction == 0)
    {
      // Confirm only chooses the animation: 1 for the page-change animation, 2 for a four-frame
      // blink, 3 for a two-frame blink. The row's effect runs later, when drawMenuScreen moves
      // menuAction on to 2.
      if (isKeyPressed(65568))
      {
        menuAction = 1;

        animCounter = 0;

        int item = menuSelections[menuPage];

        switch (menuPage)
        {
        case 0:
          if (item == 0)
          {
            animPhase = 2;

            byte lastTier = getByte(13);

            lastUnlockedNode = getByte(17 + lastTier);

            // A save with nothing played yet uses the page-change animation, because this row then
            // leads to the level page.
            if (lastTier == 0 && lastUnlockedNode == 0 && getByte(20) == 0)
            {
              animPhase = 1;
            }
            restoreSavedScore = false;
          }
          else if (item == 1)
          {
            pendingFlag = 0;

            animPhase = 1;

            restoreSavedScore = false;
          }
          else if (item == 2)
          {
            animPhase = 1;
          }
          else if (item == 3)
          {
            animPhase = 1;
          }
          else if (item == 4)
          {
            animPhase = 2;
          }
          else if (item == 5) {
            animPhase = 2;
          }
          break;
        case 1:
          animPhase = 2;

          break;
        case 2:
          if (item == 0)
          {
            animPhase = 1;
          }
          else if (item == 2)
          {
            animPhase = 2;
          }
          else if (item == 1)
          {
            animPhase = 2;
          }
          else if (item == 3)
          {
            animPhase = 2;
          }
          else if (item == 4)
          {
            animPhase = 1;
          }
          else if (item == 5)
          {
            animPhase = 1;
          }
          else if (item == 6) {
            animPhase = 2;
          }
          break;
        case 3:
          if (item == 0)
          {
            animPhase = 2;
          }
          else if (item == 1)
          {
            animPhase = 3;
          }
          else if (item == 2)
          {
            animPhase = 3;
          }
          else if (item == 3)
          {
            animPhase = 1;
          }
          else if (item == 4)
          {
            animPhase = 3;

            reverseDirection = false;
          }
          else if (item == 5) {
            animPhase = 3;
          }
          break;
        case 4:
          animPhase = 2;

          break;
        case 5:
          animPhase = 2;

          break;
        case 6:
          animPhase = 2;

          break;
        case 7:
          if (item == 0)
          {
            animPhase = 2;

            menuAction = 1;

            menuSelections[menuPage] = 0;
          }
          else if (item == 1)
          {
            animPhase = 3;

            reverseDirection = false;
          }
          else if (item == 2)
          {
            animPhase = 3;

            reverseDirection = false;
          }
          else if (item == 3)
          {
            animPhase = 1;
          }
          else if (item == 7)
          {
            animPhase = 1;
          }
          else {
            animPhase = 3;
          }
          break;
        case 8:
          animPhase = 3;

          break;
        case 9:
          if (item == 0)
          {
            animPhase = 2;
          }
          else
          {
            animPhase = 2;
          }

        }

      }
      else if (isKeyPressed(262144))
      {
        // On the pause page 262144 runs row 0, resume. On page 0 it runs row 5, which exits at
        // once because showPrompt answers text 115 without asking. Other pages go up one step with
        // the page-change animation.
        if (menuPage == 3)
        {
          animPhase = 2;

          menuAction = 1;

          menuSelections[menuPage] = 0;
        }
        else if (menuPage != 0)
        {
          if (menuPage == 7)
          {
            menuSelections[menuPage] = 0;
          }

          menuAction = -2;

          animCounter = 0;

          animPhase = 1;
        }
        else if (menuPage == 0)
        {
          animPhase = 2;

          menuAction = 1;

          menuSelections[menuPage] = 5;
        }

      }
      else if ((isKeyPressed(4242)) || (isKeyPressed(8776)))
      {
        // Side keys act only on option rows: page 8 row 0 toggles the rotation setting after a
        // two-frame blink, and the listed rows of pages 3 and 7 run with reverseDirection set for
        // the 4242 mask.
        int item = menuSelections[menuPage];

        if ((menuPage == 8) && (item == 0))
        {
          menuAction = 3;

          animCounter = 0;

          animPhase = 3;
        }
        else if (((menuPage == 7) && (item == 2)) || ((menuPage == 7) && (item == 1)) || ((menuPage == 3) && (item == 4)) || ((menuPage == 7) && (item == 5)) || ((menuPage == 7) && (item == 6)))
        {
          menuAction = 1;

          animCounter = 0;

          animPhase = 3;

          reverseDirection = isKeyPressed(4242);
        }

      }
      else
      {
        // With no other key, the vertical masks move the selection.
        moveSelection(getMenuItemCount());
      }
    }

    drawMenuScreen();

    // menuAction 2 arrives one or more frames after confirm, once the blink or page animation in
    // drawMenuScreen reaches its trigger.
    if (menuAction == 2)
    {
      menuAction = 0;

      int item = menuSelections[menuPage];

      // Item 0 of step 0 rewrites menuPage and item before the switch, so the switch below
      // handles the redirected step.
      if ((menuPage == 0) && (item == 0))
      {
        skipSoftkeys = true;

        menuPage = 1;

        item = getByte(13);

        lastUnlockedNode = getByte(17 + item);

        // pendingFlag 2 makes the map enter the saved node directly while nodes remain; with all
        // 12 cleared the map is shown normally.
        pendingFlag = lastUnlockedNode < 12 ? 2 : 1;

        if (item == 0 && lastUnlockedNode == 0 && getByte(20) == 0)
        {
          menuPage = 2;

          item = 0;

          skipSoftkeys = false;

          pendingFlag = 1;
        }

        // With the last set's nodes all cleared, continuing runs row 1 of page 2 instead, which
        // starts mode 1.
        if (getByte(19) == 12)
        {
          menuPage = 2;

          pendingFlag = 1;

          item = 1;
        }

        menuSelections[2] = 0;
      }
      switch (menuPage)
      {
      case 0:
        if (item == 1)
        {
          menuPage = 2;

          skinsUnlocked = getByte(136);

          // Clamped to at least 1 because skinsUnlocked is the row count of step 6 and becomes
          // skinsUnlockedBeforeRun.
          if (skinsUnlocked < 1)
          {
            skinsUnlocked = 1;
          }

          endingShown = skinsUnlocked >= 4;

          break;
        }
        if (item == 2)
        {
          menuPage = 7;

          break;
        }
        if (item == 3)
        {
          menuPage = 9;

          break;
        }
        if (item == 4)
        {
          hasNewEntry = false;

          setState(12);

          break;
        }
        if (item == 5)
        {
          // While the prompt is still open it returns true. Keeping menuAction at 2 brings this
          // branch back next frame until confirmPressed holds the answer.
          if (showPrompt(115))
          {
            menuAction = 2;

            return;
          }

          if (confirmPressed)
          {
            setState(6);
          }
          return;
        }break;
      case 1:
        // Choosing a level set stores it, points activeTable at that set's opponent table and
        // loads its scoring row.
        levelIndex = item;

        setByte(13, levelIndex);

        // Level 0 and level 2 have their own tables. Every other index uses level1VersusTable.
        if (levelIndex == 0)
        {
          activeTable = level0VersusTable;
        }
        else if (levelIndex == 2)
        {
          activeTable = level2VersusTable;
        }
        else
        {
          activeTable = level1VersusTable;
        }

        loadScoreTable(levelIndex);

        currentMode = 0;

        resetGame();

        cursorIndex = 0;

        // lastUnlockedNode 12 takes the map node from save bytes 14-16 for the current level.
        if (lastUnlockedNode == 12)
          mapNode = getByte(14 + levelIndex);
        else {
          mapNode = lastUnlockedNode;
        }

        // With instructions turned off the map opens directly; otherwise the instruction prompt
        // (state 25) comes first.
        if (instructionsDeclined >= 2)
        {
          skipInstructions = true;

          setState(21);
        }
        else {
          setState(25);
        }break;
      // Page 2 lists the modes: campaign levels, mode 1, mode 5 from the menu, the skin list,
      // timed rows, pattern rows and mode 2.
      case 2:
        if (item == 0)
        {
          menuPage = 1;
        }
        else if (item == 2)
        {
          currentMode = 5;

          mapNode = -1;

          activeTable = versusModeTable;

          setState(3);
        }
        else if (item == 1)
        {
          if (pendingFlag == 1)
          {
            menuPage = 0;
          }

          // The current unlock count is kept so the run can later list the skins it unlocked.
          skinsUnlockedBeforeRun = skinsUnlocked;

          currentMode = 1;

          modeBestScore = getInt(174);

          setState(3);
        }
        else if (item == 3)
        {
          setState(26);

          cursorIndex = 0;
        }
        else if (item == 4)
        {
          menuPage = 4;
        }
        else if (item == 5)
        {
          menuPage = 5;

          bestLevelReached = getByte(137);

          puzzleSolved = false;
        }
        else if (item == 6)
        {
          currentMode = 2;

          modeBestScore = getInt(80);

          setState(3);
        }
        // Modes started from this page score with row 1 of scoringTable; the level page loads its
        // own row.
        loadScoreTable(1);

        break;
      case 3:
        // Pause page rows: resume, restart, quit to the menu, controls help, sound and exit.
        boolean resumed = false;

        if (item == 0)
        {
          setState(savedScreen);

          resumeGame();

          playMusic();

          menuPage = savedMenuPage;

          resumed = true;
        }
        else if (item == 1)
        {
          if (showPrompt(116))
          {
            menuAction = 2;

            return;
          }

          if (confirmPressed)
          {
            // Mode 0 retries the level: the counters step back one so startNextRound loads the
            // same level again, and the score from stage start returns.
            if (currentMode == 0)
            {
              subStage -= 1;

              roundIndex -= 1;

              restoreScore();

              startNextRound();

              attemptCount = 1;

              setState(11);
            }
            else if ((currentMode == 1) || (currentMode == 2))
            {
              // Modes 1 and 2 end the run and start it again from the first skin.
              endRound(false, null);

              restartRun = true;

              setState(3);
            }
            else
            {
              // Other modes reset the round in place and restart the round start with a fresh
              // clock.
              resetGame();

              resetRound();

              patternCleared = false;

              restartClock();

              setState(11);
            }
            patternCleared = false;

            menuPage = savedMenuPage;
          }return;
        }
        if (item == 2)
        {
          if (showPrompt(117))
          {
            menuAction = 2;

            return;
          }

          if (confirmPressed)
          {
            // A failure while closing the player is passed to Profiler so the exit still
            // completes.
            try
            {
              closePlayer();
            }
            catch (Exception localException)
            {
              Profiler.logException(localException);
            }
            endRound(false, null);

            menuPage = 0;

            patternCleared = false;

            // Mode 1 stays in the result state that endRound entered, so the run's score is still
            // judged; other modes go straight to the transition.
            if (currentMode != 1)
            {
              setState(18);
            }

            patternCleared = false;
          }return;
        }
        if (item == 3)
        {
          scrollY = helpScrollTop;

          menuPage = 8;
        }
        else if (item == 4)
        {
          if (reverseDirection)
          {
            soundVolume -= 1;

            // Wraps downward: 0 becomes 3. Forward steps wrap 3 back to 0. soundVolume selects
            // strings 86-89.
            if (soundVolume < 0)
            {
              soundVolume = 4 + soundVolume;
            }
          }
          else {
            soundVolume = ((soundVolume + 1) % 4);
          }
          setByte(9, soundVolume);

          syncRecordStore(true);
        }
        else if (item == 5)
        {
          if (showPrompt(115))
          {
            menuAction = 2;

            return;
          }

          if (confirmPressed)
          {
            endRound(false, null);

            setState(6);

            menuPage = savedMenuPage;
          }return;
        }

        // Only the resume item sets resumed. It brings appliedVolume in line with soundVolume before
        // returning to play.
        if (resumed)
        {
          // Back in play (state 4), clearing trackStarted makes updatePlay restart the music and
          // beat at the next sweep boundary. A changed setting from a non-zero level is applied to
          // the player first.
          if (screenState == 4)
          {
            if (appliedVolume != soundVolume)
            {
              if (appliedVolume == 0)
              {
                trackStarted = false;

                appliedVolume = soundVolume;
              }
              else
              {
                trackStarted = false;

                applyVolume();
              }
            }
            else
            {
              trackStarted = false;
            }
          }

          appliedVolume = soundVolume;
        }

        break;
      // Timed rows: the row's best comes from save offset 120 + row * 4, and the fixed skin 10 is
      // used.
      case 4:
        chosenItem = item;

        bestTotalScore = getInt(120 + chosenItem * 4);

        skinIndex = 10;

        currentMode = 4;

        setState(3);

        break;
      // Pattern rows use the fixed skin 9.
      case 5:
        chosenItem = item;

        skinIndex = 9;

        currentMode = 6;

        setState(3);

        break;
      case 6:
        skinIndex = item;

        // 4-byte slots from 84, so skinIndex 3 reads offset 96.
        modeBestScore = getInt(84 + skinIndex * 4);

        currentMode = 3;

        setState(3);

        break;
      case 7:
        if (item == 0)
        {
          scrollY = helpScrollTop;

          menuPage = 8;
        }
        else if (item == 1)
        {
          // Side keys cycle the language through all five and apply it at once, reloading strings,
          // layout and sprites, then save it.
          if (reverseDirection)
          {
            languageCursor = language;

            // Adding 5 keeps the value non-negative before the modulo, so 0 wraps to 4. language
            // must stay within 0-4 because it indexes languageFiles, sprites[48+] and
            // sprites[22+].
            language = (5 + language - 1);

            language %= 5;

            currentLanguageFile = languageFiles[language];

            strings = null;

            System.gc();

            loadStrings();

            applyLanguageLayout();

            swapLanguageSprites();
          }
          else
          {
            languageCursor = language;

            language = ((language + 1) % 5);

            currentLanguageFile = languageFiles[language];

            strings = null;

            System.gc();

            loadStrings();

            applyLanguageLayout();

            swapLanguageSprites();
          }

          setByte(8, language);

          syncRecordStore(true);
        }
        else if (item == 2)
        {
          if (reverseDirection)
          {
            soundVolume -= 1;

            if (soundVolume < 0)
            {
              soundVolume = 4 + soundVolume;
            }
          }
          else {
            soundVolume = ((soundVolume + 1) % 4);
          }
          setByte(9, soundVolume);

          syncRecordStore(true);

          // A change from silence needs the track started; applyVolume then sets the level and
          // stops the track again if the new level is 0.
          if (appliedVolume == 0)
          {
            playMusic();
          }
          applyVolume();
        }
        else if (item == 3)
        {
          resetNameInput();

          setState(13);
        }
        else if (item == 4)
        {
          // Resetting keeps language, sound and rotation but clears progress and restores the
          // default name and avatar.
          if (showPrompt(118))
          {
            menuAction = 2;

            return;
          }

          if (confirmPressed)
          {
            resetSaveData();
          }return;
        }
        else if (item == 5)
        {
          plainBackground = !plainBackground;

          setByte(342, plainBackground ? 1 : 0);

          syncRecordStore(true);
        }
        else if (item == 6)
        {
          // The toggle only ever stores 0 or 2. Any value of 2 or more counts as on in the
          // instructionsDeclined >= 2 tests.
          if (instructionsDeclined >= 2)
          {
            instructionsDeclined = 0;
          }
          else
          {
            instructionsDeclined = 2;
          }
          setByte(12, instructionsDeclined);

          syncRecordStore(true);
        }
        else if (item == 7)
        {
          storyTextId = 109;

          setState(17);
        }

        break;
      case 8:
        // Confirming step 8 stores rotationSwapped as 0 or 1.
        setByte(6, rotationSwapped ? 1 : 0);

        menuPage = (roundPaused ? 3 : 7);

        break;
      // Page 9 holds the two story texts, 107 and 108.
      case 9:
        if (item == 0)
        {
          storyTextId = 107;

          setState(17);
        }
        else
        {
          storyTextId = 108;

          setState(17);
        }
      }

    }
    else if (menuAction == 4)
    {
      // Toggling restarts the help scroll, which then shows the text for the new setting.
      scrollY = helpScrollTop;

      rotationSwapped = !rotationSwapped;

      menuAction = 0;
    }
    else if (menuAction == -1)
    {
      menuAction = 0;

      // Going up returns pages 1, 4, 5 and 6 to page 2 (page 1 to page 0 when reached by
      // continuing), page 8 to its parent, and others to the pause page while paused or to page 0.
      if ((menuPage == 6) || (menuPage == 1) || (menuPage == 4) || (menuPage == 5))
      {
        if ((pendingFlag == 1) && (menuPage == 1))
        {
          menuPage = 0;
        }
        else
        {
          menuPage = 2;
        }
      }
      else if (menuPage == 8)
      {
        // Going back from step 8 reloads rotationSwapped from save byte 6, dropping a toggle that was not
        // confirmed.
        rotationSwapped = getByte(6) > 0;

        menuPage = (roundPaused ? 3 : 7);
      }
      else if (roundPaused)
        menuPage = 3;
      else {
        menuPage = 0;
      }
    }
    // The softkey row depends on the page; outside play the avatar and name are drawn under the
    // other pages.
    if (menuPage == 3)
    {
      sprites[55].selectImage(0);

      drawSoftkeys(12, 11, 214);
    }
    else if (menuPage == 8)
    {
      if (roundPaused)
      {
        sprites[55].selectImage(0);

        drawSoftkeys(4, 5, 214);
      }
      else
      {
        sprites[55].selectImage(1);

        drawSoftkeys(4, 5, 203);
      }
    }
    else if ((screenState != 5) && (screenState != 4) && (screenState != 9) && (screenState != 11))
    {
      if (screenState != 3)
      {
        sprites[53].advanceCell(0 + avatarIndex * 2, elapsedTicks, 12, 197, true);
      }

      sprites[55].selectImage(0);

      drawString(playerName, 0, 213, 0);

      if (screenState != 3)
      {
        sprites[55].selectImage(1);

        drawSoftkeys(menuPage == 0 ? 35 : 12, 11, 203);
      }
    }
  }

  /**
   * Rows on the current page. Pages 1, 2, 5 and 6 depend on progress; the rest come from
   * menuPageTable.
   */
  private static int getMenuItemCount()
  {
    if (menuPage == 6)
    {
      return skinsUnlocked;
    }if (menuPage == 5)
    {
      // One row per unlocked pattern plus the next one, up to nine.
      return bestLevelReached == 9 ? bestLevelReached : bestLevelReached + 1;
    }if (menuPage == 1)
    {
      // The third level set appears once save byte 18, the second set's unlocked node, holds 12.
      return getByte(18) == 12 ? 3 : 2;
    }if (menuPage == 2)
    {
      // The last row of step 2 shows only when skinsUnlocked is 4 or more, the same test that sets
      // endingShown.
      return menuPageTable[menuPage] - (skinsUnlocked >= 4 ? 0 : 1);
    }

    return menuPageTable[menuPage];
  }

  /**
   * Steps the page's selection by one with wrap-around. Adding count - 1 before the modulo moves
   * back one, so row 0 of 6 becomes 5.
   */
  private static void moveSelection(int count)
  {
    if (count <= 0)
    {
      return;
    }if (isKeyPressed(16388))
    {
      menuSelections[menuPage] += count - 1;
    }
    else {
        if (!isKeyPressed(33024)) {
        return;
      }
      menuSelections[menuPage]++;
    }

    menuSelections[menuPage] %= count;
  }

  /**
   * Each row of scoringTable holds five values, so the table needs at least (row+1)*5 entries.
   */
  private static void loadScoreTable(int row)
  {
    cellPoints = scoringTable[(row * 5 + 0)];
    bonusCellPoints = scoringTable[(row * 5 + 1)];
    singleColorBonus = scoringTable[(row * 5 + 2)];
    allClearBonus = scoringTable[(row * 5 + 3)];
    bonusMultiplier = scoringTable[(row * 5 + 4)];
  }

  /**
   * Draws the current page and drives its animations: the pause box grows over five frames, long
   * pages scroll in a five-row window, the selected row blinks while animPhase is 2 or 3, and the
   * page-change animation shrinks the divider.
   */
  private static void drawMenuScreen()
  {
    updateTimer(roundPaused);

    if (menuPage != 3)
    {
      if (sprites[(48 + language)].images[1] != null)
      {
        sprites[(48 + language)].triggerCell(16, 0, 88, 109, false);
      }
      else
      {
        graphics.setColor(9474192);

        graphics.fillRect(menuBoxX, 32, menuBoxWidth, 160);

        graphics.setColor(0);

        graphics.drawRect(menuBoxX, 32, menuBoxWidth, 160);
      }

    }
    else
    {
      if (animTick > 5)
      {
        animTick = 5;
      }
      // The pause box grows from the centre (88, 109) over five frames; at animTick 2 it is 56 by
      // 60 pixels.
      int halfHeight = 75 * animTick / 5;

      int halfWidth = 70 * animTick / 5;

      int left = 88 - halfWidth;
      int top = 109 - halfHeight;

      int width = halfWidth * 2;
      int height = halfHeight * 2;

      graphics.setColor(9474192);

      graphics.fillRect(left, top, width, height);

      graphics.setColor(0);

      graphics.drawRect(left, top, width, height);

      if (animTick < 5) {
        return;
      }
    }
    if (animPhase == 1)
      sprites[(48 + language)].triggerCell(1, animCounter, 29, 47, false);
    else {
      sprites[(48 + language)].triggerCell(0, 0, 29, 47, false);
    }
    int anim = animPhase;

    int firstRow = 0;

    int total = getMenuItemCount();

    int line = 0;

    // With more than 6 rows, a 5-row window starts two rows above the selection, kept within
    // 0..total-5. Arrows show when rows are hidden above or below. For example, 11 rows with row 9
    // selected gives firstRow = 6 and rows 6-10.
    if (total > 6)
    {
      firstRow = menuSelections[menuPage] - 2;

      int arrowFrames = sprites[(48 + language)].getCellDuration(8);

      if (firstRow > total - 5)
      {
        firstRow = total - 5;
      }
      if (firstRow <= 0)
      {
        firstRow = 0;
      }
      else
      {
        sprites[(48 + language)].triggerCell(8, animTick % arrowFrames, 88, 70, false);
      }if (total > firstRow + 5)
      {
        total = firstRow + 5;

        sprites[(48 + language)].triggerCell(9, animTick % arrowFrames, 88, 164, false);
      }
    }

    sprites[55].selectImage(0);

    for (int row = firstRow; row < total; row++)
    {
      line = row - firstRow;

      if (anim == 1)
      {
        sprites[(48 + language)].triggerCell(3, animCounter, 29, 73 + 18 * line, false);
      }
      else
      {
        sprites[(48 + language)].triggerCell(2, 0, 29, 73 + 18 * line, false);
      }
      if (anim != 1)
      {
        if (menuSelections[menuPage] == row)
        {
          graphics.setColor(16739840);

          if ((anim == 2) || (anim == 3))
          {
            if (animCounter++ % 2 == 0)
            {
              graphics.setColor(14916452);
            }
            if (((anim == 3) && (animCounter >= 2)) || (animCounter >= 4))
            {
              animCounter = 0;

              animPhase = 0;

              // Ends the blink: anim 3 stops after 2 frames and anim 2 after 4. The +1 moves
              // menuAction from 1 to 2 or from 3 to 4, which makes updateMenuScreen act.
              menuAction += 1;
            }
          }
          graphics.fillRect(35, 75 + 18 * line, 106, menuHighlightHeight);

          if (anim != 2)
          {
            sprites[(48 + language)].advanceCell(4, 1, 29, 73 + 18 * line, true);
          }
          if (!roundPaused)
          {
            sprites[(48 + language)].triggerCell(7, 0, 29, 73 + 18 * line, false);

          }

        }
      }

    }

    // The divider runs from y 62 to the bottom of the last visible row. With 5 rows (line = 4) its
    // length is 89.
    int dividerLength = 79 + 18 * line - 62;

    if (anim == 1)
    {
      int stepFrames = sprites[(48 + language)].getCellDuration(3);

      animCounter += 1;

      // The step change fires halfway through the frame-3 sequence, while the menu is hidden. With
      // menuAction at 1 or -2 this gives 2 or -1.
      if (animCounter == stepFrames / 2)
      {
        menuAction += 1;
      }
      else if (animCounter == stepFrames)
      {
        animPhase = 0;

        animCounter = 0;
      }
      if (animCounter <= stepFrames / 2)
      {
        dividerLength /= (animCounter + 1);
      }
      else
      {
        dividerLength /= (stepFrames - animCounter + 1);
      }
    }
    else {
      sprites[55].selectImage(0);

      // Titles sit at menuPage + 20 in menuPageTable and first-row texts at menuPage + 10.
      drawString(strings[menuPageTable[(menuPage + 10 + 10)]], menuPage == 8 ? 0 : 45, titleY, 0);

      int textBase = menuPageTable[(menuPage + 10)];

      sprites[55].selectImage(1);

      for (int row = firstRow; row < total; row++)
      {
        line = row - firstRow;

        String menuText;
        if (menuPage == 6)
        {
          menuText = strings[(row + textBase)];
        }
        else {
          // Page 0 skips string 31, so its six rows use 29, 30, 32, 33, 34 and 35.
          if ((menuPage == 0) && (row + textBase >= 31))
          {
            menuText = strings[(row + textBase + 1)];
          }
          else
          {
            menuText = strings[(row + textBase)];
          }
        }if (menuSelections[menuPage] == row)
        {
          sprites[55].selectImage(0);
        }
        else
        {
          sprites[55].selectImage(1);
        }

        drawString(menuText, 37, itemStartY + 18 * line, 0);

        if ((menuPage == 2) && (row == 0))
        {
          int percent;
          int digits;
          // Overall progress: the three sets count 24 each, 72 in all, so 36 shows 50 percent.
          if ((percent = (countProgress(0) + countProgress(1) + countProgress(2)) * 100 / 72) >= 100)
          {
            digits = 3;
          }
          else {
            digits = 2;
          }
          // Two or three digits end left of the percent sign drawn at x + 6.
          int x = 143 + digits * 6 + 4;

          drawPaddedNumber(percent, x - 3, itemStartY + 18 * line + 0, digits, 7);

          sprites[(22 + language)].triggerCell(40, 0, x + 6, itemStartY + 18 * line + 0, false);
        }
        else if (menuPage == 1)
        {
          int percent = 0;

          switch (row)
          {
          case 0:
            percent = countProgress(0);

            // Each set's progress is out of 24, so 12 shows 50 percent.
            percent = percent * 100 / 24; break;
          case 1:
            percent = countProgress(1);

            percent = percent * 100 / 24; break;
          case 2:
            percent = countProgress(2);

            percent = percent * 100 / 24;
          }

          drawPaddedNumber(percent, 126, itemStartY + 18 * line + 0, percent >= 100 ? 3 : 2, 7);

          sprites[(22 + language)].triggerCell(40, 0, 135, itemStartY + 18 * line + 0, false);
        }

        // Option rows show their value right of centre and a marker on the selected one: the sound
        // name (86 + setting), the language name (90 + language), and on/off texts 8 and 9.
        if (((menuPage == 3) && (row == 4)) || ((menuPage == 7) && (row == 2)))
        {
          drawString(strings[(86 + soundVolume)], 0, itemStartY + 18 * line, 24);

          if (menuSelections[menuPage] == row)
          {
            sprites[(48 + language)].triggerCell(15, 0, 112, itemStartY + 18 * line, true);
          }

        }

        if ((menuPage == 7) && (row == 1))
        {
          drawString(strings[(90 + language)], 0, itemStartY + 18 * line, 24);

          if (menuSelections[menuPage] == row)
          {
            sprites[(48 + language)].triggerCell(15, 0, 112, itemStartY + 18 * line, true);
          }

        }

        if ((menuPage == 7) && (row == 6))
        {
          drawString(strings[(instructionsDeclined >= 2 ? 9 : 8)], 0, itemStartY + 18 * line, 24);

          if (menuSelections[menuPage] == row)
          {
            sprites[(48 + language)].triggerCell(15, 0, 112, itemStartY + 18 * line, true);
          }

        }

        if ((menuPage == 7) && (row == 5))
        {
          drawString(strings[(plainBackground ? 9 : 8)], 0, itemStartY + 18 * line, 24);

          if (menuSelections[menuPage] == row)
          {
            sprites[(48 + language)].triggerCell(15, 0, 112, itemStartY + 18 * line, true);
          }

        }

        if (menuPage == 8)
        {
          // 'A' or 'B'
          int letter = 65;

          if (rotationSwapped)
          {
            letter = 66;
          }

          drawString(new StringBuffer().append("").append((char)letter).toString(), 0, itemStartY + 18 * line, 24);

          sprites[(48 + language)].triggerCell(15, 0, 112, itemStartY + 18 * line, true);

          sprites[55].selectImage(1);

          if (isKeyHeld(33024))
            drawHelp(9, rotationSwapped);
          else if (isKeyHeld(16388))
            drawHelp(-9, rotationSwapped);
          else
            drawHelp(0, rotationSwapped);
        }
      }
    }
    graphics.setColor(4934475);

    // The divider is skipped when no row was drawn.
    if (firstRow != total)
      graphics.drawLine(29, 62, 29, 62 + dividerLength);
  }

    /**
     * Draws the stage label with stage cursorIndex + 1 and level subStage + 1 as cells of the
     * large number sheet.
     */
    private static void drawStageNumber(int y) {
        sprites[56 + language].triggerCell(9, 0, 88, y, false);
        sprites[56 + language].triggerCell(cursorIndex + 1, 0, 88, y, false);
        sprites[56 + language].triggerCell(subStage + 1, 0, 88 + 38, y, false);
    }

    /**
     * Shows one of three records tables with alternating row colours. Side keys cycle the tables
     * unless a new entry is shown, where only confirm leaves.
     */
    private static void drawRecordTables() {
        sprites[48 + language].triggerCell(16, 0, 88, 109, false);
        sprites[48 + language].triggerCell(14, 0, 29, 47, false);

        int i;
        int i1;
        // recordsTable picks one of three tables: 0 per-entry best scores with a total, 1 the
        // ten-entry list, 2 the timed records.
        if (recordsTable == 0) {
            i1 = 140;
        } else if (recordsTable == 1) {
            i1 = 141;
        } else {
            i1 = 46;
        }
        sprites[55].selectImage(0);
        drawText(i1, 0, titleY, 0);
        if (recordsTable == 1) {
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
                    drawText(112, 0, 76, -47);
                    drawText(20, 0, 76, -2);
                    drawText(114, 0, 76, 42);
                } else if (i != newHighScoreRank || animTick % 3 != 0) {
                    sprites[55].selectImage(1);
                    drawString(Integer.toString(i), 0, 76 + i * 9, -47);
                    // Entry i reads offset 174 - 4 * (i - 1), so rank 1 is the highest score at
                    // 174 and rank 10 the lowest at 138, the order insertHighScore keeps.
                    if (getInt(174 - 4 * (i - 1)) > 0) {
                        drawString(Integer.toString(getInt(174 - 4 * (i - 1))), -74, 76 + i * 9, 0);
                        drawString(getString(232 - 6 * (i - 1)), 0, 76 + i * 9, 41);
                    } else {
                        drawString("------", -74, 76 + i * 9, 0);
                    }
                }
                graphics.setColor(4934475);
                graphics.fillRect(23, 74 + (i + 1) * 9 - 1, 127, 1);
            }
            graphics.drawRect(23, 72, 127, 102);
            graphics.drawRect(24, 73, 125, 100);
            graphics.drawLine(62, 72, 62, 174);
            graphics.drawLine(108, 72, 108, 174);
        } else if (recordsTable == 0) {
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
                    drawText(113, 0, 76, -45);
                    drawText(20, 0, 76, -2);
                    drawText(114, 0, 76, 42);
                } else if (i < 9) {
                    sprites[55].selectImage(1);
                    drawString(Integer.toString(i), 0, 76 + i * 9, -47);
                    int score;
                    // Eight stage bests from offset 238, their names from 270, and a last row with
                    // their sum.
                    if ((score = getInt(238 + (i - 1) * 4)) > 0) {
                        i1 += score;
                        drawString(Integer.toString(score), -74, 76 + i * 9, 0);
                        drawString(getString(270 + 6 * (i - 1)), 0, 76 + i * 9, 41);
                    } else {
                        drawString("------", -74, 76 + i * 9, 0);
                    }
                } else {
                    drawText(22, 0, 76 + i * 9, -45);
                    drawString(Integer.toString(i1), -74, 76 + i * 9, 0);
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
                    drawText(17, 0, 76, -45);
                    drawText(19, 0, 76, -2);
                    drawText(114, 0, 76, 42);
                } else {
                    sprites[55].selectImage(1);
                    graphics.fillRect(23, 74 + 9 + (i - 1) * 9, 127, 9);
                    // Each timed row shows its limit from timeAttackTable, then its best total and
                    // name from offsets 120 and 318.
                    drawString(Integer.toString(timeAttackTable[i + 0 - 1]), 0, 76 + i * 9, -47);
                    if (getInt(120 + (i - 1) * 4) > 0) {
                        drawString(Integer.toString(getInt(120 + (i - 1) * 4)), -83, 76 + i * 9, 0);
                        drawString(getString(318 + 6 * (i - 1)), 0, 76 + i * 9, 41);
                    } else {
                        drawString("---", -83, 76 + i * 9, 0);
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
        if (hasNewEntry) {
            if (isKeyPressed(65568)) {
                setState(2);
                newHighScoreRank = -1;
            }
            drawSoftkeys(-1, 13, 203);
        } else {
            sprites[48 + language].advanceCell(6, 1, 88, 109, true);
            if (isKeyPressed(8776)) {
                recordsTable = (recordsTable + 1) % 3;
            } else if (isKeyPressed(4242)) {
                recordsTable = (recordsTable + 3 - 1) % 3;
            } else if (isKeyPressed(262144)) {
                setState(2);
                newHighScoreRank = -1;
            }
            drawSoftkeys(12, -1, 203);
        }
    }

    /**
     * Name entry over a 9 by 5 grid: cells 0 to 25 are A to Z, 27 to 36 the digits, 37 '_' and 38
     * '.', and 44 deletes. Cells 26 and 39 to 43 are skipped, and the 131072 mask submits the
     * name.
     */
    private static void drawNameEntry() {
        if (textBuffer.length() < 6) {
            textBuffer.setLength(6);
        }
        sprites[48 + language].triggerCell(16, 0, 88, 109, false);

        graphics.setClip(0, 0, 176, 220);

        graphics.setColor(11908781);

        graphics.fillRect(33, 103, 110, 66);

        graphics.setColor(4868434);
        graphics.fillRect(33, 103, 2, 66);
        graphics.fillRect(33, 103, 110, 2);
        graphics.fillRect(33, 167, 110, 2);
        graphics.fillRect(141, 103, 2, 66);
        sprites[48 + language].triggerCell(14, 0, 29, 47, false);

        sprites[48 + language].triggerCell(10, 0, 88, 109, true);
        // The marker sits on the next free slot but stays on slot 5 when full. nameCursor 3 gives x
        // 96, and 6 gives 136.
        sprites[48 + language].advanceCell(11, 1, 35 + 1 + (nameCursor - (nameCursor < 6 ? 0 : 1)) * 20, 74, true);
        sprites[55].selectImage(0);
        drawText(102, 0, titleY, 0);
        sprites[55].selectImage(1);
        sprites[55].triggerCell(101, 0, 88, 109, true);
        for (int i = 0; i < 6; i++) {
            drawString("" + textBuffer.charAt(i), 0, 86, 38 + i * 20 - 88);
        }
        sprites[48 + language].triggerCell(12, 0, 38 + letterCursor % 9 * 11, 106 + letterCursor / 9 * 12, true);

        drawSoftkeys(nameEntryForced ? 35 : 12, -1, 203);
        drawString(strings[13], 4, 203, 0);
        drawString(strings[11], 0, 203, 0);
        // Vertical moves step 9 cells with wrap-around and jump once more when they land on a
        // skipped cell; 30 + 9 lands on 39, so the cursor goes on to 3.
        if (isKeyPressed(33024)) {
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
            // Horizontal moves step over the gaps: 44 - 1 lands on 43 and goes to 38, and 38 + 1
            // goes to 44.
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
            // Cancel restores the saved name unless entry is forced, where the 262144 mask reaches
            // the last branch and quits.
            if (isKeyPressed(262144) && !nameEntryForced) {
                textBuffer = new StringBuffer(getString(0));
                setState(2);
            } else if (isKeyPressed(65568)) {
                if (letterCursor != 44) {
                    // Once all 6 slots are filled (nameCursor 6), further letters overwrite the
                    // last slot instead of writing past the buffer.
                    if (nameCursor >= 6) {
                        nameCursor = 5;
                    }
                    if (letterCursor <= 25) {
                        textBuffer.setCharAt(nameCursor, (char) (65 + letterCursor));
                    } else if (letterCursor <= 36) {
                        textBuffer.setCharAt(nameCursor, (char) (48 + (letterCursor - 27)));
                    } else if (letterCursor == 37) {
                        textBuffer.setCharAt(nameCursor, '_');
                    } else if (letterCursor == 38) {
                        textBuffer.setCharAt(nameCursor, '.');
                    }
                    nameCursor++;
                } else {
                    // Delete clears the previous slot and moves back to it.
                    if (nameCursor > 0) {
                        textBuffer.setCharAt(--nameCursor, ' ');
                    }
                    return;
                }
            } else if (isKeyPressed(262144)) {
                running = false;
            }
        }
    }

    /**
     * Prepares name entry: pads the buffer to six characters and puts the cursor after the current
     * name.
     */
    private static void resetNameInput() {
        if (textBuffer.length() < 6) {
            textBuffer.setLength(6);
        }
        nameCursor = playerName.length();
        letterCursor = 0;
    }

    /**
     * Saves the entered name, or text 105 when it is blank, then opens the avatar picker.
     */
    private static void submitName() {
        if (textBuffer.toString().trim().compareTo("") == 0) {
            textBuffer.setLength(0);
            textBuffer.append(strings[105]);
        }
        setString(0, textBuffer.toString().trim());
        playerName = getString(0);
        // letterCursor is reused as the picker cell in the next screen. An avatarIndex of 9 or
        // more starts it at cell 0.
        letterCursor = avatarIndex < 9 ? avatarIndex : 0;
        setState(14);
    }

    /**
     * 3 by 3 avatar grid: the selected cell animates and locked cells show frame 18. Confirm saves
     * the choice and goes to the menu; 262144 returns to name entry.
     */
    private static void drawAvatarPicker() {
        updateTimer(roundPaused);
        int i;
        int j;

        graphics.setClip(0, 0, 176, 220);
        sprites[48 + language].triggerCell(16, 0, 88, 109, false);
        sprites[48 + language].triggerCell(14, 0, 29, 47, false);

        sprites[55].selectImage(0);
        drawText(104, 0, titleY, 0);
        drawString(playerName, 0, 213, 0);

        graphics.setColor(11908781);
        graphics.fillRect(47, 79, 83, 83);
        for (i = 0; i < 9; i++) {
            graphics.setColor(i == letterCursor ? 16777215 : 11908781);
            graphics.fillRect(47 + i % 3 * 27, 79 + i / 3 * 27, 27, 27);

            if (i == letterCursor) {
                sprites[53].advanceCell(0 + letterCursor * 2, elapsedTicks, 62 + i % 3 * 27, 94 + i / 3 * 27, true);
            } else {
                // Only entries below unlockedAvatars show their own frame; the rest show frame 18.
                sprites[53].triggerCell(i < unlockedAvatars ? (i * 2 + 1) : 18, 0, 62 + i % 3 * 27, 94 + i / 3 * 27, true);
            }
        }
        graphics.setColor(4868434);
        for (j = 0; j < 4; j++) {
            graphics.fillRect(47, 79 + j * 27, 83, 2);
            graphics.fillRect(47 + j * 27, 79, 2, 83);
        }

        sprites[48 + language].triggerCell(13, 0, 47 + letterCursor % 3 * 27, 79 + letterCursor / 3 * 27, true);
        sprites[55].selectImage(1);
        drawSoftkeys(12, 11, 203);
        // 62430 covers the masks of codes 1 to 4 and the digits other than 0 and 5. The step is 1,
        // times 3 for the 49412 masks (codes 1 and 2, digits 2 and 8) and negated for the 20630
        // masks (codes 1 and 3, digits 1, 2, 4 and 7).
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
                // -3. The loop skips cells at or above unlockedAvatars. It always ends because each
                // cycle of steps returns to the starting cell, so letterCursor must already be
                // below unlockedAvatars on entry.
                letterCursor += i * j + 9;
                letterCursor %= 9;
            } while (letterCursor >= unlockedAvatars);
        } else if (isKeyPressed(65568)) {
            avatarIndex = letterCursor;
            setByte(10, avatarIndex);
            setState(2);
            nameEntryForced = false;
            syncRecordStore(true);
        } else if (isKeyPressed(262144)) {
            resetNameInput();
            setState(13);
        }
    }

    /**
     * Cells of the skin animation per phase: the sheet's cells divided evenly among skinTable
     * field 2 phases.
     */
    private static int cellsPerStep(int skin) {
        // skinTable[skinOffset + 2] must be non-zero.
        return sprites[11 + skin].getCellCount() / skinTable[skinOffset + 2];
    }

    /**
     * Reads parameter index of the current level. Modes 1, 2, 3 and 5 take indices 0 to 4 from
     * modeStats, by cursorIndex in mode 5 and roundIndex otherwise; everything else reads
     * stageStats.
     */
    private static int getStageParam(int index) {
        int row;
        if (currentMode != 1 && currentMode != 2 && currentMode != 3 && currentMode != 5 || index >= 5) {
            if (roundIndex >= 20) {
                roundIndex = 19;
            }
            // The table is laid out as [levelIndex][roundIndex][i] with 20 rows of 19 values. The
            // clamp also writes back to roundIndex. levelIndex 1, roundIndex 2, i 3 reads index 421.
            return stageStats[levelIndex * 19 * 20 + roundIndex * 19 + index];
        } else {
            row = roundIndex;
            if (currentMode == 5) {
                row = cursorIndex;
            }
            if (row >= modeStatRows) {
                row = modeStatRows - 1;
            }
            // Five values per row; the row index is clamped to modeStatRows - 1.
            return modeStats[row * 5 + index];
        }
    }

    /**
     * Ends a round: stops the music, records results per mode and enters the result state 9.
     * succeeded is the outcome, and in mode 5 a call with actorComputer as source counts as a win.
     */
    public static final void endRound(boolean succeeded, ActivePiece source) {
        releasePlayer();
        gameWon = succeeded;
        resultAnimPlaying = false;
        avatarUnlocked = false;
        switch (currentMode) {
            case 0:
                recordsTable = 0;
                if (!gameWon) {
                    resultAnimPlaying = true;
                }
                break;
            case 1:
                newHighScoreRank = -1;
                recordsTable = 1;
                // Only scores above the lowest of the ten, at offset 138, enter the table.
                if (currentScore > getInt(138)) {
                    newHighScoreRank = insertHighScore(currentScore);
                    hasNewEntry = true;
                }
                // skinsUnlocked only rises, is capped at 9 and is saved at byte 136.
                if (skinsUnlocked < cursorIndex) {
                    if (cursorIndex > 9) {
                        cursorIndex = 9;
                    }
                    skinsUnlocked = cursorIndex;
                    setByte(136, skinsUnlocked);
                }
                break;
            case 2:
                setInt(80, modeBestScore);
                break;
            case 3:
                setInt(84 + skinIndex * 4, modeBestScore);
                break;
            case 4:
                recordsTable = 2;
                // The timed best and name are saved when matched or beaten.
                if (bestTotalScore <= totalScore) {
                    bestTotalScore = totalScore;
                    setInt(120 + chosenItem * 4, bestTotalScore);
                    setString(318 + chosenItem * 6, playerName);
                }
                break;
            case 5:
                if (source == actorComputer) {
                    gameWon = true;
                    // Finishing the entry at cursorIndex unlocks the picker up to cursorIndex + 4
                    // and saves it. avatarUnlocked marks that this happened, which hides the result
                    // text and shows the unlock banner.
                    if (unlockedAvatars <= cursorIndex + 4) {
                        unlockedAvatars = cursorIndex + 4 + 1;
                        setByte(11, unlockedAvatars);
                        avatarUnlocked = true;
                    }
                    sprites[56 + language].clearCellTimers();
                    if (cursorIndex < 4) {
                        // Beating the final node's opponent marks the set complete (12).
                        // Otherwise, on the map path, the cursor moves to this special node and
                        // unlocks the next one.
                        if (lastUnlockedNode == 11 && mapNode == 11) {
                            setByte(17 + levelIndex, 12);
                            setByte(12, instructionsDeclined);
                        } else if (mapNode >= 0) {
                            mapNode = cursorIndex * 3 + 2;
                            if (mapNode >= lastUnlockedNode) {
                                unlockingNode = true;
                                setByte(17 + levelIndex, mapNode + 1);
                            }
                        }
                    }
                }
                resultAnimPlaying = true;
                break;
            case 6:
                if (!gameWon) {
                    resultAnimPlaying = true;
                    break;
                }
                // Solving the highest unlocked pattern unlocks the next, up to nine.
                if (bestLevelReached <= chosenItem && bestLevelReached < 9) {
                    setByte(137, chosenItem + 1);
                }
                break;
            default:
                break;
        }
        // resultWaitStart 0 starts the result sequence in updateRoundResult.
        setState(9);
        resultWaitStart = 0L;
    }

    /**
     * Result state 9: draws the frozen scene with a message, first playing the win or lose
     * animation. After a loss it asks to retry; otherwise it waits at least 1.5 s for a key and
     * picks the next screen by mode.
     */
    private static void updateRoundResult() {
        String message;
        elapsedTicks = 0;
        drawScene();
        if (currentMode == 5) {
            if (avatarUnlocked) {
                message = "";
            } else if (gameWon) {
                message = strings[25];
            } else {
                message = strings[26];
            }
        } else if (currentMode == 4) {
            if (gameWon) {
                message = new StringBuffer().append(strings[144]).append(totalScore).toString();
            } else {
                message = strings[23];
            }
        } else if (currentMode == 6) {
            if (gameWon) {
                message = strings[27];
            } else {
                message = strings[23];
            }
        } else {
            message = new StringBuffer().append(strings[18]).append(" ").append(currentScore).toString();
        }
        drawHeaderFooter(100, 0);
        if (resultAnimPlaying) {
            if (gameWon) {
                if (!sprites[56 + language].advanceCell(12, 1, 88, 109, false)) {
                    resultAnimPlaying = false;
                    return;
                }
            } else if (!sprites[56 + language].advanceCell(11, 1, 88, 109, false)) {
                resultAnimPlaying = false;
                askRetry = true;
                return;
            }
        } else if (askRetry) {
            if (!showPrompt(116)) {
                if (confirmPressed) {
                    if (currentMode == 0) {
                        subStage--;
                        roundIndex--;
                        restoreScore();
                        startNextRound();
                        attemptCount = 1;
                    } else {
                        resetRound();
                        initBoard();
                    }
                    setState(11);
                } else {
                    // Declining a retry in the campaign returns to the map, leaving mode 5's split
                    // and computer behind.
                    if (currentMode == 0 || (currentMode == 5 && mapNode >= 0)) {
                        stopPlayer();
                        computerActive = false;
                        splitColumn = 16;
                        currentMode = 0;
                        nextState = 21;
                    }
                    setState(18);
                }
                askRetry = false;
                sprites[56 + language].clearCellTimers();
                return;
            }
        } else {
            sprites[55].selectImage(1);
            if (currentMode == 6 && chosenItem == 8 && gameWon && bestLevelReached <= chosenItem) {
                drawMessageBox(0, 1, strings[25], 143, -1);
            } else {
                drawMessageBox(0, 1, message, -1, -1);
            }
            if (avatarUnlocked && resultWaitStart > 1L) {
                if (!sprites[46].advanceCell(1, 1, 142, 102, false)) {
                    sprites[53].advanceCell(activeTable[34 + cursorIndex * 7] * 2, 1, 142 + 8, 102 + 8, true);
                }
                drawString(strings[24], 0, 109, -14);
            }
            // resultWaitStart runs as a small sequence. 0 means this is the first frame after
            // endRound, so only draw. 1 means close the player and flush the record store once
            // the result is on screen. After that it holds the time when waiting began.
            if (resultWaitStart == 0L) {
                resultWaitStart = 1L;
                return;
            }
            if (resultWaitStart == 1L) {
                closePlayer();
                resultWaitStart = currentTime;
                syncRecordStore(true);
                return;
            }
            // The second test continues if the clock moved backwards.
            if (currentTime - resultWaitStart > 1500L || currentTime < resultWaitStart) {
                sprites[55].selectImage(0);
                drawText(14, 0, 201, 0);
                if (isAnyKeyPressed()) {
                    drawHeaderFooter(100, 0);
                    if (currentMode == 5 && gameWon) {
                        if (cursorIndex < 4) {
                            if (lastUnlockedNode == 11 && mapNode == 11) {
                                lastUnlockedNode = 12;
                                setState(27);
                                return;
                            }
                            if (mapNode >= 0) {
                                computerActive = false;
                                splitColumn = 16;
                                currentMode = 0;
                                nextState = 21;
                                setState(18);
                            } else {
                                // Outside the campaign the next opponent follows.
                                nextLevel();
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
                        cursorIndex = skinIndex;
                        nextState = 26;
                        setState(18);
                        return;
                    } else if (currentMode == 6) {
                        if (bestLevelReached <= chosenItem && bestLevelReached < 9) {
                            bestLevelReached = chosenItem + 1;
                        }
                        setState(18);
                        return;
                    } else if (currentMode == 1 && skinsUnlocked > skinsUnlockedBeforeRun) {
                        skinsUnlockedAfterRun = skinsUnlocked;
                        // The list starts one past the old count, or on it when only one slot was
                        // added.
                        cursorIndex = skinsUnlockedBeforeRun + 1;
                        if (cursorIndex >= skinsUnlockedAfterRun) {
                            cursorIndex = skinsUnlockedBeforeRun;
                        }
                        nextState = 28;
                    } else if (newHighScoreRank >= 0) {
                        nextState = 12;
                    }
                    // The ending plays once, on the first return with skinsUnlocked at 4 or more.
                    if (!endingShown && skinsUnlocked >= 4) {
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

    /**
     * Draws the play scene: the background by skin style or the plain sheet, the skin animation
     * for the current phase (or the timer in mode 4), the mode frame, the board via drawHud,
     * header slides and progress bar. It also runs the stage-end sweep and saves the level results
     * when it completes.
     */
    private static void drawScene() {
        int backgroundStyle;
        if (plainBackground && currentMode != 6) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            drawAnimation(19, 1, 0);
            Profiler.mark(9);
        } else {
            graphics.setClip(0, 0, 176, 220);
            if (skinIndex != 7) {
                graphics.setColor(0);
            } else {
                graphics.setColor(13417081);
            }
            graphics.fillRect(0, 0, 176, 8);
            graphics.fillRect(0, 212, 176, 8);

            // Style 0 fills the current colour and draws the phase cell, 1 only fills, 2 only
            // draws cell 0, and 3 fills the skin's first colour and draws cell chosenItem of sheet
            // 9.
            if ((backgroundStyle = skinTable[skinOffset + 3]) == 0) {
                drawTintedSkin(graphics);
            } else if (backgroundStyle == 1) {
                fillSkinColor(graphics);
            } else if (backgroundStyle == 2) {
                drawSkin(graphics);
            } else {
                drawFilledSkin(graphics);
            }
            if (currentMode == 4) {
                int timerFrames = sprites[21].getCellDuration(0);
                // frame of the timer sprite follows the elapsed share of the time limit
                int timerFrame = (int) (playTime * timerFrames / timeAttackTable[0 + chosenItem] / 1000L);
                sprites[21].triggerCell(0, timerFrame, 88, 109, false);
                int cellCount = cellsPerStep(skinIndex);
                for (int cell = 1; cell < cellCount; cell++) {
                    drawAnimation(21, cell, elapsedTicks);
                }
            } else {
                int cellCount = cellsPerStep(skinIndex);
                // Each phase owns its own block of cells, so phase 1 of a 3-cell step starts at
                // cell 3.
                int firstCell = skinPhase * cellCount;
                for (int cell = 0; cell < cellCount; cell++) {
                    drawAnimation(11 + skinIndex, firstCell + cell, elapsedTicks);
                }
            }
            SpriteSheet.resetClip();
        }

        if (currentMode == 5) {
            drawAnimation(32 + language, 0, 0);
        } else if (currentMode == 4) {
            drawAnimation(27 + language, 0, 0);
        } else if (currentMode != 6) {
            drawAnimation(22 + language, 0, 0);
        }

        drawHud(graphics);

        if (headerSlide > 0) {
            // In state 4 a positive headerSlide slides the header down 2 pixels a frame, up to 100. A
            // negative headerSlide counts up to 0.
            if (screenState == 4 && headerSlide < 100) {
                headerSlide += 2;
            }
            drawHeaderFooter(headerSlide, clearWave > 0 ? 1 : 0);
        } else if (headerSlide < 0) {
            headerSlide++;
            drawHeaderFooter(headerSlide, 2);
        }
        if (currentMode != 5 && currentMode != 6 && currentMode != 4 && screenState != 5) {
            drawProgressBar();
        }
        if (screenState == 4 && clearWave > 0) {
            clearWave += 4;
            drawSweep(clearWave);
            // clearWave grows by 4 a frame, so results are committed a little over 100 later.
            // Resetting both counters to 0 ensures the commit happens only once.
            if (clearWave > 100) {
                setState(20);
                // The score to resume from is saved only while the next level is not yet cleared:
                // 0 after a group's last level, else the current score. The set's last level
                // clears it.
                if (currentMode != 5 && roundIndex < 19 && getByte(20 + levelIndex * 20 + (roundIndex + 1)) == 0) {
                    setInt(343 + levelIndex * 4, getStageParam(2) == 1 ? 0 : currentScore);
                } else if (currentMode != 5 && roundIndex == 19) {
                    setInt(343 + levelIndex * 4, 0);
                }
                // The stage best and name are saved when beaten, and the time rank only when it
                // improves.
                if (modeBestScore > getInt(238 + cursorIndex * 4)) {
                    setInt(238 + cursorIndex * 4, modeBestScore);
                    setString(270 + cursorIndex * 6, playerName);
                }
                if (levelTimeScore > getByte(20 + levelIndex * 20 + roundIndex)) {
                    setByte(20 + levelIndex * 20 + roundIndex, levelTimeScore);
                }
                // A group's last level unlocks the next map node and the skin of this stage.
                if (getStageParam(2) == 1) {
                    if (mapNode >= lastUnlockedNode) {
                        unlockingNode = true;
                        setByte(17 + levelIndex, mapNode + 1);
                    }
                    if (skinsUnlocked <= skinIndex && skinsUnlocked < 9) {
                        setByte(136, skinIndex + 1);
                    }
                }
                pauseGame();
                headerSlide = 0;
                clearWave = 0;
            }
        }
        if ((screenState == 11 || screenState == 4) && clearWave == 0) {
            sprites[22 + language].triggerCell(2, 0, 88, 109 + 6, false);
        }
    }

    /**
     * Bottom progress bar from x 7, 148 pixels wide for the goal: the filled part, the gain not
     * yet shown blinking between barShown and goalProgress, the remaining count right of the fill
     * or a blink near the goal, and the avatar at the end of the fill.
     */
    private static void drawProgressBar() {
        // Holding the bar pushes the fill delay to one second past now. Filling starts only after
        // that delay, and only while barShown is behind goalProgress.
        if (GameScreen.boardChanged) {
            GameScreen.barDelayUntil = GameScreen.currentTime + 1000L;
            GameScreen.barFilling = false;
        }
        else if (GameScreen.barShown < GameScreen.goalProgress && !GameScreen.barFilling && GameScreen.barDelayUntil <= GameScreen.currentTime) {
            GameScreen.barFilling = true;
        }
        int fill;
        // fill is the filled width within the 148-pixel bar, clamped to 148. A goalProgress of 50 out
        // of a stageGoal of 100 gives 74. stageGoal must not be zero.
        if ((fill = GameScreen.goalProgress * 148 / GameScreen.stageGoal) > 148) {
            fill = 148;
        }
        SpriteSheet.setClipRect(7 + fill, 0, 169, 220);
        GameScreen.sprites[22 + GameScreen.language].triggerCell(4, 0, 88, 109, false);
        SpriteSheet.setClipRect(7, 0, 7 + fill, 220);
        if (GameScreen.goalProgress < GameScreen.nearGoalThreshold) {
            GameScreen.sprites[22 + GameScreen.language].triggerCell(3, 0, 88, 109, false);
            SpriteSheet.setClipRect(7 + fill, 0, 169, 220);
            int remaining;
            int digitsWidth = (remaining = GameScreen.stageGoal - GameScreen.goalProgress) >= 100 ? 9 : remaining >= 10 ? 6 : 3;
            int numberX;
            // The count sits in the unfilled part and is drawn only if it fits: with fill 74 and a
            // two-digit count numberX is 7 + 126 + 6 = 139, and its left edge 133 is past 106.
            if ((numberX = 7 + (162 + fill + 17 >> 1) + digitsWidth) < 169 && numberX - digitsWidth > 7 + fill + 17 + 8) {
                drawNumber(remaining, numberX, 189, true, 27);
            }
        }
        else if (fill < 148) {
            if ((GameScreen.animTick & 4) == 0) {
                GameScreen.graphics.setColor(16777088);
                GameScreen.graphics.fillRect(7, 188, fill, 7);
            }
            else {
                GameScreen.sprites[22 + GameScreen.language].triggerCell(3, 0, 88, 109, false);
            }
        }
        else {
            SpriteSheet.setClipRect(7, 0, 169, 220);
            if ((GameScreen.animTick & 4) == 0) {
                GameScreen.graphics.setColor(16777088);
                GameScreen.graphics.fillRect(7, 188, 162, 7);
            }
            else {
                GameScreen.sprites[22 + GameScreen.language].triggerCell(3, 0, 88, 109, false);
            }
        }
        int barEnd = 7 + fill;
        if (GameScreen.barShown < GameScreen.goalProgress) {
            // A full bar widens to 162 pixels, the whole frame width.
            int width = fill == 148 ? 162 : 148;
            int shown;
            if ((shown = GameScreen.barShown * width / GameScreen.stageGoal) > width) {
                shown = width;
            }
            SpriteSheet.setClipRect(7 + shown, 0, fill == 148 ? 169 : barEnd, 220);
            GameScreen.graphics.setColor((GameScreen.animTick & 1) == 0 ? 16754494 : 16777215);
            GameScreen.graphics.fillRect(7 + shown, 188, barEnd - shown, 7);
            if (GameScreen.barFilling) {
                // barShown catches up by 2 per frame and stops once it reaches goalProgress. If
                // goalProgress drops, barShown snaps down with no animation.
                GameScreen.barShown += 2;
                if (GameScreen.barShown >= GameScreen.goalProgress) {
                    GameScreen.barFilling = false;
                }
            }
        }
        else if (GameScreen.barShown > GameScreen.goalProgress) {
            GameScreen.barShown = GameScreen.goalProgress;
        }
        SpriteSheet.resetClip();
        if (GameScreen.screenState == 22) {
            GameScreen.sprites[55].selectImage(1);
            drawText(145, 0, 189 + GameScreen.barTextOffset, 0);
        }
        if (GameScreen.clearWave > 0) {
            GameScreen.graphics.setColor(6710886);
            GameScreen.graphics.fillRect(7, 187, 8 + (GameScreen.sweepColumn + 1) * 10 - 7, 9);
        }
        GameScreen.sprites[53].advanceCell(0 + GameScreen.avatarIndex * 2, GameScreen.elapsedTicks, barEnd + 8, 191, true);
    }

    private static void drawSkin(Graphics graphics) {
        drawAnimation(0 + GameScreen.skinIndex, 0, GameScreen.elapsedTicks);
    }

    private static void drawFilledSkin(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(GameScreen.skinColors[GameScreen.skinIndex][0], GameScreen.skinColors[GameScreen.skinIndex][1], GameScreen.skinColors[GameScreen.skinIndex][2]);
        graphics.fillRect(0, 8, 176, 204);
        drawAnimation(9, GameScreen.chosenItem, GameScreen.elapsedTicks);
    }

    private static void drawTintedSkin(Graphics graphics) {
        if (GameScreen.skinColorCounts[GameScreen.skinIndex] > 0) {
            graphics.setClip(0, 0, 176, 220);
            // colorSet picks the RGB triple starting at colorSet * 3. A skin whose
            // skinColorCounts entry is 0 is not filled.
            graphics.setColor(GameScreen.skinColors[GameScreen.skinIndex][GameScreen.colorSet * 3], GameScreen.skinColors[GameScreen.skinIndex][GameScreen.colorSet * 3 + 1], GameScreen.skinColors[GameScreen.skinIndex][GameScreen.colorSet * 3 + 2]);
            graphics.fillRect(0, 8, 176, 204);
        }
        drawAnimation(0 + GameScreen.skinIndex, GameScreen.skinPhase, GameScreen.elapsedTicks);
    }

    private static void fillSkinColor(Graphics graphics) {
        if (GameScreen.skinColorCounts[GameScreen.skinIndex] > 0) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(GameScreen.skinColors[GameScreen.skinIndex][GameScreen.colorSet * 3], GameScreen.skinColors[GameScreen.skinIndex][GameScreen.colorSet * 3 + 1], GameScreen.skinColors[GameScreen.skinIndex][GameScreen.colorSet * 3 + 2]);
            graphics.fillRect(0, 8, 176, 204);
        }
    }

    /**
     * Draws cell animation of a sheet at the screen-centre anchor (88, 109), advancing it by time.
     * It does nothing before the sheets exist.
     */
    public static final void drawAnimation(int spriteIndex, int animation, int time) {
        if (GameScreen.sprites == null) {
            return;
        }
        GameScreen.sprites[spriteIndex].advanceCell(animation, time, 88, 109, true);
    }

    /**
     * Draws value right to left from x, 6 pixels per digit, with at least minDigits digits
     * including leading zeros, and returns the x left of the last digit; 7 with two digits draws 0
     * and 7.
     */
    public static final int drawPaddedNumber(int value, int x, int y, int minDigits, int firstFrame) {
        final SpriteSheet digits = GameScreen.sprites[22 + GameScreen.language];
        int count = 0;
        do {
            digits.triggerCell(value % 10 + firstFrame, 0, x, y, false);
            x -= 6;
            value /= 10;
        } while (++count < minDigits || value != 0);
        return x;
    }

    /**
     * Like drawPaddedNumber without padding. Proportional spacing steps by each digit's frame
     * width minus 1.
     */
    public static final int drawNumber(int value, int x, int y, boolean proportional, int firstFrame) {
        final SpriteSheet digits = GameScreen.sprites[22 + GameScreen.language];
        do {
            int frame = value % 10 + firstFrame;
            GameScreen.sprites[22 + GameScreen.language].triggerCell(frame, 0, x, y, false);
            x -= proportional ? digits.getFrameWidth(frame) - 1 : 6;
        } while ((value /= 10) > 0);
        return x;
    }

    public static final int drawNumberSpaced(int value, int x, int y, int spacing, int firstFrame, SpriteSheet digits) {
        do {
            digits.triggerCell(value % 10 + firstFrame, 0, x, y, false);
            x -= spacing;
        } while ((value /= 10) > 0);
        return x;
    }

    /**
     * Draws seconds as minutes and seconds right-aligned at x: 125 gives 05, the separator cell,
     * then 02.
     */
    public static final void drawTime(int seconds, int x, int y, int firstFrame) {
        int nextX = drawPaddedNumber(seconds % 60, x, y, 2, firstFrame);
        GameScreen.sprites[22 + GameScreen.language].triggerCell(6, 0, nextX, y, false);
        nextX -= 6;
        drawPaddedNumber(seconds / 60, nextX, y, 2, firstFrame);
    }

    /**
     * Remaining time: whole seconds in large digits and milliseconds as three small digits below
     * and to the right. Negative values show 0.
     */
    public static final void drawMillis(long millis, int x, int y) {
        if (millis < 0L) {
            millis = 0L;
        }
        drawNumberSpaced((int) millis / 1000, x, y, 16, 17, GameScreen.sprites[22 + GameScreen.language]);
        drawPaddedNumber((int) millis % 1000, x + 28, y + 14, 3, 7);
    }

    /**
     * Draws a screen text. Ids outside 0 to 155 draw nothing, which callers use with -1 for no
     * label.
     */
    public static final void drawText(int textId, int align, int y, int offset) {
        if (textId >= 0 && textId < 156) {
            drawString(GameScreen.strings[textId], align, y, offset);
        }
    }

    public static final void drawString(String text, int align, int y, int offset) {
        if (text == null) {
            return;
        }
        int length = text.length();
        int lineY = y;
        int lineStart = 0;
        int pos;
        for (pos = 0; pos < length; pos++) {
            // '^' starts a new line
            if (text.charAt(pos) - 33 == 61) {
                drawLine(text, lineStart, pos, align, lineY, offset);
                lineY += 9;
                lineStart = pos + 1;
            }
        }
        drawLine(text, lineStart, pos, align, lineY, offset);
    }

    /**
     * Draws one line with sheet 55 glyphs: positive align starts at 0, 0 centres and negative
     * aligns right, then the line moves by align + offset. '!' to 'f' map to glyphs 0 to 69, '¡'
     * to 70 and characters from '¿' on to 71 upward; anything else, such as a space, advances 2
     * pixels.
     */
    public static final void drawLine(String text, int start, int end, int align, int y, int offset) {
        int width = lineWidth(text, start, end);
        int lineY = y;
        int left;
        if (align > 0) {
            left = 0;
        }
        else if (align == 0) {
            left = (176 - width) / 2;
        }
        else {
            left = 176 - width;
        }
        int x = left + (align + offset);
        for (int pos = start; pos < end; pos++) {
            char ch;
            int glyph;
            if ((ch = text.charAt(pos)) >= '!' && ch <= 'f') {
                glyph = ch - 33;
            }
            else if (ch == '\u00a1') {
                glyph = 70;
            }
            else {
                if (ch < '\u00bf') {
                    x += 2;
                    continue;
                }
                glyph = 71 + ch - 191;
            }
            GameScreen.sprites[55].triggerCell(glyph, 0, x, lineY, false);
            x += GameScreen.sprites[55].getFrameWidth(glyph) + 1;
        }
    }

    /**
     * Width drawLine will use: glyph widths plus one-pixel gaps, minus the trailing gap.
     */
    public static final int lineWidth(String text, int start, int end) {
        int width = 0;
        for (int pos = start; pos < end; pos++) {
            char ch;
            int glyph;
            if ((ch = text.charAt(pos)) >= '!' && ch <= 'f') {
                glyph = ch - 33;
            }
            else if (ch == '\u00a1') {
                glyph = 70;
            }
            else {
                if (ch < '\u00bf') {
                    width += 2;
                    continue;
                }
                glyph = 71 + ch - 191;
            }
            width += GameScreen.sprites[55].getFrameWidth(glyph) + 1;
        }
        return width - 1;
    }

    /**
     * Stage-end sweep at percent of the board: column percent * 16 / 100 and the seven behind it
     * play a rising effect, and each call empties at most one more board column. 50 percent
     * animates columns 8 down to 1.
     */
    public static final void drawSweep(int percent) {
        final SpriteSheet effects = GameScreen.sprites[46];
        int column;
        for (int col = column = percent * 16 / 100; col > column - 8; col--) {
            if (col >= 0 && col < 16) {
                int step = (percent - col * 100 / 16) / 2;
                int x = 8 + col * 10;
                int y = 127 - col * 10 % 7 * 12;
                if (step <= 12) {
                    effects.triggerCell(17, step, x, 177 + (y - 177) * step / 12, false);
                }
                else {
                    effects.triggerCell(18, step - 12, x, y, false);
                }
            }
        }
        if (column >= 0 && column < 16 && GameScreen.sweepColumn != column) {
            if (GameScreen.sweepColumn < column) {
                GameScreen.sweepColumn++;
            }
            else {
                GameScreen.sweepColumn = 0;
            }
            for (int row = 0; row < 10; row++) {
                Block block;
                if ((block = GameScreen.boardCells[row * 16 + GameScreen.sweepColumn]).kind != 10) {
                    block.kind = 10;
                    block.flags = 1;
                    block.startEffect(7);
                }
            }
        }
    }

    /**
     * Draws story storyTextId in its window. Texts other than 109 stop at the top (scrollY 74) and
     * at the end, with arrows while more lies above or below.
     */
    public static final void drawStory(int speed) {
        GameScreen.sprites[48 + GameScreen.language].triggerCell(16, 0, 88, 109, false);
        boolean atEnd = drawScrolledLines(GameScreen.strings[GameScreen.storyTextId], 71, 182, speed);
        GameScreen.sprites[48 + GameScreen.language].triggerCell(14, 0, 29, 47, false);
        GameScreen.sprites[55].selectImage(0);
        int titleId;
        if (GameScreen.storyTextId == 109) {
            titleId = 84;
        }
        else {
            if (GameScreen.scrollY >= 74) {
                GameScreen.scrollY = 74;
            }
            else {
                GameScreen.sprites[48 + GameScreen.language].advanceCell(8, 1, 88, 69 + GameScreen.storyArrowOffset, true);
            }
            if (atEnd && speed >= 0) {
                GameScreen.scrollY += speed;
            }
            else {
                GameScreen.sprites[48 + GameScreen.language].advanceCell(9, 1, 88, 186, true);
            }
            if (GameScreen.storyTextId == 107) {
                titleId = 36;
            }
            else {
                titleId = 37;
            }
        }
        drawText(titleId, 0, GameScreen.titleY, GameScreen.storyTitleOffset);
        GameScreen.sprites[55].selectImage(1);
        drawSoftkeys(12, -1, 203);
    }

    // Returns true when the last line of the text is visible.
    private static boolean drawScrolledLines(String text, int top, int bottom, int speed) {
        boolean atEnd = false;
        SpriteSheet.setClipRect(0, top, 176, bottom);
        int length = text.length();
        int lineY = GameScreen.scrollY;
        int lineStart = 0;
        int lines = 0;
        int pos;
        for (pos = 0; pos < length; pos++) {
            if (text.charAt(pos) - 33 == 61) {
                if (lineY >= top) {
                    drawLine(text, lineStart, pos, 0, lineY, 0);
                    lines++;
                }
                lineStart = pos + 1;
                lineY += 9;
            }
            if (lineY >= bottom) {
                break;
            }
        }
        if (lineY >= top && lineY < bottom) {
            drawLine(text, lineStart, pos, 0, lineY, 0);
            lines++;
            // The end counts once the last line is more than 5 pixels above bottom.
            atEnd = lineY < bottom - 5;
        }
        if (lines == 0) {
            GameScreen.scrollY = bottom;
        }
        GameScreen.scrollY -= speed;
        SpriteSheet.resetClip();
        return atEnd;
    }

    /**
     * Help window for page 8: text 111 with rotation swapped, else 110. It clamps at the top and
     * stops at the end like drawStory.
     */
    public static final void drawHelp(int speed, boolean alternate) {
        boolean atEnd = drawScrolledLines(GameScreen.strings[alternate ? 111 : 110], 96, 171, speed);
        if (GameScreen.scrollY >= GameScreen.helpScrollTop) {
            GameScreen.scrollY = GameScreen.helpScrollTop;
        }
        else {
            GameScreen.sprites[48 + GameScreen.language].advanceCell(8, 1, 88, 74 + GameScreen.helpArrowOffset, true);
        }
        if (atEnd && speed >= 0) {
            GameScreen.scrollY += speed;
            return;
        }
        GameScreen.sprites[48 + GameScreen.language].advanceCell(9, 1, 88, 174, true);
    }

    /**
     * The flag check makes repeated calls do nothing more. notifyAll always runs, so any thread
     * waiting on pauseLock rechecks isPaused.
     */
    public final void pause() {
        synchronized (this.pauseLock) {
            if (!isPaused) {
                isPaused = true;
                this.onHide();
            }
            this.pauseLock.notifyAll();
        }
    }

    /**
     * Counterpart of pause; onShowResume runs only if a pause was in effect.
     */
    public final void resume() {
        synchronized (this.pauseLock) {
            if (isPaused) {
                isPaused = false;
                this.onShowResume();
            }
            this.pauseLock.notifyAll();
        }
    }

    /**
     * In states 1, 2, 4, 5, 11, 12 and 14 hiding goes through pause(), whose isPaused flag makes
     * onHide run once per pause. In other states onHide runs on every hide.
     */
    protected final void hideNotify() {
        if (GameScreen.screenState != 1 && GameScreen.screenState != 2 && GameScreen.screenState != 4 && GameScreen.screenState != 11 && GameScreen.screenState != 5 && GameScreen.screenState != 14 && GameScreen.screenState != 12) {
            this.onHide();
        }
        else {
            this.pause();
        }
    }

    /**
     * This uses the state list of hideNotify but for 11, which onHide turns into 5, so a pause made
     * through pause() is undone through resume().
     */
    protected final void showNotify() {
        if (GameScreen.screenState != 1 && GameScreen.screenState != 2 && GameScreen.screenState != 4 && GameScreen.screenState != 5 && GameScreen.screenState != 14 && GameScreen.screenState != 12) {
            this.onShowResume();
        }
        else {
            this.resume();
        }
    }

    /**
     * The canvas was hidden: stop music for a later resume, turn an interrupted round into the
     * pause page, pause the briefing clock, and on the results screen free the player.
     */
    protected final void onHide() {
        GameScreen.repaintRequested = true;
        GameScreen.hidden = true;
        if (isPlayerRunning()) {
            releasePlayer();
            GameScreen.musicResume = 1;
        }
        // The menu mode is saved before being forced to 3. savedScreen must be taken before
        // setState(5) replaces state.
        if (GameScreen.screenState == 11 || (GameScreen.screenState == 4 && GameScreen.pieceInPlay)) {
            GameScreen.savedMenuPage = GameScreen.menuPage;
            GameScreen.menuPage = 3;
            pauseGame();
            GameScreen.savedScreen = GameScreen.screenState;
            setState(5);
        }
        if (GameScreen.screenState == 22) {
            pauseGame();
        }
        // The menu position resets whenever menuPage is 3, including the pause just entered,
        // unless animPhase is 4.
        if (GameScreen.menuPage == 3 && GameScreen.animPhase != 4) {
            GameScreen.menuSelections[3] = 0;
            GameScreen.menuAction = 0;
            GameScreen.animPhase = 0;
            GameScreen.animCounter = 0;
        }
        if (GameScreen.screenState == 20) {
            releasePlayer();
            closePlayer();
            System.gc();
        }
    }

    /**
     * The canvas is visible again: request the music resume for states that do not restart it
     * themselves, forget keys held while hidden, and resume the briefing clock.
     */
    protected final void onShowResume() {
        GameScreen.repaintRequested = true;
        GameScreen.hidden = false;
        if (GameScreen.screenState != 5 && GameScreen.screenState != 0 && GameScreen.screenState != 7 && GameScreen.screenState != 22 && GameScreen.screenState != 20 && GameScreen.musicResume == 1) {
            GameScreen.musicResume = 2;
        }
        clearAllKeys();
        if (GameScreen.screenState == 22) {
            resumeGame();
        }
        System.gc();
    }

    /**
     * In saveData the name is at 0 to 5, avatarIndex at 10, option at 11, progress at 12, scores at
     * 138 to 177 and score names at 178 to 237. The whole 355-byte array is stored as one record.
     */
    private static void setByte(int offset, int value) {
        GameScreen.saveData[offset] = (byte) value;
    }

    private static byte getByte(int offset) {
        return GameScreen.saveData[offset];
    }

    // Stores a little-endian 32-bit value.
    private static void setInt(int offset, int value) {
        GameScreen.saveData[offset] = (byte) (value & 0xff);
        GameScreen.saveData[offset + 1] = (byte) (value >> 8 & 0xff);
        GameScreen.saveData[offset + 2] = (byte) (value >> 16 & 0xff);
        GameScreen.saveData[offset + 3] = (byte) (value >> 24 & 0xff);
    }

    /**
     * Reads the little-endian value back; bytes 0x10, 0x27, 0 and 0 give 10000.
     */
    private static int getInt(int offset) {
        return (GameScreen.saveData[offset] & 0xff) + ((GameScreen.saveData[offset + 1] & 0xff) << 8) + ((GameScreen.saveData[offset + 2] & 0xff) << 16)
                + ((GameScreen.saveData[offset + 3] & 0xff) << 24);
    }

    // Names are stored as six bytes, each character minus 32, padded with zeros.
    private static void setString(int offset, String text) {
        // A character stored as 0, such as a space, ends the name when getString reads it back.
        int index = 0;
        while (index < 6) {
            if (index >= text.length()) {
                setByte(offset, 0);
            }
            else {
                setByte(offset, text.charAt(index) - 32);
            }
            index++;
            offset++;
        }
    }

    private static String getString(int offset) {
        String text = "";
        for (int index = 0; index < 6 && getByte(offset) != 0; index++, offset++) {
            text = text + (char) (getByte(offset) + 32);
        }
        return text;
    }

    // Inserts the score into the table of ten scores; returns its rank or -1.
    private static int insertHighScore(int score) {
        // Offsets 138 to 174 hold scores from lowest to highest. The score climbs while it beats
        // the next entry, shifting each beaten entry down a place; beating 138 and 142 but not 146
        // leaves it at 142 with rank 9.
        int rank = -1;
        int nameOffset = 178;
        int scoreOffset = 138;
        while (scoreOffset <= 174 && score > getInt(scoreOffset)) {
            if (scoreOffset != 138) {
                setInt(scoreOffset - 4, getInt(scoreOffset));
                setString(nameOffset - 6, getString(nameOffset));
            }
            setInt(scoreOffset, score);
            setString(nameOffset, GameScreen.playerName);
            rank = 10 - (scoreOffset - 138) / 4;
            scoreOffset += 4;
            nameOffset += 6;
        }
        return rank;
    }

    /**
     * Clears progress from byte 11 on, keeping name, rotation, language, sound and avatar bytes,
     * then restores defaults and writes the record.
     */
    private static void resetSaveData() {
        for (int i = 11; i < 355; ++i) {
            GameScreen.saveData[i] = 0;
        }
        for (int i = 0; i < 10; ++i) {
            GameScreen.menuSelections[i] = 0;
        }
        GameScreen.avatarIndex = 0;
        setByte(10, GameScreen.avatarIndex);
        setByte(11, GameScreen.unlockedAvatars = 4);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameScreen.strings[105]);
        setString(0, GameScreen.textBuffer.toString().trim());
        GameScreen.playerName = getString(0);
        GameScreen.instructionsDeclined = 0;
        GameScreen.mapNode = 0;
        GameScreen.lastUnlockedNode = 0;
        GameScreen.skinsUnlocked = 1;
        GameScreen.levelIndex = 0;
        loadScoreTable(GameScreen.levelIndex);
        GameScreen.plainBackground = false;
        setByte(12, GameScreen.instructionsDeclined);
        setByte(327 + 12 + 3, 0);
        syncRecordStore(true);
        GameScreen.menuSelections[2] = 0;
    }

    /**
     * With save true the whole array is written, either added as a new record when the store is empty
     * or overwriting record 1. With save false record 1 is read into saveData. False is returned only
     * when there is nothing to read, and an exception is reported but still returns true.
     */
    public static final boolean syncRecordStore(final boolean save) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("/lumines.sav", true);
            if (recordStore.getNumRecords() <= 0) {
                if (!save) {
                    recordStore.closeRecordStore();
                    return false;
                }
                recordStore.addRecord(GameScreen.saveData, 0, GameScreen.saveData.length);
            }
            else if (save) {
                recordStore.setRecord(1, GameScreen.saveData, 0, GameScreen.saveData.length);
            }
            else {
                recordStore.getRecord(1, GameScreen.saveData, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (final Exception ex) {
            Profiler.logException(ex);
            try { recordStore.closeRecordStore(); } catch (final Exception ex2) {}
        }
        return true;
    }

    // Follows the key sequence 1, 3, 6, 0; returns true when it completes.
    private static boolean checkKeySequence() {
        // Any other key restarts the sequence, and the completing key resets it too, so it can be
        // entered again.
        if (isKeyPressed(GameScreen.sequenceKey)) {
            switch (GameScreen.sequenceKey) {
                case 1: {
                    GameScreen.sequenceKey = 2;
                    return true;
                }
                case 2: {
                    GameScreen.sequenceKey = 8;
                    break;
                }
                case 8: {
                    GameScreen.sequenceKey = 64;
                    break;
                }
                case 64: {
                    GameScreen.sequenceKey = 1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (isAnyKeyPressed()) {
            GameScreen.sequenceKey = 2;
        }
        return false;
    }

    /**
     * Held bits stay until their release is seen, so a key pressed and released in the same frame
     * still counts as pressed and held that frame.
     */
    public static final void clearKeys() {
        GameScreen.keysHeld &= ~GameScreen.keysReleased;
        GameScreen.keysPressed = 0;
        GameScreen.keysReleased = 0;
    }

    protected final void keyPressed(final int keyCode) {
        // Codes pass through the MIDlet's converter before keyMask, and keysHeld takes every key
        // pressed this frame.
        GameScreen.keysPressed |= keyMask(LuminesMIDlet.minisoyoKeyConvert(keyCode));
        GameScreen.keysHeld |= GameScreen.keysPressed;
    }

    protected final void keyReleased(final int keyCode) {
        GameScreen.keysReleased |= keyMask(LuminesMIDlet.minisoyoKeyConvert(keyCode));
    }

    public static final boolean isKeyHeld(int mask) {
        if ((GameScreen.keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyPressed(int mask) {
        if ((GameScreen.keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isAnyKeyHeld() {
        // 0x1ffff covers codes 1 to 5 and the digit, star and pound masks, but not 131072 or
        // 262144.
        if ((GameScreen.keysHeld & 0x1ffff) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isAnyKeyPressed() {
        if (GameScreen.keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static final void clearAllKeys() {
        GameScreen.keysHeld = 0;
        GameScreen.keysPressed = 0;
        GameScreen.keysReleased = 0;
    }

    /**
     * Maps a key code to one bit: codes 1 to 7 to bits 14, 15, 12, 13, 16, 17 and 18, the digits
     * to bits 0 to 9, pound and star to 10 and 11. Other codes give 0, and negative codes are
     * folded first.
     */
    private static int keyMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1: {
                return 16384;
            }
            case 2: {
                return 32768;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            case 5: {
                return 65536;
            }
            case 6: {
                return 131072;
            }
            case 7: {
                return 262144;
            }
            case KEY_POUND: {
                return 1024;
            }
            case KEY_STAR: {
                return 2048;
            }
            case KEY_NUM0: {
                return 1;
            }
            case KEY_NUM1: {
                return 2;
            }
            case KEY_NUM2: {
                return 4;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM4: {
                return 16;
            }
            case KEY_NUM5: {
                return 32;
            }
            case KEY_NUM6: {
                return 64;
            }
            case KEY_NUM7: {
                return 128;
            }
            case KEY_NUM8: {
                return 256;
            }
            case KEY_NUM9: {
                return 512;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * deviceLost is set on deviceUnavailable, and the deviceAvailable branch runs only after such
     * a loss. In state 2 playback restarts and any start error is ignored. In state 4 only
     * trackStarted is cleared.
     */
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event == "started") {}
        else if (event == "stopped") {}
        else if (event == "deviceUnavailable") {
            GameScreen.deviceLost = true;
        }
        else if (event == "durationUpdated") {}
        else if (event == "closed") {}
        else if (event == "deviceAvailable" && GameScreen.deviceLost) {
            GameScreen.deviceLost = false;
            if (GameScreen.screenState == 4) {
                GameScreen.trackStarted = false;
            }
            else if (GameScreen.screenState == 2) {
                try {
                    player.start();
                }
                catch (final Exception ex) {}
            }
        }
    }

    /**
     * Replaces the music player with a MIDI player for soundId, a packed two-character resource
     * name, and registers the game canvas as its listener.
     */
    public static final void loadSound(final int soundId) {
        InputStream resourceAsStream = null;
        try {
            closePlayer();
            final String resourceName = "/" + (char)(soundId >> 8 & 0xFF) + (char)(soundId & 0xFF);
            resourceAsStream = GameScreen.class.getResourceAsStream(resourceName);
            if (GameScreen.musicPlayer != null) {
                GameScreen.musicPlayer.close();
                GameScreen.musicPlayer = null;
                System.gc();
                Thread.yield();
            }
            GameScreen.musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
            GameScreen.musicPlayer.addPlayerListener(LuminesMIDlet.game);
            // The player is realized and prefetched before the stream is closed. loadedSoundId
            // changes only when every step succeeds. A failure closes the player and the stream
            // and shows an error Alert.
            GameScreen.musicPlayer.realize();
            GameScreen.musicPlayer.prefetch();
            resourceAsStream.close();
            GameScreen.loadedSoundId = soundId;
        }
        catch (final Exception ex) {
            closePlayer();
            try { resourceAsStream.close(); } catch (final Exception ex2) {}
            Display.getDisplay(LuminesMIDlet.instance).setCurrent(new Alert("Except in load ", ex.toString(), null, AlertType.ERROR));
        }
    }

    /**
     * Sets the player volume to 33 per step, 0 to 99, and stops playback at 0.
     */
    private static void applyVolume() {
        if (GameScreen.musicPlayer == null) {
            return;
        }
        ((VolumeControl)GameScreen.musicPlayer.getControl("VolumeControl")).setLevel(GameScreen.soundVolume * 33);
        if (GameScreen.soundVolume == 0) {
            stopPlayer();
        }
        GameScreen.appliedVolume = GameScreen.soundVolume;
    }

    /**
     * Starts the player if sound is on and it has not started (400 is Player.STARTED). It realizes
     * from UNREALIZED (100) and prefetches from REALIZED (200) with short sleeps between, and
     * loops without end only in play state 4.
     */
    public static final void playMusic() {
        if (GameScreen.musicPlayer == null || GameScreen.soundVolume == 0) {
            return;
        }
        if (GameScreen.musicPlayer.getState() == 400) {
            return;
        }
        try {
            if (GameScreen.musicPlayer.getState() == 100) {
                GameScreen.musicPlayer.realize();
            }
            Thread.sleep(50L);
            if (GameScreen.musicPlayer.getState() == 200) {
                GameScreen.musicPlayer.prefetch();
            }
            Thread.sleep(50L);
            if (GameScreen.screenState == 4) {
                GameScreen.musicPlayer.setLoopCount(-1);
            }
            else {
                GameScreen.musicPlayer.setLoopCount(1);
            }
            Thread.sleep(50L);
            GameScreen.musicPlayer.start();
            applyVolume();
        }
        catch (final Exception ex) {
            closePlayer();
            Profiler.logException(ex);
        }
    }

  public static final boolean isPlayerRunning()
  {
    if ((musicPlayer != null) && (musicPlayer.getState() == 400)) return true;
    return false;
  }
  /**
   * Stops and deallocates a started player, ignoring errors; playMusic can prefetch and start it
   * again.
   */
  private static void stopPlayer() {
    try {
      if ((musicPlayer != null) && (musicPlayer.getState() == 400)) {
        musicPlayer.stop();
        musicPlayer.deallocate();
      }
    }
    catch (Exception ex)
    {
    }
  }
  private static void releasePlayer() { try { if ((musicPlayer != null) && (musicPlayer.getState() == 400)) {
        musicPlayer.stop();
        musicPlayer.deallocate();
      }
    }
    catch (Exception ex)
    {
    }
  }
  /**
   * Restarts a stopped player when sound is on. If starting fails, the sound is loaded again from
   * loadedSoundId and played.
   */
  private static void resumePlayer() {
    if ((musicPlayer != null) && (soundVolume != 0)) {
      if (musicPlayer.getState() == 400) return;
      try {
        musicPlayer.start();
        applyVolume();
      }
      catch (Exception ex)
      {
        loadSound(loadedSoundId);
        playMusic();
      }
    }
  }
  /**
   * Stops, closes and forgets the player, so the next music needs loadSound.
   */
  private static void closePlayer() {
    if (musicPlayer != null) {
      stopPlayer();
      musicPlayer.close();
      musicPlayer = null;
    }
  }
  /**
   * Reads the language file: a count, then that many UTF strings. The image cache is recreated to
   * match, which empties it.
   */
  public static final void loadStrings()
  {
    try
    {
      DataInputStream stream = new DataInputStream(GameScreen.class.getResourceAsStream(currentLanguageFile));
      stringCount = stream.readShort();
      strings = new String[stringCount];
      for (int i = 0; i < stringCount; i++)
        strings[i] = stream.readUTF();
      images = new Image[stringCount - 156];
      stream.close();
    }
    catch (Exception ex) {
      Profiler.logException(ex);
    }
  }

  /**
   * The first call only allocates the board, preview and computer blocks. Later calls set up a
   * game: the split for mode 5, the starting score, the first round through startNextRound, and
   * the stage for modes other than 0, which startNextRound sets up itself.
   */
  private static void initBoard() {
    // Seeding from the game clock varies the pieces between games.
    randomSeed = (int)clockMillis;
    if (boardCells == null) {
      boardCells = new Block[160];
      for (int i = 0; i < 160; i++)
        boardCells[i] = new Block();
      for (int i = 0; i < 12; i++)
        blocks[i] = new Block();
      for (int i = 0; i < 4; i++)
        computerNextPiece[i] = new Block();
      return;
    }
    if (currentMode == 5) {
      computerActive = true;
      splitColumn = 8;
      playerCleared = 0;
      opponentCleared = 0;
      fillBlocks(actorComputer.blocks, 0);
      fillBlocks(computerNextPiece, 0);
      actorComputer.setRange(splitColumn, 16);
      actorComputer.spawn((splitColumn + 16) / 2 - 1, null);
      actorComputer.updateColumnSpan();
    } else {
      computerActive = false;
      splitColumn = 16;
    }
    // A saved score is restored only when restoreSavedScore is set, and the flag is cleared so later
    // rounds start from 0.
    currentScore = restoreSavedScore ? getInt(343 + levelIndex * 4) : 0;
    restoreSavedScore = false;
    totalScore = 0;
    playTime = 0L;
    if ((currentMode == 5) && (mapNode == -1))
      roundIndex = -1;
    startNextRound();
    if (currentMode != 0)
      setupStage();
    bonusTier = -1;
    chainBlockTimer = 0;
    bombTimer = 0;
    itemTimer = 0;
  }

  /**
   * Prepares a stage: empties the board (mode 0 fills it from the layout and resets the items),
   * fills the player's piece and preview, spawns it centred in the player's range, restarts the
   * beat and records the stage's starting score and time.
   */
  public static final void setupStage()
  {
    for (int i = 0; i < 160; i++) {
      boardCells[i].reset();
    }
    if (currentMode == 0) {
      // Board layout is packed two cells per byte, high nibble first
      for (int i = 0; i < 160; i++) {
        int kind;
        // A byte of 0x3A gives kind 3 to the even cell and 10, the empty kind, to the odd cell.
        if (i % 2 == 0)
          kind = boardData[roundIndex][(i >> 1)] >> 4 & 0xF;
        else {
          kind = boardData[roundIndex][(i >> 1)] & 0xF;
        }
        boardCells[i].setKind(kind);
        // Cells are placed 10 pixels apart, so cell 17 sits at (10, 10).
        boardCells[i].setPosition(i % 16 * 10, i / 16 * 10);
      }
      // scriptedPieceIndex serves as the index of the next scripted piece for fillBlocks.
      scriptedPieceIndex = 0;
      scriptedPieceCount = (boardData[roundIndex].length - 80) / 3;
      for (int i = 0; i < 36; i++) {
        flyingItems[i] = -1;
      }
      newestItemSlot = -3;
      itemsCollected = 0;
      itemGaugeFrame = -1;
      clearWave = 0;
    }
    stageGoal = getStageParam(3);
    // Integer percentage, so a stageGoal of 205 gives 184.
    nearGoalThreshold = 90 * stageGoal / 100;
    settlePending = false;
    boardSettled = false;
    pieceInPlay = true;
    sweepEnabled = true;
    goalReached = false;
    movePlanned = false;
    dropPlanned = false;
    dropWait = 0;
    planWait = 0;
    queueSlideX = 0;
    queueSlideY = 0;
    fillBlocks(actorPlayer.blocks, 0);
    fillBlocks(blocks, 0);
    fillBlocks(blocks, 4);
    fillBlocks(blocks, 8);
    actorPlayer.setRange(0, splitColumn);
    actorPlayer.spawn(splitColumn / 2 - 1, null);
    actorPlayer.updateColumnSpan();
    restartBeat();
    skinPhase = 0;
    goalProgress = 0;
    progressAtSweepStart = 0;
    barDelayUntil = 0L;
    barShown = 0;
    barFilling = false;
    clearedCells = 0;
    comboBonus = 0;
    colorSet = 0;
    stageStartTime = playTime;
    roundStartScore = currentScore;
    savedPrevScore = totalScore;
    savedBest = bestTotalScore;
    bestRun = 0;
    splitFlashFrame = -1;
    if (modeBestScore >= 999999)
      modeBestScore = 999999;
  }
  public static final void resumeGame() {
    // The play clock stood still while paused, so the round time goes on from where it stopped.
    baseMillis = clockMillis - playTime;
    clearAllKeys();
    roundPaused = false;
    resumePlayer();
  }

  public static final void pauseGame()
  {
    // roundPaused makes repeated pauses a no-op until resumeGame or restartClock clears it.
    if (!roundPaused) {
      releasePlayer();
      roundPaused = true;
      elapsedTicks = 0;
    }
  }

  private static void restartClock() {
    resetFrameTime = true;
    roundPaused = false;
    updateTimer(true);
  }

  private static void updateTimer(boolean reset) {
    prevBeatTenth = beatTenth;
    beatTenth = beatRemainder();
    if (reset)
      elapsedTicks = 0;
    else
      elapsedTicks = (int)((beatTenth - prevBeatTenth + 10L) % 10L);
  }

  // Linear congruential generator; returns a value in [0, bound)
  private static int nextRandom(int bound) {
    if (bound != 0) {
      // The product can overflow int, so randomSeed may go negative. The remainder is negated
      // below. A seed of 1 gives 236200, and 236200 % 100 is 0.
      randomSeed = (randomSeed * 59051 + 177149) % 14348907;
      bound = randomSeed % bound;
      if (bound < 0) bound = -bound;
    }
    return bound;
  }

  private static void fillBlocks(Block[] blockArr, int start) {
    int specialPlaced = 0;
    int shapeKind = 0;

    int[] kinds = new int[4];

    if (currentMode == 0)
    {
      // Scripted pieces stored after the 80 board bytes, three bytes each
      if (scriptedPieceIndex < scriptedPieceCount) {
        byte packed = boardData[roundIndex][(80 + scriptedPieceIndex * 3)];
        int shape = packed & 0xF;

        byte packed2 = boardData[roundIndex][(80 + scriptedPieceIndex * 3 + 1)];
        blockArr[start].setKind((packed2 & 0xF0) >> 4);
        blockArr[(start + 1)].setKind(packed2 & 0xF);

        byte packed3 = boardData[roundIndex][(80 + scriptedPieceIndex * 3 + 2)];
        blockArr[(start + 2)].setKind((packed3 & 0xF0) >> 4);
        blockArr[(start + 3)].setKind(packed3 & 0xF);

        shapeBlocks(shape, blockArr, start);
        scriptedPieceIndex += 1;

        return;
      }

      int roll = nextRandom(100);
      // getStageParam(11) and getStageParam(12) are cumulative thresholds on a 0..99 roll.
      if (roll < getStageParam(11))
        shapeKind = 0;
      else if (roll < getStageParam(12))
        shapeKind = 6;
      else {
        shapeKind = 1;
      }

      // pairValue/altValue start as 0/1 or 1/0. With odd colorMode they may shift to 1/2 or
      // double to 0/2 or 2/0.
      int pairValue = nextRandom(2);
      int altValue = 1 - pairValue;
      if ((colorMode & 0x1) != 0) {
        int variant = nextRandom(3);
        if (variant == 1) {
          pairValue++;
          altValue++;
        }
        else if (variant == 2) {
          pairValue *= 2;
          altValue *= 2;
        }
      }
      roll = nextRandom(100);
      for (int k = 0; k < 4; k++) {
        kinds[k] = pairValue;
      }

      // Below getStageParam(13) all four slots match. Below 14 one slot differs. Below 15 two
      // neighbouring slots differ. Otherwise slots 1 and 3 differ.
      if (roll >= getStageParam(13)) {
        if (roll < getStageParam(14)) {
          kinds[nextRandom(4)] = altValue;
        } else if (roll < getStageParam(15)) {
          int slot = nextRandom(4);
          int slotB = (slot + 1) % 4;
          int slotC = (slot + 2) % 4;
          int slotD = (slot + 3) % 4;

          kinds[slotB] = pairValue;
          kinds[slot] = pairValue;
          kinds[slotC] = altValue;
          kinds[slotD] = altValue;
        } else {
          kinds[3] = altValue;
          kinds[1] = altValue;
        }
      }

      if ((roll = getStageParam(9)) != 0) {
        bombTimer += 1;
        if (nextRandom(bombTimer + roll) >= roll) {
          bombTimer -= roll;
          int kind = nextRandom(roll);
          int pos = nextRandom(4);

          if (kind < getStageParam(6))
            kinds[pos] = 3;
          else if (kind < getStageParam(7))
            kinds[pos] = 4;
          else if (kind < getStageParam(8))
            kinds[pos] = 5;
          else {
            kinds[pos] = 6;
          }
          specialPlaced = 1;
        }
      }
      if ((roll = getStageParam(10)) != 0) {
        itemTimer += 1;
        if ((specialPlaced == 0) && 
          (nextRandom(itemTimer + roll) >= roll)) {
          itemTimer -= roll;
          kinds[nextRandom(4)] = 7;
          specialPlaced = 1;
        }
      }

    }
    else
    {
      if (currentMode == 5) {
        int roll = nextRandom(100);
        if (roll < activeTable[35 + cursorIndex * 7])
          shapeKind = 0;
        else if (roll < activeTable[36 + cursorIndex * 7])
          shapeKind = 6;
        else {
          shapeKind = 1;
        }
      }
      for (int k = 0; k < 4; k++) {
        kinds[k] = nextRandom(2);
      }
    }
    int roll;
    if ((currentMode != 6) && ((roll = getStageParam(4)) != 0)) {
      chainBlockTimer += 1;
      if ((specialPlaced == 0) && 
        (nextRandom(chainBlockTimer + roll) > roll)) {
        chainBlockTimer -= roll;
        kinds[nextRandom(4)] += 12;
      }
    }
    for (int k = 0; k < 4; k++) {
      blockArr[(start + k)].setKind(kinds[k]);
    }
    shapeBlocks(shapeKind, blockArr, start);
  }

  private static void shapeBlocks(int shape, Block[] blockArr, int start)
  {
    switch (shape) {
    case 0:
      blockArr[(start + 0)].setPosition(0, 0);
      blockArr[(start + 1)].setPosition(10, 0);
      blockArr[(start + 2)].setPosition(10, 10);
      blockArr[(start + 3)].setPosition(0, 10);
      break;
    case 1:
      blockArr[(start + 0)].setPosition(0, 10);
      blockArr[(start + 1)].setPosition(10, 10);
      blockArr[(start + 2)].setPosition(10, 0);
      blockArr[(start + 3)].setPosition(20, 0);
      break;
    default:
      blockArr[(start + 0)].setPosition(0, 10);
      blockArr[(start + 1)].setPosition(10, 10);
      blockArr[(start + 2)].setPosition(20, 10);
      blockArr[(start + 3)].reset();
      blockArr[(start + 3)].setPosition(10, 10);
    }
  }

  public static final void resetRound() {
    skinPhase = 0;
    roundStartScore = currentScore;
    stageStartTime = playTime;
  }

  private static void restoreScore() {
    currentScore = roundStartScore;
    totalScore = savedPrevScore;
    bestTotalScore = savedBest;
    modeBestScore = getInt(238 + cursorIndex * 4);
  }

  public static final void addScore(int points) {
    currentScore += points;
    // The score is capped at 999999, and modeBestScore follows it upward.
    if (currentScore >= 999999)
      currentScore = 999999;
    if (modeBestScore >= 999999)
      modeBestScore = 999999;
    if (currentScore >= modeBestScore)
      modeBestScore = currentScore;
  }

  public static final void countClearedCell(int col, int row) {
    if (currentMode == 5) {
      // Columns left of splitColumn are the player's and count toward playerCleared, the rest toward opponentCleared.
      if (tileAt(col, row).getColumn() < splitColumn)
        playerCleared += 1;
      if (tileAt(col, row).getColumn() >= splitColumn)
        opponentCleared += 1;
    }
  }

  private static void updateBoard()
  {
    if (screenState != 22) {
      if (computerActive)
        updateCpuPlayer();
      if (pieceInPlay)
        handleInput();
    }
    // Elapsed time is frozen while headerSlide is nonzero. It counts from baseMillis, which resumeGame
    // moves on by the time spent paused.
    if (headerSlide == 0)
      playTime = (clockMillis - baseMillis);
    if (boardSettled) {
      boardSettled = false;
      dropRemaining();
      resetPlanTimer(true, null);
    }

    if ((currentMode == 4) && 
      (playTime >= timeAttackTable[(0 + chosenItem)] * 1000)) {
      endRound(true, null);
    }

    if ((currentMode == 6) && 
      (playTime >= puzzleHeader[(0 + chosenItem)] * 1000)) {
      endRound(false, null);
    }

    Block tile;
    for (int column = 0; column < 16; column++)
    {
      // Rows are scanned bottom-up, so a tile moved into row+1 has already been passed and drops
      // at most one row per frame. A falling tile in row 9 would read past index 159. Only the
      // unsupported branch of the settling pass below sets falling, and it never touches the bottom row.
      for (int row = 9; row >= 0; row--) {
        if ((tile = boardCells[(row * 16 + column)]).falling) {
          int idx = row * 16 + column;

          boardCells[idx] = boardCells[(idx + 16)];
          boardCells[(idx += 16)] = tile;

          tile.setPosition(column * 10, (row + 1) * 10);

          // The tile stops on the floor or on a resting non-empty cell. settlePending then requests the
          // settling pass below.
          if ((idx + 16 >= 160) || ((boardCells[(idx + 16)].kind != 10) && (!boardCells[(idx + 16)].falling)))
            settlePending = true;
          else
            tile.falling = true;
        }
      }
    }
    if (queueSlideX != 0) {
      int step = 5;
      if (queueSlideX > 0) step = -5;
      queueSlideX += step;
      // queueSlideX moves 5 toward zero each frame and snaps to 0 when it would cross. 7 becomes 2,
      // then 0.
      if (queueSlideX * step > 0) queueSlideX = 0;
    }
    if (pieceInPlay) {
      if (currentMode == 5)
        actorComputer.tickFall();
      actorPlayer.tickFall();
    }
    updateBeat();
    if (!settlePending) return;
    settlePending = false;

    for (int index = 159; index >= 144; index--)
      if (boardCells[index].kind != 10)
        boardCells[index].flags &= ~0xF82;
    for (int index = 143; index >= 0; index--)
      if (boardCells[index].kind != 10)
        if ((boardCells[(index + 16)].kind != 10) && (!boardCells[(index + 16)].falling)) {
          boardCells[index].flags &= ~0x782;
        } else {
          boardCells[index].falling = true;
          boardCells[index].flags &= ~0xF82;
        }
    if (currentMode == 6) {
      markMatches();
    }
    // Look for 2x2 squares of matching cells
    for (int column = 0; column < 15; column++) {
      for (int row = 8; row >= 0; row--) {
        if (((tile = boardCells[(row * 16 + column)]).kind < 10) && (!tile.falling)) {
          int matched = 0;
          int pos = row * 16 + column;

          Block right = boardCells[(pos + 1)];
          Block below = boardCells[(pos + 16)];
          Block diag = boardCells[(pos + 16 + 1)];

          if (tile.kind >= 3)
          {
            if ((right.kind >= 3) && (right.kind <= 8))
            {
              if ((below.kind < 3) || (below.kind > 8))
              {
                if (below.kind < 10) if (diag.isCompatible(below.kind)) matched = 1;  
              }
              else if (diag.kind < 10) matched = 1; 
            }
            else if (right.kind < 10) if ((below.isCompatible(right.kind)) && (diag.isCompatible(right.kind)))
                matched = 1; 
          } else if ((right.isCompatible(tile.kind)) && (below.isCompatible(tile.kind)) && (diag.isCompatible(tile.kind)))
            matched = 1;
          if (matched != 0) {
            if ((tile.flags & 0x800) == 0)
              tile.startEffect(2);
            tile.flags |= 2560;
            right.flags |= 1536;
            below.flags |= 512;
            diag.flags |= 512; } else { if ((tile.flags & 0x801) != 2048) continue;
            tile.flags &= -2049;
            tile.clearEffect();
            right.flags &= -1025;
          }
        }
      }
    }
    for (int index = 0; index < 160; index++) {
      if (((tile = boardCells[index]).flags & 0x241) == 576) fillConnected(index % 16, index / 16);
      if (((tile.flags & 0x221) == 544) && (tile.kind <= 6)) clearLinked(index % 16, index / 16, tile.kind);
    }
  }
  private static void fillConnected(int col, int row) {
    Block tile = boardCells[row * 16 + col];
    // 0x80 is set before recursing so the cell records that this flood reached it. Recursion only
    // follows neighbours for which canMerge accepts the starting tile's type.
    tile.flags |= 128;
    if ((tile.kind >= 3) && (tile.kind <= 6)) {
      clearLinked(col, row, tile.kind);
    }
    if ((row + 1 < 10) && (boardCells[(row + 1) * 16 + col].canMerge(tile.kind)))
      fillConnected(col, row + 1);
    if ((row - 1 >= 0) && (boardCells[(row - 1) * 16 + col].canMerge(tile.kind)))
      fillConnected(col, row - 1);
    if ((col + 1 < 16) && (boardCells[(row * 16 + col + 1)].canMerge(tile.kind)))
      fillConnected(col + 1, row);
    if ((col - 1 >= 0) && (boardCells[(row * 16 + col - 1)].canMerge(tile.kind)))
      fillConnected(col - 1, row);
  }
  // Kind 3 clears the surrounding cells, 4 the row, 5 the column, 6 both
  private static void clearLinked(int col, int row, int kind) {
    Block tile;
    if ((tile = tileAt(col, row)).kind >= 10)
      return;
    tile.flags |= 256;
    Block neighbor;
    if (kind == 3)
      for (int dir = 0; dir < 8; dir++)
        if ((neighbor = tileAt(col + directionDeltas[(dir * 2)], row + directionDeltas[(dir * 2 + 1)])).kind < 10)
          if ((neighbor.flags & 0x100) == 0) {
            neighbor.flags |= 256;
            if (((neighbor.flags & 0x21) == 32) && (!neighbor.falling) && (neighbor.kind <= 6))
              clearLinked(col + directionDeltas[(dir * 2)], row + directionDeltas[(dir * 2 + 1)], neighbor.kind);
          }
    if ((kind == 4) || (kind == 6))
      for (int dir = 0; dir < 16; dir++)
        if ((neighbor = tileAt(dir, row)).kind < 10)
          if ((neighbor.flags & 0x100) == 0) {
            neighbor.flags |= 256;
            if (((neighbor.flags & 0x221) == 544) && (!neighbor.falling) && (neighbor.kind <= 6))
              clearLinked(dir, row, neighbor.kind);
          }
    if ((kind == 5) || (kind == 6))
      for (int dir = 0; dir < 10; dir++)
        if ((neighbor = tileAt(col, dir)).kind < 10)
          if ((neighbor.flags & 0x100) == 0) {
            neighbor.flags |= 256;
            if (((neighbor.flags & 0x221) == 544) && (!neighbor.falling) && (neighbor.kind <= 6))
              clearLinked(col, dir, neighbor.kind);
          }
  }
  private static void dropRemaining() {
    for (int index = 159; index >= 0; index--) {
      // Cells marked 0x1000 without 0x1 become empty (type 10, flags 1), and settlePending makes the next
      // frame settle the tiles above.
      if ((boardCells[index].flags & 0x1001) == 4096) {
        boardCells[index].kind = 10;
        boardCells[index].flags = 1;
        settlePending = true;
      }
    }
    comboBonus = 0;
    if ((currentMode != 4) && (currentMode != 5) && (currentMode != 6) && (currentMode != 7)) {
      int uniform;
      // An all-empty board earns allClearBonus and returns early. Any other result except 11 earns singleColorBonus
      // instead. Modes 4 to 7 get neither.
      if ((uniform = uniformTileType()) == 10) {
        addScore(allClearBonus);
        allClearLabelTimer = 20;
        return;
      }
      if (uniform != 11) {
        addScore(singleColorBonus);
        singleColorLabelTimer = 20;
      }
    }
  }

    // =========================================================================
    //  Detonate the special block at (x, y) and clear the cells it reaches

    private static void detonate(int x, int y) {
        Block cell = tileAt(x, y);
        cell.flags |= 8192;

        if (cell.kind == 4) cell.startEffect(4);
        else if (cell.kind == 5) cell.startEffect(5);
        else if (cell.kind == 6) cell.startEffect(6);

        if (cell.kind == 3) {
            int[] neighbours = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
            for (int i = 0; i < 8; i++) {
                Block nb;
                if ((nb = tileAt(x + neighbours[i * 2], y + neighbours[i * 2 + 1])).kind >= 3 && nb.kind <= 6 && (nb.flags & 8192) == 0)
                    detonate(x + neighbours[i * 2], y + neighbours[i * 2 + 1]);
                if (nb.kind < 10) {
                    int score = cellPoints;
                    if (nb.kind == 8) {
                        // A type 8 cell stores the running score, cellPoints plus bonusCellPoints, as its
                        // own points.
                        nb.effectPoints = (score += bonusCellPoints);
                        nb.startEffect(32);
                    }
                    if (nb.kind == 7)
                        recordEffect(nb);
                    addScore(score);
                    countClearedCell(x + neighbours[i * 2], y + neighbours[i * 2 + 1]);
                    if ((nb.flags & 4096) == 0) goalProgress++;
                    nb.kind = 10; nb.flags = 1; nb.startEffect(7);
                }
            }
        }

        if (cell.kind == 4 || cell.kind == 6) {
            for (int i = 0; i < 16; i++) {
                Block nb;
                if ((nb = tileAt(i, y)).kind >= 3 && nb.kind <= 6 && (nb.flags & 8192) == 0)
                    detonate(i, y);
                if (nb.kind < 10 && i != x) {
                    int score = cellPoints;
                    if (nb.kind == 8) {
                        nb.effectPoints = (score += bonusCellPoints);
                        nb.startEffect(32);
                    }
                    if (nb.kind == 7)
                        recordEffect(nb);
                    addScore(score);
                    countClearedCell(i, y);
                    if ((nb.flags & 4096) == 0) goalProgress++;
                    nb.kind = 10; nb.flags = 1; nb.startEffect(7);
                }
            }
        }

        if (cell.kind == 5 || cell.kind == 6) {
            for (int i = 0; i < 10; i++) {
                Block nb;
                if ((nb = tileAt(x, i)).kind >= 3 && nb.kind <= 6 && (nb.flags & 8192) == 0)
                    detonate(x, i);
                if (nb.kind < 10 && i != y) {
                    int score = cellPoints;
                    if (nb.kind == 8) {
                        nb.effectPoints = (score += bonusCellPoints);
                        nb.startEffect(32);
                    }
                    if (nb.kind == 7)
                        recordEffect(nb);
                    addScore(score);
                    countClearedCell(x, i);
                    if ((nb.flags & 4096) == 0) goalProgress++;
                    nb.kind = 10; nb.flags = 1; nb.startEffect(7);
                }
            }
        }

        cell.kind = 10; cell.flags = 1;
        goalProgress++;
        addScore(cellPoints);
        countClearedCell(x, y);
        settlePending = true;
    }

    // =========================================================================
    //  Returns the single tile type left on the board, 10 if empty, 11 if mixed

    private static int uniformTileType() {
        int type = 10;
        for (int i = 159; i >= 0; i--) {
            if (boardCells[i].kind != 10) {
                if (type == 10) type = boardCells[i].kind;
                else if (type != boardCells[i].kind) return 11;
            }
        }
        return type;
    }

    private static void handleInput() {
        if (isKeyPressed(262144)) {
            pauseGame();
            // savedMenuPage must be saved before menuPage is overwritten.
            savedMenuPage = menuPage; menuPage = 3;
            menuSelections[menuPage] = 0;
            savedScreen = screenState;
            setState(5);
        }
        if (checkKeySequence()) {
            if (currentMode == 5) endRound(true, actorComputer);
            else if (currentMode == 6) endRound(true, null);
            else {
                goalProgress += getStageParam(3);
                progressAtSweepStart = goalProgress; checkStageGoal();
            }
        }
        // While computerActive is set, movement and rotation are ignored except in mode 5.
        if (computerActive && currentMode != 5) return;
        if (isKeyHeld(33024)) {
            addScore(actorPlayer.fastDrop(isKeyPressed(33024)));
            return;
        }
        if (isKeyHeld(4242)) {
            if (isKeyPressed(4242)) actorPlayer.moveLeft(); else actorPlayer.moveSteps(-2, 0);
            return;
        }
        if (isKeyHeld(8776)) {
            if (isKeyPressed(8776)) actorPlayer.moveRight(); else actorPlayer.moveSteps(2, 0);
            return;
        }
        if (isKeyPressed(65568)) {
            // A first cell flagged 0x8000 blocks rotation. rotationSwapped reverses the direction of both
            // rotate keys.
            if ((actorPlayer.blocks[0].flags & 0x8000) == 0) {
                actorPlayer.rotate(!rotationSwapped); actorPlayer.updateColumnSpan(); return;
            }
        } else if (isKeyPressed(16388) && (actorPlayer.blocks[0].flags & 0x8000) == 0) {
            actorPlayer.rotate(rotationSwapped); actorPlayer.updateColumnSpan();
        }
    }

    private static void chooseColorMode() {
        colorMode = getStageParam(5);
    }

    private static void startNextRound() {
        roundIndex++; subStage++;
        if (currentMode != 1 && currentMode != 3 && currentMode != 2) { goalProgress = 0; progressAtSweepStart = 0; barShown = 0; }
        if (currentMode == 5) {
            int stage;
            if ((stage = roundIndex) >= 6) stage = 5;
            actorComputer.setFallTiming(activeTable[13 + stage * 3], activeTable[12 + stage * 3]);
            actorPlayer.setFallTiming(activeTable[13 + stage * 3], activeTable[12 + stage * 3]);
            headerSlide = 0;
        } else if (currentMode == 4) {
            actorPlayer.setFallTiming(timeAttackTable[5], timeAttackTable[4]);
        } else {
            if (currentMode == 0) { setupStage(); chooseColorMode(); headerSlide = -21; }
            else { stageGoal = getStageParam(3); nearGoalThreshold = 90 * stageGoal / 100; headerSlide = 0; }
            actorPlayer.setFallTiming(getStageParam(1), getStageParam(0));
        }
        if (currentMode == 0) { startBeatClock(120, clockMillis); setState(22); instructionPage = 0; }
    }

    private static void setupRoundView() {
        startBeatClock(skinTable[skinOffset + 5 + ((currentMode == 0 || (currentMode == 5 && mapNode >= 0)) ? levelIndex : 2)], clockMillis);
        if (currentMode == 5) setDropLimits(activeTable[32 + cursorIndex * 7], activeTable[33 + cursorIndex * 7]);
        else setDropLimits(0, skinTable[skinOffset + 5 + (currentMode == 0 ? levelIndex : 2)] / 280);
        pieceInPlay = true; puzzleSolved = false;
        if (currentMode == 0) { actorPlayer.showTrail = actorComputer.showTrail = getStageParam(11) == 100; itemArmPhase = 0; }
        else if (currentMode == 5) { actorPlayer.showTrail = actorComputer.showTrail = activeTable[35 + cursorIndex * 7] == 100; }
        else actorPlayer.showTrail = actorComputer.showTrail = true;
        if (currentMode != 1 && currentMode != 2) { progressAtSweepStart = 0; goalProgress = 0; }
    }

    private static void finishSweep(int points) {
        totalScore += points; beatHits++;
        if (bestTotalScore <= totalScore) bestTotalScore = totalScore;
        if (currentMode == 0 && goalProgress - progressAtSweepStart >= 10 && roundIndex > 0 && blocks[0].kind != 9) {
            // The tier depends on clears since progressAtSweepStart: 10–15 gives 0, 16–21 gives 1, 22–29 gives 2,
            // and 30 or more gives 3.
            if      (goalProgress - progressAtSweepStart < 16) bonusTier = 0;
            else if (goalProgress - progressAtSweepStart < 22) bonusTier = 1;
            else if (goalProgress - progressAtSweepStart < 30) bonusTier = 2;
            else                              bonusTier = 3;
            for (int i = 0; i < 12 && bonusTier >= 0; i++) {
                if (blocks[i].flags == 0) { blocks[i].kind = 8; blocks[i].flags = 32; bonusTier--; }
            }
        }
        advanceAnimation();
        if (screenState != 22) checkStageGoal();
        if (currentMode == 5) {
            int oldSplitColumn = splitColumn;
            if (playerCleared > opponentCleared) {
                splitColumn++; if (splitColumn > 12) splitColumn = 12;
                // splitColumn stays within 4..12. The player owns columns 0..splitColumn and the computer
                // owns the rest. For example, splitColumn 12 gives avatarSlideX 60 - 8 = 52.
                avatarSlideX = (splitColumn * 10 >> 1) - 8; playerGained = true;
                if (playerCleared >= 10) splitFlashFrame = 0;
            } else if (playerCleared < opponentCleared) {
                splitColumn--; if (splitColumn < 4) splitColumn = 4;
                avatarSlideX = ((16 - splitColumn) * 10 >> 1) - 8; playerGained = false;
                if (opponentCleared >= 10) splitFlashFrame = 0;
            }
            actorPlayer.clampAndSettle(0, splitColumn); actorComputer.clampAndSettle(splitColumn, 16);
            playerCleared = 0; opponentCleared = 0;
            // The plan timer restarts only when the split between player and computer actually moved.
            if (oldSplitColumn != splitColumn) resetPlanTimer(true, null);
        }
    }

    private static void advanceAnimation() {
        int offset = 4 * ((currentMode == 0 || (currentMode == 5 && mapNode >= 0)) ? levelIndex : 2);
        if ((beatHits - 1) % skinTable[skinOffset + 11 + offset] == skinTable[skinOffset + 8 + offset + skinPhase] - 1) {
            sprites[11 + skinIndex].clearCellTimers(); skinPhase++;
            if (skinPhase >= skinTable[skinOffset + 2]) { skinPhase = 0; trackStarted = false; }
            // A zero delay leaves colorSet alone, which also avoids a modulo by zero.
            if (skinColorCounts[skinIndex] != 0) colorSet = (colorSet + 1) % skinColorCounts[skinIndex];
        }
    }

    private static void checkStageGoal() {
        if (currentMode == 5) {
            int stage;
            if ((stage = roundIndex) >= 6) stage = 5;
            if (goalProgress >= activeTable[14 + stage * 3]) { startNextRound(); return; }
        } else if (currentMode != 4 && currentMode != 6 && currentMode != 7) {
            if (goalProgress >= getStageParam(3)) {
                if (currentMode == 0) {
                    // goalReached latches, so headerSlide is set to 1 only on the first time the goal is
                    // reached in mode 0.
                    if (!goalReached) { headerSlide = 1; goalReached = true; }
                } else {
                    goalProgress -= getStageParam(3); barShown = goalProgress;
                    if (currentMode == 3) {
                        roundIndex++; subStage++;
                        stageGoal = getStageParam(3); nearGoalThreshold = 90 * stageGoal / 100;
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
        if (patternCleared)
            for (int i = 0; i < 160; i++) boardCells[i].flags &= -131;
        int anyMatch = 0;
        for (int bx = 16 - puzzleHeader[9 + item * 2] + 1; bx >= -1; bx--) {
            for (int by = 10 - puzzleHeader[9 + item * 2 + 1] + 1; by >= -1; by--) {
                int kind = 10;
                boolean valid = true;

                // Every cell of puzzleCells[item] must hold the same non-empty type. The count of
                // those cells comes from puzzleHeader[27 + item*2].
                for (int k = puzzleHeader[27 + item * 2] - 1; k >= 0; k--) {
                    Block cell;
                    if ((cell = tileAt(bx + puzzleCells[item][k * 2], by + puzzleCells[item][k * 2 + 1])).kind == 10) {
                        valid = false; break;
                    }
                    if (kind == 10) kind = cell.kind;
                    else if (kind != cell.kind) { valid = false; break; }
                }

                if (valid) {
                    // The cells of puzzleCells[item + 9] must not hold that type. Their count comes
                    // from puzzleHeader[28 + item*2].
                    for (int k = puzzleHeader[27 + item * 2 + 1] - 1; k >= 0; k--) {
                        if (kind == tileAt(bx + puzzleCells[item + 9][k * 2], by + puzzleCells[item + 9][k * 2 + 1]).kind) {
                            valid = false; break;
                        }
                    }
                    if (valid) {
                        for (int k = puzzleHeader[27 + item * 2] - 1; k >= 0; k--) {
                            tileAt(bx + puzzleCells[item][k * 2], by + puzzleCells[item][k * 2 + 1]).flags |= 130;
                        }
                        anyMatch = 1;
                    }
                }
            }
        }
        if (anyMatch == 0 && patternCleared) patternCleared = false;
    }

    // =========================================================================
    //  Clears the cells below a landed piece and optionally locks it in place

    public static final boolean tryDropColumn(int col, int row, boolean spawnNext) {
        row += 2;
        if (row < 10) {
            int minCol = col - 1;
            int maxCol = col + 2;
            if (minCol < 0) minCol = 0;
            if (maxCol >= 16) maxCol = 15;
            int score = 0;
            for (int c = minCol; c <= maxCol; c++) {
                Block cell;
                if ((cell = boardCells[row * 16 + c]).kind != 10) {
                    // A cell of type 3 to 6 is scored and counted by detonate itself.
                    boolean detonates = cell.kind >= 3 && cell.kind <= 6;
                    if (!detonates) score += cellPoints;
                    if (cell.kind >= 3) {
                        if (detonates) detonate(c, row);
                        else if (cell.kind == 7) recordEffect(cell);
                        else if (cell.kind == 8) { cell.effectPoints = (score += bonusCellPoints); cell.startEffect(32); }
                        cell.startEffect(1);
                    }
                    if (!detonates) goalProgress++;
                    boardChanged = true;
                    cell.kind = 10; cell.flags = 1; cell.startEffect(7);
                }
            }
            addScore(score);
        }
        row -= 2;
        if (spawnNext) {
            boardCells[row * 16 + col].startEffect(1);
            spawnNextPiece(actorPlayer);
            settlePending = true;
            return false;
        }
        return true;
    }

    // =========================================================================
    //  Clear the marked cells of one column and score them
    // =========================================================================

    private static int settleColumn(int col) {
        // Nothing is settled until sweepEnabled is set.
        if (!sweepEnabled) return 0;

        int cleared = 0, chains = 0;

        for (int row = 0; row < 10; row++) {
            Block cell;
            if ((cell = boardCells[row * 16 + col]).kind >= 3 && cell.kind < 10 && (cell.flags & 640) != 0) {
                if (cell.kind <= 6)       detonate(col, row);
                else if (cell.kind == 7)  recordEffect(cell);
            }
        }

        for (int row = 0; row < 10; row++) {
            Block cell;
            if ((cell = boardCells[row * 16 + col]).kind == 10) continue;

            if (currentMode == 6 && (cell.flags & 2) != 0) {
                cell.flags |= 4096; patternCleared = true; clearedCells++; cleared++;
            }

            if ((cell.flags & 640) != 0) {
                cell.flags |= 4096; clearedCells++; cleared++;
                countClearedCell(col, row);
                if ((cell.flags & 2048) != 0) {
                    chains++;
                    Block right,upper,upRight;
                    right = tileAt(col + 1, row);
                    upper = tileAt(col, row + 1);
                    upRight = tileAt(col + 1, row + 1);
                    int cornerHits = 0, bonus = 0;
                    // This counts marked type 8 cells in the 2x2 square whose lower-left corner is
                    // (col, row). For example, three hits give 60 × bonusMultiplier.
                    if (upper.kind == 8 && (upper.flags & 640) != 0) cornerHits++;
                    if (upRight.kind == 8 && (upRight.flags & 640) != 0) cornerHits++;
                    if (right.kind == 8 && (right.flags & 640) != 0) cornerHits++;
                    if (cell.kind == 8 && (cell.flags & 640) != 0) cornerHits++;
                    if (cornerHits == 1) bonus = 10 * bonusMultiplier;
                    else if (cornerHits == 2) bonus = 30 * bonusMultiplier;
                    else if (cornerHits == 3) bonus = 60 * bonusMultiplier;
                    else if (cornerHits == 4) bonus = 100 * bonusMultiplier;
                    if (bonus == 0) cell.startEffect(16); else cell.startEffect(32);
                    // comboBonus grows by cellPoints on every chain and is not reset in this
                    // method, so each later chain scores more than the one before.
                    addScore(bonus); comboBonus += cellPoints; bonus += comboBonus;
                    addScore(comboBonus); cell.effectPoints += bonus; cell.flags |= 4096; cell.startEffect(1);
                } else if ((cell.flags & 128) != 0) addScore(cellPoints);
            }
        }

        if (currentMode == 0) goalProgress += cleared;
        boardChanged = cleared > 0;

        // The sweep ends on the first column that clears nothing, or on column 15. clearedCells
        // survives only while patternCleared still needs the pattern pass.
        if ((cleared == 0 || col == 15) && clearedCells != 0) {
            boardSettled = true;
            if (patternCleared) puzzleSolved = true; else clearedCells = 0;
        }

        if (puzzleSolved) {
            if (screenState == 4) { puzzleSolved = false; patternCleared = false; endRound(true, null); clearedCells = 0; }
            else if (screenState == 22) { puzzleSolved = false; runningScript[49] = 0; sweepEnabled = false; beatRunning = false; runningScript[45] = 16; clearedCells = 0; }
        }
        return chains;
    }

    // =========================================================================
    //  Get tile at (col, row); returns the shared sentinel for
    //  any out-of-range coordinate

    public static final Block tileAt(int col, int row) {
        if (col < 0 || col >= 16 || row < 0 || row >= 10)
            return offBoardCell;
        return boardCells[row * 16 + col];
    }

    // =========================================================================
    //  Place tile at (col, row) — copies it into the board slot and sets
    //  the slot's draw coordinates

    public static final void placeTile(int col, int row, Block tile) {
        if (tile.kind == 10) return;
        Block slot;
        (slot = tileAt(col, row)).copyFrom(tile);
        slot.setPosition(col * 10, row * 10);
        settlePending = true;
    }

    // =========================================================================
    //  Spawns the next piece for the given actor and shifts the preview queue;
    //  in mode 0 also awards the stage-clear time bonus

    public static final void spawnNextPiece(ActivePiece piece) {
        if (piece == actorComputer) {
            // The computer spawns in the middle of its range. For example, splitColumn 8 gives column 11
            // here and column 3 for the player.
            actorComputer.spawn((splitColumn + 16) / 2 - 1, computerNextPiece);
            fillBlocks(computerNextPiece, 0);
            dropWait = 0; planWait = 0;
        } else {
            actorPlayer.spawn(splitColumn / 2 - 1, blocks);
            actorPlayer.updateColumnSpan();
            for (int i = 0; i < 4; i++) {
                blocks[i].copyFrom(blocks[4 + i]);
                blocks[4 + i].copyFrom(blocks[8 + i]);
            }
            fillBlocks(blocks, 8);
            if (currentMode != 0 && currentMode != 5) { queueSlideX = -28; queueSlideY = 0; }
            if (currentMode == 0 && goalReached && screenState != 22) {
                sprites[56 + language].clearCellTimers(); sweepColumn = -1; clearWave = 1;
                pieceInPlay = false; sweepEnabled = false; flashTimer = 0;
                int elapsed = (int)((playTime - stageStartTime) / 1000L);
                levelTimeScore = 1;
                for (int tier = 0; tier < 3; tier++) {
                    // The first threshold from getStageParam(16..18) that the elapsed seconds meet sets
                    // the tier 4, 3 or 2. A slower clear gets 1.
                    if (elapsed <= getStageParam(16 + tier)) { levelTimeScore = 4 - tier; break; }
                }
                if (levelTimeScore == 4) timeBonus = 100 * bonusMultiplier;
                else if (levelTimeScore == 3) timeBonus = 50 * bonusMultiplier;
                else if (levelTimeScore == 2) timeBonus = 10 * bonusMultiplier;
                else timeBonus = bonusMultiplier;
                addScore(timeBonus); addScore(bestRun * cellPoints);
            }
        }
        // planWait is added back after the call, so any change resetPlanTimer makes lands on top of
        // the earlier value.
        int savedPlanWait = planWait; resetPlanTimer(false, piece); planWait += savedPlanWait;
    }

    private static void drawHud(Graphics graphics) {
        SpriteSheet overlay = sprites[47];
        SpriteSheet effects = sprites[46];
        overlay.drawField(boardCells);
        for (int i = 0; i < 160; i++) {
            if (boardCells[i].effectMode > 0) {
                boardCells[i].animate();
            }
        }

        if (screenState != 22) {
            if (currentMode == 0) {
                drawAnimations();
            }
            boolean singlePiece = currentMode == 0 || currentMode == 5;
            if (currentMode == 0 && queueSlideX == 0)
                sprites[22 + language].triggerCell(39, 0, 88, 109, false);
            int x0 = singlePiece ? 17 : 15;
            int y0 = singlePiece ? 23 : 21;
            SpriteSheet.setClipRect(-10, 11, 53 + ((singlePiece) ? 9 : 21) + ((singlePiece) ? 0 : 21), 52);
            int x = x0 + queueSlideX;
            int y = y0 + queueSlideY;
            for (int entry = (singlePiece) ? 0 : 2; entry >= 0; entry--) {
                if (singlePiece) {
                    if ((blocks[0].flags & 0x8000) != 0)
                        sprites[47].drawFrame(295, x, y);
                    else {
                        for (int l = 0; l < 4; l++)
                            blocks[l].draw(overlay, x, y);
                    }
                    if (bonusTier >= 0 && !effects.advanceCell(21, 1, x + blocks[bonusTier].posX, y + blocks[bonusTier].posY, true)) {
                        effects.clearCellTimers();
                        bonusTier = -1;
                    }
                } else {
                    overlay.drawBlockGroup(x, y, blocks, entry * 4);
                }
                y += 0;
                x += 28;
            }
            if (queueSlideX != 0) {
                actorPlayer.renderAt(overlay, x, y, 0);
            }
            SpriteSheet.resetClip();
        }
        if (sweepEnabled) {
            int sweepX = beatProgress();
            effects.advanceCell(2, elapsedTicks, 8 + sweepX, screenState != 22 ? 109 : 139, true);
            if (currentMode == 5) {
                drawNumberSpaced(playerCleared + opponentCleared, sweepX + 6, screenState != 22 ? 70 : 100, 6, 6, effects);
            } else {
                drawNumberSpaced(currentMode == 0 ? goalProgress - progressAtSweepStart : beatBonus, sweepX + 6, (screenState != 22) ? 70 : 100, 6, 6, effects);
            }
        }
        if (screenState != 22) {
            if (pieceInPlay) {
                actorPlayer.playMoveTrail(effects);
                actorPlayer.renderInField(overlay, 1);
                if (comboLevel > 0) {
                    // rotationSwapped swaps label 26 for 28 and back before drawing.
                    if (comboLevel == 26 && rotationSwapped)
                        comboLevel = 28;

                    if (comboLevel == 28 && !rotationSwapped) {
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

                        default:
                            effects.advanceCell(comboLevel, elapsedTicks, 8 + actorPlayer.column * 10, 77 + actorPlayer.row * 10, true);
                            break;
                    }
                }
            }
            if (currentMode == 5) {
                actorComputer.playMoveTrail(effects);
                actorComputer.renderInField(overlay, 2);
            }
        }
        if (currentMode < 4 && flashTimer >= 0 && !sprites[37 + skinIndex].triggerCell(0, flashTimer++, 88, 109, false)) {
            flashTimer = -1;
        }
        if (screenState == 22) {
            if (roundIndex == 0 && instructionPage == 2 && goalProgress >= getStageParam(3)) {
                sprites[56 + language].advanceCell(0, 1, 88, 109, false);
            } else if (roundIndex == 4 && instructionPage == 1) {
                drawAnimations();
            }
            SpriteSheet.resetClip();
            return;
        }
        sprites[55].selectImage(0);
        if (currentMode == 5) {
            drawSplitBar();
            drawString(String.valueOf(playerCleared), -141, 11, 0);
            drawString(String.valueOf(opponentCleared), -6, 11, 0);
            SpriteSheet.setClipRect(0, 8, 176, 212);
            sprites[32 + language].triggerCell(3, 0, 8 + splitColumn * 10, 77, false);
            SpriteSheet.resetClip();
            drawTime((int) (playTime - (mapNode >= 0 ? stageStartTime : 0L)) / 1000, versusTimeX, 11, 7);
        } else if (currentMode == 4) {
            long l = timeAttackTable[0 + chosenItem] * 1000 - playTime;
            drawMillis(l, 143, 20);
            drawNumber(totalScore, totalScoreX, 182, false, 7);
            drawNumber(bestTotalScore, 168, 182, false, 7);
        } else if (currentMode == 6) {
            long l = puzzleHeader[0 + chosenItem] * 1000 - playTime;
            drawMillis(l, 143, 20);
            sprites[55].selectImage(1);
            drawText(59 + chosenItem, (5), 12, 0);
            drawText(95, puzzleLabelX, 12, 0);
        } else {
            if (currentMode == 0) {
                drawNumber(cursorIndex + 1, 56, 203, false, 7);
                sprites[22 + language].triggerCell(38, 0, 64, 203, false);
                drawNumber(subStage + 1, 71, 203, false, 7);
            } else {
                drawNumber(roundIndex + 1, 61, 203, false, 7);
            }
            drawTime((int) (playTime - (currentMode == 0 ? stageStartTime : 0L)) / 1000, 142, 203, 7);
            drawPaddedNumber(currentScore, scoreX, scoreY, 6, 7);
            drawPaddedNumber(modeBestScore, bestScoreX, bestScoreY, 6, 7);
        }
        sprites[55].selectImage(0);
        if (singleColorLabelTimer > 0 && currentScore > 0) {
            singleColorLabelTimer--;
            // The single-colour and all-clear labels each show for a number of frames. The
            // single-colour label wins when both are set.
            String bonusText = new StringBuffer().append(strings[96]).append(singleColorBonus).append(strings[98]).toString();
            drawString(bonusText, 0, 122, 0);
        } else if (allClearLabelTimer > 0 && currentScore > 0) {
            allClearLabelTimer--;
            String bonusText = new StringBuffer().append(strings[97]).append(allClearBonus).append(strings[98]).toString();
            drawString(bonusText, 0, 122, 0);
        }
    }

    private static void drawSplitBar() {
        SpriteSheet effects = sprites[46];
        SpriteSheet pictures = sprites[53];
        SpriteSheet.setClipRect(7, 0, 7 + splitColumn * 10, 220);
        // While splitFlashFrame runs, the side selected by playerGained blinks on every other animTick.
        if (splitFlashFrame >= 0 && playerGained) {
            if (animTick % 2 == 0) {
                sprites[32 + language].triggerCell(1, 0, 88, 109, false);
            } else {
                graphics.setColor(15122110);
                graphics.fillRect(7, 192, (7 + splitColumn * 10 - 7), 7);
            }
        } else {
            sprites[32 + language].triggerCell(1, 0, 88, 109, false);
        }
        SpriteSheet.setClipRect(9 + splitColumn * 10, 0, 169, 220);
        if (splitFlashFrame >= 0 && !playerGained) {
            if (animTick % 2 == 0) {
                sprites[32 + language].triggerCell(2, 0, 88, 109, false);
            } else {
                graphics.setColor(12570111);
                graphics.fillRect(9 + splitColumn * 10, 192, 162, 7);
            }
        } else {
            sprites[32 + language].triggerCell(2, 0, 88, 109, false);
        }
        SpriteSheet.resetClip();
        int playerPicture = 0 + avatarIndex * 2;
        int opponentPicture = activeTable[34 + cursorIndex * 7] * 2;
        pictures.advanceCell(playerPicture, elapsedTicks, (7 + splitColumn * 10 + 7 >> 1) + (playerGained ? avatarSlideX : 0), 194, true);
        // the same animation is advanced twice below, so undo one step
        if (playerPicture == opponentPicture) {
            pictures.cellTimers[opponentPicture] -= elapsedTicks;
        }
        pictures.advanceCell(opponentPicture, elapsedTicks, (9 + splitColumn * 10 + 7 + 162 >> 1) - (playerGained ? 0 : avatarSlideX), 194, true);
        graphics.setClip(0, 8, 176, 204);
        int splitX = splitColumn * 10 + 3;
        if (splitFlashFrame >= 0 && !effects.triggerCell(18, splitFlashFrame++, splitX, 191, false) && avatarSlideX == 0) {
            splitFlashFrame = -1;
        }
        // Slides the offset back by 6 pixels a frame until it rests at 0. splitFlashFrame only stops
        // once it is 0.
        if (avatarSlideX != 0) {
            avatarSlideX -= 6;
            if (avatarSlideX <= 0) {
                avatarSlideX = 0;
            }
        }
    }

    private static void recordEffect(Block block) {
        newestItemSlot = (newestItemSlot + 3) % 36;
        flyingItems[newestItemSlot + 0] = 0;
        flyingItems[newestItemSlot + 1] = block.posX;
        flyingItems[newestItemSlot + 2] = block.posY;
    }

    private static void drawAnimations() {
        int baseRow = 24;
        if (screenState == 22) {
            baseRow += 72;
        }
        if (getStageParam(10) == 0) {
            return;
        }
        sprites[22 + language].triggerCell(1, 0, 140, baseRow, false);
        if (itemGaugeFrame >= 0) {
            // itemGaugeFrame selects frames 302 to 305, so it is held at 3 at most.
            if (itemGaugeFrame >= 4) {
                itemGaugeFrame = 3;
            }
            if (itemArmPhase == 0 && itemsCollected >= 4 && (blocks[0]).kind != 9) {
                itemsCollected -= 4;
                itemArmPhase = 1;
            }
            sprites[47].advanceCell(302 + itemGaugeFrame, 1, 140, baseRow, true);
        }
        if (itemArmPhase > 0) {
            if (screenState == 22) {
                itemArmPhase = 7;
            }
            if (itemArmPhase++ == 8) {
                itemGaugeFrame = itemsCollected - 1;
            }
            if (itemArmPhase >= 8) {
                int armX = 140 + -102 * (itemArmPhase - 8) / 12;
                int armY = baseRow + (21 - baseRow) * (itemArmPhase - 8) / 12;
                sprites[47].triggerCell(288, 0, armX, armY, false);
                if (itemArmPhase >= 20 && screenState != 22) {
                    (blocks[0]).kind = 9;
                    blocks[0].flags |= 0x8000;
                    blocks[0].setPosition(0, 0);
                    blocks[1].setPosition(10, 0);
                    blocks[2].setPosition(0, 10);
                    blocks[3].setPosition(10, 10);
                    itemArmPhase = 0;
                }
            }
        }
        if (newestItemSlot < 0) {
            return;
        }
        for (int slot = 0; slot < 36; slot += 3) {
            if (flyingItems[slot + 0] >= 0) {
                if (flyingItems[slot + 0] <= 12) {
                    int fromX;
                    int x = (fromX = 8 + flyingItems[slot + 1]) + (150 - fromX) * flyingItems[slot + 0] / 12;
                    int fromY;
                    int y = (fromY = 77 + flyingItems[slot + 2]) + (baseRow + 10 - fromY) * flyingItems[slot + 0] / 12;
                    sprites[46].triggerCell(22, flyingItems[slot + 0], x, y, true);
                } else {
                    sprites[47].advanceCell(302 + (itemGaugeFrame + 1 > 3 ? 3 : itemGaugeFrame + 1), 1, 140, baseRow, false);
                    if (!sprites[46].triggerCell(18, flyingItems[slot + 0] - 12, 140 + (itemGaugeFrame + 1) % 2 * 10, baseRow + (itemGaugeFrame + 1) / 2 * 10, false)) {
                        itemsCollected++;
                        itemGaugeFrame++;
                        flyingItems[slot + 0] = -2;
                        // If the finished slot was the newest, newestItemSlot goes to -3. The next
                        // recordEffect then lands in slot 0, and the loop is skipped until it
                        // does.
                        if (newestItemSlot == slot) {
                            newestItemSlot = -3;
                        }
                    }
                }
                flyingItems[slot + 0]++;
            }
        }
    }

    private static void setDropLimits(int limit, int threshold) {
        dropLimit = limit;
        dropThreshold = threshold;
    }
    public static final void resetPlanTimer(boolean planNow, ActivePiece piece) {
        if (!computerActive) {
            return;
        }
        if (currentMode == 5 && piece == actorPlayer) {
            return;
        }
        // Setting planWait to dropLimit makes the next updateCpuPlayer plan at once, and clearing it
        // restarts the full wait. In mode 5 the player's own sprite never changes it.
        if (planNow) {
            planWait = dropLimit;
            return;
        }
        planWait = 0;
    }

    private static void updateCpuPlayer() {
        ActivePiece mover;
        if (currentMode == 5) {
            mover = actorComputer;
        } else {
            mover = actorPlayer;
        }
        // Waits until planWait, raised by elapsedTicks each call, reaches dropLimit, then plans
        // once.
        if (planWait <= dropLimit) {
            planWait += elapsedTicks;
            if (planWait >= dropLimit) {
                planMove(mover);
            }
            return;
        }
        if (!movePlanned) {
            return;
        }
        int column = mover.column;
        // pendingRotations holds the rotations still to apply. 1 or 2 are applied one rotate(false) per
        // call, while 3 becomes a single rotate(true) and goes straight to 0, since (3 + 1) % 4 is
        // 0.
        if (pendingRotations != 0) {
            if (pendingRotations <= 2) {
                pendingRotations--;
                mover.rotate(false);
                return;
            }
            pendingRotations = (pendingRotations + 1) % 4;
            mover.rotate(true);
            return;
        }
        if (targetColumn < column) {
            mover.tryMove(-1, 0);
            return;
        }
        if (targetColumn > column) {
            mover.tryMove(1, 0);
            return;
        }
        if (dropPlanned) {
            dropWait += elapsedTicks;
            if (dropWait >= dropThreshold && (beatColumn() - column > 1 || beatColumn() - column < -1)) {
                mover.fastDrop(true);
            }
        }
    }

    public static final void planMove(ActivePiece piece) {
        int column = piece.column;
        int row;
        if ((row = piece.row + 1) > 9) {
            row = 9;
        }

        int left;
        int right;
        if (currentMode == 5) {
            left = splitColumn;
            right = 15;
        } else {
            left = 0;
            right = 15;
        }

        // kind 10 marks an empty cell
        if (row >= 0) {
            // Finds the run of empty cells in that row around the sprite's column. If the run
            // spans at most one cell, no plan is made and movePlanned is left as it was.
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
            for (rowCount = 0; rowCount < 10 && gridCopy[col + rowCount * 16] == 10; rowCount++) {
            }
            columnTop[col] = rowCount - 1;
        }

        // Fills bestCol and bestRot. updateCpuPlayer then steers towards them one step per call.
        searchPlacements(left, right, piece);
        targetColumn = bestCol;
        pendingRotations = bestRot;
        movePlanned = true;
        dropPlanned = true;
    }

    // Tries every column and rotation in range and keeps the best-scoring one.
    private static void searchPlacements(int fromCol, int toCol, ActivePiece piece) {
        for (int col = fromCol; col <= toCol; col++) {
            for (int rot = 0; rot < 4; rot++) {
                int score = 0;
                int invalid = 0;
                for (int part = 0; part < 4; part++) {
                    trialCells[part * 3 + 0] = col + piece.blocks[part].getColumn();
                    int partColumn = trialCells[part * 3 + 0];
                    trialCells[part * 3 + 1] = piece.row + piece.blocks[part].getRow();
                    trialCells[part * 3 + 2] = piece.blocks[part].kind;
                    if (partColumn < 0 || partColumn > 15 || columnTop[partColumn] < 0) {
                        invalid = 1;
                        break;
                    }
                    for (int other = 0; other < part; other++) {
                        if (trialCells[part * 3 + 1] > trialCells[other * 3 + 1]) {
                            int tmpX = trialCells[part * 3 + 0];
                            trialCells[part * 3 + 0] = trialCells[other * 3 + 0];
                            trialCells[other * 3 + 0] = tmpX;
                            int tmpY = trialCells[part * 3 + 1];
                            trialCells[part * 3 + 1] = trialCells[other * 3 + 1];
                            trialCells[other * 3 + 1] = tmpY;
                            int tmpKind = trialCells[part * 3 + 2];
                            trialCells[part * 3 + 2] = trialCells[other * 3 + 2];
                            trialCells[other * 3 + 2] = tmpKind;
                        }
                    }
                }

                if (invalid == 0) {
                    for (int part = 0; part < 4; part++) {
                        int cellX = trialCells[part * 3 + 0];
                        trialCells[part * 3 + 1] = columnTop[cellX];
                        int oldRow = trialCells[part * 3 + 1];
                        columnTop[cellX]--;
                        if (oldRow >= 0) {
                            gridCopy[cellX + oldRow * 16] = trialCells[part * 3 + 2];
                        }
                    }

                    score += scorePlacement(fromCol, toCol);
                    for (int part = 0; part < 4; part++) {
                        int cellX = trialCells[part * 3 + 0];
                        int cellRow = trialCells[part * 3 + 1];
                        columnTop[cellX]++;
                        if (cellRow >= 0) {
                            gridCopy[cellX + cellRow * 16] = 10;
                        }
                    }

                }
                // placementScores holds 16 columns times 4 rotations times (column, rotation, score), 192
                // ints. Column 3, rotation 2 starts at (3 * 4 + 2) * 3 = 42.
                int base = (col * 4 + rot) * 3;
                placementScores[base + 0] = col;
                placementScores[base + 1] = rot;
                placementScores[base + 2] = score;
                // Each trial turns the sprite once. rot counts these turns, and the stored rot
                // later becomes pendingRotations.
                piece.rotate(false);
            }
        }

        int best = fromCol * 4;
        for (int trial = fromCol * 4; trial < (toCol + 1) * 4; trial++) {
            if (placementScores[trial * 3 + 2] >= placementScores[best * 3 + 2]) {
                best = trial;
            }
        }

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

        bestCol = placementScores[best * 3 + 0];
        bestRot = placementScores[best * 3 + 1];
    }

    // Rewards placed cells that match their neighbours, and lower rows.
    private static int scorePlacement(int fromCol, int toCol) {
        int score = 0;
        for (int part = 0; part < 4; part++) {
            int cellIndex;
            if ((cellIndex = trialCells[part * 3 + 0] + trialCells[part * 3 + 1] * 16) >= 0) {
                int sameAbove = trialCells[part * 3 + 1] > 0 && gridCopy[cellIndex] == gridCopy[cellIndex - 16] ? 1 : 0;
                int sameLeft = trialCells[part * 3 + 0] > fromCol && gridCopy[cellIndex] == gridCopy[cellIndex - 1] ? 1 : 0;
                int sameBelow = trialCells[part * 3 + 1] < 9 && gridCopy[cellIndex] == gridCopy[cellIndex + 16] ? 1 : 0;
                int sameRight = trialCells[part * 3 + 0] < toCol && gridCopy[cellIndex] == gridCopy[cellIndex + 1] ? 1 : 0;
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
                score += trialCells[part * 3 + 1];
            }
        }
        return score;
    }

    private static void startBeat() {
        beatRunning = false;
        lastSettledColumn = -1;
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
        return beatAccum >> 8;
    }

    private static int beatColumn() {
        return (beatAccum >> 8) / 10;
    }

    private static long beatRemainder() {
        long eighth = beatPeriod / 8L;
        return (clockMillis - beatStart) * 10L / eighth % 10L;
    }

    private static void startBeatClock(int tempo, long start) {
        // A tempo of 120 gives 8000 ms per sweep, 500 ms per column. tempo must not be 0.
        beatPeriod = 960000 / tempo;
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
            if (goalProgress - progressAtSweepStart >= 10) {
                flashTimer = 0;
            }
            finishSweep(beatBonus);
            beatBase += beatPeriod;
            beatAccum = (int) (40960L * (clockMillis - beatBase) / beatPeriod);
            beatBonus = 0;
            // The run just finished is goalProgress - progressAtSweepStart. progressAtSweepStart is then moved up so the next
            // sweep counts from zero.
            if (goalProgress - progressAtSweepStart > bestRun && headerSlide == 0) {
                bestRun = goalProgress - progressAtSweepStart;
            }
            progressAtSweepStart = goalProgress;
            beatTick = true;
        }

        int column = (beatAccum >> 8) / 10 % 16;
        // Settles every column the sweep passed since the last call, wrapping after 15, so a slow
        // frame skips none. The lastSettledColumn of -1 set by startBeat makes column 0 the first.
        while (column != lastSettledColumn) {
            lastSettledColumn = (lastSettledColumn + 1) % 16;
            int chains = settleColumn(lastSettledColumn);
            beatBonus += chains;
            // In mode 0 goalProgress is not raised here.
            if (currentMode != 0) {
                goalProgress += chains;
            }
        }
    }
}
