/*
 * Lights the whole screen white while the 5 key is held and otherwise shows black with a gray
 * hint. The key handlers set the shared lightOn flag and request a repaint, and paint draws from
 * it. Pressing 0 shows MenuList.menuScreen.
 */
package velridex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FlashCanvas extends Canvas {

    /**
     * Starts false, so the first frame is the dark screen with the hint.
     */
    private boolean lightOn = false;

    public FlashCanvas() {
        // If switching to full screen fails, the error is only printed and the canvas stays usable
        // in normal mode.
        try {
            enableFullScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableFullScreen() throws Exception {
        this.setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        if (lightOn) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0x999999);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Stiskni [5] pro BLESK.", 5, 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        // '5' lights the screen while held, '0' returns to the menu
        if (keyCode == KEY_NUM5) {
            lightOn = true;
            this.repaint();
        } else if (keyCode == KEY_NUM0) {
            Display.getDisplay(VelriDexMidlet.midlet).setCurrent(MenuList.menuScreen);
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM5) {
            lightOn = false;
            this.repaint();
        }
    }
}
