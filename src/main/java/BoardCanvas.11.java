import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
	static int canvasWidth;
	static int canvasHeight;
	static boolean paused = false;
	static boolean gameActive = false;
	static Image[] spriteImages = new Image[165];
	static int highlightColor = 0xFFFFFF;
	static int cursorY;
	static int lastLevel;
	static int frameCounter2;
	private static boolean clipEnabled;
	static final int[] columnOffsets = { 0, 32, 64 };
	static int cursor;
	static final int START_INDEX = BASE_INDEX;
	static final int bufferMid = START_INDEX + 1;
	static final int bufferEnd = endIndex + 1;
	static final int bufferTail = bufferEnd + 1;
	static final int bufferTop = bufferTail + 1;
	static final int boardBottom = bufferTop + 1;
	static final int OFFSET_A = boardBottom + 1;
	static final int headBase = OFFSET_A + 1;
	static final int OFFSET_C = headBase + 1;
	static final int areaE = OFFSET_H + 1;
	static final int areaF = OFFSET_I + 1;
	static final int bitLimit = areaF + 1;
	static final int areaC = bitLimit + 1;
	static final int areaD = areaC + 1;
	static final int pieceSlot7 = areaD + 1;
	static final int slotOpen = pieceSlot7 + 1;
	static final short[] cellBuffer = new short[400];
	static final int[] buttons = new int[4];
	static final long[] bitsA = new long[stateCount];
	static final int[] cellFlags = new int[36];
	static final boolean[] enabledChannels = new boolean[13];
	static final int[] blockSpriteIds = new int[30];
	static final int[] blockKinds = new int[30];
	static final int[] blockDepth = new int[30];
	static final boolean[] blockFixed = new boolean[30];
	static final int[] blockState = new int[30];
	static final int[] cellValues = new int[36];
	static int selectedCell = -1;
	static int pendingRows = 0;
	static boolean boardDirty = false;
	static int bonusRow = -1;
	static int bonusCount = -1;
	static int pivotOther = -1;
	static long bitOne = 0L;
	static int menuIndex = 0;
	static int offsetB;
	static int pulsePhase = 0;
	static final int digitCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
	static int cellWidth;
	static int boardX = 0;
	static int boardY = 0;
	static int hudY = 0;
	static int boardSize = 156;
	static final int[] slotIds = new int[40];
	static int cursorStep = 0;
	static int stageStep = 0;
	static int cellWidth2 = 0;
	static int cellHeight = 0;
	static final int[] badgeBits = new int[32];
	static int animOffset = 0;

	static Image logoImage = null; // l.png 背景
	static Image arrowImage = null; // l1.png 晃动的箭头
	static Image arrowImageAlt = null; // l2.png 切换用的箭头
	static Image ballImage = null; // l3.png 圆点

	static boolean stageDoneFlag = false;
	static boolean needsRedraw = true;
	static int barUnitWidth;
	static int barHeight;
	static boolean boardClear;
	static int lastStatus = -1;
	static int progressPercent;

	private static void drawCells(Graphics g, int rowOffset, int x, int y) {
		g.setClip(x, y, 156, 156);
		boardClear = true;
		if (Game.scrollStep == 6) {
			animOffset = 0;
		}
		animOffset += Game.scrollStep;

		for (int i = 0; i < 36; i++) {
			long iii = 1L << i;
			int idx = findSlot(iii, bitsA);

			if (idx >= 0) {
				boolean ss = false;
				int col = i % 6;
				int cx = x + col * 26;

				if (selectedCell == i) {
					ss = true;
				} else if ((bitsA[bitLimit] & iii) != 0) {
					continue;
				}

				int target;
				int current;
				int cy;
				if (cellValues[i] >= 0) {
					if ((bitsA[pieceSlot7] & 1L << i) == 0) {
						target = cellValues[i] * 26;
						current = animOffset;
						cy = y + i / 6 * 26 + Math.min(current, target);
					} else {
						target = cellValues[i] * 26;
						current = -Game.liftOffset;
						cy = y + i / 6 * 26 + Math.min(current, target);
					}
				} else {
					// 负值：高16位为行偏移，低16位为下落长度
					int num = -cellValues[i];
					int decodedValue = num >> 16;
					int sequeLen = num & 0xFFFF;

					int speedOffset = Math.min(20 * -decodedValue + rowOffset * 3, 0);

					if (boardDirty && col == bonusRow) {
						int breedLen = bonusCount;
						target = (sequeLen + breedLen) * 26;
						current = animOffset + speedOffset;
						cy = y - 26 * decodedValue + Math.min(current, target) - breedLen * 26;
					} else if ((bitsA[pieceSlot7] & bitOne << i % 6) == 0) {
						target = sequeLen * 26;
						current = animOffset + speedOffset;
						cy = y - 26 * decodedValue + Math.min(animOffset + speedOffset, sequeLen * 26);
					} else {
						target = sequeLen * 26;
						current = -Game.liftOffset - 20 * decodedValue;
						cy = y - 26 * decodedValue + Math.min(target, current);
					}
				}
				if (current < target) {
					boardClear = false;
				}

				boolean pp = hasBits(1L << i, pieceSlot7, bitsA);
				if (pp) {
				}
				drawCellSprite(g, i, cx, cy, -1, ss);

				if (hasBits(iii, bufferMid, bitsA)) {
					g.setClip(x, y, 156, 156);
					g.clipRect(cx, cy, imageWidth(127), imageHeight(127));
					drawImageAt(g, 127, cx, cy, 20);
				}
			}
		}

		if (!boardDirty && selectedCell >= 0 && bonusRow >= 0) {
			for (int i = 0; i < bonusCount; i++) {
				int cx = x + bonusRow * 26;
				int p = (bonusCount - i) + pivotOther;
				int total = pivotOther + bonusCount;

				int cy = y - 26 * p + Math.min(animOffset, total * 26);

				drawCellFrame(g, 6 * i + bonusRow, cx, cy, buttons[bonusCount - i - 1], false);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawScoreBar(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (Game.gameMode == 2) {
			drawSignedNumber(g, Game.level + 1, 147, 7, 4);
			return;
		}
		if (Game.gameMode != 4 && !Game.menuShown) {
			int level = Math.max(Game.level, 1);
			if (Game.gameMode != 3)
				drawSignedNumber(g, level, 160, 186, 4);
			else
				drawSignedNumber(g, level - 4, 160, 186, 3);
		}

		int yy;
		int newStatus = menuIndex - offsetB;
		yy = 155 - numberWidth(newStatus, 2);
		if (lastStatus != newStatus || needsRedraw) {
			g.setColor(0);
			g.fillRect(105, 6, 50, 10);
		}
		if (lastStatus != newStatus || needsRedraw)
			drawSignedNumber(g, newStatus, yy, hudY, 2);
		lastStatus = newStatus;
		needsRedraw = false;
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static int drawDigits(Graphics g, int value, int x, int y, int align, int type) {
		int w_1 = 0;
		if (value > 9) {
			w_1 += drawDigits(g, value / 10, x + w_1, y, align, type);
		}
		// 字符编码即为数字图片的编号
		char c = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(value % 10 + type * (digitCount / 4));
		drawImageAt(g, c, x + w_1, y, align);

		int w_2 = charWidth2(c, align);
		w_1 += w_2;
		return w_1;
	}

	private static void drawPopups(Graphics g) {
		if (Game.menuShown || Game.state == 3 || Game.state == 10)
			return;
		for (int i = 0; i < blockSpriteIds.length; i++) {
			int b = 20;

			g.setClip(boardX, boardY, boardSize, boardSize);

			if (blockState[i] == -1)
				continue;
			blockState[i]++;
			int add = blockState[i] * -1;
			if (blockState[i] == 20)
				blockState[i] = -1;

			if (!blockFixed[i]) {
				if (!resolveOverlap(i))
					continue;
				blockFixed[i] = true;
			}
			if (blockFixed[i]) {
				int sc = 0;
				if (b + add <= 6)
					sc = 3 - (b + add) / 2;
				if (blockDepth[i] == -2000) {
					int nod = sc * 12;
					g.clipRect(blockSpriteIds[i], blockKinds[i] + add, imageWidth(60), 12);
					drawImageAt(g, 60, blockSpriteIds[i], blockKinds[i] + add - nod, 20);
				} else if (blockDepth[i] == -1000) {
					int nod = sc * 12;
					g.clipRect(blockSpriteIds[i], blockKinds[i] + add, imageWidth(141), 12);
					drawImageAt(g, 141, blockSpriteIds[i], blockKinds[i] + add - nod, 20);
				} else if (blockDepth[i] <= 0) {
					g.clipRect(blockSpriteIds[i] - 1, blockKinds[i] + add, cellWidth2, cellHeight - (-2));
					drawImageAt(g, 19, blockSpriteIds[i] - cellWidth2 * 10, blockKinds[i] + add - sc * cellHeight, 20);

					g.setClip(boardX, boardY, boardSize, boardSize);
					drawDigits(g, blockDepth[i] * -1, blockSpriteIds[i] + cellWidth2, blockKinds[i] + add, 4, sc);
				} else
					drawDigits(g, blockDepth[i], blockSpriteIds[i], blockKinds[i] + add, 4, sc);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawSparks(Graphics g) {
		g.setClip(boardX, boardY, boardSize, boardSize);
		int i;
		if (slotIds[0] == -1)
			return;
		for (i = 0; i < slotIds.length; i += 4) {
			if (slotIds[i + 2] >= 0) {
				slotIds[i + 2]--;
				slotIds[i + 3]++;
				int i2 = slotIds[i + 3] % 4;
				char ww = "".charAt(2 * i2 + 1);
				char w_1 = "".charAt(2 * i2);
				char h_1 = "".charAt(2 * i2 + 1);
				g.clipRect(slotIds[i + 0] - (cellWidth >> 1), slotIds[i + 1], w_1, h_1);
				drawImageAt(g, 6, slotIds[i + 0] - (cellWidth >> 1), slotIds[i + 1] - ww, 20);

				g.setClip(boardX, boardY, boardSize, boardSize);

				g.clipRect(slotIds[i + 0] - (cellWidth >> 1), slotIds[i + 1], w_1, h_1);
				drawImageAt(g, 6, slotIds[i + 0] - (cellWidth >> 1), slotIds[i + 1] - ww, 20);
			} else {
				slotIds[i + 0] = -1;
				slotIds[i + 1] = -1;
				slotIds[i + 2] = -1;
				slotIds[i + 3] = -1;
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	static void spawnSpark(int x, int y, int time) {
		int k = 0;
		while (slotIds[k] >= 0) {
			k += 4;
			if (k >= slotIds.length) {
				return;
			}
		}
		slotIds[k + 0] = x;
		slotIds[k + 1] = y;
		slotIds[k + 2] = time;
		slotIds[k + 3] = randomInt(4);
	}

	private static void drawHitMarker(Graphics g, int x, int y, int lineType) {
		int f = 0;
		if (lineType == 3)
			f = 2;
		else if (lineType == 4)
			f = 4;
		else if (lineType > 4)
			return;

		g.setClip(boardX, boardY, boardSize, boardSize);
		g.clipRect(x, y, 7, 7);
		drawImageAt(g, 37, x - (lineType - f) * 7, y, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawMenuButtons(Graphics g) {
		if (Game.menuText1 >= 0) {
			int hh = fontHeight(5);
			int h;
			if (Game.menuText3 < 0) {
				h = 2 * hh + 4 * imageHeight(131) + imageHeight(50);
			} else {
				h = 3 * hh + 4;
				if (Game.menuText4 >= 0)
					h += hh;
			}
			h += 8;

			int x, y;
			int yy = boardY + boardSize / 2 - h / 2;

			drawPanel(g, boardX, yy, boardSize, h, 13);

			if (Game.menuText3 < 0 && Game.state == 4) {
				/* 左箭头 */
				int image119_w = imageWidth(119) >> 1;
				int dx = (((Game.keyState & 0x1000) != 0) ? image119_w : 0);
				x = centerX - 2 * image119_w;
				y = centerY - image119_w / 2;
				g.setClip(x, y, image119_w, imageHeight(119));
				drawImageAt(g, 119, x - dx, y, 20);

				/* 右箭头 */
				int image118_w = imageWidth(118) >> 1;
				dx = (((Game.keyState & 0x2000) != 0) ? 0 : (image118_w + 1));
				x = centerX + image118_w;
				y = centerY - image118_w / 2;
				g.setClip(x, y, image118_w, imageHeight(118));
				drawImageAt(g, 118, x - dx, y, 20);

				/* 下箭头 */
				int image131_w = imageWidth(131) >> 1;
				x = centerX - image131_w / 2;
				y = centerY + image131_w;
				dx = (((Game.keyState & 0x8000) != 0) ? (image131_w + 1) : 0);
				g.setClip(x, y, image131_w, imageHeight(131));
				drawImageAt(g, 131, x - dx, y, 20);

				/* 上箭头 */
				int image130_w = imageWidth(130) >> 1;
				x = centerX - image130_w / 2;
				y = centerY - image130_w * 2;
				dx = (((Game.keyState & 0x4000) != 0) ? (image130_w + 1) : 0);
				g.setClip(x, y, image130_w, imageHeight(130));
				drawImageAt(g, 130, x - dx, y, 20);

				/* 中间图标 */
				int image50_w = imageWidth(50) >> 1;
				x = centerX - image50_w / 2;
				y = centerY - image50_w / 2;
				dx = (((Game.keyState & 0x10000) != 0) ? image50_w : 0);
				g.setClip(x, y, image50_w, imageHeight(50));
				drawImageAt(g, 50, x - dx, y, 20);

				yy += 4;
			} else {
				yy = boardY + (boardSize / 2) - (3 * hh / 2);
				if (Game.menuText4 >= 0)
					yy -= hh / 2;
			}
			x = centerX;

			g.setClip(0, 0, screenWidth, screenHeight);

			drawIndexedText(g, Game.menuText1, x, yy, 5, 2);
			yy += hh;
			drawIndexedText(g, Game.menuText2, x, yy, 5, 2);
			yy += hh;

			if (Game.menuText3 >= 0) {
				drawIndexedText(g, Game.menuText3, x, yy, 5, 2);
				yy += hh;
			}
			if (Game.menuText4 >= 0) {
				drawIndexedText(g, Game.menuText4, x, yy, 5, 2);
			}
		}
	}

	private static void drawSpriteMarkers(Graphics g) {
		if (pulsePhase < 0)
			return;
		int img_w = imageWidth(62);
		int ww2 = img_w >> 1;

		int yy = (4 - pulsePhase / 3) * img_w;
		int xx, yy2;
		int x = boardX + 13;
		int y = boardY + 13;

		for (int p = 0; p < 36; p++) {
			if ((1L << p & Game.markedCells) != 0L) {
				int xx2 = x + 26 * (p % 6);
				int yy3 = y + 26 * (p / 6);
				for (int i = 0; i < 32; i += 2) {
					g.setClip(boardX, boardY, boardSize, boardSize);
					xx = xx2 + fixedToInt(fixedMul(badgeBits[i + 0], 1024 * ((pulsePhase << 1) + 13)));
					yy2 = yy3 + fixedToInt(fixedMul(badgeBits[i + 1], 1024 * ((pulsePhase << 1) + 13)));

					g.clipRect(xx - ww2, yy2 - ww2, img_w, img_w);
					drawImageAt(g, "?@A>BCDE?".charAt((i >> 1) % 5), xx - ww2, yy2 - ww2 - yy, 20);
				}
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawPanel(Graphics g, int x, int y, int painel_w, int painel_h, int b) {
		int x_1 = g.getClipX();
		int y_1 = g.getClipY();
		int w_1 = g.getClipWidth();
		int h_1 = g.getClipHeight();
		g.setClip(x, y, painel_w, painel_h);
		g.setColor(0);
		g.fillRoundRect(x, y, painel_w, painel_h, b, b);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x + 2, y + 2, painel_w - 4 - 1, painel_h - 4 - 1, b, b);

		g.setClip(x_1, y_1, w_1, h_1);
	}

	/** 加载过渡动画图片 */
	private static void loadLogos() {
		try {
			logoImage = Image.createImage("/l.png");
			arrowImage = Image.createImage("/l1.png");
			arrowImageAlt = Image.createImage("/l2.png");
			ballImage = Image.createImage("/l3.png");
		} catch (Exception e) {
		}
	}

	/** 卸载过渡动画图片 */
	private static void unloadLogos() {
		logoImage = null;
		arrowImage = null;
		arrowImageAlt = null;
		ballImage = null;
	}

	/** 绘制过渡进度画面：背景图、晃动的箭头和进度条 */
	private static void drawTransition(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		int barWidth = canvasWidth * 80 / 100;
		int barY;

		if (logoImage != null) {
			int totalHeight = logoImage.getHeight() + 10 + 10;
			int logoY = (canvasHeight - totalHeight) / 2;

			int baseY = logoY + 110;
			int l1 = baseY;
			int r1 = baseY;

			drawImageIfPresent(g, logoImage, canvasWidth / 2, logoY, 17);

			barY = logoY + (totalHeight - 10);

			if ((ballImage != null) || (arrowImage != null) || (arrowImageAlt != null)) {
				int logoX = (canvasWidth - logoImage.getWidth()) / 2;
				int l2x = logoX;
				int r2x = logoX;

				if (progressPercent < 15) {
					l2x -= 2;
					r2x -= 2;
					l1 += 2;
					r1 += 2;
				} else if (progressPercent >= 20) {
					if (progressPercent < 35) {
						l1 += 2;
						r1 += 2;
					} else if (progressPercent >= 55 && progressPercent < 80) {
						l2x += 2;
						r2x += 2;
						l1 += 2;
						r1 += 2;
					}
				}

				boolean isAlter = progressPercent % 10 == 0;

				if (!isAlter) {
					/* 绘制圆球 */
					g.setClip(10 + logoX, baseY - 4, ballImage.getWidth(), ballImage.getHeight());
					drawImageIfPresent(g, ballImage, 10 + logoX, baseY - 4, 20);

					/* 绘制左箭头 */
					g.setClip(14 + l2x, l1, 6, 6);
					drawImageIfPresent(g, arrowImage, 14 + l2x, l1 - 24, 20);

					/* 绘制右箭头 */
					g.setClip(23 + r2x, r1, 6, 6);
					drawImageIfPresent(g, arrowImage, 23 + r2x, r1 - 24, 20);
				} else {
					g.setClip(14 + logoX - 4, baseY - 4, arrowImageAlt.getWidth(), arrowImageAlt.getHeight());
					drawImageIfPresent(g, arrowImageAlt, 14 + logoX - 4, baseY - 4, 20);
				}
			}
		} else {
			// 没有背景图时，进度条放在画面中间
			barY = (canvasHeight - 10) / 2;
		}

		// 进度为0%时不绘制进度条
		if (progressPercent > 0) {
			g.setClip(0, 0, canvasWidth, canvasHeight);

			g.setColor(0x888888); // 边框色
			g.fillRoundRect((canvasWidth - barWidth) / 2, barY, barWidth, 10, 3, 3);

			// 渐变填充：左半 0x888888→0xEEEEEE，右半 0xEEEEEE→0x888888
			fillGradient(g, (canvasWidth - barWidth) / 2, barY + 1, barWidth / 2, 7, 0x88, 0x88, 0x88, 0xEE, 0xEE, 0xEE,
					false);
			fillGradient(g, (canvasWidth - barWidth) / 2 + barWidth / 2, barY + 1, barWidth / 2, 7, 0xEE, 0xEE, 0xEE,
					0x88, 0x88, 0x88, false);

			int progressWidth = Math.min(progressPercent * (barWidth - 2) / 100, barWidth - 2); // 不超过总宽度

			g.setColor(0xCC0000); // 进度颜色
			g.fillRoundRect((canvasWidth - barWidth) / 2 + 1, barY + 1, progressWidth, 8, 3, 3);
		}
	}

	/** 计算当前已通过的阶段数 */
	static int getStageIndex() {
		int idx = 0;
		for (int tt = 0; tt <= cursorStep; tt += 200 + 10 * idx) {
			idx++;
		}
		idx--;
		return idx;
	}

	private static void drawStageBar(Graphics g) {
		int stage = getStageIndex() % ("".length() + 1);
		if (stage == 0) {
			if (getStageIndex() > 0 && stageStep != 0)
				stageDoneFlag = true;
			else
				stageStep = 0;
		}

		if (stage == 0) {
			stageStep = 0;
			needsRedraw = true;
		}
		if (stage > stageStep) {
			stageStep = stage;
			needsRedraw = true;
		}
		g.setClip(34, 181, barUnitWidth * stageStep, barHeight);
		drawImageAt(g, 12, 34, 181, 20);
	}

	private static void drawSelectionHighlight(Graphics g) {
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		int seq = 0;
		int cntCut = 1;
		// 按段遍历 cellBuffer，每段首元素为段长
		if (cellBuffer[0] > 0 && pendingRows > 0) {
			short len = cellBuffer[0];
			for (int i = 1; i <= seq + len + 1; i++) {
				if (i + 1 < cellBuffer.length) {
					if (i == seq + len + 1) {
						cntCut++;
						if ((seq = i + len * 8 - len) + 1 >= cellBuffer.length || cntCut > pendingRows) {
							g.setClip(x, y, w, h);
							return;
						}
						if ((len = cellBuffer[seq]) <= 0 || cntCut > pendingRows) {
							g.setClip(x, y, w, h);
							return;
						}
						i = seq;
					} else if (cellBuffer[i + 1 * len - len] != -1) {
						g.setClip(boardX, boardY, boardSize, boardSize);
						short frame = cellBuffer[i + 1 * len - len];
						short kind = cellBuffer[i + 8 * len - len];
						short xx = cellBuffer[i + 2 * len - len];
						short yy = cellBuffer[i + 3 * len - len];
						switch (kind) {
							case 3: {
								int fIdx;
								if (frame < 3) {
									fIdx = frame;
								} else if (frame >= 8) {
									fIdx = 3 - (frame - 8);
								} else {
									fIdx = 3;
								}
								char dy = "".charAt(2 * fIdx + 1);
								g.clipRect(xx, yy, "".charAt(2 * fIdx), "".charAt(2 * fIdx + 1));
								drawImageAt(g, 6, xx, yy - dy, 20);
								break;
							}
							default:
								break;
						}
					}
				}
			}
		}
		g.setClip(x, y, w, h);
	}

}
