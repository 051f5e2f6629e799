/*
 * Runs a route-memory round on a 5x5 grid. Event 0 resets the shared MainCanvas.state array and
 * starts the round, event 1 advances a sub-state machine once per frame, and event 2 draws the
 * current sub-state. Sub-state 3 builds a random walk that never revisits a cell, 4 and 5 reveal
 * it step by step at a level-dependent pace, 6 and 7 take one direction key per step, and 8 or 9
 * show the verdict before returning to 3 for a new route. All round data lives in MainCanvas.state
 * slots, so the update and draw events must agree on what each slot holds.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;

public final class RouteRound {

	public static void run(int event) {
		switch (event) {
		case 0:
			// A fresh 60-slot array clears every slot used below: 0-3 route sizing and progress, 5
			// generation flags, 6-7 walk position, 9 loop index, 10-18 step directions, 19-27
			// accepted key masks, 28-52 the visited grid, 53-54 draw position, 55 and 59 timers,
			// 56-57 start cell.
			MainCanvas.state = new int[60];
			MainCanvas.state[4] = 0;
			MainCanvas.startRound();
			MainCanvas.state[55] = 0;
			MainCanvas.chooseNextState(2, 0);
			MainCanvas.state[58] = 0;
			// Starting the sub-state 1 timer at 3999, already past its 1500 limit, makes that
			// sub-state advance on its first tick unless the timed-mode branch below has reset it
			// to 0.
			MainCanvas.state[59] = 3999;
			break;
		case 1:
			// A nextState chosen in one frame only takes effect here at the start of the next
			// update, so each case below sees a stable subState.
			MainCanvas.subState = MainCanvas.nextState;
			if (MainCanvas.subState != 1) {
				// When updateTimedMode reports true, the round is forced into sub-state 1 in this
				// same frame, with its timer zeroed so the full 1500 wait applies, and progress is
				// saved.
				if (MainCanvas.updateTimedMode()) {
					MainCanvas.nextState = 1;
					MainCanvas.subState = 1;
					MainCanvas.state[59] = 0;
					MainCanvas.setSoftKeys(-5, -5);
					MainCanvas.saveProgress();
				}
				MainCanvas.tickCounter();
			}
			// Sub-state 6 shows the prompt text, and after 500 of accumulated time or any key it
			// moves to 7. The case 6/7 branch below still runs in this frame, so the key that ends
			// the prompt is also judged as an answer.
			if (MainCanvas.subState == 6) {
				MainCanvas.state[55] += MainCanvas.time;
				if (MainCanvas.state[55] > 500 || (MainCanvas.keysPressed | MainCanvas.heldAction) != 0) {
					MainCanvas.state[55] = 0;
					MainCanvas.nextState = 7;
				}
			}
			switch (MainCanvas.subState) {
			case 0:
				if (MainCanvas.cancelAction()) {
					MainCanvas.nextState = 2;
				}
				break;
			case 1:
				MainCanvas.state[59] += MainCanvas.time;
				// Waits until the timer reaches 1500 or a key or held action arrives, then hands
				// control on through advanceState.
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
				if (MainCanvas.playerLevel < 12) {
					// Levels below 12 always give 4 steps, all of them visible because level/12 is
					// 0, with a delay of 600 - 20*level; level 5, for example, gives 500.
					MainCanvas.state[1] = 4;
					MainCanvas.state[0] = MainCanvas.state[1] - MainCanvas.playerLevel / 12;
					MainCanvas.state[2] = 600 - 20 * MainCanvas.playerLevel;
				} else if (MainCanvas.playerLevel < 37) {
					MainCanvas.state[1] = 5;
					if (MainCanvas.playerLevel > 29) {
						MainCanvas.state[0] = 3;
						MainCanvas.state[2] = 260;
					} else {
						// Example: level 20 gives 5 steps, 5 - 8/9 = 5 visible and a delay of 500
						// - 15*8 = 380. Level 29 gives 4 visible and 245, and from level 30 on the
						// values stay at 3 and 260.
						MainCanvas.state[0] = MainCanvas.state[1] - (MainCanvas.playerLevel - 12) / 9;
						MainCanvas.state[2] = 500-15*(MainCanvas.playerLevel-12);
					}
				} else if (MainCanvas.playerLevel < 53) {
					MainCanvas.state[1] = 6;
					// Example: level 45 gives 6 steps, 6 - 8/6 = 5 visible and a delay of 500 - 80
					// = 420.
					MainCanvas.state[0] = MainCanvas.state[1] - (MainCanvas.playerLevel - 37) / 6;
					MainCanvas.state[2] = 500-10*(MainCanvas.playerLevel-37);
				} else if (MainCanvas.playerLevel < 69) {
					MainCanvas.state[1] = 7;
					MainCanvas.state[0] = MainCanvas.state[1] - (MainCanvas.playerLevel - 53) / 4;
					MainCanvas.state[2] = 400-10*(MainCanvas.playerLevel-53);
				} else if (MainCanvas.playerLevel < 84) {
					MainCanvas.state[1] = 8;
					MainCanvas.state[0] = MainCanvas.state[1] - (MainCanvas.playerLevel - 69) / 3;
					MainCanvas.state[2] = 300-5*(MainCanvas.playerLevel-69);
				} else {
					MainCanvas.state[1] = 9;
					// Example: level 90 gives 9 steps with 9 - 6/2 = 6 visible; the delay is fixed
					// at 200.
					MainCanvas.state[0] = MainCanvas.state[1] - (MainCanvas.playerLevel - 84) / 2;
					MainCanvas.state[2] = 200;
				}
				// retry random walks on the 5x5 grid until one of the full length is found
				MainCanvas.state[5] &= ~0x1;
				while ((MainCanvas.state[5]&0x1) == 0) {
					// Each attempt wipes the step directions, key masks and visited grid, so a
					// failed walk leaves nothing behind.
					for (MainCanvas.state[9] = 0; MainCanvas.state[9] < 9; ++MainCanvas.state[9]) {
						MainCanvas.state[10 + MainCanvas.state[9]] = 0;
						MainCanvas.state[19 + MainCanvas.state[9]] = 0;
					}
					for (MainCanvas.state[9] = 0; MainCanvas.state[9] < 25; ++MainCanvas.state[9]) {
						MainCanvas.state[28 + MainCanvas.state[9]] = 0;
					}
					// The start cell is random and is copied to state[56..57], which the draw
					// event uses, while state[6..7] move along with the walk.
					MainCanvas.state[56] = MainCanvas.state[6] = (MainCanvas.rng.nextInt() & 0xffff) % 5;
					MainCanvas.state[57] = MainCanvas.state[7] = (MainCanvas.rng.nextInt() & 0xffff) % 5;
					// The visited grid: cell (x, y), with x in state[6] and y in state[7], is
					// state[28 + 5*x + y], so (2,3) is state[41]. This line marks the start cell as
					// used.
					MainCanvas.state[28 + 5 * MainCanvas.state[6] + MainCanvas.state[7]] = 1;
					// Step i moves from the current cell into a free neighbour and records its
					// direction code in state[10+i]: 1 is x-1, 2 is x+1, 3 is y-1 and 4 is y+1.
					for (MainCanvas.state[9] = 0; MainCanvas.state[9] < MainCanvas.state[1]; ++MainCanvas.state[9]) {
						// Bits 0x2, 0x4, 0x8 and 0x10 mark the free neighbours left, right, up and
						// down, and 0x20 marks that a step was taken. All are rebuilt for every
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

						// 1 << code maps a direction code onto its free bit (code 1 to 0x2, up to
						// code 4 to 0x10), so this tests whether the previous direction is still
						// open.
						if ((MainCanvas.state[9] > 0) && (MainCanvas.state[5] & (1 << MainCanvas.state[10 + MainCanvas.state[9] - 1])) != 0) {
							// sometimes repeat the previous direction
							if (((MainCanvas.rng.nextInt() & 0xffff) % 100) < 30 - MainCanvas.playerLevel / 5) {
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
							// Without the repeat, the previous direction's bit is cleared so the
							// random pick below must turn; a straight run therefore only comes
							// from the chance above.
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
						// Draws 0-3 until it hits a direction whose free bit is set. At least one
						// is set here, so the loop ends once such a value comes up, and the cell
						// reached is then marked visited.
						while ((MainCanvas.state[5] & 0x20) == 0) {
							switch((MainCanvas.rng.nextInt() & 0xffff) % 4) {
							case 0:
								if ((MainCanvas.state[5] & 0x2) != 0) {
									MainCanvas.state[10 + MainCanvas.state[9]] = 1;
									// state[19+i] keeps the key mask that is accepted for step i.
									// Each value pairs two key bits, and the key masks tested in
									// sub-states 6 and 7 check the same pairs.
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
				// state[3] counts how many steps are revealed, and the reveal starts with one.
				MainCanvas.state[3] = 1;
				MainCanvas.state[55] = 0;
				MainCanvas.nextState = 4;
				MainCanvas.state[55] = 0;
				break;
			case 4:
				// A pause of 500 while the draw event shows the first prompt string, after which
				// the reveal begins.
				MainCanvas.state[55] += MainCanvas.time;
				if (MainCanvas.state[55] > 500) {
					MainCanvas.state[55] = 0;
					MainCanvas.nextState = 5;
				}
				break;
			case 5:
				// Each time the accumulated time passes the delay in state[2], one more step is
				// revealed. Once state[3] passes the length it resets to 0 and from then on counts
				// the steps the player has entered.
				MainCanvas.state[55] += MainCanvas.time;
				if (MainCanvas.state[55] > MainCanvas.state[2]) {
					MainCanvas.state[55] = 0;
					if (++MainCanvas.state[3] > MainCanvas.state[1]) {
						MainCanvas.state[3] = 0;
						MainCanvas.nextState = 6;
						MainCanvas.answerTime = 0;
					}
				}
				break;
			case 6:
			case 7:
				// 0x3c154 is the union of the four per-step masks, so only direction keys are
				// judged and other keys are ignored.
				if ((MainCanvas.keysPressed & 0x3c154) != 0) {
					// A key in the mask stored for step state[3] advances the count; if the
					// pressed set also holds another direction key, the match still wins.
					if ((MainCanvas.keysPressed & MainCanvas.state[19 + MainCanvas.state[3]]) != 0) {
						++MainCanvas.state[3];
						if (MainCanvas.state[3] >= MainCanvas.state[1]) {
							MainCanvas.nextState = 8;
							MainCanvas.scoreAnswer(true);
							MainCanvas.state[55] = 0;
						}
					} else {
						// On a wrong key, the pressed direction overwrites the stored code for
						// that step and state[3] is advanced. The draw event then shows the
						// correct prefix followed by the player's wrong move.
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
						MainCanvas.scoreAnswer(false);
						MainCanvas.state[55] = 0;
					}
				}
				break;
			case 8:
			case 9:
				// After the feedback, a key returns to sub-state 3, which builds a new route.
				if (MainCanvas.waitForKey()) {
					MainCanvas.nextState = 3;
				}
			}
			break;
		case 2:
			MainCanvas.drawTopBar(MainCanvas.frameGraphics, MainCanvas.strings[6]);
			// The start cell's pixel position is 32 pixels per cell from (10, 32), so start (2, 3)
			// gives (74, 128); the loop below walks on from here.
			MainCanvas.state[53] = 10 + MainCanvas.state[56] * 32;
			MainCanvas.state[54] = 32 + MainCanvas.state[57] * 32;
			switch (MainCanvas.subState) {
			case 1:
				MainCanvas.drawCenterBox();
				break;
			case 2:
				MainCanvas.drawCountdown(MainCanvas.countdownMs);
				break;
			case 4:
				MainCanvas.uiSprites[2].paletteIndex = 3;
				MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, MainCanvas.strings[168], 88, 110, Graphics.HCENTER);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if (MainCanvas.subState == 6) {
					MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 4, MainCanvas.state[53], MainCanvas.state[54], 0, 0, 0);
					MainCanvas.uiSprites[2].paletteIndex = 3;
					MainCanvas.uiSprites[2].drawText(MainCanvas.frameGraphics, MainCanvas.strings[169], 88, 110, Graphics.HCENTER);
				} else {
					MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, 4, MainCanvas.state[53], MainCanvas.state[54], 0, 0, 0);
				}
				// Draws steps 0 to state[3]-1 and stops early at a zero code. In sub-state 5 these
				// are the revealed steps, in 6 and 7 the steps entered so far, and in 8 or 9 the
				// full path or the path up to the wrong move.
				for (MainCanvas.state[9] = 0; MainCanvas.state[9] < MainCanvas.state[3] && MainCanvas.state[10 + MainCanvas.state[9]] != 0; ++MainCanvas.state[9]) {
					// The position moves before the visibility test, so hidden steps still carry
					// the position forward.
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
					if (MainCanvas.subState != 5) {
						MainCanvas.sprites[0].paletteIndex = 0;
					} else if (MainCanvas.state[3] - MainCanvas.state[9] > MainCanvas.state[0]) {
						continue;
					} else if (MainCanvas.state[3] - MainCanvas.state[9] == MainCanvas.state[0] && MainCanvas.state[0] != MainCanvas.state[1]) {
						MainCanvas.sprites[0].paletteIndex = 1;
					} else {
						MainCanvas.sprites[0].paletteIndex = 0;
					}
					// The part index is the direction code minus one, so codes 1-4 use parts 0-3,
					// while part 4 is the start marker drawn above.
					MainCanvas.sprites[0].drawPartSequence(MainCanvas.frameGraphics, MainCanvas.state[10 + MainCanvas.state[9]] - 1, MainCanvas.state[53], MainCanvas.state[54], 0, 0, 0);
				}
				break;
			}
			MainCanvas.uiSprites[3].paletteIndex = 0;
			MainCanvas.uiSprites[1].paletteIndex = 0;
			MainCanvas.bgSprites[2].drawModule(MainCanvas.frameGraphics, 2, 34, 0, 0);
			MainCanvas.frameGraphics.setColor(MainCanvas.topColor);
			MainCanvas.frameGraphics.fillRect(0, 0, 34, 22);
			MainCanvas.frameGraphics.fillRect(34, 0, 142, 13);
			MainCanvas.uiSprites[1].drawText(MainCanvas.frameGraphics, MainCanvas.strings[73], 17, -1, 17);
			MainCanvas.uiSprites[3].drawText(MainCanvas.frameGraphics, MainCanvas.strings[6], 42, 2, 0);
			MainCanvas.drawTimer();
			// Counters are hidden only in the menu sub-state 0 when no action is pending.
			if (MainCanvas.mode != 0 || MainCanvas.subState > 0) {
				MainCanvas.drawCounters();
			}
			if (MainCanvas.subState == 0) {
				MainCanvas.drawInfoPanel(false);
			}
			switch (MainCanvas.subState) {
			case 8:
				MainCanvas.drawAnswerFeedback(true);
				break;
			case 9:
				MainCanvas.drawAnswerFeedback(false);
			}
		}
	}
}
