package BRBO;

import javax.microedition.lcdui.Graphics;

public final class SequenceRound {

	private static final int SCREEN_W = 176;

    public static void run(int event) {

		if (event == 0) {
			
			MainCanvas.state = new int[116];
			
			MainCanvas.startRound();
			MainCanvas.chooseNextState(2, 0);
			MainCanvas.uiSprites[1].paletteIndex = 1;
			MainCanvas.uiSprites[1].measureText(MainCanvas.strings[162]);
			// The widths are measured once at start, so sub-state 5 can lay out the prompt without
			// measuring each frame.
			MainCanvas.state[110] = Sprite.textWidth;
			MainCanvas.uiSprites[1].measureText(MainCanvas.strings[164 + MainCanvas.state[67]] + " " + MainCanvas.strings[163]);
			MainCanvas.state[111] = Sprite.textWidth;
			// Starting the wait counter at 3999, above 1500, means the first pass through sub-state
			// 1 ends at once.
			MainCanvas.state[109] = 3999;

		}

		if (event == 1) {

			// A phase change asked for during the last update only takes effect here at the start
			// of the next one.
			MainCanvas.subState = MainCanvas.nextState;
			if (MainCanvas.subState != 1) {

				// When the timed mode ends, play is forced back to sub-state 1 with a fresh wait
				// and progress is saved.
				if (MainCanvas.updateTimedMode()) {

                    MainCanvas.nextState = 1;
                    MainCanvas.subState = 1;
					MainCanvas.state[109] = 0;

                    MainCanvas.setSoftKeys(-5, -5);
                    MainCanvas.saveProgress();

                }

				MainCanvas.tickCounter();

            }

            // sub-state 0 - the help panel
            // sub-state 1 - wait 1.5 s or for a key press
            // sub-state 2 - the countdown
			// sub-state 3 - works out the puzzle: the items, their frames and the answer choices
            // sub-state 4 - shows the items of the sequence one at a time
            // sub-state 5 - shows the question (which item to find) and takes the answer
            // sub-state 6 - when ok (item found)
            // sub-state 7 - when wrong (item not found)

			switch (MainCanvas.subState) {

				case 0: // help panel

                    if (MainCanvas.cancelAction()) {

						MainCanvas.nextState = 2;

					}

				break;

				case 1:	// wait 1.5 s or for a key press

					MainCanvas.state[109] += MainCanvas.time;

					if (MainCanvas.state[109] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {

						MainCanvas.advanceState();

                    }

				break;

				case 2: // countdown

                    if (MainCanvas.updateCountdown()) {

						MainCanvas.nextState = 3;

					}

				break;

				case 3:	// works out the puzzle
					// state slots
					/*
					0 - level

					57 - id of a sequence item
					58 - id of a sequence item
					59 - id of a sequence item
					60 - id of a sequence item
					61 - id of a sequence item
					62 - frame of a sequence item
					63 - frame of a sequence item
					64 - frame of a sequence item
					65 - frame of a sequence item
					66 - frame of a sequence item
					67 - position of the item to find (shown at the bottom; for example: find the mouse)
					68 - an answer choice
					69 - an answer choice
					70 - an answer choice
					71 - an answer choice
					73 - frame of an answer choice
					74 - frame of an answer choice
					75 - frame of an answer choice
					76 - frame of an answer choice
					78 - position in the 3x3 grid
					79 - position in the 3x3 grid
					80 - position in the 3x3 grid
					81 - position in the 3x3 grid
					82 - position in the 3x3 grid
					83 - how many items have been shown
					85 - how long one item is shown
					86 - display timer
					87 - swap temporary
					88 - swap temporary
					103 - sequence length
					104 - number of answer choices
					105 - x of the pointer
					106 - x of the first choice
					107 - spacing between choices
					109 - time
					110 - width of a caption
					111 - width of a caption
					112 - difficulty
					113 - number of frames
					114 - group of position templates
					115 - correct answer
					*/

					MainCanvas.state[0] = MainCanvas.playerLevel;
					MainCanvas.state[83] = 0;

					if (MainCanvas.state[0] < 10) {
						// STAGE 1

						MainCanvas.state[85] = 900 - MainCanvas.state[0] * 10;
						MainCanvas.state[103] = 2;
						MainCanvas.state[112] = 1 + MainCanvas.state[0] / 5;
						MainCanvas.state[113] = 1;
						MainCanvas.state[114] = 1 + (MainCanvas.state[0] - 0) / 4;

					} else if (MainCanvas.state[0] < 40) {
						// STAGE 2

						MainCanvas.state[85] = 900 - (MainCanvas.state[0] - 10) * 10;
						MainCanvas.state[103] = 3;
						MainCanvas.state[112] = 1 + (MainCanvas.state[0] - 10) / 10;
						MainCanvas.state[113] = 1 + (MainCanvas.state[0] - 10) / 15;
						MainCanvas.state[114] = 2 + (MainCanvas.state[0] - 10) / 10;

					} else if (MainCanvas.state[0] < 70) {
						// STAGE 3

						MainCanvas.state[85] = 800 - (MainCanvas.state[0] - 40) * 10;
						MainCanvas.state[103] = 4;
						MainCanvas.state[112] = 2 + (MainCanvas.state[0] - 40) / 10;
						MainCanvas.state[113] = 2 + (MainCanvas.state[0] - 40) / 15;
						MainCanvas.state[114] = 3 + (MainCanvas.state[0] - 40) / 10;

					} else {
						// STAGE 4

						MainCanvas.state[85] = 700 - (MainCanvas.state[0] - 70) * 10;
						MainCanvas.state[103] = 5;
						MainCanvas.state[112] = 3 + (MainCanvas.state[0] - 70) / 10;
						MainCanvas.state[113] = 3 + (MainCanvas.state[0] - 70) / 15;
						MainCanvas.state[114] = 4 + (MainCanvas.state[0] - 70) / 10;

					}

					// state[103] is 2..5 here.

					MainCanvas.state[112] = (MainCanvas.state[112] < 4) ? MainCanvas.state[112] : 4;
					// Option count is the sequence length capped at 4: lengths 2 and 3 give 2 and
					// 3 options, lengths 4 and 5 give 4.
					MainCanvas.state[104] = (MainCanvas.state[103] < 4) ? MainCanvas.state[103] : 4;
					MainCanvas.state[114] = (MainCanvas.state[114] < 5) ? MainCanvas.state[114] : 5;
					// The pool size grows with difficulty, capped at 4, so 4, 8, 12 or 16 indices
					// are shuffled and the first state[103] become the sequence items.
					MainCanvas.shuffleIndices(MainCanvas.state[112] * 4);

					for (int i = 0; i < MainCanvas.state[103]; i++) {

						MainCanvas.state[57 + i] = MainCanvas.shuffleOrder[i];

					}

					MainCanvas.shuffleIndices(4);

					for (int i = 0; i < MainCanvas.state[103]; i++) {

						MainCanvas.state[62 + i] = MainCanvas.shuffleOrder[MainCanvas.randomRange(0, MainCanvas.state[113] - 1)];

					}

					// Group 5 means any cells: a shuffle of the nine grid cells gives distinct
					// positions for up to five items.
					if (MainCanvas.state[114] >= 5) { // random positions

						MainCanvas.shuffleIndices(9);

						for (int i = 0; i < MainCanvas.state[103]; i++) {

							MainCanvas.state[78 + i] = MainCanvas.shuffleOrder[i];

						}

					} else { //fixed

						// Picks one fixed layout from the template group: patternStarts[g-1] to
						// patternStarts[g]-1 bounds the rows of cellPatterns for group g, which
						// must be 1..4 here.
						int pattern = MainCanvas.randomRange(MainCanvas.patternStarts[MainCanvas.state[114] - 1], MainCanvas.patternStarts[MainCanvas.state[114]] - 1);

						for (int j = 0; j < MainCanvas.state[103]; j++) {

							MainCanvas.state[78 + j] = MainCanvas.cellPatterns[pattern][j];

						}

					}

					

					// The answer slot is chosen from the shown sequence; masking with 65535 keeps
					// the value non-negative before the modulo, so the index stays in
					// 0..state[103]-1.
					MainCanvas.state[67] = (MainCanvas.rng.nextInt() & 65535) % MainCanvas.state[103];
					MainCanvas.state[68] = MainCanvas.state[57 + MainCanvas.state[67]];
					MainCanvas.state[73] = MainCanvas.state[62 + MainCanvas.state[67]];

					// Builds the distractors; slot 0 already holds the target. A candidate
					// matching an earlier slot in both item and frame is redrawn by stepping choice
					// back, so every option differs.
					for (int choice = 1; choice < MainCanvas.state[104]; choice++) {

						MainCanvas.state[68 + choice] = MainCanvas.state[57 + (MainCanvas.rng.nextInt() & 65535) % MainCanvas.state[103]];
						// The frame is drawn from all five frame slots 62..66, even past the
						// sequence length, so a distractor can carry a frame the sequence never
						// showed.
						MainCanvas.state[73 + choice] = MainCanvas.state[62 + (MainCanvas.rng.nextInt() & 65535) % 5];

						for (int earlier = 0; earlier < choice; earlier++) {

							if (MainCanvas.state[68 + earlier] == MainCanvas.state[68 + choice] && MainCanvas.state[73 + earlier] == MainCanvas.state[73 + choice]) {

								choice--;
								break;

							}

						}

					}

					int answerSlot = 0;
					// Swaps the target from slot 0 into a random slot answerSlot; when answerSlot
					// is 0 nothing moves. state[115] then records where the answer sits for the
					// check in sub-state 5.
					if ((answerSlot = MainCanvas.randomRange(0, MainCanvas.state[104] - 1)) != 0) {

						MainCanvas.state[87] = MainCanvas.state[68];
						MainCanvas.state[88] = MainCanvas.state[73];
						MainCanvas.state[68] = MainCanvas.state[68 + answerSlot]; // 68 - the right answer
						MainCanvas.state[73] = MainCanvas.state[73 + answerSlot]; // 73 - the right answer's frame
						MainCanvas.state[68 + answerSlot] = MainCanvas.state[87];
						MainCanvas.state[73 + answerSlot] = MainCanvas.state[88];

					}

					MainCanvas.state[115] = answerSlot;

					MainCanvas.nextState = 4;

                    break;

				case 4:	// shows the sequence

					MainCanvas.state[86] += MainCanvas.time;

					if (MainCanvas.state[86] > MainCanvas.state[85]) {

						MainCanvas.state[86] = 0;
						// Counting up to the sequence length moves on to answering; the draw code
						// shows nothing once state[83] reaches state[103].
						MainCanvas.state[83]++;

						if (MainCanvas.state[83] == MainCanvas.state[103]) {

							MainCanvas.selIndex = -1;
							MainCanvas.nextState = 5;
							MainCanvas.answerTime = 0;

						}

					}

				break;

				case 5:	// choosing the answer

					MainCanvas.moveSelection(0, MainCanvas.state[104] - 0);

					// 262176 is the set of key bits that confirm a choice.
					if ((MainCanvas.keysPressed & 262176) != 0) {

						if (MainCanvas.checkAnswer(MainCanvas.state[115])) {

							MainCanvas.nextState = 6;

						} else {

							MainCanvas.nextState = 7;

						}

					} else {

						if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {

						}

					}

				break;

				case 6:
				case 7:

                    if (MainCanvas.waitForKey()) {
						
						// After feedback the next round is built from scratch.
						MainCanvas.nextState = 3;

					}

					break;

            }

        }

		if (event == 2) {

			MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[8]);
			MainCanvas.drawTimer();
			
			switch (MainCanvas.subState) {
				
				case 0:	// draws the help panel

                    MainCanvas.drawInfoPanel(false);

					break;

				case 1:

                    MainCanvas.drawCenterBox();

					break;

				case 2: // countdown
					
					MainCanvas.drawCountdown(MainCanvas.countdownMs);
					
					break;

				case 4:	// draws the current item of the sequence

					MainCanvas.uiSprites[2].paletteIndex = 3;
					MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, MainCanvas.strings[160], SCREEN_W / 2, 30, Graphics.HCENTER);

					if (MainCanvas.state[83] < MainCanvas.state[103]) {

						MainCanvas.sprites[0].paletteIndex = MainCanvas.state[62 + MainCanvas.state[83]];
						// position in the 3x3 grid
						int x = 36 + MainCanvas.state[78 + MainCanvas.state[83]] % 3 * 38;
						int y = 62 + MainCanvas.state[78 + MainCanvas.state[83]] / 3 * 38;
						MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[57 + MainCanvas.state[83]], x, y, 0, 0, 0);

					}

					break;

				case 5:	// draws the question with the choices
				case 6:
				case 7: // draws the choices after a wrong answer

					if (MainCanvas.subState == 5) { // draws the question

						MainCanvas.uiSprites[1].paletteIndex = 1;
						MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[161], SCREEN_W / 2, 134, Graphics.HCENTER);
						// The two measured text widths plus a 14 px gap for the number are centred
						// together; the number is drawn into that gap.
						MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[162], (SCREEN_W - MainCanvas.state[110] - MainCanvas.state[111] - 14 >> 1) + 1, 110, 0);
						// The word index is capped at 3 so only four string entries are needed,
						// while the number still shows the real position.
						MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[164 + ((MainCanvas.state[67] >= 3) ? 3 : MainCanvas.state[67])] + " " + MainCanvas.strings[163], (SCREEN_W - MainCanvas.state[110] - MainCanvas.state[111] - 14 >> 1) + MainCanvas.state[110] + 14 + 1, 110, 0);
						MainCanvas.uiSprites[2].paletteIndex = 2;
						MainCanvas.uiSprites[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[67] + 1, (SCREEN_W - MainCanvas.state[110] - MainCanvas.state[111] - 14 >> 1) + MainCanvas.state[110], 102, 0);

					}

					MainCanvas.frameGraphics.setColor(15195008);
					MainCanvas.frameGraphics.fillRect(0, 154, SCREEN_W, 34);

					if (MainCanvas.state[104] < 3) {

						MainCanvas.state[107] = 48;

					} else if (MainCanvas.state[104] < 4) {

						MainCanvas.state[107] = 44;

					} else {

						MainCanvas.state[107] = 40;
						
					}

					// Centres the row of options: with 4 options the step is 40, so (176 - 40*3 -
					// 30) / 2 = 13 is the first x.
					MainCanvas.state[106] = (SCREEN_W - MainCanvas.state[107] * (MainCanvas.state[104] - 1) - 30) / 2;
					MainCanvas.state[105] = MainCanvas.state[106] + 15;

					// The pointer sits under the option given by selIndex; the starting value of
					// -1 is set when the sequence ends.
					MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, MainCanvas.state[105] + MainCanvas.selIndex * MainCanvas.state[107], 146, 0, -1, 4);
					MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, MainCanvas.state[105] + MainCanvas.selIndex * MainCanvas.state[107], 154 + 41, 0, 1, 4); // 195

					// the loop draws the answer choices
					for (int i = 0; i < MainCanvas.state[104]; i++) {

						MainCanvas.sprites[0].paletteIndex = (MainCanvas.state[73 + i]);
						MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[68 + i], MainCanvas.state[106] + i * MainCanvas.state[107], 148 + 9, 0, 0, 0);

					}

					if (MainCanvas.subState == 6) { // right answer

						MainCanvas.drawAnswerFeedback(true);

					} else if (MainCanvas.subState == 7) { // wrong answer

						MainCanvas.drawAnswerFeedback(false);

					}

					break;

            }

			// Counters are drawn on every phase except the menu, unless an overlay is showing.
			if (MainCanvas.mode != 0 || MainCanvas.subState > 0) {

					MainCanvas.drawCounters();

			}

        }

	}
}
