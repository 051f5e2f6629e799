package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules app.game's helpers carry, run in the host's class loader (see InHost). */
@RunWith(InHost.class)
public class GameRulesTest {
    /** Little-endian test data. */
    static final class Data extends ByteArrayOutputStream {
        Data b(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        Data s16(int... values) {
            for (int v : values) {
                b(v, v >> 8);
            }
            return this;
        }

        Data s32(int... values) {
            for (int v : values) {
                s16(v, v >> 16);
            }
            return this;
        }

        Data str(String s) throws IOException {
            write(s.getBytes("ISO-8859-1"));
            return this;
        }
    }

    /** Writes resource "/MMN" + key: entry count, each entry's end offset, then the entries. */
    static void resource(String key, Data... entries) throws IOException {
        Data file = new Data().s32(entries.length);
        int end = 0;
        for (Data entry : entries) {
            file.s32(end += entry.size());
        }
        for (Data entry : entries) {
            entry.writeTo(file);
        }
        File out = new File(InHost.DATA, "MMN" + key);
        out.deleteOnExit();
        FileOutputStream stream = new FileOutputStream(out);
        file.writeTo(stream);
        stream.close();
    }

    @Test
    public void resourceFileSeeksForwardAndReopensToSeekBack() throws Exception {
        String key = "res";
        // Type byte first; readShorts, readByteArray and readByteArrays skip one more byte.
        resource(key,
                new Data().b(2, 0).s32(2).s16(0x1234, 0xfffe),
                new Data().b(1, 0).s32(3).b(1, 2, 3),
                new Data().b(0, 0).s32(2).s32(0).s32(2).b(5, 6),
                new Data().b(0).b(new int[300]),
                new Data().b(7).str("abc"));
        SoundManager.openResource(key);
        assertEquals(5, SoundManager.entryCount);
        // Each length leaves out the entry's type byte.
        assertArrayEquals(new int[] {9, 8, 15, 300, 3}, SoundManager.entryLengths);
        // Forward over more than 256 bytes, then back to the start (reopened), then on in order.
        assertEquals("abc", new String(SoundManager.readEntry(4), "ISO-8859-1"));
        assertEquals(7, SoundManager.lastValue);
        assertArrayEquals(new short[] {0x1234, (short) 0xfffe}, SoundManager.readShorts(0));
        assertEquals(2, SoundManager.lastValue);
        assertArrayEquals(new byte[] {1, 2, 3}, SoundManager.readByteArray(1));
        byte[][] rows = SoundManager.readByteArrays(2);
        assertEquals(2, rows.length);
        assertNull(rows[0]);
        assertArrayEquals(new byte[] {5, 6}, rows[1]);
        assertNull(SoundManager.readEntry(5));
        SoundManager.closeStream();
    }

    @Test
    public void stringTableMarksAndBars() throws Exception {
        String key = "str";
        resource(key, new Data().b(0),
                new Data().b(0).s32(4).s32(3, 8, 11, 11).str("@HiHelloa|b"));
        SoundManager.loadStringTable(key, 1);
        PlayerCanvas.mode = 0;
        PlayerCanvas.slots[0].flags[0] = 0;
        assertEquals("Hi", SoundManager.getString(0));
        assertEquals("a|b", SoundManager.getString(2));
        assertNull(SoundManager.getString(3));
        PlayerCanvas.slots[0].flags[0] = 1;
        assertEquals("Hello", SoundManager.getString(0));
        PlayerCanvas.mode = 20;
        assertEquals("a\nb", SoundManager.getString(2));
    }

    @Test
    public void soundSlotsPriorityAndCommandQueue() throws Exception {
        // A MIDI file with one empty track; type 2 is audio/midi, type 0 has no player.
        Data midi = new Data().b(2).str("MThd").b(0, 0, 0, 6, 0, 0, 0, 1, 0, 96)
                .str("MTrk").b(0, 0, 0, 4, 0, 0xff, 0x2f, 0);
        String key = "snd";
        resource(key, midi, new Data().b(0, 0), midi, midi);
        SoundManager.openResource(key);
        SoundManager.init();
        SoundManager.enabled = true;
        SoundManager.registerSound(0);
        SoundManager.registerSound(1);
        SoundManager.registerSound(2);
        SoundManager.unregisterSound(1);
        // Slot 1 is the first free one again, and now holds entry 3, played by its entry index.
        SoundManager.registerSound(3);
        SoundManager.playSound(3, 1);
        assertFalse(SoundManager.isPlaying(0, 3));
        SoundManager.processCommands();
        assertTrue(SoundManager.isPlaying(0, 3));

        Method schedule = SoundManager.class.getDeclaredMethod("schedule",
                int.class, int.class, int.class, int.class, int.class);
        schedule.setAccessible(true);
        // While one plays, a request with a higher priority number or for the same sound is
        // dropped; one with an equal number replaces it.
        schedule.invoke(null, 0, 0, 1, 100, 1);
        schedule.invoke(null, 0, 3, 1, 100, 0);
        assertTrue(SoundManager.isPlaying(0, 3));
        schedule.invoke(null, 0, 2, 1, 100, 0);
        assertFalse(SoundManager.isPlaying(0, 3));
        SoundManager.processCommands();
        assertTrue(SoundManager.isPlaying(0, 2));

        SoundManager.requestStop(0);
        assertTrue(SoundManager.isPlaying(0, 2));
        SoundManager.processCommands();
        assertFalse(SoundManager.isPlaying(0, 2));
        SoundManager.closeStream();
    }

    @Test
    public void hitTestFindsTheSizelessItemAmongExtendedParts() {
        Data set = new Data().s16(0).s32(0x4000)                 // 5-byte part entries
                .s16(2).b(0, 0, 4, 4)                               // items: a point, a 4x4 box
                .s16(2).b(1, 0, 0, 0, 0, 0, 7, 9, 0, 0)             // the box, then the point at 7,9
                .s16(1).b(2, 0).s16(0).b(0, 0, 0, 0)
                .s16(1).b(0, 1, 0, 0, 0)                            // one frame entry: group 0
                .s16(1).b(1, 0).s16(0);
        Animation a = new Animation();
        a.load(set.toByteArray(), 0, -1, false);
        assertArrayEquals(new int[] {7, 9}, a.hitTestPart(0, 0, new int[2], 0, 0));
    }

    @Test
    public void isqrtIsTheFloorOfTheRoot() {
        for (long v = 0; v < 100000; v++) {
            assertEquals((int) Math.sqrt(v), SoundManager.isqrt(v));
        }
        assertEquals(65535, SoundManager.isqrt(0xffffffffL));
    }

    @Test
    public void randomRangeExcludesMaxAndRandomExcludingSkipsItsValue() {
        SoundManager.random = new Random(7);
        assertEquals(5, SoundManager.randomRange(5, 5));
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 1000; i++) {
            int v = SoundManager.randomRange(3, 7);
            assertTrue(v >= 3 && v < 7);
            seen[v - 3] = true;
            v = SoundManager.randomExcluding(0, 3, 1);
            assertTrue(v == 0 || v == 2);
        }
        assertArrayEquals(new boolean[] {true, true, true, true}, seen);
    }

    @Test
    public void animationLoadsSetAndMeasuresAndDrawsTextThroughCharMap() throws Exception {
        Data set = new Data().s16(0).s32(0)
                .s16(3).b(3, 8, 4, 8, 6, 8)                         // items: space, two glyphs
                .s16(3).b(0, 1, 2, 0, 1, 0, 0, 0, 2, 1, 0, 0)       // part 0: spacing 1, baseline 2
                .s16(1).b(3, 0).s16(0).b(0, 0, 0, 0)                // group 0: the font's parts
                .s16(0).s16(0)                                      // no frame entries, no frames
                .s16(21781).b(1, 2).s16(0, 0x7c00)                  // RGB555: transparent, red
                .s16(5632);                                         // 4-bit pixels
        for (int pixels : new int[] {24, 32, 48}) {                       // 3x8, 4x8, 6x8: red, clear
            set.s16(pixels / 2);
            for (int i = 0; i < pixels / 2; i++) {
                set.b(0x10);
            }
        }
        Animation font = new Animation();
        font.load(set.toByteArray(), 0, -1, false);
        font.createImages(0, 0, -1, -1, 0);
        Image a = font.images[0][1];
        int[] rgb = new int[2];
        a.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] {0xfff80000, 0}, rgb);

        font.charMap = new byte[128];
        font.charMap['A'] = 1;
        font.charMap['B'] = 2;
        font.measureText("AB\nA");
        assertEquals(10, Animation.maxLineWidth);
        assertEquals(16, Animation.lineHeight);

        final StringBuilder drawn = new StringBuilder();
        Graphics g = new Graphics() {
            public void drawRegion(Image src, int srcX, int srcY, int w, int h, int transform,
                    int x, int y, int anchor) {
                drawn.append(w).append('@').append(x).append(',').append(y).append(' ');
            }
        };
        PlayerCanvas.state = 0;
        // Bold ({}) draws a glyph twice, one pixel apart; part 2 sits one pixel right of the pen.
        font.drawText(g, "A {B}\nA", 10, 20, Graphics.TOP | Graphics.LEFT, 0);
        assertEquals("4@10,18 6@20,18 6@21,18 4@10,26 ", drawn.toString());
    }
}
