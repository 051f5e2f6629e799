package BRBO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the suite's MIDlet in the host, headless, in the test's JVM (the system class loader, so the
 * test sees the program's own statics), and types keys through the host's input path.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Starts the MIDlet with the suite's attributes, as a launch from the suite's jar has them. */
    static void start() throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "ISO-8859-1");
        out.write("MIDlet-Name: BRBO\nMIDlet-Vendor: BRBO\nMIDlet-Version: " + System.getProperty("suite.version") + "\n");
        out.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "BRBO.GameMIDlet"});
    }

    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(160);
    }

    /**
     * Runs an action between frames: the canvas's hidden bit stops the frame loop's state code
     * while the action sets the program's state up.
     */
    static void betweenFrames(Runnable action) throws InterruptedException {
        MainCanvas.runFlags |= 2;
        Thread.sleep(250);
        try {
            action.run();
        } finally {
            MainCanvas.runFlags &= ~2;
        }
    }

    static int state() {
        return MainCanvas.stateStack == null ? -1 : MainCanvas.stateStack[MainCanvas.currentTrack];
    }

    /** Waits up to the given time for the given state to be the current one. */
    static boolean waitForState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
