package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the profile entry and the main menu rest on: the save block's reset and the hand-over
 * to the profile entry, the name and date checks, the status message and the menu rows that end
 * the program or start the timed test. No host runs here.
 */
public class MenuScreensRulesTest {
    static final int FIRE = 0x40000, UP = 0x4000, DOWN = 0x20000, LEFT = 0x8000;

    @BeforeClass
    public static void midlet() {
        // GameData reads the suite's version from the MIDlet when first touched
        Host.withoutHost();
    }

    @Before
    public void fresh() {
        MainCanvas.strings = new String[300];
        for (int i = 0; i < 300; i++) {
            MainCanvas.strings[i] = "<" + i + ">";
        }
        MainCanvas.soundEnabled = false;
        MainCanvas.runFlags = 1;
        MainCanvas.messagePhase = 0;
        MainCanvas.keysPressed = 0;
        MainCanvas.heldAction = 0;
        MainCanvas.returnFlag = 0;
        GameData.pendingCommand = -1;
        GameData.pendingKey = 0;
        emptyQueue();
    }

    static void emptyQueue() {
        MainCanvas.stateStack = new int[32];
        for (int i = 0; i < 32; i++) {
            MainCanvas.stateStack[i] = -1;
        }
        MainCanvas.stateStack[0] = 5;
        MainCanvas.stateHead = 0;
        MainCanvas.stateTail = 1;
        MainCanvas.stateCount = 1;
        MainCanvas.leavingState = false;
    }

    /** Runs the main menu's entry and its first update; returns the sub-state it then asks for. */
    static int menuEntry() {
        emptyQueue();
        GameData.mainMenuScreen(0);
        assertEquals(9, MainCanvas.nextState);
        GameData.mainMenuScreen(1);
        // profile entry, then the menu again, both without a load
        assertEquals(30, MainCanvas.stateStack[1]);
        assertEquals(5, MainCanvas.stateStack[2]);
        assertTrue(MainCanvas.leavingState);
        assertEquals(-2, GameData.pendingCommand);
        int sub = MainCanvas.nextState;
        // the profile entry keeps it
        GameData.nameEntryScreen(0);
        assertEquals(sub, MainCanvas.nextState);
        return sub;
    }

    @Test
    public void resetSaveSendsTheMenuToTheFirstMissingField() {
        for (int i = 0; i < 488; i++) {
            MainCanvas.saveData[i] = 0x55;
        }
        MainCanvas.writeSaveString(7, "ZOE");
        MainCanvas.resetSave(false);
        assertEquals("ZOE", MainCanvas.readSaveString(7));
        assertEquals(0x55, MainCanvas.getSaveByte(13));
        assertEquals(0, MainCanvas.getSaveByte(21));
        assertEquals(0, MainCanvas.getSaveByte(487));
        assertEquals(585, MainCanvas.getSaveShort(441));

        // the launch's full reset clears the profile, so the menu starts the entry at the name
        MainCanvas.resetSave(true);
        assertEquals("", MainCanvas.readSaveString(7));
        assertEquals(2, MainCanvas.getSaveByte(13));
        assertEquals(1900, MainCanvas.getSaveShort(14));
        assertEquals(1, MainCanvas.getSaveByte(16));
        assertEquals(1, MainCanvas.getSaveByte(17));
        assertEquals(0, menuEntry());
        MainCanvas.writeSaveString(7, "AB");
        assertEquals(2, menuEntry());
        MainCanvas.setSaveByte(13, 0);
        assertEquals(4, menuEntry());

        // a full profile: the menu itself, on the main-menu level
        MainCanvas.setSaveShort(14, 1999);
        MainCanvas.category = -1;
        emptyQueue();
        GameData.mainMenuScreen(0);
        assertEquals(0, MainCanvas.nextState);
        assertEquals(5, MainCanvas.category);

        // an edit asked for by the options starts at its own field; none starts at the name
        GameData.pendingCommand = 4;
        GameData.nameEntryScreen(0);
        assertEquals(4, MainCanvas.nextState);
        GameData.nameEntryScreen(3);
        assertEquals(-1, GameData.pendingCommand);
        GameData.nameEntryScreen(0);
        assertEquals(0, MainCanvas.nextState);
    }

    static void nameKey(int keys) {
        MainCanvas.keysPressed = keys;
        GameData.nameEntryScreen(1);
        MainCanvas.keysPressed = 0;
    }

    @Test
    public void nameTakesSixLettersAndTheSoftKeyConfirmsIt() {
        MainCanvas.resetSave(true);
        GameData.pendingCommand = -2;
        MainCanvas.nextState = 0;
        GameData.nameEntryScreen(0);
        nameKey(0);
        assertEquals(1, MainCanvas.nextState);
        // DEL, the action row's left cell, does nothing to an empty name
        for (int i = 0; i < 4; i++) {
            nameKey(DOWN);
        }
        nameKey(LEFT);
        nameKey(FIRE);
        assertEquals("", GameData.nameBuffer.toString());
        assertEquals(0, MainCanvas.state[2]);

        for (int i = 0; i < 4; i++) {
            nameKey(UP);
        }
        for (int i = 0; i < 7; i++) {
            nameKey(FIRE);
        }
        assertEquals("AAAAAA", GameData.nameBuffer.toString());
        // the confirm soft key saves a name and goes on to the two-way choice
        nameKey(0x2000);
        assertEquals("AAAAAA", MainCanvas.readSaveString(7));
        assertEquals(2, MainCanvas.nextState);
    }

    static int[] date(int month, int day, int year, int level) {
        int[] s = new int[13];
        s[3] = month / 10;
        s[4] = month % 10;
        s[5] = day / 10;
        s[6] = day % 10;
        s[7] = year / 1000;
        s[8] = year / 100 % 10;
        s[9] = year / 10 % 10;
        s[10] = year % 10;
        MainCanvas.state = s;
        MainCanvas.normalizeDate(level);
        return new int[] {s[3] * 10 + s[4], s[5] * 10 + s[6], s[7] * 1000 + s[8] * 100 + s[9] * 10 + s[10]};
    }

    static void assertDate(int month, int day, int year, int[] got) {
        assertEquals(month + "/" + day + "/" + year, got[0] + "/" + got[1] + "/" + got[2]);
    }

    @Test
    public void dateKeepsEachFieldInRange() {
        // a day past its month's length, or 0
        assertDate(4, 30, 1999, date(4, 31, 1999, 3));
        assertDate(1, 31, 1999, date(1, 31, 1999, 2));
        assertDate(6, 1, 1999, date(6, 0, 1999, 3));
        // February by the leap rule
        assertDate(2, 29, 2000, date(2, 30, 2000, 3));
        assertDate(2, 28, 1900, date(2, 29, 1900, 3));
        assertDate(2, 29, 1996, date(2, 29, 1996, 3));
        assertDate(2, 28, 1999, date(2, 29, 1999, 2));
        // the month stays in 1..12, and its day is checked again
        assertDate(12, 31, 1999, date(13, 31, 1999, 0));
        assertDate(1, 15, 1999, date(0, 15, 1999, 1));
        assertDate(2, 28, 1999, date(2, 31, 1999, 1));
        // the year stays in 1901..2020, and February's day is checked again
        assertDate(5, 5, 2020, date(5, 5, 2920, 4));
        assertDate(5, 5, 1901, date(5, 5, 1009, 4));
        assertDate(2, 28, 1999, date(2, 29, 1999, 7));
    }

    /** A random source that answers the given values, in turn. */
    static Random answers(final int... values) {
        return new Random() {
            int next;

            public int nextInt() {
                return values[next++];
            }
        };
    }

    static String status(int... random) {
        MainCanvas.rng = answers(random);
        return MainCanvas.getStatusMessage();
    }

    @Test
    public void statusMessageGreetsTheSavedName() {
        MainCanvas.resetSave(true);
        MainCanvas.writeSaveString(7, "AB");
        MainCanvas.setSaveByte(16, 4);
        MainCanvas.setSaveByte(17, 30);
        MainCanvas.month = 3; // April, counted from 0
        MainCanvas.day = 30;
        assertEquals("<222>AB<224>", status(3));
        MainCanvas.day = 25;
        assertEquals("<222>AB<223>5<225>", status(3));
        // one day before: one of the four plain messages
        MainCanvas.day = 29;
        assertEquals("<218>", status(3, 1));

        MainCanvas.ampm = 0;
        MainCanvas.hour = 8;
        assertEquals("<230>AB", status(5));
        MainCanvas.ampm = 1;
        MainCanvas.hour = 11;
        assertEquals("<232>", status(5));

        // hours since the saved visit, only when one is saved and more than an hour ago
        MainCanvas.setSaveInt(448, (int) (System.currentTimeMillis() / 1000L) - 3 * 3600 - 60);
        assertEquals("<226>3<227><229>", status(4));
        MainCanvas.setSaveInt(448, 0);
        assertEquals("<220>", status(4, 3));
    }

    static void chooseRow(int row) {
        emptyQueue();
        MainCanvas.nextState = 1;
        MainCanvas.setupMenu(0, 9, row, 2047);
        MainCanvas.keysPressed = FIRE;
        GameData.mainMenuScreen(1);
        MainCanvas.keysPressed = 0;
    }

    @Test
    public void playNeedsPlaysLeftAndExitEndsTheProgram() {
        MainCanvas.labels = new String[13];
        MainCanvas.state = new int[3];
        MainCanvas.gameType = -1;

        // no plays left: play ends the program and starts nothing
        MainCanvas.jukeboxStatus = 0;
        chooseRow(1);
        assertEquals(0, MainCanvas.runFlags & 1);
        assertEquals(-1, MainCanvas.nextQueuedState());
        assertEquals(-1, MainCanvas.gameType);

        // with plays: the 90 s test, its first screen queued without a load
        MainCanvas.runFlags = 1;
        MainCanvas.jukeboxStatus = 2;
        chooseRow(1);
        assertEquals(1, MainCanvas.runFlags & 1);
        assertEquals(0, MainCanvas.gameType);
        assertEquals(-1, MainCanvas.category);
        assertEquals(1, MainCanvas.mode);
        assertEquals(90, MainCanvas.modeTime);
        assertEquals(6, MainCanvas.stateStack[1]);
        assertTrue(MainCanvas.leavingState);

        // the top row ends the program at once
        chooseRow(0);
        assertEquals(0, MainCanvas.runFlags & 1);
        assertFalse(MainCanvas.stateInserted);
    }
}
