package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The screens laid over a round or over the main menu, run from the MIDlet's start by keys through
 * the host's input path: the pause menu (26) with its confirmation (27), options (11), about (10),
 * how to play (9), and, behind the main menu's locked rows, the progress chart (7) and the best
 * scores (8). The tests share the one program start, in name order; each begins and ends at the
 * main menu. Each key waits for its effect, so no two keys fall into one frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverlayScreensTest {
    interface Value {
        int get();
    }

    static final Value STATE = () -> Host.state();
    static final Value SUB = () -> MainCanvas.subState;
    static final Value SEL = () -> MainCanvas.menuSel;
    static final Value SOUND = () -> MainCanvas.soundEnabled ? 1 : 0;
    static final Value AREA = () -> GameData.menuState == null ? -1 : GameData.menuState[0];
    static final Value GAME = () -> GameData.menuState == null ? -1 : GameData.menuState[1];
    static final Value LINE = () -> GameData.menuState == null ? -1 : GameData.menuState[3];

    @BeforeClass
    public static void start() throws Exception {
        Host.toMenu();
    }

    /** After a test that failed half-way, the next one still begins at the main menu's rows. */
    @Before
    public void atMenu() throws InterruptedException {
        int sub = MainCanvas.subState;
        if (Host.state() != 5 || MainCanvas.nextQueuedState() != -1 || sub != 1 && sub != 8) {
            Host.betweenFrames(new Runnable() {
                public void run() {
                    MainCanvas.clearQueuedStates();
                    MainCanvas.pushState(5, true);
                    MainCanvas.advanceState();
                    MainCanvas.menuCount = 0;
                }
            });
            menuReady();
        }
    }

    /** Waits up to 20 s for the value to be the expected one. */
    static void waitFor(String what, int expected, Value value) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (value.get() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(what, expected, value.get());
    }

    /** Presses the key and waits for the value it moves. */
    static void press(int key, Value value, int expected) throws InterruptedException {
        Host.press(key);
        waitFor("after key " + key, expected, value);
    }

    /** Presses the key and waits for the state it leads to, and for that state's first update. */
    static void toState(int key, int state) throws InterruptedException {
        press(key, STATE, state);
        Thread.sleep(200);
    }

    /** Moves a menu's selection to the row. */
    static void select(int row) throws InterruptedException {
        while (MainCanvas.menuSel != row) {
            int sel = MainCanvas.menuSel;
            press(sel < row ? Host.DOWN : Host.UP, SEL, sel < row ? sel + 1 : sel - 1);
        }
    }

    /** The state in the slot under the current one. */
    static int beneath() {
        return MainCanvas.stateStack[(MainCanvas.stateHead + 1) % 32];
    }

    /**
     * The practice path as Host.practice takes it (its sub-state 2, which no menu row reaches in
     * this build), with all games open, easy.
     */
    static void practice(int area, int game) throws InterruptedException {
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.setSaveShort(441, 0xFFF);
                MainCanvas.nextState = 2;
            }
        });
        waitFor("areas", 3, SUB);
        // areas stand in two columns
        if ((area & 1) != 0) {
            press(Host.RIGHT, SEL, 1);
        }
        if (area >= 2) {
            press(Host.DOWN, SEL, area);
        }
        press(Host.FIRE, SUB, 5);
        select(game);
        press(Host.FIRE, SUB, 7);
        press(Host.FIRE, STATE, 14 + area * 3 + game);
    }

    /**
     * Waits for the main menu's nine rows with the selection on the first, as the menu builds them
     * when it is entered or a screen over it is left.
     */
    static void menuReady() throws InterruptedException {
        waitFor("main menu", 5, STATE);
        waitFor("menu rows", 1, () -> MainCanvas.subState == 1 && MainCanvas.menuCount == 9 && MainCanvas.menuSel == 0 ? 1 : 0);
    }

    /** At the main menu's rows, chooses the row with fire. */
    static void menuRow(int row, int state) throws InterruptedException {
        if (MainCanvas.subState == 8) {
            // the greeting is up: the first key only puts it away
            press(Host.UP, SUB, 1);
        }
        menuReady();
        select(row);
        toState(Host.FIRE, state);
    }

    /** Back from a screen laid over the main menu. */
    static void backToMenu() throws InterruptedException {
        press(Host.SOFT2, STATE, 5);
        menuReady();
    }

    /** Hides the canvas behind another screen of the host (as an incoming call does), then shows it. */
    static void hideAndShow() throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(ScreenManager.canvas);
    }

    /** The frame last drawn, from the canvas's offscreen buffer (0xRRGGBB). */
    static int[] screen() throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] pixels = new int[176 * 220];
        ((Image) buffer.get(ScreenManager.canvas)).getRGB(pixels, 0, 176, 0, 0, 176, 220);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /**
     * Job 6: a round paused by the back soft key and by hiding the canvas; resume goes on with the
     * round where it was, sound turns on and off, how to play shows the paused round's game, and
     * the main menu is reached only through the confirmation's yes.
     */
    @Test
    public void job06PauseMenu() throws Exception {
        practice(0, 1);
        // past the round's intro panel
        waitFor("intro panel", 0, SUB);
        Host.press(Host.FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (MainCanvas.subState < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(MainCanvas.subState >= 2);

        toState(Host.SOFT2, 26);
        assertEquals(15, beneath());
        assertTrue(GameData.menuActive);
        assertEquals(0, MainCanvas.menuSel);
        int phase = MainCanvas.subState;
        // resume: the round goes on without starting over
        toState(Host.FIRE, 15);
        assertFalse(GameData.menuActive);
        Thread.sleep(300);
        assertTrue("round went on from phase " + phase + ", not " + MainCanvas.subState, MainCanvas.subState >= phase);

        // hidden during play, the round comes back paused
        hideAndShow();
        waitFor("paused", 26, STATE);
        Thread.sleep(200);
        assertEquals(15, beneath());

        // sound, row 4
        select(4);
        int sound = SOUND.get();
        press(Host.FIRE, SOUND, 1 - sound);
        press(Host.FIRE, SOUND, sound);

        // how to play, row 6: the paused round's game, inside the menu's box, keys do not browse
        int roundNext = MainCanvas.nextState;
        select(6);
        toState(Host.FIRE, 9);
        assertEquals(26, beneath());
        waitFor("area", 0, AREA);
        waitFor("game", 1, GAME);
        Host.press(Host.RIGHT);
        Thread.sleep(200);
        assertEquals(1, GAME.get());
        assertEquals(MainCanvas.strings[130], GameData.menuItems[16 + 3 * AREA.get() + GAME.get()]);
        toState(Host.SOFT2, 26);
        assertEquals(roundNext, MainCanvas.nextState);

        // main menu, row 3: no keeps the round paused, yes ends it
        select(3);
        toState(Host.FIRE, 27);
        toState(Host.SOFT2, 26);
        assertEquals(15, beneath());
        toState(Host.FIRE, 27);
        toState(Host.SOFT1, 5);
        assertFalse(GameData.menuActive);
        // the round's results are not queued any more
        assertEquals(-1, MainCanvas.nextQueuedState());
        menuReady();
    }

    /**
     * Job 8: options from main-menu row 5: sound on and off; the profile page (behind the locked
     * profile row) lists the saved fields, and one of them is edited on the profile entry and shown
     * changed on the return.
     */
    @Test
    public void job08Options() throws Exception {
        menuRow(5, 11);
        waitFor("option rows", 1, SUB);
        int sound = SOUND.get();
        press(Host.FIRE, SOUND, 1 - sound);
        assertEquals(MainCanvas.strings[27] + MainCanvas.strings[sound == 1 ? 29 : 28], MainCanvas.labels[4]);
        press(Host.FIRE, SOUND, sound);
        assertEquals(MainCanvas.strings[27] + MainCanvas.strings[sound == 1 ? 28 : 29], MainCanvas.labels[4]);

        // the profile row is locked: it does nothing
        select(3);
        Host.press(Host.FIRE);
        Thread.sleep(200);
        assertEquals(1, MainCanvas.subState);
        Host.betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.nextState = 2;
            }
        });
        waitFor("profile page", 3, SUB);
        assertEquals("AB", MainCanvas.labels[8]);
        assertEquals(MainCanvas.strings[208], MainCanvas.labels[9]);
        assertEquals("1/1/1990", MainCanvas.labels[10]);

        // the hand, row 1: the profile entry's choice, changed and confirmed
        select(1);
        toState(Host.FIRE, 30);
        waitFor("choice", 3, SUB);
        press(Host.DOWN, () -> MainCanvas.state[0], 1);
        toState(Host.FIRE, 11);
        waitFor("profile page", 3, SUB);
        assertEquals(1, MainCanvas.getSaveByte(13));
        assertEquals(MainCanvas.strings[209], MainCanvas.labels[9]);
        assertEquals(0, MainCanvas.returnFlag);

        // back to the option rows, then to the menu
        press(Host.SOFT2, SUB, 1);
        backToMenu();
    }

    /** Job 9: about, main-menu row 6: the text carries the suite's version and scrolls round. */
    @Test
    public void job09About() throws Exception {
        menuRow(6, 10);
        String text = MainCanvas.labels[0];
        assertTrue(text, text.startsWith("VERSION " + System.getProperty("suite.version") + "|"));
        assertFalse(text.contains("x.x.x"));
        // the text is taller than its box: it scrolls down, then starts over at the top
        long end = System.currentTimeMillis() + 20000;
        int top = 0;
        while (System.currentTimeMillis() < end && !(top > 20 && GameData.aboutOffset < top)) {
            top = Math.max(top, GameData.aboutOffset);
            Thread.sleep(10);
        }
        assertTrue("scrolled to " + top, top > 20);
        assertTrue(GameData.aboutOffset < top);
        backToMenu();
    }

    /** Job 10: how to play from main-menu row 7: area and game chosen, each with its description. */
    @Test
    public void job10HowToPlay() throws Exception {
        menuRow(7, 9);
        assertFalse(GameData.menuActive);
        waitFor("area", 0, AREA);
        assertEquals(0, GAME.get());
        // the areas wrap round: left from the first is the last; then its game 2
        press(Host.LEFT, AREA, 3);
        press(Host.DOWN, LINE, 1);
        press(Host.RIGHT, GAME, 1);
        press(Host.RIGHT, GAME, 2);
        assertEquals(MainCanvas.strings[140], GameData.menuItems[16 + 3 * AREA.get() + GAME.get()]);
        // right from the last area is the first, which starts at its first game
        press(Host.UP, LINE, 0);
        press(Host.RIGHT, AREA, 0);
        assertEquals(0, GAME.get());
        assertEquals(MainCanvas.strings[129], GameData.menuItems[16 + 3 * AREA.get() + GAME.get()]);
        backToMenu();
    }

    /**
     * Job 11: behind main-menu rows 3 and 4 (locked), the progress chart and the best scores,
     * queued over the main menu as its rows queue their screens.
     */
    @Test
    public void job11ChartAndRecords() throws Exception {
        Host.betweenFrames(new Runnable() {
            public void run() {
                // three finished tests
                MainCanvas.saveData[436] = 3;
                for (int n = 1; n <= 3; n++) {
                    for (int i = 0; i < 5; i++) {
                        MainCanvas.saveData[391 + 5 * n + i] = (byte) (10 * n + 15 * i);
                    }
                }
                MainCanvas.insertState(7);
            }
        });
        waitFor("chart", 7, STATE);
        waitFor("all areas", 5, SUB);
        // the first key only puts the hint away; then the views turn round, 6 of them
        press(Host.RIGHT, () -> MainCanvas.messagePhase, 0);
        assertEquals(5, MainCanvas.nextState);
        press(Host.RIGHT, SUB, 0);
        Thread.sleep(200);
        // area 0's third test is drawn at x 20 + 2*19, in its colour
        int y = 158 - MainCanvas.saveData[391 + 15] * 90 * 220 / 204 / 100;
        assertEquals(GameData.seriesColors[0], screen()[(y + 3) * 176 + 58 + 3]);
        press(Host.LEFT, SUB, 5);
        backToMenu();

        Host.betweenFrames(new Runnable() {
            public void run() {
                // area 1, game 2, medium
                MainCanvas.setSaveInt(247 + 4 * (9 * 1 + 3 * 2 + 1), 1234);
                MainCanvas.insertState(8);
            }
        });
        waitFor("best scores", 8, STATE);
        Value area = () -> GameData.cursorState == null ? -1 : GameData.cursorState[0];
        waitFor("area", 0, area);
        press(Host.RIGHT, area, 1);
        press(Host.DOWN, () -> GameData.cursorState[3], 1);
        press(Host.RIGHT, () -> GameData.cursorState[1], 1);
        press(Host.RIGHT, () -> GameData.cursorState[1], 2);
        assertEquals(MainCanvas.strings[58], MainCanvas.message);
        Thread.sleep(200);
        // the medium row shows four digits, the easy row one: right-aligned at x 147
        int[] frame = screen();
        assertTrue(inkWidth(frame, 106) < 12);
        assertTrue(inkWidth(frame, 119) > 24);
        backToMenu();
    }

    /** How far left of x 147 a text line at the given y has pixels unlike its background. */
    static int inkWidth(int[] frame, int y) {
        int background = frame[(y + 4) * 176 + 90];
        int left = 147;
        for (int x = 90; x < 147; x++) {
            for (int row = y; row < y + 9; row++) {
                if (frame[row * 176 + x] != background && x < left) {
                    left = x;
                }
            }
        }
        return 147 - left;
    }
}
