package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The puzzle rules rounds 18 to 21 rest on: each round's build step (its sub-state 3) run at every
 * level 0..99 on the tables the build makes, with no program running.
 */
public class RoundsNumbersRulesTest {
    static final int SEEDS = 60;

    @BeforeClass
    public static void tables() throws Exception {
        Host.withoutHost();
        // the round tables, read as the program reads them at start-up
        Method archive = MainCanvas.class.getDeclaredMethod("loadArchive", byte[].class);
        archive.setAccessible(true);
        MainCanvas.archivePos = 0;
        archive.invoke(null, MainCanvas.loadResource(40, true));
        byte[] bs = MainCanvas.loadResource(11, true);
        MainCanvas.roundTable = new int[bs.length >> 1];
        for (int k = 0; k < bs.length; k += 2) {
            MainCanvas.roundTable[k >> 1] = ((bs[k] & 0xFF) << 8) + (bs[k + 1] & 0xFF);
        }
        MainCanvas.stateStack = new int[32];
        MainCanvas.stateHead = 0;
        MainCanvas.gameType = -1;
        MainCanvas.difficulty = 0;
        MainCanvas.soundEnabled = false;
        MainCanvas.vibrationEnabled = false;
        // the 90-second clock stays off (mode 0); each frame takes 80 ms
        MainCanvas.mode = 0;
        MainCanvas.time = 80;
    }

    /** Whether a op b = c, op 0..3 being + - * / (a division must be exact). */
    static boolean holds(int a, int op, int b, int c) {
        switch (op) {
            case 0:
                return a + b == c;
            case 1:
                return a - b == c;
            case 2:
                return a * b == c;
            default:
                return b != 0 && a == b * c;
        }
    }

    /** The time from the first clock to the second, packed as the clock round packs it. */
    static int between(int hour0, int step0, int hour1, int step1) {
        int d = ((hour1 - hour0) * 12 + step1 - step0 + 144) % 144;
        return (d / 12 << 8) + d % 12;
    }

    /** Runs the round's build step (sub-state 3) at the level, then its frames until a sub-state. */
    static int[] build(int round, int level, long seed, int until) {
        MainCanvas.stateStack[0] = round;
        MainCanvas.rng = new Random(seed);
        // the round's own start, as for a player who has seen its help (countdown next)
        MainCanvas.saveData[443] = 1;
        frame(round, 0);
        assertEquals(2, MainCanvas.nextState);
        MainCanvas.playerLevel = (byte) level;
        MainCanvas.nextState = 3;
        run(round, until);
        return MainCanvas.state;
    }

    /** Runs the round's frames until the sub-state comes next. */
    static void run(int round, int until) {
        for (int frame = 0; frame < 1000; frame++) {
            frame(round, 1);
            if (MainCanvas.nextState == until) {
                return;
            }
        }
        throw new AssertionError("round " + round + " at level " + MainCanvas.playerLevel + " stops before " + until);
    }

    /** Runs the round's handler for the phase: 0 starts it, 1 is a frame's update. */
    static void frame(int round, int phase) {
        switch (round) {
            case 18:
                EquationRound.run(phase);
                break;
            case 19:
                PuzzleScreen.clockRound(phase);
                break;
            case 20:
                RouteRound.run(phase);
                break;
            default:
                VanishedPieceRound.run(phase);
        }
    }

    /** The result ranges of round 18's generators, by its range code (slot 30). */
    static final int[][] RANGE = {
        {12, 33}, {34, 55}, {56, 77}, {78, 99}, {10, 33}, {34, 99}, {10, 39}, {40, 69}, {70, 99},
    };

    @Test
    public void equationsHaveOneRightChoiceAtEveryLevel() {
        int operatorHidden = 0;
        for (int level = 0; level < 100; level++) {
            for (int seed = 0; seed < SEEDS; seed++) {
                int[] s = build(18, level, seed, 4);
                String at = "level " + level + " seed " + seed;
                assertEquals(at, level * 8 / 100, s[16]);
                assertTrue(at, holds(s[10], s[11], s[12], s[13]));
                // the result (the sum or product the generator built) lies in its band's range; the
                // product generators take the range's top as well
                if (s[30] >= 0) {
                    int result = s[11] == 0 || s[11] == 2 ? s[13] : s[10];
                    assertTrue(at + " result " + result,
                            result >= RANGE[s[30]][0] && result < RANGE[s[30]][1] + s[11] / 2);
                }
                // exactly one of the four choices fills the gap, the one in the answer slot, and no
                // two numbers shown as choices are alike
                Set<Integer> choices = new HashSet<Integer>();
                for (int i = 0; i < 4; i++) {
                    assertTrue(at, s[14] == 1 || choices.add(s[24 + i]));
                    int[] e = {s[10], s[11], s[12], s[13]};
                    e[s[14]] = s[14] == 1 ? i : s[24 + i];
                    assertEquals(at + " choice " + i, i == s[28], holds(e[0], e[1], e[2], e[3]));
                }
                if (s[14] == 1) {
                    operatorHidden++;
                }
            }
        }
        assertTrue("some puzzles ask for the operator", operatorHidden > 0);
    }

    @Test
    public void clocksAnswerIsTheTimeBetweenAtEveryLevel() {
        for (int level = 0; level < 100; level++) {
            int row = MainCanvas.clockLevels[level * 9 / 100], coarse = row >> 4, wraps = row & 15;
            for (int seed = 0; seed < SEEDS; seed++) {
                int[] s = build(19, level, seed, 9);
                String at = "level " + level + " seed " + seed;
                // the second clock has stepped from the start to the end time
                assertEquals(at, s[19], s[2]);
                assertEquals(at, s[20], s[3]);
                int answer = between(s[0], s[1], s[19], s[20]);
                Set<Integer> options = new HashSet<Integer>();
                for (int i = 0; i < 3; i++) {
                    assertTrue(at, (s[15 + i] >> 8) < 12 && (s[15 + i] & 255) < 12);
                    assertEquals(at + " option " + i, i == s[18], s[15 + i] == answer);
                    options.add(s[15 + i]);
                }
                assertEquals(at, 3, options.size());
                // the level's row: a hand that stays (3), or how many hands pass 12 (as many as
                // move, up to 2); a gap of 3, 6 or 9 steps on one hand
                int gap0 = (s[19] - s[0] + 12) % 12, gap1 = (s[20] - s[1] + 12) % 12;
                int passed = (s[0] > s[19] ? 1 : 0) + (s[1] > s[20] ? 1 : 0);
                int moving = (gap0 > 0 ? 1 : 0) + (gap1 > 0 ? 1 : 0);
                if (wraps == 3) {
                    assertTrue(at, moving < 2);
                }
                assertEquals(at, wraps == 3 ? 0 : Math.min(wraps, moving), passed);
                if (coarse >= 1) {
                    assertTrue(at, gap0 % 3 == 0 && gap0 > 0 || gap1 % 3 == 0 && gap1 > 0);
                }
            }
        }
    }

    /** The keys the route round takes for its direction codes 1..4: left, right, up, down (arrow | digit). */
    static final int[] MASK = {0, 0x8010, 0x10040, 0x4004, 0x20100};

    @Test
    public void routesStayOnTheGridAtEveryLevel() {
        int length = 0;
        for (int level = 0; level < 100; level++) {
            for (int seed = 0; seed < SEEDS; seed++) {
                int[] s = build(20, level, seed, 4);
                String at = "level " + level + " seed " + seed;
                // the level's band: routes grow with the level, and at least one step stays shown
                assertTrue(at, s[1] >= length && s[0] >= 1 && s[0] <= s[1] && s[2] > 0);
                Set<Integer> visited = new HashSet<Integer>();
                int x = s[56], y = s[57];
                visited.add(x * 5 + y);
                for (int i = 0; i < s[1]; i++) {
                    int code = s[10 + i];
                    assertTrue(at, code >= 1 && code <= 4);
                    assertEquals(at, MASK[code], s[19 + i]);
                    x += code == 1 ? -1 : code == 2 ? 1 : 0;
                    y += code == 3 ? -1 : code == 4 ? 1 : 0;
                    assertTrue(at + " step " + i, x >= 0 && x < 5 && y >= 0 && y < 5);
                    assertTrue(at + " step " + i + " visits a cell again", visited.add(x * 5 + y));
                }
                assertEquals(at, x, s[6]);
                assertEquals(at, y, s[7]);
            }
            length = MainCanvas.state[1];
        }
    }

    @Test
    public void routeTakesArrowsOrDigitsAndKeepsAWrongStep() {
        for (int level = 0; level < 100; level += 11) {
            // (the round's start clears its counts of right and wrong answers)
            int[] s = build(20, level, level, 6);
            // a key that is no direction only ends the showing of the start
            press(20, 0x40020);
            assertEquals(0, s[3]);
            assertEquals(7, MainCanvas.nextState);
            for (int i = 0; i < s[1]; i++) {
                press(20, s[19 + i] & (i % 2 == 0 ? 0x3FF : ~0x3FF));
            }
            assertEquals(8, MainCanvas.nextState);
            assertEquals(1, MainCanvas.correctCount);
            assertEquals(0, MainCanvas.wrongCount);

            s = build(20, level, level + 1, 6);
            press(20, s[19]);
            int code = s[11] % 4 + 1;
            press(20, MASK[code]);
            assertEquals(9, MainCanvas.nextState);
            assertEquals(0, MainCanvas.correctCount);
            assertEquals(1, MainCanvas.wrongCount);
            // the wrong step is kept for the drawing, after the right one
            assertEquals(2, s[3]);
            assertEquals(code, s[11]);
        }
    }

    /** One frame of the round with the keys pressed in it. */
    static void press(int round, int keys) {
        MainCanvas.keysPressed = keys;
        MainCanvas.subState = MainCanvas.nextState;
        frame(round, 1);
        MainCanvas.keysPressed = 0;
    }

    @Test
    public void vanishedPieceIsAmongTheChoicesAtEveryLevel() {
        for (int level = 0; level < 100; level++) {
            int band = level * 20 / 100;
            for (int seed = 0; seed < SEEDS; seed++) {
                int[] s = build(21, level, seed, 11);
                String at = "level " + level + " seed " + seed;
                // a layout of the level's band gives the pieces, kinds and showing time
                boolean layout = false;
                for (int j = MainCanvas.vanishedPieceLayoutStarts[band]; j < MainCanvas.vanishedPieceLayoutStarts[band + 1]; j++) {
                    int l = MainCanvas.vanishedPieceLayouts[j];
                    layout |= (l >> 8 & 15) == s[29] && (l >> 4 & 15) == s[43]
                            && MainCanvas.vanishedPieceShowTimes[(l & 15) - 1] == s[40];
                }
                assertTrue(at, layout);
                // every kind has one to three pieces, the answer spot shows the answer kind, and
                // no two spots are alike
                int[] before = pieces(s);
                int total = 0;
                for (int j = 0; j < s[43]; j++) {
                    assertTrue(at, s[84 + j] >= 1 && s[84 + j] <= 3);
                    total += s[84 + j];
                }
                assertEquals(at, s[29], total);
                assertEquals(at, Math.min(6, s[29] + 1), s[39]);
                assertEquals(at, s[100 + s[45]] * 14 + s[92 + s[45]], s[53]);
                assertEquals(at, s[53], s[122 + s[54]]);
                Set<Integer> spots = new HashSet<Integer>();
                for (int i = 0; i < s[39]; i++) {
                    assertTrue(at, s[122 + i] >= 0 && s[122 + i] < 70 && spots.add(s[122 + i]));
                }
                // after the fall, the pieces are the same but one of the answer kind
                run(21, 6);
                int[] after = pieces(s);
                before[s[53]]--;
                assertTrue(at, Arrays.equals(before, after));
            }
        }
    }

    /** How many pieces of each look (color * 14 + shape) the vanishing-piece round shows. */
    static int[] pieces(int[] s) {
        int[] count = new int[70];
        for (int j = 0; j < s[43]; j++) {
            count[s[100 + j] * 14 + s[92 + j]] += s[84 + j];
        }
        return count;
    }
}
