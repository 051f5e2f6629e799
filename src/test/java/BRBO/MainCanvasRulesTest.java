/*
 * Checks the state queue, menu movement and round scoring by calling MainCanvas's static methods
 * directly, with no host running. Before each test the 32-slot queue is reset empty with head and
 * tail at 0, so the slot indexes asserted below count from there.
 */
package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the state machine, the menus and the rounds' scoring rest on. */
public class MainCanvasRulesTest {
    @Before
    public void emptyQueue() {
        Host.emptyQueue();
    }

    @Test
    public void stateQueue() {
        assertFalse(MainCanvas.advanceState());
        assertTrue(MainCanvas.pushState(5, true));
        // Pushing state 5 with the flag set queues states 1 and 0 ahead of it, in slots 0 to 2.
        assertEquals(1, MainCanvas.stateStack[0]);
        assertEquals(0, MainCanvas.stateStack[1]);
        assertEquals(5, MainCanvas.stateStack[2]);
        assertEquals(5, MainCanvas.nextQueuedState());
        assertTrue(MainCanvas.advanceState());

        assertTrue(MainCanvas.insertState(9));
        // The insert wraps backwards to the ring's last slot, 31.
        assertEquals(9, MainCanvas.stateStack[31]);
        assertTrue(MainCanvas.stateInserted);

        MainCanvas.dropCurrentState();
        assertTrue(MainCanvas.leavingState && MainCanvas.dropState);

        MainCanvas.clearQueuedStates();
        // Clearing leaves the tail at 1 and nothing queued after the current state.
        assertEquals(1, MainCanvas.stateTail);
        assertEquals(-1, MainCanvas.nextQueuedState());
    }

    @Test
    public void fullRingRefusesMore() {
        int pushed = 0;
        while (MainCanvas.pushState(7, false)) {
            pushed++;
        }
        // From empty, the 32-slot ring takes 31 pushes; once it is full, an insert is refused too.
        assertEquals(31, pushed);
        assertFalse(MainCanvas.insertState(9));
    }

    @BeforeClass
    public static void midlet() {
        // GameData reads the suite's version from the MIDlet when first touched; no host runs here
        Host.withoutHost();
    }

    private static int move(int keys) {
        // Clearing the held action means each updateMenu call moves by this frame's key alone.
        MainCanvas.keysPressed = keys;
        MainCanvas.heldAction = 0;
        MainCanvas.updateMenu();
        return MainCanvas.menuSel;
    }

    @Test
    public void menuNavigation() {
        // no flags: only rows in the mask are chosen, and the ends hold
        MainCanvas.setupMenu(0, 5, 1, 0x16);
        // Mask 0x16 allows rows 1, 2 and 4, so down from row 1 reaches 2, then skips 3 to reach 4.
        assertEquals(2, move(0x20000));
        assertEquals(4, move(0x20000));
        assertEquals(4, move(0x20000));
        assertEquals(2, move(0x4000));
        MainCanvas.keysPressed = 0x40000;
        // The fire key makes updateMenu report a choice.
        assertTrue(MainCanvas.updateMenu());
        // wrap flag
        MainCanvas.setupMenu(1, 3, 2, 0);
        // Flag 1 wraps: down from the last of three rows goes to row 0, and up from 0 goes back to
        // 2.
        assertEquals(0, move(0x20000));
        assertEquals(2, move(0x4000));
        // two columns: right moves within the row, down skips a row
        MainCanvas.setupMenu(2, 6, 0, 0);
        // Flag 2 lays six rows in two columns, so right adds 1 and down adds 2.
        assertEquals(1, move(0x10000));
        assertEquals(3, move(0x20000));
    }

    @Test
    public void roundScoring() {
        MainCanvas.soundEnabled = false;
        MainCanvas.vibrationEnabled = false;
        MainCanvas.modeTime = 0;
        int[] table = new int[40];
        table[1] = 8;
        table[2] = 12;
        int row = 3 + 8;
        table[row + 3] = 30;   // rates by third
        table[row + 4] = 40;
        table[row + 5] = 50;
        table[row + 6] = 100;  // score per hit, low to high level
        table[row + 7] = 200;
        table[row + 8] = 0;    // answer-time bounds
        table[row + 9] = 1000;
        table[row + 10] = 2000;
        table[row + 11] = 4000;
        MainCanvas.roundTable = table;
        // Makes 14 the current state, since Host.state reads slot 0 when the head is 0; 14 is the
        // round state of category 0, topic 0.
        MainCanvas.stateStack[0] = 14;
        MainCanvas.gameType = -1;
        MainCanvas.difficulty = 1;

        MainCanvas.startRound();
        assertEquals(33, MainCanvas.playerLevel);
        assertEquals(65, MainCanvas.maxLevel);
        assertEquals(5, MainCanvas.rank);

        // 1000 equals the second answer-time bound set above.
        MainCanvas.answerTime = 1000;
        MainCanvas.scoreAnswer(true);
        assertEquals(36, MainCanvas.playerLevel);
        assertEquals(133, MainCanvas.roundScore);
        assertEquals(1, MainCanvas.streak);

        MainCanvas.scoreAnswer(false);
        assertEquals(33, MainCanvas.playerLevel);   // held at the band's floor
        assertEquals(0, MainCanvas.roundScore);     // never below 0
        assertEquals(0, MainCanvas.streak);
        assertEquals(1, MainCanvas.correctCount);
        assertEquals(1, MainCanvas.wrongCount);

        // Rank 0 starts at a score of 1000; one point less gives rank 1.
        assertEquals(0, MainCanvas.rankFromScore(1000));
        assertEquals(1, MainCanvas.rankFromScore(999));
        assertEquals(5, MainCanvas.rankFromScore(199));
    }
}
