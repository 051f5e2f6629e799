package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A new user's way from the MIDlet's start through the profile entry (state 30) into the main menu
 * (state 5) and out through its confirmed exit, by keys through the host's input path. The two
 * tests share the one program start, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    /** The states the program passed through, each change once. */
    static final List<Integer> seen = new ArrayList<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        jukebox.Paid.set(2);
        Thread recorder = new Thread() {
            public void run() {
                int last = -2;
                // up to the title
                while (last != 4) {
                    int now = Host.state();
                    if (now != last) {
                        synchronized (seen) {
                            seen.add(now);
                        }
                        last = now;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        recorder.setDaemon(true);
        recorder.start();
        Host.start();
    }

    /** Waits up to 3 s for the screen's sub-state (MainCanvas.subState, GameData's subState). */
    static void waitSub(int sub) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (MainCanvas.subState != sub && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("sub-state", sub, MainCanvas.subState);
        Thread.sleep(200);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Host.press(key);
        }
    }

    /** Keys through the host: the digit keys 0..9 are key codes 48..57. */
    static void digits(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            Host.press(text.charAt(i));
        }
    }

    static void assertSeenInOrder(int... states) throws InterruptedException {
        // the recorder may see the last state a moment after the test did
        for (int i = 0; i < 50; i++) {
            synchronized (seen) {
                if (seen.contains(states[states.length - 1])) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        synchronized (seen) {
            int from = 0;
            for (int state : states) {
                int at = seen.subList(from, seen.size()).indexOf(state);
                assertTrue("state " + state + " in " + seen, at >= 0);
                from += at + 1;
            }
        }
    }

    /**
     * Job 2: the fresh save block sends the new user from the title to the profile entry: a name
     * from the letter grid (no confirm while empty, one letter deleted), the two-way choice, then
     * the date, where a day past its month's length is pulled back; confirming it saves all three
     * and the main menu follows.
     */
    @Test
    public void job2ProfileEntry() throws Exception {
        assertTrue("title", Host.waitForState(4, 30000));
        // intro, banner, title; the common load ran, so the title's prompt string is there
        assertSeenInOrder(3, 50, 4);
        assertEquals("PRESS ANY KEY", MainCanvas.strings[152]);
        // the title's key queues only the main menu, which hands over to the profile entry
        Host.press(Host.FIRE);
        assertTrue("profile entry", Host.waitForState(30, 15000));
        waitSub(1);
        assertEquals("YOUR NAME", MainCanvas.labels[0]);

        // an empty name confirms neither by the soft key nor by the END cell
        Host.press(Host.SOFT1);
        press(Host.DOWN, 4);
        assertEquals(4, MainCanvas.state[0]);
        assertEquals(1, MainCanvas.state[1]);
        Host.press(Host.FIRE);
        Thread.sleep(300);
        assertEquals(1, MainCanvas.subState);
        assertEquals("", MainCanvas.readSaveString(7));

        // up from the action row keeps the column: row 0, column 1 is B; left of it A
        press(Host.UP, 4);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("ABK", GameData.nameBuffer.toString());
        // DEL is the action row's left cell, END its right one
        press(Host.DOWN, 3);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals("AB", GameData.nameBuffer.toString());
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);

        waitSub(3);
        assertEquals("AB", MainCanvas.readSaveString(7));
        assertEquals(0, MainCanvas.state[0]);
        Host.press(Host.DOWN);
        assertEquals(1, MainCanvas.state[0]);
        Host.press(Host.FIRE);

        waitSub(5);
        assertEquals(1, MainCanvas.getSaveByte(13));
        // month 04, then day 31: April has 30 days
        digits("0431");
        assertEquals(3, MainCanvas.state[5]);
        assertEquals(0, MainCanvas.state[6]);
        digits("1999");
        Host.press(Host.FIRE);
        assertTrue("main menu", Host.waitForState(5, 5000));
        assertEquals(4, MainCanvas.getSaveByte(16));
        assertEquals(30, MainCanvas.getSaveByte(17));
        assertEquals(1999, MainCanvas.getSaveShort(14));
    }

    /** Waits for the main menu, then for its rows to be read again. */
    static void backToMenu() throws InterruptedException {
        assertTrue("main menu", Host.waitForState(5, 3000));
        waitSub(1);
    }

    /** Moves down to a main-menu row, checks the state it opens, then goes back. */
    static void row(int row, int opens) throws InterruptedException {
        press(Host.DOWN, row - MainCanvas.menuSel);
        assertEquals(row, MainCanvas.menuSel);
        Host.press(Host.FIRE);
        assertTrue("row " + row, Host.waitForState(opens, 3000));
        Thread.sleep(300);
        // the right soft key goes back; the menu is built anew with the top row chosen
        Host.press(Host.SOFT2);
        backToMenu();
        assertEquals(0, MainCanvas.menuSel);
    }

    /**
     * Job 3: the main menu shows the plays left and, once, a status message; options, about and
     * how to play open their screens and come back; the locked rows do nothing; exit asks first:
     * no keeps the program, yes ends it and the MIDlet.
     */
    @Test
    public void job3MainMenu() throws Exception {
        assertTrue("main menu", Host.waitForState(5, 3000));
        waitSub(8);
        assertEquals("PLAYS LEFT: 2", MainCanvas.labels[0]);
        assertTrue(MainCanvas.labels[3].length() > 0);
        assertEquals(MainCanvas.labels[3], MainCanvas.message);
        // any key puts the message away
        Host.press(Host.LEFT);
        waitSub(1);

        // the locked rows 2..4 (a lock icon each) lead nowhere
        press(Host.DOWN, 2);
        for (int row = 2; row <= 4; row++) {
            assertEquals(row, MainCanvas.menuSel);
            Host.press(Host.FIRE);
            Thread.sleep(300);
            assertEquals(5, Host.state());
            assertEquals(1, MainCanvas.subState);
            assertEquals(-1, MainCanvas.nextQueuedState());
            Host.press(Host.DOWN);
        }

        row(5, 11); // options
        row(6, 10); // about
        row(7, 9); // how to play

        // exit, then no: the program goes on, the same row chosen
        press(Host.DOWN, 8);
        // the window of the last three rows follows the selection down
        assertEquals(6, MainCanvas.state[0]);
        Host.press(Host.FIRE);
        assertTrue("confirmation", Host.waitForState(27, 3000));
        Thread.sleep(200);
        assertEquals("ARE YOU SURE?", MainCanvas.strings[GameData.messageIndex]);
        Host.press(Host.SOFT2);
        assertTrue(Host.waitForState(5, 3000));
        Thread.sleep(300);
        assertEquals(0, GameData.pendingKey);
        assertEquals(1, MainCanvas.runFlags & 1);
        assertEquals(8, MainCanvas.menuSel);

        // exit, then yes: the frame loop ends and the MIDlet is destroyed
        Host.press(Host.FIRE);
        assertTrue("confirmation", Host.waitForState(27, 3000));
        Thread.sleep(200);
        Host.press(Host.SOFT1);
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, MainCanvas.runFlags & 1);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
