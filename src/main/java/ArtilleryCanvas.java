/*
 * Runs a turn-based artillery game for four tanks on a 500-column terrain, with all game state
 * held in static fields that every method reads and writes. rungame, started through run, loops
 * over the menu; Start rebuilds the palettes and the map through generatecolours and then
 * initializegame, while Continue keeps them. getuserinput is then polled about every 40 ms until
 * the Menu command arrives. Each draw method paints one part of the scene (sky and terrain, tanks,
 * info strip, minimap), and callers follow a batch of them with repaint and serviceRepaints so
 * paint shows the result. A shot runs its whole flight inside getuserinput, calling the ground and
 * tank checks each frame, and then passes the turn or ends the game once three tanks are
 * destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The static methods repaint and look up game actions through the canvas field, so it must be set
 * before run starts, or the first repaint throws and run ends the thread.
 */
public class ArtilleryCanvas extends Canvas implements Runnable {

    public static Random RNG;
    public static Image screenimage;
    public static ArtilleryCanvas canvas;
    /**
     * Every draw method writes through this one Graphics, and initializegame may change its font,
     * so text measured afterwards follows that font.
     */
    public static Graphics graphics;
    public static int lastkeycode;
    public static int heldkeycode;
    public static int[] counters;
    public static int halfscreenwidth;
    /**
     * Terrain column shown at the left screen edge. Every place that sets it clamps it to
     * 0..stopcamerax, so drawskyterrain never reads past the 500-entry surface array.
     */
    public static int camerax;
    public static int cameraminimapx;
    public static int cameraminimapwidth;
    public static int angleradians;
    /**
     * Bullet position in whole pixels, recomputed each frame from bulletx10 and bullety10, which
     * hold it in tenths of a pixel.
     */
    public static int bulletx;
    /**
     * Velocity components times 10; bulletky10 is positive upward, because it is subtracted from
     * bullety10 on each step.
     */
    public static int bulletkx10;
    public static int bulletky10;
    public static int bullety;
    public static int bulletx10;
    public static int bullety10;
    /**
     * Turn holder, numbered 1..4 and used as tank[currenttank - 1]; it is 0 only between the reset
     * in rungame and the first initializegame.
     */
    public static int currenttank;
    public static Command cok;
    public static Command cmenu;
    public static Command cclicked;
    public static String currenttankname;
    public static int destroyedtankscount;
    public static int ftext;
    /**
     * Set to -1 before the first game and after three tanks are destroyed, 0 while a game is
     * running; the menu offers Continue only while it is 0.
     */
    public static int gameover;
    /**
     * Top row of the bottom info strip; terrain is drawn down to infoy - 1, and a bullet below
     * that row ends its flight.
     */
    public static int infoy;
    public static String infostrip;
    /**
     * The one-letter fields are scratch values shared by all methods, so a method must not rely on
     * them keeping their value across a call to another method.
     */
    public static int i;
    /**
     * FixedPoint scale that maps terrain columns, multiplied by 10, onto minimap pixels; it is set
     * once per map in initializegame.
     */
    public static int minimapk;
    public static int k;
    public static int joystickkey;
    public static int m;
    public static int mcontinue;
    public static int mhelp;
    public static int mexit;
    public static int n;
    public static int mstart;
    /**
     * Holds either a list index (0..100) or one of the codes 101 and 102 that menu uses to report
     * Start and Continue.
     */
    public static int mselected;
    public static int needmenuredraw;
    public static int skycolourr;
    public static int skycolourg;
    public static int skycolourb;
    public static int screenwidth;
    public static int screenheight;
    public static int pressedkey;
    /**
     * Screen y of the ground top for each of the 500 terrain columns. Larger values lie lower on
     * screen, so a crater increases them.
     */
    public static int[] surfacepointy;
    /**
     * Largest allowed camerax, so that the last drawn column camerax + screenwidth - 1 stays
     * inside surfacepointy.
     */
    public static int stopcamerax;
    public static int stopminimapcamerax;
    /**
     * Loop flag shared by the retry loops and the bullet flight: -1 ends the loop, 0 keeps it
     * going.
     */
    public static int success;
    public static Tank[] tank;
    public static int terraincolourr;
    public static int terraincolourg;
    public static int terraincolourb;
    public static int textheight;
    public static int textwidth;
    /**
     * Per-turn wind in -5..5, added to the horizontal bullet speed on every frame of a flight and
     * shown as W in the info strip.
     */
    public static int wind;

    public void paint(Graphics g) {
        // All drawing goes to the image, and paint only copies it to the screen.
        g.drawImage(screenimage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void run() {
        try {
            // Any exception ends the game thread without a message.
            rungame();
        } catch (Exception e) {
        }
    }

    /**
     * The platform calls this on key presses; the game thread only sees the key on its next
     * polling pass in getuserinput.
     */
    public void keyPressed(int keyCode) {
        lastkeycode = keyCode;
        heldkeycode = keyCode;
    }

    public void keyReleased(int keyCode) {
        // lastkeycode keeps the last key pressed, but heldkeycode is cleared on release.
        heldkeycode = 0;
    }

    /**
     * Picks a random sky palette and terrain palette, then gives every tank its own palette by
     * drawing until it differs from the earlier ones. The tank array must already hold four Tank
     * objects, since only their colour fields are written here.
     */
    public static void generatecolours() throws Exception {
        // Masking the sign bit keeps the remainder non-negative, so n is always 1..4. The same
        // pattern is used for every random pick below.
        n = RNG.nextInt() & 0x7fffffff;
        n = n % 4;
        n = n + 1;
        if (n == 1) {
            skycolourr = 5;
            skycolourg = 5;
            skycolourb = 5;
        }
        if (n == 2) {
            skycolourr = 140;
            skycolourg = 210;
            skycolourb = 240;
        }
        if (n == 3) {
            skycolourr = 250;
            skycolourg = 250;
            skycolourb = 140;
        }
        if (n == 4) {
            skycolourr = 250;
            skycolourg = 170;
            skycolourb = 200;
        }
        n = RNG.nextInt() & 0x7fffffff;
        n = n % 4;
        n = n + 1;
        if (n == 1) {
            terraincolourr = 120;
            terraincolourg = 60;
            terraincolourb = 20;
        }
        if (n == 2) {
            terraincolourr = 5;
            terraincolourg = 170;
            terraincolourb = 50;
        }
        if (n == 3) {
            terraincolourr = 210;
            terraincolourg = 210;
            terraincolourb = 5;
        }
        if (n == 4) {
            terraincolourr = 240;
            terraincolourg = 240;
            terraincolourb = 240;
        }
        i = 1;
        // The first tank is accepted on its first draw, but the fourth has only one palette left
        // and needs four draws on average.
        while (i <= 4) {
            // pick colours until this tank differs from the ones before it
            do {
                success = -1;
                n = RNG.nextInt() & 0x7fffffff;
                n = n % 4;
                n = n + 1;
                if (n == 1) {
                    tank[i - 1].clr = 5;
                    tank[i - 1].clg = 5;
                    tank[i - 1].clb = 240;
                }
                if (n == 2) {
                    tank[i - 1].clr = 240;
                    tank[i - 1].clg = 5;
                    tank[i - 1].clb = 5;
                }
                if (n == 3) {
                    tank[i - 1].clr = 4;
                    tank[i - 1].clg = 140;
                    tank[i - 1].clb = 5;
                }
                if (n == 4) {
                    tank[i - 1].clr = 220;
                    tank[i - 1].clg = 5;
                    tank[i - 1].clb = 220;
                }
                if (i > 1) {
                    // Only the red channel is compared. The four palettes have distinct red values
                    // (5, 240, 4, 220), so red alone tells them apart, and with four tanks and
                    // four palettes every tank ends up with a different palette.
                    if (tank[i - 1].clr == tank[0].clr) {
                        success = 0;
                    }
                }
                if (i > 2) {
                    if (tank[i - 1].clr == tank[1].clr) {
                        success = 0;
                    }
                }
                if (i > 3) {
                    if (tank[i - 1].clr == tank[2].clr) {
                        success = 0;
                    }
                }
            } while (success != -1);
            i++;
        }
    }

    /**
     * Builds a new map: screen layout sizes, random-walk terrain, tank positions with flattened
     * ground, the first tank, the camera and the wind. Every later draw and input method relies on
     * the sizes set here, and the tank colours must come from generatecolours.
     */
    public static void initializegame() throws Exception {
        gameover = 0;
        destroyedtankscount = 0;
        screenwidth = screenimage.getWidth();
        screenheight = screenimage.getHeight();
        // Screens under 160 px tall switch to the small system font.
        if (screenheight < 160) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        halfscreenwidth = screenwidth / 2;
        // This is the terrain width in tenths of a minimap pixel per screen pixel. With a 176 px
        // screen, 4990 / 176 = 28 in integer division.
        minimapk = FixedPoint.fromInt((499 * 10) / screenwidth);
        // Both the minimap strip at the top and the info strip at the bottom are one textheight
        // tall: the font height plus two pixels.
        textheight = graphics.getFont().getHeight() + 2;
        infoy = screenheight - textheight;
        textwidth = graphics.getFont().stringWidth("TANK 4") + 1;
        // If a 208 px tall screen has textheight 15, the first column starts at 104 + 30 = 134.
        n = screenheight / 2;
        n += 2 * textheight;
        // The terrain starts at half the screen height plus two text rows.
        surfacepointy[0] = n;
        // random walk of the terrain surface
        i = 1;
        // Each later column is derived from the one to its left, so the surface is continuous,
        // with at most one pixel of height change per column.
        while (i <= 499) {
            n = RNG.nextInt() & 0x7fffffff;
            n = n % 1000;
            if (n <= 499) {
                // Each column is one pixel above or below its neighbour with equal odds. A step
                // that would leave the band from 4*textheight down to infoy-1 repeats the previous
                // height instead, so the surface stays clear of both strips.
                surfacepointy[i] = surfacepointy[i - 1] + 1;
            }
            if (n >= 500) {
                surfacepointy[i] = surfacepointy[i - 1] - 1;
            }
            if (surfacepointy[i] > infoy - 1) {
                surfacepointy[i] = surfacepointy[i - 1];
            }
            if (surfacepointy[i] < 4 * textheight) {
                surfacepointy[i] = surfacepointy[i - 1];
            }
            i++;
        }
        i = 1;
        while (i <= 4) {
            // place tanks so that they do not overlap each other
            do {
                success = -1;
                // A non-negative random value is reduced into the allowed column range on the next
                // line.
                tank[i - 1].x = RNG.nextInt() & 0x7fffffff;
                // x falls in 1..(499 - textwidth), which leaves room at the right edge for the
                // tank and its label.
                tank[i - 1].x = tank[i - 1].x % (499 - textwidth) + 1;
                if (i > 1) {
                    // A new position is rejected when it lies strictly between 30 px left and 39
                    // px right of an earlier tank. Tanks are 9 px wide (x..x+8), so accepted tanks
                    // never overlap.
                    if ((tank[i - 1].x > tank[0].x - 30) & (tank[i - 1].x < tank[0].x + 39)) {
                        success = 0;
                    }
                }
                if (i > 2) {
                    if ((tank[i - 1].x > tank[1].x - 30) & (tank[i - 1].x < tank[1].x + 39)) {
                        success = 0;
                    }
                }
                if (i > 3) {
                    if ((tank[i - 1].x > tank[2].x - 30) & (tank[i - 1].x < tank[2].x + 39)) {
                        success = 0;
                    }
                }
            } while (success != -1);
            // The tank's bottom row sits one pixel above the ground at its left column.
            tank[i - 1].y = surfacepointy[tank[i - 1].x - 0] - 1;
            // The ground height at the left column is saved before flattening, so every flattened
            // column gets the same height as the tank's base.
            n = surfacepointy[tank[i - 1].x - 0];
            // flatten the ground under the tank
            k = tank[i - 1].x - 1;
            while (k <= tank[i - 1].x + 9) {
                surfacepointy[k] = n;
                k++;
            }
            // Each tank starts alive, with the lowest power and its barrel straight up.
            tank[i - 1].destroyed = 0;
            tank[i - 1].power = 1;
            tank[i - 1].angle = 90;
            angleradians = FixedPoint.toRadians(FixedPoint.fromInt(tank[i - 1].angle));
            tank[i - 1].barrely = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(5), FixedPoint.sin(angleradians)));
            tank[i - 1].barrelx = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(5), FixedPoint.cos(angleradians)));
            if (tank[i - 1].angle < 90) {
                tank[i - 1].barrelx = -tank[i - 1].barrelx;
            }
            // The minimap marker sits at the tank's centre column scaled down: with x 100 and
            // minimapk 28 this is 1040 / 28, about 37.
            tank[i - 1].minimapx = FixedPoint.toInt(FixedPoint.divide(FixedPoint.fromInt((tank[i - 1].x + 4) * 10), minimapk));
            i++;
        }
        // A random tank from 1 to 4 takes the first turn.
        n = RNG.nextInt() & 0x7fffffff;
        n = n % 4;
        n = n + 1;
        currenttank = n;
        currenttankname = "Tank " + currenttank;
        // The extra -1 keeps the rightmost drawn column inside the 500-entry surface array. With a
        // 176 px screen this gives 322, and drawskyterrain reads up to column 322 + 175 = 497.
        stopcamerax = 499 - screenwidth - 1;
        // Centres the view on the current tank's middle column: with x 100 on a 176 px screen,
        // camerax is 104 - 88 = 16.
        camerax = (tank[currenttank - 1].x + 4) - halfscreenwidth;
        if (camerax <= 0) {
            camerax = 0;
        }
        if (camerax > stopcamerax) {
            camerax = stopcamerax;
        }
        // The minimap rectangle is as wide as one screen of terrain: 1760 / 28 is about 62 px on a
        // 176 px screen, which puts the rectangle's right limit at 176 - 62 - 1 = 113.
        cameraminimapwidth = FixedPoint.toInt(FixedPoint.divide(FixedPoint.fromInt(screenwidth * 10), minimapk));
        stopminimapcamerax = screenwidth - cameraminimapwidth - 1;
        wind = RNG.nextInt() & 0x7fffffff;
        // The remainder 0..10 shifted by -5 gives wind in -5..5.
        wind = (wind % 11) - 5;
    }

    /**
     * Repaints the whole play area: first the sky band, then one vertical terrain line per screen
     * column, running from that column's surface down to infoy - 1. It draws over the tanks and
     * the bullet, so callers draw those again afterwards.
     */
    public static void drawskyterrain() throws Exception {
        graphics.setColor(skycolourr, skycolourg, skycolourb);
        // The sky fills only the band between the top minimap strip and the bottom info strip.
        graphics.fillRect(0, textheight, screenwidth, infoy - textheight);
        graphics.setColor(terraincolourr, terraincolourg, terraincolourb);
        i = camerax;
        while (i <= camerax + screenwidth - 1) {
            graphics.drawLine(i - camerax, surfacepointy[i], i - camerax, infoy - 1);
            i++;
        }
    }

    /**
     * Draws each live tank that falls in view, 9 px wide and 5 rows tall with its bottom row at y:
     * two grey track rows, two coloured hull rows and a barrel from the pivot (x+4, y-4). Only the
     * current tank gets a name label, drawn just below the minimap strip.
     */
    public static void drawtanks() throws Exception {
        i = 1;
        while (i <= 4) {
            if (tank[i - 1].destroyed == 0) {
                // Tanks partly off the left edge (x > camerax - 9) are still drawn.
                if ((tank[i - 1].x > camerax - 9) & (tank[i - 1].x <= camerax + screenwidth)) {
                    n = tank[i - 1].x - camerax;
                    graphics.setColor(70, 70, 70);
                    graphics.drawLine(n + 1, tank[i - 1].y, n + 7, tank[i - 1].y);
                    graphics.drawLine(n, tank[i - 1].y - 1, n + 8, tank[i - 1].y - 1);
                    graphics.setColor(tank[i - 1].clr, tank[i - 1].clg, tank[i - 1].clb);
                    graphics.drawLine(n, tank[i - 1].y - 2, n + 8, tank[i - 1].y - 2);
                    graphics.drawLine(n + 2, tank[i - 1].y - 3, n + 6, tank[i - 1].y - 3);
                    graphics.drawLine(n + 4, tank[i - 1].y - 4, n + 4 + tank[i - 1].barrelx, tank[i - 1].y - 4 - tank[i - 1].barrely);
                    if (i == currenttank) {
                        graphics.drawString(currenttankname, n, textheight + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            i++;
        }
    }

    /**
     * Redraws only the current tank's barrel after an angle change. It must follow
     * currenttankbarrelcalculations, which sets the new barrelx and barrely.
     */
    public static void drawcurrenttankbarrel() throws Exception {
        n = tank[currenttank - 1].x - camerax;
        graphics.setColor(skycolourr, skycolourg, skycolourb);
        // Erases only the 11x6 box the barrel can occupy. That is x-1..x+9 and y-9..y-4, since the
        // barrel tip is at most 5 px from its pivot at (x+4, y-4). A turn of the barrel can then
        // be redrawn without repainting the whole scene.
        graphics.fillRect(n - 1, tank[currenttank - 1].y - 9, 11, 6);
        graphics.setColor(tank[currenttank - 1].clr, tank[currenttank - 1].clg, tank[currenttank - 1].clb);
        graphics.drawLine(n + 4, tank[currenttank - 1].y - 4, n + 4 + tank[currenttank - 1].barrelx, tank[currenttank - 1].y - 4 - tank[currenttank - 1].barrely);
    }

    /**
     * With angle 120, power 35 and wind -2 the strip reads "A 120  P 35  W -2", drawn in the
     * current tank's colour on a dark strip.
     */
    public static void drawinfostrip() throws Exception {
        infostrip = "A " + tank[currenttank - 1].angle;
        infostrip = infostrip + "  P " + tank[currenttank - 1].power;
        infostrip = infostrip + "  W " + wind;
        graphics.setColor(5, 5, 5);
        graphics.fillRect(0, infoy, screenwidth, textheight);
        graphics.setColor(tank[currenttank - 1].clr, tank[currenttank - 1].clg, tank[currenttank - 1].clb);
        graphics.drawString(infostrip, 1, infoy + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the top strip as a map of the whole terrain: each live tank shows as its number at
     * minimapx, and a rectangle in the current tank's colour marks the columns now on screen.
     */
    public static void drawminimap() throws Exception {
        graphics.setColor(5, 5, 5);
        graphics.fillRect(0, 0, screenwidth, textheight);
        i = 1;
        while (i <= 4) {
            if (tank[i - 1].destroyed == 0) {
                graphics.setColor(tank[i - 1].clr, tank[i - 1].clg, tank[i - 1].clb);
                graphics.drawString("" + i, tank[i - 1].minimapx, 1, Graphics.TOP | Graphics.LEFT);
            }
            i++;
        }
        // At the right limit camerax 322 gives 3220 / 28 = 115, which is clamped to 113 so the
        // rectangle stays inside the strip.
        cameraminimapx = FixedPoint.toInt(FixedPoint.divide(FixedPoint.fromInt(camerax * 10), minimapk));
        if (cameraminimapx > stopminimapcamerax) {
            cameraminimapx = stopminimapcamerax;
        }
        graphics.setColor(tank[currenttank - 1].clr, tank[currenttank - 1].clg, tank[currenttank - 1].clb);
        graphics.drawRect(cameraminimapx, 0, cameraminimapwidth, textheight - 1);
    }

    /**
     * Recomputes the current tank's barrel tip from its angle, with a length of 5 px. Both angle
     * keys call it before drawcurrenttankbarrel; the firing code uses the same mirroring for the
     * bullet speed.
     */
    public static void currenttankbarrelcalculations() throws Exception {
        if (tank[currenttank - 1].angle > 90) {
            // Above 90 the mirrored angle 180 - angle is used, so the barrel components are always
            // computed for an angle of at most 90. The sign of barrelx then carries the side.
            angleradians = FixedPoint.toRadians(FixedPoint.fromInt(180 - tank[currenttank - 1].angle));
        }
        if (tank[currenttank - 1].angle <= 90) {
            angleradians = FixedPoint.toRadians(FixedPoint.fromInt(tank[currenttank - 1].angle));
        }
        tank[currenttank - 1].barrely = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(5), FixedPoint.sin(angleradians)));
        tank[currenttank - 1].barrelx = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(5), FixedPoint.cos(angleradians)));
        // Only below 90 is the horizontal offset negated. Angles under 90 and over 90 therefore
        // point to opposite sides, and 90 is straight up.
        if (tank[currenttank - 1].angle < 90) {
            tank[currenttank - 1].barrelx = -tank[currenttank - 1].barrelx;
        }
    }

    /**
     * Checks the bullet against the ground top of its own column, so bulletx must already be known
     * to lie in 0..499. A hit sets success to -1, which ends the flight and makes the caller skip
     * the tank check for this frame.
     */
    public static void checkifbullethittheground() throws Exception {
        if (bullety >= surfacepointy[bulletx]) {
            success = -1;
            // dig a small crater around the impact point
            i = bulletx - 2;
            while (i <= bulletx + 2) {
                // Columns of the 5-wide crater that fall outside 0..499 are skipped. A column is
                // lowered by 2 only while its surface is above bullety + 2, and never below infoy
                // - 1.
                if (i >= 0 && i <= 499) {
                    // With bullety 120, a column at 118 becomes 120 and one at 121 becomes 123,
                    // but a column at 122 is left as it is.
                    if (surfacepointy[i] < bullety + 2) {
                        surfacepointy[i] = surfacepointy[i] + 2;
                    }
                    if (surfacepointy[i] > infoy - 1) {
                        surfacepointy[i] = infoy - 1;
                    }
                }
                i++;
            }
            // Only the play area is redrawn here; the minimap and info strip are refreshed when
            // the next turn starts.
            drawskyterrain();
            drawtanks();
            canvas.repaint();
            canvas.serviceRepaints();
            // Pauses so the crater stays visible before the next turn.
            Thread.sleep(1000);
        }
    }

    /**
     * Tests every live tank against the bullet position. A hit plays a two-stage blast, marks the
     * tank destroyed and counts it; success then ends the flight.
     */
    public static void checkifbullethitatank() throws Exception {
        i = 1;
        while (i <= 4) {
            if (tank[i - 1].destroyed == 0) {
                // The hit box is the 9x5 tank body: x..x+8, and y-4..y. Any live tank can be hit,
                // including the one that fired.
                if ((bulletx >= tank[i - 1].x) & (bulletx <= tank[i - 1].x + 8)) {
                    if ((bullety <= tank[i - 1].y) & (bullety >= tank[i - 1].y - 4)) {
                        // First a 6 px burst in the shooter's colour at the bullet, then an 11 px
                        // blast in the victim's colour over the tank, with pauses so both are
                        // seen.
                        graphics.setColor(tank[currenttank - 1].clr, tank[currenttank - 1].clg, tank[currenttank - 1].clb);
                        graphics.fillArc((bulletx - 2) - camerax, bullety - 2, 6, 6, 0, 360);
                        canvas.repaint();
                        canvas.serviceRepaints();
                        Thread.sleep(200);
                        graphics.setColor(tank[i - 1].clr, tank[i - 1].clg, tank[i - 1].clb);
                        graphics.fillArc((tank[i - 1].x - 2) - camerax, tank[i - 1].y - 7, 11, 11, 0, 360);
                        canvas.repaint();
                        canvas.serviceRepaints();
                        Thread.sleep(800);
                        success = -1;
                        // Marked destroyed only after the animation; the next drawtanks and
                        // drawminimap leave the tank out.
                        tank[i - 1].destroyed = -1;
                        destroyedtankscount++;
                    }
                }
            }
            i++;
        }
    }

    /**
     * One polling pass. It reads the pending command and the held key, then runs the action for
     * that key with its own partial redraw. A shot ends the flight, passes the turn and may end
     * the game, all within this call.
     */
    public static void getuserinput() throws Exception {
        // The pending command is read once and the slot cleared, so each command is handled a
        // single time.
        cclicked = FW.lastCommand;
        FW.lastCommand = null;
        // heldkeycode is non-zero only while a key is held, so a held key repeats on every pass of
        // the input loop.
        pressedkey = heldkeycode;
        joystickkey = 0;
        if (pressedkey != 0) {
            joystickkey = canvas.getGameAction(pressedkey);
        }
        // keys 1/3 scroll the camera by one pixel, 7/9 by half a screen
        if (pressedkey == KEY_NUM1) {
            // Scrolling stops at the edges and skips the redraw when the camera cannot move.
            if (camerax > 0) {
                camerax = camerax - 1;
                drawskyterrain();
                drawtanks();
                drawminimap();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
        if (pressedkey == KEY_NUM3) {
            if (camerax < stopcamerax) {
                camerax = camerax + 1;
                drawskyterrain();
                drawtanks();
                drawminimap();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
        if (pressedkey == KEY_NUM7) {
            // Scrolls half a screen and clamps: with camerax 50 and halfscreenwidth 88 the result
            // -38 becomes 0.
            camerax = camerax - halfscreenwidth;
            if (camerax < 0) {
                camerax = 0;
            }
            drawskyterrain();
            drawtanks();
            drawminimap();
            canvas.repaint();
            canvas.serviceRepaints();
        }
        if (pressedkey == KEY_NUM9) {
            camerax = camerax + halfscreenwidth;
            if (camerax > stopcamerax) {
                camerax = stopcamerax;
            }
            drawskyterrain();
            drawtanks();
            drawminimap();
            canvas.repaint();
            canvas.serviceRepaints();
        }
        if ((joystickkey == FIRE) | (pressedkey == KEY_NUM5)) {
            // The bullet starts at the tip of the current barrel, and the same values, times 10,
            // seed the tenths-of-a-pixel position.
            bulletx = tank[currenttank - 1].x + 4 + tank[currenttank - 1].barrelx;
            bullety = tank[currenttank - 1].y - 4 - tank[currenttank - 1].barrely;
            bulletx10 = bulletx * 10;
            bullety10 = bullety * 10;
            // The speed uses the same mirrored angle and sign rule as the barrel, so the shot
            // leaves along the barrel.
            if (tank[currenttank - 1].angle > 90) {
                angleradians = FixedPoint.toRadians(FixedPoint.fromInt(180 - tank[currenttank - 1].angle));
            }
            if (tank[currenttank - 1].angle <= 90) {
                angleradians = FixedPoint.toRadians(FixedPoint.fromInt(tank[currenttank - 1].angle));
            }
            // Speeds are stored times 10, so power 1..70 gives a magnitude of 10..700.
            bulletky10 = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(tank[currenttank - 1].power * 10), FixedPoint.sin(angleradians)));
            bulletkx10 = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(tank[currenttank - 1].power * 10), FixedPoint.cos(angleradians)));
            if (tank[currenttank - 1].angle < 90) {
                bulletkx10 = -bulletkx10;
            }
            success = 0;
            // bullet flight: positions and speeds are kept multiplied by 10
            do {
                // Each frame moves the bullet by speed / 10 tenths of a pixel. Power 50 straight
                // up starts at about 500, which gives 50 tenths (5 px) in the first frame and one
                // tenth less each frame after that, so the bullet rises for about 50 frames.
                bulletx10 = bulletx10 + bulletkx10 / 10;
                bullety10 = bullety10 - bulletky10 / 10;
                bulletx = bulletx10 / 10;
                bullety = bullety10 / 10;
                // Each frame, gravity removes 10 from the vertical speed and the wind (-5..5) is
                // added to the horizontal speed. Both act in the times-10 units.
                bulletky10 = bulletky10 - 10;
                bulletkx10 = bulletkx10 + wind;
                // The camera follows the bullet, keeping it centred where the clamps allow.
                camerax = bulletx - halfscreenwidth;
                if (camerax <= 0) {
                    camerax = 0;
                }
                if (camerax > stopcamerax) {
                    camerax = stopcamerax;
                }
                drawskyterrain();
                drawtanks();
                drawminimap();
                graphics.setColor(tank[currenttank - 1].clr, tank[currenttank - 1].clg, tank[currenttank - 1].clb);
                // A bullet above the play area is drawn on its top row, so it stays visible while
                // it is off the top.
                if (bullety <= textheight) {
                    graphics.fillRect(bulletx - camerax, textheight, 1, 1);
                } else {
                    graphics.fillRect(bulletx - camerax, bullety, 1, 1);
                }
                canvas.repaint();
                canvas.serviceRepaints();
                // About 40 ms per frame sets the visible flight speed.
                Thread.sleep(40);
                // Both range checks must come before the ground test, which indexes
                // surfacepointy[bulletx]; a bullet outside columns 0..499 or below the terrain
                // area ends the flight instead of reaching that lookup.
                if ((bulletx < 0) | (bulletx > 499)) {
                    success = -1;
                }
                if (bullety > infoy - 1) {
                    success = -1;
                }
                if (success == 0) {
                    checkifbullethittheground();
                }
                if (success == 0) {
                    checkifbullethitatank();
                }
            } while (success != -1);
            // The turn passes only after the flight ends, with a new wind and the camera centred
            // on the next live tank; for example, after tank 4 with tank 1 destroyed, tank 2
            // plays.
            if (destroyedtankscount < 3) {
                // Fewer than 3 destroyed means at least two tanks remain, so this search always
                // finds a live tank. Destroyed tanks are skipped.
                do {
                    currenttank++;
                    if (currenttank > 4) {
                        currenttank = 1;
                    }
                } while (tank[currenttank - 1].destroyed != 0);
                currenttankname = "Tank " + currenttank;
                camerax = (tank[currenttank - 1].x + 4) - halfscreenwidth;
                if (camerax <= 0) {
                    camerax = 0;
                }
                if (camerax > stopcamerax) {
                    camerax = stopcamerax;
                }
                wind = RNG.nextInt() & 0x7fffffff;
                wind = (wind % 11) - 5;
                drawskyterrain();
                drawtanks();
                drawinfostrip();
                drawminimap();
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Three destroyed tanks leave exactly one survivor; the loop below finds it even if
            // the shooter destroyed itself.
            if (destroyedtankscount == 3) {
                gameover = -1;
                // Setting cclicked to the Menu command ends the input loop in rungame. The
                // surviving tank becomes currenttank so the end screen can show its name.
                cclicked = cmenu;
                i = 1;
                while (i <= 4) {
                    if (tank[i - 1].destroyed == 0) {
                        currenttank = i;
                    }
                    i++;
                }
                currenttankname = "Tank " + currenttank;
            }
        }
        // Each key pass changes power or angle by one step, so holding the key keeps stepping at
        // the polling rate.
        if ((joystickkey == UP) | (pressedkey == KEY_NUM2)) {
            // Power stays within 1..70.
            if (tank[currenttank - 1].power < 70) {
                tank[currenttank - 1].power = tank[currenttank - 1].power + 1;
                drawinfostrip();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
        if ((joystickkey == DOWN) | (pressedkey == KEY_NUM8)) {
            if (tank[currenttank - 1].power > 1) {
                tank[currenttank - 1].power = tank[currenttank - 1].power - 1;
                drawinfostrip();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
        if ((joystickkey == LEFT) | (pressedkey == KEY_NUM4)) {
            // The angle stays within 1..179.
            if (tank[currenttank - 1].angle > 1) {
                tank[currenttank - 1].angle = tank[currenttank - 1].angle - 1;
                currenttankbarrelcalculations();
                drawcurrenttankbarrel();
                drawinfostrip();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
        if ((joystickkey == RIGHT) | (pressedkey == KEY_NUM6)) {
            if (tank[currenttank - 1].angle < 179) {
                tank[currenttank - 1].angle = tank[currenttank - 1].angle + 1;
                currenttankbarrelcalculations();
                drawcurrenttankbarrel();
                drawinfostrip();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }

    /**
     * Shows the menu list and blocks, polling every 500 ms until Ok is pressed on Start or
     * Continue; it returns with mselected 101 or 102. The list is rebuilt whenever Help is left.
     */
    public static void menu() throws Exception {
        do {
            needmenuredraw = 0;
            // A new List is built on each pass, so the indices returned by append are renewed
            // every time.
            FW.menuList = new List("Artillery v0.9", List.IMPLICIT);
            Display.getDisplay(FW.midlet).setCurrent(FW.menuList);
            FW.currentScreen = FW.menuList;
            FW.menuList.setCommandListener(FW.midlet);
            if (gameover == 0) {
                mcontinue = FW.menuList.append("Continue", null);
            }
            mstart = FW.menuList.append("Start", null);
            mhelp = FW.menuList.append("Help/About", null);
            mexit = FW.menuList.append("Exit", null);
            FW.currentScreen.addCommand(cok);
            canvas.repaint();
            canvas.serviceRepaints();
            do {
                Thread.sleep(500);
                // Indices up to 100 keep waiting. 101 means start a new game, and 102 means return
                // to the current one.
                mselected = FW.menuList.getSelectedIndex();
                cclicked = FW.lastCommand;
                FW.lastCommand = null;
                // Moving the selection alone does nothing; an entry is acted on only when the Ok
                // command arrives.
                if (cclicked == cok) {
                    if (mselected == mstart) {
                        mselected = 101;
                    }
                    if (mselected == mexit) {
                        FW.midlet.destroyApp(true);
                        Thread.currentThread().join();
                        Thread.sleep(1000);
                    }
                    // mcontinue is only appended while gameover is 0. Otherwise it keeps an old
                    // index that may now belong to another entry, so it is checked only then.
                    if (gameover == 0) {
                        if (mselected == mcontinue) {
                            mselected = 102;
                        }
                    }
                    if (mselected == mhelp) {
                        // The Ok command is moved from the menu list to the help form, and the
                        // help text is appended to that form.
                        FW.currentScreen.removeCommand(cok);
                        FW.helpForm.setTitle("Help / About");
                        ftext = FW.helpForm.append("*CONTROLS* ");
                        ftext = FW.helpForm.append("Use joystick or number keys: ");
                        ftext = FW.helpForm.append("1/3 - move the camera, 7/9 - move the camera by one half of the screen, ");
                        ftext = FW.helpForm.append("2/8 - set power, 4/6 - set angle, 5 - fire. ");
                        ftext = FW.helpForm.append("*DESCRIPTION* ");
                        ftext = FW.helpForm.append("There are 4 tanks on the map. ");
                        ftext = FW.helpForm.append("The game is turn-based, tanks shoot one after another. ");
                        ftext = FW.helpForm.append("Random tank starts the game. ");
                        ftext = FW.helpForm.append("When the turn of your tank comes, set the angle (A) and the power (P) and shoot. ");
                        ftext = FW.helpForm.append("Pay attention to the wind (W), its direction and speed change every turn. ");
                        ftext = FW.helpForm.append("Try to eliminate the 3 other tanks before they eliminate you. ");
                        ftext = FW.helpForm.append("*ABOUT* ");
                        ftext = FW.helpForm.append("v0.9 (17.07.2006) by Ivan Ivanov (author@mail.example). ");
                        ftext = FW.helpForm.append("Developed in MIDletPascal 2.02 (www.midletpascal.com).");
                        Display.getDisplay(FW.midlet).setCurrent(FW.helpForm);
                        FW.currentScreen = FW.helpForm;
                        FW.currentScreen.addCommand(cok);
                        canvas.repaint();
                        canvas.serviceRepaints();
                        do {
                            Thread.sleep(500);
                            cclicked = FW.lastCommand;
                            FW.lastCommand = null;
                        } while (cclicked != cok);
                        // A fresh empty form replaces the help form, so opening Help again does
                        // not append the text a second time.
                        FW.helpForm = new Form("");
                        FW.helpForm.setCommandListener(FW.midlet);
                        Display.getDisplay(FW.midlet).setCurrent(FW.helpForm);
                        FW.currentScreen = FW.helpForm;
                        // Leaving with 102 exits the wait loop, and needmenuredraw makes the outer
                        // loop rebuild the menu list.
                        needmenuredraw = -1;
                        mselected = 102;
                    }
                }
            } while (mselected <= 100);
        } while (needmenuredraw != 0);
    }

    /**
     * Entry point of the game thread: resets every static field, creates the four Tank objects
     * used by every game, then loops between the menu, a game session and the end screen.
     */
    public static void rungame() throws Exception {
        RNG = new Random();
        counters = new int[25];
        lastkeycode = 0;
        heldkeycode = 0;
        skycolourr = 0;
        skycolourg = 0;
        skycolourb = 0;
        terraincolourr = 0;
        terraincolourg = 0;
        terraincolourb = 0;
        surfacepointy = new int[500];
        screenwidth = 0;
        screenheight = 0;
        halfscreenwidth = 0;
        infoy = 0;
        infostrip = "";
        textheight = 0;
        textwidth = 0;
        camerax = 0;
        stopcamerax = 0;
        cameraminimapx = 0;
        cameraminimapwidth = 0;
        stopminimapcamerax = 0;
        minimapk = 0;
        tank = new Tank[4];
        counters[0] = 0;
        do {
            // counters[0] runs from 0 to 3, filling all four slots.
            tank[counters[0]] = new Tank();
            counters[0]++;
        } while (counters[0] <= 3);
        currenttank = 0;
        currenttankname = "";
        destroyedtankscount = 0;
        angleradians = 0;
        bulletx = 0;
        bullety = 0;
        bulletx10 = 0;
        bullety10 = 0;
        bulletkx10 = 0;
        bulletky10 = 0;
        wind = 0;
        i = 0;
        k = 0;
        n = 0;
        m = 0;
        success = 0;
        pressedkey = 0;
        joystickkey = 0;
        cok = new Command("", Command.SCREEN, 1);
        cmenu = new Command("", Command.SCREEN, 1);
        cclicked = new Command("", Command.SCREEN, 1);
        mcontinue = 0;
        mstart = 0;
        mhelp = 0;
        mexit = 0;
        mselected = 0;
        needmenuredraw = 0;
        ftext = 0;
        gameover = 0;
        cmenu = new Command("Menu", Command.SCREEN, 1);
        // The Menu command is attached to the current screen; its arrival is what ends the input
        // loop below.
        FW.currentScreen.addCommand(cmenu);
        cok = new Command("Ok", Command.SCREEN, 1);
        // Starting with gameover at -1 keeps Continue out of the first menu.
        gameover = -1;
        do {
            menu();
            // Only Start creates a new map. Continue reuses the existing terrain and tanks.
            if (mselected == 101) {
                generatecolours();
                initializegame();
            }
            // The canvas is shown and fully redrawn both for a new game and for Continue, since
            // the menu screen replaced it.
            Display.getDisplay(FW.midlet).setCurrent(canvas);
            FW.currentScreen = canvas;
            drawskyterrain();
            drawtanks();
            drawinfostrip();
            drawminimap();
            canvas.repaint();
            canvas.serviceRepaints();
            // Polls input about every 40 ms plus drawing time, until the Menu command arrives,
            // either from the user or from getuserinput at game over.
            do {
                getuserinput();
                Thread.sleep(40);
                // FW.paused equal to -1 also returns to the menu.
                if (FW.paused == -1) {
                    cclicked = cmenu;
                }
            } while (cclicked != cmenu);
            // After a finished game, the screen shows the survivor's name before the menu returns.
            // gameover stays -1, so the next menu offers no Continue.
            if (gameover == -1) {
                Thread.sleep(1000);
                graphics.setColor(5, 5, 5);
                graphics.fillRect(0, 0, screenwidth, screenheight);
                graphics.setColor(tank[currenttank - 1].clr, tank[currenttank - 1].clg, tank[currenttank - 1].clb);
                // The frame is inset 9 px from each edge.
                graphics.drawRect(9, 9, screenwidth - 19, screenheight - 19);
                textwidth = graphics.getFont().stringWidth(currenttankname);
                // The name is centred by starting half its width left of the screen centre.
                m = halfscreenwidth - textwidth / 2;
                // The name sits one text row above the vertical centre and "is the best!" starts
                // at the centre, so the two lines stack around it.
                k = screenheight / 2 - textheight;
                graphics.drawString(currenttankname, m, k, Graphics.TOP | Graphics.LEFT);
                textwidth = graphics.getFont().stringWidth("is the best!");
                m = halfscreenwidth - textwidth / 2;
                k = screenheight / 2;
                graphics.drawString("is the best!", m, k, Graphics.TOP | Graphics.LEFT);
                canvas.repaint();
                canvas.serviceRepaints();
                // The end screen stays until the Menu command arrives.
                do {
                    Thread.sleep(500);
                    cclicked = FW.lastCommand;
                    FW.lastCommand = null;
                } while (cclicked != cmenu);
            }
        } while (mselected != 110);
        FW.midlet.destroyApp(true);
    }

}
