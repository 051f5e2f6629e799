/*
 * Runs one kind of round as a small state machine driven by an event code: 0 sets up the shared
 * MainCanvas.state array, 1 advances the sub-state once per update, and 2 draws the frame. Each
 * update first copies nextState into subState, so a step chosen now takes effect on the next
 * update. Sub-state 3 builds a row of distinct tiles and a hidden grid of tile indices. Sub-state
 * 4 slides the board in, 5 lets the player pick a tile for the current grid cell, 6 checks it, and
 * 9 slides the board out before a new puzzle is built. The draw pass reads the same slots, so the
 * layout in state[1], state[2], state[5] and state[6..23] and the offset in state[24] must stay
 * consistent between update and draw.
 */
package BRBO;

public final class TileCopyRound {

    // event: 0 = initialise, 1 = update, 2 = draw
    public static void run(int event) {
        if (event == 0) {
            // The array holds the whole round: state[1] rows, state[2] columns, state[3] and
            // state[4] the first frame and size of the tile range, state[5] the tile count,
            // state[6..11] the chosen tile frames, state[12..23] the grid, state[25] the selected
            // tile, state[26] how many cells are answered and state[36] the wait timer.
            MainCanvas.state = new int[37];
            MainCanvas.startRound();
            MainCanvas.state[0] = 0;
            // 176 is the slide offset at full width. Sub-state 4 halves it down to 1: 176, 88, 44,
            // 22, 11, 5, 2, 1.
            MainCanvas.state[24] = 176;
            // Each cell is 19 by 19 pixels. state[27] is the cell width and state[28] the height,
            // and both grids and the tile row use them.
            MainCanvas.state[27] = 19;
            MainCanvas.state[28] = 19;
            MainCanvas.chooseNextState(2, 0);
            // 3999 is already past the 1500 threshold of sub-state 1, so the first visit there
            // advances on its first update.
            MainCanvas.state[36] = 3999;
        }
        if (event == 1) {
            MainCanvas.subState = MainCanvas.nextState;
            // The timed mode and the tick counter run in every sub-state except 1. When
            // updateTimedMode reports true, play drops to sub-state 1 and progress is saved.
            if (MainCanvas.subState != 1) {
                if (MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.subState = 1;
                    // Resets the result timer so sub-state 1 counts from zero.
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
                    // Scales playerLevel by 4096/21557 to pick the level step; for example
                    // playerLevel 10 gives 40960/21557 = 1.
                    int levelStep = (MainCanvas.playerLevel << 12) / 21557;
                    int stage = levelStep + 1;
                    // Every three stages widen the grid. Below 5 there are 2 rows, 1+sizeStep
                    // columns and 2+sizeStep tiles. At 5 and 6 there are 3 rows and 6 tiles. From 7
                    // on, the previous round's sizes are kept.
                    int sizeStep = stage / 3;
                    // For playerLevel 30, levelStep is 122880/21557 = 5 and stage is 6, so
                    // sizeStep is 2: 2 rows, 3 columns and 4 tiles, 6 cells in all.
                    if (sizeStep < 5) {
                        MainCanvas.state[1] = 2;
                        MainCanvas.state[2] = 1 + sizeStep;
                        MainCanvas.state[5] = 2 + sizeStep;
                    } else if (sizeStep < 7) {
                        MainCanvas.state[1] = 3;
                        MainCanvas.state[2] = sizeStep - 2;
                        MainCanvas.state[5] = 6;
                    }
                    // From levelStep 2 upward, one extra unit is added, plus one more per 16 steps.
                    // For example levelStep 17 gives 17 + 1 + 1 = 19, so tileSet is 1.
                    int tileSetIndex = levelStep + (levelStep < 2 ? 0 : 1 + (levelStep - 1 >> 4));
                    // A random bit then picks one of two frame ranges for the set; state[3] is the
                    // first frame and state[4] the count. For playerLevel 30, tileSetIndex is 5 +
                    // 1 + 0 = 6, so tileSet is 0 and the range is frames 0..15 or 16..46.
                    int tileSet = tileSetIndex % 3;
                    if ((MainCanvas.rng.nextInt() & 1) != 0) {
                        if (tileSet == 0) {
                            MainCanvas.state[3] = 0;
                            MainCanvas.state[4] = 16;
                        } else if (tileSet == 1) {
                            MainCanvas.state[3] = 124;
                            MainCanvas.state[4] = 22;
                        } else {
                            MainCanvas.state[3] = 101;
                            MainCanvas.state[4] = 23;
                        }
                    } else if (tileSet == 0) {
                        MainCanvas.state[3] = 16;
                        MainCanvas.state[4] = 31;
                    } else if (tileSet == 1) {
                        MainCanvas.state[3] = 73;
                        MainCanvas.state[4] = 28;
                    } else {
                        MainCanvas.state[3] = 47;
                        MainCanvas.state[4] = 26;
                    }
                    // Tiles are drawn from state[3] to state[3]+state[4]-1, one per stride of
                    // stride with a random offset. The smallest state[4] (16) is at least the
                    // largest state[5] (6), so stride is never zero.
                    int stride = MainCanvas.state[4] / MainCanvas.state[5];
                    // With state[4] 16 and state[5] 4, stride is 4. If tileOffset is 10, the slots
                    // take one position each from 10..13, 14..17, 18..21 and 22..25, each wrapped
                    // mod 16 and added to state[3]. The windows span stride*state[5], which is
                    // never more than state[4], so they do not overlap.
                    int tileOffset = (MainCanvas.rng.nextInt() & 65535) % MainCanvas.state[4];
                    int slot = 0;
                    while (slot < MainCanvas.state[5]) {
                        MainCanvas.state[6 + slot] = MainCanvas.state[3] + ((tileOffset + ((MainCanvas.rng.nextInt() & 65535) % stride)) % MainCanvas.state[4]);
                        tileOffset += stride;
                        // on a duplicate tile, redo this slot
                        int earlier = 0;
                        while (earlier < slot) {
                            if (MainCanvas.state[6 + earlier] != MainCanvas.state[6 + slot]) {
                                earlier++;
                            } else {
                                slot--;
                                tileOffset -= stride;
                                break;
                            }
                        }
                        slot++;
                    }
                    // The grid uses state[12] to state[12+cellCount-1]. The largest case is 3 rows
                    // by 4 columns, which ends at state[23], just below the slide offset in
                    // state[24].
                    int cellCount = MainCanvas.state[2] * MainCanvas.state[1];
                    for (int cell = 0; cell < cellCount; cell++) {
                        MainCanvas.state[12 + cell] = -1;
                    }
                    // cellsPerTile is cells per tile. Each tile index is written once inside its
                    // own segment of the grid, so every tile in the row appears at least once
                    // before the gaps are filled.
                    int cellsPerTile = cellCount / MainCanvas.state[5];
                    // The segments span cellsPerTile*state[5], which is never more than cellCount,
                    // so no tile overwrites another. With 6 cells and 4 tiles, cellsPerTile is 1
                    // and the tiles land in four consecutive cells from cellOffset, wrapping.
                    int cellOffset = (MainCanvas.rng.nextInt() & 65535) % cellCount;
                    for (int tile = 0; tile < MainCanvas.state[5]; tile++) {
                        MainCanvas.state[12 + ((cellOffset + ((MainCanvas.rng.nextInt() & 65535) % cellsPerTile)) % cellCount)] = tile;
                        cellOffset += cellsPerTile;
                    }
                    // Cells still at -1 get random tile indices, so a tile may appear more than
                    // once in the grid.
                    for (int cell = 0; cell < cellCount; cell++) {
                        if (MainCanvas.state[12 + cell] < 0) {
                            MainCanvas.state[12 + cell] = (MainCanvas.rng.nextInt() & 65535) % MainCanvas.state[5];
                        }
                    }
                    // Each cell swaps with a random partner half the time. Swaps only move values,
                    // so every tile index placed above is still present.
                    for (int cell = 0; cell < cellCount; cell++) {
                        if ((MainCanvas.rng.nextInt() & 1) != 0) {
                            // The partner is drawn from 1 to cellCount-1, so cell 0 is never a swap
                            // target, and cellCount must be at least 2. The smallest grid, 2 by 1,
                            // meets this.
                            int partner = 1 + ((MainCanvas.rng.nextInt() & 65535) % (cellCount - 1));
                            int swapped = MainCanvas.state[12 + partner];
                            MainCanvas.state[12 + partner] = MainCanvas.state[12 + cell];
                            MainCanvas.state[12 + cell] = swapped;
                        }
                    }
                    // Selection starts on the first tile, and checking starts at grid cell 0.
                    MainCanvas.state[25] = 0;
                    MainCanvas.state[26] = 0;
                    MainCanvas.nextState = 4;
                    break;
                case 4:
                    // The slide-in ends once the offset reaches 1, where rows are drawn with no
                    // shift. answerTime is reset as input begins.
                    if (MainCanvas.state[24] == 1) {
                        MainCanvas.answerTime = 0;
                        MainCanvas.nextState = 5;
                    } else {
                        MainCanvas.state[24] = MainCanvas.state[24] >> 1;
                    }
                    break;
                case 5:
                    if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        // track starts at 12 for a key that is neither a move nor a confirm; moves
                        // set 11 and confirm sets -1. playTrack is called only for 12, and only
                        // when modeTime minus modeElapsed/1000 is above 15 and softKey is 0.
                        int track = 12;
                        if ((MainCanvas.keysPressed & 65600) != 0) {
                            track = 11;
                            MainCanvas.state[25]++;
                            // The selection wraps: moving forward past the last tile returns to 0,
                            // and moving back from 0 goes to state[5]-1.
                            if (MainCanvas.state[25] >= MainCanvas.state[5]) {
                                MainCanvas.state[25] = 0;
                            }
                        } else if ((MainCanvas.keysPressed & 32784) != 0) {
                            track = 11;
                            MainCanvas.state[25]--;
                            if (MainCanvas.state[25] < 0) {
                                MainCanvas.state[25] = MainCanvas.state[5] - 1;
                            }
                        } else if ((MainCanvas.keysPressed & 262176) != 0) {
                            track = -1;
                            MainCanvas.nextState = 6;
                        }
                        if (MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15 && track == 12 && MainCanvas.softKey == 0) {
                            MainCanvas.playTrack(track);
                        }
                    }
                    break;
                case 6:
                    // Each confirm checks one cell: the chosen tile index is compared with grid
                    // cell state[26]. A miss ends the puzzle at once. A match moves to the next
                    // cell, and after the last of rows*columns cells the puzzle scores as solved.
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
                case 9:
                    // The slide-out doubles the offset from 1: 2, 4, ... 128, 256. At 256 it is
                    // clamped to 176 and a new puzzle is built, which leaves the offset ready for
                    // the next slide-in.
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
            // With 19-pixel cells, halfBandHeight is 23>>1 = 11 and halfAreaHeight is (88>>1)-3 =
            // 41. For 2 rows, halfGridHeight is 19, which puts the pattern grid at y 33, the band
            // at y 99, the tile row at y 101 and the answer grid at y 148.
            int halfGridWidth = (MainCanvas.state[2] * MainCanvas.state[27]) >> 1;
            int halfBandHeight = (MainCanvas.state[28] + 4) >> 1;
            int halfGridHeight = (MainCanvas.state[28] * MainCanvas.state[1]) >> 1;
            int halfAreaHeight = ((99 - halfBandHeight) >> 1) - 3;
            // outlined marks the steps where the board sits still and is outlined.
            boolean outlined = MainCanvas.subState == 5 || MainCanvas.subState == 6 || MainCanvas.subState == 7 || MainCanvas.subState == 8;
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
                // The band is state[28]+4 pixels high, centred on y 110, and holds the tile row.
                MainCanvas.frameGraphics.fillRect(0, 120 - halfBandHeight - 10, 176, MainCanvas.state[28] + 4);
                int patternCell = 0;
                int rowY = ((21 + halfAreaHeight) - halfGridHeight) - 10;
                int gridX = 88 - halfGridWidth;
                if (outlined) {
                    MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
                    MainCanvas.frameGraphics.drawRect(gridX - 1, rowY - 1, (MainCanvas.state[2] * MainCanvas.state[27]) + 1, (MainCanvas.state[1] * MainCanvas.state[28]) + 1);
                }
                // The pattern grid walks state[12..] row by row with patternCell and maps each
                // tile index through state[6..] to a frame.
                for (int row = 0; row < MainCanvas.state[1]; row++) {
                    int cellX = gridX;
                    // Even rows get rowShift 1 - state[24] and odd rows get state[24] - 1. With
                    // the offset at 176 they sit 175 pixels to the left or right, and at 1 they
                    // sit in place.
                    int evenSlide = 1;
                    int oddSlide = (row & 1) == 0 ? 1 : MainCanvas.state[24];
                    if ((row & 1) == 0) {
                        evenSlide = MainCanvas.state[24];
                    }
                    // rows slide in from alternating sides
                    int rowShift = oddSlide - evenSlide;
                    int column = 0;
                    while (column < MainCanvas.state[2]) {
                        int tileFrame = MainCanvas.state[6 + MainCanvas.state[12 + patternCell]];
                        patternCell++;
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, tileFrame, cellX + rowShift, rowY, 0, 0, 0);
                        cellX += MainCanvas.state[27];
                        column++;
                    }
                    rowY += MainCanvas.state[28];
                }
                int tileRowY = ((120 - halfBandHeight) + 2) - 10;
                // The row is centred on x 88; each tile is state[27] wide with 2 pixels between
                // tiles. For 4 tiles the row is 4*19 + 3*2 = 82 wide and starts at x 47.
                int tileRowX = 88 - (((MainCanvas.state[5] * MainCanvas.state[27]) + (MainCanvas.state[5] - 1) * 2) >> 1);
                // The tile row enters from the left during sub-states 3 and 4 and leaves to the
                // right during sub-state 9.
                if (MainCanvas.subState == 4 || MainCanvas.subState == 3) {
                    tileRowX += 1 - MainCanvas.state[24];
                } else if (MainCanvas.subState == 9) {
                    tileRowX += MainCanvas.state[24] - 1;
                }
                int tileX = tileRowX;
                for (int tile = 0; tile < MainCanvas.state[5]; tile++) {
                    // The selected tile gets a highlight box and blinking markers above and below
                    // it, but not while the row slides in sub-states 4 and 9.
                    if (tile == MainCanvas.state[25] && MainCanvas.subState != 9 && MainCanvas.subState != 4) {
                        MainCanvas.frameGraphics.setColor(4124462);
                        MainCanvas.frameGraphics.fillRect(tileX - 2, tileRowY - 2, MainCanvas.state[27] + 4, MainCanvas.state[28] + 4);
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, tileX + (MainCanvas.state[27] >> 1), tileRowY + MainCanvas.state[28] + 2 + 9, 0, -2, 8);
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, tileX + (MainCanvas.state[27] >> 1), (tileRowY - 2) - 9, 0, 2, 8);
                    }
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[6 + tile], tileX, tileRowY, 0, 0, 0);
                    tileX += MainCanvas.state[27] + 2;
                }
                if (MainCanvas.subState != 9 && MainCanvas.subState != 4) {
                    // Side markers at x 169 and x 7, on the band's centre line, are shown outside
                    // the sliding sub-states.
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, 169, 110, -2, 0, 8);
                    MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, 7, 110, 2, 0, 8);
                }
                // The answer grid uses the same row-major order as the pattern grid, so cell i
                // here matches state[12+i].
                int answerCell = 0;
                int answerRowY = (((120 + halfBandHeight) + halfAreaHeight) - halfGridHeight) - 10 + 5;
                int answerGridX = 88 - ((MainCanvas.state[2] * MainCanvas.state[27]) >> 1);
                if (outlined) {
                    MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
                    MainCanvas.frameGraphics.drawRect(answerGridX - 1, answerRowY - 1, (MainCanvas.state[2] * MainCanvas.state[27]) + 1, (MainCanvas.state[1] * MainCanvas.state[28]) + 1);
                }
                for (int row = 0; row < MainCanvas.state[1]; row++) {
                    int cellX = answerGridX;
                    int evenSlide = 1;
                    int oddSlide = (row & 1) == 0 ? 1 : MainCanvas.state[24];
                    if ((row & 1) == 0) {
                        evenSlide = MainCanvas.state[24];
                    }
                    int rowShift = oddSlide - evenSlide;
                    for (int column = 0; column < MainCanvas.state[2]; column++) {
                        // Cells before state[26] were answered correctly and show their tiles.
                        // Cell state[26] is the one being asked and gets a highlight with a
                        // centred question mark, where anchor 3 is HCENTER|VCENTER. Later cells
                        // form a checkerboard chosen by (column ^ row) & 1.
                        if (answerCell < MainCanvas.state[26]) {
                            int tileFrame = MainCanvas.state[6 + MainCanvas.state[12 + answerCell]];
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, tileFrame, cellX + rowShift, answerRowY, 0, 0, 0);
                        } else if (answerCell == MainCanvas.state[26]) {
                            MainCanvas.frameGraphics.setColor(4124462);
                            MainCanvas.frameGraphics.fillRect(cellX + rowShift, answerRowY, MainCanvas.state[27], MainCanvas.state[28]);
                            MainCanvas.uiSprites[2].paletteIndex = 0;
                            MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, "?", cellX + (MainCanvas.state[27] >> 1) + rowShift, answerRowY + (MainCanvas.state[28] >> 1), 3);
                        } else {
                            MainCanvas.frameGraphics.setColor(((column ^ row) & 1) != 0 ? 14145495 : 12040119);
                            MainCanvas.frameGraphics.fillRect(cellX + rowShift, answerRowY, MainCanvas.state[27], MainCanvas.state[28]);
                        }
                        answerCell++;
                        cellX += MainCanvas.state[27];
                    }
                    answerRowY += MainCanvas.state[28];
                }
                // The prompt is anchored at its bottom centre (33 is HCENTER|BOTTOM), one cell
                // height below the end of the answer grid.
                int promptY = answerRowY + MainCanvas.state[28];
                MainCanvas.uiSprites[1].paletteIndex = 1;
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[170], 88, promptY - 2, 33);
            }
            // Counters are drawn whenever the step is past 0 or the timed mode is on.
            if (MainCanvas.mode != 0 || MainCanvas.subState > 0) {
                MainCanvas.drawCounters();
            }
            // The feedback overlay is drawn last so it sits on top of the board and the counters.
            // Sub-state 7 follows a solved puzzle and 8 follows a miss.
            if (MainCanvas.subState == 7) {
                MainCanvas.drawAnswerFeedback(true);
            } else if (MainCanvas.subState == 8) {
                MainCanvas.drawAnswerFeedback(false);
            }
        }
    }
}
