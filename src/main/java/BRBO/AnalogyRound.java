/*
 * Builds and runs a picture-analogy puzzle round, with all data kept in MainCanvas's static fields
 * and in the 110-int array MainCanvas.state. Each call handles one event. Setup allocates the
 * array. Update steps through sub-states 0 to 6, where sub-state 3 builds a puzzle, 4 takes the
 * answer and 5 or 6 show the result before another puzzle is built. Draw renders the current
 * sub-state from the same slots. A sub-state change is requested by writing MainCanvas.nextState
 * and only takes effect when the next update copies it into subState. So the slot layout of state
 * is shared by all three events and must be kept in step whenever one of them changes.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;

// Mini-game scene: event 0 initialises, event 1 updates, event 2 draws.
public final class AnalogyRound {

    /**
     * event should be 0, 1 or 2, and any other value does nothing. Event 0 must run before the
     * others, because events 1 and 2 index MainCanvas.state, which only event 0 allocates here.
     */
    public static void run(int event) {
        int base;

        if (event == 0) {
            // The array is allocated only on event 0 and is not cleared between puzzles. Any slot
            // that a level's flags leave alone keeps its value from the previous puzzle, or 0 on
            // the first.
            MainCanvas.state = new int[110];
            MainCanvas.startRound();
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[104] = 0;
            // state[105] is the counter that sub-state 1 compares with 1500. Because it starts at
            // 3999, reaching sub-state 1 without the reset below would advance on the first
            // update.
            MainCanvas.state[105] = 3999;
        }
        if (event == 1) {
            // Loading subState from nextState at the start of each update means a case that sets
            // nextState still finishes this update in its old sub-state.
            MainCanvas.subState = MainCanvas.nextState;
            if (MainCanvas.subState != 1) {
                // While sub-state 1 is showing, both the timed-mode check and the tick counter are
                // paused.
                if (MainCanvas.updateTimedMode()) {
                    // When the timed part ends, the scene is forced into sub-state 1 at once, the
                    // timer is cleared and progress is saved.
                    MainCanvas.nextState = 1;
                    MainCanvas.subState = 1;
                    MainCanvas.state[105] = 0;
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
                    // time is added on every update. The screen ends once the total reaches 1500
                    // or as soon as any key is pressed or held.
                    MainCanvas.state[105] += MainCanvas.time;
                    if (MainCanvas.state[105] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        MainCanvas.advanceState();
                    }
                    break;
                case 2:
                    if (MainCanvas.updateCountdown()) {
                        MainCanvas.nextState = 3;
                    }
                    break;
                case 3: {
                    // base indexes the level's flag byte. For example, playerLevel 15 gives
                    // 15*20/100 = 3.
                    base = MainCanvas.playerLevel * 20 / 100;
                    // The cursor ranges over answers 0..2 and starts each puzzle on the middle
                    // one.
                    MainCanvas.state[90] = 1;
                    // The right-column slots (left index + 3) start as copies of the left column,
                    // and the three answers start from the current row-2 left values. The
                    // right-hand turns 48..50 and the answer turns 66..68 are zeroed, so a
                    // property not regenerated below stays as it was.
                    for (int slot = 0; slot < 3; slot++) {
                        MainCanvas.state[21+slot+3] = MainCanvas.state[21+slot];
                        MainCanvas.state[27+slot+3] = MainCanvas.state[27+slot];
                        MainCanvas.state[45+slot+3] = 0;
                        MainCanvas.state[33+slot+3] = MainCanvas.state[33+slot];
                        MainCanvas.state[54+slot] = MainCanvas.state[29];
                        MainCanvas.state[51+slot] = MainCanvas.state[23];
                        MainCanvas.state[72+slot] = MainCanvas.state[35];
                        MainCanvas.state[66+slot] = 0;
                    }
                    // Unpack the level's flag bits
                    byte bits = MainCanvas.analogyRules[base];
                    MainCanvas.state[3] = bits >> 6 & 1;
                    MainCanvas.state[5] = bits >> 5 & 1;
                    MainCanvas.state[4] = bits >> 4 & 1;
                    MainCanvas.state[6] = bits >> 2 & 1;
                    MainCanvas.state[8] = bits >> 1 & 1;
                    MainCanvas.state[7] = bits >> 0 & 1;
                    // state[2] enables the second part, drawn at x 38 and 133. state[1] enables
                    // the shape part with its overlays. Each is 1 when any of its three flags is
                    // set.
                    MainCanvas.state[2] = MainCanvas.state[3] | MainCanvas.state[5] | MainCanvas.state[4];
                    MainCanvas.state[1] = MainCanvas.state[6] | MainCanvas.state[8] | MainCanvas.state[7];
                    if (MainCanvas.state[2] == 1) {
                        int delta = 0;
                        int range = 10;
                        int step = 0;
                        // With flag 4, each right-hand value is its left value plus a fixed step,
                        // and range shrinks by the step so both stay in 0..9. For example, step 3
                        // gives range 7: unflipped, left is 0..6 and right 3..9; flipped, delta 3
                        // gives left 3..9 and step -3 gives right 0..6.
                        if (MainCanvas.state[4] == 1) {
                            step = (MainCanvas.rng.nextInt() & 0xFFFF) % 5 + 1;
                            range = 10 - step;
                            if ((MainCanvas.rng.nextInt() & 0xFFFF) % 2 == 0) {
                                delta = step;
                                step = -step;
                            }
                        }
                        int slot = 0;
                        while (slot < 3) {
                            // Without flag 4, delta and step stay 0, so each left value is 0..9
                            // and each right value equals its left.
                            MainCanvas.state[33+slot] = (MainCanvas.rng.nextInt() & 0xFFFF) % range + delta;
                            MainCanvas.state[33+slot+3] = MainCanvas.state[33+slot] + step;
                            int earlier = 0;
                            while (earlier < slot) {
                                // A row whose value matches an earlier row is redrawn, because
                                // slot-- cancels the slot++ below. This makes the three left
                                // second parts distinct.
                                if (MainCanvas.state[33+earlier] == MainCanvas.state[33+slot]) {
                                    slot--;
                                    break;
                                }
                                earlier++;
                            }
                            slot++;
                        }
                        // The correct answer's second part is row 2's right value.
                        MainCanvas.state[72] = MainCanvas.state[38];
                        if (MainCanvas.state[5] == 1) {
                            // Flag 5 gives all three right-hand second parts the same turn of
                            // 1..3, and the correct answer carries that turn. Left-hand second
                            // parts are always drawn unturned.
                            int turn = (MainCanvas.rng.nextInt() & 0xFFFF) % 3 + 1;
                            for (slot = 3; slot < 6; slot++) {
                                MainCanvas.state[45+slot] = turn;
                            }
                            MainCanvas.state[66] = turn;
                        }
                    }
                    if (MainCanvas.state[1] == 1) {
                        int slot = 0;
                        while (slot < 3) {
                            // Shape parts are 10..12. Only row 2 is forced to differ from rows 0
                            // and 1, so rows 0 and 1 may be equal.
                            MainCanvas.state[9+slot] = (MainCanvas.rng.nextInt() & 0xFFFF) % 3 + 10;
                            MainCanvas.state[9+slot+3] = MainCanvas.state[9+slot];
                            if (slot == 2 && (MainCanvas.state[11] == MainCanvas.state[9] || MainCanvas.state[11] == MainCanvas.state[10])) {
                                slot--;
                            }
                            slot++;
                        }
                        slot = 0;
                        // When neither the second part nor flag 6 is in play, all three rows are
                        // redrawn to be distinct. With only three possible values, the rows become
                        // some order of 10, 11 and 12.
                        if (MainCanvas.state[2] == 0 && MainCanvas.state[6] == 0) {
                            while (slot < 3) {
                                MainCanvas.state[9+slot] = (MainCanvas.rng.nextInt() & 0xFFFF) % 3 + 10;
                                MainCanvas.state[9+slot+3] = MainCanvas.state[9+slot];
                                int earlier = 0;
                                while (earlier < slot) {
                                    if (MainCanvas.state[9+earlier] == MainCanvas.state[9+slot]) {
                                        slot--;
                                        break;
                                    }
                                    earlier++;
                                }
                                slot++;
                            }
                        }
                        for (slot = 0; slot < 3; slot++) {
                            // Every answer uses row 2's shape part, so the shape alone never tells
                            // the choices apart.
                            MainCanvas.state[60+slot] = MainCanvas.state[11];
                        }
                        if (MainCanvas.state[7] == 1) {
                            // Both overlays first pick one of four bands, and the second band must
                            // differ from the first. The switch below then replaces each with an
                            // index inside its band: 0..3, 4..9, 10..13, or exactly 14. So the
                            // left and right overlays always come from different bands.
                            int leftOverlay = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                            int rightOverlay;
                            // This loop retries until rightOverlay differs from leftOverlay. It
                            // ends only by chance, but each try has a three-in-four chance of
                            // success.
                            while ((rightOverlay = (MainCanvas.rng.nextInt() & 0xFFFF) % 4) == leftOverlay) {
                            }
                            for (int side = 0; side < 2; side++) {
                                slot = side == 0 ? leftOverlay : rightOverlay;
                                switch (slot) {
                                    case 0:
                                        slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                                        break;
                                    case 1:
                                        slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 6 + 4;
                                        break;
                                    case 2:
                                        slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 4 + 10;
                                        break;
                                    case 3:
                                        slot = 14;
                                }
                                if (side == 0) {
                                    leftOverlay = slot;
                                }
                                else {
                                    rightOverlay = slot;
                                }
                            }
                            // The choice base takes rightOverlay unless flag 8 is set. In that case
                            // the right-hand side reuses the same index, so leftOverlay is used.
                            MainCanvas.state[54] = MainCanvas.state[8] == 0 ? rightOverlay : leftOverlay;
                            slot = 0;
                            while (slot < 3) {
                                // The offset depends on the slot's value in state[9..11]. Values 10
                                // and 11 add 13, and 12 adds 28. For example, leftOverlay 5 on a
                                // slot holding 12 gives 33.
                                MainCanvas.state[27+slot] = leftOverlay + (MainCanvas.state[9+slot] - 10 < 2? 13 : 28);
                                // The right-column overlay uses the same shape-based offset as the
                                // left, so only the chosen band index differs between the columns.
                                MainCanvas.state[27+slot+3] = MainCanvas.state[8] != 1 ? rightOverlay + (MainCanvas.state[9+slot] - 10 < 2? 13 : 28) : MainCanvas.state[27+slot];
                                slot++;
                            }
                        }
                        if (MainCanvas.state[8] == 1) {
                            int group = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                            // This maps group to the start of a group: 0 to 0, 1 to 4, 2 to 6, and
                            // 3 to 10. Group 1 spans only 2 entries (4..5). The others span 4
                            // (0..3, 6..9, 10..13).
                            int groupStart = 3 * group + group % 2;
                            int range = group == 1? 2 : 4;
                            // For example, group 3 gives groupStart 10 and range 4, so both
                            // overlays fall in 10..13 and differ from each other.
                            int leftOverlay = (MainCanvas.rng.nextInt() & 0xFFFF) % range + groupStart;
                            int rightOverlay;
                            // rightOverlay is redrawn until it differs from leftOverlay. Both stay
                            // in the same group, and every group holds at least two entries.
                            while (leftOverlay == (rightOverlay = (MainCanvas.rng.nextInt() & 0xFFFF) % range + groupStart)) {
                            }
                            slot = 0;
                            while (slot < 3) {
                                // Every row gets the same left and right overlay pair. The
                                // shape-based offset is then added per row in the loop below.
                                MainCanvas.state[21+slot] = leftOverlay;
                                MainCanvas.state[21+slot+3] = rightOverlay;
                                slot++;
                            }
                            // The wrong-answer base keeps rightOverlay without the 13/28 offset.
                            // The offset is added to all answers later, from state[60+slot].
                            MainCanvas.state[51] = rightOverlay;
                            for (slot = 0; slot < 3; slot++) {
                                MainCanvas.state[21+slot] += MainCanvas.state[9+slot] - 10 < 2? 13 : 28;
                                MainCanvas.state[21+slot+3] += MainCanvas.state[9+slot] - 10 < 2? 13 : 28;
                            }
                        }
                    }
                    for (int slot = 0; slot < 4; slot++) {
                        // This fills four pairs of palette values of 0..4. Pairs 0 and 1 serve the
                        // second part, and pairs 2 and 3 serve the shape. If pair 1's first value
                        // equals pair 0's, or pair 3's equals pair 2's, that pair is drawn again.
                        MainCanvas.state[75+2*slot+0] = (MainCanvas.rng.nextInt() & 0xFFFF) % 5;
                        MainCanvas.state[75+2*slot+1] = (MainCanvas.rng.nextInt() & 0xFFFF) % 5;
                        if (slot == 1 && MainCanvas.state[77] == MainCanvas.state[75] || slot == 3 && MainCanvas.state[81] == MainCanvas.state[79]) {
                            slot--;
                        }
                    }
                    if (MainCanvas.state[2] == 1) {
                        if (MainCanvas.state[3] == 1) {
                            // Rows 0 and 1 take pairs 0 and 1 as their left and right palettes.
                            // Row 2 repeats one of the two at random, so its palettes equal those
                            // of row 0 or of row 1.
                            MainCanvas.state[39] = MainCanvas.state[75];
                            MainCanvas.state[42] = MainCanvas.state[76];
                            MainCanvas.state[40] = MainCanvas.state[77];
                            MainCanvas.state[43] = MainCanvas.state[78];
                            int slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 2;
                            MainCanvas.state[41] = MainCanvas.state[75+2*slot+0];
                            MainCanvas.state[44] = MainCanvas.state[75+2*slot+1];
                        }
                        else {
                            // Without flag 3, every second-part palette is pair 0's first value,
                            // so palette plays no part in the puzzle.
                            MainCanvas.state[39] = MainCanvas.state[75];
                            MainCanvas.state[42] = MainCanvas.state[75];
                            MainCanvas.state[40] = MainCanvas.state[75];
                            MainCanvas.state[43] = MainCanvas.state[75];
                            MainCanvas.state[41] = MainCanvas.state[75];
                            MainCanvas.state[44] = MainCanvas.state[75];
                        }
                        // The correct answer's second-part palette is row 2's right palette.
                        MainCanvas.state[69] = MainCanvas.state[44];
                    }
                    if (MainCanvas.state[1] == 1) {
                        if (MainCanvas.state[6] == 1) {
                            MainCanvas.state[15] = MainCanvas.state[79];
                            MainCanvas.state[18] = MainCanvas.state[80];
                            MainCanvas.state[16] = MainCanvas.state[81];
                            MainCanvas.state[19] = MainCanvas.state[82];
                            // slot is 2 or 3 here, so row 2 of the shape palettes repeats pair 2
                            // or pair 3, the same pattern as the second-part palettes.
                            int slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 2 + 2;
                            MainCanvas.state[17] = MainCanvas.state[75+2*slot+0];
                            MainCanvas.state[20] = MainCanvas.state[75+2*slot+1];
                        }
                        else {
                            MainCanvas.state[15] = MainCanvas.state[79];
                            MainCanvas.state[18] = MainCanvas.state[79];
                            MainCanvas.state[16] = MainCanvas.state[79];
                            MainCanvas.state[19] = MainCanvas.state[79];
                            MainCanvas.state[17] = MainCanvas.state[79];
                            MainCanvas.state[20] = MainCanvas.state[79];
                        }
                        MainCanvas.state[63] = MainCanvas.state[20];
                    }
                    for (int slot = 1; slot < 3; slot++) {
                        // Answers 1 and 2 start as exact copies of the correct answer 0. The loop
                        // below then changes one property of each.
                        MainCanvas.state[51+slot] = MainCanvas.state[51];
                        MainCanvas.state[66+slot] = MainCanvas.state[66];
                        MainCanvas.state[54+slot] = MainCanvas.state[54];
                        MainCanvas.state[72+slot] = MainCanvas.state[72];
                        MainCanvas.state[63+slot] = MainCanvas.state[63];
                        MainCanvas.state[69+slot] = MainCanvas.state[69];
                    }
                    // turnChanged and overlaySwapped let cases 2 and 4 fire at most once per round.
                    // A repeat roll falls back to case 0 or case 3.
                    boolean turnChanged = false;
                    boolean overlaySwapped = false;
                    int choice = 1;
                    while (choice < 3) {
                        // base keeps this answer's flag-7 overlay, so that a rejected candidate
                        // can have that slot put back before it is rolled again.
                        base = MainCanvas.state[54+choice];
                        // Each roll targets one property and changes it only when that property's
                        // level flag allows. Otherwise the answer stays a copy, is rejected as a
                        // duplicate below, and is rolled again.
                        int roll = (MainCanvas.rng.nextInt() & 0xFFFF) % 6;
                        if (roll == 2 && turnChanged) {
                            roll = 0;
                        }
                        else if (roll == 4 && overlaySwapped) {
                            roll = 3;
                        }
                        switch (roll) {
                            case 0:
                                if (MainCanvas.state[3] != 0 || turnChanged) {
                                    MainCanvas.state[69+choice] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                                }
                                break;
                            case 1:
                                if (MainCanvas.state[4] != 0) {
                                    MainCanvas.state[72+choice] = (MainCanvas.rng.nextInt() & 0xFFFF) % 10;
                                }
                                break;
                            case 2:
                                if (MainCanvas.state[5] != 0 && !turnChanged) {
                                    turnChanged = true;
                                    // The turn is redrawn until it and the correct turn in
                                    // state[66] have different parity. For example, correct turn 2
                                    // allows only 1 or 3, and turn 1 allows 0 or 2.
                                    while (((roll = (MainCanvas.rng.nextInt() & 0xFFFF) % 4) + MainCanvas.state[66]) % 2 == 0) {
                                    }
                                    MainCanvas.state[66+choice] = roll;
                                }
                                break;
                            case 3:
                                if (MainCanvas.state[6] != 0 || overlaySwapped) {
                                    MainCanvas.state[63+choice] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                                }
                                break;
                            case 4:
                                if (MainCanvas.state[8] != 0 && !overlaySwapped) {
                                    overlaySwapped = true;
                                    roll = (MainCanvas.rng.nextInt() & 0xFFFF) % 2;
                                    // These cases move to a neighbour within the same group, as
                                    // groupStart lays the groups out above. Group ends move inward,
                                    // and inner entries move one up or one down. For example, 3
                                    // becomes 2 or 0, and 0 becomes 1 or 3.
                                    switch (MainCanvas.state[51]) {
                                        case 3:
                                        case 9:
                                        case 13:
                                            MainCanvas.state[51+choice] = MainCanvas.state[51] - roll * 2 - 1;
                                            break;
                                        case 0:
                                        case 6:
                                        case 10:
                                            MainCanvas.state[51+choice] = MainCanvas.state[51] + roll * 2 + 1;
                                            break;
                                        case 1:
                                        case 2:
                                        case 7:
                                        case 8:
                                        case 11:
                                        case 12:
                                            MainCanvas.state[51+choice] = MainCanvas.state[51] + roll * 2 - 1;
                                            break;
                                        case 5:
                                            // Group 1 holds only entries 4 and 5, so each of them
                                            // moves to the other.
                                            MainCanvas.state[51+choice] = MainCanvas.state[51] - 1;
                                            break;
                                        case 4:
                                            MainCanvas.state[51+choice] = MainCanvas.state[51] + 1;
                                    }
                                }
                                break;
                            case 5:
                                if (MainCanvas.state[7] != 0 && MainCanvas.state[8] != 1) {
                                    // Which band the answer moves to depends on a coin flip. For
                                    // example, correct overlay 2 becomes 6 on this branch or 12 on
                                    // the other, and 14 becomes 10 or 4.
                                    if ((MainCanvas.rng.nextInt() & 0xFFFF) % 2 == 1) {
                                        // This moves into another of the bands 0..3, 4..9 and
                                        // 10..13 used where state[7] is set. The band is picked by
                                        // the answer's value in state[54].
                                        if (MainCanvas.state[54] < 4) {
                                            MainCanvas.state[54+choice] += 4;
                                        }
                                        else if (MainCanvas.state[54] <= 9) {
                                            MainCanvas.state[54+choice] = 10;
                                        }
                                        else {
                                            MainCanvas.state[54+choice] -= 4;
                                        }
                                    }
                                    else if (MainCanvas.state[54] < 4) {
                                        MainCanvas.state[54+choice] += 10;
                                    }
                                    else if (MainCanvas.state[54] <= 9) {
                                        MainCanvas.state[54+choice] = 0;
                                    }
                                    else {
                                        MainCanvas.state[54+choice] -= 10;
                                    }
                                }
                        }
                        // Answer 0 is the correct one, so answer 1 is compared with it and answer
                        // 2 with both answers 0 and 1.
                        int earlier = 0;
                        while (earlier < choice) {
                            // A candidate that equals an earlier slot in all seven properties is
                            // rejected. choice is stepped back so that the same slot is generated
                            // again.
                            if (MainCanvas.state[69+earlier] == MainCanvas.state[69+choice] && MainCanvas.state[72+earlier] == MainCanvas.state[72+choice] && MainCanvas.state[66+earlier] == MainCanvas.state[66+choice] && MainCanvas.state[63+earlier] == MainCanvas.state[63+choice] && MainCanvas.state[60+earlier] == MainCanvas.state[60+choice] && MainCanvas.state[51+earlier] == MainCanvas.state[51+choice] && MainCanvas.state[54+earlier] == MainCanvas.state[54+choice]) {
                                MainCanvas.state[54+choice] = base;
                                choice--;
                                break;
                            }
                            earlier++;
                        }
                        choice++;
                    }
                    // The offset is decided by state[60+slot]. Values below 12 (10 and 11) add 13,
                    // and others add 28. This matches the `- 10 < 2 ? 13 : 28` offsets above.
                    for (int slot = 0; slot < 3; slot++) {
                        if (MainCanvas.state[60+slot] < 12) {
                            MainCanvas.state[51+slot] += 13;
                            MainCanvas.state[54+slot] += 13;
                        }
                        else {
                            MainCanvas.state[51+slot] += 28;
                            MainCanvas.state[54+slot] += 28;
                        }
                    }
                    // state[83..89] hold a copy of the correct answer's seven properties, so it
                    // can be swapped into a random position.
                    MainCanvas.state[83] = MainCanvas.state[69];
                    MainCanvas.state[84] = MainCanvas.state[72];
                    MainCanvas.state[85] = MainCanvas.state[66];
                    MainCanvas.state[86] = MainCanvas.state[63];
                    MainCanvas.state[87] = MainCanvas.state[60];
                    MainCanvas.state[88] = MainCanvas.state[51];
                    MainCanvas.state[89] = MainCanvas.state[54];
                    // state[103] records where the correct answer ends up. For example, 2 moves
                    // answer 2 into position 0 and the correct answer into position 2. Position 0
                    // needs no swap. The answer check and the reveal on the board both read
                    // state[103].
                    int slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 3;
                    MainCanvas.state[103] = slot;
                    if (slot != 0) {
                        MainCanvas.state[51] = MainCanvas.state[51+slot];
                        MainCanvas.state[66] = MainCanvas.state[66+slot];
                        MainCanvas.state[54] = MainCanvas.state[54+slot];
                        MainCanvas.state[72] = MainCanvas.state[72+slot];
                        MainCanvas.state[60] = MainCanvas.state[60+slot];
                        MainCanvas.state[63] = MainCanvas.state[63+slot];
                        MainCanvas.state[69] = MainCanvas.state[69+slot];
                        MainCanvas.state[51+slot] = MainCanvas.state[88];
                        MainCanvas.state[66+slot] = MainCanvas.state[85];
                        MainCanvas.state[54+slot] = MainCanvas.state[89];
                        MainCanvas.state[72+slot] = MainCanvas.state[84];
                        MainCanvas.state[60+slot] = MainCanvas.state[87];
                        MainCanvas.state[63+slot] = MainCanvas.state[86];
                        MainCanvas.state[69+slot] = MainCanvas.state[83];
                    }
                    // answerTime is reset for each new puzzle, right before answering opens.
                    MainCanvas.answerTime = 0;
                    MainCanvas.nextState = 4;
                    break;
                }
                case 4: {
                    int track = -1;
                    // Each mask tests two key bits. The first two masks move the cursor with
                    // wrap-around over the three answers, so moving down from 0 lands on 2 and
                    // moving up from 2 lands on 0.
                    if ((MainCanvas.keysPressed & 0x8010) != 0) {
                        // track records what happened on this update: 11 after a cursor move, 12
                        // for any other key, and -1 for a confirm or no key.
                        track = 5+6;
                        MainCanvas.state[90]--;
                        if (MainCanvas.state[90] < 0) {
                            MainCanvas.state[90] = 2;
                        }
                    }
                    else if ((MainCanvas.keysPressed & 0x10040) != 0) {
                        track = 5+6;
                        MainCanvas.state[90]++;
                        if (MainCanvas.state[90] > 2) {
                            MainCanvas.state[90] = 0;
                        }
                    }
                    else if ((MainCanvas.keysPressed & 0x40020) != 0) {
                        track = -1;
                        // An answer is judged once. Both outcomes wait in sub-state 5 or 6, then
                        // return to sub-state 3 to build a fresh puzzle.
                        if (MainCanvas.state[103] == MainCanvas.state[90]) {
                            MainCanvas.scoreAnswer(true);
                            MainCanvas.nextState = 5;
                        }
                        else {
                            MainCanvas.scoreAnswer(false);
                            MainCanvas.nextState = 6;
                        }
                    }
                    else if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        track = 6+6;
                    }
                    // Only track 12 can pass this test, and only while modeTime minus
                    // modeElapsed/1000 is above 15 and softKey is 0.
                    if (MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15 && track == 6+6 && MainCanvas.softKey == 0) {
                        MainCanvas.playTrack(track);
                    }
                    break;
                }
                case 5:
                case 6:
                    // Sub-state 3 is requested, so the next update builds a new puzzle from the
                    // current state.
                    if (MainCanvas.waitForKey()) {
                        MainCanvas.nextState = 3;
                    }
                    break;
            }
        }
        if (event == 2) {
            // The top bar and timer are drawn in every sub-state, before any screen-specific
            // content.
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[1]);
            MainCanvas.drawTimer();
            // The puzzle board is drawn only in sub-states 3..6. Sub-states 0..2 draw their own
            // screens below.
            if (MainCanvas.subState != 2 && MainCanvas.subState != 1 && MainCanvas.subState != 0) {
                MainCanvas.frameGraphics.setColor(14020351);
                // This fills the tray behind the answers, whose parts are drawn at y 160 and 173.
                MainCanvas.frameGraphics.fillRect(0, 154, 176, 38);
                for (int slot = 0; slot < 3; slot++) {
                    // Rows are 39 pixels apart. The left column draws its shape at x 25 and its
                    // second part at x 38, and the right column uses x 120 and 133.
                    int rowY = 28 + slot * 39;
                    if (MainCanvas.state[1] == 1) {
                        MainCanvas.sprites[0].paletteIndex = MainCanvas.state[15+slot];
                        // The shape is drawn first, then its overlay on top with the same palette.
                        // When both flags 8 and 7 are set, the flag-8 overlay is the one drawn.
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[9+slot], 25, rowY, 0, 0, 0);
                        if (MainCanvas.state[8] == 1) {
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[21+slot], 25, rowY, 0, 0, 0);
                        }
                        else if (MainCanvas.state[7] == 1) {
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[27+slot], 25, rowY, 0, 0, 0);
                        }
                    }
                    if (MainCanvas.state[2] == 1) {
                        MainCanvas.sprites[0].paletteIndex = MainCanvas.state[39+slot];
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[33+slot], 38, 41 + slot * 39, 0, 0, 0);
                    }
                    // Part 43 is drawn with palette 0 at x 74 on every row, between the two
                    // columns.
                    MainCanvas.sprites[0].paletteIndex = 0;
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 43, 74, 41 + slot * 39, 0, 0, 0);
                    // Until an answer has been judged, row 2's right cell shows only a question
                    // mark.
                    if (slot == 2 && MainCanvas.subState != 5 && MainCanvas.subState != 6) {
                        if (slot == 2) {
                            MainCanvas.uiSprites[2].paletteIndex = 2;
                            MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, "?", 126, 110, 0);
                        }
                    }
                    else {
                        if (slot == 2 && (MainCanvas.subState == 5 || MainCanvas.subState == 6)) {
                            // After judging, the answer at the correct position is copied into row
                            // 2's right-hand slots, so the board shows the solution. This copy is
                            // repeated on every frame of sub-states 5 and 6.
                            MainCanvas.state[26] = MainCanvas.state[51+MainCanvas.state[103]];
                            MainCanvas.state[50] = MainCanvas.state[66+MainCanvas.state[103]];
                            MainCanvas.state[32] = MainCanvas.state[54+MainCanvas.state[103]];
                            MainCanvas.state[38] = MainCanvas.state[72+MainCanvas.state[103]];
                            MainCanvas.state[14] = MainCanvas.state[60+MainCanvas.state[103]];
                            MainCanvas.state[20] = MainCanvas.state[63+MainCanvas.state[103]];
                            MainCanvas.state[44] = MainCanvas.state[69+MainCanvas.state[103]];
                        }
                        if (MainCanvas.state[1] == 1) {
                            MainCanvas.sprites[0].paletteIndex = MainCanvas.state[15+slot+3];
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[9+slot+3], 120, rowY, 0, 0, 0);
                            if (MainCanvas.state[8] == 1) {
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[21+slot+3], 120, rowY, 0, 0, 0);
                            }
                            else if (MainCanvas.state[7] == 1) {
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[27+slot+3], 120, rowY, 0, 0, 0);
                            }
                        }
                        if (MainCanvas.state[2] == 1) {
                            MainCanvas.sprites[0].paletteIndex = MainCanvas.state[39+slot+3];
                            int transform = 0;
                            int mX = 0;
                            int mY = 0;
                            // The turn value picks a transform code. Turns 1 and 3 also shift the
                            // part one pixel left and one pixel down, and turn 0 or any other
                            // value draws it unturned.
                            switch (MainCanvas.state[45+slot+3]) {
                                case 1:
                                    transform = 4;
                                    mX = -1;
                                    mY = 1;
                                    break;
                                case 2:
                                    transform = 3;
                                    break;
                                case 3:
                                    transform = 7;
                                    mX = -1;
                                    mY = 1;
                            }
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[33+slot+3], 133 + mX, 41 + mY + slot * 39, transform, 0, 0);
                        }
                    }
                }
                switch (MainCanvas.subState) {
                    case 6:
                    case 5:
                    case 4:
                        MainCanvas.frameGraphics.setColor(0);
                        MainCanvas.uiSprites[1].paletteIndex = 1;
                        MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[172], 88, 137, Graphics.HCENTER);
                        // The two blinking markers sit above and below the selected answer, using
                        // the same 44-pixel spacing as the answers.
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 43 + MainCanvas.state[90] * 44, 146, 0, -1, 4);
                        MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 43 + MainCanvas.state[90] * 44, 199, 0, 1, 4);
                        for (int slot = 0; slot < 3; slot++) {
                            if (MainCanvas.state[1] == 1) {
                                // Each answer uses the same layering as a board cell: shape, then
                                // overlay, then second part. The answers are spaced 44 pixels
                                // apart starting at x 31.
                                MainCanvas.sprites[0].paletteIndex = MainCanvas.state[63+slot];
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[60+slot], 31 + slot * 44, 160, 0, 0, 0);
                                if (MainCanvas.state[8] == 1) {
                                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[51+slot], 31 + slot * 44, 160, 0, 0, 0);
                                }
                                else if (MainCanvas.state[7] == 1) {
                                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[54+slot], 31 + slot * 44, 160, 0, 0, 0);
                                }
                            }
                            if (MainCanvas.state[2] == 1) {
                                MainCanvas.sprites[0].paletteIndex = MainCanvas.state[69+slot];
                                int transform = 0;
                                int mX = 0;
                                int mY = 0;
                                // This uses the same turn-to-transform mapping and one-pixel shift
                                // as the board's right column.
                                switch (MainCanvas.state[66+slot]) {
                                    case 1:
                                        transform = 4;
                                        mX = -1;
                                        mY = 1;
                                        break;
                                    case 2:
                                        transform = 3;
                                        break;
                                    case 3:
                                        transform = 7;
                                        mX = -1;
                                        mY = 1;
                                }
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[72+slot], 44 + mX + slot * 44, 173 + mY, transform, 0, 0);
                            }
                            // In sub-states 5 and 6 the feedback call runs once for each answer
                            // slot. It is passed true when the answer was correct, which is
                            // sub-state 5.
                            if (MainCanvas.subState != 5 && MainCanvas.subState != 6) continue;
                            MainCanvas.drawAnswerFeedback(MainCanvas.subState == 5);
                        }
                }
            }
            else if (MainCanvas.subState == 1) {
                MainCanvas.drawCenterBox();
            }
            else if (MainCanvas.subState == 0) {
                MainCanvas.drawInfoPanel(false);
            }
            else {
                // Only sub-state 2 reaches here, so the countdown that comes before the first
                // puzzle is drawn.
                MainCanvas.drawCountdown(MainCanvas.countdownMs);
            }
            // Counters are skipped only when mode is 0 and the sub-state is 0.
            if (MainCanvas.mode != 0 || MainCanvas.subState > 0) {
                MainCanvas.drawCounters();
            }
        }
    }
}
