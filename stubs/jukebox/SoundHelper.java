// Stand-in for the pay-per-play host's sound switch, which no registry serves.
package jukebox;

public final class SoundHelper {
    /** The stand-in host plays nothing of its own and never mutes the game. */
    public static boolean muted = false;
}
