/*
 * Runs two timed puzzle rounds as state machines. Each has one entry point, called with event 0 to
 * set up, 1 to update a frame, 2 to draw and, for the clock round only, 3 to release. Both follow
 * the same round flow: sub-state 0 waits on the info panel, 2 runs the countdown and 3 builds a
 * puzzle. The player then picks one of three options, and a feedback sub-state loops back to 3 for
 * the next puzzle; when the timed mode ends, sub-state 1 shows a closing box until time runs out
 * or a key is pressed. All round data lives in the shared state array, whose slots each round uses
 * in its own way; the clock round also keeps its generated hand values in clockHands.
 */
package BRBO;

import static BRBO.MainCanvas.*;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen {

    /**
     * Start high, start low, end high and end low values of the generated clock pair, each 0..11
     * once sub-state 3 has reduced them; they are copied into state slots 0, 1, 19 and 20.
     */
    public static int[] clockHands;

    /**
     * Clock round: two faces show a start and an end time, the second face steps from the start
     * toward the end, and the player picks the elapsed time from three packed options. Slots 0 and
     * 1 hold the first face, 2 and 3 the animated face, 4 and 5 the correct difference, 19 and 20
     * the end values, 15..17 the options, 18 the correct slot and 11 the shake offset.
     */
    public static void clockRound(int event) {
        if (event == 0) {
            state = new int[21];
            clockHands = new int[4];
            startRound();
            // Slot 11 is the horizontal shake offset, added to one face and subtracted from the
            // other when drawn, so starting at zero keeps both faces still.
            state[9] = 0;
            state[10] = 0;
            state[11] = 0;
            chooseNextState(2, 0);
            // Starts the 3999 countdown used while the intro runs; sub-state 1 later reuses it as a
            // timer from 0.
            state[14] = 3999;
        }

        if (event == 1) {
            // nextState is read once per frame here, so a sub-state chosen later in this frame
            // only runs from the next call.
            subState = nextState;
            if (subState != 1) {
                // When the timed mode reports that it has ended, the round jumps to sub-state 1
                // with slot 14 reset for the closing display; sub-state 1 itself skips this check
                // and tickCounter.
                if (updateTimedMode()) {
                    nextState = subState = 1;
                    state[14] = 0;
                    setSoftKeys(-5, -5);
                    saveProgress();
                }
                tickCounter();
            }
            switch (subState) {
                case 0:
                    if (cancelAction()) {
                        nextState = 2;
                    }
                    break;
                case 1:
                    // Closing box: ends once slot 14 has accumulated 1500 of time, or on any
                    // pressed or held key.
                    state[14] += time;
                    if (state[14] >= 1500 || (keysPressed | heldAction) != 0) {
                        advanceState();
                    }
                    break;
                case 2:
                    if (updateCountdown()) {
                        nextState = 3;
                    }
                    break;
                case 3: {
                    // playerLevel 0..99 maps to a clockLevels row 0..8; e.g. playerLevel 50 gives
                    // row 4.
                    state[12] = playerLevel * 9 / 100;
                    // Bits 4..7 of the row set the snapping: 0 gives free values, 1 makes only the
                    // end high offset a multiple of 3, and 2 also snaps both start values to
                    // multiples of 3.
                    int snap = (clockLevels[state[12]] >> 4) & 0xF;
                    // Bits 0..3 give the number of wrapped axes; 3 is a special case that makes
                    // end low equal start low and is then treated as 0.
                    int wraps = clockLevels[state[12]] & 0xF;

                    // Initialize random puzzle config
                    clockHands[0] = randomRange(0, 11);
                    clockHands[1] = randomRange(0, 11);
                    clockHands[2] = clockHands[0] + randomRange(1, 11);
                    clockHands[3] = randomRange(0, 11);
                    if (snap == 2) {
                        clockHands[0] = randomRange(0, 3) * 3;
                        clockHands[1] = randomRange(0, 3) * 3;
                    }
                    if (snap >= 1) {
                        clockHands[2] = clockHands[0] + randomRange(1, 3) * 3;
                    }
                    if (wraps == 3) {
                        clockHands[3] = clockHands[1];
                        wraps = 0;
                    }
                    // Only the end high value is reduced here; clockHands[0] plus an offset of up
                    // to 11 can reach 22, e.g. 9 + 5 = 14 becomes 2.
                    clockHands[2] %= 12;
                    int wrapped = 0;
                    if (clockHands[0] > clockHands[2]) {
                        wrapped++;
                    }
                    if (clockHands[1] > clockHands[3]) {
                        wrapped++;
                    }
                    // wraps is the number of wrapped axes the answer must show (0..2); swapping
                    // start and end of one axis flips that axis, swapping both flips both, so the
                    // count is forced to match.
                    if (wraps != wrapped) {
                        if (Math.abs(wraps - wrapped) == 1) {
                            swapValues(clockHands, 0, 2);
                        }
                        wrapped = 0;
                        if (clockHands[0] > clockHands[2]) {
                            wrapped++;
                        }
                        if (clockHands[1] > clockHands[3]) {
                            wrapped++;
                        }
                        if (wraps != wrapped) {
                            swapValues(clockHands, 0, 2);
                            swapValues(clockHands, 1, 3);
                        }
                    }
                    // Swapping both pairs exchanges which axis is high and which is low while
                    // keeping the wrapped count, so either axis can carry the wrap.
                    if (randomRange(0, 1) == 0) {
                        swapValues(clockHands, 0, 1);
                        swapValues(clockHands, 2, 3);
                    }

                    state[0] = clockHands[0];
                    state[2] = state[0];
                    state[1] = clockHands[1];
                    state[3] = state[1];
                    state[19] = clockHands[2];
                    state[20] = clockHands[3];
                    // Elapsed time is end minus start on each axis with a borrow, as when
                    // subtracting clock times. For example, start 10:9 and end 2:3 give low
                    // 3-9=-6, which becomes 6 with high 2-10-1=-9, then 3; slot 2 moves from 10 to
                    // 11.
                    state[4] = state[19] - state[0];
                    state[5] = state[20] - state[1];
                    if (state[5] < 0) {
                        state[5] += 12;
                        state[4]--;
                        // The displayed start high value is stepped by one to match the borrow, so
                        // the stepping in sub-state 4 still lands on the end values. It wraps like
                        // the stepping does.
                        state[2] = ++state[2] % 12;
                    }
                    if (state[4] < 0) {
                        state[4] += 12;
                    }
                    // Chooses which of the three option slots holds the answer; sub-state 9 checks
                    // the selection against this slot.
                    state[18] = randomRange(0, 2);

                    // Each option is packed as (high << 8) + low; state[18] marks the correct one
                    state[15 + state[18]] = (state[4] << 8) + state[5];

                    int decoyHigh1;
                    int decoyLow1;
                    int decoyHigh2;
                    int decoyLow2;

                    // Each decoy differs from the answer on some axis by a nonzero offset below
                    // 12. The two decoys differ from each other either on the other axis or by
                    // disjoint offset ranges (1..5 against 6..11), so the three options shown are
                    // always distinct.
                    if (randomRange(0, 1) == 0) {
                        decoyHigh1 = state[4];
                        decoyLow1 = state[5] + randomRange(1, 5);
                        if (randomRange(0, 1) == 0) {
                            decoyHigh2 = decoyHigh1;
                            decoyLow2 = state[5] + randomRange(6, 11);
                        } else {
                            decoyHigh2 = state[4] + randomRange(1, 11);
                            decoyLow2 = decoyLow1;
                        }
                    } else {
                        decoyHigh1 = state[4] + randomRange(1, 5);
                        decoyLow1 = state[5];
                        if (randomRange(0, 1) == 0) {
                            decoyHigh2 = decoyHigh1;
                            decoyLow2 = state[5] + randomRange(1, 11);
                        } else {
                            decoyHigh2 = state[4] + randomRange(6, 11);
                            decoyLow2 = decoyLow1;
                        }
                    }

                    // The decoys fill the two slots after the answer's slot, wrapping round: with
                    // the answer in slot 2 they go to slots 0 and 1. Only the decoys need the
                    // modulo, since slots 4 and 5 are already 0..11.
                    state[15 + (state[18] + 1) % 3] = (decoyHigh1 % 12 << 8) + decoyLow1 % 12;
                    state[15 + (state[18] + 2) % 3] = (decoyHigh2 % 12 << 8) + decoyLow2 % 12;

                    nextState = 4;
                    break;
                }
                case 4:
                    // Each frame moves the second face's high and low values one step, wrapping at
                    // 12, until both equal the end values. Then the step count in slot 10 is
                    // cleared, the selection is emptied and the answer choice opens.
                    if (state[19] == state[2] && state[20] == state[3]) {
                        state[10] = 0;
                        answerTime = 0;
                        selIndex = -1;
                        nextState = 9;
                        break;
                    }
                    state[10]++;
                    if (state[19] != state[2]) {
                        state[2] = ++state[2] % 12;
                    }
                    if (state[20] != state[3]) {
                        state[3] = ++state[3] % 12;
                    }
                    break;
                case 7:
                case 8:
                    // Slot 11 flips sign every frame so the faces shake. A correct answer leaves
                    // it at 0, while a wrong answer sets it to 1 first; any key starts the next
                    // puzzle and stops the shake.
                    state[11] = -state[11];
                    if (waitForKey()) {
                        nextState = 3;
                        state[11] = 0;
                    }
                    break;
                case 9:
                    moveSelection(1, 3);
                    // Keys in mask 262176 submit the current selection, which is checked against
                    // the answer slot in 18.
                    if ((keysPressed & 262176) != 0) {
                        if (checkAnswer(state[18])) {
                            nextState = 7;
                        } else {
                            state[11] = 1;
                            nextState = 8;
                        }
                    }
                    break;
            }
        }

        if (event == 2) {
            drawTopBar(frameGraphics, strings[5]);
            drawTimer();
            if (subState == 2 || subState == 1 || subState == 0) {
                if (subState == 1) {
                    drawCenterBox();
                } else if (subState == 0) {
                    drawInfoPanel(false);
                } else {
                    drawCountdown(countdownMs);
                }
            } else {
                // The faces shift by slot 11 in opposite directions; the first shows the start
                // values, the second the animated values.
                drawClockFace(44 + state[11], 60, state[0], state[1], playerLevel);
                drawClockFace(132 - state[11], 60, state[2], state[3], playerLevel);
                // The marker between the faces is visible while the frame time modulo 600 is above
                // 300, and stays lit during feedback.
                if (subState == 7 || subState == 8 || currentFrameTime % 600L > 300L) {
                    uiSprites[5].drawPartSequence(frameGraphics, 2, 85, 
                            60, 0, 0, 0);
                }
                if (subState == 9 || subState == 7 || subState == 8) {
                    for (int option = 0; option < 3; option++) {
                        // Each option unpacks into a high and a low value; the low value is
                        // multiplied by 5, so a low of 6 shows as 30.
                        drawTimeChoice(110 + option * 22, state[15 + option] >> 8, (state[15 + option] & 255) * 5, option == selIndex);
                    }
                }
                uiSprites[1].paletteIndex = 1;
                uiSprites[1].drawText(frameGraphics, strings[156], 88, 176, Graphics.HCENTER);
            }
            if (subState == 7) {
                drawAnswerFeedback(true);
            } else if (subState == 8) {
                drawAnswerFeedback(false);
            }
            // Counters are hidden only while the info panel is shown in mode 0.
            if (mode != 0 || subState > 0) {
                drawCounters();
            }
        }

        if (event == 3) {
            // Released on exit; event 0 allocates it again.
            clockHands = null;
        }
    }

    /**
     * Printing round: a pattern of eight cells is drawn above three candidate rows, and the player
     * picks the row drawn from the same slots as the pattern. Slots 2..9 hold the pattern, 14 and
     * 22 start the other rows' data, 11..13 hold row y positions, 30 the highlight y and 39 the
     * correct index.
     */
    public static void printingRound(int event) {
        if (event == 0) {
            state = new int[40];
            startRound();
            chooseNextState(2, 0);
            state[37] = 0;
            state[38] = 3999;
        }
        if (event == 1) {
            subState = nextState;
            if (subState != 1) {
                if (updateTimedMode()) {
                    nextState = 1;
                    subState = 1;
                    state[38] = 0;
                    setSoftKeys(-5, -5);
                    saveProgress();
                }
                tickCounter();
            }
            switch (subState) {
                case 0:
                    if (cancelAction()) {
                        nextState = 2;
                    }
                    break;
                case 1:
                    // Closing box: slot 0 accumulates time, and 1500 or any key ends it.
                    state[0] += time;
                    if (state[0] >= 1500 || (keysPressed | heldAction) != 0) {
                        advanceState();
                    }
                    break;
                case 2:
                    if (updateCountdown()) {
                        nextState = 3;
                    }
                    break;
                case 3:
                    state[1] = playerLevel;
                    // Find the last table row whose threshold is reached
                    for (levelIdx = 0; levelIdx < stageTable.length - 1 && stageTable[levelIdx + 1][0] <= state[1] + 1; levelIdx++);
                    // Columns 1..3 of the chosen row are stored in slots 10, 32 and 33 of the
                    // array passed to fillRandomBoard and evolveBoard.
                    state[10] = stageTable[levelIdx][1];
                    state[32] = stageTable[levelIdx][2];
                    state[33] = stageTable[levelIdx][3];
                    fillRandomBoard(state, 2);
                    // Masking to 16 bits keeps the value non-negative before % 3, so the correct
                    // row lands at y 135, 155 or 175 with index 0, 1 or 2.
                    switch ((rng.nextInt() & 65535) % 3) {
                        case 0:
                            state[11] = 135;
                            state[39] = 0;
                            break;
                        case 1:
                            state[11] = 155;
                            state[39] = 1;
                            break;
                        case 2:
                            state[11] = 175;
                            state[39] = 2;
                            break;
                    }
                    // The offsets 2, 14 and 22 are the same ones drawRow reads for the correct row
                    // and the two other rows.
                    evolveBoard(state, 2, 14, 22);
                    // The other rows take the remaining positions: a correct row at 135 leaves 155
                    // and 175, at 155 leaves 135 and 175, and at 175 leaves 135 and 155, so the
                    // three y values always differ.
                    state[12] = 135;
                    if (state[12] == state[11]) {
                        state[12] = 155;
                    }
                    state[13] = 155;
                    if (state[13] == state[11] || state[13] == state[12]) {
                        state[13] = 175;
                    }
                    state[34] = 5;
                    state[35] = 5;
                    state[36] = 5;
                    // The highlight starts on the middle row, matching selIndex 1.
                    state[30] = 155;
                    selIndex = 1;
                    answerTime = 0;
                    nextState = 4;
                    break;
                case 4:
                    if ((keysPressed | heldAction) != 0) {
                        moveSelection(1, 3);
                        // Index i highlights the row at 135 + 20i, which uses the same encoding as
                        // state[39], so checkAnswer compares like with like.
                        switch (selIndex) {
                            case 0:
                                state[30] = 135;
                                break;
                            case 1:
                                state[30] = 155;
                                break;
                            case 2:
                                state[30] = 175;
                                break;
                        }
                        if ((keysPressed & 262176) != 0) {
                            if (checkAnswer(state[39])) {
                                nextState = 5;
                            } else {
                                nextState = 6;
                            }
                        }
                    }
                    break;
                case 5:
                case 6:
                    if (waitForKey()) {
                        nextState = 3;
                    }
                    break;
            }
        }
        if (event == 2) {
            drawTopBar(frameGraphics, strings[2]);
            drawTimer();
            if (subState == 2 || subState == 1 || subState == 0) {
                if (subState == 1) {
                    drawCenterBox();
                } else if (subState == 0) {
                    drawInfoPanel(false);
                } else {
                    drawCountdown(countdownMs);
                }
            } else {
                sprites[0].paletteIndex = 0;
                // levelIdx is reused here as the column counter 0..7. A cell holding 12 is not
                // drawn; any other value selects sprite part column + value * 8.
                for (levelIdx = 0; levelIdx < 8; levelIdx++) {
                    if (state[2 + levelIdx] != 12) {
                        sprites[0].drawPartSequence(frameGraphics, levelIdx + state[2 + levelIdx] * 8, 20, 45, 0, 0, 0);
                    }
                }
                sprites[0].drawPartSequence(frameGraphics, 96, 20, 45, 0, 0, 0);
                frameGraphics.setColor(9961204);
                // The highlight bar starts 3 above the selected row's y and is 20 tall, drawn
                // before the rows so they appear on top.
                frameGraphics.fillRect(20, state[30] - 3, 153, 20);
                sprites[0].drawPartSequence(frameGraphics, 111, 117, 70, 0, 0, 0);
                drawBlink(uiSprites[5], 2, 5, state[30] + 5, -2, 0, 8);
                drawRow(37, state[11], state, 2, state[34]);
                drawRow(37, state[12], state, 14, state[35]);
                drawRow(37, state[13], state, 22, state[36]);
                // Dashed vertical line
                frameGraphics.setColor(14840383);
                // Segments are 5 long with gaps of 2, running from y 23 to a last segment at
                // 212..217.
                for (int y = 23; y + 5 < 220; y += 7) {
                    frameGraphics.drawLine(45, y, 45, y + 5);
                }
                uiSprites[1].paletteIndex = 1;
                uiSprites[1].drawText(frameGraphics, strings[174], 88, 115, Graphics.HCENTER);
            }
            if (subState == 5) {
                drawAnswerFeedback(true);
            } else if (subState == 6) {
                drawAnswerFeedback(false);
            }
            if (mode != 0 || subState > 0) {
                drawCounters();
            }
        }
    }
}
