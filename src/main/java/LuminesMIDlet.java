/*
 * Starts the game as a MIDlet: the first startApp builds one GameScreen, makes it the current
 * display and runs it on its own thread, and destroyApp shuts it down and drops it. The static
 * helpers translate device key codes into the usual negative key codes, and map those codes to
 * Canvas game actions and back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LuminesMIDlet extends MIDlet {
    public static LuminesMIDlet instance;
    public static GameScreen game;
    /**
     * Fixed start value, raised by one each time the MIDlet is constructed.
     */
    public static long seed;

    static {
        seed = 1161981756646125696L;
    }

    public LuminesMIDlet() {
        LuminesMIDlet.instance = this;
        ++LuminesMIDlet.seed;
    }

    public final void startApp() {
        // Only the first start creates the screen and thread; a resume after pauseApp keeps the
        // running one.
        if(LuminesMIDlet.game == null) {
            LuminesMIDlet.game = new GameScreen();
            Display.getDisplay(this).setCurrent(LuminesMIDlet.game);
            new Thread(LuminesMIDlet.game).start();
        }
    }

    public final void pauseApp() {
        this.notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
        // Cleared last, so a later startApp would build a fresh screen.
        LuminesMIDlet.game = null;
        return;
    }

    public static int minisoyoKeyConvert(int keyCode) {
        // Only -21, -22 and -20 are renamed, to -6, -7 and -5; every other code, the four arrows
        // included, passes through unchanged.
        if(keyCode == -21) {
            return -6;
        }
        if(keyCode == -22) {
            return -7;
        }
        if(keyCode == -20) {
            return -5;
        }
        if(keyCode == -1) {
            return -1;
        }
        if(keyCode == -2) {
            return -2;
        }
        if(keyCode == -3) {
            return -3;
        }
        if(keyCode == -4) {
            return -4;
        }
        return keyCode;
    }

    public static int minisoyoGameAction(int code) {
        // The soft keys -6 and -7 map to no action (0), like any unlisted code.
        if(code == -6) {
            return 0;
        }
        if(code == -7) {
            return 0;
        }
        if(code == -5 || code == Canvas.KEY_NUM5) {
            return Canvas.FIRE;
        }
        if(code == -1 || code == Canvas.KEY_NUM2) {
            return Canvas.UP;
        }
        if(code == -2 || code == Canvas.KEY_NUM8) {
            return Canvas.DOWN;
        }
        if(code == -3 || code == Canvas.KEY_NUM4) {
            return Canvas.LEFT;
        }
        if(code == -4 || code == Canvas.KEY_NUM6) {
            return Canvas.RIGHT;
        }
        if(code == Canvas.KEY_POUND) {
            return Canvas.GAME_D;
        }
        if(code == Canvas.KEY_STAR) {
            return Canvas.GAME_C;
        }
        if(code == Canvas.KEY_NUM9) {
            return Canvas.GAME_B;
        }
        if(code == Canvas.KEY_NUM7) {
            return Canvas.GAME_A;
        }
        return 0;
    }

    public static int minisoyoKeyCode(int gameAction) {
        // Reverse of minisoyoGameAction for the listed actions, so
        // minisoyoGameAction(minisoyoKeyCode(Canvas.GAME_A)) gives GAME_A again; any other action
        // gives 0.
        if(gameAction == Canvas.UP) {
            return -1;
        }
        if(gameAction == Canvas.DOWN) {
            return -2;
        }
        if(gameAction == Canvas.LEFT) {
            return -3;
        }
        if(gameAction == Canvas.RIGHT) {
            return -4;
        }
        if(gameAction == Canvas.FIRE) {
            return -5;
        }
        if(gameAction == Canvas.GAME_A) {
            return Canvas.KEY_NUM7;
        }
        if(gameAction == Canvas.GAME_B) {
            return Canvas.KEY_NUM9;
        }
        if(gameAction == Canvas.GAME_C) {
            return Canvas.KEY_STAR;
        }
        if(gameAction != Canvas.GAME_D) {
            return 0;
        }
        return Canvas.KEY_POUND;
    }
}
