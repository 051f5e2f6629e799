import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the resources the program loads: the packs /BRBO/<name> that MainCanvas.loadResource reads
 * and /lock.png. Run by the build (JDK single-file launcher, with the compiled classes on the class
 * path): java PackGen.java <dir of strings.txt and data/> <output class directory>.
 *
 * Each resource is written at its offset in its pack, inside its size; both come from MainCanvas's
 * own tables (packOf, packName, resourceOffset, resourceSize). Bytes between resources are zero.
 * Sprites are plain placeholders: flat shapes in the layout Sprite.load reads. Fonts hold 5x7 glyphs
 * with a one-pixel outline. Strings and data are encoded from the readable files beside this one.
 */
public class PackGen {
    // ---- what each loaded resource id is

    /** Sprite ids a screen loads (GameData.loaderScreen's tables), with the palettes each needs. */
    static final int[][] SPRITES = {
        // id, palettes (one more than the highest bit of any palette mask its screens pass)
        {0, 1}, {1, 1}, {2, 5}, {3, 4}, {4, 6}, {5, 1}, {6, 2}, {7, 1}, {8, 1}, {9, 1}, {10, 1},
        {13, 6}, {14, 6}, {15, 6}, {16, 1}, {17, 5}, {23, 1}, {24, 1}, {25, 8}, {26, 4}, {27, 1},
        {28, 5}, {29, 1}, {30, 2}, {31, 5}, {32, 5}, {33, 4}, {34, 2}, {36, 1}, {37, 1}, {38, 2},
    };
    /** Sound ids a screen loads: 19..22 (title and menus), 50..54 (results), the rest in rounds. */
    static final int[] SOUNDS = {19, 20, 21, 22, 41, 42, 43, 44, 45, 46, 47, 48, 50, 51, 52, 53, 54,
        55, 56, 57, 58, 59, 63, 64, 65, 66, 67, 68};
    /** Strings (35), roundTable (11), the puzzles of the scales round (39), the archive (40). */
    static final int STRINGS = 35;
    static final int[] DATA = {11, 39, 40};

    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Class<?> canvas = Class.forName("BRBO.MainCanvas");
        Method packOf = table(canvas, "packOf");
        Method packName = table(canvas, "packName");
        Method offsetOf = table(canvas, "resourceOffset");
        Method sizeOf = table(canvas, "resourceSize");

        Map<Integer, byte[]> resources = new TreeMap<Integer, byte[]>();
        for (int[] s : SPRITES) {
            resources.put(s[0], sprite(s[0], s[1]).bytes());
        }
        for (int id : SOUNDS) {
            resources.put(id, midi(id));
        }
        resources.put(STRINGS, strings(src.resolve("strings.txt")));
        for (int id : DATA) {
            resources.put(id, data(src.resolve("data").resolve("res" + id + ".txt")));
        }

        Map<String, byte[]> packs = new TreeMap<String, byte[]>();
        for (Map.Entry<Integer, byte[]> e : resources.entrySet()) {
            int id = e.getKey();
            byte[] res = e.getValue();
            if ((Integer) packOf.invoke(null, id) < 0) {
                throw new IllegalStateException("resource " + id + " is in no pack");
            }
            String name = (String) packName.invoke(null, id);
            int offset = (Integer) offsetOf.invoke(null, id);
            int size = (Integer) sizeOf.invoke(null, id);
            if (res.length > size) {
                throw new IllegalStateException("resource " + id + " takes " + res.length
                        + " bytes, more than its stated size " + size);
            }
            byte[] pack = packs.get(name);
            if (pack == null || pack.length < offset + size) {
                byte[] grown = new byte[offset + size];
                if (pack != null) {
                    System.arraycopy(pack, 0, grown, 0, pack.length);
                }
                packs.put(name, pack = grown);
            }
            System.arraycopy(res, 0, pack, offset, res.length);
        }
        Files.createDirectories(out.resolve("BRBO"));
        for (Map.Entry<String, byte[]> e : packs.entrySet()) {
            Files.write(out.resolve("BRBO").resolve(e.getKey()), e.getValue());
        }
        ImageIO.write(lock(), "png", out.resolve("lock.png").toFile());
        System.out.println("PackGen: " + packs.size() + " packs and lock.png in " + out);
    }

    static Method table(Class<?> c, String name) throws NoSuchMethodException {
        Method m = c.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m;
    }

    // ---- text sources

    /**
     * Resource 35 in the format MainCanvas.readArchiveCount/readArchiveString read: byte 0 = width of
     * the count and offsets (2), the count (big-endian), one offset per string from the end of the
     * offset table, then the strings, each ending in a zero byte. Source lines: "NNN text", Latin-1.
     */
    static byte[] strings(Path file) throws IOException {
        byte[][] text = new byte[284][];
        int line = 0;
        for (String s : new String(read(file), StandardCharsets.ISO_8859_1).split("\n", -1)) {
            line++;
            if (s.endsWith("\r")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            int space = s.indexOf(' ');
            int index;
            try {
                index = Integer.parseInt(space < 0 ? s : s.substring(0, space));
            } catch (NumberFormatException e) {
                throw new IllegalStateException(file + ":" + line + ": no index at the start of the line");
            }
            if (index < 0 || index > 9999) {
                throw new IllegalStateException(file + ":" + line + ": index " + index + " out of range");
            }
            if (index >= text.length) {
                byte[][] more = new byte[index + 1][];
                System.arraycopy(text, 0, more, 0, text.length);
                text = more;
            }
            if (text[index] != null) {
                throw new IllegalStateException(file + ":" + line + ": index " + index + " given twice");
            }
            text[index] = (space < 0 ? "" : s.substring(space + 1)).getBytes(StandardCharsets.ISO_8859_1);
            for (byte b : text[index]) {
                int ch = b & 0xFF;
                if (ch != ' ' && ch != '|' && glyphModule(glyphOf(ch)) == BOX) {
                    throw new IllegalStateException(file + ":" + line + ": the fonts have no glyph for character "
                            + ch);
                }
            }
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        table.write(2);
        table.write(text.length >> 8);
        table.write(text.length);
        for (byte[] t : text) {
            table.write(body.size() >> 8);
            table.write(body.size());
            if (t != null) {
                body.write(t, 0, t.length);
            }
            body.write(0);
        }
        body.writeTo(table);
        return table.toByteArray();
    }

    /**
     * A data resource from whitespace-separated integers; '#' starts a comment to the end of the
     * line; the words u8 and s16 switch the width of the numbers after them (s16: two bytes,
     * big-endian). Starts in u8.
     */
    static byte[] data(Path file) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        boolean wide = false;
        int line = 0;
        for (String s : new String(read(file), StandardCharsets.ISO_8859_1).split("\n", -1)) {
            line++;
            int hash = s.indexOf('#');
            for (String token : (hash < 0 ? s : s.substring(0, hash)).trim().split("\\s+")) {
                if (token.isEmpty()) {
                    continue;
                } else if (token.equals("u8")) {
                    wide = false;
                } else if (token.equals("s16")) {
                    wide = true;
                } else {
                    int v;
                    try {
                        v = Integer.decode(token);
                    } catch (NumberFormatException e) {
                        throw new IllegalStateException(file + ":" + line + ": not a number: " + token);
                    }
                    if (wide ? v < -32768 || v > 65535 : v < -128 || v > 255) {
                        throw new IllegalStateException(file + ":" + line + ": " + token + " does not fit "
                                + (wide ? "s16" : "u8"));
                    }
                    if (wide) {
                        b.write(v >> 8);
                    }
                    b.write(v);
                }
            }
        }
        return b.toByteArray();
    }

    static byte[] read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IllegalStateException("missing source file " + file);
        }
        return Files.readAllBytes(file);
    }

    // ---- sounds

    /** A format-0 MIDI file of a few notes: a tune for the music (19), a short figure otherwise. */
    static byte[] midi(int id) throws IOException {
        int[] notes = id == 19 ? new int[] {60, 64, 67, 72, 67, 64, 60, 67}
                : new int[] {60 + id % 12, 64 + id % 12, 67 + id % 12};
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(0);
        track.write(0xC0);           // program change: piano
        track.write(0);
        for (int n : notes) {
            track.write(0);
            track.write(0x90);       // note on
            track.write(n);
            track.write(100);
            track.write(48);         // an eighth later (96 ticks a quarter)
            track.write(0x80);       // note off
            track.write(n);
            track.write(64);
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);   // end of track
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96}, 0, 14);
        b.write(new byte[] {'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.size()}, 0, 8);
        track.writeTo(b);
        return b.toByteArray();
    }

    // ---- /lock.png

    static BufferedImage lock() {
        String[] art = {
            "..###..",
            ".#...#.",
            ".#...#.",
            ".#...#.",
            "#######",
            "#YYYYY#",
            "#YY.YY#",
            "#YY.YY#",
            "#YYYYY#",
            "#######",
        };
        BufferedImage img = new BufferedImage(7, art.length, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < art.length; y++) {
            for (int x = 0; x < 7; x++) {
                char c = art[y].charAt(x);
                img.setRGB(x, y, c == '#' ? 0xFF303030 : c == 'Y' ? 0xFFE0B020 : 0);
            }
        }
        return img;
    }

    // ---- glyphs

    /**
     * 5x7 glyphs for the characters 33..96 ('!' to '`'), in order. Each glyph is 7 rows, top first;
     * each row is one base-32 digit whose 5 bits are the pixels, the highest bit leftmost.
     */
    static final String GLYPHS =
        "4444404aa00000aavavaa4fke5u4op248j3cik8lid44000002488842" // ! " # $ % & ' (
        + "842224804lel40044v4400000c48000v00000000cc01248g0ehjlphe" // ) * + , - . / 0
        + "4c4444eeh1248vv2421he26aiv22vgu11he68guhhev124888ehhehhe" // 1 2 3 4 5 6 7 8
        + "ehhf12c0cc0cc00cc0c48248g84200v0v008421248eh12404eh1dlle" // 9 : ; < = > ? @
        + "ehhvhhhuhhuhhuehggghesihhhisvgguggvvggugggehgnhhfhhhvhhh" // A B C D E F G H
        + "e44444e72222ichikokihggggggvhrllhhhhhpljhhehhhhheuhhuggg" // I J K L M N O P
        + "ehhhliduhhukihfgge11uv444444hhhhhhehhhhha4hhhlllahha4ahh" // Q R S T U V W X
        + "hha4444v1248gve88888e0g84210e22222e4ah0000000000v8400000" // Y Z [ \ ] ^ _ `
        + "vhhhhhv";                                                // a box, for the rest
    static final int BOX = 65;
    /** Base letters of the glyphs 65..96 (Latin-1 192..223, accents left off). */
    static final String ACCENTED = "AAAAAAACEEEEIIIIDNOOOOOXOUUUUYPB";

    /** Glyph pixel (x 0..4, y 0..6) of glyph module m (1..65). */
    static boolean glyphPixel(int m, int x, int y) {
        return (Character.digit(GLYPHS.charAt((m - 1) * 7 + y), 32) >> (4 - x) & 1) != 0;
    }

    /** The glyph (part sequence) Sprite draws for a character byte, as its mapCharIndex does. */
    static int glyphOf(int ch) {
        if (ch == 123) {
            return 95;
        } else if (ch >= 191) {
            return (ch >= 224 ? ch - 32 : ch) - 191 + 64;
        } else if (ch == 186) {
            return 96;
        } else if (ch == 161) {
            return 63;
        } else if (ch >= 97) {
            return ch - 97 + 33;
        }
        return ch > 32 ? ch - 32 : ch;
    }

    /** The module a glyph shows: 0 clear, 1..64 the table, 65 the box. */
    static int glyphModule(int glyph) {
        if (glyph == 0) {
            return 0;
        } else if (glyph <= 64) {
            return glyph;
        } else if (glyph <= 96) {
            return ACCENTED.charAt(glyph - 65) - 32;
        }
        return BOX;
    }

    // ---- sprites

    static final int CLEAR = 0;

    /** A module: w x h palette entries. */
    static final class Mod {
        final int w, h;
        final int[] p;

        Mod(int w, int h) {
            this.w = w;
            this.h = h;
            p = new int[w * h];
        }

        void set(int x, int y, int c) {
            if (x >= 0 && y >= 0 && x < w && y < h) {
                p[y * w + x] = c;
            }
        }

        int get(int x, int y) {
            return x >= 0 && y >= 0 && x < w && y < h ? p[y * w + x] : CLEAR;
        }

        Mod fill(int x, int y, int fw, int fh, int c) {
            for (int j = y; j < y + fh; j++) {
                for (int i = x; i < x + fw; i++) {
                    set(i, j, c);
                }
            }
            return this;
        }

        /** A flat shape filling the module, edged in entry edge: 0 disc, 1 square, 2 diamond,
         *  3 triangle, 4 ring, 5 cross, 6..9 the corner half top-right, top-left, bottom-right,
         *  bottom-left, 10..13 a line across, upright, \ and /. */
        Mod shape(int kind, int c, int edge) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (inside(kind, x, y)) {
                        boolean rim = !inside(kind, x - 1, y) || !inside(kind, x + 1, y)
                                || !inside(kind, x, y - 1) || !inside(kind, x, y + 1);
                        set(x, y, rim ? edge : c);
                    }
                }
            }
            return this;
        }

        boolean inside(int kind, int x, int y) {
            if (x < 0 || y < 0 || x >= w || y >= h) {
                return false;
            }
            double u = (2.0 * x + 1) / w - 1, v = (2.0 * y + 1) / h - 1;
            switch (kind) {
                case 0: return u * u + v * v <= 1;
                case 2: return Math.abs(u) + Math.abs(v) <= 1;
                case 3: return Math.abs(u) <= (v + 1) / 2;
                case 4: return u * u + v * v <= 1 && u * u + v * v >= 0.3;
                case 5: return Math.abs(u) <= 0.35 || Math.abs(v) <= 0.35;
                case 6: return v <= u;
                case 7: return v <= -u;
                case 8: return v >= -u;
                case 9: return v >= u;
                case 10: return Math.abs(v) <= 0.1;
                case 11: return Math.abs(u) <= 0.1;
                case 12: return Math.abs(u - v) <= 0.15;
                case 13: return Math.abs(u + v) <= 0.15;
                default: return true;
            }
        }

        /** Text from the glyph table, each pixel scale x scale, glyphs 6*scale apart. */
        Mod text(String s, int x, int y, int scale, int c) {
            for (int i = 0; i < s.length(); i++) {
                int m = glyphModule(glyphOf(s.charAt(i)));
                for (int gy = 0; m > 0 && gy < 7 * scale; gy++) {
                    for (int gx = 0; gx < 5 * scale; gx++) {
                        if (glyphPixel(m, gx / scale, gy / scale)) {
                            set(x + 6 * scale * i + gx, y + gy, c);
                        }
                    }
                }
            }
            return this;
        }
    }

    /** A sprite in the layout Sprite.load reads (little-endian, version 991). */
    static final class Spr {
        final List<Mod> mods = new ArrayList<Mod>();
        final List<int[]> records = new ArrayList<int[]>();   // module, dx, dy, flip flags
        final List<int[]> parts = new ArrayList<int[]>();     // record count, first record
        final List<int[]> frames = new ArrayList<int[]>();    // part sequence, ticks, dx, dy, flags
        final List<int[]> anims = new ArrayList<int[]>();     // frame count, first frame
        final int[][] palettes;                               // ARGB4444 entries

        /** palettes x entries; entry 0 of each is clear. */
        Spr(int palettes, int... entries) {
            this.palettes = new int[palettes][];
            for (int p = 0; p < palettes; p++) {
                this.palettes[p] = entries.clone();
            }
        }

        int mod(Mod m) {
            mods.add(m);
            return mods.size() - 1;
        }

        int[] rec(int module, int dx, int dy) {
            return new int[] {module, dx, dy, 0};
        }

        /** Adds a part sequence of the given records; returns its index. */
        int part(int[]... recs) {
            parts.add(new int[] {recs.length, records.size()});
            for (int[] r : recs) {
                records.add(r);
            }
            return parts.size() - 1;
        }

        /** Adds a part sequence of the given records (a list); returns its index. */
        int part(List<int[]> recs) {
            return part(recs.toArray(new int[0][]));
        }

        /** Fills part sequences up to index n-1 with empty ones. */
        void emptyTo(int n) {
            while (parts.size() < n) {
                part();
            }
        }

        byte[] bytes() {
            Out o = new Out();
            o.u16(991);
            o.u16(0x1000);                 // flags, 4 bytes: 0x1000 = no extra part data
            o.u16(0);
            o.u16(mods.size());
            for (Mod m : mods) {
                o.u8(m.w);
                o.u8(m.h);
            }
            o.u16(records.size());
            for (int[] r : records) {
                o.u8(r[0]);
                o.u8(r[1]);
                o.u8(r[2]);
                o.u8(r[3]);
            }
            o.u16(parts.size());
            for (int[] s : parts) {
                o.u8(s[0]);
                o.u8(0);
                o.u16(s[1]);
            }
            o.u16(frames.size());
            for (int[] f : frames) {
                for (int v : f) {
                    o.u8(v);
                }
            }
            o.u16(anims.size());
            for (int[] a : anims) {
                o.u8(a[0]);
                o.u8(0);
                o.u16(a[1]);
            }
            if (mods.isEmpty()) {
                return o.toByteArray();
            }
            int entries = palettes[0].length;
            o.u16(0x4444);                 // ARGB4444 palettes
            o.u8(palettes.length);
            o.u8(entries);
            for (int[] p : palettes) {
                for (int c : p) {
                    o.u16(c);
                }
            }
            // Pixels: runs, one byte each, (run - 1) above the entry bits, as Sprite's format 25840.
            int shift = 0;
            for (int v = entries - 1; v != 0; v >>= 1) {
                shift++;
            }
            int longest = (255 >> shift) + 1;
            o.u16(25840);
            for (Mod m : mods) {
                Out px = new Out();
                for (int i = 0; i < m.p.length; ) {
                    int run = 1;
                    while (i + run < m.p.length && m.p[i + run] == m.p[i] && run < longest) {
                        run++;
                    }
                    px.u8((run - 1) << shift | m.p[i]);
                    i += run;
                }
                o.u16(px.size());
                px.writeTo(o);
            }
            return o.toByteArray();
        }
    }

    static final class Out extends ByteArrayOutputStream {
        void u8(int v) {
            write(v);
        }

        void u16(int v) {
            write(v);
            write(v >> 8);
        }

        void writeTo(Out o) {
            o.write(buf, 0, count);
        }
    }

    /** ARGB4444 from a 24-bit colour, opaque. */
    static int rgb(int c) {
        return 0xF000 | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF);
    }

    /** Outlined font: 5x7 glyphs at the given scale (bold adds a column), clear, ink, outline. */
    static Spr font(int palettes, int scale, boolean bold, int spaceWidth, int lineHeight) {
        int[] ink = {0xFFFF, 0xF000, 0xFA00, 0xF029, 0xF060, 0xFFE0};
        int[] edge = {0xF000, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xF000};
        Spr s = new Spr(palettes, 0x0000, 0xF000, 0xF000);
        for (int p = 0; p < palettes; p++) {
            s.palettes[p][1] = ink[p];
            s.palettes[p][2] = edge[p];
        }
        s.mod(new Mod(spaceWidth, lineHeight));
        int w = 5 * scale + (bold ? 1 : 0) + 2;
        int h = 7 * scale + 2;
        for (int m = 1; m <= BOX; m++) {
            Mod g = new Mod(w, h);
            for (int y = 0; y < 7 * scale; y++) {
                for (int x = 0; x < 5 * scale; x++) {
                    if (glyphPixel(m, x / scale, y / scale)) {
                        g.set(1 + x, 1 + y, 1);
                        if (bold) {
                            g.set(2 + x, 1 + y, 1);
                        }
                    }
                }
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (g.get(x, y) != 1) {
                        for (int d = 0; d < 9; d++) {
                            if (g.get(x + d % 3 - 1, y + d / 3 - 1) == 1) {
                                g.set(x, y, 2);
                            }
                        }
                    }
                }
            }
            s.mod(g);
        }
        // Glyph g is part sequence g with the one record g (drawNumber reads record 16 + digit
        // directly); record 0's offsets are the tracking and the baseline, both 0.
        for (int g = 0; g < 127; g++) {
            s.part(s.rec(glyphModule(g), 0, 0));
        }
        return s;
    }

    /** 3x5 digits for the labels on pieces: one octal digit per row, highest bit leftmost. */
    static final String DIGITS = "75557" + "26227" + "71747" + "71717" + "55711"
            + "74717" + "74757" + "71111" + "75757" + "75717";

    /** Colours of pieces: entry 2.. of a one-palette sprite; with more palettes, palette p colours
     *  them all with PIECE[p]. */
    static final int[] PIECE = {0xFFB4, 0xF9DF, 0xFF99, 0xF9E9, 0xFDAF, 0xFFD6, 0xF8EE, 0xFCCC};

    /** Entries: clear, black, six colours (see PIECE). */
    static Spr pieceColours(int palettes) {
        Spr s = new Spr(palettes, 0x0000, 0xF000, 0, 0, 0, 0, 0, 0);
        for (int p = 0; p < palettes; p++) {
            for (int e = 2; e < 8; e++) {
                s.palettes[p][e] = palettes == 1 ? PIECE[e - 2] : PIECE[p];
            }
        }
        return s;
    }

    /**
     * Puzzle pieces: part sequence i is a flat shape (i % 6) of the given size centred on the drawing
     * point, with its index written on it; a one-palette sprite also colours them by index.
     */
    static Spr pieces(int palettes, int n, int size) {
        Spr s = pieceColours(palettes);
        int[] digit = new int[10];
        for (int d = 0; d < 10; d++) {
            Mod m = new Mod(3, 5);
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 3; x++) {
                    if ((DIGITS.charAt(d * 5 + y) - '0' >> (2 - x) & 1) != 0) {
                        m.set(x, y, 1);
                    }
                }
            }
            digit[d] = s.mod(m);
        }
        Map<Integer, Integer> shapes = new HashMap<Integer, Integer>();
        for (int i = 0; i < n; i++) {
            int kind = i % 6;
            int colour = palettes == 1 ? 2 + i / 6 % 6 : 2;
            Integer m = shapes.get(kind * 8 + colour);
            if (m == null) {
                shapes.put(kind * 8 + colour, m = s.mod(new Mod(size, size).shape(kind, colour, 1)));
            }
            List<int[]> recs = new ArrayList<int[]>();
            recs.add(s.rec(m, -size / 2, -size / 2));
            String label = Integer.toString(i);
            for (int k = 0; k < label.length(); k++) {
                recs.add(s.rec(digit[label.charAt(k) - '0'], 4 * k - (4 * label.length() - 1) / 2,
                        kind == 3 ? 0 : -2));
            }
            s.part(recs);
        }
        return s;
    }

    /** Two arrow modules in entry 1, n pixels long: pointing up, and pointing right. */
    static int[] arrows(Spr s, int n) {
        Mod up = new Mod(2 * n - 1, n);
        Mod right = new Mod(n, 2 * n - 1);
        for (int r = 0; r < n; r++) {
            up.fill(n - 1 - r, r, 2 * r + 1, 1, 1);
            right.fill(0, r, r + 1, 1, 1).fill(0, 2 * n - 2 - r, r + 1, 1, 1);
        }
        return new int[] {s.mod(up), s.mod(right)};
    }

    /** A record of an arrow centred on the point, pointing U, D, L or R (the others flipped). */
    static int[] arrowRecord(int[] arrow, int n, char dir) {
        return dir == 'U' || dir == 'D' ? new int[] {arrow[0], 1 - n, -n / 2, dir == 'D' ? 2 : 0}
                : new int[] {arrow[1], -n / 2, 1 - n, dir == 'L' ? 1 : 0};
    }

    /** One full-screen sprite: part 0 covers 176x220 around (88,110) in entry 1, from 4 tiles. */
    static int[][] screen(Spr s) {
        int tile = s.mod(new Mod(176, 55).fill(0, 0, 176, 55, 1));
        return new int[][] {s.rec(tile, -88, -110), s.rec(tile, -88, -55), s.rec(tile, -88, 0),
            s.rec(tile, -88, 55)};
    }

    static Spr sprite(int id, int palettes) {
        Spr s;
        switch (id) {
            case 2:   // small font: body text, top bar, soft-key labels
                return font(palettes, 1, false, 4, 8);
            case 3:   // big font: timer (also drawn as part sequences 16..25), numbers, centre box
                return font(palettes, 2, false, 6, 15);
            case 4:   // medium font, bold: titles, menu rows, counters
                return font(palettes, 1, true, 4, 8);

            case 0: {   // splash over a black screen: a framed name
                s = new Spr(1, 0x0000, 0xFFFF);
                int m = s.mod(new Mod(96, 40).fill(0, 0, 96, 40, 1).fill(2, 2, 92, 36, CLEAR)
                        .text("BRBO", 13, 6, 3, 1));
                s.part(s.rec(m, -48, -20));
                return s;
            }
            case 36: {  // title: opaque screen, a band with the name
                s = new Spr(1, 0x0000, rgb(0x3366AA), rgb(0xF5812B), 0xFFFF);
                List<int[]> recs = new ArrayList<int[]>(Arrays.asList(screen(s)));
                recs.add(s.rec(s.mod(new Mod(176, 40).fill(0, 0, 176, 40, 2).text("BRBO", 16, 9, 3, 3)
                        .fill(0, 0, 176, 2, 3).fill(0, 38, 176, 2, 3)), -88, -60));
                s.part(recs);
                return s;
            }
            case 13: {  // background of menus and rounds: opaque, one colour per category
                s = new Spr(palettes, 0x0000, 0);
                int[] bg = {0xFEEE, 0xFDEF, 0xFFDE, 0xFEEC, 0xFDFE, 0xFEEE};
                for (int p = 0; p < palettes; p++) {
                    s.palettes[p][1] = bg[p];
                }
                s.part(screen(s));
                return s;
            }
            case 14: {  // part 0: menu row ground (drawn clipped to the row); part 1: message panel
                s = new Spr(palettes, 0x0000, 0);
                int[] row = {0xFFFF, 0xFBDF, 0xFFBC, 0xFDD9, 0xFBED, 0xFDDD};
                for (int p = 0; p < palettes; p++) {
                    s.palettes[p][1] = row[p];
                }
                int m = s.mod(new Mod(176, 45).fill(0, 0, 176, 45, 1));
                s.part(s.rec(m, -88, 0));
                s.part(s.rec(m, -88, 0));
                return s;
            }
            case 15: {  // top bar: module 2 is the bevel under the bar, right of the 34-pixel box
                s = new Spr(palettes, 0x0000, 0);
                int[] top = {0xFF82, 0xF047, 0xF934, 0xFA90, 0xF176, 0xF544};
                for (int p = 0; p < palettes; p++) {
                    s.palettes[p][1] = top[p];
                }
                s.mod(new Mod(0, 0));
                s.mod(new Mod(0, 0));
                Mod bevel = new Mod(9, 22);
                for (int y = 13; y < 22; y++) {
                    bevel.fill(0, y, 22 - y, 1, 1);
                }
                s.part(s.rec(s.mod(bevel), 0, 0));
                return s;
            }
            case 16: {  // menu: 0 header band at (0,0), 4 an icon, 5..10 rank medals
                s = new Spr(1, 0x0000, rgb(0xF5812B), 0xF000, 0xFFFF, 0xFCA6, 0xFCCC, 0xFFD0, 0xF8C4);
                s.part(s.rec(s.mod(new Mod(176, 34).fill(0, 0, 176, 34, 1).fill(0, 33, 176, 1, 2)), 0, 0));
                s.emptyTo(4);
                s.part(s.rec(s.mod(new Mod(24, 24).shape(2, 6, 2)), -12, -12));
                for (int r = 0; r < 6; r++) {
                    int m = s.mod(new Mod(14, 14).shape(0, 4 + r % 4, 2).text(Integer.toString(r), 5, 4, 1, 2));
                    s.part(s.rec(m, -7, -7));
                }
                return s;
            }
            case 17: {  // menu boxes, top-centre anchored: 0 wide row, 1 bottom button, 2 tile, 3 middle
                s = new Spr(palettes, 0x0000, 0);
                int[] box = {0xFFFE, 0xFBDF, 0xFFBC, 0xFDD9, 0xFBED};
                for (int p = 0; p < palettes; p++) {
                    s.palettes[p][1] = box[p];
                }
                int[][] sizes = {{150, 32}, {90, 16}, {60, 32}, {32, 32}};
                for (int[] z : sizes) {
                    s.part(s.rec(s.mod(new Mod(z[0], z[1]).fill(0, 0, z[0], z[1], 1)), -z[0] / 2, 0));
                }
                return s;
            }
            case 1: {   // gauge: 0 frame, 3 + k a bar of k tenths (k 0..10), centred above the point
                s = new Spr(1, 0x0000, 0xF4C4, 0xF000, 0xFFFF);
                s.part(s.rec(s.mod(new Mod(54, 9).fill(0, 0, 54, 9, 2).fill(1, 1, 52, 7, 3)), -27, -11));
                s.emptyTo(3);
                int step = s.mod(new Mod(5, 5).fill(0, 0, 5, 5, 1));
                for (int k = 0; k <= 10; k++) {
                    List<int[]> recs = new ArrayList<int[]>();
                    for (int j = 0; j < k; j++) {
                        recs.add(s.rec(step, -25 + 5 * j, -9));
                    }
                    s.part(recs);
                }
                return s;
            }
            case 5: {   // answer mark, centred: 0 wrong (red, X), 1 right (green, OK)
                s = new Spr(1, 0x0000, 0xFD22, 0xF2A2, 0xFFFF);
                s.part(s.rec(s.mod(new Mod(24, 24).shape(0, 1, 1).text("X", 10, 9, 1, 3)), -12, -12));
                s.part(s.rec(s.mod(new Mod(24, 24).shape(0, 2, 2).text("OK", 6, 9, 1, 3)), -12, -12));
                return s;
            }
            case 6: {   // arrows 9x5: 0 up (above the point), 1 down (below), 2 right, 3 left
                s = new Spr(palettes, 0x0000, 0xF000);
                s.palettes[1][1] = 0xFFFF;
                int[] arrow = arrows(s, 5);
                s.part(s.rec(arrow[0], -4, -5));
                s.part(new int[] {arrow[0], -4, 0, 2});      // flipped upside down
                s.part(s.rec(arrow[1], 0, -4));
                s.part(new int[] {arrow[1], -5, -4, 1});     // flipped left to right
                return s;
            }
            case 9: {   // message icons 0..5, left in the 45-pixel panel
                s = pieceColours(1);
                for (int i = 0; i < 6; i++) {
                    int m = s.mod(new Mod(36, 36).shape(i, 2 + i, 1).text(Integer.toString(i), 16, 15, 1, 1));
                    s.part(s.rec(m, 6, 4));
                }
                return s;
            }
            case 10: {  // soft keys (top-left at the point): 0 go, 1 back, 2 a tick (also the name
                        // screen's check box); 4..7 arrows down, up, left, right
                s = new Spr(1, 0x0000, 0xF000, 0xF2A2, 0xFD22);
                s.part(s.rec(s.mod(new Mod(9, 9).text(">", 2, 1, 1, 2)), 0, 0));
                s.part(s.rec(s.mod(new Mod(9, 9).text("X", 2, 1, 1, 3)), 0, 0));
                Mod tick = new Mod(7, 7);
                for (int i = 0; i < 7; i++) {
                    tick.fill(i, i < 3 ? 2 + i : 6 - (i - 2), 1, 2, 2);
                }
                s.part(s.rec(s.mod(tick), 0, 0));
                s.part();
                int[] arrow = arrows(s, 4);
                s.part(arrowRecord(arrow, 4, 'D'));
                s.part(arrowRecord(arrow, 4, 'U'));
                s.part(arrowRecord(arrow, 4, 'L'));
                s.part(arrowRecord(arrow, 4, 'R'));
                return s;
            }
            case 23: {  // clock faces 0..2 (by level), radius 34, twelve marks
                s = new Spr(1, 0x0000, 0xFFFF, 0xF4A4, 0xFEA2, 0xFD33, 0xF000);
                for (int f = 0; f < 3; f++) {
                    Mod face = new Mod(69, 69).shape(0, 1, 2 + f);
                    for (int y = 0; y < 69; y++) {
                        for (int x = 0; x < 69; x++) {
                            double d = StrictMath.hypot(x - 34, y - 34);
                            if (d > 31 && d <= 34) {
                                face.set(x, y, 2 + f);
                            }
                        }
                    }
                    for (int k = 0; k < 12; k++) {
                        int x = 34 + (int) Math.round(28 * StrictMath.sin(k * Math.PI / 6));
                        int y = 34 - (int) Math.round(28 * StrictMath.cos(k * Math.PI / 6));
                        face.fill(x - 1, y - 1, 2, 2, 5);
                    }
                    s.part(s.rec(s.mod(face), -34, -34));
                }
                return s;
            }
            case 25: {  // direction pads 0..3 (up, down, left, right), one colour per palette
                s = new Spr(palettes, 0x0000, 0xF000);
                for (int p = 0; p < palettes; p++) {
                    s.palettes[p][1] = p == 0 ? 0xF000 : PIECE[p];
                }
                int[] arrow = arrows(s, 8);
                s.part(arrowRecord(arrow, 8, 'U'));
                s.part(arrowRecord(arrow, 8, 'D'));
                s.part(arrowRecord(arrow, 8, 'L'));
                s.part(arrowRecord(arrow, 8, 'R'));
                return s;
            }
            case 29: {  // scales round: 0..19 items, 20..22 the beam tipped left, level, right;
                        // animation k shows item k
                s = pieces(1, 20, 18);
                for (int t = -1; t <= 1; t++) {
                    Mod beam = new Mod(61, 21);
                    for (int x = 0; x < 61; x++) {
                        beam.fill(x, 8 + t * (30 - x) / 5, 1, 3, 1);
                    }
                    beam.fill(28, 10, 5, 11, 1);
                    s.part(s.rec(s.mod(beam), -30, -10));
                }
                for (int k = 0; k < 20; k++) {
                    s.anims.add(new int[] {1, s.frames.size()});
                    s.frames.add(new int[] {k, 1, 0, 0, 0});
                }
                return s;
            }
            case 7:
            case 8:   // results of a whole test (state 13; no screen reaches it)
                return pieces(palettes, 1, 16);
            case 24: {  // tiles, drawn from the top-left corner of the tile round's 19-pixel cells
                s = pieces(palettes, 146, 16);
                for (int[] r : s.records) {
                    r[1] += 9;
                    r[2] += 9;
                }
                return s;
            }
            case 26:  return pieces(palettes, 16, 16);   // least to greatest: cells
            case 27: {  // which vanished, drawn from the top-left corner: 0 a piece's shadow, 1 a 20-pixel
                        // tray slot, 2 and 3 the tray's left and right end caps
                s = pieceColours(palettes);
                s.part(s.rec(s.mod(new Mod(19, 5).shape(0, 1, 1)), 0, 0));
                s.part(s.rec(s.mod(new Mod(20, 22).shape(1, 2, 1)), 0, 0));
                int cap = s.mod(new Mod(2, 22).fill(0, 0, 2, 22, 1));
                s.part(s.rec(cap, 0, 0));
                s.part(s.rec(cap, 0, 0));
                return s;
            }
            case 28: {  // which vanished: pieces, drawn from the top-left corner of their 19 pixels
                s = pieces(palettes, 14, 19);
                for (int[] r : s.records) {
                    r[1] += 9;
                    r[2] += 9;
                }
                return s;
            }
            case 30: {  // route memory: 0..3 steps left, right, up, down; 4 the walker (palette 1 marks
                        // the step to repeat)
                s = new Spr(palettes, 0x0000, 0xF36C, 0xF000);
                s.palettes[1][1] = 0xFE40;
                int[] arrow = arrows(s, 8);
                s.part(arrowRecord(arrow, 8, 'L'));
                s.part(arrowRecord(arrow, 8, 'R'));
                s.part(arrowRecord(arrow, 8, 'U'));
                s.part(arrowRecord(arrow, 8, 'D'));
                s.part(s.rec(s.mod(new Mod(16, 16).shape(0, 1, 2)), -8, -8));
                return s;
            }
            case 31:  return pieces(palettes, 44, 20);   // analogy: picture parts
            case 32: {  // mirror: cells 0..5 drawn from their top-left corner, 11 apart: 0 a disc,
                        // 1..4 the corner halves top-right, top-left, bottom-right, bottom-left (as
                        // MainCanvas's flips and turns swap them), 5 a cross; centred: 6..9 the
                        // mirror line of each turn (across, upright, \ and /), 12 the pointer (a ring)
                s = pieceColours(palettes);
                int[] kinds = {0, 6, 7, 8, 9, 5, 10, 11, 12, 13};
                for (int k = 0; k < 10; k++) {
                    int size = k < 6 ? 11 : 25;
                    s.part(s.rec(s.mod(new Mod(size, size).shape(kinds[k], k < 6 ? 2 : 1, 1)), k < 6 ? 0 : -12,
                            k < 6 ? 0 : -12));
                }
                s.emptyTo(12);
                s.part(s.rec(s.mod(new Mod(12, 12).shape(4, 2, 1)), -6, -6));
                s.emptyTo(16);
                return s;
            }
            case 33:  return pieces(palettes, 16, 16);   // sequence memory: items
            case 34: {  // printing, by value (0..11): slot + value * 8 the printed pattern, all drawn at
                        // one point, slot k in column (4 - k) & 7 of 17 pixels (as drawRow places the
                        // rows' cells with their shift of 5); 96 the plate, a frame around it; 98 + value
                        // the rows' pieces from the top-left of drawRow's cell; 111 an arrow down
                s = pieces(palettes, 12, 14);
                List<int[]> value = new ArrayList<int[]>(s.parts);
                List<int[]> recs = new ArrayList<int[]>(s.records);
                s.parts.clear();
                s.records.clear();
                for (int f = 0; f < 110; f++) {
                    int v = f < 96 ? f / 8 : f - 98;
                    List<int[]> piece = new ArrayList<int[]>();
                    for (int r = 0; v >= 0 && r < value.get(v)[0]; r++) {
                        int[] c = recs.get(value.get(v)[1] + r);
                        piece.add(new int[] {c[0], c[1] + 7 + (f < 96 ? 17 * (4 - f % 8 & 7) : 0), c[2] + 7, c[3]});
                    }
                    if (f == 96) {
                        piece.add(s.rec(s.mod(new Mod(138, 18).fill(0, 0, 138, 18, 1).fill(1, 1, 136, 16, CLEAR)), -1, -2));
                    }
                    s.part(piece);
                }
                s.part();
                s.part(arrowRecord(arrows(s, 8), 8, 'D'));
                return s;
            }
            case 37:  return pieces(palettes, 6, 24);    // results: medals
            case 38:  return pieces(palettes, 2, 32);    // results: grade frames
        }
        throw new IllegalStateException("no placeholder for sprite " + id);
    }
}
