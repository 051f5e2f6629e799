package BRBO;

public final class TileCopyRound {

    // event: 0 = initialise, 1 = update, 2 = draw
    public static void run(int event) {
        // state holds the grid sizes in 1, 2 and 5, the tile range in 3 and 4, the tile row in
        // 6-11, the answer grid in 12-23, the slide offset in 24, the cursor in 25, the solved
        // count in 26, the cell size in 27 and 28, and a timer in 36.
        if (event == 0) {
            MainCanvas.state = new int[37];
            MainCanvas.startRound();
            MainCanvas.state[0] = 0;
            // 176 is the slide offset at full width. Step 4 halves it down to 1: 176, 88, 44, 22,
            // 11, 5, 2, 1.
            MainCanvas.state[24] = 176;
            MainCanvas.state[27] = 19;
            MainCanvas.state[28] = 19;
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[36] = 3999;
        }
        if (event == 1) {
            MainCanvas.subState = MainCanvas.nextState;
            if (MainCanvas.subState != 1) {
                if (MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.subState = 1;
                    // Resets the result timer so step 1 counts from zero.
                    MainCanvas.state[36] = 0;
                    MainCanvas.setSoftKeys(-5, -5);
                    MainCanvas.saveProgress();
                }
                MainCanvas.tickCounter();
            }
            switch (MainCanvas.subState) {
                case 0:
                    if (MainCanvas.cancelAction()) {
                        MainCanvas.nextState = 2;
                    }
                    break;
                case 1:
                    MainCanvas.state[36] += MainCanvas.time;
                    // The result screen ends after 1500 accumulated frame time or on any key
                    // change.
                    if (MainCanvas.state[36] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        MainCanvas.advanceState();
                    }
                    break;
                case 2:
                    if (MainCanvas.updateCountdown()) {
                        MainCanvas.nextState = 3;
                    }
                    break;
                case 3:
                    // Scales elapsed by 4096/21557 to pick the difficulty; for example elapsed 10
                    // gives 40960/21557 = 1. The shift overflows int once elapsed reaches 524288.
                    int iDivide = (MainCanvas.playerLevel << 12) / 21557;
                    int stage = iDivide + 1;
                    // Every three stages widen the grid. Below 5 there are 2 rows, 1+i3 columns
                    // and 2+i3 tiles. At 5 and 6 there are 3 rows and 6 tiles. From 7 on, the
                    // previous round's sizes are kept.
                    int i3 = stage / 3;
                    if (i3 < 5) {
                        MainCanvas.state[1] = 2;
                        MainCanvas.state[2] = 1 + i3;
                        MainCanvas.state[5] = 2 + i3;
                    } else if (i3 < 7) {
                        MainCanvas.state[1] = 3;
                        MainCanvas.state[2] = i3 - 2;
                        MainCanvas.state[5] = 6;
                    }
                    // From iDivide 2 upward, one extra unit is added, plus one more per 16 steps.
                    // For example iDivide 17 gives 17 + 1 + 1 = 19, so mode is 1.
                    int totalUnits = iDivide + (iDivide < 2 ? 0 : 1 + (iDivide - 1 >> 4));
                    int mode = totalUnits % 3;
                    if ((MainCanvas.rng.nextInt() & 1) != 0) {
                        if (mode == 0) {
                            MainCanvas.state[3] = 0;
                            MainCanvas.state[4] = 16;
                        } else if (mode == 1) {
                            MainCanvas.state[3] = 124;
                            MainCanvas.state[4] = 22;
                        } else {
                            MainCanvas.state[3] = 101;
                            MainCanvas.state[4] = 23;
                        }
                    } else if (mode == 0) {
                        MainCanvas.state[3] = 16;
                        MainCanvas.state[4] = 31;
                    } else if (mode == 1) {
                        MainCanvas.state[3] = 73;
                        MainCanvas.state[4] = 28;
                    } else {
                        MainCanvas.state[3] = 47;
                        MainCanvas.state[4] = 26;
                    }
                    // Tiles are drawn from state[3] to state[3]+state[4]-1, one per stride of i6
                    // with a random offset. The smallest state[4] (16) is at least the largest
                    // state[5] (6), so i6 is never zero.
                    int i6 = MainCanvas.state[4] / MainCanvas.state[5];
                    int iNextInt = (MainCanvas.rng.nextInt() & 65535) % MainCanvas.state[4];
                    int i7 = 0;
                    while (i7 < MainCanvas.state[5]) {
                        MainCanvas.state[6 + i7] = MainCanvas.state[3] + ((iNextInt + ((MainCanvas.rng.nextInt() & 65535) % i6)) % MainCanvas.state[4]);
                        iNextInt += i6;
                        // on a duplicate tile, redo this slot
                        int i8 = 0;
                        while (i8 < i7) {
                            if (MainCanvas.state[6 + i8] != MainCanvas.state[6 + i7]) {
                                i8++;
                            } else {
                                i7--;
                                iNextInt -= i6;
                                break;
                            }
                        }
                        i7++;
                    }
                    // The grid uses state[12] to state[12+i9-1]. The largest case is 3 rows by 4
                    // columns, which ends at state[23], just below the slide offset in state[24].
                    int i9 = MainCanvas.state[2] * MainCanvas.state[1];
                    for (int i10 = 0; i10 < i9; i10++) {
                        MainCanvas.state[12 + i10] = -1;
                    }
                    // i11 is cells per tile. Each tile index is written once inside its own
                    // segment of the grid, so every tile in the row appears at least once before
                    // the gaps are filled.
                    int i11 = i9 / MainCanvas.state[5];
                    int iNextInt2 = (MainCanvas.rng.nextInt() & 65535) % i9;
                    for (int i12 = 0; i12 < MainCanvas.state[5]; i12++) {
                        MainCanvas.state[12 + ((iNextInt2 + ((MainCanvas.rng.nextInt() & 65535) % i11)) % i9)] = i12;
                        iNextInt2 += i11;
                    }
                    for (int i13 = 0; i13 < i9; i13++) {
                        if (MainCanvas.state[12 + i13] < 0) {
                            MainCanvas.state[12 + i13] = (MainCanvas.rng.nextInt() & 65535) % MainCanvas.state[5];
                        }
                    }
                    for (int i14 = 0; i14 < i9; i14++) {
                        if ((MainCanvas.rng.nextInt() & 1) != 0) {
                            // The partner is drawn from 1 to i9-1, so cell 0 is never a swap
                            // target, and i9 must be at least 2. The smallest grid, 2 by 1, meets
                            // this.
                            int iNextInt3 = 1 + ((MainCanvas.rng.nextInt() & 65535) % (i9 - 1));
                            int i15 = MainCanvas.state[12 + iNextInt3];
                            MainCanvas.state[12 + iNextInt3] = MainCanvas.state[12 + i14];
                            MainCanvas.state[12 + i14] = i15;
                        }
                    }
                    MainCanvas.state[25] = 0;
                    MainCanvas.state[26] = 0;
                    MainCanvas.nextState = 4;
                    break;
                // The board slides in by halving state[24]. Input is accepted only once it reaches
                // 1.
                case 4:
                    if (MainCanvas.state[24] == 1) {
                        MainCanvas.answerTime = 0;
                        MainCanvas.nextState = 5;
                    } else {
                        MainCanvas.state[24] = MainCanvas.state[24] >> 1;
                    }
                    break;
                case 5:
                    if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        // 12 means a key outside the three groups was pressed. Only then can the
                        // track play; 11 and -1 suppress it.
                        int i16 = 12;
                        if ((MainCanvas.keysPressed & 65600) != 0) {
                            i16 = 11;
                            MainCanvas.state[25]++;
                            // The cursor wraps around the tile row in both directions.
                            if (MainCanvas.state[25] >= MainCanvas.state[5]) {
                                MainCanvas.state[25] = 0;
                            }
                        } else if ((MainCanvas.keysPressed & 32784) != 0) {
                            i16 = 11;
                            MainCanvas.state[25]--;
                            if (MainCanvas.state[25] < 0) {
                                MainCanvas.state[25] = MainCanvas.state[5] - 1;
                            }
                        } else if ((MainCanvas.keysPressed & 262176) != 0) {
                            i16 = -1;
                            MainCanvas.nextState = 6;
                        }
                        if (MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15 && i16 == 12 && MainCanvas.softKey == 0) {
                            MainCanvas.playTrack(i16);
                        }
                    }
                    break;
                case 6:
                    // state[26] is the next unanswered cell. A wrong pick ends the round at once,
                    // and a right pick advances until every cell is matched.
                    if (MainCanvas.state[12 + MainCanvas.state[26]] != MainCanvas.state[25]) {
                        MainCanvas.scoreAnswer(false);
                        MainCanvas.nextState = 8;
                    } else {
                        MainCanvas.state[26]++;
                        if (MainCanvas.state[26] >= MainCanvas.state[2] * MainCanvas.state[1]) {
                            MainCanvas.scoreAnswer(true);
                            MainCanvas.nextState = 7;
                        } else {
                            MainCanvas.nextState = 5;
                        }
                    }
                    break;
                case 7:
                case 8:
                    if (MainCanvas.waitForKey()) {
                        MainCanvas.nextState = 9;
                    }
                    break;
                // Doubling from 1 gives 128 and then 256, so the clamp brings the offset back to
                // exactly 176 before the next round is built.
                case 9:
                    if (MainCanvas.state[24] >= 176) {
                        MainCanvas.state[24] = 176;
                        MainCanvas.nextState = 3;
                    } else {
                        MainCanvas.state[24] = MainCanvas.state[24] << 1;
                    }
                    break;
            }
        }
        if (event == 2) {
            int i18 = (MainCanvas.state[2] * MainCanvas.state[27]) >> 1;
            int iD = (MainCanvas.state[28] + 4) >> 1;
            int iD2 = (MainCanvas.state[28] * MainCanvas.state[1]) >> 1;
            int iC = ((99 - iD) >> 1) - 3;
            // z marks the steps where the board sits still and is outlined.
            boolean z = MainCanvas.subState == 5 || MainCanvas.subState == 6 || MainCanvas.subState == 7 || MainCanvas.subState == 8;
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[10]);
            MainCanvas.drawTimer();
            if (MainCanvas.subState == 2 || MainCanvas.subState == 1 || MainCanvas.subState == 0) {
                if (MainCanvas.subState == 1) {
                    MainCanvas.drawCenterBox();
                } else if (MainCanvas.subState == 0) {
                    MainCanvas.drawInfoPanel(false);
                } else {
                    MainCanvas.drawCountdown(MainCanvas.countdownMs);
                }
            } else {
                MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
                MainCanvas.frameGraphics.fillRect(0, 120 - iD - 10, 176, MainCanvas.state[28] + 4);
                int i19 = 0;
                int i20 = ((21 + iC) - iD2) - 10;
                int i21 = 88 - i18;
                if (z) {
                    MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
                    MainCanvas.frameGraphics.drawRect(i21 - 1, i20 - 1, (MainCanvas.state[2] * MainCanvas.state[27]) + 1, (MainCanvas.state[1] * MainCanvas.state[28]) + 1);
                }
                for (int i22 = 0; i22 < MainCanvas.state[1]; i22++) {
                    int i23 = i21;
                    int i24 = 1;
                    // Even rows are offset by 1-state[24] and odd rows by state[24]-1, so rows
                    // enter from opposite sides. Both offsets are zero when state[24] is 1.
                    int i26 = (i22 & 1) == 0 ? 1 : MainCanvas.state[24];
                    if ((i22 & 1) == 0) {
                        i24 = MainCanvas.state[24];
                    }
                    // rows slide in from alternating sides
                    int i27 = i26 - i24;
                    int i28 = 0;
                    while (i28 < MainCanvas.state[2]) {
                        int i29 = MainCanvas.state[6 + MainCanvas.state[12 + i19]];
                        i19++;
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, i29, i23 + i27, i20, 0, 0, 0);
                        i23 += MainCanvas.state[27];
                        i28++;
                    }
                    i20 += MainCanvas.state[28];
                }
                int i30 = ((120 - iD) + 2) - 10;
                int i31 = 88 - (((MainCanvas.state[5] * MainCanvas.state[27]) + (MainCanvas.state[5] - 1) * 2) >> 1);
                // The tile row enters from the left during steps 3 and 4 and leaves to the right
                // during step 9.
                if (MainCanvas.subState == 4 || MainCanvas.subState == 3) {
                    i31 += 1 - MainCanvas.state[24];
                } else if (MainCanvas.subState == 9) {
                    i31 += MainCanvas.state[24] - 1;
                }
                int i32 = i31;
                for (int i33 = 0; i33 < MainCanvas.state[5]; i33++) {
                    // Highlights the cursor only while the row is not sliding.
                    if (i33 == MainCanvas.state[25] && MainCanvas.subState != 9 && MainCanvas.subState != 4) {
                        MainCanvas.frameGraphics.setColor(4124462);
                        MainCanvas.frameGraphics.fillRect(i32 - 2, i30 - 2, MainCanvas.state[27] + 4, MainCanvas.state[28] + 4);
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, i32 + (MainCanvas.state[27] >> 1), i30 + MainCanvas.state[28] + 2 + 9, 0, -2, 8);
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, i32 + (MainCanvas.state[27] >> 1), (i30 - 2) - 9, 0, 2, 8);
                    }
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[6 + i33], i32, i30, 0, 0, 0);
                    i32 += MainCanvas.state[27] + 2;
                }
                if (MainCanvas.subState != 9 && MainCanvas.subState != 4) {
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, 169, 110, -2, 0, 8);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, 7, 110, 2, 0, 8);
                }
                int i34 = 0;
                int i35 = (((120 + iD) + iC) - iD2) - 10 + 5;
                int i36 = 88 - ((MainCanvas.state[2] * MainCanvas.state[27]) >> 1);
                if (z) {
                    MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
                    MainCanvas.frameGraphics.drawRect(i36 - 1, i35 - 1, (MainCanvas.state[2] * MainCanvas.state[27]) + 1, (MainCanvas.state[1] * MainCanvas.state[28]) + 1);
                }
                for (int i37 = 0; i37 < MainCanvas.state[1]; i37++) {
                    int i38 = i36;
                    int i39 = 1;
                    int i41 = (i37 & 1) == 0 ? 1 : MainCanvas.state[24];
                    if ((i37 & 1) == 0) {
                        i39 = MainCanvas.state[24];
                    }
                    int i42 = i41 - i39;
                    for (int i43 = 0; i43 < MainCanvas.state[2]; i43++) {
                        // Cells already answered show their tile, the current cell shows "?", and
                        // the remaining cells are a checkerboard.
                        if (i34 < MainCanvas.state[26]) {
                            int i44 = MainCanvas.state[6 + MainCanvas.state[12 + i34]];
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, i44, i38 + i42, i35, 0, 0, 0);
                        } else if (i34 == MainCanvas.state[26]) {
                            MainCanvas.frameGraphics.setColor(4124462);
                            MainCanvas.frameGraphics.fillRect(i38 + i42, i35, MainCanvas.state[27], MainCanvas.state[28]);
                            MainCanvas.uiSprites[2].paletteIndex = 0;
                            MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, "?", i38 + (MainCanvas.state[27] >> 1) + i42, i35 + (MainCanvas.state[28] >> 1), 3);
                        } else {
                            MainCanvas.frameGraphics.setColor(((i43 ^ i37) & 1) != 0 ? 14145495 : 12040119);
                            MainCanvas.frameGraphics.fillRect(i38 + i42, i35, MainCanvas.state[27], MainCanvas.state[28]);
                        }
                        i34++;
                        i38 += MainCanvas.state[27];
                    }
                    i35 += MainCanvas.state[28];
                }
                int i45 = i35 + MainCanvas.state[28];
                MainCanvas.uiSprites[1].paletteIndex = 1;
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[170], 88, i45 - 2, 33);
            }
            // Counters are drawn whenever the step is past 0 or dirty is set.
            if (MainCanvas.mode != 0 || MainCanvas.subState > 0) {
                MainCanvas.drawCounters();
            }
            if (MainCanvas.subState == 7) {
                MainCanvas.drawAnswerFeedback(true);
            } else if (MainCanvas.subState == 8) {
                MainCanvas.drawAnswerFeedback(false);
            }
        }
    }
}
