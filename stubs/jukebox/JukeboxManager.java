// Stand-in for the pay-per-play host's playback control, which no registry serves.
package jukebox;

public final class JukeboxManager {
    /** The stand-in host plays nothing of its own, so there is nothing to stop. */
    public static void stopPlayback() {}
}
