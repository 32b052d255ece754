/*
 * JUnit tests that start VelriDexMidlet once and share its menu. Methods run in name order, so
 * both blink tests run before job1 and job5 runs last. Every test except job5 must leave the phone
 * on the same menu, because later tests open modes from it. job5 ends the MIDlet, so nothing can
 * run after it.
 */
package velridex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import suite.Phone;

/**
 * VelriDex from its start; the jobs run in their numbered order, the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VelriDexTest {

    /**
     * Set once in start(). backWithZero() asserts that this same List instance comes back, not
     * just any List.
     */
    static List menu;

    @BeforeClass
    public static void start() {
        Phone.start("velridex.VelriDexMidlet");
        menu = (List) Phone.waitFor(List.class, 3000);
    }

    private static Object open(int item, Class mode) {
        // Selecting the item and then running "Souhlas" opens that item; the modes' indexes 0 to 4
        // follow the menu's order.
        menu.setSelectedIndex(item, true);
        Phone.command("Souhlas");
        return Phone.waitFor(mode, 2000);
    }

    private static void backWithZero() {
        // The char '0' widens to key code 48, which is Canvas.KEY_NUM0.
        Phone.press('0');
        assertSame(menu, Phone.waitFor(List.class, 2000));
    }

    @Test
    public void job1MenuWithFiveModesAndCommands() {
        assertEquals("VelriDex", menu.getTitle());
        assertEquals(5, menu.size());
        assertEquals("Sign\u00e1l SOS", menu.getString(3));
        assertNotNull(Phone.findCommand(menu, "Souhlas"));
        assertNotNull(Phone.findCommand(menu, "Informace"));
        assertNotNull(Phone.findCommand(menu, "Konec"));
    }

    @Test
    public void job2InfoAlertThenBackToMenu() {
        Phone.command("Informace");
        Alert info = (Alert) Phone.waitFor(Alert.class, 2000);
        assertEquals("Informace...", info.getTitle());
        assertTrue(info.getString().indexOf("Memoria total") >= 0);
        Phone.command("OK");
        assertSame(menu, Phone.waitFor(List.class, 2000));
    }

    @Test
    public void job3EachModeLightsAndZeroReturns() {
        Class[] modes = {FlashlightCanvas.class, PositionLightCanvas.class, StandbyCanvas.class, SosCanvas.class};
        // Expected colour at (10, 10) for menu items 0 to 3, compared after masking. Red, for
        // example, is expected as 0xF80000.
        int[] colours = {0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFFFFFF};
        for (int i = 0; i < modes.length; i++) {
            open(i, modes[i]);
            assertEquals(Phone.colour(colours[i]), Phone.pixel(10, 10));
            backWithZero();
        }
    }

    @Test
    public void job4FlashLightsWhileFiveIsHeld() {
        open(4, FlashCanvas.class);
        // Reads the bottom-left pixel: it should be black before 5 is held, white while 5 is held,
        // and black again after release.
        assertEquals(Phone.colour(0x000000), Phone.pixel(0, Phone.current().getHeight() - 1));
        Phone.hold('5');
        assertEquals(Phone.colour(0xFFFFFF), Phone.pixel(0, Phone.current().getHeight() - 1));
        Phone.release('5');
        assertEquals(Phone.colour(0x000000), Phone.pixel(0, Phone.current().getHeight() - 1));
        backWithZero();
    }

    @Test
    public void job5KonecEndsTheMidlet() {
        Phone.command("Konec");
        // Allows time for the MIDlet to be destroyed before checking that it is no longer the
        // current one.
        Phone.sleep(300);
        assertFalse(Phone.midlet() instanceof VelriDexMidlet);
    }

    @Test
    public void blinkSosIsThreeShortThreeLongThreeShortFlashes() {
        // Pattern entries alternate between a flash length and the gap after it, in multiples of
        // UNIT. The on array only matches if the pattern yields nine pairs. For example, i = 2
        // ends the first letter with a gap of 3, and i = 8 gives 7.
        int[] pattern = new SosCanvas().pattern;
        int[] on = new int[pattern.length / 2];
        for (int i = 0; i < on.length; i++) {
            on[i] = pattern[2 * i] / SosCanvas.UNIT;
            // gaps: one unit inside a letter, three between letters, seven before the repeat
            int gap = pattern[2 * i + 1] / SosCanvas.UNIT;
            assertEquals(i == 8 ? 7 : i % 3 == 2 ? 3 : 1, gap);
        }
        assertArrayEquals(new int[] {1, 1, 1, 3, 3, 3, 1, 1, 1}, on);
    }

    @Test
    public void blinkStopsWhenTheScreenIsLeft() {
        SosCanvas sos = (SosCanvas) open(3, SosCanvas.class);
        // By 700 ms the blink has moved past its first step.
        Phone.sleep(700);
        assertTrue(sos.step > 0);
        backWithZero();
        // After leaving the screen, step must stay frozen for a full second and the light must be
        // off.
        int step = sos.step;
        Phone.sleep(1000);
        assertEquals(step, sos.step);
        assertFalse(sos.lightOn);
    }
}
