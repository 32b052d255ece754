/*
 * Static harness that runs a MIDlet in a headless MicroEmulator inside the test JVM and acts on it
 * as a user would. start() must run first, since every other call reaches the MIDlet through
 * MIDletBridge's current MIDlet. Keys, commands and painting go through that MIDlet's
 * DisplayAccess. Each action sleeps 30 ms so the phone's threads can handle it, and the waits poll
 * every 20 ms. The reflection helpers read and call private members of the MIDlet's objects.
 */
package suite;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test harness: starts a MIDlet in an in-process headless MicroEmulator and drives it as a user
 * would, with key presses and commands.
 */
public final class Phone {

    private Phone() {
    }

    /** Starts the MIDlet class and returns it once its startApp has run. */
    public static MIDlet start(String midletClass) {
        // Set before MicroEmulator starts, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // Record stores are kept in memory. The system class loader makes the MIDlet's classes the
        // same ones the tests load, so tests can cast to them and read their fields.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
        return midlet();
    }

    /**
     * Starts the same MIDlet class again in the same phone, after it has ended: its record stores
     * are kept, as they are on a phone.
     */
    public static MIDlet restart() {
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return midlet();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Waits up to ms for the screen to be an instance of type, and returns it. */
    public static Object waitFor(Class type, long ms) {
        // With ms of 0 the loop never runs, and the call throws without ever checking the screen.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return d;
            }
            sleep(20);
        }
        throw new AssertionError("screen is " + current() + ", not " + type.getName());
    }

    /** The colour at x, y of what the screen shows now, as its 16-bit display keeps it (see colour). */
    public static int pixel(int x, int y) {
        Displayable d = current();
        // Repaints the current screen into a fresh offscreen image instead of reading the
        // emulator's screen. A point outside the screen makes getRGB throw.
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        access().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB with alpha set; colour() masks the alpha off, so results compare equal
        // to colour(expected).
        return colour(rgb[0]);
    }

    /** A colour 0xRRGGBB as the phone's 16-bit display keeps it. */
    public static int colour(int rgb) {
        // Keeps the top 5 bits of red, 6 of green and 5 of blue, and drops alpha. For example,
        // 0xFF0000 gives 0xF80000 and 0xFFFFFF gives 0xF8FCF8.
        return rgb & 0xF8FCF8;
    }

    /** Presses and releases a key code, letting the phone handle it. */
    public static void press(int keyCode) {
        // The pauses after press and after release let the phone act on each event before the next
        // one arrives.
        access().keyPressed(keyCode);
        sleep(30);
        access().keyReleased(keyCode);
        sleep(30);
    }

    /** Holds a key down. */
    public static void hold(int keyCode) {
        // The key stays down until release() is called with the same code.
        access().keyPressed(keyCode);
        sleep(30);
    }

    public static void release(int keyCode) {
        access().keyReleased(keyCode);
        sleep(30);
    }

    /** The key code of a game action (Canvas.UP ...) on this phone. */
    public static int key(int gameAction) {
        // Canvas is abstract, so a throwaway subclass with an empty paint is enough to ask the
        // phone's key mapping.
        return ((Canvas) new Canvas() {
            protected void paint(javax.microedition.lcdui.Graphics g) {
            }
        }).getKeyCode(gameAction);
    }

    /** Runs the current screen's command with this label. */
    public static void command(String label) {
        Displayable d = current();
        Command c = findCommand(d, label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
        // Runs the command as the screen's listener would get it from a user pick, without
        // touching the command buttons.
        access().commandAction(c, d);
        sleep(30);
    }

    public static Command findCommand(Displayable d, String label) {
        // Returns the first command whose label matches exactly, or null; a null label throws
        // NullPointerException.
        Vector commands = commands(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

    public static Vector commands(Displayable d) {
        try {
            // getCommands is not public on the emulator's Displayable, so it is called by
            // reflection; any failure comes back wrapped in RuntimeException.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object, private ones too; a Class for its static fields. */
    public static Object field(Object object, String name) {
        try {
            // Passing a Class reads a static field with a null receiver. Only fields declared on
            // that exact class are found, not inherited ones.
            return declaredField(object, name).get(object instanceof Class ? null : object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object object, String name, Object value) {
        try {
            declaredField(object, name).set(object instanceof Class ? null : object, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int intField(Object object, String name) {
        // Throws ClassCastException if the field is not an int.
        return ((Integer) field(object, name)).intValue();
    }

    private static java.lang.reflect.Field declaredField(Object object, String name) throws Exception {
        Class type = object instanceof Class ? (Class) object : object.getClass();
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of an object, private ones too, by its name and its int arguments. */
    public static Object call(Object object, String name, int... args) {
        try {
            // Takes the first declared method with that name and argument count, and passes every
            // argument boxed as Integer. If overloads share a count, which one runs follows
            // getDeclaredMethods' order. An exception thrown inside the method comes out as the
            // cause of a RuntimeException.
            Method[] methods = object.getClass().getDeclaredMethods();
            for (int m = 0; m < methods.length; m++) {
                if (methods[m].getName().equals(name) && methods[m].getParameterTypes().length == args.length) {
                    methods[m].setAccessible(true);
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = Integer.valueOf(args[i]);
                    }
                    return methods[m].invoke(object, values);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to ms for a condition that another thread makes true. */
    public static void until(String what, long ms, java.util.concurrent.Callable condition) {
        // The condition is checked before the clock, so an already true condition returns even
        // with ms of 0. Only Boolean.TRUE ends the wait. The timeout's AssertionError is an Error,
        // so it passes the catches unchanged; unchecked exceptions are rethrown as they are, and
        // checked ones are wrapped.
        long end = System.currentTimeMillis() + ms;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            // Interruption becomes a RuntimeException so that callers need not declare it.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
