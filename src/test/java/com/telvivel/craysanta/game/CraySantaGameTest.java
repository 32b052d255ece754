/*
 * Drives CraySanta from its start menu through a whole play session, then checks single game rules
 * on GameScreen instances that are never shown. The job tests share one GameScreen in a static
 * field and must run in name order: job1 starts the game that job2 and job3 play, and later jobs
 * start new games from the menu the earlier ones leave on screen. The helpers read and write the
 * game's private fields by reflection, place tiles just ahead of the player and poll for
 * conditions, because the game advances on its own thread. The rule tests sort after the jobs and
 * build their own game.
 */
package com.telvivel.craysanta.game;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.telvivel.screen.MainMenu;
import com.telvivel.screen.ScreenLayout;
import com.telvivel.screen.SoundManager;

import suite.Phone;

/**
 * CraySanta's game from the start menu, jobs in their numbered order. The game runs on its own
 * thread; the test changes its state only while holding the game's lock, as its update and paint
 * do.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CraySantaGameTest {

    /**
     * The game on screen, replaced by newGame and by the continue in job7; every helper acts on
     * it.
     */
    static GameScreen game;
    /**
     * Count of vibrate calls made through the wrapped device since the class started; job8
     * compares it with a snapshot, not with zero.
     */
    static int vibrations;
    /**
     * First argument of the latest vibrate call, which lets job8 tell an obstacle hit (500) from a
     * crash (2000).
     */
    static int vibrated;

    @BeforeClass
    public static void start() {
        Phone.start("com.telvivel.craysanta.game.CraySanta");
        Screens.waitFor(MainMenu.class, 8000);
        // the phone's device, wrapped to count the vibrations asked of it
        final Device phone = DeviceFactory.getDevice();
        // The DeviceFactory's device field is replaced with a proxy, so every Device call passes
        // through this handler first; only vibrate is counted, and its first argument is read as
        // an Integer.
        Phone.set(DeviceFactory.class, "device", Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class[] {Device.class}, (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    vibrations++;
                    vibrated = ((Integer) args[0]).intValue();
                }
                // Every call, vibrate included, still reaches the real device, so the emulator
                // behaves as before.
                return method.invoke(phone, args);
            }));
    }

    /**
     * Reads without the lock; callers poll with Phone.until, so a value read mid-frame is simply
     * read again.
     */
    static int get(String field) {
        return Phone.intField(game, field);
    }

    /**
     * Holds the game's monitor, the one its update and paint hold, so a frame never sees a
     * half-made change.
     */
    static void set(String field, int value) {
        synchronized (game) {
            Phone.set(game, field, Integer.valueOf(value));
        }
    }

    static int level(GameScreen g) {
        return Phone.intField(g, "level");
    }

    static boolean flag(String field) {
        return ((Boolean) Phone.field(game, field)).booleanValue();
    }

    static void newGame() {
        Screens.choose(0);
        game = (GameScreen) Screens.waitFor(GameScreen.class, 3000);
    }

    /** Skips the story if it shows and waits for the run after the countdown and dash-in. */
    static void toTheRun() {
        Phone.sleep(200);
        // The story only shows on level 1 while running is set; job5 shows running is false when
        // the story is off.
        if (game.running && level(game) == 1) {
            Phone.press(Canvas.KEY_NUM5);
        }
        // The phase and the loading screen flag are checked together, so the run is not taken as
        // started while the level screen still shows.
        Phone.until("the run", 10000, () -> game.gamePhase == 2 && !flag("loadingScreen"));
    }

    /** Clears what the player would run into for the rest of the map. */
    static void clearRoad() {
        synchronized (game) {
            // The map is indexed by column, then row; rows 3, 5, 6 and 7 are where the tests place
            // the tiles the player meets.
            int[][] map = (int[][]) Phone.field(game, "tileMap");
            for (int c = 0; c < map.length; c++) {
                map[c][3] = map[c][5] = map[c][6] = map[c][7] = 0;
            }
        }
    }

    /** Puts a tile three columns ahead of the player, where it is met within a few frames. */
    static void ahead(int row, int tile) {
        synchronized (game) {
            int[][] map = (int[][]) Phone.field(game, "tileMap");
            // Turns the player's position plus the scroll into a column of 24-pixel tiles: with
            // scrollDistance 0 and scrollX 8, (38 + 0 + 8 + 16) / 24 = 2, so the tile lands in
            // column 5.
            map[(38 + get("scrollDistance") + get("scrollX") + 16) / 24 + 3][row] = tile;
        }
    }

    /** Runs the camera to the end of the map with the given number of items collected. */
    static void finishLevel(int collected) {
        synchronized (game) {
            // The item count and the camera move are set under one lock, so no frame ends the
            // level with the old count.
            game.stats[0][0] = collected;
            // Placing the camera eight tiles short of the map's width ends the level; for a
            // 100-tile map scrollX becomes 92 * 24 = 2208.
            Phone.set(game, "scrollX", Integer.valueOf((get("mapWidth") - 8) * 24));
        }
        Phone.until("the tally", 10000, () -> flag("levelTransition"));
    }

    /** Finishes level 1 with enough items; after the tally a key goes on to level 2. */
    static void toLevelTwo() {
        finishLevel(20);
        // stats[4][3] turns to 1 once the tally has finished, the same signal the tally rule test
        // waits on.
        Phone.until("tallied", 10000, () -> game.stats[4][3] == 1);
        // Twenty items at 100 points each give 2000 in stats[0][2].
        assertEquals(20 * 100, game.stats[0][2]);
        Phone.press(Canvas.KEY_NUM5);
        Phone.until("level 2", 5000, () -> level(game) == 2);
    }

    @Test
    public void job1LevelScreenStoryLoadingBarCountdownAndDashIn() {
        newGame();
        // The level screen is up as soon as the game opens, before the story text arrives.
        assertTrue(flag("loadingScreen"));
        Phone.until("the story", 3000, () -> "Christmas Eve".equals(game.hintLine1));
        assertFalse(game.introDone);
        Phone.press(Canvas.KEY_NUM5);
        // The bar's full width is the screen width less 40, and the wait is for six sevenths of
        // it; on a 176-pixel screen that is 136 * 6 / 7 = 116 with integer division.
        Phone.until("the loading bar", 5000, () -> game.loadProgress == (ScreenLayout.WIDTH - 40) * 6 / 7);
        // Level 1's target is 18 items; job4 shows that level 2's is 20.
        assertEquals(18, game.targetScore);
        assertEquals(3, game.lives);
        Phone.until("the dash-in", 5000, () -> game.gamePhase == 1);
        Phone.until("the run", 5000, () -> game.gamePhase == 2);
    }

    @Test
    public void job2RunJumpsSlidePickupsObstaclesBonusDashLivesAndInvincibility() {
        clearRoad();
        Phone.press(Phone.key(Canvas.UP));
        // jumpOffset is negative while the player is in the air: the jump in phase 4 passes -20,
        // and the high jump in phase 5 passes -42.
        Phone.until("a jump", 2000, () -> game.gamePhase == 4 && get("jumpOffset") < -20);
        Phone.until("landed", 3000, () -> game.canAct && game.gamePhase == 2);
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.until("a high jump", 2000, () -> game.gamePhase == 5 && get("jumpOffset") < -42);
        Phone.until("landed", 3000, () -> game.canAct && game.gamePhase == 2);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.until("a slide", 2000, () -> game.gamePhase == 3);
        Phone.until("up again", 2000, () -> game.gamePhase == 2);

        int score = get("score");
        // Tile 4 in row 3 is a pickup worth 300 points and counted in stats[2][0].
        ahead(3, 4);
        Phone.until("a pickup", 2000, () -> get("score") == score + 300);
        assertEquals(1, game.stats[2][0]);
        ahead(3, 3);
        Phone.until("a bonus", 2000, () -> game.hasBonus);
        // Tile 21 in row 5 is an obstacle; each one met raises dangerLevel by 11.
        ahead(5, 21);
        Phone.until("an obstacle", 2000, () -> game.dangerLevel == 11);
        Phone.until("up again", 2000, () -> game.gamePhase == 2);
        // While hasBonus is set, the dash in phase 7 drops the chaser back to dangerLevel 0 and
        // uses up the bonus.
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.until("a dash", 2000, () -> game.gamePhase == 7);
        Phone.until("the chaser falls back", 2000, () -> game.dangerLevel == 0);
        assertFalse(game.hasBonus);

        int lives = game.lives;
        // Tile 8 adds a life and tile 7 makes the player invincible, so the obstacle placed after
        // it leaves dangerLevel at 0.
        ahead(3, 8);
        Phone.until("an extra life", 2000, () -> game.lives == lives + 1);
        ahead(3, 7);
        Phone.until("invincible", 2000, () -> game.invincible);
        ahead(5, 21);
        Phone.sleep(500);
        assertEquals(0, game.dangerLevel);
        synchronized (game) {
            // Moves the timer forward so invincibility runs out within the wait, not after its
            // full length.
            game.invincibleTimer = 7990;
        }
        Phone.until("mortal", 2000, () -> !game.invincible);

        // the third obstacle lets the chaser catch the player: a life, and the level again
        for (int hits = 1; hits <= 3; hits++) {
            Phone.until("running", 3000, () -> game.gamePhase == 2);
            ahead(5, 22);
            // Danger climbs 11, 22, 33; the loop waits for phase 2 before each hit because every
            // hit knocks the player into another phase.
            final int danger = 11 * hits;
            Phone.until("obstacle " + hits, 2000, () -> game.dangerLevel == danger);
        }
        // Phase 9 is the catch; its lost life takes the count back to what it was before the extra
        // life.
        assertEquals(9, game.gamePhase);
        Phone.until("the level again", 5000, () -> game.lives == lives && get("scrollX") == 8);
        toTheRun();

        // a crash costs a life too
        clearRoad();
        // Tile 6 in row 3 is a crash; phase 10 leads to the same restart, one life lower.
        ahead(3, 6);
        Phone.until("a crash", 2000, () -> game.gamePhase == 10);
        Phone.until("the level again", 5000, () -> game.lives == lives - 1 && get("scrollX") == 8);
        toTheRun();
    }

    @Test
    public void job3PauseAndTheInGameMenu() {
        // Key codes -7 and 7 both pause, and KEY_NUM2 goes on with the game.
        Phone.press(-7);
        Phone.until("paused", 1000, () -> flag("paused"));
        Phone.press(Canvas.KEY_NUM2);
        Phone.until("going on", 1000, () -> !flag("paused"));
        Phone.press(7);
        Phone.until("paused by 7", 1000, () -> flag("paused"));
        Phone.press(Canvas.KEY_NUM2);

        Phone.press(-6);
        Phone.until("the game menu", 1000, () -> flag("menuOpen"));
        Phone.press(-7);
        Phone.until("back to the game", 1000, () -> !flag("menuOpen"));
        assertSame(game, Screens.scene());
        // Key 6 moves the menu cursor, so the -6 after it asks the save question, shown by
        // menuSelection 1; -7 then quits without saving.
        Phone.press(6);
        Phone.press(-6);
        Phone.until("save?", 1000, () -> game.menuSelection == 1);
        Phone.press(-7);
        Screens.waitFor(MainMenu.class, 3000);
        // Record 35 still holds the empty save, in contrast to the 12-byte save job7 writes.
        assertEquals("000000", Screens.record(35));
    }

    @Test
    public void job4LevelTallyThenTheNextLevelOrTheFailedScreen() {
        newGame();
        toTheRun();
        toLevelTwo();
        assertTrue(flag("loadingScreen"));
        toTheRun();
        // sceneType 2 is level 2's scene.
        assertEquals(2, get("sceneType"));
        // level 2's screen read level 2's target
        assertEquals(20, game.targetScore);

        // too few items (level 1's target, not level 2's): the failed screen shows level 2's target;
        // a retry costs a life and keeps it, or back to the menu
        int lives = game.lives;
        finishLevel(19);
        Phone.press(Canvas.KEY_NUM5);
        Phone.until("failed", 5000, () -> flag("failedLevel"));
        assertEquals(20, game.targetScore);
        // On the failed screen, -6 retries and -7 returns to the menu.
        Phone.press(-6);
        Phone.until("the retry", 5000, () -> !flag("failedLevel") && level(game) == 2 && game.lives == lives - 1);
        toTheRun();
        finishLevel(19);
        Phone.press(Canvas.KEY_NUM5);
        Phone.until("failed again", 5000, () -> flag("failedLevel"));
        assertEquals(20, game.targetScore);
        Phone.press(-7);
        Screens.waitFor(MainMenu.class, 3000);
    }

    @Test
    public void job5GameOverAndTheEndingLeadBackToTheMenu() {
        newGame();
        toTheRun();
        clearRoad();
        synchronized (game) {
            // With one life left, the crash below ends the game instead of restarting the level.
            game.lives = 1;
        }
        ahead(3, 6);
        Phone.until("game over", 5000, () -> game.gameOver);
        Screens.waitFor(MainMenu.class, 8000);
        Phone.until("menu music", 2000, () -> Screens.started(SoundManager.getInstance().menuPlayer));

        // with the story off, the level screen comes without it; after level 4, the ending
        Screens.gamelet().store.write(1, "[0][0][1]".getBytes(), 0, 9);
        newGame();
        assertFalse(game.running);
        Phone.until("the run", 10000, () -> game.gamePhase == 2);
        assertNull(game.hintLine1);
        set("level", 4);
        finishLevel(30);
        Phone.until("tallied", 10000, () -> game.stats[4][3] == 1);
        Phone.press(Canvas.KEY_NUM5);
        Phone.until("the ending", 5000, () -> game.allLevelsDone);
        synchronized (game) {
            // Moves the ending's timer forward so it returns to the menu within the wait.
            Phone.set(game, "endingTimer", Integer.valueOf(59990));
        }
        Screens.waitFor(MainMenu.class, 5000);
        Phone.until("menu music", 2000, () -> Screens.started(SoundManager.getInstance().menuPlayer));
        // Turns the story back on for the jobs that follow.
        Screens.gamelet().store.write(1, "[0][0][0]".getBytes(), 0, 9);
    }

    @Test
    public void job6ScoresEnterTheTopScoreTableWithTheDate() {
        newGame();
        toTheRun();
        Phone.until("points", 5000, () -> get("score") > 0);
        int score = get("score");
        toLevelTwo();
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, so a month below 9 gets a leading zero; for March MONTH is
        // 2 and the text is "03".
        String date = now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) < 9 ? "0" : "")
            + (now.get(Calendar.MONTH) + 1) + "/" + (now.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "")
            + now.get(Calendar.DAY_OF_MONTH);
        // Adding 1000000 and dropping the first digit pads the score to six digits: 2300 becomes
        // "1002300", then "002300". Record 4 is the top row of the table.
        assertEquals("[" + ("" + (1000000 + score)).substring(1) + "][" + date + "]", Screens.record(4));
        toTheRun();
        Phone.press(-6);
        Phone.press(-6);
        Phone.press(-7);
        Screens.waitFor(MainMenu.class, 3000);
    }

    @Test
    public void job7SaveAndQuitThenContinue() {
        newGame();
        toTheRun();
        synchronized (game) {
            // The bonus is set before level 2 so that the save below carries it.
            game.hasBonus = true;
        }
        toLevelTwo();
        int score = get("score");
        toTheRun();
        // Three presses of -6 save and quit, writing the 12-byte record 35 checked below.
        Phone.press(-6);
        Phone.press(-6);
        Phone.press(-6);
        MainMenu menu = (MainMenu) Screens.waitFor(MainMenu.class, 3000);
        assertEquals(12, Screens.gamelet().store.read(35).length);
        // With a save present, the menu opens at level 1, the list that holds Continue.
        assertEquals(1, Phone.intField(menu, "menuLevel"));

        // Entry 1 of that list is Continue, which brings back level 2 with the saved score and
        // bonus.
        Screens.choose(1);
        game = (GameScreen) Screens.waitFor(GameScreen.class, 3000);
        assertEquals(2, level(game));
        assertEquals(score, get("score"));
        assertTrue(game.hasBonus);
        toTheRun();
    }

    @Test
    public void job8SoundTracksAtTheirMomentsAndVibration() {
        // the run's music started after the dash-in
        assertTrue(Screens.started(SoundManager.getInstance().startPlayer));
        clearRoad();
        int before = vibrations;
        ahead(5, 21);
        Phone.until("a vibration", 2000, () -> vibrations == before + 1);
        // An obstacle hit vibrates for 500, and the crash below for 2000.
        assertEquals(500, vibrated);
        ahead(3, 6);
        Phone.until("the crash sound", 2000, () -> Screens.started(SoundManager.getInstance().blastPlayer));
        assertEquals(before + 2, vibrations);
        assertEquals(2000, vibrated);
        Phone.until("the level again", 5000, () -> get("scrollX") == 8);
        toTheRun();
        // with vibration off in the options, a hit does not vibrate
        game.vibrationOn = false;
        clearRoad();
        ahead(5, 21);
        Phone.until("an obstacle", 2000, () -> game.dangerLevel > 0);
        assertEquals(before + 2, vibrations);
        finishLevel(30);
        assertTrue(Screens.started(SoundManager.getInstance().winPlayer));
    }

    /** A game that is not on screen, for the rules, with level 1 loaded. */
    static GameScreen offscreen() {
        // loadLevelMap(0) loads the first level and resetState sets the run's values, so the rules
        // can be called directly on the test's thread.
        GameScreen g = new GameScreen(1, Screens.gamelet().store, Screens.gamelet().resources);
        g.loadLevelMap(0);
        g.resetState();
        return g;
    }

    @Test
    public void ruleCollisionRowsAndTileEffects() {
        GameScreen g = offscreen();
        int[][] map = (int[][]) Phone.field(g, "tileMap");
        // x is 5 pixels into column 10; height h - 84 meets rows 5 and 6, h - 110 meets row 7 and
        // h - 56 meets row 3.
        int h = ScreenLayout.HEIGHT, x = 10 * 24 + 5;
        map[10][3] = 2;
        map[10][6] = 5;
        map[10][7] = 4;
        map[10][5] = 0;
        assertEquals(5, g.hitTile(x, h - 84));
        assertEquals(4, g.hitTile(x, h - 110));
        assertEquals(2, g.hitTile(x, h - 56));
        // A tile met in row 3 is taken off the map, so it counts only once.
        assertEquals(0, map[10][3]);
        // an obstacle in row 5 is met on the ground and mid-jump, and is knocked over once
        map[10][5] = 21;
        assertEquals(21, g.hitTile(x, h - 84));
        // After the hit the obstacle is stored as 153, so the same cell is not met as 21 again.
        assertEquals(153, map[10][5]);
        // a tall one is met even high up, but slid under
        map[11][5] = 18;
        x += 24;
        assertEquals(18, g.hitTile(x, h - 110));
        // Set again because the hit above changed the cell.
        map[11][5] = 18;
        map[11][3] = 4;
        // In phase 3, the slide, the tall obstacle is passed under and the row 3 tile is returned
        // instead.
        g.gamePhase = 3;
        assertEquals(4, g.hitTile(x, h - 56));
    }

    @Test
    public void ruleTheThirdObstacleLetsTheChaserCatch() {
        GameScreen g = offscreen();
        int[][] map = (int[][]) Phone.field(g, "tileMap");
        g.gamePhase = 2;
        for (int hit = 1; hit <= 3; hit++) {
            // A hit changes the cell, so the obstacle is placed again each pass; column 3 is
            // cleared so only this tile is met.
            map[2][5] = 22;
            map[3][5] = 0;
            g.processCollisions();
            assertEquals(11 * hit, g.dangerLevel);
            // Phase 8 follows the first two hits and phase 9 the third; the phase is set back to 2
            // so the next pass collides from a run.
            assertEquals(hit < 3 ? 8 : 9, g.gamePhase);
            g.gamePhase = 2;
        }
    }

    @Test
    public void ruleTallyCountsPointsThenTheTotal() {
        GameScreen g = offscreen();
        g.digits = g.loadDigitImages();
        g.loadGameImages();
        int[] counts = {3, 2, 0, 1};
        for (int c = 0; c < 4; c++) {
            g.stats[c][0] = counts[c];
        }
        Graphics graphics = Image.createImage(ScreenLayout.WIDTH, ScreenLayout.HEIGHT).getGraphics();
        // Each call draws one frame of the tally; stats[4][3] turns to 1 when it is done, and 200
        // frames bound the loop.
        for (int frame = 0; frame < 200 && g.stats[4][3] == 0; frame++) {
            g.drawResults(graphics);
        }
        // The rows pay different points per item: 3 x 100, 2 x 200, 0, and 1 x 400, for a total of
        // 1100 in stats[4][2].
        assertEquals(300, g.stats[0][2]);
        assertEquals(400, g.stats[1][2]);
        assertEquals(0, g.stats[2][2]);
        assertEquals(400, g.stats[3][2]);
        assertEquals(1100, g.stats[4][2]);
    }

    @Test
    public void ruleSaveBytesAndTheirRestore() {
        GameScreen g = offscreen();
        byte[] saved = g.toBytes();
        // Twelve bytes: level 1 in the first four, then the score and the bonus, both zero in a
        // fresh game.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0}, saved);
        // Bytes 4 to 7 hold the score 0x1000 = 4096, and a nonzero last byte (5 here) sets the
        // bonus; a level of 0 is restored as 1.
        g.restoreState(new byte[] {0, 0, 0, 0, 0, 0, 0x10, 0, 0, 0, 0, 5});
        assertEquals(1, level(g));
        assertEquals(4096, Phone.intField(g, "score"));
        assertTrue(g.hasBonus);
        // Saving again writes the bonus as 1 and the level as 1.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0x10, 0, 0, 0, 0, 1}, g.toBytes());
    }

    @Test
    public void ruleTopScoresBestFirstTiesBelowZeroNeverStored() {
        int[] table = {500, 400, 300, 200, 100, 50};
        for (int i = 0; i < 6; i++) {
            // Fills records 4 to 9 with a descending table, each score padded to six digits as in
            // job6.
            byte[] entry = ("[" + (1000000 + table[i] + "").substring(1) + "][2006/01/02]").getBytes();
            Screens.gamelet().store.write(4 + i, entry, 0, entry.length);
        }
        GameScreen g = offscreen();
        Phone.set(g, "score", Integer.valueOf(300));
        g.saveHighScores();
        Phone.set(g, "score", Integer.valueOf(0));
        // A score of 0 is never stored; the new 300 goes below the old 300, and 600 goes on top,
        // pushing 100 and 50 out.
        g.saveHighScores();
        Phone.set(g, "score", Integer.valueOf(600));
        g.saveHighScores();
        int[] now = new int[6];
        for (int i = 0; i < 6; i++) {
            now[i] = g.parseScore(Screens.record(4 + i));
        }
        assertArrayEquals(new int[] {600, 500, 400, 300, 300, 200}, now);
        // Record 7 still holds the old 300 with its date, so the tied score was placed after it.
        assertEquals("[000300][2006/01/02]", Screens.record(7));
    }
}
