/*
 * Runs CraySanta from launch through its title slideshow, main menu, help, about, options, top
 * scores and frame time screen, then exit. After that it checks the store's record layout, bracket
 * field parsing and the reading of packed images. The jobs share one running MIDlet and must run
 * in name order, each leaving the main menu on screen for the next; job6 ends the application. The
 * rule tests sort after it and use only the store and the image loader. Screen state is read from
 * private fields through Phone's reflection helpers.
 */
package com.telvivel.craysanta.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.telvivel.screen.MainMenu;
import com.telvivel.screen.ScreenLayout;
import com.telvivel.screen.SlideshowScreen;
import com.telvivel.screen.SoundManager;
import com.telvivel.screen.TextScreen;
import com.telvivel.screen.util.ImageLoader;

import suite.Phone;

/**
 * CraySanta's framework and screens but the game, from its start; jobs in their numbered order,
 * the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CraySantaTest {

    /**
     * Taken right after launch, before the slideshow gives way to the menu, and checked in job1.
     */
    static boolean titleFirst;

    @BeforeClass
    public static void start() {
        Phone.start("com.telvivel.craysanta.game.CraySanta");
        titleFirst = Screens.scene() instanceof SlideshowScreen;
    }

    @Test
    public void job1TitleSlideshowThenStartMenuWithItsMusic() {
        assertTrue(titleFirst);
        MainMenu menu = (MainMenu) Screens.waitFor(MainMenu.class, 5000);
        // menuLevel 0 is the shorter list, shown when no game is saved.
        assertEquals(0, Phone.intField(menu, "menuLevel"));
        assertTrue(Screens.started(SoundManager.getInstance().menuPlayer));
        // a slideshow of no images can be built and drawn
        new SlideshowScreen(new String[0], false).paint(Image.createImage(10, 10).getGraphics());
    }

    @Test
    public void job2MenuNavigationAndContinueOnlyAfterASave() {
        MainMenu menu = (MainMenu) Screens.waitFor(MainMenu.class, 5000);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.until("down", 1000, () -> Phone.intField(menu, "selectedIndex") == 1);
        Phone.press(Phone.key(Canvas.UP));
        Phone.press(Phone.key(Canvas.UP));
        // Down and then up twice go 1, 0, then wrap to the last entry at index 4.
        Phone.until("wrapped", 1000, () -> Phone.intField(menu, "selectedIndex") == 4);

        // with a saved game the menu opens on its longer list, on Continue
        byte[] saved = {0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0};
        // A 12-byte record 35 counts as a saved game; choosing entry 2 and going back builds the
        // menu again, so it reads the record again.
        Screens.gamelet().store.write(35, saved, 0, saved.length);
        Screens.choose(2);
        Phone.press(Screens.BACK);
        MainMenu withContinue = (MainMenu) Screens.waitFor(MainMenu.class, 3000);
        assertEquals(1, Phone.intField(withContinue, "menuLevel"));
        assertEquals(1, Phone.intField(withContinue, "selectedIndex"));
        // The longer list has six frames, one more than the five entries walked above.
        assertEquals(6, ((Image[]) Phone.field(withContinue, "activeFrames")).length);

        // Writing the empty save back returns the menu to its shorter list.
        Screens.gamelet().store.write(35, "000000".getBytes(), 0, 6);
        Screens.choose(2);
        Phone.press(Screens.BACK);
        assertEquals(0, Phone.intField(Screens.waitFor(MainMenu.class, 3000), "menuLevel"));
    }

    @Test
    public void job3HelpAndAboutShowTheirTextsThenBack() {
        Screens.choose(2);
        TextScreen help = (TextScreen) Screens.waitFor(TextScreen.class, 3000);
        assertEquals("Help", Screens.title(help));
        assertEquals("Up: jump. Fire: high jump.", Screens.lines(help)[2]);
        assertLinesFit(help);
        Phone.press(Screens.BACK);
        Screens.choose(3);
        TextScreen about = (TextScreen) Screens.waitFor(TextScreen.class, 3000);
        assertEquals("About", Screens.title(about));
        assertEquals("CraySanta", Screens.lines(about)[0]);
        assertLinesFit(about);
        Phone.press(Screens.BACK);
        Screens.waitFor(MainMenu.class, 3000);
    }

    /** Every line, drawn at x = 8, ends inside the screen's 4-pixel frame. */
    static void assertLinesFit(TextScreen screen) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        String[] lines = Screens.lines(screen);
        for (int i = 0; i < lines.length; i++) {
            // Example: a 150-pixel line on a 176-pixel screen passes, since 8 + 150 = 158 is at
            // most 172.
            assertTrue(lines[i], 8 + font.stringWidth(lines[i]) <= ScreenLayout.WIDTH - 4);
        }
    }

    static String[] options(OptionScreen options) {
        return (String[]) Phone.field(options, "itemTexts");
    }

    @Test
    public void job4OptionsSavedByBackReadAgainAndTheTopScores() {
        Screens.choose(1);
        OptionScreen options = (OptionScreen) Screens.waitFor(OptionScreen.class, 3000);
        assertEquals("Sound: on", options(options)[0]);
        // FIRE toggles the highlighted option and DOWN moves, so this toggles sound, moves twice
        // and toggles the story.
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.until("toggled", 1000, () -> options(options)[2].equals("Story: off"));
        assertEquals("Sound: off", options(options)[0]);
        Phone.press(Screens.BACK);
        Screens.waitFor(MainMenu.class, 3000);
        // Back saves one bracket field each for sound, vibration and story, with 1 meaning off;
        // with the sound off the menu music stays stopped.
        assertEquals("[1][0][1]", Screens.record(1));
        assertFalse(Screens.started(SoundManager.getInstance().menuPlayer));

        Screens.choose(1);
        OptionScreen again = (OptionScreen) Screens.waitFor(OptionScreen.class, 3000);
        assertEquals("Sound: off", options(again)[0]);
        assertEquals("Vibration: on", options(again)[1]);
        assertEquals("Story: off", options(again)[2]);
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.FIRE));
        // Both toggles are undone, and a third DOWN reaches the entry that opens the top scores.
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.sleep(100);
        Phone.press(Phone.key(Canvas.FIRE));
        TextScreen scores = (TextScreen) Screens.waitFor(TextScreen.class, 3000);
        assertEquals("Top Scores", Screens.title(scores));
        assertEquals("000000     2006/01/02", Screens.lines(scores)[2]);
        assertEquals(8, Screens.lines(scores).length);
        Phone.press(Screens.BACK);
        Screens.waitFor(MainMenu.class, 3000);
        // the toggles made before the top scores were not saved: only the options' back key saves
        assertEquals("[1][0][1]", Screens.record(1));

        Screens.choose(1);
        Screens.waitFor(OptionScreen.class, 3000);
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.sleep(100);
        Phone.press(Screens.BACK);
        Screens.waitFor(MainMenu.class, 3000);
        // This time back saved the undone toggles, so all three fields are 0 again and the music
        // restarts.
        assertEquals("[0][0][0]", Screens.record(1));
        Phone.until("menu music", 2000, () -> Screens.started(SoundManager.getInstance().menuPlayer));
    }

    @Test
    public void job5KeyZeroTwiceShowsTheFrameTimeStatistics() {
        // twice before a frame time is recorded: nothing to report, the menu stays
        Object canvas = Phone.current();
        // keyPressed is called directly while paused is set, so both presses come before any frame
        // time is recorded.
        Phone.set(canvas, "paused", Boolean.TRUE);
        Phone.call(canvas, "keyPressed", Canvas.KEY_NUM0);
        Phone.call(canvas, "keyPressed", Canvas.KEY_NUM0);
        Phone.set(canvas, "paused", Boolean.FALSE);
        assertTrue(Screens.scene() instanceof MainMenu);

        Phone.press(Canvas.KEY_NUM0);
        // The wait between presses lets frames run, so the second press has frame times to report.
        Phone.sleep(300);
        Phone.press(Canvas.KEY_NUM0);
        TextScreen stats = (TextScreen) Screens.waitFor(TextScreen.class, 3000);
        assertEquals("Test Timeslice", Screens.title(stats));
        assertTrue(Screens.lines(stats)[0].startsWith("FPS is ["));
        assertEquals("Time Slice is [16]ms", Screens.lines(stats)[1]);
        Phone.press(Screens.BACK);
        Screens.waitFor(MainMenu.class, 3000);
    }

    @Test
    public void job6ExitStopsTheSoundShowsTheLeavingSlideshowAndEnds() {
        Screens.choose(4);
        // Choosing exit stops the sound at once, which leaves SoundManager without a menu player.
        assertNull(Phone.field(SoundManager.getInstance(), "menuPlayer"));
        assertTrue(Screens.scene() instanceof SlideshowScreen);
        // Polls until the phone no longer runs a CraySanta MIDlet.
        Phone.until("the end", 5000, () -> !(Phone.midlet() instanceof CraySanta));
    }

    @Test
    public void ruleRecordIdsFollowCreateDatabase() {
        // Records 2 and 3 hold fixed texts, 4 to 34 the top-score rows, 35 the save, 36 to 45
        // five-digit entries, and 46 five bracket fields.
        assertEquals("01", Screens.record(2));
        assertEquals("[bf][][000000000][A02.01.09.10]", Screens.record(3));
        assertEquals("[000000][2006/01/02]", Screens.record(4));
        assertEquals("[000000][2006/01/02]", Screens.record(34));
        assertEquals("000000", Screens.record(35));
        assertEquals("00000", Screens.record(36));
        assertEquals("00000", Screens.record(45));
        assertEquals("[0][0][0][0][0]", Screens.record(46));
    }

    @Test
    public void ruleBracketFields() {
        // Field numbers count from 1; an empty pair of brackets gives "", and so does a number
        // past the last field.
        assertEquals("1", ImageLoader.getField("[0][1][0]", 2));
        assertEquals("2026/12/15", ImageLoader.getField("[004321][2026/12/15]", 2));
        assertEquals("", ImageLoader.getField("[bf][][000000000]", 2));
        assertEquals("", ImageLoader.getField("[0][0]", 3));
    }

    @Test
    public void rulePackImagesInOrderAndTheLastClosesThePack() throws Exception {
        Image[] read = new Image[7];
        for (int i = 0; i < 7; i++) {
            // Six images come from all.bin in order, and passing true with the sixth closes that
            // pack; the seventh is read from menu.bin.
            read[i] = ImageLoader.readImage(i < 6 ? "/all.bin" : "/menu.bin", i == 5);
        }
        // all.bin begins with the crash effect (16 x 16), then the chaser (24 x 32)
        assertEquals(16, read[0].getWidth());
        assertEquals(32, read[4].getHeight());
        assertEquals(100, read[6].getWidth());
        // After the close, reading all.bin again starts from its first image, the 16-pixel-wide
        // one.
        Image first = ImageLoader.readImage("/all.bin", true);
        assertEquals(16, first.getWidth());
    }
}
