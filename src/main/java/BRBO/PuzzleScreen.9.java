package BRBO;

public final class PuzzleScreen {

	public static void runFrame(int mode) {
		int i;
		switch (mode) {
		case 0:
			Game.state = new int[60];
			Game.state[4] = 0;
			Game.startRound();
			Game.state[55] = 0;
			Game.selectMode(2, 0);
			Game.state[58] = 0;
			Game.state[59] = 3999;
			break;
		case 1:
			Game.currentPhase = Game.nextPhase;
			if (Game.currentPhase != 1) {
				if (Game.updateTimedMode()) {
					Game.nextPhase = 1;
					Game.currentPhase = 1;
					Game.state[59] = 0;
					Game.setCursor(-5, -5);
					Game.saveProgress();
				}
				Game.tickCounter();
			}
			if (Game.currentPhase == 6) {
				Game.state[55] += Game.frameDelta;
				if (Game.state[55] > 500 || (Game.pressedKeys | Game.heldKeys) != 0) {
					Game.state[55] = 0;
					Game.nextPhase = 7;
				}
			}
			switch (Game.currentPhase) {
			case 0:
				if (Game.cancelAction()) {
					Game.nextPhase = 2;
				}
				break;
			case 1:
				Game.state[59] += Game.frameDelta;
				if (Game.state[59] < 1500 && (Game.pressedKeys | Game.heldKeys) == 0) {
					break;
				}
				Game.hasInput();
				break;
			case 2:
				if (Game.updateAnimation()) {
					Game.nextPhase = 3;
				}
				break;
			case 3:
				// path length, visible steps and step delay depend on the level
				if (Game.level < 12) {
					Game.state[1] = 4;
					// state[1] is the path length, state[0] is how many of the latest steps stay
					// visible, and state[2] is the delay in ms per revealed step. For example,
					// level 20 gives 5 steps, 5 visible and a 380 ms delay.
					Game.state[0] = Game.state[1] - (int)Game.level / 12;
					Game.state[2] = 600 - 20 * (int)Game.level;
				} else if (Game.level < 37) {
					Game.state[1] = 5;
					if (Game.level > 29) {
						Game.state[0] = 3;
						Game.state[2] = 260;
					} else {
						Game.state[0] = Game.state[1] - (int)(Game.level - 12) / 9;
						Game.state[2] = 500-15*(Game.level-12);
					}
				} else if (Game.level < 53) {
					Game.state[1] = 6;
					Game.state[0] = Game.state[1] - (int)(Game.level - 37) / 6;
					Game.state[2] = 500-10*(Game.level-37);
				} else if (Game.level < 69) {
					Game.state[1] = 7;
					Game.state[0] = Game.state[1] - (int)(Game.level - 53) / 4;
					Game.state[2] = 400-10*(Game.level-53);
				} else if (Game.level < 84) {
					Game.state[1] = 8;
					Game.state[0] = Game.state[1] - (int)(Game.level - 69) / 3;
					Game.state[2] = 300-5*(Game.level-69);
				} else {
					Game.state[1] = 9;
					Game.state[0] = Game.state[1] - (int)(Game.level - 84) / 2;
					Game.state[2] = 200;
				}
				// retry random walks on the 5x5 grid until one of the full length is found
				Game.state[5] &= ~0x1;
				// Each attempt starts from a cleared 5x5 visited grid and direction lists, so a
				// walk that hits a dead end leaves nothing behind. An attempt only succeeds once
				// all state[1] steps are placed.
				while ((Game.state[5]&0x1) == 0) {
					for (Game.state[9] = 0; Game.state[9] < 9; ++Game.state[9]) {
						Game.state[10 + Game.state[9]] = 0;
						Game.state[19 + Game.state[9]] = 0;
					}
					for (Game.state[9] = 0; Game.state[9] < 25; ++Game.state[9]) {
						Game.state[28 + Game.state[9]] = 0;
					}
					// The start cell is also copied to state[56] and state[57], because drawing
					// replays the path from there while state[6] and state[7] move along it.
					Game.state[56] = Game.state[6] = (Game.rng.nextInt() & 0xffff) % 5;
					Game.state[57] = Game.state[7] = (Game.rng.nextInt() & 0xffff) % 5;
					// The visited grid is row-major: cell (row, col) is state[28 + 5*row + col],
					// so (2,3) is state[41]. This line marks the start cell as used.
					Game.state[28 + 5 * Game.state[6] + Game.state[7]] = 1;
					for (Game.state[9] = 0; Game.state[9] < Game.state[1]; ++Game.state[9]) {
						// Bits 0x2, 0x4, 0x8 and 0x10 mark the free neighbours up, down, left and
						// right, and 0x20 marks that a step was taken. All are rebuilt for every
						// step.
						Game.state[5] &= ~0x20;
						Game.state[5] &= ~0x2;
						Game.state[5] &= ~0x4;
						Game.state[5] &= ~0x8;
						Game.state[5] &= ~0x10;
						if ((Game.state[6] > 0) && (Game.state[(28 + 5 * (Game.state[6] - 1) + Game.state[7])] == 0)) {
							Game.state[5] |= 0x2;
						}
						if ((Game.state[7] > 0) && (Game.state[(28 + 5 * Game.state[6] + Game.state[7] - 1)] == 0)) {
							Game.state[5] |= 0x8;
						}
						if ((Game.state[6] < 4) && (Game.state[(28 + 5 * (Game.state[6] + 1) + Game.state[7])] == 0)) {
							Game.state[5] |= 0x4;
						}
						if ((Game.state[7] < 4) && (Game.state[(28 + 5 * Game.state[6] + Game.state[7] + 1)] == 0)) {
							Game.state[5] |= 0x10;
						}

						// Direction codes 1 to 4 map to bits 0x2, 0x4, 0x8 and 0x10, which is why
						// 1 << code tests whether the previous direction is still open.
						if ((Game.state[9] > 0) && (Game.state[5] & (1 << Game.state[10 + Game.state[9] - 1])) != 0) {
							// sometimes repeat the previous direction
							if (((Game.rng.nextInt() & 0xffff) % 100) < 30 - (int)Game.level / 5) {
								Game.state[10 + Game.state[9]] = Game.state[10 + Game.state[9] - 1];
								Game.state[19 + Game.state[9]] = Game.state[19 + Game.state[9] - 1];
								switch (Game.state[10 + Game.state[9] - 1]) {
								case 1:
									--Game.state[6];
									break;
								case 2:
									++Game.state[6];
									break;
								case 3:
									--Game.state[7];
									break;
								case 4:
									++Game.state[7];
								}
								Game.state[28 + 5 * Game.state[6] + Game.state[7]] = 1;
								continue;
							}
							// If the previous direction is not repeated, it is removed from the
							// choices, so the next move always turns.
							switch(Game.state[10 + Game.state[9] - 1]) {
								case 1:
									Game.state[5] &= ~0x2;
									break;
								case 2:
									Game.state[5] &= ~0x4;
									break;
								case 3:
									Game.state[5] &= ~0x8;
									break;
								case 4:
									Game.state[5] &= ~0x10;
							}
						}

						// dead end: start over
						if ((Game.state[5] & 0x2) == 0 && (Game.state[5] & 0x8) == 0 && (Game.state[5] & 0x4) == 0 && (Game.state[5] & 0x10) == 0) {
							break;
						}
						// The loop redraws 0 to 3 until it hits an open direction. It always ends,
						// because the dead-end check above guarantees at least one bit is set.
						while ((Game.state[5] & 0x20) == 0) {
							switch((Game.rng.nextInt() & 0xffff) % 4) {
							case 0:
								if ((Game.state[5] & 0x2) != 0) {
									Game.state[10 + Game.state[9]] = 1;
									// state[19+i] keeps the key mask that is accepted for step i.
									// Each value pairs two key bits, and the masks at 236-243
									// check the same pairs.
									Game.state[19 + Game.state[9]] = 32784;
									Game.state[5] |= 0x20;
									--Game.state[6];
								}
								break;
							case 1:
								if ((Game.state[5] & 0x4) != 0) {
									Game.state[10 + Game.state[9]] = 2;
									Game.state[19 + Game.state[9]] = 65600;
									Game.state[5] |= 0x20;
									++Game.state[6];
								}
								break;
							case 2:
								if ((Game.state[5] & 0x8) != 0) {
									Game.state[10 + Game.state[9]] = 3;
									Game.state[19 + Game.state[9]] = 16388;
									Game.state[5] |= 0x20;
									--Game.state[7];
								}
								break;
							case 3:
								if ((Game.state[5] & 0x10) != 0) {
									Game.state[10 + Game.state[9]] = 4;
									Game.state[19 + Game.state[9]] = 131328;
									Game.state[5] |= 0x20;
									++Game.state[7];
								}
								break;
							}
							Game.state[28 + 5 * Game.state[6] + Game.state[7]] = 1;
						}
						// The success bit is set only after the last step, so a break on a dead
						// end leaves bit 0x1 clear and the outer loop retries.
						if (Game.state[9]==Game.state[1]-1) {
							Game.state[5] |= 0x1;
						}
					}
				}
				Game.state[3] = 1;
				Game.state[55] = 0;
				Game.nextPhase = 4;
				Game.state[55] = 0;
				break;
			case 4:
				Game.state[55] += Game.frameDelta;
				if (Game.state[55] > 500) {
					Game.state[55] = 0;
					Game.nextPhase = 5;
				}
				break;
			case 5:
				Game.state[55] += Game.frameDelta;
				if (Game.state[55] > Game.state[2]) {
					Game.state[55] = 0;
					// state[3] counts the revealed steps and is reset to 0 so that the input
					// phases can use it as the index of the next expected step.
					if (++Game.state[3] > Game.state[1]) {
						Game.state[3] = 0;
						Game.nextPhase = 6;
						Game.waitCount = 0;
					}
				}
				break;
			case 6:
			case 7:
				i = 0;
				// Input is ignored unless one of the direction keys in 0x3c154 is pressed. A wrong
				// key records the direction that was entered, so the drawing shows the mistake,
				// and then fails the round.
				if ((Game.pressedKeys & 0x3c154) != 0) {
					if ((Game.pressedKeys & Game.state[19 + Game.state[3]]) != 0) {
						++Game.state[3];
						// The round is won once state[3] reaches the path length.
						if (Game.state[3] >= Game.state[1]) {
							Game.nextPhase = 8;
							Game.updateBalance(true);
							Game.state[55] = 0;
						}
					} else {
						if ((Game.pressedKeys & 0x8010) != 0) {
							Game.state[10 + Game.state[3]] = 1;
						} else if ((Game.pressedKeys & 0x10040) != 0) {
							Game.state[10 + Game.state[3]] = 2;
						} else if ((Game.pressedKeys & 0x4004) != 0) {
							Game.state[10 + Game.state[3]] = 3;
						} else if ((Game.pressedKeys & 0x20100) != 0) {
							Game.state[10 + Game.state[3]] = 4;
						} else {
							Game.state[10 + Game.state[3]] = 0;
						}
						++Game.state[3];
						Game.nextPhase = 9;
						Game.updateBalance(false);
						Game.state[55] = 0;
					}
				}
				break;
			case 8:
			case 9:
				if (Game.waitTimer()) {
					Game.nextPhase = 3;
				}
			}
			break;
		case 2:
			Game.drawTopBar(Game.frameGraphics, Game.strings[6]);
			Game.state[53] = 10 + Game.state[56] * 32;
			Game.state[54] = 32 + Game.state[57] * 32;
			switch (Game.currentPhase) {
			case 1:
				Game.drawCenterBox();
				break;
			case 2:
				Game.drawClock(Game.timeLeft);
				break;
			case 4:
				Game.labels[2].frame = 3;
				Game.labels[2].draw(Game.frameGraphics, Game.strings[168], 88, 110, 1);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if (Game.currentPhase == 6) {
					Game.sprites[0].draw(Game.frameGraphics, 4, Game.state[53], Game.state[54], 0, 0, 0);
					Game.labels[2].frame = 3;
					Game.labels[2].draw(Game.frameGraphics, Game.strings[169], 88, 110, 1);
				} else {
					Game.sprites[0].draw(Game.frameGraphics, 4, Game.state[53], Game.state[54], 0, 0, 0);
				}
				// The loop stops at a zero entry, so an unrecognised wrong key cuts the drawn path
				// short.
				for (Game.state[9] = 0; Game.state[9] < Game.state[3] && Game.state[10 + Game.state[9]] != 0; ++Game.state[9]) {
					switch (Game.state[10 + Game.state[9]]) {
					case 1:
						Game.state[53] -= 32;
						break;
					case 2:
						Game.state[53] += 32;
						break;
					case 3:
						Game.state[54] -= 32;
						break;
					case 4:
						Game.state[54] += 32;
					}
					// while showing the path, only the last steps are drawn
					if (Game.currentPhase != 5) {
						Game.sprites[0].frame = 0;
					} else if (Game.state[3] - Game.state[9] > Game.state[0]) {
						continue;
					} else if (Game.state[3] - Game.state[9] == Game.state[0] && Game.state[0] != Game.state[1]) {
						Game.sprites[0].frame = 1;
					} else {
						Game.sprites[0].frame = 0;
					}
					Game.sprites[0].draw(Game.frameGraphics, Game.state[10 + Game.state[9]] - 1, Game.state[53], Game.state[54], 0, 0, 0);
				}
				break;
			}
			Game.labels[3].frame = 0;
			Game.labels[1].frame = 0;
			Game.buttons[2].draw(Game.frameGraphics, 2, 34, 0, 0);
			Game.frameGraphics.setColor(Game.bgColor);
			Game.frameGraphics.fillRect(0, 0, 34, 22);
			Game.frameGraphics.fillRect(34, 0, 142, 13);
			Game.labels[1].draw(Game.frameGraphics, Game.strings[73], 17, -1, 17);
			Game.labels[3].draw(Game.frameGraphics, Game.strings[6], 42, 2, 0);
			Game.drawTimer();
			// Counters are hidden only in the menu phase 0 when no action is pending.
			if (Game.pendingAction != 0 || Game.currentPhase > 0) {
				Game.drawCounters();
			}
			if (Game.currentPhase == 0) {
				Game.drawSelection(false);
			}
			switch (Game.currentPhase) {
			case 8:
				Game.drawScoreboard(true);
				break;
			case 9:
				Game.drawScoreboard(false);
			}
		}
	}
}
