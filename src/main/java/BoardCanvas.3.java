import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {
	static int screenHeight;
	static int centerX;
	static int centerY;
	static int canvasWidth;
	static boolean paused = false;
	static int dropSpeed = 1;
	static int count = 0;
	static String statusText = "";
	static Image[] spriteImages = new Image[165];
	static String[] labelTable = new String[175];
	static int highlightColor = 0xFFFFFF;
	static int cursorX;
	static int colOffset;
	static int lastLevel;
	static final int[] anchors = {8, 0, 16};
	static Font defaultFont = Font.getDefaultFont();
	static int[] cellBuffer2;

	static int cursor;
	static final int BASE_INDEX = "".length();
	static final int LAST_INDEX = "".length() - 1;
	static final char blankCell = (char) (BASE_INDEX - 1);
	static final int gridBase = bufferMid + 1;
	static final int endIndex = gridBase + 1;
	static final int bufferEnd = endIndex + 1;
	static final int boardBottom = bufferTop + 1;
	static final int headBase = OFFSET_A + 1;
	/**
	 * Slot holding the mask of the 2x2 selector block.
	 */
	static final int bitLimit = pieceSlot5 + 1;
	/**
	 * Slot collecting the cells of all matched groups.
	 */
	static final int pieceSlot = bitLimit + 1;
	static final int stateCount = BASE_INDEX + lastRow;
	static final int paletteOffset = LAST_INDEX * 3 * 2;
	static final short[] cellBuffer = new short[400];
	static final int[] cellIndex = new int[36];
	static final long[] bitsA = new long[stateCount];
	static final long[] bitsC = new long[stateCount];
	static final int[] cellFlags = new int[36];
	static final long[] groupMasks = new long[13];
	static final int[] glyphIndex = new int[13];
	static final boolean[] enabledChannels = new boolean[13];
	static final int[] levelStars = new int[10];
	static final int[] blockSpriteIds = new int[30];
	static final int[] blockKinds = new int[30];
	static final int[] blockColors = new int[30];
	static final int[] blockH = new int[30];
	static final boolean[] blockFixed = new boolean[30];
	static final int[] blockState = new int[30];
	static final int[] fadeTimers = new int[36];
	static final int[] cellStates = new int[36];
	static final int[] fillColorsC = new int[36];
	static final int[] cellBackup = new int[36];
	/**
	 * Cell values; a negative value marks an empty cell.
	 */
	static final int[] cellValues = new int[36];
	static int budget = 0;
	static int costLimit = 0;
	static int selectedCell = -1;
	static boolean dirty = false;
	static int pendingSlot = -1;
	static boolean boardDirty = false;
	static int bonusRow = -1;
	static int bonusCount = -1;
	static int countdown = 2;
	static boolean fullBoard = false;
	static long lastTick = 0L;
	static int delay;
	static int chainLength;
	static int multiplier = 1;
	static int menuIndex = 0;
	static int offsetB;
	static int animPhase = 0;
	static int progressMax;
	static int moveLimit = 0;
	static int frameTick;
	static int lastMove = -1;
	static int colCursor = 3;
	static int hintRow = -1;
	static int hintCol = -1;
	static int bonusLevel = 0;
	static long pendingBits = 0L;
	static String[] labels2;
	static int itemCount;
	static int clearedBitsA = 0;
	static int clearedBitsB = 0;
	static int clearedBitsC = 0;
	static int clearedBitsD = 0;
	static int targetSlot = -1;
	static int blockRows = -1;
	static int blockCols = -1;
	static boolean helpShown = false;
	static final String[] menuLabels =
			{
					"", "", "",
					""
			};
	static int menuChoice = 0;
	static int cursorStep = 0;
	static int cellCycle;
	private static Player player = null;

	/**
	 * Finds connected groups of three or more cells sharing a slot in a board bitmask.
	 */
	static void findGroups(long[] bits, boolean record) {
		bits[pieceSlot] = 0L;
		if (Game.gameState == 2) {
			return;
		}
		long unusedA = 0L;
		long covered = 0L;
		long unusedB = 0L;
		long lastValue = -1L;
		delay = 0;
		for (int cell = 0; cell < 36; cell++) {
			int slot;
			long bit = 1L << cell;
			if ((slot = findSlot(bit, bits)) >= 0 && slot < bits.length) {
				lastValue = bits[slot];
			}
			if ((covered & bit) != 0L) {
				continue;
			}
			long group;
			chainLength = 0;
			int groupSize = 1;
			if ((bit & bits[bitLimit]) != 0L) {
				if (selectedCell != cell) {
					continue;
				}
				markSelectorCells();
				group = 3L << selectedCell | 3L << (selectedCell + 6);
			} else {
				pushValue(cell);
				group = bit;
			}
			while (chainLength > 0) {
				int value;
				int row = (value = popValue()) / 6;
				int col;
				if ((col = value % 6) < 5) {
					long neighbour = 1L << (value + 1);
					if ((group & neighbour) == 0L && (lastValue & neighbour) != 0L) {
						if ((neighbour & bits[bitLimit]) != 0L) {
							markSelectorCells();
							group |= 3L << selectedCell | 3L << (selectedCell + 6);
						} else {
							pushValue(value + 1);
							group |= neighbour;
						}
						groupSize++;
					}
				}
				if (row < 5) {
					long neighbour = 1L << (value + 6);
					if ((group & neighbour) == 0L && (lastValue & neighbour) != 0L) {
						if ((neighbour & bits[bitLimit]) != 0L) {
							markSelectorCells();
							group |= 3L << selectedCell | 3L << (selectedCell + 6);
						} else {
							pushValue(value + 6);
							group |= neighbour;
						}
						groupSize++;
					}
				}
				if (col > 0) {
					long neighbour = 1L << (value - 1);
					if ((group & neighbour) == 0L && (lastValue & neighbour) != 0L) {
						if ((neighbour & bits[bitLimit]) != 0L) {
							markSelectorCells();
							group |= 3L << selectedCell | 3L << (selectedCell + 6);
						} else {
							pushValue(value - 1);
							group |= neighbour;
						}
						groupSize++;
					}
				}
				if (row > 0) {
					long neighbour = 1L << (value - 6);
					if ((group & neighbour) == 0L && (lastValue & neighbour) != 0L) {
						if ((neighbour & bits[bitLimit]) != 0L) {
							markSelectorCells();
							group |= 3L << selectedCell | 3L << (selectedCell + 6);
						} else {
							pushValue(value - 6);
							group |= neighbour;
						}
						groupSize++;
					}
				}
			}
			if (groupSize >= 3) {
				glyphIndex[delay] = slot;
				int groupIndex = delay;
				delay = groupIndex + 1;
				groupMasks[groupIndex] = group;
			}
			covered |= group;
		}
		if (delay == 0) {
			bonusLevel = 0;
		}
		if (delay > 0 && record && multiplier < 2) {
			buildPathPoints();
			for (int cell = 0; cell < delay; cell++) {
				bits[pieceSlot] |= groupMasks[cell];
			}
			if (!dirty && multiplier == 1) {
				dirty = true;
			}
		}
	}

	private static void markSelectorCells() {
		pushValue(selectedCell);
		pushValue(selectedCell + 1);
		pushValue(selectedCell + 6);
		pushValue(selectedCell + 6 + 1);
	}

	private static void distributeBoard(int column, int slot) {
		int leftCount = 0;
		int rightCount = 0;
		int startCol;
		for (int row = startCol = column % 6; row < 36; row += 6) {
			if (cellValues[row] < 0) {
				int previousLeft = leftCount;
				leftCount = previousLeft + 1;
			}
			if (cellValues[row + 1] < 0) {
				int previousRight = rightCount;
				rightCount = previousRight + 1;
			}
		}
		bonusRow = -1;
		bonusCount = 0;
		if (rightCount < leftCount) {
			bonusCount = leftCount - rightCount;
			bonusRow = startCol + 1;
		} else if (rightCount > leftCount) {
			bonusCount = rightCount - leftCount;
			bonusRow = startCol;
		}
		int leftRun = 0;
		int rightRun = 0;
		selectedCell = column;
		bitsA[bitLimit] = 0L;
		for (int pos = startCol + 30; pos >= 0; pos -= 6) {
			if (cellValues[pos] < 0) {
				int previousLeftRun = leftRun;
				leftRun = previousLeftRun + 1;
				if (startCol == bonusRow) {
					if (leftRun == 1) {
						bitsA[bitLimit] |= 1L << pos;
					} else if (leftRun == 2) {
						selectedCell = pos;
						bitsA[bitLimit] |= 1L << pos;
					}
				} else if (leftRun == bonusCount + 1) {
					bitsA[bitLimit] |= 1L << pos;
				} else if (leftRun == bonusCount + 2) {
					selectedCell = pos;
					bitsA[bitLimit] |= 1L << pos;
				}
			}
			if (cellValues[pos + 1] < 0) {
				int previousRightRun = rightRun;
				rightRun = previousRightRun + 1;
				if (startCol != bonusRow) {
					if (rightRun < 3) {
						bitsA[bitLimit] |= 1L << (pos + 1);
					}
				} else if (rightRun > bonusCount && rightRun < bonusCount + 3) {
					bitsA[bitLimit] |= 1L << (pos + 1);
				}
			}
		}
		if (slot < 0 || slot >= blankCell) {
			slot = randomInt(blankCell);
		}
		BoardCanvas.pendingSlot = slot;
		boardDirty = true;
		for (int pos = 0; pos < stateCount; pos++) {
			if (pos != bitLimit) {
				bitsA[pos] &= ~bitsA[bitLimit];
			}
		}
		bitsA[slot] |= bitsA[bitLimit];
	}

	static int findSlot(long mask, long[] bits) {
		for (int i = 0; i < BASE_INDEX; i++) {
			if ((bits[i] & mask) != 0L) {
				return i;
			}
		}
		return -1;
	}

	private static long cellBit(int col, int row) {
		return 1L << (row * 6 + col);
	}

	static void setBits(long mask, int index, long[] bits) {
		bits[index] |= mask;
	}

	static boolean hasBits(long mask, int index, long[] bits) {
		if ((bits[index] & mask) != 0L) {
			return true;
		}
		return false;
	}

	static void clearBits(long mask, int index, long[] bits) {
		bits[index] &= ~mask;
	}

	static void setOnlyBits(long[] bits, int index, long mask) {
		for (int j = 0; j < stateCount; j++) {
			bits[j] &= ~mask;
		}
		bits[index] |= mask;
	}

	private static long readSixBits(int col, int idx, long[] bits) {
		return bits[idx] >> col * 6 & 0x3FL;
	}

	private static void writeSixBits(int col, int idx, long value, long[] bits) {
		int shift = col * 6;
		bits[idx] &= ~(63L << shift);
		bits[idx] |= value << shift;
	}

	static void shiftRow(int row, boolean forward, long[] bits, boolean record) {
		int moved = 0;
		if (selectedCell != -1 && sideDirectionCol(row, bits) != 0) {
			int col = selectedCell % 6;
			if (forward) {
				if (col >= 4) {
					return;
				}
				int current = selectedCell;
				selectedCell = current + 1;
			} else {
				if (col <= 0) {
					return;
				}
				int current = selectedCell;
				selectedCell = current - 1;
			}
		}
		for (int slot = 0; slot < stateCount; slot++) {
			writeSixBits(row, slot, rotateBits(readSixBits(row, slot, bits), forward), bits);
			if ((readSixBits(row, bitLimit, bits) & 0x3FL) != 0L) {
				if (row != 0) {
					if (row == 5) {
						writeSixBits(row - 1, slot, rotateBits(readSixBits(row - 1, slot, bits), forward), bits);
						continue;
					}
					if ((readSixBits(row - 1, bitLimit, bits) & 0x3FL) != 0L) {
						writeSixBits(row - 1, slot, rotateBits(readSixBits(row - 1, slot, bits), forward), bits);
						continue;
					}
				}
				writeSixBits(row + 1, slot, rotateBits(readSixBits(row + 1, slot, bits), forward), bits);
			}
		}
		if (forward) {
			int start;
			int end = (start = row * 6) + 6 - 1;
			int saved = cellFlags[end];
			for (int pos = end; pos > start; pos--) {
				cellFlags[pos] = cellFlags[pos - 1];
			}
			cellFlags[start] = saved;
		} else {
			int start;
			int end = (start = row * 6) + 6 - 1;
			int saved = cellFlags[start];
			for (int pos = start; pos < end; pos++) {
				cellFlags[pos] = cellFlags[pos + 1];
			}
			cellFlags[end] = saved;
		}
		findGroups(bits, record);
	}

	private static long readColumnBits(int col, int idx, long[] bits) {
		long result = 0L;
		for (int bit = 0; bit < 6; bit++) {
			if ((bits[idx] & cellBit(col, bit)) > 0L) {
				result += 1L << bit;
			}
		}
		return result;
	}

	private static void writeColumnBits(int col, int idx, long value, long[] bits) {
		for (int bit = 0; bit < 6; bit++) {
			clearBits(cellBit(col, bit), idx, bits);
		}
		for (int bit = 0; bit < 6; bit++) {
			if ((value & 1 << bit) > 0L) {
				setBits(cellBit(col, bit), idx, bits);
			}
		}
	}

	static void shiftColumn(int col, boolean forward, long[] bits, boolean record) {
		if (selectedCell != -1 && sideDirection(col, bits) != 0) {
			int row = selectedCell / 6;
			if (forward) {
				if (row >= 4) {
					return;
				}
				selectedCell += 6;
			} else {
				if (row <= 0) {
					return;
				}
				selectedCell -= 6;
			}
		}
		for (int slot = 0; slot < stateCount; slot++) {
			writeColumnBits(col, slot, rotateBits(readColumnBits(col, slot, bits), forward), bits);
			if ((readColumnBits(col, bitLimit, bits) & 0x3FL) != 0L) {
				if (col != 0) {
					if (col == 5) {
						writeColumnBits(col - 1, slot, rotateBits(readColumnBits(col - 1, slot, bits), forward), bits);
						continue;
					}
					if ((readColumnBits(col - 1, bitLimit, bits) & 0x3FL) != 0L) {
						writeColumnBits(col - 1, slot, rotateBits(readColumnBits(col - 1, slot, bits), forward), bits);
						continue;
					}
				}
				writeColumnBits(col + 1, slot, rotateBits(readColumnBits(col + 1, slot, bits), forward), bits);
			}
		}
		if (forward) {
			int row = 30 + col;
			int start = col;
			int saved = cellFlags[row];
			int pos;
			for (pos = row; pos > start; pos -= 6) {
				cellFlags[pos] = cellFlags[pos - 6];
			}
			cellFlags[pos] = saved;
		} else {
			int row = col;
			int end = 30 + col;
			int saved = cellFlags[row];
			int pos;
			for (pos = row; pos < end; pos += 6) {
				cellFlags[pos] = cellFlags[pos + 6];
			}
			cellFlags[pos] = saved;
		}
		if (!fullBoard) {
			findGroups(bits, record);
		}
	}

	private static long rotateBits(long value, boolean forward) {
		if (forward) {
			return value << 1 & 0x3FL | value >> 5;
		}
		return value >> 1 | value << 5 & 0x3FL;
	}

	static int sideDirection(int row, long[] bits) {
		if (row >= 0 && row < 6 && (readColumnBits(row, bitLimit, bits) & 0x3FL) != 0L) {
			if (row == 0) {
				return 1;
			}
			if (row == 5) {
				return -1;
			}
			if ((readColumnBits(row - 1, bitLimit, bits) & 0x3FL) != 0L) {
				return -1;
			}
			return 1;
		}
		return 0;
	}

	static int sideDirectionCol(int row, long[] bits) {
		if (row >= 0 && row < 6 && (readSixBits(row, bitLimit, bits) & 0x3FL) != 0L) {
			if (row == 0) {
				return 1;
			}
			if (row == 5) {
				return -1;
			}
			if ((readSixBits(row - 1, bitLimit, bits) & 0x3FL) != 0L) {
				return -1;
			}
			return 1;
		}
		return 0;
	}

	static void resetLevel(int mode) {
		Game.level++;
		cellBuffer[0] = -1;
		Game.startLevel();
		selectedCell = -1;
		clearBoard();
		if (mode != 2) {
			solvePuzzle(bitsA, -1L, false);
		}
		animPhase = 0;
		moveLimit = 0;
		progressMax = 
				""
				.charAt(Math.min(Game.level - 1,
				     ""
				     .length()) * 3 + 2);
		setFlag(4);
		for (int idx = 0; idx < 36; idx++) {
			if (cellCycle > 0) {
				cellFlags[idx] = randomInt(cellCycle);
			}
			fadeTimers[idx] = -2;
			fillColorsC[idx] = -2;
			cellStates[idx] = cellBackup[idx] = -1;
		}
		for (int idx = 0; idx < enabledChannels.length; idx++) {
			enabledChannels[idx] = false;
		}
		for (int idx = 0; idx < levelStars.length; idx++) {
			levelStars[idx] = -1;
		}
		for (int idx = 0; idx < 30; idx++) {
			int[] blockState = BoardCanvas.blockState;
			int[] blockSpriteIds = BoardCanvas.blockSpriteIds;
			int[] blockKinds = BoardCanvas.blockKinds;
			int[] blockColors = BoardCanvas.blockColors;
			blockState[idx] = blockH[idx] = blockColors[idx] = blockKinds[idx] = blockSpriteIds[idx] = -1;
			blockFixed[idx] = false;
		}
		int level;
		if ((level = Game.level) <= 20) {
			costLimit = ""
					.charAt((level - 1) * 3 + 1);
			budget = ""
					.charAt((level - 1) * 3 + 0);
		} else {
			costLimit = 10;
			budget = 55;
		}
		Game.updateLevelInfo();
		colCursor = 3;
		lastMove = -1;
		updateMasks2();
		hintCol = -1;
		hintRow = -1;
	}

	private static void initLevel(int mode) {
		Game.score = 0;
		menuChoice = randomInt(menuLabels
				               .length);
		helpShown = false;
		Game.timer = 0;
		menuIndex = 0;
		Game.level = 0;
		countdown = 2;
		if (Game.resetBonusOnStart) {
			Game.bonus = 0;
		}
		Game.setScreen(4);
		if (mode == 3) {
			Game.level = 4;
		}
		resetLevel(mode);
		if (mode == 3) {
			Game.level = 5;
		} else if (mode == 2) {
			int stageIdx = 0;
			int found;
			if ((found = nextSetBit(~(long) clearedBitsA, 0)) >= 0 && found < 25) {
				stageIdx = found;
			} else {
				int found2;
				if ((found2 = nextSetBit(~(long) clearedBitsB, 0)) >= 0 && found2 < 50) {
					stageIdx = 25 + found2;
				} else {
					int found3;
					if ((found3 = nextSetBit(~(long) clearedBitsC, 0)) >= 0 && found3 < 75) {
						stageIdx = 50 + found3;
					} else {
						int found4;
						if ((found4 = nextSetBit(~(long) clearedBitsD, 0)) >= 0 && found4 < 100) {
							stageIdx = 75 + found4;
						}
					}
				}
			}
			Game.level = stageIdx / 5;
			Game.subLevel = stageIdx % 5;
			if (isLevelCleared(Game.level, Game.subLevel)) {
				layoutText(174, 152, fontHeight(5) * 2, 5, false);
			}
			cellBuffer[0] = -1;
			loadStage(Game.level, Game.subLevel, false);
		}
		if (mode == 4) {
			cursorStep = 0;
		}
		delay = 0;
	}

	/**
	 * Decodes a stage; each board mask is packed as three 16-bit chars.
	 */
	static void loadStage(int stage, int level, boolean alt) {
		blockRows = blockCols = 63;
		int base = 50 * level;
		String text = labels2[stage];
		for (int idx = 0; idx < LAST_INDEX; idx++) {
			int off;
			if (isLevelCleared(stage, level) && !alt) {
				off = idx * 3 + LAST_INDEX * 3 + base;
			} else {
				off = idx * 3 + base;
			}
			bitsA[idx] = (long) text.charAt(off);
			bitsA[idx] |= (long) text.charAt(off + 1) << 16;
			bitsA[idx] |= (long) text.charAt(off + 2) << 32;
		}
		for (int idx = 0; idx < LAST_INDEX; idx++) {
			int off = idx * 3 + LAST_INDEX * 3 + base;
			bitsC[idx] = (long) text.charAt(off);
			bitsC[idx] |= (long) text.charAt(off + 1) << 16;
			bitsC[idx] |= (long) text.charAt(off + 2) << 32;
		}
		int tail = base + paletteOffset;
		if (isLevelCleared(stage, level) && !alt) {
			selectedCell = (short) text.charAt(tail + 1);
		} else {
			selectedCell = (short) text.charAt(tail);
		}
		bitsA[bitLimit] = 0L;
		lastTick = 0L;
		if (selectedCell != -1) {
			bitsA[bitLimit] = 3L << selectedCell | 3L << selectedCell + 6;
			targetSlot = (short) text.charAt(tail + 1);
			lastTick = 3L << targetSlot | 3L << targetSlot + 6;
		} else {
			targetSlot = -1;
		}
	}

	static boolean matchesTarget() {
		for (int idx = 0; idx < LAST_INDEX; idx++) {
			if (bitsA[idx] != bitsC[idx]) {
				return false;
			}
		}
		if (bitsA[bitLimit] != lastTick) {
			return false;
		}
		return true;
	}

	static void markLevelCleared() {
		int index;
		if ((index = Game.level * itemCount + Game.subLevel) < 25) {
			clearedBitsA |= 1 << index;
			return;
		}
		if (index < 50) {
			clearedBitsB |= 1 << index - 25;
			return;
		}
		if (index < 75) {
			clearedBitsC |= 1 << index - 50;
			return;
		}
		clearedBitsD |= 1 << index - 75;
	}

	static boolean isLevelCleared(int stage, int level) {
		int index;
		if ((index = stage * itemCount + level) < 25) {
			if ((clearedBitsA & 1 << index) != 0) {
				return true;
			}
			return false;
		}
		if (index < 50) {
			if ((clearedBitsB & 1 << index - 25) != 0) {
				return true;
			}
			return false;
		}
		if (index < 75) {
			if ((clearedBitsC & 1 << index - 50) != 0) {
				return true;
			}
			return false;
		}
		if ((clearedBitsD & 1 << index - 75) != 0) {
			return true;
		}
		return false;
	}

	static boolean hasThreeInRow(int row) {
		int mask = 31 << row * 5 % 25;
		if (row < 5) {
			if (countBits(clearedBitsA & mask) >= 3) {
				return true;
			}
			return false;
		}
		if (row < 10) {
			if (countBits(clearedBitsB & mask) >= 3) {
				return true;
			}
			return false;
		}
		if (row < 15) {
			if (countBits(clearedBitsC & mask) >= 3) {
				return true;
			}
			return false;
		}
		if (countBits(clearedBitsD & mask) >= 3) {
			return true;
		}
		return false;
	}

	static void updateAnimations() {
		updateBlocks();
		removeBlock(false);
		if (offsetB < 0) {
			int step = Math.min(-offsetB, Math.max(-offsetB / 5, 10));
			int current = offsetB;
			offsetB = current + step;
		} else if (offsetB > 0) {
			int step = Math.min(offsetB, Math.max(offsetB / 5, 10));
			int current = offsetB;
			offsetB = current - step;
		}
		for (int idx = 0; idx < 36; idx++) {
			if (frameTick == 0) {
				cellFlags[idx]++;
				pendingBits |= 1L << idx;
			}
			if (cellFlags[idx] >= cellCycle) {
				cellFlags[idx] = 0;
			}
			if (fillColorsC[idx] != -2) {
				fillColorsC[idx]++;
				if (fillColorsC[idx] == 8) {
					fillColorsC[idx] = -2;
					cellBackup[idx] = -1;
				}
			}
			if (fadeTimers[idx] != -2) {
				fadeTimers[idx]++;
				if (fadeTimers[idx] == 0) {
					fillColorsC[idx] = -1;
				}
				if (fadeTimers[idx] == 1) {
					fadeTimers[idx] = -2;
					cellStates[idx] = -1;
				}
			}
		}
		frameTick = (frameTick + 1) % 4;
	}

	private static void clearBoard() {
		for (int idx = 0; idx < stateCount; idx++) {
			bitsA[idx] = 0L;
		}
		delay = 0;
		selectedCell = -1;
	}
}
