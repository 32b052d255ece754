/*
 * Plays Rebound on an emulated phone in method-name order, on one ReboundCanvas from the intro
 * states through the menu, instructions, sound, play, levels, high scores, losing, pausing and
 * exit. Almost all game state is private, so tests read, write and call it by name through Phone's
 * reflection helpers, and the int constants copy the canvas's state numbers. start() records each
 * state seen while the game comes up, along with the pixel at 88,88 in states 1 and 2. The rule
 * tests sort after job8 and run after its exit, setting the state themselves and driving the step
 * methods directly.
 */
package com.belrator.games.rebound;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import suite.Phone;

/**
 * Rebound from its start, jobs in their numbered order; the last one exits. The game's step
 * methods are called directly only while it is paused, when its loop does not run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReboundTest {

    /**
     * State numbers as the canvas uses them; 0, 1 and 2 are the intro states recorded by start.
     */
    static final int MENU = 3, INSTRUCTIONS = 4, HIGH_SCORES = 5, EXPLODING = 8, NEW_HIGH_SCORE = 9,
        RUNNING = 10, LEVEL_WON = 11, LOST = 12, WON = 13;

    static ReboundCanvas game;
    /**
     * Each distinct state seen during start-up, appended as digits.
     */
    static StringBuffer states = new StringBuffer();
    /**
     * Pixels at 88,88 taken in states 1 and 2, compared in job1 to show the two screens differ.
     */
    static int logo, title;

    @BeforeClass
    public static void start() {
        Phone.start("com.belrator.games.rebound.Rebound");
        game = (ReboundCanvas) Phone.waitFor(ReboundCanvas.class, 3000);
        int last = -1;
        long end = System.currentTimeMillis() + 8000;
        // Polls every 20 ms for up to 8 seconds until MENU is reached, acting only when the state
        // changes.
        while (last != MENU && System.currentTimeMillis() < end) {
            int state = state();
            if (state != last) {
                states.append(state);
                // Waits 100 ms after each change so the new state's screen is drawn before the
                // pixel is read.
                Phone.sleep(100);
                if (state == 1) {
                    logo = Phone.pixel(88, 88);
                } else if (state == 2) {
                    title = Phone.pixel(88, 88);
                }
                last = state;
            }
            Phone.sleep(20);
        }
    }

    static int state() {
        return Phone.intField(game, "state");
    }

    static int get(String field) {
        return Phone.intField(game, field);
    }

    static void set(String field, int value) {
        // The value is boxed as an Integer for the reflective write.
        Phone.set(game, field, Integer.valueOf(value));
    }

    static boolean flag(String field) {
        // Boolean fields come back boxed from Phone.field.
        return ((Boolean) Phone.field(game, field)).booleanValue();
    }

    static void waitForState(final int state) {
        Phone.until("state " + state, 15000, () -> state() == state);
    }

    static void menuItem(int item) {
        // Key 2 moves the highlight up and 8 moves it down until menuSelection equals the item,
        // then 5 selects it.
        while (get("menuSelection") > item) {
            Phone.press('2');
        }
        while (get("menuSelection") < item) {
            Phone.press('8');
        }
        Phone.press('5');
    }

    static void startGame() {
        menuItem(0);
        waitForState(RUNNING);
    }

    static void pause() {
        // The sleep lets the current frame finish, so the loop is idle before fields are touched.
        Phone.command("Pause");
        Phone.sleep(300);
    }

    static void resume() {
        Phone.command("Resume");
    }

    static boolean musicPlaying() {
        // SoundPlayer keeps its Player in a static field, and music counts as playing only in the
        // STARTED state.
        Player player = (Player) Phone.field(SoundPlayer.class, "player");
        return player.getState() == Player.STARTED;
    }

    /** The next hit on each live turret destroys it; the last one starts the level's end. */
    static void downAllTurrets() {
        pause();
        // With ball 0 set to type 0 and selected through ballIndex, setting a live turret's hits
        // to 2 makes the next hitTurret call its third hit, which ruleTurrets shows destroys it.
        boolean[] alive = (boolean[]) Phone.field(game, "turretAlive");
        int[] hits = (int[]) Phone.field(game, "turretHits");
        ((int[]) Phone.field(game, "ballType"))[0] = 0;
        set("ballIndex", 0);
        // turretCount is read from the game, since turretLayout rows have different lengths from
        // level to level.
        for (int i = 0; i < get("turretCount"); i++) {
            if (alive[i]) {
                hits[i] = 2;
                Phone.call(game, "hitTurret", i);
            }
        }
        assertEquals(get("turretCount"), get("turretsDestroyed"));
        resume();
    }

    @Test
    public void job1LogoThenTitleThenMenu() {
        // Only the part from the first 0 on is checked: the game must pass through 0, 1 and 2
        // before MENU, which is 3.
        assertEquals("0123", states.toString().substring(states.toString().indexOf('0')));
        assertTrue(logo != title);
        assertEquals(MENU, state());
        assertNotNull(Phone.findCommand(game, "Select"));
        assertNotNull(Phone.findCommand(game, "Exit"));
        // Entry 3 is empty in the array, yet job3 selects item 3 to switch sound on and off.
        assertEquals("Start,High Scores,Instructions,,Exit", String.join(",", (String[]) Phone.field(ReboundCanvas.class, "menuItems")));
    }

    @Test
    public void job2InstructionsSevenPagesThenMainMenu() {
        menuItem(2);
        assertEquals(INSTRUCTIONS, state());
        // Instructions use menuSelection as the page number: six Next commands step it from 1 to
        // 6, and on that last page Next is gone.
        for (int page = 1; page < 7; page++) {
            Phone.command("Next");
            assertEquals(page, get("menuSelection"));
        }
        assertNull(Phone.findCommand(game, "Next"));
        Phone.command("Main Menu");
        assertEquals(MENU, state());
    }

    @Test
    public void job3SoundsOnOffStartsAndStopsTheMusic() {
        // Sound starts on with the music playing; selecting item 3 turns both off, and each later
        // 5 toggles sound again, with the music taking a moment to restart.
        assertTrue(flag("soundOn"));
        assertTrue(musicPlaying());
        menuItem(3);
        assertFalse(flag("soundOn"));
        assertFalse(musicPlaying());
        Phone.press('5');
        assertTrue(flag("soundOn"));
        Phone.sleep(100);
        assertTrue(musicPlaying());
        Phone.press('5');
        assertFalse(flag("soundOn"));
    }

    @Test
    public void job4WalkInMoveShieldAndABallOnThePlayerCostsALife() {
        startGame();
        // The player walks in and stays left of centre at first.
        assertTrue(get("playerX") < game.getWidth() / 2);
        int x = get("playerX");
        Phone.hold('4');
        Phone.sleep(400);
        Phone.release('4');
        assertTrue(get("playerX") < x);
        // With the shield raised, 6 does not move the player; a second 5 lowers it.
        Phone.press('5');
        assertTrue(flag("shieldRaised"));
        x = get("playerX");
        Phone.press('6');
        assertEquals(x, get("playerX"));
        Phone.press('5');
        assertFalse(flag("shieldRaised"));
        // Waits for ball 0 to come into play before the collision is staged.
        Phone.until("a cannon ball", 3000, () -> ((boolean[]) Phone.field(game, "ballActive"))[0]);

        pause();
        ((int[]) Phone.field(game, "ballX"))[0] = get("playerX");
        ((int[]) Phone.field(game, "ballY"))[0] = get("playerY") - 8;
        ((int[]) Phone.field(game, "ballType"))[0] = 0;
        // A type-0 ball at the player's x and 8 pixels above its y hits the player in updateBalls:
        // lives drop to 2 and EXPLODING begins.
        Phone.call(game, "updateBalls");
        assertEquals(2, get("lives"));
        assertEquals(EXPLODING, state());
        resume();
        // After the explosion play resumes with the player drawn again.
        waitForState(RUNNING);
        assertTrue(flag("playerVisible"));
    }

    @Test
    public void job5AllTurretsDownNextLevelAndAfterTheLastTheWinText() {
        int score = get("score");
        downAllTurrets();
        waitForState(LEVEL_WON);
        // Downing every turret earns more than 100 points beyond the score from before.
        assertTrue(get("score") > score + 100);
        waitForState(RUNNING);
        // level counts from 0, so the second level is 1.
        assertEquals(1, get("level"));

        set("level", 6);
        // level 6 is the seventh and last of turretLayout's seven rows, so clearing it shows the
        // win text with its Next command.
        downAllTurrets();
        waitForState(WON);
        assertNotNull(Phone.findCommand(game, "Next"));
    }

    @Test
    public void job6HighScoreMarkedSavedAndThereAtTheNextStart() {
        int score = get("score");
        // Key 5 leaves the win text; a score above the whole table goes in at row 0, which
        // selectedRow marks.
        Phone.press('5');
        assertEquals(NEW_HIGH_SCORE, state());
        assertEquals(0, get("selectedRow"));
        assertEquals(score, ((int[]) Phone.field(game, "highScores"))[0]);
        Phone.command("Main Menu");
        assertEquals(MENU, state());

        // Exit and restart build a new canvas, and the top score must still be there once it
        // reaches MENU.
        Phone.command("Exit");
        Phone.sleep(300);
        Phone.restart();
        game = (ReboundCanvas) Phone.waitFor(ReboundCanvas.class, 10000);
        waitForState(MENU);
        assertEquals(score, ((int[]) Phone.field(game, "highScores"))[0]);
        // the sound choice was kept with them
        assertFalse(flag("soundOn"));
        assertFalse(musicPlaying());
        menuItem(1);
        assertEquals(HIGH_SCORES, state());
        Phone.command("Main Menu");
    }

    @Test
    public void job7LossTextAfterTheLastLifeAndAfterTheTime() {
        startGame();
        pause();
        set("lives", 1);
        // With lives set to 1, onPlayerHit takes the last life, which leads to the loss text.
        Phone.call(game, "onPlayerHit");
        resume();
        waitForState(LOST);
        // Next on the loss text goes straight to the high-score table.
        Phone.command("Next");
        assertEquals(HIGH_SCORES, state());
        Phone.command("Main Menu");

        startGame();
        set("elapsedTicks", get("levelDuration"));
        // Setting elapsedTicks to levelDuration uses up the level's time, which also ends in LOST.
        waitForState(LOST);
        Phone.press('5');
        Phone.command("Main Menu");
        assertEquals(MENU, state());
    }

    @Test
    public void job8PauseResumeMainMenuAndExit() throws Exception {
        startGame();
        Phone.command("Pause");
        assertTrue(flag("paused"));
        assertNotNull(Phone.findCommand(game, "Resume"));
        Phone.sleep(300);
        // elapsedTicks stands still across 300 ms of pause and advances once play resumes.
        int ticks = get("elapsedTicks");
        Phone.sleep(300);
        assertEquals(ticks, get("elapsedTicks"));
        Phone.command("Resume");
        Phone.sleep(300);
        assertTrue(get("elapsedTicks") > ticks);
        // a pause and a resume within one frame leave one loop running
        game.commandAction(Phone.findCommand(game, "Pause"), game);
        game.commandAction(Phone.findCommand(game, "Resume"), game);
        Phone.sleep(300);
        // Only one thread may be inside ReboundCanvas.run after the quick pause and resume.
        assertEquals(1, loops());
        Phone.command("Pause");
        // Main Menu from the pause ends the game: the state is still MENU 300 ms later, so no loop
        // brings play back.
        Phone.command("Main Menu");
        assertEquals(MENU, state());
        Phone.sleep(300);
        assertEquals(MENU, state());
        // the phone pauses the MIDlet, starts it again and pauses it again
        MIDletAccess app = MIDletBridge.getMIDletAccess(Phone.midlet());
        for (int i = 0; i < 2; i++) {
            // pauseApp clears running and startApp sets it again, twice over.
            app.pauseApp();
            assertFalse(flag("running"));
            app.startApp();
            assertTrue(flag("running"));
        }
        Phone.command("Exit");
        Phone.sleep(300);
        assertFalse(Phone.midlet() instanceof Rebound);
    }

    static int loops() {
        int loops = 0;
        // Counts every thread whose stack holds a ReboundCanvas.run frame; a thread with two such
        // frames counts twice.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(ReboundCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        return loops;
    }

    /** A ball at x meets the raised shield of a player at 80; returns its new dx. */
    static int deflect(int x, int dx, int cooldown) {
        set("playerX", 80);
        Phone.set(game, "shieldRaised", Boolean.TRUE);
        set("state", RUNNING);
        set("ballIndex", 0);
        set("shieldCooldown", cooldown);
        ((int[]) Phone.field(game, "ballX"))[0] = x;
        ((int[]) Phone.field(game, "ballY"))[0] = get("playerY") - 8;
        ((int[]) Phone.field(game, "ballDx"))[0] = dx;
        ((int[]) Phone.field(game, "ballType"))[0] = 0;
        // The ball is set 8 pixels above playerY, the shield's height, so deflectBall always sends
        // it up at -4; only dx depends on where it meets the shield.
        Phone.call(game, "deflectBall");
        assertEquals(-4, ((int[]) Phone.field(game, "ballDy"))[0]);
        return ((int[]) Phone.field(game, "ballDx"))[0];
    }

    @Test
    public void ruleDeflectionSpinAndClamps() {
        // With the player at 80, a ball at 70 leaves at -4, at 82 at -2, at 86 at +2 and at 92 at
        // +4, while a shieldCooldown of 3 turns the 82 case into -3.
        assertEquals(-4, deflect(70, 0, 0));
        assertEquals(-2, deflect(82, 0, 0));
        assertEquals(2, deflect(86, 0, 0));
        assertEquals(4, deflect(92, 0, 0));
        assertEquals(-3, deflect(82, 0, 3));
        // updateBalls keeps both speeds within 4 pixels a frame
        int[] ballDx = (int[]) Phone.field(game, "ballDx");
        // A dx of -8 is cut down to -4 by updateBalls.
        ballDx[0] = -8;
        ((int[]) Phone.field(game, "ballY"))[0] = 60;
        ((int[]) Phone.field(game, "ballX"))[0] = 88;
        ((boolean[]) Phone.field(game, "ballActive"))[0] = true;
        Phone.call(game, "updateBalls");
        assertEquals(-4, ballDx[0]);
    }

    @Test
    public void ruleTimebombGoesOffOnlyInPlayAndCountsOnce() {
        Phone.set(game, "soundOn", Boolean.FALSE);
        set("state", RUNNING);
        set("spawnTimer", 0);
        int[] type = (int[]) Phone.field(game, "ballType");
        boolean[] active = (boolean[]) Phone.field(game, "ballActive");
        int[] x = (int[]) Phone.field(game, "ballX"), y = (int[]) Phone.field(game, "ballY");
        // a bomb that has left the field does not go off; the ball still in play stays counted
        java.util.Arrays.fill(active, false);
        // Ball 0 is the bomb but out of play, ball 1 is in play and not moving, and bombTimer is
        // one tick from its end.
        type[0] = 1;
        active[1] = true;
        x[1] = 88;
        y[1] = 60;
        ((int[]) Phone.field(game, "ballDy"))[1] = 0;
        set("activeBalls", 1);
        set("bombTimer", 1);
        Phone.call(game, "updateBalls");
        assertEquals(1, get("activeBalls"));
        assertFalse(flag("impactVisible"));
        // a bomb going off at the unshielded player costs a life and counts its ball once
        active[1] = false;
        active[0] = true;
        x[0] = get("playerX");
        y[0] = get("playerY");
        Phone.set(game, "shieldRaised", Boolean.FALSE);
        Phone.set(game, "playerVisible", Boolean.TRUE);
        set("activeBalls", 1);
        set("bombTimer", 1);
        int lives = get("lives");
        // The bomb in play at the player's own position goes off there: one life is lost and
        // activeBalls drops from 1 to 0, not below.
        Phone.call(game, "updateBalls");
        assertEquals(lives - 1, get("lives"));
        assertEquals(0, get("activeBalls"));
    }

    @Test
    public void ruleTurretsFallOnEveryThirdHitOrToASuperBomb() {
        set("level", 3);
        // With level set to 3, initTurrets lays out the fourth level.
        Phone.call(game, "initTurrets");
        int[] hits = (int[]) Phone.field(game, "turretHits");
        boolean[] alive = (boolean[]) Phone.field(game, "turretAlive");
        // level 4's first turret starts damaged, at 3 hits
        assertEquals(3, hits[0]);
        int[] type = (int[]) Phone.field(game, "ballType");
        set("ballIndex", 0);
        type[0] = 0;
        // Two type-0 hits leave turret 1 standing and the third destroys it.
        Phone.call(game, "hitTurret", 1);
        Phone.call(game, "hitTurret", 1);
        assertTrue(alive[1]);
        Phone.call(game, "hitTurret", 1);
        assertFalse(alive[1]);
        // A type-2 ball destroys turret 2 in one hit, and turretsDestroyed counts both turrets.
        type[0] = 2;
        Phone.call(game, "hitTurret", 2);
        assertFalse(alive[2]);
        assertEquals(2, get("turretsDestroyed"));
    }

    @Test
    public void ruleHighScoreInsertion() {
        int[] scores = (int[]) Phone.field(game, "highScores");
        // 35 goes in after 40, pushing 30 and 20 down and dropping 10; selectedRow is its index,
        // 2.
        System.arraycopy(new int[] {50, 40, 30, 20, 10}, 0, scores, 0, 5);
        set("score", 35);
        Phone.call(game, "checkHighScore");
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, scores);
        assertEquals(2, get("selectedRow"));
        set("score", 20);
        // 20 only ties the last entry, so the table is unchanged and the state goes straight to
        // HIGH_SCORES.
        Phone.call(game, "checkHighScore");
        assertEquals(HIGH_SCORES, state());
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, scores);
    }

    @Test
    public void ruleTimebombsFromLevelTwoRubbleFromLevelFour() {
        boolean[] timebombs = (boolean[]) Phone.field(game, "timebombActive");
        // After initTimebombs, level 1 arms none and level 2 arms only the first.
        Phone.call(game, "initTimebombs");
        set("level", 1);
        Phone.call(game, "updateTimebombs");
        assertFalse(timebombs[0]);
        set("level", 2);
        Phone.call(game, "updateTimebombs");
        assertTrue(timebombs[0]);
        assertFalse(timebombs[1]);
        Phone.set(game, "rubbleActive", Boolean.FALSE);
        set("level", 3);
        // At level 3 rubble never appears in 1000 updates; at level 4 it must appear within 5000,
        // a bound that allows for many updates passing first.
        for (int i = 0; i < 1000; i++) {
            Phone.call(game, "updateRubble");
        }
        assertFalse(flag("rubbleActive"));
        set("level", 4);
        for (int i = 0; i < 5000 && !flag("rubbleActive"); i++) {
            Phone.call(game, "updateRubble");
        }
        assertTrue(flag("rubbleActive"));
    }

    @Test
    public void ruleResourceReadBackIntoTheLayout() {
        Class canvas = ReboundCanvas.class;
        // Layout values the canvas reads from its resource: 95 glyph offsets from first character
        // 32 cover codes 32 to 126, and turretLayout has seven rows, one per level, the first
        // holding four numbers and the last twelve.
        assertEquals(40, Phone.intField(canvas, "textTop"));
        assertEquals(216, Phone.intField(canvas, "spriteOffset"));
        assertEquals(10, Phone.intField(canvas, "lineHeight"));
        assertEquals(32, Phone.intField(canvas, "firstChar"));
        assertEquals(95, ((int[]) Phone.field(canvas, "glyphOffsets")).length);
        assertEquals(166, Phone.intField(canvas, "digitX"));
        assertEquals(8, Phone.intField(canvas, "rubbleHeight"));
        assertEquals(280, Phone.intField(canvas, "rubbleImageY"));
        assertEquals(176, Phone.intField(canvas, "spriteWidth"));
        assertArrayEquals(new int[] {30, 70, 106, 146}, (int[]) Phone.field(canvas, "ballSprites"));
        int[][] turrets = (int[][]) Phone.field(canvas, "turretLayout");
        assertEquals(7, turrets.length);
        assertArrayEquals(new int[] {20, 40, 120, 40}, turrets[0]);
        assertEquals(12, turrets[6].length);
    }
}
