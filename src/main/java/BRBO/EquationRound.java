package BRBO;

import javax.microedition.lcdui.Graphics;

/**
 * One arithmetic puzzle screen, driven by event: 0 sets up, 1 updates one frame, 2 draws it. Puzzle
 * state lives in MainCanvas.state: slots 5..9 hold the built equation, 10..14 a copy shown on
 * screen, 24..27 the four answer choices and 28 the index of the correct choice.
 */
public final class EquationRound {

	public static void run(int event) {
		int result, operandA, operandB, runningWeight, n, v5;
		int a, b, d, tmp;
		int half, start;

		if (event == 0) {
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

		if (event == 1) {
			MainCanvas.subState = MainCanvas.nextState;
			if (MainCanvas.subState != 1) {
				if (MainCanvas.updateTimedMode()) {
					MainCanvas.subState = 1;
					MainCanvas.nextState = 1;
					MainCanvas.state[23] = 0;
					MainCanvas.setSoftKeys(-5, -5);
					MainCanvas.saveProgress();
				}
				MainCanvas.tickCounter();
			}
			switch (MainCanvas.subState) {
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
				MainCanvas.state[16] = MainCanvas.playerLevel * 8 / 100;
				switch (MainCanvas.state[16]) {
				case 0:
					// state[16] is the difficulty band taken from the level, 0..7 when playerLevel
					// < 100. state[29] picks the generator below and state[30] the result range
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
				result = operandA = operandB = 0;
				switch (MainCanvas.state[29]) {
				case 0: {
					// Weighted pick of 20 one-digit pairs with operandA <= operandB and a sum of at
					// most 9. For n = 10, operandA = 2 and operandB = 4.
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 20;
					if (n < 8) {
						operandA = 1;
						operandB = n + 1;
					} else if (n < 14) {
						operandA = 2;
						operandB = n - 8 + 2;
					} else if (n < 18) {
						operandA = 3;
						operandB = n - 14 + 3;
					} else {
						operandA = 4;
						operandB = n - 18 + 4;
					}
					result = operandA + operandB;
					break;
				}
				case 1: {
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 25;
					if (n < 9) {
						operandA = 9;
						operandB = n + 1;
					} else if (n < 16) {
						operandA = 8;
						operandB = n - 9 + 2;
					} else if (n < 21) {
						operandA = 7;
						operandB = n - 16 + 3;
					} else if (n < 24) {
						operandA = 6;
						operandB = n - 21 + 3;
					} else {
						operandA = 5;
						operandB = n - 24 + 4;
					}
					result = operandA + operandB;
					break;
				}
				case 2: {
					// sum in [a, b) without carry, weighted by its last digit
					for (n = 0, d = a; d < b; d++)
						n += d % 10;
					// Picks a weighted position, so each result d is chosen in proportion to d %
					// 10. For [12, 33) the weights add up to 89; a draw of 0 lands on d = 12 with
					// operandB = 2, operandA = 10.
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (runningWeight = 0, d = a; d < b; d++) {
						runningWeight += d % 10;
						if (n < runningWeight) {
							result = d;
							operandB = runningWeight - n;
							operandA = result - operandB;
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
					for (runningWeight = 0, d = a; d < b; d++) {
						if (d > 10 + d % 10)
							runningWeight += 9 - d % 10;
						if (n < runningWeight) {
							result = d;
							// operandB is at least 10 - (9 - d % 10) = d % 10 + 1, so the units
							// digit of operandB is larger than that of result, and
							// operandA = result - operandB borrows. For d = 23 the weight is 6 and
							// operandB runs 9..4.
							operandB = 10 - (runningWeight - n);
							operandA = result - operandB;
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
						// This sum has to match the per-d count in the loop below, or the draw
						// lands past the last d and no operands are set.
						n += (d % 10 + 1) * (half / 10 - 1)
								+ ((d % 10 + 1 < half % 10 + 1 ? d : half) % 10 + 1);
					}
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (runningWeight = 0, d = start; d < b; d++) {
						half = d / 2;
						v5 = d % 10 + 1;
						tmp = v5 * (half / 10 - 1)
								+ (v5 < half % 10 + 1 ? v5 : half % 10 + 1);
						runningWeight += tmp;
						if (n < runningWeight) {
							result = d;
							tmp = n - (runningWeight - tmp);
							// Splits the offset inside this d into tens and units: row tmp / v5
							// gives tens 1.., column tmp % v5 gives units 0..d % 10, so operandA
							// and operandB never carry. For d = 24, v5 = 5 and offset 6 give
							// operandB = 21, operandA = 3.
							operandB = (tmp / v5 + 1) * 10 + tmp % v5;
							operandA = result - operandB;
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
					for (runningWeight = 0, d = start; d < b; d++) {
						half = d / 2;
						v5 = 9 - d % 10;
						tmp = half % 10 - d % 10;
						tmp = v5
								* (half / 10 - 1)
								+ (0 > tmp ? 0
										: tmp);
						runningWeight += tmp;
						if (n < runningWeight) {
							result = d;
							tmp = n - (runningWeight - tmp);
							// Units of operandB start at d % 10 + 1, so adding operandA + operandB
							// carries. Each d has 9 - d % 10 units choices per tens row, with
							// half / 10 - 1 rows plus a partial row.
							operandB = (tmp / v5 + 1) * 10 + tmp % v5 + d % 10 + 1;
							operandA = result - operandB;
							break;
						}
					}
					break;
				}
				case 6: {
					switch ((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 6) {
					case 0:
						operandA = 0;
						operandB = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 9 + 1;
						break;
					case 1:
						operandA = 1;
						operandB = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 9 + 1;
						break;
					case 2:
						operandA = 2;
						operandB = 2;
						break;
					case 3:
						operandA = 2;
						operandB = 3;
						break;
					case 4:
						operandA = 2;
						operandB = 4;
						break;
					case 5:
						operandA = 3;
						operandB = 3;
						break;
					}
					result = operandA * operandB;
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
						runningWeight = 9 < b / d ? 9 : b / d;
						n += runningWeight - v5 + 1;
					}
					n = (MainCanvas.rng.nextInt() & 0x7FFFFFFF) % n;
					for (runningWeight = 0, d = 2; a / d > 9;)
						d++;
					for (; b / d > d; d++) {
						v5 = a / d + (a % d == 0 ? 0 : 1);
						v5 = d > v5 ? d : v5;
						tmp = (9 < b / d ? 9 : b / d) - v5 + 1;
						runningWeight += tmp;
						if (n < runningWeight) {
							operandA = d;
							operandB = v5 + (n - (runningWeight - tmp));
							result = operandA * operandB;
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
					for (runningWeight = 0, d = 2; b / d > 9; d++) {
						v5 = a / d + (a % d == 0 ? 0 : 1);
						v5 = 10 > v5 ? 10 : v5;
						tmp = b / d - v5 + 1;
						runningWeight += tmp;
						if (n < runningWeight) {
							operandA = d;
							operandB = v5 + (n - (runningWeight - tmp));
							result = operandA * operandB;
							break;
						}
					}
					break;
				}
				}
				// Generators 0..5 build a sum, 6..8 a product. The equation is stored either as
				// operandA op operandB = result (op 0 or 2) or as its inverse result op operandA =
				// operandB (op 1 or 3), with the two operands shuffled.
				if (MainCanvas.state[29] <= 5) {
					switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
					case 0:
						MainCanvas.state[6] = 0;
						MainCanvas.state[8] = result;
						switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							MainCanvas.state[5] = operandA;
							MainCanvas.state[7] = operandB;
							break;
						case 1:
							MainCanvas.state[5] = operandB;
							MainCanvas.state[7] = operandA;
						}
						break;
					case 1:
						MainCanvas.state[6] = 1;
						MainCanvas.state[5] = result;
						switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							MainCanvas.state[7] = operandA;
							MainCanvas.state[8] = operandB;
							break;
						case 1:
							MainCanvas.state[7] = operandB;
							MainCanvas.state[8] = operandA;
						}
						break;
					}
				} else
					switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
					case 0:
						MainCanvas.state[6] = 2;
						MainCanvas.state[8] = result;
						switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							MainCanvas.state[5] = operandA;
							MainCanvas.state[7] = operandB;
							break;
						case 1:
							MainCanvas.state[5] = operandB;
							MainCanvas.state[7] = operandA;
						}
						break;
					case 1:
						MainCanvas.state[6] = 3;
						MainCanvas.state[5] = result;
						switch (((MainCanvas.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							MainCanvas.state[7] = operandA;
							MainCanvas.state[8] = operandB;
							break;
						case 1:
							MainCanvas.state[7] = operandB;
							MainCanvas.state[8] = operandA;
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
				// state[9] is the slot to hide: 0, 2 or 3 are numbers, 1 is the operator. Slot 1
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
				// state[19] is a horizontal offset. It moves in by 44 per frame, so from 176 the
				// panel settles after 4 frames.
				MainCanvas.state[19] -= 44;
				if (MainCanvas.state[19] <= 0) {
					MainCanvas.answerTime = 0;
					MainCanvas.selIndex = -1;
					MainCanvas.nextState = 5;
				}
				break;
			case 5:
				MainCanvas.moveSelection(0, 4);
				// Confirms the choice on either key bit. Right goes to sub-state 6, wrong to
				// sub-state 7, and both wait before sub-state 8 starts a new puzzle.
				if ((MainCanvas.keysPressed & 0x40020) != 0) {
					if (MainCanvas.checkAnswer(MainCanvas.state[28]))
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

		if (event == 2) {
			MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[4]);
			MainCanvas.drawTimer();
			MainCanvas.uiSprites[2].paletteIndex = 3;
			if (MainCanvas.subState == 2 || MainCanvas.subState == 1 || MainCanvas.subState == 0) {
				if (MainCanvas.subState == 1)
					MainCanvas.drawCenterBox();
				else if (MainCanvas.subState == 0)
					MainCanvas.drawInfoPanel(false);
				else if (MainCanvas.subState == 2)
					MainCanvas.drawCountdown(MainCanvas.countdownMs);
			} else {
				d = MainCanvas.state[19];
				if (MainCanvas.subState == 4)
					d = -MainCanvas.state[19];
				MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
				MainCanvas.frameGraphics.fillRect(d, 48, 176, 44);
				MainCanvas.frameGraphics.setColor(0xFFFFFF);
				MainCanvas.frameGraphics.fillRect(d, 48, 176, 1);
				MainCanvas.frameGraphics.fillRect(d, 48 + 43, 176, 1);
				MainCanvas.uiSprites[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[10], d + 24, 62, 17);
				MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, MainCanvas.labels[MainCanvas.state[11]], d + 56, 62, 17);
				MainCanvas.uiSprites[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[12], d + 88, 62, 17);
				MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, "=", d + 120, 62, 17);
				MainCanvas.uiSprites[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[13], d + 152, 62, 17);
				// slot 3 (the result) sits after the "=" sign
				b = 32 * (MainCanvas.state[14] == 3 ? MainCanvas.state[14] + 1 : MainCanvas.state[14]);
				MainCanvas.frameGraphics.setColor(0x383838);
				MainCanvas.frameGraphics.fillRect(b + d + 24 - 18, 60, 36, 21);
				tmp = 24 + b + d;
				if (MainCanvas.subState == 6 || MainCanvas.subState == 7 || MainCanvas.subState == 8) {
					if (MainCanvas.state[14] == 1)
						MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0 + MainCanvas.state[28]], tmp, 62, 17);
					else
						MainCanvas.uiSprites[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[24 + MainCanvas.state[28]], tmp, 62, 17);
				} else
					MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, "?", tmp, 62, 17);
				if (MainCanvas.subState >= 5 && MainCanvas.subState <= 7) {
					MainCanvas.frameGraphics.setColor(MainCanvas.barColor);
					MainCanvas.frameGraphics.fillRect(0, 132, 176, 44);
					MainCanvas.frameGraphics.setColor(0x383838);
					MainCanvas.frameGraphics.drawLine(0, 131, 176, 131);
					MainCanvas.frameGraphics.drawLine(0, 176, 176, 176);
					MainCanvas.frameGraphics.fillRect(0 + 44 * MainCanvas.selIndex, 132, 44, 44);
					MainCanvas.drawBlink(MainCanvas.uiSprites[5], 0, 0 + 44 * MainCanvas.selIndex + 22, 187, 0, +1, 4);
					MainCanvas.drawBlink(MainCanvas.uiSprites[5], 1, 0 + 44 * MainCanvas.selIndex + 22, 121, 0, -1, 4);
					MainCanvas.uiSprites[2].paletteIndex = 3;
					if (MainCanvas.state[14] == 1)
						for (int i = 0; i < 4; i++)
							MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, MainCanvas.labels[0 + i], (22 + i * 44), 146, 17);
					else
						for (int i = 0; i < 4; i++)
							MainCanvas.uiSprites[2].drawNumber(MainCanvas.frameGraphics, MainCanvas.state[24 + i], (22 + i * 44), 146, 17);
					MainCanvas.uiSprites[1].paletteIndex = 1;
					MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[157], 88, 189, Graphics.HCENTER);
				}
			}
			if (MainCanvas.subState == 6)
				MainCanvas.drawAnswerFeedback(true);
			else if (MainCanvas.subState == 7)
				MainCanvas.drawAnswerFeedback(false);
			if (MainCanvas.mode != 0 || MainCanvas.subState > 0)
				MainCanvas.drawCounters();
		}
	}
}
