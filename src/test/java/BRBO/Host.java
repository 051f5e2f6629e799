package BRBO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Runs the suite's MIDlet in the host, headless, in the test's JVM (the system class loader, so the
 * test sees the program's own statics), and types keys through the host's input path.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Starts the MIDlet with the suite's attributes, as a launch from the suite's jar has them. */
    static void start() throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "ISO-8859-1");
        out.write("MIDlet-Name: BRBO\nMIDlet-Vendor: BRBO\nMIDlet-Version: " + System.getProperty("suite.version") + "\n");
        out.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "BRBO.GameMIDlet"});
    }

    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(160);
    }

    /**
     * Runs an action between frames: the canvas's hidden bit stops the frame loop's state code
     * while the action sets the program's state up.
     */
    static void betweenFrames(Runnable action) throws InterruptedException {
        MainCanvas.runFlags |= 2;
        Thread.sleep(250);
        try {
            action.run();
        } finally {
            MainCanvas.runFlags &= ~2;
        }
    }

    /** Starts the program and fills the profile at the title, so the main menu stays up. */
    static void toMenu() throws Exception {
        start();
        if (!waitForState(4, 30000)) {
            throw new AssertionError("no title screen");
        }
        betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.writeSaveString(7, "AB");
                MainCanvas.setSaveByte(13, 0);
                MainCanvas.setSaveShort(14, 1990);
            }
        });
        press(FIRE);
        if (!waitForState(5, 15000)) {
            throw new AssertionError("no main menu");
        }
        Thread.sleep(500);
    }

    /**
     * From the main menu, takes the practice path (its sub-state 2, which no menu row reaches in
     * this build) with all topics unlocked, and picks category, topic and difficulty with keys as
     * a player does; returns once the round is the current state.
     */
    static void practice(int category, int topic, int difficulty) throws Exception {
        betweenFrames(new Runnable() {
            public void run() {
                MainCanvas.setSaveShort(441, 0xFFF);
                MainCanvas.nextState = 2;
            }
        });
        waitForSubState(3);
        // categories stand in two columns
        if ((category & 1) != 0) {
            press(RIGHT);
        }
        if (category >= 2) {
            press(DOWN);
        }
        press(FIRE);
        waitForSubState(5);
        for (int i = 0; i < topic; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForSubState(7);
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(FIRE);
        if (!waitForState(14 + category * 3 + topic, 20000)) {
            throw new AssertionError("round not started");
        }
    }

    /** Waits for the current screen's sub-state, so that a key is read by the list it is meant for. */
    static void waitForSubState(int subState) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (MainCanvas.subState != subState) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("sub-state " + subState + " not reached");
            }
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Lets rules tests touch GameData with no host running: it reads the suite's version when first loaded. */
    static void withoutHost() {
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                }));
        ScreenManager.midlet = new GameMIDlet();
    }

    /** An empty state queue, as initGame leaves it. */
    static void emptyQueue() {
        MainCanvas.stateStack = new int[32];
        for (int i = 0; i < 32; i++) {
            MainCanvas.stateStack[i] = -1;
        }
        MainCanvas.stateHead = 0;
        MainCanvas.stateTail = 0;
        MainCanvas.stateCount = 0;
        MainCanvas.leavingState = false;
        MainCanvas.dropState = false;
        MainCanvas.stateInserted = false;
    }

    /** The round's counters before an answer, to compare with those after it. */
    static final class Score {
        final int playerLevel = MainCanvas.playerLevel, roundScore = MainCanvas.roundScore, streak = MainCanvas.streak,
                right = MainCanvas.correctCount, wrong = MainCanvas.wrongCount;

        void right() {
            Assert.assertEquals(right + 1, MainCanvas.correctCount);
            Assert.assertEquals(streak + 1, MainCanvas.streak);
            Assert.assertTrue(MainCanvas.playerLevel > playerLevel);
            Assert.assertTrue(MainCanvas.roundScore > roundScore);
            Assert.assertEquals(MainCanvas.rankFromScore(MainCanvas.roundScore), MainCanvas.rank);
        }

        void wrong() {
            Assert.assertEquals(wrong + 1, MainCanvas.wrongCount);
            Assert.assertEquals(0, MainCanvas.streak);
            Assert.assertTrue(MainCanvas.playerLevel < playerLevel);
            Assert.assertTrue(MainCanvas.roundScore < roundScore);
            Assert.assertEquals(MainCanvas.rankFromScore(MainCanvas.roundScore), MainCanvas.rank);
        }
    }

    static int state() {
        return MainCanvas.stateStack == null ? -1 : MainCanvas.stateStack[MainCanvas.stateHead];
    }

    /** Waits up to the given time for the given state to be the current one. */
    static boolean waitForState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
