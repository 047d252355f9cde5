import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static boolean paused = false;
    static int dropSpeed = 1;
    static int count = 0;
    static String[] labelTable = new String[175];
    static int highlightColor = 0xFFFFFF;
    static int cursorX;
    static int colOffset;
    static int cursorY;
    static int lastLevel;
    static int frameCounter2;
    private static int[] history = new int[128];
    static final int[] anchors = { 8, 0, 16 };
    static int[] fontColors;
    static int bitmapGlyphCount;
    static int cursor;
    static final int BASE_INDEX = "".length();
    static final int START_INDEX = BASE_INDEX;
    static final int bufferTop = 1 + bufferEnd;
    static final int boardBottom = 1 + bufferMid;
    static final int OFFSET_A = 1 + boardBottom;
    static final int OFFSET_B = 1 + OFFSET_A;
    static final int lastRow = maxRowIndex + 1 - BASE_INDEX;
    static final int[] buttons = new int[4];
    static final long[] bitsA = new long[stateCount];
    static final long[] bitsC = new long[stateCount];
    static final long[] bitsD = new long[stateCount];
    static final int[] cellFlags = new int[36];
    static final long[] groupMasks = new long[13];
    static final boolean[] blockFixed = new boolean[30];
    static final int[] cellStates = new int[36];
    static int budget = 0;
    static boolean hintsEnabled = true;
    static int pendingRows = 0;
    static boolean dirty = false;
    static boolean paused2 = false;
    static int delay;
    static boolean allowMerge = true;
    static int blockRows = -1;
    static int blockCols = -1;
    static int inputFlags;
    static boolean cursorMoved = false;
    static int keyState;
    static int menuState;
    static final String[] items = new String[32];
    static int itemCount2;
    static int menuIndex2;
    static int animFrame;
    static int savedIndex = -1;
    static int savedLevel = 0;
    static int savedScore = 0;
    static int lastIndex = -1;
    static int scrollOffset;
    static short[] levelData = new short[20];
    static int comboCount = 0;
    static String keyLabels = null;
    static int lineWidth;
    static int labelWidth;
    static int boardX = 0x0;
    static int boardY = 0x0;
    static int bottomBarHeight = 78;
    static int boardSize = 156;
    static boolean drawn;
    static boolean needsRedraw = true;



    private static void drawSlider(final Graphics g) {
        if (Game.sliderHidden) return;
        final int boardBottom = boardY + (boardSize >> 1) - imageHeight(161);
        final int boardTop = boardY + (boardSize >> 1) - lineWidth * 4;
        final int cx = boardX + (boardSize >> 1);
        final int r = imageHeight(161) >> 1;
        if (boardTop <= centerY - r && boardBottom <= centerY - r) {
            drawMenuItem(g, cx, boardTop > boardBottom ? boardTop : boardBottom, 6, 1, 2, false);
        }
    }

    private static void drawButton(final Graphics g, final int i, final int baseline) {
        final int bw = screenWidth;
        final int tw = (i != -1) ? stringWidth(labelTable[i], 3) : 80;
        final int fw = imageWidth(143);
        final int fh = imageHeight(143);
        final int fy = boardY + bottomBarHeight - (fh >> 1);
        final int offset = fw / 2;
        int lx = centerX - tw / 2 - bw / 20 - offset;
        int rx = centerX + tw / 2 + bw / 20;
        // long labels get a narrower margin
        if (tw > screenWidth * 2 / 3) {
            lx += bw / 20;
            rx -= bw / 20;
        }
        int x1;
        final int leftDrawX = x1 = lx + offset;
        final int bgW = rx - x1 + 1;
        g.setClip(leftDrawX, fy, bgW, fh);
        for (int x = leftDrawX; x < leftDrawX + bgW; x += imageWidth(9)) {
            drawImageAt(g, 9, x, fy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(lx, fy, offset, fh);
        drawImageAt(g, 143, lx, fy, Graphics.TOP | Graphics.LEFT);
        g.setClip(rx, fy, offset, fh);
        drawImageAt(g, 143, rx - offset, fy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (i != -1) {
            drawIndexedText(g, i, centerX, baseline, 3, 2);
        }
    }

    static void setMenuType(final int state) {
        Game.inMenu = true;
        lastIndex = -1;
        if (!cursorMoved) {
            sendSoundCommand(1, 1);
        }
        if (!cursorMoved) {
            cursorMoved = true;
            handleSoundCommand(0, 0, 1);
        }
        System.currentTimeMillis();
        resetSelections();
        menuState = state;
        String prefix = null;
        if (menuState == 0) {
            prefix = "";
            keyLabels = "FGHIJKL";
        }
        else if (menuState == 1) {
            prefix = "$%&'";
            keyLabels = "VWXY";
            setSelection(1);
        }
        else if (menuState == 4) {
            prefix = "Z[\\]";
            keyLabels = "QRST";
            setSelection(1);
        }
        else if (menuState == 3) {
            prefix = "";
            keyLabels = "";
            setSelection(1);
        }
        else if (menuState == 5 || menuState == 6 || menuState == 7) {
            prefix = "";
        }
        else if (menuState == 2) {
            prefix = "";
            setSelection(1);
        }
        itemCount2 = prefix.length();
        final int[] idx = { -1, -1 };
        if (menuState == 0) {
            if (Game.gameMode < 1) {
                idx[0] = 0;
                --itemCount2;
            }
        }
        else if (menuState == 3 && "".length() <= 1) {
            idx[0] = 1;
            --itemCount2;
        }
        int off = 0;
        for (int i = 0; i < itemCount2; ++i) {
            if (idx[1] >= 0 && i + 1 >= idx[1]) {
                off = 2;
            }
            else if (idx[0] >= 0 && i >= idx[0]) {
                off = 1;
            }
            items[i] = labelTable[prefix.charAt(i + off)];
            items[i + itemCount2] = labelTable[keyLabels.charAt(i + off)];
        }
        fontHeight(3);
        keyState |= 1;
        menuIndex2 = 0;
        inputFlags |= 1;
        if (menuState != 5 && menuState != 7 && menuState != 6 && menuState != 2) {
            labelWidth = layoutLines(items[menuIndex2 + itemCount2], 0, items[menuIndex2 + itemCount2].length(), 110, 70, 5, true);
        }
    }

    private static void clearFlag(final int mask) {
        keyState = (inputFlags &= ~mask);
    }

    private static void setFlag(final int mask) {
        inputFlags |= mask;
    }

    private static void handleInput() {
        boolean handled = true;
        switch (menuState) {
            case 0: {
                if (items[menuIndex2] == labelTable[29]) {
                    if (Game.gameMode > 0 && !Game.progressSaved) {
                        Game.saveProgress();
                    }
                    setMenuType(1);
                    handled = false;
                    break;
                }
                if (items[menuIndex2] == labelTable[34]) {
                    setMenuType(4);
                    handled = false;
                    break;
                }
                if (items[menuIndex2] == labelTable[31]) {
                    resetSelections();
                    Game.loadRecords();
                    setState(9);
                    setSelection(1);
                    comboCount = 0;
                    for (int i = 0; i < 20; ++i) {
                        levelData[i] = 1;
                    }
                    break;
                }
                if (items[menuIndex2] == labelTable[33]) {
                    setMenuType(3);
                    handled = false;
                    break;
                }
                if (items[menuIndex2] == labelTable[30]) {
                    resetSelections();
                    setState(4);
                    setSelection(1);
                    comboCount = 0;
                    for (int i = 0; i < 20; ++i) {
                        levelData[i] = 1;
                    }
                    break;
                }
                if (items[menuIndex2] == labelTable[35]) {
                    setMenuType(5);
                    handled = false;
                    break;
                }
                if (items[menuIndex2] == labelTable[69]) {
                    setMenuType(7);
                    handled = false;
                    break;
                }
                if (items[menuIndex2] == labelTable[32]) {
                    resumeGame();
                    break;
                }
                handled = false;
                break;
            }
            case 1: {
                int lvl;
                if (items[menuIndex2] == labelTable[36]) {
                    lvl = 1;
                    allowMerge = true;
                }
                else if (items[menuIndex2] == labelTable[37]) {
                    lvl = 2;
                }
                else if (items[menuIndex2] == labelTable[38]) {
                    lvl = 3;
                    allowMerge = true;
                }
                else {
                    lvl = 4;
                    allowMerge = true;
                }
                boolean exists = false;
                if (lvl != 2) {
                    String lvlKey = null;
                    if (lvl == 1) {
                        lvlKey = "";
                    }
                    else if (lvl == 3) {
                        lvlKey = "";
                    }
                    else if (lvl == 4) {
                        lvlKey = "";
                    }
                    exists = recordExists(lvlKey);
                }
                if (!exists) {
                    if (lvl != 2 && !Game.resourcesLoaded) {
                        Game.pendingMode = lvl;
                        Game.startLoading(false);
                    }
                    else {
                        Game.pendingMode = 0;
                        enterLevel(lvl);
                    }
                    break;
                }
                Game.selectedMode = lvl;
                setMenuType(2);
                handled = false;
                break;
            }
            case 2: {
                if (items[menuIndex2] == labelTable[40]) {
                    Game.levelIndex = -1;
                    Game.gameMode = Game.selectedMode;
                    savedIndex = 0;
                    Game.resumeState = 4;
                    Game.resumeSubState = 0;
                    savedScore = 0;
                    Game.resetProgress();
                    resumeGame();
                    break;
                }
                setMenuType(6);
                handled = false;
                break;
            }
            case 3: {
                if (items[menuIndex2] == labelTable[69]) {
                    setMenuType(7);
                    handled = false;
                    break;
                }
                handled = false;
                break;
            }
            case 4: {
                if (items[menuIndex2] == labelTable[91]) {
                    handled = true;
                    setState(8);
                    break;
                }
                if (items[menuIndex2] == labelTable[93]) {
                    handled = true;
                    setState(10);
                    break;
                }
                if (items[menuIndex2] == labelTable[90]) {
                    if (Game.gameMode > 0) {
                        Game.saveProgress();
                    }
                    if (Game.selectedMode == 0 || Game.gameMode == 0) {
                        Game.freshStart = true;
                    }
                    Game.returnToTitle = true;
                    Game.startLoading(false);
                    break;
                }
                setState(11);
                handled = true;
                break;
            }
            case 5: {
                if (items[menuIndex2] == labelTable[42]) {
                    Game.midlet.destroyApp(true);
                }
                else if (items[menuIndex2] == labelTable[43]) {
                    setMenuType(0);
                    handled = false;
                }
                // the reset confirmation check of menu 7 runs here too
                if (items[menuIndex2] == labelTable[42]) {
                    Game.helpIntroPending = true;
                    Game.helpMovePending = true;
                    Game.helpDropPending = true;
                    Game.helpScorePending = true;
                    Game.helpPuzzlePending = true;
                    Game.helpBonusPending = true;
                    Game.unlockedStage = 0;
                    Game.levelIndex = -1;
                    Game.pendingPhase = -1;
                    Game.levelIndex = -1;
                    Game.resourcesLoaded = false;
                    setMenuType(3);
                    handled = false;
                }
                else if (items[menuIndex2] == labelTable[43]) {
                    setMenuType(3);
                    handled = false;
                }
                break;
            }
            case 6: {
                if (items[menuIndex2] == labelTable[42]) {
                    if (Game.selectedMode != 2 && !Game.resourcesLoaded) {
                        Game.pendingMode = Game.selectedMode;
                        Game.startLoading(false);
                    }
                    else {
                        enterLevel(Game.selectedMode);
                    }
                    break;
                }
                if (items[menuIndex2] == labelTable[43]) {
                    setMenuType(2);
                    handled = false;
                    break;
                }
                break;
            }
            case 7: {
                if (items[menuIndex2] == labelTable[42]) {
                    Game.helpIntroPending = true;
                    Game.helpMovePending = true;
                    Game.helpDropPending = true;
                    Game.helpScorePending = true;
                    Game.helpPuzzlePending = true;
                    Game.helpBonusPending = true;
                    Game.unlockedStage = 0;
                    Game.levelIndex = -1;
                    Game.pendingPhase = -1;
                    Game.levelIndex = -1;
                    Game.resourcesLoaded = false;
                    setMenuType(3);
                    handled = false;
                    break;
                }
                if (items[menuIndex2] == labelTable[43]) {
                    setMenuType(3);
                    handled = false;
                    break;
                }
                break;
            }
        }
        if (handled) {
            clearFlag(1);
        }
    }

    private static void resumeGame() {
        Game.inMenu = false;
        needsRedraw = true;
        blockCols = -1;
        blockRows = -1;
        clearTargets();
        if (Game.gameMode != 2) {
            cursorMoved = false;
            sendSoundCommand(0, 1);
            handleSoundCommand(1, 0, 1);
        }
        if (Game.gameMode >= 1) {
            setState(savedIndex);
            Game.setState(Game.resumeState);
            Game.subState = Game.resumeSubState;
            savedLevel = savedScore;
            if (Game.phase <= 1) {
                Game.setState(4);
            }
            if (Game.phase == 12) {
                Game.pendingPhase = -1;
                Game.phase = Game.previousPhase;
                Game.restorePhase();
            }
            resetSelections();
            setSelection(0);
            if (Game.gameMode == 2) {
                if (isLevelCleared(Game.level, Game.stage)) {
                    if (Game.phase != 3) {
                        layoutText(174, 152, fontHeight(5) * 2, 5, false);
                    }
                    else {
                        layoutText(172, 152, fontHeight(5) * 2, 5, false);
                    }
                }
                Game.levelIntroPending = false;
                setSelection(7);
            }
            else {
                if (delay <= 0 && !searchPath(bitsA)) {
                    Game.setState(10);
                }
                setSelection(2);
            }
            drawn = true;
        }
    }

    static void enterLevel(final int gameType) {
        needsRedraw = true;
        blockCols = -1;
        blockRows = -1;
        Game.gameOver = false;
        Game.progressSaved = false;
        paused2 = false;
        Game.gameMode = gameType;
        initLevel(gameType);
        resetSelections();
        setSelection(0);
        if (gameType == 2) {
            if (Game.helpPuzzlePending) {
                Game.showHelp(6);
            }
            setSelection(3);
        }
        else {
            setSelection(2);
            if (cursorMoved) {
                sendSoundCommand(0, 1);
                cursorMoved = false;
                handleSoundCommand(1, 0, 1);
            }
        }
        Game.inMenu = false;
        drawn = true;
        setState(1);
    }

    private static void drawMenu2(final Graphics g) {
        boolean drawBars = true;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        ++comboCount;
        drawScrollingText(g, 10, 20);
        g.fillRect(24, 24, 128, 153);
        drawGlyphs(g, "");
        final int titleWidth = imageWidth(154);
        drawImageAt(g, 154, (screenWidth - titleWidth) / 2, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        final int spacing = fontHeight(3);
        final int cx = centerX;
        int ybot = imageHeight(154);
        final int ybases = ybot;
        int ty = ybot;
        if (menuState == 3) {
            drawItems(g);
        }
        else {
            ty -= 3;
            if (menuState == 5) {
                drawIndexedText(g, 24, cx, ty, 3, 2);
                ty += 2 * spacing;
                drawBars = false;
                final int y = centerY + (centerY >> 2);
                drawMenuItem(g, centerX + 35, y, 7, 2, 0, true);
                drawMenuItem(g, centerX, y, 6, 0, 0, true);
                drawMenuItem(g, centerX - 35, y, 4, 1, 0, true);
            }
            if (menuState == 7) {
                layoutText(26, 96, 76, 3, false);
                drawBars(g, cx - 48, ybases + 2, 2);
                ty += 4 * spacing;
                drawBars = false;
            }
            if (menuState == 6) {
                layoutText(25, 96, 76, 3, false);
                drawBars(g, cx - 48, ybases + 2, 2);
                ty += 4 * spacing;
                drawBars = false;
            }
            else if (menuState == 2) {
                ty += 2 * spacing;
                drawBars = false;
            }
            for (int i = 0; i < itemCount2; ++i) {
                if (i == menuIndex2) {
                    ybot = imageWidth(62);
                    final int iy = ty + (spacing - ybot) / 2;
                    final int iw = stringWidth(items[i], 3);
                    final int ix = cx - iw / 2 - ybot - ybot / 2;
                    g.setClip(ix, iy, ybot, ybot);
                    // animation frame of the selection markers
                    int icount = 2 + animFrame / 3 % 5;
                    if (icount < 5) {
                        icount *= ybot;
                    }
                    else {
                        icount = (10 - icount - 1) * ybot;
                    }
                    drawImageAt(g, "".charAt(2), ix, iy - icount, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    final int ix2 = ix + (iw + 2 * ybot);
                    g.setClip(ix2, iy, ybot, ybot);
                    drawImageAt(g, "".charAt(2), ix2, iy - icount, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                drawAlignedText(g, items[i], 0, items[i].length(), cx, ty, 3, 2);
                ty += spacing;
            }
            if (drawBars) {
                if (menuState != 1 && menuState != 4) {
                    drawBars(g, centerX - (labelWidth >> 1), 130, 2);
                }
                else {
                    drawBars(g, centerX - (labelWidth >> 1), 110, 2);
                }
            }
        }
        drawScrollingText(g, 1, 9);
    }

    private static void drawItems(final Graphics g) {
        final int spacing = fontHeight(3);
        final int cx = centerX;
        int ty = imageHeight(154) - 3;
        for (int i = 0; i < itemCount2; ++i) {
            if (i == menuIndex2) {
                final int w = imageWidth(62);
                final int iy = ty + (spacing - w) / 2;
                final int iw = stringWidth(items[i], 3);
                final int ix = cx - iw / 2 - w - w / 2;
                g.setClip(ix, iy, w, w);
                int icount = 2 + animFrame / 3 % 5;
                if (icount < 5) {
                    icount *= w;
                }
                else {
                    icount = (10 - icount - 1) * imageWidth(62);
                }
                drawImageAt(g, "".charAt(2), ix, iy - icount, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                final int ix2 = ix + (iw + 2 * w);
                g.setClip(ix2, iy, w, w);
                drawImageAt(g, "".charAt(2), ix2, iy - icount, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            drawAlignedText(g, items[i], 0, items[i].length(), cx, ty, 3, 2);
            ty += spacing;
            if (i == menuIndex2) {
                // current value of the selected option
                String str = null;
                if (items[i] == labelTable[56]) {
                    str = labelTable[isSoundEnabled() ? 57 : 58];
                }
                else if (items[i] == labelTable[59]) {
                    str = labelTable["".charAt(Game.optionLevel)];
                }
                else if (items[i] == labelTable[63]) {
                    str = labelTable[(Game.optionMode == 0) ? 64 : 65];
                }
                else if (items[i] == labelTable[66]) {
                    str = labelTable[(!Game.optionEnabled) ? 68 : 67];
                }
                if (str != null) {
                    g.setColor(16777215);
                    drawAlignedText(g, str, 0, str.length(), cx, ty, 6, 2);
                    final int iw = stringWidth(str, 6);
                    final int iycount = animFrame / 2 % 3;
                    for (int j = 4; j >= 0; --j) {
                        final int x1 = cx - iw / 2 - iycount - 9 + j;
                        final int y2 = ty + (spacing - j) / 2;
                        g.drawLine(x1, y2, x1, y2 + j);
                        final int x2 = cx + iw / 2 + iycount + 9 - j;
                        g.drawLine(x2, y2, x2, y2 + j);
                    }
                    ty += fontHeight(6);
                }
            }
        }
        drawBars(g, centerX - (labelWidth >> 1), 125, 2);
    }

    private static void drawIntro(final Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawIndexedText(g, 97, centerX, 2, 3, 2);
        drawBars(g, 2, 4 + fontHeight(3), 1);
    }

    private static void drawTitle(final Graphics g) {
        g.setClip(0, 0, screenWidth, BoardCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        final int xven = (screenWidth - 176) / 2;
        drawTextItem(g, xven + 0, 30, 3);
        drawTextItem(g, xven + 117, 13, 9);
        drawTextItem(g, xven + 18, 16, 2);
        drawTextItem(g, xven + 135, 29, 7);
        drawTextItem(g, xven + 63, 2, 8);
        drawTextItem(g, xven + 103, 31, 6);
        drawTextItem(g, xven + 44, 37, 1);
        drawTextItem(g, xven + 68, 36, 0);
        final int spacing = fontHeight(3);
        final int middleOfText = 125 - 2 * spacing - 20;
        final int w = charWidth2('v', 6);
        final int vtextw = stringWidth(labelTable[98], 3);
        drawIndexedText(g, 98, (screenWidth - vtextw) / 2, middleOfText, 3, 1);
        g.setColor(16776960);
        drawAlignedText(g, "", 0, 1, 1, 0, 6, 1);
        drawAlignedText(g, Game.headerText, 0, Game.headerText.length(), 1 + (w + 1), 0, 6, 1);
        drawBars(g, 2, 6 + spacing + 85, 2);
    }

    private static void drawLogo(final Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        final int xven = (screenWidth - 176) / 2;
        g.setClip(0, 51, screenWidth, screenHeight - 51 - getBarHeight());
        drawBars(g, 2, 51 - scrollOffset, 2);
        drawTextItem(g, xven + 0, 30, 3);
        drawTextItem(g, xven + 117, 13, 9);
        drawTextItem(g, xven + 18, 16, 2);
        drawTextItem(g, xven + 135, 29, 7);
        drawTextItem(g, xven + 63, 2, 8);
        drawTextItem(g, xven + 103, 31, 6);
        drawTextItem(g, xven + 44, 37, 1);
        drawTextItem(g, xven + 68, 36, 0);
    }
    
}
