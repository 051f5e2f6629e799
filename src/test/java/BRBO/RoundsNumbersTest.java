package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rounds 18 (missing number or operator), 19 (time between two clocks), 20 (route memory) and 21
 * (vanished piece), each queued by the practice path from the main menu as a new user takes it,
 * played with keys through the host, once right and once wrong, until its clock runs out and the
 * results come up.
 */
public class RoundsNumbersTest {
    @BeforeClass
    public static void program() throws Exception {
        Host.toMenu();
    }

    @Test
    public void missingNumberOrOperator() throws Exception {
        start(1, 1, 0);
        waitPhase(5);
        int[] s = MainCanvas.state;
        // the shown equation holds, and the choice in the answer slot fills its gap
        assertTrue(RoundsNumbersRulesTest.holds(s[10], s[11], s[12], s[13]));
        assertEquals(s[14] == 1 ? s[11] : s[10 + s[14]], s[14] == 1 ? s[28] : s[24 + s[28]]);
        Host.Score before = new Host.Score();
        choose(s[28], pointer(4), 4, Host.RIGHT);
        waitPhase(6);
        before.right();

        Host.press(Host.FIRE);
        waitPhase(5);
        before = new Host.Score();
        choose((s[28] + 1) % 4, pointer(4), 4, Host.RIGHT);
        waitPhase(7);
        before.wrong();
        end();
    }

    @Test
    public void timeBetweenTwoClocks() throws Exception {
        start(1, 2, 1);
        waitPhase(9);
        int[] s = MainCanvas.state;
        // the second clock has stepped to the end time, and the answer slot holds the time between
        assertEquals(s[19], s[2]);
        assertEquals(s[20], s[3]);
        assertEquals(RoundsNumbersRulesTest.between(s[0], s[1], s[19], s[20]), s[15 + s[18]]);
        Host.Score before = new Host.Score();
        choose(s[18], pointer(3), 3, Host.DOWN);
        waitPhase(7);
        before.right();

        Host.press(Host.FIRE);
        waitPhase(9);
        before = new Host.Score();
        choose((s[18] + 2) % 3, pointer(3), 3, Host.DOWN);
        waitPhase(8);
        before.wrong();
        end();
    }

    @Test
    public void routeMemory() throws Exception {
        start(2, 0, 1);
        waitPhase(6);
        int[] s = MainCanvas.state;
        assertEquals(0, s[3]);
        Host.Score before = new Host.Score();
        for (int i = 0; i < s[1]; i++) {
            Host.press(DIRECTION[s[10 + i]]);
        }
        waitPhase(8);
        before.right();

        Host.press(Host.FIRE);
        waitPhase(6);
        before = new Host.Score();
        int wrong = s[10] % 4 + 1;
        Host.press(DIRECTION[wrong]);
        waitPhase(9);
        before.wrong();
        // the wrong step is kept to be drawn
        assertEquals(wrong, s[10]);
        end();
    }

    @Test
    public void vanishedPiece() throws Exception {
        start(2, 1, 2);
        waitPhase(11);
        int[] s = MainCanvas.state;
        int pieces = s[29], kinds = s[43], ofAnswer = s[84 + s[45]];
        showingEnds();
        waitPhase(6);
        // one piece of the answer's kind has gone (its kind too if it was the last), and the
        // answer's spot shows that kind
        assertEquals(pieces - 1, s[29]);
        if (ofAnswer > 1) {
            assertEquals(ofAnswer - 1, s[84 + s[45]]);
        } else {
            assertEquals(kinds - 1, s[43]);
        }
        assertEquals(s[53], s[122 + s[54]]);
        Host.Score before = new Host.Score();
        choose(s[54], s[52], s[39], Host.RIGHT);
        waitPhase(7);
        before.right();

        Host.press(Host.FIRE);
        waitPhase(11);
        showingEnds();
        waitPhase(6);
        before = new Host.Score();
        choose((s[54] + 1) % s[39], s[52], s[39], Host.RIGHT);
        waitPhase(8);
        before.wrong();
        end();
    }

    /** Ends the showing of the vanishing-piece round's row (its time in slot 1) from its last frame. */
    static void showingEnds() throws InterruptedException {
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.state[1] = Math.max(MainCanvas.state[1], MainCanvas.state[40] - 100);
            }
        });
    }

    /** Left, right, up and down: the route round's direction codes 1..4. */
    static final int[] DIRECTION = {0, Host.LEFT, Host.RIGHT, Host.UP, Host.DOWN};

    /**
     * Queues the round by the practice path, leaves its help with a key as a new user does, and
     * lets its countdown run (from its last second) until the round's clock starts.
     */
    static void start(int category, int topic, int difficulty) throws Exception {
        Host.practice(category, topic, difficulty);
        waitPhase(0);
        Host.press(Host.FIRE);
        waitPhase(2);
        assertTrue(MainCanvas.timerPaused);
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.countdownMs = 1000;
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

    /** Where the shared pointer of a row of choices stands (it starts in the middle). */
    static int pointer(int count) {
        return MainCanvas.selIndex < 0 ? (count - 1) / 2 : MainCanvas.selIndex;
    }

    /** Moves a row's pointer from where it stands with the key that steps it on, and confirms. */
    static void choose(int slot, int at, int count, int next) throws InterruptedException {
        for (int i = (slot - at + count) % count; i > 0; i--) {
            Host.press(next);
        }
        Host.press(Host.FIRE);
    }

    /** Lets the round's clock run out (from its last second): the round hands on to the results. */
    static void end() throws Exception {
        int round = Host.state();
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.modeElapsed = MainCanvas.modeTime * 1000 - 300;
            }
        });
        waitPhase(1);
        assertEquals(round, Host.state());
        Host.press(Host.FIRE);
        assertTrue(Host.waitForState(12, 5000));
        // the results take the round's one right and one wrong answer
        assertEquals(1, MainCanvas.correctCount);
        assertEquals(1, MainCanvas.wrongCount);
    }

    /** Back to the main menu for the next round, as the results' last key hands on. */
    @After
    public void toMenu() throws Exception {
        if (Host.state() >= 14 && Host.state() <= 25) {
            Host.betweenFrames(new Runnable() {
                public void run() {
                    MainCanvas.modeElapsed = MainCanvas.modeTime * 1000 + 1;
                }
            });
        }
        Host.waitForState(12, 5000);
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.advanceState();
            }
        });
        assertTrue(Host.waitForState(5, 10000));
        Thread.sleep(300);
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
