/*
 * A full-screen canvas whose paint fills the whole area with lightColor, or black when lightOn is
 * false. Subclasses change only those two fields, and key 0 goes back to MenuList.menuScreen.
 */
package velridex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A steady light: the whole screen in one colour, white here.
 */
public class FlashlightCanvas extends Canvas {

    /**
     * The colour of the light; false lightOn paints the screen black.
     */
    protected int lightColor = 0xFFFFFF;
    protected boolean lightOn = true;

    public FlashlightCanvas() {
        try {
            // If full-screen mode fails, the canvas still works in normal mode.
            this.setFullScreenMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g) {
        // A change to lightColor or lightOn shows only at the next paint.
        g.setColor(lightOn ? lightColor : 0x000000);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    protected void keyPressed(int keyCode) {
        // '0' returns to the menu
        if (keyCode == KEY_NUM0) {
            // Every key other than '0' is ignored.
            Display.getDisplay(VelriDexMidlet.midlet).setCurrent(MenuList.menuScreen);
        }
    }
}
