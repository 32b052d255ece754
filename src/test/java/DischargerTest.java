/*
 * Runs the Discharger text reader on an emulated phone and checks what it shows against the bytes
 * of /main.txt, read once before the jobs, which run in name order on one shared reader. The
 * reader holds the file in buffers of 8000 characters: globalprzesu is where the loaded buffer
 * starts in the file and przesu the offset inside it, so their sum is the absolute position. Each
 * shown character is compared with getr applied to the file byte at that position. Keys scroll,
 * page, jump a buffer ahead or home, toggle an info screen and step the backlight, and job6 checks
 * that the position survives a restart.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import suite.Phone;

/**
 * Discharger from its start, jobs in their numbered order; the last one destroys and restarts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DischargerTest {

    /**
     * The reader canvas; job6 replaces it with the new instance shown after the restart.
     */
    static canv reader;
    /**
     * Raw bytes of /main.txt, the reference for every character the reader shows.
     */
    static byte[] file;

    @BeforeClass
    public static void start() throws Exception {
        InputStream in = DischargerTest.class.getResourceAsStream("/main.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies the resource one byte at a time until read returns -1 at its end.
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        file = bytes.toByteArray();
        Phone.start("dischar");
        reader = (canv) Phone.waitFor(canv.class, 3000);
    }

    /** The character the reader shows at an absolute position of the file. */
    static char shown(long position) {
        // A byte above 0x7F is negative in Java, so this cast yields a char from 0xFF80 up;
        // ruleLetterMapping passes getr values made with the same cast.
        return reader.getr((char) file[(int) position]);
    }

    static long position() {
        return reader.globalprzesu + reader.przesu;
    }

    static void home() {
        // Key 3 returns to the start of the file. Jobs share the reader, so each one that needs a
        // known place begins here.
        Phone.press(Canvas.KEY_NUM3);
        assertEquals(0, position());
    }

    @Test
    public void job1FirstScreenOfWrappedTextWithPolishLetters() {
        home();
        // A pixel read comes before the line checks; the line fields are set when the page is
        // painted, which page() and toBufferEnd also rely on.
        Phone.pixel(0, 0);
        assertEquals("CZ\u0118\u015a\u0106 PIERWSZA", new String(reader.bufor1, 0, 14));
        // nastepnalinia is the buffer offset where the second line starts, under 60 for a wrapped
        // first line; ostatnialinia lies further on, and job2c shows it is where the next page
        // begins.
        assertTrue(reader.nastepnalinia > 0 && reader.nastepnalinia < 60);
        assertTrue(reader.ostatnialinia > reader.nastepnalinia);
        // The first buffer is filled to 8000 characters, so the file is longer than one buffer.
        assertEquals(8000, reader.buf1size);
    }

    @Test
    public void job2LinesAndPagesAcrossBuffers() {
        home();
        Phone.pixel(0, 0);
        int second = reader.nastepnalinia;
        Phone.press(Phone.key(Canvas.DOWN));
        // DOWN moves to the start of the second line, but UP moves back a fixed 20 characters, not
        // to a line start, and never below 0: with the second line at 45, UP gives 25.
        assertEquals(second, reader.przesu);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(Math.max(0, second - 20), reader.przesu);

        // pages on to the end of the first buffer, where "->" is shown and the next one loads
        int pages = 0;
        // Each RIGHT moves przesu on by a page until the page reaching the buffer end loads the
        // next one and sets globalprzesu to 8000; the bound of 100 pages stops a loop that never
        // gets there.
        while (reader.globalprzesu == 0) {
            assertTrue(pages++ < 100);
            int before = reader.przesu;
            Phone.press(Phone.key(Canvas.RIGHT));
            assertTrue(reader.globalprzesu == 8000 || reader.przesu > before);
        }
        assertEquals(0, reader.przesu);
        assertEquals(shown(8000), reader.bufor1[0]);

        // a page back across the buffer start reloads the first buffer 120 characters before it
        Phone.press(Phone.key(Canvas.LEFT));
        // 8000 - 120 = 7880, which lies in the first buffer again, so globalprzesu is 0 and przesu
        // is 7880.
        assertEquals(8000 - 120, position());
        assertEquals(0, reader.globalprzesu);
        assertEquals(shown(8000 - 120), reader.bufor1[reader.przesu]);

        // on to the end of the file, marked "-||"
        while (reader.koniecpliku != -1 || !reader.needtoload) {
            assertTrue(pages++ < 300);
            Phone.press(Phone.key(Canvas.RIGHT));
        }
        // The file spans three buffers: the last starts at 16000 and holds the remaining
        // file.length - 16000 bytes.
        assertEquals(16000, reader.globalprzesu);
        assertEquals(file.length - 16000, reader.buf1size);

        // RIGHT and 7 there keep the last page and the position
        String last = page();
        long end = position();
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(Canvas.KEY_NUM7);
        assertEquals(end, position());
        assertEquals(last, page());
    }

    /** Paints the reader's page and returns the characters it draws. */
    static String page() {
        final StringBuffer drawn = new StringBuffer();
        // A Graphics stub that keeps only what is passed to drawChars and drops colours, fills,
        // fonts and drawString calls, so the returned text is exactly what paint draws through
        // drawChars.
        reader.paint(new javax.microedition.lcdui.Graphics() {
            public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
                drawn.append(data, offset, length);
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void setFont(javax.microedition.lcdui.Font font) {
            }

            public void drawString(String text, int x, int y, int anchor) {
            }
        });
        return drawn.toString();
    }

    @Test
    public void job2bPagingRightShowsEveryCharacterOnceAcrossBufferEnds() {
        home();
        StringBuffer shown = new StringBuffer();
        // The first pass draws the home page with no key press; each later pass presses RIGHT
        // before drawing, until the last page has been drawn, capped at 300 pages.
        for (int pages = 0; reader.koniecpliku != -1 || !reader.needtoload; pages++) {
            assertTrue(pages < 300);
            if (pages > 0) {
                Phone.press(Phone.key(Canvas.RIGHT));
            }
            shown.append(page());
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < file.length; i++) {
            // Line-feed and carriage-return bytes are dropped on both sides, since wrapping
            // decides where breaks fall; every other byte must appear once and in order, so pages
            // neither overlap nor skip characters at buffer ends.
            if (file[i] != 10 && file[i] != 13) {
                text.append(shown(i));
            }
        }
        assertEquals(text.toString(), shown.toString().replace("\r", "").replace("\n", ""));
    }

    /** Pages with RIGHT until the page drawn reaches the buffer end. */
    static void toBufferEnd() {
        // Painting after each RIGHT is what sets needtoload once the page reaches the buffer end.
        while (!reader.needtoload) {
            Phone.press(Phone.key(Canvas.RIGHT));
            page();
        }
    }

    @Test
    public void job2cRightAfterLeftOrSevenFromABufferEndShowsTheNextPage() {
        home();
        toBufferEnd();
        // Eight LEFT presses step back from the buffer end; painting then fills ostatnialinia with
        // the next page's start, and RIGHT must land exactly there.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.key(Canvas.LEFT));
        }
        page();
        int next = reader.ostatnialinia;
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(next, position());
        toBufferEnd();
        // From the buffer end, 7 loads the buffer at 8000, so the next page's absolute position is
        // 8000 plus the in-buffer offset ostatnialinia.
        Phone.press(Canvas.KEY_NUM7);
        page();
        next = reader.ostatnialinia;
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(8000 + next, position());
    }

    @Test
    public void job3KeySevenBufferAheadKeyThreeToStart() {
        home();
        Phone.press(Canvas.KEY_NUM7);
        // From the start, 7 moves to 8000 with the next buffer's first character at bufor1[0]; 3
        // then goes back to 0.
        assertEquals(8000, position());
        assertEquals(shown(8000), reader.bufor1[0]);
        Phone.press(Canvas.KEY_NUM3);
        assertEquals(0, position());
        assertEquals(shown(0), reader.bufor1[0]);
    }

    @Test
    public void job4KeyNineInfoScreenAndBack() {
        home();
        // The pixel at 2,2 is taken before the info screen and again after a second 9, so leaving
        // the info screen must restore the page exactly.
        int text = Phone.pixel(2, 2);
        Phone.press(Canvas.KEY_NUM9);
        assertTrue(reader.pokazdate);
        Phone.press(Canvas.KEY_NUM9);
        assertFalse(reader.pokazdate);
        assertEquals(text, Phone.pixel(2, 2));
    }

    @Test
    public void job5FireAndGameCStepTheBacklight() {
        // Starting from light 0, four FIRE presses step through 20, 60, 100 and back to 0, and
        // GAME_C sets 10; each change shows up as a setLights line printed to System.out.
        reader.light = 0;
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        // Autoflush makes each line reach the buffer at once, and the finally block restores
        // System.out even when a press fails.
        System.setOut(new PrintStream(said, true));
        try {
            for (int i = 0; i < 4; i++) {
                Phone.press(Phone.key(Canvas.FIRE));
            }
            Phone.press(Phone.key(Canvas.GAME_C));
        } finally {
            System.setOut(out);
        }
        assertEquals("DeviceControl.setLights(0, 20)\nDeviceControl.setLights(0, 60)\n"
            + "DeviceControl.setLights(0, 100)\nDeviceControl.setLights(0, 0)\n"
            + "DeviceControl.setLights(0, 10)\n",
            said.toString().replace("\r", ""));
    }

    @Test
    public void job6PositionSavedOnDestroyAndRestored() throws Exception {
        home();
        // 7 and then DOWN put the position past 8000, in the second buffer, so restoring it needs
        // the buffer start as well as the offset.
        Phone.press(Canvas.KEY_NUM7);
        Phone.press(Phone.key(Canvas.DOWN));
        long saved = position();
        assertTrue(saved > 8000);
        javax.microedition.midlet.MIDlet midlet = Phone.midlet();
        // The MIDlet is destroyed and reports its end as the phone would have it, then a new one
        // is started whose canvas becomes reader for the rest.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet.notifyDestroyed();
        Phone.restart();
        reader = (canv) Phone.waitFor(canv.class, 3000);
        assertEquals(saved, position());
        assertEquals(8000, reader.globalprzesu);
        assertEquals(shown(saved), reader.bufor1[reader.przesu]);
    }

    @Test
    public void ruleSavedPositionIsBigEndianInTheRecord() {
        reader.globalprzesu = 70000;
        reader.przesu = 0;
        reader.putprzesu();
        // 70000 is 0x00011170, stored most significant byte first in ggrey[0] to ggrey[3].
        assertArrayEquals(new byte[] {0x00, 0x01, 0x11, 0x70}, new byte[] {reader.ggrey[0], reader.ggrey[1], reader.ggrey[2], reader.ggrey[3]});
        reader.globalprzesu = 0;
        reader.getprzesu();
        // Reading back gives 70000 again, so getprzesu uses the same byte order as putprzesu.
        assertEquals(70000, reader.globalprzesu);
    }

    @Test
    public void ruleLetterMapping() {
        // Eighteen high bytes, each cast to char as shown() does it, must map in order to the
        // eighteen letters expected below.
        byte[] polish = {(byte) 0xB9, (byte) 0xE6, (byte) 0xEA, (byte) 0xB3, (byte) 0xF1, (byte) 0xF3,
            (byte) 0x9C, (byte) 0x9F, (byte) 0xBF, (byte) 0xA5, (byte) 0xC6, (byte) 0xCA, (byte) 0xA3,
            (byte) 0xD1, (byte) 0xD3, (byte) 0x8C, (byte) 0x8F, (byte) 0xAF};
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < polish.length; i++) {
            shown.append(reader.getr((char) polish[i]));
        }
        assertEquals("\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b", shown.toString());
        // Plain letters and carriage return pass through unchanged, while a control code such as 7
        // and a high byte with no letter, such as 0x84, both become '?'.
        assertEquals('a', reader.getr('a'));
        assertEquals('\r', reader.getr('\r'));
        assertEquals('?', reader.getr((char) 7));
        assertEquals('?', reader.getr((char) (byte) 0x84));
    }
}
