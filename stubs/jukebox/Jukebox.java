// Stand-in for the pay-per-play host's status and session calls, which no registry serves.
// It answers unpaid; only test code (in this package) sets it to paid.
package jukebox;

public final class Jukebox {
    /** Plays paid for; 0 is unpaid. */
    static int status = 0;

    public static int getStatus() {
        return status;
    }

    /** The stand-in host keeps no session. */
    public static void startSession() {}
}
