package BRBO;

import static BRBO.MainCanvas.*;
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen {

    public static int[] coords;
    static String label;

    public static void MainCanvas_puzzle(int stage) {
        if (stage == 0) {
            // A fresh array per entry, so no values from another screen carry over.
            state = new int[21];
            coords = new int[4];
            startRound();
            state[9] = 0;
            state[10] = 0;
            state[11] = 0;
            chooseNextState(2, 0);
            // Starts the 3999 countdown used while the intro runs; mode 1 later reuses it as a
            // timer from 0.
            state[14] = 3999;
        }

        if (stage == 1) {
            dangerLevel = nextState;
            if (dangerLevel != 1) {
                // When the timed mode ends, the screen switches to the result mode once and saves;
                // state[14] is restarted for the 1500 wait.
                if (updateTimedMode()) {
                    nextState = dangerLevel = 1;
                    state[14] = 0;
                    setCursor(-5, -5);
                    saveProgress();
                }
                tickCounter();
            }
            switch (dangerLevel) {
                case 0:
                    if (cancelAction()) {
                        nextState = 2;
                    }
                    break;
                case 1:
                    state[14] += time;
                    // Leaves after 1500 time units or on any key.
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
                    // progress 0..100 maps to a cellTable row 0..9; e.g. progress 50 gives row 4.
                    state[12] = balance * 9 / 100;
                    int val = ((short) archiveBlock9[state[12]] >> 4) & 0xF;
                    int descr= (int) archiveBlock9[state[12]] & 0xF;

                    // Initialize random puzzle config
                    coords[0] = randomRange(0, 11);
                    coords[1] = randomRange(0, 11);
                    coords[2] = coords[0] + randomRange(1, 11);
                    coords[3] = randomRange(0, 11);
                    if (val == 2) {
                        coords[0] = randomRange(0, 3) * 3;
                        coords[1] = randomRange(0, 3) * 3;
                    }
                    if (val >= 1) {
                        coords[2] = coords[0] + randomRange(1, 3) * 3;
                    }
                    if (descr== 3) {
                        coords[3] = coords[1];
                        descr= 0;
                    }
                    // Only the end high value is reduced here; coords[0] plus an offset of up to
                    // 11 can reach 22, e.g. 9 + 5 = 14 becomes 2.
                    coords[2] %= 12;
                    int v16b = 0;
                    if (coords[0] > coords[2]) {
                        v16b++;
                    }
                    if (coords[1] > coords[3]) {
                        v16b++;
                    }
                    // descr is the number of wrapped axes the answer must show (0..2); swapping
                    // start and end of one axis flips that axis, swapping both flips both, so the
                    // count is forced to match.
                    if (descr!= v16b) {
                        // A difference of one is fixed by reversing the high axis only; the
                        // recount below catches the case where that swap left a tie unchanged.
                        if (Math.abs(descr- v16b) == 1) {
                            swapValues(coords, 0, 2);
                        }
                        v16b = 0;
                        if (coords[0] > coords[2]) {
                            v16b++;
                        }
                        if (coords[1] > coords[3]) {
                            v16b++;
                        }
                        if (descr!= v16b) {
                            swapValues(coords, 0, 2);
                            swapValues(coords, 1, 3);
                        }
                    }
                    if (randomRange(0, 1) == 0) {
                        swapValues(coords, 0, 1);
                        swapValues(coords, 2, 3);
                    }

                    state[0] = coords[0];
                    state[2] = state[0];
                    state[1] = coords[1];
                    state[3] = state[1];
                    state[19] = coords[2];
                    state[20] = coords[3];
                    // Differences are taken modulo 12 with a borrow: when the low part goes
                    // negative it gains 12 and one is taken from the high part, e.g. start 3:10,
                    // end 5:4 gives 1 and 6.
                    state[4] = state[19] - state[0];
                    state[5] = state[20] - state[1];
                    if (state[5] < 0) {
                        state[5] += 12;
                        state[4]--;
                        // The displayed start high value is stepped by one to match the borrow, so
                        // the stepping in mode 4 still lands on the end values. It wraps like the
                        // stepping does.
                        state[2] = ++state[2] % 12;
                    }
                    if (state[4] < 0) {
                        // Can be reached after the borrow too, e.g. start 5:10, end 5:4 gives -1
                        // and becomes 11.
                        state[4] += 12;
                    }
                    // Picks which of the three option slots, 15..17, holds the correct answer.
                    state[18] = randomRange(0, 2);

                    // Each option is packed as (high << 8) + low; state[18] marks the correct one
                    state[15 + state[18]] = (state[4] << 8) + state[5];

                    int decoyHigh1;
                    int decoyLow1;
                    int decoyHigh2;
                    int decoyLow2;

                    // Each decoy changes only one part of the true answer by 1..11 steps mod 12,
                    // so no decoy equals the answer; the two decoys use ranges 1..5 and 6..11 on
                    // the same part, so they differ from each other too.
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

                    // Decoys fill the two other slots cyclically after the correct one, reduced
                    // mod 12 before packing.
                    state[15 + (state[18] + 1) % 3] = (decoyHigh1 % 12 << 8) + decoyLow1 % 12;
                    state[15 + (state[18] + 2) % 3] = (decoyHigh2 % 12 << 8) + decoyLow2 % 12;

                    nextState = 4;
                    break;
                }
                case 4:
                    // Advances both shown values one step per frame, wrapping at 12, until they
                    // equal the end values; state[10] counts the frames taken.
                    if (state[19] == state[2] && state[20] == state[3]) {
                        state[10] = 0;
                        pricePos = 0;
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
                    // Flipping the sign each frame makes the two pies shake in opposite directions
                    // after a wrong pick; it is reset to 0 before the next round.
                    state[11] = -state[11];
                    if (waitForKey()) {
                        nextState = 3;
                        state[11] = 0;
                    }
                    break;
                case 9:
                    moveSelection(1, 3);
                    // Only a confirm key commits the choice; plain navigation just moves the
                    // selection.
                    if ((keysPressed & 262176) != 0) {
                        if (isSelected(state[18])) {
                            nextState = 7;
                        } else {
                            state[11] = 1;
                            nextState = 8;
                        }
                    }
                    break;
            }
        }

        if (stage == 2) {
            drawTopBar(frameGraphics, strings[5]);
            drawTimer();
            if (dangerLevel == 2 || dangerLevel == 1 || dangerLevel == 0) {
                if (dangerLevel == 1) {
                    drawCenterBox();
                } else if (dangerLevel == 0) {
                    drawInfoPanel(false);
                } else {
                    drawClock(idleMs);
                }
            } else {
                drawPie(44 + state[11], 60, state[0], state[1], balance);
                drawPie(132 - state[11], 60, state[2], state[3], balance);
                // Blinks with a 600 period while waiting; shown steadily once an answer is judged.
                if (dangerLevel == 7 || dangerLevel == 8 || currentFrameTime % 600L > 300L) {
                    spritesB[5].drawPartSequence(frameGraphics, 2, 85, 
                            60, 0, 0, 0);
                }
                if (dangerLevel == 9 || dangerLevel == 7 || dangerLevel == 8) {
                    for (int option = 0; option < 3; option++) {
                        // Low part is drawn times five, e.g. packed 3:7 shows 3 and 35.
                        drawHeader(110 + option * 22, state[15 + option] >> 8, (state[15 + option] & 255) * 5, option == selIndex);
                    }
                }
                spritesB[1].paletteIndex = 1;
                spritesB[1].drawText(frameGraphics, strings[156], 88, 176, 1);
            }
            if (dangerLevel == 7) {
                drawScoreboard(true);
            } else if (dangerLevel == 8) {
                drawScoreboard(false);
            }
            if (mode != 0 || dangerLevel > 0) {
                drawCounters();
            }
        }

        if (stage == 3) {
            // Released on exit; stage 0 allocates it again.
            coords = null;
        }
    }

    public static void MainCanvas_level(int stage) {
        if (stage == 0) {
            state = new int[40];
            startRound();
            chooseNextState(2, 0);
            state[37] = 0;
            state[38] = 3999;
        }
        if (stage == 1) {
            dangerLevel = nextState;
            if (dangerLevel != 1) {
                if (updateTimedMode()) {
                    nextState = 1;
                    dangerLevel = 1;
                    state[38] = 0;
                    setCursor(-5, -5);
                    saveProgress();
                }
                tickCounter();
            }
            switch (dangerLevel) {
                case 0:
                    if (cancelAction()) {
                        nextState = 2;
                    }
                    break;
                case 1:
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
                    state[1] = balance;
                    // Find the last table row whose threshold is reached
                    for (levelIdx = 0; levelIdx < stageTable.length - 1 && stageTable[levelIdx + 1][0] <= state[1] + 1; levelIdx++);
                    state[10] = stageTable[levelIdx][1];
                    state[32] = stageTable[levelIdx][2];
                    state[33] = stageTable[levelIdx][3];
                    fillRandomBoard(state, 2);
                    // The low 16 bits keep the value non-negative before taking mod 3.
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
                    // Rows 14 and 22 are derived from row 2; state[11] places the correct row at y
                    // 135, 155 or 175 and state[39] keeps its option index.
                    evolveBoard(state, 2, 14, 22);
                    // The two other rows take the remaining positions in ascending order, so all
                    // three positions are used once.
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
                    state[30] = 155;
                    selIndex = 1;
                    pricePos = 0;
                    nextState = 4;
                    break;
                case 4:
                    // Selection and its highlight y only change on input frames.
                    if ((keysPressed | heldAction) != 0) {
                        moveSelection(1, 3);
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
                            if (isSelected(state[39])) {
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
        if (stage == 2) {
            drawTopBar(frameGraphics, strings[2]);
            drawTimer();
            if (dangerLevel == 2 || dangerLevel == 1 || dangerLevel == 0) {
                if (dangerLevel == 1) {
                    drawCenterBox();
                } else if (dangerLevel == 0) {
                    drawInfoPanel(false);
                } else {
                    drawClock(idleMs);
                }
            } else {
                sprites[0].paletteIndex = 0;
                for (levelIdx = 0; levelIdx < 8; levelIdx++) {
                    // A cell value of 12 means empty and is not drawn.
                    if (state[2 + levelIdx] != 12) {
                        sprites[0].drawPartSequence(frameGraphics, levelIdx + state[2 + levelIdx] * 8, 20, 45, 0, 0, 0);
                    }
                }
                sprites[0].drawPartSequence(frameGraphics, 96, 20, 45, 0, 0, 0);
                frameGraphics.setColor(9961204);
                frameGraphics.fillRect(20, state[30] - 3, 153, 20);
                sprites[0].drawPartSequence(frameGraphics, 111, 117, 70, 0, 0, 0);
                drawBlink(spritesB[5], 2, 5, state[30] + 5, -2, 0, 8);
                drawRow(37, state[11], state, 2, state[34]);
                drawRow(37, state[12], state, 14, state[35]);
                drawRow(37, state[13], state, 22, state[36]);
                // Dashed vertical line
                frameGraphics.setColor(14840383);
                // Segments are 5 long with a gap of 2, ending before y 220.
                for (int y = 23; y + 5 < 220; y += 7) {
                    frameGraphics.drawLine(45, y, 45, y + 5);
                }
                spritesB[1].paletteIndex = 1;
                spritesB[1].drawText(frameGraphics, strings[174], 88, 115, 1);
            }
            if (dangerLevel == 5) {
                drawScoreboard(true);
            } else if (dangerLevel == 6) {
                drawScoreboard(false);
            }
            if (mode != 0 || dangerLevel > 0) {
                drawCounters();
            }
        }
    }



	private static final int SCREEN_W = 176;


    public static void runPhase(int rawKeys) {

		if (rawKeys == 0) {
			
			MainCanvas.state = new int[116];
			
			MainCanvas.startRound();
			MainCanvas.chooseNextState(2, 0);
			MainCanvas.spritesB[1].paletteIndex = 1;
			MainCanvas.spritesB[1].measureText(MainCanvas.strings[162]);
			// The widths are measured once at start, so phase 5 can lay out the prompt without
			// measuring each frame.
			MainCanvas.state[110] = Sprite.textWidth;
			MainCanvas.spritesB[1].measureText(MainCanvas.strings[164 + MainCanvas.state[67]] + " " + MainCanvas.strings[163]);
			MainCanvas.state[111] = Sprite.textWidth;
			// Starting the wait counter at 3999, above 1500, means the first pass through phase 1
			// ends at once.
			MainCanvas.state[109] = 3999;

		}

		if (rawKeys == 1) {

			// A phase change asked for during the last update only takes effect here at the start
			// of the next one.
			MainCanvas.dangerLevel = MainCanvas.nextState;
			if (MainCanvas.dangerLevel != 1) {

				// When the timed mode ends, play is forced back to phase 1 with a fresh wait and
				// progress is saved.
				if (MainCanvas.updateTimedMode()) {

                    MainCanvas.nextState = 1;
                    MainCanvas.dangerLevel = 1;
					MainCanvas.state[109] = 0;

                    MainCanvas.setCursor(-5, -5);
                    MainCanvas.saveProgress();

                }

				MainCanvas.tickCounter();

            }

            // phase 0 - МЕНЮ
            // phase 1 - ожидание 1.5 сек или нажатия клавиши
            // phase 2 - анимация диалоговой кляксы?
			// phase 3 - считает основные переменные задания, кто что, что дают 
            // phase 4 - отображает все объекты для поиска кого что (диалоговая клякса и объекты)
            // phase 5 - отображает задание (что искать)
            // phase 6 - when ok (объект найден)
            // phase 7 - when wrong (объект не найден)

			switch (MainCanvas.dangerLevel) {

				case 0: // меню

                    if (MainCanvas.cancelAction()) {

						MainCanvas.nextState = 2;

					}

				break;

				case 1:	// ожидание 1.5 сек или нажатия клавиши

					MainCanvas.state[109] += MainCanvas.time;

					if (MainCanvas.state[109] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {

						MainCanvas.advanceState();

                    }

				break;

				case 2: // анимация диалоговой кляксы?

                    if (MainCanvas.updateCountdown()) {

						MainCanvas.nextState = 3;

					}

				break;

				case 3:	// считает основные переменные задания, кто что, что дают 
					// vars таблица
					/*
					0 - уровень

					57 - id предмета последовательности
					58 - id предмета последовательности
					59 - id предмета последовательности
					60 - id предмета последовательности
					61 - id предмета последовательности
					62 - кадр предмета последовательности
					63 - кадр предмета последовательности
					64 - кадр предмета последовательности
					65 - кадр предмета последовательности
					66 - кадр предмета последовательности
					67 - индекс позиции предмета, который искать (отображение внизу; пример: найди мышь)
					68 - искомый предмет
					69 - искомый предмет
					70 - искомый предмет
					71 - искомый предмет
					73 - кадр искомого предмета
					74 - кадр искомого предмета
					75 - кадр искомого предмета
					76 - кадр искомого предмета
					78 - позиция в сетке 3x3
					79 - позиция в сетке 3x3
					80 - позиция в сетке 3x3
					81 - позиция в сетке 3x3
					82 - позиция в сетке 3x3
					83 - сколько предметов уже показано
					85 - время показа одного предмета
					86 - таймер показа
					87 - заместительская
					88 - заместительская
					103 - длина последовательности
					104 - число вариантов ответа
					105 - x указателя
					106 - x первого варианта
					107 - шаг между вариантами
					109 - time
					110 - ширина надписи
					111 - ширина надписи
					112 - difficulty
					113 - число кадров
					114 - группа шаблонов позиций
					115 - correct answer
					*/

					MainCanvas.state[0] = MainCanvas.balance;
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

					// MainCanvas.vars[103] = 2..5

					MainCanvas.state[112] = (MainCanvas.state[112] < 4) ? MainCanvas.state[112] : 4;
					// Option count is the sequence length capped at 4: lengths 2 and 3 give 2 and
					// 3 options, lengths 4 and 5 give 4.
					MainCanvas.state[104] = (MainCanvas.state[103] < 4) ? MainCanvas.state[103] : 4;
					MainCanvas.state[114] = (MainCanvas.state[114] < 5) ? MainCanvas.state[114] : 5;
					// The pool size grows with difficulty, capped at 4, so 4, 8, 12 or 16 indices
					// are shuffled and the first vars[103] become the sequence items.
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

						// Picks one fixed layout from the template group: thresholds[g-1] to
						// thresholds[g]-1 bounds the rows of patterns for group g, which must be
						// 1..4 here.
						int p = MainCanvas.randomRange(MainCanvas.patternStarts[MainCanvas.state[114] - 1], MainCanvas.patternStarts[MainCanvas.state[114]] - 1);

						for (int j = 0; j < MainCanvas.state[103]; j++) {

							MainCanvas.state[78 + j] = MainCanvas.cellPatterns[p][j];

						}

					}

					

					// The answer slot is chosen from the shown sequence; masking with 65535 keeps
					// the value non-negative before the modulo, so the index stays in
					// 0..vars[103]-1.
					MainCanvas.state[67] = (MainCanvas.rng.nextInt() & 65535) % MainCanvas.state[103];
					MainCanvas.state[68] = MainCanvas.state[57 + MainCanvas.state[67]];
					MainCanvas.state[73] = MainCanvas.state[62 + MainCanvas.state[67]];

					// Builds the distractors; slot 0 already holds the target. A candidate
					// matching an earlier slot in both item and frame is redrawn by stepping c
					// back, so every option differs.
					for (int c = 1; c < MainCanvas.state[104]; c++) {

						MainCanvas.state[68 + c] = MainCanvas.state[57 + (MainCanvas.rng.nextInt() & 65535) % MainCanvas.state[103]];
						// The frame is drawn from all five frame slots 62..66, even past the
						// sequence length, so a distractor can carry a frame the sequence never
						// showed.
						MainCanvas.state[73 + c] = MainCanvas.state[62 + (MainCanvas.rng.nextInt() & 65535) % 5];

						for (int d = 0; d < c; d++) {

							if (MainCanvas.state[68 + d] == MainCanvas.state[68 + c] && MainCanvas.state[73 + d] == MainCanvas.state[73 + c]) {

								c--;
								break;

							}

						}

					}

					int f = 0;
					// Swaps the target from slot 0 into a random slot f; when f is 0 nothing
					// moves. vars[115] then records where the answer sits for the check in phase
					// 5.
					if ((f = MainCanvas.randomRange(0, MainCanvas.state[104] - 1)) != 0) {

						MainCanvas.state[87] = MainCanvas.state[68];
						MainCanvas.state[88] = MainCanvas.state[73];
						MainCanvas.state[68] = MainCanvas.state[68 + f]; // 68 - правильный ответ
						MainCanvas.state[73] = MainCanvas.state[73 + f]; // 73 - правильный ответ
						MainCanvas.state[68 + f] = MainCanvas.state[87];
						MainCanvas.state[73 + f] = MainCanvas.state[88];

					}

					MainCanvas.state[115] = f;

					MainCanvas.nextState = 4;

                    break;

				case 4:	// показывает демонстрационную последовательность

					MainCanvas.state[86] += MainCanvas.time;

					if (MainCanvas.state[86] > MainCanvas.state[85]) {

						MainCanvas.state[86] = 0;
						// Counting up to the sequence length moves on to answering; the draw code
						// shows nothing once vars[83] reaches vars[103].
						MainCanvas.state[83]++;

						if (MainCanvas.state[83] == MainCanvas.state[103]) {

							MainCanvas.selIndex = -1;
							MainCanvas.nextState = 5;
							MainCanvas.pricePos = 0;

						}

					}

				break;

				case 5:	// выбор ответа

					MainCanvas.moveSelection(0, MainCanvas.state[104] - 0);

					// 262176 is the set of key bits that confirm a choice.
					if ((MainCanvas.keysPressed & 262176) != 0) {

						if (MainCanvas.isSelected(MainCanvas.state[115])) {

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

		if (rawKeys == 2) {

			MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[8]);
			MainCanvas.drawTimer();
			
			switch (MainCanvas.dangerLevel) {
				
				case 0:	// рисует меню

                    MainCanvas.drawInfoPanel(false);

					break;

				case 1:

                    MainCanvas.drawCenterBox();

					break;

				case 2: // анимация диалоговой кляксы?
					
					MainCanvas.drawClock(MainCanvas.idleMs);
					
					break;

				case 4:	// рисует текущий предмет демонстрационной последовательности

					MainCanvas.spritesB[2].paletteIndex = 3;
					MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, MainCanvas.strings[160], SCREEN_W / 2, 30, 1);

					if (MainCanvas.state[83] < MainCanvas.state[103]) {

						MainCanvas.sprites[0].paletteIndex = MainCanvas.state[62 + MainCanvas.state[83]];
						// позиция в сетке 3x3
						int x = 36 + MainCanvas.state[78 + MainCanvas.state[83]] % 3 * 38;
						int y = 62 + MainCanvas.state[78 + MainCanvas.state[83]] / 3 * 38;
						MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[57 + MainCanvas.state[83]], x, y, 0, 0, 0);

					}

					break;

				case 5:	// рисует диалоговую кляксу, которая с ответом
				case 6:
				case 7: // рисует диалоговую кляксу, которая когда ошибка

					if (MainCanvas.dangerLevel == 5) { // рисует диалоговую кляксу, которая с ответом

						MainCanvas.spritesB[1].paletteIndex = 1;
						MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[161], SCREEN_W / 2, 134, 1);
						// The two measured text widths plus a 14 px gap for the number are centred
						// together; the number is drawn into that gap.
						MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[162], (SCREEN_W - MainCanvas.state[110] - MainCanvas.state[111] - 14 >> 1) + 1, 110, 0);
						// The word index is capped at 3 so only four string entries are needed,
						// while the number still shows the real position.
						MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[164 + ((MainCanvas.state[67] >= 3) ? 3 : MainCanvas.state[67])] + " " + MainCanvas.strings[163], (SCREEN_W - MainCanvas.state[110] - MainCanvas.state[111] - 14 >> 1) + MainCanvas.state[110] + 14 + 1, 110, 0);
						MainCanvas.spritesB[2].paletteIndex = 2;
						MainCanvas.spritesB[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[67] + 1, (SCREEN_W - MainCanvas.state[110] - MainCanvas.state[111] - 14 >> 1) + MainCanvas.state[110], 102, 0);

					}

					MainCanvas.frameGraphics.setColor(15195008);
					MainCanvas.frameGraphics.fillRect(0, 154, 176, 34);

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

					// The pointer sits under the option given by slideDir; the starting value of
					// -1 is set when the sequence ends.
					MainCanvas.drawBlink(MainCanvas.spritesB[5], 1, MainCanvas.state[105] + MainCanvas.selIndex * MainCanvas.state[107], 146, 0, -1, 4);
					MainCanvas.drawBlink(MainCanvas.spritesB[5], 0, MainCanvas.state[105] + MainCanvas.selIndex * MainCanvas.state[107], 154 + 41, 0, 1, 4); // 195

					// цикл рисует варианты ответа
					for (int i = 0; i < MainCanvas.state[104]; i++) {

						MainCanvas.sprites[0].paletteIndex = (MainCanvas.state[73 + i]);
						MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[68 + i], MainCanvas.state[106] + i * MainCanvas.state[107], 148 + 9, 0, 0, 0);

					}

					if (MainCanvas.dangerLevel == 6) { // правильный ответ

						MainCanvas.drawScoreboard(true);

					} else if (MainCanvas.dangerLevel == 7) { // неправильный ответ

						MainCanvas.drawScoreboard(false);

					}

					break;

            }

			// Counters are drawn on every phase except the menu, unless an overlay is showing.
			if (MainCanvas.mode != 0 || MainCanvas.dangerLevel > 0) {

					MainCanvas.drawCounters();

			}

        }

	}



    // i: 0 = initialise, 1 = update, 2 = draw
    public static void runPhase2(int i) {
        // state holds the grid sizes in 1, 2 and 5, the tile range in 3 and 4, the tile row in
        // 6-11, the answer grid in 12-23, the slide offset in 24, the cursor in 25, the solved
        // count in 26, the cell size in 27 and 28, and a timer in 36.
        if (i == 0) {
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
        if (i == 1) {
            MainCanvas.dangerLevel = MainCanvas.nextState;
            if (MainCanvas.dangerLevel != 1) {
                if (MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.dangerLevel = 1;
                    // Resets the result timer so step 1 counts from zero.
                    MainCanvas.state[36] = 0;
                    MainCanvas.setCursor(-5, -5);
                    MainCanvas.saveProgress();
                }
                MainCanvas.tickCounter();
            }
            switch (MainCanvas.dangerLevel) {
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
                    int iDivide = (MainCanvas.balance << 12) / 21557;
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
                        MainCanvas.pricePos = 0;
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
                        MainCanvas.updateBalance(false);
                        MainCanvas.nextState = 8;
                    } else {
                        MainCanvas.state[26]++;
                        if (MainCanvas.state[26] >= MainCanvas.state[2] * MainCanvas.state[1]) {
                            MainCanvas.updateBalance(true);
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
        if (i == 2) {
            int i18 = (MainCanvas.state[2] * MainCanvas.state[27]) >> 1;
            int iD = (MainCanvas.state[28] + 4) >> 1;
            int iD2 = (MainCanvas.state[28] * MainCanvas.state[1]) >> 1;
            int iC = ((99 - iD) >> 1) - 3;
            // z marks the steps where the board sits still and is outlined.
            boolean z = MainCanvas.dangerLevel == 5 || MainCanvas.dangerLevel == 6 || MainCanvas.dangerLevel == 7 || MainCanvas.dangerLevel == 8;
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[10]);
            MainCanvas.drawTimer();
            if (MainCanvas.dangerLevel == 2 || MainCanvas.dangerLevel == 1 || MainCanvas.dangerLevel == 0) {
                if (MainCanvas.dangerLevel == 1) {
                    MainCanvas.drawCenterBox();
                } else if (MainCanvas.dangerLevel == 0) {
                    MainCanvas.drawInfoPanel(false);
                } else {
                    MainCanvas.drawClock(MainCanvas.idleMs);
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
                if (MainCanvas.dangerLevel == 4 || MainCanvas.dangerLevel == 3) {
                    i31 += 1 - MainCanvas.state[24];
                } else if (MainCanvas.dangerLevel == 9) {
                    i31 += MainCanvas.state[24] - 1;
                }
                int i32 = i31;
                for (int i33 = 0; i33 < MainCanvas.state[5]; i33++) {
                    // Highlights the cursor only while the row is not sliding.
                    if (i33 == MainCanvas.state[25] && MainCanvas.dangerLevel != 9 && MainCanvas.dangerLevel != 4) {
                        MainCanvas.frameGraphics.setColor(4124462);
                        MainCanvas.frameGraphics.fillRect(i32 - 2, i30 - 2, MainCanvas.state[27] + 4, MainCanvas.state[28] + 4);
                        MainCanvas.drawBlink(MainCanvas.spritesB[5], 0, i32 + (MainCanvas.state[27] >> 1), i30 + MainCanvas.state[28] + 2 + 9, 0, -2, 8);
                        MainCanvas.drawBlink(MainCanvas.spritesB[5], 1, i32 + (MainCanvas.state[27] >> 1), (i30 - 2) - 9, 0, 2, 8);
                    }
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[6 + i33], i32, i30, 0, 0, 0);
                    i32 += MainCanvas.state[27] + 2;
                }
                if (MainCanvas.dangerLevel != 9 && MainCanvas.dangerLevel != 4) {
                    MainCanvas.drawBlink(MainCanvas.spritesB[5], 2, 169, 110, -2, 0, 8);
                    MainCanvas.drawBlink(MainCanvas.spritesB[5], 3, 7, 110, 2, 0, 8);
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
                            MainCanvas.spritesB[2].paletteIndex = 0;
                            MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, "?", i38 + (MainCanvas.state[27] >> 1) + i42, i35 + (MainCanvas.state[28] >> 1), 3);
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
                MainCanvas.spritesB[1].paletteIndex = 1;
                MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[170], 88, i45 - 2, 33);
            }
            // Counters are drawn whenever the step is past 0 or dirty is set.
            if (MainCanvas.mode != 0 || MainCanvas.dangerLevel > 0) {
                MainCanvas.drawCounters();
            }
            if (MainCanvas.dangerLevel == 7) {
                MainCanvas.drawScoreboard(true);
            } else if (MainCanvas.dangerLevel == 8) {
                MainCanvas.drawScoreboard(false);
            }
        }
    }

/**
 * One arithmetic puzzle screen, driven by phase: 0 sets up, 1 updates one frame, 2 draws it.
 * Puzzle state lives in Game.values: slots 5..9 hold the built equation, 10..14 a copy shown on
 * screen, 24..27 the four answer choices and 28 the index of the correct choice.
 */
	public static void runPhase3(int phase) {
		int v0, v1, v2, v3, n, v5;
		int a, b, d, tmp;
		int half, start;

		if (phase == 0) {
			MainCanvas.state = new int[31];
			MainCanvas.labels = new String[4];
			MainCanvas.startRound();
			MainCanvas.state[15] = 0;
			MainCanvas.state[19] = 176;
			MainCanvas.labels[0] = "+";
			MainCanvas.labels[1] = "-";
			MainCanvas.labels[2] = "*";
			MainCanvas.labels[3] = "/";
			MainCanvas.chooseNextState(2, 0);
			MainCanvas.state[23] = 3999;
		}

		if (phase == 1) {
			MainCanvas.dangerLevel = MainCanvas.nextState;
			if (MainCanvas.dangerLevel != 1) {
				if (MainCanvas.updateTimedMode()) {
					MainCanvas.dangerLevel = 1;
					MainCanvas.nextState = 1;
					MainCanvas.state[23] = 0;
					MainCanvas.setCursor(-5, -5);
					MainCanvas.saveProgress();
				}
				MainCanvas.tickCounter();
			}
			switch (MainCanvas.dangerLevel) {
			case 0:
				if (MainCanvas.cancelAction())
					MainCanvas.nextState = 2;
				break;
			case 1:
				MainCanvas.state[23] += MainCanvas.time;
				if (MainCanvas.state[23] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0)
					MainCanvas.advanceState();
				break;
			case 2:
				if (MainCanvas.updateCountdown())
					MainCanvas.nextState = 3;
				break;
			case 3:
				MainCanvas.state[16] = MainCanvas.balance * 8 / 100;
				switch (MainCanvas.state[16]) {
				case 0:
					// values[16] is the difficulty band taken from the clock, 0..7 when clockValue
					// < 100. values[29] picks the generator below and values[30] the result range
					// [a, b). Cases 0, 1 and 6 ignore the range and get -1.
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 3) {
					case 0:
						MainCanvas.state[29] = 0;
						break;
					case 1:
						MainCanvas.state[29] = 6;
						break;
					case 2:
						MainCanvas.state[29] = 1;
						break;
					}
					MainCanvas.state[30] = -1;
					break;
				case 1:
					MainCanvas.state[29] = 2;
					MainCanvas.state[30] = 0;
					break;
				case 2:
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 3) {
					case 0:
						MainCanvas.state[29] = 2;
						MainCanvas.state[30] = 1;
						break;
					case 1:
						MainCanvas.state[29] = 3;
						MainCanvas.state[30] = 0;
						break;
					case 2:
						MainCanvas.state[29] = 7;
						MainCanvas.state[30] = 4;
						break;
					}

					break;
				case 3:
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 4) {
					case 0:
						MainCanvas.state[29] = 2;
						MainCanvas.state[30] = 2;
						break;
					case 1:
						MainCanvas.state[29] = 3;
						MainCanvas.state[30] = 1;
						break;
					case 2:
						MainCanvas.state[29] = 7;
						MainCanvas.state[30] = 5;
						break;
					case 3:
						MainCanvas.state[29] = 4;
						MainCanvas.state[30] = 0;
						break;
					}
					break;
				case 4:
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 4) {
					case 0:
						MainCanvas.state[29] = 2;
						MainCanvas.state[30] = 3;
						break;
					case 1:
						MainCanvas.state[29] = 3;
						MainCanvas.state[30] = 2;
						break;
					case 2:
						MainCanvas.state[29] = 4;
						MainCanvas.state[30] = 1;
						break;
					case 3:
						MainCanvas.state[29] = 5;
						MainCanvas.state[30] = 0;
						break;
					}
					break;
				case 5:
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 4) {
					case 0:
						MainCanvas.state[29] = 3;
						MainCanvas.state[30] = 3;
						break;
					case 1:
						MainCanvas.state[29] = 4;
						MainCanvas.state[30] = 2;
						break;
					case 2:
						MainCanvas.state[29] = 5;
						MainCanvas.state[30] = 1;
						break;
					case 3:
						MainCanvas.state[29] = 8;
						MainCanvas.state[30] = 6;
						break;
					}
					break;
				case 6:
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 3) {
					case 0:
						MainCanvas.state[29] = 4;
						MainCanvas.state[30] = 3;
						break;
					case 1:
						MainCanvas.state[29] = 5;
						MainCanvas.state[30] = 2;
						break;
					case 2:
						MainCanvas.state[29] = 8;
						MainCanvas.state[30] = 7;
						break;
					}
					break;
				case 7:
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2) {
					case 0:
						MainCanvas.state[29] = 5;
						MainCanvas.state[30] = 3;
						break;
					case 1:
						MainCanvas.state[29] = 8;
						MainCanvas.state[30] = 8;
						break;
					}
					break;
				}
				switch (MainCanvas.state[30]) {
				case 0: // 12 <= x < 33
					a = 12;
					b = 33;
					break;
				case 1: // 34 <= x < 55
					a = 34;
					b = 55;
					break;
				case 2: // 56 <= x < 77
					a = 56;
					b = 77;
					break;
				case 3: // 78 <= x < 99
					a = 78;
					b = 99;
					break;
				case 4: // 10 <= x < 33
					a = 10;
					b = 33;
					break;
				case 5: // 34 <= x < 99
					a = 34;
					b = 99;
					break;
				case 6: // 10 <= x < 39
					a = 10;
					b = 39;
					break;
				case 7: // 40 <= x < 69
					a = 40;
					b = 69;
					break;
				case 8: // 70 <= x < 99
					a = 70;
					b = 99;
					break;
				default:
					a = b = -1;
				}
				v0 = v1 = v2 = 0;
				switch (MainCanvas.state[29]) {
				case 0: {
					// Weighted pick of 20 one-digit pairs with v1 <= v2 and a sum of at most 9.
					// For n = 10, v1 = 2 and v2 = 4.
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 20;
					if (n < 8) {
						v1 = 1;
						v2 = n + 1;
					} else if (n < 14) {
						v1 = 2;
						v2 = n - 8 + 2;
					} else if (n < 18) {
						v1 = 3;
						v2 = n - 14 + 3;
					} else {
						v1 = 4;
						v2 = n - 18 + 4;
					}
					v0 = v1 + v2;
					break;
				}
				case 1: {
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 25;
					if (n < 9) {
						v1 = 9;
						v2 = n + 1;
					} else if (n < 16) {
						v1 = 8;
						v2 = n - 9 + 2;
					} else if (n < 21) {
						v1 = 7;
						v2 = n - 16 + 3;
					} else if (n < 24) {
						v1 = 6;
						v2 = n - 21 + 3;
					} else {
						v1 = 5;
						v2 = n - 24 + 4;
					}
					v0 = v1 + v2;
					break;
				}
				case 2: {
					// sum in [a, b) without carry, weighted by its last digit
					for (n = 0, d = a; d < b; d++)
						n += d % 10;
					// Picks a weighted position, so each result d is chosen in proportion to d %
					// 10. For [12, 33) the weights add up to 89; a draw of 0 lands on d = 12 with
					// v2 = 2, v1 = 10.
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (v3 = 0, d = a; d < b; d++) {
						v3 += d % 10;
						if (n < v3) {
							v0 = d;
							v2 = v3 - n;
							v1 = v0 - v2;
							break;
						}
					}
					break;
				}
				case 3: {
					// result in [a, b) whose second operand exceeds its last digit
					for (n = 0, d = a; d < b; d++)
						if (d > 10 + d % 10)
							n += 9 - d % 10;
					// n is 0 when no d in [a, b) passes d > 10 + d % 10, and then this modulo
					// throws ArithmeticException. The same holds for the other weighted cases if
					// their ranges are empty.
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (v3 = 0, d = a; d < b; d++) {
						if (d > 10 + d % 10)
							v3 += 9 - d % 10;
						if (n < v3) {
							v0 = d;
							// v2 is at least 10 - (9 - d % 10) = d % 10 + 1, so the units digit of
							// v2 is larger than that of v0 and v1 = v0 - v2 borrows. For d = 23
							// the weight is 6 and v2 runs 9..4.
							v2 = 10 - (v3 - n);
							v1 = v0 - v2;
							break;
						}
					}
					break;
				}
				case 4: {
					// two-digit operands, result of at least 20 in [a, b)
					start = 20 > a ? 20 : a;
					for (n = 0, d = start; d < b; d++) {
						half = d / 2;
						// This sum has to match the per-d count at 306..307, or the draw at 302
						// lands past the last d and no operands are set.
						n += (d % 10 + 1) * (half / 10 - 1)
								+ ((d % 10 + 1 < half % 10 + 1 ? d : half) % 10 + 1);
					}
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (v3 = 0, d = start; d < b; d++) {
						half = d / 2;
						v5 = d % 10 + 1;
						tmp = v5 * (half / 10 - 1)
								+ (v5 < half % 10 + 1 ? v5 : half % 10 + 1);
						v3 += tmp;
						if (n < v3) {
							v0 = d;
							tmp = n - (v3 - tmp);
							// Splits the offset inside this d into tens and units: row tmp / v5
							// gives tens 1.., column tmp % v5 gives units 0..d % 10, so v1 and v2
							// never carry. For d = 24, v5 = 5 and offset 6 give v2 = 21, v1 = 3.
							v2 = (tmp / v5 + 1) * 10 + tmp % v5;
							v1 = v0 - v2;
							break;
						}
					}
					break;
				}
				case 5: {
					// two-digit operands with a carry, result of at least 20 in [a, b)
					start = 20 > a ? 20 : a;
					for (n = 0, d = start; d < b; d++) {
						half = d / 2;
						tmp = half % 10 - d % 10;
						n += (9 - d % 10) * (half / 10 - 1) + (0 > tmp ? 0 : tmp);
					}
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (v3 = 0, d = start; d < b; d++) {
						half = d / 2;
						v5 = 9 - d % 10;
						tmp = half % 10 - d % 10;
						tmp = v5
								* (half / 10 - 1)
								+ (0 > tmp ? 0
										: tmp);
						v3 += tmp;
						if (n < v3) {
							v0 = d;
							tmp = n - (v3 - tmp);
							// Units of v2 start at d % 10 + 1, so adding v1 + v2 carries. Each d
							// has 9 - d % 10 units choices per tens row, with half / 10 - 1 rows
							// plus a partial row.
							v2 = (tmp / v5 + 1) * 10 + tmp % v5 + d % 10 + 1;
							v1 = v0 - v2;
							break;
						}
					}
					break;
				}
				case 6: {
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 6) {
					case 0:
						v1 = 0;
						v2 = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 9 + 1;
						break;
					case 1:
						v1 = 1;
						v2 = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 9 + 1;
						break;
					case 2:
						v1 = 2;
						v2 = 2;
						break;
					case 3:
						v1 = 2;
						v2 = 3;
						break;
					case 4:
						v1 = 2;
						v2 = 4;
						break;
					case 5:
						v1 = 3;
						v2 = 3;
						break;
					}
					v0 = v1 * v2;
					break;
				}
				case 7: {
					// product in [a, b) of two one-digit factors
					for (n = 0, d = 2; a / d > 9;)
						d++;
					for (; b / d > d; d++) {
						// v5 = ceil(a / d), raised to at least d. For a = 10, b = 33, d = 2: v5 =
						// 5, the top is min(9, 16) = 9, giving 5 choices.
						v5 = a / d + (a % d == 0 ? 0 : 1);
						v5 = d > v5 ? d : v5;
						v3 = 9 < b / d ? 9 : b / d;
						n += v3 - v5 + 1;
					}
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (v3 = 0, d = 2; a / d > 9;)
						d++;
					for (; b / d > d; d++) {
						v5 = a / d + (a % d == 0 ? 0 : 1);
						v5 = d > v5 ? d : v5;
						tmp = (9 < b / d ? 9 : b / d) - v5 + 1;
						v3 += tmp;
						if (n < v3) {
							v1 = d;
							v2 = v5 + (n - (v3 - tmp));
							v0 = v1 * v2;
							break;
						}
					}
					break;
				}
				case 8: {
					// product in [a, b) of a one-digit and a two-digit factor
					for (n = 0, d = 2; b / d > 9; d++) {
						v5 = a / d + (a % d == 0 ? 0 : 1);
						// The other factor is raised to at least 10, so it has two digits. The
						// loop stops once b / d drops to 9.
						v5 = 10 > v5 ? 10 : v5;
						n += b / d - v5 + 1;
					}
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (v3 = 0, d = 2; b / d > 9; d++) {
						v5 = a / d + (a % d == 0 ? 0 : 1);
						v5 = 10 > v5 ? 10 : v5;
						tmp = b / d - v5 + 1;
						v3 += tmp;
						if (n < v3) {
							v1 = d;
							v2 = v5 + (n - (v3 - tmp));
							v0 = v1 * v2;
							break;
						}
					}
					break;
				}
				}
				// Generators 0..5 build a sum, 6..8 a product. The equation is stored either as v1
				// op v2 = v0 (op 0 or 2) or as its inverse v0 op v1 = v2 (op 1 or 3), with the two
				// operands shuffled.
				if (MainCanvas.state[29] <= 5) {
					switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
					case 0:
						MainCanvas.state[6] = 0;
						MainCanvas.state[8] = v0;
						switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							MainCanvas.state[5] = v1;
							MainCanvas.state[7] = v2;
							break;
						case 1:
							MainCanvas.state[5] = v2;
							MainCanvas.state[7] = v1;
						}
						break;
					case 1:
						MainCanvas.state[6] = 1;
						MainCanvas.state[5] = v0;
						switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							MainCanvas.state[7] = v1;
							MainCanvas.state[8] = v2;
							break;
						case 1:
							MainCanvas.state[7] = v2;
							MainCanvas.state[8] = v1;
						}
						break;
					}
				} else
					switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
					case 0:
						MainCanvas.state[6] = 2;
						MainCanvas.state[8] = v0;
						switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							MainCanvas.state[5] = v1;
							MainCanvas.state[7] = v2;
							break;
						case 1:
							MainCanvas.state[5] = v2;
							MainCanvas.state[7] = v1;
						}
						break;
					case 1:
						MainCanvas.state[6] = 3;
						MainCanvas.state[5] = v0;
						switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							MainCanvas.state[7] = v1;
							MainCanvas.state[8] = v2;
							break;
						case 1:
							MainCanvas.state[7] = v2;
							MainCanvas.state[8] = v1;
						}
						// Keeps a 0 factor out of the divisor slot, so a division never shows "/
						// 0".
						if (MainCanvas.state[7] == 0) {
							tmp = MainCanvas.state[7];
							MainCanvas.state[7] = MainCanvas.state[8];
							MainCanvas.state[8] = tmp;
						}
						break;
					}
				// values[9] is the slot to hide: 0, 2 or 3 are numbers, 1 is the operator. Slot 1
				// is only picked by the final branch; the two before it keep the operator shown
				// for 2 + 2, 2 * 2, 4 - 2 and 4 / 2, where another operator gives the same result.
				if (MainCanvas.state[8] == 0) {
					switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
					case 0:
						MainCanvas.state[9] = MainCanvas.state[5] == 0 ? 0 : 2;
						break;
					case 1:
						MainCanvas.state[9] = 3;
						break;
					}
				} else if (MainCanvas.state[7] == 1) {
					switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 3)) {
					case 0:
						MainCanvas.state[9] = 0;
						break;
					case 1:
						MainCanvas.state[9] = 2;
						break;
					case 2:
						MainCanvas.state[9] = 3;
						break;
					}
				} else if ((MainCanvas.state[5] == 2 && MainCanvas.state[7] == 2)
						&& (MainCanvas.state[6] == 0 || MainCanvas.state[6] == 2)) {
					switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 3)) {
					case 0:
						MainCanvas.state[9] = 0;
						break;
					case 1:
						MainCanvas.state[9] = 2;
						break;
					case 2:
						MainCanvas.state[9] = 3;
						break;
					}
				} else if ((MainCanvas.state[5] == 4 && MainCanvas.state[7] == 2)
						&& (MainCanvas.state[6] == 1 || MainCanvas.state[6] == 3)) {
					switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 3)) {
					case 0:
						MainCanvas.state[9] = 0;
						break;
					case 1:
						MainCanvas.state[9] = 2;
						break;
					case 2:
						MainCanvas.state[9] = 3;
						break;
					}
				} else
					MainCanvas.state[9] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;

				MainCanvas.state[10] = MainCanvas.state[5];
				MainCanvas.state[11] = MainCanvas.state[6];
				MainCanvas.state[12] = MainCanvas.state[7];
				MainCanvas.state[13] = MainCanvas.state[8];
				MainCanvas.state[14] = MainCanvas.state[9];

				if (MainCanvas.state[14] == 1) {
					// With the operator hidden, the four choices are the four operators in order,
					// so the answer index equals the op code.
					MainCanvas.state[28] = MainCanvas.state[11];
				} else {
					// Builds four choices that share the tens digit of the hidden number and have
					// different units. The offsets 1-3, 4-6 and 7-9 never meet, so no choice
					// repeats the answer or another choice.
					MainCanvas.state[28] = MainCanvas.randomRange(0, 3);
					MainCanvas.state[24 + MainCanvas.state[28]] = MainCanvas.state[10 + MainCanvas.state[14]];
					a = MainCanvas.state[24 + MainCanvas.state[28]] / 10;
					b = MainCanvas.state[24 + MainCanvas.state[28]] % 10;
					MainCanvas.state[24 + (MainCanvas.state[28] + 1) % 4] = a * 10
							+ (b + MainCanvas.randomRange(1, 3)) % 10;
					MainCanvas.state[24 + (MainCanvas.state[28] + 2) % 4] = a * 10
							+ (b + MainCanvas.randomRange(4, 6)) % 10;
					MainCanvas.state[24 + (MainCanvas.state[28] + 3) % 4] = a * 10
							+ (b + MainCanvas.randomRange(7, 9)) % 10;
				}

				MainCanvas.state[19] = 176;
				MainCanvas.nextState = 4;
				break;
			case 4:
				// values[19] is a horizontal offset. It moves in by 44 per frame, so from 176 the
				// panel settles after 4 frames.
				MainCanvas.state[19] -= 44;
				if (MainCanvas.state[19] <= 0) {
					MainCanvas.pricePos = 0;
					MainCanvas.selIndex = -1;
					MainCanvas.nextState = 5;
				}
				break;
			case 5:
				MainCanvas.moveSelection(0, 4);
				// Confirms the choice on either key bit. Right goes to mode 6, wrong to mode 7,
				// and both wait before mode 8 starts a new puzzle.
				if ((MainCanvas.keysPressed & 0x40020) != 0) {
					if (MainCanvas.isSelected(MainCanvas.state[28]))
						MainCanvas.nextState = 6;
					else
						MainCanvas.nextState = 7;
				}
				break;
			case 8:
				if (MainCanvas.state[19] >= 176) {
					MainCanvas.state[19] = 176;
					MainCanvas.nextState = 3;
				} else {
					// Slides the panel back with growing steps. The 0 offset is bumped to 1 first,
					// since shifting 0 would never reach 176.
					MainCanvas.state[19] <<= 2;
					if (MainCanvas.state[19] == 0)
						MainCanvas.state[19] = 1;
				}
				break;
			case 6:
			case 7:
				if (MainCanvas.waitForKey())
					MainCanvas.nextState = 8;
				break;
			}
		}

		if (phase == 2) {
			MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[4]);
			MainCanvas.drawTimer();
			MainCanvas.spritesB[2].paletteIndex = 3;
			if (MainCanvas.dangerLevel == 2 || MainCanvas.dangerLevel == 1 || MainCanvas.dangerLevel == 0) {
				if (MainCanvas.dangerLevel == 1)
					MainCanvas.drawCenterBox();
				else if (MainCanvas.dangerLevel == 0)
					MainCanvas.drawInfoPanel(false);
				else if (MainCanvas.dangerLevel == 2)
					MainCanvas.drawClock(MainCanvas.idleMs);
			} else {
				d = MainCanvas.state[19];
				if (MainCanvas.dangerLevel == 4)
					d = -MainCanvas.state[19];
				MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
				MainCanvas.frameGraphics.fillRect(d, 48, 176, 44);
				MainCanvas.frameGraphics.setColor(0xFFFFFF);
				MainCanvas.frameGraphics.fillRect(d, 48, 176, 1);
				MainCanvas.frameGraphics.fillRect(d, 48 + 43, 176, 1);
				MainCanvas.spritesB[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[10], d + 24, 62, 17);
				MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, MainCanvas.labels[MainCanvas.state[11]], d + 56, 62, 17);
				MainCanvas.spritesB[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[12], d + 88, 62, 17);
				MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, "=", d + 120, 62, 17);
				MainCanvas.spritesB[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[13], d + 152, 62, 17);
				// slot 3 (the result) sits after the "=" sign
				b = 32 * (MainCanvas.state[14] == 3 ? MainCanvas.state[14] + 1 : MainCanvas.state[14]);
				MainCanvas.frameGraphics.setColor(0x383838);
				MainCanvas.frameGraphics.fillRect(b + d + 24 - 18, 60, 36, 21);
				tmp = 24 + b + d;
				if (MainCanvas.dangerLevel == 6 || MainCanvas.dangerLevel == 7 || MainCanvas.dangerLevel == 8) {
					if (MainCanvas.state[14] == 1)
						MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0 + MainCanvas.state[28]], tmp, 62, 17);
					else
						MainCanvas.spritesB[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[24 + MainCanvas.state[28]], tmp, 62, 17);
				} else
					MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, "?", tmp, 62, 17);
				if (MainCanvas.dangerLevel >= 5 && MainCanvas.dangerLevel <= 7) {
					MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
					MainCanvas.frameGraphics.fillRect(0, 132, 176, 44);
					MainCanvas.frameGraphics.setColor(0x383838);
					MainCanvas.frameGraphics.drawLine(0, 131, 176, 131);
					MainCanvas.frameGraphics.drawLine(0, 176, 176, 176);
					MainCanvas.frameGraphics.fillRect(0 + 44 * MainCanvas.selIndex, 132, 44, 44);
					MainCanvas.drawBlink(MainCanvas.spritesB[5], 0, 0 + 44 * MainCanvas.selIndex + 22, 187, 0, +1, Graphics.LEFT);
					MainCanvas.drawBlink(MainCanvas.spritesB[5], 1, 0 + 44 * MainCanvas.selIndex + 22, 121, 0, -1, Graphics.LEFT);
					MainCanvas.spritesB[2].paletteIndex = 3;
					if (MainCanvas.state[14] == 1)
						for (int i = 0; i < 4; i++)
							MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0 + i], (22 + i * 44), 146, 17);
					else
						for (int i = 0; i < 4; i++)
							MainCanvas.spritesB[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[24 + i], (22 + i * 44), 146, 17);
					MainCanvas.spritesB[1].paletteIndex = 1;
					MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[157], 88, 189, 1);
				}
			}
			if (MainCanvas.dangerLevel == 6)
				MainCanvas.drawScoreboard(true);
			else if (MainCanvas.dangerLevel == 7)
				MainCanvas.drawScoreboard(false);
			if (MainCanvas.mode != 0 || MainCanvas.dangerLevel > 0)
				MainCanvas.drawCounters();
		}
	}

/*
 * Puzzle screen: picks a puzzle from the loaded table, lets the player choose an answer
 * and draws the board.
 */

    // step 0 sets up the puzzle table, step 1 updates the current mode, step 2 draws it
    public static void stepState(int step) {
        switch (step) {
            case 0:
                state = new int[60];
                data2 = new long[100];
                state[59] = -1;
                MainCanvas.startRound();
                byte[] fileBuf = MainCanvas.loadResource(39, true);
                int bufPos = 2;
                state[20] = 0;
                for (int i = 0; i < 8; i++) {
                    // The first word of the file is skipped; eight big-endian 16-bit words follow,
                    // each shifted right by 3. Together with state[20] = 0 they form nine bounds,
                    // so band p is the index range state[20+p] up to state[21+p], and state[28] is
                    // the total record count.
                    state[20 + i + 1] = ((fileBuf[bufPos] & 0xFF) << 8) + (fileBuf[bufPos + 1] & 0xFF) >> 3;
                    bufPos += 2;
                }
                // Each record is read as 8 big-endian bytes, so the table must not hold more than
                // 100 records.
                for (int i = 0; i < state[28]; i++) {
                    data2[i] = 0;
                    for (int j = 0; j < 8; j++) {
                        data2[i] = data2[i] << 8;
                        data2[i] += fileBuf[bufPos] & 0xFF;
                        bufPos++;
                    }
                }
                MainCanvas.chooseNextState(2, 0);
                state[57] = 0;
                state[58] = 3999;
                break;
            case 1:
                dangerLevel = nextState;
                if (dangerLevel != 1) {
                    if (MainCanvas.updateTimedMode()) {
                        nextState = 1;
                        dangerLevel = 1;
                        state[58] = 0;
                        MainCanvas.setCursor(-5, -5);
                        MainCanvas.saveProgress();
                    }
                    MainCanvas.tickCounter();
                }
                switch (dangerLevel) {
                    case 0:
                        if (MainCanvas.cancelAction()) {
                            nextState = 2;
                        }
                        break;
                    case 1:
                        state[58] = (int) (state[58] + MainCanvas.time);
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
                        byte hourValue = MainCanvas.balance;
                        // The clock value picks one of eight bands, 0 to 7; for example a clock of
                        // 30 falls below 40 and gives band 3.
                        int pos = hourValue < 6 ? 0 : hourValue < 12 ? 1 : hourValue < 25 ? 2 : hourValue < 40 ? 3 : hourValue < 55 ? 4 : hourValue < 72 ? 5 : hourValue < 90 ? 6 : 7;
                        state[1] = (MainCanvas.rng.nextInt() & 0xFFFF) % 5;
                        do {
                            // The redraw keeps state[4] from equalling state[59], the last record
                            // shown, unless the band holds only that record. If a band's range is
                            // empty the modulus is zero and this throws.
                            state[4] = (MainCanvas.rng.nextInt() & 0xFFFF) % (state[20 + pos + 1] - state[20 + pos]) + state[20 + pos];
                        } while (state[4] == state[59] && state[20 + pos + 1] - state[20 + pos] > 1);
                        state[59] = state[4];
                        state[6] = (int) (((data2[state[4]] & 0x1800000000000000L) >> 59) + 2);
                        for (int k = 0; k < 4; k++) {
                            state[7 + k] = -1;
                            // Each packed record is 64 bits: bits 59-60 hold the choice count
                            // minus 2, giving 2 to 5 choices.
                            state[12 + k] = -1;
                        }
                        // This shuffles choice slots: state[7+slot] gets order k. The slot given
                        // order 0 is stored in state[5] as the right answer, so the choice shown
                        // first is random.
                        for (int k = 0; k < state[6]; k++) {
                            do {
                                state[11] = (MainCanvas.rng.nextInt() & 0xFFFF) % state[6];
                            } while (state[7 + state[11]] >= 0);
                            if (k == 0) state[5] = state[11];
                            state[7 + state[11]] = k;
                        }
                        // This draw is overwritten at once by the loop below, which builds a
                        // random permutation of the four frames in state[12..15].
                        state[11] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                        for (int k = 0; k < 4; k++) {
                            do {
                                state[11] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                            } while (state[12 + state[11]] >= 0);
                            state[12 + state[11]] = k;
                        }
                        // The low 2 bits give the number of clue items, 0 to 3. Slots 30-32
                        // receive a random order for them, and 33-35 a random flip flag each.
                        state[2] = (int) (data2[state[4]] & 3);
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
                        state[17] = 1;
                        // The sprite frame is the permuted frame for the slot plus four times the
                        // style state[1], which ranges 0 to 4, so frames run 0 to 19.
                        sprites[0].setAnimation(state[12 + state[7 + state[17]]] + state[1] * 4, true);
                        pricePos = 0;
                        nextState = 4;
                        break;
                    }
                    case 4: {
                        int pos = -1;
                        // Two key masks step the selection left or right and wrap around the
                        // choice count. A third mask confirms, and it counts as correct only when
                        // the selection is the slot stored in state[5].
                        if ((MainCanvas.keysPressed & 32784) != 0) {
                            pos = 11;
                            state[17]--;
                            if (state[17] < 0) state[17] = state[6] - 1;
                            sprites[0].setAnimation(state[12 + state[7 + state[17]]] + state[1] * 4, true);
                        } else if ((MainCanvas.keysPressed & 65600) != 0) {
                            pos = 11;
                            state[17]++;
                            if (state[17] >= state[6]) state[17] = 0;
                            sprites[0].setAnimation(state[12 + state[7 + state[17]]] + state[1] * 4, true);
                        } else if ((MainCanvas.keysPressed & 262176) != 0) {
                            pos = -1;
                            boolean toFirst;
                            if (state[17] == state[5]) {
                                nextState = 5;
                                toFirst = true;
                            } else {
                                nextState = 6;
                                toFirst = false;
                            }
                            MainCanvas.updateBalance(toFirst);
                        } else if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                            pos = 12;
                        }
                        // pos is 12 only for any other key, so the track is played only for a
                        // stray key press.
                        if (MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15 && pos == 12 && MainCanvas.softKey == 0) {
                            MainCanvas.playTrack(pos);
                        }
                        break;
                    }
                    case 5:
                        // fall through
                    case 6:
                        if (MainCanvas.waitForKey()) {
                            nextState = 3;
                        }
                        break;
                }
                break;
            case 2:
                MainCanvas.drawTopBar(frameGraphics, strings[0]);
                MainCanvas.drawTimer();
                switch (dangerLevel) {
                    case 0:
                        MainCanvas.drawInfoPanel(false);
                        break;
                    case 1:
                        MainCanvas.drawCenterBox();
                        break;
                    case 2:
                        MainCanvas.drawClock(MainCanvas.idleMs);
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
                        MainCanvas.spritesB[1].paletteIndex = 1;
                        MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, strings[175], 88, 165, 1);
                        for (int pos = 0; pos < state[2]; pos++) {
                            // Java binds + before >>, so this is shifted by 2 + 19*order. Each
                            // clue is a 21-bit field at bit 2, 21 or 40, and the three fields plus
                            // the count bits fit below bit 59.
                            state[46] = (int) (data2[state[4]] >> 2 + 19 * state[30 + pos] & 0x1FFFFF);
                            // Bit 9 of the field picks the tilted sprite, and the flip flag sets
                            // its direction; drawFrame uses frame 21 plus or minus 1.
                            state[47] = state[46] >> 9 & 1;
                            state[48] = state[33 + pos] > 0 ? -1 : 1;
                            // The x layout depends on the count. One item sits at 88, two sit at
                            // 44 and 132, and three sit at 88, 44 and 132. With three, the first
                            // one is placed higher (y 79) and the others lower (y 139).
                            if (pos == 0 && state[2] != 2) {
                                state[49] = 88;
                            } else if (state[2] - pos == 1) {
                                state[49] = 132;
                            } else {
                                state[49] = 44;
                            }
                            if (state[2] < 3) {
                                state[50] = 110;
                            } else if (pos == 0) {
                                state[50] = 79;
                            } else {
                                state[50] = 139;
                            }
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 21 + state[47] * state[48], state[49], state[50], 0, 0, 0);
                            state[53] = 0;
                            // This counts the non-zero 3-bit groups in bits 16-8 of the field for
                            // the left-hand star group. The loop below does the same for bits 6-0
                            // on the right-hand side.
                            for (int i = 0; i < 9; i += 3) {
                                if ((state[46] >> 16 - i & 7) > 0) {
                                    state[53]++;
                                }
                            }
                            state[54] = state[49] - 21 * state[48];
                            state[55] = state[47] > 0 ? state[50] - 10 : state[50] - 16;
                            MainCanvas.updateSlideLane(16);
                            state[53] = 0;
                            for (int i = 0; i < 9; i += 3) {
                                if ((state[46] >> 6 - i & 7) > 0) {
                                    state[53]++;
                                }
                            }
                            state[54] = state[49] + 21 * state[48];
                            state[55] = state[47] > 0 ? state[50] - 22 : state[50] - 16;
                            MainCanvas.updateSlideLane(6);
                        }
                        // This centres the choices 25 px apart around x 88; for example with 4
                        // choices the first is at 88 - 50 = 38.
                        state[16] = 88 - state[6] * 25 / 2;
                        for (int pos = 0; pos < state[6]; pos++) {
                            if (pos == state[17]) {
                                MainCanvas.frameGraphics.setColor(11004415);
                                MainCanvas.frameGraphics.fillRect(state[16] - 2, 183, 24, 20);
                                sprites[0].drawAnimated(MainCanvas.frameGraphics, state[16], 184, 0, 0, 0);
                                // Flipped markers are drawn above and below the selected choice.
                                drawBlink(MainCanvas.spritesB[5], 0, state[16] + 10, 212, 0, -1, 4);
                                drawBlink(MainCanvas.spritesB[5], 1, state[16] + 10, 174, 0, 1, 4);
                            } else {
                                sprites[0].drawPartSequence(MainCanvas.frameGraphics, state[12 + state[7 + pos]] + state[1] * 4, state[16], 184, 0, 0, 0);
                            }
                            state[16] += 25;
                        }
                        break;
                }
                boolean toLast;
                if (dangerLevel == 5) {
                    toLast = true;
                    MainCanvas.drawScoreboard(toLast);
                } else if (dangerLevel == 6) {
                    toLast = false;
                    MainCanvas.drawScoreboard(toLast);
                }
                if (mode != 0) {
                    MainCanvas.drawCounters();
                } else if (dangerLevel > 0) {
                    MainCanvas.drawCounters();
                }
        }
    }

// =====================================================================
// PUZZLE SCREEN – This section uses the shared game fields/methods
// declared in MainCanvas.
// =====================================================================

    public static void runPhase4(int stage) {

        switch (stage) {
            case 0: // init
                // Slots 0..199 are working registers and tables shared with the draw step; the
                // level being played is copied into slot 200 in phase 3 so the draw step can read
                // it.
                MainCanvas.state = new int[201]; // slot 200 holds the level being played
                MainCanvas.data2 = new long[7];
                MainCanvas.startRound();

                MainCanvas.state[1] = 0;
                MainCanvas.state[30] = 176;
                MainCanvas.state[5] = 0;
                MainCanvas.state[4] = 19;
                MainCanvas.state[7] = 88;
                // With state[4] = 19 this gives state[6] = 201 and state[8] = 19 + 100 = 119.
                MainCanvas.state[6] = 220 - MainCanvas.state[4];
                MainCanvas.state[8] = MainCanvas.state[4] + (MainCanvas.state[6] / 2);

                MainCanvas.state[2] = 19;
                MainCanvas.state[3] = 19;
                MainCanvas.state[13] = MainCanvas.state[2] + 2;
                MainCanvas.state[14] = MainCanvas.state[3] + 2;
                // Grid origin: cell pitch is 19 + 2 = 21, so x0 = 88 - 84 + 1 = 5 and y0 = 119 -
                // 84 + 1 = 36.
                MainCanvas.state[11] = MainCanvas.state[7] - MainCanvas.state[13] * 4 + 1;
                MainCanvas.state[12] = MainCanvas.state[8] - MainCanvas.state[14] * 4 + 1;

                MainCanvas.data2[1] = System.currentTimeMillis();

                // This clears state[3..6], which from here on are the per-direction flash timers.
                // It must stay after the lines above, because they read state[3] and state[4]
                // before the clear.
                for (int i = 0; i < 4; ++i) {
                    MainCanvas.state[3 + i] = 0;
                }

                MainCanvas.chooseNextState(2, 0);

                MainCanvas.state[36] = 0;
                // The first two entries of stringOffsets hold the previous and current frame
                // times. Entry 2 is their difference in milliseconds.
                MainCanvas.state[37] = 3999;
                break;
            case 1: // logic
                // A phase change asked for during a tick takes effect at the start of the next
                // logic tick.
                MainCanvas.dangerLevel = MainCanvas.nextState;
                if (MainCanvas.dangerLevel != 1) {
                    if (MainCanvas.updateTimedMode()) {
                        MainCanvas.nextState = 1;
                        MainCanvas.dangerLevel = 1;
                        MainCanvas.state[37] = 0;
                        MainCanvas.setCursor(-5, -5);
                        MainCanvas.saveProgress();
                    }
                    MainCanvas.tickCounter();
                }
                MainCanvas.data2[0] = MainCanvas.data2[1];
                MainCanvas.data2[1] = System.currentTimeMillis();
                // Elapsed milliseconds since the last logic tick. The draw step subtracts this
                // from the flash timers.
                MainCanvas.data2[2] = MainCanvas.data2[1] - MainCanvas.data2[0];
                switch (MainCanvas.dangerLevel) {
                    case 0:
                        if (MainCanvas.cancelAction()) {
                            MainCanvas.nextState = 2;
                        }
                        break;
                    case 1:
                        MainCanvas.state[37] += MainCanvas.time;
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
                        // Each level reads one byte of levelData. For example, levelIndex 10 reads
                        // index 10 * 30 / 100 = 3.
                        int i9 = ((MainCanvas.balance - 0) * 30) / 100;
                        MainCanvas.state[200] = MainCanvas.balance;
                        MainCanvas.state[26] = 0;
                        for (int i = 0; i < 64; ++i) {
                            MainCanvas.state[132 + i] = -1;
                        }
                        for (int i = 0; i < 4; ++i) {
                            MainCanvas.state[196 + i] = 0;
                        }
                        // The high nibble is the size of the first group. The low nibble
                        // (state[32]) is how many later groups step up by 1; the remaining 3 -
                        // state[32] groups step up by 3.
                        MainCanvas.state[28] = (short) (((short) MainCanvas.archiveBlock30[i9]) >> 4) & 0xF;
                        MainCanvas.state[32] = ((short) MainCanvas.archiveBlock30[i9]) & 0xF;
                        int i10 = MainCanvas.state[32] * 1;
                        int i12 = (3 - MainCanvas.state[32]) * 3;
                        // spread still available for random gaps between the group sizes
                        int i14 = (15 - (MainCanvas.state[28] + i10 + i12)) - 0;
                        int count = 0;
                        MainCanvas.state[40 + count] = MainCanvas.state[28];
                        count++;
                        for (int i = 0; i < MainCanvas.state[32]; ++i) {
                            int extra = 0;
                            if (i14 > 0) {
                                // The modulus is never 0 here, because this branch only runs while
                                // i14 > 0.
                                int limit = i14 < 1 ? i14 : 1;
                                extra = ((MainCanvas.rng.nextInt() & 0x7fffffff) % limit) + 0;
                                i14 -= extra;
                            }
                            // Each size is larger than the one before it, so the four sizes are
                            // distinct. The ordering pass below relies on this.
                            MainCanvas.state[40 + count] = (MainCanvas.state[40 + count - 1] + 1) + extra;
                            count++;
                        }
                        for (int i = 0; i < 3 - MainCanvas.state[32]; ++i) {
                            int extra = 0;
                            if (i14 > 0) {
                                int limit = i14 < 9 ? i14 : 9;
                                extra = ((MainCanvas.rng.nextInt() & 0x7fffffff) % limit) + 0;
                                i14 -= extra;
                            }
                            MainCanvas.state[40 + count] = (MainCanvas.state[40 + count - 1] + 3) + extra;
                            count++;
                        }
                        // Swaps each slot with a randomly chosen one, so the group sizes land in
                        // random directions.
                        for (int i = 0; i < 4; ++i) {
                            MainCanvas.state[19] = MainCanvas.state[40 + i];
                            MainCanvas.state[18] = ((MainCanvas.rng.nextInt() & 0x7fffffff) % 4) + 0;
                            MainCanvas.state[40 + i] = MainCanvas.state[40 + MainCanvas.state[18]];
                            MainCanvas.state[40 + MainCanvas.state[18]] = MainCanvas.state[19];
                        }
                        MainCanvas.state[33] = 15;
                        MainCanvas.state[34] = 0;
                        // Selection pass: state[68..71] receives the group indices in ascending
                        // size order. Sizes must be distinct, greater than 0 and at most 15,
                        // because of the strict > against state[34] and the reset to 15.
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
                        for (MainCanvas.state[24] = 0; MainCanvas.state[24] < 4; ++MainCanvas.state[24]) {
                            MainCanvas.state[23] = 0;
                            // The first pass places at most 2 cells, drawn only from candidates
                            // 9..14. The second pass fills the group up to its full size.
                            MainCanvas.state[20] = 2 < MainCanvas.state[40 + MainCanvas.state[24]] ? 2 : MainCanvas.state[40 + MainCanvas.state[24]];
                            for (int i = 0; i < 6; ++i) {
                                MainCanvas.state[44 + i] = i + 9;
                            }
                            for (int i = 0; i < 6; ++i) {
                                // Partial shuffle: take a random index among the state[17] entries
                                // still remaining, then move the last remaining entry into its
                                // place (see the end of the loop).
                                MainCanvas.state[17] = (6 - 0) - i;
                                MainCanvas.state[18] = ((MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[17]) + 0;
                                MainCanvas.state[21] = MainCanvas.state[44 + MainCanvas.state[18]];
                                // map the candidate cell into this group's part of the board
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
                                // Strips overlap at the corners. A cell already owned by another
                                // group is skipped, so the placement can fall short.
                                if (MainCanvas.state[132 + MainCanvas.state[22]] == -1) {
                                    // Stores the candidate index, not the board cell. The draw
                                    // step maps it again with the same formulas, so the two
                                    // switches must stay identical.
                                    MainCanvas.state[72 + (MainCanvas.state[24] * 15) + MainCanvas.state[23]] = MainCanvas.state[21];
                                    MainCanvas.state[132 + MainCanvas.state[22]] = MainCanvas.state[24];
                                    MainCanvas.state[23] += 1;
                                }
                                if (MainCanvas.state[23] >= MainCanvas.state[20]) {
                                    break;
                                }
                                MainCanvas.state[44 + MainCanvas.state[18]] = MainCanvas.state[44 + ((MainCanvas.state[17] - 1) - 0)];
                            }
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
                                    // Flags that this group could not be filled. Phase 3 then runs
                                    // again and rebuilds the whole level.
                                    MainCanvas.state[31] = 1;
                                }
                            }
                        }
                        if (MainCanvas.state[31] == 1) {
                            MainCanvas.state[31] = 0;
                            MainCanvas.nextState = 3;
                        } else {
                            // Only a complete layout reaches phase 7, where the groups slide in.
                            MainCanvas.pricePos = 0;
                            MainCanvas.nextState = 7;
                        }
                        break;
                    }
                    case 4:
                        if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                            int direction = -1;
                            int track;
                            // Each mask covers two key codes for the same direction 0..3.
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
                            // state[196 + direction] latches a direction once it has been
                            // accepted, so a key that stays held counts only once.
                            if (MainCanvas.state[196 + direction] == 0) {
                                // Lights this direction's arrow for 250 ms. The draw step counts
                                // this down.
                                MainCanvas.state[3 + direction] = 250;
                                // The player must press directions in the order stored in
                                // state[68..71], which runs from the smallest group to the
                                // largest. Any other direction ends the round through phase 6.
                                if (MainCanvas.state[68 + MainCanvas.state[26]] == direction) {
                                    MainCanvas.state[196 + direction] = 1;
                                    int[] iArr44 = MainCanvas.state;
                                    iArr44[26] = iArr44[26] + 1;
                                } else {
                                    MainCanvas.updateBalance(false);
                                    MainCanvas.nextState = 6;
                                }
                            }
                            if (MainCanvas.state[26] >= 4) {
                                MainCanvas.updateBalance(true);
                                MainCanvas.nextState = 5;
                            }
                            if (((MainCanvas.modeTime - (MainCanvas.modeElapsed / 1000)) > 15) && track == 12) {
                                if (MainCanvas.softKey == 0) {
                                    MainCanvas.playTrack(track);
                                }
                            }

                        }
                        break;
                    case 5:
                    case 6:
                        if (MainCanvas.waitForKey()) {
                            MainCanvas.nextState = 8;
                        }
                        break;
                    case 7:
                        // The offset halves each tick: 176, 88, 44, 22, 11, 5, 2, 1. After that,
                        // input is enabled in phase 4.
                        if (MainCanvas.state[30] == 1) {
                            MainCanvas.nextState = 4;
                        } else {
                            MainCanvas.state[30] = MainCanvas.state[30] >> 1;
                        }
                        break;
                    case 8:
                        // The offset doubles each tick from 1 up to 256 and is then clamped back
                        // to 176, before the next level is generated in phase 3.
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
                int[] XL = MainCanvas.state;
                MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[9]);
                MainCanvas.drawTimer();
                if (MainCanvas.dangerLevel != 2 && MainCanvas.dangerLevel != 1 && MainCanvas.dangerLevel != 0) {
                    if (MainCanvas.dangerLevel != 3) {
                        // Groups already answered (indices below state[26]) are no longer drawn.
                        for (int group = XL[26]; group < 4; ++group) {
                            MainCanvas.state[24] = XL[68 + group];
                            MainCanvas.sprites[1].paletteIndex = MainCanvas.state[24];
                            int left;
                            int right;
                            // Even and odd positions slide in from opposite sides. shift is
                            // -(offset - 1) or +(offset - 1), and it is 0 once the offset reaches
                            // 1.
                            if ((group & 1) == 0) {
                                left = 1;
                                right = XL[30];
                            } else {
                                left = XL[30];
                                right = 1;
                            }
                            int shift = left - right;
                            for (int k = 0; k < XL[40 + XL[24]]; ++k) {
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
                                // Pixel position of a cell: x = 5 + column * 21 + shift, y = 36 +
                                // row * 21.
                                MainCanvas.state[9] = MainCanvas.state[11] + XL[22] % 8 * MainCanvas.state[13];
                                MainCanvas.state[9] += shift;
                                MainCanvas.state[10] = MainCanvas.state[12] + XL[22] / 8 * MainCanvas.state[14];
                                MainCanvas.state[25] = XL[22] % MainCanvas.sprites[1].partCount.length;
                                // On levels below 10, every cell uses the level number as its
                                // frame instead of a position-based frame.
                                if (XL[200] < 10) {
                                    MainCanvas.state[25] = XL[200];
                                }
                                MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, XL[25], XL[9], XL[10], 0, 0, 0);
                            }
                        }
                    }
                    for (int i = 0; i < 4; ++i) {
                        int frame;
                        if (XL[3 + i] > 0) {
                            // Counts the flash down by the real frame time. While it is positive,
                            // the highlighted frame i + 4 is shown.
                            XL[3 + i] = (int) (XL[3 + i] - MainCanvas.data2[2]);
                            frame = i + 4;
                        } else {
                            frame = i;
                        }
                        MainCanvas.sprites[0].paletteIndex = frame;
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, i, XL[7], XL[8], 0, 0, 0);
                    }
                    MainCanvas.spritesB[1].paletteIndex = 1;
                    MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[171], 109, 14, 17);
                } else if (MainCanvas.dangerLevel == 1) {
                    MainCanvas.drawCenterBox();
                } else if (MainCanvas.dangerLevel == 0) {
                    MainCanvas.drawInfoPanel(false);
                } else {
                    MainCanvas.drawClock(MainCanvas.idleMs);
                }
                // Counters are hidden only while nothing is dirty and the phase is 0 or below.
                if (!(MainCanvas.mode == 0 && MainCanvas.dangerLevel <= 0)) {
                    MainCanvas.drawCounters();
                }
                if (MainCanvas.dangerLevel == 5) {
                    MainCanvas.drawScoreboard(true);
                } else if (MainCanvas.dangerLevel == 6) {
                    MainCanvas.drawScoreboard(false);
                }
                break;
        }
    }




    // action 0 initialises the screen, 1 updates it, 2 draws it
    public static void runPhase5(int action) {
        if (action == 0) {
            // Indices up to 122 are used below, so the array needs at least 123 entries.
            MainCanvas.state = new int[123];
            MainCanvas.startRound();
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[119] = 0;
            MainCanvas.state[120] = 3999;
            MainCanvas.state[121] = -1;
        }

        if (action == 1) {
            // Transitions written to nextMode only take effect on the next update call. The draw
            // call in between still sees the old mode.
            MainCanvas.dangerLevel = MainCanvas.nextState;
            if (MainCanvas.dangerLevel != 1) {
                // Once the timed mode reports completion, mode 1 is forced for this frame.
                // state[120] is reset because mode 1 uses it as a time accumulator.
                if (MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.dangerLevel = 1;
                    MainCanvas.state[120] = 0;
                    MainCanvas.setCursor(-5, -5);
                    MainCanvas.saveProgress();
                }
                MainCanvas.tickCounter();
            }

            switch (MainCanvas.dangerLevel) {
                case 0:
                    if (MainCanvas.cancelAction()) {
                        MainCanvas.nextState = 2;
                    }
                    break;
                case 1:
                    // Mode 1 ends after 1500 accumulated frameDelta or as soon as any key is down
                    // or pressed.
                    MainCanvas.state[120] += MainCanvas.time;
                    if (MainCanvas.state[120] >= 1500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        MainCanvas.advanceState();
                    }
                    break;
                case 2:
                    if (MainCanvas.updateCountdown()) {
                        MainCanvas.nextState = 3;
                    }
                    break;
                case 3:
                    MainCanvas.state[0] = MainCanvas.balance;
                    // Masking with 65535 makes the value non-negative before the modulo. Without
                    // it, a negative nextInt would give a negative remainder outside cases 0..3.
                    MainCanvas.state[1] = (MainCanvas.rng.nextInt() & 65535) % 4;
                    MainCanvas.generateBoard(MainCanvas.state, 2, MainCanvas.state[0]);
                    // Each variant sets two position pairs. The first pair is the base grid origin
                    // (103/104) for drawing. The second pair (117/118) is where board 27 is drawn
                    // in modes 5 and 6.
                    switch (MainCanvas.state[1]) {
                        case 0:
                            MainCanvas.state[103] = 66;
                            MainCanvas.state[104] = 21;
                            MainCanvas.state[117] = 66;
                            MainCanvas.state[118] = 77;
                            break;
                        case 1:
                            MainCanvas.state[103] = 39;
                            MainCanvas.state[104] = 48;
                            MainCanvas.state[117] = 95;
                            MainCanvas.state[118] = 48;
                            break;
                        case 2:
                            MainCanvas.state[103] = 40;
                            MainCanvas.state[104] = 74;
                            MainCanvas.state[117] = 93;
                            MainCanvas.state[118] = 21;
                            break;
                        case 3:
                            MainCanvas.state[103] = 40;
                            MainCanvas.state[104] = 22;
                            MainCanvas.state[117] = 93;
                            MainCanvas.state[118] = 75;
                            break;
                    }
                    MainCanvas.shuffleBoard(MainCanvas.state, 2, 27, MainCanvas.state[102], MainCanvas.state[1]);
                    // The mask keeps the result in 0..2. state[107] is the x of the board at 27,
                    // and state[122] is its slot: 5 is slot 0, 65 is slot 1, 125 is slot 2. These
                    // match the cursor positions in mode 4.
                    switch ((MainCanvas.rng.nextInt() & 65535) % 3) {
                        case 0:
                            MainCanvas.state[107] = 5;
                            MainCanvas.state[122] = 0;
                            break;
                        case 1:
                            MainCanvas.state[107] = 65;
                            MainCanvas.state[122] = 1;
                            break;
                        case 2:
                            MainCanvas.state[107] = 125;
                            MainCanvas.state[122] = 2;
                            break;
                    }
                    MainCanvas.state[108] = 145;
                    MainCanvas.mutateBoard(MainCanvas.state, 27, 52, -1, MainCanvas.state[102], MainCanvas.state[0]);
                    // Boards 52 and 77 take the two x positions not used by 27, in ascending
                    // order. For example, if state[107] is 5, board 52 gets 65 and board 77 gets
                    // 125. If state[107] is 65, they get 5 and 125.
                    MainCanvas.state[109] = 5;
                    if (MainCanvas.state[109] == MainCanvas.state[107]) {
                        MainCanvas.state[109] = 65;
                    }
                    MainCanvas.state[110] = 145;
                    MainCanvas.mutateBoard(MainCanvas.state, 27, 77, 52, MainCanvas.state[102], MainCanvas.state[0]);
                    MainCanvas.state[111] = 65;
                    if (MainCanvas.state[111] == MainCanvas.state[107] || MainCanvas.state[111] == MainCanvas.state[109]) {
                        MainCanvas.state[111] = 125;
                    }
                    MainCanvas.state[112] = 145;
                    MainCanvas.state[115] = 65;
                    // The cursor starts on the middle slot, matching state[115] = 65.
                    MainCanvas.selIndex = 1;
                    MainCanvas.pricePos = 0;
                    MainCanvas.nextState = 4;
                    break;
                case 4:
                    if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        MainCanvas.moveSelection(0, 3);
                        // The cursor slot maps to the same x positions used for the boards: 0 is
                        // 5, 1 is 65, 2 is 125.
                        switch (MainCanvas.selIndex) {
                            case 0:
                                MainCanvas.state[115] = 5;
                                break;
                            case 1:
                                MainCanvas.state[115] = 65;
                                break;
                            case 2:
                                MainCanvas.state[115] = 125;
                                break;
                        }
                        if ((MainCanvas.keysPressed & 262176) != 0) {
                            // Choosing the slot of board 27 leads to mode 5; any other slot leads
                            // to mode 6.
                            if (MainCanvas.isSelected(MainCanvas.state[122])) {
                                MainCanvas.nextState = 5;
                            } else {
                                MainCanvas.nextState = 6;
                            }
                        }
                    }
                    break;
                case 5:
                case 6:
                    // After either result, the wait ends by building a new round in mode 3.
                    if (MainCanvas.waitForKey()) {
                        MainCanvas.nextState = 3;
                    }
                    break;
            }
        }

        if (action == 2) {
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[11]);
            MainCanvas.drawTimer();
            // The grids and choices are drawn only in modes 3 to 6. Modes 0 to 2 draw their own
            // screens instead.
            if (MainCanvas.dangerLevel != 2 && MainCanvas.dangerLevel != 1 && MainCanvas.dangerLevel != 0) {
                // state[113] is an offset that depends on grid size. For sizes other than 2, 3 or
                // 4, it keeps its previous value.
                switch (MainCanvas.state[102]) {
                    case 2:
                        MainCanvas.state[113] = 11;
                        break;
                    case 3:
                        MainCanvas.state[113] = 5;
                        break;
                    case 4:
                        MainCanvas.state[113] = 0;
                        break;
                }
                // The loop counter is the shared MainCanvas.cellIdx field, so it keeps its final
                // value after drawing.
                for (MainCanvas.cellIdx = 0; MainCanvas.cellIdx < MainCanvas.state[102] * MainCanvas.state[102]; ++MainCanvas.cellIdx) {
                    MainCanvas.sprites[0].paletteIndex = MainCanvas.getColor(MainCanvas.state[2 + MainCanvas.cellIdx]);
                    // Cells are 11 pixels apart. With a size of 3, cell 4 is at column 1 and row
                    // 1, giving x = 11 + state[103] + state[113].
                    MainCanvas.state[105] = MainCanvas.cellIdx % MainCanvas.state[102] * 11 + MainCanvas.state[103] + MainCanvas.state[113];
                    MainCanvas.state[106] = MainCanvas.cellIdx / MainCanvas.state[102] * 11 + MainCanvas.state[104] + MainCanvas.state[113];
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.getShape(MainCanvas.state[2 + MainCanvas.cellIdx]), MainCanvas.state[105], MainCanvas.state[106], 0, 0, 0);
                }
                MainCanvas.state[105] = 88;
                MainCanvas.state[106] = 70;
                // The sprite index is offset by the variant, so variants 0..3 use frames 6..9.
                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[1] + 6, MainCanvas.state[105], MainCanvas.state[106], 0, 0, 0);
                if (MainCanvas.dangerLevel == 4) {
                    switch (MainCanvas.state[1]) {
                        case 0:
                            MainCanvas.state[105] = 83;
                            MainCanvas.state[106] = 90;
                            break;
                        case 1:
                            MainCanvas.state[105] = 113;
                            MainCanvas.state[106] = 60;
                            break;
                        case 2:
                            MainCanvas.state[105] = 108;
                            MainCanvas.state[106] = 45;
                            break;
                        case 3:
                            MainCanvas.state[105] = 108;
                            MainCanvas.state[106] = 85;
                            break;
                    }
                    MainCanvas.sprites[0].paletteIndex = 3;
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 12, MainCanvas.state[105], MainCanvas.state[106], 0, 0, 0);
                } else if (MainCanvas.dangerLevel == 5 || MainCanvas.dangerLevel == 6) {
                    // In the result modes, board 27 is also drawn at its variant's target
                    // position.
                    MainCanvas.drawBoard(MainCanvas.state, 27, MainCanvas.state[117] + MainCanvas.state[113], MainCanvas.state[118] + MainCanvas.state[113]);
                }
                MainCanvas.frameGraphics.setColor(13625054);
                MainCanvas.frameGraphics.fillRect(0, 143, 176, 48);
                MainCanvas.drawBoard(MainCanvas.state, 27, MainCanvas.state[107] + MainCanvas.state[113], MainCanvas.state[108] + MainCanvas.state[113]);
                MainCanvas.drawBoard(MainCanvas.state, 52, MainCanvas.state[109] + MainCanvas.state[113], MainCanvas.state[110] + MainCanvas.state[113]);
                MainCanvas.drawBoard(MainCanvas.state, 77, MainCanvas.state[111] + MainCanvas.state[113], MainCanvas.state[112] + MainCanvas.state[113]);
                MainCanvas.spritesB[1].paletteIndex = 1;
                MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[173], 88, 125, 1);
                // The pointer sits 22 pixels right of the selected slot's x. Its two arrows sit 10
                // pixels above y 145 and 10 pixels below the 44-pixel-high row.
                MainCanvas.state[105] = MainCanvas.state[115] + 22;
                MainCanvas.state[106] = 145;
                MainCanvas.drawBlink(MainCanvas.spritesB[5], 1, MainCanvas.state[105], MainCanvas.state[106] - 10, 0, -2, 8);
                MainCanvas.drawBlink(MainCanvas.spritesB[5], 0, MainCanvas.state[105], MainCanvas.state[106] + 44 + 10, 0, 2, 8);
            } else {
                if (MainCanvas.dangerLevel == 1) {
                    MainCanvas.drawCenterBox();
                } else if (MainCanvas.dangerLevel == 0) {
                    MainCanvas.drawInfoPanel(false);
                } else {
                    MainCanvas.drawClock(MainCanvas.idleMs);
                }
            }

            if (MainCanvas.mode != 0 || MainCanvas.dangerLevel > 0) {
                MainCanvas.drawCounters();
            }

            // Mode 5 returns early, so the false scoreboard is only drawn in mode 6.
            if (MainCanvas.dangerLevel == 5) {
                MainCanvas.drawScoreboard(true);
                return;
            }
            if (MainCanvas.dangerLevel == 6) {
                MainCanvas.drawScoreboard(false);
            }
        }

    }

// Mini-game scene: phase 0 initialises, phase 1 updates, phase 2 draws.

    public static void dispatchPhase(int phase) {
        int base;

        if (phase == 0) {
            // The state array is rebuilt on every init, so all puzzle slots start at 0.
            MainCanvas.state = new int[110];
            MainCanvas.startRound();
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[104] = 0;
            // Later code resets state[105] to 0 and counts it up toward the 1500 threshold in mode
            // 1.
            MainCanvas.state[105] = 3999;
        }
        if (phase == 1) {
            MainCanvas.dangerLevel = MainCanvas.nextState;
            if (MainCanvas.dangerLevel != 1) {
                if (MainCanvas.updateTimedMode()) {
                    // When the timed part ends, the scene is forced into mode 1 at once, the timer
                    // is cleared and progress is saved.
                    MainCanvas.nextState = 1;
                    MainCanvas.dangerLevel = 1;
                    MainCanvas.state[105] = 0;
                    MainCanvas.setCursor(-5, -5);
                    MainCanvas.saveProgress();
                }
                MainCanvas.tickCounter();
            }
            switch (MainCanvas.dangerLevel) {
                case 0:
                    if (MainCanvas.cancelAction()) {
                        MainCanvas.nextState = 2;
                    }
                    break;
                case 1:
                    MainCanvas.state[105] = (int)(MainCanvas.state[105] + MainCanvas.time);
                    // Input is handled once 1500 units of frame time have passed, or earlier when
                    // any key is down.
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
                    // base indexes the level's flag byte. For example, levelTime 15 gives
                    // 15*20/100 = 3.
                    base = MainCanvas.balance * 20 / 100;
                    MainCanvas.state[90] = 1;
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
                    byte bits = MainCanvas.archiveBlock20[base];
                    MainCanvas.state[3] = bits >> 6 & 1;
                    MainCanvas.state[5] = bits >> 5 & 1;
                    MainCanvas.state[4] = bits >> 4 & 1;
                    MainCanvas.state[6] = bits >> 2 & 1;
                    MainCanvas.state[8] = bits >> 1 & 1;
                    MainCanvas.state[7] = bits >> 0 & 1;
                    // state[2] turns on the group drawn at x 38 and state[1] the group at x 25.
                    // Each is on when any of its three flags is set.
                    MainCanvas.state[2] = MainCanvas.state[3] | MainCanvas.state[5] | MainCanvas.state[4];
                    MainCanvas.state[1] = MainCanvas.state[6] | MainCanvas.state[8] | MainCanvas.state[7];
                    if (MainCanvas.state[2] == 1) {
                        int delta = 0;
                        int range = 10;
                        int step = 0;
                        if (MainCanvas.state[4] == 1) {
                            // Masking with 0xFFFF makes the operand non-negative, so % gives
                            // 0..n-1 instead of a possibly negative remainder. Every random draw
                            // below relies on this.
                            step = (MainCanvas.rng.nextInt() & 0xFFFF) % 5 + 1;
                            range = 10 - step;
                            // Half the time the shift runs downward. The left value is then lifted
                            // by delta, so the shifted value cannot drop below 0.
                            if ((MainCanvas.rng.nextInt() & 0xFFFF) % 2 == 0) {
                                delta = step;
                                step = -step;
                            }
                        }
                        int slot = 0;
                        while (slot < 3) {
                            // Each pass draws one value and retries the same slot, by stepping it
                            // back, until it differs from every earlier slot. The three values in
                            // state[33..35] therefore come out distinct. The smallest range is 5,
                            // so a distinct value always exists.
                            MainCanvas.state[33+slot] = (MainCanvas.rng.nextInt() & 0xFFFF) % range + delta;
                            // The right-hand copy is shifted by step. With step 3 and delta 0, the
                            // left value is 0..6 and the right is 3..9. With delta 3 and step -3,
                            // the left is 3..9 and the right is 0..6. Either way both copies stay
                            // within 0..9.
                            MainCanvas.state[33+slot+3] = MainCanvas.state[33+slot] + step;
                            int slotB = 0;
                            while (slotB < slot) {
                                if (MainCanvas.state[33+slotB] == MainCanvas.state[33+slot]) {
                                    slot--;
                                    break;
                                }
                                slotB++;
                            }
                            slot++;
                        }
                        // State[72] is used as the base for the choices. Its value is copied here,
                        // after the left-hand values have been drawn.
                        MainCanvas.state[72] = MainCanvas.state[38];
                        if (MainCanvas.state[5] == 1) {
                            int nn = (MainCanvas.rng.nextInt() & 0xFFFF) % 3 + 1;
                            for (slot = 3; slot < 6; slot++) {
                                MainCanvas.state[45+slot] = nn;
                            }
                            MainCanvas.state[66] = nn;
                        }
                    }
                    if (MainCanvas.state[1] == 1) {
                        int slot = 0;
                        while (slot < 3) {
                            // Values are 10..12. Only slot 2 is checked against the other two, so
                            // slots 0 and 1 may still be equal.
                            MainCanvas.state[9+slot] = (MainCanvas.rng.nextInt() & 0xFFFF) % 3 + 10;
                            MainCanvas.state[9+slot+3] = MainCanvas.state[9+slot];
                            if (slot == 2 && (MainCanvas.state[11] == MainCanvas.state[9] || MainCanvas.state[11] == MainCanvas.state[10])) {
                                slot--;
                            }
                            slot++;
                        }
                        slot = 0;
                        // With neither group 2 nor flag 6 active, the values are redrawn so that
                        // all three differ. Three slots from three choices means the result is a
                        // permutation of 10, 11 and 12.
                        if (MainCanvas.state[2] == 0 && MainCanvas.state[6] == 0) {
                            while (slot < 3) {
                                MainCanvas.state[9+slot] = (MainCanvas.rng.nextInt() & 0xFFFF) % 3 + 10;
                                MainCanvas.state[9+slot+3] = MainCanvas.state[9+slot];
                                int slotB = 0;
                                while (slotB < slot) {
                                    if (MainCanvas.state[9+slotB] == MainCanvas.state[9+slot]) {
                                        slot--;
                                        break;
                                    }
                                    slotB++;
                                }
                                slot++;
                            }
                        }
                        for (slot = 0; slot < 3; slot++) {
                            MainCanvas.state[60+slot] = MainCanvas.state[11];
                        }
                        if (MainCanvas.state[7] == 1) {
                            int na = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                            int nb;
                            // This loop retries until nb differs from na. It ends only by chance,
                            // but each try has a three-in-four chance of success.
                            while ((nb = (MainCanvas.rng.nextInt() & 0xFFFF) % 4) == na) {
                            }
                            for (int slotB = 0; slotB < 2; slotB++) {
                                slot = slotB == 0 ? na : nb;
                                // The category 0..3 is turned into an index inside a band: 0 gives
                                // 0..3, 1 gives 4..9, 2 gives 10..13, and 3 gives exactly 14.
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
                                if (slotB == 0) {
                                    na = slot;
                                }
                                else {
                                    nb = slot;
                                }
                            }
                            // The choice base takes nb unless flag 8 is set. In that case the
                            // right-hand side reuses the same index, so na is used.
                            MainCanvas.state[54] = MainCanvas.state[8] == 0 ? nb : na;
                            slot = 0;
                            while (slot < 3) {
                                // The offset depends on the slot's value in state[9..11]. Values
                                // 10 and 11 add 13, and 12 adds 28. For example, na 5 on a slot
                                // holding 12 gives 33.
                                MainCanvas.state[27+slot] = na + (MainCanvas.state[9+slot] - 10 < 2? 13 : 28);
                                MainCanvas.state[27+slot+3] = MainCanvas.state[8] != 1 ? nb + (MainCanvas.state[9+slot] - 10 < 2? 13 : 28) : MainCanvas.state[27+slot];
                                slot++;
                            }
                        }
                        if (MainCanvas.state[8] == 1) {
                            int na = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                            // This maps na to the start of a group: 0 to 0, 1 to 4, 2 to 6, and 3
                            // to 10. Group 1 spans only 2 entries (4..5). The others span 4 (0..3,
                            // 6..9, 10..13).
                            int nb = 3 * na + na % 2;
                            int range = na == 1? 2 : 4;
                            int slotB = (MainCanvas.rng.nextInt() & 0xFFFF) % range + nb;
                            int slotC;
                            // slotC is redrawn until it differs from slotB. Both stay in the same
                            // group, and every group holds at least two entries.
                            while (slotB == (slotC = (MainCanvas.rng.nextInt() & 0xFFFF) % range + nb)) {
                            }
                            slot = 0;
                            while (slot < 3) {
                                MainCanvas.state[21+slot] = slotB;
                                MainCanvas.state[21+slot+3] = slotC;
                                slot++;
                            }
                            // The wrong-answer base keeps slotC without the 13/28 offset. The
                            // offset is added to all answers later, from state[60+slot].
                            MainCanvas.state[51] = slotC;
                            for (slot = 0; slot < 3; slot++) {
                                MainCanvas.state[21+slot] += MainCanvas.state[9+slot] - 10 < 2? 13 : 28;
                                MainCanvas.state[21+slot+3] += MainCanvas.state[9+slot] - 10 < 2? 13 : 28;
                            }
                        }
                    }
                    // Four value pairs are drawn, each part 0..4. Pair 1 is redrawn while its
                    // first part equals pair 0's, and pair 3 likewise against pair 2. Stepping
                    // slot back redraws only that one pair.
                    for (int slot = 0; slot < 4; slot++) {
                        MainCanvas.state[75+2*slot+0] = (MainCanvas.rng.nextInt() & 0xFFFF) % 5;
                        MainCanvas.state[75+2*slot+1] = (MainCanvas.rng.nextInt() & 0xFFFF) % 5;
                        if (slot == 1 && MainCanvas.state[77] == MainCanvas.state[75] || slot == 3 && MainCanvas.state[81] == MainCanvas.state[79]) {
                            slot--;
                        }
                    }
                    if (MainCanvas.state[2] == 1) {
                        if (MainCanvas.state[3] == 1) {
                            MainCanvas.state[39] = MainCanvas.state[75];
                            MainCanvas.state[42] = MainCanvas.state[76];
                            MainCanvas.state[40] = MainCanvas.state[77];
                            MainCanvas.state[43] = MainCanvas.state[78];
                            // The third entry copies pair 0 or pair 1 at random, so it always
                            // matches one of the first two.
                            int slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 2;
                            MainCanvas.state[41] = MainCanvas.state[75+2*slot+0];
                            MainCanvas.state[44] = MainCanvas.state[75+2*slot+1];
                        }
                        else {
                            MainCanvas.state[39] = MainCanvas.state[75];
                            MainCanvas.state[42] = MainCanvas.state[75];
                            MainCanvas.state[40] = MainCanvas.state[75];
                            MainCanvas.state[43] = MainCanvas.state[75];
                            MainCanvas.state[41] = MainCanvas.state[75];
                            MainCanvas.state[44] = MainCanvas.state[75];
                        }
                        MainCanvas.state[69] = MainCanvas.state[44];
                    }
                    if (MainCanvas.state[1] == 1) {
                        if (MainCanvas.state[6] == 1) {
                            MainCanvas.state[15] = MainCanvas.state[79];
                            MainCanvas.state[18] = MainCanvas.state[80];
                            MainCanvas.state[16] = MainCanvas.state[81];
                            MainCanvas.state[19] = MainCanvas.state[82];
                            // Choosing 2 or 3 picks pair 2 (entries 79/80) or pair 3 (entries
                            // 81/82).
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
                    // Answer slots 1 and 2 start as copies of slot 0. The loop below then changes
                    // one property of each, so that each differs from the answer.
                    for (int slot = 1; slot < 3; slot++) {
                        MainCanvas.state[51+slot] = MainCanvas.state[51];
                        MainCanvas.state[66+slot] = MainCanvas.state[66];
                        MainCanvas.state[54+slot] = MainCanvas.state[54];
                        MainCanvas.state[72+slot] = MainCanvas.state[72];
                        MainCanvas.state[63+slot] = MainCanvas.state[63];
                        MainCanvas.state[69+slot] = MainCanvas.state[69];
                    }
                    // bb and bb2 let cases 2 and 4 fire at most once per round. A repeat roll
                    // falls back to case 0 or case 3.
                    boolean bb = false;
                    boolean bb2 = false;
                    int nk = 1;
                    while (nk < 3) {
                        // The slot's state[54] value is kept in base so that a rejected try can
                        // restore it. Only that entry is rolled back. Other fields changed on a
                        // rejected try keep their new values.
                        base = MainCanvas.state[54+nk];
                        int slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 6;
                        if (slot == 2 && bb) {
                            slot = 0;
                        }
                        else if (slot == 4 && bb2) {
                            slot = 3;
                        }
                        switch (slot) {
                            case 0:
                                // Depending on the flags, a roll may change nothing. The duplicate
                                // check below then rejects the candidate and the slot is rolled
                                // again.
                                if (MainCanvas.state[3] != 0 || bb) {
                                    MainCanvas.state[69+nk] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                                }
                                break;
                            case 1:
                                if (MainCanvas.state[4] != 0) {
                                    MainCanvas.state[72+nk] = (MainCanvas.rng.nextInt() & 0xFFFF) % 10;
                                }
                                break;
                            case 2:
                                if (MainCanvas.state[5] != 0 && !bb) {
                                    bb = true;
                                    // The loop retries until the drawn value and state[66] have
                                    // different parity, so the new value is always distinct from
                                    // the answer's.
                                    while (((slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 4) + MainCanvas.state[66]) % 2 == 0) {
                                    }
                                    MainCanvas.state[66+nk] = slot;
                                }
                                break;
                            case 3:
                                if (MainCanvas.state[6] != 0 || bb2) {
                                    MainCanvas.state[63+nk] = (MainCanvas.rng.nextInt() & 0xFFFF) % 4;
                                }
                                break;
                            case 4:
                                if (MainCanvas.state[8] != 0 && !bb2) {
                                    bb2 = true;
                                    slot = (MainCanvas.rng.nextInt() & 0xFFFF) % 2;
                                    // These cases move to a neighbour within the same group from
                                    // the line 170 table. Group ends move inward, and inner
                                    // entries move one up or one down. For example, 3 becomes 2 or
                                    // 0, and 0 becomes 1 or 3.
                                    switch (MainCanvas.state[51]) {
                                        case 3:
                                        case 9:
                                        case 13:
                                            MainCanvas.state[51+nk] = MainCanvas.state[51] - slot * 2 - 1;
                                            break;
                                        case 0:
                                        case 6:
                                        case 10:
                                            MainCanvas.state[51+nk] = MainCanvas.state[51] + slot * 2 + 1;
                                            break;
                                        case 1:
                                        case 2:
                                        case 7:
                                        case 8:
                                        case 11:
                                        case 12:
                                            MainCanvas.state[51+nk] = MainCanvas.state[51] + slot * 2 - 1;
                                            break;
                                        // Group 4..5 has only two entries, so each swaps with the
                                        // other.
                                        case 5:
                                            MainCanvas.state[51+nk] = MainCanvas.state[51] - 1;
                                            break;
                                        case 4:
                                            MainCanvas.state[51+nk] = MainCanvas.state[51] + 1;
                                    }
                                }
                                break;
                            case 5:
                                if (MainCanvas.state[7] != 0 && MainCanvas.state[8] != 1) {
                                    if ((MainCanvas.rng.nextInt() & 0xFFFF) % 2 == 1) {
                                        // This moves into another of the bands 0..3, 4..9 and
                                        // 10..13 used at line 142. The band is picked by the
                                        // answer's value in state[54].
                                        if (MainCanvas.state[54] < 4) {
                                            MainCanvas.state[54+nk] += 4;
                                        }
                                        else if (MainCanvas.state[54] <= 9) {
                                            MainCanvas.state[54+nk] = 10;
                                        }
                                        else {
                                            MainCanvas.state[54+nk] -= 4;
                                        }
                                    }
                                    else if (MainCanvas.state[54] < 4) {
                                        MainCanvas.state[54+nk] += 10;
                                    }
                                    else if (MainCanvas.state[54] <= 9) {
                                        MainCanvas.state[54+nk] = 0;
                                    }
                                    else {
                                        MainCanvas.state[54+nk] -= 10;
                                    }
                                }
                        }
                        int slotB = 0;
                        while (slotB < nk) {
                            // A candidate that equals an earlier slot in all seven properties is
                            // rejected. nk is stepped back so that the same slot is generated
                            // again.
                            if (MainCanvas.state[69+slotB] == MainCanvas.state[69+nk] && MainCanvas.state[72+slotB] == MainCanvas.state[72+nk] && MainCanvas.state[66+slotB] == MainCanvas.state[66+nk] && MainCanvas.state[63+slotB] == MainCanvas.state[63+nk] && MainCanvas.state[60+slotB] == MainCanvas.state[60+nk] && MainCanvas.state[51+slotB] == MainCanvas.state[51+nk] && MainCanvas.state[54+slotB] == MainCanvas.state[54+nk]) {
                                MainCanvas.state[54+nk] = base;
                                nk--;
                                break;
                            }
                            slotB++;
                        }
                        nk++;
                    }
                    // The offset is decided by state[60+slot]. Values below 12 (10 and 11) add 13,
                    // and others add 28. This matches the rule used at lines 163 and 184.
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
                    // The answer built in slot 0 is saved in state[83..89] so that it can be
                    // swapped into a random position.
                    MainCanvas.state[83] = MainCanvas.state[69];
                    MainCanvas.state[84] = MainCanvas.state[72];
                    MainCanvas.state[85] = MainCanvas.state[66];
                    MainCanvas.state[86] = MainCanvas.state[63];
                    MainCanvas.state[87] = MainCanvas.state[60];
                    MainCanvas.state[88] = MainCanvas.state[51];
                    MainCanvas.state[89] = MainCanvas.state[54];
                    // state[103] records which of the three choices is correct. The confirm key
                    // compares the cursor in state[90] against it.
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
                    MainCanvas.pricePos = 0;
                    MainCanvas.nextState = 4;
                    break;
                }
                case 4: {
                    int roomIndex = -1;
                    // Left and right move the cursor over choices 0..2 and wrap at both ends.
                    if ((MainCanvas.keysPressed & 0x8010) != 0) {
                        roomIndex = 5+6;
                        MainCanvas.state[90]--;
                        if (MainCanvas.state[90] < 0) {
                            MainCanvas.state[90] = 2;
                        }
                    }
                    else if ((MainCanvas.keysPressed & 0x10040) != 0) {
                        roomIndex = 5+6;
                        MainCanvas.state[90]++;
                        if (MainCanvas.state[90] > 2) {
                            MainCanvas.state[90] = 0;
                        }
                    }
                    else if ((MainCanvas.keysPressed & 0x40020) != 0) {
                        roomIndex = -1;
                        // An answer is judged once. Both outcomes wait in mode 5 or 6, then return
                        // to mode 3 to build a fresh puzzle.
                        if (MainCanvas.state[103] == MainCanvas.state[90]) {
                            MainCanvas.updateBalance(true);
                            MainCanvas.nextState = 5;
                        }
                        else {
                            MainCanvas.updateBalance(false);
                            MainCanvas.nextState = 6;
                        }
                    }
                    else if ((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                        roomIndex = 6+6;
                    }
                    if (MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15 && roomIndex == 6+6 && MainCanvas.softKey == 0) {
                        MainCanvas.playTrack(roomIndex);
                    }
                    break;
                }
                case 5:
                case 6:
                    if (MainCanvas.waitForKey()) {
                        MainCanvas.nextState = 3;
                    }
                    break;
            }
        }
        if (phase == 2) {
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[1]);
            MainCanvas.drawTimer();
            // The puzzle board is drawn only in modes 3..6. Modes 0..2 draw their own screens
            // below.
            if (MainCanvas.dangerLevel != 2 && MainCanvas.dangerLevel != 1 && MainCanvas.dangerLevel != 0) {
                MainCanvas.frameGraphics.setColor(14020351);
                MainCanvas.frameGraphics.fillRect(0, 154, 176, 38);
                for (int slot = 0; slot < 3; slot++) {
                    int yy = 28 + slot * 39;
                    if (MainCanvas.state[1] == 1) {
                        MainCanvas.sprites[0].paletteIndex = MainCanvas.state[15+slot];
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[9+slot], 25, yy, 0, 0, 0);
                        if (MainCanvas.state[8] == 1) {
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[21+slot], 25, yy, 0, 0, 0);
                        }
                        else if (MainCanvas.state[7] == 1) {
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[27+slot], 25, yy, 0, 0, 0);
                        }
                    }
                    if (MainCanvas.state[2] == 1) {
                        MainCanvas.sprites[0].paletteIndex = MainCanvas.state[39+slot];
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[33+slot], 38, 41 + slot * 39, 0, 0, 0);
                    }
                    MainCanvas.sprites[0].paletteIndex = 0;
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 43, 74, 41 + slot * 39, 0, 0, 0);
                    // Until the answer is judged, the last right-hand cell shows "?" in place of
                    // the hidden picture.
                    if (slot == 2 && MainCanvas.dangerLevel != 5 && MainCanvas.dangerLevel != 6) {
                        if (slot == 2) {
                            MainCanvas.spritesB[2].paletteIndex = 2;
                            MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, "?", 126, 110, 0);
                        }
                    }
                    else {
                        if (slot == 2 && (MainCanvas.dangerLevel == 5 || MainCanvas.dangerLevel == 6)) {
                            // After judging, the chosen answer's properties are copied into the
                            // slot 5 entries. The missing cell then shows the correct picture.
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
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[9+slot+3], 120, yy, 0, 0, 0);
                            if (MainCanvas.state[8] == 1) {
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[21+slot+3], 120, yy, 0, 0, 0);
                            }
                            else if (MainCanvas.state[7] == 1) {
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[27+slot+3], 120, yy, 0, 0, 0);
                            }
                        }
                        if (MainCanvas.state[2] == 1) {
                            MainCanvas.sprites[0].paletteIndex = MainCanvas.state[39+slot+3];
                            int te = 0;
                            int mX = 0;
                            int mY = 0;
                            // Property 1..3 picks a draw transform and a one-pixel nudge. Value 0,
                            // or any value outside 1..3, draws unchanged.
                            switch (MainCanvas.state[45+slot+3]) {
                                case 1:
                                    te = 4;
                                    mX = -1;
                                    mY = 1;
                                    break;
                                case 2:
                                    te = 3;
                                    break;
                                case 3:
                                    te = 7;
                                    mX = -1;
                                    mY = 1;
                            }
                            MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[33+slot+3], 133 + mX, 41 + mY + slot * 39, te, 0, 0);
                        }
                    }
                }
                switch (MainCanvas.dangerLevel) {
                    case 6:
                    case 5:
                    case 4:
                        MainCanvas.frameGraphics.setColor(0);
                        MainCanvas.spritesB[1].paletteIndex = 1;
                        MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[172], 88, 137, 1);
                        // Markers above and below the selection follow the cursor at 44-pixel
                        // spacing, matching the choice spacing.
                        MainCanvas.drawBlink(MainCanvas.spritesB[5], 1, 43 + MainCanvas.state[90] * 44, 146, 0, -1, 4);
                        MainCanvas.drawBlink(MainCanvas.spritesB[5], 0, 43 + MainCanvas.state[90] * 44, 199, 0, 1, 4);
                        for (int slot = 0; slot < 3; slot++) {
                            if (MainCanvas.state[1] == 1) {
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
                                int te = 0;
                                int mX = 0;
                                int mY = 0;
                                switch (MainCanvas.state[66+slot]) {
                                    case 1:
                                        te = 4;
                                        mX = -1;
                                        mY = 1;
                                        break;
                                    case 2:
                                        te = 3;
                                        break;
                                    case 3:
                                        te = 7;
                                        mX = -1;
                                        mY = 1;
                                }
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[72+slot], 44 + mX + slot * 44, 173 + mY, te, 0, 0);
                            }
                            if (MainCanvas.dangerLevel != 5 && MainCanvas.dangerLevel != 6) continue;
                            MainCanvas.drawScoreboard(MainCanvas.dangerLevel == 5);
                        }
                }
            }
            else if (MainCanvas.dangerLevel == 1) {
                MainCanvas.drawCenterBox();
            }
            else if (MainCanvas.dangerLevel == 0) {
                MainCanvas.drawInfoPanel(false);
            }
            else {
                MainCanvas.drawClock(MainCanvas.idleMs);
            }
            if (MainCanvas.mode != 0 || MainCanvas.dangerLevel > 0) {
                MainCanvas.drawCounters();
            }
        }
    }


	public static void runFrame(int mode) {
		int i;
		switch (mode) {
		case 0:
			MainCanvas.state = new int[60];
			MainCanvas.state[4] = 0;
			MainCanvas.startRound();
			MainCanvas.state[55] = 0;
			MainCanvas.chooseNextState(2, 0);
			MainCanvas.state[58] = 0;
			MainCanvas.state[59] = 3999;
			break;
		case 1:
			MainCanvas.dangerLevel = MainCanvas.nextState;
			if (MainCanvas.dangerLevel != 1) {
				if (MainCanvas.updateTimedMode()) {
					MainCanvas.nextState = 1;
					MainCanvas.dangerLevel = 1;
					MainCanvas.state[59] = 0;
					MainCanvas.setCursor(-5, -5);
					MainCanvas.saveProgress();
				}
				MainCanvas.tickCounter();
			}
			if (MainCanvas.dangerLevel == 6) {
				MainCanvas.state[55] += MainCanvas.time;
				if (MainCanvas.state[55] > 500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
					MainCanvas.state[55] = 0;
					MainCanvas.nextState = 7;
				}
			}
			switch (MainCanvas.dangerLevel) {
			case 0:
				if (MainCanvas.cancelAction()) {
					MainCanvas.nextState = 2;
				}
				break;
			case 1:
				MainCanvas.state[59] += MainCanvas.time;
				if (MainCanvas.state[59] < 1500 && (MainCanvas.keysPressed | MainCanvas.heldAction) == 0) {
					break;
				}
				MainCanvas.advanceState();
				break;
			case 2:
				if (MainCanvas.updateCountdown()) {
					MainCanvas.nextState = 3;
				}
				break;
			case 3:
				// path length, visible steps and step delay depend on the level
				if (MainCanvas.balance < 12) {
					MainCanvas.state[1] = 4;
					// state[1] is the path length, state[0] is how many of the latest steps stay
					// visible, and state[2] is the delay in ms per revealed step. For example,
					// level 20 gives 5 steps, 5 visible and a 380 ms delay.
					MainCanvas.state[0] = MainCanvas.state[1] - (int)MainCanvas.balance / 12;
					MainCanvas.state[2] = 600 - 20 * (int)MainCanvas.balance;
				} else if (MainCanvas.balance < 37) {
					MainCanvas.state[1] = 5;
					if (MainCanvas.balance > 29) {
						MainCanvas.state[0] = 3;
						MainCanvas.state[2] = 260;
					} else {
						MainCanvas.state[0] = MainCanvas.state[1] - (int)(MainCanvas.balance - 12) / 9;
						MainCanvas.state[2] = 500-15*(MainCanvas.balance-12);
					}
				} else if (MainCanvas.balance < 53) {
					MainCanvas.state[1] = 6;
					MainCanvas.state[0] = MainCanvas.state[1] - (int)(MainCanvas.balance - 37) / 6;
					MainCanvas.state[2] = 500-10*(MainCanvas.balance-37);
				} else if (MainCanvas.balance < 69) {
					MainCanvas.state[1] = 7;
					MainCanvas.state[0] = MainCanvas.state[1] - (int)(MainCanvas.balance - 53) / 4;
					MainCanvas.state[2] = 400-10*(MainCanvas.balance-53);
				} else if (MainCanvas.balance < 84) {
					MainCanvas.state[1] = 8;
					MainCanvas.state[0] = MainCanvas.state[1] - (int)(MainCanvas.balance - 69) / 3;
					MainCanvas.state[2] = 300-5*(MainCanvas.balance-69);
				} else {
					MainCanvas.state[1] = 9;
					MainCanvas.state[0] = MainCanvas.state[1] - (int)(MainCanvas.balance - 84) / 2;
					MainCanvas.state[2] = 200;
				}
				// retry random walks on the 5x5 grid until one of the full length is found
				MainCanvas.state[5] &= ~0x1;
				// Each attempt starts from a cleared 5x5 visited grid and direction lists, so a
				// walk that hits a dead end leaves nothing behind. An attempt only succeeds once
				// all state[1] steps are placed.
				while ((MainCanvas.state[5]&0x1) == 0) {
					for (MainCanvas.state[9] = 0; MainCanvas.state[9] < 9; ++MainCanvas.state[9]) {
						MainCanvas.state[10 + MainCanvas.state[9]] = 0;
						MainCanvas.state[19 + MainCanvas.state[9]] = 0;
					}
					for (MainCanvas.state[9] = 0; MainCanvas.state[9] < 25; ++MainCanvas.state[9]) {
						MainCanvas.state[28 + MainCanvas.state[9]] = 0;
					}
					// The start cell is also copied to state[56] and state[57], because drawing
					// replays the path from there while state[6] and state[7] move along it.
					MainCanvas.state[56] = MainCanvas.state[6] = (MainCanvas.rng.nextInt() & 0xffff) % 5;
					MainCanvas.state[57] = MainCanvas.state[7] = (MainCanvas.rng.nextInt() & 0xffff) % 5;
					// The visited grid is row-major: cell (row, col) is state[28 + 5*row + col],
					// so (2,3) is state[41]. This line marks the start cell as used.
					MainCanvas.state[28 + 5 * MainCanvas.state[6] + MainCanvas.state[7]] = 1;
					for (MainCanvas.state[9] = 0; MainCanvas.state[9] < MainCanvas.state[1]; ++MainCanvas.state[9]) {
						// Bits 0x2, 0x4, 0x8 and 0x10 mark the free neighbours up, down, left and
						// right, and 0x20 marks that a step was taken. All are rebuilt for every
						// step.
						MainCanvas.state[5] &= ~0x20;
						MainCanvas.state[5] &= ~0x2;
						MainCanvas.state[5] &= ~0x4;
						MainCanvas.state[5] &= ~0x8;
						MainCanvas.state[5] &= ~0x10;
						if ((MainCanvas.state[6] > 0) && (MainCanvas.state[(28 + 5 * (MainCanvas.state[6] - 1) + MainCanvas.state[7])] == 0)) {
							MainCanvas.state[5] |= 0x2;
						}
						if ((MainCanvas.state[7] > 0) && (MainCanvas.state[(28 + 5 * MainCanvas.state[6] + MainCanvas.state[7] - 1)] == 0)) {
							MainCanvas.state[5] |= 0x8;
						}
						if ((MainCanvas.state[6] < 4) && (MainCanvas.state[(28 + 5 * (MainCanvas.state[6] + 1) + MainCanvas.state[7])] == 0)) {
							MainCanvas.state[5] |= 0x4;
						}
						if ((MainCanvas.state[7] < 4) && (MainCanvas.state[(28 + 5 * MainCanvas.state[6] + MainCanvas.state[7] + 1)] == 0)) {
							MainCanvas.state[5] |= 0x10;
						}

						// Direction codes 1 to 4 map to bits 0x2, 0x4, 0x8 and 0x10, which is why
						// 1 << code tests whether the previous direction is still open.
						if ((MainCanvas.state[9] > 0) && (MainCanvas.state[5] & (1 << MainCanvas.state[10 + MainCanvas.state[9] - 1])) != 0) {
							// sometimes repeat the previous direction
							if (((MainCanvas.rng.nextInt() & 0xffff) % 100) < 30 - (int)MainCanvas.balance / 5) {
								MainCanvas.state[10 + MainCanvas.state[9]] = MainCanvas.state[10 + MainCanvas.state[9] - 1];
								MainCanvas.state[19 + MainCanvas.state[9]] = MainCanvas.state[19 + MainCanvas.state[9] - 1];
								switch (MainCanvas.state[10 + MainCanvas.state[9] - 1]) {
								case 1:
									--MainCanvas.state[6];
									break;
								case 2:
									++MainCanvas.state[6];
									break;
								case 3:
									--MainCanvas.state[7];
									break;
								case 4:
									++MainCanvas.state[7];
								}
								MainCanvas.state[28 + 5 * MainCanvas.state[6] + MainCanvas.state[7]] = 1;
								if (MainCanvas.state[9] == MainCanvas.state[1] - 1) {
									MainCanvas.state[5] |= 0x1;
								}
								continue;
							}
							// If the previous direction is not repeated, it is removed from the
							// choices, so the next move always turns.
							switch(MainCanvas.state[10 + MainCanvas.state[9] - 1]) {
								case 1:
									MainCanvas.state[5] &= ~0x2;
									break;
								case 2:
									MainCanvas.state[5] &= ~0x4;
									break;
								case 3:
									MainCanvas.state[5] &= ~0x8;
									break;
								case 4:
									MainCanvas.state[5] &= ~0x10;
							}
						}

						// dead end: start over
						if ((MainCanvas.state[5] & 0x2) == 0 && (MainCanvas.state[5] & 0x8) == 0 && (MainCanvas.state[5] & 0x4) == 0 && (MainCanvas.state[5] & 0x10) == 0) {
							break;
						}
						// The loop redraws 0 to 3 until it hits an open direction. It always ends,
						// because the dead-end check above guarantees at least one bit is set.
						while ((MainCanvas.state[5] & 0x20) == 0) {
							switch((MainCanvas.rng.nextInt() & 0xffff) % 4) {
							case 0:
								if ((MainCanvas.state[5] & 0x2) != 0) {
									MainCanvas.state[10 + MainCanvas.state[9]] = 1;
									// state[19+i] keeps the key mask that is accepted for step i.
									// Each value pairs two key bits, and the masks at 236-243
									// check the same pairs.
									MainCanvas.state[19 + MainCanvas.state[9]] = 32784;
									MainCanvas.state[5] |= 0x20;
									--MainCanvas.state[6];
								}
								break;
							case 1:
								if ((MainCanvas.state[5] & 0x4) != 0) {
									MainCanvas.state[10 + MainCanvas.state[9]] = 2;
									MainCanvas.state[19 + MainCanvas.state[9]] = 65600;
									MainCanvas.state[5] |= 0x20;
									++MainCanvas.state[6];
								}
								break;
							case 2:
								if ((MainCanvas.state[5] & 0x8) != 0) {
									MainCanvas.state[10 + MainCanvas.state[9]] = 3;
									MainCanvas.state[19 + MainCanvas.state[9]] = 16388;
									MainCanvas.state[5] |= 0x20;
									--MainCanvas.state[7];
								}
								break;
							case 3:
								if ((MainCanvas.state[5] & 0x10) != 0) {
									MainCanvas.state[10 + MainCanvas.state[9]] = 4;
									MainCanvas.state[19 + MainCanvas.state[9]] = 131328;
									MainCanvas.state[5] |= 0x20;
									++MainCanvas.state[7];
								}
								break;
							}
							MainCanvas.state[28 + 5 * MainCanvas.state[6] + MainCanvas.state[7]] = 1;
						}
						// The success bit is set only after the last step (the repeat branch above
						// sets it too), so a break on a dead end leaves bit 0x1 clear and the outer
						// loop retries.
						if (MainCanvas.state[9]==MainCanvas.state[1]-1) {
							MainCanvas.state[5] |= 0x1;
						}
					}
				}
				MainCanvas.state[3] = 1;
				MainCanvas.state[55] = 0;
				MainCanvas.nextState = 4;
				MainCanvas.state[55] = 0;
				break;
			case 4:
				MainCanvas.state[55] += MainCanvas.time;
				if (MainCanvas.state[55] > 500) {
					MainCanvas.state[55] = 0;
					MainCanvas.nextState = 5;
				}
				break;
			case 5:
				MainCanvas.state[55] += MainCanvas.time;
				if (MainCanvas.state[55] > MainCanvas.state[2]) {
					MainCanvas.state[55] = 0;
					// state[3] counts the revealed steps and is reset to 0 so that the input
					// phases can use it as the index of the next expected step.
					if (++MainCanvas.state[3] > MainCanvas.state[1]) {
						MainCanvas.state[3] = 0;
						MainCanvas.nextState = 6;
						MainCanvas.pricePos = 0;
					}
				}
				break;
			case 6:
			case 7:
				i = 0;
				// Input is ignored unless one of the direction keys in 0x3c154 is pressed. A wrong
				// key records the direction that was entered, so the drawing shows the mistake,
				// and then fails the round.
				if ((MainCanvas.keysPressed & 0x3c154) != 0) {
					if ((MainCanvas.keysPressed & MainCanvas.state[19 + MainCanvas.state[3]]) != 0) {
						++MainCanvas.state[3];
						// The round is won once state[3] reaches the path length.
						if (MainCanvas.state[3] >= MainCanvas.state[1]) {
							MainCanvas.nextState = 8;
							MainCanvas.updateBalance(true);
							MainCanvas.state[55] = 0;
						}
					} else {
						if ((MainCanvas.keysPressed & 0x8010) != 0) {
							MainCanvas.state[10 + MainCanvas.state[3]] = 1;
						} else if ((MainCanvas.keysPressed & 0x10040) != 0) {
							MainCanvas.state[10 + MainCanvas.state[3]] = 2;
						} else if ((MainCanvas.keysPressed & 0x4004) != 0) {
							MainCanvas.state[10 + MainCanvas.state[3]] = 3;
						} else if ((MainCanvas.keysPressed & 0x20100) != 0) {
							MainCanvas.state[10 + MainCanvas.state[3]] = 4;
						} else {
							MainCanvas.state[10 + MainCanvas.state[3]] = 0;
						}
						++MainCanvas.state[3];
						MainCanvas.nextState = 9;
						MainCanvas.updateBalance(false);
						MainCanvas.state[55] = 0;
					}
				}
				break;
			case 8:
			case 9:
				if (MainCanvas.waitForKey()) {
					MainCanvas.nextState = 3;
				}
			}
			break;
		case 2:
			MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[6]);
			MainCanvas.state[53] = 10 + MainCanvas.state[56] * 32;
			MainCanvas.state[54] = 32 + MainCanvas.state[57] * 32;
			switch (MainCanvas.dangerLevel) {
			case 1:
				MainCanvas.drawCenterBox();
				break;
			case 2:
				MainCanvas.drawClock(MainCanvas.idleMs);
				break;
			case 4:
				MainCanvas.spritesB[2].paletteIndex = 3;
				MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, MainCanvas.strings[168], 88, 110, 1);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if (MainCanvas.dangerLevel == 6) {
					MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 4, MainCanvas.state[53], MainCanvas.state[54], 0, 0, 0);
					MainCanvas.spritesB[2].paletteIndex = 3;
					MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, MainCanvas.strings[169], 88, 110, 1);
				} else {
					MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 4, MainCanvas.state[53], MainCanvas.state[54], 0, 0, 0);
				}
				// The loop stops at a zero entry, so an unrecognised wrong key cuts the drawn path
				// short.
				for (MainCanvas.state[9] = 0; MainCanvas.state[9] < MainCanvas.state[3] && MainCanvas.state[10 + MainCanvas.state[9]] != 0; ++MainCanvas.state[9]) {
					switch (MainCanvas.state[10 + MainCanvas.state[9]]) {
					case 1:
						MainCanvas.state[53] -= 32;
						break;
					case 2:
						MainCanvas.state[53] += 32;
						break;
					case 3:
						MainCanvas.state[54] -= 32;
						break;
					case 4:
						MainCanvas.state[54] += 32;
					}
					// while showing the path, only the last steps are drawn
					if (MainCanvas.dangerLevel != 5) {
						MainCanvas.sprites[0].paletteIndex = 0;
					} else if (MainCanvas.state[3] - MainCanvas.state[9] > MainCanvas.state[0]) {
						continue;
					} else if (MainCanvas.state[3] - MainCanvas.state[9] == MainCanvas.state[0] && MainCanvas.state[0] != MainCanvas.state[1]) {
						MainCanvas.sprites[0].paletteIndex = 1;
					} else {
						MainCanvas.sprites[0].paletteIndex = 0;
					}
					MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[10 + MainCanvas.state[9]] - 1, MainCanvas.state[53], MainCanvas.state[54], 0, 0, 0);
				}
				break;
			}
			MainCanvas.spritesB[3].paletteIndex = 0;
			MainCanvas.spritesB[1].paletteIndex = 0;
			MainCanvas.spritesC[2].drawModule(MainCanvas.frameGraphics, 2, 34, 0, 0);
			MainCanvas.frameGraphics.setColor(MainCanvas.topColor);
			MainCanvas.frameGraphics.fillRect(0, 0, 34, 22);
			MainCanvas.frameGraphics.fillRect(34, 0, 142, 13);
			MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[73], 17, -1, 17);
			MainCanvas.spritesB[3].drawText(MainCanvas.frameGraphics, MainCanvas.strings[6], 42, 2, 0);
			MainCanvas.drawTimer();
			// Counters are hidden only in the menu phase 0 when no action is pending.
			if (MainCanvas.mode != 0 || MainCanvas.dangerLevel > 0) {
				MainCanvas.drawCounters();
			}
			if (MainCanvas.dangerLevel == 0) {
				MainCanvas.drawInfoPanel(false);
			}
			switch (MainCanvas.dangerLevel) {
			case 8:
				MainCanvas.drawScoreboard(true);
				break;
			case 9:
				MainCanvas.drawScoreboard(false);
			}
		}
	}

    public static void runPhase6(int flag) {
        if (flag == 0) {
            MainCanvas.state = new int[112];
            MainCanvas.startRound();
            MainCanvas.state[1] = 0;
            // 176 starts the slide-in fully offset; phase 8 also resets to this value.
            MainCanvas.state[31] = 176;
            MainCanvas.state[5] = 0;
            MainCanvas.state[4] = 21;
            MainCanvas.state[6] = 176;
            // The play area is 220 high minus the bar, and gameState[10] and [11] give its centre.
            // With an even size, the centre rounds down one pixel.
            MainCanvas.state[7] = 220 - MainCanvas.state[4] - MainCanvas.state[5];
            MainCanvas.state[8] = MainCanvas.state[6] >> 1;
            MainCanvas.state[9] = MainCanvas.state[7] >> 1;
            MainCanvas.state[10] = MainCanvas.state[6] % 2 == 0 ? MainCanvas.state[8] - 1 : MainCanvas.state[8];
            MainCanvas.state[11] = MainCanvas.state[7] % 2 == 0 ? MainCanvas.state[9] - 1 : MainCanvas.state[9];
            MainCanvas.state[11] += MainCanvas.state[4];
            MainCanvas.state[2] = 24;
            MainCanvas.state[3] = 24;
            MainCanvas.state[39] = 12;
            MainCanvas.state[40] = 12;
            // The cell pitch is the cell size plus one pixel, which leaves room for the one-pixel
            // border drawn around each cell.
            MainCanvas.state[18] = MainCanvas.state[2] + 1;
            MainCanvas.state[19] = MainCanvas.state[3] + 1;
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[37] = 0;
            MainCanvas.state[38] = 3999;
        }
        if (flag == 1) {
            MainCanvas.dangerLevel = MainCanvas.nextState;
            if (MainCanvas.dangerLevel != 1) {
                if (MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.dangerLevel = 1;
                    MainCanvas.state[38] = 0;
                    MainCanvas.setCursor(-5, -5);
                    MainCanvas.saveProgress();
                }
                MainCanvas.tickCounter();
            }
            switch (MainCanvas.dangerLevel) {

                case 0:
                    if (MainCanvas.cancelAction()) {
                        MainCanvas.nextState = 2;
                    }
                    break;

                case 1:
                    // The intro waits 1500 ms, or less if any key is pressed.
                    MainCanvas.state[0] = (int) (MainCanvas.state[0] + MainCanvas.time);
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
                    MainCanvas.state[0] = MainCanvas.balance * 20 / 100;
                    short puzzleData = MainCanvas.shortsC[MainCanvas.state[0]];
                    MainCanvas.state[36] = (puzzleData >> 12) & 15;
                    int minOp = (puzzleData >> 8) & 15;
                    int maxOp = puzzleData & 255;
                    // When the step range spans 10, draw from one fewer value and shift results of
                    // 10 and above up by one, so the step is never exactly 10 but every other
                    // value stays equally likely.
                    if (minOp <= 10 && maxOp >= 10) {
                        MainCanvas.state[33] = MainCanvas.randomRange(minOp, maxOp - 1);
                        if (MainCanvas.state[33] >= 10) {
                            MainCanvas.state[33]++;
                        }
                    } else {
                        MainCanvas.state[33] = MainCanvas.randomRange(minOp, maxOp);
                    }
                    MainCanvas.state[37] = MainCanvas.state[36] + 1;
                    // The cap widens to 199 once the last term could pass 90, so larger steps
                    // still fit the range check below.
                    MainCanvas.state[34] = MainCanvas.state[36] * maxOp > 90 ? 199 : 99;
                    // Pick the sign before placing the start term: a step of 0 would yield a
                    // single repeated value, and the loop below treats every sequence value as
                    // distinct from the fillers.
                    MainCanvas.state[32] = (MainCanvas.rng.nextInt() & 0x7fffffff)
                            % 2 == 0 ? -1 : 1;
                    label = new StringBuffer(String.valueOf(MainCanvas.state[32] < 0 ? "-" : "+")).append(
                            "").append(MainCanvas.state[33]).toString();
                    // Grid size grows with the term count: 4 columns plus one per 8 steps, 3 rows
                    // plus one per 6. Example: 5 steps gives a 4 by 4 grid of 16 cells.
                    MainCanvas.state[21] = 4 + (MainCanvas.state[36]
                            / 8);
                    MainCanvas.state[22] = 3 + ((MainCanvas.state[36] + 1)
                            / 6);
                    MainCanvas.state[23] = MainCanvas.state[21] * MainCanvas.state[22];
                    for (int i = 0; i < MainCanvas.state[23]; i++) {
                        // -1 marks a free cell; the path walk and the filler loop both rely on
                        // this marker.
                        MainCanvas.state[45 + i] = -1;
                    }
                    MainCanvas.state[12] = MainCanvas.state[21] * MainCanvas.state[18];
                    MainCanvas.state[13] = MainCanvas.state[22] * MainCanvas.state[19];
                    MainCanvas.state[16] = MainCanvas.state[10] - (MainCanvas.state[12] >> 1) + 1;
                    MainCanvas.state[17] = MainCanvas.state[11] - (MainCanvas.state[13] >> 1) + 1;
                    // The label sits midway between the top bar, at gameState[4], and the top of
                    // the grid.
                    MainCanvas.state[41] = MainCanvas.state[4]
                            + (MainCanvas.state[17]
                            - 1
                            - MainCanvas.state[4] >> 1);
                    int remainder = MainCanvas.state[36] * MainCanvas.state[33];
                    // If remainder exceeds gameState[34], spread drops to zero or below and the
                    // modulo below fails or goes negative. That is avoided only while levelData
                    // keeps steps times stride within the cap.
                    int spread = MainCanvas.state[34] - remainder + 1;
                    // Random start in [0, spread) keeps every term inside 0..gameState[34] for
                    // either sign. Example: 5 steps of 7 with a cap of 99 gives remainder 35 and
                    // spread 65. An ascending run starts at 0..64 and ends at most 99. A
                    // descending run is shifted up by 35, so it starts at 35..99 and ends at 0 or
                    // more.
                    MainCanvas.state[35] = (MainCanvas.rng.nextInt() & 0x7fffffff) % spread;
                    if (MainCanvas.state[32] == -1) {
                        MainCanvas.state[35] += remainder;
                    }
                    for (int i = 0; i < MainCanvas.state[37]; i++) {
                        MainCanvas.state[70 + i] = MainCanvas.state[35] + MainCanvas.state[33] * MainCanvas.state[32] * i;
                    }
                    // A random start cell receives the first term, and slot 83 begins the list of
                    // path cells.
                    int emptyCell = (MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[23];
                    MainCanvas.state[28] = emptyCell;
                    MainCanvas.state[83] = emptyCell;
                    MainCanvas.state[45 + emptyCell] = MainCanvas.state[70];
                    int offsetCount = 0;
                    int apX = 0;
                    int apY = 0;
                    int apLen = 4;
                    // Slots 108..111 hold the four directions 0 up, 1 right, 2 down, 3 left, as a
                    // pool for a random draw without repeats.
                    for (int i = 0; i < 4; i++) {
                        MainCanvas.state[108 + i] = i;
                    }
                    // Walk a random path through free cells, one step per term of the sequence
                    while (offsetCount < MainCanvas.state[36]) {
                        // All four directions failed, so the path is stuck. The flag makes the
                        // code below regenerate the puzzle instead of starting play.
                        if (apLen <= 0) {
                            MainCanvas.state[38] = 1;
                            break;
                        }
                        // Swap-remove the drawn direction to the end of the pool and shrink the
                        // pool, so each direction is tried at most once from the current cell.
                        int pick = (MainCanvas.rng.nextInt() & 0x7fffffff) % apLen;
                        int currentDir = MainCanvas.state[108 + pick];
                        apLen--;
                        MainCanvas.state[108 + pick] = MainCanvas.state[108 + apLen];
                        MainCanvas.state[108 + apLen] = currentDir;
                        int col = MainCanvas.state[83 + offsetCount] % MainCanvas.state[21];
                        int row = MainCanvas.state[83 + offsetCount] / MainCanvas.state[21];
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
                                if (col == MainCanvas.state[21] - 1) {
                                    continue;
                                }
                                apX = col + 1;
                                apY = row;
                                break;
                            }
                            default: {
                                if (row == MainCanvas.state[22] - 1) continue;
                                apX = col;
                                apY = row + 1;
                            }
                        }
                        int cellTmp = MainCanvas.state[21];
                        int cellIdx = apY * cellTmp + apX;
                        // Only free cells may join the path, so the sequence never crosses itself.
                        if (MainCanvas.state[45 + cellIdx] != -1) continue;
                        // The direction taken from each cell is stored by step index, so phase 4
                        // can check the player's key against it.
                        MainCanvas.state[96 + offsetCount] = currentDir;
                        ++offsetCount;
                        MainCanvas.state[83 + offsetCount] = cellIdx;
                        MainCanvas.state[45 + cellIdx] = MainCanvas.state[70 + offsetCount];
                        // Reset the pool after a successful step, because the next cell starts
                        // with all four directions.
                        apLen = 4;
                    }
                    // Fill the remaining cells with values that are not part of the sequence
                    for (int i = 0; i < MainCanvas.state[23]; i++) {
                        // Filler values are drawn from the same 0..cap range but must differ from
                        // every term, so the only way through follows the sequence. The retry
                        // decrements i and repeats the same cell until a unique value comes up.
                        if (MainCanvas.state[45 + i] != -1) continue;
                        int offset = (MainCanvas.rng.nextInt() & 0x7fffffff) % (MainCanvas.state[34] + 1);
                        boolean duplicate = false;
                        for (int j = 0; j < MainCanvas.state[37]; j++) {
                            if (offset != MainCanvas.state[70 + j]) continue;
                            duplicate = true;
                            break;
                        }
                        if (duplicate) {
                            duplicate = false;
                            --i;
                            continue;
                        }
                        MainCanvas.state[45 + i] = offset;
                    }
                    // The filler loop still ran on a stuck walk, but that grid is thrown away and
                    // phase 3 runs again on the next frame.
                    if (MainCanvas.state[38] == 1) {
                        MainCanvas.state[38] = 0;
                        MainCanvas.nextState = 3;
                        break;
                    }
                    MainCanvas.pricePos = 0;
                    MainCanvas.state[26] = 0;
                    MainCanvas.nextState = 7;
                    break;
                }

                case 4: {
                    // Despite its name, this holds the cell the player currently stands on, taken
                    // from the path list by step count.
                    int maxDots = MainCanvas.state[83 + MainCanvas.state[26]];
                    if ((MainCanvas.keysPressed | MainCanvas.heldAction) == 0) {
                        break;
                    }
                    // Each bitmask covers two key codes for the same direction. A move off the
                    // grid edge is ignored rather than counted as wrong. Any other direction that
                    // differs from the stored path ends the round as a failure.
                    if ((MainCanvas.keysPressed & 0x4004) != 0) {
                        if (maxDots / MainCanvas.state[21] != 0) {
                            if (MainCanvas.state[96 + MainCanvas.state[26]] == 0) {
                                ++MainCanvas.state[26];
                            } else {
                                MainCanvas.updateBalance(false);
                                MainCanvas.nextState = 6;
                            }
                        }
                    } else if ((MainCanvas.keysPressed & 0x10040) != 0) {
                        if (maxDots % MainCanvas.state[21] != MainCanvas.state[21] - 1) {
                            if (MainCanvas.state[96 + MainCanvas.state[26]] == 1) {
                                ++MainCanvas.state[26];
                            } else {
                                MainCanvas.updateBalance(false);
                                MainCanvas.nextState = 6;
                            }
                        }
                    } else if ((MainCanvas.keysPressed & 0x20100) != 0) {
                        if (maxDots / MainCanvas.state[21] != MainCanvas.state[22] - 1) {
                            if (MainCanvas.state[96 + MainCanvas.state[26]] == 2) {
                                ++MainCanvas.state[26];
                            } else {
                                MainCanvas.updateBalance(false);
                                MainCanvas.nextState = 6;
                            }
                        }
                    } else if ((MainCanvas.keysPressed & 0x8010) != 0 && maxDots % MainCanvas.state[21] != 0) {
                        if (MainCanvas.state[96 + MainCanvas.state[26]] == 3) {
                            ++MainCanvas.state[26];
                        } else {
                            MainCanvas.updateBalance(false);
                            MainCanvas.nextState = 6;
                        }
                    }
                    // The round succeeds once the player has matched every step of the path.
                    if (MainCanvas.state[26] < MainCanvas.state[36]) break;
                    MainCanvas.updateBalance(true);
                    MainCanvas.nextState = 5;
                    break;
                }

                case 6:
                case 5:
                    if (MainCanvas.waitForKey()) {
                        MainCanvas.nextState = 8;
                    }
                    break;

                case 7:
                    if (MainCanvas.state[31] == 1) {
                        MainCanvas.nextState = 4;
                        break;
                    }
                    // Phase 7 halves gameState[31] each frame, from 176 down to 1, and then starts
                    // input. Phase 8 doubles it back to 176 and regenerates the puzzle. This value
                    // drives the slide offset in the draw code.
                    MainCanvas.state[31] = MainCanvas.state[31] >> 1;
                    break;

                case 8:
                    if (MainCanvas.state[31] >= 176) {
                        MainCanvas.state[31] = 176;
                        MainCanvas.nextState = 3;
                        break;
                    }
                    MainCanvas.state[31] = MainCanvas.state[31] << 1;
            }
        }
        if (flag == 2) {
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[3]);
            MainCanvas.drawTimer();
            if (MainCanvas.dangerLevel == 4 || MainCanvas.dangerLevel == 5 || MainCanvas.dangerLevel == 6
                    || MainCanvas.dangerLevel == 7 || MainCanvas.dangerLevel == 8) {
                int i;
                int shift;
                int offsetPos;
                // Even rows shift left and odd rows shift right by the same slide amount, so the
                // rows interleave in from both sides. The amount is zero when gameState[31] is 1.
                int offsetNeg = 1 - MainCanvas.state[31];
                int offsetPosDraw = MainCanvas.state[31] - 1;
                for (offsetPos = 0; offsetPos < MainCanvas.state[23]; ++offsetPos) {
                    shift = offsetPos / MainCanvas.state[21] & 1;
                    int xShift = shift == 0 ? offsetNeg : offsetPosDraw;
                    MainCanvas.state[14] = MainCanvas.state[16] + offsetPos % MainCanvas.state[21] * MainCanvas.state[18] + xShift;
                    MainCanvas.state[15] = MainCanvas.state[17] + offsetPos / MainCanvas.state[21] * MainCanvas.state[19];
                    MainCanvas.frameGraphics.setColor(15040144);
                    MainCanvas.frameGraphics.fillRect(MainCanvas.state[14] - 1, MainCanvas.state[15] - 1, MainCanvas.state[2] + 2, MainCanvas.state[3] + 2);
                    MainCanvas.frameGraphics.setColor(0xFFFFFF);
                    MainCanvas.frameGraphics.fillRect(MainCanvas.state[14], MainCanvas.state[15], MainCanvas.state[2], MainCanvas.state[3]);
                }
                MainCanvas.frameGraphics.setColor(11465646);
                for (offsetPos = 0; offsetPos < MainCanvas.state[26]; ++offsetPos) {
                    shift = (i = MainCanvas.state[83 + offsetPos]) / MainCanvas.state[21] & 1;
                    int xShift = shift == 0 ? offsetNeg : offsetPosDraw;
                    MainCanvas.state[14] = MainCanvas.state[16] + i % MainCanvas.state[21] * MainCanvas.state[18] + xShift;
                    MainCanvas.state[15] = MainCanvas.state[17] + i / MainCanvas.state[21] * MainCanvas.state[19];
                    MainCanvas.frameGraphics.fillRect(MainCanvas.state[14], MainCanvas.state[15], MainCanvas.state[2], MainCanvas.state[3]);
                }
                // The current cell is drawn highlighted. Arrow sprites are drawn only toward
                // neighbours that exist, which matches the edge rules in phase 4.
                offsetPos = (i = MainCanvas.state[83 + MainCanvas.state[26]]) / MainCanvas.state[21] & 1;
                int xShift = offsetPos == 0 ? offsetNeg : offsetPosDraw;
                MainCanvas.frameGraphics.setColor(MainCanvas.blendColor(16763904, 0xFF0000));
                MainCanvas.state[14] = MainCanvas.state[16] + i % MainCanvas.state[21] * MainCanvas.state[18] + xShift;
                MainCanvas.state[15] = MainCanvas.state[17] + i / MainCanvas.state[21] * MainCanvas.state[19];
                MainCanvas.frameGraphics.fillRect(MainCanvas.state[14], MainCanvas.state[15], MainCanvas.state[2], MainCanvas.state[3]);
                // The arrows move by one pixel with each half second of wall-clock time.
                int blinkFlag = System.currentTimeMillis() % 1000L > 500L ? 0 : -1;
                if (i >= MainCanvas.state[21]) {
                    MainCanvas.spritesB[7].drawPartSequence(MainCanvas.frameGraphics, 5, MainCanvas.state[14] + (MainCanvas.state[2] >> 1), MainCanvas.state[15] + 2 + blinkFlag - 1, 0, 0, 0);
                }
                if (i < MainCanvas.state[23] - MainCanvas.state[21]) {
                    MainCanvas.spritesB[7].drawPartSequence(MainCanvas.frameGraphics, 4, MainCanvas.state[14] + (MainCanvas.state[2] >> 1), MainCanvas.state[15] - 2 - blinkFlag + 24, 0, 0, 0);
                }
                if (i % MainCanvas.state[21] != 0) {
                    MainCanvas.spritesB[7].drawPartSequence(MainCanvas.frameGraphics, 6, MainCanvas.state[14] + 2 + blinkFlag - 1, MainCanvas.state[15] + MainCanvas.state[40], 0, 0, 0);
                }
                if (i % MainCanvas.state[21] != MainCanvas.state[21] - 1) {
                    MainCanvas.spritesB[7].drawPartSequence(MainCanvas.frameGraphics, 7, MainCanvas.state[14] - 2 - blinkFlag + MainCanvas.state[2], MainCanvas.state[15] + MainCanvas.state[40], 0, 0, 0);
                }
                MainCanvas.spritesB[1].paletteIndex = 1;
                for (offsetPos = 0; offsetPos < MainCanvas.state[23]; ++offsetPos) {
                    shift = offsetPos / MainCanvas.state[21] & 1;
                    xShift = shift == 0 ? offsetNeg : offsetPosDraw;
                    MainCanvas.state[14] = MainCanvas.state[16] + offsetPos % MainCanvas.state[21] * MainCanvas.state[18] + xShift;
                    MainCanvas.state[15] = MainCanvas.state[17] + offsetPos / MainCanvas.state[21] * MainCanvas.state[19];
                    MainCanvas.spritesB[1].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[45 + offsetPos], MainCanvas.state[14] + MainCanvas.state[39], MainCanvas.state[15] + MainCanvas.state[40], 3);
                }
                MainCanvas.spritesB[2].paletteIndex = 3;
                MainCanvas.spritesB[2].drawText(MainCanvas.frameGraphics, label, 88 + offsetPosDraw, MainCanvas.state[41], 3);
                MainCanvas.spritesB[1].paletteIndex = 1;
                MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[158], 88, MainCanvas.state[15] + MainCanvas.state[3] * 3 / 2, 1);
            } else if (MainCanvas.dangerLevel == 1) {
                MainCanvas.drawCenterBox();
            } else if (MainCanvas.dangerLevel == 0) {
                MainCanvas.drawInfoPanel(false);
            } else if (MainCanvas.dangerLevel == 2) {
                MainCanvas.drawClock(MainCanvas.idleMs);
            }
            // Counters also appear in phase 0 while an action is pending.
            if (MainCanvas.mode != 0 || MainCanvas.dangerLevel > 0) {
                MainCanvas.drawCounters();
            }
            if (MainCanvas.dangerLevel == 5) {
                MainCanvas.drawScoreboard(true);
            } else if (MainCanvas.dangerLevel == 6) {
                MainCanvas.drawScoreboard(false);
            }
        }
    }

    /**
     * Drives the puzzle screen for one frame step: phase 0 sets up a new session, phase 1 advances
     * the sub-phase state machine held in MainCanvas.dangerLevel, and phase 2 draws the frame.
     */
    public static void runPhase7(int phase) {
        if(phase == 0) {
            MainCanvas.state = new int[128];
            MainCanvas.state[58] = 0;
            MainCanvas.startRound();
            MainCanvas.state[1] = 0;
            MainCanvas.state[55] = 176;
            MainCanvas.state[5] = 0;
            MainCanvas.state[4] = 21;
            MainCanvas.state[6] = 220 - (MainCanvas.state[4] + MainCanvas.state[5]);
            MainCanvas.state[7] = MainCanvas.state[6] / 2;
            MainCanvas.state[14] = 19;
            MainCanvas.state[15] = 19;
            MainCanvas.state[16] = MainCanvas.state[14] / 2;
            MainCanvas.state[21] = MainCanvas.state[14] + 2;
            MainCanvas.state[18] = 20 + MainCanvas.state[4];
            MainCanvas.state[11] = 52 + MainCanvas.state[4];
            MainCanvas.state[9] = MainCanvas.state[15] + 6;
            MainCanvas.state[25] = MainCanvas.state[18] + MainCanvas.state[15];
            MainCanvas.state[26] = 2;
            MainCanvas.state[20] = 82 + MainCanvas.state[4];
            MainCanvas.state[28] = 139 + MainCanvas.state[4];
            MainCanvas.chooseNextState(2, 0);
            MainCanvas.state[56] = 0;
            MainCanvas.state[57] = 3999;
        }
        if(phase == 1) {
            MainCanvas.dangerLevel = MainCanvas.nextState;
            int i;
            if(MainCanvas.dangerLevel != 1) {
                if(MainCanvas.updateTimedMode()) {
                    MainCanvas.nextState = 1;
                    MainCanvas.dangerLevel = 1;
                    MainCanvas.state[57] = 0;
                    MainCanvas.setCursor(-5, -5);
                    MainCanvas.saveProgress();
                }
                MainCanvas.tickCounter();
            }
            switch(MainCanvas.dangerLevel) {
            case 0:
                if(MainCanvas.cancelAction()) {
                    MainCanvas.nextState = 2;
                }
                break;

            case 1:
                MainCanvas.state[57] = (int)(MainCanvas.state[57] + MainCanvas.time);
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
                MainCanvas.state[0] = MainCanvas.balance * 20 / 100;
                int layoutIndex = MainCanvas.randomRange(MainCanvas.archiveBlock21[MainCanvas.state[0]], MainCanvas.archiveBlock21[MainCanvas.state[0] + 1] - 1);
                // packed layout: piece count, kind count, duration index
                short layout = MainCanvas.shortsA[layoutIndex];
                // Example: a layout of 0x0734 gives 7 pieces, 3 kinds and durations[3].
                MainCanvas.state[29] = layout >> 8 & 0xf;
                // state[30] keeps the starting piece count for the tray slots, while state[29]
                // shrinks as pieces are removed.
                MainCanvas.state[30] = MainCanvas.state[29];
                MainCanvas.state[43] = layout >> 4 & 0xf;
                // The low nibble is one-based, so a layout whose low nibble is 0 would read
                // durations[-1] and throw.
                MainCanvas.state[40] = MainCanvas.shortsB[(layout & 0xf) - 1];
                
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    MainCanvas.state[76 + i] = 62;
                }
                // spread the pieces over the kinds, moving a kind with three pieces out of the draw
                int u = MainCanvas.state[43];
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    if(i < MainCanvas.state[43]) {
                        MainCanvas.state[84 + i] = 1;
                    } else {
                        // Only the first u kinds can still be drawn, so a kind that reaches three
                        // pieces is swapped to position u-1 and no longer grows past three.
                        int r = MainCanvas.randomRange(0, u - 1);
                        MainCanvas.state[84 + r]++;
                        if(MainCanvas.state[84 + r] == 3) {
                            MainCanvas.state[32] = MainCanvas.state[84 + r];
                            MainCanvas.state[84 + r] = MainCanvas.state[84 + u - 1];
                            MainCanvas.state[84 + u - 1] = MainCanvas.state[32];
                            u--;
                        }
                    }
                }
                for(i = 0; i < MainCanvas.state[43]; i++) {
                    MainCanvas.state[32] = MainCanvas.state[84 + i];
                    // Swap shuffle of the per-kind counts; masking the sign bit keeps the modulo
                    // non-negative.
                    MainCanvas.state[31] = (int)((MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[43]);
                    MainCanvas.state[84 + i] = MainCanvas.state[84 + MainCanvas.state[31]];
                    MainCanvas.state[84 + MainCanvas.state[31]] = MainCanvas.state[32];
                }
                
                for(i = 0; i < 5; i++) {
                    MainCanvas.state[108 + i] = i;
                }
                for(i = 0; i < 5; i++) {
                    MainCanvas.state[32] = MainCanvas.state[108 + i];
                    MainCanvas.state[31] = (int)((MainCanvas.rng.nextInt() & 0x7fffffff) % 5);
                    MainCanvas.state[108 + i] = MainCanvas.state[108 + MainCanvas.state[31]];
                    MainCanvas.state[108 + MainCanvas.state[31]] = MainCanvas.state[32];
                }
                for(i = 0; i < MainCanvas.state[43]; i++) {
                    // Each kind gets a sprite frame from a shuffled 0..4; with more than five
                    // kinds the frames repeat through i % 5.
                    MainCanvas.state[100 + i] = MainCanvas.state[108 + i % 5];
                }
                                
                for(i = 0; i < 14; i++) {
                    MainCanvas.state[108 + i] = i;
                }
                for(i = 0; i < 14; i++) {
                    MainCanvas.state[32] = MainCanvas.state[108 + i];
                    MainCanvas.state[31] = (int)((MainCanvas.rng.nextInt() & 0x7fffffff) % 14);
                    MainCanvas.state[108 + i] = MainCanvas.state[108 + MainCanvas.state[31]];
                    MainCanvas.state[108 + MainCanvas.state[31]] = MainCanvas.state[32];
                }
                for(i = 0; i < MainCanvas.state[43]; i++) {
                    // Each kind gets a variant from a shuffled 0..13, repeating past fourteen
                    // kinds.
                    MainCanvas.state[92 + i] = MainCanvas.state[108 + i % 14];
                }
                                
                MainCanvas.state[45] = MainCanvas.randomRange(0, MainCanvas.state[43] - 1);
                int piece = MainCanvas.state[100 + MainCanvas.state[45]];
                int tall = MainCanvas.state[92 + MainCanvas.state[45]];
                // Cursor entries are encoded as frame * 14 + variant, so values run 0..69; drawing
                // decodes them with / 14 and % 14.
                MainCanvas.state[53] = piece * 14 + tall;

                //number of cursor spots available
                MainCanvas.state[39] = 6 < MainCanvas.state[29] + 1 ? 6 : MainCanvas.state[29] + 1;
                
                //number of pieces on the cursor
                MainCanvas.state[46] = MainCanvas.state[43] < MainCanvas.state[39] - 1 ? MainCanvas.state[43] : MainCanvas.state[39] - 1;

                //number of blank spots on the cursor
                MainCanvas.state[47] = MainCanvas.state[39] - MainCanvas.state[46];
                
                int v = 0;
                // Collect every kind index except the answer so they can be drawn without repeats.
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
                // Each pick moves the last remaining entry into the taken slot, so no kind is
                // drawn twice; the answer is written after the loop so it is always on the cursor.
                while(MainCanvas.state[50] < MainCanvas.state[46] - 1) {
                    // When the answer is the only kind, state[46]-1 is 0 and this loop never runs,
                    // so the modulo by state[51] is never reached with zero.
                    MainCanvas.state[48] = (int)((MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[51]);
                    MainCanvas.state[49] = MainCanvas.state[108 + MainCanvas.state[48]];
                    MainCanvas.state[122 + MainCanvas.state[50]] = MainCanvas.state[49];
                    MainCanvas.state[50]++;
                    MainCanvas.state[51]--;
                    MainCanvas.state[108 + MainCanvas.state[48]] = MainCanvas.state[108 + MainCanvas.state[51]];
                }
                MainCanvas.state[122 + MainCanvas.state[50]] = MainCanvas.state[45];
                for(i = 0; i < MainCanvas.state[46]; i++) {
                    v = MainCanvas.state[122 + i];
                    piece = MainCanvas.state[100 + v];
                    tall = MainCanvas.state[92 + v];
                    MainCanvas.state[122 + i] = piece * 14 + tall;
                }
                for(i = 0; i < MainCanvas.state[47]; i++) {
                    MainCanvas.state[31] = MainCanvas.state[46] + i;
                    // Blank spots get random codes from the full 0..69 range; a code already on
                    // the cursor is rejected and redrawn by stepping i back.
                    MainCanvas.state[32] = (int)((MainCanvas.rng.nextInt() & 0x7fffffff) % 70);
                    boolean s = false;
                    for(int j = 0; j < MainCanvas.state[31]; j++) {
                        if(MainCanvas.state[122 + j] == MainCanvas.state[32]) {
                            s = true;
                            break;
                        }
                    }
                    if(s == true) {
                        i--;
                    } else {
                        MainCanvas.state[122 + MainCanvas.state[31]] = MainCanvas.state[32];
                    }
                }
                // Shuffle the full cursor so the answer does not always sit in the last filled
                // spot.
                for(i = 0; i < MainCanvas.state[39]; i++) {
                    MainCanvas.state[32] = MainCanvas.state[122 + i];
                    MainCanvas.state[31] = (int)((MainCanvas.rng.nextInt() & 0x7fffffff) % MainCanvas.state[39]);
                    MainCanvas.state[122 + i] = MainCanvas.state[122 + MainCanvas.state[31]];
                    MainCanvas.state[122 + MainCanvas.state[31]] = MainCanvas.state[32];
                }
                for(i = 0; i < MainCanvas.state[39]; i++) {
                    // Remember where the answer ended up after the shuffle; the selection is
                    // checked against this index.
                    if(MainCanvas.state[122 + i] == MainCanvas.state[53]) {
                        MainCanvas.state[54] = i;
                        break;
                    }
                }
                MainCanvas.state[1] = 0;
                // The selection starts on the middle spot, e.g. spot 2 of 5.
                MainCanvas.state[52] = (MainCanvas.state[39] - 1) / 2;
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    MainCanvas.state[60 + i] = 0;
                    // Piece heights are kept in 4096ths of a pixel so that slow speeds still add
                    // up between frames.
                    MainCanvas.state[68 + i] = MainCanvas.state[18] * 4096;
                }
                // Before the pieces start, the row slides in through phase 9 and then waits in
                // phase 11.
                MainCanvas.nextState = 9;
                break;

            case 4:
                MainCanvas.state[42] = 0;
                for(i = 0; i < MainCanvas.state[29]; i++) {
                    if(MainCanvas.state[60 + i] == 0) {
                        // Speed state[76+i] is in pixels per second; frameDelta in milliseconds
                        // times 4096 / 1000 gives the 4096ths moved this frame, e.g. 62 px/s over
                        // 50 ms adds 12697.
                        MainCanvas.state[68 + i] = (int)(MainCanvas.state[68 + i] + (MainCanvas.time * MainCanvas.state[76 + i] * 4096L / 1000L));
                        // A piece stops exactly at the target line and is flagged so later frames
                        // leave it alone.
                        if(MainCanvas.state[68 + i] >= MainCanvas.state[11] * 4096) {
                            MainCanvas.state[68 + i] = MainCanvas.state[11] * 4096;
                            MainCanvas.state[60 + i] = 1;
                        } else {
                            // Only pieces that have landed are counted, so the phase ends when all
                            // of them are down.
                            continue;
                        }
                    }
                    MainCanvas.state[42]++;
                }

                if(MainCanvas.state[42] >= MainCanvas.state[29]) {
                    for(i = 0; i < MainCanvas.state[29]; i++) {
                        MainCanvas.state[60 + i] = 0;
                    }
                    // Once all have landed, one piece of the answer kind is taken away; if it was
                    // the last piece of that kind, the kind is removed and the later kinds shift
                    // down one place.
                    if((MainCanvas.state[84 + MainCanvas.state[45]]) > 1) {
                        MainCanvas.state[29]--;
                        MainCanvas.state[84 + MainCanvas.state[45]]--;
                    } else {
                        MainCanvas.state[29]--;
                        MainCanvas.state[43]--;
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
                        MainCanvas.state[68 + i] = (int)(MainCanvas.state[68 + i] + (MainCanvas.time * MainCanvas.state[76 + i] * 4096L / 1000L));
                        // The same fall is repeated down to the state[20] line for the remaining
                        // pieces.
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
                    // The tick is reset so the choice phase starts its timing from zero.
                    MainCanvas.pricePos = 0;
                    MainCanvas.nextState = 6;
                }
                break;   
                      
            case 6:
                if((MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
                    int track = 12;
                    // The two masks move the selection right and left and wrap at both ends; the
                    // third confirms the choice.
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
                        boolean correct = false;
                        //If it matches what we're looking for
                        if(MainCanvas.state[52] == MainCanvas.state[54]) {
                            correct = true;
                        }
                        //change the balance
                        if(correct) {
                            MainCanvas.updateBalance(true);
                            MainCanvas.nextState = 7;
                        } else {
                            MainCanvas.updateBalance(false);
                            MainCanvas.nextState = 8;
                        }
                    }
                    // The other key sound only plays once the screen has been up for more than
                    // fifteen seconds and no move or confirm key was pressed.
                    if(MainCanvas.modeTime - MainCanvas.modeElapsed / 1000 > 15) {
                        if(track == 12) {
                            MainCanvas.playTrack(track);
                        }
                    }
                }
                break;

            case 7:
            case 8:
                if(MainCanvas.waitForKey()) {
                    MainCanvas.nextState = 10;
                }
                break;  
                          
            case 9:
                // The row offset state[55] is halved each frame from 176 down to 1, sliding the
                // row in; phase 10 doubles it back to 176 to slide it out before the next round.
                if(MainCanvas.state[55] == 1) {
                    MainCanvas.nextState = 11;
                } else {
                    MainCanvas.state[55] = MainCanvas.state[55] >> 1;
                }
                break;

            case 10:
                if(MainCanvas.state[55] >= 176) {
                    MainCanvas.state[55] = 176;
                    MainCanvas.nextState = 3;
                } else {
                    MainCanvas.state[55] = MainCanvas.state[55] << 1;
                }
                break;

            case 11:
                // The pieces are shown for the duration chosen by the layout before they begin to
                // fall.
                if(MainCanvas.state[1] < MainCanvas.state[40]) {
                    MainCanvas.state[1] = (int)(MainCanvas.state[1] + MainCanvas.time);
                } else {
                    MainCanvas.state[1] = 0;
                    MainCanvas.nextState = 4;
                }
                break;
                          
            }
        }
        if(phase == 2) {
            MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[7]);
            MainCanvas.drawTimer();
            
            if(MainCanvas.dangerLevel != 2 && MainCanvas.dangerLevel != 1 && MainCanvas.dangerLevel != 0) {
                MainCanvas.frameGraphics.setColor(0xa39a50);
                MainCanvas.frameGraphics.fillRect(0, MainCanvas.state[28] - 2, 176, MainCanvas.state[15] + 4);
                
                if(MainCanvas.dangerLevel == 11 || MainCanvas.dangerLevel == 4) {
                    for(int i = 0; i < MainCanvas.state[30]; i++) {
                        MainCanvas.state[24] = MainCanvas.state[38] + (MainCanvas.state[14] + 1) * i - 1;
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 1, MainCanvas.state[12], MainCanvas.state[13], 0, 0, 0);
                    }
                }
                
                // Row width is each piece width plus one pixel between pieces, centred on the
                // 176-pixel screen.
                MainCanvas.state[34] = (MainCanvas.state[29] - 1) * 1 + MainCanvas.state[29] * MainCanvas.state[14];
                MainCanvas.state[37] = (176 - MainCanvas.state[34]) / 2;
                
                if(MainCanvas.dangerLevel == 10) {
                    // The row is shifted by the slide offset: to the right when leaving in phase
                    // 10, and from the left while coming in.
                    MainCanvas.state[37] += MainCanvas.state[55] - 1;
                } else {
                    MainCanvas.state[37] -= MainCanvas.state[55] - 1;
                }
                            
                int v = 0;
                for(int j = 0; j < MainCanvas.state[43]; j++) {
                    int f = MainCanvas.state[84 + j];
                    int piece = MainCanvas.state[100 + j];
                    int tall = MainCanvas.state[92 + j];
                    MainCanvas.sprites[1].paletteIndex = piece;
                    MainCanvas.state[33] = tall;
                    for(int i = 0; i < f; i++) {
                        // v counts pieces across all kinds, so it indexes the per-piece heights at
                        // state[68+v].
                        MainCanvas.state[35] = MainCanvas.state[37] + (MainCanvas.state[14] + 1) * v;
                        MainCanvas.state[36] = MainCanvas.state[68 + v] / 4096;
                        
                        //shadow
                        if(MainCanvas.dangerLevel == 11 || MainCanvas.dangerLevel == 4) {
                            // The shadow is drawn only while the piece is still above the tray
                            // line.
                            if(MainCanvas.state[36] < MainCanvas.state[25]) {
                                MainCanvas.state[24] = MainCanvas.state[35] + MainCanvas.state[16] - MainCanvas.state[26];
                                MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 0, MainCanvas.state[24], MainCanvas.state[25], 0, 0, 0);
                            }
                        }
                        
                        //piece
                        MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[33], MainCanvas.state[35], MainCanvas.state[36], 0, 0, 0);
                        
                        v++;
                    }
                    
                }
                
                if(MainCanvas.dangerLevel != 2) {
                    MainCanvas.frameGraphics.setColor(0x81678c);
                    MainCanvas.frameGraphics.fillRect(0, MainCanvas.state[11], 176, MainCanvas.state[9]);
                    
                    MainCanvas.state[34] = (MainCanvas.state[30] - 1) * 1 + MainCanvas.state[30] * MainCanvas.state[14];
                    MainCanvas.state[38] = (176 - MainCanvas.state[34]) / 2;
                    
                    // The tray is centred vertically in its band, taking the tray sprite as 22
                    // pixels tall.
                    MainCanvas.state[13] = MainCanvas.state[11] + (MainCanvas.state[9] - 22) / 2;
                    // Left end cap, then one slot for each starting piece, then the right end cap.
                    MainCanvas.state[12] = MainCanvas.state[38] - 1 - 1;
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 2, MainCanvas.state[12], MainCanvas.state[13], 0, 0, 0);
                    for(int i = 0; i < MainCanvas.state[30]; i++) {
                        MainCanvas.state[12] = MainCanvas.state[38] + (MainCanvas.state[14] + 1) * i - 1;
                        MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 1, MainCanvas.state[12], MainCanvas.state[13], 0, 0, 0);
                    }
                    MainCanvas.state[12] = MainCanvas.state[38] + (MainCanvas.state[14] + 1) * MainCanvas.state[30] - 1;
                    MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 3, MainCanvas.state[12], MainCanvas.state[13], 0, 0, 0);
                }
                
                if(MainCanvas.dangerLevel == 6 || MainCanvas.dangerLevel == 7 || MainCanvas.dangerLevel == 8 || MainCanvas.dangerLevel == 10) {
                    MainCanvas.state[34] = (MainCanvas.state[39] - 1) * 1 + MainCanvas.state[39] * MainCanvas.state[14];
                    
                    MainCanvas.state[37] = (176 - MainCanvas.state[34]) / 2;
                    MainCanvas.state[37] += MainCanvas.state[55] - 1;
                    for(int i = 0; i < MainCanvas.state[39]; i++) {
                        MainCanvas.state[35] = MainCanvas.state[37] + (MainCanvas.state[14] + 1) * i;
                        MainCanvas.state[36] = MainCanvas.state[28];
                        
                        int cursor = MainCanvas.state[122 + i];
                        int piece = cursor / 14;
                        int tall = cursor % 14;
                        
                        // The highlight and arrows are hidden while the row slides away in phase
                        // 10.
                        if(MainCanvas.dangerLevel != 10 && i == MainCanvas.state[52]) {
                            MainCanvas.frameGraphics.setColor(0x3eef2e);
                            MainCanvas.frameGraphics.fillRect(MainCanvas.state[35] - 1, MainCanvas.state[36] - 1, MainCanvas.state[14] + 2, MainCanvas.state[15] + 2);
                            MainCanvas.drawBlink(MainCanvas.spritesB[5], 0, MainCanvas.state[35] + (MainCanvas.state[14] >> 1), MainCanvas.state[36] + MainCanvas.state[15] + 1 + 8 + 1, 0, 2, 8);
                            MainCanvas.drawBlink(MainCanvas.spritesB[5], 1, MainCanvas.state[35] + (MainCanvas.state[14] >> 1), MainCanvas.state[36] - 1 - 8 - 1, 0, -2, 8);
                        }
                        MainCanvas.sprites[1].paletteIndex = piece;
                        MainCanvas.state[33] = tall;
                        MainCanvas.sprites[1].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[33], MainCanvas.state[35], MainCanvas.state[36], 0, 0, 0);
                    }
                    if(MainCanvas.dangerLevel == 6) {
                        int yPos = MainCanvas.state[36] + MainCanvas.state[16];
                        
                        MainCanvas.drawBlink(MainCanvas.spritesB[5], 2, 168, yPos, -2, 0, 8);
                        MainCanvas.drawBlink(MainCanvas.spritesB[5], 3, 7, yPos, 2, 0, 8);
                    }
                }
                
                MainCanvas.spritesB[1].paletteIndex = 1;
                MainCanvas.spritesB[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[159], 88, MainCanvas.state[28] - 16, 33);
            } else if(MainCanvas.dangerLevel == 1) {
                MainCanvas.drawCenterBox();
            } else if(MainCanvas.dangerLevel == 0) {
                MainCanvas.drawInfoPanel(false);
            } else {
                MainCanvas.drawClock(MainCanvas.idleMs);
            }
        }
        
        if(phase == 2) {
            if(MainCanvas.mode != 0 || MainCanvas.dangerLevel > 0) {
                MainCanvas.drawCounters();
            }
        }
        
        if(phase == 2) {
            //scoreboard
            if(MainCanvas.dangerLevel == 7) {
                MainCanvas.drawScoreboard(true);
            } else if(MainCanvas.dangerLevel == 8) {
                MainCanvas.drawScoreboard(false);
            }
        }
    }
    
}
