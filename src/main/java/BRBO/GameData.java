/*
 * Runs the menu, results, profile and overlay screens of a MIDP game as static handlers that each
 * take an event code: 0 sets the screen up, 1 reads keys and advances, 2 paints into
 * MainCanvas.frameGraphics, and 3 releases what event 0 built. Most handlers run a small sub-state
 * machine. In it, event 1 copies MainCanvas.nextState into MainCanvas.subState and a case names the
 * next state, so a change takes effect on the following update. Screens move on by queueing codes with
 * pushState or insertState and calling advanceState. They pass results through shared statics such
 * as pendingKey, pendingCommand, menuActive and MainCanvas.returnFlag, and through the save area
 * read with getSaveByte, getSaveShort and getSaveInt.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;
import jukebox.SoundHelper;

/**
 * All state here is static and shared by the handlers, so a screen's arrays stay alive after it
 * stops updating until its own event 3 sets them to null.
 */
public final class GameData
{
    public static int defaultIndex;
    /**
     * Holds the MainCanvas.category whose palette loaderScreen's event 3 last
     * applied to the page sprites. loaderScreen and unloadScreen compare it with the current
     * category to decide whether layout and sprites must be rebuilt or released.
     */
    public static int loadedCategory;
    /**
     * Holds the code nextQueuedState returned when loaderScreen last ran event 0. unloadScreen
     * reads it later, so nothing may change it between the two.
     */
    public static int currentScreen;

    /**
     * Two colours per level: the accent at index category*2 and the frame colour at
     * category*2+1. For example, category 2 reads entries 4 and 5.
     */
    public static int[] colorPalette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210};
    /**
     * Assigned in the static block. progressChartScreen takes series i's colour from index i*2, so
     * series 0 to 4 use entries 0, 2, 4, 6 and 8; the last of these is 0.
     */
    public static int[] seriesColors;
    /**
     * x,y pairs for the four legend entries of progressChartScreen's combined view. Entry n uses
     * indices 2n and 2n+1, which places the entries in a two-by-two layout at x 25 or 100 and y
     * 181 or 196.
     */
    static final int[] legendPositions = {
            25, 181, 100, 181, 25, 196, 100, 196
        };
    /**
     * Counts unloadScreen updates since its event 0 set it back to 0.
     */
    public static int tickCounter;
    /**
     * Holds -1 by default and after nameEntryScreen exits. A value of -2 tells nameEntryScreen to
     * keep the sub-state that mainMenuScreen already put in nextState. A value of 0 or more, set
     * by optionsScreen as selection*2, is the sub-state nameEntryScreen starts in: 0 for the
     * name, 2 for the two-way choice, 4 for the date.
     */
    public static int pendingCommand;
    /**
     * Written by confirmScreen: 1 when softKey was 1, 2 when it was 2. mainMenuScreen,
     * pauseMenuScreen and optionsScreen each act on it once and then clear it to 0, so one
     * overlay result is handled a single time.
     */
    public static int pendingKey;
    /**
     * Index into MainCanvas.strings of the text that confirmScreen paints in its box.
     * confirmScreen's event 0 sets it to 177.
     */
    public static int messageIndex;

    /**
     * Rows of pauseMenuScreen's menu that carry a lock icon. The paint loop walks this array with
     * a single pointer, so the rows must stay in ascending order or later entries are never
     * reached.
     */
    public static int[] lockedRows = {
            2, 5
        };
    /**
     * True while pauseMenuScreen's menu is up: set on its entry, cleared on its exit.
     * howToPlayScreen and recordsScreen read it to draw inside the menu box instead of full
     * screen, and howToPlayScreen also ignores navigation keys while it is set.
     */
    public static boolean menuActive;

    public static String[] menuLabels;
    /**
     * Scroll offset of aboutScreen's wrapped text. It grows while text remains below the box
     * and returns to 0 once drawWrappedText reports nothing left to show.
     */
    public static int aboutOffset;

    /**
     * The MIDlet-Version attribute followed by '|'; aboutScreen splices it into its text.
     */
    public static final String versionSuffix;

    static 
    {
        // Runs when GameData is first initialised, so ScreenManager.midlet must already hold the
        // running MIDlet by then. If the attribute is absent, getAppProperty returns null and
        // StringBuffer.append writes the text null before the '|'.
        versionSuffix = (new StringBuffer()).append(ScreenManager.midlet.getAppProperty("MIDlet-Version")).append("|").toString();
        seriesColors = (new int[] {
                            44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 0
                        });
        // Starts at -1 so that the first nameEntryScreen entry without a request from another
        // screen begins at sub-state 0.
        pendingCommand = -1;
    }

    /**
     * bootScreen's phase is 0 while its banner shows and 1 once the delay has passed. bootTimer is
     * the running sum of time that ends phase 0.
     */
    public static int bootPhase;
    public static int bootTimer;
    /**
     * Set by bootScreen to 1 when SoundHelper.muted was false. titleScreen clears
     * MainCanvas.soundEnabled when it finds 1.
     */
    public static int soundOn;

    /**
     * howToPlayScreen's state: [0] level 0..3, [1] topic 0..2, [2] scroll offset of the
     * description, [3] focused line (0 level, 1 topic), [4] pixel width of the focused label, used
     * to place the side arrows.
     */
    public static int[] menuState;
    /**
     * Holds [0..3] the level names, [4..15] the topic names from strings[0..11] and [16..27] the
     * descriptions from strings[129..140]. Topic t of level l sits at 4+3l+t and its description
     * at 16+3l+t.
     */
    public static String[] menuItems;

    /**
     * recordsScreen's labels, laid out like menuItems without the descriptions: [0..3] level
     * names, and topic t of level l at 4+3l+t.
     */
    public static String[] optionLabels;
    /**
     * recordsScreen's state, laid out like menuState: [0] level, [1] topic, [3] focused line,
     * [4] label width plus 14 px of padding for the arrows.
     */
    public static int[] cursorState;
    /**
     * The 36 characters of nameEntryScreen's grid, four rows of nine. The cell at row r, column c
     * is index r*9+c, so row 2, column 3 gives index 21, "V". Paint walks the array in the same
     * order, cell by cell.
     */
    public static final String nameChars[] = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", 
                "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", 
                "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", 
                "4", "5", "6", "7", "8", "9"
        };
    public static final byte monthLengths[] = {
                31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 
                30, 31
        };
    /**
     * The name being edited in nameEntryScreen. It is created once, then cleared and refilled from
     * save string 7 each time that screen enters its sub-state 0.
     */
    public static StringBuffer nameBuffer;

    public GameData()
    {
    }

    /**
     * Prepares page layout and sprite palettes for the screen code on top of the input queue.
     * Event 0 picks bgSpriteIds, colours, spriteCount/pageRefs and the slot tables. Event 3 then
     * sets the bgSprites palettes to match and records category in loadedCategory. Both events
     * test the same condition, and only event 3 updates loadedCategory, so the two agree within
     * one pass.
     */
    public static void loaderScreen(final int event)
    {
        if(event == 0)
        {
            currentScreen = MainCanvas.nextQueuedState();
            // Rebuilds only for screen 5, screens 7..11, or when category differs from the level
            // last applied. Otherwise the bgSpriteIds and colours from the previous pass stay in
            // place.
            if(currentScreen == 5 || loadedCategory != MainCanvas.category || currentScreen >= 7 && currentScreen <= 11)
            {
                if(currentScreen == 5 || currentScreen >= 7 && currentScreen <= 11)
                {
                    // Screen 7 gives page ids 14 and 15 bit 1; screens 5 and 8..11 give id 14 the
                    // value 31. Both branches share the frame colour but differ in accent.
                    if(currentScreen == 7)
                    {
                        MainCanvas.bgSpriteCount = 3;
                        MainCanvas.bgSpriteIds = (new int[] {
                               13, 2, 14, 1, 15, 1
                            });
                        MainCanvas.topColor = 5328205;
                        MainCanvas.barColor = 6858447;
                    } else
                    {
                        MainCanvas.bgSpriteCount = 3;
                        MainCanvas.bgSpriteIds = (new int[] {
                               13, 2, 14, 31, 15, 1
                            });
                        MainCanvas.topColor = 16089387;
                        MainCanvas.barColor = 6858447;
                    }
                } else
                if(MainCanvas.category < 5)
                {
                    // Picks one palette bit per level, 1 << (category+1): level 0 gets 2 and
                    // level 2 gets 8. The same bit goes to page ids 13, 14 and 15, and event 3
                    // later gives the page sprites paletteIndex category+1 to match.
                    final int paletteBit = 1 << MainCanvas.category + 1;
                    MainCanvas.bgSpriteCount = 3;
                    MainCanvas.bgSpriteIds = (new int[] {
                           13, paletteBit, 14, paletteBit, 15, paletteBit
                        });
                    // Colours come in pairs by level: category 2 takes accent colorPalette[4]
                    // and frame colour colorPalette[5].
                    MainCanvas.topColor = colorPalette[MainCanvas.category << 1];
                    MainCanvas.barColor = colorPalette[(MainCanvas.category << 1) + 1];
                }
            }
            switch(currentScreen)
            {
            case 2:
                MainCanvas.uiSpriteCount = 9;
                MainCanvas.uiSpriteIds = (new int[] {
                            1, 1, 2, 31, 3, 15, 4, 63, 5, 1, 6, 3, 9, 1, 10, 1, 
                            -1, 0
                    });
                // The data group: the string table (resource 35 plus save byte 20), the round table
                // 11 and the archive 40.
                MainCanvas.dataCount = 3;
                MainCanvas.dataIds = (new int[] {
                            35 + MainCanvas.getSaveByte(20), 11, 40
                    });
                break;

            case 3:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            0, 1
                    });
                MainCanvas.showLoadingBar = false;
                break;

            case 4:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            36, 1
                    });
                MainCanvas.soundCount = 1;
                MainCanvas.soundIds = new int[MainCanvas.soundCount];
                MainCanvas.trackPriority = new int[MainCanvas.soundCount];
                MainCanvas.soundIds[0] = 19;
                MainCanvas.trackPriority[0] = 0;
                MainCanvas.showLoadingBar = false;
                break;

            // Screen 5 gets two pages and four sounds with ids 19..22. Screens 7..9 below share ids
            // 20 and 21 with values 0 and 1.
            case 5:
                MainCanvas.spriteCount = 2;
                MainCanvas.pageRefs = (new int[] {
                            16, 1, 17, 31
                    });
                MainCanvas.soundCount = 4;
                MainCanvas.soundIds = new int[MainCanvas.soundCount];
                MainCanvas.trackPriority = new int[MainCanvas.soundCount];
                MainCanvas.soundIds[0] = 19;
                MainCanvas.trackPriority[0] = 3;
                MainCanvas.soundIds[1] = 20;
                MainCanvas.trackPriority[1] = 0;
                MainCanvas.soundIds[2] = 21;
                MainCanvas.trackPriority[2] = 1;
                MainCanvas.soundIds[3] = 22;
                MainCanvas.trackPriority[3] = 2;
                break;

            case 7:
            case 8:
            case 9:
                MainCanvas.spriteCount = 2;
                MainCanvas.pageRefs = (new int[] {
                            16, 1, 17, 31
                    });
                MainCanvas.soundCount = 2;
                MainCanvas.soundIds = new int[MainCanvas.soundCount];
                MainCanvas.trackPriority = new int[MainCanvas.soundCount];
                MainCanvas.soundIds[0] = 20;
                MainCanvas.trackPriority[0] = 0;
                MainCanvas.soundIds[1] = 21;
                MainCanvas.trackPriority[1] = 1;
                break;

            case 12:
                MainCanvas.spriteCount = 2;
                MainCanvas.pageRefs = (new int[] {
                            37, 1, 38, 3
                    });
                MainCanvas.soundCount = 5;
                MainCanvas.soundIds = new int[MainCanvas.soundCount];
                MainCanvas.trackPriority = new int[MainCanvas.soundCount];
                MainCanvas.soundIds[0] = 50;
                MainCanvas.trackPriority[0] = 1;
                MainCanvas.soundIds[1] = 51;
                MainCanvas.trackPriority[1] = 2;
                MainCanvas.soundIds[2] = 52;
                MainCanvas.trackPriority[2] = 3;
                MainCanvas.soundIds[3] = 53;
                MainCanvas.trackPriority[3] = 4;
                MainCanvas.soundIds[4] = 54;
                MainCanvas.trackPriority[4] = 5;
                break;

            case 13:
                MainCanvas.spriteCount = 3;
                MainCanvas.pageRefs = (new int[] {
                            16, 1, 7, 1, 8, 1
                    });
                MainCanvas.soundCount = 8;
                MainCanvas.soundIds = new int[MainCanvas.soundCount];
                MainCanvas.trackPriority = new int[MainCanvas.soundCount];
                MainCanvas.soundIds = new int[MainCanvas.soundCount];
                MainCanvas.trackPriority = new int[MainCanvas.soundCount];
                MainCanvas.soundIds[0] = 20;
                MainCanvas.trackPriority[0] = 0;
                MainCanvas.soundIds[1] = 21;
                MainCanvas.trackPriority[1] = 1;
                MainCanvas.soundIds[2] = 50;
                MainCanvas.trackPriority[2] = 1;
                MainCanvas.soundIds[3] = 63;
                MainCanvas.trackPriority[3] = 4;
                MainCanvas.soundIds[4] = 64;
                MainCanvas.trackPriority[4] = 4;
                MainCanvas.soundIds[5] = 65;
                MainCanvas.trackPriority[5] = 4;
                MainCanvas.soundIds[6] = 66;
                MainCanvas.trackPriority[6] = 4;
                MainCanvas.soundIds[7] = 67;
                MainCanvas.trackPriority[7] = 4;
                break;

            case 14:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            29, 1
                    });
                break;

            case 15:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            31, 31
                    });
                break;

            case 16:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            34, 3
                    });
                break;

            case 17:
            case 18:
                break;

            case 19:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            23, 1
                    });
                break;

            case 20:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            30, 3
                    });
                break;

            case 21:
                MainCanvas.spriteCount = 2;
                MainCanvas.pageRefs = (new int[] {
                            27, 1, 28, 31
                    });
                break;

            case 22:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            33, 15
                    });
                break;

            case 23:
                MainCanvas.spriteCount = 2;
                MainCanvas.pageRefs = (new int[] {
                            25, 255, 26, 15
                    });
                break;

            case 24:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            24, 1
                    });
                break;

            case 25:
                MainCanvas.spriteCount = 1;
                MainCanvas.pageRefs = (new int[] {
                            32, 31
                    });
                break;

            case 50:
            default:
                MainCanvas.showLoadingBar = false;
                break;
            }
            // Screens 14..25 are the round codes that mainMenuScreen pushes as 14 + category*3
            // + topic. All of them receive the same 14-entry sound table, including 17 and 18,
            // which set nothing in the switch. The cases above for this range touch only
            // spriteCount and pageRefs, so nothing of theirs is overwritten.
            if(currentScreen >= 14 && currentScreen <= 25)
            {
                MainCanvas.soundCount = 14;
                MainCanvas.soundIds = new int[MainCanvas.soundCount];
                MainCanvas.trackPriority = new int[MainCanvas.soundCount];
                MainCanvas.soundIds[0] = 41;
                MainCanvas.trackPriority[0] = 7;
                MainCanvas.soundIds[1] = 42;
                MainCanvas.trackPriority[1] = 6;
                MainCanvas.soundIds[2] = 43;
                MainCanvas.trackPriority[2] = 8;
                MainCanvas.soundIds[3] = 44;
                MainCanvas.trackPriority[3] = 4;
                MainCanvas.soundIds[4] = 45;
                MainCanvas.trackPriority[4] = 5;
                MainCanvas.soundIds[5] = 46;
                MainCanvas.trackPriority[5] = 2;
                MainCanvas.soundIds[6] = 47;
                MainCanvas.trackPriority[6] = 2;
                MainCanvas.soundIds[7] = 48;
                MainCanvas.trackPriority[7] = 1;
                MainCanvas.soundIds[8] = 55;
                MainCanvas.trackPriority[8] = 1;
                MainCanvas.soundIds[9] = 56;
                MainCanvas.trackPriority[9] = 1;
                MainCanvas.soundIds[10] = 57;
                MainCanvas.trackPriority[10] = 1;
                MainCanvas.soundIds[11] = 58;
                MainCanvas.trackPriority[11] = 0;
                MainCanvas.soundIds[12] = 59;
                MainCanvas.trackPriority[12] = 0;
                MainCanvas.soundIds[13] = 68;
                MainCanvas.trackPriority[13] = 1;
            }
        }
        // On update, hands control on through advanceState only once loadNextResource reports true.
        if(event == 1 && MainCanvas.loadNextResource())
        {
            MainCanvas.advanceState();
        }
        if(event == 2)
        {
            // Paint shows only the loading view and reapplies setSoftKeys(-5, -5) on every frame
            // while it is up.
            MainCanvas.setSoftKeys(-5, -5);
            MainCanvas.paintLoading(MainCanvas.frameGraphics);
        }
        if(event == 3)
        {
            // Same test as event 0, so palettes are set exactly when the layout was rebuilt.
            if(currentScreen == 5 || loadedCategory != MainCanvas.category || currentScreen >= 7 && currentScreen <= 11)
            {
                if(currentScreen == 5 || currentScreen >= 7 && currentScreen <= 11)
                {
                    if(currentScreen == 7)
                    {
                        // Screen 7 colours three page sprites and the other special screens two,
                        // so bgSprites must hold at least that many entries for the branch
                        // taken.
                        MainCanvas.bgSprites[0].paletteIndex = 1;
                        MainCanvas.bgSprites[1].paletteIndex = 0;
                        MainCanvas.bgSprites[2].paletteIndex = 0;
                    } else
                    {
                        MainCanvas.bgSprites[0].paletteIndex = 1;
                        MainCanvas.bgSprites[1].paletteIndex = 0;
                    }

                } else
                if(MainCanvas.category < 5)
                {
                    // Palette index category+1 pairs with the bit 1 << (category+1) chosen in
                    // event 0.
                    MainCanvas.bgSprites[0].paletteIndex = MainCanvas.category + 1;
                    MainCanvas.bgSprites[2].paletteIndex = MainCanvas.category + 1;
                    MainCanvas.bgSprites[1].paletteIndex = MainCanvas.category + 1;
                }
                // Recorded only after the sprites are coloured. A later pass at the same level
                // then skips both the layout and the palette steps.
                loadedCategory = MainCanvas.category;
            }
            // Runs on every event-3 pass, whether or not anything was rebuilt.
            Sprite.collectGarbage();
        }
    }

    /**
     * Tears down a round's screen. Event 0 resets MainCanvas and, when the screen was 5 or the
     * level differs from loadedCategory, drops the page pixel data and layout so the next
     * loaderScreen pass rebuilds them. Event 1 waits a few updates before calling advanceState.
     */
    public static void unloadScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.resetAll();
            // Unlike loaderScreen's test, screens 7..11 do not force the release here; their
            // sprites are dropped only when category has also changed.
            if(currentScreen == 5 || loadedCategory != MainCanvas.category)
            {
                if(MainCanvas.bgSprites != null)
                {
                    for(int i = 0; i < MainCanvas.bgSprites.length; i++)
                    {
                        if(MainCanvas.bgSprites[i] != null)
                        {
                            // pixelData is cleared on each sprite before the array is dropped, so
                            // the pixel arrays become unreachable even if another reference to a
                            // Sprite object remains.
                            MainCanvas.bgSprites[i].pixelData = null;
                        }
                    }

                }
                MainCanvas.bgSprites = null;
                MainCanvas.bgSpriteIds = null;
            }
            Sprite.collectGarbage();
            // Restarts the delay that event 1 counts.
            tickCounter = 0;
        }
        // The post-increment compares the old value, so the first five updates (old values 0..4)
        // only count and advanceState first runs on the sixth. It then runs on every later update
        // as well.
        if(event == 1 && tickCounter++ >= 5)
        {
            MainCanvas.advanceState();
        }
    }

    /**
     * On entry, queues screen codes 50 and then 4 and calls advanceState at once; this handler has
     * no update or paint step.
     */
    public static void commonLoadScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.pushState(50, true);
            MainCanvas.pushState(4, true);
            MainCanvas.advanceState();
        }
    }

    /**
     * Shows sprite 0 centred on a black 176x220 frame and leaves after a fixed number of updates.
     */
    public static void introScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.state = new int[1];
            MainCanvas.state[0] = 0;

            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
        }
        if(event == 1)
        {
            // Counts updates. On the 69th update the count first exceeds 68, so code 2 is queued
            // and advanceState is called.
            MainCanvas.state[0]++;
            if(MainCanvas.state[0] > 68)
            {
                MainCanvas.pushState(2, true);
                MainCanvas.advanceState();
            }
        }
        if(event == 2)
        {
            MainCanvas.frameGraphics.setColor(0);

            MainCanvas.frameGraphics.fillRect(0, 0, 176, 220);
            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
            // 88,110 is the centre of the 176x220 frame that all screens in this class draw into.
            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 110, 0, 0, 0);

        }
    }

    /**
     * Title screen: starts track 0 on entry. On any pressed or held key it stops the track, queues
     * code 5 and calls advanceState. Paint shows sprite 0 and a blinking prompt.
     */
    public static void titleScreen(final int event)
    {
        if(event == 0)
        {
            // soundOn comes from bootScreen. When it is 1, sound is switched off before
            // playTrack(0) runs.
            if(soundOn == 1)
            {
                MainCanvas.soundEnabled = false;
            }
            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
            MainCanvas.uiSprites[1].paletteIndex = 3;
            MainCanvas.playTrack(0);
            if(MainCanvas.soundEnabled)
            {
                System.currentTimeMillis();
            }
        }
        if(event == 1)
        {
            // keysPressed | heldAction is non-zero for any key at all, so every key leaves the
            // screen.
            if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
            {
                MainCanvas.stopTrack();
                MainCanvas.pushState(5, true);
                MainCanvas.advanceState();
            }
        }
        if(event == 2)
        {
            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 110, 0, 0, 0);
            MainCanvas.drawBlinkText(MainCanvas.uiSprites[1], 88, 156, 17);
        }
    }

    /**
     * Main menu and round picker. Event 0 sends the player to state 9 when save string 7 is empty,
     * save byte 13 is 2 or save short 14 is 1900; otherwise it starts at state 0. In update, state
     * 0 builds the menu, 1 acts on it, 2-3 pick a level, 4-5 a topic, 6-7 a mode, 8 shows a status
     * message and 9 hands over to code 30. labels[0] is the header, [1] the chosen topic, [2] the
     * locked-row placeholder, [3] the status text and [4..] the visible rows.
     */
    public static void mainMenuScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.state = new int[3];
            MainCanvas.labels = new String[13];
            if(MainCanvas.readSaveString(7).length() == 0 || MainCanvas.getSaveByte(13) == 2 || MainCanvas.getSaveShort(14) == 1900)
            {
                MainCanvas.nextState = 9;
            } else
            {
                MainCanvas.nextState = 0;
                // category and loadedCategory are both set to 5, so the comparison in loaderScreen
                // and unloadScreen finds them equal and does not trigger a rebuild.
                MainCanvas.category = 5;
                loadedCategory = 5;
            }
            MainCanvas.readDate();
            MainCanvas.playTrack(0);
            if(MainCanvas.soundEnabled)
            {
                System.currentTimeMillis();
            }
            MainCanvas.setSoftKeys(-5, -3);
        }
        if(event == 1)
        {
            MainCanvas.subState = MainCanvas.nextState;
            MainCanvas.updateSlide();
            MainCanvas.isSoftKeyPressed();
            switch(MainCanvas.subState)
            {
            case 0:
                MainCanvas.setSoftKeys(-5, -3);
                // saveData keeps five values per record from index 391, with the record count at
                // 436. The fifth value of the newest record becomes latestOverall: with a count of
                // 3 this reads index 391 + 15 + 4 = 410.
                MainCanvas.latestOverall = MainCanvas.saveData[391 + MainCanvas.saveData[436] * 5 + 4];
                // The second argument matches the nine rows filled into labels[4..12] below. The
                // same slot takes 5 in state 2 and 3 in states 4 and 6.
                MainCanvas.setupMenu(0, 9, 0, 2047);
                MainCanvas.labels[0] = (new StringBuffer()).append(MainCanvas.strings[283]).append(MainCanvas.jukeboxStatus).toString();
                MainCanvas.labels[4] = MainCanvas.strings[12];
                MainCanvas.labels[5] = MainCanvas.strings[13];
                MainCanvas.labels[6] = MainCanvas.strings[14];
                MainCanvas.labels[7] = MainCanvas.strings[15];
                MainCanvas.labels[8] = MainCanvas.strings[22];
                MainCanvas.labels[9] = MainCanvas.strings[16];
                MainCanvas.labels[10] = MainCanvas.strings[17];
                MainCanvas.labels[11] = MainCanvas.strings[21];
                MainCanvas.labels[12] = MainCanvas.strings[176];
                MainCanvas.labels[2] = MainCanvas.strings[202];
                // state[0] is the first row of the three-row scrolling window that paint shows
                // below fixed rows 0..2. The value 3 makes rows 3..5 visible.
                MainCanvas.state[0] = 3;
                MainCanvas.resetPanel();
                // returnFlag 2 is what nameEntryScreen sets when it finishes an edit requested
                // from another screen; here it leads straight on with insertState(11).
                if(MainCanvas.returnFlag == 2)
                {
                    MainCanvas.insertState(11);
                } else
                if(MainCanvas.greetingPending && MainCanvas.saveData[443] == 0)
                {
                    MainCanvas.nextState = 8;
                    MainCanvas.labels[3] = MainCanvas.getStatusMessage();
                    MainCanvas.state[1] = 0;
                    MainCanvas.greetingPending = false;
                } else
                {
                    MainCanvas.nextState = 1;
                }
                break;

            case 1:
                // k is read before updateMenu runs, so the actions below use the row that
                // was selected when the update began.
                final int row = MainCanvas.menuSel;
                // A result from confirmScreen is handled before navigation: pendingKey 2 on row 8
                // clears bit 0 of runFlags. Either way the result is consumed and the cursor
                // reset.
                if(pendingKey > 0)
                {
                    if(pendingKey == 2 && row == 8)
                    {
                        MainCanvas.runFlags &= -2;
                    }
                    pendingKey = 0;
                    MainCanvas.setSoftKeys(-5, -3);
                } else
                if(MainCanvas.updateMenu() || MainCanvas.softKey == 2)
                {
                    MainCanvas.playTrack(3);
                    if(row == 1)
                    {
                        // Row 1 needs credits. At 0 or below it clears bit 0 of runFlags and
                        // returns before any round state is touched.
                        if(MainCanvas.jukeboxStatus <= 0)
                        {
                            MainCanvas.runFlags &= -2;
                            return;
                        }
                        // Clears the chosen mode to 0 and category to -1 before queueing code 6,
                        // so the round starts with nothing chosen.
                        MainCanvas.gameType = 0;
                        MainCanvas.category = -1;
                        MainCanvas.startMessage0(1);
                        MainCanvas.pushState(6, false);
                        MainCanvas.advanceState();
                    } else
                    if(row == 5)
                    {
                        MainCanvas.insertState(11);
                    } else
                    if(row == 6)
                    {
                        MainCanvas.insertState(10);
                    } else
                    if(row == 7)
                    {
                        MainCanvas.insertState(9);
                    } else
                    if(row == 8)
                    {
                        MainCanvas.insertState(27);
                    } else
                    if(row == 0)
                    {
                        // Row 0 stops playback and clears bit 0 of runFlags.
                        ScreenManager.stopPlayback();
                        MainCanvas.runFlags &= -2;
                    }
                }
                break;

            case 2:
                MainCanvas.setupMenu(2, 5, 0, 255);
                MainCanvas.labels[4] = MainCanvas.strings[48];
                MainCanvas.labels[5] = MainCanvas.strings[49];
                MainCanvas.labels[6] = MainCanvas.strings[50];
                MainCanvas.labels[7] = MainCanvas.strings[51];
                MainCanvas.labels[8] = MainCanvas.strings[60];
                MainCanvas.startMessage(0, MainCanvas.strings[59]);
                MainCanvas.setSoftKeys(-2, -3);
                MainCanvas.nextState = 3;
                break;

            case 3:
                if(MainCanvas.updateMenu() || MainCanvas.softKey == 2)
                {
                    MainCanvas.playTrack(3);
                    if(MainCanvas.menuSel == 4)
                    {
                        // pick a random level and one of its unlocked topics
                        MainCanvas.category = (MainCanvas.rng.nextInt() & 65535) % 4;
                        // Masking nextInt with 65535 above and below keeps each value non-negative
                        // before % 4 and % 3. Each level owns three bits of save short 441, one
                        // per topic. For example, with 441 holding 43 (binary 101011), level 0 has
                        // topics 0 and 1 and level 1 has topics 0 and 2. The loop redraws topic
                        // until it lands on a set bit.
                        final int unlocked = MainCanvas.getSaveShort(441) >> MainCanvas.category * 3 & 7;
                        do
                        {
                            MainCanvas.topic = (MainCanvas.rng.nextInt() & 65535) % 3;
                        } while((unlocked & 1 << MainCanvas.topic) == 0);
                        MainCanvas.labels[1] = MainCanvas.strings[60];
                        // state[2] remembers the random path, so backing out of state 7 returns
                        // to the level list (state 2) instead of the topic list (state 4).
                        MainCanvas.state[2] = 1;
                        MainCanvas.nextState = 6;
                    } else
                    {
                        MainCanvas.category = MainCanvas.menuSel;
                        MainCanvas.state[2] = 0;
                        MainCanvas.nextState = 4;
                    }
                    // Copies the level name into the header now, while labels[4..7] still hold
                    // level names. State 4 overwrites them with topic names on the next update.
                    MainCanvas.labels[0] = MainCanvas.labels[4 + MainCanvas.category];
                } else
                if(MainCanvas.softKey == 1)
                {
                    MainCanvas.nextState = 0;
                }
                break;

            case 4:
                // This level's unlocked-topic bits. setupMenu receives them as its last argument,
                // where the other states pass 255 or 2047.
                final int unlocked = (MainCanvas.getSaveShort(441) >> MainCanvas.category * 3) & 7;
                MainCanvas.setupMenu(0, 3, 0, unlocked);
                MainCanvas.labels[4] = MainCanvas.labels[2];
                MainCanvas.labels[5] = MainCanvas.labels[2];
                MainCanvas.labels[6] = MainCanvas.labels[2];
                if((unlocked & 1) != 0)
                {
                    // Topic names are strings[category*3 + n], and locked rows keep labels[2].
                    // For example, category 2 with bits 5 gives strings[6], the placeholder,
                    // then strings[8].
                    MainCanvas.labels[4] = MainCanvas.strings[MainCanvas.category * 3 + 0];
                }
                if((unlocked & 2) != 0)
                {
                    MainCanvas.labels[5] = MainCanvas.strings[MainCanvas.category * 3 + 0 + 1];
                }
                if((unlocked & 4) != 0)
                {
                    MainCanvas.labels[6] = MainCanvas.strings[MainCanvas.category * 3 + 0 + 2];
                }
                // Shows message 58 when all three topic bits are set (7), otherwise message 142.
                MainCanvas.startMessage(0, MainCanvas.strings[(unlocked & 7) == 7 ? 58 : 142]);

                MainCanvas.setSoftKeys(-2, -3);
                MainCanvas.nextState = 5;
                break;

            case 5:
                if(MainCanvas.updateMenu() || MainCanvas.softKey == 2)
                {
                    MainCanvas.playTrack(3);
                    MainCanvas.topic = MainCanvas.menuSel;
                    // selection indexes labels[4..6], which state 4 filled with this level's
                    // topics.
                    MainCanvas.labels[1] = MainCanvas.labels[4 + MainCanvas.topic];
                    MainCanvas.nextState = 6;
                } else
                if(MainCanvas.softKey == 1)
                {
                    MainCanvas.nextState = 2;
                }
                break;

            case 6:
                MainCanvas.setupMenu(0, 3, 0, 255);
                MainCanvas.labels[4] = MainCanvas.strings[61];
                MainCanvas.labels[5] = MainCanvas.strings[62];
                MainCanvas.labels[6] = MainCanvas.strings[63];
                MainCanvas.resetPanel();
                MainCanvas.setSoftKeys(-2, -3);
                MainCanvas.nextState = 7;
                break;

            case 7:
                if(MainCanvas.updateMenu() || MainCanvas.softKey == 2)
                {
                    MainCanvas.startMessage0(1);
                    MainCanvas.difficulty = MainCanvas.menuSel;
                    // Queues the round code 14 + category*3 + topic, then 12, then 5; level
                    // 2, topic 1 gives 21. Codes 14..25 are exactly the ones loaderScreen equips
                    // with its 14-entry sound table.
                    MainCanvas.pushState(14 + MainCanvas.category * 3 + MainCanvas.topic, true);
                    MainCanvas.pushState(12, true);
                    MainCanvas.pushState(5, true);
                    MainCanvas.advanceState();
                } else
                if(MainCanvas.softKey == 1)
                {
                    // Backing out of the mode list returns to the level list after a random pick,
                    // else to the topic list of the chosen level.
                    MainCanvas.nextState = MainCanvas.state[2] == 1 ? 2 : 4;
                }
                break;

            case 8:
                // state[1], reset to 0 in state 0, makes the message start only once.
                if(MainCanvas.state[1] == 0)
                {
                    MainCanvas.startMessage(0, MainCanvas.labels[3]);
                    MainCanvas.state[1]++;
                }
                if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
                {
                    MainCanvas.resetPanel();
                    MainCanvas.nextState = 1;
                }
                break;

            case 9:
                // Hands over to code 30. The chosen nextState matches the first missing field: 0
                // for an empty save string 7, 2 when byte 13 is 2, 4 when short 14 is 1900.
                // pendingCommand -2 tells nameEntryScreen to keep that nextState.
                MainCanvas.pushState(30, false);
                MainCanvas.pushState(5, false);
                MainCanvas.advanceState();
                if(MainCanvas.readSaveString(7).length() == 0)
                {
                    MainCanvas.nextState = 0;
                } else
                if(MainCanvas.getSaveByte(13) == 2)
                {
                    MainCanvas.nextState = 2;
                } else
                if(MainCanvas.getSaveShort(14) == 1900)
                {
                    MainCanvas.nextState = 4;
                }
                pendingCommand = -2;
                break;

            default:
                break;
            }
        }
        // Paint is skipped while returnFlag is positive, and in state 9, which only hands over to
        // another screen.
        if(event == 2 && MainCanvas.returnFlag <= 0)
        {
            if(MainCanvas.subState == 9)
            {
                return;
            }
            int y = 0;
            // j3 is the row count and k3 the selected row. Every layout below marks row k3 with a
            // blended fill and a black frame in place of that row's sprite.
            final int rowCount = MainCanvas.menuCount;
            final int selectedRow = MainCanvas.menuSel;
            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 0, 0, 0, 0, 0);
            // The clip keeps the page sprite below y 34, leaving the top bar drawn by sprite 0
            // untouched.
            MainCanvas.frameGraphics.setClip(0, 34, 176, 186);
            MainCanvas.bgSprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 110, 0, 0, 0);
            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
            y = 0;
            MainCanvas.uiSprites[1].paletteIndex = 3;
            MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0], 2, 25, 20);
            switch(MainCanvas.subState)
            {
            default:
                // Centres rowCount rows of 14 px on y 110. With five rows the first starts at 75,
                // and the highlight for row selectedRow sits at 75 + 14*selectedRow - 1.
                y = 110 - 7 * rowCount;
                MainCanvas.frameGraphics.setColor(65280);
                MainCanvas.frameGraphics.fillRect(0, y + (7 * selectedRow << 1) - 1, 176, 10);
                for(int i = 0; i < rowCount; i++)
                {
                    MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4 + i], 88, y, 17);
                    y += 14;
                }

                break;

            case 0:
            case 1:
            case 8:
                // Main menu layout: fixed boxes for row 0 at y 39, row 1 at y 62 and row 2 at y
                // 119, then a window of three rows from state[0] starting at y 171, 13 px apart.
                // y steps through 39, 62, 119 and 171.
                MainCanvas.uiSprites[3].paletteIndex = 2;
                MainCanvas.uiSprites[5].paletteIndex = 0;
                y = 0;
                y = 49;
                y -= 10;
                if(selectedRow == 0)
                {
                    MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                    MainCanvas.frameGraphics.fillRect(13, 39, 150, 9);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(11, 37, 153, 12);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 88, 51, 0, 1, 8);
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4], 88, 39, 17);
                } else
                {
                    MainCanvas.bgSprites[1].paletteIndex = 0;
                    MainCanvas.frameGraphics.setClip(13, 39, 150, 9);
                    MainCanvas.bgSprites[1].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 39, 0, 0, 0);
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4], 88, 39, 17);
                    MainCanvas.frameGraphics.setClip(0, 0, 500, 500);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(13, 39, 150, 9);
                }
                MainCanvas.uiSprites[3].paletteIndex = 3;
                y += 23;
                if(selectedRow == 1)
                {
                    MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                    MainCanvas.frameGraphics.fillRect(13, 62, 150, 32);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(11, 60, 153, 35);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 88, 97, 0, 1, 8);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 88, 59, 0, -1, 8);
                } else
                {
                    MainCanvas.sprites[1].paletteIndex = 0;
                    MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 62, 0, 0, 0);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(13, 62, 150, 32);
                }
                // A row-1 label containing '|' is drawn 4 px higher than a label without one.
                if(MainCanvas.labels[5].indexOf('|') < 0)
                {
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[5], 75, 73, 0);
                } else
                {
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[5], 75, 69, 0);
                }
                y += 57;
                if(selectedRow == 2)
                {
                    MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                    MainCanvas.frameGraphics.fillRect(13, 119, 150, 32);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(11, 117, 153, 35);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 88, 116, 0, -1, 8);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 88, 154, 0, 1, 8);
                } else
                {
                    MainCanvas.sprites[1].paletteIndex = 0;
                    MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 119, 0, 0, 0);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(13, 119, 150, 32);
                }
                // Row 2's text position depends on textLayout: 4 uses x 91 and every other value
                // x 107, and only 5 moves it up to y 126.
                if(MainCanvas.textLayout == 5)
                {
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[6], 107, 126, 24);
                } else
                {
                    if(MainCanvas.textLayout == 4)
                    {
                        MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[6], 91, 130, 24);
                    } else
                    {
                        MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[6], 107, 130, 24);
                    }
                }
                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 4, 133, 135, 0, 0, 0);
                MainCanvas.drawLock(MainCanvas.frameGraphics, 16, 128, 8);
                MainCanvas.drawCountBox(44, 88, MainCanvas.latestOverall);
                // Keeps the selection inside the window. Moving below the window sets its top to
                // selectedRow-2, moving above sets it to selectedRow; with top 3 and selection 6
                // the top becomes 4, showing rows 4..6. Selections 0..2 leave the window where it
                // is.
                if(selectedRow >= 3)
                {
                    if(selectedRow >= MainCanvas.state[0] + 3)
                    {
                        MainCanvas.state[0] = selectedRow - 3 + 1;
                    } else
                    if(selectedRow < MainCanvas.state[0])
                    {
                        MainCanvas.state[0] = selectedRow;
                    }
                }
                y += 52;
                int windowEnd = MainCanvas.state[0] + 3;
                for(int row = MainCanvas.state[0]; row < windowEnd; row++)
                {
                    if(selectedRow >= 3 && row == selectedRow)
                    {
                        MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                        MainCanvas.frameGraphics.fillRect(13, y, 150, 9);
                        MainCanvas.frameGraphics.setColor(0);
                        MainCanvas.frameGraphics.drawRect(11, y - 2, 153, 12);
                    } else
                    {
                        MainCanvas.frameGraphics.setClip(13, y, 150, 9);
                        MainCanvas.bgSprites[1].paletteIndex = 0;
                        MainCanvas.bgSprites[1].drawPartSequence(MainCanvas.frameGraphics, 0, 88, y, 0, 0, 0);
                        MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
                        MainCanvas.frameGraphics.setColor(0);
                        MainCanvas.frameGraphics.drawRect(13, y, 150, 9);
                    }
                    MainCanvas.uiSprites[3].paletteIndex = 3;
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4 + row], 88, y + 0 + 0 + 0, 17);
                    // Rows 3 and 4 carry a lock icon at their left.
                    if(row == 3 || row == 4)
                    {
                        MainCanvas.drawLock(MainCanvas.frameGraphics, 16, y + 5, 10);
                    }
                    y += 13;
                }

                // After the loop y is 171 + 3*13 = 210, so the arrows sit at y 168 above the
                // window and 209 below it. The down arrow is left out on the last row, and neither
                // arrow appears while the selection is among the fixed rows.
                if(selectedRow == MainCanvas.state[0])
                {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 88, (y - 39) - 3, 0, -1, 8);
                    if(selectedRow < rowCount - 1)
                    {
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 88, (y - 4) + 3, 0, 1, 8);
                    }
                } else
                if(selectedRow > MainCanvas.state[0])
                {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 88, (y - 39) - 3, 0, -1, 8);
                    if(selectedRow < rowCount - 1)
                    {
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 88, ((y - 4) + 3) - 1, 0, 1, 8);
                    }
                }
                break;

            case 2:
            case 3:
                // Level grid: rowCount-1 tiles in two columns at x 48 and 128, 44 px per row from y
                // 44, followed by one wide button for the last row. With five rows the tiles sit at
                // y 44 and 88 and the button at 132.
                MainCanvas.uiSprites[3].paletteIndex = 3;
                MainCanvas.uiSprites[5].paletteIndex = 0;
                y = 0;
                int tileY = 0;
                tileY = 44;
                for(int tile = 0; tile < rowCount - 1; tile++)
                {
                    boolean rightColumn = false;
                    int tileX;
                    if((tile & 1) != 0)
                    {
                        rightColumn = true;
                    }
                    if(rightColumn)
                    {
                        tileX = 128;
                    } else
                    {
                        tileX = 48;
                    }
                    if(tile == selectedRow)
                    {
                        MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                        MainCanvas.frameGraphics.fillRect(tileX - 30, tileY, 60, 32);
                        MainCanvas.frameGraphics.setColor(0);
                        MainCanvas.frameGraphics.drawRect(tileX - 30 - 2, tileY - 2, 63, 35);
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, tileX, tileY + 32 + 3, 0, 1, 8);
                        // The up arrow appears only from the second tile row on, and the side
                        // arrow points toward the other column.
                        if(tile >= 2)
                        {
                            MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, tileX, tileY - 3, 0, -1, 8);
                        }
                        if(rightColumn)
                        {
                            MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, (tileX - 30) - 3, tileY + 16, -1, 0, 8);
                        } else
                        {
                            MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, tileX + 30 + 3, tileY + 16, 1, 0, 8);
                        }
                    } else
                    {
                        // An unselected tile uses palette tile+1, the same per-level palette index
                        // that loaderScreen gives the page sprites.
                        MainCanvas.sprites[1].paletteIndex = tile + 1;
                        MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 2, tileX, tileY, 0, 0, 0);
                        MainCanvas.frameGraphics.setColor(0);
                        MainCanvas.frameGraphics.drawRect(tileX - 30, tileY, 59, 31);
                    }
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4 + tile], tileX, tileY + 11 + 0, 17);
                    if(rightColumn)
                    {
                        tileY += 44;
                    }
                }

                if(selectedRow == rowCount - 1)
                {
                    MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                    MainCanvas.frameGraphics.fillRect(43, tileY, 90, 16);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(41, tileY - 2, 93, 19);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 88, tileY - 3, 0, -1, 8);
                } else
                {
                    MainCanvas.frameGraphics.setClip(0, tileY, 176, 16);
                    MainCanvas.sprites[1].paletteIndex = 0;
                    MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 1, 88, tileY, 0, 0, 0);
                    MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(43, tileY, 89, 15);
                }
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4 + rowCount - 1], 88, tileY + 3, 17);
                break;

            case 4:
            case 5:
                // Topic list: the level tile sits at the left and the topic rows at the right, 27
                // px apart from y 59.
                final int unlocked = (MainCanvas.getSaveShort(441) >> MainCanvas.category * 3) & 7;
                MainCanvas.uiSprites[3].paletteIndex = 3;
                MainCanvas.uiSprites[5].paletteIndex = 0;
                y = 0;
                y = 74;
                MainCanvas.sprites[1].paletteIndex = 1 + MainCanvas.category;
                MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 2, 34, y, 0, 0, 0);
                MainCanvas.frameGraphics.setColor(0);
                MainCanvas.frameGraphics.drawRect(4, y, 60, 32);
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0], 34, y + 11, 17);
                y = y - 15 + 0;
                MainCanvas.bgSprites[1].paletteIndex = 1 + MainCanvas.category;
                for(int row = 0; row < rowCount; row++)
                {
                    if(row == selectedRow)
                    {
                        MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                        MainCanvas.frameGraphics.fillRect(72, y, 104, 9);
                        MainCanvas.frameGraphics.setColor(0);
                        MainCanvas.frameGraphics.drawRect(70, y - 2, 107, 12);
                    } else
                    {
                        MainCanvas.frameGraphics.setClip(72, y, 104, 9);
                        MainCanvas.bgSprites[1].drawPartSequence(MainCanvas.frameGraphics, 0, 124, y, 0, 0, 0);
                        MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
                        MainCanvas.frameGraphics.setColor(0);
                        MainCanvas.frameGraphics.drawRect(72, y, 104, 9);
                    }
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4 + row], 74, y + 0 + 0, 20);
                    y += 27;
                }

                if(selectedRow > 0)
                {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 124, 52, 0, -1, 8);
                }
                // The down arrow appears only when the row right after the selection is unlocked.
                // With bits 5 and selection 0 the test is 1 << 1, so the arrow stays hidden.
                if(selectedRow < rowCount - 1 && (unlocked & 1 << selectedRow + 1) != 0)
                {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 124, 129, 0, 1, 8);
                }
                break;

            case 6:
            case 7:
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[1], 88, 44, 17);
                MainCanvas.uiSprites[3].paletteIndex = 3;
                MainCanvas.uiSprites[1].paletteIndex = 3;
                MainCanvas.uiSprites[5].paletteIndex = 0;
                y = 0;
                // Centres rowCount rows of 32 px with 5 px gaps in the 167 px below y 53. Three
                // rows need 106 px, so the first starts at 53 + 30 = 83 and the others at 120 and
                // 157.
                y += (167 - rowCount * 32 - (rowCount - 1) * 5 >> 1);
                y += 53;
                if(selectedRow > 0)
                {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 88, y - 5, 0, -1, 8);
                }
                if(selectedRow < rowCount - 1)
                {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 88, y + rowCount * 32 + (rowCount - 1) * 5 + 5, 0, 1, 8);
                }
                for(int difficulty = 0; difficulty < rowCount; difficulty++)
                {
                    if(difficulty == selectedRow)
                    {
                        MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                        MainCanvas.frameGraphics.fillRect(12, y, 60, 32);
                    } else
                    {
                        MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 2, 42, y, 0, 0, 0);
                    }
                    MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 3, 88, y, 0, 0, 0);
                    MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 2, 134, y, 0, 0, 0);
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4 + difficulty], 17, y + 11, 20);
                    // The best score per level, topic and mode is a 4-byte int at 247 + index*4,
                    // and its rank a byte at 452 + index, where index = category*9 + topic*3
                    // + mode. Level 1, topic 2, mode 0 is index 15: the int at 307 and the byte at
                    // 467. resultsScreen writes the same slots.
                    final int bestScore = MainCanvas.getSaveInt(247 + (MainCanvas.category * 3 * 3 + MainCanvas.topic * 3 + difficulty) * 4);
                    final byte bestRank = MainCanvas.getSaveByte(452 + (MainCanvas.category * 3 * 3 + MainCanvas.topic * 3 + difficulty));
                    MainCanvas.uiSprites[3].drawNumber(MainCanvas.frameGraphics, bestScore, 159, y + 11, 24);
                    // Medal frame 5 + rankFromScore shows once either the score or the stored rank
                    // is above 0.
                    if(bestScore > 0 || bestRank > 0)
                    {
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 5 + MainCanvas.rankFromScore(bestScore), 88, y + 16, 0, 0, 0);
                    }
                    MainCanvas.frameGraphics.setColor(0);
                    if(difficulty == selectedRow)
                    {
                        MainCanvas.frameGraphics.drawRect(10, y - 2, 155, 35);
                    } else
                    {
                        MainCanvas.frameGraphics.drawRect(12, y, 152, 32);
                    }
                    y += 37;
                }

                break;
            }
            // Restores page sprite 1 to palette 1, because several cases above recolour it.
            MainCanvas.bgSprites[1].paletteIndex = 1;
            MainCanvas.drawSlide();
            MainCanvas.drawSoftKeys();
        }
    }

    /**
     * An eight-row menu shown over a running round. Event 0 stops the music and sets menuActive,
     * which howToPlayScreen and recordsScreen read; event 3 clears it. Update acts on the
     * selected row, or on a confirmScreen result waiting in pendingKey. Paint draws the round's
     * title, timer and counters with the rows inside a box.
     */
    public static void pauseMenuScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.stopTrack();
            MainCanvas.setupMenu(0, 8, 0, 255);
            menuLabels = new String[8];
            menuLabels[0] = MainCanvas.strings[18];
            menuLabels[1] = MainCanvas.strings[12];
            menuLabels[2] = MainCanvas.strings[20];
            menuLabels[3] = MainCanvas.strings[19];
            menuLabels[4] = MainCanvas.strings[27];
            menuLabels[5] = MainCanvas.strings[26];
            menuLabels[6] = MainCanvas.strings[21];
            menuLabels[7] = MainCanvas.strings[176];
            menuActive = true;
        }
        if(event == 1)
        {
            MainCanvas.setSoftKeys(-2, -3);
            MainCanvas.isSoftKeyPressed();
            boolean leave = false;
            // softKey 1 on its own also ends in the setSoftKeys/dropCurrentState pair at the end of
            // the update.
            if(MainCanvas.softKey == 1)
            {
                leave = true;
            }
            final int row = MainCanvas.menuSel;
            // A confirmScreen result is handled before navigation. With pendingKey 2, row 2 calls
            // advanceState, row 7 clears bit 0 of runFlags, and row 3 empties the input queue and
            // goes to code 5. The cursor is then set to -5, -5.
            if(pendingKey > 0)
            {
                if(pendingKey == 2)
                {
                    if(row == 2)
                    {
                        MainCanvas.advanceState();
                    } else
                    if(row == 7)
                    {
                        MainCanvas.runFlags &= -2;
                    } else
                    if(row == 3)
                    {
                        MainCanvas.clearQueuedStates();
                        MainCanvas.pushState(5, true);
                        MainCanvas.advanceState();
                    }
                    MainCanvas.setSoftKeys(-5, -5);
                }
                pendingKey = 0;
            } else
            if(MainCanvas.updateMenu() || MainCanvas.softKey == 2)
            {
                if(row == 0)
                {
                    // Row 0 plays cue 13 only when more than 15 remain of modeTime -
                    // modeElapsed/1000, and in that case leaves menuActive false.
                    if(MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15)
                    {
                        menuActive = false;
                        MainCanvas.playTrack(13);
                    }
                    leave = true;
                } else
                if(row == 3)
                {
                    // Here and in the branches below, menuActive is false only while playTrack(13)
                    // runs and is set true again straight afterwards.
                    menuActive = false;
                    MainCanvas.playTrack(13);
                    menuActive = true;
                    MainCanvas.insertState(27);
                } else
                if(row == 1)
                {
                    ScreenManager.stopPlayback();
                    MainCanvas.runFlags &= -2;
                    return;
                }
                else
                if(row == 4)
                {
                    // Row 4 toggles sound: turning it on restarts cue 13, turning it off only
                    // stops the track. Row 5 displays vibrationEnabled, but nothing in this method
                    // changes it.
                    MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                    if(!MainCanvas.soundEnabled)
                    {
                        MainCanvas.stopTrack();
                    } else
                    {
                        menuActive = false;
                        MainCanvas.stopTrack();
                        MainCanvas.playTrack(13);
                        menuActive = true;
                    }
                } else
                if(row == 6)
                {
                    menuActive = false;
                    MainCanvas.playTrack(13);
                    menuActive = true;
                    MainCanvas.insertState(9);
                } else
                if(row == 7)
                {
                    menuActive = false;
                    MainCanvas.playTrack(13);
                    menuActive = true;
                    MainCanvas.insertState(27);
                }
            }
            if(leave)
            {
                MainCanvas.setSoftKeys(-1, -5);
                MainCanvas.dropCurrentState();
            }
        }
        if(event == 2)
        {
            // Nothing is painted while code 5 is on top of the input queue.
            if(MainCanvas.nextQueuedState() == 5)
            {
                return;
            }
            // The title is the topic name. The 32-slot ring stateStack is read one slot past
            // stateHead; that slot must hold a round code 14..25, so subtracting 14 indexes
            // strings[0..11].
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[0 + MainCanvas.stateStack[(MainCanvas.stateHead + 1) % 32] - 14]);
            MainCanvas.drawTimer();
            MainCanvas.drawCounters();
            MainCanvas.drawBox(5, 34, 166, 152);
            if(!MainCanvas.isPaused)
            {
                MainCanvas.drawSoftKeys();
            }
            final int selectedRow = MainCanvas.menuSel;
            if(selectedRow > 0)
            {
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 88, 47, 0, -1, 8);
            }
            if(selectedRow < 7)
            {
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 88, 173, 0, 1, 8);
            }
            int lockIndex = 0;
            // Rows are 15 px apart from y 50, so row 3's fill sits at y 97. Rows 4 and 5 append
            // strings[28] or strings[29] depending on their flag.
            for(int row = 0; row < 8; row++)
            {
                MainCanvas.uiSprites[3].paletteIndex = 3;
                if(row == selectedRow)
                {
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(8, 50 + 15 * row, 159, 14);
                    MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                } else
                {
                    MainCanvas.frameGraphics.setColor(12632256);
                }
                MainCanvas.frameGraphics.fillRect(10, 15 * row + 52, 156, 11);
                if(row == 4)
                {
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, (new StringBuffer()).append(menuLabels[0 + row]).append(MainCanvas.strings[MainCanvas.soundEnabled ? 28 : 29]).toString(), 88, 15 * row + 53 - 0, 17);
                } else
                if(row == 5)
                {
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, (new StringBuffer()).append(menuLabels[0 + row]).append(MainCanvas.strings[MainCanvas.vibrationEnabled ? 28 : 29]).toString(), 88, 15 * row + 53 - 0, 17);
                } else
                {
                    if(row == 1)
                    {
                        MainCanvas.uiSprites[3].paletteIndex = 2;
                    }
                    MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, menuLabels[0 + row], 88, 15 * row + 53 - 0, 17);
                }
                // lockIndex walks lockedRows in step with the row loop, drawing locks beside rows 2
                // and 5.
                if(lockIndex < lockedRows.length && row == lockedRows[lockIndex])
                {
                    MainCanvas.drawLock(MainCanvas.frameGraphics, 13, 15 * row + 53 - 0 - 3, 0);
                    lockIndex++;
                }
            }

        }
        if(event == 3)
        {
            menuLabels = null;
            menuActive = false;
        }
    }

    /**
     * Sets category and topic to 0, queues the first round code 14 followed by code 6, and
     * calls advanceState on each update.
     */
    public static void testRunScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.category = 0;
            MainCanvas.topic = 0;
            MainCanvas.pushState(14, true);
            if(MainCanvas.category == 3)
            {
                MainCanvas.pushState(13, true);
            } else
            {
                MainCanvas.pushState(6, true);
            }
        }
        if(event == 1)
        {
            MainCanvas.advanceState();
        }
    }

    /**
     * Chart of the five-value records kept in saveData. Sub-states 0..3 plot one of the first four
     * values across all records, 4 plots the fifth, and 5 plots the first four together with a
     * legend. Keys cycle the sub-state modulo 6. state[4] keeps the current title's width for
     * its arrows, and state[7] switches painting on.
     */
    public static void progressChartScreen(final int event)
    {
        if(event == 0)
        {
            // The accent colour and cursor depend on whether code 5 is on top of the input queue.
            // Event 3 restores the default accent.
            if(MainCanvas.nextQueuedState() == 5)
            {
                MainCanvas.topColor = 5328205;
                MainCanvas.setSoftKeys(-2, -5);
            } else
            {
                MainCanvas.topColor = 1079149;
                MainCanvas.setSoftKeys(-5, -3);
            }
            MainCanvas.barColor = 6858447;
            MainCanvas.state = new int[8];
            MainCanvas.labels = new String[13];
            MainCanvas.subState = 5;
            MainCanvas.nextState = 5;
            MainCanvas.labels[0] = MainCanvas.strings[48];
            MainCanvas.labels[1] = MainCanvas.strings[49];
            MainCanvas.labels[2] = MainCanvas.strings[50];
            MainCanvas.labels[3] = MainCanvas.strings[51];
            MainCanvas.labels[4] = MainCanvas.strings[235];
            MainCanvas.labels[5] = MainCanvas.strings[236];
            MainCanvas.uiSprites[3].paletteIndex = 3;
            // Measures the title of sub-state 5 so the side arrows fit around it; each measureText
            // call leaves its result in Sprite.textWidth.
            MainCanvas.uiSprites[3].measureText(MainCanvas.labels[0 + MainCanvas.subState]);
            MainCanvas.state[4] = Sprite.textWidth;
            MainCanvas.state[7] = 1;
            MainCanvas.startMessage(0, MainCanvas.strings[141]);
        }
        if(event == 1)
        {
            MainCanvas.subState = MainCanvas.nextState;
            MainCanvas.updateSlide();
            MainCanvas.isSoftKeyPressed();
            if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
            {
                // When isSlideIdle reports false, the panel is reset and the rest of the update is
                // skipped.
                if(!MainCanvas.isSlideIdle())
                {
                    MainCanvas.resetPanel();
                    return;
                }
                int cue = 2;
                if((MainCanvas.keysPressed & 32784) != 0)
                {
                    cue = 1;
                    // Wraps backward: from 0, (0-1+6)%6 gives 5.
                    MainCanvas.nextState = (MainCanvas.subState - 1 + 6) % 6;
                } else
                if((MainCanvas.keysPressed & 65600) != 0)
                {
                    cue = 1;
                    MainCanvas.nextState = (MainCanvas.subState + 1) % 6;
                } else
                if(MainCanvas.isSoftKeyPressed())
                {
                    cue = -1;
                    // With code 5 on top, softKey 1 stops painting (state[7] becomes 0) and
                    // sets nextState 0. Without it, softKey 2 queues code 5.
                    if(MainCanvas.nextQueuedState() == 5 && MainCanvas.softKey == 1)
                    {
                        MainCanvas.state[7] = 0;
                        MainCanvas.nextState = 0;
                        MainCanvas.dropCurrentState();
                    } else
                    if(MainCanvas.nextQueuedState() != 5 && MainCanvas.softKey == 2)
                    {
                        MainCanvas.pushState(5, true);
                        MainCanvas.advanceState();
                    }
                }
                if(cue != -1)
                {
                    // cue is 1 for a move and 2 for any other key. The cue index is one lower
                    // unless code 5 is on top.
                    MainCanvas.playTrack(MainCanvas.nextQueuedState() == 5 ? cue : cue - 1);
                }
                MainCanvas.uiSprites[3].paletteIndex = 3;
                MainCanvas.uiSprites[3].measureText(MainCanvas.labels[0 + MainCanvas.nextState]);
                MainCanvas.state[4] = Sprite.textWidth;
            }
        }
        if(event == 2 && MainCanvas.state[7] == 1)
        {
            int titleY = 25;
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[15]);
            MainCanvas.uiSprites[3].paletteIndex = 3;
            MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0 + MainCanvas.nextState], 88, titleY, 17);
            MainCanvas.uiSprites[5].paletteIndex = 0;
            MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, (88 - MainCanvas.state[4] / 2) - 2, titleY + 4, -1, 0, 8);
            MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, 88 + MainCanvas.state[4] / 2 + 2, titleY + 4, 1, 0, 8);
            MainCanvas.drawChart(22, 161, 133, 97, true, true, 7, 5, 10, 10, true, 1, 2, MainCanvas.textLayout != 2 ? "T" : "Z", MainCanvas.textLayout != 2 ? "PCT" : "P");
            // state[5]..state[6] is the range of series plotted: the sub-state alone, or 0..3
            // in the combined view.
            MainCanvas.state[5] = MainCanvas.state[6] = MainCanvas.subState;
            if(MainCanvas.subState == 5)
            {
                MainCanvas.state[5] = 0;
                MainCanvas.state[6] = 3;
            }
            for(int series = MainCanvas.state[5]; series <= MainCanvas.state[6]; series++)
            {
                MainCanvas.frameGraphics.setColor(seriesColors[series << 1]);
                // Maps a value v to y = 158 - v*90*220/204/100 in integer steps; the -2 and +2
                // cancel. For example, 50 gives 158-48 = 110 and 100 gives 158-97 = 61. The first
                // record is read at saveData[396+series], which is 391 + 5*1 + series.
                MainCanvas.state[1] = 158 - (-2 + MainCanvas.saveData[396 + series] + 2) * 90 * 220 / 204 / 100;
                if(MainCanvas.saveData[436] >= 1)
                {
                    MainCanvas.frameGraphics.fillArc(20, MainCanvas.state[1], 6, 6, 0, 360);
                }
                MainCanvas.state[2] = 20;
                MainCanvas.state[3] = MainCanvas.state[1];
                // Records 2..count are joined left to right, 19 px apart from x 20. state[2] and
                // state[3] hold the previous point, and the +3 links the centres of the 6 px
                // dots.
                for(int record = 2; record <= MainCanvas.saveData[436]; record++)
                {
                    MainCanvas.state[1] = 158 - (-2 + MainCanvas.saveData[391 + 5 * record + series] + 2) * 90 * 220 / 204 / 100;
                    MainCanvas.state[0] = 20 + (record - 1) * 19;
                    MainCanvas.frameGraphics.drawLine(MainCanvas.state[0], MainCanvas.state[1] + 3, MainCanvas.state[2], MainCanvas.state[3] + 3);
                    MainCanvas.frameGraphics.fillArc(MainCanvas.state[0], MainCanvas.state[1], 6, 6, 0, 360);
                    MainCanvas.state[2] = MainCanvas.state[0];
                    MainCanvas.state[3] = MainCanvas.state[1];
                }

                if(MainCanvas.subState == 5)
                {
                    // Legend entry for a series: a small marker and its label at the series' pair
                    // in legendPositions.
                    MainCanvas.frameGraphics.fillRect(legendPositions[series - MainCanvas.state[5] << 1] - 1, legendPositions[(series - MainCanvas.state[5] << 1) + 1] - 1, 3, 3);
                    MainCanvas.frameGraphics.fillRect(legendPositions[series - MainCanvas.state[5] << 1] - 3, legendPositions[(series - MainCanvas.state[5] << 1) + 1], 7, 1);
                    MainCanvas.uiSprites[1].paletteIndex = 1;
                    MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0 + series - MainCanvas.state[5]], legendPositions[series - MainCanvas.state[5] << 1] + 7, legendPositions[(series - MainCanvas.state[5] << 1) + 1] + 1, 6);
                }
                // Single-series views label the newest point with its value plus one, in a boxed
                // tag above the point.
                if(MainCanvas.saveData[436] >= 1 && MainCanvas.subState < 5)
                {
                    final int tagX = MainCanvas.state[2] - 10;
                    final int tagY = (MainCanvas.state[3] - 3 - 7 - 5) + 1;
                    MainCanvas.frameGraphics.setClip(tagX, tagY - 1, 21, 11);
                    MainCanvas.frameGraphics.setColor(16764827);
                    MainCanvas.frameGraphics.fillRect(tagX, tagY, 21, 9);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(tagX, tagY - 1, 20, 10);
                    MainCanvas.uiSprites[1].drawNumber(MainCanvas.frameGraphics, MainCanvas.saveData[391 + 5 * MainCanvas.saveData[436] + series] + 1, tagX + 10 + 1, tagY + 1, 17);
                    MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
                }
            }

            MainCanvas.drawSlide();
            MainCanvas.drawSoftKeys();
        }
        if(event == 3)
        {
            MainCanvas.topColor = 16089387;
            MainCanvas.barColor = 6858447;
        }
    }

    /**
     * Shows strings[146], with its "x.x.x" replaced by versionSuffix, as slowly scrolling wrapped
     * text. Event 0 writes into MainCanvas.labels without allocating it, so an earlier screen must
     * have left that array in place.
     */
    public static void aboutScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.setSoftKeys(-2, -5);
            MainCanvas.labels[0] = MainCanvas.strings[146];
            final int placeholder = MainCanvas.labels[0].indexOf("x.x.x");
            aboutOffset = 0;
            // For example, "Ver x.x.x end" becomes "Ver " + versionSuffix + " end"; placeholder+5
            // skips the five placeholder characters.
            MainCanvas.labels[0] = (new StringBuffer()).append(MainCanvas.labels[0].substring(0, placeholder)).append(versionSuffix).append(MainCanvas.labels[0].substring(placeholder + 5, MainCanvas.labels[0].length())).toString();
        }
        if(event == 1)
        {
            MainCanvas.isSoftKeyPressed();
            if(MainCanvas.softKey == 1)
            {
                MainCanvas.nextState = 0;
                MainCanvas.dropCurrentState();
            }
        }
        if(event == 2)
        {
            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 0, 0, 0, 0, 0);
            MainCanvas.frameGraphics.setClip(0, 34, 176, 186);
            MainCanvas.bgSprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 110, 0, 0, 0);
            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
            MainCanvas.uiSprites[1].paletteIndex = 3;
            MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.dateText, 174, 25, 24);
            MainCanvas.uiSprites[1].paletteIndex = 1;
            // drawWrappedText returns a positive value while text remains. The offset grows by 2
            // each frame, or 6 with mask 262176 pressed or held, and restarts at 0 once the end
            // has been shown.
            if(MainCanvas.uiSprites[1].drawWrappedText(MainCanvas.frameGraphics, MainCanvas.labels[0], 88, 121, 176, 161, aboutOffset, true) > 0)
            {
                aboutOffset += 2;
                if(((MainCanvas.keysPressed | MainCanvas.heldAction) & 262176) != 0)
                {
                    aboutOffset += 4;
                }
            } else
            {
                aboutOffset = 0;
            }
            MainCanvas.drawSoftKeys();
        }
    }

    /**
     * Options menu with a view of the saved fields. State 0 fills five rows and moves to 1, or to
     * 2 when returning from nameEntryScreen with returnFlag 2. State 1 toggles sound on row 0 and
     * changes the help message per row. States 2-3 list three saved fields with their values, and
     * state 4 hands over to code 30 with pendingCommand set.
     */
    public static void optionsScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.state = new int[3];
            MainCanvas.labels = new String[13];
            MainCanvas.nextState = 0;
        }
        if(event == 1)
        {
            MainCanvas.subState = MainCanvas.nextState;
            MainCanvas.updateSlide();
            MainCanvas.isSoftKeyPressed();
            switch(MainCanvas.subState)
            {
            case 0:
                MainCanvas.setupMenu(0, 5, 0, 255);
                MainCanvas.labels[4] = (new StringBuffer()).append(MainCanvas.strings[27]).append(MainCanvas.strings[MainCanvas.soundEnabled ? 28 : 29]).toString();
                final String vibration = MainCanvas.strings[26];
                // These two labels drop the last two characters of their strings.
                MainCanvas.labels[5] = vibration.substring(0, vibration.length() - 2);
                final String tips = MainCanvas.strings[30];
                MainCanvas.labels[6] = tips.substring(0, tips.length() - 2);
                MainCanvas.labels[7] = MainCanvas.strings[31];
                MainCanvas.labels[8] = MainCanvas.strings[41];
                MainCanvas.labels[0] = MainCanvas.strings[16];
                MainCanvas.startMessage(0, MainCanvas.strings[147]);
                MainCanvas.setSoftKeys(-2, -3);
                if(MainCanvas.returnFlag == 2)
                {
                    MainCanvas.nextState = 2;
                    MainCanvas.returnFlag = 0;
                } else
                {
                    MainCanvas.nextState = 1;
                }
                break;

            case 1:
                if(MainCanvas.softKey == 1)
                {
                    MainCanvas.nextState = 0;
                    MainCanvas.dropCurrentState();
                }
                final int row = MainCanvas.menuSel;
                if(pendingKey > 0)
                {
                    MainCanvas.setSoftKeys(-2, -3);
                    // pendingKey 2 from confirmScreen on row 4 calls resetSave(false).
                    if(pendingKey == 2 && row == 4)
                    {
                        MainCanvas.resetSave(false);
                    }
                    pendingKey = 0;
                }
                if((MainCanvas.updateMenu() || MainCanvas.softKey == 2) && row == 0)
                {
                    MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                    if(MainCanvas.soundEnabled)
                    {
                        MainCanvas.playTrack(0);
                    } else
                    {
                        MainCanvas.stopTrack();
                    }
                    MainCanvas.labels[4] = (new StringBuffer()).append(MainCanvas.strings[27]).append(MainCanvas.strings[MainCanvas.soundEnabled ? 28 : 29]).toString();
                }
                // Each message is started only when the shown text differs, so staying on a row
                // does not call startMessage again on every update.
                if(row == 0)
                {
                    if(!MainCanvas.message.equals(MainCanvas.strings[147]))
                    {
                        MainCanvas.startMessage(0, MainCanvas.strings[147]);
                    }
                } else
                if(row == 2)
                {
                    if(!MainCanvas.message.equals(MainCanvas.strings[43]))
                    {
                        MainCanvas.startMessage(0, MainCanvas.strings[43]);
                    }
                } else
                if(row == 3)
                {
                    if(!MainCanvas.message.equals(MainCanvas.strings[44]))
                    {
                        MainCanvas.startMessage(0, MainCanvas.strings[44]);
                    }
                } else
                if(row == 4)
                {
                    if(!MainCanvas.message.equals(MainCanvas.strings[46]))
                    {
                        MainCanvas.startMessage(0, MainCanvas.strings[46]);
                    }
                } else
                if(row == 1 && !MainCanvas.message.equals(MainCanvas.strings[42]))
                {
                    MainCanvas.startMessage(0, MainCanvas.strings[42]);
                }
                break;

            case 2:
                MainCanvas.setupMenu(0, 3, 0, 255);
                MainCanvas.labels[4] = MainCanvas.strings[210];
                MainCanvas.labels[5] = MainCanvas.strings[215];
                MainCanvas.labels[6] = MainCanvas.strings[216];
                MainCanvas.labels[7] = MainCanvas.strings[212];
                MainCanvas.labels[8] = MainCanvas.readSaveString(7);
                // Byte 13 shows strings[208] for 0 and strings[209] for any other value. The date
                // joins bytes 16 and 17 and short 14 with '/': 5, 12 and 1990 give "5/12/1990".
                MainCanvas.labels[9] = MainCanvas.getSaveByte(13) == 0 ? MainCanvas.strings[208] : MainCanvas.strings[209];
                final int year = MainCanvas.getSaveShort(14);
                final byte month = MainCanvas.getSaveByte(16);
                final byte day = MainCanvas.getSaveByte(17);
                MainCanvas.labels[10] = (new StringBuffer()).append(month).append("/").append(day).append("/").append(year).toString();
                MainCanvas.labels[0] = MainCanvas.strings[32];
                MainCanvas.startMessage(0, MainCanvas.strings[44]);
                MainCanvas.setSoftKeys(-2, -3);
                MainCanvas.nextState = 3;
                break;

            case 3:
                if(MainCanvas.softKey == 1)
                {
                    MainCanvas.nextState = 0;
                }
                if(MainCanvas.updateMenu() || MainCanvas.softKey == 2)
                {
                    MainCanvas.playTrack(3);
                    // Selections 0, 1 and 2 become pendingCommand 0, 2 and 4, the nameEntryScreen
                    // sub-states for the name, the two-way choice and the date.
                    pendingCommand = MainCanvas.menuSel * 2;
                    MainCanvas.nextState = 4;
                }
                break;

            case 4:
                MainCanvas.clearQueuedStates();
                MainCanvas.pushState(30, false);
                MainCanvas.pushState(5, false);
                MainCanvas.advanceState();
                break;

            default:
                break;
            }
        }
        // Painting waits until subState has caught up with nextState, skipping the update in which
        // a state is being set up.
        if(event == 2 && MainCanvas.subState == MainCanvas.nextState)
        {
            if(MainCanvas.subState == 4)
            {
                return;
            }
            int y = 0;
            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 0, 0, 0, 0, 0);
            MainCanvas.frameGraphics.setClip(0, 34, 176, 186);
            MainCanvas.bgSprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 110, 0, 0, 0);
            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
            y = 25;
            MainCanvas.uiSprites[1].paletteIndex = 3;
            MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.dateText, 174, y, 24);
            MainCanvas.uiSprites[3].paletteIndex = 3;
            MainCanvas.uiSprites[5].paletteIndex = 0;
            y = 74;
            MainCanvas.sprites[1].paletteIndex = 0;
            MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 2, 34, 74, 0, 0, 0);
            MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0], 35, 74 + 15, 3);
            MainCanvas.frameGraphics.setColor(0);
            MainCanvas.frameGraphics.drawRect(4, y, 60, 32);
            // Rows start at y 50, 18 px apart, or 27 px apart in states 2-3, where a value line is
            // added beneath each title.
            y = y - 24 + 0;
            if(MainCanvas.menuSel > 0)
            {
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 124, 49, 0, -1, 8);
            }
            MainCanvas.bgSprites[1].paletteIndex = 0;
            for(int row = 0; row < MainCanvas.menuCount; row++)
            {
                if(row == MainCanvas.menuSel)
                {
                    MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16089387, 16777215));
                    MainCanvas.frameGraphics.fillRect(72, y, 104, 9);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(70, y - 2, 107, 12);
                } else
                {
                    MainCanvas.frameGraphics.setClip(72, y, 104, 9);
                    MainCanvas.bgSprites[1].drawPartSequence(MainCanvas.frameGraphics, 0, 124, y, 0, 0, 0);
                    MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
                    MainCanvas.frameGraphics.setColor(0);
                    MainCanvas.frameGraphics.drawRect(72, y, 104, 9);
                }
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[4 + row], 74, y + 0 + 0, 20);
                if(MainCanvas.subState == 1 && row != 0)
                {
                    MainCanvas.drawLock(MainCanvas.frameGraphics, 175, y - 2, 8);
                }
                if(MainCanvas.subState == 2 || MainCanvas.subState == 3)
                {
                    y += 9;
                    MainCanvas.uiSprites[1].paletteIndex = 1;
                    MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.labels[8 + row], 173, y + 3, 24);
                }
                y += 18;
            }

            // The down arrow is placed 7 px above where the next row would start.
            if(MainCanvas.menuSel < MainCanvas.menuCount - 1)
            {
                y = (y - 9) + 2;
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 124, y, 0, 1, 8);
            }
            MainCanvas.bgSprites[1].paletteIndex = 1;
            MainCanvas.drawSlide();
            MainCanvas.drawSoftKeys();
        }
    }

    /**
     * Results sequence: state 0 waits, 1 counts the score up, 2 plays the medal sounds, 3 opens a
     * message, and 4 waits for a key. From 4 it branches to unlock info (6), to leaving via
     * advanceState, or to a tip (7, then 5). Event 0 also stores the best score, and event 3 clears
     * the chosen level, topic and mode. state holds [0] a timer or once-flag, [1] the hit
     * percentage, [2] the shown score, [3] the count step, [4] a title width, [5] the sound phase
     * and [6] a second timer.
     */
    public static void resultsScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.state = new int[7];
            MainCanvas.state[0] = 0;
            MainCanvas.state[2] = 0;
            MainCanvas.state[3] = 1;
            // Negative scores are raised to 0 before the save comparison, so this method never
            // stores a negative best.
            if(MainCanvas.roundScore < 0)
            {
                MainCanvas.roundScore = 0;
            }
            MainCanvas.state[1] = 0;
            // Percentage of correct answers by integer division, and 0 when nothing was answered:
            // 7 right and 3 wrong give 70.
            if(MainCanvas.correctCount + MainCanvas.wrongCount > 0)
            {
                MainCanvas.state[1] = 100 * MainCanvas.correctCount / (MainCanvas.correctCount + MainCanvas.wrongCount);
            }
            MainCanvas.uiSprites[2].measureText(MainCanvas.strings[68]);
            MainCanvas.state[4] = Sprite.textWidth;
            MainCanvas.nextState = 0;
            MainCanvas.state[5] = 0;
            MainCanvas.state[6] = 0;
            // keep the best score and rank for this level, topic and mode
            if(MainCanvas.roundScore >= MainCanvas.getSaveInt(247 + 4 * (MainCanvas.category * 3 * 3 + MainCanvas.topic * 3 + MainCanvas.difficulty)))
            {
                // Uses the same index as mainMenuScreen's score list, category*9 + topic*3 +
                // difficulty. Because the test is >=, a tie also replaces the stored rank.
                MainCanvas.setSaveInt(247 + 4 * (MainCanvas.category * 3 * 3 + MainCanvas.topic * 3 + MainCanvas.difficulty), MainCanvas.roundScore);
                MainCanvas.setSaveByte(452 + (MainCanvas.category * 3 * 3 + MainCanvas.topic * 3 + MainCanvas.difficulty), MainCanvas.rank);
            }
        }
        if(event == 1)
        {
            MainCanvas.subState = MainCanvas.nextState;
            MainCanvas.updateSlide();
            switch(MainCanvas.subState)
            {
            case 0:
                // Accumulates time. Past 2000 the timer resets, so state 2 counts from 0.
                MainCanvas.state[0] = (int) (MainCanvas.state[0] + MainCanvas.time);
                if(MainCanvas.state[0] > 2000)
                {
                    MainCanvas.state[0] = 0;
                    MainCanvas.nextState = 1;
                }
                break;

            case 1:
                // count the displayed score up to the final score
                MainCanvas.state[2] += MainCanvas.state[3];
                // The step grows by one each update, so after n updates the shown score is
                // n(n+1)/2. For a score of 100 it shows 91 after 13 updates and snaps to 100 on
                // the 14th. Any key finishes the count at once.
                MainCanvas.state[3]++;
                if(MainCanvas.state[2] < MainCanvas.roundScore && (MainCanvas.keysPressed | MainCanvas.heldAction) == 0)
                {
                    break;
                }
                MainCanvas.state[2] = MainCanvas.roundScore;
                MainCanvas.nextState = 2;
                MainCanvas.playTrack(0);
                break;

            case 2:
                // Plays cue 1 once, then after 1000 of time a cue chosen by rank pair:
                // ranks 0-1 play track 4, 2-3 track 3, 4-5 track 2.
                if(MainCanvas.state[5] == 0)
                {
                    MainCanvas.playTrack(1);
                    MainCanvas.state[5] = 1;
                } else
                if(MainCanvas.state[5] == 1)
                {
                    MainCanvas.state[6] = (int) (MainCanvas.state[6] + MainCanvas.time);
                    if(MainCanvas.state[6] >= 1000 && MainCanvas.state[5] == 1)
                    {
                        MainCanvas.state[5] = 2;
                        switch(MainCanvas.rank)
                        {
                        case 0:
                        case 1:
                            MainCanvas.playTrack(4);
                            break;

                        case 2:
                        case 3:
                            MainCanvas.playTrack(3);
                            break;

                        case 4:
                        case 5:
                            MainCanvas.playTrack(2);
                            break;

                        default:
                            break;
                        }
                    }
                }
                // Runs alongside the sound steps. After 2000 it resets state[0], which state 3
                // then uses as a once-flag.
                MainCanvas.state[0] = (int) (MainCanvas.state[0] + MainCanvas.time);
                if(MainCanvas.state[0] > 2000)
                {
                    MainCanvas.state[0] = 0;
                    MainCanvas.nextState = 3;
                }
                break;

            case 3:
                if(MainCanvas.state[0] == 0)
                {
                    MainCanvas.startMessage(1, null);
                    MainCanvas.state[0]++;
                    break;
                }
                if(MainCanvas.messagePhase == 3)
                {
                    MainCanvas.nextState = 4;
                }
                break;

            case 4:
                if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
                {
                    // If updateUnlocks is true, the unlock info comes first. If save byte 443 is 1,
                    // the screen leaves at once. Otherwise a tip follows.
                    if(MainCanvas.updateUnlocks())
                    {
                        MainCanvas.nextState = 6;
                        break;
                    }
                    if(MainCanvas.saveData[443] == 1)
                    {
                        MainCanvas.advanceState();
                        break;
                    }
                    MainCanvas.nextState = 7;
                }
                break;

            case 5:
                if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
                {
                    MainCanvas.advanceState();
                }
                break;

            case 6:
                if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
                {
                    MainCanvas.nextState = 7;
                }
                break;

            case 7:
                // The tip text is strings[textIndex + 1], and textScroll restarts at 0.
                MainCanvas.startMessage(0, MainCanvas.strings[MainCanvas.textIndex + 1]);
                MainCanvas.textScroll = 0;
                MainCanvas.nextState = 5;
                break;

            default:
                break;
            }
        }
        if(event == 2)
        {
            // States 0..4 share the stats panel, and parts appear as the state advances: the score
            // from state 1, the medal from state 2.
            if(MainCanvas.subState <= 4)
            {
                MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[24]);
                MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
                MainCanvas.frameGraphics.fillRect(0, 36, 176, 49);
                MainCanvas.frameGraphics.setColor(16777215);
                MainCanvas.frameGraphics.fillRect(0, 37, 176, 1);
                MainCanvas.frameGraphics.fillRect(0, 83, 176, 1);
                MainCanvas.uiSprites[1].paletteIndex = 0;
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[65], 40, 43, 0);
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[66], 40, 57, 0);
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[67], 40, 71, 0);
                MainCanvas.uiSprites[3].paletteIndex = 3;
                MainCanvas.uiSprites[3].drawNumber(MainCanvas.frameGraphics, MainCanvas.correctCount, 132, 43, 24);
                MainCanvas.uiSprites[3].drawNumber(MainCanvas.frameGraphics, MainCanvas.wrongCount, 132, 57, 24);
                MainCanvas.uiSprites[3].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[1], 132, 71, 24);
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, "%", 133, 71, 0);
                if(MainCanvas.subState >= 1)
                {
                    MainCanvas.uiSprites[2].paletteIndex = 1;
                    MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, MainCanvas.strings[68], 44, 100, 17);
                    MainCanvas.uiSprites[2].paletteIndex = 2;
                    MainCanvas.uiSprites[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[2], 44, 125, 17);
                    MainCanvas.frameGraphics.setColor(MainCanvas.topColor);
                    MainCanvas.frameGraphics.fillRect(44 - (MainCanvas.state[4] >> 1), 121, MainCanvas.state[4], 1);
                }
                if(MainCanvas.subState >= 2)
                {
                    // Rank 0 draws frame 1 of sprites[1] alone. Other ranks draw frame 0 with
                    // medal frame rank-1 of sprites[0] on top.
                    if(MainCanvas.rank == 0)
                    {
                        MainCanvas.sprites[1].paletteIndex = 1;
                        MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 1, 132, 121, 0, 0, 0);
                    } else
                    {
                        MainCanvas.sprites[1].paletteIndex = 0;
                        MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, 0, 132, 121, 0, 0, 0);
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.rank - 1, 132, 121, 0, 0, 0);
                    }
                }
            } else
            if(MainCanvas.subState != 5 && MainCanvas.subState != 7)
            {
                if(MainCanvas.subState == 6)
                {
                    MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[201]);
                    MainCanvas.drawUnlocks();
                }
            } else
            {
                MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[25]);
                MainCanvas.drawInfoPanel(true);
            }
            MainCanvas.drawSlide();
            if(MainCanvas.subState >= 3)
            {
                MainCanvas.uiSprites[1].paletteIndex = 1;
                MainCanvas.drawBlinkText(MainCanvas.uiSprites[1], 88, 175, 33);
            }
        }
        if(event == 3)
        {
            MainCanvas.gameType = -1;
            MainCanvas.category = -1;
            MainCanvas.topic = -1;
            MainCanvas.difficulty = -1;
            MainCanvas.resetPanel();
        }
    }

    /**
     * Shows strings[145] on a banner until the summed time exceeds 4000. After that, each
     * update records in soundOn whether SoundHelper was unmuted and calls advanceState.
     */
    public static void bootScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.state = new int[1];
            soundOn = 0;
            MainCanvas.state[0] = 0;
            bootTimer = 0;
            bootPhase = 0;
        }
        if(event == 1)
        {
            if(bootPhase == 0)
            {
                bootTimer += MainCanvas.time;
                if(bootTimer > 4000)
                {
                    bootPhase = 1;
                    Sprite.wrapDone = false;
                    MainCanvas.setSoftKeys(-5, -3);
                }
            } else
            {
                soundOn = ((!SoundHelper.muted) ? 1 : 0);
                MainCanvas.advanceState();
            }
        }
        if(event == 2)
        {

            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
            MainCanvas.frameGraphics.setColor(0);
            MainCanvas.frameGraphics.fillRect(0, 0, 176, 220);
            if(bootPhase == 0)
            {


                MainCanvas.frameGraphics.setColor(16750848);
                MainCanvas.frameGraphics.fillRect(0, 61, 176, 98);
                MainCanvas.frameGraphics.setColor(0);
                MainCanvas.frameGraphics.drawLine(0, 62, 176, 62);
                MainCanvas.frameGraphics.drawLine(0, 157, 176, 157);
                MainCanvas.uiSprites[1].paletteIndex = 1;
                MainCanvas.uiSprites[1].drawWrappedText(MainCanvas.frameGraphics, MainCanvas.strings[145], 88, 110, 154, 98, 0, true);
            }
        }
        if(event == 3)
        {
            MainCanvas.setSoftKeys(-5, -5);
        }
    }

    /**
     * Topic browser: two lines pick a level and one of its three topics, and the topic's
     * description scrolls below them. menuState and menuItems are built in event 0 and dropped in
     * event 3. When menuActive is set (entered from pauseMenuScreen's menu), it opens on the
     * round's own level and topic, ignores navigation keys and draws inside the menu box.
     */
    public static void howToPlayScreen(final int event)
    {
        if(event == 0)
        {
            menuItems = new String[28];
            menuState = new int[5];
            MainCanvas.setSoftKeys(-2, -5);
            if(!menuActive)
            {
                menuState[0] = 0;
                menuState[1] = 0;
            } else
            {
                menuState[0] = MainCanvas.category;
                menuState[1] = MainCanvas.topic;
            }
            menuItems[0] = MainCanvas.strings[48];
            menuItems[1] = MainCanvas.strings[49];
            menuItems[2] = MainCanvas.strings[50];
            menuItems[3] = MainCanvas.strings[51];
            for(int i = 0; i < 12; i++)
            {
                menuItems[4 + i] = MainCanvas.strings[0 + i];
                menuItems[16 + i] = MainCanvas.strings[129 + i];
            }

            MainCanvas.uiSprites[3].paletteIndex = 4;
            MainCanvas.uiSprites[3].measureText(menuItems[0 + menuState[0]]);
            menuState[4] = Sprite.textWidth;
        }
        if(event == 1)
        {
            MainCanvas.isSoftKeyPressed();
            if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0 && !menuActive)
            {
                Sprite.wrapDone = false;
                int cue = 2;
                // Masks 32784 and 65600 step the focused line's value, wrapping. Changing the
                // level resets the topic to 0, and any change restarts the description at offset
                // 0.
                if((MainCanvas.keysPressed & 32784) != 0)
                {
                    cue = 1;
                    if(menuState[3] == 0)
                    {
                        menuState[1] = 0;
                        if(--menuState[0] < 0)
                        {
                            menuState[0] = 3;
                        }
                    } else
                    if(--menuState[1] < 0)
                    {
                        menuState[1] = 2;
                    }
                    menuState[2] = 0;
                } else
                if((MainCanvas.keysPressed & 65600) != 0)
                {
                    cue = 1;
                    if(menuState[3] == 0)
                    {
                        menuState[1] = 0;
                        if(++menuState[0] >= 4)
                        {
                            menuState[0] = 0;
                        }
                    } else
                    if(++menuState[1] >= 3)
                    {
                        menuState[1] = 0;
                    }
                    menuState[2] = 0;
                } else
                if((MainCanvas.keysPressed & 16388) != 0)
                {
                    cue = 1;
                    if(--menuState[3] < 0)
                    {
                        menuState[3] = 1;
                    }
                } else
                if((MainCanvas.keysPressed & 131328) != 0)
                {
                    cue = 1;
                    if(++menuState[3] >= 2)
                    {
                        menuState[3] = 0;
                    }
                }
                // The click cue plays only for key input, not for touch.
                if(MainCanvas.softKey == 0)
                {
                    MainCanvas.playTrack(cue);
                }
                MainCanvas.uiSprites[3].paletteIndex = 4;
                if(menuState[3] == 0)
                {
                    MainCanvas.uiSprites[3].measureText(menuItems[0 + menuState[0]]);
                } else
                {
                    // Topic t of level l is menuItems[4+3l+t]: level 2, topic 1 is index 11, which
                    // holds strings[7].
                    MainCanvas.uiSprites[3].measureText(menuItems[4 + 3 * menuState[0] + menuState[1]]);
                }
                menuState[4] = Sprite.textWidth;
            }
            if(MainCanvas.softKey == 1)
            {
                if(!menuActive)
                {
                    MainCanvas.nextState = 0;
                }
                MainCanvas.dropCurrentState();
                MainCanvas.setSoftKeys(-5, -3);
            }
        }
        if(event == 2)
        {
            if(menuActive)
            {
                // Same title lookup as pauseMenuScreen, but two slots past stateHead.
                MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[0 + MainCanvas.stateStack[(MainCanvas.stateHead + 2) % 32] - 14]);
                MainCanvas.drawTimer();
                MainCanvas.drawCounters();
                MainCanvas.drawBox(5, 34, 166, 152);
            } else
            {
                MainCanvas.topColor = 5328205;
                MainCanvas.barColor = 6858447;
                MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[21]);
            }
            int topSpace;
            if(!menuActive)
            {
                if(menuState[3] == 0)
                {
                    MainCanvas.uiSprites[3].paletteIndex = 3;
                } else
                {
                    MainCanvas.uiSprites[3].paletteIndex = 4;
                }
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, menuItems[0 + menuState[0]], 154, 17, 24);
                MainCanvas.uiSprites[5].paletteIndex = 0;
                if(menuState[3] == 0)
                {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, (154 - menuState[4]) - 2, 21, -1, 0, 8);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, 156, 21, 1, 0, 8);
                }
                MainCanvas.uiSprites[3].paletteIndex = 1;
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.strings[57], 22, 17, 20);
                if(menuState[3] == 1)
                {
                    MainCanvas.uiSprites[3].paletteIndex = 3;
                } else
                {
                    MainCanvas.uiSprites[3].paletteIndex = 4;
                }
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, menuItems[4 + 3 * menuState[0] + menuState[1]], 154, 30, 24);
                if(menuState[3] == 1)
                {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, (154 - menuState[4]) - 3, 34, -1, 0, 8);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, 156, 34, 1, 0, 8);
                }
                MainCanvas.uiSprites[3].paletteIndex = 1;
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.strings[56], 22, 30, 20);
                topSpace = 0;
                MainCanvas.topColor = 16089387;
                MainCanvas.barColor = 6858447;
            } else
            {
                topSpace = 50;
            }
            MainCanvas.uiSprites[1].paletteIndex = 1;
            // In the menu, the text area is 134 wide at y 110 and 127 high. Full-screen, it is 158
            // wide, centred at y 131 and 177 high. menuState[2] rises by 1 per frame while text
            // remains, then restarts at 0. Level 2, topic 1 shows menuItems[23], which holds
            // strings[136].
            if(MainCanvas.uiSprites[1].drawWrappedText(MainCanvas.frameGraphics, menuItems[16 + 3 * menuState[0] + menuState[1]], 88, 110 + (menuActive ? 0 : (43 - topSpace) / 2), menuActive ? 134 : 158, 220 - topSpace - 43, menuState[2], true) > 0)
            {
                menuState[2]++;
            } else
            {
                menuState[2] = 0;
            }
            MainCanvas.drawSoftKeys();
        }
        if(event == 3)
        {
            menuItems = null;
            menuState = null;
        }
    }

    /**
     * Best-score browser: two lines choose a level and a topic, and the three stored scores for
     * that topic's modes are listed beneath. Navigation mirrors howToPlayScreen but switches the
     * hint message with the focused line, and keys also work while menuActive is set.
     */
    public static void recordsScreen(final int event)
    {
        if(event == 0)
        {
            optionLabels = new String[16];
            cursorState = new int[13];
            MainCanvas.setSoftKeys(-2, -5);
            MainCanvas.startMessage(0, MainCanvas.strings[59]);
            cursorState[1] = 0;
            cursorState[0] = 0;
            optionLabels[0] = MainCanvas.strings[48];
            optionLabels[1] = MainCanvas.strings[49];
            optionLabels[2] = MainCanvas.strings[50];
            optionLabels[3] = MainCanvas.strings[51];
            for(int i = 0; i < 12; i++)
            {
                optionLabels[4 + i] = MainCanvas.strings[0 + i];
            }

            MainCanvas.uiSprites[3].paletteIndex = 4;
            MainCanvas.uiSprites[3].measureText(optionLabels[0 + cursorState[0]]);
            // The arrows sit 7 px beyond each side of the label, hence the 14 px added to its
            // width.
            cursorState[4] = Sprite.textWidth + 7 * 2;
        }
        if(event == 1)
        {
            if(!menuActive)
            {
                MainCanvas.updateSlide();
            }
            MainCanvas.isSoftKeyPressed();
            if(MainCanvas.softKey == 1)
            {
                if(!menuActive)
                {
                    MainCanvas.nextState = 0;
                }
                MainCanvas.dropCurrentState();
            }
            if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
            {
                int cue = 2;
                if((MainCanvas.keysPressed & 32784) != 0)
                {
                    cue = 1;
                    if(cursorState[3] == 0)
                    {
                        cursorState[1] = 0;
                        if(--cursorState[0] < 0)
                        {
                            cursorState[0] = 3;
                        }
                    } else
                    if(--cursorState[1] < 0)
                    {
                        cursorState[1] = 2;
                    }
                } else
                if((MainCanvas.keysPressed & 65600) != 0)
                {
                    cue = 1;
                    if(cursorState[3] == 0)
                    {
                        cursorState[1] = 0;
                        if(++cursorState[0] >= 4)
                        {
                            cursorState[0] = 0;
                        }
                    } else
                    if(++cursorState[1] >= 3)
                    {
                        cursorState[1] = 0;
                    }
                } else
                if((MainCanvas.keysPressed & 16388) != 0)
                {
                    cue = 1;
                    if(--cursorState[3] < 0)
                    {
                        cursorState[3] = 1;
                    }
                } else
                if((MainCanvas.keysPressed & 131328) != 0)
                {
                    cue = 1;
                    if(++cursorState[3] >= 2)
                    {
                        cursorState[3] = 0;
                    }
                }
                if(cue != -1 && MainCanvas.softKey == 0)
                {
                    MainCanvas.playTrack(cue);
                }
                MainCanvas.uiSprites[3].paletteIndex = 4;
                if(cursorState[3] == 0)
                {
                    MainCanvas.uiSprites[3].measureText(optionLabels[0 + cursorState[0]]);
                    // The hint message follows the focus: strings[59] on the level line,
                    // strings[58] on the topic line.
                    MainCanvas.startMessage(0, MainCanvas.strings[59]);
                } else
                {
                    MainCanvas.uiSprites[3].measureText(optionLabels[4 + 3 * cursorState[0] + cursorState[1]]);
                    MainCanvas.startMessage(0, MainCanvas.strings[58]);
                }
                cursorState[4] = Sprite.textWidth + 7 * 2;
            }
        }
        if(event == 2)
        {
            if(menuActive)
            {
                MainCanvas.drawBox(5, 34, 166, 152);
            } else
            {
                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 0, 0, 0, 0, 0);
                MainCanvas.frameGraphics.setClip(0, 34, 176, 186);
                MainCanvas.bgSprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 110, 0, 0, 0);
                MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
                MainCanvas.uiSprites[1].paletteIndex = 3;
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.dateText, 174, 25, 24);
            }
            if(cursorState[3] == 0)
            {
                MainCanvas.uiSprites[3].paletteIndex = 3;
            } else
            {
                MainCanvas.uiSprites[3].paletteIndex = 4;
            }
            MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, optionLabels[0 + cursorState[0]], 88, 43, 17);
            MainCanvas.uiSprites[5].paletteIndex = 0;
            if(cursorState[3] == 0)
            {
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, (88 - cursorState[4] / 2) - 2, 47, -1, 0, 8);
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, 88 + cursorState[4] / 2 + 2, 47, 1, 0, 8);
            }
            if(cursorState[3] == 1)
            {
                MainCanvas.uiSprites[3].paletteIndex = 3;
            } else
            {
                MainCanvas.uiSprites[3].paletteIndex = 4;
            }
            MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, optionLabels[4 + 3 * cursorState[0] + cursorState[1]], 88, 56, 17);
            if(cursorState[3] == 1)
            {
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, (88 - cursorState[4] / 2) - 2, 60, -1, 0, 8);
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, 88 + cursorState[4] / 2 + 2, 60, 1, 0, 8);
            }
            MainCanvas.uiSprites[3].paletteIndex = 1;
            MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.strings[22], 88, 74, 17);
            MainCanvas.uiSprites[3].paletteIndex = 3;
            for(int difficulty = 0; difficulty < 3; difficulty++)
            {
                // Rows sit at 106, 119 and 133, because difficulty*9*3/2 evaluates left to right to
                // 0, 13 and 27 in integer steps.
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.strings[61 + difficulty], 29, 106 + difficulty * 9 * 3 / 2, 20);
            }

            MainCanvas.uiSprites[3].paletteIndex = 1;
            for(int difficulty = 0; difficulty < 3; difficulty++)
            {
                // Same save layout as mainMenuScreen and resultsScreen: level 1, topic 2, mode 0
                // reads the int at 247 + 15*4 = 307.
                MainCanvas.uiSprites[3].drawNumber(MainCanvas.frameGraphics, MainCanvas.getSaveInt(247 + ((cursorState[0] * 3 + cursorState[1]) * 3 + difficulty) * 4), 147, 106 + difficulty * 9 * 3 / 2, 24);
            }

            if(!menuActive)
            {
                MainCanvas.bgSprites[1].paletteIndex = 1;
                MainCanvas.drawSlide();
            }
            MainCanvas.drawSoftKeys();
        }
        if(event == 3)
        {
            optionLabels = null;
            cursorState = null;
        }
    }

    /**
     * Edits three saved fields: a name of up to six grid characters (sub-states 0-1, save string
     * 7), a two-way choice (2-3, save byte 13) and a date of eight digits (4-5, bytes 16 and 17 and
     * short 14). Started from optionsScreen, it edits one field and returns with returnFlag 2.
     * Started without a request, it chains name, choice and date before calling advanceState. Event
     * 3 puts pendingCommand back to -1.
     */
    public static void nameEntryScreen(final int event)
    {
        if(event == 0)
        {
            MainCanvas.labels = new String[3];
            MainCanvas.state = new int[13];
            // pendingCommand of 0 or more starts at that sub-state, -2 keeps the nextState that
            // mainMenuScreen set, and -1 starts at 0.
            if(pendingCommand >= 0)
            {
                MainCanvas.nextState = pendingCommand;
            } else
            if(pendingCommand != -2)
            {
                MainCanvas.nextState = 0;
            }
            MainCanvas.readDate();
        }
        if(event == 1)
        {
            MainCanvas.isSoftKeyPressed();
            MainCanvas.updateSlide();
            MainCanvas.subState = MainCanvas.nextState;
            switch(MainCanvas.subState)
            {
            case 0:
                MainCanvas.startMessage(0, MainCanvas.strings[204]);
                if(nameBuffer == null)
                {
                    nameBuffer = new StringBuffer(MainCanvas.readSaveString(7));
                } else
                {
                    nameBuffer.delete(0, nameBuffer.length());
                    nameBuffer.append(MainCanvas.readSaveString(7));
                }
                MainCanvas.state[0] = 0;
                MainCanvas.state[1] = 0;
                // state[0] is the grid row (4 is the action row), [1] the column, [2] the name
                // length, and [12] is set when the confirm cell is chosen, so the next update
                // saves.
                MainCanvas.state[2] = nameBuffer.length();
                // The soft-key hints depend on whether another screen requested this edit and
                // whether the name is empty.
                MainCanvas.setSoftKeys(pendingCommand < 0 ? -5 : -2, MainCanvas.state[2] != 0 ? -3 : -5);
                MainCanvas.state[12] = 0;
                MainCanvas.labels[0] = MainCanvas.strings[203];
                MainCanvas.labels[1] = MainCanvas.strings[150];
                MainCanvas.labels[2] = MainCanvas.strings[205];
                MainCanvas.nextState = 1;
                break;

            case 1:
                // Touch confirm needs a non-empty name, and the action row's confirm cell can set
                // state[12] only when the name is non-empty too.
                if(MainCanvas.softKey == 2 && MainCanvas.state[2] > 0 || MainCanvas.state[12] == 1)
                {
                    MainCanvas.writeSaveString(7, nameBuffer.toString());
                    if(pendingCommand >= 0)
                    {
                        MainCanvas.returnFlag = 2;
                        MainCanvas.advanceState();
                    } else
                    {
                        MainCanvas.nextState = 2;
                    }
                } else
                if(MainCanvas.softKey == 1 && pendingCommand >= 0)
                {
                    MainCanvas.returnFlag = 2;
                    MainCanvas.advanceState();
                }
                if((MainCanvas.keysPressed & 16388) != 0)
                {
                    if(--MainCanvas.state[0] < 0)
                    {
                        MainCanvas.state[0] = 0;
                    }
                } else
                if((MainCanvas.keysPressed & 131328) != 0)
                {
                    // Stepping onto the action row selects its column 1; further steps stay on row
                    // 4 without changing the column.
                    if(++MainCanvas.state[0] >= 4)
                    {
                        if(MainCanvas.state[0] == 4)
                        {
                            MainCanvas.state[1] = 1;
                        }
                        MainCanvas.state[0] = 4;
                    }
                } else
                if((MainCanvas.keysPressed & 32784) != 0)
                {
                    if(--MainCanvas.state[1] < 0)
                    {
                        MainCanvas.state[1] = 0;
                    }
                } else
                if((MainCanvas.keysPressed & 65600) != 0)
                {
                    // The action row has two cells, the grid rows nine each.
                    int lastColumn = MainCanvas.state[0] >= 4 ? 1 : 8;
                    if(++MainCanvas.state[1] > lastColumn)
                    {
                        MainCanvas.state[1] = lastColumn;
                    }
                } else
                if((MainCanvas.keysPressed & 262176) != 0)
                {
                    if(MainCanvas.state[0] < 4)
                    {
                        if(MainCanvas.state[2] < 6)
                        {
                            // Appends the cell's character while the name is shorter than six: row
                            // 2, column 3 gives nameChars[21], "V".
                            nameBuffer.append(nameChars[MainCanvas.state[0] * 9 + MainCanvas.state[1]]);
                            MainCanvas.state[2]++;
                        }
                    } else
                    if(MainCanvas.state[2] > 0)
                    {
                        // On the action row, column 0 deletes the last character and column 1
                        // marks the name for saving.
                        if(MainCanvas.state[1] == 0)
                        {
                            MainCanvas.state[2]--;
                            nameBuffer.deleteCharAt(MainCanvas.state[2]);
                        } else
                        {
                            MainCanvas.state[12] = 1;
                        }
                    }
                    MainCanvas.setSoftKeys(pendingCommand < 0 ? -5 : -2, MainCanvas.state[2] != 0 ? -3 : -5);
                }
                break;

            case 2:
                MainCanvas.startMessage(0, MainCanvas.strings[213]);
                MainCanvas.setSoftKeys(-2, -3);
                MainCanvas.labels[0] = MainCanvas.strings[208];
                MainCanvas.labels[1] = MainCanvas.strings[209];
                // A stored 2 starts the choice at 0; any other stored value is kept as the
                // starting choice.
                MainCanvas.state[0] = MainCanvas.getSaveByte(13) != 2 ? MainCanvas.getSaveByte(13) : 0;
                MainCanvas.nextState = 3;
                break;

            case 3:
                if(MainCanvas.softKey == 2 || (MainCanvas.keysPressed & 262176) != 0)
                {
                    MainCanvas.setSaveByte(13, MainCanvas.state[0]);
                    if(pendingCommand >= 0)
                    {
                        MainCanvas.returnFlag = 2;
                        MainCanvas.advanceState();
                    } else
                    {
                        MainCanvas.nextState = 4;
                    }
                } else
                if(MainCanvas.softKey == 1)
                {
                    if(pendingCommand > 0)
                    {
                        MainCanvas.returnFlag = 2;
                        MainCanvas.advanceState();
                    } else
                    {
                        MainCanvas.nextState = 0;
                    }
                }
                if((MainCanvas.keysPressed & 16388) != 0 || (MainCanvas.keysPressed & 32784) != 0 || (MainCanvas.keysPressed & 131328) != 0 || (MainCanvas.keysPressed & 65600) != 0)
                {
                    // Any of the four direction masks flips the choice between 0 and 1.
                    MainCanvas.state[0] = MainCanvas.state[0] + 1 & 1;
                }
                break;

            case 4:
                MainCanvas.startMessage(0, MainCanvas.strings[211]);
                MainCanvas.setSoftKeys(-2, -3);
                MainCanvas.labels[0] = MainCanvas.strings[211];
                short startYear;
                // A stored 1900 is replaced by 1980 as the starting year to edit.
                if((startYear = MainCanvas.getSaveShort(14)) == 1900)
                {
                    startYear = 1980;
                }
                // The digits are kept in display order in state[3..10]: two for byte 16, two for
                // byte 17, then four for the year, so 1987 splits into 1, 9, 8, 7. state[11] is
                // the focused digit, 0..7.
                MainCanvas.state[7] = startYear / 1000;
                MainCanvas.state[8] = startYear / 100 % 10;
                MainCanvas.state[9] = startYear / 10 % 10;
                MainCanvas.state[10] = startYear % 10;
                byte monthOrDay;
                MainCanvas.state[3] = ((monthOrDay = MainCanvas.getSaveByte(16)) / 10);
                MainCanvas.state[4] = monthOrDay % 10;
                monthOrDay = MainCanvas.getSaveByte(17);
                MainCanvas.state[5] = monthOrDay / 10;
                MainCanvas.state[6] = monthOrDay % 10;
                MainCanvas.state[11] = 0;
                MainCanvas.nextState = 5;
                break;

            case 5:
                // Saves on touch confirm, or on mask 262144 while the last digit is focused.
                // Digits 0,5,1,2,1,9,8,7 store byte 16 = 5, byte 17 = 12 and the year 1987.
                if(MainCanvas.softKey == 2 || MainCanvas.state[11] == 7 && (MainCanvas.keysPressed & 262144) != 0)
                {
                    final int year = MainCanvas.state[7] * 1000 + MainCanvas.state[8] * 100 + MainCanvas.state[9] * 10 + MainCanvas.state[10];
                    final int month = MainCanvas.state[3] * 10 + MainCanvas.state[4];
                    final int day = MainCanvas.state[5] * 10 + MainCanvas.state[6];
                    MainCanvas.setSaveShort(14, year);
                    MainCanvas.setSaveByte(16, month);
                    MainCanvas.setSaveByte(17, day);
                    if(pendingCommand >= 0)
                    {
                        MainCanvas.returnFlag = 2;
                    }
                    MainCanvas.advanceState();
                } else
                if(MainCanvas.softKey == 1)
                {
                    if(pendingCommand > 0)
                    {
                        MainCanvas.returnFlag = 2;
                        MainCanvas.advanceState();
                    } else
                    {
                        MainCanvas.nextState = 2;
                    }
                }
                if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
                {
                    if((MainCanvas.keysPressed & 16384) != 0 || (MainCanvas.heldAction & 16384) != 0 || (MainCanvas.keysPressed & 131072) != 0 || (MainCanvas.heldAction & 131072) != 0)
                    {
                        final int step = (MainCanvas.keysPressed & 16384) != 0 || (MainCanvas.heldAction & 16384) != 0 ? 1 : -1;
                        // Steps the focused digit with wrap-around, 0 - 1 giving 9 via (0 - 1 +
                        // 10) % 10, then lets normalizeDate adjust that field.
                        MainCanvas.state[3 + MainCanvas.state[11]] = (MainCanvas.state[3 + MainCanvas.state[11]] + step + 10) % 10;
                        MainCanvas.normalizeDate(MainCanvas.state[11]);
                    } else
                    if((MainCanvas.keysPressed & 32768) != 0)
                    {
                        if(--MainCanvas.state[11] < 0)
                        {
                            MainCanvas.state[11] = 0;
                        }
                    } else
                    if((MainCanvas.keysPressed & 65536) != 0 || (MainCanvas.keysPressed & 262144) != 0)
                    {
                        if(++MainCanvas.state[11] > 7)
                        {
                            MainCanvas.state[11] = 7;
                        }
                    } else
                    if((MainCanvas.keysPressed & 1023) != 0)
                    {
                        MainCanvas.setInput(MainCanvas.state[3 + MainCanvas.state[11]]);
                        MainCanvas.state[3 + MainCanvas.state[11]] = MainCanvas.pickDigit(9);
                        MainCanvas.normalizeDate(MainCanvas.state[11]);
                        if(++MainCanvas.state[11] > 7)
                        {
                            MainCanvas.state[11] = 7;
                        }
                    }
                }
                break;

            default:
                break;
            }
        }
        if(event == 2)
        {
            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 0, 0, 0, 0, 0);
            MainCanvas.frameGraphics.setClip(0, 34, 176, 186);
            MainCanvas.bgSprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, 88, 110, 0, 0, 0);
            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
            int y = 0;
            y = 25;
            MainCanvas.uiSprites[1].paletteIndex = 3;
            MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.dateText, 174, y, 24);
            int charIndex = 0;
            switch(MainCanvas.subState)
            {
            case 0:
            case 1:
                y = 54;
                MainCanvas.uiSprites[3].paletteIndex = 1;
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0], 88, y, 17);
                y += 13;
                MainCanvas.frameGraphics.setClip(59, 67, 58, 13);
                MainCanvas.frameGraphics.setColor(3165023);
                MainCanvas.frameGraphics.drawRect(59, 67, 57, 12);
                MainCanvas.frameGraphics.setColor(10470638);
                MainCanvas.frameGraphics.fillRect(60, 68, 56, 11);
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, nameBuffer.toString(), 88, 69, 17);

                y += 33;
                MainCanvas.frameGraphics.setClip(16, 100, 145, 54);
                MainCanvas.frameGraphics.setColor(10066346);
                MainCanvas.frameGraphics.drawRect(16, 100, 144, 53);
                MainCanvas.frameGraphics.setColor(16777164);
                MainCanvas.frameGraphics.fillRect(17, 101, 143, 52);
                y += 5;
                MainCanvas.uiSprites[1].paletteIndex = 1;
                // Grid rows run from y 105, 9 px apart, and columns from x 44, 11 px apart. The
                // action row follows at y 141.
                for(int gridRow = 0; gridRow < 4; gridRow++)
                {
                    int cellX = 44;
                    for(int gridColumn = 0; gridColumn < 9; gridColumn++)
                    {
                        if(gridRow == MainCanvas.state[0] && gridColumn == MainCanvas.state[1])
                        {
                            MainCanvas.frameGraphics.setClip((cellX - 3) - 2, y, 11, 9);
                            MainCanvas.frameGraphics.setColor(10066346);
                            MainCanvas.frameGraphics.fillRect((cellX - 3) - 2, y, 11, 9);
                        } else
                        {
                            MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
                        }
                        MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, nameChars[charIndex++], cellX, y + 1, 17);
                        cellX += 11;
                    }

                    y += 9;
                }

                if(MainCanvas.state[0] >= 4)
                {
                    int labelLength = MainCanvas.labels[1 + MainCanvas.state[1]].length();
                    // The highlight is sized by the label of the chosen cell. With a 3-character
                    // label it is 25 wide, at x 40 for column 0 or x 112 for column 1.
                    int highlightX = (88 - (7 * labelLength) / 2 - 2) + (MainCanvas.state[1] != 0 ? 36 : -36);
                    MainCanvas.frameGraphics.setClip(highlightX, y, 7 * labelLength + 4, 9);
                    MainCanvas.frameGraphics.setColor(10066346);
                    MainCanvas.frameGraphics.fillRect(highlightX, y, 7 * labelLength + 4, 9);
                }
                MainCanvas.frameGraphics.setClip(0, 0, 176, 220);
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.labels[1], 52, y + 1, 17);
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.labels[2], 124, y + 1, 17);
                break;

            case 2:
            case 3:
                MainCanvas.uiSprites[3].paletteIndex = 1;
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0], 84, 103, 40);
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[1], 84, 103 + 4, 24);
                MainCanvas.frameGraphics.setColor(10066346);
                MainCanvas.frameGraphics.drawRect(92, 94, 8, 8);
                MainCanvas.frameGraphics.drawRect(92, 107, 8, 8);
                MainCanvas.frameGraphics.setColor(16777164);
                MainCanvas.frameGraphics.fillRect(93, 95, 7, 7);
                MainCanvas.frameGraphics.fillRect(93, 108, 7, 7);
                if(MainCanvas.state[0] == 0)
                {
                    MainCanvas.uiSprites[7].drawPartSequence(MainCanvas.frameGraphics, 2, 93, 95, 0, 0, 0);
                } else
                {
                    MainCanvas.uiSprites[7].drawPartSequence(MainCanvas.frameGraphics, 2, 93, 108, 0, 0, 0);
                }
                break;

            case 4:
            case 5:
                MainCanvas.uiSprites[3].paletteIndex = 1;
                MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0], 88, 85, 3);
                MainCanvas.uiSprites[1].paletteIndex = 1;
                int digitX = 33;
                int digit = 0;
                // Ten positions 11 px apart from x 33. Positions 2 and 5 are slashes, and the
                // other eight show state[3..10] in order, with arrows above and below the
                // focused one.
                for(int position = 0; position < 10; position++)
                {
                    if(position != 2 && position != 5)
                    {
                        MainCanvas.frameGraphics.setColor(10066346);
                        MainCanvas.frameGraphics.drawRect((digitX - 3) - 2, 114, 10, 10);
                        MainCanvas.frameGraphics.setColor(digit != MainCanvas.state[11] ? 16777164 : 10066346);
                        MainCanvas.frameGraphics.fillRect((digitX - 3) - 2 + 1, 115, 9, 9);
                        MainCanvas.uiSprites[3].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[3 + digit++], digitX, 115, 17);
                        if(digit - 1 == MainCanvas.state[11])
                        {
                            MainCanvas.drawBlink(MainCanvas.uiSprites[7], 5, digitX, 108, 0, -1, 8);
                            MainCanvas.drawBlink(MainCanvas.uiSprites[7], 4, digitX, 130, 0, 1, 8);
                        }
                    } else
                    {
                        MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, "/", digitX, 115, 17);
                    }
                    digitX += 11;
                }

                break;

            default:
                break;
            }
            MainCanvas.bgSprites[1].paletteIndex = 1;
            MainCanvas.drawSlide();
            MainCanvas.drawSoftKeys();
        }
        if(event == 3)
        {
            // Reset so that the next entry without a request starts at the name.
            pendingCommand = -1;
        }
    }

    /**
     * Confirmation overlay drawn over another screen. Update turns touch input into pendingKey (1
     * or 2) for the screen beneath to act on. Paint redraws that screen, then a box with
     * strings[messageIndex] and the two soft-key texts.
     */
    public static void confirmScreen(final int event)
    {
        if(event == 0)
        {
            pendingKey = 0;
            messageIndex = 177;
            MainCanvas.setSoftKeys(-2, -3);
        }
        if(event == 1)
        {
            MainCanvas.isSoftKeyPressed();
            if(MainCanvas.softKey != 0)
            {
                pendingKey = 1;
                if(MainCanvas.softKey == 2)
                {
                    pendingKey = 2;
                }
                MainCanvas.dropCurrentState();
            }
        }
        if(event == 2)
        {
            // Paints the screen one slot further on the 32-slot ring by advancing stateHead
            // during dispatchState(2), then puts stateHead back before drawing the box.
            final int savedSlot = MainCanvas.stateHead;
            MainCanvas.stateHead = (MainCanvas.stateHead + 1) % 32;
            MainCanvas.dispatchState(2);
            MainCanvas.stateHead = savedSlot;
            MainCanvas.drawBox(5, 34, 166, 152);
            MainCanvas.uiSprites[3].paletteIndex = 3;
            MainCanvas.uiSprites[3].drawWrappedText(MainCanvas.frameGraphics, MainCanvas.strings[messageIndex], 88, 84, 145, 133, 0, true);
            MainCanvas.uiSprites[1].paletteIndex = 1;
            MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[148], 8, 170 + 6, 20);
            MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[149], 168, 170 + 6, 24);
            MainCanvas.drawSoftKeys();
        }
    }

}
