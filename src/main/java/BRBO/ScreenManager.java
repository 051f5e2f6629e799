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
            // Setting the current canvas again would have the host hide it after showing it.
            if (display.getCurrent() != canvas) {
                display.setCurrent(canvas);
            }
            // Reuses the canvas and its thread, and resumes it from hide().
            canvas.showNotify();
        }
    }

    public static void hide() {
        if (canvas != null) {
            // Pauses the canvas and keeps it, so a later show() resumes the same canvas and thread.
            canvas.hideNotify();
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
