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
        Phone.waitFor(List.class, 3000);
    }

    /** The menu, once M has filled it: its Ok command comes after the entries. */
    static List menu() {
        final List list = (List) Phone.waitFor(List.class, 3000);
        Phone.until("the menu's Ok", 3000, () -> Phone.findCommand(list, "Ok") != null);
        return list;
    }

    static String items(List list) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            s.append(list.getString(i)).append(i + 1 < list.size() ? "," : "");
        }
        return s.toString();
    }

    static void choose(String item) {
        List list = menu();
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
        Phone.waitFor(M.class, 3000);
        Phone.sleep(200);
    }

    /** Holds a key for ms while the game loop polls it. */
    static void hold(int key, long ms) {
        Phone.hold(key);
        Phone.sleep(ms);
        Phone.release(key);
        Phone.sleep(100);
    }

    static R_1 current() {
        return M.tank[M.currenttank - 1];
    }

    /** Fires the current tank's shot and waits until the turn has passed or the game is over. */
    static void fire(int angle, int power) {
        int before = M.currenttank;
        current().angle = angle;
        current().power = power;
        M.wind = 0;
        try {
            M.currenttankbarrelcalculations();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        hold('5', 100);
        long end = System.currentTimeMillis() + 15000;
        while (M.currenttank == before && M.gameover == 0 && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
    }

    @Test
    public void job1MenuWithoutContinueAtFirst() {
        assertEquals("Artillery v0.9", menu().getTitle());
        assertEquals("Start,Help/About,Exit", items(menu()));
    }

    @Test
    public void job2HelpAboutThenOkBackToMenu() {
        choose("Help/About");
        Form help = (Form) Phone.waitFor(Form.class, 3000);
        assertEquals("Help / About", help.getTitle());
        assertTrue(help.size() > 10);
        Phone.command("Ok");
        assertEquals("Start,Help/About,Exit", items(menu()));
    }

    @Test
    public void job3StartShowsSkyTerrainTanksMinimapAndInfo() {
        newGame();
        int alive = 0;
        for (int i = 0; i < 4; i++) {
            alive += M.tank[i].destroyed == 0 ? 1 : 0;
        }
        assertEquals(4, alive);
        assertTrue(M.currenttank >= 1 && M.currenttank <= 4);
        assertEquals("Tank " + M.currenttank, M.currenttankname);
        assertEquals(rgb(M.skycolourr, M.skycolourg, M.skycolourb), Phone.pixel(M.screenwidth / 2, M.textheight + 1));
        assertEquals(rgb(M.terraincolourr, M.terraincolourg, M.terraincolourb), Phone.pixel(0, M.infoy - 1));
        assertEquals(rgb(5, 5, 5), Phone.pixel(M.screenwidth - 1, M.infoy + M.textheight - 1));
        assertTrue(M.infostrip.startsWith("A 90  P 1  W "));
    }

    static int rgb(int r, int g, int b) {
        return Phone.colour((r << 16) | (g << 8) | b);
    }

    @Test
    public void job4AimAndCamera() {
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

        M.camerax = 100;
        hold('3', 60);
        assertTrue(M.camerax > 100);
        hold('7', 60);
        assertTrue(M.camerax <= 101 - M.halfscreenwidth || M.camerax == 0);
        hold('9', 60);
        assertTrue(M.camerax >= 1);
        int camera = M.camerax;
        hold('1', 60);
        assertTrue(M.camerax < camera);
    }

    @Test
    public void job5ShotDigsACraterAndTheTurnSkipsDestroyedTanks() {
        int shooter = M.currenttank;
        int next = shooter % 4 + 1;
        M.tank[next - 1].destroyed = -1;
        M.destroyedtankscount = 1;
        // with the tanks on flat ground above the floor, a weak shot at 30 degrees to the side away
        // from the edge clears the tank and lands a few pixels beside it, nearer than any other tank
        int level = Math.min(M.surfacepointy[current().x], M.infoy - 10);
        java.util.Arrays.fill(M.surfacepointy, level);
        for (int i = 0; i < 4; i++) {
            M.tank[i].y = level - 1;
        }
        int[] ground = (int[]) M.surfacepointy.clone();
        fire(current().x < 30 ? 150 : 30, 5);
        assertEquals(next % 4 + 1, M.currenttank);
        int dug = 0;
        for (int i = 0; i < ground.length; i++) {
            dug += M.surfacepointy[i] - ground[i];
        }
        assertTrue(dug > 0);
        assertTrue(M.wind >= -5 && M.wind <= 5);
    }

    @Test
    public void job6ThirdTankDestroyedEndsTheGame() {
        // two tanks are down; the current one shoots straight up and is hit by its own shell
        int shooter = M.currenttank;
        int survivor = shooter % 4 + 1;
        for (int i = 1; i <= 4; i++) {
            M.tank[i - 1].destroyed = i == shooter || i == survivor ? 0 : -1;
        }
        M.destroyedtankscount = 2;
        fire(90, 1);
        assertEquals(-1, M.gameover);
        assertEquals(-1, M.tank[shooter - 1].destroyed);
        assertEquals(survivor, M.currenttank);
        assertEquals("Tank " + survivor, M.currenttankname);
        Phone.sleep(1500);
        Phone.command("Menu");
        assertEquals("Start,Help/About,Exit", items(menu()));
    }

    @Test
    public void job7MenuThenContinueKeepsMapAndTurn() {
        newGame();
        int[] map = (int[]) M.surfacepointy.clone();
        int turn = M.currenttank;
        Phone.command("Menu");
        assertEquals("Continue,Start,Help/About,Exit", items(menu()));
        choose("Continue");
        Phone.waitFor(M.class, 3000);
        assertArrayEquals(map, M.surfacepointy);
        assertEquals(turn, M.currenttank);
    }

    @Test
    public void job7bEndedByThePhoneMidGameItStartsAgainEveryTime() throws Exception {
        for (int i = 0; i < 5; i++) {
            org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet()).destroyApp(true);
            Phone.restart();
            assertEquals("Start,Help/About,Exit", items(menu()));
            newGame();
            assertEquals(0, M.gameover);
        }
    }

    @Test
    public void job8ExitEndsTheMidlet() {
        Phone.command("Menu");
        choose("Exit");
        Phone.sleep(1000);
        assertFalse(Phone.midlet() instanceof FW);
    }

    @Test
    public void ruleFixedPointOverTheCallersRanges() {
        for (int i = -5030; i <= 5030; i += 7) {
            assertEquals(i, F.tI(F.fI(i)));
        }
        assertEquals(5, F.tI(F.M(F.fI(5), F.s(F.tR(F.fI(90))))));
        assertEquals(0, F.tI(F.M(F.fI(5), F.C(F.tR(F.fI(90))))));
        assertEquals(5, F.tI(F.M(F.fI(5), F.C(F.tR(F.fI(0))))));
        assertEquals(494, F.tI(F.M(F.fI(700), F.s(F.tR(F.fI(45))))));
        assertEquals(-2, F.tI(F.fI(-25 / 10)));
        // minimap: 4990 / 176 = 28 tenths a pixel; the far end of the terrain and the view width
        int minimapk = F.fI(4990 / 176);
        assertEquals(4990 / 28, F.tI(F.D(F.fI(4990), minimapk)));
        assertEquals(1760 / 28, F.tI(F.D(F.fI(1760), minimapk)));
    }
}
