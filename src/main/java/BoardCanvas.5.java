import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {

	static int canvasState;
	static int centerX;
	static int centerY;
	static int width;
	static int height;
	static boolean paused = false;
	static int rand = 1;
	static int count = 0;
	static boolean isLoading = false;
	static int textColor = 16777215;
	static String message;
	static int textLineCount;
	static int textLineIndex;
	static int visibleLineCount;
	static int scrollEndOffset;
	static Font[] fonts;
	static int textX;
	static int textY;

	static final char indexBeforeBase = (char) (BASE_INDEX - 1);
	static final int START_INDEX = BASE_INDEX;
	static final int afterStartIndex = START_INDEX + 1;
	static final int bufferEnd = endIndex + 1;
	static final int bufferTail = bufferEnd + 1;
	static final int bufferTop = bufferTail + 1;
	static final int boardBottom = bufferTop + 1;
	static final int afterEffectSlot = effectSlot + 1;
	static final int bitLimit = pieceSlot5 + 1;
	// Particle groups: a count, then eight blocks of that many entries
	// (state, x, y, flag, speed, x step / origin x, y step / origin y, kind).
	static final short[] cellBuffer = new short[400];
	static final int[] keyBits = new int[36];
	static final int[] particleCounts = new int[36];
	static final long[] bitsA = new long[layerCount];
	static final long[] bitsC = new long[layerCount];
	static final long[] bitsD = new long[layerCount];
	static final long[] matchBits = new long[13];
	static final int[] matchScores = new int[13];
	static final boolean[] matchHasBonus = new boolean[13];
	static final int[] popupValues = new int[30];
	static final boolean[] popupActive = new boolean[30];
	static final int[] popupIds = new int[30];
	static final int[] cellColors = new int[36];
	static final int[] cellTargetColors = new int[36];
	static final int[] matchCenterX = new int[36];
	static final int[] matchCenterY = new int[36];
	static int selectedCell = -1;
	static int particleGroupCount = 0;
	static boolean sevenMatch = false;
	static boolean eightMatch = false;
	static long totalCleared = 0L;
	static boolean tripleMatch = false;
	static boolean quadMatch = false;
	static boolean boardCleared = false;
	static int matchCount;
	static int dragRow;
	static int dragCol;
	static int dragStartRow = -1;
	static int dragStartCol = -1;
	static int lightningCell = -1;
	static int multiplier = 1;
	static int shiftStep;
	static boolean dragging;
	static int collectedCount = 0;
	static int collectTarget;
	static int cursorRow = -1;
	static int cursorCol = 3;
	static boolean resetPending = false;
	static boolean shiftDone = false;
	static int shiftedRows = 0;
	static int rowMask = -1;
	static int colMask = -1;
	static int stateFlags;
	static final boolean[] itemUnlocked = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
	static final int[] itemOrder = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
	static int frameCount;
	static int screenState = 1;
	static int scrollOffset;
	static short[] sparkleValues = new short[20];
	static short[] sparkleSpeeds = new short[20];
	static int textTicks = 0;
	static final int[] queuedSlots = new int[16];
	static int boardX = 0;
	static int boardY = 0;
	static boolean creditsActive;
	static int modeScore = 0;
	static int bonusPopupWidth = 0;
	static int comboPopupWidth = 0;
	static int bonusPopupHeight = 0;
	static int digitWidth = 0;
	static int popupHeight = 0;
	static final int[] burstDirections = new int[32];
	private static Player player = null;

	static void updateMatches() {
		// A cleared board removes every popup instead of adding new ones.
		if (boardCleared) {
			for (int i = 0; i < popupValues.length; i++) {
				popupValues[i] = -1;
				popupActive[i] = false;
			}
			return;
		}

		if (matchCount > 0) {
			if (matchCount == 3) {
				tripleMatch = true;
			} else if (matchCount == 4) {
				quadMatch = true;
			}

			for (int i = 0; i < matchCount; i++) {
				int cnt = countBits(matchBits[i]);
				int min = firstBitIndex(matchBits[i], 0);
				int max = lastBitIndex(matchBits[i]);

				if (Game.extraPoint[i]) {
					cnt++;
					Game.extraPoint[i] = false;
				}

				if ((bitsA[bitLimit] & matchBits[i]) != 0L) {
					Game.specialsCleared++;
					// A match that includes a special cell scores 3 fewer cells and restarts the
					// combo timer.
					cnt -= 3;
					Game.specialsTotal++;
					Game.comboTimer = 0;
				}

				if ((bitsA[START_INDEX] & matchBits[i]) != 0L) {
					Game.starsCollected += countBits(bitsA[START_INDEX] & matchBits[i]);
				}

				totalCleared += (long) cnt;
				if (Game.gameMode == 4) {
					modeScore += cnt;
				}

				if (cnt == 7) {
					sevenMatch = true;
				} else if (cnt == 8) {
					eightMatch = true;
				}

				boolean hasLightning = (lightningCell != -1 && matchHasBonus[i]);

				// This finds the centre of the cell, 13 pixels into a 26-pixel cell. min is the
				// lowest set bit, so x1 <= x2 and abs(dx / 2) is half the span. Cells 0 and 2 give
				// 13 + 26 = 39.
				int x1 = boardX + 13 + min % 6 * 26;
				int y1 = boardY + 13 + min / 6 * 26;
				int x2 = boardX + 13 + max % 6 * 26;
				int y2 = boardY + 13 + max / 6 * 26;

				int dx = x1 - x2;
				int dy = y1 - y2;
				int centerXPop = x1 + Math.abs(dx / 2);
				int centerYPop = y1 + Math.abs(dy / 2);

				// The popup width grows with the digit count: two digits below 100, three below
				// 1000, four after that.
				int widthMul = 2;
				if (matchScores[i] >= 1000) {
					widthMul = 4;
				} else if (matchScores[i] >= 100) {
					widthMul = 3;
				}

				addPopup(centerXPop - digitWidth * widthMul / 2, centerYPop, digitWidth * widthMul, popupHeight, matchScores[i]);

				if (hasLightning) {
					Game.comboTimer = 0;
					int stunCentreXPop = centerXPop;
					int stunCentreYPop = centerYPop;
					addPopup(stunCentreXPop - digitWidth * 3 / 2, stunCentreYPop, digitWidth * 3, popupHeight, 250);
					// Negative values stand for label popups rather than scores. -1000 and -2000
					// are the two bonus labels, and -multiplier is the multiplier.
					addPopup(stunCentreXPop - bonusPopupWidth / 2, stunCentreYPop, bonusPopupWidth, bonusPopupHeight, -1000);
				}

				if (multiplier > 1) {
					int multCentreXPop = centerXPop;
					int multCentreYPop = centerYPop;
					int multWidthMul = 2;
					int multWidthPop = digitWidth * multWidthMul;
					addPopup(multCentreXPop - multWidthPop / 2, multCentreYPop, multWidthPop, popupHeight, multiplier * -1);
					// The combo timer is divided by 2^(multiplier-1), so a multiplier of 3 divides
					// it by 4.
					Game.comboTimer = Game.comboTimer / (1 << multiplier - 1);
				}
			}

			// The combo popup goes halfway between the first and last match. Those positions are
			// cell corners, without the +13.
			if (matchCount > 1 && multiplier == 1) {
				for (int i = 0; i < matchCount; i++) {
					int min = firstBitIndex(matchBits[i], 0);
					int max = lastBitIndex(matchBits[i]);

					int x1 = boardX + min % 6 * 26;
					int y1 = boardY + min / 6 * 26;
					int x2 = boardX + max % 6 * 26;
					int y2 = boardY + max / 6 * 26;

					int dx = x1 - x2;
					int dy = y1 - y2;
					int centerXPop = x1 + dx / 2;
					int centerYPop = y1 + dy / 2;

					matchCenterX[i] = centerXPop;
					matchCenterY[i] = centerYPop;
				}

				int centerXPop = matchCenterX[0] + (matchCenterX[matchCount - 1] - matchCenterX[0]) / 2;
				int centerYPop = matchCenterY[0] + (matchCenterY[matchCount - 1] - matchCenterY[0]) / 2;

				addPopup(centerXPop - digitWidth * 3 / 2, centerYPop, digitWidth * 3, popupHeight, 250);
				addPopup(centerXPop - comboPopupWidth / 2, centerYPop, comboPopupWidth, bonusPopupHeight, -2000);
			}
		}
	}

	static void resetPopupIds() {
		for (int i = 0; i < popupValues.length; i++) {
			popupIds[i] = -1;
		}
	}

	static void resetBoard() {
		resetPending = true;
		// boardCleared makes the next updateMatches drop all popups and the next updateHighlights
		// reset the masks.
		boardCleared = true;
		for (int i = 0; i < bitsD.length; i++) {
			bitsD[i] = 0L;
		}
		fillBoard(bitsD, -1L, false);
		Game.changeState(1, true);
		dragCol = 0;
		shiftDone = false;
		shiftedRows = 0;
		bitsA[bitLimit] = 0L;
		selectedCell = -1;
		bitsA[afterStartIndex] = 0L;
		bitsA[START_INDEX] = 0L;
		Game.phase = 0;
	}

	static void shiftColumns() {
		if (Game.phase != 8) return;
		if (shiftedRows < 6) {
			// One row moves per call, and only when shiftStep is a multiple of 6. That makes
			// shiftStep % 6 zero here, so y stays the row.
			if (shiftStep % 6 == 0) {
				// move one row of cells, odd columns up and even columns down
				for (int cell = 6 * shiftedRows; cell < 6 * (shiftedRows + 1); cell++) {
					int x = cell % 6;
					int y = cell / 6 + shiftStep % 6;
					int gh = colorAt(1L << y * 6 + x, bitsD);

					// Odd columns move up and wrap from 0 to 5. Even columns move down and wrap
					// from 5 to 0. Colours are read from bitsD and written into bitsA.
					if (x % 2 == 1) { if (--y < 0) y = 5; }
					else if (++y > 5) y = 0;

					int Y2 = y * 6 + x;
					setBit(bitsA, gh, 1L << Y2);

					cellTargetColors[Y2] = gh;
					cellColors[Y2] = gh;
				}
				shiftedRows++;
			}
		} else shiftDone = true;
	}

	static void spawnParticles(int groups, int type) {
		int done = 0;
		int offset = 0;
		int total = 0;
		int index = 1;
		short size = cellBuffer[0];
		int fitting = 0;

		for (int g = 0; g < groups; g++) {
			total += particleCounts[g];
		}

		// find the end of the groups already in use
		while (done == 0 && size > 0 && offset + size * 8 < cellBuffer.length) {
			int next = offset + (size * 8 + 1);
			if ((size = cellBuffer[next]) > 0 && index <= particleGroupCount) {
				offset = next;
				done = 0;
			} else {
				if (index <= particleGroupCount) {
					offset = next;
				}
				done = 1;
			}
			index++;
		}

		if (offset == -1) {
			offset = 0;
		}

		// A full spawn needs total * 8 + groups free shorts after the last used group. Otherwise
		// only the leading groups that fit are added, and if none fit nothing is spawned.
		if (cellBuffer.length - offset > total * 8 + groups) {
			particleGroupCount += groups;
			fillParticles(offset, groups, type);
			return;
		}

		// only as many groups as still fit
		int used = 0;
		for (int g = 0; g < groups && (used += particleCounts[g] * 8 + g + 1) <= cellBuffer.length - offset; g++) {
			fitting++;
		}

		if (fitting > 0) {
			particleGroupCount += fitting;
			fillParticles(offset, fitting, type);
			return;
		}
	}

	/**
	 * Each group is written as its count followed by eight blocks of that many shorts, so the next
	 * group starts count * 8 + 1 shorts later. For example, 3 particles take 25 shorts.
	 */
	private static void fillParticles(int start, int groups, int type) {
		int A_len = start;

		for (int l = 0; l < groups; l++) {
			int X;
			int Y;

			if (type == 1) {
				// Cell indices are row-major on a 6-wide board of 26-pixel cells, so cell 14 is
				// row 2, column 2.
				int x1 = keyBits[l] / 6;
				int y1 = keyBits[l] % 6;
				X = boardX + y1 * 26;
				Y = boardY + x1 * 26;
				if (keyBits[l] != selectedCell) {
					X += 7;
					Y += 13;
				} else {
					X += 21;
					Y += 39;
				}
			} else if (type == 3) {
				// Type 3 positions come packed as X * 1000 + Y, so 120045 gives X = 120 and Y =
				// 45.
				Y = keyBits[l] % 1000;
				X = (keyBits[l] - Y) / 1000;
			} else {
				// The x position follows the collection progress. With 5 of 20 collected this is
				// 31 + 124 * 25 / 100 = 62. A collectTarget of zero throws ArithmeticException.
				X = 31 + 124 * (collectedCount * 100 / collectTarget) / 100;
				Y = 194 + randomInt(6) - 6;
			}

			cellBuffer[A_len] = (short) particleCounts[l];

			int B_len = A_len + 1;

			while (B_len < A_len + particleCounts[l] * 8 + l + 1) {
				if (B_len < A_len + particleCounts[l] * 1 + 1) {
					if (type == 1) {
						cellBuffer[B_len] = (short) randomInt(8);
					} else if (type == 3) {
						cellBuffer[B_len] = 0;
					} else {
						cellBuffer[B_len] = 0;
					}
				} else if (B_len < A_len + particleCounts[l] * 2 + 1) {
					cellBuffer[B_len] = (short) X;
				} else if (B_len < A_len + particleCounts[l] * 3 + 1) {
					cellBuffer[B_len] = (short) Y;
				} else if (B_len < A_len + particleCounts[l] * 4 + 1) {
					if (type == 3) {
						cellBuffer[B_len] = 3;
					}
				} else if (B_len < A_len + particleCounts[l] * 5 + 1) {
					if (type == 1) {
						cellBuffer[B_len] = 1;
					} else {
						cellBuffer[B_len] = 0;
					}
				} else if (B_len < A_len + particleCounts[l] * 6 + 1) {
					if (type == 3) {
						cellBuffer[B_len] = (short) X;
					} else if (type == 1) {
						cellBuffer[B_len] = (short) (10 + randomInt(10));
					}
				} else if (B_len < A_len + particleCounts[l] * 7 + 1) {
					if (type == 3) {
						cellBuffer[B_len] = (short) Y;
					} else if (type == 1) {
						cellBuffer[B_len] = (short) -(2 * (2 + randomInt(2)));
					}
				} else if (B_len < A_len + particleCounts[l] * 8 + 1) {
					cellBuffer[B_len] = (short) type;
				}

				B_len++;
			}

			A_len = B_len - l;
		}
	}

	private static void updateParticles() {
		if (cellBuffer[0] > 0) {
			int groupStart = 0;
			int group = 1;
			short v = cellBuffer[0];
			int dir = 0;
			// Entry l of a group with v particles keeps block k at l + k*v - v. When l passes v,
			// the next group starts 8v + 1 shorts later.
			for (int l = 1; l <= groupStart + v + 1; l++) {
				if (l == groupStart + v + 1) {
					group++;
					if ((groupStart = l + v * 8 - v) + 1 >= cellBuffer.length && group > particleGroupCount) {
						return;
					}
					if ((v = cellBuffer[groupStart]) <= 0 || group > particleGroupCount) {
						return;
					}
					l = groupStart;
				} else if (cellBuffer[l] != -1) {
					short px = cellBuffer[l + 2 * v - v];
					short py = cellBuffer[l + 3 * v - v];
					short originX = cellBuffer[l + 6 * v - v];
					short originY = cellBuffer[l + 7 * v - v];
					short speed = cellBuffer[l + 5 * v - v];
					short kind = cellBuffer[l + 8 * v - v];
					short state = cellBuffer[l + 1 * v - v];

					if (kind == 1) {
						if (state == 0) {
							int stepX;
							if (originY > 0) {
								int limit;
								if ((limit = Math.min(originY + speed, 25)) != 0) {
									int distance = Math.abs(100 * (15 - px));
									if (px < 15) {
										distance = -distance;
									}
									stepX = distance / (100 * (py - 190) / limit);
								} else {
									stepX = 0;
								}
							} else {
								stepX = cellBuffer[l + 6 * v - v] -= speed;
							}

							int stepY;
							if (stepX > 0) {
								stepY = cellBuffer[l + 7 * v - v] -= speed;
							} else {
								stepY = Math.min(originY + speed, 25);
								cellBuffer[l + 7 * v - v] = (short) stepY;
							}
							cellBuffer[l + 3 * v - v] += stepY;
							int nextSpeed = Math.min(speed + 1, 10);
							cellBuffer[l + 5 * v - v] = (short) nextSpeed;
							cellBuffer[l + 2 * v - v] += stepX;
							// A particle counts as collected once it reaches y 190 or leaves the
							// horizontal range. In every mode except 4, collectedCount is capped
							// at collectTarget.
							if (cellBuffer[l + 3 * v - v] >= 190 || cellBuffer[l + 2 * v - v] >= width * 2
									|| cellBuffer[l + 2 * v - v] < -width) {
								collectedCount++;

								if (collectedCount >= collectTarget && Game.gameMode != 4) {
									Game.goalReached = !Game.goalLocked;
									collectedCount = collectTarget;
								}

								cellBuffer[l + 1 * v - v] = -1;
							}
						} else {
							cellBuffer[l + 3 * v - v] += 2;
							cellBuffer[l]--;
						}
					} else if (kind == 3) {
						short step = ++cellBuffer[l + 1 * v - v];
						// burstDirections holds x,y pairs, which is why dir advances by 2 for each
						// live particle. The radius grows by 8 each step from 13, and the particle
						// ends after step 12.
						int nextX = originX + fromFixed(fixedMul(burstDirections[dir], 1024 * (step * 8 + 13)));
						int nextY = originY + fromFixed(fixedMul(burstDirections[dir + 1], 1024 * (step * 8 + 13)));
						cellBuffer[l + 2 * v - v] = (short) nextX;
						cellBuffer[l + 3 * v - v] = (short) nextY;
						if (step >= 12) {
							cellBuffer[l + 1 * v - v] = -1;
						}
						dir += 2;
					}
				}
			}
		}
	}

	/**
	 * Only the first group is checked. Any live entry returns at once. A finished group is dropped
	 * by moving the rest to the front and filling the tail with -1.
	 */
	private static void releaseParticles(boolean force) {
		int finished = 0;
		short l;

		if ((l = cellBuffer[0]) > 0) {
			for (int n = 1; n <= 0 + l + 1; n++) {
				if (cellBuffer[n + 1 * l - l] != -1) {
					return;
				}

				if (force || cellBuffer[n + 1 * l - l] == -1) {
					finished++;
				}

				if (finished == l) {
					int k = 0 + l + 1 + l * 8 - l;

					if (particleGroupCount != 1 && k < cellBuffer.length) {
						if (cellBuffer[k] <= 0) {
							cellBuffer[0] = -1;
							particleGroupCount = 0;
							return;
						}
						// move the remaining groups to the front
						for (int i1 = k; i1 < cellBuffer.length; i1++) {
							cellBuffer[i1 - k] = cellBuffer[i1];
							cellBuffer[i1] = -1;
						}

						particleGroupCount--;
						return;
					}

					cellBuffer[0] = -1;
					particleGroupCount = 0;
					return;
				}
			}
		}
	}

	static void updateHighlights() {
		if (boardCleared) {
			rowMask = -1;
			colMask = -1;
		} else {
			if (cursorRow >= 0) {
				rowMask |= 1 << cursorRow;
			}

			if (cursorCol >= 0) {
				colMask |= 1 << cursorCol;
			}

			if (dragging) {
				if (dragRow >= 0) {
					rowMask |= (1 << dragStartRow) | (1 << dragRow);
				}

				if (dragCol >= 0) {
					colMask |= (1 << dragStartCol) | (1 << dragCol);
				}
			}

			if (selectedCell >= 0) {
				// 3 << n marks both the selected row or column and the one after it. Selected cell
				// 35 sets bits 5 and 6.
				int w = 3 << selectedCell / 6;
				int kw = 3 << selectedCell % 6;

				if ((w & rowMask) != 0) {
					rowMask |= w;
				}

				if ((kw & colMask) != 0) {
					colMask |= kw;
				}
			}
		}
	}

	static void setCursor(int y, int x) {
		// Both masks go back to all bits set. If the requested row or column is not clear, the
		// cursor snaps to the selected cell. A selectedCell of -1 yields column -1 and row 0 under
		// Java division.
		colMask = rowMask = -1;
		cursorRow = y;
		cursorCol = x;
		if (columnState(cursorCol, bitsA) != 0) {
			cursorCol = selectedCell % 6;
		}
		if (rowState(cursorRow, bitsA) != 0) {
			cursorRow = selectedCell / 6;
		}
	}

	static void initEffects() {
		int i;

		for (i = 0; i < 16; i++) {
			queuedSlots[i] = -1;
		}

		for (i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
			itemUnlocked[i] = false;
			// Items start in their natural order and all locked.
			itemOrder[i] = i;
		}

		for (i = 0; i < 20; i++) {
			sparkleValues[i] = (short) randomInt(5);
			sparkleSpeeds[i] = 1;
		}
		resetEffects();
	}

	static boolean tickScreen() {
		boolean cont = true;

		frameCount++;

		if ((stateFlags & 1) != 0) {
			cont = false;
		}

		switch (screenState) {
		case 4:
		case 9:
			textTicks++;
			break;

		case 8:
		case 10:
			break;

		case 11: {
			// scroll the text up, one line at a time
			int fH = getFontHeight(5);

			// A negative offset is a lead-in before lines start moving. Each tick moves 3 pixels,
			// and a full font height advances the text by one line.
			if (scrollOffset < 0) {
				scrollOffset += 3;
				textTicks++;
			} else if (textLineIndex < textLineCount - visibleLineCount) {
				scrollOffset += 3;
				if (scrollOffset >= fH) {
					scrollOffset -= fH;
					scrollText(1);
				}
				textTicks++;
			} else if (scrollOffset < scrollEndOffset) {
				scrollOffset += 3;
				textTicks++;
			} else {
				changeScreen(4);
				creditsActive = false;
				setScreen(0);
				textTicks++;
			}
			break;
		}

		default:
			return cont;
		}

		// Handled states always return false. Only unhandled states return cont, which is false
		// when bit 0 of stateFlags is set.
		cont = false;
		return cont;
	}

}
