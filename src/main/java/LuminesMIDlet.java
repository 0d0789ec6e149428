import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the single instance, the running game and a seed that each construction bumps by one.
 */
public class LuminesMIDlet extends MIDlet {
    public static LuminesMIDlet instance;
    public static GameScreen game;
    public static long seed;

    static {
        seed = 1161981756646125696L;
    }

    public LuminesMIDlet() {
        // Static access point for code that has no reference to the MIDlet.
        LuminesMIDlet.instance = this;
        ++LuminesMIDlet.seed;
    }

    public final void startApp() {
        // A resume after pauseApp reaches startApp again, so the game, its display and its thread
        // are created only once.
        if(LuminesMIDlet.game == null) {
            LuminesMIDlet.game = new GameScreen();
            Display.getDisplay(((MIDlet)this)).setCurrent(LuminesMIDlet.game);
            // The game loop runs on its own thread so startApp returns at once.
            new Thread(LuminesMIDlet.game).start();
        }
    }

    public final void pauseApp() {
        this.notifyPaused();
    }

    /**
     * Shutdown runs before the display is cleared and the MIDlet reports itself destroyed; the
     * game reference is dropped last.
     */
    public final void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
        Display.getDisplay(((MIDlet)this)).setCurrent(null);
        ((MIDlet)this).notifyDestroyed();
        LuminesMIDlet.game = null;
        return;
    }

    /**
     * Maps device soft-key and select codes onto the codes the rest of the game expects; arrow
     * codes -1 to -4 and any other code pass through unchanged.
     */
    public static int minisoyoKeyConvert(int keyCode) {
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

    /**
     * Turns a converted key code into a game action; each arrow has a keypad digit alias, and any
     * unmatched code, including both soft keys, gives 0.
     */
    public static int minisoyoGameAction(int code) {
        int action;
        if(code == -6) {
            action = 0;
            return action;
        }
        if(code == -7) {
            action = 0;
            return action;
        }
        if(code == -5 || code == 53) {
            action = 8;
            return action;
        }
        if(code == -1 || code == 50) {
            action = 1;
            return action;
        }
        if(code == -2 || code == 56) {
            action = 6;
            return action;
        }
        if(code == -3 || code == 52) {
            action = 2;
            return action;
        }
        if(code == -4 || code == 54) {
            action = 5;
            return action;
        }
        if(code == 35) {
            action = 12;
            return action;
        }
        if(code == 42) {
            action = 11;
            return action;
        }
        if(code == 57) {
            action = 10;
            return action;
        }
        if(code == 55) {
            action = 9;
            return action;
        }
        action = 0;
        return action;
    }

    /**
     * Inverse of minisoyoGameAction for the arrows, fire and the four extra keys; an unmapped
     * action gives 0.
     */
    public static int minisoyoKeyCode(int gameAction) {
        if(gameAction == 1) {
            return -1;
        }
        if(gameAction == 6) {
            return -2;
        }
        if(gameAction == 2) {
            return -3;
        }
        if(gameAction == 5) {
            return -4;
        }
        if(gameAction == 8) {
            return -5;
        }
        if(gameAction == 9) {
            return 55;
        }
        if(gameAction == 10) {
            return 57;
        }
        if(gameAction == 11) {
            return 42;
        }
        if(gameAction != 12) {
            return 0;
        }
        return 35;
    }
}
