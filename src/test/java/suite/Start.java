/*
 * Entry point that chooses by its last argument. A MIDlet class passes every argument to
 * MicroEmulator's Main unchanged. A suite jar instead opens an empty window, loads the jar as a
 * URL, then clears the emulator's private midletClassOrUrl field by reflection.
 */
package suite;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * What the start command runs (README): MicroEmulator's window, with the arguments it passes
 * (--appclasspath, the suite jar, then the suite jar or one MIDlet class). A MIDlet class is
 * started as MicroEmulator starts it. The suite jar is opened in the window as its File menu opens
 * one, and the window then forgets its name: MicroEmulator 2.0.4 opens the suite it remembers
 * again at every Start of its launcher, and the new launcher starts its first MIDlet, not the one
 * picked.
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        // The last argument is either the suite jar or a MIDlet class name.
        String midlet = args[args.length - 1];
        if (!Common.isMIDletUrlExtension(midlet)) {
            Main.main(args);
            return;
        }
        // Starts with no arguments, so the window opens without a suite of its own.
        Main.main(new String[0]);
        Common.openMIDletUrlSafe(new File(midlet).toURI().toString());
        Field suite = Common.class.getDeclaredField("midletClassOrUrl");
        suite.setAccessible(true);
        suite.set(MIDletBridge.getMicroEmulator(), null);
    }

    private Start() {
    }
}
