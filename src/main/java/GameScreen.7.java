import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
  implements Runnable, PlayerListener
{
  public static int currentState = -1;
  public static int spriteBase = -1;

  public static String[] languageFiles = {
    "/string_DE.bin", 
    "/string.bin", 
    "/string_FR.bin", 
    "/string_IT.bin", 
    "/string_SP.bin" };

  public static boolean running = true;
  public static long frameTime = 0L;
  private static boolean initialized;
  private static long clockMillis;
  public static long elapsedMs;
  public static int baseX = 99;
  public static int gaugeMax = 100;
  public static int barWidth = 148;
  public static int gap = 11;
  public static int accentX = 169;
  public static int barHeight = 11;
  public static int cellSize = 75;
  public static int comboCount2 = 0;
  public static int chainCount = 0;
  public static int cursorStep2 = 23;
  public static int screenState = -1;

  private static int gridX;
  private static int animationFrames;
  private static int gridY;
  private static int columnCount;
  private static int levelIndex;

  private static short[] blockXs;
  private static short[] blockYs;
  private static short[] blockShapes;
  private static short[] blockColors;
  private static short[] blockFlags;
  private static short[] activeTable;
  private static short[] timeLimits;
  private static byte[][] boardData = new byte[20][];
  private static byte[] headerBytes;

  public static Sprite[] sprites;
  public static Image[] images;
  private static int tickCount;
  private static int imageCount;
  private static int maxVisibleRow;
  private static int menuCursor;
  public static int cursorIndex;
  public static int alertState;
  private static int bonusTimer;
  private static int bonusStep = 0;

  public static int currentMode;
  private static int chosenItem;
  private static int attemptCount;
  private static boolean dialogOpen;
  private static int difficulty3 = 2;
  private static int dropDelay;
  private static int letterCursor;
  private static StringBuffer textBuffer;
  private static long startTime;
  private static long baseTime;
  private static long baseMillis;
  private static long lastSaveTime;
  private static long lastTickTime;
  public static int blinkCounter;
  private static int stageSpeed;
  private static int fastSpeed;
  private static int bestRun;
  private static int baseY;
  private static int animStep;
  private static int comboCount;
  private static long bestTime;
  private static int cameraX;
  private static boolean animating;
  private static int colorIndex;
  private static Player player;
  public static int lastMenuChoice = -1;
  private static String currentLanguageFile = "/string.bin";
  private static String[] strings;
  private static int stringCount;
  private static boolean flagA;
  private static boolean boardSettled;
  private static boolean fadeOut;
  private static boolean drawBoard;
  private static boolean blocked;
  private static boolean ammoLow;
  private static int bestScore2;
  private static int bestScore3;
  public static int lastScore;
  public static int bestScore;
  private static int levelNumber;
  private static int totalScore;
  private static int cellRange;
  private static int comboBonus;
  private static int penalty;
  private static int stageLength;
  private static int savedPrevScore;
  private static int savedBest;
  private static int clearedCells;
  private static int bonusTier;
  private static int dragTimer;

  private static int hintTimer;
  private static int hintOffsetY;

  public static BoardSprite actorPlayer = new BoardSprite();
  private static BoardSprite actorPool = new BoardSprite();
  private static Block[] blocks = new Block[12];
  private static Block[] buttonGroup = new Block[4];
  private static Block[] boardCells;

  private static int spawnTimerA;
  private static int bombTimer;
  private static int itemTimer;
  private static int freezeTimer;
  private static int clearFlash;
  private static int barW;
  private static int barH;
  private static int itemCount;
  private static int bonusLabelA = 0;
  private static int bonusLabelB = 0;
  static final int[] directionDeltas = { -1, -1, 
    -1, 0, 
    -1, 1, 
    0, -1, 
    0, 1, 
    1, -1, 
    1, 0, 
    1, 1 };

  private static int bonusX;
  private static int bonusY;
  static int actionMode = 0;
  private static int cursorLock = 0;

  private static int hitTimer;
  private static int effectTail;
  private static int[] cellOwners = new int[36];
  private static boolean allowPlace;
  private static boolean flagM;
  private static boolean dropActive;
  private static int shakeX;
  private static int shakeY;

  public static final boolean isPlayerRunning()
  {
    // 400 is Player.STARTED.
    if ((player != null) && (player.getState() == 400)) return true;
    return false;
  }
  private static void stopPlayer() {
    try {
      if ((player != null) && (player.getState() == 400)) {
        player.stop();
        player.deallocate();
      }
    }
    catch (Exception ex)
    {
    }
  }
  private static void releasePlayer() { try { if ((player != null) && (player.getState() == 400)) {
        player.stop();
        player.deallocate();
      }
    }
    catch (Exception ex)
    {
    }
  }
  private static void resumePlayer() {
    if ((player != null) && (colorIndex != 0)) {
      if (player.getState() == 400) return;
      try {
        player.start();
        applyVolume();
      }
      catch (Exception ex)
      {
        // If the paused player cannot restart, the last chosen sound is reloaded and played
        // afresh.
        loadSound(lastMenuChoice);
        playMusic();
      }
    }
  }
  private static void closePlayer() {
    if (player != null) {
      stopPlayer();
      // Stopped and deallocated before close. The null keeps isPlayerRunning false afterwards.
      player.close();
      player = null;
    }
  }
  public static final void loadStrings()
  {
    try
    {
      DataInputStream stream = new DataInputStream(currentLanguageFile.getClass().getResourceAsStream(currentLanguageFile));
      // The file starts with a short count followed by that many UTF strings.
      stringCount = stream.readShort();
      strings = new String[stringCount];
      for (int i = 0; i < stringCount; i++)
        strings[i] = stream.readUTF();
      // The image array is sized from the string count. Any read failure is only reported and can
      // leave nulls in strings.
      images = new Image[stringCount - 156];
      stream.close();
    }
    catch (Exception ex) {
      ErrorHandler.report(ex);
    }
  }

  private static void initBoard() {
    // The random sequence is reseeded from the clock on every call, including the first.
    itemCount = (int)clockMillis;
    if (boardCells == null) {
      boardCells = new Block[160];
      for (int i = 0; i < 160; i++)
        boardCells[i] = new Block();
      for (int i = 0; i < 12; i++)
        blocks[i] = new Block();
      for (int i = 0; i < 4; i++)
        buttonGroup[i] = new Block();
      // The first call only allocates the cell and piece objects and sets up no round.
      return;
    }
    if (currentMode == 5) {
      allowPlace = true;
      cellRange = 8;
      bonusX = 0;
      bonusY = 0;
      fillBlocks(actorPool.pieceBlocks, 0);
      fillBlocks(buttonGroup, 0);
      // In mode 5 the second actor owns columns 8..16 and the player owns 0..8, instead of all 16.
      actorPool.setRange(cellRange, 16);
      actorPool.placeAt((cellRange + 16) / 2 - 1, null);
      actorPool.reset();
    } else {
      allowPlace = false;
      cellRange = 16;
    }
    // A saved score is restored only when dialogOpen is set, and the flag is cleared so later
    // rounds start from 0.
    levelNumber = dialogOpen ? getSaveInt(343 + levelIndex * 4) : 0;
    dialogOpen = false;
    totalScore = 0;
    startTime = 0L;
    if ((currentMode == 5) && (alertState == -1))
      lastScore = -1;
    startNextRound();
    if (currentMode != 0)
      setupStage();
    bonusTier = -1;
    spawnTimerA = 0;
    bombTimer = 0;
    itemTimer = 0;
  }

  public static final void setupStage()
  {
    for (int i = 0; i < 160; i++) {
      boardCells[i].clear();
    }
    if (currentMode == 0) {
      // Board layout is packed two cells per byte, high nibble first
      for (int i = 0; i < 160; i++) {
        int ch;
        if (i % 2 == 0)
          ch = boardData[lastScore][(i >> 1)] >> 4 & 0xF;
        else {
          ch = boardData[lastScore][(i >> 1)] & 0xF;
        }
        boardCells[i].setType(ch);
        boardCells[i].setPosition(i % 16 * 10, i / 16 * 10);
      }
      // bestScore serves as the index of the next scripted piece for fillBlocks.
      bestScore = 0;
      // Layout bytes beyond the first 80 hold scripted pieces. A 95-byte layout gives 5 of them.
      stageLength = (boardData[lastScore].length - 80) / 3;
      for (int i = 0; i < 36; i++) {
        cellOwners[i] = -1;
      }
      effectTail = -3;
      cursorLock = 0;
      hitTimer = -1;
      clearFlash = 0;
    }
    stageSpeed = getStat(3);
    // Integer percentage, so a stageSpeed of 205 gives 184.
    fastSpeed = 90 * stageSpeed / 100;
    flagA = false;
    boardSettled = false;
    drawBoard = true;
    blocked = true;
    ammoLow = false;
    flagM = false;
    dropActive = false;
    shakeX = 0;
    shakeY = 0;
    hintTimer = 0;
    hintOffsetY = 0;
    fillBlocks(actorPlayer.pieceBlocks, 0);
    fillBlocks(blocks, 0);
    // blocks holds three four-block pieces at offsets 0, 4 and 8.
    fillBlocks(blocks, 4);
    fillBlocks(blocks, 8);
    actorPlayer.setRange(0, cellRange);
    actorPlayer.placeAt(cellRange / 2 - 1, null);
    actorPlayer.reset();
    restartBeat();
    animStep = 0;
    comboCount = 0;
    baseY = 0;
    bestTime = 0L;
    cameraX = 0;
    animating = false;
    clearedCells = 0;
    comboBonus = 0;
    actionMode = 0;
    // These snapshots let restoreScore roll the round back to its starting values.
    baseTime = startTime;
    penalty = levelNumber;
    savedPrevScore = totalScore;
    savedBest = bestScore3;
    bestRun = 0;
    dragTimer = -1;
    if (bestScore2 >= 999999)
      bestScore2 = 999999;
  }
  public static final void resumeGame() {
    startTime = 0L;
    baseTime = 0L;
    baseMillis = clockMillis;
    clearAllKeys();
    fadeOut = false;
    resumeMusic();
  }

  public static final void pauseGame()
  {
    // fadeOut makes repeated pauses a no-op until resumeGame or onPlayerEnd clears it.
    if (!fadeOut) {
      releasePlayer();
      fadeOut = true;
      blinkCounter = 0;
    }
  }

  private static void onPlayerEnd() {
    initialized = true;
    fadeOut = false;
    updateTimer(true);
  }

  private static void updateTimer(boolean reset) {
    lastTickTime = lastSaveTime;
    lastSaveTime = currentTime();
    if (reset)
      blinkCounter = 0;
    else
      blinkCounter = (int)((lastSaveTime - lastTickTime + 10L) % 10L);
  }

  // Linear congruential generator; returns a value in [0, bound)
  private static int nextRandom(int bound) {
    // A bound of 0 returns 0 without advancing the sequence.
    if (bound != 0) {
      // The product can overflow int, so itemCount may go negative. The remainder is negated
      // below. A seed of 1 gives 236200, and 236200 % 100 is 0.
      itemCount = (itemCount * 59051 + 177149) % 14348907;
      bound = itemCount % bound;
      if (bound < 0) bound = -bound;
    }
    return bound;
  }

  private static void fillBlocks(Block[] blockArr, int start) {
    int specialPlaced = 0;
    int shapeKind = 0;

    int[] offsets = new int[4];

    if (currentMode == 0)
    {
      // Scripted pieces stored after the 80 board bytes, three bytes each
      if (bestScore < stageLength) {
        byte packed = boardData[lastScore][(80 + bestScore * 3)];
        int color = packed & 0xF;

        byte packed2 = boardData[lastScore][(80 + bestScore * 3 + 1)];
        blockArr[start].setType((packed2 & 0xF0) >> 4);
        blockArr[(start + 1)].setType(packed2 & 0xF);

        byte packed3 = boardData[lastScore][(80 + bestScore * 3 + 2)];
        blockArr[(start + 2)].setType((packed3 & 0xF0) >> 4);
        blockArr[(start + 3)].setType(packed3 & 0xF);

        shapeBlocks(color, blockArr, start);
        bestScore += 1;

        return;
      }

      int roll = nextRandom(100);
      // getStat(11) and getStat(12) are cumulative thresholds on a 0..99 roll.
      if (roll < getStat(11))
        shapeKind = 0;
      else if (roll < getStat(12))
        shapeKind = 6;
      else {
        shapeKind = 1;
      }

      // pairValue/altValue start as 0/1 or 1/0. With odd difficulty3 they may shift to 1/2 or
      // double to 0/2 or 2/0.
      int pairValue = nextRandom(2);
      int altValue = 1 - pairValue;
      if ((difficulty3 & 0x1) != 0) {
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
        offsets[k] = pairValue;
      }

      // Below getStat(13) all four slots match. Below 14 one slot differs. Below 15 two
      // neighbouring slots differ. Otherwise slots 1 and 3 differ.
      if (roll >= getStat(13)) {
        if (roll < getStat(14)) {
          offsets[nextRandom(4)] = altValue;
        } else if (roll < getStat(15)) {
          int slot = nextRandom(4);
          int slotB = (slot + 1) % 4;
          int slotC = (slot + 2) % 4;
          int slotD = (slot + 3) % 4;

          offsets[slotB] = pairValue;
          offsets[slot] = pairValue;
          offsets[slotC] = altValue;
          offsets[slotD] = altValue;
        } else {
          offsets[3] = altValue;
          offsets[1] = altValue;
        }
      }

      if ((roll = getStat(9)) != 0) {
        // bombTimer grows by one per piece, so the chance rises until a special is placed and roll
        // is subtracted again.
        bombTimer += 1;
        if (nextRandom(bombTimer + roll) >= roll) {
          bombTimer -= roll;
          int kind = nextRandom(roll);
          int pos = nextRandom(4);

          if (kind < getStat(6))
            offsets[pos] = 3;
          else if (kind < getStat(7))
            offsets[pos] = 4;
          else if (kind < getStat(8))
            offsets[pos] = 5;
          else {
            offsets[pos] = 6;
          }
          specialPlaced = 1;
        }
      }
      if ((roll = getStat(10)) != 0) {
        itemTimer += 1;
        // An item (type 7) is never placed on a piece that already got a bomb special.
        if ((specialPlaced == 0) && 
          (nextRandom(itemTimer + roll) >= roll)) {
          itemTimer -= roll;
          offsets[nextRandom(4)] = 7;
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
        offsets[k] = nextRandom(2);
      }
    }
    int roll;
    if ((currentMode != 6) && ((roll = getStat(4)) != 0)) {
      spawnTimerA += 1;
      if ((specialPlaced == 0) && 
        (nextRandom(spawnTimerA + roll) > roll)) {
        spawnTimerA -= roll;
        // Adding 12 keeps the slot's base value in the low part of the type.
        offsets[nextRandom(4)] += 12;
      }
    }
    for (int k = 0; k < 4; k++) {
      blockArr[(start + k)].setType(offsets[k]);
    }
    shapeBlocks(shapeKind, blockArr, start);
  }

  private static void shapeBlocks(int shape, Block[] blockArr, int start)
  {
    switch (shape) {
    // Offsets are in pixels, 10 per cell. Shape 0 is a 2x2 square and shape 1 a stepped piece.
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
      // The fourth block is cleared and laid over the second, so this shape has three live blocks
      // in a row.
      blockArr[(start + 0)].setPosition(0, 10);
      blockArr[(start + 1)].setPosition(10, 10);
      blockArr[(start + 2)].setPosition(20, 10);
      blockArr[(start + 3)].clear();
      blockArr[(start + 3)].setPosition(10, 10);
    }
  }

  public static final void resetRound() {
    animStep = 0;
    penalty = levelNumber;
    baseTime = startTime;
  }

  private static void restoreScore() {
    levelNumber = penalty;
    totalScore = savedPrevScore;
    bestScore3 = savedBest;
    bestScore2 = getSaveInt(238 + cursorIndex * 4);
  }

  public static final void addScore(int points) {
    levelNumber += points;
    // The score is capped at 999999, and bestScore2 follows it upward.
    if (levelNumber >= 999999)
      levelNumber = 999999;
    if (bestScore2 >= 999999)
      bestScore2 = 999999;
    if (levelNumber >= bestScore2)
      bestScore2 = levelNumber;
  }

  public static final void checkCell(int col, int row) {
    if (currentMode == 5) {
      // With cellRange 8, column 7 counts toward both bonusX and bonusY.
      if (tileAt(col, row).getColumn() < cellRange)
        bonusX += 1;
      if (tileAt(col, row).getColumn() > cellRange - 2)
        bonusY += 1;
    }
  }

  private static void updateBoard()
  {
    if (screenState != 22) {
      if (allowPlace)
        updateColumn();
      if (drawBoard)
        handleInput();
    }
    // Elapsed time is frozen while freezeTimer is nonzero. It restarts from baseMillis after each
    // resume.
    if (freezeTimer == 0)
      startTime = (clockMillis - baseMillis);
    if (boardSettled) {
      boardSettled = false;
      dropRemaining();
      setLockTimer(true, null);
    }

    if ((currentMode == 4) && 
      (startTime >= timeLimits[(0 + chosenItem)] * 1000)) {
      enterState(true, null);
    }

    if ((currentMode == 6) && 
      (startTime >= headerBytes[(0 + chosenItem)] * 1000)) {
      enterState(false, null);
    }

    Block tile;
    for (int column = 0; column < 16; column++)
    {
      // Rows are scanned bottom-up, so a tile moved into row+1 has already been passed and drops
      // at most one row per frame. A falling tile in row 9 would read past index 159. Only the
      // unsupported branch at 629 sets falling, and it never touches the bottom row.
      for (int row = 9; row >= 0; row--) {
        if ((tile = boardCells[(row * 16 + column)]).falling) {
          int idx = row * 16 + column;

          // The falling tile swaps places with the cell below it, which is taken to be empty (type
          // 10).
          boardCells[idx] = boardCells[(idx + 16)];
          boardCells[(idx += 16)] = tile;

          tile.setPosition(column * 10, (row + 1) * 10);

          // The tile stops on the floor or on a resting non-empty cell. flagA then requests the
          // settling pass below.
          if ((idx + 16 >= 160) || ((boardCells[(idx + 16)].type != 10) && (!boardCells[(idx + 16)].falling)))
            flagA = true;
          else
            tile.falling = true;
        }
      }
    }
    if (hintTimer != 0) {
      int step = 5;
      if (hintTimer > 0) step = -5;
      hintTimer += step;
      // hintTimer moves 5 toward zero each frame and snaps to 0 when it would cross. 7 becomes 2,
      // then 0.
      if (hintTimer * step > 0) hintTimer = 0;
    }
    if (drawBoard) {
      if (currentMode == 5)
        actorPool.update();
      actorPlayer.update();
    }
    updateBeat();
    if (!flagA) return;
    flagA = false;

    // The bottom row is always supported, so its tiles only lose their transient bits, including
    // the 0x800 square marker.
    for (int index = 159; index >= 144; index--)
      if (boardCells[index].type != 10)
        boardCells[index].flags &= ~0xF82;
    // A supported tile keeps 0x800 (0x782 leaves it set). An unsupported one starts falling and
    // also loses its square marker.
    for (int index = 143; index >= 0; index--)
      if (boardCells[index].type != 10)
        if ((boardCells[(index + 16)].type != 10) && (!boardCells[(index + 16)].falling)) {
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
        if (((tile = boardCells[(row * 16 + column)]).type < 10) && (!tile.falling)) {
          int matched = 0;
          int pos = row * 16 + column;

          Block right = boardCells[(pos + 1)];
          Block below = boardCells[(pos + 16)];
          Block diag = boardCells[(pos + 16 + 1)];

          // If the top-left cell is type 3 to 8, the square takes its colour from the first of the
          // other cells outside that range. If both right and below are in that range, any
          // non-empty diagonal completes the square.
          if (tile.type >= 3)
          {
            if ((right.type >= 3) && (right.type <= 8))
            {
              if ((below.type < 3) || (below.type > 8))
              {
                if (below.type < 10) if (diag.matches(below.type)) matched = 1;  
              }
              else if (diag.type < 10) matched = 1; 
            }
            else if (right.type < 10) if ((below.matches(right.type)) && (diag.matches(right.type)))
                matched = 1; 
          } else if ((right.matches(tile.type)) && (below.matches(tile.type)) && (diag.matches(tile.type)))
            matched = 1;
          if (matched != 0) {
            if ((tile.flags & 0x800) == 0)
              tile.startAnimation(2);
            // 0x800 marks the square's top-left cell, 0x400 its right cell, and 0x200 every
            // member. Only a newly marked top-left cell starts the animation.
            tile.flags |= 2560;
            right.flags |= 1536;
            below.flags |= 512;
            // A top-left cell that no longer forms a square is unmarked only while 0x800 is set
            // and 0x1 is clear.
            diag.flags |= 512; } else { if ((tile.flags & 0x801) != 2048) continue;
            tile.flags &= -2049;
            tile.stopAnimation();
            right.flags &= -1025;
          }
        }
      }
    }
    for (int index = 0; index < 160; index++) {
      // (flags & 0x241) == 0x240 means a square member with 0x40 set and 0x1 clear. The 0x220 test
      // chains type 3 to 6 cells through clearLinked.
      if (((tile = boardCells[index]).flags & 0x241) == 576) fillConnected(index % 16, index / 16);
      if (((tile.flags & 0x221) == 544) && (tile.type <= 6)) clearLinked(index % 16, index / 16, tile.type);
    }
  }
  private static void fillConnected(int col, int row) {
    Block tile = boardCells[row * 16 + col];
    Block tileRef = tile;
    // 0x80 is set before recursing so the cell records that this flood reached it. Recursion only
    // follows neighbours for which canLink accepts the starting tile's type.
    tile.flags |= 128;
    if ((tileRef.type >= 3) && (tileRef.type <= 6)) {
      clearLinked(col, row, tileRef.type);
    }
    if ((row + 1 < 10) && (boardCells[(row + 1) * 16 + col].canLink(tileRef.type)))
      fillConnected(col, row + 1);
    if ((row - 1 >= 0) && (boardCells[(row - 1) * 16 + col].canLink(tileRef.type)))
      fillConnected(col, row - 1);
    if ((col + 1 < 16) && (boardCells[(row * 16 + col + 1)].canLink(tileRef.type)))
      fillConnected(col + 1, row);
    if ((col - 1 >= 0) && (boardCells[(row * 16 + col - 1)].canLink(tileRef.type)))
      fillConnected(col - 1, row);
  }
  // Kind 3 clears the surrounding cells, 4 the row, 5 the column, 6 both
  private static void clearLinked(int col, int row, int kind) {
    Block tile;
    if ((tile = tileAt(col, row)).type >= 10)
      return;
    // 0x100 is set before any recursion, and neighbours already holding it are skipped. Each cell
    // therefore starts at most one further chain per pass.
    tile.flags |= 256;
    Block neighbor;
    if (kind == 3)
      for (int dir = 0; dir < 8; dir++)
        if ((neighbor = tileAt(col + directionDeltas[(dir * 2)], row + directionDeltas[(dir * 2 + 1)])).type < 10)
          if ((neighbor.flags & 0x100) == 0) {
            neighbor.flags |= 256;
            // Only resting cells of type 6 or lower with 0x20 set and 0x1 clear pass the effect on
            // with their own kind.
            if (((neighbor.flags & 0x21) == 32) && (!neighbor.falling) && (neighbor.type <= 6))
              clearLinked(col + directionDeltas[(dir * 2)], row + directionDeltas[(dir * 2 + 1)], neighbor.type);
          }
    if ((kind == 4) || (kind == 6))
      for (int dir = 0; dir < 16; dir++)
        if ((neighbor = tileAt(dir, row)).type < 10)
          if ((neighbor.flags & 0x100) == 0) {
            neighbor.flags |= 256;
            if (((neighbor.flags & 0x221) == 544) && (!neighbor.falling) && (neighbor.type <= 6))
              clearLinked(dir, row, neighbor.type);
          }
    if ((kind == 5) || (kind == 6))
      for (int dir = 0; dir < 10; dir++)
        if ((neighbor = tileAt(col, dir)).type < 10)
          if ((neighbor.flags & 0x100) == 0) {
            neighbor.flags |= 256;
            if (((neighbor.flags & 0x221) == 544) && (!neighbor.falling) && (neighbor.type <= 6))
              clearLinked(col, dir, neighbor.type);
          }
  }
  private static void dropRemaining() {
    for (int index = 159; index >= 0; index--) {
      // Cells marked 0x1000 without 0x1 become empty (type 10, flags 1), and flagA makes the next
      // frame settle the tiles above.
      if ((boardCells[index].flags & 0x1001) == 4096) {
        boardCells[index].type = 10;
        boardCells[index].flags = 1;
        flagA = true;
      }
    }
    comboBonus = 0;
    if ((currentMode != 4) && (currentMode != 5) && (currentMode != 6) && (currentMode != 7)) {
      int uniform;
      // An all-empty board earns barH and returns early. Any other result except 11 earns barW
      // instead. Modes 4 to 7 get neither.
      if ((uniform = uniformTileType()) == 10) {
        addScore(barH);
        bonusLabelA = 20;
        return;
      }
      if (uniform != 11) {
        addScore(barW);
        bonusLabelB = 20;
      }
    }
  }
}
