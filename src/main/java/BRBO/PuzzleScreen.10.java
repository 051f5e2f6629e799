package BRBO;

public final class PuzzleScreen {
    static String answerLabel;

    public static void runPhase6(int flag) {
        if (flag == 0) {
            Game.gameState = new int[112];
            Game.startRound();
            Game.gameState[1] = 0;
            // 176 starts the slide-in fully offset; phase 8 also resets to this value.
            Game.gameState[31] = 176;
            Game.gameState[5] = 0;
            Game.gameState[4] = 21;
            Game.gameState[6] = 176;
            // The play area is 220 high minus the bar, and gameState[10] and [11] give its centre.
            // With an even size, the centre rounds down one pixel.
            Game.gameState[7] = 220 - Game.gameState[4] - Game.gameState[5];
            Game.gameState[8] = Game.gameState[6] >> 1;
            Game.gameState[9] = Game.gameState[7] >> 1;
            Game.gameState[10] = Game.gameState[6] % 2 == 0 ? Game.gameState[8] - 1 : Game.gameState[8];
            Game.gameState[11] = Game.gameState[7] % 2 == 0 ? Game.gameState[9] - 1 : Game.gameState[9];
            Game.gameState[11] += Game.gameState[4];
            Game.gameState[2] = 24;
            Game.gameState[3] = 24;
            Game.gameState[39] = 12;
            Game.gameState[40] = 12;
            // The cell pitch is the cell size plus one pixel, which leaves room for the one-pixel
            // border drawn around each cell.
            Game.gameState[18] = Game.gameState[2] + 1;
            Game.gameState[19] = Game.gameState[3] + 1;
            Game.selectMode(2, 0);
            Game.gameState[37] = 0;
            Game.gameState[38] = 3999;
        }
        if (flag == 1) {
            Game.phase = Game.nextPhase;
            if (Game.phase != 1) {
                if (Game.updateTimedMode()) {
                    Game.nextPhase = 1;
                    Game.phase = 1;
                    Game.gameState[38] = 0;
                    Game.setCursor(-5, -5);
                    Game.saveProgress();
                }
                Game.tickCounter();
            }
            switch (Game.phase) {

                case 0:
                    if (Game.cancelAction()) {
                        Game.nextPhase = 2;
                    }
                    break;

                case 1:
                    // The intro waits 1500 ms, or less if any key is pressed.
                    Game.gameState[0] = (int) (Game.gameState[0] + Game.frameDelta);
                    if (Game.gameState[0] < 1500
                            && (Game.keyDown | Game.keyUp) == 0) {
                        break;
                    }
                    Game.hasInput();
                    break;

                case 2:
                    if (Game.updateAnimation()) {
                        Game.nextPhase = 3;
                    }
                    break;

                case 3: {
                    Game.gameState[0] = Game.elapsed * 20 / 100;
                    short puzzleData = Game.levelData[Game.gameState[0]];
                    Game.gameState[36] = (puzzleData >> 12) & 15;
                    int minOp = (puzzleData >> 8) & 15;
                    int maxOp = puzzleData & 255;
                    // When the step range spans 10, draw from one fewer value and shift results of
                    // 10 and above up by one, so the step is never exactly 10 but every other
                    // value stays equally likely.
                    if (minOp <= 10 && maxOp >= 10) {
                        Game.gameState[33] = Game.randomRange(minOp, maxOp - 1);
                        if (Game.gameState[33] >= 10) {
                            Game.gameState[33]++;
                        }
                    } else {
                        Game.gameState[33] = Game.randomRange(minOp, maxOp);
                    }
                    Game.gameState[37] = Game.gameState[36] + 1;
                    // The cap widens to 199 once the last term could pass 90, so larger steps
                    // still fit the range check below.
                    Game.gameState[34] = Game.gameState[36] * maxOp > 90 ? 199 : 99;
                    // Pick the sign before placing the start term: a step of 0 would yield a
                    // single repeated value, and the loop below treats every sequence value as
                    // distinct from the fillers.
                    Game.gameState[32] = (Game.rng.nextInt() & 0x7fffffff)
                            % 2 == 0 ? -1 : 1;
                    answerLabel = new StringBuffer(String.valueOf(Game.gameState[32] < 0 ? "-" : "+")).append(
                            "").append(Game.gameState[33]).toString();
                    // Grid size grows with the term count: 4 columns plus one per 8 steps, 3 rows
                    // plus one per 6. Example: 5 steps gives a 4 by 4 grid of 16 cells.
                    Game.gameState[21] = 4 + (Game.gameState[36]
                            / 8);
                    Game.gameState[22] = 3 + ((Game.gameState[36] + 1)
                            / 6);
                    Game.gameState[23] = Game.gameState[21] * Game.gameState[22];
                    for (int i = 0; i < Game.gameState[23]; i++) {
                        // -1 marks a free cell; the path walk and the filler loop both rely on
                        // this marker.
                        Game.gameState[45 + i] = -1;
                    }
                    Game.gameState[12] = Game.gameState[21] * Game.gameState[18];
                    Game.gameState[13] = Game.gameState[22] * Game.gameState[19];
                    Game.gameState[16] = Game.gameState[10] - (Game.gameState[12] >> 1) + 1;
                    Game.gameState[17] = Game.gameState[11] - (Game.gameState[13] >> 1) + 1;
                    // The label sits midway between the top bar, at gameState[4], and the top of
                    // the grid.
                    Game.gameState[41] = Game.gameState[4]
                            + (Game.gameState[17]
                            - 1
                            - Game.gameState[4] >> 1);
                    int remainder = Game.gameState[36] * Game.gameState[33];
                    // If remainder exceeds gameState[34], spread drops to zero or below and the
                    // modulo below fails or goes negative. That is avoided only while levelData
                    // keeps steps times stride within the cap.
                    int spread = Game.gameState[34] - remainder + 1;
                    // Random start in [0, spread) keeps every term inside 0..gameState[34] for
                    // either sign. Example: 5 steps of 7 with a cap of 99 gives remainder 35 and
                    // spread 65. An ascending run starts at 0..64 and ends at most 99. A
                    // descending run is shifted up by 35, so it starts at 35..99 and ends at 0 or
                    // more.
                    Game.gameState[35] = (Game.rng.nextInt() & 0x7fffffff) % spread;
                    if (Game.gameState[32] == -1) {
                        Game.gameState[35] += remainder;
                    }
                    for (int i = 0; i < Game.gameState[37]; i++) {
                        Game.gameState[70 + i] = Game.gameState[35] + Game.gameState[33] * Game.gameState[32] * i;
                    }
                    // A random start cell receives the first term, and slot 83 begins the list of
                    // path cells.
                    int emptyCell = (Game.rng.nextInt() & 0x7fffffff) % Game.gameState[23];
                    Game.gameState[28] = emptyCell;
                    Game.gameState[83] = emptyCell;
                    Game.gameState[45 + emptyCell] = Game.gameState[70];
                    int offsetCount = 0;
                    int apX = 0;
                    int apY = 0;
                    int apLen = 4;
                    // Slots 108..111 hold the four directions 0 up, 1 right, 2 down, 3 left, as a
                    // pool for a random draw without repeats.
                    for (int i = 0; i < 4; i++) {
                        Game.gameState[108 + i] = i;
                    }
                    // Walk a random path through free cells, one step per term of the sequence
                    while (offsetCount < Game.gameState[36]) {
                        // All four directions failed, so the path is stuck. The flag makes the
                        // code below regenerate the puzzle instead of starting play.
                        if (apLen <= 0) {
                            Game.gameState[38] = 1;
                            break;
                        }
                        // Swap-remove the drawn direction to the end of the pool and shrink the
                        // pool, so each direction is tried at most once from the current cell.
                        int pick = (Game.rng.nextInt() & 0x7fffffff) % apLen;
                        int currentDir = Game.gameState[108 + pick];
                        apLen--;
                        Game.gameState[108 + pick] = Game.gameState[108 + apLen];
                        Game.gameState[108 + apLen] = currentDir;
                        int col = Game.gameState[83 + offsetCount] % Game.gameState[21];
                        int row = Game.gameState[83 + offsetCount] / Game.gameState[21];
                        switch (currentDir) {
                            case 3: {
                                if (col == 0) {
                                    // continue skips the rest of the step but keeps the shrunken
                                    // pool, so the next try picks another direction.
                                    continue;
                                }
                                apX = col - 1;
                                apY = row;
                                break;
                            }
                            case 0: {
                                if (row == 0) {
                                    continue;
                                }
                                apX = col;
                                apY = row - 1;
                                break;
                            }
                            case 1: {
                                if (col == Game.gameState[21] - 1) {
                                    continue;
                                }
                                apX = col + 1;
                                apY = row;
                                break;
                            }
                            default: {
                                if (row == Game.gameState[22] - 1) continue;
                                apX = col;
                                apY = row + 1;
                            }
                        }
                        int cellTmp = Game.gameState[21];
                        int cellIdx = apY * cellTmp + apX;
                        // Only free cells may join the path, so the sequence never crosses itself.
                        if (Game.gameState[45 + cellIdx] != -1) continue;
                        // The direction taken from each cell is stored by step index, so phase 4
                        // can check the player's key against it.
                        Game.gameState[96 + offsetCount] = currentDir;
                        ++offsetCount;
                        Game.gameState[83 + offsetCount] = cellIdx;
                        Game.gameState[45 + cellIdx] = Game.gameState[70 + offsetCount];
                        // Reset the pool after a successful step, because the next cell starts
                        // with all four directions.
                        apLen = 4;
                    }
                    // Fill the remaining cells with values that are not part of the sequence
                    for (int i = 0; i < Game.gameState[23]; i++) {
                        // Filler values are drawn from the same 0..cap range but must differ from
                        // every term, so the only way through follows the sequence. The retry
                        // decrements i and repeats the same cell until a unique value comes up.
                        if (Game.gameState[45 + i] != -1) continue;
                        int offset = (Game.rng.nextInt() & 0x7fffffff) % (Game.gameState[34] + 1);
                        boolean duplicate = false;
                        for (int j = 0; j < Game.gameState[37]; j++) {
                            if (offset != Game.gameState[70 + j]) continue;
                            duplicate = true;
                            break;
                        }
                        if (duplicate) {
                            duplicate = false;
                            --i;
                            continue;
                        }
                        Game.gameState[45 + i] = offset;
                    }
                    // The filler loop still ran on a stuck walk, but that grid is thrown away and
                    // phase 3 runs again on the next frame.
                    if (Game.gameState[38] == 1) {
                        Game.gameState[38] = 0;
                        Game.nextPhase = 3;
                        break;
                    }
                    Game.streakCounter = 0;
                    Game.gameState[26] = 0;
                    Game.nextPhase = 7;
                    break;
                }

                case 4: {
                    // Despite its name, this holds the cell the player currently stands on, taken
                    // from the path list by step count.
                    int maxDots = Game.gameState[83 + Game.gameState[26]];
                    if ((Game.keyDown | Game.keyUp) == 0) {
                        break;
                    }
                    // Each bitmask covers two key codes for the same direction. A move off the
                    // grid edge is ignored rather than counted as wrong. Any other direction that
                    // differs from the stored path ends the round as a failure.
                    if ((Game.keyDown & 0x4004) != 0) {
                        if (maxDots / Game.gameState[21] != 0) {
                            if (Game.gameState[96 + Game.gameState[26]] == 0) {
                                ++Game.gameState[26];
                            } else {
                                Game.updateBalance(false);
                                Game.nextPhase = 6;
                            }
                        }
                    } else if ((Game.keyDown & 0x10040) != 0) {
                        if (maxDots % Game.gameState[21] != Game.gameState[21] - 1) {
                            if (Game.gameState[96 + Game.gameState[26]] == 1) {
                                ++Game.gameState[26];
                            } else {
                                Game.updateBalance(false);
                                Game.nextPhase = 6;
                            }
                        }
                    } else if ((Game.keyDown & 0x20100) != 0) {
                        if (maxDots / Game.gameState[21] != Game.gameState[22] - 1) {
                            if (Game.gameState[96 + Game.gameState[26]] == 2) {
                                ++Game.gameState[26];
                            } else {
                                Game.updateBalance(false);
                                Game.nextPhase = 6;
                            }
                        }
                    } else if ((Game.keyDown & 0x8010) != 0 && maxDots % Game.gameState[21] != 0) {
                        if (Game.gameState[96 + Game.gameState[26]] == 3) {
                            ++Game.gameState[26];
                        } else {
                            Game.updateBalance(false);
                            Game.nextPhase = 6;
                        }
                    }
                    // The round succeeds once the player has matched every step of the path.
                    if (Game.gameState[26] < Game.gameState[36]) break;
                    Game.updateBalance(true);
                    Game.nextPhase = 5;
                    break;
                }

                case 6:
                case 5:
                    if (Game.waitTimer()) {
                        Game.nextPhase = 8;
                    }
                    break;

                case 7:
                    if (Game.gameState[31] == 1) {
                        Game.nextPhase = 4;
                        break;
                    }
                    // Phase 7 halves gameState[31] each frame, from 176 down to 1, and then starts
                    // input. Phase 8 doubles it back to 176 and regenerates the puzzle. This value
                    // drives the slide offset in the draw code.
                    Game.gameState[31] = Game.gameState[31] >> 1;
                    break;

                case 8:
                    if (Game.gameState[31] >= 176) {
                        Game.gameState[31] = 176;
                        Game.nextPhase = 3;
                        break;
                    }
                    Game.gameState[31] = Game.gameState[31] << 1;
            }
        }
        if (flag == 2) {
            Game.drawTopBar(Game.frameGraphics, Game.strings[3]);
            Game.drawTimer();
            if (Game.phase == 4 || Game.phase == 5 || Game.phase == 6
                    || Game.phase == 7 || Game.phase == 8) {
                int i;
                int shift;
                int offsetPos;
                // Even rows shift left and odd rows shift right by the same slide amount, so the
                // rows interleave in from both sides. The amount is zero when gameState[31] is 1.
                int offsetNeg = 1 - Game.gameState[31];
                int offsetPosDraw = Game.gameState[31] - 1;
                for (offsetPos = 0; offsetPos < Game.gameState[23]; ++offsetPos) {
                    shift = offsetPos / Game.gameState[21] & 1;
                    int xShift = shift == 0 ? offsetNeg : offsetPosDraw;
                    Game.gameState[14] = Game.gameState[16] + offsetPos % Game.gameState[21] * Game.gameState[18] + xShift;
                    Game.gameState[15] = Game.gameState[17] + offsetPos / Game.gameState[21] * Game.gameState[19];
                    Game.frameGraphics.setColor(15040144);
                    Game.frameGraphics.fillRect(Game.gameState[14] - 1, Game.gameState[15] - 1, Game.gameState[2] + 2, Game.gameState[3] + 2);
                    Game.frameGraphics.setColor(0xFFFFFF);
                    Game.frameGraphics.fillRect(Game.gameState[14], Game.gameState[15], Game.gameState[2], Game.gameState[3]);
                }
                Game.frameGraphics.setColor(11465646);
                for (offsetPos = 0; offsetPos < Game.gameState[26]; ++offsetPos) {
                    shift = (i = Game.gameState[83 + offsetPos]) / Game.gameState[21] & 1;
                    int xShift = shift == 0 ? offsetNeg : offsetPosDraw;
                    Game.gameState[14] = Game.gameState[16] + i % Game.gameState[21] * Game.gameState[18] + xShift;
                    Game.gameState[15] = Game.gameState[17] + i / Game.gameState[21] * Game.gameState[19];
                    Game.frameGraphics.fillRect(Game.gameState[14], Game.gameState[15], Game.gameState[2], Game.gameState[3]);
                }
                // The current cell is drawn highlighted. Arrow sprites are drawn only toward
                // neighbours that exist, which matches the edge rules in phase 4.
                offsetPos = (i = Game.gameState[83 + Game.gameState[26]]) / Game.gameState[21] & 1;
                int xShift = offsetPos == 0 ? offsetNeg : offsetPosDraw;
                Game.frameGraphics.setColor(Game.blendColors(16763904, 0xFF0000));
                Game.gameState[14] = Game.gameState[16] + i % Game.gameState[21] * Game.gameState[18] + xShift;
                Game.gameState[15] = Game.gameState[17] + i / Game.gameState[21] * Game.gameState[19];
                Game.frameGraphics.fillRect(Game.gameState[14], Game.gameState[15], Game.gameState[2], Game.gameState[3]);
                // The arrows move by one pixel with each half second of wall-clock time.
                int blinkFlag = System.currentTimeMillis() % 1000L > 500L ? 0 : -1;
                if (i >= Game.gameState[21]) {
                    Game.sprites[7].drawFrame(Game.frameGraphics, 5, Game.gameState[14] + (Game.gameState[2] >> 1), Game.gameState[15] + 2 + blinkFlag - 1, 0, 0, 0);
                }
                if (i < Game.gameState[23] - Game.gameState[21]) {
                    Game.sprites[7].drawFrame(Game.frameGraphics, 4, Game.gameState[14] + (Game.gameState[2] >> 1), Game.gameState[15] - 2 - blinkFlag + 24, 0, 0, 0);
                }
                if (i % Game.gameState[21] != 0) {
                    Game.sprites[7].drawFrame(Game.frameGraphics, 6, Game.gameState[14] + 2 + blinkFlag - 1, Game.gameState[15] + Game.gameState[40], 0, 0, 0);
                }
                if (i % Game.gameState[21] != Game.gameState[21] - 1) {
                    Game.sprites[7].drawFrame(Game.frameGraphics, 7, Game.gameState[14] - 2 - blinkFlag + Game.gameState[2], Game.gameState[15] + Game.gameState[40], 0, 0, 0);
                }
                Game.sprites[1].mode = 1;
                for (offsetPos = 0; offsetPos < Game.gameState[23]; ++offsetPos) {
                    shift = offsetPos / Game.gameState[21] & 1;
                    xShift = shift == 0 ? offsetNeg : offsetPosDraw;
                    Game.gameState[14] = Game.gameState[16] + offsetPos % Game.gameState[21] * Game.gameState[18] + xShift;
                    Game.gameState[15] = Game.gameState[17] + offsetPos / Game.gameState[21] * Game.gameState[19];
                    Game.sprites[1].paint(Game.frameGraphics, Game.gameState[45 + offsetPos], Game.gameState[14] + Game.gameState[39], Game.gameState[15] + Game.gameState[40], 3);
                }
                Game.sprites[2].mode = 3;
                Game.sprites[2].drawText(Game.frameGraphics, answerLabel, 88 + offsetPosDraw, Game.gameState[41], 3);
                Game.sprites[1].mode = 1;
                Game.sprites[1].drawText(Game.frameGraphics, Game.strings[158], 88, Game.gameState[15] + Game.gameState[3] * 3 / 2, 1);
            } else if (Game.phase == 1) {
                Game.drawCenterBox();
            } else if (Game.phase == 0) {
                Game.drawSelection(false);
            } else if (Game.phase == 2) {
                Game.drawClock(Game.clock);
            }
            // Counters also appear in phase 0 while an action is pending.
            if (Game.pendingAction != 0 || Game.phase > 0) {
                Game.drawCounters();
            }
            if (Game.phase == 5) {
                Game.drawScoreboard(true);
            } else if (Game.phase == 6) {
                Game.drawScoreboard(false);
            }
        }
    }
}
