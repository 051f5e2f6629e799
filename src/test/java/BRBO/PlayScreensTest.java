package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The play jobs as a new user takes them with keys, in one program run with plays left: the
 * practice path (behind the lock, from its sub-state 2) to a round, the round's results to the
 * main menu, then main-menu row 1, the timed test, which the 90-second play limit ends with the
 * program. The methods run in name order, as the program moves on from one to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayScreensTest {
    @BeforeClass
    public static void program() throws Exception {
        jukebox.Paid.set(3);
        Host.toMenu();
        // the first menu shows the day's greeting; a key clears it
        Host.press(Host.FIRE);
        waitSub(1);
    }

    /**
     * Job 5: category, random topic, back, category, topic, difficulty, and the round starts with
     * what was picked. No menu row reaches sub-state 2; the save keeps its first unlocks (the first
     * topic of each category).
     */
    @Test
    public void practicePathToRound() throws Exception {
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.nextState = 2;
            }
        });
        waitSub(3);
        // random (the wide row under the two columns) picks a category and one of its open topics
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        waitSub(7);
        assertTrue(MainCanvas.category >= 0 && MainCanvas.category < 4);
        assertEquals(0, MainCanvas.topic);
        assertEquals(MainCanvas.strings[60], MainCanvas.labels[1]);
        // back from the difficulties after a random pick leads to the categories
        Host.press(Host.SOFT2);
        waitSub(3);
        Host.press(Host.FIRE);
        waitSub(5);
        assertEquals(0, MainCanvas.category);
        // the locked topics below cannot be chosen
        Host.press(Host.DOWN);
        assertEquals(0, MainCanvas.menuSel);
        Host.press(Host.FIRE);
        waitSub(7);
        // back from the difficulties after a chosen topic leads to the topics
        Host.press(Host.SOFT2);
        waitSub(5);
        Host.press(Host.FIRE);
        waitSub(7);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue("round 14 (category 0, topic 0)", Host.waitForState(14, 20000));
        assertEquals(-1, MainCanvas.gameType);
        assertEquals(1, MainCanvas.difficulty);
        assertEquals(1, MainCanvas.mode);
        // after the round come its results, then the menu
        assertEquals(12, MainCanvas.nextQueuedState());
    }

    /**
     * Job 7: the round (right, right, wrong) runs out on its own clock; the results count the
     * score up, show the medal and the rank's message, keep the best score in the save block, show
     * the topic the fifth play of the category opens, then a tip, and hand on to the menu. (A
     * round starts its clock at the play clock, so in play it runs out only with the 90 s that end
     * the program; the test moves the round's clock alone.)
     */
    @Test
    public void resultsAfterRound() throws Exception {
        // four earlier plays of this category: this one is the fifth
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.setSaveByte(444, 4);
            }
        });
        waitSub(0);
        Host.press(Host.FIRE);
        waitSub(2);
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.countdownMs = 1000;
            }
        });
        answer(true);
        answer(true);
        answer(false);
        final int roundScore = MainCanvas.roundScore;
        final int rank = MainCanvas.rank;
        assertTrue(roundScore > 0);
        assertEquals(0, MainCanvas.getSaveInt(251));
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.modeElapsed = MainCanvas.modeTime * 1000 - 300;
            }
        });
        waitSub(1);
        // TIME UP; a key goes on
        Host.press(Host.FIRE);
        assertTrue(Host.waitForState(12, 10000));
        waitSub(0);
        // 2 right of 3; the best score and its rank for category 0, topic 0, difficulty 1
        assertEquals(66, MainCanvas.state[1]);
        assertEquals(roundScore, MainCanvas.getSaveInt(251));
        assertEquals(rank, MainCanvas.getSaveByte(453));
        int[] before = medalArea();
        waitSub(1);
        // the count rises through 1, 3, 6, 10, ... to the score
        int shown = 0, steps = 0;
        while (MainCanvas.subState == 1) {
            int now = MainCanvas.state[2];
            if (now != shown) {
                int n = (int) Math.sqrt(8 * now + 1);
                assertTrue(now + " follows " + shown, now > shown && (n * n == 8 * now + 1 || now == roundScore));
                shown = now;
                steps++;
            }
            Thread.sleep(2);
        }
        assertTrue("counted up in steps", steps > 2);
        assertEquals(roundScore, MainCanvas.state[2]);
        waitSub(3);
        assertFalse("the medal is drawn", Arrays.equals(before, medalArea()));
        waitSub(4);
        int k = MainCanvas.message == null ? -1 : Arrays.asList(MainCanvas.strings).indexOf(MainCanvas.message);
        assertTrue("the rank's message", k >= 108 + 3 * rank && k < 111 + 3 * rank);
        Host.press(Host.FIRE);
        // the fifth play opens topic 1 of category 0, which the unlock page lists
        waitSub(6);
        assertEquals(5, MainCanvas.getSaveByte(444));
        assertEquals(585 | 2, MainCanvas.getSaveShort(441));
        assertFalse("a topic is listed", uniform(screen(), 110, 121));
        Host.press(Host.FIRE);
        waitSub(5);
        assertEquals(MainCanvas.strings[MainCanvas.textIndex + 1], MainCanvas.message);
        Host.press(Host.FIRE);
        assertTrue(Host.waitForState(5, 15000));
        assertEquals(-1, MainCanvas.gameType);
        assertEquals(-1, MainCanvas.difficulty);
        waitSub(1);
    }

    /**
     * Job 4: row 1 with plays left starts the timed test: its round through testRunScreen, which
     * comes again after it. The play clock (which the round's clock follows) reaching 90 s ends the
     * program; the host (and this JVM) go on.
     */
    @Test
    public void timedTestEndsAt90s() throws Exception {
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(Host.waitForState(14, 20000));
        assertEquals(0, MainCanvas.gameType);
        assertEquals(0, MainCanvas.category);
        assertEquals(0, MainCanvas.topic);
        assertEquals(6, MainCanvas.nextQueuedState());
        waitSub(0);
        Host.press(Host.FIRE);
        waitSub(2);
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.countdownMs = 1000;
            }
        });
        // the first question: the clocks run
        waitSub(4);
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.playTime = MainCanvas.modeElapsed = 89000;
            }
        });
        Thread.sleep(500);
        assertEquals("still running under 90 s", 1, MainCanvas.runFlags & 1);
        long end = System.currentTimeMillis() + 5000;
        while (ScreenManager.canvas != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, MainCanvas.runFlags & 1);
        assertTrue("ends at 90 s of play", MainCanvas.playTime >= 90000 && MainCanvas.playTime < 90300);
        assertNull("the frame loop ended", ScreenManager.canvas);
        Thread.sleep(300);
        assertNotSame("the MIDlet is destroyed", midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Answers the scales round right or wrong with keys, as a player does. */
    static void answer(boolean right) throws Exception {
        waitSub(4);
        int[] s = MainCanvas.state;
        int slot = right ? s[5] : (s[5] + 1) % s[6];
        while (s[17] != slot) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
        waitSub(right ? 5 : 6);
        Host.press(Host.FIRE);
    }

    static void waitSub(int sub) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (MainCanvas.subState != sub) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("sub-state " + sub + " not reached, at " + MainCanvas.subState);
            }
            Thread.sleep(5);
        }
    }

    /** The program's frame, read from the canvas's offscreen buffer between frames. */
    static int[] screen() throws Exception {
        final int[] rgb = new int[176 * 220];
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        final Image image = (Image) f.get(ScreenManager.canvas);
        Host.betweenFrames(new Runnable() {
            public void run() {
                image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
            }
        });
        return rgb;
    }

    /** The results' medal place (around 132, 121). */
    static int[] medalArea() throws Exception {
        int[] s = screen();
        int[] area = new int[44 * 44];
        for (int y = 0; y < 44; y++) {
            System.arraycopy(s, (99 + y) * 176 + 110, area, y * 44, 44);
        }
        return area;
    }

    static boolean uniform(int[] s, int top, int bottom) {
        for (int i = top * 176; i < bottom * 176; i++) {
            if (s[i] != s[top * 176]) {
                return false;
            }
        }
        return true;
    }
}
