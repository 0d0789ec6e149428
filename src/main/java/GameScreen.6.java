import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The canvas keeps all game state in static fields and handles drawing, key tracking, save data
 * and MIDI music.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{

    public static int layoutVariant = -1;
    public static int fontVariant = -1;
    public static boolean enabled = true;
    public static boolean hidden = false;
    public static long startTime = 0L;
    private static boolean ready;
    private static long currentTime;
    public static long lastTime;
    public static Graphics screenGraphics;
    public static int helpScrollMax = 99;
    public static int titleY = 51;
    public static int panelTop = 100;
    public static int panelBottom = 213;
    public static int marginX = 9;
    public static int marginY = 12;
    public static int barWidth = 148;
    public static int panelHeight = 130;
    public static int centerOffset = 77;
    public static int boxWidth = 112;
    public static int boxLeft = 78;
    public static int lineGap = 11;
    public static int barRight = 169;
    public static int textOffsetX = 0;
    public static int barOffsetY = 0;
    public static int helpArrowOffset = 23;
    public static int storyArrowOffset = 0;
    public static int state = -1;
    private static int pausedState;
    private static int nextState;
    public static int frameCount;
    public static boolean needsRepaint = false;
    private static int cursor;
    private static int[] cursorLimits = new int[2];
    private static int scrollTop;
    private static int scrollCount;
    private static int mode;
    private static short[] levelMusic;
    private static short[] levelSpeeds;
    private static short[] levelLengths;
    private static short[] levelColorCount;
    private static short[][] levelColors;
    private static byte[][] resources = new byte[20][];
    private static byte[] resourceData;
    public static Sprite[] sprites;
    private static int loadStep;
    public static int level;
    public static int stage = 1;
    public static int points;
    public static int clearCount;
    private static int topPixelY = 0;
    private static int savedMenuMode;
    private static int[] counters = new int[10];
    private static int skinFrame;
    private static int bottomPixelY;
    private static int menuScroll;
    private static int menuCursor;
    private static boolean modified;
    private static StringBuffer textBuffer;
    public static int animTime;
    private static int barMax;
    private static int barTarget;
    private static int skinAnim;
    private static int barValue;
    private static long barDelayUntil;
    private static boolean barHold = false;
    private static int barShown;
    private static boolean barFilling;
    private static int sweepColumn;
    private static int storyTextId = 109;
    private static int scrollY;
    Object Lock = new Object();
    public static boolean isPaused = false;
    static int musicResume = 0;
    public static boolean visibilityChanged = false;
    /**
     * This is the single save record, written and read whole.
     */
    private static final byte[] saveData = new byte[355];
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * The sequence starts at 2, the mask of key 1.
     */
    private static int sequenceKey = 2;
    private static int volume;
    private static int appliedVolume;
    private static boolean animating;
    private static Player musicPlayer;
    private static boolean deviceLost = false;
    public static int lastMenuChoice = -1;
    private static String[] strings;
    private static boolean inGame;
    private static String playerName;
    private static int progress;
    private static int digitStyle = -1;
    private static int option = 4;
    private static Block[] blocks;
    private static int highlight;
    static int colorSet = 0;

    private static void drawProgressBar() {
        // Holding the bar pushes the fill delay to one second past now. Filling starts only after
        // that delay, and only while barShown is behind barValue.
        if (GameScreen.barHold) {
            GameScreen.barDelayUntil = GameScreen.currentTime + 1000L;
            GameScreen.barFilling = false;
        }
        else if (GameScreen.barShown < GameScreen.barValue && !GameScreen.barFilling && GameScreen.barDelayUntil <= GameScreen.currentTime) {
            GameScreen.barFilling = true;
        }
        int fill;
        // fill is the filled width within the 148-pixel bar, clamped to 148. A barValue of 50 out
        // of a barMax of 100 gives 74. barMax must not be zero.
        if ((fill = GameScreen.barValue * 148 / GameScreen.barMax) > 148) {
            fill = 148;
        }
        Sprite.setClip(7 + fill, 0, 169, 220);
        GameScreen.sprites[22 + GameScreen.fontVariant].drawFrame(4, 0, 88, 109, false);
        Sprite.setClip(7, 0, 7 + fill, 220);
        if (GameScreen.barValue < GameScreen.barTarget) {
            GameScreen.sprites[22 + GameScreen.fontVariant].drawFrame(3, 0, 88, 109, false);
            Sprite.setClip(7 + fill, 0, 169, 220);
            int remaining;
            // This is the width of the remaining count at 3 pixels per digit, so 42 gives 6.
            int digitsWidth = (remaining = GameScreen.barMax - GameScreen.barValue) >= 100 ? 9 : remaining >= 10 ? 6 : 3;
            int numberX;
            // The number is drawn only if it ends before x 169 and clears the filled part by 25
            // pixels. With a fill of 74 and two digits, numberX is 7 + 126 + 6 = 139.
            if ((numberX = 7 + (162 + fill + 17 >> 1) + digitsWidth) < 169 && numberX - digitsWidth > 7 + fill + 17 + 8) {
                drawNumber(remaining, numberX, 189, true, 27);
            }
        }
        else if (fill < 148) {
            // Bit 2 of frameCount flips every four frames, so the bar blinks with an eight-frame
            // period.
            if ((GameScreen.frameCount & 4) == 0) {
                GameScreen.screenGraphics.setColor(16777088);
                GameScreen.screenGraphics.fillRect(7, 188, fill, 7);
            }
            else {
                GameScreen.sprites[22 + GameScreen.fontVariant].drawFrame(3, 0, 88, 109, false);
            }
        }
        else {
            Sprite.setClip(7, 0, 169, 220);
            if ((GameScreen.frameCount & 4) == 0) {
                GameScreen.screenGraphics.setColor(16777088);
                GameScreen.screenGraphics.fillRect(7, 188, 162, 7);
            }
            else {
                GameScreen.sprites[22 + GameScreen.fontVariant].drawFrame(3, 0, 88, 109, false);
            }
        }
        int barEnd = 7 + fill;
        if (GameScreen.barShown < GameScreen.barValue) {
            int width = fill == 148 ? 162 : 148;
            int shown;
            if ((shown = GameScreen.barShown * width / GameScreen.barMax) > width) {
                shown = width;
            }
            Sprite.setClip(7 + shown, 0, fill == 148 ? 169 : barEnd, 220);
            GameScreen.screenGraphics.setColor((GameScreen.frameCount & 1) == 0 ? 16754494 : 16777215);
            GameScreen.screenGraphics.fillRect(7 + shown, 188, barEnd - shown, 7);
            if (GameScreen.barFilling) {
                // barShown catches up by 2 per frame and stops once it reaches barValue. If
                // barValue drops, barShown snaps down with no animation.
                GameScreen.barShown += 2;
                if (GameScreen.barShown >= GameScreen.barValue) {
                    GameScreen.barFilling = false;
                }
            }
        }
        else if (GameScreen.barShown > GameScreen.barValue) {
            GameScreen.barShown = GameScreen.barValue;
        }
        Sprite.resetClip();
        if (GameScreen.state == 22) {
            GameScreen.sprites[55].setPalette(1);
            drawText(145, 0, 189 + GameScreen.barOffsetY, 0);
        }
        if (GameScreen.highlight > 0) {
            GameScreen.screenGraphics.setColor(6710886);
            // The width works out as (sweepColumn + 1) * 10 + 1, so column 0 covers 11 pixels.
            GameScreen.screenGraphics.fillRect(7, 187, 8 + (GameScreen.sweepColumn + 1) * 10 - 7, 9);
        }
        GameScreen.sprites[53].drawAnimation(0 + GameScreen.digitStyle * 2, GameScreen.animTime, barEnd + 8, 191, true);
    }

    private static void drawSkin(Graphics graphics) {
        drawAnimation(0 + GameScreen.level, 0, GameScreen.animTime);
    }

    private static void drawFilledSkin(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        // Only the level's first RGB triple is used here.
        graphics.setColor(GameScreen.levelColors[GameScreen.level][0], GameScreen.levelColors[GameScreen.level][1], GameScreen.levelColors[GameScreen.level][2]);
        graphics.fillRect(0, 8, 176, 204);
        drawAnimation(9, GameScreen.skinFrame, GameScreen.animTime);
    }

    private static void drawTintedSkin(Graphics graphics) {
        if (GameScreen.levelColorCount[GameScreen.level] > 0) {
            graphics.setClip(0, 0, 176, 220);
            // colorSet picks the RGB triple starting at colorSet * 3. A level whose
            // levelColorCount is 0 is not filled.
            graphics.setColor(GameScreen.levelColors[GameScreen.level][GameScreen.colorSet * 3], GameScreen.levelColors[GameScreen.level][GameScreen.colorSet * 3 + 1], GameScreen.levelColors[GameScreen.level][GameScreen.colorSet * 3 + 2]);
            graphics.fillRect(0, 8, 176, 204);
        }
        drawAnimation(0 + GameScreen.level, GameScreen.skinAnim, GameScreen.animTime);
    }

    private static void fillSkinColor(Graphics graphics) {
        if (GameScreen.levelColorCount[GameScreen.level] > 0) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(GameScreen.levelColors[GameScreen.level][GameScreen.colorSet * 3], GameScreen.levelColors[GameScreen.level][GameScreen.colorSet * 3 + 1], GameScreen.levelColors[GameScreen.level][GameScreen.colorSet * 3 + 2]);
            graphics.fillRect(0, 8, 176, 204);
        }
    }

    public static final void drawAnimation(int spriteIndex, int animation, int time) {
        // Nothing is drawn while sprites is null.
        if (GameScreen.sprites == null) {
            return;
        }
        GameScreen.sprites[spriteIndex].drawAnimation(animation, time, 88, 109, true);
    }

    /**
     * Digits are drawn right to left, 6 pixels apart, padded with zeros to minDigits. A value of 7
     * with minDigits 2 draws 07. The return value is the x left of the last digit drawn.
     */
    public static final int drawPaddedNumber(int value, int x, int y, int minDigits, int firstFrame) {
        final Sprite digits = GameScreen.sprites[22 + GameScreen.fontVariant];
        int count = 0;
        do {
            digits.drawFrame(value % 10 + firstFrame, 0, x, y, false);
            x -= 6;
            value /= 10;
        } while (++count < minDigits || value != 0);
        return x;
    }

    /**
     * This is right-aligned like drawPaddedNumber but without padding, and 0 still draws one
     * digit. Proportional spacing steps by each glyph's width minus one.
     */
    public static final int drawNumber(int value, int x, int y, boolean proportional, int firstFrame) {
        final Sprite digits = GameScreen.sprites[22 + GameScreen.fontVariant];
        do {
            int frame = value % 10 + firstFrame;
            GameScreen.sprites[22 + GameScreen.fontVariant].drawFrame(frame, 0, x, y, false);
            x -= proportional ? digits.getFrameWidth(frame) - 1 : 6;
        } while ((value /= 10) > 0);
        return x;
    }

    public static final int drawNumberSpaced(int value, int x, int y, int spacing, int firstFrame, Sprite digits) {
        do {
            digits.drawFrame(value % 10 + firstFrame, 0, x, y, false);
            x -= spacing;
        } while ((value /= 10) > 0);
        return x;
    }

    public static final void drawTime(int seconds, int x, int y, int firstFrame) {
        // Seconds and minutes are each padded to two digits. Minutes are not capped, so 3725
        // seconds shows 62:05.
        int nextX = drawPaddedNumber(seconds % 60, x, y, 2, firstFrame);
        GameScreen.sprites[22 + GameScreen.fontVariant].drawFrame(6, 0, nextX, y, false);
        nextX -= 6;
        drawPaddedNumber(seconds / 60, nextX, y, 2, firstFrame);
    }

    public static final void drawMillis(long millis, int x, int y) {
        // Negative times show as zero. Whole seconds use 16-pixel spacing, and the remainder
        // always shows three digits, so 2050 draws 2 and 050.
        if (millis < 0L) {
            millis = 0L;
        }
        drawNumberSpaced((int) millis / 1000, x, y, 16, 17, GameScreen.sprites[22 + GameScreen.fontVariant]);
        drawPaddedNumber((int) millis % 1000, x + 28, y + 14, 3, 7);
    }

    public static final void drawText(int textId, int align, int y, int offset) {
        // Ids outside 0 to 155 draw nothing.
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
            int glyph;
            // '^' starts a new line
            if ((glyph = text.charAt(pos) - 33) == 61) {
                drawLine(text, lineStart, pos, align, lineY, offset);
                // Lines are 9 pixels apart. Text after the last '^' is always drawn as the final
                // line.
                lineY += 9;
                lineStart = pos + 1;
            }
        }
        drawLine(text, lineStart, pos, align, lineY, offset);
    }

    public static final void drawLine(String text, int start, int end, int align, int y, int offset) {
        int width = lineWidth(text, start, end);
        int lineY = y;
        int left;
        // A positive align is flush left, 0 centres in the 176-pixel width, and a negative align
        // is flush right. align is then added to x along with offset, so its size also shifts the
        // line. A width of 40, centred, starts at 68.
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
            // '!' to 'f' map to glyphs 0 to 69, U+00A1 maps to 70, and U+00BF upward maps to 71
            // onward. Any other character below U+00BF, including space, only advances 2 pixels.
            // 'A' is glyph 32.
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
            GameScreen.sprites[55].drawFrame(glyph, 0, x, lineY, false);
            x += GameScreen.sprites[55].getFrameWidth(glyph) + 1;
        }
    }

    /**
     * This must keep the same glyph mapping as drawLine, or centred and right-aligned lines are
     * misplaced. The trailing 1-pixel gap is dropped, so an empty range gives -1.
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

    public static final void drawSweep(int percent) {
        final Sprite effects = GameScreen.sprites[46];
        int column;
        // percent maps to one of 16 columns, so 50 gives column 8. The wave draws that column and
        // the seven behind it, skipping any outside 0 to 15.
        for (int col = column = percent * 16 / 100; col > column - 8; col--) {
            if (col >= 0 && col < 16) {
                // A column advances one step per two percent. Steps up to 12 rise from y 177
                // toward the column's target y, and later steps play frame set 18 in place. Column
                // 3 targets 127 - (30 % 7) * 12 = 103.
                int step = (percent - col * 100 / 16) / 2;
                int x = 8 + col * 10;
                int y = 127 - col * 10 % 7 * 12;
                if (step <= 12) {
                    effects.drawFrame(17, step, x, 177 + (y - 177) * step / 12, false);
                }
                else {
                    effects.drawFrame(18, step - 12, x, y, false);
                }
            }
        }
        // sweepColumn moves at most one column per call toward the wave, or restarts at 0 when the
        // wave is behind it. All ten rows of that column in the 16-wide grid then switch to state
        // 10 unless they are already there.
        if (column >= 0 && column < 16 && GameScreen.sweepColumn != column) {
            if (GameScreen.sweepColumn < column) {
                GameScreen.sweepColumn++;
            }
            else {
                GameScreen.sweepColumn = 0;
            }
            for (int row = 0; row < 10; row++) {
                Block block;
                if ((block = GameScreen.blocks[row * 16 + GameScreen.sweepColumn]).state != 10) {
                    block.state = 10;
                    block.step = 1;
                    block.setEffect(7);
                }
            }
        }
    }

    public static final void drawStory(int speed) {
        GameScreen.sprites[48 + GameScreen.fontVariant].drawFrame(16, 0, 88, 109, false);
        boolean atEnd = drawScrolledLines(GameScreen.strings[GameScreen.storyTextId], 71, 182, speed);
        GameScreen.sprites[48 + GameScreen.fontVariant].drawFrame(14, 0, 29, 47, false);
        GameScreen.sprites[55].setPalette(0);
        int titleId;
        // Text 109 gets a fixed title, with no scroll limit and no arrows.
        if (GameScreen.storyTextId == 109) {
            titleId = 84;
        }
        else {
            // Scrolling back stops at y 74, and the up arrow shows only below that.
            if (GameScreen.scrollY >= 74) {
                GameScreen.scrollY = 74;
            }
            else {
                GameScreen.sprites[48 + GameScreen.fontVariant].drawAnimation(8, 1, 88, 69 + GameScreen.storyArrowOffset, true);
            }
            // At the end of the text the scroll step is undone, so forward scrolling halts.
            // Otherwise the down arrow shows.
            if (atEnd && speed >= 0) {
                GameScreen.scrollY += speed;
            }
            else {
                GameScreen.sprites[48 + GameScreen.fontVariant].drawAnimation(9, 1, 88, 186, true);
            }
            if (GameScreen.storyTextId == 107) {
                titleId = 36;
            }
            else {
                titleId = 37;
            }
        }
        drawText(titleId, 0, GameScreen.titleY, GameScreen.textOffsetX);
        GameScreen.sprites[55].setPalette(1);
        drawSoftKey(12, -1, 203);
    }

    // Returns true when the last line of the text is visible.
    private static boolean drawScrolledLines(String text, int top, int bottom, int speed) {
        boolean atEnd = false;
        // Lines above top are skipped, and the scan stops once a line reaches bottom.
        Sprite.setClip(0, top, 176, bottom);
        int length = text.length();
        int lineY = GameScreen.scrollY;
        int lineStart = 0;
        int lines = 0;
        int pos;
        for (pos = 0; pos < length; pos++) {
            int glyph;
            if ((glyph = text.charAt(pos) - 33) == 61) {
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
            // The last line counts as the end only when it is at least 5 pixels above bottom.
            atEnd = lineY < bottom - 5;
        }
        // When no line was drawn, the text restarts from the bottom edge.
        if (lines == 0) {
            GameScreen.scrollY = bottom;
        }
        // scrollY falls by speed on every call, moving the text up. A negative speed scrolls back.
        GameScreen.scrollY -= speed;
        Sprite.resetClip();
        return atEnd;
    }

    public static final void drawHelp(int speed, boolean alternate) {
        boolean atEnd = drawScrolledLines(GameScreen.strings[alternate ? 111 : 110], 96, 171, speed);
        if (GameScreen.scrollY >= GameScreen.helpScrollMax) {
            GameScreen.scrollY = GameScreen.helpScrollMax;
        }
        else {
            GameScreen.sprites[48 + GameScreen.fontVariant].drawAnimation(8, 1, 88, 74 + GameScreen.helpArrowOffset, true);
        }
        if (atEnd && speed >= 0) {
            GameScreen.scrollY += speed;
            return;
        }
        GameScreen.sprites[48 + GameScreen.fontVariant].drawAnimation(9, 1, 88, 174, true);
    }

    /**
     * The flag check makes repeated calls do nothing more. notifyAll always runs, so any thread
     * waiting on Lock rechecks isPaused.
     */
    public final void pause() {
        synchronized (this.Lock) {
            if (!this.isPaused) {
                this.isPaused = true;
                this.onHide();
            }
            this.Lock.notifyAll();
        }
    }

    public final void resume() {
        synchronized (this.Lock) {
            if (this.isPaused) {
                this.isPaused = false;
                this.onShowResume();
            }
            this.Lock.notifyAll();
        }
    }

    /**
     * In states 1, 2, 4, 5, 12 and 14 hiding goes through pause(), whose isPaused flag makes
     * onHide run once per pause. In other states onHide runs on every hide.
     */
    protected final void hideNotify() {
        if (GameScreen.state != 1 && GameScreen.state != 2 && GameScreen.state != 4 && GameScreen.state != 5 && GameScreen.state != 14 && GameScreen.state != 12) {
            this.onHide();
        }
        else {
            this.pause();
        }
    }

    /**
     * This uses the same state list as hideNotify, so a pause made through pause() is undone
     * through resume().
     */
    protected final void showNotify() {
        if (GameScreen.state != 1 && GameScreen.state != 2 && GameScreen.state != 4 && GameScreen.state != 5 && GameScreen.state != 14 && GameScreen.state != 12) {
            this.onShowResume();
        }
        else {
            this.resume();
        }
    }

    protected final void onHide() {
        GameScreen.visibilityChanged = true;
        GameScreen.hidden = true;
        // A musicResume of 1 marks music stopped by hiding. onShowResume changes it to 2 only in
        // states where music may restart.
        if (isPlayerRunning()) {
            pausePlayer();
            GameScreen.musicResume = 1;
        }
        // The menu mode is saved before being forced to 3. pausedState must be taken before
        // setState(5) replaces state.
        if (GameScreen.state == 11 || (GameScreen.state == 4 && GameScreen.inGame)) {
            GameScreen.savedMenuMode = GameScreen.topPixelY;
            GameScreen.topPixelY = 3;
            pauseGame();
            GameScreen.pausedState = GameScreen.state;
            this.setState(5);
        }
        if (GameScreen.state == 22) {
            pauseGame();
        }
        // The menu position resets whenever topPixelY is 3, including the pause just entered,
        // unless bottomPixelY is 4.
        if (GameScreen.topPixelY == 3 && GameScreen.bottomPixelY != 4) {
            GameScreen.counters[3] = 0;
            GameScreen.menuCursor = 0;
            GameScreen.bottomPixelY = 0;
            GameScreen.menuScroll = 0;
        }
        if (GameScreen.state == 20) {
            // In state 20 the player is closed, not only paused.
            pausePlayer();
            closePlayer();
            System.gc();
        }
    }

    protected final void onShowResume() {
        GameScreen.visibilityChanged = true;
        GameScreen.hidden = false;
        // In states 0, 5, 7, 20 and 22 musicResume stays 1.
        if (GameScreen.state != 5 && GameScreen.state != 0 && GameScreen.state != 7 && GameScreen.state != 22 && GameScreen.state != 20 && GameScreen.musicResume == 1) {
            GameScreen.musicResume = 2;
        }
        // Keys are cleared so input made while hidden has no effect after showing.
        clearAllKeys();
        if (GameScreen.state == 22) {
            phaseEnded();
        }
        System.gc();
    }

    /**
     * In saveData the name is at 0 to 5, digitStyle at 10, option at 11, progress at 12, scores at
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

    private static int getInt(int offset) {
        // Each byte is masked with 0xff before shifting so a negative byte does not sign-extend
        // into the higher bytes. Bytes 0x10, 0x27, 0, 0 read back as 10000.
        return (GameScreen.saveData[offset] & 0xff) + ((GameScreen.saveData[offset + 1] & 0xff) << 8) + ((GameScreen.saveData[offset + 2] & 0xff) << 16)
                + ((GameScreen.saveData[offset + 3] & 0xff) << 24);
    }

    // Names are stored as six bytes, each character minus 32, padded with zeros.
    private static void setString(int offset, String text) {
        int index = 0;
        while (index < 6) {
            // Names longer than six characters are cut to six, and shorter ones are padded with
            // zeros.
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
        // Reading stops at the first zero byte or after six bytes. A space is stored as 0, so only
        // the part of a name before its first space reads back.
        for (int index = 0; index < 6 && getByte(offset) != 0; index++, offset++) {
            text = text + (char) (getByte(offset) + 32);
        }
        return text;
    }

    // Inserts the score into the table of ten scores; returns its rank or -1.
    private static int insertHighScore(int score) {
        // The table runs from the lowest score at offset 138 to the highest at 174, with names
        // from 178, six bytes per slot. The loop climbs while the score beats the entry and shifts
        // each beaten entry one slot down, so the lowest drops out. A tie never displaces an
        // entry. Rank counts from the top: slot 174 gives 10 - 36 / 4 = 1, and slot 142 gives 9.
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

    private static void resetSaveData() {
        // Bytes 0 to 10 are kept by this loop. The name and byte 10 are rewritten below, so only
        // bytes 6 to 9 survive a reset.
        for (int i = 11; i < 355; ++i) {
            GameScreen.saveData[i] = 0;
        }
        for (int i = 0; i < 10; ++i) {
            GameScreen.counters[i] = 0;
        }
        GameScreen.digitStyle = 0;
        setByte(10, GameScreen.digitStyle);
        setByte(11, GameScreen.option = 4);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameScreen.strings[105]);
        setString(0, GameScreen.textBuffer.toString().trim());
        GameScreen.playerName = getString(0);
        GameScreen.progress = 0;
        GameScreen.points = 0;
        GameScreen.clearCount = 0;
        GameScreen.stage = 1;
        GameScreen.mode = 0;
        loadStateTable(GameScreen.mode);
        GameScreen.modified = false;
        setByte(12, GameScreen.progress);
        setByte(327 + 12 + 3, 0);
        // The defaults are written at once, so a later read with syncRecordStore(false) returns
        // them.
        syncRecordStore(true);
        GameScreen.counters[2] = 0;
    }

    /**
     * With b true the whole array is written, either added as a new record when the store is empty
     * or overwriting record 1. With b false record 1 is read into saveData. False is returned only
     * when there is nothing to read, and an exception is reported but still returns true.
     */
    public static final boolean syncRecordStore(final boolean b) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("/lumines.sav", true);
            if (recordStore.getNumRecords() <= 0) {
                if (!b) {
                    recordStore.closeRecordStore();
                    return false;
                }
                recordStore.addRecord(GameScreen.saveData, 0, GameScreen.saveData.length);
            }
            else if (b) {
                recordStore.setRecord(1, GameScreen.saveData, 0, GameScreen.saveData.length);
            }
            else {
                recordStore.getRecord(1, GameScreen.saveData, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (final Exception ex) {
            ErrorHandler.report(ex);
        }
        return true;
    }

    // Follows the key sequence 1, 3, 6, 0; returns true when it completes.
    private static boolean checkKeySequence() {
        // sequenceKey holds the keyMask bit expected next: 2, 8, 64, 1 for keys 1, 3, 6, 0.
        // Pressing any other key restarts the sequence, and completing it rearms the first key.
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

    public static final void clearKeys() {
        // Released keys leave keysHeld only here, so a key pressed and released within one frame
        // still reads as both pressed and held until this runs.
        GameScreen.keysHeld &= ~GameScreen.keysReleased;
        GameScreen.keysPressed = 0;
        GameScreen.keysReleased = 0;
    }

    protected final void keyPressed(final int n) {
        GameScreen.keysPressed |= keyMask(n);
        GameScreen.keysHeld |= GameScreen.keysPressed;
    }

    protected final void keyReleased(final int n) {
        final int mask = keyMask(n);
        GameScreen.keysReleased |= mask;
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
        // 0x1ffff covers bits up to 65536, so the keys mapped to 131072 and 262144 (codes 6 and 7)
        // never count as held here.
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
     * Negative key codes are folded to positive before lookup. Codes 48 to 57 ('0' to '9') take
     * bits 0 to 9, '#' takes 1024, '*' takes 2048, and codes 1 to 7 take the higher bits. Any
     * other code maps to 0 and is ignored.
     */
    private static int keyMask(int n) {
        if (n < 0) {
            n = -n;
        }
        switch (n) {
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
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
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
     * animating is cleared.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s == "started") {}
        else if (s == "stopped") {}
        else if (s == "deviceUnavailable") {
            GameScreen.deviceLost = true;
        }
        else if (s == "durationUpdated") {}
        else if (s == "closed") {}
        else if (s == "deviceAvailable" && GameScreen.deviceLost) {
            GameScreen.deviceLost = false;
            if (GameScreen.state == 4) {
                GameScreen.animating = false;
            }
            else if (GameScreen.state == 2) {
                try {
                    player.start();
                }
                catch (final Exception ex) {}
            }
        }
    }

    public static final void loadSound(final int lastMenuChoice) {
        try {
            closePlayer();
            // The resource name is '/' followed by the characters held in the argument's high and
            // low bytes.
            final String s = "/" + (char)(lastMenuChoice >> 8 & 0xFF) + (char)(lastMenuChoice & 0xFF);
            final InputStream resourceAsStream = "/sound.bin".getClass().getResourceAsStream(s);
            if (GameScreen.musicPlayer != null) {
                GameScreen.musicPlayer.close();
                GameScreen.musicPlayer = null;
                System.gc();
                Thread.yield();
            }
            GameScreen.musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
            GameScreen.musicPlayer.addPlayerListener(LuminesMIDlet.canvas);
            // The player is realized and prefetched before the stream is closed. lastMenuChoice
            // changes only when every step succeeds, and a failure shows an error Alert.
            GameScreen.musicPlayer.realize();
            GameScreen.musicPlayer.prefetch();
            resourceAsStream.close();
            GameScreen.lastMenuChoice = lastMenuChoice;
        }
        catch (final Exception ex) {
            Display.getDisplay(LuminesMIDlet.midlet).setCurrent(new Alert("Except in load ", ex.toString(), null, AlertType.ERROR));
        }
    }

    private static void applyVolume() {
        if (GameScreen.musicPlayer == null) {
            return;
        }
        ((VolumeControl)((Controllable)GameScreen.musicPlayer).getControl("VolumeControl")).setLevel(GameScreen.volume * 33);
        if (GameScreen.volume == 0) {
            stopPlayer();
        }
        GameScreen.appliedVolume = GameScreen.volume;
    }

    public static final void playMusic() {
        if (GameScreen.musicPlayer == null || GameScreen.volume == 0) {
            return;
        }
        // 400, 100 and 200 are Player.STARTED, UNREALIZED and REALIZED. A player that is already
        // playing is left alone.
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
            // State 4 loops without end; other states play once.
            if (GameScreen.state == 4) {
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
            // Any failure in starting closes the player.
            closePlayer();
            ErrorHandler.report(ex);
        }
    }
}
