package app.game;

import jukebox.CMIDlet;

/** Starts app.game's canvas (MIDlet-2 of the suite). */
public final class PlayerMIDlet extends CMIDlet {
    protected void startApp() {
        new SoundManager();
        SoundManager.show();
    }
}
