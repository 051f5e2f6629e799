// Stand-in for the pay-per-play host's MIDlet base class, which no registry serves.
package jukebox;

import javax.microedition.midlet.MIDlet;

public abstract class CMIDlet extends MIDlet {
    public static CMIDlet instance;

    protected CMIDlet() {
        instance = this;
    }

    protected void pauseApp() {}

    /** Ends the MIDlet. */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
