package jukebox;

/** Test code only: sets the stand-in host's status to a number of paid plays. */
public final class Paid {
    public static void set(int plays) {
        Jukebox.status = plays;
    }
}
