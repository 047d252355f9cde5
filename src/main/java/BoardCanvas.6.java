import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int offsetX;
    static int offsetY;
    static boolean started = false;
    static int stage = 1;
    static int tick = 0;
    static String message = "";
    static Image[] images = new Image[165];
    static String[] texts = new String[175];
    static int textColor = 16777215;
    static int rowIndex;
    static int columnIndex;
    static int rowCount;
    static int columnCount;
    static int frameIndex;
    static final int[] stepOffsets = {0, 32, 64};
    static String[] lines;
    static int[] lineStarts;
    static int[] lineEnds;
    static int counter;
    static final int ZERO_INDEX = "".length();
    static final int FIRST_LAYER = BoardCanvas.ZERO_INDEX;
    static final int SECOND_LAYER = BoardCanvas.FIRST_LAYER + 1;
    static final int GROUP_LAYER_NEXT = BoardCanvas.GROUP_LAYER + 1;
    static final int ITEM_LAYER_NEXT = BoardCanvas.ITEM_LAYER + 1;
    static final int ITEM_LAYER_AFTER = BoardCanvas.ITEM_LAYER_NEXT + 1;
    static final int TARGET_LAYER_NEXT = BoardCanvas.TARGET_LAYER + 1;
    static final int SELECTION_LAYER = BoardCanvas.CURSOR_LAYER + 1;
    static final int[] keyBuffer = new int[4];
    static final long[] layerBits = new long[BoardCanvas.LAYER_COUNT];
    static final long[] savedLayerBits = new long[BoardCanvas.LAYER_COUNT];
    static final long[] undoLayerBits = new long[BoardCanvas.LAYER_COUNT];
    static final long[] tempLayerBits = new long[BoardCanvas.LAYER_COUNT];
    static final int[] cellValues = new int[36];
    static final boolean[] eventFlags = new boolean[13];
    static final boolean[] levelFlags = new boolean[30];
    static boolean firstRun = true;
    static int selectedCell = -1;
    static boolean moving = false;
    static int retriesLeft = 2;
    static int animPhase = 0;
    static int moveLimit = 0;
    static int cursorY;
    static int cursorX;
    static int targetY;
    static int targetX;
    static int overlayFlags;
    static boolean soundEnabled = false;
    static int menuFlags;
    static int menuType;
    static boolean rightPressed = false;
    static boolean leftPressed = false;
    static final boolean[] collected = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static final int[] itemOrder = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static int itemIndex = 0;
    static final String[] menuItems = new String[32];
    static int menuItemCount;
    static int menuIndex;
    static int stateTimer;
    static boolean hintShown = false;
    static int screen = 1;
    static int transitionFrame = 0;
    static int markedIndex = -1;
    static int nameCursor = 0;
    static int nameChar = 0;
    static int scrollOffset;
    static short[] levelStates = new short[20];
    static int progress = 0;
    static final int[] sparkles = new int[16];
    static int itemTextWidth = 0;
    static int slideOffset;
    static int descriptionHeight;
    static int boardX = 0;
    static int boardY = 0;
    static int boardCenter = 78;
    static int boardSize = 156;
    static boolean confirmShown;
    static boolean redrawHud = true;

    static boolean processInput() {
        int keys = Game.pressedKeys;
        if ((Game.pressedKeys & 0x800000) != 0 && isSelected(1, 1)) {
            if (screen != 8 && screen != 10 && screen != 11 && screen != 12) {
                if ((overlayFlags & 1) != 0 && menuType == 2) {
                    setMenuType(1);
                } else if (screen != 4 && screen != 9) {
                    setMenuType(0);
                } else {
                    progress = 0;
                    for (int level = 0; level < 20; level++) {
                        levelStates[level] = 1;
                    }
                    setMenuType(0);
                }
            } else {
                setMenuType(4);
            }
            confirmShown = false;
            setState(0);
            return false;
        }
        if ((menuFlags & 1) != 0) {
            if ((keys & 0x10000) != 0) {
                if (markedIndex < 0) {
                    markedIndex = BoardCanvas.menuIndex;
                } else {
                    markedIndex = -1;
                }
                handleInput();
                return false;
            }
            if ((keys & 0x8000) != 0) {
                BoardCanvas.menuIndex = (BoardCanvas.menuIndex + 1) % menuItemCount;
                if (menuType != 5 && menuType != 7 && menuType != 6 && menuType != 2) {
                    descriptionHeight = layoutLines(menuItems[BoardCanvas.menuIndex + menuItemCount], 0, menuItems[BoardCanvas.menuIndex + menuItemCount].length(), 110, 70, 5, true);
                }
                return false;
            }
            if ((keys & 0x4000) != 0) {
                BoardCanvas.menuIndex = (BoardCanvas.menuIndex + menuItemCount - 1) % menuItemCount;
                if (menuType != 5 && menuType != 7 && menuType != 6 && menuType != 2) {
                    descriptionHeight = layoutLines(menuItems[BoardCanvas.menuIndex + menuItemCount], 0, menuItems[BoardCanvas.menuIndex + menuItemCount].length(), 110, 70, 5, true);
                }
                return false;
            }
            if ((keys & 0x3000) != 0) {
                int skipLanguage = "".length() <= 1 ? 1 : 0;
                int item = BoardCanvas.menuIndex;
                if (skipLanguage != 0 && BoardCanvas.menuIndex >= 1) {
                    item++;
                }
                // settings menu entries
                if (menuType == 3) {
                    if (item == 0) {
                        setSoundEnabled(!isSoundEnabled());
                        soundEnabled = isSoundEnabled();
                        if (!soundEnabled) {
                            stopSound(0, 1);
                        } else {
                            playSound(0, 0, 1);
                        }
                    } else if (skipLanguage == 0 && item == 1) {
                        if ((keys & 0x1000) != 0) {
                            Game.language = (5 + Game.language - 1) % 5;
                        } else {
                            Game.language = (Game.language + 1) % 5;
                        }
                        Game.loadLanguage();
                        setMenuType(3);
                        BoardCanvas.menuIndex = 1;
                        descriptionHeight = layoutLines(menuItems[BoardCanvas.menuIndex + menuItemCount], 0, menuItems[BoardCanvas.menuIndex + menuItemCount].length(), 110, 70, 5, true);
                    } else if (item == 2) {
                        Game.vibration = Game.vibration == 1 ? 0 : 1;
                    } else if (item == 3) {
                        Game.hintsEnabled = !Game.hintsEnabled;
                    }
                }
                return false;
            }
            if ((keys & 0x400000) != 0) {
                return true;
            }
            return false;
        }
        if (screen == 5) {
            if ((keys & 0x800000) != 0) {
                setSoundEnabled(false);
                resetSelections();
                setMenuType(0);
                setState(0);
                return false;
            }
            if ((keys & 0x400000) != 0) {
                setSoundEnabled(true);
                resetSelections();
                setMenuType(0);
                setState(0);
                return false;
            }
        } else if (screen == 4) {
            rightPressed = false;
            leftPressed = false;
            if ((keys & 0x10000) != 0) {
                return false;
            }
            if ((keys & 0x2000) != 0) {
                itemIndex++;
                if (itemIndex == "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()) {
                    itemIndex = 0;
                }
                rightPressed = true;
                itemTextWidth = layoutText(""
                        .charAt(itemOrder[itemIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 95, 3, false);
                return false;
            }
            if ((keys & 0x1000) != 0) {
                itemIndex--;
                if (itemIndex == -1) {
                    itemIndex = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - 1;
                }
                leftPressed = true;
                itemTextWidth = layoutText(""
                        .charAt(itemOrder[itemIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 95, 3, false);
                return false;
            }
        } else if (screen == 8) {
            if ((keys & 0x4000) != 0) {
                int step = 0;
                scroll(-1);
                return false;
            }
            if ((keys & 0x8000) != 0) {
                int step = 0;
                scroll(1);
                return false;
            }
        } else if (screen == 13) {
            // name entry: 59 characters starting at ' ', three positions
            if ((keys & 0x8000) != 0) {
                nameChar = (nameChar - 1 + 59) % 59;
            } else if ((keys & 0x4000) != 0) {
                nameChar = (nameChar + 1) % 59;
            } else if ((keys & 0x1000) != 0) {
                nameCursor = (nameCursor - 1 + 3) % 3;
                nameChar = Game.playerName[nameCursor] - 32;
            } else if ((keys & 0x2000) != 0) {
                nameCursor = (nameCursor + 1) % 3;
                nameChar = Game.playerName[nameCursor] - 32;
            } else if ((keys & 0x10000) != 0) {
                nameCursor = (nameCursor + 1) % 3;
                nameChar = Game.playerName[nameCursor] - 32;
            } else if ((keys & 0x400000) != 0) {
                resetSelections();
                Game.insertScore();
                Game.saveScores();
                clearFlag(1);
                setState(9);
                setSelection(1);
                return false;
            }
            Game.playerName[nameCursor] = (char) (32 + nameChar);
        }
        return true;
    }

    private static boolean checkHold(int key, int period) {
        if (Game.frameCount % period == period - 1 && (Game.heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    static void setState(int screen) {
        stateTimer = 0;
        BoardCanvas.screen = screen;
        Game.overlayActive = true;
        if (BoardCanvas.screen == 5) {
            layoutText(28, screenWidth - 4, centerY, 3, false);
            resetSelections();
            setSelection(8);
            setSelection(9);
            return;
        }
        if (BoardCanvas.screen == 8) {
            layoutText(161, screenWidth - 4, screenHeight - 6 - fontHeight(3) - getBarHeight(), 5, true);
            BoardCanvas.textColor = 15921664;
            return;
        }
        if (BoardCanvas.screen == 10) {
            layoutText(99, screenWidth - 4, screenHeight - getBarHeight() - 8 - fontHeight(3) - 95, 5, false);
            return;
        }
        if (BoardCanvas.screen == 11) {
            int textY = screenHeight - getBarHeight() - 6 - 47;
            layoutText(159, screenWidth - 4, textY, 5, false);
            scrollOffset = -textY;
            return;
        }
        if (BoardCanvas.screen == 13) {
            nameChar = 33;
            for (int position = 0; position < 3; position++) {
                Game.playerName[position] = 'A';
            }
            resetSelections();
            setSelection(11);
            return;
        }
        if (BoardCanvas.screen == 4) {
            buildMenuOrder();
            itemTextWidth = layoutText(""
                    .charAt(itemOrder[itemIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 95, 3, false);
            return;
        }
        if (BoardCanvas.screen == 9) {
            setSelection(1);
            return;
        }
        Game.overlayActive = false;
    }

    private static boolean isBusy() {
        int count = 0;
        boolean busy = false | (overlayFlags & 1) != 0;
        if (screen == 11 || screen == 4 || screen == 9 || screen == 8 || screen == 10) {
            busy = true;
        }
        return busy;
    }

    private static void drawBoard(Graphics graphics) {
        graphics.setClip(boardX, boardY, boardSize, boardSize);
        if (Game.state != 3 && Game.state != 10) {
            long cell = cellMask(cursorX, cursorY);
            boolean selected = hasBit(cell, SELECTION_LAYER, layerBits);
            int cursorWidth = selected ? imageWidth(108) << 1 : imageWidth(137);
            int halfWidth = cursorWidth >> 1;
            int fromX = selected ? selectedCell % 6 * 26 + 26 : cursorX * 26 + 13;
            int fromY = selected ? selectedCell / 6 * 26 + 26 : cursorY * 26 + 13;
            int toX = selected ? targetX * 26 + 26 : targetX * 26 + 13;
            int toY = selected ? targetY * 26 + 26 : targetY * 26 + 13;
            int drawFromX = boardX + fromX;
            int drawFromY = boardY + fromY;
            int drawToX = boardX + toX;
            int drawToY = boardY + toY;
            if (selected) {
                drawImageAt(graphics, 108, drawFromX, drawFromY, 40);
                drawImageAt(graphics, 109, drawFromX, drawFromY, 36);
                drawImageAt(graphics, 107, drawFromX, drawFromY, 24);
                drawImageAt(graphics, 110, drawFromX, drawFromY, 20);
            } else {
                drawImageAt(graphics, 137, drawFromX, drawFromY, 3);
            }
            if (cursorY <= targetY && cursorY >= targetY) {
                if (cursorX < targetX || cursorX > targetX) {
                    int rightX = drawFromX + halfWidth;
                    int offset = 0;
                    drawImageAt(graphics, 104, rightX, drawToY, 6);
                    drawImageAt(graphics, 103, drawFromX - halfWidth + 1 - 1, drawToY, 10);
                }
            } else {
                int offset = 0;
                drawImageAt(graphics, 138, drawToX, drawFromY - halfWidth + 1, 33);
                drawImageAt(graphics, 139, drawToX, drawFromY + halfWidth, 17);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    private static void drawScreen(Graphics graphics) {
        if ((overlayFlags & 1) != 0) {
            drawMenuOverlay(graphics);
            return;
        }
        if (screen == 5) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawLaidOutText(graphics, 2, centerY, 2);
            return;
        }
        if (screen != 9 && screen != 13) {
            if (screen == 4) {
                drawMenu(graphics);
                return;
            }
            if (screen == 3) {
                if (Game.state != 12 && Game.state != 11) {
                    drawBoard(graphics);
                    return;
                }
            } else {
                if (screen == 8) {
                    drawIntro(graphics);
                    return;
                }
                if (screen == 10) {
                    drawTitle(graphics);
                    return;
                }
                if (screen == 11) {
                    drawLogo(graphics);
                }
            }
            return;
        }
        paintScreen(graphics);
    }

    // draws one frame of the item sheets, clipped around (x, y)
    private static void drawCell(Graphics graphics, int item, int x, int y) {
        int frame = 0;
        int image;
        if (item < 8) {
            image = 41;
        } else if (item < 16) {
            image = 38;
        } else {
            image = 36;
        }
        int column = 0;
        int offset = 0;
        if (item % 8 > 3) {
            column = imageWidth(41) / 2;
        }
        int row = item % 4 * (imageHeight(41) / 4);
        int left = x - imageWidth(41) / 4;
        int top = y - imageHeight(41) / 8;
        graphics.setClip(left, top, imageWidth(41) / 2, imageHeight(41) / 4);
        drawImageAt(graphics, image, left - column, top - row, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // collected items first, then the rest
    private static void buildMenuOrder() {
        int count = 0;
        for (int item = 0; item < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); item++) {
            if (collected[item]) {
                itemOrder[count++] = item;
            }
        }
        for (int item = 0; item < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); item++) {
            if (!collected[item]) {
                itemOrder[count++] = item;
            }
        }
    }

    private static void drawMenu(Graphics graphics) {
        int item = itemOrder[itemIndex];
        int cellWidth = imageWidth(41) / 2;
        int cellHeight = imageHeight(41) / 4;
        drawBackground(graphics);
        if (collected[item]) {
            drawCell(graphics, item, centerX, 85);
            for (int sparkle = 0; sparkle < 16; sparkle += 4) {
                if (sparkles[sparkle + 2] < 0) {
                    sparkles[sparkle + 2] = 10 * (randomInt(2) + 1);
                    sparkles[sparkle + 0] = randomInt(cellWidth) - (cellWidth >> 1);
                    sparkles[sparkle + 1] = randomInt(cellHeight);
                    sparkles[sparkle + 3] = 0;
                } else {
                    sparkles[sparkle + 3] = sparkles[sparkle + 2] / 3;
                    drawHitMarker(graphics, centerX + sparkles[sparkle + 0], 40 + sparkles[sparkle + 1], sparkles[sparkle + 3]);
                    sparkles[sparkle + 2]--;
                }
            }
        } else {
            drawImageAt(graphics, 112, centerX, 40, 17);
        }
        drawSoftKeys(graphics, 1, 9);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int arrowY = 40 + imageHeight(112) / 2 - imageHeight(162) / 2;
        if (rightPressed) {
            drawImageAt(graphics, 163, centerX + screenWidth / 4, arrowY, 20);
        } else {
            drawImageAt(graphics, 89, centerX + screenWidth / 4, arrowY, 20);
        }
        if (leftPressed) {
            drawImageAt(graphics, 162, centerX - screenWidth / 4, arrowY, 24);
        } else {
            drawImageAt(graphics, 88, centerX - screenWidth / 4, arrowY, 24);
        }
        drawImageAt(graphics, 155, 0, 0, 20);
        drawImageAt(graphics, 156, screenWidth, 0, 24);
        int textY = screenHeight / 16;
        drawIndexedText(graphics, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(item), centerX, textY, 3, 2);
        textY += 90;
        drawLaidOutText(graphics, centerX - (itemTextWidth >> 1), textY, 2);
        int found = Game.countFound();
        int foundLabelWidth = stringWidth(texts[100], 5);
        int foundDigitsWidth;
        if (found > 9) {
            foundDigitsWidth = charWidth((char) (48 + found / 10), 5) + charWidth((char) (48 + found % 10), 5);
        } else {
            foundDigitsWidth = charWidth((char) (48 + found), 5);
        }
        int foundLabelX = centerX - (foundLabelWidth + foundDigitsWidth >> 1);
        int foundNumberX = foundLabelX + foundLabelWidth + charWidth(' ', 5);
        int foundY = textY + screenHeight / 6;
        drawIndexedText(graphics, 100, foundLabelX, foundY, 5, 1);
        drawNumber(graphics, found, foundNumberX, foundY, 5);
        int missingLabelWidth = stringWidth(texts[101], 5);
        int missingDigitsWidth;
        if ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found > 9) {
            missingDigitsWidth = charWidth((char) (48 + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found) / 10), 5)
                    + charWidth((char) (48 + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found) % 10), 5);
        } else {
            missingDigitsWidth = charWidth((char) (48 + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found)), 5);
        }
        int missingLabelX = centerX - (missingLabelWidth + missingDigitsWidth >> 1);
        int missingNumberX = missingLabelX + missingLabelWidth + charWidth(' ', 5);
        int missingY = foundY + fontHeight(5);
        drawIndexedText(graphics, 101, missingLabelX, missingY, 5, 1);
        drawNumber(graphics, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found, missingNumberX, missingY, 5);
    }

    private static void drawBackground(Graphics graphics) {
        for (int y = 0; y < screenHeight; y += imageHeight(102)) {
            drawImageAt(graphics, 102, 0, y, 20);
        }
    }

    private static void drawOverlay(Graphics graphics) {
        if (Game.unlockedItem < 0) {
            return;
        }
        drawMenuFrame(graphics, false);
        drawIndexedText(graphics, 22, centerX, 45, 5, 2);
        drawCell(graphics, Game.unlockedItem, centerX, 98);
        drawIndexedText(graphics, 23, centerX, 48 + fontHeight(5), 5, 2);
        drawIndexedText(graphics, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(Game.unlockedItem), centerX, 114, 5, 2);
    }

    private static void drawMenuFrame(Graphics graphics, boolean withTitle) {
        prepareMenu();
        graphics.setClip(27, 39, 122, 120);
        drawBackground(graphics);
        graphics.setClip(0, 0, screenWidth, 150);
        drawString(graphics,
                "");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawString(graphics,
                "");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (withTitle) {
            drawIndexedText(graphics, 152, centerX, 45, 5, 2);
            drawLaidOutText(graphics, 44, 57, 2);
        }
    }

    private static void drawTransition(Graphics graphics) {
        int boardMiddle = boardY + boardCenter;
        int halfFont = fontHeight(3) >> 1;
        int closed = 0;
        int messageY = boardY + boardCenter - halfFont;
        if (Game.transition == 0) {
            return;
        }
        if (Game.transition == 1) {
            int step = 0;
            int shift = transitionFrame * 8;
            graphics.setColor(254);
            if (177 - shift > 20 + shift) {
                graphics.fillRect(9, 20, 158, shift);
                graphics.fillRect(9, 177 - shift, 158, shift);
                graphics.setClip(boardX, boardY, boardSize, boardSize);
                drawImageAt(graphics, 128, centerX, 177 - shift, 24);
                drawImageAt(graphics, 128, centerX, 177 - shift, 20);
                drawImageAt(graphics, 129, centerX, 20 + shift, 40);
                drawImageAt(graphics, 129, centerX, 20 + shift, 36);
            } else {
                graphics.fillRect(9, 20, 158, 158);
                drawImageAt(graphics, 128, centerX, boardMiddle, 24);
                drawImageAt(graphics, 128, centerX, boardMiddle, 20);
                drawImageAt(graphics, 129, centerX, boardMiddle, 40);
                drawImageAt(graphics, 129, centerX, boardMiddle, 36);
                closed = 1;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (!Game.quickStart) {
                drawMessage(graphics, 11, messageY);
            }
            if (!Game.quickStart && transitionFrame >= 30) {
                Game.transition = 3;
                transitionFrame = 0;
            } else if (Game.quickStart && closed != 0) {
                Game.transition = 4;
                transitionFrame = 0;
            }
        } else if (Game.transition == 3) {
            graphics.setColor(254);
            graphics.fillRect(9, 20, 158, 158);
            slideOffset = transitionFrame;
            drawSlider(graphics);
            drawImageAt(graphics, 128, centerX, boardMiddle, 24);
            drawImageAt(graphics, 128, centerX, boardMiddle, 20);
            drawImageAt(graphics, 129, centerX, boardMiddle, 40);
            drawImageAt(graphics, 129, centerX, boardMiddle, 36);
            drawMessage(graphics, 17, messageY - halfFont);
            graphics.setColor(16776960);
            drawNumber(graphics, moveLimit, centerX - (numberWidth(moveLimit, 3) >> 1), messageY + halfFont, 3);
            if (animPhase == -1) {
                transitionFrame = 0;
                Game.transition = 4;
            }
        } else if (Game.transition == 4) {
            graphics.setColor(254);
            graphics.fillRect(9, 20, 158, 158);
            slideOffset -= transitionFrame;
            drawSlider(graphics);
            drawImageAt(graphics, 128, centerX, boardMiddle, 24);
            drawImageAt(graphics, 128, centerX, boardMiddle, 20);
            drawImageAt(graphics, 129, centerX, boardMiddle, 40);
            drawImageAt(graphics, 129, centerX, boardMiddle, 36);
            drawMessage(graphics, 18, messageY);
            if (transitionFrame == 5) {
                transitionFrame = 0;
                Game.transition = 5;
            }
        } else if (Game.transition == 8) {
            drawMessage(graphics, 13, messageY);
        } else if (Game.transition == 7) {
            if (retriesLeft > 0) {
                int lineY = 85 + fontHeight(3) * 2 / 2;
                drawMessage(graphics, -1, 0);
                int x = BoardCanvas.centerX;
                drawIndexedText(graphics, 14, x, 85, 3, 2);
                drawIndexedText(graphics, 15, x, lineY, 3, 2);
                int numberX = x + (stringWidth(texts[15], 3) >> 1) + charWidth(' ', 3);
                drawNumber(graphics, retriesLeft - 1, numberX, lineY, 3);
                redrawHud = true;
            } else {
                redrawHud = true;
                drawMessage(graphics, 16, messageY);
                if (!hintShown) {
                    hintShown = true;
                }
            }
        } else if (Game.transition == 5) {
            int step = 0;
            int shift = transitionFrame * 8;
            graphics.setColor(254);
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            graphics.fillRect(9, 20, 158, 76 - shift);
            graphics.fillRect(9, boardMiddle + shift, 158, 76);
            drawImageAt(graphics, 128, centerX, boardMiddle + shift, 24);
            drawImageAt(graphics, 128, centerX, boardMiddle + shift, 20);
            drawImageAt(graphics, 129, centerX, boardMiddle - shift, 40);
            drawImageAt(graphics, 129, centerX, boardMiddle - shift, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (transitionFrame == 28) {
                transitionFrame = 0;
                Game.setMode(4);
                setState(1);
            }
        } else if (Game.transition == 10) {
            drawMessage(graphics, 12, messageY);
        }
        transitionFrame++;
    }
}
