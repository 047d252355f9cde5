import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int canvasWidth;
    static boolean gameActive = false;
    static Image[] spriteImages = new Image[165];
    static int highlightColor = 0xFFFFFF;
    static int cursorX;
    static int cursorY;
    static int lastLevel;
    static int frameCounter;
    static Font[] fonts;
    static String[] labels;
    static int[] glyphHeights;
    static boolean[] glyphUpperCase;
    static int cursor;
    final static int BASE_INDEX = "".length();
    final static char blankCell = (char)(BASE_INDEX - 1);
    final static int bufferMid = START_INDEX + 1;
    final static int bufferTop = bufferTail + 1;
    final static int endRow = OFFSET_C + 1;
    final static int OFFSET_F = OFFSET_E + 1;
    final static int OFFSET_G = OFFSET_F + 1;
    final static int OFFSET_H = OFFSET_G + 1;
    final static int OFFSET_I = OFFSET_H + 1;
    final static int pieceSlot5 = OFFSET_I + 1;
    final static int bitLimit = pieceSlot5 + 1;
    final static int pieceSlot6 = pieceSlot + 1;
    final static int pieceSlot7 = pieceSlot6 + 1;
    static final int stateCount = BASE_INDEX + lastRow;
    static final int[] cellIndex = new int[36];
    final static int[] buttons = new int[4];
    final static int fullMask = (1<<BASE_INDEX)-1;
    final static long[] bitsA = new long[stateCount], bitsB = new long[stateCount], bitsC = new long[stateCount];
    final static int[] cellFlags = new int[36];
    final static long[] groupMasks = new long[13];
    final static int[] groupSlots = new int[13];
    final static boolean[] groupFlags = new boolean[13];
    final static int[] blockSpriteIds = new int[30],
       blockKinds = new int[30],
       blockColors = new int[30],
       blockH = new int[30],
       blockDepth = new int[30];
    final static boolean[] blockFixed = new boolean[30];
    final static int[] blockState = new int[30],
       pathStack = new int[36],
        cellValues = new int[36];
    static int budget = 0;
    static int costLimit = 0;
    static boolean hintsEnabled = true;
    static int selectedCell = -1;
    static boolean boardDirty = false;
    static int bonusRow = -1;
    static int bonusCount = -1;
    static boolean fullBoard = false;
    static long bitOne = 0;
    static int delay;
    static int firstRow;
    static int hoverCol;
    static int firstCol = -1;
    static int downAlt = -1;
    static int leftTurn;
    static int offsetY;
    static int hintA = -1;
    static int hintB = -1;
    static long markedCells = 0;
    static int cursorRow;
    static int cursorCol;
    static int resultSource;
    static int resultAlt;
    static boolean allowMerge = true;
    static int lastMove = -1;
    static int colCursor = 3;
    static boolean skipNext = false;
    static int blockCols = -1;
    static int boardX = 0;
    static int boardY = 0;
	private static Player musicPlayer = null;

    // Fills the board cell by cell, backtracking when no value fits
    static boolean solvePuzzle(long[] state, long mask, boolean allow) {
        int tries = 0;
        int savedSelected = selectedCell;
        boolean savedDirty = boardDirty;
        long savedBits = state[bitLimit];
        for (int k = 0; k < 6; k++) {
            int bit = 1 << k;
            if ((mask & bitOne << k) != 0) blockCols |= bit;
        }
        updateMasks();
        for (;;) {
            int pos, avail, limit, solutions, fresh;
            fresh = 1;
            avail = fullMask ;
            pos = solutions = 0;
            limit = mask != -1L ? popCount(mask) : 36 ;
            for (;;) {
                int pick, rank;
                long cellBit = 1L << pos;
                boolean pushed = false;
                if ((mask & cellBit) == 0) {
                    if (fresh == 1) {
                        pathStack[pos++] = avail;
                        pushed = true;
                        avail = fullMask;
                        fresh = 1;
                    }
                }
                else {
                    while (avail != 0)  {
                        if ( !Game.usePresetBoard ) {
                            int target = randomInt(countBits(avail));
                            for (pick = 0, rank = -1; pick < BASE_INDEX; pick++) {
                                if ((1 << pick & avail) == 0) continue;
                                if (++rank == target) break;
                            }
                        }
                        else
                            pick = "".charAt(Game.presetIndex * 3 + solutions);
                        avail &= ~(1 << pick);
                        setOnlyBits(state, pick, cellBit);
                        if ( !Game.usePresetBoard ) {
                            if ( !canPlaceTile(state, pos, pick, mask, allow) ||
                                    (solutions == limit - 1 && mask == -1L && !searchPath(state)))  continue;
                        }
                        ++solutions;
                        fillSlots(cellBit, bufferTop + randomInt(5));
                        fillRows(cellBit, -1);
                        pathStack[pos++] = avail;
                        pushed = true ;
                        fresh = 1;
                        avail = fullMask ;
                        break;
                    }
                }
                if (pos >= 36) {
                    delay = 0;
                    if (allowMerge && mask != -1L && selectedCell < 0 && (Game.level > 1 || Game.mode == 4)) {
                        int freeBits = (1 << blankCell) - 1;
                        for (int row = 0; row < 5; row++) {
                            for (int col = 0; col < 5; col++) {
                                // 2x2 square of cells starting at this cell
                                long refs = 195L << row * 6 + col;
                                if ((mask & refs) != refs || fullBoard) continue;
                                int cellIdx = row * 6 + col;
                                if (blankCell > 0) {
                                    int value, bit;
                                    do {
                                        value = randomInt(blankCell);
                                        bit = 1 << value;
                                    } while ((freeBits & bit) == 0);
                                    freeBits = ~bit;
                                    distributeBoard(cellIdx, value);
                                    Game.boardChanged = true;
                                }
                                break;
                            }
                            if (boardDirty) break;
                        }
                    }
                    if (bonusRow >= 0)
                        for (int slot = 0; slot < bonusCount; slot++) {
                            if (allow && popCount(state[blankCell]) < 3) buttons[slot] = randomInt(BASE_INDEX);
                            else buttons[slot] = randomInt(BASE_INDEX - 1);
                        }
                    if (mask != -1L && (Game.mode == 4 || Game.level <= 1)) {
                        System.arraycopy(state, 0, bitsC, 0, bitsC.length);
                        for (int cell = 35; cell >= 0; cell--) {
                            swapCells(bitsC, cell);
                        }
                        if (!boardDirty && bonusRow >= 0) {
                            for (int slot = 0; slot < bonusCount; slot++) {
                                setOnlyBits(bitsC, buttons[slot], 1L << bonusRow + (bonusCount - slot - 1) * 6);
                            }
                        }
                        int savedSel = selectedCell;
                        selectedCell = nextSetBit(bitsC[bitLimit], 0);
                        if (!searchPath(bitsC)) {
                            if (tries++ > 10) mask = -1L;
                            selectedCell = savedSelected;
                            boardDirty = savedDirty;
                            state[bitLimit] = savedBits;
                            break;
                        }
                        selectedCell = savedSel;
                    }
                    return true;
                }
                if (pushed) continue;
                if (pos > 0) {
                    fresh = 0;
                    avail = pathStack[--pos];
                }
                else return false;
            }
        }
    }
    private static boolean canPlaceTile(long[] state, int index, int cell, long mask,
        boolean allow) {
        int row = index / 6;
        int col = index % 6;
        if ( !allow ) {
            if (cell == blankCell)
                return false;
        } else {
            if (cell == blankCell && popCount(state[blankCell]) > 3)
                return false;
        }
        if (row != 0 && col != 0) {
            long pairA = 66, tA = pairA << (index - 6 - 1);
            if ((mask & tA) == tA && (state[cell] & tA) == tA)
                return false;
            long pairB = 65, tB = pairB << (index - 6 - 1);
            if ((mask & tB) == tB && (state[cell] & tB) == tB)
                return false;
        }
        if (row != 0) {
            long pairA = 3, bA = pairA << (index - 6);
            if ((mask & bA) == bA && (state[cell] & bA) == bA)
				return false;
			if (col != 0) {
				long pairB = 3, bB = pairB << (index - 6 - 1);
				if ((mask & bB) == bB && (state[cell] & bB) == bB)
					return false;
			}
		}
		if (col > 1) {
			long pairA = 3, lA = pairA << (index - 2);
			if ((mask & lA) == lA && (state[cell] & lA) == lA)
				return false;
		}
		if (row > 1) {
			long pairA = 65, dA = pairA << (index - 12);
			if ((mask & dA) == dA && (state[cell] & dA) == dA)
				return false;
		}
		return true;
	}

	static void swapCells(long[] state, int index) {
		int count = cellValues[index] >= 0 ? cellValues[index] : 0, r0 = 0;
		if (count > 0) {
			for (int step = 0; step < count; step++) {
				int pos = index + 6 * step;
				long b0 = 1L << pos;
				long b1 = 1L << pos + 6;
				int c0 = findSlot(b0, state), c1 = findSlot(b1, state);
				if (c0 < 0 || c0 >= BASE_INDEX || c1 < 0 || c1 >= BASE_INDEX) continue;
				state[c0] &= ~b0;
				if (c1 >= 0) {
					state[c1] &= ~b1;
					state[c1] |= b0;
				}
				state[c0] |= b1;
				// Swap cell flags
				if (pos < 30) {
					int tmp = cellFlags[pos];
					cellFlags[pos] = cellFlags[pos + 6];
					cellFlags[pos + 6] = tmp;
				}

				// Swap the two cells in the remaining bitsets
				for (int q = BASE_INDEX; q < stateCount; q++) {
					long merged = 0;
					if ((state[q] & b0) != 0)
						merged |= b1;
					if ((state[q] & b1) != 0)
						merged |= b0;
					state[q] &= ~(b0 | b1);
					state[q] |= merged;
				}
			}
		}
	}

	static boolean searchPath(long[] state) {
		boolean left = false;
		for (int row = 0; row < 6; row++) {
			System.arraycopy(state, 0, bitsB, 0, bitsB.length);
			int res;
			if (left = (res = tryMoveReverse(row, bitsB, state)) >= 0) {
				resultSource = row;
				cursorRow = row;
				if ((res & 0x100) != 0) {
					int startA = nextSetBit(state[groupSlots[0]], row * 6);
					res -= 0x100;
					int end = startA + res;
					cursorCol = startA % 6;
					resultAlt = end % 6;
				} else {
					int start, end = start = nextSetBit(groupMasks[0], row * 6);
					cursorCol = (end % 6) + res;
					resultAlt = start % 6;
				}
				if (cursorCol >= 6)
					cursorCol = (6 + cursorCol) % 6;
				delay = 0;
				return true;
			}
		}
		if ( !left) {
			for (int row = 0; row < 6; row++) {
				System.arraycopy(state, 0, bitsB, 0, bitsB.length);
				int res;
				if (left = (res = tryMove(row, bitsB, state)) >= 0) {
					int startA = 0, start = 0;
					if ((res & 0x100) != 0) {
						startA = nextSetBit(state[groupSlots[0]] & bitOne << row, 0);
						start = nextSetBit(groupMasks[0] & bitOne << row, 0);
						cursorRow = startA / 6;
						resultSource = start / 6;
					} else
						cursorRow = (start = nextSetBit(groupMasks[0] & bitOne << row, 0)) / 6 + res;

					if (cursorRow >= 6)
						cursorRow %= 6;
					resultSource = start / 6;
					resultAlt = row;
					cursorCol = row;
					delay = 0;
					return true;
				}
			}
		}
		delay = 0;
		return false;
	}

	static void handleInput(boolean f) {
		if (f == true) {
			int alt2 = sideDirectionCol(lastMove, bitsA);
			firstRow = lastMove ;
			hoverCol = -1;
			firstCol = alt2 != 0 ? firstRow + alt2 : -1;
			if ((Game.keyStates & (1 << 12)) != 0 || checkHold(1 << 12, 5)) {
				leftTurn = -5;
				Game.playSound(9);
				setState(0);
			} else if ((Game.keyStates & (1 << 13)) != 0 || checkHold(1 << 13, 5)) {
				leftTurn = 5;
				Game.playSound(9);
				setState(0);
			}
		} else {
			int alt2 = sideDirection(colCursor, bitsA);
			firstRow = -1;
			hoverCol = colCursor;
			downAlt = alt2 != 0 ? hoverCol + alt2 : -1;
			if ((Game.keyStates & (1 << 14)) != 0 || checkHold(1 << 14, 5)) {
				offsetY = -5;
				setState(0);
				Game.playSound(9);
			} else if ((Game.keyStates & (1 << 15)) != 0 || checkHold(1 << 15, 5)) {
				offsetY = 5;
				setState(0);
				Game.playSound(9);
			}
		}
	}

	static int tryMove(int row, long[] state, long[] saved) {
		int savedSel, cols, rowsLeft, res;
		if (isBlocked(state, row))
			return -1;
		else if (sideDirection(row, state) == 0) {
			for (int step = 1; step < 7; step++) {
				shiftColumn(row, false, state, false);
				if (delay > 0)
					return step;
			}
			return -1;
		}

		savedSel = selectedCell;
		cols = selectedCell / 6;
		rowsLeft = 4 - selectedCell / 6;
		res = -1;
		if (cols != 0)
			res = tryPlaceAlt(row, state, savedSel, cols, false);
		if (res <= 0) {
			if (rowsLeft != 0) {
				if (cols != 0)
					System.arraycopy(saved, 0, state, 0, state.length);
				res = tryPlaceAlt(row, state, savedSel, rowsLeft, true);
			}
		}
		selectedCell = savedSel;
		return res;
	}

	static int tryMoveReverse(int row, long[] state, long[] saved) {
		if (isRowBlocked(state, row))
			return -1;
		else if (sideDirectionCol(row, state) == 0) {
			for (int step = 1; step < 7; step++) {
				shiftRow(row, false, state, false);
				if (delay > 0)
					return step;
			}
			return -1;
		}
		int savedSel = selectedCell;
		int cols = selectedCell % 6;
		int rowsLeft = 4 - selectedCell % 6;
		int res = -1;
		if (cols != 0)
			res = tryDepth(row, state, savedSel, cols, false);
		if (res <= 0) {
			if (rowsLeft != 0) {
				if (cols != 0)
					System.arraycopy(saved, 0, state, 0, state.length);
				res = tryDepth(row, state, savedSel, rowsLeft, true);
			}
		}
		selectedCell = savedSel;
		return res;
	}

		static int tryDepth(int row, long[] state,
			int savedSel, int steps, boolean allow) {
		if (isRowBlocked(state, row)) {
			return -1;
		}
		if (allow) {
			selectedCell = savedSel;
			for (int step = 1; step < steps + 1; step++) {
				shiftRow(row, true, state, false);
				if (delay > 0) {
					int roww = nextSetBit(groupMasks[0], row * 6) / 6;
					if (roww == row) {
						selectedCell = savedSel;
						return step + 0x100;
					} else
						allow = false;
				}
			}
		}
		if ( !allow) {
			for (int step = 1; step < steps + 1; step++) {
				shiftRow(row, false, state, false);
				if (delay > 0) {
					int roww = nextSetBit(groupMasks[0], row * 6) / 6;
					if (roww == row) {
						selectedCell = savedSel;
						return step;
					}
				}
			}
		}
		selectedCell = savedSel;
		return -1;
	}

		static int tryPlaceAlt(int row, long[] state,
			int savedSel, int steps, boolean allow) {
		if (isBlocked(state, row)) {
			return -1;
		}
		if (allow) {
			selectedCell = savedSel;
			for (int step = 1; step < steps + 1; step++) {
				shiftColumn(row, true, state, false);
				if (delay > 0) {
					int coll = nextSetBit(groupMasks[0] & bitOne << row, 0) % 6;
					if (coll == row) {
						selectedCell = savedSel;
						return step + 0x100;
					} else
						allow = false;
				}
			}
		}
		if ( !allow) {
			for (int step = 1; step < steps + 1; step++) {
				shiftColumn(row, false, state, false);
				if (delay > 0) {
					int coll = nextSetBit(groupMasks[0] & bitOne << row, 0) % 6;
					if (coll == row) {
						selectedCell = savedSel;
						return step;
					}
				}
			}
		}
		selectedCell = savedSel;
		return -1;
	}

	static boolean spawnRandomBlock(long[] state) {
		if (skipNext) {
			skipNext = false;
			return false;
		} else if (Game.usePresetBoard == true || Game.mode == 4 || Game.stage == 3
					|| hintsEnabled == false || costLimit == 0
					|| markedCells != 0)
				return false;
		int count = scoreOf(state);
		if (count >= costLimit)
			return false;

		if (Game.spawnChance > budget)
			Game.spawnChance = budget;
		Game.spawnChance -= 3 * count;
		if (randomInt(100) <= Game.spawnChance) {
			int slot = randomInt(36);
			while (hasBits(1L << slot, bitLimit, state)
					|| hasBits(1L << slot, bufferMid, state)) {
				slot = randomInt(36);
			}
			if (hintA == -1)
				hintA = canvasWidth;
			else if (hintB == -1)
				hintB = canvasWidth;
			else {
				return false;
			}
			setBits(1L << slot, bufferMid, state);
			markedCells |= 1L << slot;
			return true;
		} else
			return false;
	}

	private static int scoreOf(long[] state) {
		return countBits((int) state[bufferMid])
				+ countBits((int) (state[bufferMid] >> 32));
	}

	private static void fillSlots(long bits, int index) {
		for (int row = bufferTop; row < endRow; row++) {
			clearBits(bits, row, bitsA);
		}
		setBits(bits, index, bitsA);
	}

	static void fillRows(long bits, int index) {
		if (bits == -1L)
			return;
		if (index == -1)
			index = randomInt(4) + OFFSET_F;
		clearBits(bits, pieceSlot6, bitsA);
		clearBits(bits, OFFSET_F, bitsA);
		clearBits(bits, OFFSET_G, bitsA);
		clearBits(bits, OFFSET_H, bitsA);
		clearBits(bits, OFFSET_I, bitsA);
		clearBits(bits, pieceSlot5, bitsA);
		setBits(bits, index, bitsA);
	}

	static void clearSlots(long bits, int index, long[] state) {
		state[pieceSlot6] &= ~bits;
		state[OFFSET_F] &= ~bits;
		state[OFFSET_G] &= ~bits;
		state[OFFSET_H] &= ~bits;
		state[OFFSET_I] &= ~bits;
		state[pieceSlot5] &= ~bits;
		state[index] |= bits;
	}

	static boolean isBlocked(long[] state, int index) {
		int side = sideDirection(index, state);
		boolean extra, base = (extra = (readColumnBits(index, bufferMid, state)
				> 0)) == false
				&& side != 0
				&& readColumnBits(index + side, bufferMid, state) > 0;
		if (extra == true || base == true)
			return true;
		return false;
	}

	static boolean isRowBlocked(long[] state, int index) {
		int side = sideDirectionCol(index, state);
		boolean extra, base = (extra = ((state[bufferMid] & (63L << index * 6)) > 0)) == false
				&& side != 0
				&& (state[bufferMid] & (63L << (index + side) * 6)) > 0;
		if (extra == true || base == true)
			return true;
		return false;
	}

	private static boolean resolveOverlap(int index) {
		int hits = 0;
		int left = blockSpriteIds[index];
		int top = blockKinds[index];
		int width = blockColors[index];
		int height = blockH[index];
		boolean changed = true;
		int offset = 6;
		// Right boundary of the board area
		int rightL = boardX + 13 * 12;
		// Bottom boundary
		int bottomL = boardY + 13 * 12;
		outer: for (int pass = 0; changed && pass < 110; pass++) {
			changed = false;
			inner: for (int other = 0; other < blockSpriteIds.length; other++) {
				if (blockState[other] == -1 || other == index)
					continue inner;
				int otherLeft = blockSpriteIds[other];
				int otherTop = blockKinds[other] - blockState[other];
				boolean collision = false;
				// Overlap with another block
				if (((otherLeft >= left && otherLeft <= left + width)
						|| (left >= otherLeft && left <= otherLeft + blockColors[other]))
						&& ((otherTop >= top && otherTop <= top + height)
								|| (top >= otherTop && top <= otherTop + blockH[other])))
					collision = true;
				// Check hard bounds against board edges
				if (left < boardX || top < boardY
					|| left + width > rightL
					|| top + height > bottomL)
					collision = true;
				if (collision == true) {
					changed = true;
					hits++;
					left = blockSpriteIds[index];
					top = blockKinds[index];
					width = blockColors[index];
					height = blockH[index];
					if (hits == 1) {
						top -= height + offset + blockH[other];
						continue outer;
					} else if (hits == 2) {
						top += height + offset + blockH[other];
						continue outer;
					} else if (hits == 3) {
						left -= width + offset + blockColors[other];
						continue outer;
					} else if (hits == 4) {
						left += width + offset + blockColors[other];
						continue outer;
					} else {
						blockState[index] = -1;
						return false;
					}
				}
			}
		}
		blockSpriteIds[index] = left;
		blockKinds[index] = top;
		blockColors[index] = width;
		blockH[index] = height;
		return true;
	}

	private static void addBlock(int left, int top, int width, int height,
			int clip) {
		for (int slot = 0; slot < blockSpriteIds.length; slot++) {
			if (blockState[slot] == -1) {
				blockSpriteIds[slot] = left;
				blockKinds[slot] = top;
				blockColors[slot] = width;
				blockH[slot] = height;
				blockDepth[slot] = clip;
				blockFixed[slot] = false;
				blockState[slot] = 0;
				return;
			}
		}
	}
}
