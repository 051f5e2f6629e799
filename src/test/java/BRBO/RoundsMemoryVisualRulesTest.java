package BRBO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The puzzle rules rounds 22 to 25 rest on: each round's builder (its sub-state 3) run on the
 * program's own data for the level bands, and the answer checks of the rounds that check answers
 * their own way.
 */
public class RoundsMemoryVisualRulesTest {
    static final int FIRE = 0x40000, UP = 0x4000, RIGHT = 0x10000, DOWN = 0x20000, LEFT = 0x8000;

    @BeforeClass
    public static void data() throws Exception {
        // the host's device makes images; the program opens its packs through its MIDlet's class
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[0]);
        }
        ScreenManager.midlet = new GameMIDlet();
        Method archive = MainCanvas.class.getDeclaredMethod("loadArchive", byte[].class);
        archive.setAccessible(true);
        archive.invoke(null, (Object) MainCanvas.loadResource(40, true));
        MainCanvas.shuffleOrder = new int[20];
    }

    @Before
    public void quiet() {
        MainCanvas.mode = 0;
        MainCanvas.modeTime = 0;
        MainCanvas.soundEnabled = false;
        MainCanvas.vibrationEnabled = false;
        MainCanvas.roundTable = new int[155];
        MainCanvas.roundTable[1] = 8;
        MainCanvas.roundTable[2] = 12;
        MainCanvas.stateStack = new int[32];
        MainCanvas.stateHead = 0;
        MainCanvas.correctCount = 0;
        MainCanvas.wrongCount = 0;
    }

    /** Runs one update of the round's handler. */
    static void update(int round) {
        MainCanvas.stateStack[0] = round;
        switch (round) {
            case 22:
                SequenceRound.run(1);
                break;
            case 23:
                FewestToMostRound.run(1);
                break;
            case 24:
                TileCopyRound.run(1);
                break;
            default:
                MirrorRound.run(1);
                break;
        }
    }

    /** Builds a puzzle of the round at the level (its sub-state 3). */
    static void build(int round, int playerLevel) {
        MainCanvas.playerLevel = (byte) playerLevel;
        MainCanvas.nextState = 3;
        update(round);
    }

    /** One update in which the keys are pressed. */
    static void key(int round, int keys) {
        MainCanvas.keysPressed = keys;
        MainCanvas.heldAction = 0;
        update(round);
        MainCanvas.keysPressed = 0;
    }

    @Test
    public void sequencePositionBands() {
        MainCanvas.state = new int[116];
        // level, items shown: below 10, 40 and 70 the sequence grows by one
        int[][] bands = {{0, 2}, {9, 2}, {10, 3}, {39, 3}, {40, 4}, {69, 4}, {70, 5}, {99, 5}};
        for (int[] band : bands) {
            for (int n = 0; n < 50; n++) {
                build(22, band[0]);
                int[] s = MainCanvas.state;
                assertEquals(4, MainCanvas.nextState);
                int length = s[103];
                assertEquals(band[1], length);
                assertEquals(Math.min(length, 4), s[104]);
                for (int i = 0; i < length; i++) {
                    // pictures of the 16 the sprite has, in its 4 colours, in distinct cells of the 3x3 grid
                    assertTrue(s[57 + i] >= 0 && s[57 + i] < 16 && s[62 + i] >= 0 && s[62 + i] < 4);
                    assertTrue(s[78 + i] >= 0 && s[78 + i] < 9);
                    for (int j = 0; j < i; j++) {
                        assertNotEquals(s[57 + j], s[57 + i]);
                        assertNotEquals(s[78 + j], s[78 + i]);
                    }
                }
                // the answer's slot holds the picture shown at the position asked for, in its
                // colour; the other choices differ from it and from each other
                assertTrue(s[67] < length && s[115] < s[104]);
                assertEquals(s[57 + s[67]], s[68 + s[115]]);
                assertEquals(s[62 + s[67]], s[73 + s[115]]);
                for (int i = 0; i < s[104]; i++) {
                    for (int j = 0; j < i; j++) {
                        assertFalse(s[68 + i] == s[68 + j] && s[73 + i] == s[73 + j]);
                    }
                }
            }
        }
    }

    @Test
    public void fewestToMostFromEveryRowOfTheData() {
        MainCanvas.state = new int[201];
        MainCanvas.longState = new long[7];
        for (int row = 0; row < 30; row++) {
            int playerLevel = (row * 100 + 29) / 30;
            for (int n = 0; n < 20; n++) {
                fits(playerLevel);
                int[] s = MainCanvas.state;
                // the smallest group has the row's size, and the order to press runs from the
                // fewest to the most
                assertEquals(MainCanvas.fewestToMostLevels[row] >> 4 & 15, s[40 + s[68]]);
                for (int i = 0; i < 3; i++) {
                    assertTrue(s[40 + s[68 + i]] < s[40 + s[69 + i]]);
                }
                assertTrue(s[40 + s[71]] <= 15);
                // each group has as many cells as its size, all in its own strip of the 8x8
                // board: up, right, down, left
                int[] cells = new int[4];
                for (int cell = 0; cell < 64; cell++) {
                    int group = s[132 + cell];
                    if (group >= 0) {
                        cells[group]++;
                        int x = cell % 8, y = cell / 8;
                        assertTrue(new boolean[] {y < 3, x > 4, y > 4, x < 3}[group]);
                    }
                }
                for (int group = 0; group < 4; group++) {
                    assertEquals(s[40 + group], cells[group]);
                }
            }
        }
    }

    /** Builds a fewest-to-most puzzle; a layout that does not fit is built again on the next update. */
    static void fits(int playerLevel) {
        int tries = 0;
        do {
            build(23, playerLevel);
        } while (MainCanvas.nextState != 7 && ++tries < 50);
        assertEquals(7, MainCanvas.nextState);
    }

    @Test
    public void fewestToMostAnswers() {
        MainCanvas.state = new int[201];
        MainCanvas.longState = new long[7];
        int[] direction = {UP, RIGHT, DOWN, LEFT};
        fits(50);
        int[] s = MainCanvas.state;
        MainCanvas.nextState = 4;
        key(23, direction[s[68]]);
        // a direction already taken and a key that is no direction count for nothing
        key(23, direction[s[68]]);
        key(23, FIRE);
        assertEquals(1, s[26]);
        assertEquals(4, MainCanvas.nextState);
        key(23, direction[s[69]]);
        key(23, direction[s[70]]);
        assertEquals(0, MainCanvas.correctCount);
        key(23, direction[s[71]]);
        assertEquals(5, MainCanvas.nextState);
        assertEquals(1, MainCanvas.correctCount);

        fits(50);
        MainCanvas.nextState = 4;
        key(23, direction[s[69]]);
        assertEquals(6, MainCanvas.nextState);
        assertEquals(1, MainCanvas.wrongCount);
    }

    @Test
    public void tileCopyBands() {
        MainCanvas.state = new int[37];
        // level: rows, columns and tiles to choose from
        int[][] bands = {{0, 2, 1, 2}, {10, 2, 1, 2}, {11, 2, 2, 3}, {26, 2, 2, 3}, {27, 2, 3, 4}, {42, 2, 3, 4},
            {43, 2, 4, 5}, {57, 2, 4, 5}, {58, 2, 5, 6}, {73, 2, 5, 6}, {74, 3, 3, 6}, {89, 3, 3, 6}, {90, 3, 4, 6},
            {99, 3, 4, 6}};
        for (int[] band : bands) {
            for (int n = 0; n < 50; n++) {
                build(24, band[0]);
                int[] s = MainCanvas.state;
                assertEquals(4, MainCanvas.nextState);
                assertEquals(band[1], s[1]);
                assertEquals(band[2], s[2]);
                assertEquals(band[3], s[5]);
                // distinct tiles of one of the sprite's six sets
                assertTrue(Arrays.asList("0,16", "16,31", "47,26", "73,28", "101,23", "124,22").contains(s[3] + "," + s[4]));
                for (int i = 0; i < s[5]; i++) {
                    assertTrue(s[6 + i] >= s[3] && s[6 + i] < s[3] + s[4]);
                    for (int j = 0; j < i; j++) {
                        assertNotEquals(s[6 + j], s[6 + i]);
                    }
                }
                // every cell of the pattern is a tile of the row, and every tile of the row is used
                boolean[] used = new boolean[s[5]];
                for (int cell = 0; cell < s[1] * s[2]; cell++) {
                    used[s[12 + cell]] = true;
                }
                for (boolean u : used) {
                    assertTrue(u);
                }
            }
        }
    }

    @Test
    public void tileCopyAnswers() {
        MainCanvas.state = new int[37];
        build(24, 99);
        int[] s = MainCanvas.state;
        MainCanvas.nextState = 5;
        // the cursor runs round the row of tiles both ways
        key(24, LEFT);
        assertEquals(5, s[25]);
        key(24, RIGHT);
        assertEquals(0, s[25]);
        // the cells are checked one by one; the last one right ends the puzzle right
        for (int cell = 0; cell < 12; cell++) {
            assertEquals(cell, s[26]);
            s[25] = s[12 + cell];
            key(24, FIRE);
            update(24);
        }
        assertEquals(7, MainCanvas.nextState);
        assertEquals(1, MainCanvas.correctCount);
        // a wrong tile ends it wrong at once
        build(24, 99);
        MainCanvas.nextState = 5;
        s[25] = s[12];
        key(24, FIRE);
        update(24);
        s[25] = (s[13] + 1) % 6;
        key(24, FIRE);
        update(24);
        assertEquals(8, MainCanvas.nextState);
        assertEquals(1, s[26]);
        assertEquals(1, MainCanvas.wrongCount);
    }

    /** Shapes 1 to 4 fill one corner of their cell: top-right, top-left, bottom-right, bottom-left. */
    static final int[][] CORNER = {null, {1, 0}, {0, 0}, {1, 1}, {0, 1}};

    /** A point of an n x n board (in cell units) mirrored across the line of turn 0..3: across, upright, \, /. */
    static int[] mirror(int turn, int n, int x, int y) {
        switch (turn) {
            case 0:
                return new int[] {x, n - y};
            case 1:
                return new int[] {n - x, y};
            case 2:
                return new int[] {y, x};
            default:
                return new int[] {n - y, n - x};
        }
    }

    @Test
    public void mirrorImageBands() {
        MainCanvas.state = new int[123];
        // level: the band of patterns it draws from
        int[][] bands = {{0, 0}, {9, 0}, {10, 1}, {24, 1}, {25, 2}, {39, 2}, {40, 3}, {54, 3}, {55, 4}, {69, 4},
            {70, 5}, {84, 5}, {85, 6}, {99, 6}};
        for (int[] band : bands) {
            for (int n = 0; n < 40; n++) {
                build(25, band[0]);
                int[] s = MainCanvas.state;
                assertEquals(4, MainCanvas.nextState);
                int size = s[102];
                assertTrue(s[121] >= MainCanvas.boardRanges[band[1]] && s[121] < MainCanvas.boardRanges[band[1] + 1]);
                assertEquals(size * size, MainCanvas.boardCells[s[121]].length);
                // the right choice (board 27) is the board's mirror image across the turn's line,
                // corner shapes turned with it
                int[] image = new int[size * size];
                for (int cell = 0; cell < size * size; cell++) {
                    int x = cell % size, y = cell / size, shape = s[2 + cell] & 15;
                    int[] at = mirror(s[1], 2 * size, 2 * x + 1, 2 * y + 1);
                    int to = at[1] / 2 * size + at[0] / 2;
                    if (shape >= 1 && shape <= 4) {
                        int[] corner = mirror(s[1], size, x + CORNER[shape][0], y + CORNER[shape][1]);
                        for (int k = 1; k <= 4; k++) {
                            if (corner[0] - at[0] / 2 == CORNER[k][0] && corner[1] - at[1] / 2 == CORNER[k][1]) {
                                shape = k;
                                break;
                            }
                        }
                    }
                    image[to] = s[2 + cell] & 0xF0 | shape;
                }
                assertArrayEquals(image, Arrays.copyOfRange(s, 27, 27 + size * size));
                // the two others differ from it (where it is not a match-anything cell), and
                // from each other
                for (int other : new int[] {52, 77}) {
                    assertTrue(differs(s, 27, other, size));
                }
                assertTrue(differs(s, 52, 77, size));
                // the right choice's slot is where board 27 stands; the others take the other slots
                assertEquals(5 + 60 * s[122], s[107]);
                assertEquals(5 + 65 + 125, s[107] + s[109] + s[111]);
                assertTrue(s[107] != s[109] && s[107] != s[111] && s[109] != s[111]);
            }
        }
    }

    static boolean differs(int[] s, int a, int b, int size) {
        for (int cell = 0; cell < size * size; cell++) {
            if ((s[a + cell] & 15) != 5 && s[a + cell] != s[b + cell]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mirror round's art shows what its flips and turns do: shape k fills the corner CORNER[k]
     * of its 11-pixel cell (drawn from the cell's top-left corner), and frames 6 to 9 are the
     * lines of turns 0 to 3 through (88, 70), where the round draws them.
     */
    @Test
    public void mirrorImageArt() {
        Sprite sprite = new Sprite(MainCanvas.loadResource(32, true), 0);
        sprite.prepareImages(31, false);
        for (int k = 1; k <= 4; k++) {
            int[] rgb = draw(sprite, k, 0, 0);
            int x = 2 + 6 * CORNER[k][0], y = 2 + 6 * CORNER[k][1];
            assertTrue(rgb[y * 176 + x] != MARK);
            assertTrue(rgb[(8 - y) * 176 + 8 - x] == MARK);
        }
        int[][] along = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int turn = 0; turn < 4; turn++) {
            int[] rgb = draw(sprite, 6 + turn, 88, 70);
            int dx = along[turn][0], dy = along[turn][1];
            for (int d = -8; d <= 8; d += 16) {
                assertTrue(rgb[(70 + d * dy) * 176 + 88 + d * dx] != MARK);
                assertTrue(rgb[(70 + d * dx) * 176 + 88 - d * dy] == MARK);
            }
        }
    }

    static final int MARK = 0xFF00FF;

    static int[] draw(Sprite sprite, int part, int x, int y) {
        Image img = Image.createImage(176, 220);
        Graphics g = img.getGraphics();
        g.setColor(MARK);
        g.fillRect(0, 0, 176, 220);
        sprite.drawPartSequence(g, part, x, y, 0, 0, 0);
        int[] rgb = new int[176 * 220];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }
}
