package BRBO;

import jukebox.CMIDlet;

/** The suite's MIDlet: sets up the screen holder before anything touches GameData, then shows the canvas. */
public final class GameMIDlet extends CMIDlet {
    protected void startApp() {
        new ScreenManager();
        ScreenManager.show();
    }
}
