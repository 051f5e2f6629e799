/*
 * Loads entries from a packed resource file and plays sound entries through a single MMAPI player,
 * alongside helpers for random numbers, integer square roots and a string table. openResource
 * reads an entry count and an offset table; seek, readEntry and the read methods then move forward
 * through the stream, reopening it to go back, while position tracks the byte offset.
 * registerSound copies a sound entry into a slot, and playSound has schedule set a pending command
 * on channel 0, which processCommands carries out later by creating, starting or stopping the
 * player. init must run before any sound call, and openResource before any entry read.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import jukebox.CMIDlet;

public final class SoundManager {

    /**
     * Per-channel volume level as a percentage, later scaled by the global volume.
     */
    private static int[] levels;
    public static String resourcePrefix = "/MMN";

    /**
     * Per-channel index of the sound slot that the channel plays.
     */
    private static int[] channelSlots;
    static int volume;
    static int slotCount;
    private static byte[][] sounds;
    private static int[] mimeIndices;
    private static Hashtable slotIndex;
    private static Player[] players = new Player[1];
    /**
     * commands holds a pending code that processCommands runs (1 create, 2 start, 3 stop, 4 pause,
     * 5 resume, 0 none); states is 0 after release, 1 once prefetched or stopped, 2 while started
     * and 3 when paused.
     */
    private static int[] commands, priorities, states, loopCounts;
    static PlayerCanvas canvas = null;
    static Display display = null;
    static boolean enabled = false;
    static CMIDlet midlet;
    private static byte[] skipBuffer;
    static InputStream stream;
    private static String resourceName;
    static int entryCount;
    /**
     * offsets[i] is where entry i starts, counted from the end of the header, and offsets[i + 1]
     * is where it ends; offsets[0] is 0.
     */
    private static int[] offsets;
    static int[] entryLengths;
    private static int headerSize;
    private static int position;
    /**
     * First byte of the entry most recently sought; for sound entries it indexes mimeTypes.
     */
    static int lastValue;
    /**
     * Indexed by an entry's leading byte, so a sound entry whose first byte is 2 is played as
     * MIDI.
     */
    final static String[] mimeTypes = {
        "?",
        "audio/x-wav",
        "audio/midi"
    };
    
    static  Random random;
    static int stringCount;
    static byte[] stringData;
    static int[] stringOffsets;



    /**
     * Stores the running MIDlet so show can look up its Display.
     */
    public SoundManager() {
        midlet = CMIDlet.instance;
    }

    /**
     * The first call creates the canvas, makes it current and starts a thread running it; later
     * calls make the same canvas current again and resume it through showNotify.
     */
    public static void show() {
        if (display == null) {
            display = Display.getDisplay(midlet);
        }

        if (canvas == null) {
            canvas = new PlayerCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
            canvas.showNotify();
        }
    }

    /**
     * Sets up one channel and 32 sound slots and sets the global volume to 100.
     */
    static void init() {
        allocate(32);
    }

    static void registerSound(int soundId) {
        addSound(soundId);
    }

    static void unregisterSound(int soundId) {
        removeSound(soundId);
    }

    static void playOnce(int soundId) {
        playSound(soundId, 1);
    }

    /**
     * Does nothing while sound is disabled; otherwise it drops the current player first, so the
     * sound always starts from a fresh player at full level and priority 0.
     */
    static void playSound(int soundId, int loops) {
        if (enabled) {
            reset();
            schedule(0, soundId, loops, 100, 0);
        }
    }

    static void reset() {
        stopAll();
        releasePlayer(0);
    }

    /**
     * Every per-channel array holds exactly one channel whatever slotCapacity is; only the slot
     * table, sound bytes and MIME indices are sized by it.
     */
    private static void allocate(int slotCapacity) {
        if (players != null) {
            players = null;
        }
        players = new Player[1];

        if (commands != null) {
            commands = null;
        }
        commands = new int[1];

        if (channelSlots != null) {
            channelSlots = null;
        }
        channelSlots = new int[1];

        if (priorities != null) {
            priorities = null;
        }
        priorities = new int[1];

        if (states != null) {
            states = null;
        }
        states = new int[1];

        if (levels != null) {
            levels = null;
        }
        levels = new int[1];

        if (loopCounts != null) {
            loopCounts = null;
        }
        loopCounts = new int[1];

        slotCount = slotCapacity;
        slotIndex = new Hashtable(slotCount);

        if (sounds != null) {
            sounds = null;
        }
        sounds = new byte[slotCount][];

        if (mimeIndices != null) {
            mimeIndices = null;
        }
        mimeIndices = new int[slotCount];
        volume = 100;
    }

    /**
     * Fills the first empty slot. The table maps the entry index to the slot, so findSlot takes
     * the entry index. Throws once all slots are full.
     */
    private static void addSound(int entryIndex) {
        // Registering the same entry index twice uses a second slot, and the map then points at
        // the newer one.
        int slot = 0;
        if (entryIndex < 0) {
            return;
        }
        while (sounds[slot] != null) {
            slot++;
        }
        sounds[slot] = readEntry(entryIndex);
        // readEntry's seek has just set lastValue to the entry's leading byte, which becomes the
        // slot's MIME index.
        mimeIndices[slot] = lastValue;
        slotIndex.put(new Integer(entryIndex), new Integer(slot));
    }

    private static void removeSound(int soundId) {
        if (soundId < 0) {
            return;
        }
        Integer key = new Integer(soundId);
        // An id that was never registered makes findSlot throw before anything is removed.
        int index = findSlot(soundId);
        slotIndex.remove(key);
        sounds[index] = null;
        System.gc();
    }

    private static int findSlot(int soundId) {
        Integer key = new Integer(soundId);
        Integer slot = (Integer) slotIndex.get(key);
        // get returns null for an unknown id, so intValue throws a NullPointerException here.
        return slot.intValue();
    }

    /**
     * A smaller priority number wins: while a sound plays, a request for the same slot or with a
     * larger priority number is ignored. Example: playing at priority 0, a request at priority 5
     * is dropped.
     */
    private static void schedule(int channel, int soundId, int loopCount, int volumeLevel, int priority) {
        if (soundId < 0) {
            return;
        }
        int slot = findSlot(soundId);
        // An already prefetched player for this slot is reused, and only the start command and
        // settings are renewed.
        boolean same = channelSlots[channel] == slot && states[channel] == 1;
        if (!same) {
            if (states[channel] == 2
                    && (priorities[channel] < priority || channelSlots[channel] == slot)) {
                return;
            }
            releasePlayer(channel);
        }
        commands[channel] = 2;
        channelSlots[channel] = slot;
        priorities[channel] = priority;
        loopCounts[channel] = loopCount;
        levels[channel] = volumeLevel;
        if (!same) {
            // State 0 makes startPlayer rebuild the player from the slot's bytes.
            states[channel] = 0;
        }
    }

    /**
     * Only marks the request; the player stops when processCommands runs.
     */
    static void requestStop(int channel) {
        commands[channel] = 3;
    }

    private static void createPlayer(int channel) {
        try {
            int slot = channelSlots[channel];
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(sounds[slot]), mimeTypes[mimeIndices[slot]]);
            if (players[channel] == null) {
                return;
            }
            // realize and prefetch take the player to the prefetched state, so start later begins
            // quickly.
            players[channel].realize();
            players[channel].prefetch();
            states[channel] = 1;
        } catch (Exception e) {
        }
    }

    private static void startPlayer(int channel) {
        try {
            // Rebuilds the player when the channel is not in the prefetched state.
            if (states[channel] != 1) {
                createPlayer(channel);
            }
            // A loop count of 0 means loop without end, since setLoopCount(-1) repeats forever.
            // Volume example: level 100 with global volume 50 gives 100 * 50 / 100 = 50.
            players[channel].setLoopCount(loopCounts[channel] == 0 ? -1 : loopCounts[channel]);
            ((VolumeControl) players[channel].getControl("VolumeControl")).setLevel(levels[channel] * volume / 100);
            players[channel].start();
            // If creation failed, players[channel] may be null; the exception is caught here and
            // the state stays as it was.
            states[channel] = 2;
        } catch (Exception e) {
        }
    }

    private static void stopPlayer(int channel) {
        if (players[channel] == null) {
            return;
        }
        try {
            players[channel].stop();
        } catch (Exception e) {
        }
        // State 1 lets a later start reuse this player instead of rebuilding it.
        states[channel] = 1;
    }

    private static void pausePlayer(int channel) {
        try {
            players[channel].stop();
        } catch (Exception e) {
        }
        states[channel] = 3;
    }

    /**
     * Restarts the paused player with the loop count and volume it already has.
     */
    private static void resumePlayer(int channel) {
        try {
            players[channel].start();
            states[channel] = 2;
        } catch (Exception e) {
        }
    }

    /**
     * Runs at most one pending command per call and then clears it, so a new command set before
     * this runs replaces an earlier one.
     */
    static void processCommands() {
        if (commands == null) {
            return;
        }
        for (int channel = 0; channel < 1; channel++) {
            try {
                if (commands[0] != 0) {
                    switch (commands[0]) {
                        case 1:
                            createPlayer(0);
                            break;
                        case 2:
                            startPlayer(0);
                            break;
                        case 3:
                            stopPlayer(0);
                            break;
                        case 4:
                            pausePlayer(0);
                            break;
                        case 5:
                            resumePlayer(0);
                            break;
                        default:
                            break;
                    }
                    // Each helper catches its own exceptions, so the command is cleared even when
                    // the action fails.
                    commands[0] = 0;
                }
            } catch (Exception e) {
            }
        }
    }

    static boolean isPlaying(int channel, int soundId) {
        try {
            if (soundId < 0) {
                return false;
            }
            if (states[channel] != 2) {
                return false;
            }
            if (channelSlots[channel] != findSlot(soundId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        // Any exception, such as an unknown id, reports the sound as not playing.
        return false;
    }

    /**
     * Stopping, deallocating and closing free the player's resources; state 0 and no pending
     * command make the next start build a new player.
     */
    private static void releasePlayer(int channel) {
        try {
            if (players[channel] != null) {
                players[channel].stop();
                players[channel].deallocate();
                players[channel].close();
                players[channel] = null;
                System.gc();
            }
            states[channel] = 0;
            commands[channel] = 0;
        } catch (Exception e) {
        }
    }

    static void stopAll() {
        for (int i = 0; i < 1; i++) {
            requestStop(0);
        }
    }

    /**
     * seek consumes the leading byte; one more byte is skipped, then a four-byte count is followed
     * by that many two-byte values.
     */
    static final short[] readShorts(int entryIndex) {
        short[] result = null;
        seek(entryIndex);
        readUnsignedByte();
        result = new short[readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) readUnsignedShort();
        }
        return result;
    }

    static final byte[] readByteArray(int entryIndex) {
        byte[] result = null;
        seek(entryIndex);
        readUnsignedByte();
        result = new byte[readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) readUnsignedByte();
        }
        return result;
    }

    /**
     * Each sub-array is preceded by its four-byte length; a length of 0 leaves that element null.
     */
    static final byte[][] readByteArrays(int entryIndex) {
        byte[][] result = null;
        int length;
        seek(entryIndex);

        readUnsignedByte();
        result = new byte[readInt()][];
        for (int i = 0; i < result.length; i++) {
            if ((length = readInt()) != 0) {
                result[i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    result[i][j] = (byte) readUnsignedByte();
                }
            }
        }
        return result;
    }

    /**
     * Returns at once when resourceKey is the same String object as the open resource, keeping the
     * current stream and position.
     */
    static boolean openResource(String resourceKey) {
        if (resourceKey == resourceName) {
            return true;
        }
        if (stream != null) {
            closeStream();
        }
        resourceName = resourceKey;
        try {
            stream = resourceName.getClass().getResourceAsStream(resourcePrefix + resourceKey);
        } catch (Exception ex) {
        }
        position = 0;
        // Header layout: a four-byte entry count, then one four-byte end offset per entry.
        // Example: 3 entries give a header of 4 + 3 * 4 = 16 bytes.
        entryCount = readInt();
        headerSize = 4;

        if (offsets != null) {
            offsets = null;
        }
        offsets = new int[entryCount + 1];

        if (entryLengths != null) {
            entryLengths = null;
        }
        entryLengths = new int[entryCount];
        offsets[0] = 0;
        for (int i = 0; i < entryCount; i++) {
            offsets[i + 1] = readInt();
            headerSize += 4;
            // The minus one leaves out each entry's leading byte. Example: offsets 10 and 25 give
            // an entry of 14 data bytes.
            entryLengths[i] = (offsets[i + 1] - offsets[i]) - 1;
        }
        return true;
    }

    /**
     * Example: with a 16-byte header and offsets[1] = 10, entry 1 starts at byte 26; from position
     * 20 it skips 6 bytes, while from position 30 it reopens the stream and skips 26.
     */
    static void seek(int entryIndex) {
        int seekPosition;
        seekPosition = offsets[entryIndex] + headerSize;
        if (position == seekPosition) {
            lastValue = readUnsignedByte();
            return;
        }
        if (position > seekPosition) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

            stream = resourceName.getClass().getResourceAsStream(resourcePrefix + resourceName);
            position = 0;
        } else {
            seekPosition -= position;
        }

        skipBytes(seekPosition);
        lastValue = readUnsignedByte();
    }

    /**
     * position advances by the requested count, not by what read returns, and the skip buffer is
     * shared across calls.
     */
    static void skipBytes(int count) {
        try {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            for (; count > 256; count -= 256) {
                stream.read(skipBuffer, 0, 256);
                position += 256;
            }
            if (count > 0) {
                stream.read(skipBuffer, 0, count);
                position += count;
            }
        } catch (Exception e) {
        }
    }

    static void closeStream() {
        try {
            if (resourceName != null) {
                resourceName = null;
            }
            if (stream != null) {
                stream.close();
                stream = null;
            }
            // Setting position to -1 means it no longer matches any entry offset.
            position = -1;

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * At end of stream read returns -1, which the mask turns into 255; an exception leaves 0.
     * position advances in both cases.
     */
    static int readUnsignedByte() {
        int result = 0;
        try {
            result = stream.read();
            position++;
        } catch (Exception e) {
        }
        return result & 0xff;
    }

    static int readBytes(byte[] array) {
        int result = 0;
        try {
            result = stream.read(array);
            position += result;
        } catch (Exception e) {
        }
        return result;
    }

    static int readBytes(byte[] array, int offset, int count) {
        int result = 0;
        try {
            result = stream.read(array, offset, count);
            position += result;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns null for an index outside 0 to entryCount - 1; otherwise it reads
     * entryLengths[entryIndex] bytes after the leading byte.
     */
    static byte[] readEntry(int entryIndex) {
        byte[] result = null;
        try {
            if (entryIndex < 0 || entryIndex >= entryCount) {
                return null;
            }
            seek(entryIndex);
            result = new byte[entryLengths[entryIndex]];

            int read = stream.read(result);
            position += read;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Low byte first, since Java evaluates the left read first. Example: bytes 0x34, 0x12 give
     * 0x1234.
     */
    static int readUnsignedShort() {
        return readUnsignedByte() | ((readUnsignedByte() << 8));
    }

    /**
     * Little-endian four-byte value. Example: bytes 0x10, 0, 0, 0 give 16.
     */
    private static int readInt() {
        return readUnsignedByte() | (readUnsignedByte() << 8) | (readUnsignedByte() << 16) | (readUnsignedByte() << 24);
    }

 /**
  * Returns a value from min up to max - 1, or max when both are equal. Example: min 3 and max 7
  * take value % 4, giving 3 to 6. Uses the shared random field.
  */
 static int randomRange(int min, int max) {
        int value;
        if (max == min) {
            return max;
        }
        if ((value = random.nextInt()) < 0) {
            value *= -1;
        }
        return min + (value % (max - min));
    }

/**
 * The range must contain some value other than exclude, or the loop never ends.
 */
static int randomExcluding(int min, int max, int exclude) {
        int val;
        do {
            val = randomRange(min, max);
        } while (val == exclude);
        return val;
    }



    /**
     * Builds the root one bit at a time from 2^15 down, where trial equals (result + bit)^2 -
     * result^2. Example for 10: bit 2 gives trial 4, so result 2 and 6 left; bit 1 gives trial 5,
     * so result 3. Results cannot exceed 65535.
     */
    static int isqrt(long value) {
        long result = 0;
        long bit = 32768;
        for (long i = 15; bit > 0; bit >>= 1) {
            long trial = ((result << 1) + bit) << i--;
            if (value >= trial) {
                result += bit;
                value -= trial;
            }
        }
        return (int) result;
    }


/**
 * Entry layout: a four-byte count, then count end offsets (the first start is the implicit 0),
 * then the string bytes. The stream is closed afterwards, so the next openResource opens it again.
 */
static void loadStringTable(String tableResource, int entryIndex) {
        openResource(tableResource);
        seek(entryIndex);
        stringCount = 0;
        stringOffsets = null;
        stringData = null;
        stringCount = readInt();
        if (stringOffsets != null) {
            stringOffsets = null;
        }
        stringOffsets = new int[stringCount + 1];
        for (int i = 1; i < stringCount + 1; i++) {
            stringOffsets[i] = readInt();
        }
        if (stringData != null) {
            stringData = null;
        }
        stringData = new byte[stringOffsets[stringCount]];
        readBytes(stringData);
        closeStream();
    }

 static String getString(int stringIndex) {
        String converted;
        try {
            // A zero-length string returns null, and any index out of range is caught below, also
            // giving null.
            int size = stringOffsets[stringIndex + 1] - stringOffsets[stringIndex];
            if (size == 0) {
                return null;
            }

            int offset = stringOffsets[stringIndex];
            converted = new String(stringData, offset, 1, "ISO-8859-1");
            // A leading @ marks a string that is replaced by the next string when the first flag
            // of PlayerCanvas.slots[0] is 1; otherwise only the marker byte is dropped.
            if (converted.compareTo("@") == 0) {
                if (PlayerCanvas.slots[0].flags[0] == 1) {
                    return getString((stringIndex + 1));
                }
                size--;
                offset++;
            }
            // In mode 20 each | byte becomes a newline; bytes map one to one to characters under
            // ISO-8859-1.
            if (PlayerCanvas.mode == 20) {
                byte buffer[] = new byte[size];
                for (int i = 0; i < size; i++) {
                    buffer[i] = stringData[offset + i] == '|' ? (byte) '\n' : stringData[offset + i];
                }
                return new String(buffer, 0, buffer.length, "ISO-8859-1");
            } else {
                converted = new String(stringData, offset, size, "ISO-8859-1");
            }
            return converted;

        } catch (Exception e) {
        }
        return null;
    }

}
