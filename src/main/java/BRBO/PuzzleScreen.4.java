package BRBO;

import javax.microedition.lcdui.Graphics;

/**
 * One arithmetic puzzle screen, driven by phase: 0 sets up, 1 updates one frame, 2 draws it.
 * Puzzle state lives in Game.values: slots 5..9 hold the built equation, 10..14 a copy shown on
 * screen, 24..27 the four answer choices and 28 the index of the correct choice.
 */
public final class PuzzleScreen {
	public static void runPhase3(int phase) {
		int v0, v1, v2, v3, n, v5;
		int a, b, d, tmp;
		int half, start;

		if (phase == 0) {
			Game.values = new int[31];
			Game.operators = new String[4];
			Game.startRound();
			Game.values[15] = 0;
			Game.values[19] = 176;
			Game.operators[0] = "+";
			Game.operators[1] = "-";
			Game.operators[2] = "*";
			Game.operators[3] = "/";
			Game.selectMode(2, 0);
			Game.values[23] = 3999;
		}

		if (phase == 1) {
			Game.mode = Game.nextMode;
			if (Game.mode != 1) {
				if (Game.updateTimedMode()) {
					Game.mode = 1;
					Game.nextMode = 1;
					Game.values[23] = 0;
					Game.setCursor(-5, -5);
					Game.saveProgress();
				}
				Game.tickCounter();
			}
			switch (Game.mode) {
			case 0:
				if (Game.updateSelection())
					Game.nextMode = 2;
				break;
			case 1:
				Game.values[23] += Game.frameDelta;
				if (Game.values[23] >= 1500 || (Game.inputMask | Game.inputHeld) != 0)
					Game.closeCenterBox();
				break;
			case 2:
				if (Game.updateAnimation())
					Game.nextMode = 3;
				break;
			case 3:
				Game.values[16] = Game.clockValue * 8 / 100;
				switch (Game.values[16]) {
				case 0:
					// values[16] is the difficulty band taken from the clock, 0..7 when clockValue
					// < 100. values[29] picks the generator below and values[30] the result range
					// [a, b). Cases 0, 1 and 6 ignore the range and get -1.
					switch ((Game.rng.nextInt() & 0x7FFFFFFF) % 3) {
					case 0:
						Game.values[29] = 0;
						break;
					case 1:
						Game.values[29] = 6;
						break;
					case 2:
						Game.values[29] = 1;
						break;
					}
					Game.values[30] = -1;
					break;
				case 1:
					Game.values[29] = 2;
					Game.values[30] = 0;
					break;
				case 2:
					switch ((Game.rng.nextInt() & 0x7FFFFFFF) % 3) {
					case 0:
						Game.values[29] = 2;
						Game.values[30] = 1;
						break;
					case 1:
						Game.values[29] = 3;
						Game.values[30] = 0;
						break;
					case 2:
						Game.values[29] = 7;
						Game.values[30] = 4;
						break;
					}

					break;
				case 3:
					switch ((Game.rng.nextInt() & 0x7FFFFFFF) % 4) {
					case 0:
						Game.values[29] = 2;
						Game.values[30] = 2;
						break;
					case 1:
						Game.values[29] = 3;
						Game.values[30] = 1;
						break;
					case 2:
						Game.values[29] = 7;
						Game.values[30] = 5;
						break;
					case 3:
						Game.values[29] = 4;
						Game.values[30] = 0;
						break;
					}
					break;
				case 4:
					switch ((Game.rng.nextInt() & 0x7FFFFFFF) % 4) {
					case 0:
						Game.values[29] = 2;
						Game.values[30] = 3;
						break;
					case 1:
						Game.values[29] = 3;
						Game.values[30] = 2;
						break;
					case 2:
						Game.values[29] = 4;
						Game.values[30] = 1;
						break;
					case 3:
						Game.values[29] = 5;
						Game.values[30] = 0;
						break;
					}
					break;
				case 5:
					switch ((Game.rng.nextInt() & 0x7FFFFFFF) % 4) {
					case 0:
						Game.values[29] = 3;
						Game.values[30] = 3;
						break;
					case 1:
						Game.values[29] = 4;
						Game.values[30] = 2;
						break;
					case 2:
						Game.values[29] = 5;
						Game.values[30] = 1;
						break;
					case 3:
						Game.values[29] = 8;
						Game.values[30] = 6;
						break;
					}
					break;
				case 6:
					switch ((Game.rng.nextInt() & 0x7FFFFFFF) % 3) {
					case 0:
						Game.values[29] = 4;
						Game.values[30] = 3;
						break;
					case 1:
						Game.values[29] = 5;
						Game.values[30] = 2;
						break;
					case 2:
						Game.values[29] = 8;
						Game.values[30] = 7;
						break;
					}
					break;
				case 7:
					switch ((Game.rng.nextInt() & 0x7FFFFFFF) % 2) {
					case 0:
						Game.values[29] = 5;
						Game.values[30] = 3;
						break;
					case 1:
						Game.values[29] = 8;
						Game.values[30] = 8;
						break;
					}
					break;
				}
				switch (Game.values[30]) {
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
				switch (Game.values[29]) {
				case 0: {
					// Weighted pick of 20 one-digit pairs with v1 <= v2 and a sum of at most 9.
					// For n = 10, v1 = 2 and v2 = 4.
					n = (Game.rng.nextInt() & 0x7FFFFFFF) % 20;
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
					n = (Game.rng.nextInt() & 0x7FFFFFFF) % 25;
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
					n = (Game.rng.nextInt() & 0x7FFFFFFF) % n;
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
					n = (Game.rng.nextInt() & 0x7FFFFFFF) % n;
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
					n = (Game.rng.nextInt() & 0x7FFFFFFF) % n;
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
					n = (Game.rng.nextInt() & 0x7FFFFFFF) % n;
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
					switch ((Game.rng.nextInt() & 0x7FFFFFFF) % 6) {
					case 0:
						v1 = 0;
						v2 = (Game.rng.nextInt() & 0x7FFFFFFF) % 9 + 1;
						break;
					case 1:
						v1 = 1;
						v2 = (Game.rng.nextInt() & 0x7FFFFFFF) % 9 + 1;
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
					n = (Game.rng.nextInt() & 0x7FFFFFFF) % n;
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
					n = (Game.rng.nextInt() & 0x7FFFFFFF) % n;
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
				if (Game.values[29] <= 5) {
					switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 2)) {
					case 0:
						Game.values[6] = 0;
						Game.values[8] = v0;
						switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							Game.values[5] = v1;
							Game.values[7] = v2;
							break;
						case 1:
							Game.values[5] = v2;
							Game.values[7] = v1;
						}
						break;
					case 1:
						Game.values[6] = 1;
						Game.values[5] = v0;
						switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							Game.values[7] = v1;
							Game.values[8] = v2;
							break;
						case 1:
							Game.values[7] = v2;
							Game.values[8] = v1;
						}
						break;
					}
				} else
					switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 2)) {
					case 0:
						Game.values[6] = 2;
						Game.values[8] = v0;
						switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							Game.values[5] = v1;
							Game.values[7] = v2;
							break;
						case 1:
							Game.values[5] = v2;
							Game.values[7] = v1;
						}
						break;
					case 1:
						Game.values[6] = 3;
						Game.values[5] = v0;
						switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 2)) {
						case 0:
							Game.values[7] = v1;
							Game.values[8] = v2;
							break;
						case 1:
							Game.values[7] = v2;
							Game.values[8] = v1;
						}
						// Keeps a 0 factor out of the divisor slot, so a division never shows "/
						// 0".
						if (Game.values[7] == 0) {
							tmp = Game.values[7];
							Game.values[7] = Game.values[8];
							Game.values[8] = tmp;
						}
						break;
					}
				// values[9] is the slot to hide: 0, 2 or 3 are numbers, 1 is the operator. Slot 1
				// is only picked by the final branch, and the earlier branches cover every op
				// value, so that branch is never reached.
				if (Game.values[8] == 0) {
					switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 2)) {
					case 0:
						Game.values[9] = Game.values[5] == 0 ? 0 : 2;
						break;
					case 1:
						Game.values[9] = 3;
						break;
					}
				} else if (Game.values[7] == 1) {
					switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 3)) {
					case 0:
						Game.values[9] = 0;
						break;
					case 1:
						Game.values[9] = 2;
						break;
					case 2:
						Game.values[9] = 3;
						break;
					}
				} else if ((Game.values[5] == 2 && Game.values[7] == 2)
						|| (Game.values[6] == 0 || Game.values[6] == 2)) {
					switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 3)) {
					case 0:
						Game.values[9] = 0;
						break;
					case 1:
						Game.values[9] = 2;
						break;
					case 2:
						Game.values[9] = 3;
						break;
					}
				} else if ((Game.values[5] == 4 && Game.values[7] == 2)
						|| (Game.values[6] == 1 || Game.values[6] == 3)) {
					switch (((Game.rng.nextInt() & 0x7FFFFFFF) % 3)) {
					case 0:
						Game.values[9] = 0;
						break;
					case 1:
						Game.values[9] = 2;
						break;
					case 2:
						Game.values[9] = 3;
						break;
					}
				} else
					Game.values[9] = (Game.rng.nextInt() & 0xFFFF) % 4;

				Game.values[10] = Game.values[5];
				Game.values[11] = Game.values[6];
				Game.values[12] = Game.values[7];
				Game.values[13] = Game.values[8];
				Game.values[14] = Game.values[9];

				if (Game.values[14] == 1) {
					// With the operator hidden, the four choices are the four operators in order,
					// so the answer index equals the op code.
					Game.values[28] = Game.values[11];
				} else {
					// Builds four choices that share the tens digit of the hidden number and have
					// different units. The offsets 1-3, 4-6 and 7-9 never meet, so no choice
					// repeats the answer or another choice.
					Game.values[28] = Game.randomRange(0, 3);
					Game.values[24 + Game.values[28]] = Game.values[10 + Game.values[14]];
					a = Game.values[24 + Game.values[28]] / 10;
					b = Game.values[24 + Game.values[28]] % 10;
					Game.values[24 + (Game.values[28] + 1) % 4] = a * 10
							+ (b + Game.randomRange(1, 3)) % 10;
					Game.values[24 + (Game.values[28] + 2) % 4] = a * 10
							+ (b + Game.randomRange(4, 6)) % 10;
					Game.values[24 + (Game.values[28] + 3) % 4] = a * 10
							+ (b + Game.randomRange(7, 9)) % 10;
				}

				Game.values[19] = 176;
				Game.nextMode = 4;
				break;
			case 4:
				// values[19] is a horizontal offset. It moves in by 44 per frame, so from 176 the
				// panel settles after 4 frames.
				Game.values[19] -= 44;
				if (Game.values[19] <= 0) {
					Game.frameIndex = 0;
					Game.selectedSlot = -1;
					Game.nextMode = 5;
				}
				break;
			case 5:
				Game.moveSelection(0, 4);
				// Confirms the choice on either key bit. Right goes to mode 6, wrong to mode 7,
				// and both wait before mode 8 starts a new puzzle.
				if ((Game.inputMask & 0x40020) != 0) {
					if (Game.isSelected(Game.values[28]))
						Game.nextMode = 6;
					else
						Game.nextMode = 7;
				}
				break;
			case 8:
				if (Game.values[19] >= 176) {
					Game.values[19] = 176;
					Game.nextMode = 3;
				} else {
					// Slides the panel back with growing steps. The 0 offset is bumped to 1 first,
					// since shifting 0 would never reach 176.
					Game.values[19] <<= 2;
					if (Game.values[19] == 0)
						Game.values[19] = 1;
				}
				break;
			case 6:
			case 7:
				if (Game.waitTimer())
					Game.nextMode = 8;
				break;
			}
		}

		if (phase == 2) {
			Game.drawTopBar(Game.frameGraphics, Game.strings[4]);
			Game.drawTimer();
			Game.sprites[2].layer = 3;
			if (Game.mode == 2 || Game.mode == 1 || Game.mode == 0) {
				if (Game.mode == 1)
					Game.drawCenterBox();
				else if (Game.mode == 0)
					Game.drawSelection(false);
				else if (Game.mode == 2)
					Game.drawClock(Game.timeLeft);
			} else {
				d = Game.values[19];
				if (Game.mode == 4)
					d = -Game.values[19];
				Game.frameGraphics.setColor(Game.background);
				Game.frameGraphics.fillRect(d, 48, 176, 44);
				Game.frameGraphics.setColor(0xFFFFFF);
				Game.frameGraphics.fillRect(d, 48, 176, 1);
				Game.frameGraphics.fillRect(d, 48 + 43, 176, 1);
				Game.sprites[2].drawNumber(Game.frameGraphics, Game.values[10], d + 24, 62, 17);
				Game.sprites[2].drawText(Game.frameGraphics, Game.operators[Game.values[11]], d + 56, 62, 17);
				Game.sprites[2].drawNumber(Game.frameGraphics, Game.values[12], d + 88, 62, 17);
				Game.sprites[2].drawText(Game.frameGraphics, "=", d + 120, 62, 17);
				Game.sprites[2].drawNumber(Game.frameGraphics, Game.values[13], d + 152, 62, 17);
				// slot 3 (the result) sits after the "=" sign
				b = 32 * (Game.values[14] == 3 ? Game.values[14] + 1 : Game.values[14]);
				Game.frameGraphics.setColor(0x383838);
				Game.frameGraphics.fillRect(b + d + 24 - 18, 60, 36, 21);
				tmp = 24 + b + d;
				if (Game.mode == 6 || Game.mode == 7 || Game.mode == 8) {
					if (Game.values[14] == 1)
						Game.sprites[2].drawText(Game.frameGraphics, Game.operators[0 + Game.values[28]], tmp, 62, 17);
					else
						Game.sprites[2].drawNumber(Game.frameGraphics, Game.values[24 + Game.values[28]], tmp, 62, 17);
				} else
					Game.sprites[2].drawText(Game.frameGraphics, "?", tmp, 62, 17);
				if (Game.mode >= 5 && Game.mode <= 7) {
					Game.frameGraphics.setColor(Game.background);
					Game.frameGraphics.fillRect(0, 132, 176, 44);
					Game.frameGraphics.setColor(0x383838);
					Game.frameGraphics.drawLine(0, 131, 176, 131);
					Game.frameGraphics.drawLine(0, 176, 176, 176);
					Game.frameGraphics.fillRect(0 + 44 * Game.selectedSlot, 132, 44, 44);
					Game.drawSpriteFlipped(Game.sprites[5], 0, 0 + 44 * Game.selectedSlot + 22, 187, 0, +1, Graphics.LEFT);
					Game.drawSpriteFlipped(Game.sprites[5], 1, 0 + 44 * Game.selectedSlot + 22, 121, 0, -1, Graphics.LEFT);
					Game.sprites[2].layer = 3;
					if (Game.values[14] == 1)
						for (int i = 0; i < 4; i++)
							Game.sprites[2].drawText(Game.frameGraphics, Game.operators[0 + i], (22 + i * 44), 146, 17);
					else
						for (int i = 0; i < 4; i++)
							Game.sprites[2].drawNumber(Game.frameGraphics, Game.values[24 + i], (22 + i * 44), 146, 17);
					Game.sprites[1].layer = 1;
					Game.sprites[1].drawText(Game.frameGraphics, Game.strings[157], 88, 189, 1);
				}
			}
			if (Game.mode == 6)
				Game.drawScoreboard(true);
			else if (Game.mode == 7)
				Game.drawScoreboard(false);
			if (Game.idleCount != 0 || Game.mode > 0)
				Game.drawCounters();
		}
	}
}
