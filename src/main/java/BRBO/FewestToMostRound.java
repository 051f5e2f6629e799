/*
 * Runs one minigame round in which the board shows four groups of cells, one per direction, and
 * the player must press the directions in order from the smallest group to the largest. run is
 * called once with event 0 to set up layout and storage, then repeatedly with 1 for logic and 2
 * for drawing. The logic step copies nextState into subState before dispatching, so each
 * transition takes effect on the following call. All working data lives in the shared
 * MainCanvas.state and longState arrays, which the draw step both reads and writes, since it runs
 * down the highlight timers and reuses scratch slots. Sub-state 3 generates a level, 7 slides it
 * in, 4 takes input, 5 or 6 shows the result, and 8 slides it out before 3 runs again.
 */
package BRBO;

public final class FewestToMostRound {

    /**
     * event selects the phase: 0 initialises, 1 advances the logic, 2 draws; any other value does
     * nothing.
     */
    public static void run(int event) {

        switch (event) {
            case 0: // init
                // Slots 0..199 are working registers and tables shared with the draw step; the
                // level being played is copied into slot 200 in sub-state 3 so the draw step can
                // read it.
                MainCanvas.state = new int[201]; // slot 200 holds the level being played
                MainCanvas.longState = new long[7];
                MainCanvas.startRound();

                MainCanvas.state[1] = 0;
                // state[30] is the horizontal slide offset read by the draw step; 176 is the
                // starting value that sub-state 7 halves down to 1.
                MainCanvas.state[30] = 176;
                MainCanvas.state[5] = 0;
                // state[4] and state[6] span 19 to 220, and state[8] is its midpoint 19 + 201 / 2
                // = 119; with state[7] = 88 this is the centre point where the direction arrows
                // are drawn.
                MainCanvas.state[4] = 19;
                MainCanvas.state[7] = 88;
                MainCanvas.state[6] = 220 - MainCanvas.state[4];
                MainCanvas.state[8] = MainCanvas.state[4] + (MainCanvas.state[6] / 2);

                MainCanvas.state[2] = 19;
                MainCanvas.state[3] = 19;
                // The cell pitch is the cell size plus 2, giving 21 pixels each way.
                MainCanvas.state[13] = MainCanvas.state[2] + 2;
                MainCanvas.state[14] = MainCanvas.state[3] + 2;
                // The grid origin sits four pitches before the centre: 88 - 84 + 1 = 5 across and
                // 119 - 84 + 1 = 36 down, so the 8-by-8 board is centred on the arrows.
                MainCanvas.state[11] = MainCanvas.state[7] - MainCanvas.state[13] * 4 + 1;
                MainCanvas.state[12] = MainCanvas.state[8] - MainCanvas.state[14] * 4 + 1;

                // Seeds the frame clock so that the first logic tick measures its delta from
                // setup.
                MainCanvas.longState[1] = System.currentTimeMillis();

                // Clears state[3..6], which from here on serve as the per-direction highlight
                // timers; the layout values they held have already been used to derive slots 8, 13
                // and 14.
                for (int i = 0; i < 4; ++i) {
                    MainCanvas.state[3 + i] = 0;
                }

                MainCanvas.chooseNextState(2, 0);

                MainCanvas.state[36] = 0;
                // The first two entries of longState hold the previous and current frame
                // times. Entry 2 is their difference in milliseconds.
                MainCanvas.state[37] = 3999;
                break;
            case 1: // logic
                // A transition written to nextState on the previous call takes effect here, so
                // every sub-state body runs for at least one whole tick.
                MainCanvas.subState = MainCanvas.nextState;
                if (MainCanvas.subState != 1) {
                    // While sub-state 1 is showing, the timed mode and the counter are not
                    // advanced. When updateTimedMode returns true, the round is forced into
                    // sub-state 1 on this same tick, overriding the sub-state about to run, and
                    // progress is saved.
                    if (MainCanvas.updateTimedMode()) {
                        MainCanvas.nextState = 1;
                        MainCanvas.subState = 1;
                        // state[37] accumulates milliseconds for sub-state 1; starting it at 0
                        // keeps that screen up for 1500 ms unless a key is pressed.
                        MainCanvas.state[37] = 0;
                        MainCanvas.setSoftKeys(-5, -5);
                        MainCanvas.saveProgress();
                    }
                    MainCanvas.tickCounter();
                }
                // The delta computed here is used by the draw step to run down the highlight
                // timers.
                MainCanvas.longState[0] = MainCanvas.longState[1];
                MainCanvas.longState[1] = System.currentTimeMillis();
                MainCanvas.longState[2] = MainCanvas.longState[1] - MainCanvas.longState[0];
                switch (MainCanvas.subState) {
                    case 0:
                        if (MainCanvas.cancelAction()) {
                            MainCanvas.nextState = 2;
                        }
                        break;
                    case 1:
                        MainCanvas.state[37] += MainCanvas.time;
                        // Leaves after 1500 ms of accumulated time or on any key or held action,
                        // whichever comes first.
                        if (MainCanvas.state[37] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                            MainCanvas.advanceState();
                        }
                        break;
                    case 2:
                        if (MainCanvas.updateCountdown()) {
                            MainCanvas.nextState = 3;
                        }
                        break;
                    case 3: {
                        // Each level reads one byte of fewestToMostLevels. For example, playerLevel
                        // 10 reads index 10 * 30 / 100 = 3.
                        int row = ((MainCanvas.playerLevel - 0) * 30) / 100;
                        // The draw step reads the level from slot 200, not from playerLevel.
                        MainCanvas.state[200] = MainCanvas.playerLevel;
                        MainCanvas.state[26] = 0;
                        // Empties the 64-cell ownership board at state[132..195], where row = cell
                        // / 8, column = cell % 8, and -1 means free.
                        for (int i = 0; i < 64; ++i) {
                            MainCanvas.state[132 + i] = -1;
                        }
                        // Clears the per-direction answered flags at state[196..199].
                        for (int i = 0; i < 4; ++i) {
                            MainCanvas.state[196 + i] = 0;
                        }
                        // The high nibble is the size of the smallest group. The low nibble is how
                        // many following groups grow by 1; the other 3 - state[32] groups grow by
                        // at least 3.
                        MainCanvas.state[28] = (MainCanvas.fewestToMostLevels[row] >> 4) & 0xF;
                        MainCanvas.state[32] = MainCanvas.fewestToMostLevels[row] & 0xF;
                        int closeGrowth = MainCanvas.state[32] * 1;
                        int farGrowth = (3 - MainCanvas.state[32]) * 3;
                        // spread still available for random gaps between the group sizes
                        int spare = (15 - (MainCanvas.state[28] + closeGrowth + farGrowth)) - 0;
                        // For example, a smallest size of 2 with state[32] = 1 gives closeGrowth
                        // 1, farGrowth 6 and spare 6. The sizes become 2, 3, then 6 plus an extra,
                        // and so on. Extras never exceed spare, so the largest size stays at or
                        // below 15, the room each group has in its list at state[72 + group * 15].
                        int count = 0;
                        MainCanvas.state[40 + count] = MainCanvas.state[28];
                        count++;
                        for (int i = 0; i < MainCanvas.state[32]; ++i) {
                            int extra = 0;
                            if (spare > 0) {
                                // The modulus is never 0 here, because this branch only runs while
                                // spare > 0.
                                int limit = spare < 1 ? spare : 1;
                                extra = ((MainCanvas.rng.nextInt() & 0x7fffffff) % limit) + 0;
                                spare -= extra;
                            }
                            MainCanvas.state[40 + count] = (MainCanvas.state[40 + count - 1] + 1) + extra;
                            count++;
                        }
                        for (int i = 0; i < 3 - MainCanvas.state[32]; ++i) {
                            int extra = 0;
                            if (spare > 0) {
                                // Each far step adds a random extra from 0 to min(spare, 9) - 1,
                                // which is taken out of spare.
                                int limit = spare < 9 ? spare : 9;
                                extra = ((MainCanvas.rng.nextInt() & 0x7fffffff) % limit) + 0;
                                spare -= extra;
                            }
                            MainCanvas.state[40 + count] = (MainCanvas.state[40 + count - 1] + 3) + extra;
                            count++;
                        }
                        // Shuffles the four sizes so the smallest lands on a random direction;
                        // each pass swaps slot i with a random slot from 0 to 3.
                        for (int i = 0; i < 4; ++i) {
                            MainCanvas.state[19] = MainCanvas.state[40 + i];
                            MainCanvas.state[18] = ((MainCanvas.rng.nextInt() & 0x7fffffff) % 4) + 0;
                            MainCanvas.state[40 + i] = MainCanvas.state[40 + MainCanvas.state[18]];
                            MainCanvas.state[40 + MainCanvas.state[18]] = MainCanvas.state[19];
                        }
                        // Selection pass that writes group indices into state[68..71] by ascending
                        // size. Each round keeps the smallest size that is above the previous pick
                        // (state[34]) and not above state[33]. Before the shuffle, sizes strictly
                        // increase, so no two groups tie.
                        MainCanvas.state[33] = 15;
                        MainCanvas.state[34] = 0;
                        for (int i = 0; i < 4; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                if (MainCanvas.state[40 + j] <= MainCanvas.state[33] && MainCanvas.state[40 + j] > MainCanvas.state[34]) {
                                    MainCanvas.state[33] = MainCanvas.state[40 + j];
                                    MainCanvas.state[18] = j;
                                }
                            }
                            MainCanvas.state[68 + i] = MainCanvas.state[18];
                            MainCanvas.state[34] = MainCanvas.state[33];
                            MainCanvas.state[33] = 15;
                        }
                        // Places each group's cells. state[23] counts cells placed, and cell
                        // numbers 0..23 are local to the group's strip of the board. The local
                        // number, not the board cell, is stored in the group's list.
                        for (MainCanvas.state[24] = 0; MainCanvas.state[24] < 4; ++MainCanvas.state[24]) {
                            MainCanvas.state[23] = 0;
                            // First, up to two cells (fewer for a group of size 0 or 1) are drawn
                            // from local cells 9..14, which fall in the middle of the strip.
                            MainCanvas.state[20] = 2 < MainCanvas.state[40 + MainCanvas.state[24]] ? 2 : MainCanvas.state[40 + MainCanvas.state[24]];
                            for (int i = 0; i < 6; ++i) {
                                MainCanvas.state[44 + i] = i + 9;
                            }
                            for (int i = 0; i < 6; ++i) {
                                // Draws without replacement: a random index is picked among the
                                // state[17] candidates still left, then, unless the target is met,
                                // that slot is overwritten with the last remaining candidate.
                                MainCanvas.state[17] = (6 - 0) - i;
                                MainCanvas.state[18] = ((MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[17]) + 0;
                                MainCanvas.state[21] = MainCanvas.state[44 + MainCanvas.state[18]];
                                // map the candidate cell into this group's part of the board
                                switch (MainCanvas.state[24]) {
                                    // Group 0 fills rows 0..2, putting local cell c at row c % 3
                                    // and column c / 3. Group 1 fills columns 5..7, group 2 rows
                                    // 5..7, and group 3 columns 0..2. For example, c = 9 gives
                                    // board cell 3 for group 0 and 29 (row 3, column 5) for group
                                    // 1. The strips overlap at the corners.
                                    case 0:
                                        MainCanvas.state[22] = ((MainCanvas.state[21] % 3) * 8) + (MainCanvas.state[21] / 3);
                                        break;
                                    case 1:
                                        MainCanvas.state[22] = 5 + ((MainCanvas.state[21] / 3) * 8) + (MainCanvas.state[21] % 3);
                                        break;
                                    case 2:
                                        MainCanvas.state[22] = 40 + ((MainCanvas.state[21] % 3) * 8) + (MainCanvas.state[21] / 3);
                                        break;
                                    case 3:
                                        MainCanvas.state[22] = ((MainCanvas.state[21] / 3) * 8) + (MainCanvas.state[21] % 3);
                                        break;
                                }
                                // A cell already owned by any group, this one included, is skipped
                                // but still removed from the candidates.
                                if (MainCanvas.state[132 + MainCanvas.state[22]] == -1) {
                                    MainCanvas.state[72 + (MainCanvas.state[24] * 15) + MainCanvas.state[23]] = MainCanvas.state[21];
                                    MainCanvas.state[132 + MainCanvas.state[22]] = MainCanvas.state[24];
                                    MainCanvas.state[23] += 1;
                                }
                                if (MainCanvas.state[23] >= MainCanvas.state[20]) {
                                    break;
                                }
                                MainCanvas.state[44 + MainCanvas.state[18]] = MainCanvas.state[44 + ((MainCanvas.state[17] - 1) - 0)];
                            }
                            // Second phase: the target becomes the full size and, if the group is
                            // still short, all 24 local cells are tried in random order. The
                            // candidates fill state[44..67], ending just before the order table at
                            // 68.
                            MainCanvas.state[20] = MainCanvas.state[40 + MainCanvas.state[24]];
                            if (MainCanvas.state[23] < MainCanvas.state[20]) {
                                for (int i = 0; i < 24; ++i) {
                                    MainCanvas.state[44 + i] = i + 0;
                                }
                                for (int i = 0; i < 24; ++i) {
                                    MainCanvas.state[17] = (24 - 0) - i;
                                    MainCanvas.state[18] = ((MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[17]) + 0;
                                    MainCanvas.state[21] = MainCanvas.state[44 + MainCanvas.state[18]];
                                    switch (MainCanvas.state[24]) {
                                        case 0:
                                            MainCanvas.state[22] = ((MainCanvas.state[21] % 3) * 8) + (MainCanvas.state[21] / 3);
                                            break;
                                        case 1:
                                            MainCanvas.state[22] = 5 + ((MainCanvas.state[21] / 3) * 8) + (MainCanvas.state[21] % 3);
                                            break;
                                        case 2:
                                            MainCanvas.state[22] = 40 + ((MainCanvas.state[21] % 3) * 8) + (MainCanvas.state[21] / 3);
                                            break;
                                        case 3:
                                            MainCanvas.state[22] = ((MainCanvas.state[21] / 3) * 8) + (MainCanvas.state[21] % 3);
                                            break;
                                    }
                                    if (MainCanvas.state[132 + MainCanvas.state[22]] == -1) {
                                        MainCanvas.state[72 + (MainCanvas.state[24] * 15) + MainCanvas.state[23]] = MainCanvas.state[21];
                                        MainCanvas.state[132 + MainCanvas.state[22]] = MainCanvas.state[24];
                                        MainCanvas.state[23] += 1;
                                    }
                                    if (MainCanvas.state[23] >= MainCanvas.state[20]) {
                                        break;
                                    }
                                    MainCanvas.state[44 + MainCanvas.state[18]] = MainCanvas.state[44 + ((MainCanvas.state[17] - 1) - 0)];
                                }
                                if (MainCanvas.state[23] < MainCanvas.state[20]) {
                                    // Flags that this group could not be filled. Sub-state 3 then
                                    // runs again and rebuilds the whole level.
                                    MainCanvas.state[31] = 1;
                                }
                            }
                        }
                        if (MainCanvas.state[31] == 1) {
                            MainCanvas.state[31] = 0;
                            // Regenerates on the next tick with fresh random choices at the same
                            // level.
                            MainCanvas.nextState = 3;
                        } else {
                            // Only a complete layout reaches sub-state 7, where the groups slide
                            // in.
                            MainCanvas.answerTime = 0;
                            MainCanvas.nextState = 7;
                        }
                        break;
                    }
                    case 4:
                        // Each mask tests two key bits for one direction, 0 to 3. The direction
                        // indexes both the answered flags at state[196..199] and the highlight
                        // timers at state[3..6].
                        if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                            int direction = -1;
                            int track;
                            if ((MainCanvas.keysPressed & 0x4004) != 0) {
                                track = 11;
                                direction = 0;
                            } else if ((MainCanvas.keysPressed & 0x10040) != 0) {
                                track = 11;
                                direction = 1;
                            } else if ((MainCanvas.keysPressed & 0x20100) != 0) {
                                track = 11;
                                direction = 2;
                            } else if ((MainCanvas.keysPressed & 0x8010) != 0) {
                                track = 11;
                                direction = 3;
                            } else {
                                track = 12;
                            }
                            // A direction already answered is ignored, so pressing it again
                            // neither scores nor ends the round. The value 250 is a highlight time
                            // in milliseconds, run down by the draw step.
                            if (MainCanvas.state[196 + direction] == 0) {
                                MainCanvas.state[3 + direction] = 250;
                                // The player must press directions in the order stored in
                                // state[68..71], which runs from the smallest group to the
                                // largest. Any other direction ends the round through sub-state 6.
                                if (MainCanvas.state[68 + MainCanvas.state[26]] == direction) {
                                    MainCanvas.state[196 + direction] = 1;
                                    MainCanvas.state[26]++;
                                } else {
                                    MainCanvas.scoreAnswer(false);
                                    MainCanvas.nextState = 6;
                                }
                            }
                            // state[26] counts correct presses, so four means every group was
                            // cleared in order.
                            if (MainCanvas.state[26] >= 4) {
                                MainCanvas.scoreAnswer(true);
                                MainCanvas.nextState = 5;
                            }
                            // Remaining time is modeTime minus elapsed milliseconds converted to
                            // seconds. Track 12 plays only for a non-direction press while more
                            // than 15 seconds remain and softKey is 0.
                            if (((MainCanvas.modeTime - (MainCanvas.modeElapsed / 1000)) > 15) && track == 12) {
                                if (MainCanvas.softKey == 0) {
                                    MainCanvas.playTrack(track);
                                }
                            }

                        }
                        break;
                    case 5:
                    case 6:
                        // Both outcomes wait for a key and then slide out through sub-state 8.
                        if (MainCanvas.waitForKey()) {
                            MainCanvas.nextState = 8;
                        }
                        break;
                    case 7:
                        // The offset halves each tick: 176, 88, 44, 22, 11, 5, 2, 1. After that,
                        // input is enabled in sub-state 4.
                        if (MainCanvas.state[30] == 1) {
                            MainCanvas.nextState = 4;
                        } else {
                            MainCanvas.state[30] = MainCanvas.state[30] >> 1;
                        }
                        break;
                    case 8:
                        // The offset doubles each tick from 1 up to 256 and is then clamped back
                        // to 176, before the next level is generated in sub-state 3.
                        if (MainCanvas.state[30] >= 176) {
                            MainCanvas.state[30] = 176;
                            MainCanvas.nextState = 3;
                        } else {
                            MainCanvas.state[30] = MainCanvas.state[30] << 1;
                        }
                        break;
                }
                break;
            case 2: // draw
                MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[9]);
                MainCanvas.drawTimer();
                // The board and arrows are drawn for every sub-state other than 0, 1 and 2. Groups
                // are left out during sub-state 3, while their lists are being rebuilt.
                if (MainCanvas.subState != 2 && MainCanvas.subState != 1 && MainCanvas.subState != 0) {
                    if (MainCanvas.subState != 3) {
                        // Starts at state[26], the number of groups already answered. Because
                        // state[68..71] is in answer order, cleared groups disappear from the
                        // board.
                        for (int group = MainCanvas.state[26]; group < 4; ++group) {
                            MainCanvas.state[24] = MainCanvas.state[68 + group];
                            MainCanvas.sprites[1].paletteIndex = MainCanvas.state[24];
                            int left;
                            int right;
                            // Even positions in the order get shift = 1 - offset and odd ones
                            // offset - 1. Alternate groups therefore slide in from opposite sides
                            // and settle at shift 0 once the offset reaches 1.
                            if ((group & 1) == 0) {
                                left = 1;
                                right = MainCanvas.state[30];
                            } else {
                                left = MainCanvas.state[30];
                                right = 1;
                            }
                            int shift = left - right;
                            for (int k = 0; k < MainCanvas.state[40 + MainCanvas.state[24]]; ++k) {
                                // Rebuilds the board cell from the stored local cell, using the
                                // same mapping as generation.
                                MainCanvas.state[21] = MainCanvas.state[72 + (MainCanvas.state[24] * 15) + k];
                                switch (MainCanvas.state[24]) {
                                    case 0:
                                        MainCanvas.state[22] = ((MainCanvas.state[21] % 3) * 8) + (MainCanvas.state[21] / 3);
                                        break;
                                    case 1:
                                        MainCanvas.state[22] = 5 + ((MainCanvas.state[21] / 3) * 8) + (MainCanvas.state[21] % 3);
                                        break;
                                    case 2:
                                        MainCanvas.state[22] = 40 + ((MainCanvas.state[21] % 3) * 8) + (MainCanvas.state[21] / 3);
                                        break;
                                    case 3:
                                        MainCanvas.state[22] = ((MainCanvas.state[21] / 3) * 8) + (MainCanvas.state[21] % 3);
                                        break;
                                }
                                // Pixel position is the origin plus column or row times the
                                // 21-pixel pitch. Board cell 29 (row 3, column 5) lands at x = 5 +
                                // 5 * 21 = 110 and y = 36 + 3 * 21 = 99, before the slide shift.
                                MainCanvas.state[9] = MainCanvas.state[11] + MainCanvas.state[22] % 8 * MainCanvas.state[13];
                                MainCanvas.state[9] += shift;
                                MainCanvas.state[10] = MainCanvas.state[12] + MainCanvas.state[22] / 8 * MainCanvas.state[14];
                                // The part index varies with the board cell, except below level
                                // 10, where every cell uses the part numbered by the level.
                                MainCanvas.state[25] = MainCanvas.state[22] % MainCanvas.sprites[1].partCount.length;
                                if (MainCanvas.state[200] < 10) {
                                    MainCanvas.state[25] = MainCanvas.state[200];
                                }
                                MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[25], MainCanvas.state[9], MainCanvas.state[10], 0, 0, 0);
                            }
                        }
                    }
                    // Draws the four direction arrows at the board centre. A running highlight
                    // timer is reduced here by the frame delta and selects palette i + 4 instead
                    // of i, so the timer only runs down while drawing is called.
                    for (int i = 0; i < 4; ++i) {
                        int frame;
                        if (MainCanvas.state[3 + i] > 0) {
                            MainCanvas.state[3 + i] = (int) (MainCanvas.state[3 + i] - MainCanvas.longState[2]);
                            frame = i + 4;
                        } else {
                            frame = i;
                        }
                        MainCanvas.sprites[0].paletteIndex = frame;
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, i, MainCanvas.state[7], MainCanvas.state[8], 0, 0, 0);
                    }
                    MainCanvas.uiSprites[1].paletteIndex = 1;
                    MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[171], 109, 14, 17);
                } else if (MainCanvas.subState == 1) {
                    MainCanvas.drawCenterBox();
                } else if (MainCanvas.subState == 0) {
                    MainCanvas.drawInfoPanel(false);
                } else {
                    MainCanvas.drawCountdown(MainCanvas.countdownMs);
                }
                // Counters are hidden only while the timed mode is off and the sub-state is 0 or below.
                if (!(MainCanvas.mode == 0 && MainCanvas.subState <= 0)) {
                    MainCanvas.drawCounters();
                }
                // Result feedback is drawn over the board and counters.
                if (MainCanvas.subState == 5) {
                    MainCanvas.drawAnswerFeedback(true);
                } else if (MainCanvas.subState == 6) {
                    MainCanvas.drawAnswerFeedback(false);
                }
                break;
        }
    }
}
