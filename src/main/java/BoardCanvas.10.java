import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {
	static int screenWidth, screenHeight, centerX, centerY, canvasWidth, canvasHeight;

	static Image[] spriteImages = new Image[165];

	static int highlightColor = 0x00FFFFFF, cursorY, frameCounter2;
	
	static final int 
	LAST_INDEX = "".length() - 1,
	START_INDEX = LAYER_BASE,
	bufferMid = START_INDEX + 1,
	gridBase = bufferMid + 1,
	endIndex = gridBase + 1,
	boardBottom = MIDDLE_LAYER_BASE + 1,
	headBase = UPPER_LAYER_BASE + 1,
	bitLimit = TOP_LAYER_BASE + 1;

	static final long[] bitsA = new long[LAYER_COUNT];

	static final int[] cellFlags = new int[36];

	static final long[] groupMasks = new long[13];

	static final int[] glyphIndex = new int[13];

	static final boolean[] enabledChannels = new boolean[13];

	static final int[] pathLength = new int[12];

	static final int[] pathCursor = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	static final int[] fadeTimers = new int[36];
	static final int[] cellStates = new int[36];
	static final int[] fillColorsC = new int[36];
	static final int[] cellBackup = new int[36];
	

	static int selectedCell = -1, countdown = 2;

	static boolean allColumnsShift = false;

	static int delay, firstRow,
	hoverCol, firstCol = -1, downAlt = -1, leftTurn, offsetY, hintA = -1,
			hintB = -1;

	static long markedCells = 0;

	static int bonusLevel = 0, blockRows = -1, blockCols = -1;

	static boolean firstDraw = true;

	static int textWidth;

	static int boardX = 0, boardY = 0
	// screen top left corner of grid
	, boardSize = 26 * 6;

	static final int[][] pathPoints = new int[12][64];

	static final int[] leftRowCache = new int[32]
	, rightRowCache = new int[32], spriteY = new int[32], bottomRowCache = 
		new int[32];

	static int maxPathLength = 0;

	static final int[] segmentXs = new int[128], segmentYs = new int[128];

	static int hintLeft = -1, cellCycle, gridHalfSpan;

	private static void drawBoard(final Graphics g, final int boardBottom, final int bufferBottom)
	{
		firstDraw = true;

		g.setClip(boardBottom, bufferBottom, boardSize, boardSize);

		for (int i = 0; i < 36; ++i) {
			final long mask = 1L << i;
			final boolean flag = (bitsA[bitLimit] & mask) != 0;

			if ((findSlot(mask, bitsA) != -1)
					|| (hasBits(mask, gridBase, bitsA))) {
				final int j = i % 6, k = i / 6, l = (j * 26), i1 = (k * 26), j1 = boardBottom
						+ l, k1 = bufferBottom + i1;

				if (allColumnsShift
						|| (((1 << j) & blockCols) != 0)
						|| (((1 << k) & blockRows) != 0)) {
					int l1 = 0, i2 = 0;

					if (allColumnsShift
							|| hoverCol == j
							|| downAlt == j) {
						i2 = offsetY;
						if (allColumnsShift && j % 2 == 0) {
							i2 = -i2;
						}
						if (k == 5 && i2 < 0) {
							if (i == (selectedCell + 6)) {
								drawCellFrame(g, i - 30, j1, 26 + i2 + k1,
										-1, false);

								drawCellFrame(g, i + 1 - 30, j1 + 26,
										26 + i2 + k1,
										-1, false);
							} else {
								drawCellFrame(g, i - 30, j1, 26 + i2 + k1,
										-1, flag);
							}
						} else if (k == 0 && i2 > 0) {
							if (i == selectedCell) {
								drawCellFrame(g, i + 30, j1, bufferBottom - 26 + i2,
										-1, false);

								drawCellFrame(g, i + 1 + 30, j1 + 26,
										bufferBottom - 26 + i2,
										-1, false);
							} else {
								drawCellFrame(g, i + 30, j1, bufferBottom - 26 + i2,
										-1, flag);
							}
						}
					}

					if ((k == firstRow)
							|| (k == firstCol)) {
						l1 = leftTurn;
						if (j == 5 && l1 < 0) {
							if (i == (selectedCell + 1)) {

								drawCellFrame(g, i - 5,
										26 + l1 + j1, k1,
										-1, false);

								drawCellFrame(g,
										i - 5 + 6,
										26 + l1 + j1, 26 + i2
										+ k1,
										-1, false);

							} else {
								drawCellFrame(g, i - 5,
										26 + l1 + j1, k1,
										-1, flag);
							}
						} else if (j == 0 && l1 > 0) {
							if (i == selectedCell) {

								drawCellFrame(
										g,
										i + 6 - 1,
										-26 + l1 + boardBottom,
										k1,
										-1, false);

								drawCellFrame(
										g,
										i + 6 - 1 + 6,
										-26 + l1 + boardBottom,
										26 + k1,
										-1, false);

							} else {
								drawCellFrame(
										g,
										i + 6 - 1,
										-26 + l1 + boardBottom,
										k1,
										-1, flag);
							}
						}
					}

					drawCellSprite(g, i, j1 + l1, k1 + i2, -1, flag);
				}
			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawHintBar(final Graphics g) {
		final int i = imageWidth(40) * countdown;
		int j = (canvasWidth - i) / 2;

		for (int k = 0; k < countdown; ++k, j += imageWidth(40)) {
			if ((hintLeft == -1)
					|| (((hintLeft != -1) && (k != countdown - 1))
							)) {
				drawImageAt(g,
						40,
						j,
						181, 
						Graphics.TOP | Graphics.LEFT);
			} else if (hintLeft != -1) {
				final int l = ""
						.charAt(2 * hintLeft + 1)
						- imageHeight(40), i1 = 
						"".charAt(2 * hintLeft + 1),
						cell = "".charAt(2 * hintLeft);

				g.setClip(
						j - (textWidth - imageWidth(40)) / 2,
						181 - l / 2, cell, i1);

				drawImageAt(
						g,
						6,
						j - (textWidth - imageWidth(40)) / 2,
						181 - l / 2 - i1,
						Graphics.TOP | Graphics.LEFT);
				--hintLeft;
			}
		}
	}

	private static void drawGlyphs(final Graphics g, final int boardBottom) {
		g.setClip(boardX, boardY, boardSize, boardSize);

		final int j = imageWidth(42), k = imageHeight(42)
				/ 8, l = boardX, i1 = boardY;

		int j1 = 0, k1 = 0;

		final int i = boardBottom == -1 ? 0 : boardBottom,
				cell = boardBottom == -1 ? 36 : boardBottom + 1;

		for (int l1 = i; l1 < cell; ++l1) {
			if (fillColorsC[l1] > -1) {
				if (fillColorsC[l1] < 0) return;
				if (cellBackup[l1] == -1) return;
				final int k2 = fillColorsC[l1] * 4;
				final char c0 = "".charAt(cellBackup[l1]);

				if (fillColorsC[l1] > 6) {
					if (fillColorsC[l1] == 7) {
						k1 = 1;
					} else {
						k1 = 2;
					}
				}

				final int l2 = l + l1 % 6 * 26, i3 = i1 + l1 / 6 * 26;

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(l2 + 3 + k1, i3 + k2 + k, j - k1 * 2, k);
				drawImageAt(g, c0,
						l2 + 3, i3, Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(l2 + 26 - 9 + k1, i3 - 3 - k + k2,
						j - k1 * 2, k);

				drawImageAt(g, c0,
						l2 + 26 - 9, i3 - 3,
						Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(l2 + 13 + k1, i3 + k2, j - k1 * 2, k);
				drawImageAt(g, c0,
						l2 + 13, i3, Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(l2 + 14 + k1, i3 + 17 + k2 + k,
						j - k1 * 2, k);

				drawImageAt(g, c0,
						l2 + 14, i3 + 17,
						Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(l2 + 26 - 15 + k1, i3 + 23 - k + k2,
						j - k1 * 2, k);

				drawImageAt(g, c0,
						l2 + 26 - 15, i3 + 23,
						Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(l2 + 7 + k1, i3 + 26 - 7 + k2, j - k1 * 2, k);
				drawImageAt(g, c0,
						l2 + 7, i3 + 26 - 7,
						Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(k1 + l2 + 26 - 3, i3 + 26 - 11 + k2 + k * 2, j - k1
						* 2, k);

				drawImageAt(g, c0,
						l2 + 26 - 3, i3 + 26 - 11,
						Graphics.TOP | Graphics.LEFT);

			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawPieces(final Graphics g) {
		int i = 0, j = 0, k = 0;
		for (int l = 0; l < 36; ++l) {
			if (fadeTimers[l] > -1) {
				if (fadeTimers[l] == -1) return;
				if (cellStates[l] == -1) return;
				g.setClip(boardX, boardY, boardSize, boardSize);

				final char c1 = "".charAt(cellStates[l]);

				i = j = imageWidth(c1);

				k = boardX + l % 6 * 26 - 4;
				j = boardY + l / 6 * 26 - (i - 26) / 2;

				g.clipRect(k, j, i, i);
				drawImageAt(g, c1, k, j - 0,
						Graphics.TOP | Graphics.LEFT);

			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawCellFrame(final Graphics g, final int art, final int x,
			final int y, final int type,
			final boolean p) {

		drawCellSprite(g, art, x, y, type, p);
	}

	private static void drawCellSprite(final Graphics g, final int cellIndex, int cellX, int cellY, 
			final int type, final boolean p) {
		g.setClip(boardX, boardY, boardSize, boardSize
				);
		final long mask = 1L << cellIndex;
		int imgIndex = findSlot(mask, bitsA);

		if (imgIndex == -1) return;
		int size = 0;

		if ((type < 0) && p) {
			size = ((26 * 2));
		} else {
			size = (26);
		}

		int offset = 0;
		if (!p) {
			int colorKey = 0;

			if ((colorKey = cellFlags[cellIndex]) > gridHalfSpan) {
				colorKey = cellCycle - colorKey;
			}
			offset = colorKey * size;
		}
		if (imgIndex >= 0) {
			if ((type < 0) && p) {
				if (cellIndex == selectedCell) {
					g.clipRect(cellX, cellY, size,
							size);
					drawImageAt(g,
							"".charAt(imgIndex),
							cellX, cellY,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (type >= 0) imgIndex = type;

				g.clipRect(cellX, cellY, size, size);
				drawImageAt(g, ""
						.charAt(imgIndex), cellX,
						cellY - offset, Graphics.TOP | Graphics.LEFT);
			}

			if (Game.showOverlay) {
				if (!p) {
					g.clipRect(cellX, cellY, size, size);
					cellX += 7;
					cellY += 12;
				} else if (firstDraw) {
					g.clipRect(cellX, cellY, size, size);
					cellX += 19;
					cellY += 33;
					drawImageAt(g, "".charAt(imgIndex), cellX, cellY,
							Graphics.TOP | Graphics.LEFT);
					firstDraw = false;
				}
				if (!p)
					drawImageAt(g, "".charAt(imgIndex), cellX, cellY,
							Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawPaths(final Graphics g) {
		final int i = imageWidth(62), j = i >> 1;

		for (int k = 0; k < delay; ++k) {
			int l = pathCursor[k];

			if (l != -1) {
				final int i1 = (pathLength[k] / 2 - 1) * 3;
				int k1 = 0, j1 = 4;
				final int l1 = i1 + 5 - 1;

				if (l <= 5) {
					k1 = 5 - l;
				} else if (l > i1) {
					j1 = l1 - l;
				}
				int i2 = j1 - k1 + 1;

				if (l > i1) {
					l = i1;
				}
				int l2 = l;

				for (int j2 = l2 % 3; l2 >= l
						- i2; --j2, --l2) {
					int k2 = l2 / 3 * 2;
					int i3 = 0, j3 = 0;

					if (l1 <= 0) return;
					if (pathPoints[k][k2 + 2] == pathPoints[k][k2]) {
						if (pathPoints[k][k2 + 1] > pathPoints[k][k2 + 3]) {
							j3 = -26 / 2;
						} else {
							j3 = 26 / 2;
						}
					} else {
						if (pathPoints[k][k2] > pathPoints[k][k2 + 2]) {
							i3 = -26 / 2;
						} else {
							i3 = 26 / 2;
						}
					}

					g.setClip(boardX, boardY, boardSize, boardSize
							);

					g.clipRect(pathPoints[k][k2] - j + i3 * j2,
							pathPoints[k][k2 + 1] - j + j3 * j2, i, i
							);

					final char c0 = "".charAt(glyphIndex[k]);

					drawImageAt(g,
							c0,
							pathPoints[k][k2] - j + i3 * j2,
							pathPoints[k][k2 + 1] - j + j3 * j2 - j1
							* i,
							Graphics.TOP | Graphics.LEFT);

					--j1;

					// step position along the segment wraps every three frames
					if (j2 == 0) {
						j2 = 3;
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// Collects the outer edges of each group and chains them into an outline.
	private static void buildPathPoints() {
		final int size = 26;

		for (int j = 0; j < delay; ++j) {
			int i = -1;
			bonusLevel |= 1 << j;
			pathCursor[j] = 0;

			for (int k = 0; k < 36; ++k) {
				if ((groupMasks[j] & (1L << k)) != 0) {

					final int l = k % 6, i1 = k / 6;

					if ((i1 == 0)
							|| ((groupMasks[j] & (1L << (k - 6))) == 0)) {
						segmentXs[++i] = boardX + l * 26;
						segmentXs[i + 1] = boardY + i1
								* 26;
						segmentYs[i] = boardX
								+ l * 26 + size;
						segmentYs[i + 1] = boardY + i1
								* 26;
						++i;
					}
					if ((l == 0)
							|| ((groupMasks[j] & (1L << (k - 1))) == 0)) {
						segmentXs[++i] = boardX + l * 26;
						segmentXs[i + 1] = boardY + i1
								* 26 + size;
						segmentYs[i] = boardX + l * 26;
						segmentYs[i + 1] = boardY + i1
								* 26;
						++i;
					}
					if ((i1 == 5)
							|| ((groupMasks[j] & (1L << (k + 6))) == 0)) {
						segmentXs[++i] = boardX + l * 26 + size;
						segmentXs[i + 1] = boardY + i1
								* 26 + size;
						segmentYs[i] = boardX + l * 26;
						segmentYs[i + 1] = boardY + i1
								* 26 + size;
						++i;
					}
					if ((l == 5)
							|| ((groupMasks[j] & (1L << (k + 1))) == 0)) {
						segmentXs[++i] = boardX + l * 26 + size;
						segmentXs[i + 1] = boardY + i1
								* 26;
						segmentYs[i] = boardX + l * 26 + size;
						segmentYs[i + 1] = boardY + i1
								* 26 + size;
						++i;
					}
				}
			}

			int l1 = 0;

			pathPoints[j][l1++] = segmentXs[0];
			pathPoints[j][l1++] = segmentXs[0 + 1];
			pathPoints[j][l1++] = segmentYs[0];
			pathPoints[j][l1++] = segmentYs[0 + 1];

			int i2 = 2;

			for (i2 = 2; i2 != i + 3; i2 += 2) {
				for (int j2 = 2; j2 < i; j2 += 2) {
					if ((pathPoints[j][i2] == segmentXs[j2])
							&& (pathPoints[j][i2 + 1] == segmentXs[j2 + 1])) {
						pathPoints[j][l1++] = segmentYs[j2];
						pathPoints[j][l1++] = segmentYs[j2 + 1];
					}
				}
			}

			if (i2 > maxPathLength) {
				maxPathLength = i2;
			}
			pathLength[j] = i2;
		}
	}

	private static void drawRings(final Graphics g) {
		int i = g.getClipX(), j = g.getClipY(), k = g.getClipWidth(), l = g
				.getClipHeight();

		g.setClip(boardX, boardY, boardSize, boardSize
				);

		int i1 = -1;
		final int j1 = 26;
		final int k1 = scoreOf(bitsA);
		int count = 0;

		for (int l1 = 0; l1 < k1; ++l1) {
			final int i2 = boardY, j2 = boardX;

			int i3 = j1;

			i1 = nextSetBit(bitsA[bufferMid], i1 + 1);
			if (i1 == -1) return;

			final int k2 = i2 + i1 / 6 * j1, l2 = j2 + i1 % 6 * j1;

			if ((markedCells & (1L << i1)) != 0) {
				++count;

				if ((count == 2) || (hintA == -1)) {
					i3 = j1 + hintB;
				} else if (count == 1) {
					i3 = j1 + hintA;
				}
				int j3 = i3 / j1;

				if (j3 < 4) {
					j3 = 4;
				}
				g.setColor(8355711);
				g.drawArc(l2, k2, i3, i3, 0, 360);

				for (int k3 = 1; k3 <= j3; ++k3) {
					g.setColor(15921906);

					g.drawArc(l2 + k3, k2 + k3, i3 - k3 * 2, i3 - k3
							* 2, 0, 360);
				}

				for (int k3 = 1; k3 <= j3; ++k3) {
					g.setColor(11382189);

					g.drawArc(l2 + k3, k2 + k3, i3 - k3 * 2, i3 - k3
							* 2, j3 - k3, (90 + j3 - k3 * 3));
				}

				for (int k3 = 1; k3 <= j3; ++k3) {
					g.setColor(12237498);

					g.drawArc(l2 + k3, k2 + k3, i3 - k3 * 2, i3 - k3
							* 2, (190 + j3 - k3), (70 + j3 - k3 * 4));
				}

				g.setColor(8355711);

				g.drawArc(l2 + j3 + 1, k2 + j3 + 1, i3 - j3
						* 2, i3 - j3 * 2, 0, 360);

				g.setClip(i, j, k, l);
			}
		}

	}

	private static void drawSpriteMarkers(final Graphics g) {
		final int i = scoreOf(bitsA);

		if (i == 0) return;

		int j = -1; // cellCursor

		for (int k = 0; k < i; ++k) {
			g.setClip(boardX, boardY, boardSize, boardSize);

			final int l = boardY, i1 = boardX;

			j = nextSetBit(bitsA[bufferMid], j + 1);
			if (j == -1) return;

			int j1 = l + j / 6 * 26, k1 = i1 + j % 6 * 26;

			if (Game.state == 9) {
				if ((hoverCol == j % 6) || (downAlt == j % 6)) {
					j1 = j1 + offsetY;
				} else {
					if ((firstRow == j / 6)
							|| (firstCol == j / 6)) {
						k1 += leftTurn;
					}
				}
			}

			if ((markedCells & (1L << j)) == 0) {

				g.clipRect(k1, j1, imageWidth(127),
						imageHeight(127));
				drawImageAt(g, 127, k1, j1, Graphics.TOP | Graphics.LEFT);
			}

			boolean flag = false;

			int l1 = 0;

			for (int i2 = 0; i2 < 30; ++i2) {
				if (leftRowCache[i2] == -1) continue;
				if (leftRowCache[i2] == j) {
					l1 = i2;
					flag = true;

					break;
				}
			}

			if (flag) {
				if (bottomRowCache[l1] == 5) {
					leftRowCache[l1] = -1;
				} else {
					drawHitMarker(g, k1
							+ rightRowCache[l1], j1
							+ spriteY[l1],
							bottomRowCache[l1]);

					++bottomRowCache[l1];
				}
			} else if (randomInt(7) == 1) {
				for (int i2 = 0; i2 < 30; ++i2) {

					if (leftRowCache[i2] == -1) {
						leftRowCache[i2] = j;
						bottomRowCache[i2] = 0;

						final int cellIdx = randomInt("".length() / 2) * 2;

						rightRowCache[i2] = ""
								.charAt(cellIdx);

						spriteY[i2] = ""
								.charAt(cellIdx + 1);

						break;
					}
				}
			}

		}

		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static Player musicPlayer = null;


}
