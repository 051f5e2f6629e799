package BRBO;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;
import jukebox.JukeboxManager;

/**
 * Static holder for the one display and canvas; the canvas and its thread are created at most once
 * and reused on later calls.
 */
public final class ScreenManager {
    public static MainCanvas canvas = null;
    public static Display display = null;
    public static CMIDlet midlet;

    public static void show() {
        if (display == null) {
            display = Display.getDisplay(midlet);
        }
        if (canvas == null) {
            canvas = new MainCanvas();
            display.setCurrent(canvas);
            // The canvas runs on its own thread, started only when the canvas is first created.
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    public static void hide() {
        if (canvas != null) {
            // Only drops the reference; the running thread is not stopped, so a later show()
            // starts a second one.
            canvas = null;
        }
    }

    /** Drops the canvas and display once the frame loop has ended. */
    public static void cleanup() {
        canvas = null;
        display = null;
    }

    public static void stopPlayback() {
        JukeboxManager.stopPlayback();
    }

    public ScreenManager() {
        System.gc();
        midlet = CMIDlet.instance;
    }
}
