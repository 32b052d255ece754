/*
 * Starts the game by creating ArtilleryCanvas, an off-screen image the size of that canvas and a
 * drawing context for the image, then runs the canvas on its own thread. After that, the lifecycle
 * methods only change paused or interrupt that thread. Commands from the canvas and from the help
 * form all land in lastCommand, the one place ArtilleryCanvas reads them from.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts Artillery. ArtilleryCanvas is the whole game and works through these
 * statics: it reads the last command from lastCommand, builds the menu in menuList, the help text
 * in helpForm, adds its commands to currentScreen, and goes back to the menu while paused is -1.
 */
public class FW extends MIDlet implements CommandListener {

    /**
     * Set by the constructor, so static game code can reach the running MIDlet.
     */
    public static FW midlet;
    public static Command lastCommand;
    public static List menuList;
    public static Form helpForm;
    public static Displayable currentScreen;
    /**
     * 0 while running and -1 after the platform pauses the MIDlet; startApp clears it again.
     */
    public static int paused;

    private Thread game;

    public FW() {
        midlet = this;
    }

    /**
     * The first start makes the canvas and its off-screen image, shows the canvas and starts the
     * game thread; a later start only ends the pause.
     */
    public void startApp() {
        paused = 0;
        // game is null only on the first start, so a resume after pauseApp keeps the existing
        // canvas and thread.
        if (game == null) {
            ArtilleryCanvas.canvas = new ArtilleryCanvas();
            // The image can be sized only after the canvas exists, since its size comes from the
            // canvas.
            ArtilleryCanvas.screenimage = Image.createImage(ArtilleryCanvas.canvas.getWidth(),
                    ArtilleryCanvas.canvas.getHeight());
            ArtilleryCanvas.graphics = ArtilleryCanvas.screenimage.getGraphics();
            ArtilleryCanvas.canvas.setCommandListener(this);
            helpForm = new Form("");
            helpForm.setCommandListener(this);
            currentScreen = ArtilleryCanvas.canvas;
            Display.getDisplay(this).setCurrent(ArtilleryCanvas.canvas);
            // All the canvas statics are set before the thread starts, so run never sees them
            // unset.
            game = new Thread(ArtilleryCanvas.canvas);
            game.start();
        }
    }

    public void pauseApp() {
        paused = -1;
    }

    /**
     * Ends the game thread too: ArtilleryCanvas's loops sleep, and an interrupted sleep ends
     * ArtilleryCanvas.run.
     */
    public void destroyApp(boolean unconditional) {
        game.interrupt();
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        // Only the latest command is kept, and d is ignored, so the same command from the canvas
        // or the help form looks identical.
        lastCommand = c;
    }
}
