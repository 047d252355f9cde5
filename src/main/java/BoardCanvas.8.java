import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Drawing helpers such as drawImageAt, imageWidth, imageHeight and randomInt are declared
// with the rest of this class.
public final class BoardCanvas extends GameCanvas {

    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int canvasWidth;
    static int canvasHeight;
    static boolean paused = false;
    static boolean isLoading = false;
    static boolean gameActive = false;
    static String statusText = "";
    static Image[] spriteImages = new Image[165];
    static int highlightColor = 0xFFFFFF;

    static int cursorY;
    static int lastLevel;
    static int frameCounter2;
    static final int[] fontStyleBits = {0, 1, 2, 4};
    static int[] glyphHeights;
    static int[] fontColors;
    static int bitmapGlyphCount;
    static final int START_INDEX = BoardCanvas.BASE_INDEX;
    static final int boardBottom = BoardCanvas.bufferTop + 1;
    static final int OFFSET_A = BoardCanvas.boardBottom + 1;
    static final int[] pieceCounts = new int[5];
    static final int[] cellFlags = new int[36];
    static final boolean[] enabledChannels = new boolean[13];
    static final int[] blockSpriteIds = new int[30];
    static final int[] blockState = new int[30];
    static int inputFlags;
    static int menuState;
    static final boolean[] keyPressed = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static int animFrame;
    static int drawMode = 1;
    static int nameCursor = 0;
    static int charsPerRow = 3;
    static short[] pieceKinds = new short[20];
    static short[] levelData = new short[20];
    static int currentIndex = -1;
    static int comboCount = 0;
    static int slideLimit = 10;
    static int baseX = 0;
    static int baseY = 0;
    static int cellWidth;
    static int boardX = 0;
    static int boardY = 0;
    static int hudY = 0;
    static int boardSize = 156;
    static final int[] slotIds = new int[40];
    static final int[] slotOffsets = new int[40];
    static final int[] leftRowCache = new int[32];
    static final int[] rightRowCache = new int[32];
    static final int[] spriteY = new int[32];
    static final int[] bottomRowCache = new int[32];
    static int cursorStep = 0;
    static int bonusHeight = 0;
    static int cellWidth2 = 0;
    static int cellHeight = 0;
    static int itemColumns = 11;
    static final int[] badgeBits = new int[32];
    static final int[] gridOwners = new int[16];
    static int cellCycle;
    static int gridHalfSpan;
    static int barUnitWidth;
    static int barHeight;
    static final Graphics offscreenGraphics = BoardCanvas.backBuffer.getGraphics();

    private static void paintScreen(Graphics g) {
        int lineH = fontHeight(1);
        g.setClip(0, 0, BoardCanvas.screenWidth, BoardCanvas.screenHeight);
        int spaceWidth = charWidth2(' ', 1);
        drawBackground(g);
        drawScrollingText(g, 1, 9);
        drawImageAt(g, 155, 0, 0, 20);
        drawImageAt(g, 156, BoardCanvas.screenWidth, 0, 24);
        drawIndexedText(g, 94, centerX, 16, 1, 2);
        int y = 24;
        if (drawMode == 9) {
            int slideMax = canvasWidth / 2;
            int firstRow = 0;
            int delay = 0;
            int nameWidth = charsWidth(Game.highScoreNames, 0, 3, 1) + spaceWidth;
            for (int row = Game.highScores.length - 1; row >= 0; row--) {
                int slide = 0;
                int age;
                if ((age = animFrame - delay) > 0) {
                    if (age < slideLimit) {
                        slide = slideMax - slideMax / slideLimit * age;
                    }
                    y += lineH;
                    drawSignedNumber(g, Game.highScores[row], centerX + 30 + slide, y, 1);
                    drawChars(g, Game.highScoreNames, row * 3, 3, centerX - 30 - nameWidth - slide, y, 1);
                    delay += 5;
                }
            }
            return;
        }
        if (drawMode == 13) {
            int titleY = 24 + lineH;
            drawIndexedText(g, 96, centerX, titleY, 1, 2);
            int entryY = titleY + (lineH + lineH);
            int nameWidth = charsWidth(Game.highScoreNames, 0, 3, 1) + spaceWidth;
            int cursorX = centerX - nameWidth + charsWidth(Game.highScoreNames, 0, nameCursor, 1);
            drawSignedNumber(g, Game.highScores[0], centerX, entryY, 1);
            drawChars(g, Game.highScoreNames, 0, 3, centerX - nameWidth, entryY, 1);
            int arrowWidth = imageWidth(23) >> 1;
            g.setClip(cursorX, entryY - imageHeight(23), arrowWidth, imageHeight(23));
            drawImageAt(g, 23, cursorX - arrowWidth, entryY - imageHeight(23), 20);
            g.setClip(cursorX, entryY + lineH, arrowWidth, imageHeight(23));
            drawImageAt(g, 23, cursorX, entryY + lineH, 20);
        }
    }

    static boolean unlockFeature(int index) {
        if (!keyPressed[index]) {
            Game.unlockedMask |= 1 << index;
            for (int i = 0; i < blockSpriteIds.length; i++) {
                blockState[i] = -1;
            }
            keyPressed[index] = true;
            return true;
        }
        return false;
    }

    private static void drawScrollingText(Graphics g, int start, int end) {
        boolean blink = (inputFlags & 1) != 0 && menuState == 5;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int tmpX = 0;
        int tmpY = 0;
        int tmpX2 = 0;
        int tmpY2 = 0;
        int tmpX3 = 0;
        int tmpY3 = 0;
        int tmpW = 0;
        int tmpH = 0;
        int tmpW2 = 0;
        int tmpH2 = 0;
        if (randomInt(20) == 0) {
            currentIndex = start + randomInt(start - end) - 1;
            pieceKinds[currentIndex] = (short) randomInt(5);
        } else {
            currentIndex = -1;
        }
        for (int index = end - 1; index >= start - 1; index--) {
            short spawnX = (short) ""
                    .charAt(index * 2);
            int spawnY = Math.min((short) ""
                    .charAt(index * 2 + 1) + 0,
                    (short) ""
                    .charAt(index * 2 + 1) + levelData[index]);
            if ((short) ""
                    .charAt(index * 2) < comboCount && spawnY
                    < (short) ""
                    .charAt(index * 2 + 1)) {
                levelData[index] += (short) Math.min(levelData[index] + 1, 20);
            }
            g.setClip(spawnX, spawnY,
                    imageWidth(""
                    .charAt(index)),
                    imageHeight(""
                    .charAt(index)));
            drawImageAt(g,
                    (int) ""
                    .charAt(index), (int) spawnX, spawnY, 20);
            if (index != currentIndex) {
                short frame = (short) ""
                        .charAt(index * 2);
                short frameOffsetY = (short) "".charAt(frame * 2 + 1);
                short frameWidth = (short) "".charAt(frame * 2);
                short frameHeight = (short) "".charAt(frame * 2 + 1);
                int bodyX = spawnX
                        + (short) ""
                        .charAt(index * 2);
                int bodyY = spawnY
                        + (short) ""
                        .charAt(index * 2 + 1);
                g.setClip(bodyX, bodyY, frameWidth, frameHeight);
                drawImageAt(g, blink ? 7 : 132, bodyX, bodyY - frameOffsetY, 20);
                short overlayFrame = (short) ""
                        .charAt(index * 2 + 1);
                short overlayOffsetY = (short) "".charAt(overlayFrame * 2 + 1);
                short overlayWidth = (short) "".charAt(overlayFrame * 2);
                short overlayHeight = (short) "".charAt(overlayFrame * 2 + 1);
                int overlayIndex = frame
                        * (""
                        .length() / charsPerRow) + pieceKinds[index] * 2;
                int overlayX = bodyX
                        + (short) ""
                        .charAt(overlayIndex);
                int overlayY = bodyY
                        + (short) ""
                        .charAt(overlayIndex + 1);
                g.setClip(overlayX, overlayY, overlayWidth, overlayHeight);
                drawImageAt(g, 18, overlayX, overlayY - overlayOffsetY, 20);
                int overlayX2 = bodyX
                        + (short) ""
                        .charAt(overlayIndex);
                int overlayY2 = bodyY
                        + (short) ""
                        .charAt(overlayIndex + 1);
                g.setClip(overlayX2, overlayY2, overlayWidth, overlayHeight);
                drawImageAt(g, 18, overlayX2, overlayY2 - overlayOffsetY, 20);
            } else {
                ""
                        .charAt((short) ""
                        .charAt(index * 2) * 2 + 1);
                int bodyX = spawnX
                        + (short) ""
                        .charAt(index * 2);
                int bodyY = spawnY
                        + (short) ""
                        .charAt(index * 2 + 1);
                g.setClip(bodyX, bodyY, imageWidth(82), imageHeight(82));
                drawImageAt(g, 82, bodyX, bodyY, 20);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawTextItem(Graphics g, int x, int y, int index) {
        boolean blink = (inputFlags & 1) != 0 && menuState == 5;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int tmpX = 0;
        int tmpY = 0;
        int tmpX2 = 0;
        int tmpY2 = 0;
        int tmpX3 = 0;
        int tmpY3 = 0;
        int tmpW = 0;
        int tmpH = 0;
        g.setClip(x, y,
                imageWidth(""
                .charAt(index)),
                imageHeight(""
                .charAt(index)));
        drawImageAt(g,
                (int) ""
                .charAt(index), x, y, 20);
        short frame = (short) ""
                .charAt(index * 2);
        short frameOffsetY = (short) "".charAt(frame * 2 + 1);
        short frameWidth = (short) "".charAt(frame * 2);
        short frameHeight = (short) "".charAt(frame * 2 + 1);
        int bodyX = x
                + (short) ""
                .charAt(index * 2);
        int bodyY = y
                + (short) ""
                .charAt(index * 2 + 1);
        g.setClip(bodyX, bodyY, frameWidth, frameHeight);
        drawImageAt(g, blink ? 7 : 132, bodyX, bodyY - frameOffsetY, 20);
        short overlayFrame = (short) ""
                .charAt(index * 2 + 1);
        short overlayOffsetY = (short) "".charAt(overlayFrame * 2 + 1);
        short overlayWidth = (short) "".charAt(overlayFrame * 2);
        short overlayHeight = (short) "".charAt(overlayFrame * 2 + 1);
        int overlayIndex = frame
                * (""
                .length() / charsPerRow) + pieceKinds[index] * 2;
        int overlayX = bodyX
                + (short) ""
                .charAt(overlayIndex);
        int overlayY = bodyY
                + (short) ""
                .charAt(overlayIndex + 1);
        g.setClip(overlayX, overlayY, overlayWidth, overlayHeight);
        drawImageAt(g, 18, overlayX, overlayY - overlayOffsetY, 20);
        int overlayX2 = bodyX
                + (short) ""
                .charAt(overlayIndex);
        int overlayY2 = bodyY
                + (short) ""
                .charAt(overlayIndex + 1);
        g.setClip(overlayX2, overlayY2, overlayWidth, overlayHeight);
        drawImageAt(g, 18, overlayX2, overlayY2 - overlayOffsetY, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    static void resetLayout() {
        baseX = 0;
        baseY = 0;
        hudY = baseY + 8;
        boardX = baseX + 10;
        boardY = baseY + 21;
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(0, 0, boardSize, boardSize);
        offscreenGraphics.translate(-boardX, -boardY);

        for (int i = 0; i < 30; i++) {
            leftRowCache[i] = -1;
            rightRowCache[i] = -1;
            spriteY[i] = -1;
            bottomRowCache[i] = -1;
        }

        for (int i = 0; i < 40; i++) {
            slotIds[i] = -1;
        }

        for (int i = 0; i < 32; i++) {
            slotOffsets[i] = -1;
        }

        for (int i = 0; i < 16; i++) {
            gridOwners[i] = -1;
        }

        // Table of cosine/sine pairs at evenly spaced angles
        int step = fixedDiv(6432, 16384);
        int angle = 0;
        for (int i = 0; i < badgeBits.length; i += 2) {
            badgeBits[i + 0] = cosine(angle);
            badgeBits[i + 1] = sine(angle);
            angle += step;
        }
    }

    private static void computeLayout() {
        barUnitWidth = imageWidth(12);
        barUnitWidth /= "".length();
        barHeight = imageHeight(12);
        cellWidth = imageWidth(6);
        cellCycle = imageHeight(74);
        cellCycle /= 26;
        cellCycle = cellCycle * 2 - 2;
        gridHalfSpan = cellCycle / 2;
        bonusHeight = fontHeight(3);
        cellWidth2 = imageWidth(19) / itemColumns;
        cellHeight = imageHeight(19) / 4;
    }

    private static void paintFrame(Graphics g) {
        try {
            if (Game.interrupted) {
                if (drawMode != 5) {
                    g.setClip(0, 0, BoardCanvas.canvasWidth, canvasHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, BoardCanvas.canvasWidth, canvasHeight);
                    drawIndexedText(g, 32, centerX, centerY, 3, 2);
                    resetSelections();
                    setSelection(1);
                    return;
                }
                Game.interrupted = false;
            }
            if (Game.initialized) {
                if (!isBusy()) {
                    paintBoard(g);
                }
                drawScreen(g);
                if (Game.menuOpen) {
                    cursorStep = 0;
                    drawMenuButtons(g);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
