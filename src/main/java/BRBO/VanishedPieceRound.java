/*
 * Runs one timed puzzle: a row of coloured shapes is shown, drops onto a tray, loses one piece,
 * and the player picks the missing piece from a cursor row of up to six choices. Every value lives
 * in the shared MainCanvas.state int array: layout constants, per-kind counts, colours and shapes
 * at state[84+], [100+] and [92+], per-piece heights and speeds at state[68+] and [76+], and
 * cursor choices at state[122+]. Event 0 must run first to allocate that array. Event 1 then steps
 * sub-states 3, 9, 11, 4, 5, 6, 7 or 8, 10 and back to 3, while event 2 paints from the same slots
 * that the last update left.
 */
package BRBO;

/**
 * Has no fields of its own, so between calls every value survives only in MainCanvas statics.
 */
public final class VanishedPieceRound {

    /**
     * Drives the puzzle screen for one frame step: event 0 sets up a new session, event 1 advances
     * the sub-phase state machine held in MainCanvas.subState, and event 2 draws the frame.
     */
    public static void run(int event) {
        if(event == 0) {
            // A fresh 128-slot array per session; the cursor row can hold at most six entries, so
            // its slots state[122..127] end exactly at the array's last index.
            MainCanvas.state = new int[128];
            MainCanvas.state[58] = 0;
            MainCanvas.startRound();
            MainCanvas.state[1] = 0;
            // state[55] is the horizontal slide offset; 176 matches the screen width used in all
            // the centring below, so the row starts fully off-screen.
            MainCanvas.state[55] = 176;
            MainCanvas.state[5] = 0;
            MainCanvas.state[4] = 21;
            // With state[4]=21 and state[5]=0 this gives state[6]=199 and state[7]=99.
            MainCanvas.state[6] = 220 - (MainCanvas.state[4] + MainCanvas.state[5]);
            MainCanvas.state[7] = MainCanvas.state[6] / 2;
            MainCanvas.state[14] = 19;
            MainCanvas.state[15] = 19;
            MainCanvas.state[16] = MainCanvas.state[14] / 2;
            MainCanvas.state[21] = MainCanvas.state[14] + 2;
            // Derived rows: pieces start falling at y 41 (state[18]), land on the tray at y 73
            // (state[11]), fall again to y 103 (state[20]), and the cursor row sits at y 160
            // (state[28]).
            MainCanvas.state[18] = 20 + MainCanvas.state[4];
            MainCanvas.state[11] = 52 + MainCanvas.state[4];
            MainCanvas.state[9] = MainCanvas.state[15] + 6;
            // Shadow line y is 41+19=60, the bottom edge of a piece at its starting height.
            MainCanvas.state[25] = MainCanvas.state[18] + MainCanvas.state[15];
            MainCanvas.state[26] = 2;
            MainCanvas.state[20] = 82 + MainCanvas.state[4];
            MainCanvas.state[28] = 139 + MainCanvas.state[4];
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[56] = 0;
            // state[57] is read only by case 1, which the timed-mode path below zeroes first;
            // entered any other way, 3999 already exceeds the 1500 limit.
            MainCanvas.state[57] = 3999;
        }
        if(event == 1) {
            // Cases below set nextState, so a transition chosen in one frame is acted on by the
            // next event 1, while event 2 draws from the subState latched here.
            MainCanvas.subState = MainCanvas.nextState;
            int i;
            if(MainCanvas.subState != 1) {
                // When timed mode reports the end, the switch runs case 1 in this same frame with
                // a zeroed timer, after progress is saved.
                if(MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.subState = 1;
                    MainCanvas.state[57] = 0;
                    MainCanvas.setSoftKeys(-5, -5);
                    MainCanvas.saveProgress();
                }
                MainCanvas.tickCounter();
            }
            switch(MainCanvas.subState) {
            case 0:
                if(MainCanvas.cancelAction()) {
                    MainCanvas.nextState = 2;
                }
                break;

            case 1:
                MainCanvas.state[57] += MainCanvas.time;
                // Leaves the result screen after 1.5 s of accumulated frame time or at once on any
                // key or held action.
                if(MainCanvas.state[57] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                    MainCanvas.advanceState();
                }
                break;

            case 2:
                if(MainCanvas.updateCountdown()) {
                    MainCanvas.nextState = 3;
                }
                break;

            case 3:
                // Level is bucketed in steps of five: level 37 gives bucket 7, and the layout is
                // drawn from that bucket's range in vanishedPieceLayouts.
                MainCanvas.state[0] = MainCanvas.playerLevel * 20 / 100;
                int layoutIndex = MainCanvas.randomRange(MainCanvas.vanishedPieceLayoutStarts[MainCanvas.state[0]], MainCanvas.vanishedPieceLayoutStarts[MainCanvas.state[0] + 1] - 1);
                // packed layout: piece count, kind count, duration index
                short layout = MainCanvas.vanishedPieceLayouts[layoutIndex];
                // Example: a layout of 0x0734 gives 7 pieces, 3 kinds and
                // vanishedPieceShowTimes[3].
                MainCanvas.state[29] = layout >> 8 & 0xf;
                // state[30] keeps the starting piece count for the tray slots, because state[29]
                // shrinks when a piece vanishes.
                MainCanvas.state[30] = MainCanvas.state[29];
                MainCanvas.state[43] = layout >> 4 & 0xf;
                // The low nibble is one-based, so a layout whose low nibble is 0 would read
                // vanishedPieceShowTimes[-1] and throw.
                MainCanvas.state[40] = MainCanvas.vanishedPieceShowTimes[(layout & 0xf) - 1];
                
                // Every piece falls at the same 62 pixels per second.
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    MainCanvas.state[76 + i] = 62;
                }
                // spread the pieces over the kinds, moving a kind with three pieces out of the draw
                int openKinds = MainCanvas.state[43];
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    // The first state[43] pieces give each kind one piece, so no kind starts
                    // empty.
                    if(i < MainCanvas.state[43]) {
                        MainCanvas.state[84 + i] = 1;
                    } else {
                        // Only the first openKinds kinds can still be drawn, so a kind that reaches
                        // three pieces is swapped to position openKinds-1 and no longer grows past
                        // three.
                        int kind = MainCanvas.randomRange(0, openKinds - 1);
                        MainCanvas.state[84 + kind]++;
                        if(MainCanvas.state[84 + kind] == 3) {
                            MainCanvas.state[32] = MainCanvas.state[84 + kind];
                            MainCanvas.state[84 + kind] = MainCanvas.state[84 + openKinds - 1];
                            MainCanvas.state[84 + openKinds - 1] = MainCanvas.state[32];
                            openKinds--;
                        }
                    }
                }
                // Shuffles the per-kind counts so that kinds capped at three are not grouped at
                // the end of the row.
                for(i = 0; i < MainCanvas.state[43]; i++) {
                    MainCanvas.state[32] = MainCanvas.state[84 + i];
                    // Masking the sign bit keeps the random value non-negative, so the modulo is a
                    // valid index.
                    MainCanvas.state[31] = (MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[43];
                    MainCanvas.state[84 + i] = MainCanvas.state[84 + MainCanvas.state[31]];
                    MainCanvas.state[84 + MainCanvas.state[31]] = MainCanvas.state[32];
                }
                
                // state[108..] is scratch space reused by several shuffles below; each use
                // overwrites the previous one.
                for(i = 0; i < 5; i++) {
                    MainCanvas.state[108 + i] = i;
                }
                for(i = 0; i < 5; i++) {
                    MainCanvas.state[32] = MainCanvas.state[108 + i];
                    MainCanvas.state[31] = (MainCanvas.rng.nextInt() & 0x7fffffff) % 5;
                    MainCanvas.state[108 + i] = MainCanvas.state[108 + MainCanvas.state[31]];
                    MainCanvas.state[108 + MainCanvas.state[31]] = MainCanvas.state[32];
                }
                for(i = 0; i < MainCanvas.state[43]; i++) {
                    // Each kind gets a colour (palette) from a shuffled 0..4; with more than five
                    // kinds the colours repeat through i % 5.
                    MainCanvas.state[100 + i] = MainCanvas.state[108 + i % 5];
                }
                                
                for(i = 0; i < 14; i++) {
                    MainCanvas.state[108 + i] = i;
                }
                for(i = 0; i < 14; i++) {
                    MainCanvas.state[32] = MainCanvas.state[108 + i];
                    MainCanvas.state[31] = (MainCanvas.rng.nextInt() & 0x7fffffff) % 14;
                    MainCanvas.state[108 + i] = MainCanvas.state[108 + MainCanvas.state[31]];
                    MainCanvas.state[108 + MainCanvas.state[31]] = MainCanvas.state[32];
                }
                for(i = 0; i < MainCanvas.state[43]; i++) {
                    // Each kind gets a shape from a shuffled 0..13, repeating past fourteen
                    // kinds.
                    MainCanvas.state[92 + i] = MainCanvas.state[108 + i % 14];
                }
                                
                // state[45] is the kind that will lose a piece, and its code in state[53] is the
                // correct answer.
                MainCanvas.state[45] = MainCanvas.randomRange(0, MainCanvas.state[43] - 1);
                int color = MainCanvas.state[100 + MainCanvas.state[45]];
                int shape = MainCanvas.state[92 + MainCanvas.state[45]];
                // Cursor entries are encoded as color * 14 + shape, so values run 0..69; drawing
                // decodes them with / 14 and % 14.
                MainCanvas.state[53] = color * 14 + shape;

                //number of cursor spots available
                MainCanvas.state[39] = 6 < MainCanvas.state[29] + 1 ? 6 : MainCanvas.state[29] + 1;
                
                //number of pieces on the cursor
                MainCanvas.state[46] = MainCanvas.state[43] < MainCanvas.state[39] - 1 ? MainCanvas.state[43] : MainCanvas.state[39] - 1;

                //number of blank spots on the cursor
                MainCanvas.state[47] = MainCanvas.state[39] - MainCanvas.state[46];
                
                // Collects the state[43]-1 kind indices other than the answer into state[108..].
                int v = 0;
                for(i = 0; i < MainCanvas.state[43]; i++) {
                    if(i != MainCanvas.state[45]) {
                        MainCanvas.state[108 + v] = i;
                        v++;
                    }
                }
                // draw the other kinds without repeats, the answer goes last
                MainCanvas.state[48] = 0;
                MainCanvas.state[49] = 0;
                MainCanvas.state[50] = 0;
                MainCanvas.state[51] = MainCanvas.state[43] - 1;
                // Picks state[46]-1 of them without repeats by swapping each picked entry with the
                // last unpicked one; since state[46] never exceeds state[43], state[51] stays
                // above zero and the modulo never divides by zero.
                while(MainCanvas.state[50] < MainCanvas.state[46] - 1) {
                    MainCanvas.state[48] = (MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[51];
                    MainCanvas.state[49] = MainCanvas.state[108 + MainCanvas.state[48]];
                    MainCanvas.state[122 + MainCanvas.state[50]] = MainCanvas.state[49];
                    MainCanvas.state[50]++;
                    MainCanvas.state[51]--;
                    MainCanvas.state[108 + MainCanvas.state[48]] = MainCanvas.state[108 + MainCanvas.state[51]];
                }
                // The answer kind fills the last kind entry, so the cursor always contains it.
                MainCanvas.state[122 + MainCanvas.state[50]] = MainCanvas.state[45];
                // Turns kind indices into colour*14+shape codes; colours repeat every 5 kinds and
                // shapes every 14, so at most 15 kinds never share a code.
                for(i = 0; i < MainCanvas.state[46]; i++) {
                    v = MainCanvas.state[122 + i];
                    color = MainCanvas.state[100 + v];
                    shape = MainCanvas.state[92 + v];
                    MainCanvas.state[122 + i] = color * 14 + shape;
                }
                // Decoys are random codes 0..69 that differ from every earlier entry; a clash
                // undoes i++ with i-- and retries, so the answer code appears exactly once.
                for(i = 0; i < MainCanvas.state[47]; i++) {
                    MainCanvas.state[31] = MainCanvas.state[46] + i;
                    MainCanvas.state[32] = (MainCanvas.rng.nextInt() & 0x7fffffff) % 70;
                    boolean taken = false;
                    for(int j = 0; j < MainCanvas.state[31]; j++) {
                        if(MainCanvas.state[122 + j] == MainCanvas.state[32]) {
                            taken = true;
                            break;
                        }
                    }
                    if(taken) {
                        i--;
                    } else {
                        MainCanvas.state[122 + MainCanvas.state[31]] = MainCanvas.state[32];
                    }
                }
                // Shuffles all cursor entries so the answer's position is random.
                for(i = 0; i < MainCanvas.state[39]; i++) {
                    MainCanvas.state[32] = MainCanvas.state[122 + i];
                    MainCanvas.state[31] = (MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[39];
                    MainCanvas.state[122 + i] = MainCanvas.state[122 + MainCanvas.state[31]];
                    MainCanvas.state[122 + MainCanvas.state[31]] = MainCanvas.state[32];
                }
                // Records the answer's position in state[54]; uniqueness of codes makes this match
                // the single correct slot.
                for(i = 0; i < MainCanvas.state[39]; i++) {
                    if(MainCanvas.state[122 + i] == MainCanvas.state[53]) {
                        MainCanvas.state[54] = i;
                        break;
                    }
                }
                MainCanvas.state[1] = 0;
                // The cursor starts near the middle: 6 spots give slot 2.
                MainCanvas.state[52] = (MainCanvas.state[39] - 1) / 2;
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    MainCanvas.state[60 + i] = 0;
                    // Heights are fixed point with 12 fractional bits, so 41*4096 puts every piece
                    // at y 41; state[60+i] is the per-piece landed flag.
                    MainCanvas.state[68 + i] = MainCanvas.state[18] * 4096;
                }
                // Before the pieces start, the row slides in through sub-state 9 and then waits in
                // sub-state 11.
                MainCanvas.nextState = 9;
                break;

            case 4:
                // state[42] counts landed pieces; a piece still falling skips the increment
                // through continue.
                MainCanvas.state[42] = 0;
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    if(MainCanvas.state[60 + i] == 0) {
                        // Speed state[76+i] is in pixels per second; time in milliseconds
                        // times 4096 / 1000 gives the 4096ths moved this frame, e.g. 62 px/s over
                        // 50 ms adds 12697.
                        MainCanvas.state[68 + i] = (int)(MainCanvas.state[68 + i] + (MainCanvas.time * MainCanvas.state[76 + i] * 4096L / 1000L));
                        // Clamps at the tray so a long frame cannot overshoot it; a 32-pixel drop
                        // at 62 px/s takes about half a second.
                        if(MainCanvas.state[68 + i] >= MainCanvas.state[11] * 4096) {
                            MainCanvas.state[68 + i] = MainCanvas.state[11] * 4096;
                            MainCanvas.state[60 + i] = 1;
                        } else {
                            continue;
                        }
                    }
                    MainCanvas.state[42]++;
                }

                // Once every piece has landed, flags are cleared for the second fall and one
                // answer piece is removed.
                if(MainCanvas.state[42] >= MainCanvas.state[29]) {
                    for(i = 0; i < MainCanvas.state[29]; i++) {
                        MainCanvas.state[60 + i] = 0;
                    }
                    // A kind with spare pieces just loses one; a kind with its last piece is
                    // removed.
                    if((MainCanvas.state[84 + MainCanvas.state[45]]) > 1) {
                        MainCanvas.state[29]--;
                        MainCanvas.state[84 + MainCanvas.state[45]]--;
                    } else {
                        MainCanvas.state[29]--;
                        MainCanvas.state[43]--;
                        // Shifts the later kinds' counts, colours and shapes down one place to
                        // close the gap left by the removed kind.
                        for(i = MainCanvas.state[45]; i < MainCanvas.state[43]; i++) {
                            MainCanvas.state[84 + i] = MainCanvas.state[84 + i + 1];
                            MainCanvas.state[100 + i] = MainCanvas.state[100 + i + 1];
                            MainCanvas.state[92 + i] = MainCanvas.state[92 + i + 1];
                        }
                    }
                    MainCanvas.nextState = 5;
                }
                break;

            case 5:
                MainCanvas.state[42] = 0;
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    if(MainCanvas.state[60 + i] == 0) {
                        // Same fixed-point fall as case 4, now from the tray to y 103, for the
                        // reduced piece count.
                        MainCanvas.state[68 + i] = (int)(MainCanvas.state[68 + i] + (MainCanvas.time * MainCanvas.state[76 + i] * 4096L / 1000L));
                        if(MainCanvas.state[68 + i] >= MainCanvas.state[20] * 4096) {
                            MainCanvas.state[68 + i] = MainCanvas.state[20] * 4096;
                            MainCanvas.state[60 + i] = 1;
                        } else {
                            continue;
                        }
                    }
                    MainCanvas.state[42]++;
                }
                if(MainCanvas.state[42] >= MainCanvas.state[29]) {
                    MainCanvas.state[1] = 0;
                    // answerTime is zeroed as input opens in sub-state 6.
                    MainCanvas.answerTime = 0;
                    MainCanvas.nextState = 6;
                }
                break;   
                      
            case 6:
                if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                    int track = 12;
                    // One key group moves the cursor right with wrap to slot 0, the next moves it
                    // left with wrap to the last slot, and the third confirms.
                    if((MainCanvas.keysPressed & 0x10040) != 0) {
                        track = 11;
                        MainCanvas.state[52]++;
                        if(MainCanvas.state[52] >= MainCanvas.state[39]) {
                            MainCanvas.state[52] = 0;
                        }
                    } else if((MainCanvas.keysPressed & 0x8010) != 0) {
                        track = 11;
                        MainCanvas.state[52]--;
                        if(MainCanvas.state[52] < 0) {
                            MainCanvas.state[52] = MainCanvas.state[39] - 1;
                        }
                    } else if((MainCanvas.keysPressed & 0x40020) != 0) {
                        track = -1;
                        //If it matches what we're looking for, change the level
                        if(MainCanvas.state[52] == MainCanvas.state[54]) {
                            MainCanvas.scoreAnswer(true);
                            MainCanvas.nextState = 7;
                        } else {
                            MainCanvas.scoreAnswer(false);
                            MainCanvas.nextState = 8;
                        }
                    }
                    // playTrack is reached only while track is still 12, meaning a key or action
                    // matching none of the three masks, and only with more than 15 seconds left.
                    if(MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15) {
                        if(track == 12) {
                            MainCanvas.playTrack(track);
                        }
                    }
                }
                break;

            case 7:
            case 8:
                // The feedback shown by sub-states 7 and 8 stays until a key, then the row slides
                // out.
                if(MainCanvas.waitForKey()) {
                    MainCanvas.nextState = 10;
                }
                break;  
                          
            case 9:
                // The row offset state[55] is halved each frame from 176 down to 1, sliding the row
                // in; sub-state 10 doubles it back to 176 to slide it out before the next round.
                if(MainCanvas.state[55] == 1) {
                    MainCanvas.nextState = 11;
                } else {
                    // From 176 the offset runs 88, 44, 22, 11, 5, 2, 1, so the slide-in takes
                    // seven frames plus one to detect 1.
                    MainCanvas.state[55] = MainCanvas.state[55] >> 1;
                }
                break;

            case 10:
                // From 1 the offset doubles to 256, is clamped back to 176, and case 3 builds a
                // new round.
                if(MainCanvas.state[55] >= 176) {
                    MainCanvas.state[55] = 176;
                    MainCanvas.nextState = 3;
                } else {
                    MainCanvas.state[55] = MainCanvas.state[55] << 1;
                }
                break;

            case 11:
                // Holds the row still for the layout's show time state[40] in milliseconds before
                // the fall.
                if(MainCanvas.state[1] < MainCanvas.state[40]) {
                    MainCanvas.state[1] += MainCanvas.time;
                } else {
                    MainCanvas.state[1] = 0;
                    MainCanvas.nextState = 4;
                }
                break;
                          
            }
        }
        if(event == 2) {
            // Top bar and timer are drawn in every sub-state.
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[7]);
            MainCanvas.drawTimer();
            
            // Sub-states 0, 1 and 2 show panels instead of the play field; see the final else
            // branches.
            if(MainCanvas.subState != 2 && MainCanvas.subState != 1 && MainCanvas.subState != 0) {
                MainCanvas.frameGraphics.setColor(0xa39a50);
                // Background band behind the cursor row, 2 pixels larger on each side than a
                // 19-pixel piece.
                MainCanvas.frameGraphics.fillRect(0, MainCanvas.state[28] - 2, 176, MainCanvas.state[15] + 4);
                
                if(MainCanvas.subState == 11 || MainCanvas.subState == 4) {
                    for(int i = 0; i < MainCanvas.state[30]; i++) {
                        MainCanvas.state[24] = MainCanvas.state[38] + (MainCanvas.state[14] + 1) * i - 1;
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 1, MainCanvas.state[12], MainCanvas.state[13], 0, 0, 0);
                    }
                }
                
                // Row width is pieces times 19 plus 1-pixel gaps: 7 pieces give 139 pixels and a
                // left edge of (176-139)/2=18.
                MainCanvas.state[34] = (MainCanvas.state[29] - 1) * 1 + MainCanvas.state[29] * MainCanvas.state[14];
                MainCanvas.state[37] = (176 - MainCanvas.state[34]) / 2;
                
                // While sliding out the row moves right by state[55]-1; in all other sub-states it
                // is pulled left, so during slide-in it comes from the left and is centred once
                // state[55] reaches 1.
                if(MainCanvas.subState == 10) {
                    MainCanvas.state[37] += MainCanvas.state[55] - 1;
                } else {
                    MainCanvas.state[37] -= MainCanvas.state[55] - 1;
                }
                            
                int pieceIndex = 0;
                // Walks kinds in order and draws each kind's pieces side by side, setting the
                // sprite palette to the kind's colour first.
                for(int j = 0; j < MainCanvas.state[43]; j++) {
                    int pieces = MainCanvas.state[84 + j];
                    int color = MainCanvas.state[100 + j];
                    int shape = MainCanvas.state[92 + j];
                    MainCanvas.sprites[1].paletteIndex = color;
                    MainCanvas.state[33] = shape;
                    for(int i = 0; i < pieces; i++) {
                        // pieceIndex counts pieces across all kinds, so it indexes the per-piece
                        // heights at state[68+pieceIndex].
                        MainCanvas.state[35] = MainCanvas.state[37] + (MainCanvas.state[14] + 1) * pieceIndex;
                        MainCanvas.state[36] = MainCanvas.state[68 + pieceIndex] / 4096;
                        
                        //shadow
                        if(MainCanvas.subState == 11 || MainCanvas.subState == 4) {
                            // A shadow is drawn only while the piece's top is above y 60, that is,
                            // near its starting height.
                            if(MainCanvas.state[36] < MainCanvas.state[25]) {
                                MainCanvas.state[24] = MainCanvas.state[35] + MainCanvas.state[16] - MainCanvas.state[26];
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, MainCanvas.state[24], MainCanvas.state[25], 0, 0, 0);
                            }
                        }
                        
                        //piece
                        MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[33], MainCanvas.state[35], MainCanvas.state[36], 0, 0, 0);
                        
                        pieceIndex++;
                    }
                    
                }
                
                if(MainCanvas.subState != 2) {
                    MainCanvas.frameGraphics.setColor(0x81678c);
                    // The tray band spans y 73 to 98 across the screen.
                    MainCanvas.frameGraphics.fillRect(0, MainCanvas.state[11], 176, MainCanvas.state[9]);
                    
                    // The tray is sized from the starting count state[30], so it keeps one slot
                    // for the vanished piece.
                    MainCanvas.state[34] = (MainCanvas.state[30] - 1) * 1 + MainCanvas.state[30] * MainCanvas.state[14];
                    MainCanvas.state[38] = (176 - MainCanvas.state[34]) / 2;
                    
                    // Slot sprites are centred vertically in the 25-pixel band: 73+(25-22)/2 gives
                    // y 74.
                    MainCanvas.state[13] = MainCanvas.state[11] + (MainCanvas.state[9] - 22) / 2;
                    MainCanvas.state[12] = MainCanvas.state[38] - 1 - 1;
                    // Left cap, one middle part per slot, then right cap, all one pixel left of
                    // each piece's x.
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 2, MainCanvas.state[12], MainCanvas.state[13], 0, 0, 0);
                    for(int i = 0; i < MainCanvas.state[30]; i++) {
                        MainCanvas.state[12] = MainCanvas.state[38] + (MainCanvas.state[14] + 1) * i - 1;
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 1, MainCanvas.state[12], MainCanvas.state[13], 0, 0, 0);
                    }
                    MainCanvas.state[12] = MainCanvas.state[38] + (MainCanvas.state[14] + 1) * MainCanvas.state[30] - 1;
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 3, MainCanvas.state[12], MainCanvas.state[13], 0, 0, 0);
                }
                
                // The cursor row is shown only while answering, during feedback and while sliding
                // out; in sub-states 6 to 8 state[55] is 1, so the offset adds nothing.
                if(MainCanvas.subState == 6 || MainCanvas.subState == 7 || MainCanvas.subState == 8 || MainCanvas.subState == 10) {
                    MainCanvas.state[34] = (MainCanvas.state[39] - 1) * 1 + MainCanvas.state[39] * MainCanvas.state[14];
                    
                    MainCanvas.state[37] = (176 - MainCanvas.state[34]) / 2;
                    MainCanvas.state[37] += MainCanvas.state[55] - 1;
                    for(int i = 0; i < MainCanvas.state[39]; i++) {
                        MainCanvas.state[35] = MainCanvas.state[37] + (MainCanvas.state[14] + 1) * i;
                        MainCanvas.state[36] = MainCanvas.state[28];
                        
                        int cursor = MainCanvas.state[122 + i];
                        int color = cursor / 14;
                        int shape = cursor % 14;
                        
                        // The selected slot gets a green frame one pixel wider all round and
                        // blinking markers above and below; it is hidden while sliding out.
                        if(MainCanvas.subState != 10 && i == MainCanvas.state[52]) {
                            MainCanvas.frameGraphics.setColor(0x3eef2e);
                            MainCanvas.frameGraphics.fillRect(MainCanvas.state[35] - 1, MainCanvas.state[36] - 1, MainCanvas.state[14] + 2, MainCanvas.state[15] + 2);
                            MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, MainCanvas.state[35] + (MainCanvas.state[14] >> 1), MainCanvas.state[36] + MainCanvas.state[15] + 1 + 8 + 1, 0, 2, 8);
                            MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, MainCanvas.state[35] + (MainCanvas.state[14] >> 1), MainCanvas.state[36] - 1 - 8 - 1, 0, -2, 8);
                        }
                        MainCanvas.sprites[1].paletteIndex = color;
                        MainCanvas.state[33] = shape;
                        MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[33], MainCanvas.state[35], MainCanvas.state[36], 0, 0, 0);
                    }
                    if(MainCanvas.subState == 6) {
                        int yPos = MainCanvas.state[36] + MainCanvas.state[16];
                        
                        // Side markers at x 7 and 168, centred on the cursor row, blink only while
                        // input is open.
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 2, 168, yPos, -2, 0, 8);
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 3, 7, yPos, 2, 0, 8);
                    }
                }
                
                MainCanvas.uiSprites[1].paletteIndex = 1;
                // Label centred at x 88, half of 176, 16 pixels above the cursor row.
                MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[159], 88, MainCanvas.state[28] - 16, 33);
            } else if(MainCanvas.subState == 1) {
                MainCanvas.drawCenterBox();
            } else if(MainCanvas.subState == 0) {
                MainCanvas.drawInfoPanel(false);
            } else {
                MainCanvas.drawCountdown(MainCanvas.countdownMs);
            }
        }
        
        if(event == 2) {
            // Counters are skipped only in mode 0 while the info panel of sub-state 0 is showing.
            if(MainCanvas.mode != 0 || MainCanvas.subState > 0) {
                MainCanvas.drawCounters();
            }
        }
        
        if(event == 2) {
            //scoreboard
            if(MainCanvas.subState == 7) {
                // Feedback is drawn last so it sits over the play field.
                MainCanvas.drawAnswerFeedback(true);
            } else if(MainCanvas.subState == 8) {
                MainCanvas.drawAnswerFeedback(false);
            }
        }
    }
}
