import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts Artillery. M is the whole game and works through these statics: it
 * reads the last command from LC, builds the menu in L, the help text in F, adds its commands to
 * CD, and goes back to the menu while MP is -1.
 */
public class FW extends MIDlet implements CommandListener {

    public static FW fw;
    public static Command LC;
    public static List L;
    public static Form F;
    public static Displayable CD;
    public static int MP;

    private Thread game;

    public FW() {
        fw = this;
    }

    /**
     * The first start makes the canvas and its off-screen image, shows the canvas and starts the
     * game thread; a later start only ends the pause.
     */
    public void startApp() {
        MP = 0;
        if (game == null) {
            M.T = new M();
            M.I = Image.createImage(M.T.getWidth(), M.T.getHeight());
            M.G = M.I.getGraphics();
            M.T.setCommandListener(this);
            F = new Form("");
            F.setCommandListener(this);
            CD = M.T;
            Display.getDisplay(this).setCurrent(M.T);
            game = new Thread(M.T);
            game.start();
        }
    }

    public void pauseApp() {
        MP = -1;
    }

    /** Ends the game thread too: M's loops sleep, and an interrupted sleep ends M.run. */
    public void destroyApp(boolean unconditional) {
        game.interrupt();
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        LC = c;
    }
}
