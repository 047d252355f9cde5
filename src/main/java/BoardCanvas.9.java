import javax.microedition.lcdui.Font;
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
    static Image[] SPRITES = new Image[165];
    static int colorHi = 16777215;
    static int screenX;
    static int screenY;
    static int lastLevel;
    static int frameCounter;
    private static boolean movieFinished;
    static final int[] anchors = {8, 0, 16};
    static Font font = Font.getDefaultFont();
    static int imageGlyphCount;
    static int currentCharacter;
    static final int baseIndex = "".length();
    static final int noIndex = "".length() - 1;
    static final int headIndex = BoardCanvas.baseIndex;
    static final int offsetFirst = BoardCanvas.headIndex + 1;
    static final int bufferMid = BoardCanvas.offsetFirst + 1;
    static final int gridBase = BoardCanvas.bufferMid + 1;
    static final int bufferEnd = BoardCanvas.gridBase + 1;
    static final int dataStart = BoardCanvas.bufferEnd + 1;
    static final int bufferTail = BoardCanvas.dataStart + 1;
    static final int targetHigh = BoardCanvas.bufferTop + 1;
    static final int headBase = BoardCanvas.boardResolved + 1;
    static final int pieceSlot = BoardCanvas.pieceBase + 1;
    static final int paletteOffset = BoardCanvas.noIndex * 3 * 2;
    static final long[] bitsA = new long[BoardCanvas.stateCount];
    static final int[] cellFlags = new int[36];
    static final int[] cellStates = new int[36];
    static final int[] fillColorsC = new int[36];
    static int budget = 0;
    static int selectedCell = -1;
    static boolean selectionHidden = false;
    static int shiftRow;
    static int shiftColumn;
    static int secondShiftRow = -1;
    static int secondShiftColumn = -1;
    static int offsetX;
    static int offsetY;
    static int multiplier = 1;
    static long markedCells = 0L;
    static int columnPulse;
    static int rowPulse;
    static boolean shiftFinished;
    static int progressValue = 0;
    static int progressMax;
    static int selectedRow = -1;
    static int selectedColumn = 3;
    static int comboCount = 0;
    static String[] levelData;
    static int levelCount;
    static int lastSetIndex;
    static int clearedRows = -1;
    static int clearedColumns = -1;
    static int drawMode = 1;
    static int pulseFrame = 0;
    static int boardX = 0;
    static int boardY = 0;
    static int boardHalf = 78;
    static int boardSize = 156;
    static final int[] tileInnerColors = {};
    static final int[] tileOuterColors = {};
    static final int[] spinnerColors = {};
    static final int[] scorePopups = new int[40];
    static final int[] sparkleData = new int[40];
    static final String[] backgroundSprites = {"", "", "",
            ""};
    static final String[] levelSelectSprites = {"", "", "",
            ""};
    static int backgroundIndex = 0;
    static boolean boardVisible;
    static int endlessScore = 0;
    static int markerLift = 0;
    static int spinnerFrame = 7;
    public static int textY = BoardCanvas.boardY + BoardCanvas.boardSize + 25;
    static boolean needsRedraw = true;
    static int blinkCounter = 0;
    static final Image backBuffer = Image.createImage(BoardCanvas.boardSize, BoardCanvas.boardSize);
    static final Graphics offscreenGraphics = BoardCanvas.backBuffer.getGraphics();

    private static void paintBoard(Graphics graphics) {
        if (Game.state == 3 && !needsRedraw) {
            needsRedraw = true;
        }
        if (!boardVisible) {
            return;
        }
        clearRect(graphics, boardX, boardY, boardSize, boardSize);
        offscreenGraphics.setClip(boardX, boardY, boardSize, boardSize);
        offscreenGraphics.setColor(0);
        // blank out the rows and columns flagged for redraw
        for (int line = 0; line < 6; line++) {
            if ((1 << line & clearedColumns) != 0) {
                offscreenGraphics.fillRect(boardX + line * 26, boardY, 26, boardSize);
            }
            if ((1 << line & clearedRows) != 0) {
                offscreenGraphics.fillRect(boardX, boardY + line * 26, boardSize, 26);
            }
        }
        if (Game.state == 8) {
            drawSelection(offscreenGraphics);
            drawBoardIntro(offscreenGraphics, Game.frame + 1, boardX, boardY);
            drawImage(graphics, backBuffer, boardX, boardY, 20);
        } else {
            if (Game.state == 0) {
                return;
            }
            drawSelection(offscreenGraphics);
            drawTiles(offscreenGraphics, boardX, boardY);
            drawImage(graphics, backBuffer, boardX, boardY, 20);
            clearedColumns = 0;
            clearedRows = 0;
            updateBoard();
            if (comboCount > 0 && multiplier < 2 && Game.state != 5) {
                drawCombo(graphics);
            }
            drawBoardOverlay(graphics);
        }
        if (Game.state != 8) {
            for (int cell = 0; cell < 36; cell++) {
                long mask = 1L << cell;
                if ((mask & bitsA[headIndex]) != 0L) {
                    int column = cell % 6;
                    int row = cell / 6;
                    int left = boardX + column * 26;
                    int top = boardY + row * 26;
                    int deltaX = 0;
                    int deltaY = 0;
                    if (shiftColumn != column && secondShiftColumn != column) {
                        if (shiftRow == row || secondShiftRow == row) {
                            deltaX = offsetX;
                            // draw the copy that wraps around the row edge
                            if (column == 5 && offsetX < 0) {
                                drawMarkers(graphics, cell - 5, left + deltaX + 26, top + 0);
                            } else if (column == 0 && offsetX > 0) {
                                drawMarkers(graphics, cell + 6 - 1, left - 26 + deltaX, top + 0);
                            }
                        }
                    } else {
                        deltaY = offsetY;
                        // draw the copy that wraps around the column edge
                        if (row == 5 && offsetY < 0) {
                            drawMarkers(graphics, cell - 30, left + 0, top + deltaY + 26);
                        } else if (row == 0 && offsetY > 0) {
                            drawMarkers(graphics, cell + 30, left + 0, top - 26 + deltaY);
                        }
                    }
                    drawMarkers(graphics, cell, left + deltaX, top + deltaY);
                }
            }
        }
        drawIcon(graphics, -1);
        drawStatusBar(graphics);
        drawCounters(graphics);
        if (Game.mode == 2 && Game.state != 12 && isLevelSolved(Game.levelSet, Game.level) && !Game.bannerHidden) {
            graphics.setColor(32512);
            graphics.fillRect(boardX, boardY + boardHalf - fontHeight(3) - 3, 156, fontHeight(3) * 3 + 6);
            if (Game.state == 3) {
                drawText(graphics, 21, boardX + boardHalf, boardY + boardHalf - fontHeight(3), 3, 2);
                drawPointer(graphics, boardX + 2, boardY + boardHalf, 2);
            } else {
                drawText(graphics, 173, boardX + boardHalf, boardY + boardHalf - fontHeight(3), 3, 2);
                drawPointer(graphics, boardX + 2, boardY + boardHalf, 2);
            }
        }
        if (Game.mode != 2 && (Game.state == 3 || Game.state == 10)) {
            drawTransition(graphics);
        }
        if (Game.state == 11) {
            drawMenuOverlay(graphics);
        } else if (Game.state == 12 && multiplier == 1) {
            drawDialog(graphics, true);
        }
        drawPanels(graphics);
        drawEffects(graphics);
        drawParticles(graphics);
        drawForeground(graphics);
        needsRedraw = false;
        if (Game.mode == 4) {
            drawTimerPanel(graphics);
        }
        if (Game.state != 3 && Game.state != 0 && markedCells != 0L) {
            drawMarkedCells(graphics);
        }
    }

    private static void drawSpriteString(Graphics graphics, String layout) {
        // every three chars hold an image index, x and y
        for (int index = 0; index < layout.length(); index += 3) {
            drawSprite(graphics, (short) layout.charAt(index), (short) layout.charAt(index + 1), (short) layout.charAt(index + 2), 20);
        }
    }

    /**
     * レベルのプレビューを描く
     * @param graphics グラフィックスオブジェクト
     * @param midX 中心のx座標
     * @param top 上端のy座標
     * @param cellSize セルの大きさ
     * @param setIndex レベルセットのインデックス
     * @param levelIndex レベルのインデックス
     */
    private static void drawCell(Graphics graphics, int midX, int top, int cellSize, int setIndex, int levelIndex) {
        int step = cellSize + 1;
        int layerStart = noIndex * 3;
        int previewSize = 6 * (cellSize + 1);
        int levelStart = levelIndex * 50;
        String data = levelData[setIndex];
        int arrowShift = 0;
        int verticalShift = 0;
        int left = midX - (previewSize >> 1) - 2 - 1;
        int right = midX + (previewSize >> 1) - 2 + 1;
        int bigSize = (cellSize << 1) + 1;
        int middleY = top + (previewSize >> 1);
        graphics.setColor(15865875);
        graphics.fillRect(left, top, previewSize + 1 + 2, previewSize + 1 + 1);
        top++;
        graphics.setColor(0);
        graphics.fillRect(left + 1, top, previewSize + 1, previewSize);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        short bigCell = (short) data.charAt(levelStart + paletteOffset) != -1 ? (short) data.charAt(levelStart + paletteOffset + 1) : (short) -1;
        for (int layer = 0; layer < noIndex; layer++) {
            int charIndex = layer * 3 + layerStart + levelStart;
            // three chars form a 48-bit cell mask
            long bits = data.charAt(charIndex) | (long) data.charAt(charIndex + 1) << 16 | (long) data.charAt(charIndex + 2) << 32;
            int innerColor = tileInnerColors[layer];
            int outerColor = tileOuterColors[layer];
            for (int cell = 0; cell < 36; cell++) {
                int x = left + 1 + 1 + cell % 6 * step;
                int y = top + cell / 6 * step;
                boolean coveredByBigCell = bigCell != -1 && (cell == bigCell + 1 || cell == bigCell + 6 || cell == bigCell + 6 + 1);
                if (cell == bigCell && (bits & 1L << cell) != 0L) {
                    graphics.setColor(outerColor);
                    graphics.fillRect(x, y, bigSize, bigSize);
                    graphics.setColor(innerColor);
                    graphics.fillRect(x + 2, y, bigSize - 3, bigSize);
                    graphics.fillRect(x, y + 2, bigSize, bigSize - 3);
                } else if (!coveredByBigCell && (bits & 1L << cell) != 0L) {
                    graphics.setColor(outerColor);
                    graphics.fillRect(x, y, cellSize, cellSize);
                    graphics.setColor(innerColor);
                    graphics.fillRect(x + 1, y, cellSize - 2, cellSize);
                    graphics.fillRect(x, y + 1, cellSize, cellSize - 2);
                }
            }
        }
        if (isLevelSolved(setIndex, levelIndex) && (Game.selectingLevel || Game.level != levelIndex)) {
            drawSprite(graphics, 13, midX, top + (previewSize >> 1), 3);
        }
        if (levelIndex == Game.level && Game.selectingLevel) {
            // arrows blink every other call
            if (blinkCounter == 1) {
                arrowShift = imageWidth(150) >> 1;
                verticalShift = imageWidth(11) >> 1;
                blinkCounter = 0;
            } else {
                blinkCounter++;
            }
            int bottom = top + previewSize;
            graphics.setClip(left, middleY - (imageHeight(150) >> 1), imageWidth(150) >> 1, imageHeight(150));
            drawSprite(graphics, 150, left - arrowShift, middleY, 6);
            graphics.setClip(right - (imageWidth(149) >> 1), middleY - (imageHeight(149) >> 1) - 1, imageWidth(149) >> 1, imageHeight(149));
            drawSprite(graphics, 149, right + arrowShift, middleY, 10);
            if (isSetAvailable(setIndex) && setIndex != lastSetIndex) {
                graphics.setClip(midX - (imageWidth(11) >> 2) - 1, top, imageWidth(11) >> 1, imageHeight(11));
                drawSprite(graphics, 11, midX + (imageWidth(11) >> 2) - verticalShift - 1, top, 17);
            }
            if (setIndex != 0) {
                graphics.setClip(midX - (imageWidth(10) >> 2) - 1, bottom - imageHeight(10), imageWidth(10) >> 1, imageHeight(10));
                drawSprite(graphics, 10, midX + (imageWidth(10) >> 2) - verticalShift - 1, bottom - imageHeight(10), 17);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawPanels(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (needsRedraw || Game.state == 3) {
            if (Game.mode == 2) {
                drawSpriteString(graphics, levelSelectSprites[backgroundIndex]);
                drawSpriteString(graphics,
                        "");
                for (int slot = 0; slot < levelCount; slot++) {
                    int level = (slot + Game.level + 3) % levelCount;
                    if (Game.level == level) {
                        drawCell(graphics, 30 + 30 * slot, textY, 3, Game.levelSet, level);
                    } else {
                        drawCell(graphics, 30 + 30 * slot, textY, 1, Game.levelSet, level);
                    }
                }
            } else if (Game.mode == 4) {
                int frame = tickCount() / 10 % 4;
                drawSpriteString(graphics, backgroundSprites[frame]);
                drawSpriteString(graphics,
                        "");
            } else {
                drawSpriteString(graphics, backgroundSprites[backgroundIndex]);
                drawSpriteString(graphics,
                        "");
                drawScore(graphics);
            }
        }
        if (scorePopups[0] != -1) {
            drawScorePopups(graphics);
        }
        if (Game.showProgress || Game.mode == 4 || Game.showProgress || Game.mode == 1 || Game.mode == 3 || Game.state == 10) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (Game.showProgress || Game.levelSet > 0) {
                int percent;
                if (Game.mode == 4) {
                    // each stage needs 10 more points than the one before
                    int threshold = 0;
                    int stage = 0;
                    for (; threshold <= endlessScore; threshold += 200 + 10 * stage) {
                        stage++;
                    }
                    int stageStart = threshold - (200 + 10 * stage);
                    stage--;
                    percent = (endlessScore - stageStart) * 100 / (200 + stage * 10);
                } else {
                    percent = progressValue * 100 / progressMax;
                }
                if (percent > 100) {
                    percent = 100;
                }
                graphics.setColor(spinnerColors[spinnerFrame]);
                int width = 124 * percent / 100;
                graphics.fillRect(31, 194, width - 1, 5);
                graphics.drawLine(31 + width - 1, 195, 31 + width - 1, 197);
            }
            int frameOffset = spinnerFrame * 15;
            graphics.clipRect(15, 189, 16, 15);
            drawSprite(graphics, 20, 15, 189 - frameOffset, 20);
            if (Game.frame % 2 == 0) {
                spinnerFrame--;
            }
            if (spinnerFrame < 0) {
                spinnerFrame = 7;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void clearRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawSelection(Graphics graphics) {
        int width = screenWidth;
        int height = screenHeight;
        if (graphics != offscreenGraphics) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        }
        if (!selectionHidden && !Game.selectingLevel) {
            int column = selectedColumn;
            int row = selectedRow;
            if (Game.state == 9) {
                graphics.setColor(8323072);
                if (column > -1) {
                    int span = pairedColumnOffset(column, bitsA);
                    if (span != 0) {
                        graphics.fillRect(boardX + selectedCell % 6 * 26 + 4, boardY, 44, 156);
                    } else {
                        graphics.fillRect(boardX + column * 26 + 4, boardY, 18, 156);
                    }
                } else {
                    int span = pairedRowOffset(row, bitsA);
                    if (span != 0) {
                        graphics.fillRect(boardX, boardY + selectedCell / 6 * 26 + 4, 156, 44);
                    } else {
                        graphics.fillRect(boardX, boardY + row * 26 + 4, 156, 18);
                    }
                }
            } else if (Game.state == 5 || drawMode == 1 || drawMode == 3) {
                if (shiftFinished) {
                    return;
                }
                if (column > -1) {
                    pulseFrame = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(columnPulse % 6));
                    int arrowFrameY = imageHeight(125) - 16 - 16 * pulseFrame;
                    int cornerTopY = 35 * pulseFrame;
                    int cornerBottomY = imageHeight(121) - 35 - cornerTopY;
                    int span = pairedColumnOffset(column, bitsA);
                    for (int rowIndex = -1; rowIndex < 6; rowIndex++) {
                        int x = boardX + column * 26 + 2;
                        int y = boardY + rowIndex * 26 + 18 + offsetY;
                        if (span == 0) {
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, y, 22, 16);
                            drawSprite(graphics, 125, x, y - arrowFrameY, 20);
                        } else {
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, y, 22, 16);
                            drawSprite(graphics, 125, x, y - arrowFrameY, 20);
                            int pairedX = boardX + (column + span) * 26 + 2;
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(pairedX, y, 22, 16);
                            drawSprite(graphics, 126, pairedX, y - arrowFrameY, 20);
                        }
                    }
                    if (span != 0) {
                        int cellLeft = boardX + selectedCell % 6 * 26;
                        int cellTop = boardY + selectedCell / 6 * 26;
                        int leftX = cellLeft + 2;
                        int upperY = cellTop - 8 + offsetY;
                        int rightX = cellLeft + 52 - 2;
                        int lowerY = cellTop + 2 + 26 + offsetY;
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(leftX, upperY, 22, 35);
                        drawSprite(graphics, 121, leftX, upperY - cornerTopY, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(leftX, lowerY, 22, 35);
                        drawSprite(graphics, 120, leftX, lowerY - cornerBottomY - 2, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(rightX - 22, upperY, 22, 35);
                        drawSprite(graphics, 123, rightX, upperY - cornerTopY, 24);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(rightX - 22, lowerY, 22, 35);
                        drawSprite(graphics, 122, rightX, lowerY - cornerBottomY - 2, 24);
                    }
                } else if (row > -1) {
                    pulseFrame = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(rowPulse % 6));
                    int frameY = 22 * pulseFrame;
                    int arrowFrameY = imageHeight(113) - 22 - frameY;
                    int span = pairedRowOffset(row, bitsA);
                    for (int columnIndex = -1; columnIndex < 6; columnIndex++) {
                        int x = boardX + columnIndex * 26 + 18 + offsetX;
                        int y = boardY + row * 26 + 2;
                        if (span == 0) {
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, y, 16, 22);
                            drawSprite(graphics, 113, x, y - arrowFrameY, 20);
                        } else {
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, y, 16, 22);
                            drawSprite(graphics, 113, x, y - arrowFrameY, 20);
                            int pairedY = boardY + (row + span) * 26 + 2;
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, pairedY, 16, 22);
                            drawSprite(graphics, 114, x, pairedY - frameY, 20);
                        }
                    }
                    if (span != 0) {
                        int cellLeft = boardX + selectedCell % 6 * 26;
                        int cellTop = boardY + selectedCell / 6 * 26;
                        int leftX = cellLeft - 8 + offsetX;
                        int upperY = cellTop + 2;
                        int rightX = cellLeft + 52 + offsetX + 8;
                        int lowerY = cellTop + 26 + 2;
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(leftX, upperY, 35, 22);
                        drawSprite(graphics, 70, leftX, upperY - arrowFrameY, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(leftX, lowerY, 35, 22);
                        drawSprite(graphics, 71, leftX, lowerY - frameY, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(rightX - 35, upperY, 35, 22);
                        drawSprite(graphics, 72, rightX, upperY - arrowFrameY, 24);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(rightX - 35, lowerY, 35, 22);
                        drawSprite(graphics, 73, rightX, lowerY - frameY, 24);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawMarkers(Graphics graphics, int cell, int x, int y) {
        if (hasBits(1L << cell, pieceSlot, bitsA)) {
            y -= markerLift;
        }
        // sparkle entries are five ints each: x, y, ..., frame
        for (int entry = 0; entry < 40; entry += 5) {
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            int frameX = sparkleData[entry + 4] / 3 * 7;
            int sparkleX = x + 13 + sparkleData[entry + 0];
            int sparkleY = y + 13 + sparkleData[entry + 1];
            graphics.clipRect(sparkleX, sparkleY, 7, 7);
            drawSprite(graphics, 37, sparkleX - frameX, sparkleY, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}
