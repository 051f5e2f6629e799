/*
 * Parses a packed sprite from a byte array and draws it with MIDP Graphics. A sprite holds
 * modules, which are palette-indexed pixel blocks. It also holds part sequences, which place
 * modules or nested sequences at offsets, and animation sequences of timed frames. The same data
 * doubles as a bitmap font. load fills the arrays, then prepareImages either decodes every module
 * into imageCache up front or sets up a ring cache for decoding on demand. Drawing runs
 * drawAnimatedFrame → drawPartSequence → drawPart → drawModule → decodeModule. The text methods
 * share the static textWidth, lineHeight and segment fields across every instance, and they keep
 * the spacing changes from reduceSpacing and increaseSpacing paired.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
    int moduleCount;
    /**
     * Width and height of each module in pixels, stored as signed bytes and always read back with
     * & 0xFF, so sizes run from 0 to 255.
     */
    byte[] moduleWidth;
    byte[] moduleHeight;
    /**
     * Per part sequence, the number of 4-byte records it owns in partTable; partStart holds the
     * index of its first record.
     */
    byte[] partCount;
    short[] partStart;
    byte[] partExtraA;
    byte[] partExtraB;
    /**
     * Four bytes per part record: module or nested sequence index, signed x offset, signed y
     * offset, and an info byte. The info byte's low four bits XOR into the flip flags and its bit
     * 0x10 marks a nested sequence. The text code also reads record 0's x and y offsets as global
     * tracking and baseline shift.
     */
    byte[] partTable;
    /**
     * Per animation sequence, the number of frames; sequenceStart holds the index of its first
     * frame record in animFrames.
     */
    byte[] sequenceLength;
    short[] sequenceStart;
    /**
     * Five bytes per frame: part sequence index, duration in draw calls, signed x and y offsets,
     * and flip flags XORed into the draw flags.
     */
    byte[] animFrames;
    /**
     * Up to 16 palette slots; paletteIndex chooses the one decodeModule reads and the row of
     * imageCache that drawModule uses.
     */
    int[][] palettes;
    int paletteCount;
    int paletteIndex;
    /**
     * Set when any palette entry is not fully opaque; drawModule passes it when it creates images
     * on demand.
     */
    boolean hasAlpha;
    short pixelFormat;
    /**
     * In pixel format 25840, bitMask and bitShift split each byte into a palette index (low bits)
     * and a run count (high bits).
     */
    int bitMask;
    int bitShift;
    /**
     * Encoded pixels of all modules, concatenated; pixelOffsets holds each module's start, read as
     * unsigned 16-bit.
     */
    byte[] pixelData;
    short[] pixelOffsets;
    /**
     * Indexed by palette * moduleCount + module; for example, with 20 modules, module 3 in palette
     * 2 lives at slot 43.
     */
    Image[] imageCache;
    /**
     * Decode buffer of 10240 ints shared by all sprites; decodeModule returns it directly, so its
     * contents last only until the next decode.
     */
    static int[] tempPixels;
    /**
     * Four parallel arrays give ten independent animation slots: current sequence, frame within
     * it, ticks spent on that frame, and whether it wraps.
     */
    int[] animSequence = new int[10];
    int[] animFrame = new int[10];
    int[] animTicks = new int[10];
    boolean[] animLoop = new boolean[10];
    /**
     * Ring of imageCache slots in decode order, each stored plus one so 0 means empty; cacheHead
     * points at the oldest entry, which is evicted next.
     */
    int[] cacheQueue;
    int cacheHead;
    int cacheSize;
    /**
     * Results of measureText and measureNumber, shared by all sprites; drawText and drawNumber
     * read them right after measuring.
     */
    static int textWidth;
    static int lineHeight;
    /**
     * Pixels added between lines and between glyphs; lowered by one while text is handled in a
     * palette below 3.
     */
    public int lineSpacing = 1;
    public int letterSpacing = 0;
    /**
     * When non-negative, these limit measureText and drawText to the characters from segmentStart
     * up to but excluding segmentEnd; drawWrappedText sets them per line and resets both to -1.
     */
    static int segmentStart = -1;
    static int segmentEnd = -1;
    /**
     * Filled by wrapText with the end index of each line, segmentCount entries in all, the last
     * equal to the text length; there is room for 100.
     */
    static int[] segmentBreaks = new int[100];
    static int segmentCount;
    /**
     * When true, drawWrappedText reuses the breaks from the previous wrapText call instead of
     * computing them again.
     */
    static boolean wrapDone = false;
    
    Sprite() {
    }
    
    /**
     * Parses the sprite at once from data, starting at offset.
     */
    Sprite(final byte[] data, final int offset) {
        this.load(data, offset);
    }
    
    /**
     * Reads little-endian fields in a fixed order: version, flags, modules, part records, part
     * sequences, frames, animation sequences, then palettes, pixel format and pixel data. Any
     * exception, such as reading past the end of the array, goes to ErrorHandler.report and leaves
     * the sprite partly filled.
     */
    private void load(final byte[] source, int offset) {
        try {
            collectGarbage();
            // A version other than 991 only prints a message; parsing goes on.
            if ((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8) != 991) {
                System.out.println("ERROR: Invalid BSprite version !");
            }
            final int flags = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8) + ((source[offset++] & 0xFF) << 16) + ((source[offset++] & 0xFF) << 24);
            // A 16-bit module count, followed by one width byte and one height byte per module.
            if ((this.moduleCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0) {
                this.moduleWidth = new byte[this.moduleCount];
                this.moduleHeight = new byte[this.moduleCount];
                for (int i = 0; i < this.moduleCount; ++i) {
                    this.moduleWidth[i] = source[offset++];
                    this.moduleHeight[i] = source[offset++];
                }
            }
            int partRecordCount = 0;
            if ((partRecordCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0) {
                System.arraycopy(source, offset, this.partTable = new byte[partRecordCount << 2], 0, this.partTable.length);
                offset += this.partTable.length;
            }
            int partSequenceCount;
            if ((partSequenceCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0) {
                this.partCount = new byte[partSequenceCount];
                this.partStart = new short[partSequenceCount];
                for (int i = 0; i < partSequenceCount; ++i) {
                    this.partCount[i] = source[offset++];
                    // Each sequence entry is four bytes: part count, one skipped byte, then a
                    // 16-bit first-record index.
                    ++offset;
                    this.partStart[i] = (short)((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8));
                }
                // A block of four bytes per sequence follows unless flag 0x1000 is set, and a
                // second one follows only when 0x2000 is set. Both must be consumed to keep the
                // offset aligned for the frame data that comes next.
                if ((flags & 0x1000) != 0x1000) {
                    final int length = partSequenceCount << 2;
                    this.partExtraA = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        this.partExtraA[i] = source[offset++];
                    }
                }
                if ((flags & 0x2000) == 0x2000) {
                    final int length = partSequenceCount << 2;
                    this.partExtraB = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        this.partExtraB[i] = source[offset++];
                    }
                }
            }
            int frameCount;
            if ((frameCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0) {
                System.arraycopy(source, offset, this.animFrames = new byte[frameCount * 5], 0, this.animFrames.length);
                offset += this.animFrames.length;
            }
            int sequenceCount = 0;
            if ((sequenceCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0) {
                this.sequenceLength = new byte[sequenceCount];
                this.sequenceStart = new short[sequenceCount];
                for (int i = 0; i < sequenceCount; ++i) {
                    this.sequenceLength[i] = source[offset++];
                    // Same 4-byte layout as the part sequence entries, including the skipped
                    // second byte.
                    ++offset;
                    this.sequenceStart[i] = (short)((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8));
                }
            }
            // Without modules there is nothing to decode, so palettes and pixel data are not read
            // and stay null.
            if (this.moduleCount <= 0) {
                System.out.println("WARNING: sprite with num modules = " + this.moduleCount);
                collectGarbage();
                return;
            }
            final short paletteFormat = (short)((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8));
            // One byte for the palette count and one for the color count; a color count of 0
            // stands for 256.
            this.paletteCount = (source[offset++] & 0xFF);
            int colorCount = 0;
            if ((colorCount = (source[offset++] & 0xFF)) == 0) {
                colorCount = 256;
            }
            this.palettes = new int[16][];
            for (int p = 0; p < this.paletteCount; ++p) {
                this.palettes[p] = new int[colorCount];
                // Every palette uses the same entry format; a format not matched below leaves all
                // entries at 0 and reads no bytes.
                if (paletteFormat == -30584) {
                    // 32-bit ARGB entries
                    for (int i = 0; i < colorCount; ++i) {
                        final int c = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8) + ((source[offset++] & 0xFF) << 16) + ((source[offset++] & 0xFF) << 24);
                        if ((c & 0xFF000000) != 0xFF000000) {
                            this.hasAlpha = true;
                        }
                        this.palettes[p][i] = c;
                    }
                }
                else if (paletteFormat == 17476) {
                    // 16-bit ARGB4444 entries, each nibble widened to a byte
                    for (int i = 0; i < colorCount; ++i) {
                        final int c;
                        if (((c = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) & 0xF000) != 0xF000) {
                            this.hasAlpha = true;
                        }
                        // For example, 0x8F40 widens to 0x88FF4400: alpha 8 becomes 0x88, red F
                        // becomes 0xFF, green 4 becomes 0x44 and blue 0 stays 0x00. Alpha 8 is not
                        // F, so hasAlpha is set.
                        this.palettes[p][i] = (((c & 0xF000) << 16) | ((c & 0xF000) << 12));
                        this.palettes[p][i] |= ((c & 0xF00) << 12) | ((c & 0xF00) << 8);
                        this.palettes[p][i] |= ((c & 0xF0) << 8) | ((c & 0xF0) << 4);
                        this.palettes[p][i] |= (c & 0xF) << 4 | (c & 0xF);
                    }
                }
                else if (paletteFormat == 21781) {
                    // 16-bit ARGB1555 entries
                    for (int i = 0; i < colorCount; ++i) {
                        final int c;
                        if (((c = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) & 0x8000) == 0x8000) {
                            // The top bit set means opaque; otherwise alpha is 0. Each 5-bit
                            // channel moves to the top of its byte, so 0xFC00 gives 0xFFF80000.
                            this.palettes[p][i] = (0xFF000000 | (c & 0x7C00) << 9 | (c & 0x3E0) << 6 | (c & 0x1F) << 3);
                        }
                        else {
                            this.palettes[p][i] = ((c & 0x7C00) << 9 | (c & 0x3E0) << 6 | (c & 0x1F) << 3);
                            this.hasAlpha = true;
                        }
                    }
                }
                else if (paletteFormat == 25861) {
                    // 16-bit RGB565 entries, magenta is transparent
                    for (int i = 0; i < colorCount; ++i) {
                        final int c;
                        // Only the entry equal to 63519 gets alpha 0; every other value is opaque,
                        // with its 5/6/5 channels shifted into bytes.
                        if ((c = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) == 63519) {
                            this.palettes[p][i] = ((c & 0xF800) << 8 | (c & 0x7E0) << 5 | (c & 0x1F) << 3);
                            this.hasAlpha = true;
                        }
                        else {
                            this.palettes[p][i] = (0xFF000000 | (c & 0xF800) << 8 | (c & 0x7E0) << 5 | (c & 0x1F) << 3);
                        }
                    }
                }
            }
            // A color count of 256 gives bitMask 255 and bitShift 8, so no bits remain for a run
            // and each byte is one pixel.
            if ((this.pixelFormat = (short)((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8))) == 25840) {
                // Derives the packed index mask and run shift from the palette size. For example,
                // count 16 gives bitMask 15 and bitShift 4, and count 1 gives bitMask 0 and
                // bitShift 0. The last palette's count is used for every palette.
                int v = colorCount - 1;
                this.bitShift = 0;
                this.bitMask = 1;
                while (v != 0) {
                    v >>= 1;
                    this.bitMask <<= 1;
                    ++this.bitShift;
                }
                --this.bitMask;
            }
            if (this.moduleCount > 0) {
                // each module's data is a 16-bit length followed by the encoded pixels
                this.pixelOffsets = new short[this.moduleCount];
                int size = 0;
                int length;
                // The first pass walks the length prefixes with a separate cursor, only to find
                // each module's start and the total. For example, lengths 10 and 20 give offsets 0
                // and 10 and a 30-byte buffer. The second pass copies the bytes without their
                // prefixes.
                for (int i = 0, tempOffset = offset; i < this.moduleCount; ++i) {
                    final int moduleLength = (source[tempOffset++] & 0xFF) + ((source[tempOffset++] & 0xFF) << 8);
                    this.pixelOffsets[i] = (short)size;
                    tempOffset += moduleLength;
                    size += moduleLength;
                }
                this.pixelData = new byte[size];
                for (int i = 0; i < this.moduleCount; ++i) {
                    length = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
                    System.arraycopy(source, offset, this.pixelData, this.pixelOffsets[i] & 0xFFFF, length);
                    offset += length;
                }
            }
            collectGarbage();
        }
        catch (Exception e) {
            ErrorHandler.report(e, "ASprite.Load()");
        }
    }
    
    /**
     * After this, decodeModule returns null, so only images already in imageCache can be drawn.
     */
    private void releasePixels() {
        this.pixelData = null;
        this.pixelOffsets = null;
        collectGarbage();
    }
    
    static void releaseTempBuffer() {
        Sprite.tempPixels = null;
        collectGarbage();
    }
    
    /**
     * Fills imageCache for modules startIndex through endIndex inclusive in palette dstPalette; an
     * endIndex of -1 means the last module. With srcPalette >= 0 it copies that palette's Image
     * references instead of decoding.
     */
    private void buildImages(int dstPalette, int startIndex, int endIndex, int srcPalette) {
        if (this.moduleCount == 0) {
            return;
        }
        if (endIndex == -1) {
            endIndex = this.moduleCount - 1;
        }
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount * this.moduleCount];
        }
        if (Sprite.tempPixels == null) {
            Sprite.tempPixels = new int[10240];
        }
        if (srcPalette >= 0) {
            for (int i = startIndex; i <= endIndex; ++i) {
                this.imageCache[dstPalette * this.moduleCount + i] = this.imageCache[srcPalette * this.moduleCount + i];
            }
        }
        else {
            // decodeModule reads palettes[paletteIndex], so the index is switched to dstPalette
            // while decoding and restored afterwards.
            final int oldPalette = this.paletteIndex;
            this.paletteIndex = dstPalette;
            collectGarbage();
            Runtime.getRuntime().freeMemory();
            for (int i = startIndex; i <= endIndex; ++i) {
                final int sizeX = this.moduleWidth[i] & 0xFF;
                final int sizeY = this.moduleHeight[i] & 0xFF;
                int[] pixels;
                // Modules with zero width or height, or that fail to decode, leave their slot
                // null.
                if (sizeX > 0 && sizeY > 0 && (pixels = this.decodeModule(i)) != null) {
                    // Each image gets an alpha channel only if at least one of its own pixels is
                    // not opaque.
                    boolean alpha = false;
                    for (int j = 0, length = sizeX * sizeY; j < length; ++j) {
                        if ((pixels[j] & 0xFF000000) != 0xFF000000) {
                            alpha = true;
                            break;
                        }
                    }
                    this.imageCache[dstPalette * this.moduleCount + i] = Image.createRGBImage(pixels, sizeX, sizeY, alpha);
                }
            }
            collectGarbage();
            this.paletteIndex = oldPalette;
        }
        collectGarbage();
    }
    
    /**
     * When lazy is false, each set bit i of mask, up to bit 15, builds all modules for palette i;
     * mask 5 builds palettes 0 and 2. The encoded pixels are then freed, so other palettes can no
     * longer be decoded. When lazy is true, drawModule decodes images on first draw and uses a
     * 100-entry eviction ring, which only this branch allocates.
     */
    final void prepareImages(final int mask, final boolean lazy) {
        if (!lazy) {
            int bit = 1;
            for (int i = 0; i < 16; ++i) {
                if ((mask & bit) != 0x0) {
                    this.buildImages(i, 0, -1, -1);
                }
                bit <<= 1;
            }
            this.releasePixels();
        }
        else {
            this.cacheSize = 100;
            this.cacheQueue = new int[this.cacheSize];
            this.imageCache = new Image[this.paletteCount * this.moduleCount];
        }
    }
    
    /**
     * Restarts slot 0 at the first frame of the given sequence.
     */
    final void setAnimation(final int sequence, final boolean loop) {
        this.initAnimSlot(0, sequence, loop);
    }
    
    private void initAnimSlot(final int slot, final int sequence, final boolean loop) {
        this.animSequence[slot] = sequence;
        this.animFrame[slot] = 0;
        this.animTicks[slot] = 0;
        this.animLoop[slot] = loop;
    }
    
    final int drawAnimated(final Graphics graphics, final int x, final int y, final int flags, final int refX, final int refY) {
        return this.drawAnimatedFrame(graphics, 0, x, y, flags, refX, refY);
    }
    
    /**
     * Draws the slot's current frame, then advances its timing, and returns the frame index after
     * advancing. The frame record sits at (sequenceStart[sequence] + frame) * 5. Flag bits 0x1 and
     * 0x2 reverse the sign of the frame's x and y offsets.
     */
    final int drawAnimatedFrame(final Graphics graphics, final int slot, final int x, final int y, final int flags, final int refX, final int refY) {
        final int frameRecord;
        final int partSequence = this.animFrames[frameRecord = (this.sequenceStart[this.animSequence[slot]] + this.animFrame[slot]) * 5] & 0xFF;
        int finalX;
        // For example, with refX 0 and a frame x offset of 5, the sequence lands at x + 5
        // unflipped and at x - 5 when bit 0x1 is set.
        if ((flags & 0x1) != 0x0) {
            finalX = refX + this.animFrames[frameRecord + 2];
        }
        else {
            finalX = refX - this.animFrames[frameRecord + 2];
        }
        int finalY;
        if ((flags & 0x2) != 0x0) {
            finalY = refY + this.animFrames[frameRecord + 3];
        }
        else {
            finalY = refY - this.animFrames[frameRecord + 3];
        }
        // The adjusted reference point is passed on as refX and refY. The frame's own flip bits
        // XOR with the caller's, so a flipped frame in a flipped call draws unflipped.
        this.drawPartSequence(graphics, partSequence, x - finalX, y - finalY, flags ^ (this.animFrames[frameRecord + 4] & 0xF), finalX, finalY);
        // Each frame stays for as many calls as its duration byte. With duration 3, the first two
        // calls redraw it and the third moves on; durations 0 and 1 both last one call.
        if (++this.animTicks[slot] >= (this.animFrames[frameRecord + 1] & 0xFF)) {
            if (++this.animFrame[slot] >= (this.sequenceLength[this.animSequence[slot]] & 0xFF)) {
                // A non-looping sequence steps back and holds its last frame. Its ticks are not
                // reset, so every later call repeats this step and the returned index stays on the
                // last frame.
                if (!this.animLoop[slot]) {
                    --this.animFrame[slot];
                }
                else {
                    this.animTicks[slot] = 0;
                    this.animFrame[slot] = 0;
                }
            }
            else {
                this.animTicks[slot] = 0;
            }
        }
        return this.animFrame[slot];
    }
    
    final void drawPartSequence(final Graphics graphics, final int partSequence, final int x, final int y, final int flags, final int refX, final int refY) {
        // Parts are drawn in record order, so later parts overlap earlier ones.
        for (int j = this.partCount[partSequence] & 0xFF, i = 0; i < j; ++i) {
            this.drawPart(graphics, partSequence, i, x, y, flags, refX, refY);
        }
    }
    
    /**
     * Places one part record relative to the base point; the record offset is (partStart +
     * partIndex) * 4, because + binds before <<.
     */
    private void drawPart(final Graphics graphics, final int partSequence, final int partIndex, final int baseX, final int baseY, final int flags, final int refX, final int refY) {
        final int offset = this.partStart[partSequence] + partIndex << 2;
        final int info = this.partTable[offset + 3] & 0xFF;
        final int moduleOrSequence = this.partTable[offset] & 0xFF;
        int finalX;
        if ((flags & 0x1) != 0x0) {
            finalX = baseX - this.partTable[offset + 1];
        }
        else {
            finalX = baseX + this.partTable[offset + 1];
        }
        int finalY;
        if ((flags & 0x2) != 0x0) {
            finalY = baseY - this.partTable[offset + 2];
        }
        else {
            finalY = baseY + this.partTable[offset + 2];
        }
        // bit 0x10 marks a reference to another part sequence instead of a module
        if ((info & 0x10) != 0) {
            this.drawPartSequence(graphics, moduleOrSequence, finalX, finalY, flags ^ (info & 0xF), refX, refY);
        }
        else {
            // Under a flip, the module's own width or height is also subtracted so the image
            // covers the mirrored area. With base 100, part x 10 and width 16, it draws over
            // 110..126 unflipped and 74..90 flipped.
            if ((flags & 0x1) != 0x0) {
                finalX -= (this.moduleWidth[moduleOrSequence] & 0xFF);
            }
            if ((flags & 0x2) != 0x0) {
                finalY -= (this.moduleHeight[moduleOrSequence] & 0xFF);
            }
            this.drawModule(graphics, moduleOrSequence, finalX, finalY, flags ^ (info & 0xF));
        }
    }
    
    /**
     * Draws one module's image with its top-left at finalX, finalY, decoding it through the
     * current palette when imageCache has no image for it.
     */
    final void drawModule(final Graphics graphics, final int moduleId, final int finalX, final int finalY, final int flags) {
        final int width = this.moduleWidth[moduleId] & 0xFF;
        final int height = this.moduleHeight[moduleId] & 0xFF;
        if (width > 0 && height > 0) {
            Image img = null;
            if (this.imageCache != null) {
                img = this.imageCache[this.paletteIndex * this.moduleCount + moduleId];
            }
            if (img == null) {
                // evict the oldest cached image before decoding a new one
                final int cacheSlot = this.paletteIndex * this.moduleCount + moduleId;
                // The slot queued at the head is cleared before the new slot is recorded, so at
                // most cacheSize images decoded here stay cached at once.
                if (this.cacheQueue[this.cacheHead] > 0) {
                    this.imageCache[this.cacheQueue[this.cacheHead] - 1] = null;
                }
                this.cacheQueue[this.cacheHead] = cacheSlot + 1;
                this.cacheHead = (this.cacheHead + 1) % this.cacheSize;
                final int[] pixels;
                if ((pixels = this.decodeModule(moduleId)) == null) {
                    System.out.println("DecodeImage() FAILED !");
                    return;
                }
                // Images made here use the sprite-wide hasAlpha rather than scanning their pixels
                // as buildImages does.
                img = Image.createRGBImage(pixels, width, height, this.hasAlpha);
                this.imageCache[cacheSlot] = img;
            }
            final int regionWidth = img.getWidth();
            final int regionHeight = img.getHeight();
            try {
                // Flag bits 0x1, 0x2 and 0x4 (x flip, y flip, rotate) map to MIDP Sprite
                // transforms: 0 none, 2 mirror, 1 mirror-rot180, 3 rot180, 5 rot90, 7
                // mirror-rot90, 4 mirror-rot270, 6 rot270. Anchor 0 is treated as top-left. Drawing
                // exceptions are ignored.
                if ((flags & 0x1) != 0x0) {
                    if ((flags & 0x2) != 0x0) {
                        if ((flags & 0x4) != 0x0) {
                            graphics.drawRegion(img, 0, 0, regionWidth, regionHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT270, finalX, finalY, 0);
                        }
                        else {
                            graphics.drawRegion(img, 0, 0, regionWidth, regionHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, finalX, finalY, 0);
                        }
                    }
                    else if ((flags & 0x4) != 0x0) {
                        graphics.drawRegion(img, 0, 0, regionWidth, regionHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90, finalX, finalY, 0);
                    }
                    else {
                        graphics.drawRegion(img, 0, 0, regionWidth, regionHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, finalX, finalY, 0);
                    }
                }
                else if ((flags & 0x2) != 0x0) {
                    if ((flags & 0x4) != 0x0) {
                        graphics.drawRegion(img, 0, 0, regionWidth, regionHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270, finalX, finalY, 0);
                    }
                    else {
                        graphics.drawRegion(img, 0, 0, regionWidth, regionHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, finalX, finalY, 0);
                    }
                }
                else if ((flags & 0x4) != 0x0) {
                    graphics.drawRegion(img, 0, 0, regionWidth, regionHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, finalX, finalY, 0);
                }
                else {
                    graphics.drawRegion(img, 0, 0, regionWidth, regionHeight, javax.microedition.lcdui.game.Sprite.TRANS_NONE, finalX, finalY, 0);
                }
            }
            catch (Exception e) {}
        }
    }
    
    /**
     * Expands a module's encoded pixels, row by row, into ARGB values in tempPixels using the
     * current palette. It returns null when pixel data was released, when the area exceeds the
     * buffer (128 x 80 = 10240 fits, 128 x 81 does not), or when the palette is missing.
     */
    private int[] decodeModule(final int moduleId) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int sizeX = this.moduleWidth[moduleId] & 0xFF;
        final int sizeY = this.moduleHeight[moduleId] & 0xFF;
        if (Sprite.tempPixels == null) {
            Sprite.tempPixels = new int[10240];
        }
        if (sizeX * sizeY > Sprite.tempPixels.length) {
            System.out.println("ERROR: sizeX x sizeY > temp.length (" + sizeX + " x " + sizeY + " = " + sizeX * sizeY + " > " + Sprite.tempPixels.length + ") !!!");
            return null;
        }
        final int[] temp = Sprite.tempPixels;
        final int[] palette;
        if ((palette = this.palettes[this.paletteIndex]) == null) {
            return null;
        }
        final byte[] pixels = this.pixelData;
        int pixelsOffset = this.pixelOffsets[moduleId] & 0xFFFF;
        int tempOffset = 0;
        final int length = sizeX * sizeY;
        if (this.pixelFormat == 25840) {
            // low bits select the palette entry, high bits hold the repeat count
            while (tempOffset < length) {
                final int b = pixels[pixelsOffset++] & 0xFF;
                final int c = palette[b & this.bitMask];
                int count = b >> this.bitShift;
                while (count-- >= 0) {
                    temp[tempOffset++] = c;
                }
            }
        }
        else if (this.pixelFormat == 10225) {
            // A byte above 127 starts a run of its value minus 128 copies of the entry named by
            // the next byte, so 130 then 7 gives two pixels of entry 7. A byte of 127 or less is
            // itself a single palette index.
            while (tempOffset < length) {
                int count = pixels[pixelsOffset++] & 0xFF;
                if (count > 127) {
                    final int c = palette[pixels[pixelsOffset++] & 0xFF];
                    while (count-- - 128 > 0) {
                        temp[tempOffset++] = c;
                    }
                }
                else {
                    temp[tempOffset++] = palette[count];
                }
            }
        }
        else if (this.pixelFormat == 22258) {
            // The split is the other way round here. A byte above 127 is followed by its value
            // minus 128 literal index bytes. A byte n of 127 or less repeats the next byte's entry
            // n times, so n = 0 yields no pixels but still consumes the index byte.
            while (tempOffset < length) {
                int count = pixels[pixelsOffset++] & 0xFF;
                if (count > 127) {
                    while (count-- - 128 > 0) {
                        temp[tempOffset++] = palette[pixels[pixelsOffset++] & 0xFF];
                    }
                }
                else {
                    final int c = palette[pixels[pixelsOffset++] & 0xFF];
                    while (count-- > 0) {
                        temp[tempOffset++] = c;
                    }
                }
            }
        }
        else if (this.pixelFormat == 5632) {
            // Two 4-bit indices per byte, high nibble first; the & masks remove the sign extension
            // of the byte.
            while (tempOffset < length) {
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 4 & 0xF];
                temp[tempOffset++] = palette[pixels[pixelsOffset] & 0xF];
                ++pixelsOffset;
            }
        }
        else if (this.pixelFormat == 1024) {
            // Four 2-bit indices per byte, highest pair first; format 512 below does the same with
            // eight 1-bit indices. Each byte writes its whole group even when the module area is
            // not a multiple of the group size.
            while (tempOffset < length) {
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 6 & 0x3];
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 4 & 0x3];
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 2 & 0x3];
                temp[tempOffset++] = palette[pixels[pixelsOffset] & 0x3];
                ++pixelsOffset;
            }
        }
        else if (this.pixelFormat == 512) {
            while (tempOffset < length) {
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 7 & 0x1];
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 6 & 0x1];
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 5 & 0x1];
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 4 & 0x1];
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 3 & 0x1];
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 2 & 0x1];
                temp[tempOffset++] = palette[pixels[pixelsOffset] >> 1 & 0x1];
                temp[tempOffset++] = palette[pixels[pixelsOffset] & 0x1];
                ++pixelsOffset;
            }
        }
        else if (this.pixelFormat == 22018) {
            // One byte per pixel, indexing the full palette.
            while (tempOffset < length) {
                temp[tempOffset++] = palette[pixels[pixelsOffset++] & 0xFF];
            }
        }
        return temp;
    }
    
    /**
     * Sets textWidth to the drawn width of n's decimal digits and lineHeight to module 0's height.
     * Digits use part record digit + 16 directly, not through partStart, and the minus sign uses
     * record 13 (bytes 52 and 53). Each glyph adds letterSpacing plus module width, minus the
     * record's x offset, plus record 0's x offset. The trailing record-0 offset is removed at the
     * end.
     */
    private void measureNumber(final int n) {
        this.reduceSpacing();
        Sprite.textWidth = 0;
        Sprite.lineHeight = this.moduleHeight[0] & 0xFF;
        int len = 0;
        int v = n;
        if (v < 0) {
            v *= -1;
            final int ch = this.partTable[52] & 0xFF;
            len += this.letterSpacing + (this.moduleWidth[ch] & 0xFF) - this.partTable[53] + this.partTable[1];
        }
        // Digits are taken lowest first, so 305 is counted as 5, 0, 3. Breaking only after v
        // reaches 0 makes the number 0 count as one digit.
        while (v >= 0) {
            final int ch = v % 10 + 48 - 32;
            v /= 10;
            final int module = this.partTable[ch << 2] & 0xFF;
            len += this.letterSpacing + (this.moduleWidth[module] & 0xFF) - this.partTable[(ch << 2) + 1] + this.partTable[1];
            if (v == 0) {
                break;
            }
        }
        if (len > Sprite.textWidth) {
            Sprite.textWidth = len;
        }
        if (Sprite.textWidth > 0) {
            Sprite.textWidth -= this.partTable[1];
        }
        this.increaseSpacing();
    }
    
    /**
     * Maps a byte character code to a glyph index. 'A' (65) and 'a' (97) both give 33, and '{'
     * gives 95. Codes from 191 up become 64 onward, and codes from 224 up are first lowered by 32,
     * so 233 and 201 both give 74. Codes 32 and below are returned unchanged.
     */
    private static int mapCharIndex(int ch) {
        if (ch == 123) {
            ch = 95;
        }
        else if (ch >= 191) {
            if (ch >= 224) {
                ch -= 32;
            }
            ch = ch - 191 + 64;
        }
        else if (ch == 186) {
            ch = 96;
        }
        else if (ch == 161) {
            ch = 63;
        }
        else if (ch >= 97) {
            ch = ch - 97 + 33;
        }
        else if (ch > 32) {
            ch -= 32;
        }
        return ch;
    }
    
    /**
     * Sets textWidth to the widest line and lineHeight to the total height of the text or the
     * current segment. It applies the same spacing and palette changes drawText will, so the sums
     * match the drawing.
     */
    final void measureText(final String text) {
        this.reduceSpacing();
        int ch = 0;
        Sprite.textWidth = 0;
        Sprite.lineHeight = this.moduleHeight[0] & 0xFF;
        int len = 0;
        final int oldPalette = this.paletteIndex;
        int startIdx = 0;
        int endIdx = text.length();
        if (Sprite.segmentStart >= 0) {
            startIdx = Sprite.segmentStart;
        }
        if (Sprite.segmentEnd >= 0) {
            endIdx = Sprite.segmentEnd;
        }
        // '|' breaks the line, '^' switches the palette, '$' selects a special glyph
        for (int i = startIdx; i < endIdx; ++i) {
            int add;
            // A space adds letterSpacing plus module 0's width; the tracking from record 0 is
            // added with every character below.
            if ((ch = (text.charAt(i) & 0xFF)) == 32) {
                add = this.letterSpacing + (this.moduleWidth[0] & 0xFF);
            }
            else if (ch == 124) {
                if (len > Sprite.textWidth) {
                    Sprite.textWidth = len;
                }
                len = 0;
                // Spacing is restored, the palette changed, then spacing lowered again, because
                // both helpers depend on paletteIndex. For example, letterSpacing 0 in palette 0
                // is -1 while measuring. Switching to palette 4 brings it back to 0, and the
                // closing increase in palette 4 changes nothing, so it ends at 0.
                this.increaseSpacing();
                this.paletteIndex = oldPalette;
                this.reduceSpacing();
                Sprite.lineHeight += this.lineSpacing + (this.moduleHeight[0] & 0xFF);
                continue;
            }
            else if (ch == 94) {
                ++i;
                this.increaseSpacing();
                // The next character is a digit naming the palette, so "^3" selects palette 3.
                this.paletteIndex = text.charAt(i) - 48;
                this.reduceSpacing();
                continue;
            }
            else {
                // After '$', the next character's code picks one of the glyphs 97 to 104; a code
                // not listed is used unchanged as the glyph index.
                if (ch == 36) {
                    ++i;
                    switch (ch = (text.charAt(i) & 0xFF)) {
                        case 6: {
                            ch = 98;
                            break;
                        }
                        case 4: {
                            ch = 97;
                            break;
                        }
                        case 90: {
                            ch = 102;
                            break;
                        }
                        case 24: {
                            ch = 99;
                            break;
                        }
                        case 65: {
                            ch = 100;
                            break;
                        }
                        case 67: {
                            ch = 101;
                            break;
                        }
                        case 121:
                        case 124: {
                            ch = 103;
                            break;
                        }
                        case 123: {
                            ch = 104;
                            break;
                        }
                    }
                }
                else {
                    ch = mapCharIndex(ch);
                }
                // Unlike measureNumber, glyphs are found through partStart[ch], the first record
                // of part sequence ch.
                final int module = this.partTable[this.partStart[ch] << 2] & 0xFF;
                add = this.letterSpacing + (this.moduleWidth[module] & 0xFF) - this.partTable[(this.partStart[ch] << 2) + 1];
            }
            len += add + this.partTable[1];
        }
        if (len > Sprite.textWidth) {
            Sprite.textWidth = len;
        }
        // Removes the tracking and letter spacing that follow the last glyph.
        if (Sprite.textWidth > 0) {
            Sprite.textWidth -= this.partTable[1];
            Sprite.textWidth -= this.letterSpacing;
        }
        this.increaseSpacing();
        this.paletteIndex = oldPalette;
    }
    
    /**
     * Draws the absolute value right-aligned within the measured width, then the minus glyph to
     * its left. measureNumber gets the value without its sign, so anchoring ignores the minus
     * glyph. Digits are drawn as part record ch of sequence 0.
     */
    final void drawNumber(final Graphics graphics, final int n, int x, int y, final int anchor) {
        boolean neg = false;
        int v = n;
        if (v < 0) {
            v *= -1;
            neg = true;
        }
        // Subtracting record 0's y offset shifts the glyphs by the font's baseline offset.
        y -= this.partTable[2];
        this.measureNumber(v);
        this.reduceSpacing();
        // 0x2B is HCENTER | VCENTER | RIGHT | BOTTOM; LEFT and TOP anchors need no measuring.
        if ((anchor & 0x2B) != 0x0) {
            if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= Sprite.textWidth;
            }
            else if ((anchor & Graphics.HCENTER) != 0x0) {
                x -= Sprite.textWidth >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0x0) {
                y -= Sprite.lineHeight;
            }
            else if ((anchor & Graphics.VCENTER) != 0x0) {
                y -= Sprite.lineHeight >> 1;
            }
        }
        int charWidth = 0;
        // Starts at the right edge and moves left by each digit's advance before drawing it.
        x += Sprite.textWidth;
        // digits are drawn right to left
        while (v >= 0) {
            final int ch = v % 10 + 48 - 32;
            v /= 10;
            charWidth = (this.partTable[ch << 2] & 0xFF);
            charWidth = this.letterSpacing + (this.moduleWidth[charWidth] & 0xFF) - this.partTable[(ch << 2) + 1] + this.partTable[1];
            x -= charWidth;
            this.drawPart(graphics, 0, ch, x, y, 0, 0, 0);
            if (v == 0) {
                break;
            }
        }
        if (neg) {
            final int ch = this.partTable[52] & 0xFF;
            x -= this.letterSpacing + (this.moduleWidth[ch] & 0xFF) - this.partTable[53] + this.partTable[1];
            this.drawPart(graphics, 0, 13, x, y, 0, 0, 0);
        }
        this.increaseSpacing();
    }
    
    /**
     * Draws the text, or the current segment, one glyph at a time. A glyph that throws is printed
     * and skipped without advancing x.
     */
    final void drawText(final Graphics graphics, final String text, int x, int y, final int anchor) {
        y -= this.partTable[2];
        if ((anchor & 0x2B) != 0x0) {
            this.measureText(text);
            if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= Sprite.textWidth;
            }
            else if ((anchor & Graphics.HCENTER) != 0x0) {
                x -= Sprite.textWidth >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0x0) {
                y -= Sprite.lineHeight;
            }
            else if ((anchor & Graphics.VCENTER) != 0x0) {
                y -= Sprite.lineHeight >> 1;
            }
        }
        // Spacing is lowered only after measureText, which makes its own paired change, so
        // measuring and drawing see the same spacing.
        this.reduceSpacing();
        final int baseX = x;
        int module = 0;
        final int oldPalette = this.paletteIndex;
        int startIdx = 0;
        int endIdx = text.length();
        if (Sprite.segmentStart >= 0) {
            startIdx = Sprite.segmentStart;
        }
        if (Sprite.segmentEnd >= 0) {
            endIdx = Sprite.segmentEnd;
        }
        for (int i = startIdx; i < endIdx; ++i) {
            int ch;
            if ((ch = (text.charAt(i) & 0xFF)) == 32) {
                x += this.letterSpacing + (this.moduleWidth[0] & 0xFF) + this.partTable[1];
            }
            else if (ch == 124) {
                // '|' returns to the starting x, moves down one line and resets the palette.
                x = baseX;
                y += this.lineSpacing + (this.moduleHeight[0] & 0xFF);
                this.increaseSpacing();
                this.paletteIndex = oldPalette;
                this.reduceSpacing();
            }
            else if (ch == 94) {
                ++i;
                this.increaseSpacing();
                this.paletteIndex = text.charAt(i) - 48;
                this.reduceSpacing();
            }
            else {
                if (ch == 36) {
                    ++i;
                    switch (ch = (text.charAt(i) & 0xFF)) {
                        case 6: {
                            ch = 98;
                            break;
                        }
                        case 4: {
                            ch = 97;
                            break;
                        }
                        case 90: {
                            ch = 102;
                            break;
                        }
                        case 24: {
                            ch = 99;
                            break;
                        }
                        case 65: {
                            ch = 100;
                            break;
                        }
                        case 67: {
                            ch = 101;
                            break;
                        }
                        case 121:
                        case 124: {
                            ch = 103;
                            break;
                        }
                        case 123: {
                            ch = 104;
                            break;
                        }
                    }
                }
                else {
                    ch = mapCharIndex(ch);
                }
                try {
                    module = (this.partTable[this.partStart[ch] << 2] & 0xFF);
                    // Only the first part of each glyph's sequence is drawn, unflipped.
                    this.drawPart(graphics, ch, 0, x, y, 0, 0, 0);
                    x += this.letterSpacing + (this.moduleWidth[module] & 0xFF) - this.partTable[(this.partStart[ch] << 2) + 1] + this.partTable[1];
                }
                catch (Exception e) {
                    System.out.println(text + "," + i + "," + ch);
                }
            }
        }
        this.increaseSpacing();
        this.paletteIndex = oldPalette;
    }
    
    /**
     * Fills segmentBreaks with the end index of each line for maxWidth. A space records its index
     * and the width before it as a candidate break without committing it; each later space
     * replaces the candidate. '|' commits a break and resets the width. An overflow commits the
     * candidate only if one exists, so a word wider than maxWidth stays on one line.
     */
    private void wrapText(final String text, final int maxWidth) {
        int ch = 0;
        int count = 0;
        final int len = text.length();
        final int[] breaks = Sprite.segmentBreaks;
        int lineWidth = 0;
        int breakX = 0;
        for (int i = 0; i < len; ++i) {
            if ((ch = (text.charAt(i) & 0xFF)) == 32) {
                breakX = lineWidth;
                breaks[count] = i;
                lineWidth += this.letterSpacing + (this.moduleWidth[0] & 0xFF) + this.partTable[1];
            }
            else if (ch == 124) {
                breakX = (lineWidth = 0);
                breaks[count++] = i;
            }
            else {
                // The palette digit after '^' is skipped and adds no width.
                if (ch == 94) {
                    ++i;
                    continue;
                }
                if (ch == 36) {
                    ++i;
                    switch (ch = (text.charAt(i) & 0xFF)) {
                        case 6: {
                            ch = 98;
                            break;
                        }
                        case 4: {
                            ch = 97;
                            break;
                        }
                        case 90: {
                            ch = 102;
                            break;
                        }
                        case 24: {
                            ch = 99;
                            break;
                        }
                        case 65: {
                            ch = 100;
                            break;
                        }
                        case 67: {
                            ch = 101;
                            break;
                        }
                        case 121:
                        case 124: {
                            ch = 103;
                            break;
                        }
                        case 123: {
                            ch = 104;
                            break;
                        }
                    }
                }
                else {
                    ch = mapCharIndex(ch);
                }
                try {
                    final int module = this.partTable[this.partStart[ch] << 2] & 0xFF;
                    lineWidth += this.letterSpacing + (this.moduleWidth[module] & 0xFF) - this.partTable[(this.partStart[ch] << 2) + 1] + this.partTable[1];
                    // wrap at the last space once the line is too wide
                    if (lineWidth > maxWidth && breakX != 0) {
                        // The remaining width counts from after the space: lineWidth 130, breakX
                        // 100, letterSpacing 0 and tracking 1 give 29.
                        lineWidth = lineWidth - breakX - this.letterSpacing - this.partTable[1];
                        breakX = 0;
                        ++count;
                    }
                }
                catch (Exception e) {
                    System.out.println(text + "," + i + "," + ch);
                }
            }
        }
        // Adds a final break at the end of the text. Each segment ends at its break, and the next
        // starts one past it, skipping the space or '|'.
        breaks[count++] = len;
        Sprite.segmentCount = count;
    }
    
    /**
     * Draws wrapped text in a width x height box centered on (x, y), clipped to the box and
     * scrolled by viewTop. It restores the caller's clip and returns how much scrolling remains.
     */
    final int drawWrappedText(final Graphics graphics, final String text, final int x, int y, final int width, final int height, final int viewTop, final boolean withScrollMargin) {
        if (!Sprite.wrapDone) {
            this.wrapText(text, width);
        }
        final int border = (!withScrollMargin) ? 0 : 20;
        final int left = x - (width >> 1);
        final int top = y - (height >> 1);
        final int lines = Sprite.segmentCount;
        final int[] breaks = Sprite.segmentBreaks;
        final int oldClipX = graphics.getClipX();
        final int oldClipY = graphics.getClipY();
        final int oldClipW = graphics.getClipWidth();
        final int oldClipH = graphics.getClipHeight();
        graphics.setClip(left, top, width, height);
        int wrappedHeight = 0;
        final int lineStep = this.lineSpacing + (this.moduleHeight[0] & 0xFF);
        int py;
        // Text taller than the box starts at its top and scrolls by viewTop, clamped at the end.
        // With withScrollMargin, the first and last 20 pixels of viewTop are a dead zone. For
        // example, 3 lines with a line step of 12 and lineSpacing 1 give a height of 35.
        if ((wrappedHeight = lineStep * lines - this.lineSpacing) >= height) {
            py = y - (height >> 1);
        }
        else {
            py = y - (wrappedHeight >> 1);
        }
        // For example, with wrappedHeight 100, height 60 and the 20-pixel margin: viewTop below 20
        // does not scroll, viewTop 30 scrolls 10, and 60 or more scrolls the full 40.
        if (wrappedHeight >= height) {
            if (viewTop >= wrappedHeight - height + border) {
                py -= wrappedHeight - height;
            }
            else if (viewTop >= border) {
                py -= viewTop - border;
            }
        }
        // Each line is narrowed through segmentStart and segmentEnd and drawn centered at x with
        // anchor 17 (HCENTER | TOP), which makes drawText measure the line. Lines starting more
        // than one line above the box, or at or below its bottom, are skipped.
        for (int line = 0; line < lines; ++line) {
            Sprite.segmentStart = ((line > 0) ? (breaks[line - 1] + 1) : 0);
            Sprite.segmentEnd = breaks[line];
            if (py >= top - lineStep && py < top + height) {
                this.drawText(graphics, text, x, py, 17);
            }
            py += lineStep;
        }
        // Resets the bounds so later measureText and drawText calls cover whole strings.
        Sprite.segmentEnd = (Sprite.segmentStart = -1);
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        if (!withScrollMargin) {
            return wrappedHeight - viewTop;
        }
        // In the same example, viewTop 30 returns 100 - 60 - 30 + 40 = 50, and viewTop 60 returns
        // 20.
        if (wrappedHeight >= height && viewTop >= border) {
            return wrappedHeight - height - viewTop + (border << 1);
        }
        return wrappedHeight - height;
    }
    
    /**
     * Lowers letter and line spacing by one in palettes 0 to 2. It must be matched by
     * increaseSpacing under the same paletteIndex, or the spacing fields drift.
     */
    private void reduceSpacing() {
        if (this.paletteIndex < 3) {
            --this.letterSpacing;
            --this.lineSpacing;
        }
    }
    
    private void increaseSpacing() {
        if (this.paletteIndex < 3) {
            ++this.letterSpacing;
            ++this.lineSpacing;
        }
    }
    
    /**
     * Asks for garbage collection, then yields up to ten times, stopping as soon as free memory
     * reads lower than it did before the call.
     */
    static void collectGarbage() {
        final long oldMem = Runtime.getRuntime().freeMemory();
        System.gc();
        int passes = 0;
        while (passes < 10) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < oldMem) {
                break;
            }
            ++passes;
        }
    }
}
