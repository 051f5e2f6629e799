package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rounds 22 (sequence position), 23 (fewest to most), 24 (tile copy) and 25 (mirror image), each
 * queued by the practice path from the main menu as a new user takes it, played with keys through
 * the host, once right and once wrong, until its clock runs out and the results come up. Waits are
 * shortened only through the program's state between frames: the countdown and the round's clock
 * are set to their last moment, and the results are left as their last key leaves them.
 */
public class RoundsMemoryVisualTest {
    @BeforeClass
    public static void program() throws Exception {
        Host.toMenu();
    }

    @Test
    public void sequencePosition() throws Exception {
        start(2, 2);
        waitPhase(5);
        int[] s = MainCanvas.state;
        // the slot of the answer holds the item shown at the position asked for, in its colour
        assertEquals(s[57 + s[67]], s[68 + s[115]]);
        assertEquals(s[62 + s[67]], s[73 + s[115]]);
        Host.Score before = new Host.Score();
        choose(s[115], s[104]);
        waitPhase(6);
        before.right();

        Host.press(ANY);
        waitPhase(5);
        before = new Host.Score();
        choose((MainCanvas.state[115] + 1) % MainCanvas.state[104], MainCanvas.state[104]);
        waitPhase(7);
        before.wrong();
        end();
    }

    @Test
    public void fewestToMost() throws Exception {
        start(3, 0);
        waitPhase(4);
        int[] s = MainCanvas.state;
        // the smallest group has the size the level's row of the data gives
        assertEquals(MainCanvas.fewestToMostLevels[MainCanvas.playerLevel * 30 / 100] >> 4, s[40 + s[68]]);
        Host.Score before = new Host.Score();
        for (int i = 0; i < 4; i++) {
            Host.press(DIRECTION[s[68 + i]]);
        }
        waitPhase(5);
        before.right();

        Host.press(ANY);
        waitPhase(4);
        before = new Host.Score();
        Host.press(DIRECTION[(MainCanvas.state[68] + 1) % 4]);
        waitPhase(6);
        before.wrong();
        end();
    }

    @Test
    public void tileCopy() throws Exception {
        start(3, 1);
        waitPhase(5);
        int[] s = MainCanvas.state;
        int cells = s[1] * s[2];
        Host.Score before = new Host.Score();
        for (int k = 0; k < cells; k++) {
            assertEquals(k, s[26]);
            pick(s[12 + k], s[5]);
        }
        waitPhase(7);
        before.right();

        Host.press(ANY);
        waitPhase(5);
        before = new Host.Score();
        pick((MainCanvas.state[12] + 1) % MainCanvas.state[5], MainCanvas.state[5]);
        waitPhase(8);
        before.wrong();
        end();
    }

    @Test
    public void mirrorImage() throws Exception {
        start(3, 2);
        waitPhase(4);
        int[] s = MainCanvas.state;
        // the board is a pattern of the level's band, and the right choice is its mirror image
        assertEquals(s[102] * s[102], MainCanvas.boardCells[s[121]].length);
        Host.Score before = new Host.Score();
        choose(s[122], 3);
        waitPhase(5);
        before.right();

        Host.press(ANY);
        waitPhase(4);
        before = new Host.Score();
        choose((MainCanvas.state[122] + 1) % 3, 3);
        waitPhase(6);
        before.wrong();
        end();
    }

    /** Key 0: ends a wait, and no round's choice reads it. */
    static final int ANY = 48;

    /** Up, right, down and left: the directions of the groups in the fewest-to-most round. */
    static final int[] DIRECTION = {Host.UP, Host.RIGHT, Host.DOWN, Host.LEFT};

    /**
     * Queues the round by the practice path, leaves its help with a key as a new user does, and
     * lets its countdown run out (from its last millisecond) until the round's clock starts.
     */
    static void start(int category, int topic) throws Exception {
        Host.practice(category, topic, 0);
        waitPhase(0);
        Host.press(Host.FIRE);
        waitPhase(2);
        assertTrue(MainCanvas.timerPaused);
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.countdownMs = 1;
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (MainCanvas.subState <= 2) {
            assertTrue("countdown", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertFalse(MainCanvas.timerPaused);
        int elapsed = MainCanvas.modeElapsed;
        Thread.sleep(200);
        assertTrue("the round's clock runs", MainCanvas.modeElapsed > elapsed);
    }

    /** Moves the pointer of a row of choices (left and right keys) to the slot and confirms. */
    static void choose(int slot, int count) throws InterruptedException {
        int at = MainCanvas.selIndex < 0 ? (count - 1) / 2 : MainCanvas.selIndex;
        for (int i = (slot - at + count) % count; i > 0; i--) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
    }

    /** Moves the tile round's cursor along its row of tiles to the tile and confirms. */
    static void pick(int tile, int count) throws InterruptedException {
        for (int i = (tile - MainCanvas.state[25] + count) % count; i > 0; i--) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
    }

    /** Lets the round's clock run out (from its last moment): the round hands on to the results. */
    static void end() throws Exception {
        int round = Host.state();
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.modeElapsed = MainCanvas.modeTime * 1000 - 300;
            }
        });
        waitPhase(1);
        assertEquals(round, Host.state());
        Host.press(ANY);
        assertTrue("results", Host.waitForState(12, 5000));
    }

    /**
     * Back at the main menu for the next round: a round the last test left is ended by its clock,
     * and the results hand on as their last key does; then waits for the menu's rows.
     */
    @Before
    public void atMenu() throws Exception {
        if (Host.state() >= 14 && Host.state() <= 25) {
            Host.betweenFrames(new Runnable() {
                public void run() {
                    MainCanvas.modeElapsed = MainCanvas.modeTime * 1000 + 1;
                }
            });
            Host.waitForState(12, 5000);
        }
        if (Host.state() == 12) {
            Host.betweenFrames(new Runnable() {
                public void run() {
                    MainCanvas.advanceState();
                }
            });
        }
        // the menu's rows are up once its entry and first update have run
        long end = System.currentTimeMillis() + 15000;
        while (Host.state() != 5 || MainCanvas.enteringState || MainCanvas.nextState != 1 && MainCanvas.nextState != 8) {
            assertTrue("main menu", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitPhase(int phase) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (MainCanvas.subState != phase) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("phase " + phase + " not reached, at " + MainCanvas.subState);
            }
            Thread.sleep(10);
        }
    }
}
