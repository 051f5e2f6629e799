/*
 * Runs a balance-scale puzzle round using the shared state and longState arrays of MainCanvas.
 * Event 0 loads a table of 64-bit puzzle records split into eight level bands. Event 1 steps a
 * sub-state machine that picks a record, shuffles the answer choices and reads left, right and
 * confirm keys. Event 2 draws the scales that the record describes, plus the row of choices.
 * Sub-state 3 must run before 4 so that the shuffle slots and cursor exist, and 5 or 6 show the
 * verdict before control goes back to 3.
 */
package BRBO;

import static BRBO.MainCanvas.*;

import javax.microedition.lcdui.Graphics;

/*
 * Puzzle screen: picks a puzzle from the loaded table, lets the player choose an answer
 * and draws the board.
 */
public final class ScalesRound {

    // event 0 sets up the puzzle table, event 1 updates the current mode, event 2 draws it
    public static void run(int event) {
        switch (event) {
            case 0:
                state = new int[60];
                longState = new long[100];
                // state[59] holds the record shown last; -1 means none, so the first pick is never
                // redrawn.
                state[59] = -1;
                MainCanvas.startRound();
                byte[] fileBuf = MainCanvas.loadResource(39, true);
                // Bytes 0-1 are skipped. The next eight big-endian 16-bit values are shifted right
                // by 3, with the shift applying to the whole sum, and become band ends in
                // state[21..28], while state[20] = 0 is the first start. Example: bytes 0x00 0x50
                // give 80 >> 3 = 10.
                int bufPos = 2;
                state[20] = 0;
                for (int i = 0; i < 8; i++) {
                    state[20 + i + 1] = ((fileBuf[bufPos] & 0xFF) << 8) + (fileBuf[bufPos + 1] & 0xFF) >> 3;
                    bufPos += 2;
                }
                // state[28], the last band end, is the record count, and each record is read as
                // eight big-endian bytes into longState.
                for (int i = 0; i < state[28]; i++) {
                    longState[i] = 0;
                    for (int j = 0; j < 8; j++) {
                        longState[i] = longState[i] << 8;
                        longState[i] += fileBuf[bufPos] & 0xFF;
                        bufPos++;
                    }
                }
                MainCanvas.chooseNextState(2, 0);
                state[57] = 0;
                // As in RouteRound, the sub-state 1 timer starts past its 1500 limit.
                state[58] = 3999;
                break;
            case 1:
                // The frame update mirrors RouteRound: nextState takes effect here, timed-mode
                // expiry forces sub-state 1 with a zeroed timer and a save, and tickCounter runs
                // whenever the sub-state was not 1.
                subState = nextState;
                if (subState != 1) {
                    if (MainCanvas.updateTimedMode()) {
                        nextState = 1;
                        subState = 1;
                        state[58] = 0;
                        MainCanvas.setSoftKeys(-5, -5);
                        MainCanvas.saveProgress();
                    }
                    MainCanvas.tickCounter();
                }
                switch (subState) {
                    case 0:
                        if (MainCanvas.cancelAction()) {
                            nextState = 2;
                        }
                        break;
                    case 1:
                        state[58] += MainCanvas.time;
                        if (state[58] < 1500 && (MainCanvas.keysPressed | MainCanvas.heldAction) == 0) {
                            break;
                        }
                        MainCanvas.advanceState();
                        break;
                    case 2:
                        if (MainCanvas.updateCountdown()) {
                            nextState = 3;
                        }
                        break;
                    case 3: {
                        byte level = MainCanvas.playerLevel;
                        // The level picks one of eight bands, 0 to 7; for example level 30 falls
                        // below 40 and gives band 3.
                        int band = level < 6 ? 0 : level < 12 ? 1 : level < 25 ? 2 : level < 40 ? 3 : level < 55 ? 4 : level < 72 ? 5 : level < 90 ? 6 : 7;
                        // state[1] picks one of five sprite sets, and every frame drawn for a
                        // choice adds state[1]*4.
                        state[1] = (MainCanvas.rng.nextInt() & 0xFFFF) % 5;
                        do {
                            // The redraw keeps state[4] from equalling state[59], the last record
                            // shown, unless the band holds only that record. If a band's range is
                            // empty the modulus is zero and this throws.
                            state[4] = (MainCanvas.rng.nextInt() & 0xFFFF) % (state[20 + band + 1] - state[20 + band]) + state[20 + band];
                        } while (state[4] == state[59] && state[20 + band + 1] - state[20 + band] > 1);
                        state[59] = state[4];
                        // Bits 59-60 of the record, plus two, give the number of choices; a field
                        // of 1, for example, gives 3.
                        state[6] = (int) (((longState[state[4]] & 0x1800000000000000L) >> 59) + 2);
                        for (int k = 0; k < 4; k++) {
                            state[7 + k] = -1;
                            state[12 + k] = -1;
                        }
                        // Fills state[7+slot] with a random permutation of 0..state[6]-1 by
                        // redrawing until an empty slot comes up. The slot that receives item 0 is
                        // saved in state[5] as the correct answer.
                        for (int k = 0; k < state[6]; k++) {
                            do {
                                state[11] = (MainCanvas.rng.nextInt() & 0xFFFF) % state[6];
                            } while (state[7 + state[11]] >= 0);
                            if (k == 0) state[5] = state[11];
                            state[7 + state[11]] = k;
                        }
                        state[11] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                        // state[12..15] becomes a random permutation of the four sprite frames, so
                        // item k is drawn with frame state[12+k] plus the set offset.
                        for (int k = 0; k < 4; k++) {
                            do {
                                state[11] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                            } while (state[12 + state[11]] >= 0);
                            state[12 + state[11]] = k;
                        }
                        // The low two bits give the number of scales shown, 0 to 3. state[30..32]
                        // shuffles which record field each drawn scale reads, and state[33..35]
                        // gives each scale a random mirror flag.
                        state[2] = (int) (longState[state[4]] & 3);
                        for (int k = 0; k < 3; k++) {
                            state[30 + k] = -1;
                        }
                        for (int k = 0; k < state[2]; k++) {
                            do {
                                state[45] = (MainCanvas.rng.nextInt() & 0xFFFF) % state[2];
                            } while (state[30 + state[45]] != -1);
                            state[30 + state[45]] = k;
                        }
                        for (int k = 0; k < 3; k++) {
                            state[33 + k] = (MainCanvas.rng.nextInt() & 0xFFFF) % 2;
                        }
                        // The cursor starts on slot 1, and the selected slot's frame is set as an
                        // animation, which the draw event plays in place of its static frame.
                        state[17] = 1;
                        sprites[0].setAnimation(state[12 + state[7 + state[17]]] + state[1] * 4, true);
                        answerTime = 0;
                        nextState = 4;
                        break;
                    }
                    case 4: {
                        int track = -1;
                        // Left and right move the cursor with wraparound across the state[6] slots
                        // and restart the animation for the new slot; left from slot 0 with 3
                        // choices, for example, goes to slot 2.
                        if ((MainCanvas.keysPressed & 32784) != 0) {
                            track = 11;
                            state[17]--;
                            if (state[17] < 0) state[17] = state[6] - 1;
                            sprites[0].setAnimation(state[12 + state[7 + state[17]]] + state[1] * 4, true);
                        } else if ((MainCanvas.keysPressed & 65600) != 0) {
                            track = 11;
                            state[17]++;
                            if (state[17] >= state[6]) state[17] = 0;
                            sprites[0].setAnimation(state[12 + state[7 + state[17]]] + state[1] * 4, true);
                        } else if ((MainCanvas.keysPressed & 262176) != 0) {
                            track = -1;
                            boolean correct;
                            if (state[17] == state[5]) {
                                nextState = 5;
                                correct = true;
                            } else {
                                nextState = 6;
                                correct = false;
                            }
                            MainCanvas.scoreAnswer(correct);
                        } else if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                            track = 12;
                        }
                        // track is 12 only for any other key, so the track is played only for a
                        // stray key press.
                        if (MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15 && track == 12 && MainCanvas.softKey == 0) {
                            MainCanvas.playTrack(track);
                        }
                        break;
                    }
                    case 5:
                        // fall through
                    case 6:
                        // After the verdict, a key returns to sub-state 3 for a new record.
                        if (MainCanvas.waitForKey()) {
                            nextState = 3;
                        }
                        break;
                }
                break;
            case 2:
                MainCanvas.drawTopBar(frameGraphics, strings[0]);
                MainCanvas.drawTimer();
                switch (subState) {
                    case 0:
                        MainCanvas.drawInfoPanel(false);
                        break;
                    case 1:
                        MainCanvas.drawCenterBox();
                        break;
                    case 2:
                        MainCanvas.drawCountdown(MainCanvas.countdownMs);
                        break;
                    case 4:
                        // fall through
                    case 5:
                        // fall through
                    case 6:
                        MainCanvas.frameGraphics.setColor(14020351);
                        MainCanvas.frameGraphics.fillRect(0, 174, 176, 38);
                        MainCanvas.frameGraphics.setColor(6858447);
                        MainCanvas.frameGraphics.fillRect(0, 183, 176, 20);
                        MainCanvas.uiSprites[1].paletteIndex = 1;
                        MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, strings[175], 88, 165, Graphics.HCENTER);
                        for (int clue = 0; clue < state[2]; clue++) {
                            // Operator precedence makes this (record >> (2 + 19*index)) &
                            // 0x1FFFFF, so field index 0, 1 or 2 starts at bit 2, 21 or 40.
                            state[46] = (int) (longState[state[4]] >> 2 + 19 * state[30 + clue] & 0x1FFFFF);
                            // Bit 9 of the field picks the tilted sprite, and the flip flag sets
                            // its direction; drawPartSequence uses frame 21 plus or minus 1.
                            state[47] = state[46] >> 9 & 1;
                            state[48] = state[33 + clue] > 0 ? -1 : 1;
                            // Placement: one scale sits at (88, 110). Two scales sit at x 44 and
                            // 132 on y 110. Three scales put scale 0 at (88, 79) and the others at
                            // x 44 and 132 on y 139.
                            if (clue == 0 && state[2] != 2) {
                                state[49] = 88;
                            } else if (state[2] - clue == 1) {
                                state[49] = 132;
                            } else {
                                state[49] = 44;
                            }
                            if (state[2] < 3) {
                                state[50] = 110;
                            } else if (clue == 0) {
                                state[50] = 79;
                            } else {
                                state[50] = 139;
                            }
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 21 + state[47] * state[48], state[49], state[50], 0, 0, 0);
                            state[53] = 0;
                            // Counts which of the three 3-bit groups at shifts 16, 13 and 10 are
                            // non-zero. state[53], state[54] and state[55] are then set before
                            // drawPanItems(16), whose argument equals the first shift.
                            for (int i = 0; i < 9; i += 3) {
                                if ((state[46] >> 16 - i & 7) > 0) {
                                    state[53]++;
                                }
                            }
                            // The flip sign mirrors the pans: without a flip this side sits 21
                            // left of the scale, and with a flip 21 right. When tilted, this pan
                            // sits 10 above the scale's y and the other 22 above; level pans both
                            // sit 16 above.
                            state[54] = state[49] - 21 * state[48];
                            state[55] = state[47] > 0 ? state[50] - 10 : state[50] - 16;
                            MainCanvas.drawPanItems(16);
                            state[53] = 0;
                            // The same count for the groups at shifts 6, 3 and 0, drawn on the
                            // opposite pan.
                            for (int i = 0; i < 9; i += 3) {
                                if ((state[46] >> 6 - i & 7) > 0) {
                                    state[53]++;
                                }
                            }
                            state[54] = state[49] + 21 * state[48];
                            state[55] = state[47] > 0 ? state[50] - 22 : state[50] - 16;
                            MainCanvas.drawPanItems(6);
                        }
                        // Centres the row of 25-pixel slots on x 88: with 3 choices the start is
                        // 88 - 37 = 51, giving 51, 76 and 101.
                        state[16] = 88 - state[6] * 25 / 2;
                        for (int choice = 0; choice < state[6]; choice++) {
                            // The selected slot gets a highlight box, its running animation and
                            // two blinking markers below and above it; the other slots use their
                            // static frame.
                            if (choice == state[17]) {
                                MainCanvas.frameGraphics.setColor(11004415);
                                MainCanvas.frameGraphics.fillRect(state[16] - 2, 183, 24, 20);
                                sprites[0].drawAnimated(MainCanvas.frameGraphics, state[16], 184, 0, 0, 0);
                                drawBlink(MainCanvas.uiSprites[5], 0, state[16] + 10, 212, 0, -1, 4);
                                drawBlink(MainCanvas.uiSprites[5], 1, state[16] + 10, 174, 0, 1, 4);
                            } else {
                                sprites[0].drawPartSequence(MainCanvas.frameGraphics, state[12 + state[7 + choice]] + state[1] * 4, state[16], 184, 0, 0, 0);
                            }
                            state[16] += 25;
                        }
                        break;
                }
                if (subState == 5) {
                    MainCanvas.drawAnswerFeedback(true);
                } else if (subState == 6) {
                    MainCanvas.drawAnswerFeedback(false);
                }
                // Counters are shown unless both mode and sub-state are 0; the two branches make
                // the same call.
                if (mode != 0) {
                    MainCanvas.drawCounters();
                } else if (subState > 0) {
                    MainCanvas.drawCounters();
                }
        }
    }
}
