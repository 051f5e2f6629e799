/*
 * Runs one timed matching puzzle as an event-driven screen. run(0) allocates the shared
 * MainCanvas.state array and sets up the round, run(1) advances a sub-state machine once per
 * frame, and run(2) draws the current sub-state. Sub-states 0 to 2 show an info panel, a box shown
 * once the timed mode reports completion, and a countdown. Sub-state 3 builds a base grid, a
 * reflected copy of it at index 27 and two altered copies at 52 and 77, and places them in three
 * slots in random order. Sub-state 4 moves a cursor across the slots and checks the pick, and 5 or
 * 6 show the result until a key starts the next puzzle. Update and draw share every value through
 * fixed indices in state, so both must agree on what each index holds.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;

public final class MirrorRound {

    // event 0 initialises the screen, 1 updates it, 2 draws it
    public static void run(int event) {
        if (event == 0) {
            // A fresh 123-entry array replaces whatever the previous screen left in the shared
            // state field. Indices 2, 27, 52 and 77 start four board areas of 25 entries each, and
            // 102 to 122 hold the side length, draw positions, slots and timers.
            MainCanvas.state = new int[123];
            MainCanvas.startRound();
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[119] = 0;
            MainCanvas.state[120] = 3999;
            MainCanvas.state[121] = -1;
        }

        if (event == 1) {
            // Transitions written to nextState only take effect on the next update call. The draw
            // call in between still sees the old mode.
            MainCanvas.subState = MainCanvas.nextState;
            if (MainCanvas.subState != 1) {
                // Once the timed mode reports completion, sub-state 1 is forced for this frame.
                // state[120] is reset because sub-state 1 uses it as a time accumulator.
                if (MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.subState = 1;
                    MainCanvas.state[120] = 0;
                    MainCanvas.setSoftKeys(-5, -5);
                    MainCanvas.saveProgress();
                }
                // tickCounter runs on every frame outside sub-state 1, including the frame on
                // which the timed mode ends.
                MainCanvas.tickCounter();
            }

            switch (MainCanvas.subState) {
                case 0:
                    if (MainCanvas.cancelAction()) {
                        MainCanvas.nextState = 2;
                    }
                    break;
                case 1:
                    // Sub-state 1 ends after 1500 accumulated time or as soon as any key is down
                    // or pressed.
                    MainCanvas.state[120] += MainCanvas.time;
                    // Worked example: with a frame time of 40, the box stays for 38 frames (37 ×
                    // 40 = 1480 is still below 1500, 38 × 40 = 1520 is not) unless a key ends it
                    // sooner.
                    if (MainCanvas.state[120] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        MainCanvas.advanceState();
                    }
                    break;
                case 2:
                    if (MainCanvas.updateCountdown()) {
                        MainCanvas.nextState = 3;
                    }
                    break;
                case 3:
                    // The level is kept in state[0] so that both mutateBoard calls below receive
                    // the same level as generateBoard.
                    MainCanvas.state[0] = MainCanvas.playerLevel;
                    // Masking to the low 16 bits makes the value 0..65535, so % 4 yields a variant
                    // from 0 to 3 that can never be negative. The variant picks one of the four
                    // layouts below and is passed to reflectBoard.
                    MainCanvas.state[1] = (MainCanvas.rng.nextInt() & 65535) % 4;
                    // generateBoard fills the base board from index 2 for this level. The side
                    // length read afterwards from state[102] drives reflectBoard, mutateBoard, the
                    // centring offset and the draw loop.
                    MainCanvas.generateBoard(MainCanvas.state, 2, MainCanvas.state[0]);
                    // Each variant sets two position pairs. The first pair is the base grid origin
                    // (103/104) for drawing. The second pair (117/118) is where board 27 is drawn
                    // in sub-states 5 and 6.
                    switch (MainCanvas.state[1]) {
                        case 0:
                            MainCanvas.state[103] = 66;
                            MainCanvas.state[104] = 21;
                            MainCanvas.state[117] = 66;
                            MainCanvas.state[118] = 77;
                            break;
                        case 1:
                            MainCanvas.state[103] = 39;
                            MainCanvas.state[104] = 48;
                            MainCanvas.state[117] = 95;
                            MainCanvas.state[118] = 48;
                            break;
                        case 2:
                            MainCanvas.state[103] = 40;
                            MainCanvas.state[104] = 74;
                            MainCanvas.state[117] = 93;
                            MainCanvas.state[118] = 21;
                            break;
                        case 3:
                            MainCanvas.state[103] = 40;
                            MainCanvas.state[104] = 22;
                            MainCanvas.state[117] = 93;
                            MainCanvas.state[118] = 75;
                            break;
                    }
                    // Board 27 is derived from the base board using the side state[102] and the
                    // variant, so the correct choice changes with the variant picked above.
                    MainCanvas.reflectBoard(MainCanvas.state, 2, 27, MainCanvas.state[102], MainCanvas.state[1]);
                    // The mask keeps the result in 0..2. state[107] is the x of the board at 27,
                    // and state[122] is its slot: 5 is slot 0, 65 is slot 1, 125 is slot 2. These
                    // match the cursor positions in sub-state 4.
                    switch ((MainCanvas.rng.nextInt() & 65535) % 3) {
                        case 0:
                            MainCanvas.state[107] = 5;
                            MainCanvas.state[122] = 0;
                            break;
                        case 1:
                            MainCanvas.state[107] = 65;
                            MainCanvas.state[122] = 1;
                            break;
                        case 2:
                            MainCanvas.state[107] = 125;
                            MainCanvas.state[122] = 2;
                            break;
                    }
                    // A y of 145 puts all three choices inside the panel that the draw code fills
                    // from y 143 downward.
                    MainCanvas.state[108] = 145;
                    // The first decoy goes to 52 and is built from board 27. This call passes -1
                    // as its fourth argument, where the second call passes 52, the index of the
                    // first decoy.
                    MainCanvas.mutateBoard(MainCanvas.state, 27, 52, -1, MainCanvas.state[102], MainCanvas.state[0]);
                    MainCanvas.state[109] = 5;
                    // The two decoys fill the slots that board 27 leaves free, in left-to-right
                    // order. Example: with board 27 at 65, board 52 keeps 5, and board 77 tries
                    // 65, finds it taken and moves to 125. With board 27 at 125, the decoys get 5
                    // and 65.
                    if (MainCanvas.state[109] == MainCanvas.state[107]) {
                        MainCanvas.state[109] = 65;
                    }
                    MainCanvas.state[110] = 145;
                    MainCanvas.mutateBoard(MainCanvas.state, 27, 77, 52, MainCanvas.state[102], MainCanvas.state[0]);
                    MainCanvas.state[111] = 65;
                    if (MainCanvas.state[111] == MainCanvas.state[107] || MainCanvas.state[111] == MainCanvas.state[109]) {
                        MainCanvas.state[111] = 125;
                    }
                    MainCanvas.state[112] = 145;
                    MainCanvas.state[115] = 65;
                    // The cursor starts on the middle slot: selIndex 1 corresponds to the
                    // state[115] value of 65 set just above.
                    MainCanvas.selIndex = 1;
                    MainCanvas.answerTime = 0;
                    MainCanvas.nextState = 4;
                    break;
                case 4:
                    // Frames with no input change nothing, so state[115] keeps the previous cursor
                    // slot.
                    if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        // moveSelection updates selIndex from the input. The switch below maps the
                        // index to the same x values 5, 65 and 125 that the three boards use.
                        MainCanvas.moveSelection(0, 3);
                        switch (MainCanvas.selIndex) {
                            case 0:
                                MainCanvas.state[115] = 5;
                                break;
                            case 1:
                                MainCanvas.state[115] = 65;
                                break;
                            case 2:
                                MainCanvas.state[115] = 125;
                                break;
                        }
                        // Only keys in the 262176 mask submit the choice. Any other input only
                        // moves the cursor.
                        if ((MainCanvas.keysPressed & 262176) != 0) {
                            // Choosing the slot of board 27 leads to sub-state 5; any other slot
                            // leads to sub-state 6.
                            if (MainCanvas.checkAnswer(MainCanvas.state[122])) {
                                MainCanvas.nextState = 5;
                            } else {
                                MainCanvas.nextState = 6;
                            }
                        }
                    }
                    break;
                case 5:
                case 6:
                    // After either result, the wait ends by building a new round in sub-state 3.
                    if (MainCanvas.waitForKey()) {
                        MainCanvas.nextState = 3;
                    }
                    break;
            }
        }

        if (event == 2) {
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[11]);
            MainCanvas.drawTimer();
            // The grids and choices are drawn only in sub-states 3 to 6. Sub-states 0 to 2 draw
            // their own screens instead.
            if (MainCanvas.subState != 2 && MainCanvas.subState != 1 && MainCanvas.subState != 0) {
                // The offset centres a grid of side × 11 pixels in a 44-pixel area. Side 2 spans
                // 22 pixels, giving an offset of 11. Side 3 spans 33 pixels, giving 5, half of 11
                // rounded down. Side 4 fills the area, giving 0. Any other side leaves state[113]
                // as it was.
                switch (MainCanvas.state[102]) {
                    case 2:
                        MainCanvas.state[113] = 11;
                        break;
                    case 3:
                        MainCanvas.state[113] = 5;
                        break;
                    case 4:
                        MainCanvas.state[113] = 0;
                        break;
                }
                // The loop counter is the shared MainCanvas.cellIdx field, so it keeps its final
                // value after drawing.
                for (MainCanvas.cellIdx = 0; MainCanvas.cellIdx < MainCanvas.state[102] * MainCanvas.state[102]; ++MainCanvas.cellIdx) {
                    // getColor and getShape both decode the same cell value: one gives the palette
                    // index, the other the sprite part.
                    MainCanvas.sprites[0].paletteIndex = MainCanvas.getColor(MainCanvas.state[2 + MainCanvas.cellIdx]);
                    // Example with side 3: cell 5 is column 2, row 1, so x = 22 + state[103] + 5
                    // and y = 11 + state[104] + 5.
                    MainCanvas.state[105] = MainCanvas.cellIdx % MainCanvas.state[102] * 11 + MainCanvas.state[103] + MainCanvas.state[113];
                    MainCanvas.state[106] = MainCanvas.cellIdx / MainCanvas.state[102] * 11 + MainCanvas.state[104] + MainCanvas.state[113];
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.getShape(MainCanvas.state[2 + MainCanvas.cellIdx]), MainCanvas.state[105], MainCanvas.state[106], 0, 0, 0);
                }
                MainCanvas.state[105] = 88;
                MainCanvas.state[106] = 70;
                // The part index is 6 plus the variant, so each of the four variants draws its own
                // part, 6 to 9, at the fixed point 88,70.
                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[1] + 6, MainCanvas.state[105], MainCanvas.state[106], 0, 0, 0);
                // Only while choosing is the part 12 marker drawn, at a point that depends on the
                // variant. In sub-states 5 and 6, board 27 appears at its second position instead.
                if (MainCanvas.subState == 4) {
                    switch (MainCanvas.state[1]) {
                        case 0:
                            MainCanvas.state[105] = 83;
                            MainCanvas.state[106] = 90;
                            break;
                        case 1:
                            MainCanvas.state[105] = 113;
                            MainCanvas.state[106] = 60;
                            break;
                        case 2:
                            MainCanvas.state[105] = 108;
                            MainCanvas.state[106] = 45;
                            break;
                        case 3:
                            MainCanvas.state[105] = 108;
                            MainCanvas.state[106] = 85;
                            break;
                    }
                    MainCanvas.sprites[0].paletteIndex = 3;
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 12, MainCanvas.state[105], MainCanvas.state[106], 0, 0, 0);
                } else if (MainCanvas.subState == 5 || MainCanvas.subState == 6) {
                    MainCanvas.drawBoard(MainCanvas.state, 27, MainCanvas.state[117] + MainCanvas.state[113], MainCanvas.state[118] + MainCanvas.state[113]);
                }
                // The panel is filled after the main grid, from y 143 for 48 rows across the full
                // 176-pixel width, and the three choices are drawn on top of it.
                MainCanvas.frameGraphics.setColor(13625054);
                MainCanvas.frameGraphics.fillRect(0, 143, 176, 48);
                // All three choices use the same state[113] centring offset as the main grid.
                MainCanvas.drawBoard(MainCanvas.state, 27, MainCanvas.state[107] + MainCanvas.state[113], MainCanvas.state[108] + MainCanvas.state[113]);
                MainCanvas.drawBoard(MainCanvas.state, 52, MainCanvas.state[109] + MainCanvas.state[113], MainCanvas.state[110] + MainCanvas.state[113]);
                MainCanvas.drawBoard(MainCanvas.state, 77, MainCanvas.state[111] + MainCanvas.state[113], MainCanvas.state[112] + MainCanvas.state[113]);
                MainCanvas.uiSprites[1].paletteIndex = 1;
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[173], 88, 125, Graphics.HCENTER);
                // The arrows sit 22 pixels right of the cursor slot, over the middle of a 44-pixel
                // board. The upper arrow is at 145 - 10 = 135 and the lower one at 145 + 44 + 10 =
                // 199.
                MainCanvas.state[105] = MainCanvas.state[115] + 22;
                MainCanvas.state[106] = 145;
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, MainCanvas.state[105], MainCanvas.state[106] - 10, 0, -2, 8);
                MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, MainCanvas.state[105], MainCanvas.state[106] + 44 + 10, 0, 2, 8);
            } else {
                // Sub-states 1, 0 and 2 each draw a single overlay: the completion box, the info
                // panel with false passed, or the countdown for countdownMs.
                if (MainCanvas.subState == 1) {
                    MainCanvas.drawCenterBox();
                } else if (MainCanvas.subState == 0) {
                    MainCanvas.drawInfoPanel(false);
                } else {
                    MainCanvas.drawCountdown(MainCanvas.countdownMs);
                }
            }

            // Counters are skipped only in sub-state 0 while mode is 0.
            if (MainCanvas.mode != 0 || MainCanvas.subState > 0) {
                MainCanvas.drawCounters();
            }

            // Sub-state 5 returns early, so the false scoreboard is only drawn in sub-state 6.
            if (MainCanvas.subState == 5) {
                MainCanvas.drawAnswerFeedback(true);
                return;
            }
            if (MainCanvas.subState == 6) {
                MainCanvas.drawAnswerFeedback(false);
            }
        }

    }
}
