import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
  implements Runnable, PlayerListener
{
  public static int currentState = -1;
  public static int spriteBase = -1;
  public static String[] languageFiles = { "/string_DE.bin", "/string.bin", "/string_FR.bin", "/string_IT.bin", "/string_SP.bin" };

  public static boolean running = true;

  public static long elapsedMs = 0L;

  public static Graphics graphics = null;

  public static int baseX = 99;

  public static int titleY = 51;

  public static int gaugeMax = 100;

  public static int gridCols = 9;

  public static int iconOffsetX = 12;

  public static int barWidth = 148;

  public static int itemStartY = 77;

  public static int accentX = 169;

  public static int barHeight = 11;

  public static int cursorStep2 = 23;

  public static int screenState = -1;

  private static int restoreMode = 0;

  private static int nextMode = 0;

  public static int animTick = 0;

  private static int gridX = 0;

  private static int levelIndex = 0;

  private static short[] minX = null;

  // rows of five values each, read by loadStateTable
  private static short[] layoutTable = null;

  private static short[] tableSpecial = null;

  private static short[] tableLevel1 = null;

  private static short[] tableLevel0 = null;

  private static short[] tableLevel2 = null;

  private static short[] activeTable = null;

  private static byte[][] boardData = new byte[20][];

  public static SpriteSheet[] sprites = null;

  private static int animationCount = 0;

  private static int imageCount = 0;

  private static int maxVisibleRow = 0;

  private static boolean confirmPressed = false;

  public static int animIndex = 0;

  public static int difficulty = 1;

  public static int cursorIndex = 0;

  public static int alertState = 0;

  public static int finalLevel = 0;

  public static int lastChoice = 0;

  public static boolean endingShown = false;

  /**
   * Three ten-entry tables indexed by bonusStep: the row count (0-9), the first label string
   * (10-19) and the title string (20-29). For example, step 0 has 6 rows, labels from string 29
   * and title string 51.
   */
  private static final int[] menuRowCounts = { 6, 3, 7, 6, 4, 9, 11, 8, 1, 2, 29, 39, 42, 49, 55, 59, 68, 77, 85, 36, 51, 38, 30, 28, 46, 47, 45, 32, 77, 33 };

  private static int bonusStep = 0;

  private static int prevPrevScreen = 0;

  private static int[] highScores = new int[10];

  public static int currentMode = 0;

  private static int chosenItem = 0;

  private static int animPhase = 0;

  private static int animCounter = 0;

  private static int bonusTimer2 = 0;

  private static int attemptCount = 0;

  private static int pendingFlag = 0;

  private static boolean dialogOpen = false;

  private static boolean reverseDirection = false;

  private static boolean gameStarted = false;

  private static boolean bossActive = false;

  private static boolean bonusUnlocked = false;

  public static int highlightIndex = 0;

  public static boolean hasNewEntry = false;

  public static int blinkCounter = 0;

  private static int defaultMode = 109;

  private static int animFrame = 0;

  private static int colorIndex = 0;

  private static int appliedVolume = 0;

  private static boolean animating2 = false;

  public static int lastMenuChoice = -1;

  private static String currentLanguageFile = "/string.bin";

  private static String[] strings = null;

  private static boolean flagC = false;

  private static boolean flagD = false;

  private static boolean fadeOut = false;

  private static boolean flagI = false;

  private static String dialogText;

  private static int difficultyLevel = 0;

  private static int bestScore2 = 0;

  private static int bestScore3 = 0;

  private static int bestLevelReached = 0;

  private static int selectedIndex = -1;

  public static int lastScore = 0;

  private static int animTimer = 0;

  private static int animStep2 = 0;

  private static int barW = 0;

  private static int barH = 0;

  private static int barColor = 0;

  /**
   * Runs once per frame. bonusTimer2 is the hand-off with renderMenu2: 0 accepts input, and 1, -2
   * and 3 start an animation. renderMenu2 adds one when the animation reaches its trigger point,
   * so 2 runs the chosen item, -1 goes up a step and 4 toggles flagI.
   */
  private static void updateState()
  {
    if (bonusTimer2 == 0)
    {
      if (isKeyPressed(65568))
      {
        bonusTimer2 = 1;

        animCounter = 0;

        int item = highScores[bonusStep];

        switch (bonusStep)
        {
        case 0:
          if (item == 0)
          {
            animPhase = 2;

            byte i = getSaveByte(13);

            finalLevel = getSaveByte(17 + i);

            if (i == 0 && finalLevel == 0 && getSaveByte(20) == 0)
            {
              animPhase = 1;
            }
            dialogOpen = false;
          }
          else if (item == 1)
          {
            pendingFlag = 0;

            animPhase = 1;

            dialogOpen = false;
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

            bonusTimer2 = 1;

            highScores[bonusStep] = 0;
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
        // On step 3 this selects item 0 and runs it. On step 0 it selects item 5 and runs it. Any
        // other step plays the closing animation and then goes up.
        if (bonusStep == 3)
        {
          animPhase = 2;

          bonusTimer2 = 1;

          highScores[bonusStep] = 0;
        }
        else if (bonusStep != 0)
        {
          if (bonusStep == 7)
          {
            highScores[bonusStep] = 0;
          }

          bonusTimer2 = -2;

          animCounter = 0;

          animPhase = 1;
        }
        else if (bonusStep == 0)
        {
          animPhase = 2;

          bonusTimer2 = 1;

          highScores[bonusStep] = 5;
        }

      }
      else if ((isKeyPressed(4242)) || (isKeyPressed(8776)))
      {
        int item = highScores[bonusStep];

        if ((bonusStep == 8) && (item == 0))
        {
          bonusTimer2 = 3;

          animCounter = 0;

          animPhase = 3;
        }
        else if (((bonusStep == 7) && (item == 2)) || ((bonusStep == 7) && (item == 1)) || ((bonusStep == 3) && (item == 4)) || ((bonusStep == 7) && (item == 5)) || ((bonusStep == 7) && (item == 6)))
        {
          bonusTimer2 = 1;

          animCounter = 0;

          animPhase = 3;

          // Records which of the two keys was pressed, so option rows cycle backward or forward.
          reverseDirection = isKeyPressed(4242);
        }

      }
      else
      {
        moveSelection(getMenuItemCount());
      }
    }

    renderMenu2();

    if (bonusTimer2 == 2)
    {
      bonusTimer2 = 0;

      int item = highScores[bonusStep];

      // Item 0 of step 0 rewrites bonusStep and item before the switch, so the switch below
      // handles the redirected step.
      if ((bonusStep == 0) && (item == 0))
      {
        gameStarted = true;

        bonusStep = 1;

        item = getSaveByte(13);

        finalLevel = getSaveByte(17 + item);

        // pendingFlag 1 means going back from step 1, or starting mode 1, returns to step 0 rather
        // than step 2.
        pendingFlag = finalLevel < 12 ? 2 : 1;

        // A save with bytes 13, 17 and 20 all zero goes to step 2 with item 0, and case 2 then
        // moves it on to step 1.
        if (item == 0 && finalLevel == 0 && getSaveByte(20) == 0)
        {
          bonusStep = 2;

          item = 0;

          gameStarted = false;

          pendingFlag = 1;
        }

        // This runs after the fresh-save check and overrides it: step 2, item 1 sends the game
        // straight into mode 1.
        if (getSaveByte(19) == 12)
        {
          bonusStep = 2;

          pendingFlag = 1;

          item = 1;
        }

        highScores[2] = 0;
      }
      switch (bonusStep)
      {
      case 0:
        if (item == 1)
        {
          bonusStep = 2;

          difficulty = getSaveByte(136);

          // Clamped to at least 1 because difficulty is the row count of step 6 and becomes
          // imageCount.
          if (difficulty < 1)
          {
            difficulty = 1;
          }

          endingShown = difficulty >= 4;

          break;
        }
        if (item == 2)
        {
          bonusStep = 7;

          break;
        }
        if (item == 3)
        {
          bonusStep = 9;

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
          // While the prompt is still open it returns true. Keeping bonusTimer2 at 2 brings this
          // branch back next frame until confirmPressed holds the answer.
          if (showPrompt(115))
          {
            bonusTimer2 = 2;

            return;
          }

          if (confirmPressed)
          {
            setState(6);
          }
          return;
        }break;
      case 1:
        levelIndex = item;

        setSaveByte(13, levelIndex);

        // Level 0 and level 2 have their own tables. Every other index uses tableLevel1.
        if (levelIndex == 0)
        {
          activeTable = tableLevel0;
        }
        else if (levelIndex == 2)
        {
          activeTable = tableLevel2;
        }
        else
        {
          activeTable = tableLevel1;
        }

        loadStateTable(levelIndex);

        currentMode = 0;

        resetSelection();

        cursorIndex = 0;

        // finalLevel 12 takes the alert state from save bytes 14-16 for the current level.
        if (finalLevel == 12)
          alertState = getSaveByte(14 + levelIndex);
        else {
          alertState = finalLevel;
        }

        if (difficultyLevel >= 2)
        {
          bonusUnlocked = true;

          setState(21);
        }
        else {
          setState(25);
        }break;
      case 2:
        if (item == 0)
        {
          bonusStep = 1;
        }
        else if (item == 2)
        {
          currentMode = 5;

          alertState = -1;

          activeTable = tableSpecial;

          setState(3);
        }
        else if (item == 1)
        {
          if (pendingFlag == 1)
          {
            bonusStep = 0;
          }

          imageCount = difficulty;

          currentMode = 1;

          bestScore2 = getSaveInt(174);

          setState(3);
        }
        else if (item == 3)
        {
          setState(26);

          cursorIndex = 0;
        }
        else if (item == 4)
        {
          bonusStep = 4;
        }
        else if (item == 5)
        {
          bonusStep = 5;

          bestLevelReached = getSaveByte(137);

          flagD = false;
        }
        else if (item == 6)
        {
          currentMode = 2;

          bestScore2 = getSaveInt(80);

          setState(3);
        }
        // Runs after every step-2 item, including those that have already changed state.
        loadStateTable(1);

        break;
      case 3:
        boolean bool = false;

        if (item == 0)
        {
          setState(restoreMode);

          resumeGame();

          playMusic();

          bonusStep = prevPrevScreen;

          bool = true;
        }
        else if (item == 1)
        {
          if (showPrompt(116))
          {
            bonusTimer2 = 2;

            return;
          }

          if (confirmPressed)
          {
            if (currentMode == 0)
            {
              lastChoice -= 1;

              lastScore -= 1;

              restoreScore();

              startNextRound();

              attemptCount = 1;

              setState(11);
            }
            else if ((currentMode == 1) || (currentMode == 2))
            {
              enterState(false, null);

              restartMode();

              setState(3);
            }
            else
            {
              resetSelection();

              resetRound();

              flagC = false;

              onPlayerEnd();

              setState(11);
            }
            flagC = false;

            bonusStep = prevPrevScreen;
          }return;
        }
        if (item == 2)
        {
          if (showPrompt(117))
          {
            bonusTimer2 = 2;

            return;
          }

          if (confirmPressed)
          {
            // A failure while closing the player is passed to ErrorHandler so the exit still
            // completes.
            try
            {
              closePlayer();
            }
            catch (Exception localException)
            {
              ErrorHandler.handle(localException);
            }
            enterState(false, null);

            bonusStep = 0;

            flagC = false;

            if (currentMode != 1)
            {
              setState(18);
            }

            flagC = false;
          }return;
        }
        if (item == 3)
        {
          animFrame = baseX;

          bonusStep = 8;
        }
        else if (item == 4)
        {
          if (reverseDirection)
          {
            colorIndex -= 1;

            // Wraps downward: 0 becomes 3. Forward steps wrap 3 back to 0. colorIndex selects
            // strings 86-89.
            if (colorIndex < 0)
            {
              colorIndex = 4 + colorIndex;
            }
          }
          else {
            colorIndex = ((colorIndex + 1) % 4);
          }
          setSaveByte(9, colorIndex);

          syncRecordStore(true);
        }
        else if (item == 5)
        {
          if (showPrompt(115))
          {
            bonusTimer2 = 2;

            return;
          }

          if (confirmPressed)
          {
            enterState(false, null);

            setState(6);

            bonusStep = prevPrevScreen;
          }return;
        }

        // Only the resume item sets bool. It brings appliedVolume in line with colorIndex before
        // returning to play.
        if (bool)
        {
          if (screenState == 4)
          {
            if (appliedVolume != colorIndex)
            {
              if (appliedVolume == 0)
              {
                animating2 = false;

                appliedVolume = colorIndex;
              }
              else
              {
                animating2 = false;

                applyVolume();
              }
            }
            else
            {
              animating2 = false;
            }
          }

          appliedVolume = colorIndex;
        }

        break;
      case 4:
        chosenItem = item;

        // Save ints are 4 bytes apart starting at 120, so item 2 reads offset 128.
        bestScore3 = getSaveInt(120 + chosenItem * 4);

        animIndex = 10;

        currentMode = 4;

        setState(3);

        break;
      case 5:
        chosenItem = item;

        animIndex = 9;

        currentMode = 6;

        setState(3);

        break;
      case 6:
        animIndex = item;

        // 4-byte slots from 84, so animIndex 3 reads offset 96.
        bestScore2 = getSaveInt(84 + animIndex * 4);

        currentMode = 3;

        setState(3);

        break;
      case 7:
        if (item == 0)
        {
          animFrame = baseX;

          bonusStep = 8;
        }
        else if (item == 1)
        {
          if (reverseDirection)
          {
            currentState = spriteBase;

            // Adding 5 keeps the value non-negative before the modulo, so 0 wraps to 4. spriteBase
            // must stay within 0-4 because it indexes languageFiles, sprites[48+] and
            // sprites[22+].
            spriteBase = (5 + spriteBase - 1);

            spriteBase %= 5;

            currentLanguageFile = languageFiles[spriteBase];

            // The old table is dropped and collected before the new file loads, so both are never
            // held at once.
            strings = null;

            System.gc();

            unloadLanguage();

            loadLanguage();

            applyLanguage();
          }
          else
          {
            currentState = spriteBase;

            spriteBase = ((spriteBase + 1) % 5);

            currentLanguageFile = languageFiles[spriteBase];

            strings = null;

            System.gc();

            unloadLanguage();

            loadLanguage();

            applyLanguage();
          }

          setSaveByte(8, spriteBase);

          syncRecordStore(true);
        }
        else if (item == 2)
        {
          if (reverseDirection)
          {
            colorIndex -= 1;

            if (colorIndex < 0)
            {
              colorIndex = 4 + colorIndex;
            }
          }
          else {
            colorIndex = ((colorIndex + 1) % 4);
          }
          setSaveByte(9, colorIndex);

          syncRecordStore(true);

          // When the applied level was 0, music is started before applyVolume.
          if (appliedVolume == 0)
          {
            playMusic();
          }
          applyVolume();
        }
        else if (item == 3)
        {
          prepareSubscreen();

          setState(13);
        }
        else if (item == 4)
        {
          if (showPrompt(118))
          {
            bonusTimer2 = 2;

            return;
          }

          if (confirmPressed)
          {
            resetGame();
          }return;
        }
        else if (item == 5)
        {
          bossActive = !bossActive;

          setSaveByte(342, bossActive ? 1 : 0);

          syncRecordStore(true);
        }
        else if (item == 6)
        {
          // The toggle only ever stores 0 or 2. Any value of 2 or more counts as on in the test at
          // 543.
          if (difficultyLevel >= 2)
          {
            difficultyLevel = 0;
          }
          else
          {
            difficultyLevel = 2;
          }
          setSaveByte(12, difficultyLevel);

          syncRecordStore(true);
        }
        else if (item == 7)
        {
          defaultMode = 109;

          setState(17);
        }

        break;
      case 8:
        // Confirming step 8 stores flagI as 0 or 1.
        setSaveByte(6, flagI ? 1 : 0);

        bonusStep = (fadeOut ? 3 : 7);

        break;
      case 9:
        if (item == 0)
        {
          defaultMode = 107;

          setState(17);
        }
        else
        {
          defaultMode = 108;

          setState(17);
        }
      }

    }
    else if (bonusTimer2 == 4)
    {
      animFrame = baseX;

      flagI = !flagI;

      bonusTimer2 = 0;
    }
    else if (bonusTimer2 == -1)
    {
      bonusTimer2 = 0;

      if ((bonusStep == 6) || (bonusStep == 1) || (bonusStep == 4) || (bonusStep == 5))
      {
        if ((pendingFlag == 1) && (bonusStep == 1))
        {
          bonusStep = 0;
        }
        else
        {
          bonusStep = 2;
        }
      }
      else if (bonusStep == 8)
      {
        // Going back from step 8 reloads flagI from save byte 6, dropping a toggle that was not
        // confirmed.
        flagI = getSaveByte(6) > 0;

        bonusStep = (fadeOut ? 3 : 7);
      }
      else if (fadeOut)
        bonusStep = 3;
      else {
        bonusStep = 0;
      }
    }
    if (bonusStep == 3)
    {
      sprites[55].setStyle(0);

      drawLabel(12, 11, 214);
    }
    else if (bonusStep == 8)
    {
      if (fadeOut)
      {
        sprites[55].setStyle(0);

        drawLabel(4, 5, 214);
      }
      else
      {
        sprites[55].setStyle(1);

        drawLabel(4, 5, 203);
      }
    }
    else if ((screenState != 5) && (screenState != 4) && (screenState != 9) && (screenState != 11))
    {
      if (screenState != 3)
      {
        sprites[53].paintFrame(0 + selectedIndex * 2, blinkCounter, 12, 197, true);
      }

      sprites[55].setStyle(0);

      drawText(dialogText, 0, 213, 0);

      if (screenState != 3)
      {
        sprites[55].setStyle(1);

        drawLabel(bonusStep == 0 ? 35 : 12, 11, 203);
      }
    }
  }

  private static int getMenuItemCount()
  {
    if (bonusStep == 6)
    {
      return difficulty;
    }if (bonusStep == 5)
    {
      // One row more than the saved value, with 9 as the ceiling. A saved 8 gives 9 rows, and so
      // does a saved 9.
      return bestLevelReached == 9 ? bestLevelReached : bestLevelReached + 1;
    }if (bonusStep == 1)
    {
      return getSaveByte(18) == 12 ? 3 : 2;
    }if (bonusStep == 2)
    {
      // The last row of step 2 shows only when difficulty is 4 or more, the same test that sets
      // endingShown.
      return menuRowCounts[bonusStep] - (difficulty >= 4 ? 0 : 1);
    }

    return menuRowCounts[bonusStep];
  }

  private static void moveSelection(int count)
  {
    // Returns on zero rows, which also prevents a modulo by zero below.
    if (count <= 0)
    {
      return;
    }if (isKeyPressed(16388))
    {
      // Adding count-1 and then taking the modulo steps back with wrap-around. With 6 rows, 0
      // becomes 5.
      highScores[bonusStep] += count - 1;
    }
    else {
        if (!isKeyPressed(33024)) {
        return;
      }
      highScores[bonusStep]++;
    }

    highScores[bonusStep] %= count;
  }

  /**
   * Each row of layoutTable holds five values, so the table needs at least (row+1)*5 entries.
   */
  private static void loadStateTable(int row)
  {
    animTimer = layoutTable[(row * 5 + 0)];
    animStep2 = layoutTable[(row * 5 + 1)];
    barW = layoutTable[(row * 5 + 2)];
    barH = layoutTable[(row * 5 + 3)];
    barColor = layoutTable[(row * 5 + 4)];
  }

  private static void renderMenu2()
  {
    updateTimer(fadeOut);

    if (bonusStep != 3)
    {
      // Draws a plain framed box when image 1 of the sheet is not loaded.
      if (sprites[(48 + spriteBase)].images[1] != null)
      {
        sprites[(48 + spriteBase)].drawFrame(16, 0, 88, 109, false);
      }
      else
      {
        graphics.setColor(9474192);

        graphics.fillRect(iconOffsetX, 32, barWidth, 160);

        graphics.setColor(0);

        graphics.drawRect(iconOffsetX, 32, barWidth, 160);
      }

    }
    else
    {
      // The step-3 panel grows about (88,109) over 5 ticks. At tick 2 it is (60,79) 56x60, and at
      // tick 5 it is (18,34) 140x150. Rows are drawn only once it is full size.
      if (animTick > 5)
      {
        animTick = 5;
      }
      int x = 75 * animTick / 5;

      int i = 70 * animTick / 5;

      int k = 88 - i;
      int y = 109 - x;

      int j = i * 2;
      int h = x * 2;

      graphics.setColor(9474192);

      graphics.fillRect(k, y, j, h);

      graphics.setColor(0);

      graphics.drawRect(k, y, j, h);

      if (animTick < 5) {
        return;
      }
    }
    if (animPhase == 1)
      sprites[(48 + spriteBase)].drawFrame(1, animCounter, 29, 47, false);
    else {
      sprites[(48 + spriteBase)].drawFrame(0, 0, 29, 47, false);
    }
    int anim = animPhase;

    int j = 0;

    int total = getMenuItemCount();

    int i = 0;

    // With more than 6 rows, a 5-row window starts two rows above the selection, kept within
    // 0..total-5. Arrows show when rows are hidden above or below. For example, 11 rows with row 9
    // selected gives j = 6 and rows 6-10.
    if (total > 6)
    {
      j = highScores[bonusStep] - 2;

      int slot = sprites[(48 + spriteBase)].getFrameCount(8);

      if (j > total - 5)
      {
        j = total - 5;
      }
      if (j <= 0)
      {
        j = 0;
      }
      else
      {
        sprites[(48 + spriteBase)].drawFrame(8, animTick % slot, 88, 70, false);
      }if (total > j + 5)
      {
        total = j + 5;

        sprites[(48 + spriteBase)].drawFrame(9, animTick % slot, 88, 164, false);
      }
    }

    sprites[55].setStyle(0);

    for (int row = j; row < total; row++)
    {
      i = row - j;

      if (anim == 1)
      {
        sprites[(48 + spriteBase)].drawFrame(3, animCounter, 29, 73 + 18 * i, false);
      }
      else
      {
        sprites[(48 + spriteBase)].drawFrame(2, 0, 29, 73 + 18 * i, false);
      }
      if (anim != 1)
      {
        if (highScores[bonusStep] == row)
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
              // bonusTimer2 from 1 to 2 or from 3 to 4, which makes updateState act.
              bonusTimer2 += 1;
            }
          }
          graphics.fillRect(35, 75 + 18 * i, 106, gridCols);

          if (anim != 2)
          {
            sprites[(48 + spriteBase)].paintFrame(4, 1, 29, 73 + 18 * i, true);
          }
          if (!fadeOut)
          {
            sprites[(48 + spriteBase)].drawFrame(7, 0, 29, 73 + 18 * i, false);

          }

        }
      }

    }

    // The divider runs from y 62 to the bottom of the last visible row. With 5 rows (i = 4) its
    // length is 89.
    int h = 79 + 18 * i - 62;

    if (anim == 1)
    {
      int slot = sprites[(48 + spriteBase)].getFrameCount(3);

      animCounter += 1;

      // The step change fires halfway through the frame-3 sequence, while the menu is hidden. With
      // bonusTimer2 at 1 or -2 this gives 2 or -1.
      if (animCounter == slot / 2)
      {
        bonusTimer2 += 1;
      }
      else if (animCounter == slot)
      {
        animPhase = 0;

        animCounter = 0;
      }
      // Divides the divider length by a factor that rises and then falls, so the line shrinks and
      // regrows during the transition.
      if (animCounter <= slot / 2)
      {
        h /= (animCounter + 1);
      }
      else
      {
        h /= (slot - animCounter + 1);
      }
    }
    else {
      sprites[55].setStyle(0);

      drawText(strings[menuRowCounts[(bonusStep + 10 + 10)]], bonusStep == 8 ? 0 : 45, titleY, 0);

      int textBase = menuRowCounts[(bonusStep + 10)];

      sprites[55].setStyle(1);

      for (int row = j; row < total; row++)
      {
        i = row - j;

        String menuText;
        if (bonusStep == 6)
        {
          menuText = strings[(row + textBase)];
        }
        else {
          // Step 0 skips string 31. With rows 0-5 and base 29, rows 2-5 read strings 32-35.
          if ((bonusStep == 0) && (row + textBase >= 31))
          {
            menuText = strings[(row + textBase + 1)];
          }
          else
          {
            menuText = strings[(row + textBase)];
          }
        }if (highScores[bonusStep] == row)
        {
          sprites[55].setStyle(0);
        }
        else
        {
          sprites[55].setStyle(1);
        }

        drawText(menuText, 37, itemStartY + 18 * i, 0);

        if ((bonusStep == 2) && (row == 0))
        {
          int n;
          int digits;
          // The sum of three node offsets as a percentage of 72. A sum of 36 shows 50. The number
          // shifts right by 6 for a third digit.
          if ((n = (computeNodeOffset(0) + computeNodeOffset(1) + computeNodeOffset(2)) * 100 / 72) >= 100)
          {
            digits = 3;
          }
          else {
            digits = 2;
          }
          int x = 143 + digits * 6 + 4;

          drawDigits(n, x - 3, itemStartY + 18 * i + 0, digits, 7);

          sprites[(22 + spriteBase)].drawFrame(40, 0, x + 6, itemStartY + 18 * i + 0, false);
        }
        else if (bonusStep == 1)
        {
          int n = 0;

          switch (row)
          {
          case 0:
            n = computeNodeOffset(0);

            // Per-row percentage out of 24, so 12 shows 50.
            n = n * 100 / 24; break;
          case 1:
            n = computeNodeOffset(1);

            n = n * 100 / 24; break;
          case 2:
            n = computeNodeOffset(2);

            n = n * 100 / 24;
          }

          drawDigits(n, 126, itemStartY + 18 * i + 0, n >= 100 ? 3 : 2, 7);

          sprites[(22 + spriteBase)].drawFrame(40, 0, 135, itemStartY + 18 * i + 0, false);
        }

        if (((bonusStep == 3) && (row == 4)) || ((bonusStep == 7) && (row == 2)))
        {
          drawText(strings[(86 + colorIndex)], 0, itemStartY + 18 * i, 24);

          if (highScores[bonusStep] == row)
          {
            sprites[(48 + spriteBase)].drawFrame(15, 0, 112, itemStartY + 18 * i, true);
          }

        }

        if ((bonusStep == 7) && (row == 1))
        {
          drawText(strings[(90 + spriteBase)], 0, itemStartY + 18 * i, 24);

          if (highScores[bonusStep] == row)
          {
            sprites[(48 + spriteBase)].drawFrame(15, 0, 112, itemStartY + 18 * i, true);
          }

        }

        if ((bonusStep == 7) && (row == 6))
        {
          drawText(strings[(difficultyLevel >= 2 ? 9 : 8)], 0, itemStartY + 18 * i, 24);

          if (highScores[bonusStep] == row)
          {
            sprites[(48 + spriteBase)].drawFrame(15, 0, 112, itemStartY + 18 * i, true);
          }

        }

        if ((bonusStep == 7) && (row == 5))
        {
          drawText(strings[(bossActive ? 9 : 8)], 0, itemStartY + 18 * i, 24);

          if (highScores[bonusStep] == row)
          {
            sprites[(48 + spriteBase)].drawFrame(15, 0, 112, itemStartY + 18 * i, true);
          }

        }

        if (bonusStep == 8)
        {
          // 'A' or 'B'
          int letter = 65;

          if (flagI)
          {
            letter = 66;
          }

          drawText(new StringBuffer().append("").append((char)letter).toString(), 0, itemStartY + 18 * i, 24);

          sprites[(48 + spriteBase)].drawFrame(15, 0, 112, itemStartY + 18 * i, true);

          sprites[55].setStyle(1);

          if (isKeyHeld(33024))
            drawPrompt(9, flagI);
          else if (isKeyHeld(16388))
            drawPrompt(-9, flagI);
          else
            drawPrompt(0, flagI);
        }
      }
    }
    graphics.setColor(4934475);

    // The divider is skipped only when no rows are visible.
    if (j != total)
      graphics.drawLine(29, 62, 29, 62 + h);
  }
}
