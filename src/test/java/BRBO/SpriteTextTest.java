/*
 * Exercises Sprite's text measuring and module drawing against sprite data built byte by byte in
 * memory. font() builds a font whose glyphs all share one module, and measureText leaves its
 * results in the static fields textWidth and lineHeight. The second test builds a one-module,
 * one-palette sprite and prepares its images. It then captures the pixels and transform that
 * drawModule hands to an anonymous Graphics.
 */
package BRBO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

public class SpriteTextTest {
    /** A font with a 3x8 space module and one 5x7 glyph module shared by glyphs 1..58. */
    static byte[] font() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One record and one sequence per glyph, 0 through 58; each count is written as a 16-bit
        // value.
        int glyphs = 59;
        short16(b, 991);
        b.write(0x00); b.write(0x10); b.write(0); b.write(0);   // flags 0x1000
        short16(b, 2);
        b.write(3); b.write(8);
        b.write(5); b.write(7);
        short16(b, glyphs);                                      // part records
        b.write(0); b.write(2); b.write(0); b.write(0);          // record 0: tracking 2
        // Records 1 to 58 all get the same four bytes, so every glyph measures alike.
        for (int g = 1; g < glyphs; g++) {
            b.write(1); b.write(0); b.write(0); b.write(0);
        }
        short16(b, glyphs);                                      // part sequences
        for (int g = 0; g < glyphs; g++) {
            b.write(1); b.write(0); short16(b, g);
        }
        short16(b, 0);
        short16(b, 0);
        short16(b, 0x4444);                                      // no palettes, no pixels
        b.write(0); b.write(1);
        short16(b, 0x0200);
        short16(b, 0);
        short16(b, 0);
        return b.toByteArray();
    }

    /**
     * Writes the low 16 bits of v low byte first: 991 (0x3DF) becomes 0xDF, 0x03.
     */
    static void short16(ByteArrayOutputStream b, int v) {
        b.write(v & 0xFF);
        b.write(v >> 8 & 0xFF);
    }

    @Test
    public void measuresLinesAndPaletteSpacing() {
        Sprite font = new Sprite(font(), 0);
        font.measureText("AB C|A");
        // palettes 0..2 draw one pixel tighter: 3 glyphs of 6 and a space of 4, less the tracking
        assertEquals(21, Sprite.textWidth);
        assertEquals(16, Sprite.lineHeight);
        // With palette 3 no pixel is taken off, so two glyphs give 2 × (5 + 2) − 2 = 12. The
        // palette marker only affects measuring, because paletteIndex stays 0.
        font.measureText("^3AB");
        assertEquals(12, Sprite.textWidth);
        assertEquals(0, font.paletteIndex);
    }

    @Test
    public void decodesPackedRunsAndDrawsAModuleFlippedAndTurned() {
        // Another test may already have set up the device, so Headless starts only when none
        // exists.
        if (DeviceFactory.getDevice() == null) {
            // the host's device makes images
            Headless.main(new String[0]);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        short16(b, 991);
        b.write(0x00); b.write(0x10); b.write(0); b.write(0);
        short16(b, 1);
        b.write(2); b.write(1);                                  // one 2x1 module
        short16(b, 0);
        short16(b, 0);
        short16(b, 0);
        short16(b, 0);
        short16(b, 0x4444);
        b.write(1); b.write(16);                                 // one palette of 16 entries
        for (int i = 0; i < 16; i++) {
            // Only entry 1 differs, so both drawn pixels show how that one entry is converted.
            short16(b, i == 1 ? 0xF00F : 0xF000);
        }
        short16(b, 25840);
        short16(b, 1);
        b.write(0x11);                                           // entry 1, run count 1: 2 pixels
        Sprite sprite = new Sprite(b.toByteArray(), 0);
        // drawModule reads images made here, so this call must come first.
        sprite.prepareImages(1, true);
        // Slots 0 and 1 take the two module pixels and slot 2 the transform passed to drawRegion.
        final int[] drawn = new int[3];
        sprite.drawModule(new Graphics() {
            public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor) {
                // Reads the whole 2x1 source image and ignores the region arguments, so the check
                // covers the module's pixels as stored.
                src.getRGB(drawn, 0, 2, 0, 0, 2, 1);
                drawn[2] = transform;
            }
        }, 0, 0, 0, 6);
        // y flip and rotate: mirrored, then turned by 270 degrees
        assertArrayEquals(new int[] {0xFF0000FF, 0xFF0000FF, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270}, drawn);
    }
}
