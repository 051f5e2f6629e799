package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the overlay screens rest on: the pause key, the confirmation's answer to the screen
 * beneath, the return from a profile edit asked for by the options, the chart's views and ways
 * out, and the best-score browser's lines. No host runs here.
 */
public class OverlayScreensRulesTest {
    static final int UP = 0x4000, DOWN = 0x20000, LEFT = 0x8000, RIGHT = 0x10000, BACK = 0x1000, CONFIRM = 0x2000;

    @BeforeClass
    public static void midlet() {
        // GameData reads the suite's version from the MIDlet when first touched
        Host.withoutHost();
        // the browsers measure their labels with the medium font
        MainCanvas.uiSprites = new Sprite[10];
        MainCanvas.uiSprites[3] = new Sprite(MainCanvas.loadResource(4, true), 0);
        MainCanvas.strings = new String[284];
        for (int i = 0; i < MainCanvas.strings.length; i++) {
            MainCanvas.strings[i] = "S" + i;
        }
        // level names of different widths
        MainCanvas.strings[48] = "AB";
        MainCanvas.strings[51] = "ABCDEFGHIJKL";
    }

    @Before
    public void reset() {
        Host.emptyQueue();
        MainCanvas.soundEnabled = false;
        MainCanvas.runFlags = 1;
        MainCanvas.keysPressed = 0;
        MainCanvas.heldAction = 0;
        MainCanvas.messagePhase = 0;
        MainCanvas.returnFlag = 0;
        MainCanvas.saveData = new byte[488];
        MainCanvas.resetSave(true);
        GameData.menuActive = false;
        GameData.pendingKey = 0;
        GameData.pendingCommand = -1;
    }

    /** Puts the states in the ring from slot 0 on; the first is the current one. */
    static void queue(int... states) {
        for (int state : states) {
            MainCanvas.pushState(state, false);
        }
    }

    static void key(int keys) {
        MainCanvas.keysPressed = keys;
    }

    @Test
    public void pauseNeedsPlayAndTheBackKey() {
        queue(15, 12, 5);
        MainCanvas.stateHead = 0;
        // during the round's intro panel, or with the confirm key, nothing is inserted
        MainCanvas.subState = 0;
        key(BACK);
        MainCanvas.tickCounter();
        MainCanvas.subState = 2;
        key(CONFIRM);
        MainCanvas.tickCounter();
        assertFalse(MainCanvas.stateInserted);
        key(BACK);
        MainCanvas.tickCounter();
        assertTrue(MainCanvas.stateInserted);
        assertEquals(26, MainCanvas.stateStack[31]);
    }

    @Test
    public void confirmationAnswersTheScreenBeneathOnce() {
        // 27 over the pause menu over a round, whose results and the main menu are queued
        queue(27, 26, 15, 12, 5);
        GameData.confirmScreen(0);
        GameData.confirmScreen(1);
        assertFalse(MainCanvas.leavingState);
        key(BACK);
        GameData.confirmScreen(1);
        assertEquals(1, GameData.pendingKey);
        assertTrue(MainCanvas.leavingState && MainCanvas.dropState);

        // no, on the main-menu row: the pause menu stays over the round, the answer is used up
        MainCanvas.leavingState = false;
        MainCanvas.dropState = false;
        MainCanvas.stateHead = 1;
        GameData.pauseMenuScreen(0);
        MainCanvas.menuSel = 3;
        key(0);
        GameData.pauseMenuScreen(1);
        assertEquals(0, GameData.pendingKey);
        assertFalse(MainCanvas.leavingState);
        assertEquals(15, MainCanvas.stateStack[2]);

        // yes: the round and its results are dropped, the main menu follows with its load
        GameData.pendingKey = 2;
        GameData.pauseMenuScreen(1);
        assertEquals(0, GameData.pendingKey);
        assertTrue(MainCanvas.leavingState);
        assertFalse(MainCanvas.dropState);
        assertEquals(1, MainCanvas.stateStack[2]);
        assertEquals(0, MainCanvas.stateStack[3]);
        assertEquals(5, MainCanvas.stateStack[4]);
        assertEquals(5, MainCanvas.stateTail);

        // yes on the exit row ends the program
        MainCanvas.menuSel = 7;
        GameData.pendingKey = 2;
        GameData.pauseMenuScreen(1);
        assertEquals(0, MainCanvas.runFlags & 1);
    }

    @Test
    public void profileEditFromOptionsReturnsToTheProfilePage() {
        MainCanvas.setSaveByte(13, 0);
        // the options asked for the hand (sub-state 2); back leaves it as it was
        queue(30, 5);
        GameData.pendingCommand = 2;
        MainCanvas.labels = new String[3];
        MainCanvas.state = new int[13];
        GameData.nameEntryScreen(0);
        GameData.nameEntryScreen(1);
        key(DOWN);
        GameData.nameEntryScreen(1);
        assertEquals(1, MainCanvas.state[0]);
        key(BACK);
        GameData.nameEntryScreen(1);
        assertEquals(0, MainCanvas.getSaveByte(13));
        assertEquals(2, MainCanvas.returnFlag);
        assertTrue(MainCanvas.leavingState);

        // the main menu, entered on the way back, puts the options over itself at once
        reset();
        MainCanvas.returnFlag = 2;
        MainCanvas.writeSaveString(7, "AB");
        MainCanvas.setSaveByte(13, 0);
        MainCanvas.setSaveShort(14, 1990);
        queue(5);
        GameData.mainMenuScreen(0);
        GameData.mainMenuScreen(1);
        assertTrue(MainCanvas.stateInserted);
        assertEquals(11, MainCanvas.stateStack[31]);
        // and the options open on the profile page, once
        GameData.optionsScreen(0);
        GameData.optionsScreen(1);
        assertEquals(2, MainCanvas.nextState);
        assertEquals(0, MainCanvas.returnFlag);
        GameData.optionsScreen(1);
        assertEquals("1/1/1990", MainCanvas.labels[10]);
        assertEquals(3, MainCanvas.nextState);
    }

    /** Runs one update of the chart with the given keys. */
    static void chart(int keys) {
        key(keys);
        GameData.progressChartScreen(1);
    }

    @Test
    public void chartViewsTurnRoundAndLeaveTheWayTheyCame() {
        // over the main menu, as its locked row would put it
        queue(7, 5);
        MainCanvas.state = new int[8];
        GameData.progressChartScreen(0);
        assertEquals(5, MainCanvas.nextState);
        // the first key only puts the hint away
        chart(RIGHT);
        assertEquals(5, MainCanvas.nextState);
        chart(RIGHT);
        assertEquals(0, MainCanvas.nextState);
        chart(LEFT);
        assertEquals(5, MainCanvas.nextState);
        chart(LEFT);
        assertEquals(4, MainCanvas.nextState);
        // the confirm key has nothing to do here; back drops the chart and rebuilds the menu
        chart(CONFIRM);
        assertFalse(MainCanvas.leavingState);
        chart(BACK);
        assertTrue(MainCanvas.leavingState && MainCanvas.dropState);
        assertEquals(0, MainCanvas.nextState);
        assertEquals(0, MainCanvas.state[7]);

        // last in the queue (as after a whole test): back stays, confirm loads the main menu
        reset();
        queue(7);
        GameData.progressChartScreen(0);
        chart(RIGHT);
        chart(BACK);
        assertFalse(MainCanvas.leavingState);
        chart(CONFIRM);
        assertTrue(MainCanvas.leavingState);
        assertFalse(MainCanvas.dropState);
        assertEquals(5, MainCanvas.nextQueuedState());
        assertEquals(1, MainCanvas.stateStack[1]);
    }

    /** Width of a label as the browser draws it, at palette 4. */
    static int labelWidth(String label) {
        MainCanvas.uiSprites[3].paletteIndex = 4;
        MainCanvas.uiSprites[3].measureText(label);
        return Sprite.textWidth + 14;
    }

    /** One update of the best-score browser with the given keys, after a paint that left palette 1. */
    static void records(int keys) {
        MainCanvas.uiSprites[3].paletteIndex = 1;
        key(keys);
        GameData.recordsScreen(1);
    }

    @Test
    public void recordsBrowserWrapsAndFitsItsArrows() {
        queue(8, 5);
        GameData.recordsScreen(0);
        assertEquals(labelWidth("AB"), GameData.cursorState[4]);
        // left from the first area wraps to the last; the arrows are placed by its drawn width
        records(LEFT);
        assertEquals(3, GameData.cursorState[0]);
        assertEquals(labelWidth("ABCDEFGHIJKL"), GameData.cursorState[4]);
        // the game line: the hint follows the focus, the game wraps, a new area starts at game 0
        records(DOWN);
        assertEquals(1, GameData.cursorState[3]);
        assertEquals("S58", MainCanvas.message);
        records(LEFT);
        assertEquals(2, GameData.cursorState[1]);
        assertEquals(labelWidth("S11"), GameData.cursorState[4]);
        records(UP);
        assertEquals("S59", MainCanvas.message);
        records(RIGHT);
        assertEquals(0, GameData.cursorState[0]);
        assertEquals(0, GameData.cursorState[1]);

        // back: over the main menu it rebuilds the rows; over the pause menu the round's
        // sub-state stays
        MainCanvas.nextState = 4;
        GameData.menuActive = true;
        records(BACK);
        assertTrue(MainCanvas.dropState);
        assertEquals(4, MainCanvas.nextState);
        GameData.menuActive = false;
        records(BACK);
        assertEquals(0, MainCanvas.nextState);
    }
}
