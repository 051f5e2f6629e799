package BRBO;

public final class SequenceRound {

	private static final int SCREEN_W = 176;

    public static void run(int event) {

		if (event == 0) {
			
			MainCanvas.state = new int[116];
			
			MainCanvas.startRound();
			MainCanvas.chooseNextState(2, 0);
			MainCanvas.uiSprites[1].paletteIndex = 1;
			MainCanvas.uiSprites[1].measureText(MainCanvas.strings[162]);
			// The widths are measured once at start, so phase 5 can lay out the prompt without
			// measuring each frame.
			MainCanvas.state[110] = Sprite.textWidth;
			MainCanvas.uiSprites[1].measureText(MainCanvas.strings[164 + MainCanvas.state[67]] + " " + MainCanvas.strings[163]);
			MainCanvas.state[111] = Sprite.textWidth;
			// Starting the wait counter at 3999, above 1500, means the first pass through phase 1
			// ends at once.
			MainCanvas.state[109] = 3999;

		}

		if (event == 1) {

			// A phase change asked for during the last update only takes effect here at the start
			// of the next one.
			MainCanvas.subState = MainCanvas.nextState;
			if (MainCanvas.subState != 1) {

				// When the timed mode ends, play is forced back to phase 1 with a fresh wait and
				// progress is saved.
				if (MainCanvas.updateTimedMode()) {

                    MainCanvas.nextState = 1;
                    MainCanvas.subState = 1;
					MainCanvas.state[109] = 0;

                    MainCanvas.setSoftKeys(-5, -5);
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

			switch (MainCanvas.subState) {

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
						int pattern = MainCanvas.randomRange(MainCanvas.patternStarts[MainCanvas.state[114] - 1], MainCanvas.patternStarts[MainCanvas.state[114]] - 1);

						for (int j = 0; j < MainCanvas.state[103]; j++) {

							MainCanvas.state[78 + j] = MainCanvas.cellPatterns[pattern][j];

						}

					}

					

					// The answer slot is chosen from the shown sequence; masking with 65535 keeps
					// the value non-negative before the modulo, so the index stays in
					// 0..vars[103]-1.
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
					// Swaps the target from slot 0 into a random slot answerSlot; when answerSlot is 0 nothing
					// moves. vars[115] then records where the answer sits for the check in phase
					// 5.
					if ((answerSlot = MainCanvas.randomRange(0, MainCanvas.state[104] - 1)) != 0) {

						MainCanvas.state[87] = MainCanvas.state[68];
						MainCanvas.state[88] = MainCanvas.state[73];
						MainCanvas.state[68] = MainCanvas.state[68 + answerSlot]; // 68 - правильный ответ
						MainCanvas.state[73] = MainCanvas.state[73 + answerSlot]; // 73 - правильный ответ
						MainCanvas.state[68 + answerSlot] = MainCanvas.state[87];
						MainCanvas.state[73 + answerSlot] = MainCanvas.state[88];

					}

					MainCanvas.state[115] = answerSlot;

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
							MainCanvas.answerTime = 0;

						}

					}

				break;

				case 5:	// выбор ответа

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
				
				case 0:	// рисует меню

                    MainCanvas.drawInfoPanel(false);

					break;

				case 1:

                    MainCanvas.drawCenterBox();

					break;

				case 2: // анимация диалоговой кляксы?
					
					MainCanvas.drawCountdown(MainCanvas.countdownMs);
					
					break;

				case 4:	// рисует текущий предмет демонстрационной последовательности

					MainCanvas.uiSprites[2].paletteIndex = 3;
					MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, MainCanvas.strings[160], SCREEN_W / 2, 30, 1);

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

					if (MainCanvas.subState == 5) { // рисует диалоговую кляксу, которая с ответом

						MainCanvas.uiSprites[1].paletteIndex = 1;
						MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[161], SCREEN_W / 2, 134, 1);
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
					MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, MainCanvas.state[105] + MainCanvas.selIndex * MainCanvas.state[107], 146, 0, -1, 4);
					MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, MainCanvas.state[105] + MainCanvas.selIndex * MainCanvas.state[107], 154 + 41, 0, 1, 4); // 195

					// цикл рисует варианты ответа
					for (int i = 0; i < MainCanvas.state[104]; i++) {

						MainCanvas.sprites[0].paletteIndex = (MainCanvas.state[73 + i]);
						MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[68 + i], MainCanvas.state[106] + i * MainCanvas.state[107], 148 + 9, 0, 0, 0);

					}

					if (MainCanvas.subState == 6) { // правильный ответ

						MainCanvas.drawAnswerFeedback(true);

					} else if (MainCanvas.subState == 7) { // неправильный ответ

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
