package app.game;

/** Of the program's Unit, only what Animation.drawWithinClip reads. */
final class Unit {
    static int visibleRows;
}
