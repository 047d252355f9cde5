import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int canvasWidth;
    static int canvasHeight;
    static boolean paused = false;
    static int dropSpeed = 1;
    static int count = 0;
    static boolean isLoading = false;
    static boolean gameActive = false;
    static String statusText = "";
    static Image[] spriteImages = new Image[165];
    static String[] labelTable = new String[175];
    static int textColor = 16777215;
    static String bitmapPath;
    static int cursorX;
    static int colOffset;
    static int cursorY;
    static int lastLevel;
    static int frameCounter2;
    private static int columnSpacing;
    private static int rowSpacing;
    private static int[] history = new int[128];
    private static boolean clipEnabled;
    private static int indentWidth;
    static final int[] alignFlags = {8, 0, 16};
    static final int[] fontStyles = {0, 1, 2, 4};
    static final int[] fontFaces = {0, 32, 64};
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] labels;
    static String[] glyphRangeTable;
    static int[] lineOffsets;
    static int[] lineWidths;
    static int[] lineColors;
    static boolean[] enabledFlags;
    static int offsetX;
    static int offsetY;
    static final int ZERO = "".length();
    static final int MINUS_ONE = "".length() - 1;
    static final char blankCell = (char) (ZERO - 1);
    static final int INDEX_0 = ZERO;
    static final int INDEX_1 = INDEX_0 + 1;
    static final int INDEX_2 = INDEX_1 + 1;
    static final int INDEX_3 = INDEX_2 + 1;
    static final int INDEX_4 = INDEX_3 + 1;
    static final int INDEX_5 = INDEX_4 + 1;
    static final int INDEX_6 = INDEX_5 + 1;
    static final int INDEX_7 = INDEX_6 + 1;
    static final int INDEX_8 = INDEX_7 + 1;
    static final int INDEX_9 = INDEX_8 + 1;
    static final int INDEX_10 = INDEX_9 + 1;
    static final int INDEX_11 = INDEX_10 + 1;
    static final int INDEX_12 = INDEX_11 + 1;
    static final int INDEX_13 = INDEX_12 + 1;
    static final int INDEX_14 = INDEX_13 + 1;
    static final int INDEX_15 = INDEX_14 + 1;
    static final int INDEX_16 = INDEX_15 + 1;
    static final int INDEX_17 = INDEX_16 + 1;
    static final int INDEX_18 = INDEX_17 + 1;
    static final int INDEX_19 = INDEX_18 + 1;
    static final int INDEX_20 = INDEX_19 + 1;
    static final int INDEX_21 = INDEX_20 + 1;
    static final int INDEX_22 = INDEX_21 + 1;
    static final int INDEX_23 = INDEX_22 + 1;
    static final int INDEX_24 = INDEX_23 + 1;
    static final int INDEX_25 = INDEX_24 + 1;
    static final int INDEX_26 = INDEX_25 + 1;
    static final int INDEX_COUNT = INDEX_26 + 1 - ZERO;
    static final int stateCount = ZERO + INDEX_COUNT;
    static final int MINUS_SIX = MINUS_ONE * 3 * 2;
    static final int[] counters = new int[5];
    static final short[] boardCells = new short[400];
    static final int[] cellFlags = new int[36];
    static final int[] cellColors = new int[36];
    static final int[] neighborOffsets = new int[4];
    static final int EMPTY_MASK = (1 << ZERO) - 1;
    static final long[] bitsA = new long[stateCount];
    static final long[] bitsB = new long[stateCount];
    static final long[] bitsC = new long[stateCount];
    static final long[] bitsD = new long[stateCount];
    static final int[] cellStates = new int[36];
    static final long[] spawnMasks = new long[13];
    static final int[] spawnRows = new int[13];
    static final int[] spawnCols = new int[13];
    static final boolean[] spawnActive = new boolean[13];
    static final int[] scoreTable = new int[10];
    static final int[] blockSpriteIds = new int[30];
    static final int[] blockKinds = new int[30];
    static final int[] blockColors = new int[30];
    static final int[] blockH = new int[30];
    static final int[] blockDepth = new int[30];
    static final boolean[] blockFixed = new boolean[30];
    static final int[] blockState = new int[30];
    static final int[] pathLength = new int[12];
    static final int[] pathCursor = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] cellX = new int[36];
    static final int[] cellY = new int[36];
    static final int[] cellTargetX = new int[36];
    static final int[] cellTargetY = new int[36];
    static final int[] cellSpeed = new int[36];
    static final int[] cellDelay = new int[36];
    static final int[] cellFrame = new int[36];
    static final int[] cellType = new int[36];
    static final int[] cellTimer = new int[36];
    static int cursorCol = 0;
    static int cursorRow = 0;
    static boolean allowMerge = true;
    static int pivotOther = -1;
    static int stage = 0;
    static boolean fourMatched = false;
    static int pendingSlot = -1;
    static boolean dirty = false;
    static int hintA = -1;
    static int hintB = -1;
    static int currentIndex = -1;
    static boolean showNext = false;
    static boolean showPrev = false;
    static boolean paused2 = false;
    static boolean selectHold = false;
    static boolean inputLocked = false;
    static long markedCells = 0L;
    static boolean stageDone = false;
    static boolean doubleSelect = false;
    static int countdown = 2;
    static boolean menuOpen = false;
    static long pendingBits = 0L;
    static long bitOne = 0L;
    static int activeRow;
    static int activeColT;
    static int firstRow;
    static int firstCol;
    static int bonusRow = -1;
    static int bonusCount = -1;
    static int anchorX;
    static int anchorY;
    static int rowPages;
    static int trailCount;
    static int frameCounter;
    static int phaseY;
    static int activeSlot = -1;
    static int activeCol = -1;
    static int downAlt = -1;
    static int multiplier = 1;
    static int leftTurn = -1;
    static int blockRow = -1;
    static long resultMask = 0L;
    static int remaining;
    static int gameTime;
    static int menuIndex;
    static int offsetB;
    static boolean dragging;
    static boolean paused3;
    static int animPhase = 0;
    static int maxSlotCount;
    static int moveLimit = 0;
    static int resultSource;
    static int resultAlt = 0;
    static int lastMove;
    static int hoverCol;
    static int chainLength;
    static int scrollOffset;
    static boolean showHints = true;
    static int offsetA;
    static int lastSelected = -1;
    static int livesLeft = 3;
    static int selectedRow = -1;
    static int selectedCol = -1;
    static int bonusPoints = 0;
    static int comboPoints = 0;
    static long startTime;
    static boolean timerRunning = false;
    static boolean gameOver = false;
    static int level = 0;
    static long lastTick = 0L;
    static String[] labels2;
    static int menuTop;
    static int menuRows;
    static int menuSelection = 0;
    static int menuChoice = 0;
    static int extraOffset = 0;
    static int maxPathLength = 0;
    static int dragStartX = -1;
    static int dragStartY = -1;
    static int dragIndex = -1;
    static int itemCount;
    static boolean dragActive = false;
    static int dragX;
    static int dragY;
    static boolean repaintPending = false;
    static boolean menuChanged = false;
    static final boolean[] keysPressed = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static final int[] keyMap = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static int countKeys = 0;
    static final String[] messageLines = new String[32];
    static int movePageCount;
    static int moveIndex;
    static int targetCol;
    static boolean optionChanged = false;
    static int speedLevel = 1;
    static int pendingKey = -1;
    static final int[] tableX = {};
    static final int[] tableY = {};
    static int keyFlags = 0;
    static int clickPressed = 0;
    static int lastKey = -1;
    static int keyRepeat = 0;
    static int keyHoldTime = 0;
    static int bgColor2;
    static int menuItemsVisible = 3;
    static short[] levelData = new short[20];
    static short[] levelScores = new short[20];
    static int selectedLevel = -1;
    static int levelOffset = 0;
    static String pendingText = null;
    static final int[] keyQueue = new int[16];
    static int keyQueueSize = 0;
    static int textBlockWidth;
    static int textBlockHeight;
    static int itemsPerPage = 10;
    static int pageIndex = 0;
    static int pageOffset = 0;
    static final int glyphCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static boolean firstRun = true;
    static int glyphWidth;
    static int boardOffsetX = 0;
    static int boardOffsetY = 0;
    static int boardY = 0;
    static int boardShift = 0;
    static int boardHalf = 78;
    static int boardSize = 156;
    static final int[] spawnPatterns = {};
    static final int[] spawnColors = {};
    static final int[] spawnOrder = {};
    static final int[][] pathPoints = new int[12][64];
    static final int[] slotIds = new int[40];
    static final int[] slotOffsets = new int[40];
    static final String[] menuLabels = {"", "", "", ""};
    static final String[] menuHints = {"", "", "", ""};
    static int particleCount = 0;
    static final int[] particleX = new int[32];
    static final int[] particleY = new int[32];
    static final int[] particleDx = new int[32];
    static final int[] particleDy = new int[32];
    static boolean particlesActive;
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeTime;
    static int flashTime = 0;
    static int flashColor = 0;
    static int barPhase = 7;
    static int barValue = 0;
    static int barTarget = 0;
    static int barStep = 0;
    static int barDelay = 0;
    static int barTimer = 0;
    static int itemColumns = 11;
    static final int[] segmentXs = new int[128];
    static final int[] segmentYs = new int[128];
    static final int[] segmentColors = new int[32];
    static int segmentCount = 0;
    static final int[] scoreHistory = new int[16];
    static int highlightIndex = -1;
    static Image backgroundImage = null;
    static Image logoImage = null;
    static Image frameImage = null;
    static Image cursorImage = null;
    static boolean boardCached = false;
    public static int textY = boardY + boardSize + 25;
    static int textX;
    static int textHeight;
    static boolean needsRedraw = true;
    static int fadeLevel = 0;
    static int fadeX;
    static int fadeY;
    static final Image boardImage = Image.createImage(boardSize, boardSize);
    static final Graphics boardGraphics = boardImage.getGraphics();
    static boolean boardDirty;
    static int lastSound = -1;
    public static boolean soundOn = true;
    private static Player player = null;
    private static Sound[] sounds = new Sound[2];
    public static int[] soundFreq = new int[2];
    public static int[] soundDuration = new int[2];
    private static String currentTrack = "";
    private static int targetSlot = -1;
    private static int queuedSound = -1;
    private static boolean playing = false;
    private static int pendingRows = 0;
    private static int soundTimer = 0;
    private static boolean vibrating = false;
    private static int vibrateTime = 0;
    static String[] resourceNames;
    static int[] resourceSizes;
    static int[] softkeyX = new int[2];
    static int[] softkeyY = new int[2];
    static int progressMax;
    static int progressPercent;
    static long lastFrameTime;
    static long frameDelta;
    static final Random random;
    static byte[] resourceData;
    static short[] resourceOffsets;
    private static int[] rgbBuffer;
    static byte[] tempBuffer;

    static {
        int[] sizes = {2, 4};
        progressPercent = -1;
        lastFrameTime = 0L;
        random = new Random();
    }

    private static void drawImageAt(Graphics graphics, int id, int x, int y, int anchor, int mask) {
        int index;
        if ((index = findIndex(id, "".charAt(id) ^ mask, 0)) != -1) {
            graphics.drawImage(spriteImages[index], x, y, anchor);
        }
    }

    private static void drawImageAt(Graphics graphics, int id, int x, int y, int anchor) {
        drawImageAt(graphics, id, x, y, anchor, 0);
    }

    private static void drawImageIfPresent(Graphics graphics, Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    private static void loadImage(int id, byte[] data, int offset, int length) {
        char code;
        // low bits of the code select a transform, the rest is the decoding key
        int flags = (code = "".charAt(id)) & 0xb;
        int key = code & 0xffff ^ flags;
        int cacheIndex;
        if ((cacheIndex = findIndex(id, key, 11)) != -1) {
            if ((flags & 8) != 0
                    && ("".charAt(cacheIndex) & 8) != 0) {
                flags ^= 3;
            }
            flags ^= "".charAt(cacheIndex) & 0xb;
        }
        if (cacheIndex == -1 && key != 0) {
            data = decodeFrame(data, offset, length, key);
        }
        Image image;
        if (cacheIndex == -1) {
            image = Image.createImage(data, 0, length);
        } else {
            image = spriteImages[cacheIndex];
        }
        if (flags != 0) {
            int transform = 0;
            if ((flags & 1) != 0) {
                transform = 2;
            }
            if ((flags & 2) != 0) {
                transform ^= 1;
            }
            if ((flags & 8) != 0) {
                transform ^= 5;
            }
            spriteImages[id] = Image.createImage(
                    image, 0, 0, image.getWidth(), image.getHeight(), transform);
        } else {
            spriteImages[id] = image;
        }
    }

    private static int getImageWidth(int id) {
        if (spriteImages[id] != null) {
            return spriteImages[id].getWidth();
        }
        return 0;
    }

    private static int getImageHeight(int id) {
        if (spriteImages[id] != null) {
            return spriteImages[id].getHeight();
        }
        return 0;
    }

    public BoardCanvas() {
        super(false);
        instance = this;
        setFullScreenMode(true);
        canvasWidth = 176;
        canvasHeight = 208;
        updateSize();
    }

    private static void updateSize() {
        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        if (paused && dropSpeed == 1) {
            screenHeight -= getBarHeight();
        }
        centerX = (screenWidth >> 1) + (screenWidth & 1);
        centerY = (screenHeight >> 1) + (screenHeight & 1);
    }

    protected final void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    protected final void hideNotify() {
        sendSoundCommand(-1, 2);
        isLoading = true;
        Game.instance.pauseApp();
    }

    protected final void showNotify() {
        setFullScreenMode(true);
        Game.visible = true;
        backupSelections();
        clearKeys();
        isLoading = false;
        gameActive = true;
    }

    public final void paint(Graphics g) {
        if (isLoading) {
            showNotify();
        }
        if (gameActive && !isLoading) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            needsRedraw = true;
            gameActive = false;
        }
        if (progressPercent < 0) {
            if (Game.ready) {
                paintFrame(g);
                if (paused) {
                    drawSoftkeys(g, 0xffffff, dropSpeed, count);
                }
            }
        } else {
            drawProgressBar(g);
        }
    }

    private static void reset() {
        loadFonts();
    }

    static void showMessage(int index) {
        if (labelTable[0] == null) {
            loadStringTable("", 0, 10);
        }
        loadStringTable("" + labelTable["".charAt(index)], 10, 165);
    }

    private static void loadStringTable(String name, int start, int count) {
        try {
            InputStream in = name.getClass().getResourceAsStream(name);
            DataInputStream ds = new DataInputStream(in);
            for (int i = 0; i < count; ++i) {
                labelTable[start + i] = ds.readUTF();
            }
            ds.close();
        } catch (Exception e) {
        }
    }

    static int layoutText(int index, int wrapWidth, int viewHeight, int fontIndex, boolean clipText) {
        return layoutLines(labelTable[index], 0, labelTable[index].length(),
                wrapWidth, viewHeight, fontIndex, clipText);
    }

    private static int layoutLines(String src, int offset, int length, int wrapWidth, int viewHeight,
                                      int fontIndex, boolean clipText) {
        char controlChar = '\0';
        if (src.charAt(0) == '@') {
            controlChar = src.charAt(1);
            offset += 2;
            length -= 2;
        }
        bitmapPath = src;
        lastLevel = wrapWidth;
        frameCounter2 = viewHeight;
        columnSpacing = fontIndex;
        rowSpacing = fontHeight(fontIndex);
        cursorX = 0;
        colOffset = 0;
        cursorY = frameCounter2 / rowSpacing;
        indentWidth = lastLevel;
        clipEnabled = clipText;
        if (clipText) {
            indentWidth -= 7;
        }
        int lineWidth = 0;
        int lineStart = offset;
        int breakSearchPos = offset;
        int pendingWordWidth = 0;
        int charWidth;
        int end = offset + length;
        int breakPos = offset;
        int lastSpacePos = offset;
        for (int i = offset; i < end; ++i) {
            char c;
            if (isNewline(c = src.charAt(i)) || c == controlChar) {
                int lineEnd = i;

                // each entry packs the line start in the high half and its length in the low half
                history[cursorX++] = (lineStart << 16) | (lineEnd - lineStart);

                lineStart = i + 1;
                breakSearchPos = i + 1;
                lineWidth = 0;
                pendingWordWidth = 0;
                continue;
            }
            charWidth = charWidth2(c, fontIndex);
            int wordWidth = lineWidth + charWidth;
            if (isSpace(c)) {
                if (lastSpacePos < i - 1) {
                    breakPos = i;
                }
                breakSearchPos = i + 1;
                pendingWordWidth = 0;
                lastSpacePos = i;
                lineWidth = wordWidth;
            } else if (wordWidth > indentWidth) {
                if (breakSearchPos > lineStart) {
                    int lineEnd = breakPos;

                    history[cursorX++] = (lineStart << 16) | (lineEnd - lineStart);

                    lineStart = breakSearchPos;
                    lineWidth = pendingWordWidth + charWidth;
                } else {
                    int lineEnd = i;

                    history[cursorX++] = (lineStart << 16) | (lineEnd - lineStart);

                    lineStart = i;
                    lineWidth = charWidth;
                    breakSearchPos = i;
                    pendingWordWidth = charWidth;
                }
            } else {
                lineWidth = wordWidth;
                pendingWordWidth += charWidth;
            }
        }
        if (lineWidth > 0) {
            int lineEnd = end;

            history[cursorX++] = (lineStart << 16) | (lineEnd - lineStart);

        }
        if (cursorX < cursorY) {
            cursorY = cursorX;
        }
        return indentWidth;
    }

    private static final boolean isSpace(char c) {
        return c == ' ' || c == '\t';
    }

    private static boolean isNewline(char c) {
        return c == '\n';
    }

}
