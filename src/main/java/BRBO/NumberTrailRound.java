/*
 * Runs one timed path puzzle as an event-driven screen. run(0) sets fixed layout values in the
 * shared MainCanvas.state array, run(1) advances a sub-state machine once per frame, and run(2)
 * draws. Sub-state 3 builds an arithmetic sequence from a packed level entry, lays its terms along
 * a random walk through a grid that never revisits a cell, and fills the other cells with numbers
 * outside the sequence. Sub-state 7 slides the rows in, 4 checks each direction key against the
 * stored walk, 5 or 6 show the result, and 8 slides the rows out before sub-state 3 builds the
 * next puzzle. Grid values start at index 45, terms at 70, path cells at 83 and step directions at
 * 96.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;

public final class NumberTrailRound {

    /**
     * Holds the sign-and-stride text, such as "+7" or "-12", built in sub-state 3 and drawn above
     * the grid. It lives in a static field because it is built during an update call and read
     * during separate draw calls.
     */
    static String label;

    public static void run(int event) {
        if (event == 0) {
            // The 112 entries cover layout values at 0..41, grid cells from 45, terms from 70,
            // path cells from 83, directions from 96 and the four-entry direction pool at
            // 108..111.
            MainCanvas.state = new int[112];
            MainCanvas.startRound();
            MainCanvas.state[1] = 0;
            // 176 starts the slide-in fully offset; sub-state 8 also resets to this value.
            MainCanvas.state[31] = 176;
            MainCanvas.state[5] = 0;
            // state[4] is the 21-pixel top bar, state[5] a bottom margin of zero and state[6] the
            // 176-pixel width.
            MainCanvas.state[4] = 21;
            MainCanvas.state[6] = 176;
            // The play area is 220 high minus the bar, and state[10] and [11] give its centre.
            // With an even size, the centre rounds down one pixel.
            MainCanvas.state[7] = 220 - MainCanvas.state[4] - MainCanvas.state[5];
            MainCanvas.state[8] = MainCanvas.state[6] >> 1;
            MainCanvas.state[9] = MainCanvas.state[7] >> 1;
            // Worked example with width 176 and height 199: state[8] is 88, and because 176 is
            // even state[10] becomes 87. state[9] is 99 and stays 99 because 199 is odd. Adding
            // the 21-pixel bar then gives state[11] = 120.
            MainCanvas.state[10] = MainCanvas.state[6] % 2 == 0 ? MainCanvas.state[8] - 1 : MainCanvas.state[8];
            MainCanvas.state[11] = MainCanvas.state[7] % 2 == 0 ? MainCanvas.state[9] - 1 : MainCanvas.state[9];
            MainCanvas.state[11] += MainCanvas.state[4];
            // Cells are 24 by 24. state[39] and state[40] are half of that and centre the numbers.
            // state[18] and state[19] add one pixel, so cells are placed 25 apart with a gap
            // between them.
            MainCanvas.state[2] = 24;
            MainCanvas.state[3] = 24;
            MainCanvas.state[39] = 12;
            MainCanvas.state[40] = 12;
            MainCanvas.state[18] = MainCanvas.state[2] + 1;
            MainCanvas.state[19] = MainCanvas.state[3] + 1;
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[37] = 0;
            // state[38] is cleared again when the timed mode ends. In sub-state 3 it also serves
            // as the flag for a walk that got stuck.
            MainCanvas.state[38] = 3999;
        }
        if (event == 1) {
            MainCanvas.subState = MainCanvas.nextState;
            if (MainCanvas.subState != 1) {
                if (MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.subState = 1;
                    MainCanvas.state[38] = 0;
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
                    // state[0] counts time here. Sub-state 3 overwrites the same slot with the
                    // level index.
                    MainCanvas.state[0] += MainCanvas.time;
                    if (MainCanvas.state[0] < 1500
                            && (MainCanvas.keysPressed | MainCanvas.heldAction) == 0) {
                        break;
                    }
                    MainCanvas.advanceState();
                    break;

                case 2:
                    if (MainCanvas.updateCountdown()) {
                        MainCanvas.nextState = 3;
                    }
                    break;

                case 3: {
                    // Integer arithmetic makes this playerLevel / 5 rounded down. Example: level
                    // 37 gives 740 / 100 = 7, which then indexes numberTrailLevels.
                    MainCanvas.state[0] = MainCanvas.playerLevel * 20 / 100;
                    short puzzleData = MainCanvas.numberTrailLevels[MainCanvas.state[0]];
                    // Each level entry packs three fields: bits 12..15 hold the number of steps,
                    // bits 8..11 the smallest stride and bits 0..7 the largest stride.
                    MainCanvas.state[36] = (puzzleData >> 12) & 15;
                    int minStep = (puzzleData >> 8) & 15;
                    int maxStep = puzzleData & 255;
                    // The stride is never 10. When 10 lies in the range, the draw uses a range one
                    // smaller and shifts any draw of 10 or more up by one. Example with 8..12: a
                    // draw of 10 becomes 11, and a draw of 11 becomes 12.
                    if (minStep <= 10 && maxStep >= 10) {
                        MainCanvas.state[33] = MainCanvas.randomRange(minStep, maxStep - 1);
                        if (MainCanvas.state[33] >= 10) {
                            MainCanvas.state[33]++;
                        }
                    } else {
                        MainCanvas.state[33] = MainCanvas.randomRange(minStep, maxStep);
                    }
                    // There is one more term than steps, because a walk of n steps visits n + 1
                    // cells.
                    MainCanvas.state[37] = MainCanvas.state[36] + 1;
                    // Every number on the board is capped at this value: 99, unless steps times
                    // the largest stride exceeds 90. Example: 6 steps with a stride of up to 20
                    // gives 120, so the cap is 199.
                    MainCanvas.state[34] = MainCanvas.state[36] * maxStep > 90 ? 199 : 99;
                    // The sign is -1 or +1 depending on the parity of a non-negative random value,
                    // and it decides whether the sequence counts down or up.
                    MainCanvas.state[32] = (MainCanvas.rng.nextInt() & 0x7fffffff)
                            % 2 == 0 ? -1 : 1;
                    // Example: sign -1 with stride 7 gives the label "-7".
                    label = new StringBuffer(String.valueOf(MainCanvas.state[32] < 0 ? "-" : "+")).append(
                            MainCanvas.state[33]).toString();
                    // Columns start at 4 and grow by one every 8 steps. Rows start at 3 and grow
                    // by one every 6 steps, counted from steps + 1. Examples: 5 steps give a 4 by
                    // 4 grid of 16 cells, and 8 steps give 5 by 4 = 20 cells.
                    MainCanvas.state[21] = 4 + (MainCanvas.state[36]
                            / 8);
                    MainCanvas.state[22] = 3 + ((MainCanvas.state[36] + 1)
                            / 6);
                    MainCanvas.state[23] = MainCanvas.state[21] * MainCanvas.state[22];
                    // -1 marks a free cell, both for the walk and for the filler loop.
                    for (int i = 0; i < MainCanvas.state[23]; i++) {
                        MainCanvas.state[45 + i] = -1;
                    }
                    // The pixel size of the grid at 25 per cell, centred on state[10] and
                    // state[11]. Example: 4 columns span 100 pixels, so the left edge is 87 - 50 +
                    // 1 = 38. With 4 rows, the top is 120 - 50 + 1 = 71.
                    MainCanvas.state[12] = MainCanvas.state[21] * MainCanvas.state[18];
                    MainCanvas.state[13] = MainCanvas.state[22] * MainCanvas.state[19];
                    MainCanvas.state[16] = MainCanvas.state[10] - (MainCanvas.state[12] >> 1) + 1;
                    MainCanvas.state[17] = MainCanvas.state[11] - (MainCanvas.state[13] >> 1) + 1;
                    // The label sits midway between the top bar, at state[4], and the top of
                    // the grid.
                    MainCanvas.state[41] = MainCanvas.state[4]
                            + (MainCanvas.state[17]
                            - 1
                            - MainCanvas.state[4] >> 1);
                    int span = MainCanvas.state[36] * MainCanvas.state[33];
                    // If span exceeds state[34], spread drops to zero or below and the modulo below
                    // fails or goes negative. That is avoided only while numberTrailLevels keeps
                    // steps times stride within the cap.
                    int spread = MainCanvas.state[34] - span + 1;
                    // Random start in [0, spread) keeps every term inside 0..state[34] for
                    // either sign. Example: 5 steps of 7 with a cap of 99 gives span 35 and
                    // spread 65. An ascending run starts at 0..64 and ends at most 99. A
                    // descending run is shifted up by 35, so it starts at 35..99 and ends at 0 or
                    // more.
                    MainCanvas.state[35] = (MainCanvas.rng.nextInt() & 0x7fffffff) % spread;
                    if (MainCanvas.state[32] == -1) {
                        MainCanvas.state[35] += span;
                    }
                    // Term i is start + stride × sign × i, stored from index 70. Example: start
                    // 60, stride 7, sign -1 gives 60, 53, 46 and so on.
                    for (int i = 0; i < MainCanvas.state[37]; i++) {
                        MainCanvas.state[70 + i] = MainCanvas.state[35] + MainCanvas.state[33] * MainCanvas.state[32] * i;
                    }
                    // The first term goes on a random cell. state[83] begins the list of path
                    // cells in visiting order, and state[28] also keeps the start cell.
                    int startCell = (MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[23];
                    MainCanvas.state[28] = startCell;
                    MainCanvas.state[83] = startCell;
                    MainCanvas.state[45 + startCell] = MainCanvas.state[70];
                    int stepsPlaced = 0;
                    int nextCol = 0;
                    int nextRow = 0;
                    // The four direction codes at 108..111 form a pool drawn without replacement.
                    // The picked code is swapped to the end and the pool shrinks, so each
                    // direction is tried at most once from the same cell. A successful step
                    // refills the pool to four.
                    int poolSize = 4;
                    for (int i = 0; i < 4; i++) {
                        MainCanvas.state[108 + i] = i;
                    }
                    // Walk a random path through free cells, one step per term of the sequence
                    while (stepsPlaced < MainCanvas.state[36]) {
                        // Once all four directions have failed, the walk is boxed in. The flag in
                        // state[38] makes the code below discard the grid.
                        if (poolSize <= 0) {
                            MainCanvas.state[38] = 1;
                            break;
                        }
                        int pick = (MainCanvas.rng.nextInt() & 0x7fffffff) % poolSize;
                        int currentDir = MainCanvas.state[108 + pick];
                        poolSize--;
                        MainCanvas.state[108 + pick] = MainCanvas.state[108 + poolSize];
                        MainCanvas.state[108 + poolSize] = currentDir;
                        // Direction codes: 0 moves up a row, 1 right, 3 left, and any other code,
                        // here 2, down. A move off the grid uses continue, which restarts the
                        // while loop and tries one of the remaining directions from the same cell.
                        int col = MainCanvas.state[83 + stepsPlaced] % MainCanvas.state[21];
                        int row = MainCanvas.state[83 + stepsPlaced] / MainCanvas.state[21];
                        switch (currentDir) {
                            case 3: {
                                if (col == 0) {
                                    continue;
                                }
                                nextCol = col - 1;
                                nextRow = row;
                                break;
                            }
                            case 0: {
                                if (row == 0) {
                                    continue;
                                }
                                nextCol = col;
                                nextRow = row - 1;
                                break;
                            }
                            case 1: {
                                if (col == MainCanvas.state[21] - 1) {
                                    continue;
                                }
                                nextCol = col + 1;
                                nextRow = row;
                                break;
                            }
                            default: {
                                if (row == MainCanvas.state[22] - 1) continue;
                                nextCol = col;
                                nextRow = row + 1;
                            }
                        }
                        int nextCell = nextRow * MainCanvas.state[21] + nextCol;
                        // An occupied target also just tries another direction, so the walk never
                        // crosses itself.
                        if (MainCanvas.state[45 + nextCell] != -1) continue;
                        // The direction taken from each cell is stored by step index, so sub-state
                        // 4 can check the player's key against it.
                        MainCanvas.state[96 + stepsPlaced] = currentDir;
                        ++stepsPlaced;
                        // state[83 + k] holds the cell of term k, so the new cell receives term
                        // number stepsPlaced from index 70.
                        MainCanvas.state[83 + stepsPlaced] = nextCell;
                        MainCanvas.state[45 + nextCell] = MainCanvas.state[70 + stepsPlaced];
                        poolSize = 4;
                    }
                    // Fill the remaining cells with values that are not part of the sequence
                    for (int i = 0; i < MainCanvas.state[23]; i++) {
                        if (MainCanvas.state[45 + i] != -1) continue;
                        // Fillers range over 0..cap. A value equal to any term is redrawn for the
                        // same cell through --i, so no extra copy of a sequence number appears.
                        // Fillers can still repeat one another.
                        int filler = (MainCanvas.rng.nextInt() & 0x7fffffff) % (MainCanvas.state[34] + 1);
                        boolean duplicate = false;
                        for (int j = 0; j < MainCanvas.state[37]; j++) {
                            if (filler != MainCanvas.state[70 + j]) continue;
                            duplicate = true;
                            break;
                        }
                        if (duplicate) {
                            duplicate = false;
                            --i;
                            continue;
                        }
                        MainCanvas.state[45 + i] = filler;
                    }
                    // The filler loop still ran on a stuck walk, but that grid is thrown away and
                    // sub-state 3 runs again on the next frame.
                    if (MainCanvas.state[38] == 1) {
                        MainCanvas.state[38] = 0;
                        MainCanvas.nextState = 3;
                        break;
                    }
                    // A complete grid resets the step counter state[26] and starts the slide-in in
                    // sub-state 7.
                    MainCanvas.answerTime = 0;
                    MainCanvas.state[26] = 0;
                    MainCanvas.nextState = 7;
                    break;
                }

                case 4: {
                    // The cell the player currently stands on, taken from the path list by step
                    // count.
                    int currentCell = MainCanvas.state[83 + MainCanvas.state[26]];
                    // Frames with no input leave the step count and the sub-state unchanged.
                    if ((MainCanvas.keysPressed | MainCanvas.heldAction) == 0) {
                        break;
                    }
                    // Each key mask pairs with one direction code: 0x4004 with 0 (up), 0x10040
                    // with 1 (right), 0x20100 with 2 (down) and 0x8010 with 3 (left), matching the
                    // row and column tests. A key toward an edge is ignored with no penalty. Any
                    // other key counts only if it equals the direction stored for this step;
                    // otherwise the answer is scored wrong. Only the first matching mask is
                    // checked.
                    if ((MainCanvas.keysPressed & 0x4004) != 0) {
                        if (currentCell / MainCanvas.state[21] != 0) {
                            if (MainCanvas.state[96 + MainCanvas.state[26]] == 0) {
                                ++MainCanvas.state[26];
                            } else {
                                MainCanvas.scoreAnswer(false);
                                MainCanvas.nextState = 6;
                            }
                        }
                    } else if ((MainCanvas.keysPressed & 0x10040) != 0) {
                        if (currentCell % MainCanvas.state[21] != MainCanvas.state[21] - 1) {
                            if (MainCanvas.state[96 + MainCanvas.state[26]] == 1) {
                                ++MainCanvas.state[26];
                            } else {
                                MainCanvas.scoreAnswer(false);
                                MainCanvas.nextState = 6;
                            }
                        }
                    } else if ((MainCanvas.keysPressed & 0x20100) != 0) {
                        if (currentCell / MainCanvas.state[21] != MainCanvas.state[22] - 1) {
                            if (MainCanvas.state[96 + MainCanvas.state[26]] == 2) {
                                ++MainCanvas.state[26];
                            } else {
                                MainCanvas.scoreAnswer(false);
                                MainCanvas.nextState = 6;
                            }
                        }
                    } else if ((MainCanvas.keysPressed & 0x8010) != 0 && currentCell % MainCanvas.state[21] != 0) {
                        if (MainCanvas.state[96 + MainCanvas.state[26]] == 3) {
                            ++MainCanvas.state[26];
                        } else {
                            MainCanvas.scoreAnswer(false);
                            MainCanvas.nextState = 6;
                        }
                    }
                    // The puzzle is solved once the step count reaches the number of steps.
                    // Example: 5 correct keys solve a 5-step walk.
                    if (MainCanvas.state[26] < MainCanvas.state[36]) break;
                    MainCanvas.scoreAnswer(true);
                    MainCanvas.nextState = 5;
                    break;
                }

                case 6:
                case 5:
                    if (MainCanvas.waitForKey()) {
                        // After either result, sub-state 8 slides the rows out before sub-state 3
                        // builds a new puzzle.
                        MainCanvas.nextState = 8;
                    }
                    break;

                case 7:
                    // Starting from 176, halving gives 88, 44, 22, 11, 5, 2 and 1. The eighth
                    // frame sees 1 and hands over to input.
                    if (MainCanvas.state[31] == 1) {
                        MainCanvas.nextState = 4;
                        break;
                    }
                    // Sub-state 7 halves state[31] each frame, from 176 down to 1, and then starts
                    // input. Sub-state 8 doubles it back to 176 and regenerates the puzzle. This
                    // value drives the slide offset in the draw code.
                    MainCanvas.state[31] = MainCanvas.state[31] >> 1;
                    break;

                case 8:
                    // Doubling from 1 gives 2, 4, … 128 and then 256. 256 is clamped back to 176,
                    // so the next slide-in starts from the same offset.
                    if (MainCanvas.state[31] >= 176) {
                        MainCanvas.state[31] = 176;
                        MainCanvas.nextState = 3;
                        break;
                    }
                    MainCanvas.state[31] = MainCanvas.state[31] << 1;
            }
        }
        if (event == 2) {
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[3]);
            MainCanvas.drawTimer();
            if (MainCanvas.subState == 4 || MainCanvas.subState == 5 || MainCanvas.subState == 6
                    || MainCanvas.subState == 7 || MainCanvas.subState == 8) {
                int pathCell;
                int oddRow;
                int cell;
                // Even rows oddRow left and odd rows oddRow right by the same slide amount, so the
                // rows interleave in from both sides. The amount is zero when state[31] is 1.
                int evenRowShift = 1 - MainCanvas.state[31];
                int oddRowShift = MainCanvas.state[31] - 1;
                // Each cell is a 24 by 24 white square on a 26 by 26 border. At state[31] = 176
                // the shift is 175 pixels. For a 4-column grid with left edge 38, that places
                // every cell beyond the 176-pixel width.
                for (cell = 0; cell < MainCanvas.state[23]; ++cell) {
                    oddRow = cell / MainCanvas.state[21] & 1;
                    int xShift = oddRow == 0 ? evenRowShift : oddRowShift;
                    MainCanvas.state[14] = MainCanvas.state[16] + cell % MainCanvas.state[21] * MainCanvas.state[18] + xShift;
                    MainCanvas.state[15] = MainCanvas.state[17] + cell / MainCanvas.state[21] * MainCanvas.state[19];
                    MainCanvas.frameGraphics.setColor(15040144);
                    MainCanvas.frameGraphics.fillRect(MainCanvas.state[14] - 1, MainCanvas.state[15] - 1, MainCanvas.state[2] + 2, MainCanvas.state[3] + 2);
                    MainCanvas.frameGraphics.setColor(0xFFFFFF);
                    MainCanvas.frameGraphics.fillRect(MainCanvas.state[14], MainCanvas.state[15], MainCanvas.state[2], MainCanvas.state[3]);
                }
                MainCanvas.frameGraphics.setColor(11465646);
                // Cells already passed, the path cells for steps 0 to state[26] - 1, are filled in
                // a second colour over the white.
                for (cell = 0; cell < MainCanvas.state[26]; ++cell) {
                    oddRow = (pathCell = MainCanvas.state[83 + cell]) / MainCanvas.state[21] & 1;
                    int xShift = oddRow == 0 ? evenRowShift : oddRowShift;
                    MainCanvas.state[14] = MainCanvas.state[16] + pathCell % MainCanvas.state[21] * MainCanvas.state[18] + xShift;
                    MainCanvas.state[15] = MainCanvas.state[17] + pathCell / MainCanvas.state[21] * MainCanvas.state[19];
                    MainCanvas.frameGraphics.fillRect(MainCanvas.state[14], MainCanvas.state[15], MainCanvas.state[2], MainCanvas.state[3]);
                }
                // The current cell is drawn highlighted. Arrow sprites are drawn only toward
                // neighbours that exist, which matches the edge rules in sub-state 4.
                oddRow = (pathCell = MainCanvas.state[83 + MainCanvas.state[26]]) / MainCanvas.state[21] & 1;
                int xShift = oddRow == 0 ? evenRowShift : oddRowShift;
                MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16763904, 0xFF0000));
                MainCanvas.state[14] = MainCanvas.state[16] + pathCell % MainCanvas.state[21] * MainCanvas.state[18] + xShift;
                MainCanvas.state[15] = MainCanvas.state[17] + pathCell / MainCanvas.state[21] * MainCanvas.state[19];
                MainCanvas.frameGraphics.fillRect(MainCanvas.state[14], MainCanvas.state[15], MainCanvas.state[2], MainCanvas.state[3]);
                // blinkOffset flips between 0 and -1 every half second of wall-clock time. While
                // it is -1, each arrow moves one pixel outward.
                int blinkOffset = System.currentTimeMillis() % 1000L > 500L ? 0 : -1;
                // Sprite part 5 sits at the top edge, 4 at the bottom edge, 6 at the left edge and
                // 7 at the right edge of the current cell.
                if (pathCell >= MainCanvas.state[21]) {
                    MainCanvas.uiSprites[7].drawPartSequence(MainCanvas.frameGraphics, 5, MainCanvas.state[14] + (MainCanvas.state[2] >> 1), MainCanvas.state[15] + 2 + blinkOffset - 1, 0, 0, 0);
                }
                if (pathCell < MainCanvas.state[23] - MainCanvas.state[21]) {
                    MainCanvas.uiSprites[7].drawPartSequence(MainCanvas.frameGraphics, 4, MainCanvas.state[14] + (MainCanvas.state[2] >> 1), MainCanvas.state[15] - 2 - blinkOffset + 24, 0, 0, 0);
                }
                if (pathCell % MainCanvas.state[21] != 0) {
                    MainCanvas.uiSprites[7].drawPartSequence(MainCanvas.frameGraphics, 6, MainCanvas.state[14] + 2 + blinkOffset - 1, MainCanvas.state[15] + MainCanvas.state[40], 0, 0, 0);
                }
                if (pathCell % MainCanvas.state[21] != MainCanvas.state[21] - 1) {
                    MainCanvas.uiSprites[7].drawPartSequence(MainCanvas.frameGraphics, 7, MainCanvas.state[14] - 2 - blinkOffset + MainCanvas.state[2], MainCanvas.state[15] + MainCanvas.state[40], 0, 0, 0);
                }
                MainCanvas.uiSprites[1].paletteIndex = 1;
                // The numbers are drawn last so they stay above the fills. Anchor 3 equals
                // Graphics.HCENTER | Graphics.VCENTER, and the point is 12 pixels into the cell
                // each way.
                for (cell = 0; cell < MainCanvas.state[23]; ++cell) {
                    oddRow = cell / MainCanvas.state[21] & 1;
                    xShift = oddRow == 0 ? evenRowShift : oddRowShift;
                    MainCanvas.state[14] = MainCanvas.state[16] + cell % MainCanvas.state[21] * MainCanvas.state[18] + xShift;
                    MainCanvas.state[15] = MainCanvas.state[17] + cell / MainCanvas.state[21] * MainCanvas.state[19];
                    MainCanvas.uiSprites[1].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[45 + cell], MainCanvas.state[14] + MainCanvas.state[39], MainCanvas.state[15] + MainCanvas.state[40], 3);
                }
                MainCanvas.uiSprites[2].paletteIndex = 3;
                // The label's x uses the odd rows' shift, so it slides in and out together with
                // those rows.
                MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, label, 88 + oddRowShift, MainCanvas.state[41], 3);
                MainCanvas.uiSprites[1].paletteIndex = 1;
                // state[15] still holds the top of the last row from the loop above. The text
                // therefore sits 36 pixels below that top, which is 12 pixels under the grid.
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[158], 88, MainCanvas.state[15] + MainCanvas.state[3] * 3 / 2, Graphics.HCENTER);
            } else if (MainCanvas.subState == 1) {
                MainCanvas.drawCenterBox();
            } else if (MainCanvas.subState == 0) {
                MainCanvas.drawInfoPanel(false);
            } else if (MainCanvas.subState == 2) {
                MainCanvas.drawCountdown(MainCanvas.countdownMs);
            }
            // Counters also appear in sub-state 0 while an action is pending.
            if (MainCanvas.mode != 0 || MainCanvas.subState > 0) {
                MainCanvas.drawCounters();
            }
            if (MainCanvas.subState == 5) {
                MainCanvas.drawAnswerFeedback(true);
            } else if (MainCanvas.subState == 6) {
                MainCanvas.drawAnswerFeedback(false);
            }
        }
    }
}
