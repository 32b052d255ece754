/*
 * Registers the running instance in a static field at construction, shows a MenuList only when
 * nothing is on screen yet, and ends through quit by calling destroyApp and then notifyDestroyed.
 */
package velridex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class VelriDexMidlet extends MIDlet {

    /**
     * The running MIDlet, for Display.getDisplay in the menu and the light screens.
     */
    static VelriDexMidlet midlet;

    public VelriDexMidlet() {
        midlet = this;
    }

    /**
     * The menu is built and shown on the first start only; a resume keeps the current screen.
     */
    protected void startApp() {
        if (Display.getDisplay(this).getCurrent() == null) {
            Display.getDisplay(this).setCurrent(new MenuList());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Relies on the constructor having set midlet first; before that the field is null and the
     * call would throw a NullPointerException.
     */
    static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
