package BRBO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The puzzle rules rounds 14 (scales), 15 (picture analogy), 16 (matching printed row) and 17
 * (number trail) rest on: each round's sub-state 3 builds puzzles from the data the build makes,
 * at every level, whose right answer is among the choices; and the keys of sub-state 4 check the
 * answer. The rounds' handlers run here without the frame loop, on the data read through the
 * program's loader.
 */
public class RoundsLogicRulesTest {
    static final int LEFT = 0x8000, RIGHT = 0x10000, UP = 0x4000, DOWN = 0x20000, FIRE = 0x40000;

    @BeforeClass
    public static void data() throws Exception {
        Host.withoutHost();
        byte[] bs = MainCanvas.loadResource(11, true);
        MainCanvas.roundTable = new int[bs.length >> 1];
        for (int k = 0; k < bs.length; k += 2) {
            MainCanvas.roundTable[k >> 1] = (bs[k] & 0xFF) << 8 | bs[k + 1] & 0xFF;
        }
        Method archive = MainCanvas.class.getDeclaredMethod("loadArchive", byte[].class);
        archive.setAccessible(true);
        MainCanvas.archivePos = 0;
        archive.invoke(null, (Object) MainCanvas.loadResource(40, true));
        MainCanvas.sprites = new Sprite[] {new Sprite(MainCanvas.loadResource(29, true), 0)};
        MainCanvas.soundEnabled = false;
        MainCanvas.vibrationEnabled = false;
        // the round's help is skipped, so no message is started
        MainCanvas.saveData[443] = 1;
    }

    @Before
    public void practiceRound() {
        MainCanvas.rng = new Random(6);
        MainCanvas.stateStack = new int[32];
        MainCanvas.stateHead = 0;
        MainCanvas.gameType = -1;
        MainCanvas.difficulty = 0;
        // untimed, no cues
        MainCanvas.mode = 0;
        MainCanvas.modeTime = 0;
        MainCanvas.keysPressed = 0;
        MainCanvas.heldAction = 0;
    }

    static void run(int round, int phase) {
        switch (round) {
            case 14:
                ScalesRound.run(phase);
                break;
            case 15:
                AnalogyRound.run(phase);
                break;
            case 16:
                PuzzleScreen.printingRound(phase);
                break;
            default:
                NumberTrailRound.run(phase);
        }
    }

    /** Enters the round (its phase 0). */
    static void enter(int round) {
        MainCanvas.stateStack[0] = round;
        run(round, 0);
    }

    /** Builds a puzzle at the level: sub-state 3, run until it hands on to the next sub-state. */
    static void build(int round, int level) {
        MainCanvas.playerLevel = (byte) level;
        MainCanvas.nextState = 3;
        while (MainCanvas.nextState == 3) {
            run(round, 1);
        }
    }

    /** One frame of sub-state 4 with the given keys; returns the sub-state it hands on to. */
    static int key(int round, int keys) {
        MainCanvas.nextState = 4;
        MainCanvas.keysPressed = keys;
        run(round, 1);
        MainCanvas.keysPressed = 0;
        return MainCanvas.nextState;
    }

    @Test
    public void scalesPuzzlesProveTheirAnswerAtEveryLevel() {
        enter(14);
        int[] s = MainCanvas.state;
        int[] bandEnds = {6, 12, 25, 40, 55, 72, 90, 100};
        HashSet<Integer> checked = new HashSet<Integer>();
        for (int level = 0; level < 100; level++) {
            int band = 0;
            while (level >= bandEnds[band]) {
                band++;
            }
            for (int i = 0; i < 3; i++) {
                int last = s[4];
                build(14, level);
                // a record of the level's band, not the one just shown
                assertTrue(s[4] >= s[20 + band] && s[4] < s[21 + band]);
                if (i > 0) {
                    assertNotEquals(last, s[4]);
                }
                int n = s[6];
                assertTrue(n >= 2 && n <= 4);
                // the choices show each object once; the right one (slot 5) shows object A
                assertEquals(0, s[7 + s[5]]);
                int[] order = Arrays.copyOfRange(s, 7, 7 + n);
                Arrays.sort(order);
                for (int k = 0; k < n; k++) {
                    assertEquals(k, order[k]);
                }
                int[] frames = Arrays.copyOfRange(s, 12, 16);
                Arrays.sort(frames);
                assertArrayEquals(new int[] {0, 1, 2, 3}, frames);
                assertTrue(s[2] >= 1 && s[2] <= 3);
                if (checked.add(s[4])) {
                    assertHeaviestIsA(MainCanvas.longState[s[4]], s[2], n);
                }
            }
        }
    }

    /**
     * The scales of the record, read as the round draws them, allow some weights, and under all
     * of them (1..18 each) object A is heavier than every other choice.
     */
    static void assertHeaviestIsA(long record, int scales, int choices) {
        int fitting = 0;
        int[] w = new int[4];
        for (int code = 0; code < 18 * 18 * 18 * 18; code++) {
            for (int k = 0, c = code; k < 4; k++, c /= 18) {
                w[k] = 1 + c % 18;
            }
            boolean fits = true;
            for (int k = 0; k < scales; k++) {
                int field = (int) (record >> 2 + 19 * k & 0x1FFFFF);
                int left = 0;
                int right = 0;
                for (int i = 0; i < 9; i += 3) {
                    int a = field >> 16 - i & 7;
                    int b = field >> 6 - i & 7;
                    left += a > 0 ? w[a - 1] : 0;
                    right += b > 0 ? w[b - 1] : 0;
                }
                fits &= (field >> 9 & 1) == 1 ? left > right : left == right;
            }
            if (fits) {
                fitting++;
                for (int k = 1; k < choices; k++) {
                    assertTrue("record " + Long.toHexString(record), w[0] > w[k]);
                }
            }
        }
        assertTrue("record " + Long.toHexString(record) + " fits no weights", fitting > 0);
    }

    @Test
    public void analogyPuzzlesHideTheRightChoiceAtEveryLevel() {
        enter(15);
        int[] s = MainCanvas.state;
        for (int level = 0; level < 100; level++) {
            for (int i = 0; i < 3; i++) {
                build(15, level);
                int bits = MainCanvas.analogyRules[level * 20 / 100];
                assertArrayEquals(new int[] {bits >> 6 & 1, bits >> 4 & 1, bits >> 5 & 1, bits >> 2 & 1, bits & 1, bits >> 1 & 1},
                        Arrays.copyOfRange(s, 3, 9));
                // the hidden right-hand picture of the third row, as drawn
                int[] hidden = {s[14], s[20], s[8] == 1 ? s[26] : s[32], s[38], s[44], s[50]};
                int right = s[103];
                assertTrue(right >= 0 && right < 3);
                assertArrayEquals(drawn(s, hidden), drawn(s, choice(s, right)));
                int[] wrong1 = drawn(s, choice(s, (right + 1) % 3));
                int[] wrong2 = drawn(s, choice(s, (right + 2) % 3));
                assertFalse(Arrays.equals(drawn(s, hidden), wrong1));
                assertFalse(Arrays.equals(drawn(s, hidden), wrong2));
                assertFalse(Arrays.equals(wrong1, wrong2));
            }
        }
    }

    /** A choice's outer frame, its colour, its overlay, the inner picture, its colour and turn. */
    static int[] choice(int[] s, int c) {
        return new int[] {s[60 + c], s[63 + c], s[8] == 1 ? s[51 + c] : s[54 + c], s[72 + c], s[69 + c], s[66 + c]};
    }

    /** Only the parts the round draws: the outer group (slot 1), its overlay, the inner (slot 2). */
    static int[] drawn(int[] s, int[] picture) {
        boolean overlay = s[8] == 1 || s[7] == 1;
        return new int[] {s[1] == 1 ? picture[0] : -1, s[1] == 1 ? picture[1] : -1, s[1] == 1 && overlay ? picture[2] : -1,
            s[2] == 1 ? picture[3] : -1, s[2] == 1 ? picture[4] : -1, s[2] == 1 ? picture[5] : -1};
    }

    @Test
    public void printedRowPuzzlesAtEveryLevel() {
        enter(16);
        int[] s = MainCanvas.state;
        for (int level = 0; level < 100; level++) {
            int[] row = MainCanvas.stageTable[0];
            for (int[] r : MainCanvas.stageTable) {
                if (r[0] <= level + 1) {
                    row = r;
                }
            }
            for (int i = 0; i < 3; i++) {
                build(16, level);
                // pieces and swaps of the level's row of the stage table
                assertEquals(row[1], s[10]);
                assertEquals(row[2], s[32]);
                int pieces = 0;
                boolean[] seen = new boolean[12];
                for (int k = 0; k < 8; k++) {
                    if (s[2 + k] != 12) {
                        pieces++;
                        assertTrue(s[2 + k] < MainCanvas.sizeChoices[s[10] - 3]);
                        assertFalse(seen[s[2 + k]]);
                        seen[s[2 + k]] = true;
                    }
                }
                assertEquals(s[10], pieces);
                // the printed row (slot 2) stands at the answer's place, the two others differ
                int[] printed = Arrays.copyOfRange(s, 2, 10);
                int[] other1 = Arrays.copyOfRange(s, 14, 22);
                int[] other2 = Arrays.copyOfRange(s, 22, 30);
                assertFalse(Arrays.equals(printed, other1));
                assertFalse(Arrays.equals(printed, other2));
                assertFalse(Arrays.equals(other1, other2));
                assertEquals(135 + 20 * s[39], s[11]);
                int[] places = {s[11], s[12], s[13]};
                Arrays.sort(places);
                assertArrayEquals(new int[] {135, 155, 175}, places);
            }
        }
    }

    @Test
    public void printedRowVariantsSwapDistinctPairs() {
        // the swaps pick (0,1), (2,0), then (0,1) again, which is refused for (1,2)
        final int[] picks = {0, 1, 2, 0, 0, 1, 1, 2};
        MainCanvas.rng = new Random() {
            int next;

            public int nextInt() {
                return picks[next++ % picks.length];
            }
        };
        MainCanvas.state = new int[40];
        MainCanvas.state[10] = 3;
        MainCanvas.state[32] = 3;
        int[] cells = new int[24];
        System.arraycopy(new int[] {5, 6, 7, 12, 12, 12, 12, 12}, 0, cells, 0, 8);
        MainCanvas.evolveBoard(cells, 0, 8, 16);
        assertArrayEquals(new int[] {7, 6, 5, 12, 12, 12, 12, 12}, Arrays.copyOfRange(cells, 8, 16));
    }

    @Test
    public void trailPuzzlesFollowTheirStepAtEveryLevel() {
        enter(17);
        int[] s = MainCanvas.state;
        for (int level = 0; level < 100; level++) {
            short data = MainCanvas.numberTrailLevels[level * 20 / 100];
            for (int i = 0; i < 3; i++) {
                build(17, level);
                int steps = s[36];
                int step = s[33];
                assertEquals(data >> 12 & 15, steps);
                assertTrue(step >= (data >> 8 & 15) && step <= (data & 255) && step != 10);
                int w = s[21];
                int cells = s[23];
                assertEquals(w * s[22], cells);
                // the trail: from the start cell, each stored direction leads to a new cell on
                // the grid that holds the next number
                boolean[] onTrail = new boolean[cells];
                int cell = s[83];
                onTrail[cell] = true;
                assertEquals(s[70], s[45 + cell]);
                for (int k = 0; k < steps; k++) {
                    int dir = s[96 + k];
                    int next = dir == 0 ? cell - w : dir == 1 ? cell + 1 : dir == 2 ? cell + w : cell - 1;
                    assertTrue(next >= 0 && next < cells && (dir % 2 == 0 || next / w == cell / w));
                    assertFalse(onTrail[next]);
                    assertEquals(next, s[84 + k]);
                    assertEquals(s[70 + k] + s[32] * step, s[70 + k + 1]);
                    assertEquals(s[71 + k], s[45 + next]);
                    onTrail[next] = true;
                    cell = next;
                }
                // every number fits the cap; no other cell holds a number of the trail
                for (int c = 0; c < cells; c++) {
                    assertTrue(s[45 + c] >= 0 && s[45 + c] <= s[34]);
                    for (int k = 0; !onTrail[c] && k <= steps; k++) {
                        assertNotEquals(s[70 + k], s[45 + c]);
                    }
                }
            }
        }
    }

    @Test
    public void choiceKeysWrapAndFireJudgesTheSelection() {
        enter(14);
        int[] s = MainCanvas.state;
        build(14, 0);
        int n = s[6];
        s[17] = 0;
        assertEquals(4, key(14, LEFT));
        assertEquals(n - 1, s[17]);
        assertEquals(4, key(14, RIGHT));
        assertEquals(0, s[17]);
        s[17] = (s[5] + 1) % n;
        assertEquals(6, key(14, FIRE));
        assertEquals(1, MainCanvas.wrongCount);
        s[17] = s[5];
        assertEquals(5, key(14, FIRE));
        assertEquals(1, MainCanvas.correctCount);

        enter(15);
        s = MainCanvas.state;
        build(15, 0);
        s[90] = 0;
        key(15, LEFT);
        assertEquals(2, s[90]);
        key(15, RIGHT);
        assertEquals(0, s[90]);
        s[90] = (s[103] + 1) % 3;
        assertEquals(6, key(15, FIRE));
        s[90] = s[103];
        assertEquals(5, key(15, FIRE));

        enter(16);
        s = MainCanvas.state;
        build(16, 0);
        // the highlight follows the selection, up from the first row wraps to the last
        assertEquals(1, MainCanvas.selIndex);
        key(16, UP);
        assertEquals(135, s[30]);
        key(16, UP);
        assertEquals(2, MainCanvas.selIndex);
        assertEquals(175, s[30]);
        MainCanvas.selIndex = (s[39] + 1) % 3;
        assertEquals(6, key(16, FIRE));
        MainCanvas.selIndex = s[39];
        assertEquals(5, key(16, FIRE));
        assertEquals(1, MainCanvas.correctCount);
        assertEquals(1, MainCanvas.wrongCount);
    }

    @Test
    public void trailKeysScoreOnlyTheWholeTrail() {
        enter(17);
        int[] s = MainCanvas.state;
        int[] keys = {UP, RIGHT, DOWN, LEFT};
        // a trail that starts in the grid's top left corner
        do {
            build(17, 50);
        } while (s[83] != 0);
        int w = s[21];
        int steps = s[36];
        // a step off the grid is no answer
        assertEquals(4, key(17, LEFT));
        assertEquals(4, key(17, UP));
        assertEquals(0, s[26]);
        for (int k = 0; k < steps - 1; k++) {
            assertEquals(4, key(17, keys[s[96 + k]]));
            assertEquals(k + 1, s[26]);
        }
        assertEquals(0, MainCanvas.correctCount);
        assertEquals(5, key(17, keys[s[96 + steps - 1]]));
        assertEquals(1, MainCanvas.correctCount);

        // a step on the grid that leaves the trail is a wrong answer
        build(17, 50);
        int cell = s[83];
        boolean[] onGrid = {cell >= w, cell % w != w - 1, cell < s[23] - w, cell % w != 0};
        int dir = 0;
        while (dir == s[96] || !onGrid[dir]) {
            dir++;
        }
        assertEquals(6, key(17, keys[dir]));
        assertEquals(1, MainCanvas.wrongCount);
        assertEquals(0, s[26]);
    }
}
