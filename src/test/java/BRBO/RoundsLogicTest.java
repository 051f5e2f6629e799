package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rounds 14 (scales), 15 (picture analogy), 16 (matching printed row) and 17 (number trail), each
 * queued by the practice path from the main menu and played with keys, one right and one wrong
 * answer, to the results.
 */
public class RoundsLogicTest {
    @BeforeClass
    public static void program() throws Exception {
        Host.toMenu();
    }

    /** How a round's keys choose an answer. */
    interface Answer {
        /** Checks that the puzzle on the board is built from the round's data at level 0. */
        void puzzleFromData();

        /** Presses the keys that give the right answer, or a wrong one. */
        void press(boolean right) throws Exception;
    }

    @Test
    public void scales() throws Exception {
        play(0, 0, new Answer() {
            public void puzzleFromData() {
                int[] s = MainCanvas.state;
                // level 0 takes a record of band 0, whose choice count is in the record
                assertTrue(s[4] >= s[20] && s[4] < s[21]);
                assertEquals((int) (MainCanvas.longState[s[4]] >>> 59) + 2, s[6]);
            }

            public void press(boolean right) throws Exception {
                int[] s = MainCanvas.state;
                int to = right ? s[5] : (s[5] + 1) % s[6];
                while (s[17] != to) {
                    Host.press(Host.RIGHT);
                }
                Host.press(Host.FIRE);
            }
        });
    }

    @Test
    public void pictureAnalogy() throws Exception {
        play(0, 1, new Answer() {
            public void puzzleFromData() {
                int[] s = MainCanvas.state;
                // the rule flags of level 0's byte
                int bits = MainCanvas.analogyRules[0];
                assertEquals(bits >> 6 & 1, s[3]);
                assertEquals(bits >> 2 & 1, s[6]);
                assertEquals(bits & 1, s[7]);
            }

            public void press(boolean right) throws Exception {
                int[] s = MainCanvas.state;
                int to = right ? s[103] : (s[103] + 2) % 3;
                while (s[90] != to) {
                    Host.press(Host.LEFT);
                }
                Host.press(Host.FIRE);
            }
        });
    }

    @Test
    public void matchingPrintedRow() throws Exception {
        play(0, 2, new Answer() {
            public void puzzleFromData() {
                // level 0's row of the stage table: the number of pieces
                assertEquals(MainCanvas.stageTable[0][1], MainCanvas.state[10]);
            }

            public void press(boolean right) throws Exception {
                int to = right ? MainCanvas.state[39] : (MainCanvas.state[39] + 1) % 3;
                while (MainCanvas.selIndex != to) {
                    Host.press(Host.DOWN);
                }
                Host.press(Host.FIRE);
            }
        });
    }

    @Test
    public void numberTrail() throws Exception {
        play(1, 0, new Answer() {
            public void puzzleFromData() {
                // level 0's short: the number of steps
                assertEquals(MainCanvas.numberTrailLevels[0] >> 12, MainCanvas.state[36]);
            }

            public void press(boolean right) throws Exception {
                int[] s = MainCanvas.state;
                int[] keys = {Host.UP, Host.RIGHT, Host.DOWN, Host.LEFT};
                int w = s[21];
                if (!right) {
                    // a step that stays on the grid but leaves the trail
                    int cell = s[83];
                    boolean[] onGrid = {cell >= w, cell % w != w - 1, cell < s[23] - w, cell % w != 0};
                    int dir = 0;
                    while (dir == s[96] || !onGrid[dir]) {
                        dir++;
                    }
                    Host.press(keys[dir]);
                    return;
                }
                for (int k = 0; k < s[36]; k++) {
                    Host.press(keys[s[96 + k]]);
                }
            }
        });
    }

    /**
     * From the main menu: queues the round by the practice path, leaves its help with a key, runs
     * the countdown, gives a right and a wrong answer with keys, lets the time run out and follows
     * the round to the results (from an earlier round, it first goes on to the main menu).
     */
    static void play(int category, int topic, Answer answer) throws Exception {
        if (Host.state() >= 14 && Host.state() <= 25) {
            // a round whose test failed is ended by its time
            Host.betweenFrames(new Runnable() {
                public void run() {
                    MainCanvas.modeElapsed = MainCanvas.modeTime * 1000;
                }
            });
            Host.waitForState(12, 5000);
        }
        if (Host.state() == 12) {
            toMenu();
        }
        Host.practice(category, topic, 0);
        int round = Host.state();
        assertEquals(14 + category * 3 + topic, round);
        // a new user sees the round's help first; the practice round is timed (mode 1, 90 s)
        waitPhase(0);
        assertEquals(1, MainCanvas.mode);
        Host.press(Host.FIRE);
        waitPhase(2);
        int countdown = MainCanvas.countdownMs;
        int elapsed = MainCanvas.modeElapsed;
        for (int i = 0; i < 100 && MainCanvas.countdownMs == countdown; i++) {
            Thread.sleep(20);
        }
        assertTrue(MainCanvas.countdownMs < countdown);
        // the round's clock stands still during the countdown
        assertTrue(MainCanvas.timerPaused);
        assertEquals(elapsed, MainCanvas.modeElapsed);
        // shorter wait: the countdown ends after its last ticks
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.countdownMs = 1000;
            }
        });
        waitPhase(4);
        assertFalse(MainCanvas.timerPaused);
        answer.puzzleFromData();

        int[] before = score();
        answer.press(true);
        waitPhase(5);
        assertScored(true, before);
        Host.press(Host.FIRE);
        waitPhase(4);
        before = score();
        answer.press(false);
        waitPhase(6);
        assertScored(false, before);
        assertTrue(MainCanvas.modeElapsed > elapsed);

        // shorter wait: the round's time is almost up
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.modeElapsed = MainCanvas.modeTime * 1000 - 200;
            }
        });
        waitPhase(1);
        assertTrue(MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 <= 0);
        // a key on the time-up box hands on to the results
        Host.press(Host.FIRE);
        assertTrue(Host.waitForState(12, 10000));
        assertEquals(1, MainCanvas.correctCount);
        assertEquals(1, MainCanvas.wrongCount);
    }

    /** Level value, its tenths, score, streak, right and wrong counts. */
    static int[] score() {
        return new int[] {MainCanvas.playerLevel, MainCanvas.levelTenths, MainCanvas.roundScore, MainCanvas.streak,
            MainCanvas.correctCount, MainCanvas.wrongCount};
    }

    /**
     * The answer moved the level, score, streak and rank as startRound's rates and scoreAnswer
     * give them for a practice round; the answer time's band shows in answerSpeed.
     */
    static void assertScored(boolean right, int[] before) {
        int[] table = MainCanvas.roundTable;
        int level = before[0];
        int step = MainCanvas.rates[level / 34];
        int points = MainCanvas.rateMin + (MainCanvas.rateMax - MainCanvas.rateMin) * level / 100;
        int roundScore;
        if (right) {
            int speed = 100;
            if (MainCanvas.answerSpeed == 1) {
                step = table[3] * step / 100;
                speed = table[9];
            } else if (MainCanvas.answerSpeed == -1) {
                step = table[4] * step / 100;
                speed = table[10];
            }
            roundScore = before[2] + points * speed / 100;
            assertEquals(before[3] + 1, MainCanvas.streak);
            assertEquals(before[4] + 1, MainCanvas.correctCount);
            assertEquals(before[5], MainCanvas.wrongCount);
        } else {
            step = -step;
            roundScore = Math.max(0, before[2] - points);
            assertEquals(0, MainCanvas.streak);
            assertEquals(before[4], MainCanvas.correctCount);
            assertEquals(before[5] + 1, MainCanvas.wrongCount);
        }
        assertEquals(before[1] + step, MainCanvas.levelTenths);
        int expected = Math.max(MainCanvas.minLevel,
                Math.min(MainCanvas.maxLevel, MainCanvas.startLevel + MainCanvas.levelTenths / 10));
        assertEquals(expected, MainCanvas.playerLevel);
        assertEquals(roundScore, MainCanvas.roundScore);
        assertEquals(MainCanvas.rankFromScore(roundScore), MainCanvas.rank);
    }

    /**
     * Leaves the results with keys as a player does and waits for the main menu; shorter wait: the
     * results' two 2-second pauses (its slot 0) are let run out.
     */
    static void toMenu() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Host.state() != 5) {
            assertTrue("stuck in state " + Host.state(), System.currentTimeMillis() < end);
            if (Host.state() == 12) {
                if (MainCanvas.subState == 0 || MainCanvas.subState == 2) {
                    Host.betweenFrames(new Runnable() {
                        public void run() {
                            // once in each pause: slot 0 starts again from 0 after it
                            if ((MainCanvas.subState == 0 || MainCanvas.subState == 2) && MainCanvas.state[0] > 0) {
                                MainCanvas.state[0] = 2000;
                            }
                        }
                    });
                } else if (MainCanvas.subState != 3) {
                    Host.press(Host.FIRE);
                }
            }
            Thread.sleep(50);
        }
        waitPhase(1);
    }

    static void waitPhase(int phase) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (MainCanvas.subState != phase) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("sub-state " + phase + " not reached, at " + MainCanvas.subState
                        + " in state " + Host.state());
            }
            Thread.sleep(10);
        }
    }
}
