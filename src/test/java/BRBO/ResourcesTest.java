/*
 * Reads the build's packs through MainCanvas.loadResource and checks them as the screens use them:
 * sprites and fonts are built into Sprite objects and drawn under each palette their mask selects,
 * full-screen sprites are checked for covering every pixel, the string archive is read and every
 * string is measured and drawn in each font, and sounds and data packs are checked for format and
 * size. Every test loads through ScreenManager.midlet, which host() sets once. The last test swaps
 * in a MIDlet from a throttling class loader and puts a GameMIDlet back afterwards.
 */
package BRBO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import jukebox.CMIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The resources the build writes (src/build/PackGen.java), read through the program's own loader
 * (MainCanvas.loadResource) and drawn with its Sprite, as the screens use them.
 */
public class ResourcesTest {
    /**
     * Each sprite id a screen loads: the union of the palette masks its screens pass, and how many
     * part sequences the code reaches (the largest index it draws, plus one).
     */
    static final int[][] SPRITES = {
        // id, mask, part sequences
        {0, 1, 1}, {1, 1, 14}, {5, 1, 2}, {6, 3, 4}, {7, 1, 1}, {8, 1, 1}, {9, 1, 6}, {10, 1, 8},
        {13, 63, 1}, {14, 63, 2}, {15, 63, 0}, {16, 1, 11}, {17, 31, 4}, {23, 1, 3}, {24, 1, 146},
        {25, 255, 4}, {26, 15, 10}, {27, 1, 4}, {28, 31, 14}, {29, 1, 23}, {30, 3, 5}, {31, 31, 44},
        {32, 31, 16}, {33, 15, 16}, {34, 3, 112}, {36, 1, 1}, {37, 1, 6}, {38, 3, 2},
    };
    /** The fonts (lazy) and the masks they are loaded with. */
    static final int[][] FONTS = {{2, 31}, {3, 15}, {4, 63}};
    /**
     * Sound ids; each must parse as a MIDI sequence.
     */
    static final int[] SOUNDS = {19, 20, 21, 22, 41, 42, 43, 44, 45, 46, 47, 48, 50, 51, 52, 53, 54,
        55, 56, 57, 58, 59, 63, 64, 65, 66, 67, 68};

    @BeforeClass
    public static void host() {
        // the host's device makes images; the program opens its packs through its MIDlet's class
        if (DeviceFactory.getDevice() == null) {
            // The host starts only when no device exists yet, so a host already started by another
            // test class in the same JVM is reused.
            Headless.main(new String[0]);
        }
        ScreenManager.midlet = new GameMIDlet();
    }

    static Sprite load(int id, int mask) {
        Sprite sprite = new Sprite(MainCanvas.loadResource(id, true), 0);
        // The flag is true exactly for ids 2 to 4, the font ids that FONTS lists.
        sprite.prepareImages(mask, id >= 2 && id <= 4);
        return sprite;
    }

    static Graphics canvas() {
        // A fresh 176x220 image, the screen size used across these tests; drawing onto it checks
        // that no index or palette throws.
        return Image.createImage(176, 220).getGraphics();
    }

    @Test
    public void spritesDrawEveryIndexUnderEveryPalette() {
        Graphics g = canvas();
        for (int[] s : SPRITES) {
            Sprite sprite = load(s[0], s[1]);
            assertTrue("sprite " + s[0] + " has modules", sprite.moduleCount > 0);
            assertTrue("sprite " + s[0] + " has " + s[2] + " part sequences",
                    sprite.partCount != null ? sprite.partCount.length >= s[2] : s[2] == 0);
            for (int p = 0; p < 16; p++) {
                // Bit p of the mask selects palette p; for example, mask 31 draws under palettes 0
                // to 4 and mask 255 under 0 to 7.
                if ((s[1] & 1 << p) != 0) {
                    sprite.paletteIndex = p;
                    for (int i = 0; i < s[2]; i++) {
                        sprite.drawPartSequence(g, i, 88, 110, 0, 0, 0);
                    }
                }
            }
        }
        // the top bar draws module 2 of id 15; the scales round plays animations 0..19 of id 29
        Sprite bar = load(15, 63);
        // Palettes 0 to 5, the bits of mask 63.
        for (int p = 0; p < 6; p++) {
            bar.paletteIndex = p;
            bar.drawModule(g, 2, 34, 0, 0);
        }
        Sprite scales = load(29, 1);
        for (int a = 0; a < 20; a++) {
            scales.setAnimation(a, true);
            scales.drawAnimated(g, 88, 184, 0, 0, 0);
        }
    }

    /** Screens that draw a full-screen sprite in place of clearing get an opaque one. */
    @Test
    public void fullScreenSpritesAreOpaque() {
        Sprite background = load(13, 63);
        for (int p = 0; p < 6; p++) {
            background.paletteIndex = p;
            // All 220 rows are checked, since the background is drawn at the screen centre in
            // place of clearing.
            assertOpaque(background, 88, 110, 220, "background, palette " + p);
        }
        assertOpaque(load(36, 1), 88, 110, 220, "title");
        // Drawn at the origin, the header must cover the top 34 rows.
        assertOpaque(load(16, 1), 0, 0, 34, "menu header");
    }

    static void assertOpaque(Sprite sprite, int x, int y, int rows, String what) {
        // The check runs over two backgrounds; every checked pixel must differ from the colour it
        // was drawn over.
        for (int marker : new int[] {0xFF00FF, 0x00FF00}) {
            Image img = Image.createImage(176, 220);
            Graphics g = img.getGraphics();
            g.setColor(marker);
            g.fillRect(0, 0, 176, 220);
            sprite.drawPartSequence(g, 0, x, y, 0, 0, 0);
            int[] rgb = new int[176 * rows];
            img.getRGB(rgb, 0, 176, 0, 0, 176, rows);
            for (int i = 0; i < rgb.length; i++) {
                // The mask drops the alpha byte of the ARGB value that getRGB returns.
                assertTrue(what + " leaves pixel " + i % 176 + "," + i / 176 + " uncovered", (rgb[i] & 0xFFFFFF) != marker);
            }
        }
    }

    static String[] strings() throws Exception {
        byte[] bs = MainCanvas.loadResource(35, true);
        // These are declared methods made accessible by reflection; the count sizes the array,
        // then each string is read by its index.
        Method count = MainCanvas.class.getDeclaredMethod("readArchiveCount", byte[].class);
        Method string = MainCanvas.class.getDeclaredMethod("readArchiveString", byte[].class, int.class);
        count.setAccessible(true);
        string.setAccessible(true);
        String[] strings = new String[(Integer) count.invoke(null, bs)];
        for (int k = 0; k < strings.length; k++) {
            strings[k] = (String) string.invoke(null, bs, k);
        }
        return strings;
    }

    @Test
    public void stringsMeasureAndDrawInEveryFont() throws Exception {
        String[] strings = strings();
        // At least 284 strings, since the code reads indices up to 283.
        assertTrue("the code reads strings up to 283", strings.length >= 284);
        Graphics g = canvas();
        for (int[] f : FONTS) {
            Sprite font = load(f[0], f[1]);
            for (int p = 0; p < 16; p++) {
                if ((f[1] & 1 << p) != 0) {
                    font.paletteIndex = p;
                    for (int k = 0; k < strings.length; k++) {
                        assertNotNull("string " + k, strings[k]);
                        font.measureText(strings[k]);
                        font.drawText(g, strings[k], 0, 0, 0);
                    }
                    // A negative ten-digit number draws the minus sign and every digit in each
                    // palette.
                    font.drawNumber(g, -1234567890, 88, 110, 3);
                }
            }
        }
    }

    /** Every character the strings use, the letters of the name grid and the digits have a glyph
     *  that draws something other than the fallback box or nothing. */
    @Test
    public void fontsHaveAGlyphForEveryCharacterUsed() throws Exception {
        TreeSet<Character> used = new TreeSet<Character>();
        for (String s : strings()) {
            // Capital letters, digits and these signs are appended to every string, so they are
            // checked even if no string uses them; the set drops duplicates.
            for (char c : (s + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789?=/%-+*").toCharArray()) {
                used.add(c);
            }
        }
        // A space draws nothing, so it would fail the check against the empty string.
        used.remove(' ');
        used.remove('|');
        for (int[] f : FONTS) {
            Sprite font = load(f[0], f[1]);
            int[] box = glyph(font, "\u00AA");
            int[] none = glyph(font, "");
            for (char c : used) {
                int[] drawn = glyph(font, String.valueOf(c));
                assertFalse("font " + f[0] + " draws " + c + " as the box", Arrays.equals(box, drawn));
                assertFalse("font " + f[0] + " draws nothing for " + c, Arrays.equals(none, drawn));
            }
        }
    }

    static int[] glyph(Sprite font, String s) {
        Image img = Image.createImage(32, 32);
        Graphics g = img.getGraphics();
        // A mid-grey fill lets both dark and light glyph pixels change the tile.
        g.setColor(0x808080);
        g.fillRect(0, 0, 32, 32);
        font.drawText(g, s, 2, 2, 0);
        int[] rgb = new int[32 * 32];
        img.getRGB(rgb, 0, 32, 0, 0, 32, 32);
        return rgb;
    }

    @Test
    public void soundsAreMidiAndDataFillTheirSizes() throws Exception {
        for (int id : SOUNDS) {
            byte[] bs = MainCanvas.loadResource(id, true);
            // MidiSystem.getSequence throws on bytes that are not a MIDI file, so parsing checks
            // the format, and at least one track must be present.
            assertTrue("sound " + id, MidiSystem.getSequence(new ByteArrayInputStream(bs)).getTracks().length > 0);
        }
        // Data pack ids with the exact byte lengths they must have.
        int[][] data = {{11, 310}, {39, 778}, {40, 1710}};
        for (int[] d : data) {
            byte[] bs = MainCanvas.loadResource(d[0], true);
            assertEquals(d[1], bs.length);
            int set = 0;
            for (byte b : bs) {
                // The OR of all bytes is zero only if every byte is zero.
                set |= b;
            }
            assertTrue("data " + d[0] + " is not all zero", set != 0);
        }
        // This image is read straight from the classpath, not through loadResource.
        Image lock = Image.createImage("/lock.png");
        assertTrue(lock.getWidth() > 0 && lock.getHeight() > 0);
    }

    /** A MIDlet defined by a loader whose resource streams report none available and give 100 bytes a read. */
    public static final class Trickle extends CMIDlet {
        /**
         * startApp does nothing; only construction through the throttling loader is used.
         */
        protected void startApp() {}
    }

    @Test
    public void packsLoadWholeFromStreamsThatGiveThemInParts() throws Exception {
        byte[] whole = MainCanvas.loadResource(24, true);
        ClassLoader loader = new ClassLoader(ResourcesTest.class.getClassLoader()) {
            // Every class except Trickle is delegated to the parent; Trickle is defined by this
            // loader, so its resource lookups go through the override below.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Trickle.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
                    ByteArrayOutputStream code = new ByteArrayOutputStream();
                    // Copies the class file one byte at a time until end of stream.
                    for (int b; (b = in.read()) != -1;) {
                        code.write(b);
                    }
                    return defineClass(name, code.toByteArray(), 0, code.size());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            // Each stream reports zero bytes available and returns at most 100 bytes per read, so
            // loadResource must keep reading until end of stream instead of relying on available()
            // or on a single read.
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int available() {
                        return 0;
                    }

                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        };
        // The cast works because CMIDlet itself still comes from the parent loader.
        ScreenManager.midlet = (CMIDlet) loader.loadClass(Trickle.class.getName()).newInstance();
        try {
            // Loading through the trickling streams must give the same bytes as the normal load.
            assertArrayEquals(whole, MainCanvas.loadResource(24, true));
        } finally {
            // Restored in finally, so later tests load through the normal loader even when the
            // assertion fails.
            ScreenManager.midlet = new GameMIDlet();
        }
    }
}
