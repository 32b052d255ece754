/*
 * Plays the space shooter on an emulated phone in method-name order, each job carrying on from the
 * last: splash and menu, movement and a hit, the end of a level, deaths and game over, name entry
 * sent to ScoreServer, leaving and resuming, a save kept across a restart, and quitting. The
 * game's HTTP requests reach ScoreServer in this JVM because the http.proxyHost and http.proxyPort
 * system properties point at it, and a submission is confirmed by the "score received" line
 * printed to System.out. Tests change GameScreen fields only after toMenu has taken the game off
 * screen, then resume it. The rule tests build HighScoreMenu, LevelGenerator waves and Enemy
 * objects directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import scores.ScoreServer;
import suite.Phone;

/**
 * The space shooter from its start, jobs in their numbered order; the last one quits. The score
 * server stand-in runs on this machine and the game reaches it through the proxy settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpaceShooterTest {

    /**
     * Key codes pressed for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Values of GameScreen.state that the tests wait for or compare.
     */
    static final int RUNNING = 2, DYING = 3, GAME_OVER = 4, LEVEL_FINISHED = 6;

    static HttpServer server;
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        server = ScoreServer.start(0);
        // The proxy port is the one the server actually bound, read back from its address, since
        // it was started on port 0.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        Phone.start("SpaceShooterApp");
    }

    @AfterClass
    public static void stop() {
        // Stops the server with no delay for exchanges still open.
        server.stop(0);
    }

    static MenuCanvas menu() {
        return (MenuCanvas) Phone.waitFor(MenuCanvas.class, 7000);
    }

    static boolean resumeShown() {
        // The short pause before reading canResume through reflection gives the menu time to
        // update it.
        Phone.sleep(100);
        return ((Boolean) Phone.field(menu(), "canResume")).booleanValue();
    }

    /** Moves the menu's highlight to the item with the arrow keys and presses fire. */
    static void choose(int item) {
        MenuCanvas menu = menu();
        Phone.sleep(100);
        // Steps DOWN until the private selected field matches; there is no bound, so the item must
        // exist on the menu.
        while (Phone.intField(menu, "selected") != item) {
            Phone.press(Phone.key(Canvas.DOWN));
        }
        Phone.press(Phone.key(Canvas.FIRE));
    }

    static GameScreen newGame() {
        // Item 1 starts a new game and is the item highlighted at first, as job1 shows.
        choose(1);
        game = (GameScreen) Phone.waitFor(GameScreen.class, 3000);
        return game;
    }

    /** Leaves the game for the menu, so that its loop stops and its state can be set. */
    static void toMenu() {
        // The right soft key leaves the game for the menu.
        Phone.press(RIGHT_SOFT);
        menu();
        Phone.sleep(150);
    }

    static void resume() {
        choose(0);
        // The same GameScreen instance comes back, so the game is resumed, not rebuilt.
        assertSame(game, Phone.waitFor(GameScreen.class, 3000));
    }

    static void clearEnemies() {
        // Removes from the front until none are left, as each removal shifts the rest down.
        while (game.enemyLayer.getSize() > 0) {
            game.enemyLayer.remove(game.enemyLayer.getLayerAt(0));
        }
    }

    static void waitForState(final int state) {
        // The condition is checked against the current game each time, for up to 10 seconds.
        Phone.until("state " + state, 10000, () -> game.state == state);
    }

    /** A key once the game takes keys again after a message appears. */
    static void anyKey() {
        Phone.until("key lock", 3000, () -> game.keyLockTicks <= 0);
        // Key 5 serves as the "any key".
        Phone.press(Canvas.KEY_NUM5);
    }

    static void killPlayer() {
        // Waits for the spawn animation to finish, then deals 10000 damage so that one call kills
        // the ship and the DYING state follows.
        Phone.until("spawn done", 5000, () -> Phone.intField(game.player, "animState") == PlayerShip.ANIM_IDLE);
        game.player.takeDamage(10000);
        waitForState(DYING);
    }

    @Test
    public void job1SplashWithProgressThenMenu() {
        SplashScreen splash = (SplashScreen) Phone.waitFor(SplashScreen.class, 3000);
        assertEquals(100, Phone.intField(splash, "progress"));
        menu();
        assertFalse(resumeShown());
        assertEquals(1, Phone.intField(menu(), "selected"));
    }

    @Test
    public void job2ShipMovesFiresAndHitsUnderTheHud() {
        newGame();
        assertEquals(1, game.gameState.level);
        // Level 1 opens with a wave of 10 enemies, the size ruleWaves also checks for
        // LevelGenerator.
        assertEquals(10, game.enemyLayer.getSize());
        int x = game.player.getX();
        // Holding RIGHT for 300 ms must move the ship to a larger x.
        Phone.hold(Phone.key(Canvas.RIGHT));
        Phone.sleep(300);
        Phone.release(Phone.key(Canvas.RIGHT));
        assertTrue(game.player.getX() > x);
        // No fire key is pressed, so shots appear without one.
        Phone.until("a shot", 2000, () -> game.playerShotLayer.getSize() > 0);

        // one fly right ahead of the ship is shot down for its points
        toMenu();
        clearEnemies();
        // A single enemy of type 0, 16 pixels right of and 70 above the ship.
        game.enemyLayer.append(new Enemy(game.player.getX() + 16, game.player.getY() - 70, 0));
        resume();
        // Exactly 50 points, from that single enemy.
        Phone.until("a hit", 3000, () -> game.gameState.score == 50);
        // The HUD lies 18 pixels below the play area: green at x 130 and white at x 10.
        int hud = game.playHeight + 18;
        assertEquals(Phone.colour(0x00AA00), Phone.pixel(130, hud));
        assertEquals(Phone.colour(0xFFFFFF), Phone.pixel(10, hud));
    }

    @Test
    public void job3LevelCompleteThenAKeyForTheNextLevel() {
        // With job2's only enemy shot down, the level ends by itself.
        waitForState(LEVEL_FINISHED);
        anyKey();
        Phone.until("level 2", 3000, () -> game.gameState.level == 2 && game.state == RUNNING);
        // Level 2 brings 21 enemies and keeps the 50 points scored so far.
        assertEquals(21, game.enemyLayer.getSize());
        assertEquals(50, game.gameState.score);
    }

    @Test
    public void job4LifeLostThenTheLevelAgainSecondDeathGameOver() {
        killPlayer();
        anyKey();
        Phone.until("level again", 3000, () -> game.state == RUNNING);
        assertEquals(2, game.gameState.level);
        // Lives are down to 0 after this first death, so the next one ends the game.
        assertEquals(0, game.gameState.lives);
        assertEquals(21, game.enemyLayer.getSize());
        // The score set here is the floor for what job5 submits, at least 1234.
        game.gameState.score = 1234;
        killPlayer();
        anyKey();
        waitForState(GAME_OVER);
        assertFalse(game.isPlaying());
    }

    @Test
    public void job5NameEntryAndSubmitToTheScoreServer() throws Exception {
        anyKey();
        HighScoreMenu scores = (HighScoreMenu) Phone.waitFor(HighScoreMenu.class, 3000);
        assertEquals(MenuScreen.STATE_HIGHSCORE_SUBMISSION, scores.state);
        int up = Phone.key(Canvas.UP), right = Phone.key(Canvas.RIGHT);
        // One UP gives A, two give B and three give C, with RIGHT moving to the next letter, so
        // this sequence enters ABC.
        int[] keys = {up, right, up, up, right, up, up, up};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        PrintStream out = System.out;
        final ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            // The left soft key submits; output stays captured until the confirmation appears or 5
            // seconds pass.
            Phone.press(LEFT_SOFT);
            Phone.until("the score server", 5000, () -> said.toString().indexOf("score received") >= 0);
        } finally {
            System.setOut(out);
        }
        int score = scores.pendingScore;
        assertTrue(score >= 1234);
        // The whole captured output is the failure message, and the line must carry the game, the
        // name ABC and the exact pending score.
        assertTrue(said.toString(), said.toString().indexOf("score received: game=spaceshooter name=ABC score=" + score) >= 0);
        assertEquals(MenuScreen.STATE_HIGHSCORES, scores.state);
        // The submitted score becomes the first entry of the table.
        assertEquals("ABC", scores.entries[0].name);
        assertEquals(score, scores.entries[0].score);
    }

    @Test
    public void job6RightSoftKeyToMenuAndResumeTheSameGame() throws Exception {
        // The left soft key leaves the high-score table for the menu.
        Phone.press(LEFT_SOFT);
        newGame();
        Phone.sleep(300);
        GameState state = game.gameState;
        toMenu();
        assertTrue(resumeShown());
        // With a game to resume, the highlight starts on item 0, which resumes.
        assertEquals(0, Phone.intField(menu(), "selected"));
        Phone.press(Phone.key(Canvas.FIRE));
        assertSame(game, Phone.waitFor(GameScreen.class, 3000));
        assertSame(state, game.gameState);
        assertEquals(RUNNING, game.state);

        // a pause (a call) and the phone's startApp again keep the game on screen
        MIDletAccess app = MIDletBridge.getMIDletAccess(Phone.midlet());
        app.pauseApp();
        app.startApp();
        Phone.sleep(200);
        assertSame(game, Phone.current());
        assertSame(state, game.gameState);
    }

    @Test
    public void job7SavedOnLeavingResumedAtNextStartDroppedAtGameOver() throws Exception {
        // Leaving the game writes the savegame store: record 1 holds the score 700 as text, and
        // records 2 and 3 each hold "1".
        game.gameState.score = 700;
        toMenu();
        RecordStore save = RecordStore.openRecordStore("savegame", false);
        assertEquals("700", new String(save.getRecord(1)));
        assertEquals("1", new String(save.getRecord(2)));
        assertEquals("1", new String(save.getRecord(3)));
        save.closeRecordStore();

        // Item 3 quits, and the restart then starts a new MIDlet that must offer to resume the
        // saved game.
        choose(3);
        Phone.sleep(300);
        Phone.restart();
        Phone.waitFor(SplashScreen.class, 3000);
        // Key 5 moves on from the splash screen.
        Phone.press(Canvas.KEY_NUM5);
        assertTrue(resumeShown());
        Phone.press(Phone.key(Canvas.FIRE));
        game = (GameScreen) Phone.waitFor(GameScreen.class, 3000);
        assertEquals(700, game.gameState.score);
        assertEquals(1, game.gameState.level);

        // Two deaths end the restored game, and the key after GAME_OVER opens the score entry.
        killPlayer();
        anyKey();
        killPlayer();
        anyKey();
        waitForState(GAME_OVER);
        anyKey();
        HighScoreMenu scores = (HighScoreMenu) Phone.waitFor(HighScoreMenu.class, 3000);
        int score = scores.pendingScore;
        // The score lies between the 700 restored and job5's 1234, so it ranks second.
        assertTrue(score >= 700 && score < 1234);
        // The right soft key closes entry without typing a name, and the score is stored under
        // "...".
        Phone.press(RIGHT_SOFT);
        // stored under the entry kept from before the restart
        assertEquals("ABC", scores.entries[0].name);
        assertEquals("...", scores.entries[1].name);
        assertEquals(score, scores.entries[1].score);
        // Game over removes the savegame store; the expression is 0 when listRecordStores returns
        // null or has no "savegame" in its list.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0
            : java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("savegame") + 1);
    }

    @Test
    public void job8HighScoreFromTheMenuAndBackThenQuit() {
        Phone.press(LEFT_SOFT);
        choose(2);
        HighScoreMenu scores = (HighScoreMenu) Phone.waitFor(HighScoreMenu.class, 3000);
        assertEquals(MenuScreen.STATE_HIGHSCORES, scores.state);
        Phone.press(LEFT_SOFT);
        choose(3);
        Phone.sleep(300);
        // After quitting, Phone.midlet() no longer returns the shooter.
        assertFalse(Phone.midlet() instanceof SpaceShooterApp);
    }

    @Test
    public void ruleHighScoresSortedAndQualifyingAboveTheFifth() {
        HighScoreMenu scores = new HighScoreMenu();
        // On a fresh table a score of 0 does not qualify.
        assertFalse(scores.qualifies(0));
        int[] entered = {300, 100, 500, 200, 400, 50};
        for (int i = 0; i < entered.length; i++) {
            // Each score is set and then dismissed with the cancel command, which still stores it;
            // of the six, 50 is the one that drops off the five-entry table.
            scores.setScore(entered[i]);
            scores.commandAction(MenuScreen.cancelCommand, null);
        }
        int[] kept = new int[5];
        for (int i = 0; i < 5; i++) {
            kept[i] = scores.entries[i].score;
        }
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, kept);
        // A score must beat the fifth entry, 100, to qualify: 100 is not enough and 101 is.
        assertFalse(scores.qualifies(100));
        assertTrue(scores.qualifies(101));
        // Bytes from toBytes, fed to the byte constructor, give back the same name and score.
        HighscoreEntry back = new HighscoreEntry(scores, new HighscoreEntry(scores, "K-9", 4321).toBytes());
        assertEquals("K-9", back.name);
        assertEquals(4321, back.score);
    }

    @Test
    public void ruleWavesOfTheFirstFiveLevelsAndTheBossEveryThird() {
        // Number of layers in waves 1 to 5.
        int[] sizes = {10, 21, 25, 17, 23};
        for (int wave = 1; wave <= 5; wave++) {
            LayerManager layers = new LayerManager();
            LevelGenerator.addWave(wave, layers);
            assertEquals(sizes[wave - 1], layers.getSize());
        }
        LayerManager rocks = new LayerManager();
        // Wave 3 is made of Rock layers only.
        LevelGenerator.addWave(3, rocks);
        for (int i = 0; i < rocks.getSize(); i++) {
            assertTrue(rocks.getLayerAt(i) instanceof Rock);
        }
        LayerManager sixth = new LayerManager();
        LevelGenerator.addWave(6, sixth);
        // In wave 6, a multiple of three, the last layer added is a ShooterShip.
        assertTrue(sixth.getLayerAt(sixth.getSize() - 1) instanceof ShooterShip);
        boolean[] starts = new boolean[8];
        // Over 200 new type-2 enemies, stepCount must take every value from 0 to 7, so the
        // starting step differs from one enemy to the next.
        for (int i = 0; i < 200; i++) {
            starts[new Enemy(0, 0, 2).stepCount] = true;
        }
        for (int i = 0; i < 8; i++) {
            assertTrue(starts[i]);
        }
    }
}
