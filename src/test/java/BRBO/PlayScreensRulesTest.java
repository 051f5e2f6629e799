package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play jobs rest on: the play check on main-menu row 1, the play clock, and the
 * results' best score, count, pages, play counters and rank message.
 */
public class PlayScreensRulesTest {
    static final int FIRE = 0x40000;

    @BeforeClass
    public static void midlet() {
        // GameData reads the suite's version from the MIDlet when first touched; no host runs here
        Host.withoutHost();
        // the results measure their score title with the big font
        MainCanvas.uiSprites = new Sprite[10];
        MainCanvas.uiSprites[2] = new Sprite(MainCanvas.loadResource(2, true), 0);
        MainCanvas.strings = new String[284];
        for (int i = 0; i < MainCanvas.strings.length; i++) {
            MainCanvas.strings[i] = "S" + i;
        }
    }

    @Before
    public void reset() {
        MainCanvas.stateStack = new int[32];
        for (int i = 0; i < 32; i++) {
            MainCanvas.stateStack[i] = -1;
        }
        MainCanvas.stateStack[0] = 5;
        MainCanvas.stateHead = 0;
        MainCanvas.stateTail = 1;
        MainCanvas.stateCount = 1;
        MainCanvas.leavingState = false;
        MainCanvas.soundEnabled = false;
        MainCanvas.runFlags = 1;
        MainCanvas.keysPressed = 0;
        MainCanvas.heldAction = 0;
        MainCanvas.messagePhase = 0;
        MainCanvas.saveData = new byte[488];
        MainCanvas.resetSave(true);
        MainCanvas.gameType = -1;
        MainCanvas.category = 5;
        MainCanvas.topic = -1;
        MainCanvas.difficulty = -1;
        MainCanvas.mode = 0;
        MainCanvas.modeElapsed = 55;
        MainCanvas.playTime = 0;
        GameData.pendingKey = 0;
    }

    /** Main-menu row 1 chosen with fire, with the given plays. */
    static void chooseRow1(int plays) {
        MainCanvas.jukeboxStatus = (byte) plays;
        MainCanvas.setupMenu(0, 9, 1, 2047);
        MainCanvas.nextState = 1;
        MainCanvas.keysPressed = FIRE;
        GameData.mainMenuScreen(1);
    }

    @Test
    public void playCheckOnRow1() {
        // no plays left: the program ends, and nothing is queued or chosen
        chooseRow1(0);
        assertEquals(0, MainCanvas.runFlags & 1);
        assertEquals(1, MainCanvas.stateTail);
        assertFalse(MainCanvas.leavingState);
        assertEquals(-1, MainCanvas.gameType);
        assertEquals(0, MainCanvas.mode);

        // plays left: the timed test (90 s clock) is queued, without a load, and the menu leaves
        reset();
        chooseRow1(2);
        assertEquals(1, MainCanvas.runFlags & 1);
        assertEquals(0, MainCanvas.gameType);
        assertEquals(-1, MainCanvas.category);
        assertEquals(1, MainCanvas.mode);
        assertEquals(90, MainCanvas.modeTime);
        assertEquals(0, MainCanvas.modeElapsed);
        assertEquals(6, MainCanvas.stateStack[1]);
        assertEquals(2, MainCanvas.stateTail);
        assertTrue(MainCanvas.leavingState);
    }

    @Test
    public void playClockEndsTheProgramAt90s() {
        MainCanvas.startMessage0(1);
        MainCanvas.time = 100;
        // held while the round's countdown runs
        MainCanvas.timerPaused = true;
        assertFalse(MainCanvas.updateTimedMode());
        assertEquals(0, MainCanvas.modeElapsed);
        assertEquals(0, MainCanvas.playTime);

        MainCanvas.timerPaused = false;
        MainCanvas.playTime = 89899;
        MainCanvas.modeElapsed = 89899;
        assertFalse(MainCanvas.updateTimedMode());
        assertEquals(89999, MainCanvas.playTime);
        assertEquals(1, MainCanvas.runFlags & 1);
        MainCanvas.time = 1;
        // 90 s of play end the program; the round's time is up only past its 90 s
        assertFalse(MainCanvas.updateTimedMode());
        assertEquals(0, MainCanvas.runFlags & 1);
        assertTrue(MainCanvas.updateTimedMode());

        // outside the timed mode no clock runs
        MainCanvas.mode = 0;
        MainCanvas.runFlags = 1;
        assertFalse(MainCanvas.updateTimedMode());
        assertEquals(90001, MainCanvas.playTime);
        assertEquals(1, MainCanvas.runFlags & 1);
    }

    /** Enters the results with a round's score and counts. */
    static void results(int roundScore, int rank, int right, int wrong) {
        MainCanvas.roundScore = roundScore;
        MainCanvas.rank = rank;
        MainCanvas.correctCount = right;
        MainCanvas.wrongCount = wrong;
        GameData.resultsScreen(0);
    }

    @Test
    public void bestScoreAndRankKeptPerCategoryTopicAndDifficulty() {
        // category 1, topic 2, difficulty 0: slot 15, the int at 307 and the byte at 467
        MainCanvas.category = 1;
        MainCanvas.topic = 2;
        MainCanvas.difficulty = 0;
        results(300, 4, 7, 3);
        assertEquals(70, MainCanvas.state[1]);
        assertEquals(300, MainCanvas.getSaveInt(307));
        assertEquals(4, MainCanvas.getSaveByte(467));
        assertEquals(0, MainCanvas.getSaveInt(303));
        assertEquals(0, MainCanvas.getSaveInt(311));
        // a tie keeps the newer rank, a lower score keeps the best
        results(300, 3, 1, 0);
        assertEquals(100, MainCanvas.state[1]);
        assertEquals(3, MainCanvas.getSaveByte(467));
        results(200, 4, 0, 0);
        assertEquals(0, MainCanvas.state[1]);
        assertEquals(300, MainCanvas.getSaveInt(307));
        assertEquals(3, MainCanvas.getSaveByte(467));
        // a score below 0 shows as 0
        MainCanvas.difficulty = 2;
        results(-40, 5, 0, 2);
        assertEquals(0, MainCanvas.roundScore);
        assertEquals(0, MainCanvas.getSaveInt(315));
        assertEquals(5, MainCanvas.getSaveByte(469));
    }

    @Test
    public void scoreCountsUpAfterTwoSecondsOrAtAKey() {
        MainCanvas.category = 0;
        MainCanvas.topic = 0;
        MainCanvas.difficulty = 0;
        results(100, 5, 1, 0);
        MainCanvas.time = 100;
        // the stats stand for 2 s first
        for (int i = 0; i < 20; i++) {
            GameData.resultsScreen(1);
            assertEquals(0, MainCanvas.nextState);
        }
        GameData.resultsScreen(1);
        assertEquals(1, MainCanvas.nextState);
        // after n updates the count shows n(n+1)/2, and the score at the first past it
        int[] shown = {1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 66, 78, 91, 100};
        for (int i = 0; i < shown.length; i++) {
            GameData.resultsScreen(1);
            assertEquals(shown[i], MainCanvas.state[2]);
        }
        assertEquals(2, MainCanvas.nextState);

        results(100, 5, 1, 0);
        MainCanvas.nextState = 1;
        MainCanvas.keysPressed = FIRE;
        GameData.resultsScreen(1);
        assertEquals(100, MainCanvas.state[2]);
        assertEquals(2, MainCanvas.nextState);
    }

    @Test
    public void playsCountedAndTopicsOpenedAtFiveAndTen() {
        // a practice round counts its category only
        MainCanvas.category = 2;
        MainCanvas.setSaveByte(446, 4);
        assertTrue(MainCanvas.updateUnlocks());
        assertEquals(585, MainCanvas.previousUnlocks);
        assertEquals(585 | 1 << 7, MainCanvas.getSaveShort(441));
        assertEquals(MainCanvas.strings[201], MainCanvas.message);
        assertEquals(0, MainCanvas.getSaveByte(444));
        assertFalse(MainCanvas.updateUnlocks());
        assertEquals(6, MainCanvas.getSaveByte(446));
        MainCanvas.setSaveByte(446, 9);
        assertTrue(MainCanvas.updateUnlocks());
        assertEquals(585 | 1 << 7 | 1 << 8, MainCanvas.getSaveShort(441));
        // the count stops at 15
        MainCanvas.setSaveByte(446, 15);
        assertFalse(MainCanvas.updateUnlocks());
        assertEquals(15, MainCanvas.getSaveByte(446));

        // the timed test counts all four categories
        MainCanvas.gameType = 0;
        MainCanvas.setSaveByte(444, 0);
        MainCanvas.setSaveByte(447, 4);
        assertTrue(MainCanvas.updateUnlocks());
        assertEquals(1, MainCanvas.getSaveByte(444));
        assertEquals(1, MainCanvas.getSaveByte(445));
        assertEquals(5, MainCanvas.getSaveByte(447));
        assertEquals(1 << 10, MainCanvas.getSaveShort(441) & 1 << 10);
    }

    /** The results' page after the medal, left with a key. */
    static int pageAfterMedal() {
        MainCanvas.state = new int[7];
        MainCanvas.nextState = 4;
        MainCanvas.leavingState = false;
        MainCanvas.keysPressed = FIRE;
        GameData.resultsScreen(1);
        return MainCanvas.leavingState ? -1 : MainCanvas.nextState;
    }

    @Test
    public void resultsPagesUnlockThenTipThenOut() {
        MainCanvas.category = 0;
        // nothing moves on without a key
        MainCanvas.state = new int[7];
        MainCanvas.nextState = 4;
        GameData.resultsScreen(1);
        assertEquals(4, MainCanvas.nextState);
        // a newly opened topic comes first, and a tip after it
        MainCanvas.setSaveByte(444, 4);
        assertEquals(6, pageAfterMedal());
        MainCanvas.keysPressed = FIRE;
        GameData.resultsScreen(1);
        assertEquals(7, MainCanvas.nextState);
        // the tip: the short text paired with the round's tip, shown from its start
        MainCanvas.textIndex = 241;
        MainCanvas.textScroll = 3;
        MainCanvas.keysPressed = 0;
        GameData.resultsScreen(1);
        assertEquals(MainCanvas.strings[242], MainCanvas.message);
        assertEquals(0, MainCanvas.textScroll);
        assertEquals(5, MainCanvas.nextState);
        GameData.resultsScreen(1);
        assertFalse(MainCanvas.leavingState);
        MainCanvas.keysPressed = FIRE;
        GameData.resultsScreen(1);
        assertTrue(MainCanvas.leavingState);
        // nothing opened: the tip, or out at once with the tips off (save byte 443)
        assertEquals(7, pageAfterMedal());
        MainCanvas.saveData[443] = 1;
        assertEquals(-1, pageAfterMedal());
    }

    @Test
    public void rankMessageAndIcon() {
        int[][] icons = {{0, 1}, {1, 2}, {2, 2}, {3, 3}, {4, 4}, {5, 5}};
        for (int[] r : icons) {
            MainCanvas.rank = r[0];
            MainCanvas.messagePhase = 0;
            MainCanvas.startMessage(1, null);
            int k = Integer.parseInt(MainCanvas.message.substring(1));
            assertTrue(k >= 108 + 3 * r[0] && k < 111 + 3 * r[0]);
            assertEquals(r[1], MainCanvas.messageIcon);
            assertEquals(1, MainCanvas.messagePhase);
        }
    }
}
