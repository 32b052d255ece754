/*
 * Drives the Artillery game on an emulated phone with JUnit tests run in method-name order, each
 * job starting from the state the previous one left: menu, help, a new game, aiming and camera,
 * shots, game over, continue, restarts and exit. Helpers wait for the menu List and its commands,
 * select entries by their text, hold keys long enough for the game loop to poll them, and fire
 * shots by writing the current tank's angle and power directly. The static fields of
 * ArtilleryCanvas are read to check results and written to arrange positions such as flat ground
 * and destroyed tanks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import suite.Phone;

/**
 * Artillery from its start, jobs in their numbered order; the phone ends and restarts it, and the
 * last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArtilleryTest {

    @BeforeClass
    public static void start() {
        Phone.start("FW");
        // Blocks for up to 3 seconds until the first List appears, so the menu exists before job1
        // reads it.
        Phone.waitFor(List.class, 3000);
    }

    /** The menu, once ArtilleryCanvas has filled it: its Ok command comes after the entries. */
    static List menu() {
        final List list = (List) Phone.waitFor(List.class, 3000);
        // The List can be on screen before its commands are attached, so waiting for Ok keeps
        // choose from pressing a command that is not there yet.
        Phone.until("the menu's Ok", 3000, () -> Phone.findCommand(list, "Ok") != null);
        return list;
    }

    static String items(List list) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            // Comma goes between entries only, never after the last, so three entries give
            // "Start,Help/About,Exit".
            s.append(list.getString(i)).append(i + 1 < list.size() ? "," : "");
        }
        return s.toString();
    }

    static void choose(String item) {
        List list = menu();
        // Every entry with matching text is selected; if none matches, the selection is left as it
        // was and Ok acts on that entry.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
            }
        }
        Phone.command("Ok");
    }

    /** Starts a new game and waits for its canvas. */
    static void newGame() {
        choose("Start");
        Phone.waitFor(ArtilleryCanvas.class, 3000);
        // The pause gives the game loop time to run after the canvas appears, before tests read
        // the tank fields.
        Phone.sleep(200);
    }

    /** Holds a key for ms while the game loop polls it. */
    static void hold(int key, long ms) {
        Phone.hold(key);
        Phone.sleep(ms);
        Phone.release(key);
        // The pause after release lets the loop see the key go up before any following hold.
        Phone.sleep(100);
    }

    static Tank current() {
        // currenttank counts from 1, so tank 1 is at index 0.
        return ArtilleryCanvas.tank[ArtilleryCanvas.currenttank - 1];
    }

    /** Fires the current tank's shot and waits until the turn has passed or the game is over. */
    static void fire(int angle, int power) {
        int before = ArtilleryCanvas.currenttank;
        current().angle = angle;
        current().power = power;
        // Wind is zeroed before every shot, so all runs fire under the same wind.
        ArtilleryCanvas.wind = 0;
        try {
            // The angle was written directly rather than through keys, so the barrel calculations
            // are run for it here; their checked exception is rethrown unchecked to fail the test.
            ArtilleryCanvas.currenttankbarrelcalculations();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Holding 5 for 100 ms is how the shot is fired.
        hold('5', 100);
        // Polls every 50 ms for up to 15 seconds; on timeout it simply returns and the caller's
        // assertions fail.
        long end = System.currentTimeMillis() + 15000;
        while (ArtilleryCanvas.currenttank == before && ArtilleryCanvas.gameover == 0
                && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
    }

    @Test
    public void job1MenuWithoutContinueAtFirst() {
        assertEquals("Artillery v0.9", menu().getTitle());
        // Only three entries, because no game has been started yet; job7 shows Continue at the
        // head once one has.
        assertEquals("Start,Help/About,Exit", items(menu()));
    }

    @Test
    public void job2HelpAboutThenOkBackToMenu() {
        choose("Help/About");
        Form help = (Form) Phone.waitFor(Form.class, 3000);
        assertEquals("Help / About", help.getTitle());
        // Only a lower bound on the form's item count is checked, not the text itself.
        assertTrue(help.size() > 10);
        Phone.command("Ok");
        assertEquals("Start,Help/About,Exit", items(menu()));
    }

    @Test
    public void job3StartShowsSkyTerrainTanksMinimapAndInfo() {
        newGame();
        int alive = 0;
        // A live tank has destroyed at 0 and a destroyed one at -1, as job5 and job6 set it; all
        // four start alive.
        for (int i = 0; i < 4; i++) {
            alive += ArtilleryCanvas.tank[i].destroyed == 0 ? 1 : 0;
        }
        assertEquals(4, alive);
        assertTrue(ArtilleryCanvas.currenttank >= 1 && ArtilleryCanvas.currenttank <= 4);
        assertEquals("Tank " + ArtilleryCanvas.currenttank, ArtilleryCanvas.currenttankname);
        // Three pixel probes: just below the top text line is sky, just above the info strip at
        // the left edge is terrain, and the bottom-right pixel of the info strip is 5,5,5.
        assertEquals(rgb(ArtilleryCanvas.skycolourr, ArtilleryCanvas.skycolourg, ArtilleryCanvas.skycolourb), Phone.pixel(ArtilleryCanvas.screenwidth / 2, ArtilleryCanvas.textheight + 1));
        assertEquals(rgb(ArtilleryCanvas.terraincolourr, ArtilleryCanvas.terraincolourg, ArtilleryCanvas.terraincolourb), Phone.pixel(0, ArtilleryCanvas.infoy - 1));
        assertEquals(rgb(5, 5, 5), Phone.pixel(ArtilleryCanvas.screenwidth - 1, ArtilleryCanvas.infoy + ArtilleryCanvas.textheight - 1));
        // A fresh tank starts at angle 90 and power 1; the wind figure after "W " varies, so only
        // the prefix is compared.
        assertTrue(ArtilleryCanvas.infostrip.startsWith("A 90  P 1  W "));
    }

    static int rgb(int r, int g, int b) {
        // Packs the components as 0xRRGGBB, so 5,5,5 gives 0x050505, then passes it through
        // Phone.colour so it can be compared with Phone.pixel results.
        return Phone.colour((r << 16) | (g << 8) | b);
    }

    @Test
    public void job4AimAndCamera() {
        // Angle is capped at 179: from 177, a 400 ms hold on 6 ends at 179, not beyond. Power is
        // capped at 70 from 68 and floored at 1 from 2.
        current().angle = 177;
        hold('6', 400);
        assertEquals(179, current().angle);
        assertTrue(current().barrelx > 0);
        hold(Phone.key(javax.microedition.lcdui.Canvas.LEFT), 200);
        assertTrue(current().angle < 179);
        current().power = 68;
        hold('2', 400);
        assertEquals(70, current().power);
        current().power = 2;
        hold('8', 400);
        assertEquals(1, current().power);

        // Camera moves: 3 and 9 move right, 7 and 1 left. From 100, one short press of 7 moves at
        // least halfscreenwidth - 1 to the left or stops at 0.
        ArtilleryCanvas.camerax = 100;
        hold('3', 60);
        assertTrue(ArtilleryCanvas.camerax > 100);
        hold('7', 60);
        assertTrue(ArtilleryCanvas.camerax <= 101 - ArtilleryCanvas.halfscreenwidth || ArtilleryCanvas.camerax == 0);
        hold('9', 60);
        assertTrue(ArtilleryCanvas.camerax >= 1);
        int camera = ArtilleryCanvas.camerax;
        hold('1', 60);
        assertTrue(ArtilleryCanvas.camerax < camera);
    }

    @Test
    public void job5ShotDigsACraterAndTheTurnSkipsDestroyedTanks() {
        int shooter = ArtilleryCanvas.currenttank;
        // The tank after the shooter, wrapping 4 round to 1: shooter 4 gives next 1. Marking it
        // destroyed means the turn must pass to next % 4 + 1, so shooter 4 hands over to tank 2.
        int next = shooter % 4 + 1;
        ArtilleryCanvas.tank[next - 1].destroyed = -1;
        ArtilleryCanvas.destroyedtankscount = 1;
        // with the tanks on flat ground above the floor, a weak shot at 30 degrees to the side away
        // from the edge clears the tank and lands a few pixels beside it, nearer than any other tank
        int level = Math.min(ArtilleryCanvas.surfacepointy[current().x], ArtilleryCanvas.infoy - 10);
        // Screen y grows downward, so taking the smaller of the two values keeps the level at
        // least 10 pixels above the info strip; every tank is then stood one pixel above it.
        java.util.Arrays.fill(ArtilleryCanvas.surfacepointy, level);
        for (int i = 0; i < 4; i++) {
            ArtilleryCanvas.tank[i].y = level - 1;
        }
        // A copy of the ground from before the shot, since surfacepointy is changed in place.
        int[] ground = (int[]) ArtilleryCanvas.surfacepointy.clone();
        // Weak shot at power 5, at 150 degrees when the tank is within 30 pixels of x = 0 and at
        // 30 degrees otherwise.
        fire(current().x < 30 ? 150 : 30, 5);
        assertEquals(next % 4 + 1, ArtilleryCanvas.currenttank);
        int dug = 0;
        for (int i = 0; i < ground.length; i++) {
            // A crater pushes the surface down, so its y values grow and the summed differences
            // come out positive.
            dug += ArtilleryCanvas.surfacepointy[i] - ground[i];
        }
        assertTrue(dug > 0);
        // The wind stays within -5..5 once the turn has passed.
        assertTrue(ArtilleryCanvas.wind >= -5 && ArtilleryCanvas.wind <= 5);
    }

    @Test
    public void job6ThirdTankDestroyedEndsTheGame() {
        // two tanks are down; the current one shoots straight up and is hit by its own shell
        int shooter = ArtilleryCanvas.currenttank;
        // Only the shooter and the tank after it stay alive; with destroyedtankscount at 2, the
        // shooter's own death is the third and leaves the survivor alone.
        int survivor = shooter % 4 + 1;
        for (int i = 1; i <= 4; i++) {
            ArtilleryCanvas.tank[i - 1].destroyed = i == shooter || i == survivor ? 0 : -1;
        }
        ArtilleryCanvas.destroyedtankscount = 2;
        fire(90, 1);
        // gameover is -1 once the game has ended and 0 while it runs, as job7b checks.
        assertEquals(-1, ArtilleryCanvas.gameover);
        assertEquals(-1, ArtilleryCanvas.tank[shooter - 1].destroyed);
        assertEquals(survivor, ArtilleryCanvas.currenttank);
        assertEquals("Tank " + survivor, ArtilleryCanvas.currenttankname);
        // The pause lets the end-of-game display and its Menu command appear before Menu is
        // pressed.
        Phone.sleep(1500);
        Phone.command("Menu");
        // After a finished game the menu again has no Continue entry.
        assertEquals("Start,Help/About,Exit", items(menu()));
    }

    @Test
    public void job7MenuThenContinueKeepsMapAndTurn() {
        newGame();
        int[] map = (int[]) ArtilleryCanvas.surfacepointy.clone();
        int turn = ArtilleryCanvas.currenttank;
        Phone.command("Menu");
        // An unfinished game adds Continue as the first entry.
        assertEquals("Continue,Start,Help/About,Exit", items(menu()));
        choose("Continue");
        Phone.waitFor(ArtilleryCanvas.class, 3000);
        // Continue keeps the same terrain values and the same turn, so the game resumes rather
        // than starting anew.
        assertArrayEquals(map, ArtilleryCanvas.surfacepointy);
        assertEquals(turn, ArtilleryCanvas.currenttank);
    }

    @Test
    public void job7bEndedByThePhoneMidGameItStartsAgainEveryTime() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Ends the MIDlet through destroyApp as the phone would, then starts a new one; five
            // rounds check that every restart reaches a menu without Continue and a running game.
            org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet()).destroyApp(true);
            Phone.restart();
            assertEquals("Start,Help/About,Exit", items(menu()));
            newGame();
            assertEquals(0, ArtilleryCanvas.gameover);
        }
    }

    @Test
    public void job8ExitEndsTheMidlet() {
        Phone.command("Menu");
        choose("Exit");
        Phone.sleep(1000);
        // Once the MIDlet has ended, Phone.midlet() no longer returns an FW instance.
        assertFalse(Phone.midlet() instanceof FW);
    }

    @Test
    public void ruleFixedPointOverTheCallersRanges() {
        // Worked values: 5 × sin 90° = 5, 5 × cos 90° = 0, 5 × cos 0° = 5 and 700 × sin 45° ≈
        // 494.97, which toInt turns into 494, not 495.
        assertEquals(5, FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(5), FixedPoint.sin(FixedPoint.toRadians(FixedPoint.fromInt(90))))));
        assertEquals(0, FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(5), FixedPoint.cos(FixedPoint.toRadians(FixedPoint.fromInt(90))))));
        assertEquals(5, FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(5), FixedPoint.cos(FixedPoint.toRadians(FixedPoint.fromInt(0))))));
        assertEquals(494, FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(700), FixedPoint.sin(FixedPoint.toRadians(FixedPoint.fromInt(45))))));
        // minimap: 4990 / 176 = 28 tenths a pixel; the far end of the terrain and the view width
        int minimapk = FixedPoint.fromInt(4990 / 176);
        // Dividing by 28: 4990 / 28 ≈ 178.2 gives 178 and 1760 / 28 ≈ 62.9 gives 62, the same
        // truncated results as integer division.
        assertEquals(4990 / 28, FixedPoint.toInt(FixedPoint.divide(FixedPoint.fromInt(4990), minimapk)));
        assertEquals(1760 / 28, FixedPoint.toInt(FixedPoint.divide(FixedPoint.fromInt(1760), minimapk)));
    }
}
