package app.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas of the program app.game belongs to, with only the members app.game calls; that
 * program's own game is not in the repo. The frame loop sets SoundManager's random source, then
 * each frame runs the queued sound commands and flushes the frame.
 */
final class PlayerCanvas extends GameCanvas implements Runnable {
    static Animation font;
    static int state;
    static int mode;
    /** SoundManager.getString reads slots[0].flags[0] for strings marked '@'. */
    static Slot[] slots = { new Slot() };

    static final class Slot {
        int[] flags = new int[1];
    }

    PlayerCanvas() {
        super(false);
    }

    /** SoundManager.show calls this when it shows the canvas again. */
    protected void showNotify() {
    }

    /** Animation.drawFrame calls this for a 1x1 fill item with the item's extra bytes 2 and 0. */
    static void drawCell(Graphics g, int part, int byte2, int byte0, int x, int y) {
    }

    public void run() {
        SoundManager.random = new Random();
        while (true) {
            SoundManager.processCommands();
            flushGraphics();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
