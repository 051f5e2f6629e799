/*
 * Runs the game: a thread steps about every 80 ms, takes a snapshot of the key bits and drives a
 * 32-slot ring of numbered screen states. It sends event 0 on entry, 1 and 2 each frame, 3 on
 * leaving and 6 on reshow to handlers in GameData, PuzzleScreen and the round classes.
 * loadNextResource builds sprites, strings, the round table, the puzzle archive and sound players
 * from pack files, one step per call. startRound and scoreAnswer adapt playerLevel and roundScore
 * from answer times and streaks, while a 90-second clock plays cues. Progress sits in the 488-byte
 * saveData array, and board helpers generate and alter packed colour-and-shape grids.
 */
package BRBO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Both this and miniGames are created by updateFrame on its first call if still null.
     */
    public static GameData gameData;
    public static PuzzleScreen miniGames;
    /**
     * Position in the current load plan. resetAll sets it to 0 and each loadNextResource call adds
     * one until it reaches loadTotal. A negative value skips the loading work but is still
     * incremented.
     */
    public static int loadStep;
    /**
     * Sum of the six group counts, computed on step 0 of loadNextResource. paintLoading divides by
     * it to get the progress percentage.
     */
    public static int loadTotal;
    public static int spriteCount;
    /**
     * Pairs for the sprites group, two entries per sprite: the even entry is the resource id,
     * where a negative value leaves the slot empty, and the odd entry is passed to prepareImages.
     * uiSpriteIds and bgSpriteIds use the same layout.
     */
    public static int[] pageRefs;
    public static Sprite[] sprites;
    public static int uiSpriteCount;
    public static int[] uiSpriteIds;
    public static Sprite[] uiSprites;
    public static int bgSpriteCount;
    public static int[] bgSpriteIds;
    public static Sprite[] bgSprites;
    public static int countFx;
    public static int[] idsFx;
    public static Object[] fxObjects;
    public static int dataCount;
    public static int[] dataIds;
    public static Object[] dataObjects;
    public static String[] strings;
    public static int[] roundTable;
    /**
     * Shared int work array whose slots mean different things per screen: normalizeDate reads 3 to
     * 10 as date digits, the board helpers use 102, 105, 106, 113, 114 and 121, and the row
     * helpers use 1, 10, 30 and 32.
     */
    public static int[] state;
    public static long[] longState;
    public static String[] labels;
    public static boolean showLoadingBar;
    public static int soundCount;
    public static int[] soundIds;
    public static Object[] soundData;
    /**
     * Indexed by track number. playTrack lets a new track cut in only if its entry is not lower
     * than that of the track now playing.
     */
    public static int[] trackPriority;
    public static int topColor;
    public static int barColor;
    public static int axisRight;
    public static int axisTop;
    /**
     * Selects the timer behaviour: updateTimedMode acts only on 1, and drawTimer draws for 1 to 3
     * and nothing for 0.
     */
    public static int mode;
    /**
     * Round length in seconds, set to 90 by startMessage0. modeElapsed counts milliseconds against
     * it.
     */
    public static int modeTime;
    public static int modeElapsed;
    /**
     * Milliseconds of unpaused timed play, added by updateTimedMode. startRound copies it into
     * modeElapsed, so the 90-second budget carries on across rounds, and at 90000 the run loop is
     * told to stop.
     */
    public static int playTime = 0;
    public static boolean timerPaused;
    /**
     * 0 when idle, 1 while the bottom panel rises, 2 while the icon slides in and 3 while the
     * message text scrolls. updateSlide moves it forward.
     */
    public static int messagePhase = 0;
    public static int messageType = 0;
    /**
     * Slide distances that updateSlide halves until they reach 1. slideY goes 45, 22, 11, 5, 2, 1
     * and slideX goes 81, 40, 20, 10, 5, 2, 1, so the two moves take five and six frames.
     */
    public static int slideX = 81;
    public static int slideY = 45;
    public static String message;
    public static int messageIcon;
    public static int messageScroll;
    /**
     * Bit 0 wraps the selection around the ends and bit 1 lays the items out in two columns. A
     * value of 0 means a single column in which menuMask decides which items can be chosen.
     */
    public static int menuFlags;
    public static int menuCount;
    public static int menuSel;
    public static int menuPrev;
    /**
     * Bit i set means item i can be selected. It is read only when menuFlags is 0.
     */
    public static int menuMask;
    /**
     * Sum of the round's signed level deltas. startRound zeroes it and scoreAnswer adds its whole
     * tenths to startLevel.
     */
    public static int levelTenths;
    public static byte startLevel;
    public static byte minLevel;
    public static byte maxLevel;
    /**
     * Adaptive level, kept between minLevel and maxLevel, which startRound clamps into 0..99. It
     * picks the base delta band, the answer time limits and the score per hit.
     */
    public static byte playerLevel;
    public static int fastLimitLow;
    public static int fastLimitHigh;
    public static int slowLimitLow;
    public static int slowLimitHigh;
    public static int fastLimit;
    public static int slowLimit;
    public static int answerTime;
    public static int streak;
    public static int answerSpeed;
    public static int rateMin;
    public static int rateMax;
    /**
     * Base level deltas for game types other than 0, one per third of the level range, loaded from
     * entries 3 to 5 of the roundTable row.
     */
    public static int[] rates = new int[3];
    public static int day;
    public static int year;
    public static int month;
    public static int hour;
    public static int ampm;
    /**
     * Digits typed so far through pickDigit. setInput seeds or clears it.
     */
    public static int inputBuffer;
    public static int cellIdx = 0;
    public static int rowIdx = 0;
    public static int tempValue = 0;
    public static int tempSlot = 0;
    public static int variant = 0;
    /**
     * Five-slot work array for the board helpers. generateBoard uses it as a colour permutation,
     * while mutateBoard and swapBoardColors use it as a presence map in which -1 means absent.
     */
    public static int[] colorPerm = {0, 1, 2, 3, 4};
    /**
     * Each row holds a start level, a band index into boardRanges, a base change value and that
     * value's step per level. generateBoard and mutateBoard take the row before the first one
     * whose start exceeds level + 1. For level 20 that is {11, 1, 42, 3}, giving band 1 and a
     * value of 42 - (20 - 11) * 3 = 15.
     */
    public static int[][] levelTable = {{1, 0, 50, 3}, {11, 1, 42, 3}, {26, 2, 36, 2}, {41, 3, 30, 2}, {56, 4, 24, 2},
            {71, 5, 18, 2}, {86, 6, 10, 1}, {101, 6, 0, 0}};
    public static int levelIdx = 0;
    public static int randVal = 0;
    public static int scanIdx = 0;
    public static int dupFlag = 0;
    public static int swapCell = 0;
    public static int posA = 0;
    public static int posB = 0;
    /**
     * fillRandomBoard uses entry state[10] - 3 as the exclusive upper bound of slot values: 3
     * items give values 0..3 and 5 items give 0..7. No entry exceeds 12, so no value can reach the
     * empty marker 12.
     */
    public static int[] sizeChoices = {4, 6, 8, 10, 10, 12};
    public static int[][] stageTable = {{1, 3, 1, 0}, {15, 3, 1, 1}, {22, 4, 1, 0}, {29, 4, 1, 1}, {34, 4, 1, 3},
            {38, 5, 2, 1}, {46, 5, 2, 3}, {47, 5, 1, 2}, {54, 6, 2, 1}, {61, 6, 2, 3}, {62, 6, 1, 3}, {70, 7, 3, 1},
            {74, 7, 3, 3}, {75, 7, 2, 3}, {80, 7, 1, 3}, {85, 8, 3, 3}, {91, 8, 2, 3}, {96, 8, 1, 3}, {101, 8, 1, 3}};
    public static int rightSoftIcon;
    public static int leftSoftIcon;
    public static int softKey;
    /**
     * Persistent profile bytes. The code here uses 7..12 for a six-character name, 13 to 17 for a
     * byte, a short, a month and a day, 391 onward for per-category levels, 436 and 443 as single
     * bytes, 441 for the unlock bit mask, 444..447 for play counts and 448 for a timestamp in
     * seconds.
     */
    public static byte[] saveData = new byte[488];
    /**
     * Milliseconds left in the pre-round countdown. startRound sets it to 3999 and updateCountdown
     * subtracts the frame time.
     */
    public static int countdownMs;
    public static int waitElapsed;
    public static boolean waitingForKey;
    public static int warnStage;
    public static int selIndex;
    public static int archivePos = 0;
    /**
     * Tables filled by loadArchive from data slot 2. boardCells holds 124 layouts and boardRanges
     * 8 band bounds into them.
     */
    public static byte[] clockLevels;
    public static byte[] fewestToMostLevels;
    public static byte[] vanishedPieceLayoutStarts;
    public static short[] vanishedPieceLayouts;
    public static short[] vanishedPieceShowTimes;
    public static byte[] analogyRules;
    public static byte[] boardRanges;
    public static byte[][] boardCells;
    public static short[] numberTrailLevels;
    public static int textIndex;
    public static int textScroll;
    /**
     * Holds a shuffled order of 0..count-1 after shuffleIndices. initGame gives it 20 slots, which
     * caps count.
     */
    public static int[] shuffleOrder;
    public static int[][] cellPatterns = {{3, 4, 5}, {7, 4, 1}, {7, 4, 1, 3}, {0, 4, 7, 5}, {0, 1, 2, 4}, {0, 1, 2, 4, 7},
            {7, 4, 1, 3, 5}, {6, 4, 2, 1, 0}, {0, 4, 7, 5, 2}};
    public static int[] patternStarts = {0, 1, 2, 5, 9};
    public static int[] sinTable;
    static String dateText;
    public static Graphics frameGraphics;
    /**
     * Bit 0 keeps the loop in run going, and clearing it ends the game. Bit 1 is set while the
     * canvas is hidden and stops frame updates.
     */
    public static int runFlags;
    public static long previousFrameTime;
    public static long currentFrameTime;
    /**
     * Milliseconds since the previous frame, forced to 100 when it exceeds 300 or goes negative.
     * Every timer here adds it.
     */
    public static long time;
    public static int frameCount;
    /**
     * stateHead indexes the current state and stateTail the next free slot, both modulo 32.
     */
    public static int stateHead;
    public static int stateTail;
    public static int stateCount;
    public static boolean leavingState;
    public static boolean enteringState;
    /**
     * Ring of 32 state numbers in which -1 marks a free or dropped slot. The slot just before
     * stateHead is where insertState puts a state that should run next.
     */
    public static int[] stateStack;
    public static boolean stateInserted;
    public static boolean dropState;
    public static int spareValue;
    /**
     * Key bits collected by keyPressed between frames under the class lock. updateFrame moves them
     * into keysPressed and clears them.
     */
    public static int keysDown;
    public static int keysUp;
    public static int lastKey;
    public static int repeatTicks;
    /**
     * Bits of the keys newly pressed since the last frame, as mapped by mapKey.
     */
    public static int keysPressed;
    /**
     * Bits of the last pressed key once it has been held for more than four frames, otherwise 0.
     * Several handlers test it together with keysPressed to react to any input.
     */
    public static int heldAction;
    public static int initCounter;
    public static int subState;
    public static int nextState;
    public static int gameType;
    public static int category;
    public static int topic;
    public static int difficulty;
    public static int spareIndex;
    /**
     * Last roundScore per category, written by saveProgress for game type 0.
     */
    public static int[] lastScores;
    public static int correctCount;
    public static int wrongCount;
    public static int roundScore;
    /**
     * Ranges from 0, the best, to 5, the worst, as computed by rankFromScore. startRound starts it
     * at 5.
     */
    public static int rank;
    public static boolean greetingPending;
    public static int unlockedTopic;
    /**
     * Unlock mask as it was at the start of updateUnlocks, so drawUnlocks can list only the topics
     * that call unlocked.
     */
    public static int previousUnlocks;
    private static Player[] players;
    private static int currentMusic;
    private static boolean musicPaused;
    public static Random rng;
    public static InputStream resStream;
    /**
     * Pack index of the open stream. A request for another pack closes the stream first.
     */
    public static int currentPack;
    /**
     * Bytes of the open pack already passed over.
     */
    public static int streamPos;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static String resPath;
    static byte jukeboxStatus;
    static Image lockImage;
    /** 2 when a profile edit started from the options screen has ended. */
    public static int returnFlag;
    /** The newest record's overall value, shown on the main menu. */
    public static int latestOverall;
    /** The text layout in use; 0 is the one string table this build loads. */
    public static int textLayout;
    /** Hides the pause menu's soft-key icons while set. */
    public static boolean isPaused;

    static {
        // Sine of 0 to 90 degrees in 5-degree steps, scaled so that 1024 stands for 1. Index 6,
        // for 30 degrees, is 512.
        sinTable = new int[]{0, 89, 178, 265, 350, 433, 512, 587, 658, 724, 784, 839, 887, 928, 962, 989, 1008, 1020, 1024};
        lastScores = new int[4];
        greetingPending = true;
        // -1 means no track has been started.
        currentMusic = -1;
        musicPaused = false;
        rng = new Random();
        soundEnabled = true;
        vibrationEnabled = true;
        resPath = "/BRBO/";
        jukeboxStatus = 0;
        lockImage = null;
    }

    // pack file index of a resource
    private static int packOf(int res) {
        // Consecutive ids share a pack; for example, ids 1 to 12 all come from pack 1.
        // loadResource compares the result with currentPack to decide whether to close the open
        // stream.
        switch (res) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
            case 12:
                return 1;
            case 13:
                return 2;
            case 14:
                return 2;
            case 15:
                return 2;
            case 16:
                return 3;
            case 17:
                return 3;
            case 18:
                return 3;
            case 19:
                return 3;
            case 20:
                return 3;
            case 21:
                return 3;
            case 22:
                return 3;
            case 23:
                return 4;
            case 24:
                return 5;
            case 25:
                return 6;
            case 26:
                return 6;
            case 27:
                return 7;
            case 28:
                return 7;
            case 29:
                return 8;
            case 30:
                return 9;
            case 31:
                return 10;
            case 32:
                return 11;
            case 33:
                return 12;
            case 34:
                return 13;
            case 35:
                return 14;
            case 36:
                return 15;
            case 37:
                return 16;
            case 38:
                return 16;
            case 39:
                return 17;
            case 40:
                return 18;
            case 41:
                return 19;
            case 42:
                return 19;
            case 43:
                return 19;
            case 44:
                return 19;
            case 45:
                return 19;
            case 46:
                return 19;
            case 47:
                return 19;
            case 48:
                return 19;
            case 49:
                return 19;
            case 50:
                return 19;
            case 51:
                return 19;
            case 52:
                return 19;
            case 53:
                return 19;
            case 54:
                return 19;
            case 55:
                return 19;
            case 56:
                return 19;
            case 57:
                return 19;
            case 58:
                return 19;
            case 59:
                return 19;
            case 60:
                return 19;
            case 61:
                return 19;
            case 62:
                return 19;
            case 63:
                return 19;
            case 64:
                return 19;
            case 65:
                return 19;
            case 66:
                return 19;
            case 67:
                return 19;
            case 68:
                return 19;
            case 69:
                return 20;
            case 70:
                return 20;
            case 71:
                return 20;
            case 72:
                return 21;
            case 73:
                return 22;
            case 74:
                return 23;
        }
        // Ids outside 0..74 give -1.
        return -1;
    }

    // pack file name of a resource
    private static String packName(int res) {
        // Gives the file name under resPath. Ids that share a pack index in packOf share a name
        // here too.
        switch (res) {
            case 0:
                return "SPRITES_GAMELOFT";
            case 1:
                return "SPRITES_COMMON";
            case 2:
                return "SPRITES_COMMON";
            case 3:
                return "SPRITES_COMMON";
            case 4:
                return "SPRITES_COMMON";
            case 5:
                return "SPRITES_COMMON";
            case 6:
                return "SPRITES_COMMON";
            case 7:
                return "SPRITES_COMMON";
            case 8:
                return "SPRITES_COMMON";
            case 9:
                return "SPRITES_COMMON";
            case 10:
                return "SPRITES_COMMON";
            case 11:
                return "SPRITES_COMMON";
            case 12:
                return "SPRITES_COMMON";
            case 13:
                return "SPRITES_BG";
            case 14:
                return "SPRITES_BG";
            case 15:
                return "SPRITES_BG";
            case 16:
                return "SPRITES_MENU";
            case 17:
                return "SPRITES_MENU";
            case 18:
                return "SPRITES_MENU";
            case 19:
                return "SPRITES_MENU";
            case 20:
                return "SPRITES_MENU";
            case 21:
                return "SPRITES_MENU";
            case 22:
                return "SPRITES_MENU";
            case 23:
                return "SPRITES_CLOCK";
            case 24:
                return "SPRITES_TILES";
            case 25:
                return "SPRITES_LEASTGREATEST";
            case 26:
                return "SPRITES_LEASTGREATEST";
            case 27:
                return "SPRITES_HOCUSPOCUS";
            case 28:
                return "SPRITES_HOCUSPOCUS";
            case 29:
                return "SPRITES_BALANCE";
            case 30:
                return "SPRITES_TRAVELLING";
            case 31:
                return "SPRITES_MYSTERY";
            case 32:
                return "SPRITES_SHAPE_REFLECTION";
            case 33:
                return "SPRITES_ORDER";
            case 34:
                return "SPRITES_PRINT_PRESS";
            case 35:
                return "STRINGS";
            case 36:
                return "SPRITES_INTRO";
            case 37:
                return "SPRITES_GRADE";
            case 38:
                return "SPRITES_GRADE";
            case 39:
                return "BALANCEDB";
            case 40:
                return "COMMON_DATA";
            case 41:
                return "COMMON_GAMESOUNDS";
            case 42:
                return "COMMON_GAMESOUNDS";
            case 43:
                return "COMMON_GAMESOUNDS";
            case 44:
                return "COMMON_GAMESOUNDS";
            case 45:
                return "COMMON_GAMESOUNDS";
            case 46:
                return "COMMON_GAMESOUNDS";
            case 47:
                return "COMMON_GAMESOUNDS";
            case 48:
                return "COMMON_GAMESOUNDS";
            case 49:
                return "COMMON_GAMESOUNDS";
            case 50:
                return "COMMON_GAMESOUNDS";
            case 51:
                return "COMMON_GAMESOUNDS";
            case 52:
                return "COMMON_GAMESOUNDS";
            case 53:
                return "COMMON_GAMESOUNDS";
            case 54:
                return "COMMON_GAMESOUNDS";
            case 55:
                return "COMMON_GAMESOUNDS";
            case 56:
                return "COMMON_GAMESOUNDS";
            case 57:
                return "COMMON_GAMESOUNDS";
            case 58:
                return "COMMON_GAMESOUNDS";
            case 59:
                return "COMMON_GAMESOUNDS";
            case 60:
                return "COMMON_GAMESOUNDS";
            case 61:
                return "COMMON_GAMESOUNDS";
            case 62:
                return "COMMON_GAMESOUNDS";
            case 63:
                return "COMMON_GAMESOUNDS";
            case 64:
                return "COMMON_GAMESOUNDS";
            case 65:
                return "COMMON_GAMESOUNDS";
            case 66:
                return "COMMON_GAMESOUNDS";
            case 67:
                return "COMMON_GAMESOUNDS";
            case 68:
                return "COMMON_GAMESOUNDS";
            case 69:
                return "SPRITES_IGP";
            case 70:
                return "SPRITES_IGP";
            case 71:
                return "SPRITES_IGP";
            case 72:
                return "IGP_1";
            case 73:
                return "IGP_2";
            case 74:
                return "IGP_3";
        }
        return "";
    }

    // byte size of a resource inside its pack
    private static int resourceSize(int res) {
        // Lengths in bytes, read together with resourceOffset for the same id.
        switch (res) {
            case 0:
                return 12018;
            case 1:
                return 8964;
            case 2:
                return 5830;
            case 3:
                return 7036;
            case 4:
                return 6842;
            case 5:
                return 2365;
            case 6:
                return 212;
            case 7:
                return 3276;
            case 8:
                return 1772;
            case 9:
                return 14916;
            case 10:
                return 331;
            case 11:
                return 310;
            case 12:
                return 746;
            case 13:
                return 40698;
            case 14:
                return 1950;
            case 15:
                return 509;
            case 16:
                return 12845;
            case 17:
                return 910;
            case 18:
                return 410;
            case 19:
                return 9134;
            case 20:
                return 1196;
            case 21:
                return 1916;
            case 22:
                return 276;
            case 23:
                return 3681;
            case 24:
                return 19813;
            case 25:
                return 306;
            case 26:
                return 5308;
            case 27:
                return 723;
            case 28:
                return 5324;
            case 29:
                return 11763;
            case 30:
                return 5378;
            case 31:
                return 6076;
            case 32:
                return 1067;
            case 33:
                return 12901;
            case 34:
                return 11925;
            case 35:
                return 12035;
            case 36:
                return 40882;
            case 37:
                return 2926;
            case 38:
                return 3482;
            case 39:
                return 778;
            case 40:
                return 1710;
            case 41:
                return 849;
            case 42:
                return 605;
            case 43:
                return 336;
            case 44:
                return 141;
            case 45:
                return 242;
            case 46:
                return 177;
            case 47:
                return 184;
            case 48:
                return 205;
            case 49:
                return 1245;
            case 50:
                return 179;
            case 51:
                return 2532;
            case 52:
                return 292;
            case 53:
                return 339;
            case 54:
                return 397;
            case 55:
                return 219;
            case 56:
                return 219;
            case 57:
                return 243;
            case 58:
                return 1196;
            case 59:
                return 1916;
            case 60:
                return 280;
            case 61:
                return 396;
            case 62:
                return 600;
            case 63:
                return 266;
            case 64:
                return 260;
            case 65:
                return 240;
            case 66:
                return 297;
            case 67:
                return 697;
            case 68:
                return 276;
            case 69:
                return 5574;
            case 70:
                return 7494;
            case 71:
                return 2075;
            case 72:
                return 14681;
            case 73:
                return 11074;
            case 74:
                return 8635;
        }
        return -1;
    }

    // byte offset of a resource inside its pack
    private static int resourceOffset(int res) {
        // Offsets within a pack are running sums of the earlier sizes in id order: id 2 starts at
        // 8964, the size of id 1, and id 3 at 8964 + 5830 = 14794. The first id of each pack
        // starts at 0, so reading a pack's ids in order only ever moves forward.
        switch (res) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 8964;
            case 3:
                return 14794;
            case 4:
                return 21830;
            case 5:
                return 28672;
            case 6:
                return 31037;
            case 7:
                return 31249;
            case 8:
                return 34525;
            case 9:
                return 36297;
            case 10:
                return 51213;
            case 11:
                return 51544;
            case 12:
                return 51854;
            case 13:
                return 0;
            case 14:
                return 40698;
            case 15:
                return 42648;
            case 16:
                return 0;
            case 17:
                return 12845;
            case 18:
                return 13755;
            case 19:
                return 14165;
            case 20:
                return 23299;
            case 21:
                return 24495;
            case 22:
                return 26411;
            case 23:
                return 0;
            case 24:
                return 0;
            case 25:
                return 0;
            case 26:
                return 306;
            case 27:
                return 0;
            case 28:
                return 723;
            case 29:
                return 0;
            case 30:
                return 0;
            case 31:
                return 0;
            case 32:
                return 0;
            case 33:
                return 0;
            case 34:
                return 0;
            case 35:
                return 0;
            case 36:
                return 0;
            case 37:
                return 0;
            case 38:
                return 2926;
            case 39:
                return 0;
            case 40:
                return 0;
            case 41:
                return 0;
            case 42:
                return 849;
            case 43:
                return 1454;
            case 44:
                return 1790;
            case 45:
                return 1931;
            case 46:
                return 2173;
            case 47:
                return 2350;
            case 48:
                return 2534;
            case 49:
                return 2739;
            case 50:
                return 3984;
            case 51:
                return 4163;
            case 52:
                return 6695;
            case 53:
                return 6987;
            case 54:
                return 7326;
            case 55:
                return 7723;
            case 56:
                return 7942;
            case 57:
                return 8161;
            case 58:
                return 8404;
            case 59:
                return 9600;
            case 60:
                return 11516;
            case 61:
                return 11796;
            case 62:
                return 12192;
            case 63:
                return 12792;
            case 64:
                return 13058;
            case 65:
                return 13318;
            case 66:
                return 13558;
            case 67:
                return 13855;
            case 68:
                return 14552;
            case 69:
                return 0;
            case 70:
                return 5574;
            case 71:
                return 13068;
            case 72:
                return 0;
            case 73:
                return 0;
            case 74:
                return 0;
        }
        return -1;
    }

    /**
     * Releases loaded sprites, Fx data, state arrays and sound players, and zeroes every group
     * count. The caller must set new counts and id arrays before the next loadNextResource cycle.
     */
    public static void resetAll() {
        for (int index = 0; sprites != null && index < sprites.length; index++) {
            if (sprites[index] != null) {
                sprites[index].pixelData = null;
            }
        }
        sprites = null;
        pageRefs = null;
        fxObjects = null;
        idsFx = null;
        clearCaches();
        // stopTrack runs before releasePlayers because it needs currentMusic, which releasePlayers
        // sets to -1.
        stopTrack();
        releasePlayers();
        soundCount = 0;
        soundData = null;
        trackPriority = null;
        Sprite.collectGarbage();
        loadStep = 0;
        uiSpriteCount = 0;
        bgSpriteCount = 0;
        spriteCount = 0;
        dataCount = 0;
        countFx = 0;
        soundCount = 0;
        // The loading bar is drawn again for the next load.
        showLoadingBar = true;
    }

    private static void clearCaches() {
        state = null;
        longState = null;
        labels = null;
    }

    /**
     * Loads one resource per call so the loading screen can repaint between steps. Steps run over
     * the sprite groups uiSprites, bgSprites and sprites first, then the data, Fx and sound groups.
     * It returns true once loadStep reaches loadTotal, after creating the sound players.
     */
    public static boolean loadNextResource() {
        if (loadStep >= 0) {
            if (loadStep == 0) {
                // The total and the target arrays are set only on step 0, so the counts must not
                // change once loading has started. A group with count 0 keeps its old array.
                loadTotal = uiSpriteCount + bgSpriteCount + spriteCount + dataCount + countFx + soundCount;
                if (uiSpriteCount > 0) {
                    uiSprites = new Sprite[uiSpriteCount];
                }
                if (bgSpriteCount > 0) {
                    bgSprites = new Sprite[bgSpriteCount];
                }
                if (spriteCount > 0) {
                    sprites = new Sprite[spriteCount];
                }
                if (dataCount > 0) {
                    dataObjects = new Object[dataCount];
                }
                if (countFx > 0) {
                    fxObjects = new Object[countFx];
                }
                if (soundCount > 0) {
                    soundData = new Object[soundCount];
                }
            }
            // True only on the final step of the whole plan; loadResource then closes the pack
            // stream.
            boolean last = loadStep == loadTotal - 1;
            // Sprite steps come first, in the order ui, bg, then sprites, and localIdx is the
            // step's position inside its group. For example, with 3 ui and 2 bg sprites, step 4 is
            // bg sprite 1.
            if (loadStep < uiSpriteCount + bgSpriteCount + spriteCount) {
                Sprite[] targets;
                int[] ids;
                int localIdx;
                if (loadStep < uiSpriteCount) {
                    localIdx = loadStep;
                    ids = uiSpriteIds;
                    targets = uiSprites;
                } else if (loadStep < uiSpriteCount + bgSpriteCount) {
                    localIdx = loadStep - uiSpriteCount;
                    ids = bgSpriteIds;
                    targets = bgSprites;
                } else {
                    localIdx = loadStep - uiSpriteCount - bgSpriteCount;
                    ids = pageRefs;
                    targets = sprites;
                }
                int id;
                // Each group's id array holds two ints per sprite, so slot n reads entries 2n and
                // 2n + 1. A negative id leaves the slot null.
                if ((id = ids[localIdx << 1]) >= 0) {
                    targets[localIdx] = new Sprite(loadResource(id, last), 0);
                    // Ids 2, 3 and 4 pass true to prepareImages; every other sprite passes false.
                    targets[localIdx].prepareImages(ids[(localIdx << 1) + 1], id == 3 || id == 4 || id == 2);
                }
                // Runs once, after the last sprite of the sprites group is built.
                if (loadStep == uiSpriteCount + bgSpriteCount + spriteCount - 1) {
                    Sprite.releaseTempBuffer();
                }
            } else if (loadStep < loadTotal) {
                int idx;
                // idx counts the steps after the sprites: below dataCount it names a data slot,
                // then come the Fx and sound slots.
                if ((idx = loadStep - uiSpriteCount - bgSpriteCount - spriteCount) < dataCount) {
                    int sub = idx;
                    int resId = dataIds[sub];
                    // Within the data group, slot 0 holds the string table, slot 1 the round table
                    // and slot 2 the archive. Every later slot is stored as raw bytes.
                    if (idx < dataCount && sub == 0) {
                        int count;
                        byte[] bs;
                        strings = new String[count = readArchiveCount(bs = loadResource(resId, last))];
                        for (int k = 0; k < count; k++) {
                            strings[k] = readArchiveString(bs, k);
                        }
                    } else if (idx < dataCount && sub == 1) {
                        int length;
                        byte[] bs;
                        // The round table is big-endian 16-bit unsigned. For example, bytes 0x01 0x2C
                        // become 300, and an odd trailing byte is dropped.
                        roundTable = new int[(length = (bs = loadResource(resId, last)).length) >> 1];
                        for (int k = 0; k < length; k += 2) {
                            roundTable[k >> 1] = ((bs[k] & 0x000000FF) << 8) + (bs[k + 1] & 0x000000FF);
                        }
                    } else if (idx < dataCount && sub == 2) {
                        // True is passed whatever the step, so the stream is closed after the
                        // archive is read.
                        loadArchive(loadResource(resId, true));
                    } else {
                        dataObjects[sub] = loadResource(resId, last);
                    }
                } else if (idx < dataCount + countFx) {
                    int sub = idx - dataCount;
                    int resId = idsFx[sub];
                    // Here idx is at least dataCount, so these conditions are false and every Fx
                    // entry is stored as raw bytes.
                    if (idx < dataCount && sub == 0) {
                        int count;
                        byte[] bs;
                        strings = new String[count = readArchiveCount(bs = loadResource(resId, last))];
                        for (int k = 0; k < count; k++) {
                            strings[k] = readArchiveString(bs, k);
                        }
                    } else if (idx < dataCount && sub == 1) {
                        int length;
                        byte[] bs;
                        roundTable = new int[(length = (bs = loadResource(resId, last)).length) >> 1];
                        for (int k = 0; k < length; k += 2) {
                            roundTable[k >> 1] = ((bs[k] & 0x000000FF) << 8) + (bs[k + 1] & 0x000000FF);
                        }
                    } else if (idx < dataCount && sub == 2) {
                        loadArchive(loadResource(resId, true));
                    } else {
                        fxObjects[sub] = loadResource(resId, last);
                    }
                } else {
                    int sub = idx - dataCount - countFx;
                    int resId = soundIds[sub];
                    // As with Fx, every sound entry lands in soundData as raw bytes; createPlayers
                    // turns them into players.
                    if (idx < dataCount && sub == 0) {
                        int count;
                        byte[] bs;
                        strings = new String[count = readArchiveCount(bs = loadResource(resId, last))];
                        for (int k = 0; k < count; k++) {
                            strings[k] = readArchiveString(bs, k);
                        }
                    } else if (idx < dataCount && sub == 1) {
                        int length;
                        byte[] bs;
                        roundTable = new int[(length = (bs = loadResource(resId, last)).length) >> 1];
                        for (int k = 0; k < length; k += 2) {
                            roundTable[k >> 1] = ((bs[k] & 0x000000FF) << 8) + (bs[k + 1] & 0x000000FF);
                        }
                    } else if (idx < dataCount && sub == 2) {
                        loadArchive(loadResource(resId, true));
                    } else {
                        soundData[sub] = loadResource(resId, last);
                    }
                }
            }
        }
        loadStep++;
        if (loadStep >= loadTotal) {
            createPlayers();
            return true;
        }
        return false;
    }

    /**
     * Paints a 176 by 220 frame with a black background, a 64-pixel band across the middle, the
     * bar sprite at the centre and the percentage above it. strings[154] is drawn only once the
     * string table is loaded.
     */
    private static void drawLoadingBar(Graphics graphics, int percent) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16750848);
        graphics.fillRect(0, 92, 176, 64);
        graphics.setColor(0);
        graphics.drawLine(0, 93, 176, 93);
        graphics.drawLine(0, 154, 176, 154);
        if (uiSprites != null) {
            if (uiSprites[0] != null) {
                uiSprites[0].drawPartSequence(graphics, 0, 88, 110, 0, 0, 0);
                // Bar fill frames start at 3 and step every ten percent: 0 to 9 percent draw frame
                // 3 and 100 percent draws frame 13.
                uiSprites[0].drawPartSequence(graphics, 3 + percent / 10, 88, 110, 0, 0, 0);
            }
            if (uiSprites[1] != null) {
                uiSprites[1].paletteIndex = 1;
                uiSprites[1].drawText(graphics, new StringBuffer().append(percent).append("%").toString(), 88, 110, 17);
            }
            if (uiSprites[1] != null) {
                if (strings != null && strings[154] != null) {
                    uiSprites[1].paletteIndex = 1;
                    uiSprites[1].drawText(graphics, strings[154], 88, 151, 3);
                }
            }
        }
    }

    public static void paintLoading(Graphics graphics) {
        if (showLoadingBar) {
            int frac;
            // Before loadTotal is known, it divides by loadStep + 4, which keeps the value under
            // 100. At step 4 that gives 400 / 8 = 50 percent.
            if ((frac = loadTotal) <= 0) {
                frac = loadStep + 4;
            }
            int pct = loadStep * 100 / frac;
            drawLoadingBar(graphics, pct > 100 ? 100 : pct);
        }
    }

    /**
     * Draws the title bar. In states 14 and up, or when the next queued state is 26, a 34-pixel
     * left block holds strings[73] and the title starts 8 pixels to its right. Otherwise width
     * stays 0, the fill covers the full width and the title is centred at x 88.
     */
    public static void drawTopBar(Graphics graphics, String text) {
        int width = 0;
        uiSprites[3].paletteIndex = 0;
        uiSprites[1].paletteIndex = 0;
        bgSprites[0].drawPartSequence(graphics, 0, 88, 110, 0, 0, 0);
        if (stateStack[stateHead] >= 14 || stateStack[(stateHead + 1) % 32] == 26) {
            bgSprites[2].drawModule(graphics, 2, width = 34, 0, 0);
        }
        graphics.setColor(topColor);
        // The fill is 22 pixels tall under the left block and 13 pixels tall elsewhere.
        graphics.fillRect(0, 0, width, 22);
        graphics.fillRect(width, 0, 176 - width, 13);
        if (stateStack[stateHead] >= 14 || stateStack[(stateHead + 1) % 32] == 26) {
            uiSprites[1].drawText(graphics, strings[73], width >> 1, -1, 17);
        }
        int anchor = 0;
        int textX = width + 8;
        if (stateStack[stateHead] < 14 && stateStack[(stateHead + 1) % 32] != 26) {
            anchor = 1;
            textX = 88;
        }
        uiSprites[3].drawText(graphics, text, textX, 2, anchor);
    }

    // paints a frame, shifted by (dx, dy) on frames whose counter matches the flag bits
    public static void drawBlink(Sprite sp, int frame, int x, int y, int dx, int dy, int flag) {
        // With flag 8, the sprite is shifted on frames 8 to 15 of every 16. waitForKey sets
        // waitingForKey, which holds the sprite still.
        if ((frameCount & flag) != 0 && !waitingForKey) {
            sp.drawPartSequence(frameGraphics, frame, x + dx, y + dy, 0, 0, 0);
        } else {
            sp.drawPartSequence(frameGraphics, frame, x, y, 0, 0, 0);
        }
    }

    /**
     * Shows a mark for the answer just scored, placed by the current state: states 14, 15 and 25
     * lower it to y 167, and state 17 falls through into 21, so it gets x 134 and y 54.
     */
    public static void drawAnswerFeedback(boolean correct) {
        frameGraphics.setClip(0, 0, 176, 220);
        int x = 88;
        int y = 110;
        switch (stateStack[stateHead]) {
            case 14:
            case 15:
            case 25:
                y = 167;
                break;
            case 17:
                x = 134;
            case 21:
                y = 54;
                break;
            default:
                break;
        }
        if (correct) {
            uiSprites[4].drawPartSequence(frameGraphics, 1, x, y - 15, 0, 0, 0);
            // A correct answer can add two lines, one when scoreAnswer set a non-zero answerSpeed
            // and one at every fifth streak. The box is lines * 7 + 1 pixels tall, which is 15 for
            // two lines, and spans 84 pixels centred on x.
            int showStreak = streak > 0 && streak % 5 == 0 ? 1 : 0;
            int lines = 0;
            if (answerSpeed != 0) {
                lines++;
            }
            if (showStreak != 0) {
                lines++;
            }
            if (lines > 0) {
                frameGraphics.setColor(16777215);
                y += 1;
                frameGraphics.fillRect(x - 32 - 8 - 2, y, 84, lines * 7 + 1);
                frameGraphics.setColor(0);
                frameGraphics.drawRect(x - 32 - 8 - 2, y, 83, lines * 7 + 1);
                uiSprites[1].paletteIndex = 1;
                y += 1;
                if (answerSpeed == -1) {
                    uiSprites[1].drawText(frameGraphics, strings[127], x, y, 17);
                    y += 7;
                } else if (answerSpeed == 1) {
                    uiSprites[1].drawText(frameGraphics, strings[126], x, y, 17);
                    y += 7;
                }
                if (showStreak != 0) {
                    uiSprites[1].drawText(frameGraphics, new StringBuffer().append(streak).append(" ").append(strings[128]).toString(), x, y, 17);
                }
            }
            return;
        }
        // A wrong answer draws only frame 0, with no box.
        uiSprites[4].drawPartSequence(frameGraphics, 0, x, y - 15, 0, 0, 0);
    }

    /**
     * Centres strings[74] in a white box twice its measured size. measureText leaves the width and
     * line height in Sprite.textWidth and Sprite.lineHeight for the box to use. Setting both soft
     * keys to -5 hides their icons, as drawSoftKeys draws only -4 to -1.
     */
    public static void drawCenterBox() {
        frameGraphics.setClip(0, 0, 176, 220);
        uiSprites[2].paletteIndex = 2;
        uiSprites[2].measureText(strings[74]);
        frameGraphics.setColor(0x00FFFFFF);
        frameGraphics.fillRect(88 - Sprite.textWidth, 110 - Sprite.lineHeight, Sprite.textWidth << 1, Sprite.lineHeight << 1);
        frameGraphics.setColor(0);
        frameGraphics.drawRect(88 - Sprite.textWidth, 110 - Sprite.lineHeight, (Sprite.textWidth << 1) - 1, (Sprite.lineHeight << 1) - 1);
        uiSprites[2].drawText(frameGraphics, strings[74], 88, 110, 3);
        setSoftKeys(-5, -5);
    }

    // mixes two colours with a weight that cycles over time
    public static int blendColor(int a, int b) {
        int t;
        // t is the milliseconds divided by 8, modulo 128, folded into 0..64..0, so b's weight
        // rises and falls over a 1024 ms cycle. At t = 32 each channel is (a * 96 + b * 32) >> 7,
        // a quarter of the way from a to b, and at 64 it is an even mix.
        if ((t = (int) ((System.currentTimeMillis() >> 3) % 128L)) > 64) {
            t = 128 - t;
        }
        return ((a & 0xff0000) >> 16) * (128 - t) + ((b & 0xff0000) >> 16) * t >> 7 << 16
                | ((a & 0xff00) >> 8) * (128 - t) + ((b & 0xff00) >> 8) * t >> 7 << 8
                | ((a & 0xff) >> 0) * (128 - t) + ((b & 0xff) >> 0) * t >> 7;
    }

    /**
     * Draws chart axes with arrowheads from the origin (x, y) and stores their far ends in
     * axisRight and axisTop for callers. Grid and label spacing use width / xDivisions and height
     * / yDivisions, so both counts must be positive. For width 100 and 4 divisions, the columns
     * are 25 pixels apart.
     */
    public static void drawChart(int x, int y, int width, int height, boolean labelXAxis, boolean labelYAxis, int xDivisions, int yDivisions, int xOverhang, int yOverhang, boolean showGrid, int xStart, int yLabelStyle, String xUnit, String yUnit) {
        axisRight = x + width + xOverhang;
        axisTop = y - height - yOverhang;
        if (showGrid) {
            frameGraphics.setColor(-1);
            frameGraphics.fillRect(x, y - height - 2, width + 3, height + 2);
            frameGraphics.setColor(11331071);
            for (int idx = 0; idx <= xDivisions; idx++) {
                frameGraphics.drawLine(x + 1 + width / xDivisions * idx, y - 1, x + 1 + width / xDivisions * idx, y - height - 1);
            }
            for (int idx = 0; idx <= yDivisions; idx++) {
                frameGraphics.setColor(11331071);
                frameGraphics.drawLine(x + 1, y - 1 - height / yDivisions * idx, x + width, y - 1 - height / yDivisions * idx);
                frameGraphics.setColor(0);
                // Draws one black dot at each grid intersection on this row.
                for (int scan = 0; scan <= xDivisions; scan++) {
                    frameGraphics.drawLine(x + 1 + width / xDivisions * scan, y - 1 - height / yDivisions * idx, x + 1 + width / xDivisions * scan, y - 1 - height / yDivisions * idx);
                }
            }
        }
        frameGraphics.setColor(0);
        frameGraphics.drawLine(x - 1, y + 1, x - 1, axisTop);
        frameGraphics.drawLine(x - 1, y + 1, axisRight, y + 1);
        frameGraphics.drawLine(axisRight - 1, y, axisRight - 1, y + 2);
        frameGraphics.drawLine(axisRight - 2, y - 1, axisRight - 2, y + 3);
        frameGraphics.drawLine(x - 2, axisTop + 1, x, axisTop + 1);
        frameGraphics.drawLine(x - 3, axisTop + 2, x + 1, axisTop + 2);
        frameGraphics.setColor(9348032);
        if (labelXAxis) {
            uiSprites[1].paletteIndex = 1;
            for (int idx = 0; idx <= xDivisions; idx++) {
                frameGraphics.fillRect(x + 1 + idx * (width / xDivisions), y + 3, 1, 2);
                // A negative xStart leaves the tick marks unnumbered.
                if (xStart >= 0) {
                    uiSprites[1].drawNumber(frameGraphics, xStart + idx, x + 1 + idx * (width / xDivisions), y + 6, 17);
                }
            }
            uiSprites[3].paletteIndex = 1;
            uiSprites[3].drawText(frameGraphics, xUnit, axisRight + 1, y + 1, 6);
        }
        if (labelYAxis) {
            uiSprites[1].paletteIndex = 1;
            for (int idx = 0; idx <= yDivisions; idx++) {
                frameGraphics.fillRect(x - 4, y - 1 - idx * (height / yDivisions), 2, 1);
                if (idx > 0) {
                    // Style 1 labels rows with sprites[0] frames counting down from 9, and style 2
                    // with the numbers 20, 40, 60 and so on. Row 0 is never labelled.
                    if (yLabelStyle == 1) {
                        sprites[0].drawPartSequence(frameGraphics, 10 - idx, x - 4 - 1 - 6, y - 1 - idx * (height / yDivisions), 0, 0, 0);
                    } else {
                        if (yLabelStyle == 2) {
                            uiSprites[1].drawNumber(frameGraphics, 20 + (idx - 1) * 20, x - 4 - 1, y - idx * (height / yDivisions), 10);
                        }
                    }
                }
            }
            uiSprites[3].drawText(frameGraphics, yUnit, x - 1, axisTop - 1, 33);
        }
    }

    /**
     * Paints the round introduction with its description scrolled by scroll. It returns true while
     * drawWrappedText reports more text, and drawInfoPanel then advances the scroll. Strings are
     * indexed by category and topic: with category 1 and topic 2, the title is strings[5] and the
     * body strings[134].
     */
    private static boolean drawRoundIntro(int scroll) {
        frameGraphics.setClip(0, 0, 176, 220);
        frameGraphics.setColor(0);
        frameGraphics.fillRect(0, 0, 176, 220);
        frameGraphics.setColor(16750848);
        frameGraphics.fillRect(0, 19, 176, 181);
        frameGraphics.setColor(0);
        frameGraphics.drawLine(0, 20, 176, 20);
        frameGraphics.drawLine(0, 198, 176, 198);
        uiSprites[1].paletteIndex = 0;
        drawBlinkText(uiSprites[1], 88, 201, 17);
        uiSprites[1].paletteIndex = 1;
        uiSprites[1].drawText(frameGraphics, new StringBuffer().append(strings[153]).append(strings[48 + category]).toString(), 88, 26, 17);
        uiSprites[3].drawText(frameGraphics, strings[category * 3 + topic + 0], 88, 40, 17);
        if (uiSprites[1].drawWrappedText(frameGraphics, strings[129 + category * 3 + topic], 88, 121, 176, 130, scroll, true) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts a timed mode of 90 seconds from zero elapsed; startRound later replaces modeElapsed
     * with playTime.
     */
    public static void startMessage0(int value) {
        mode = value;
        modeTime = 90;
        modeElapsed = 0;
    }

    public static boolean updateTimedMode() {
        // left is the whole seconds remaining. In mode 1, track 1 is requested in the last 15
        // seconds and track 0 in the last 5, on every frame, and playTrack ignores a track that is
        // already playing.
        int left = modeTime - modeElapsed / 1000;
        switch (mode) {
            case 1: {
                int track;
                if (left <= 5) {
                    track = 0;
                    playTrack(track);
                } else if (left <= 15) {
                    track = 1;
                    playTrack(track);
                }
                // Time advances only while timerPaused is clear, which updateCountdown brings
                // about when the countdown ends.
                if (!timerPaused) {
                    modeElapsed = (int) (modeElapsed + time);
                    // The first unpaused tick of the session calls startJukebox.
                    if (playTime == 0) {
                        startJukebox();
                    }
                    playTime = (int) (playTime + time);
                    // After 90000 ms of play in total, bit 0 of runFlags is cleared, which ends
                    // the loop in run and with it the game.
                    if (playTime >= 90000) {
                        runFlags &= ~1;
                    }
                }
                // Returns true once more than modeTime seconds have passed, after requesting track
                // 2.
                if (modeElapsed > modeTime * 1000) {
                    playTrack(2);
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    public static void drawTimer() {
        switch (mode) {
            case 0:
                return;
            case 1:
            case 2:
            case 3: {
                // Shows the seconds left as two digit frames, 16 + digit, so 7 seconds draws
                // frames 16 and 23. From 15 seconds down, it uses palette 2 and hides the digits
                // whenever bit 9 of modeElapsed is clear, a blink of 512 ms per phase.
                int left = modeTime - modeElapsed / 1000;
                int shown = left < 0 ? 0 : left;
                int blink = 0;
                if (shown <= 15) {
                    uiSprites[2].paletteIndex = 2;
                    if ((modeElapsed & 0x200) == 0) {
                        blink = 1;
                    }
                } else {
                    uiSprites[2].paletteIndex = 3;
                }
                if (blink == 0) {
                    uiSprites[2].drawPartSequence(frameGraphics, 16 + shown / 10, 2, 5, 0, 0, 0);
                    uiSprites[2].drawPartSequence(frameGraphics, 16 + shown % 10, 17, 5, 0, 0, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    public static boolean isSlideIdle() {
        if (messagePhase == 0) {
            return true;
        }
        return false;
    }

    /**
     * Type 1 picks one of three lines for the current rank, strings[108 + 3 * rank] to strings[110
     * + 3 * rank], and an icon: 1 for rank 0, 2 for ranks 1 and 2, and the rank itself otherwise.
     * Other types show text with icon 0. The slide starts only from idle, so a message set
     * mid-slide just replaces the text.
     */
    public static void startMessage(int type, String text) {
        messageType = type;
        messageScroll = 0;
        Sprite.wrapDone = false;
        if (messageType == 1) {
            message = strings[108 + 3 * rank + (rng.nextInt() & 0xff) % 3];
            messageIcon = rank == 0 ? 1 : rank != 1 && rank != 2 ? rank : 2;
        } else {
            message = text;
            messageIcon = 0;
        }
        switch (messagePhase) {
            case 0:
                messagePhase = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Puts the panel back off screen and idle, ready for startMessage to slide it in again.
     */
    public static void resetPanel() {
        slideX = 81;
        slideY = 45;
        messagePhase = 0;
    }

    public static void updateSlide() {
        if (messagePhase != 0) {
            switch (messagePhase) {
                case 1:
                    if (slideY != 1) {
                        slideY >>= 1;
                    } else {
                        messagePhase = 2;
                    }
                    break;
                case 2:
                    if (slideX != 1) {
                        slideX >>= 1;
                    } else {
                        messagePhase = 3;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The panel top sits at y = 220 - (45 - slideY), rising from 220 to 176 as slideY halves down
     * to 1. The icon's x moves from -80 at slideX 81 to 0 at slideX 1.
     */
    public static void drawSlide() {
        if (messagePhase != 0) {
            frameGraphics.setColor(0);
            if (messagePhase >= 1) {
                bgSprites[1].drawPartSequence(frameGraphics, 1, 88, 220 - (45 - slideY), 0, 0, 0);
                frameGraphics.drawLine(0, 220 - (45 - slideY), 176, 220 - (45 - slideY));
            }
            if (messagePhase >= 2) {
                uiSprites[6].drawPartSequence(frameGraphics, messageIcon, -80 + (81 - slideX), 176, 0, 0, 0);
                frameGraphics.drawLine(0, 219, 176, 219);
            }
            frameGraphics.drawLine(0, 220 - (45 - slideY), 176, 220 - (45 - slideY));
            if (messagePhase == 3) {
                Sprite.wrapDone = false;
                uiSprites[1].paletteIndex = 1;
                // drawWrappedText returns a positive value while text remains. messageScroll then
                // advances one step per frame, and otherwise returns to 0, which starts the text
                // over.
                messageScroll = uiSprites[1].drawWrappedText(frameGraphics, message, 133, 198, 85, 43, messageScroll, true) > 0 ? messageScroll + 1 : 0;
            }
        }
    }

    /**
     * Configures updateMenu: selection is the item highlighted first, and mask applies only when
     * flags is 0.
     */
    public static void setupMenu(int flags, int count, int selection, int mask) {
        menuFlags = flags;
        menuCount = count;
        menuSel = selection;
        menuMask = mask;
    }

    // moves the menu selection; bit 1 of the flags lays items out in two columns,
    // bit 0 wraps around, with no flags only items set in the mask can be chosen
    public static boolean updateMenu() {
        // Each key group pairs a device key bit with a digit bit from mapKey. 0x4004 is code 1 or
        // digit 2, 0x20100 is code 2 or digit 8, 0x8010 is code 3 or digit 4, 0x10040 is code 4 or
        // digit 6, and 0x40020 is code 5 or 20 or digit 5. Only the last group returns true; moves
        // return false.
        if ((keysPressed | heldAction) != 0) {
            int previous = menuSel;
            if ((keysPressed & 0x4004) != 0) {
                if (menuFlags == 0) {
                    // In mask mode, the selection steps past items whose mask bit is clear, and if
                    // it runs off the end the old selection stays. With mask 0b101 and selection
                    // 0, moving down skips item 1 and lands on 2.
                    do {
                        if (--menuSel < 0) {
                            menuSel = previous;
                            break;
                        }
                    } while ((1 << menuSel & menuMask) == 0);
                } else {
                    menuSel = menuSel - 1;
                }
                // Two-column mode steps up a whole row. The second step is skipped when moving up
                // from the last item back to the item it was reached from.
                if ((menuFlags & 2) != 0 && (previous != menuCount - 1 || menuPrev != menuSel)) {
                    menuSel--;
                }
            } else if ((keysPressed & 0x20100) != 0) {
                if (menuFlags == 0) {
                    do {
                        if (++menuSel >= menuCount) {
                            menuSel = previous;
                            break;
                        }
                    } while ((1 << menuSel & menuMask) == 0);
                } else {
                    menuSel = menuSel + 1;
                }
                if ((menuFlags & 2) != 0) {
                    menuSel++;
                }
            } else if ((keysPressed & 0x8010) != 0) {
                // Left from the left column moves to the right column only when wrapping is on.
                // From the right column, it moves one item left.
                if ((menuFlags & 2) != 0 && (menuSel & 1) == 0) {
                    if ((menuFlags & 1) != 0) {
                        menuSel++;
                    }
                } else if (menuFlags == 0) {
                    do {
                        if (--menuSel < 0) {
                            menuSel = previous;
                            break;
                        }
                    } while ((1 << menuSel & menuMask) == 0);
                } else {
                    menuSel--;
                }
            } else if ((keysPressed & 0x10040) != 0) {
                // Right from the right column wraps to the left column only when wrapping is on.
                // From the left column, it moves one item right, except from item 4.
                if ((menuFlags & 2) != 0) {
                    if ((menuSel & 1) != 0) {
                        if ((menuFlags & 1) != 0) {
                            menuSel--;
                        }
                    } else if (menuSel != 4) {
                        menuSel++;
                    }
                } else if (menuFlags == 0) {
                    do {
                        if (++menuSel >= menuCount) {
                            menuSel = previous;
                            break;
                        }
                    } while ((1 << menuSel & menuMask) == 0);
                } else {
                    menuSel++;
                }
            } else if ((keysPressed & 0x40020) != 0) {
                return true;
            }
            int wrapped;
            // An out-of-range selection wraps to the other end when bit 0 is set and stops at the
            // nearest end otherwise.
            if (menuSel >= menuCount) {
                if ((menuFlags & 1) == 0) {
                    wrapped = menuCount - 1;
                } else {
                    wrapped = 0;
                }
                menuSel = wrapped;
            } else if (menuSel < 0) {
                if ((menuFlags & 1) != 0) {
                    wrapped = menuCount - 1;
                } else {
                    wrapped = 0;
                }
                menuSel = wrapped;
            }
            if (GameData.menuActive) {
                GameData.menuActive = false;
                GameData.menuActive = true;
            }
            // menuPrev keeps the item just left behind, which the two-column up move checks.
            if (previous != menuSel) {
                menuPrev = previous;
            }
        }
        return false;
    }

    public static String getStatusMessage() {
        // Picks one of six cases at random. Cases 0, 1 and 2, and every fall-back, give one of
        // strings[217] to strings[220].
        switch (randomRange(0, 5)) {
            case 0:
            case 1:
                break;
            case 4: {
                int elapsedHours;
                // Byte 448 holds a save time in seconds. If at least two whole hours have passed,
                // the hour count goes into the message; a save 3 hours and 10 minutes ago gives 3.
                // Otherwise the case falls through into case 2.
                if (getSaveInt(448) != 0 && (elapsedHours = ((int) (System.currentTimeMillis() / 1000L) - getSaveInt(448)) / 3600) > 1) {
                    return new StringBuffer().append(strings[226]).append(elapsedHours).append(strings[227]).append(strings[229]).toString();
                }
            }
            case 2:
                return strings[randomRange(217, 220)];
            case 3:
                // Compares today with the month, counted from 1, at byte 16 and the day at byte
                // 17. A match gives one message. A saved day at least two days ahead in the same
                // month gives another with the days left, for example 5 on day 10 against a saved
                // 15.
                if ((byte) day == getSaveByte(17) && (byte) month + 1 == getSaveByte(16)) {
                    return new StringBuffer().append(strings[222]).append(readSaveString(7)).append(strings[224]).toString();
                }
                if ((byte) day + 1 < getSaveByte(17) && (byte) month + 1 == getSaveByte(16)) {
                    return new StringBuffer().append(strings[222]).append(readSaveString(7)).append(strings[223]).append(getSaveByte(17) - day)
                            .append(strings[225]).toString();
                }
                break;
            case 5: {
                String text;
                // Before noon, hours under 6 give strings[232] alone, and later hours give
                // strings[230] plus the saved name. After noon, hours over 10 give strings[232],
                // and the others give strings[231] plus the name. hour is the 12-hour value from
                // readDate.
                if (ampm == 0) {
                    text = strings[hour < 6 ? 232 : 230];
                    if (hour < 6) {
                        return text;
                    }
                } else {
                    text = strings[hour > 10 ? 232 : 231];
                    if (hour > 10) {
                        return text;
                    }
                }
                return new StringBuffer().append(text).append(readSaveString(7)).toString();
            }
            default:
                return "";
        }
        return strings[randomRange(217, 220)];
    }

    /**
     * Reads the current state's row of roundTable, which starts at 3 + roundTable[1] + roundTable[2]
     * * (state - 14). Only states from 14 up are valid here.
     */
    public static void startRound() {
        // The round clock carries on from the total play time, so the 90 seconds of
        // updateTimedMode span the whole session.
        modeElapsed = playTime;
        timerPaused = true;

        // Row entries 8 and 9 bound the fast answer time and 10 and 11 the slow one. Entries 6 and
        // 7 bound the score per hit, and 3 to 5 are the per-third deltas for game types other than
        // 0.
        fastLimitLow = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 8];
        fastLimitHigh = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 9];
        slowLimitLow = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 10];
        slowLimitHigh = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 11];

        rateMin = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 6];
        rateMax = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 7];
        rates[0] = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 3];
        rates[1] = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 4];
        rates[2] = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 5];

        // Interpolates by playerLevel in percent. For example, fastLimitLow 100, fastLimitHigh 300
        // and playerLevel 50 give 200.
        fastLimit = fastLimitLow + playerLevel * (fastLimitHigh - fastLimitLow) / 100;
        slowLimit = slowLimitLow + playerLevel * (slowLimitHigh - slowLimitLow) / 100;

        levelTenths = 0;
        answerTime = -1;
        streak = 0;
        correctCount = 0;
        wrongCount = 0;
        roundScore = 0;

        int hi;
        // Game type 0 starts 5 below the level saved for this category in the profile slot named
        // by byte 436, or at -5 when that byte is not positive. It then allows levels from 5 below
        // to 20 above that start, so a saved 40 gives a start of 35 and a range of 30 to 55.
        if (gameType == 0) {
            startLevel = -5;
            if (saveData[436] > 0) {
                startLevel = (byte) (saveData[391 + saveData[436] * 5 + category] - 5);
            }
            minLevel = (byte) (startLevel - 5);
            hi = startLevel + 20;
        } else {
            // Other types split 0..99 into thirds by difficulty. For example, difficulty 1 gives
            // the range 33..65.
            startLevel = (byte) (difficulty * 100 / 3);
            minLevel = startLevel;
            hi = (difficulty + 1) * 100 / 3 - 1;
        }
        maxLevel = (byte) hi;
        // Negative starts clamp to 0 and the top clamps to 99, so a game type 0 round with no
        // saved level runs from 0 to 15.
        if (startLevel < 0) {
            startLevel = 0;
        }
        if (minLevel < 0) {
            minLevel = 0;
        }
        if (maxLevel >= 100) {
            maxLevel = 99;
        }
        playerLevel = startLevel;
        rank = 5;

        // updateCountdown counts this down first; timerPaused, set above, keeps the round clock
        // still meanwhile.
        countdownMs = 3999;
        waitElapsed = 0;
        warnStage = 0;
    }

    /**
     * Clamps into byte range before the cast so the narrowing cannot wrap. Then it keeps
     * playerLevel within the round's minimum and maximum.
     */
    private static void setPlayerLevel(int value) {
        if (value > 100) {
            value = 100;
        }
        if (value < -127) {
            value = -127;
        }
        playerLevel = (byte) value;
        if (playerLevel < minLevel) {
            playerLevel = minLevel;
        } else if (playerLevel > maxLevel) {
            playerLevel = maxLevel;
        }
    }

    /**
     * Moves playerLevel by a signed delta, stored in tenths, and updates roundScore, streak, cue
     * sound and rank. The base delta depends on which third of 0..100 playerLevel is in.
     */
    public static void scoreAnswer(boolean correct) {
        int delta = 0;
        if (correct) {
            if (gameType == 0) {
                if (playerLevel <= 33) {
                    delta = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 0];
                } else if (playerLevel <= 66) {
                    delta = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 1];
                } else {
                    delta = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 2];
                }
            } else {
                // playerLevel / 34 picks index 0, 1 or 2 for 0..33, 34..67 and 68..100.
                delta = rates[playerLevel / 34];
            }

            // cue holds the sound to play after the streak check; -1 plays none.
            int cue = -1;
            int speed;
            // A answerTime below fastLimit scales the delta by roundTable[3]%, above slowLimit by
            // roundTable[4]%, and in between by 100%.
            if (answerTime < fastLimit) {
                answerSpeed = 1;
                delta = roundTable[3] * delta / 100;
                speed = roundTable[9];
                // Sounds for correct answers play only while more than 15 seconds remain, which
                // leaves the end of the round to the warning tracks of updateTimedMode. A fast
                // answer stops the current track first.
                if (modeTime - modeElapsed / 1000 > 15) {
                    stopTrack();
                    cue = 7;
                }
            } else if (answerTime > slowLimit) {
                answerSpeed = -1;
                delta = roundTable[4] * delta / 100;
                speed = roundTable[10];
            } else {
                answerSpeed = 0;
                speed = 100;
                if (modeTime - modeElapsed / 1000 > 15) {
                    cue = 6;
                }
            }

            streak += 1;
            // Streak bonuses: 5..9 uses roundTable[5]%, 10..14 uses roundTable[6]% and 15 or more
            // uses roundTable[7]%.
            if (streak >= 5) {
                if (streak < 10) {
                    delta = roundTable[5] * delta / 100;
                } else if (streak < 15) {
                    delta = roundTable[6] * delta / 100;
                } else {
                    delta = roundTable[7] * delta / 100;
                }
            }
            // Every fifth streak replaces the speed cue: streak 5 gives cue 8, streak 10 gives cue
            // 9, and streak 15 or more gives cue 10.
            if (modeTime - modeElapsed / 1000 > 15 && streak % 5 == 0 && modeTime - modeElapsed / 1000 > 15) {
                cue = 8 + (streak > 15 ? 2 : streak / 5 - 1);
            }
            if (cue >= 0) {
                playTrack(cue);
            }

            correctCount += 1;
            // Score per hit interpolates rateMin..rateMax by playerLevel, then scales by speed%.
            // For example, with rates 10..30, playerLevel 50 and speed 100, the hit adds 20.
            roundScore += (rateMin + (rateMax - rateMin) * playerLevel / 100) * speed / 100;
        } else {
            if (gameType == 0) {
                if (playerLevel <= 33) {
                    delta = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 0];
                } else {
                    if (playerLevel <= 66) {
                        delta = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 1];
                    } else {
                        delta = roundTable[3 + roundTable[1] + roundTable[2] * (stateStack[stateHead] - 14) + 2];
                    }
                }
            } else {
                delta = rates[playerLevel / 34];
            }
            // A miss uses the same base delta negated, with no speed or streak scaling.
            delta = -delta;

            wrongCount += 1;
            streak = 0;
            // A miss subtracts the unscaled amount, and roundScore never goes below 0.
            roundScore -= rateMin + (rateMax - rateMin) * playerLevel / 100;
            if (roundScore < 0) {
                roundScore = 0;
            }
            // The wrong-answer sound also stays quiet in the last 15 seconds, but vibrate runs
            // whatever the time left.
            if (modeTime - modeElapsed / 1000 > 15) {
                playTrack(5);
            }
            vibrate();
        }

        levelTenths += delta;
        // Only whole tenths move playerLevel. For example, an accumulated 25 adds 2 to startLevel.
        setPlayerLevel(startLevel + levelTenths / 10);
        // The time limits follow the new level for the next answer. answerTime -1 stops the timing
        // until it is set to 0 or more again.
        fastLimit = fastLimitLow + playerLevel * (fastLimitHigh - fastLimitLow) / 100;
        slowLimit = slowLimitLow + playerLevel * (slowLimitHigh - slowLimitLow) / 100;
        answerTime = -1;
        rank = rankFromScore(roundScore);
    }

    /**
     * Maps the round score to a rank in 200-point bands, with 1000 or more giving 0. For example,
     * 650 gives 2.
     */
    public static int rankFromScore(int score) {
        if (score >= 1000) {
            return 0;
        }
        if (score >= 800) {
            return 1;
        }
        if (score >= 600) {
            return 2;
        }
        if (score >= 400) {
            return 3;
        }
        if (score >= 200) {
            return 4;
        }
        return 5;
    }

    public static void tickCounter() {
        // answerTime -1 means nothing is being timed, as startRound and scoreAnswer leave it. It
        // must be set to 0 or more before it counts frame time.
        if (answerTime >= 0) {
            answerTime = (int) (answerTime + time);
        }
        // Soft key 1 in a substate above 0 queues state 26 ahead of the current state.
        if (subState > 0 && isSoftKeyPressed() && softKey == 1) {
            insertState(26);
        }
    }

    public static void drawCounters() {
        uiSprites[3].paletteIndex = 0;
        // Shows playerLevel + 1, so levels 0 to 99 read 1 to 100. The soft keys are hidden while
        // GameData.menuActive is set.
        uiSprites[3].drawNumber(frameGraphics, playerLevel + 1, 174, 2, Graphics.RIGHT);
        uiSprites[3].drawText(frameGraphics, strings[178], 158, 2, Graphics.RIGHT);
        if (!GameData.menuActive) {
            drawSoftKeys();
        }
    }

    public static void saveProgress() {
        // Only game type 0 keeps results: the level at byte 391 + category and the score in
        // lastScores.
        if (gameType == 0) {
            saveData[391 + category] = playerLevel;
            lastScores[category] = roundScore;
        }
    }

    public static void readDate() {
        Calendar cal;
        // The month is counted from 0 and the hour is the 12-hour one.
        day = (cal = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        hour = cal.get(Calendar.HOUR);
        // formatDate needs the string table, since month names start at strings[76]; January gives
        // strings[76].
        dateText = formatDate();
        ampm = cal.get(Calendar.AM_PM);
    }

    private static String formatDate() {
        return new StringBuffer().append(strings[76 + month]).append(" ").append(day).append(", ").append(year).toString();
    }

    public static void setInput(int value) {
        inputBuffer = value;
    }

    // appends the pressed digit key to the input, restarting when it reaches the limit
    public static int pickDigit(int limit) {
        int bit = 1;
        // Digit d is bit d of keysPressed, and the lowest pressed digit wins. With limit 13 and 1
        // already entered, pressing 2 gives 12, and pressing 5 after that makes 125, which
        // restarts the entry as 5. Returns -1 when no digit was pressed.
        for (int digit = 0; digit < 10; digit++) {
            if ((keysPressed & bit) != 0) {
                inputBuffer = inputBuffer * 10 + digit;
                if (inputBuffer >= limit) {
                    inputBuffer = digit;
                }
                return inputBuffer;
            }
            bit <<= 1;
        }
        return -1;
    }

    // keeps the month, day and year digits in state within valid ranges
    public static void normalizeDate(int digitIndex) {
        // state[3] and state[4] hold the month digits, state[5] and state[6] the day and state[7]
        // to state[10] the year. A digitIndex below 2 means the month was edited, below 4 the day,
        // and anything else the year.
        int year = state[7] * 1000 + state[8] * 100 + state[9] * 10 + state[10];
        int month = state[3] * 10 + state[4];
        int day = state[5] * 10 + state[6];
        if (digitIndex < 2) {
            if (month > 12) {
                state[3] = 1;
                state[4] = 2;
            } else {
                if (month <= 0) {
                    state[3] = 0;
                    state[4] = 1;
                }
            }
            // After a month or year edit, it recurses with 2 so the day is clamped again for the
            // new month.
            digitIndex = 2;
        } else if (digitIndex < 4) {
            if (month == 2) {
                // Gregorian leap rule: 2000 and 2016 give 29 days, while 1999 gives 28.
                int maxDay = year % 4 == 0 && year % 100 != 0 || year % 400 == 0 ? 29 : 28;
                if (day > maxDay) {
                    day = maxDay;
                } else if (day <= 0) {
                    day = 1;
                }
            } else if (day > GameData.monthLengths[month - 1]) {
                day = GameData.monthLengths[month - 1];
            } else if (day <= 0) {
                day = 1;
            }
            state[5] = day / 10;
            state[6] = day % 10;
            return;
        } else {
            // Years are kept between 1901 and 2020.
            if (year > 2020) {
                state[7] = 2;
                state[8] = 0;
                state[9] = 2;
                state[10] = 0;
            } else if (year < 1901) {
                state[7] = 1;
                state[8] = 9;
                state[9] = 0;
                state[10] = 1;
            }
            digitIndex = 2;
        }
        normalizeDate(digitIndex);
    }

    public static void drawCountBox(int x, int y, int value) {
        uiSprites[0].drawPartSequence(frameGraphics, 0, x, y, 0, 0, 0);
        // Uses the same bar frames as the loading bar, 3 + value / 10. The label shows value + 1
        // except for 0, so 0 reads 0% and 9 reads 10%.
        uiSprites[0].drawPartSequence(frameGraphics, 3 + value / 10, x, y, 0, 0, 0);
        uiSprites[3].paletteIndex = 1;
        uiSprites[3].drawText(frameGraphics, new StringBuffer().append(value > 0 ? value + 1 : 0).append("%").toString(), x, y, 17);
    }

    /**
     * Builds a square board in cells from offset. levelTable picks a band, the band picks a random
     * layout from boardRanges[band] to boardRanges[band + 1] - 1, the colours are permuted and a
     * random reflection is applied. Level 30 lands in band 2.
     */
    public static void generateBoard(int[] cells, int offset, int level) {
        for (levelIdx = 0; levelIdx < levelTable.length - 1; levelIdx++) {
            if (levelTable[levelIdx + 1][0] > level + 1) {
                level = levelTable[levelIdx][1];
                break;
            }
        }
        variant = randomRange(boardRanges[level], boardRanges[level + 1] - 1);
        state[121] = variant;
        // Layouts of 4, 9 and 16 cells give sides of 2, 3 and 4 in state[102], which the later
        // loops and drawBoard use.
        switch (boardCells[variant].length) {
            case 4:
                state[102] = 2;
                break;
            case 9:
                state[102] = 3;
                break;
            case 16:
                state[102] = 4;
                break;
            default:
                break;
        }
        for (cellIdx = 0; cellIdx < 5; cellIdx++) {
            colorPerm[cellIdx] = cellIdx;
        }
        // Swaps each position with a random one to permute the five colours. The layout's colour
        // numbers are then mapped through colorPerm.
        for (cellIdx = 0; cellIdx < 5; cellIdx++) {
            tempValue = (rng.nextInt() & 0xffff) % 5;
            tempSlot = colorPerm[cellIdx];
            colorPerm[cellIdx] = colorPerm[tempValue];
            colorPerm[tempValue] = tempSlot;
        }
        for (cellIdx = 0; cellIdx < state[102] * state[102]; cellIdx++) {
            cells[offset + cellIdx] = packCell(colorPerm[getColor(boardCells[state[121]][cellIdx])], getShape(boardCells[state[121]][cellIdx]));
        }
        // Cells from index 52 onward are scratch space: the reflection is written there and copied
        // back. offset must therefore not overlap indices 52 to 67.
        reflectBoard(cells, offset, 52, state[102], (rng.nextInt() & 0xffff) % 4);
        for (cellIdx = 0; cellIdx < state[102] * state[102]; cellIdx++) {
            cells[offset + cellIdx] = cells[52 + cellIdx];
        }
    }

    public static void reflectBoard(int[] cells, int src, int dst, int size, int reflection) {
        for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
            cells[dst + cellIdx] = cells[src + cellIdx];
        }
        // Reflection 0 flips top to bottom, 1 left to right, 2 rotates a quarter turn then flips
        // left to right, and 3 rotates a quarter turn then flips top to bottom.
        switch (reflection) {
            case 0:
                break;
            case 1:
                flipBoardLeftRight(cells, dst, size);
                return;
            case 2:
                rotateBoardSquare(cells, src, dst, size);
                flipBoardLeftRight(cells, dst, size);
                return;
            case 3:
                rotateBoardSquare(cells, src, dst, size);
                break;
            default:
                return;
        }
        flipBoardTopBottom(cells, dst, size);
    }

    // produces a board in dst that differs from src (and from altSrc when it is not -1)
    public static void mutateBoard(int[] cells, int src, int dst, int altSrc, int size, int level) {
        // bestA comes from the level's levelTable row: the row's value minus its per-level step
        // times the levels past the row start. Level 60 uses row {56, 4, 24, 2} and gives 24 - 4 *
        // 2 = 16.
        int bestA = 0;
        for (levelIdx = 0; levelIdx < levelTable.length - 1; levelIdx++) {
            if (levelTable[levelIdx + 1][0] > level + 1) {
                bestA = levelTable[levelIdx][2] - (level - levelTable[levelIdx][0]) * levelTable[levelIdx][3];
                break;
            }
        }
        for (cellIdx = 0; cellIdx < 5; cellIdx++) {
            colorPerm[cellIdx] = -1;
        }
        // Marks which of the five colours appear. colors counts them, and a one-colour board can
        // only be reflected.
        for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
            colorPerm[getColor(cells[src + cellIdx])] = getColor(cells[src + cellIdx]);
        }
        tempValue = 0;
        for (cellIdx = 0; cellIdx < 5; cellIdx++) {
            if (colorPerm[cellIdx] != -1) {
                tempValue++;
            }
        }
        int colors = tempValue;
        int tries = 0;
        do {
            for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
                cells[dst + cellIdx] = cells[src + cellIdx];
            }
            // Makes up to three whole-board changes. Each is a colour swap when a roll of 0..99
            // reaches (100 - bestA) / 2, and a random reflection otherwise. With bestA 16 the
            // threshold is 42, so a swap happens about 58 percent of the time.
            if (colors != 1 && (rng.nextInt() & 0xffff) % 100 >= (100 - bestA) / 2) {
                swapBoardColors(cells, dst, size);
            } else {
                reflectRandomly(cells, src, dst, size);
            }
        } while (++tries < 3 && !isValidBoard(cells, src, dst, altSrc, size));

        // A valid result is kept only when a second roll reaches bestA. Otherwise, or if all three
        // tries matched a source, the board is rebuilt from src with one shape changed, or two
        // below level 10, until it differs.
        if (isValidBoard(cells, src, dst, altSrc, size) && (rng.nextInt() & 0xffff) % 100 >= bestA) {
            return;
        }
        do {
            for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
                cells[dst + cellIdx] = cells[src + cellIdx];
            }
            alterRandomCell(cells, dst, size);
            if (level < 10) {
                alterRandomCell(cells, dst, size);
            }
        } while (!isValidBoard(cells, src, dst, altSrc, size));
    }

    // flips the board left to right
    private static void flipBoardLeftRight(int[] cells, int offset, int size) {
        // Swaps columns in place, then exchanges shapes 1 and 2 and shapes 3 and 4. Shapes 0 and 5
        // and the colour nibble are kept.
        for (rowIdx = 0; rowIdx < size; rowIdx++) {
            for (cellIdx = 0; cellIdx < size / 2; cellIdx++) {
                tempValue = cells[offset + rowIdx * size + cellIdx];
                cells[offset + rowIdx * size + cellIdx] = cells[offset + rowIdx * size + size - cellIdx - 1];
                cells[offset + rowIdx * size + size - cellIdx - 1] = tempValue;
            }
        }
        for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
            switch (getShape(cells[offset + cellIdx])) {
                case 0:
                    cells[offset + cellIdx] = 0 | cells[offset + cellIdx] & 0xf0;
                    break;
                case 1:
                    cells[offset + cellIdx] = 2 | cells[offset + cellIdx] & 0xf0;
                    break;
                case 2:
                    cells[offset + cellIdx] = 1 | cells[offset + cellIdx] & 0xf0;
                    break;
                case 3:
                    cells[offset + cellIdx] = 4 | cells[offset + cellIdx] & 0xf0;
                    break;
                case 4:
                    cells[offset + cellIdx] = 3 | cells[offset + cellIdx] & 0xf0;
                    break;
                default:
                    break;
            }
        }
    }

    // flips the board top to bottom
    private static void flipBoardTopBottom(int[] cells, int offset, int size) {
        // Swaps rows in place, then exchanges shapes 1 and 3 and shapes 2 and 4. Other shapes and
        // the colour nibble are kept.
        for (cellIdx = 0; cellIdx < size; cellIdx++) {
            for (rowIdx = 0; rowIdx < size / 2; rowIdx++) {
                tempValue = cells[offset + rowIdx * size + cellIdx];
                cells[offset + rowIdx * size + cellIdx] = cells[offset + (size - 1 - rowIdx) * size + cellIdx];
                cells[offset + (size - 1 - rowIdx) * size + cellIdx] = tempValue;
            }
        }
        for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
            switch (getShape(cells[offset + cellIdx])) {
                case 0:
                    cells[offset + cellIdx] = 0 | cells[offset + cellIdx] & 0xf0;
                    break;
                case 1:
                    cells[offset + cellIdx] = 3 | cells[offset + cellIdx] & 0xf0;
                    break;
                case 2:
                    cells[offset + cellIdx] = 4 | cells[offset + cellIdx] & 0xf0;
                    break;
                case 3:
                    cells[offset + cellIdx] = 1 | cells[offset + cellIdx] & 0xf0;
                    break;
                case 4:
                    cells[offset + cellIdx] = 2 | cells[offset + cellIdx] & 0xf0;
                    break;
                default:
                    break;
            }
        }
    }

    // rotates the board a quarter turn from src into dst
    private static void rotateBoardSquare(int[] cells, int src, int dst, int size) {
        // Writes row r, column c of src to row c, column size - 1 - r of dst, a quarter turn
        // clockwise, so src and dst must not overlap. Shapes then cycle 1 to 3, 3 to 4, 4 to 2 and
        // 2 to 1.
        for (rowIdx = 0; rowIdx < size; rowIdx++) {
            for (cellIdx = 0; cellIdx < size; cellIdx++) {
                cells[dst + cellIdx * size + size - 1 - rowIdx] = cells[src + rowIdx * size + cellIdx];
            }
        }
        for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
            switch (getShape(cells[dst + cellIdx])) {
                case 0:
                    cells[dst + cellIdx] = 0 | cells[dst + cellIdx] & 0xf0;
                    break;
                case 1:
                    cells[dst + cellIdx] = 3 | cells[dst + cellIdx] & 0xf0;
                    break;
                case 2:
                    cells[dst + cellIdx] = 1 | cells[dst + cellIdx] & 0xf0;
                    break;
                case 3:
                    cells[dst + cellIdx] = 4 | cells[dst + cellIdx] & 0xf0;
                    break;
                case 4:
                    cells[dst + cellIdx] = 2 | cells[dst + cellIdx] & 0xf0;
                    break;
                default:
                    break;
            }
        }
    }

    // cells with shape 5 in the first board match anything
    private static boolean sameBoard(int[] cells, int a, int b, int size) {
        for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
            if ((getShape(cells[a + cellIdx]) != getShape(cells[b + cellIdx]) || getColor(cells[a + cellIdx]) != getColor(cells[b + cellIdx])) && getShape(cells[a + cellIdx]) != 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cells pack the colour in bits 4 to 7 and the shape in bits 0 to 3. packCell(3, 2) is 0x32,
     * from which getColor gives 3 and getShape gives 2.
     */
    public static int getColor(int cell) {
        return (cell & 0xf0) >> 4;
    }

    public static int getShape(int cell) {
        return cell & 0xf;
    }

    private static int packCell(int color, int shape) {
        return color << 4 | shape;
    }

    private static void alterRandomCell(int[] cells, int offset, int size) {
        // Picks a random cell, steps forward past shape-5 cells with wrap-around, and advances
        // that cell's shape by one modulo 6 while keeping its colour; shape 4 becomes 5.
        // state[113] and state[114] serve as scratch.
        state[113] = (rng.nextInt() & 0xffff) % (size * size);
        while (getShape(cells[offset + state[113]]) == 5) {
            state[113]++;
            if (state[113] >= size * size) {
                state[113] = 0;
            }
        }
        state[114] = getShape(cells[offset + state[113]]);
        if (++state[114] >= 6) {
            state[114] = 0;
        }
        cells[offset + state[113]] = cells[offset + state[113]] & 0xf0 | state[114];
    }

    private static void swapBoardColors(int[] cells, int offset, int size) {
        // Collects the colours present. With at least two, it picks two different present colours
        // at random and swaps them across the board; a one-colour board is left as it is.
        for (cellIdx = 0; cellIdx < 5; cellIdx++) {
            colorPerm[cellIdx] = -1;
        }
        for (cellIdx = 0; cellIdx < size * size; cellIdx++) {
            colorPerm[getColor(cells[offset + cellIdx])] = getColor(cells[offset + cellIdx]);
        }
        tempValue = 0;
        for (cellIdx = 0; cellIdx < 5; cellIdx++) {
            if (colorPerm[cellIdx] != -1) {
                tempValue++;
            }
        }
        if (tempValue > 1) {
            do {
                tempSlot = (rng.nextInt() & 0xffff) % 5;
            } while (colorPerm[tempSlot] == -1);
            do {
                variant = (rng.nextInt() & 0xffff) % 5;
            } while (colorPerm[variant] == -1 || variant == tempSlot);
            tempValue = colorPerm[tempSlot];
            colorPerm[tempSlot] = colorPerm[variant];
            colorPerm[variant] = tempValue;
            for (cellIdx = 0; cellIdx < state[102] * state[102]; cellIdx++) {
                cells[offset + cellIdx] = packCell(colorPerm[getColor(cells[offset + cellIdx])], getShape(cells[offset + cellIdx]));
            }
        }
    }

    private static void reflectRandomly(int[] cells, int src, int dst, int size) {
        reflectBoard(cells, src, dst, size, (rng.nextInt() & 0xffff) % 4);
    }

    /**
     * A board is valid when it differs from src and also, unless altSrc is -1, from altSrc. As in
     * sameBoard, shape-5 cells in a source match anything.
     */
    private static boolean isValidBoard(int[] cells, int src, int dst, int altSrc, int size) {
        boolean ok;
        if ((ok = !sameBoard(cells, src, dst, size)) && altSrc != -1) {
            ok = !sameBoard(cells, altSrc, dst, size);
        }
        return ok;
    }

    public static void drawBoard(int[] cells, int offset, int x, int y) {
        // Draws state[102] by state[102] cells at 11-pixel steps from (x, y). Each cell's colour
        // selects the palette and its shape the frame.
        for (cellIdx = 0; cellIdx < state[102] * state[102]; cellIdx++) {
            sprites[0].paletteIndex = getColor(cells[offset + cellIdx]);
            state[105] = cellIdx % state[102] * 11 + x;
            state[106] = cellIdx / state[102] * 11 + y;
            sprites[0].drawPartSequence(frameGraphics, getShape(cells[offset + cellIdx]), state[105], state[106], 0, 0, 0);
        }
    }

    /**
     * 12 marks an empty slot. The first state[10] slots get distinct values below the limit in
     * sizeChoices.
     */
    public static void fillRandomBoard(int[] cells, int offset) {
        for (levelIdx = 0; levelIdx < 8; levelIdx++) {
            cells[offset + levelIdx] = 12;
        }
        // Values are redrawn until unique among the first state[10] slots. Those slots start at
        // 12, which the modulus can never produce, so only real values can clash.
        for (levelIdx = 0; levelIdx < state[10]; levelIdx++) {
            do {
                dupFlag = 0;
                randVal = (rng.nextInt() & 0xffff) % sizeChoices[state[10] - 3];
                for (scanIdx = 0; scanIdx < state[10]; scanIdx++) {
                    if (cells[offset + scanIdx] == randVal) {
                        dupFlag = 1;
                    }
                }
            } while (dupFlag == 1);
            cells[offset + levelIdx] = randVal;
        }
        // Three items with state[1] below 10 go in slots 0, 2 and 4. A roll then keeps them there,
        // shifts them to 2, 4 and 6, or moves slot 2 to slot 6 to give 0, 4 and 6.
        if (state[10] == 3 && state[1] < 10) {
            cells[offset + 4] = cells[offset + 1];
            cells[offset + 1] = 12;
            randVal = (rng.nextInt() & 0xffff) % 3;
            if (randVal == 1) {
                for (levelIdx = 2; levelIdx >= 0; levelIdx--) {
                    cells[offset + levelIdx * 2 + randVal * 2] = cells[offset + levelIdx * 2];
                    cells[offset + levelIdx * 2] = 12;
                }
                return;
            }
            if (randVal == 2) {
                cells[offset + 6] = cells[offset + 2];
                cells[offset + 2] = 12;
                return;
            }
        } else {
            // Any other count, or four items with state[1] of 31 or more, ends with eight random
            // swaps over all eight slots, empty ones included.
            if (state[10] != 4 || state[1] >= 31) {
                for (levelIdx = 0; levelIdx < 8; levelIdx++) {
                    randVal = (rng.nextInt() & 0xffff) % 8;
                    scanIdx = cells[offset + randVal];
                    cells[offset + randVal] = cells[offset + levelIdx];
                    cells[offset + levelIdx] = scanIdx;
                }
                return;
            }
            // Four items with a lower state[1] go to slots 0, 2, 4 and 6, and half the time they
            // all shift one slot right, to 1, 3, 5 and 7.
            cells[offset + 4] = cells[offset + 1];
            cells[offset + 1] = 12;
            cells[offset + 6] = cells[offset + 3];
            cells[offset + 3] = 12;
            randVal = (rng.nextInt() & 0xffff) % 2;
            if (randVal != 0) {
                for (levelIdx = 3; levelIdx >= 0; levelIdx--) {
                    cells[offset + levelIdx * 2 + randVal] = cells[offset + levelIdx * 2];
                    cells[offset + levelIdx * 2] = 12;
                }
            }
        }
    }

    /**
     * Makes two rows from src, each with state[32] pairs swapped. If the two match, dstB is reset
     * to src and one random slot is raised by one, wrapping past 12 to 0. So 11 becomes 12, the
     * empty marker, and 12 becomes 0.
     */
    public static void evolveBoard(int[] cells, int src, int dstA, int dstB) {
        swapRowPairs(cells, src, dstA);
        swapRowPairs(cells, src, dstB);
        if (sameCells(cells, dstA, dstB)) {
            for (levelIdx = 0; levelIdx < 8; levelIdx++) {
                cells[dstB + levelIdx] = cells[src + levelIdx];
            }
            randVal = (rng.nextInt() & 0xffff) % 8;
            cells[dstB + randVal]++;
            if (cells[dstB + randVal] > 12) {
                cells[dstB + randVal] = 0;
            }
        }
    }

    private static boolean sameCells(int[] cells, int a, int b) {
        for (levelIdx = 0; levelIdx < 8; levelIdx++) {
            if (cells[a + levelIdx] != cells[b + levelIdx]) {
                return false;
            }
        }
        return true;
    }

    // copies a row of 8 cells and swaps state[32] distinct pairs of its non-empty entries
    private static void swapRowPairs(int[] cells, int src, int dst) {
        for (levelIdx = 0; levelIdx < 8; levelIdx++) {
            cells[dst + levelIdx] = cells[src + levelIdx];
        }
        int step = 0;
        int[] pairs = new int[state[32] * 2];
        while (step < state[32]) {
            int ok = 0;
            while (ok == 0) {
                ok = 1;
                dupFlag = -1;
                // randVal and scanIdx are ranks among the non-empty slots, not slot indices, and
                // state[10] must be at least 2 for two different ranks to exist. A pair already
                // used, in either order, is drawn again.
                randVal = (rng.nextInt() & 0xffff) % state[10];
                do {
                    scanIdx = (rng.nextInt() & 0xffff) % state[10];
                } while (scanIdx == randVal);
                if (step == 0) {
                    continue;
                }
                for (int index = 0; index < step; index++) {
                    if ((pairs[index * 2 + 0] == randVal || pairs[index * 2 + 0] == scanIdx) && (pairs[index * 2 + 1] == randVal || pairs[index * 2 + 1] == scanIdx)) {
                        ok = 0;
                    }
                }
            }
            pairs[step * 2 + 0] = randVal;
            pairs[step * 2 + 1] = scanIdx;
            step++;
            // Maps the ranks to slots by counting non-empty slots from -1. In a row starting 5,
            // 12, 3, 12, 7, rank 0 is slot 0, rank 1 is slot 2 and rank 2 is slot 4.
            for (levelIdx = 0; levelIdx < 8; levelIdx++) {
                if (cells[dst + levelIdx] != 12) {
                    dupFlag++;
                    if (randVal == dupFlag) {
                        posA = levelIdx;
                    }
                    if (scanIdx == dupFlag) {
                        posB = levelIdx;
                    }
                }
            }
            swapCell = cells[dst + posA];
            cells[dst + posA] = cells[dst + posB];
            cells[dst + posB] = swapCell;
        }
    }

    public static void drawRow(int x, int y, int[] cells, int offset, int rowShift) {
        // A row whose y equals state[30] gets the highlight colour and palette 1.
        if (y == state[30]) {
            frameGraphics.setColor(14840383);
            sprites[0].paletteIndex = 1;
        } else {
            frameGraphics.setColor(3688257);
            sprites[0].paletteIndex = 0;
        }
        frameGraphics.drawLine(x - 17, y, x, y);
        for (levelIdx = 7; levelIdx >= 0; levelIdx--) {
            // rowShift rotates the row: slot l is drawn at column 7 - ((l - rowShift) mod 8). With
            // rowShift 2, slot 2 lands at x + 119 and slot 0 at x + 17. Values use sprite frame
            // value + 98, and an empty slot is drawn as a line.
            scanIdx = levelIdx >= rowShift ? levelIdx - rowShift : levelIdx + (8 - rowShift);
            if (cells[offset + levelIdx] != 12) {
                sprites[0].drawPartSequence(frameGraphics, cells[offset + levelIdx] + 98, x + (7 - scanIdx) * 17, y, 0, 0, 0);
            } else {
                frameGraphics.drawLine(x + (7 - scanIdx) * 17, y, x + (8 - scanIdx) * 17 - 1, y);
            }
        }
    }

    /**
     * Icons -1 to -4 draw frames 0 to 3, and other values show nothing. Clearing softKey drops any
     * press recorded this frame.
     */
    public static void setSoftKeys(int right, int left) {
        rightSoftIcon = right;
        leftSoftIcon = left;
        softKey = 0;
    }

    private static int getSoftKey() {
        return softKey;
    }

    // records which soft key, if any, is pressed this frame
    public static boolean isSoftKeyPressed() {
        if ((keysPressed | heldAction) != 0) {
            // Bit 0x1000 comes from key code 7 and bit 0x2000 from key code 6 in mapKey.
            if ((keysPressed & 0x1000) != 0) {
                softKey = 1;
                return true;
            }
            if ((keysPressed & 0x2000) != 0) {
                softKey = 2;
                return true;
            }
        }
        softKey = 0;
        return false;
    }

    public static void drawSoftKeys() {
        uiSprites[1].paletteIndex = 3;
        // The right icon sits at x 164 and the left at x 3, both at y 208.
        if (rightSoftIcon < 0 && rightSoftIcon > -5) {
            uiSprites[7].drawPartSequence(frameGraphics, -rightSoftIcon - 1, 164, 208, 0, 0, 0);
        }
        if (leftSoftIcon >= 0) {
            return;
        }
        if (leftSoftIcon > -5) {
            uiSprites[7].drawPartSequence(frameGraphics, -leftSoftIcon - 1, 3, 208, 0, 0, 0);
        }
    }

    public static void drawClockFace(int cx, int cy, int shortHand, int longHand, int level) {
        // The face frame follows the level: 0 below 33, 1 below 66 and 2 otherwise.
        switch (level < 33 ? 0 : level < 66 ? 1 : 2) {
            case 0:
                sprites[0].drawPartSequence(frameGraphics, 0, cx, cy, 0, 0, 0);
                break;
            case 2:
                sprites[0].drawPartSequence(frameGraphics, 2, cx, cy, 0, 0, 0);
                break;
            default:
                sprites[0].drawPartSequence(frameGraphics, 1, cx, cy, 0, 0, 0);
                break;
        }
        int ang1;
        // Hand values are twelfths of a turn. The angle value * 30 - 90 points 0 straight up,
        // since y grows downward, and 3 to the right. Each hand is two filled triangles from the
        // centre through two base points to the tip: 33 pixels long with a base at ±15 degrees for
        // longHand, and 25 long at ±30 degrees for shortHand.
        if ((ang1 = longHand * 30 - 90) > 6) {
            cx += 1;
        }
        // trigLookup values are scaled by 1024, so >> 10 turns length times value into pixels; a
        // 33-pixel hand at 0 degrees ends 33 pixels right of the centre.
        int p1x = (33 * trigLookup(1, ang1) >> 10) + cx;
        int p1y = (33 * trigLookup(0, ang1) >> 10) + cy;
        int p2x = (11 * trigLookup(1, ang1 - 15) >> 10) + cx;
        int p2y = (11 * trigLookup(0, ang1 - 15) >> 10) + cy;
        int p3x = (11 * trigLookup(1, ang1 + 15) >> 10) + cx;
        int p3y = (11 * trigLookup(0, ang1 + 15) >> 10) + cy;
        frameGraphics.setColor(9637917);
        frameGraphics.fillTriangle(cx, cy, p2x, p2y, p3x, p3y);
        frameGraphics.fillTriangle(p1x, p1y, p2x, p2y, p3x, p3y);
        int ang2 = shortHand * 30 - 90;
        int q1x = (25 * trigLookup(1, ang2) >> 10) + cx;
        int q1y = (25 * trigLookup(0, ang2) >> 10) + cy;
        int q2x = (8 * trigLookup(1, ang2 - 30) >> 10) + cx;
        int q2y = (8 * trigLookup(0, ang2 - 30) >> 10) + cy;
        int q3x = (8 * trigLookup(1, ang2 + 30) >> 10) + cx;
        int q3y = (8 * trigLookup(0, ang2 + 30) >> 10) + cy;
        frameGraphics.setColor(0);
        frameGraphics.fillTriangle(cx, cy, q2x, q2y, q3x, q3y);
        frameGraphics.fillTriangle(q1x, q1y, q2x, q2y, q3x, q3y);
    }

    public static void drawTimeChoice(int y, int hours, int minutes, boolean selected) {
        // The selected row gets a coloured bar and arrows at both ends, which move 2 pixels
        // outward on frames where bit 3 of frameCount is set.
        if (selected) {
            frameGraphics.setColor(barColor);
            frameGraphics.fillRect(17, y, 140, 20);
            drawBlink(uiSprites[5], 2, 4, y + 10, -2, 0, 8);
            drawBlink(uiSprites[5], 3, 172, y + 10, 2, 0, 8);
        }
        uiSprites[3].paletteIndex = 1;
        uiSprites[3].drawText(frameGraphics, strings[233], 60, y + 5, 20);
        uiSprites[3].drawText(frameGraphics, strings[234], 136, y + 5, 24);
        uiSprites[2].paletteIndex = 3;
        uiSprites[2].drawNumber(frameGraphics, hours, 57, y + 1 + 0, 24);
        uiSprites[2].drawNumber(frameGraphics, minutes, 114, y + 1 + 0, 24);
    }

    public static boolean moveSelection(int dir, int count) {
        // -1 starts at the middle item: (count - 1) / 2 is 2 for five items and 1 for four.
        if (selIndex == -1) {
            selIndex = (count - 1) / 2;
        }
        if ((keysPressed | heldAction) != 0) {
            // dir 0 moves with the key groups 0x8010 and 0x10040, and dir 1 with 0x4004 and
            // 0x20100, the same groups updateMenu uses.
            if ((dir == 0 && (keysPressed & 0x8010) != 0) || (dir == 1 && (keysPressed & 0x4004) != 0)) {
                selIndex--;
            } else if ((dir == 0 && (keysPressed & 0x10040) != 0) || (dir == 1 && (keysPressed & 0x20100) != 0)) {
                selIndex++;
            }
            // Adding count keeps the result non-negative, so moving back from 0 wraps to count -
            // 1.
            selIndex = (selIndex + count) % count;
            // Track 12 plays, while more than 15 seconds remain, for a press that neither moves on
            // this axis, selects, nor was taken as a soft key earlier in the frame. The method
            // returns false in every case.
            if (modeTime - modeElapsed / 1000 > 15
                    && (keysPressed & 0x40020) == 0
                    && getSoftKey() == 0
                    && ((dir == 0 && (keysPressed & 0x8010) == 0 && (keysPressed & 0x10040) == 0) || (dir == 1 && (keysPressed & 0x4004) == 0 && (keysPressed & 0x20100) == 0))) {
                playTrack(12);
            }
        }
        return false;
    }

    /**
     * Scores the current selection against correctIndex through scoreAnswer and returns whether it
     * matched.
     */
    public static boolean checkAnswer(int correctIndex) {
        boolean result;
        scoreAnswer(result = selIndex == correctIndex);
        return result;
    }

    /**
     * Fills a light box and draws a border inset by one pixel.
     */
    public static void drawBox(int x, int y, int w, int h) {
        frameGraphics.setColor(15663103);
        frameGraphics.fillRect(x, y, w, h);
        frameGraphics.setColor(3394764);
        frameGraphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // counts down before a round, playing a tick each second
    public static boolean updateCountdown() {
        // Each call fires at most one stage because of the else-if chain. It plays track 3 at 4, 3
        // and 2 seconds left and track 4 at 1 second. At 0 it resets, clears timerPaused and
        // returns true. Starting from 3999, the first call plays the first tick.
        countdownMs = (int) (countdownMs - time);
        if (countdownMs <= 4000 && warnStage == 0) {
            stopTrack();
            playTrack(3);
            warnStage = 1;
        } else if (countdownMs <= 3000 && warnStage == 1) {
            stopTrack();
            playTrack(3);
            warnStage = 2;
        } else if (countdownMs <= 2000 && warnStage == 2) {
            stopTrack();
            playTrack(3);
            warnStage = 3;
        } else if (countdownMs <= 1000 && warnStage == 3) {
            playTrack(4);
            warnStage = 4;
        } else if (countdownMs <= 0) {
            countdownMs = 0;
            warnStage = 0;
            timerPaused = false;
            return true;
        }
        return false;
    }

    public static boolean waitForKey() {
        // Returns true after 1000 ms or a key press, whichever comes first, and resets for the
        // next wait. While it waits, drawBlink keeps sprites still.
        waitingForKey = true;
        waitElapsed = (int) (waitElapsed + time);
        if (waitElapsed < 1000 && (keysPressed | heldAction) == 0) {
            return false;
        }
        waitElapsed = 0;
        waitingForKey = false;
        return true;
    }

    // counts plays and unlocks awards
    public static boolean updateUnlocks() {
        boolean result = false;
        int from;
        int to;
        // Game type 0 counts a play for all four categories, 0 to 3; other types count it only for
        // category.
        if (gameType == 0) {
            from = 0;
            to = 3;
        } else {
            from = to = category;
        }
        previousUnlocks = getSaveShort(441);
        for (int idx = from; idx < to + 1; idx++) {
            int key;
            int count;
            // Play counts at bytes 444 onward stop at 15. Reaching 5 or 10 unlocks topic idx * 3 +
            // count / 5 in the mask at byte 441, so category 2 unlocks topic 7 at 5 plays and
            // topic 8 at 10.
            if ((count = getSaveByte(key = 444 + idx)) < 15) {
                count++;
            }
            setSaveByte(key, count);
            if (count == 5 || count == 10) {
                unlockedTopic = 0 + idx * 3 + count / 5;
                setSaveShort(441, getSaveShort(441) | 1 << unlockedTopic);
                startMessage(0, strings[201]);
                result = true;
            }
        }
        return result;
    }

    public static void drawCountdown(int ms) {
        frameGraphics.setClip(0, 0, 176, 220);
        frameGraphics.setColor(16777215);
        frameGraphics.fillRect(56, 78, 64, 64);
        frameGraphics.setColor(0);
        frameGraphics.drawRect(56, 78, 63, 63);
        // The last second shows strings[72] instead of a digit. Otherwise it shows whole seconds,
        // so 3999 ms shows 3.
        if (ms <= 1000) {
            uiSprites[2].paletteIndex = 2;
            uiSprites[2].drawText(frameGraphics, strings[72], 88, 110, 3);
            uiSprites[2].paletteIndex = 1;
            return;
        }
        uiSprites[2].paletteIndex = 1;
        uiSprites[2].drawNumber(frameGraphics, ms / 1000, 88, 110, 3);
    }

    /**
     * Advances the slide. On any key, it hides the panel, sets the right soft key icon to -1 and
     * hides the left one.
     */
    public static boolean cancelAction() {
        updateSlide();
        if ((keysPressed | heldAction) != 0) {
            resetPanel();
            setSoftKeys(-1, -5);
            return true;
        }
        return false;
    }

    public static void drawInfoPanel(boolean hideFooter) {
        // Game type 0 shows the round intro, advancing textScroll while text remains and resetting
        // it to 0 at the end. Other types show strings[textIndex] in a box, with the slide panel
        // and strings[152] below unless hideFooter is set.
        if (gameType == 0) {
            if (drawRoundIntro(textScroll)) {
                textScroll++;
                return;
            }
            textScroll = 0;
            return;
        }
        drawBox(15, 30, 146, 128);
        uiSprites[1].paletteIndex = 1;
        Sprite.wrapDone = false;
        textScroll = uiSprites[1].drawWrappedText(frameGraphics, strings[textIndex], 88, 94, 139, 121, textScroll, true) > 0 ? textScroll + 1 : 0;
        if (!hideFooter) {
            drawSlide();
            uiSprites[1].paletteIndex = 1;
            uiSprites[1].drawText(frameGraphics, strings[152], 88, 175, 33);
        }
    }

    public static void drawUnlocks() {
        uiSprites[3].paletteIndex = 3;
        uiSprites[3].drawText(frameGraphics, strings[199], 88, 40, 17);
        uiSprites[1].paletteIndex = 1;
        uiSprites[1].drawText(frameGraphics, strings[200], 88, 80, 17);
        uiSprites[3].paletteIndex = 1;
        int y = 110;
        // Lists topics whose play count sits exactly at 5 or 10 and whose bit was clear in
        // previousUnlocks, that is, those the last updateUnlocks unlocked, 13 pixels apart.
        for (int game = 0; game < 4; game++) {
            byte count;
            if ((count = getSaveByte(444 + game)) == 5 || count == 10) {
                unlockedTopic = 0 + game * 3 + count / 5;
                if ((previousUnlocks & 1 << unlockedTopic) == 0) {
                    uiSprites[3].drawText(frameGraphics, strings[0 + unlockedTopic], 88, y, 17);
                    y += 13;
                }
            }
        }
    }

    private static void loadArchive(byte[] bs) {
        // Reads in a fixed order from archivePos, which starts at 0: 9, 30 and 21 bytes, 47 and 7
        // shorts, 20 bytes, 124 boards each led by a length byte, then 8 range bytes and 20
        // shorts. The 8 ranges bound bands 0 to 6, the bands levelTable can name.
        clockLevels = readBytes(bs, 9);
        fewestToMostLevels = readBytes(bs, 30);
        vanishedPieceLayoutStarts = readBytes(bs, 21);
        vanishedPieceLayouts = readShorts(bs, 47);
        vanishedPieceShowTimes = readShorts(bs, 7);
        analogyRules = readBytes(bs, 20);
        boardCells = new byte[124][];
        for (int index = 0; index < 124; index++) {
            byte length = bs[archivePos++];
            boardCells[index] = readBytes(bs, length);
        }
        boardRanges = readBytes(bs, 8);
        numberTrailLevels = readShorts(bs, 20);
    }

    private static byte[] readBytes(byte[] bs, int length) {
        byte[] out = new byte[length];
        System.arraycopy(bs, archivePos, out, 0, length);
        archivePos += length;
        return out;
    }

    private static short[] readShorts(byte[] bs, int count) {
        short[] out = new short[count];
        for (int index = 0; index < count; index++) {
            // Shorts are big-endian, so the bytes 0x01 0x02 give 258.
            out[index] = readShort(bs, index * 2 + archivePos);
        }
        archivePos += count * 2;
        return out;
    }

    private static short readShort(byte[] bs, int pos) {
        return (short) ((bs[pos] & 0xff) << 8 | bs[pos + 1] & 0xff);
    }

    public static void chooseNextState(int firstState, int otherState) {
        int cursor;
        // When save byte 443 is 1, the next state is firstState and the right soft key shows icon
        // -1. Otherwise otherState follows with a random tip, strings[237 + 2 * r] for r in 0..22,
        // which are the even indices 237 to 281. Game types other than 0 also slide in
        // strings[221].
        if (saveData[443] == 1) {
            nextState = firstState;
            cursor = -1;
        } else {
            nextState = otherState;
            textIndex = 237 + (randomRange(0, 22) << 1);
            textScroll = 0;
            if (gameType != 0) {
                startMessage(0, strings[221]);
            }
            cursor = -5;
        }
        setSoftKeys(cursor, -5);
    }

    public static void swapValues(int[] values, int a, int b) {
        int tmp = values[a];
        values[a] = values[b];
        values[b] = tmp;
    }

    public static void shuffleIndices(int count) {
        // Fills 0..count-1, then swaps each position with a random one. count must not exceed the
        // 20 slots of shuffleOrder.
        for (int index = 0; index < count; index++) {
            shuffleOrder[index] = index;
        }
        for (int index = 0; index < count; index++) {
            swapValues(shuffleOrder, index, randomRange(0, count - 1));
        }
    }

    public static void drawPanItems(int shift) {
        for (int item = 0; item < state[53]; item++) {
            // Lays out state[53] items from the base point (state[54], state[55]). The last item
            // sits at the base x, the first sits 10 pixels left unless there are two items, and
            // the rest sit 20 pixels left. The first of three items is raised 36 pixels and all
            // others 18.
            if (item == 0 && state[53] != 2) {
                state[51] = state[54] - 10;
            } else if (state[53] - item == 1) {
                state[51] = state[54];
            } else {
                state[51] = state[54] - 20;
            }
            if (item == 0 && state[53] == 3) {
                // Three items raise the first item 36 pixels instead of 18.
                state[52] = state[55] - 36;
            } else {
                state[52] = state[55] - 18;
            }
            // state[46] holds 3-bit codes per item, shifted by shift - 3*item.
            sprites[0].drawPartSequence(frameGraphics, state[12 + (state[46] >> shift - 3 * item & 7) - 1] + state[1] * 4, state[51], state[52], 0, 0, 0);
        }
    }

    public static int randomRange(int low, int high) {
        // Inclusive at both ends, and it needs high >= low; randomRange(217, 220) returns one of
        // four values. Masking with 0x7fffffff keeps the remainder non-negative.
        return (rng.nextInt() & 0x7fffffff) % (high - low + 1) + low;
    }

    // sine (axis 0) or cosine (axis 1) of an angle in degrees, scaled by 1024
    private static int trigLookup(int axis, int angle) {
        // Folds the angle into 0..90: the second half-turn flips the sign, angles past 90 mirror,
        // and cosine uses 90 - angle and turns negative past 90. The cosine of 120 thus becomes
        // sinTable[30 / 5] negated, -512. Angles round down to 5 degrees and must lie in
        // -360..720.
        int sign = 1;
        if (angle < 0) {
            angle += 360;
        }
        if (angle > 360) {
            angle -= 360;
        }
        if (angle >= 180) {
            angle -= 180;
            sign = -1;
        }
        if (angle > 90) {
            angle = 180 - angle;
            if (axis == 1) {
                sign *= -1;
            }
        }
        if (axis == 1) {
            angle = 90 - angle;
        }
        return sign * sinTable[angle / 5];
    }

    /**
     * A full reset also clears the name and sets bytes 13 to 17 to 2, 1900, 1 and 1, and every
     * reset zeroes bytes 21 to 487. The unlock mask then becomes 585, which sets bits 0, 3, 6 and
     * 9: topic category * 3 for categories 0 to 3.
     */
    public static void resetSave(boolean full) {
        if (full) {
            writeSaveString(7, "");
            setSaveByte(13, 2);
            setSaveShort(14, 1900);
            setSaveByte(16, 1);
            setSaveByte(17, 1);
        }
        for (int index = 21; index < 488; index++) {
            saveData[index] = 0;
        }
        setSaveShort(441, 585);
    }

    public static void setSaveByte(int pos, int value) {
        saveData[pos] = (byte) value;
    }

    public static byte getSaveByte(int pos) {
        return saveData[pos];
    }

    /**
     * Little-endian: 1900, or 0x076C, is stored as 0x6C and then 0x07. getSaveShort returns a
     * signed short, so values above 32767 read back negative.
     */
    public static void setSaveShort(int pos, int value) {
        saveData[pos] = (byte) (value & 0xff);
        saveData[pos + 1] = (byte) (value >> 8 & 0xff);
    }

    public static short getSaveShort(int pos) {
        return (short) ((saveData[pos] & 0xff) + ((saveData[pos + 1] & 0xff) << 8));
    }

    public static void setSaveInt(int pos, int value) {
        saveData[pos] = (byte) (value & 0xff);
        saveData[pos + 1] = (byte) (value >> 8 & 0xff);
        saveData[pos + 2] = (byte) (value >> 16 & 0xff);
        saveData[pos + 3] = (byte) (value >> 24 & 0xff);
    }

    /**
     * Little-endian four-byte read, the mirror of setSaveInt.
     */
    public static int getSaveInt(int pos) {
        return (saveData[pos] & 0xff) + ((saveData[pos + 1] & 0xff) << 8) + ((saveData[pos + 2] & 0xff) << 16)
                + ((saveData[pos + 3] & 0xff) << 24);
    }

    // stores up to 6 characters, offset by 32
    public static void writeSaveString(int pos, String text) {
        // Always writes six bytes, each char - 32, padding with 0. readSaveString stops at the
        // first 0, so a space, which maps to 0, ends the text.
        int index = 0;
        while (index < 6) {
            int value;
            if (index >= text.length()) {
                value = 0;
            } else {
                value = text.charAt(index) - 32;
            }
            setSaveByte(pos, value);
            index++;
            pos++;
        }
    }

    public static String readSaveString(int pos) {
        String text = "";
        for (int index = 0; index < 6 && getSaveByte(pos) != 0; index++, pos++) {
            text = new StringBuffer().append(text).append((char) (getSaveByte(pos) + 32)).toString();
        }
        return text;
    }

    public static boolean isTrue(boolean value) {
        if (!value) {
            return false;
        }
        return true;
    }

    private static byte readJukeboxStatus() {
        return (byte) jukebox.Jukebox.getStatus();
    }

    private static void startJukebox() {
        jukebox.Jukebox.startSession();
    }

    private static void createPlayers() {
        // Releases the old players first, then makes one player per sound buffer.
        releasePlayers();
        players = new Player[soundCount];
        for (int index = 0; index < soundCount; index++) {
            try {
                byte[] bs;
                String type;
                // Buffers starting with the four tested byte values get the WAV type, and all
                // others are played as MIDI. A buffer that fails to build leaves its player null.
                if ((bs = (byte[]) soundData[index])[0] == 82 && bs[1] == 73 && bs[2] == 70 && bs[3] == 70) {
                    type = "audio/x-wav";
                } else {
                    type = "audio/midi";
                }
                players[index] = Manager.createPlayer(new ByteArrayInputStream(bs), type);
                players[index].realize();
            } catch (Exception e) {}
        }
        // Raw sound bytes are released once players exist, so createPlayers cannot run again
        // without reloading them.
        soundData = null;
        Sprite.collectGarbage();
    }

    private static void pauseMusic() {
        // Stops only a track that has started and records that in musicPaused, so resumeMusic
        // restarts that same track and nothing else.
        if (soundEnabled && currentMusic >= 0 && players[currentMusic] != null && players[currentMusic].getState() == Player.STARTED) {
            try {
                players[currentMusic].stop();
                musicPaused = true;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void resumeMusic() {
        if (musicPaused && soundEnabled && currentMusic >= 0 && players[currentMusic] != null) {
            try {
                players[currentMusic].start();
                musicPaused = false;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    static void playTrack(int track) {
        // Does nothing for a negative track, with sound off, or while GameData.menuActive is set.
        if (track >= 0 && soundEnabled && !GameData.menuActive) {
            // A playing track is not interrupted by one of lower priority.
            if (currentMusic >= 0 && players[currentMusic].getState() == Player.STARTED && trackPriority[track] < trackPriority[currentMusic]) {
                return;
            }
            // A track already playing is not restarted. Otherwise the current track is stopped and
            // deallocated and the new one started, with errors ignored.
            if (players[track] != null && players[track].getState() != Player.STARTED) {
                if (currentMusic >= 0) {
                    stopTrack();
                }
                currentMusic = track;
                try {
                    players[currentMusic].start();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }

    static void stopTrack() {
        try {
            if (players[currentMusic] == null || currentMusic < 0) {
                return;
            }
            if (players[currentMusic].getState() == Player.STARTED) {
                players[currentMusic].stop();
            }
            // PREFETCHED is the state stop leaves behind; deallocating frees the device.
            if (players[currentMusic].getState() == Player.PREFETCHED) {
                players[currentMusic].deallocate();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void releasePlayers() {
        currentMusic = -1;
        if (players == null) {
            return;
        }
        // Each step has its own try block, so a player that fails to stop is still deallocated and
        // closed.
        for (int index = 0; index < players.length; index++) {
            try {
                players[index].stop();
                players[index].deallocate();
            } catch (Exception e) {}
            try {
                players[index].deallocate();
            } catch (Exception e) {}
            try {
                players[index].close();
            } catch (Exception e) {}
            players[index] = null;
        }
        players = null;
        Sprite.collectGarbage();
    }

    private static void clearPlayers() {
        players = null;
    }

    /**
     * Buzzes for 300 ms when vibration is enabled, ignoring any error from the display.
     */
    private static void vibrate() {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(ScreenManager.midlet).vibrate(300);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Resets the queue and selection fields and queues state 3, which pushState precedes with
     * states 1 and 0. enteringState makes the first frame send event 0 to state 1 in slot 0.
     */
    private static void initGame() {
        gameType = -1;
        topic = -1;
        difficulty = -1;
        category = 5;
        GameData.loadedCategory = 5;
        stateHead = 0;
        stateTail = 0;
        stateCount = 0;
        leavingState = false;
        enteringState = true;
        stateStack = new int[32];
        shuffleOrder = new int[20];
        for (int index = 0; index < 32; index++) {
            stateStack[index] = -1;
        }
        currentFrameTime = System.currentTimeMillis();
        frameCount = 0;
        initCounter = 0;
        if (!isTrue(false)) {
            resetSave(true);
        }
        pushState(3, true);
    }

    // auto-repeats the last held key after a few frames
    private static void updateKeys(int keys) {
        // keysPressed holds only this frame's new presses. Once a key has been held for more than
        // four frames, heldAction carries its bits every frame until a release sets lastKey to -1.
        keysPressed = keys;
        int held;
        if (lastKey != -1) {
            repeatTicks++;
            held = repeatTicks > 4 ? lastKey : 0;
        } else {
            repeatTicks = 0;
            held = 0;
        }
        heldAction = held;
    }

    // queues a state; with withLoad, states other than 0 and 1 are preceded by states 1 and 0
    public static boolean pushState(int state, boolean withLoad) {
        if (state != 0 && state != 1 && withLoad) {
            if (!pushState(1, true)) {
                return false;
            }
            if (!pushState(0, true)) {
                return false;
            }
        }
        // One slot stays free: the ring is full when tail + 1 equals head, so at most 31 entries
        // fit, and with head 0 and tail 31 a push fails. A failed inner push returns false, but
        // entries already added stay queued.
        if ((stateTail + 1 & 0x1f) == stateHead) {
            return false;
        }
        stateStack[stateTail] = state;
        stateTail = stateTail + 1 & 0x1f;
        stateCount++;
        return true;
    }

    // places a state just before the current one so it runs next
    public static boolean insertState(int state) {
        // Writes the slot before head without moving it. updateFrame moves head back at the end of
        // the frame, so the inserted state becomes current and the interrupted one resumes after
        // it.
        if ((stateTail + 1 & 0x1f) == stateHead) {
            return false;
        }
        stateInserted = true;
        // Adding 32 before the modulo keeps the index non-negative when stateHead is 0.
        stateStack[(stateHead + 32 - 1) % 32] = state;
        stateCount++;
        return true;
    }

    public static void dropCurrentState() {
        // Leaves the current state at the end of the frame and marks its slot -1. The following
        // state then starts without an entry event, because updateFrame sets enteringState only
        // when not dropping.
        leavingState = true;
        dropState = true;
    }

    public static void clearQueuedStates() {
        // Discards everything queued after the current state.
        stateTail = (stateHead + 1) % 32;
        stateCount = 1;
    }

    public static int nextQueuedState() {
        if (stateHead != stateTail) {
            int next;
            // Scans the states after the current one and returns the first that is neither 0 nor
            // 1, the loader and unload screens in dispatchState, or -1 if there is none.
            for (int index = stateHead; (next = index + 1 & 0x1f) != stateTail; index = next) {
                if (stateStack[next] != 0 && stateStack[next] != 1) {
                    return stateStack[next];
                }
            }
        }
        return -1;
    }

    public static boolean advanceState() {
        // Acts only while stateHead differs from stateTail, marking the current state to be left
        // at the end of the frame.
        if (stateHead != stateTail) {
            leavingState = true;
            return true;
        }
        return false;
    }

    // runs the handler of the current state for the given event
    public static void dispatchState(int event) {
        if (stateStack[stateHead] == 0) {
            GameData.loaderScreen(event);
            return;
        }
        if (stateStack[stateHead] == 1) {
            GameData.unloadScreen(event);
            return;
        }
        if (stateStack[stateHead] == 2) {
            GameData.commonLoadScreen(event);
            return;
        }
        if (stateStack[stateHead] == 3) {
            GameData.introScreen(event);
            return;
        }
        if (stateStack[stateHead] == 4) {
            GameData.titleScreen(event);
            return;
        }
        if (stateStack[stateHead] == 5) {
            GameData.mainMenuScreen(event);
            return;
        }
        if (stateStack[stateHead] == 26) {
            GameData.pauseMenuScreen(event);
            return;
        }
        if (stateStack[stateHead] == 6) {
            GameData.testRunScreen(event);
            return;
        }
        if (stateStack[stateHead] == 7) {
            GameData.progressChartScreen(event);
            return;
        }
        if (stateStack[stateHead] == 10) {
            GameData.aboutScreen(event);
            return;
        }
        if (stateStack[stateHead] == 11) {
            GameData.optionsScreen(event);
            return;
        }
        if (stateStack[stateHead] == 12) {
            GameData.resultsScreen(event);
            return;
        }
        // State 13 has no handler, and any unlisted state is ignored the same way.
        if (stateStack[stateHead] == 13) {
            return;
        }
        if (stateStack[stateHead] == 19) {
            PuzzleScreen.clockRound(event);
            return;
        }
        if (stateStack[stateHead] == 16) {
            PuzzleScreen.printingRound(event);
            return;
        }
        if (stateStack[stateHead] == 24) {
            TileCopyRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 22) {
            SequenceRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 18) {
            EquationRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 14) {
            ScalesRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 23) {
            FewestToMostRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 25) {
            MirrorRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 15) {
            AnalogyRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 20) {
            RouteRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 17) {
            NumberTrailRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 21) {
            VanishedPieceRound.run(event);
            return;
        }
        if (stateStack[stateHead] == 9) {
            GameData.howToPlayScreen(event);
            return;
        }
        if (stateStack[stateHead] == 8) {
            GameData.recordsScreen(event);
            return;
        }
        if (stateStack[stateHead] == 27) {
            GameData.confirmScreen(event);
            return;
        }
        if (stateStack[stateHead] == 30) {
            GameData.nameEntryScreen(event);
            return;
        }
        if (stateStack[stateHead] == 50) {
            GameData.bootScreen(event);
            return;
        }
    }

    private static void updateFrame(Graphics graphics) {
        // Creates the shared screen objects on first use and skips the frame while bit 1 of
        // runFlags marks the canvas hidden.
        if (gameData == null) {
            gameData = new GameData();
        }
        if (miniGames == null) {
            miniGames = new PuzzleScreen();
        }
        if ((runFlags & 2) != 0) {
            return;
        }
        frameGraphics = graphics;
        // Keys are taken under the same lock that keyPressed uses, so a press that lands during
        // the frame goes to the next frame rather than being lost.
        synchronized (MainCanvas.class) {
            updateKeys(keysDown);
            keysUp = 0;
            keysDown = 0;
        }
        // Order per frame: entry event 0 if pending, then events 1 and 2 to the current state. Any
        // insertion made during those events is applied before a pending leave sends event 3 and
        // advances head.
        if (enteringState) {
            dispatchState(0);
            Sprite.wrapDone = false;
            enteringState = false;
        }
        dispatchState(1);
        dispatchState(2);
        if (stateInserted) {
            stateInserted = false;
            // Steps head back onto the slot that insertState wrote.
            stateHead = (stateHead + 32 - 1) % 32;
            enteringState = true;
        }
        if (leavingState) {
            dispatchState(3);
            leavingState = false;
            if (!dropState) {
                enteringState = true;
            } else {
                stateStack[stateHead] = -1;
            }
            dropState = false;
            if (stateHead != stateTail) {
                stateHead = (stateHead + 1) % 32;
                stateCount--;
            }
        }
        System.gc();
        // frameCount is a frame counter; drawBlink tests its bits to shift sprites on alternating
        // frames.
        frameCount++;
    }

    public static void drawBlinkText(Sprite sp, int x, int y, int align) {
        // Shows strings[152] during the second 400 ms of every 800 ms.
        if (System.currentTimeMillis() % 800L > 400L) {
            sp.drawText(frameGraphics, strings[152], x, y, align);
        }
    }

    /**
     * Clears the screen to black, flushes the current canvas if there is one, switches to full
     * screen and sets up the state queue and save defaults.
     */
    public MainCanvas() {
        super(false);
        Graphics graphics;
        (graphics = getGraphics()).setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if (ScreenManager.canvas != null) {
            ScreenManager.canvas.flushGraphics();
        }
        setFullScreenMode(true);
        initGame();
        Sprite.collectGarbage();
    }

    static void drawLock(Graphics graphics, int x, int y, int align) {
        try {
            // Loads the image once and aligns it by the Graphics anchor bits given. If loading or
            // drawing fails, the image is cleared so the next call tries again.
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            // Alignment bits follow the Graphics anchors.
            if ((align & Graphics.HCENTER) != 0) {
                x -= lockImage.getWidth() >> 1;
            }
            if ((align & Graphics.RIGHT) != 0) {
                x -= lockImage.getWidth();
            }
            if ((align & Graphics.VCENTER) != 0) {
                y -= lockImage.getHeight() >> 1;
            }
            if ((align & Graphics.BOTTOM) != 0) {
                y -= lockImage.getHeight();
            }
            if (lockImage != null) {
                graphics.drawImage(lockImage, x, y, 0);
            }
            return;
        } catch (Exception e) {
            lockImage = null;
            return;
        }
    }

    public final void run() {
        jukeboxStatus = readJukeboxStatus();
        if (jukeboxStatus < 0) {
            jukeboxStatus = 0;
        }
        // A second thread started while the loop is live only works through the pending load steps
        // and returns.
        if ((runFlags & 1) != 0) {
            while (loadTotal >= 0 && loadStep < loadTotal) {
                loadNextResource();
                Thread.yield();
            }
            return;
        }
        runFlags |= 1;
        while ((runFlags & 1) != 0) {
            previousFrameTime = currentFrameTime;
            currentFrameTime = System.currentTimeMillis();
            // time is clamped so a stall or clock change becomes a normal 100 ms step instead of a
            // jump in every timer.
            time = currentFrameTime - previousFrameTime;
            if (time > 300L || time < 0L) {
                time = 100L;
            }
            if ((runFlags & 2) == 0) {
                updateFrame(getGraphics());
                flushGraphics();
            } else {
                Thread.yield();
            }
            try {
                // Sleeps 80 ms minus the last frame interval when that interval is under 80 ms.
                if (time < 80L && time >= 0L) {
                    Thread.sleep(80L - time);
                }
            } catch (Exception e) {
                System.out.println("cGame: run: Thread Sleep Exception");
            }
        }
        // Reached once bit 0 of runFlags is cleared; sound is stopped and the midlet destroyed.
        stopTrack();
        clearPlayers();
        ScreenManager.cleanup();
        ScreenManager.midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public final void showNotify() {
        // Clears the hidden bit and drops any key state left from before hiding. Music resumes
        // only in states 4 to 11, in 27 over one of those, or in 30, the same set hideNotify
        // pauses. Event 6 then tells the state it is visible.
        runFlags &= ~2;
        if ((keysDown | keysUp | lastKey | repeatTicks | keysPressed | heldAction) != 0) {
            heldAction = 0;
            keysPressed = 0;
            repeatTicks = 0;
            lastKey = 0;
            keysUp = 0;
            keysDown = 0;
        }
        if (stateStack[stateHead] >= 4 && stateStack[stateHead] <= 11 || stateStack[stateHead] == 27 && stateStack[(stateHead + 1) % 32] >= 4 && stateStack[(stateHead + 1) % 32] <= 11
                || stateStack[stateHead] == 30) {
            resumeMusic();
        }
        dispatchState(6);
    }

    public final void hideNotify() {
        // In states 14 to 25 with subState above 1, hiding the canvas puts state 26 in front of
        // the current one.
        if (stateStack[stateHead] >= 14 && stateStack[stateHead] <= 25 && subState > 1) {
            insertState(26);
        }
        // Music is paused, so it can resume later, in those states and stopped in all others.
        if (stateStack[stateHead] >= 4 && stateStack[stateHead] <= 11 || stateStack[stateHead] == 27 && stateStack[(stateHead + 1) % 32] >= 4 && stateStack[(stateHead + 1) % 32] <= 11
                || stateStack[stateHead] == 30) {
            pauseMusic();
        } else {
            stopTrack();
        }
        runFlags |= 2;
        // When the current state is 26 and the slot before it does not hold 27, the selection goes
        // back to the first item.
        if (stateStack[stateHead] == 26 && stateStack[(stateHead + 32 - 1) % 32] != 27) {
            menuSel = 0;
        }
        // For state 50, state[0] is reset to 0 on hiding.
        if (stateStack[stateHead] == 50 && state != null) {
            state[0] = 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        synchronized (MainCanvas.class) {
            // keysDown is updated under the class lock because updateFrame reads and clears it on
            // the game thread.
            keysDown |= mapped;
        }
        lastKey = mapped;
    }

    protected final void keyReleased(int keyCode) {
        keysUp |= mapKey(keyCode);
        // lastKey -1 stops the auto-repeat in updateKeys.
        lastKey = -1;
    }

    // maps device key codes to input bits; digits 0-9 take the lowest ten bits
    private static int mapKey(int keyCode) {
        // Negative codes other than -35 and -20 are negated, so -6 and 6 both give 0x2000, which
        // isSoftKeyPressed reads as soft key 2. Codes 5 and 20 share the bit that updateMenu
        // accepts as a choice, and pound and star take bits 10 and 11.
        if (keyCode < 0 && keyCode != -35 && keyCode != -20) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 16384;
            case 2:
                return 131072;
            case 3:
                return 32768;
            case 4:
                return 65536;
            case 5:
            case 20:
                return 262144;
            case 6:
                return 8192;
            case 7:
                return 4096;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 2048;
            // The digit keys map to bits 0 to 9 in digit order; pickDigit relies on this.
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Errors from close are ignored, and the stream and position are reset either way.
     */
    private static void closeStream() {
        try {
            resStream.close();
        } catch (Exception e) {}
        resStream = null;
        streamPos = 0;
    }

    // string table: width byte, count, offset table, then zero-terminated strings
    private static String readArchiveString(byte[] bs, int index) {
        // With no buffer, it returns the entry already loaded.
        if (bs == null) {
            return strings[index];
        }
        byte width = bs[0];
        int count = 0;
        for (int k = 0; k < width; k++) {
            count = (count << 8) + (bs[k + 1] & 0xff);
        }
        int offset = 0;
        for (int k = 0; k < width; k++) {
            // The offset table starts at byte 3 and the text at 3 + count * width, which lines up
            // with the count bytes when width is 2. For width 2 and 300 strings, the text starts
            // at byte 603, and string k's offset is in bytes 3 + 2k and 4 + 2k.
            offset = (offset << 8) + (bs[k + 3 + index * width] & 0xff);
        }
        int start;
        int end;
        for (end = start = offset + (count * width + 3); bs[end] != 0; end++) {}
        String text = null;
        try {
            char[] cs = new char[end - start];
            for (int k = 0; k < end - start; k++) {
                // Each byte is cast straight to a char.
                cs[k] = (char) bs[start + k];
            }
            text = new String(cs);
        } catch (Exception e) {}
        return text;
    }

    /**
     * Reads the big-endian count stored in width bytes after the width byte at index 0.
     */
    private static int readArchiveCount(byte[] bs) {
        byte width = bs[0];
        int count = 0;
        for (int k = 0; k < width; k++) {
            count = (count << 8) + (bs[k + 1] & 0xff);
        }
        return count;
    }

    public static byte[] loadResource(int id, boolean last) {
        // Looks up the pack, offset and size of id, opens the pack if needed, skips to the offset
        // and reads size bytes.
        int pack = packOf(id);
        int offset = resourceOffset(id);
        int size = resourceSize(id);
        if (currentPack != pack) {
            if (resStream != null) {
                closeStream();
            }
            currentPack = pack;
        }
        if (resStream == null) {
            try {
                resStream = ScreenManager.midlet.getClass()
                        .getResourceAsStream(new StringBuffer().append(resPath).append(packName(id)).toString());
                // Copies the pack into a byte array so that the skip and read calls below run
                // against memory rather than the resource stream. It reads until the stream ends,
                // as available() and one read may give only a part of the pack.
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                byte[] bs = new byte[4096];
                int n;
                while ((n = resStream.read(bs)) != -1) {
                    whole.write(bs, 0, n);
                }
                resStream.close();
                System.gc();
                resStream = new ByteArrayInputStream(whole.toByteArray());
                System.gc();
            } catch (Exception e) {}
            resStream.mark(0);
            streamPos = 0;
        }
        int skip;
        // Skips forward from streamPos to the offset. An offset behind streamPos cannot be reached
        // and gives null after the message.
        if ((skip = offset - streamPos) >= 0) {
            try {
                resStream.skip(skip);
                byte[] bs = new byte[size];
                // A single read fills the buffer, since the source is a byte array.
                resStream.read(bs, 0, size);
                if (last) {
                    closeStream();
                } else {
                    streamPos += skip + size;
                }
                // resStream is cleared after every read, so the next call reopens the pack and
                // streamPos restarts at 0.
                resStream = null;
                return bs;
            } catch (Exception e) {}
        }
        System.out.println("OFFSET IS NEGATIVE!!!!!!!!!!!!");
        return null;
    }
}
