import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import com.nokia.mid.sound.SoundListener;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int canvasWidth;
    static int canvasHeight;
    static boolean softkeysShown = false;
    static int softkeyStyle = 1;
    static int softkeyBackColor = 0;
    static boolean canvasHidden = false;
    static boolean clearScreenPending = false;
    static String imagePackPath = "/i";
    static Image[] spriteImages = new Image[165];
    static String[] labelTable = new String[175];
    static int textBoxWidth;
    static int textBoxHeight;
    private static int textBoxFont;
    private static int rowSpacing;
    private static boolean hasScrollBar;
    private static int textColumnWidth;
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] glyphRanges;
    static String[] glyphMetrics;
    static int columnSlideOffset;
    static final int COLOR_COUNT = "\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008".length();
    static final int STORED_COLORS = COLOR_COUNT - 1;
    static final char RARE_COLOR = (char) (COLOR_COUNT - 1);
    static final int STAR_LAYER = COLOR_COUNT;
    static final int LOCK_LAYER = STAR_LAYER + 1;
    static final int REMOVED_LAYER = LOCK_LAYER + 1;
    static final int UNUSED_LAYER_12 = REMOVED_LAYER + 1;
    static final int UNUSED_LAYER_13 = UNUSED_LAYER_12 + 1;
    static final int UNUSED_LAYER_14 = UNUSED_LAYER_13 + 1;
    static final int VARIANT_A1 = UNUSED_LAYER_14 + 1;
    static final int VARIANT_A2 = VARIANT_A1 + 1;
    static final int VARIANT_A3 = VARIANT_A2 + 1;
    static final int VARIANT_A4 = VARIANT_A3 + 1;
    static final int VARIANT_A5 = VARIANT_A4 + 1;
    static final int VARIANT_A_END = VARIANT_A5 + 1;
    static final int UNUSED_LAYER_21 = VARIANT_A_END + 1;
    static final int VARIANT_B1 = UNUSED_LAYER_21 + 1;
    static final int VARIANT_B2 = VARIANT_B1 + 1;
    static final int VARIANT_B3 = VARIANT_B2 + 1;
    static final int VARIANT_B4 = VARIANT_B3 + 1;
    static final int VARIANT_B5 = VARIANT_B4 + 1;
    static final int BIG_BLOCK_LAYER = VARIANT_B5 + 1;
    static final int MATCHED_LAYER = BIG_BLOCK_LAYER + 1;
    static final int VARIANT_B6 = MATCHED_LAYER + 1;
    static final int LIFTED_LAYER = VARIANT_B6 + 1;
    static final int UNUSED_LAYER_31 = LIFTED_LAYER + 1;
    static final int FLAG_LAYER_COUNT = UNUSED_LAYER_31 + 5 - COLOR_COUNT;
    static final int LAYER_COUNT = COLOR_COUNT + FLAG_LAYER_COUNT;
    static final int BIG_BLOCK_OFFSET = STORED_COLORS * 3 * 2;
    static final int ALL_COLORS = (1 << COLOR_COUNT) - 1;
    static final int[] cellAnimFrames = new int[36];
    static final int[] cellColors = new int[36];
    static final long[] boardLayers = new long[LAYER_COUNT];
    static final long[] trialLayers = new long[LAYER_COUNT];
    static final long[] targetLayers = new long[LAYER_COUNT];
    static final long[] nextLayers = new long[LAYER_COUNT];
    static final int[] clearFlashColors = new int[36];
    static final int[] popupX = new int[30];
    static final int[] popupY = new int[30];
    static final int[] popupWidth = new int[30];
    static final int[] popupHeight = new int[30];
    static final int[] popupValue = new int[30];
    static final boolean[] popupPlaced = new boolean[30];
    static final int[] popupAge = new int[30];
    static final int[] pathLength = new int[12];
    static final int[] pathCursor = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int hintFromCol = 0;
    static int hintFromRow = 0;
    static boolean allowMerge = true;
    static int fillerBaseDrop = -1;
    static int bigBlockColor = -1;
    static boolean dirty = false;
    static int firstLockRing = -1;
    static int secondLockRing = -1;
    static int blinkingCreature = -1;
    static boolean paused2 = false;
    static long newLockCells = 0L;
    static int shufflesLeft = 2;
    static long pendingBits = 0L;
    static long firstColumnMask = 0x41041041L;
    static int slideRow;
    static int fillerColumn = -1;
    static int fillerCount = -1;
    static int fallFrames;
    static int slideColumnPair = -1;
    static int multiplier = 1;
    static long blastedStars = 0L;
    static int hudScore;
    static int unshownScore;
    static boolean sliding;
    static int introCountPhase = 0;
    static int maxFallDistance;
    static int introGoalCount = 0;
    static int hintToRow;
    static int hintToCol = 0;
    static int slideColumn;
    static int stackDepth;
    static int scrollOffset;
    static long targetBlockMask = 0L;
    static String[] puzzleSets;
    static int boardFrameChoice = 0;
    static int maxPathLength = 0;
    static int puzzlesPerSet;
    static int puzzleSetCount;
    static short[] creatureFall = new short[20];
    static int boardY = 0;
    static int boardHalf = 78;
    static int boardSize = 156;
    static final int[][] pathPoints = new int[12][64];
    static final int[] sparks = new int[40];
    static final int[] starSparkles = new int[40];
    static final String[] boardFrameLayouts = {"\u0034\u0000\u0000\u0038\u0000\u0015\u0038\u00a6\u0015\u0039\u0000\u00b1", "\u0035\u0000\u0000\u0038\u0000\u0015\u0038\u00a6\u0015\u0039\u0000\u00b1", "\u0036\u0000\u0000\u0038\u0000\u0015\u0038\u00a6\u0015\u0039\u0000\u00b1", "\u0037\u0000\u0000\u0038\u0000\u0015\u0038\u00a6\u0015\u0039\u0000\u00b1"};
    static final String[] puzzleFrameLayouts = {"\u0034\u0000\u0000\u0038\u0000\u0015\u0038\u00a6\u0015\u0039\u0000\u00b1", "\u0035\u0000\u0000\u0038\u0000\u0015\u0038\u00a6\u0015\u0039\u0000\u00b1", "\u0036\u0000\u0000\u0038\u0000\u0015\u0038\u00a6\u0015\u0039\u0000\u00b1", "\u0037\u0000\u0000\u0038\u0000\u0015\u0038\u00a6\u0015\u0039\u0000\u00b1"};
    static int digitSheetColumns = 11;
    static final int[] edgeStarts = new int[128];
    static final int[] edgeEnds = new int[128];
    static Image logoImage = null;
    public static int previewY = boardY + boardSize + 25;
    static boolean needsRedraw = true;
    static boolean bigBlockSpawned;
    private static Sound[] sounds = new Sound[2];
    private static int targetBlockCell = -1;
    static int progressMax;
    static int progressPercent;
    static final Random random;

	static int scrollBarColor = 16777215;
	static String scrollText;
	static int lineCount;
	static int visibleLines;
	private static int[] lineSpans = new int[128];
	static final int[] fontSizeBits = { 8, 0, 16 };
	static final int[] fontStyleBits = { 0, 1, 2, 4 };
	static final int[] fontFaceBits = {0,32,64 };
	static int[] fontImageIds;
	static int[] glyphHeights;
	static int[] fontColors;
	static boolean[] glyphUpperCase;
	static int bitmapFontCount;
	static int systemFontCount;
	static final int[] pieceCounts = new int [5];
	static final short[] particleData = new short[400];
	static final long[] groupMasks = new long[13];
	static final int[] clearFlashTimers = new int[36];
	static final int[] debrisColors = new int[36];
	static final int[] cellStack = new int[36];
	static final int[] fallDistances = new int[36];
	static int bigBlockCell = -1;
	static int groupCount;
	static final int[] groupColors = new int[13];
	static final boolean[] groupLightning = new boolean[13];
	static final int[] levelStars = new int[10];
	static final int[] debrisFrames = new int[36];
	static int maxSpawnChance = 0;
	static int maxLocks = 0;
	static boolean reshuffling = false;
	static int frameTick;
	static int rowCursor = -1;
	static int colCursor = 3;
	static int hintRow = -1;
	static int hintCol = -1;
	static int outlinedGroups = 0;
	static int clearedBitsA = 0;
	static int clearedBitsB = 0;
	static int clearedBitsC = 0;
	static int clearedBitsD = 0;
	static int dirtyRows = -1;
	static int dirtyCols = -1;
	static boolean helpShown = false;
	static int endlessCleared = 0;
	static int cellCycle;
    final static int[] fillerColors = new int[4];
    final static int[] availStack = new int[36];
    static boolean hintsEnabled = true;
    static int slideRowPair = -1;
    static int rowSlideOffset;
    static boolean skipNext = false;
    static int boardX = 0;
	private static Player musicPlayer = null;

	static int textLineIndex;
	static final int[] particleSources = new int[36];
	static final int[] particleCounts = new int[36];
	static final int[] matchScores = new int[13];
	static final int[] cellTargetColors = new int[36];
	static final int[] matchCenterX = new int[36];
	static final int[] matchCenterY = new int[36];
	static int particleGroupCount = 0;
	static boolean sevenMatch = false;
	static boolean eightMatch = false;
	static long totalCleared = 0L;
	static boolean threeGroupsCleared = false;
	static boolean fourGroupsCleared = false;
	static int lightningCell = -1;
	static int shiftStep;
	static int collectedCount = 0;
	static boolean resetPending = false;
	static boolean shiftDone = false;
	static int shiftedRows = 0;
	static int stateFlags;
	static final boolean[] itemUnlocked = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
	static final int[] itemOrder = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
	static int frameCount;
	static boolean creditsActive;
	static int bonusPopupWidth = 0;
	static int comboPopupWidth = 0;
    static boolean rightPressed = false;
    static boolean leftPressed = false;
    static int itemIndex = 0;
    static boolean hintShown = false;
    static int screen = 1;
    static int transitionFrame = 0;
    static int nameCursor = 0;
    static int nameChar = 0;
    static final int[] sparkles = new int[16];
    static int itemTextWidth = 0;
    static int slideOffset;
    static boolean confirmShown;
    static boolean redrawHud = true;
    static int uiFlags;
    static boolean menuMusicOn = false;
    static int menuInputFlags;
    static int menuState;
    static final String[] menuTexts = new String[32];
    static int menuEntryCount;
    static int selectedEntry;
    static int animFrame;
    static int savedScreen = -1;
    static int savedLevel = 0;
    static int savedScore = 0;
    static int lastIndex = -1;
    static int creatureTick = 0;
    static String descriptionLabels = null;
    static int descriptionWidth;
    static boolean drawn;
    static int eyeTableRows = 3;
    static short[] creatureGaze = new short[20];
    static int slideLimit = 10;
    static int baseX = 0;
    static int baseY = 0;
    static int poofWidth;
    static int hudY = 0;
    static final int[] glintCells = new int[32];
    static final int[] glintX = new int[32];
    static final int[] glintY = new int[32];
    static final int[] glintFrames = new int[32];
    static int bonusHeight = 0;
    static int digitCellWidth = 0;
    static int digitCellHeight = 0;
    static final int[] cosSinTable = new int[32];
    static final int[] tearDrops = new int[16];
    static int cellAnimHalfCycle;
    static int barUnitWidth;
    static int barHeight;
    static boolean selectionHidden = false;
    static int columnPulse;
    static int rowPulse;
    static boolean shiftFinished;
    static int pulseFrame = 0;
    static final int[] tileInnerColors = {0xe03030, 0x30b030, 0x3060f0, 0xf0d020, 0xa040e0, 0xf08020, 0x30d0d0, 0xd8d8d8, 0xff70c0};
    static final int[] tileOuterColors = {0x7b1a1a, 0x1a601a, 0x1a3484, 0x847211, 0x58237b, 0x844611, 0x1a7272, 0x767676, 0x8c3d69};
    static final int[] spinnerColors = {0xffd000, 0xffb800, 0xffa000, 0xff8800, 0xff7000, 0xff8800, 0xffa000, 0xffb800};
    static boolean boardVisible;
    static int markerLift = 0;
    static int spinnerFrame = 7;
    static int blinkCounter = 0;
    static final Image backBuffer = Image.createImage(BoardCanvas.boardSize, BoardCanvas.boardSize);
    static final Graphics offscreenGraphics = BoardCanvas.backBuffer.getGraphics();

	static boolean allColumnsShift = false;

	static boolean bigSymbolPending = true;

	static int shufflePoofFrame = -1;
	static int pulsePhase = 0;
	static final int digitCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
	static int shownStage = 0;
	static int fallOffset = 0;
	static Image arrowImage = null; // l1.png, the wobbling arrow
	static Image arrowImageAlt = null; // l2.png, the arrows shown instead on each 10 % step
	static Image ballImage = null; // l3.png, the dot

	static boolean stageDoneFlag = false;
	static boolean fallDone;
	static int lastShownScore = -1;

    static byte[] paletteData;
    static short[] chunkOffsets;

    private static int[] crcTable = null;
    static byte[] outputBuffer;


	// sound

	//true if on
	public static boolean soundEnabled = true;

	// media start / end times per sound index
	public static int[] mediaStartTimes = new int[2];
	public static int[] mediaEndTimes = new int[2];
	
	private static int currentSoundIndex = -1;
	
	private static int pausedSoundIndex = -1;
	
	// loops
	private static boolean loopEnabled = false;

	// key state
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static boolean numericKeysMode = false;

	// soft keys
	private static int softkeyMargin = 0;
	static String[] softkeyLabels;
	static int[] softkeySides;
	static int[] shownSoftkeys = new int[2];
	static int[] savedSoftkeys = new int[2];

	static int softkeyFontHeight;

    static long lastRepaintTime;

	static long progressStartTime;

	// resource paths
	private static String soundPackPath = "/s";


    static {
        progressPercent = -1;
        lastRepaintTime = 0L;
        random = new Random();
    }

    private static void drawImageAt(Graphics graphics, int id, int x, int y, int anchor, int mask) {
        int index;
        if ((index = findIndex(id, "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(id) ^ mask, 0)) != -1) {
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
        int flags = (code = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(id)) & 0xb;
        int key = code ^ flags;
        int cacheIndex;
        if ((cacheIndex = findIndex(id, key, 11)) != -1) {
            if ((flags & 8) != 0
                    && ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(cacheIndex) & 8) != 0) {
                flags ^= 3;
            }
            flags ^= "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(cacheIndex) & 0xb;
        }
        if (cacheIndex == -1 && key != 0) {
            data = transformPng(data, offset, length, key);
            offset = 0;
        }
        Image image;
        if (cacheIndex == -1) {
            image = Image.createImage(data, offset, length);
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
        if (softkeysShown && softkeyStyle == 1) {
            screenHeight -= getSoftkeyBarHeight();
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
        canvasHidden = true;
        Game.midlet.pauseApp();
    }

    protected final void showNotify() {
        setFullScreenMode(true);
        Game.visible = true;
        clearKeys();
        canvasHidden = false;
        clearScreenPending = true;
    }

    public final void paint(Graphics g) {
        if (canvasHidden) {
            showNotify();
        }
        if (clearScreenPending && !canvasHidden) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            needsRedraw = true;
            clearScreenPending = false;
        }
        if (progressPercent < 0) {
            if (Game.initialized) {
                paintFrame(g);
                if (softkeysShown) {
                    drawSoftkeys(g, 0xffffff, softkeyStyle, softkeyBackColor);
                }
            }
        } else {
            drawProgressBar(g);
        }
    }

    private static void initFonts() {
        loadFonts();
    }

    static void loadLanguageLabels(int languageIndex) {
        if (labelTable[0] == null) {
            loadStringTable("/t", 0, 10);
        }
        loadStringTable("/" + labelTable["\5\6\7\10\11".charAt(languageIndex)], 10, 165);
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

    static int layoutText(int index, int wrapWidth, int viewHeight, int fontIndex, boolean withScrollBar) {
        return layoutLines(labelTable[index], 0, labelTable[index].length(),
                wrapWidth, viewHeight, fontIndex, withScrollBar);
    }

    private static int layoutLines(String src, int offset, int length, int wrapWidth, int viewHeight,
                                      int fontIndex, boolean withScrollBar) {
        char lineBreakChar = '\0';
        if (src.charAt(0) == '@') {
            lineBreakChar = src.charAt(1);
            offset += 2;
            length -= 2;
        }
        scrollText = src;
        textBoxWidth = wrapWidth;
        textBoxHeight = viewHeight;
        textBoxFont = fontIndex;
        rowSpacing = fontHeight(fontIndex);
        lineCount = 0;
        textLineIndex = 0;
        visibleLines = textBoxHeight / rowSpacing;
        textColumnWidth = textBoxWidth;
        hasScrollBar = withScrollBar;
        if (withScrollBar) {
            textColumnWidth -= 7;
        }
        int lineWidth = 0;
        int lineStart = offset;
        int wordStart = offset;
        int pendingWordWidth = 0;
        int charWidth;
        int end = offset + length;
        int breakPos = offset;
        int lastSpacePos = offset;
        for (int i = offset; i < end; ++i) {
            char c;
            if (isNewline(c = src.charAt(i)) || c == lineBreakChar) {
                int lineEnd = i;

                // each entry packs the line start in the high half and its length in the low half
                lineSpans[lineCount++] = (lineStart << 16) | (lineEnd - lineStart);

                lineStart = i + 1;
                wordStart = i + 1;
                lineWidth = 0;
                pendingWordWidth = 0;
                continue;
            }
            charWidth = fontCharWidth(c, fontIndex);
            int widthWithChar = lineWidth + charWidth;
            if (isSpace(c)) {
                if (lastSpacePos < i - 1) {
                    breakPos = i;
                }
                wordStart = i + 1;
                pendingWordWidth = 0;
                lastSpacePos = i;
                lineWidth = widthWithChar;
            } else if (widthWithChar > textColumnWidth) {
                if (wordStart > lineStart) {
                    int lineEnd = breakPos;

                    lineSpans[lineCount++] = (lineStart << 16) | (lineEnd - lineStart);

                    lineStart = wordStart;
                    lineWidth = pendingWordWidth + charWidth;
                } else {
                    int lineEnd = i;

                    lineSpans[lineCount++] = (lineStart << 16) | (lineEnd - lineStart);

                    lineStart = i;
                    lineWidth = charWidth;
                    wordStart = i;
                    pendingWordWidth = charWidth;
                }
            } else {
                lineWidth = widthWithChar;
                pendingWordWidth += charWidth;
            }
        }
        if (lineWidth > 0) {
            int lineEnd = end;

            lineSpans[lineCount++] = (lineStart << 16) | (lineEnd - lineStart);

        }
        if (lineCount < visibleLines) {
            visibleLines = lineCount;
        }
        return textColumnWidth;
    }

    private static final boolean isSpace(char c) {
        return c == ' ' || c == '\t';
    }

    private static boolean isNewline(char c) {
        return c == '\n';
    }
	
    /** Draws the visible lines of the scrolling text box and, if needed, its scroll bar. */
    private static void drawTextBox(Graphics graphics, int x, int y, int align) {
        if (lineCount > 0) {
            int lineY = y;
            int lineX = x;
            if (align == 2) {
                lineX += textColumnWidth / 2;
            } else if (align == 3) {
                lineX += textColumnWidth;
            }
            int line = textLineIndex;
            int end = textLineIndex + visibleLines;
            for (; line < end; line++) {
                // Each lineSpans entry packs the start offset in its high 16 bits and the
                // character count in its low 16 bits. Lines of length zero take up a row but draw
                // nothing.
                int start = lineSpans[line] >> 16 & 0xffff;
                int length;
                if ((length = lineSpans[line] & 0xffff) > 0) {
                    drawAlignedText(graphics, scrollText, start, length, lineX, lineY, textBoxFont, align);
                }
                lineY += rowSpacing;
            }

            // Only drawn when some lines are hidden. This also keeps lineCount - visibleLines above zero
            // for the division below.
            if (hasScrollBar && visibleLines < lineCount) {
                graphics.setColor(scrollBarColor);
                int barX = x + textColumnWidth + 1;

                for (int h = 0; h < 5; ++h) {
                    graphics.drawLine(barX + 2 - h / 2, y + 1 + h, barX + 2 + h / 2, y + 1 + h);
                    graphics.drawLine(barX + 2 - h / 2, y + textBoxHeight - 1 - h, barX + 2 + h / 2, y + textBoxHeight - 1 - h);
                }

                int track = textBoxHeight - 10 - 4;
                // The thumb length is the visible share of the track. Its offset is textLineIndex scaled
                // over the scrollable range. For 20 lines, 5 visible and textBoxHeight 54: the
                // track is 40 and the thumb is 10. With textLineIndex at its maximum of 15, the thumb
                // starts 30 below the track top.
                int thumb = Math.min(visibleLines * track / lineCount, textBoxHeight);
                graphics.fillRect(barX, y + 5 + 2 + textLineIndex * (track - thumb) / (lineCount - visibleLines), 5, thumb);
            }
        }

    }

	private static void scroll(int delta) {
        if (delta < 0) {
            textLineIndex = Math.max(0, textLineIndex + delta);
        } else {
            // Caps textLineIndex at lineCount - visibleLines so the last page stays full.
            textLineIndex = Math.min(lineCount - visibleLines, textLineIndex + delta);
        }

    }
	private static int drawSignedNumber(Graphics graphics, int value, int x, int y, int fontIndex) {
		int width=0;
		if (value<0) {
			char c='-';
			drawChar(graphics, c, x, y,fontIndex);
			width=fontCharWidth(c, fontIndex);
			value*=-1;
		}
		// The recursion draws the most significant digit first and returns the total width. For
		// -42 it draws '-', '4' and '2'.
		if (value > 9)
			width+=drawSignedNumber(graphics, value / 10, x+width, y,fontIndex);
		char c=(char) ('0' + value % 10);
		drawChar(graphics, c, x+width, y,fontIndex);
		width+=fontCharWidth(c,fontIndex);
		return width;
	}
	/**
	 * Must measure exactly like drawSignedNumber so that aligned numbers line up.
	 */
	private static int numberWidth(int value,int fontIndex) {
		int width=0;
		if (value<0) {
			width = fontCharWidth('-',fontIndex);
			value*=-1;
		}
		if (value > 9)
			width+=numberWidth(value / 10,fontIndex);
		int charWidth = fontCharWidth((char) ('0' + value % 10),fontIndex);
		return width+charWidth;

	}
	private static void drawIndexedText(Graphics graphics, int index, int x, int y,int fontIndex, int align) {
		String s = labelTable[index];
		int length = s.length();
		drawAlignedText(graphics,s, 0, length, x, y, fontIndex, align);
	}
	private static void drawAlignedText(Graphics graphics, String s, int offset, int length, int x, int y,int fontIndex, int align) {
		// Align 2 centres on x, align 3 ends at x, and any other value starts at x.
		if (align == 2) {
			x -= substringWidth(s, offset, length,fontIndex) / 2;
		}
		else
			if (align == 3) {
				x -= substringWidth(s, offset, length,fontIndex);

			}
		drawText(graphics, s, offset, length, x, y,fontIndex);
	}
	private static int fixedToInt(int fixed) {
		if (fixed>=0) return fixed>>10;
		// Rounds toward zero, not down: -1536 (-1.5) gives -1.
		return -(-fixed>>10);
	}
	private static int fixedMul(int a,int b) {
		// The product is taken in long so that two values up to 2^31 cannot overflow. 1536 * 2048
		// gives 3072, that is 1.5 * 2 = 3.
		long result=(long)a*b;
		return (int)(result>>10);
	}
	private static int fixedDiv(int a,int b) {
		// Equals (a << 10) / b, keeping the 10-bit fraction: 3072 / 2048 gives 1536. A b of zero
		// throws ArithmeticException.
		long result=((long)a<<20)/b;
		return (int)(result>>10);
	}
	/** Polynomial sine approximation on 10-bit fixed-point angles (6432 is a full turn). */
	private static int sine(int angle) {
		int angleSign=1;
		if (angle<0) {
			angle=-angle;
			angleSign=-1;
		}
		int halfTurnSign = 1;
		if (angle > 1608 && angle <= 3216) {
			angle = 3216 - angle;
		} else if (angle > 3216 && angle <= 4824) {
			angle = angle - 3216;
			halfTurnSign = -1;
		} else if (angle > 4824) {
			angle = 6432 - angle;
			halfTurnSign = -1;
		}
		int square=fixedMul(angle, angle);
		int polynomial=fixedMul(7, square);
		polynomial-=170;
		polynomial=fixedMul(polynomial, square);
		polynomial+=1024;
		int result=fixedMul(angle, polynomial);
		return angleSign*halfTurnSign*result;
	}
	private static int cosine(int angle) {
		int halfPI=1608;
		return sine(halfPI-angle);
	}
	private static void loadFonts() {
		try {
			Runtime.getRuntime().gc();
			DataInputStream fontStream;
			// The "/f" layout is a count byte, then per bitmap font a short image id, a height
			// byte, an uppercase flag byte, a metrics string and a range string. After that come a
			// second count byte and, per system font, size, style and face bit bytes and an int
			// colour.
			fontStream = new DataInputStream(imagePackPath.getClass().getResourceAsStream("/f"));
			bitmapFontCount = fontStream.readByte() & 0xff;
			if (bitmapFontCount > 0) {
				glyphMetrics = new String[bitmapFontCount];
				glyphRanges = new String[bitmapFontCount];
				glyphHeights = new int[bitmapFontCount];
				glyphUpperCase = new boolean[bitmapFontCount];
				fontImageIds = new int[bitmapFontCount];
				for (int j = 0; j < bitmapFontCount; j++) {
					fontImageIds[j] = fontStream.readShort() & 0xffff;
					glyphHeights[j] = fontStream.readByte() & 0xff;
					glyphUpperCase[j] = (fontStream.readByte() & 0xff) != 0;
					glyphMetrics[j] = fontStream.readUTF();
					glyphRanges[j] = fontStream.readUTF();
				}

			}
			systemFontCount = fontStream.readByte() & 0xff;
			if (systemFontCount > 0) {
				byte value;
				fonts = new Font[systemFontCount];
				fontColors = new int[systemFontCount];
				for (int j = 0; j < systemFontCount; j++) {
					int fontSize = 0;
					value = fontStream.readByte();
					// Only the first set bit counts for size and face. The style bits are ORed
					// together.
					for (int k = 0; k < fontSizeBits.length; k++) {
						if ((value & 1 << k) != 0) {
							fontSize = fontSizeBits[k];
							break;
						}

					}
					int style = 0;
					value = fontStream.readByte();
					for (int k = 0; k < fontStyleBits.length; k++) {
						if ((value & 1 << k) != 0) {
							style |= fontStyleBits[k];
						}
					}
					int face = 0;
					value = fontStream.readByte();
					for (int k = 0; k < fontFaceBits.length; k++) {
						if ((value & 1 << k) != 0) {
							face = fontFaceBits[k];
							break;
						}
					}
					fontColors[j] = fontStream.readInt();
					fonts[j] = Font.getFont(face, style, fontSize);
				}
			}
			fontStream.close();
			Runtime.getRuntime().gc();
		}
		catch (Exception _ex) {
            return;
		}
	}
    private static int glyphMetricsOffset(char c, int fontIndex) {
        if (glyphUpperCase[fontIndex] && c != 'ß') {
            c = Character.toUpperCase(c);
        }

        String range = glyphRanges[fontIndex];
        int length = range.length();
        int index = 0;

        for(int i = 0; i < length; i += 2) {
            char min = range.charAt(i);
            char max = range.charAt(i + 1);
            if (c >= min && c <= max) {
                // Glyphs are numbered across all ranges in order, and each glyph takes three
                // metric chars: x, y and width. For ranges "AZaz", 'c' is glyph 28 at offset 84.
                return (index + c - min) * 3;
            }

            index += max - min + 1;
        }

        // -1 makes callers fall back to defaultFont.
        return -1;
    }
	static int fontHeight(int fontIndex) {
		// Indices below bitmapFontCount are bitmap fonts. Higher indices map to fonts[fontIndex -
		// bitmapFontCount].
		if (fontIndex < bitmapFontCount)
			return glyphHeights[fontIndex];
		return fonts[fontIndex - bitmapFontCount].getHeight();
	}
	private static int fontCharWidth(char c, int fontIndex) {
		if (fontIndex < bitmapFontCount) {
			int glyphOffset=glyphMetricsOffset(c, fontIndex);
			if (glyphOffset >= 0) 
				return glyphMetrics[fontIndex].charAt(glyphOffset + 2);
			else
				return defaultFont.charWidth(c);
		} else
			return fonts[fontIndex - bitmapFontCount].charWidth(c);
	}
	private static int charsWidth(char[] chars, int offset, int length,int fontIndex) {
		int width=0;
		for (int i = offset; i < offset+length; i++) {
			width+=fontCharWidth(chars[i],fontIndex);
		}
		return width;
	}
	static int stringWidth(String s,int fontIndex) {
		int width=0;
		int stringLength=s.length();
		for (int i=0;i<stringLength;i++)
			width+=fontCharWidth(s.charAt(i),fontIndex);
		return width;
	}
	private static int substringWidth(String s, int offset, int length,int fontIndex) {
		int width=0;
		for (int i=offset; i < offset+length; i++)
			width+=fontCharWidth(s.charAt(i),fontIndex);
		return width;
	}
	private static int drawChar(Graphics graphics, char c, int x, int y,int fontIndex) {
		int width;
		if (fontIndex < bitmapFontCount) {
			int glyphOffset=glyphMetricsOffset(c, fontIndex);
			if (glyphOffset >= 0) {
				width = glyphMetrics[fontIndex].charAt(glyphOffset + 2);
				int clipX=graphics.getClipX();
				int clipY=graphics.getClipY();
				int clipWidth=graphics.getClipWidth();
				int clipHeight=graphics.getClipHeight();
				// Clips to the glyph cell so that only this glyph of the shared image shows. The
				// old clip is restored afterwards.
				graphics.clipRect(x,y,width,glyphHeights[fontIndex]);
				drawImageAt(graphics, fontImageIds[fontIndex], x - glyphMetrics[fontIndex].charAt(glyphOffset + 0), y - glyphMetrics[fontIndex].charAt(glyphOffset + 1), Graphics.TOP|Graphics.LEFT);
				graphics.setClip(clipX,clipY,clipWidth,clipHeight);
			} else {
				graphics.setFont(defaultFont);
				graphics.drawChar(c, x, y, Graphics.TOP|Graphics.LEFT);
				width = defaultFont.charWidth(c);
			}
		} else {
			fontIndex-= bitmapFontCount;
			Font f = fonts[fontIndex];
			graphics.setFont(f);
			// A negative colour keeps the current graphics colour.
			if (fontColors[fontIndex]>=0)
				graphics.setColor(fontColors[fontIndex]);
			graphics.drawChar(c, x, y, Graphics.TOP|Graphics.LEFT);
			width = f.charWidth(c);
		}
		return width;
	}

	private static int drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y,int fontIndex) {
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += drawChar(graphics, chars[i], x + width, y,fontIndex);
		}
		return width;
	}
	private static int drawText(Graphics graphics, String s, int offset, int length, int x, int y,int fontIndex) {
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += drawChar(graphics, s.charAt(i), x + width, y,fontIndex);
		}
		return width;
	}
	static void loadPuzzleSets() {
			// These markers are reset to -1 before "/mb" is read, even if the read then fails.
			particleData[0]=-1;
			for (int i=0;i<5;i++)
				pieceCounts[i]=-1;
			for (int i=0;i<popupAge.length;i++)
				popupAge[i]=-1;
			InputStream inputStream = imagePackPath.getClass().getResourceAsStream("/mb");
			DataInputStream puzzleStream = new DataInputStream(inputStream);
			try {				
				puzzleSetCount=puzzleStream.readShort();
				puzzleSets = new String[puzzleSetCount];
				for (int i=0;i<puzzleSetCount;i++) {
					puzzleSets[i]=puzzleStream.readUTF();
					// Only the first string sets puzzlesPerSet: a 200-character string gives 4.
					if (puzzlesPerSet==0)
						puzzlesPerSet=puzzleSets[i].length()/50;
				}
				inputStream.close();
			}	catch (Exception _ex) {
					return;
				}
	}
	static void computeFalls() {
		long removedCells=boardLayers[REMOVED_LAYER];
		maxFallDistance=0;
		fillerCount=0;
		fillerColumn=-1;
		for (int i=0;i<fallDistances.length;i++)
			fallDistances[i]=0;
		// A kept cell counts the removed cells at higher indices in its column: its fall distance.
		// Removed cells are marked -1 until the next pass packs them.
		for (int i=0;i<36;i++) {
			long cellBit=1L<<i;
			if ((removedCells&cellBit)!=0) {
				int cellColor=findColor(cellBit, boardLayers);
				clearFlashTimers[i]=-1;
				clearFlashColors[i]=cellColor;
				debrisColors[i]=cellColor;
				fallDistances[i]=-1;
				if (i>=6) {
					for (int i2=i-6;i2>=0;i2-=6) {
						long aboveBit=1L<<i2;
						if ((removedCells&aboveBit)==0) {
							fallDistances[i2]++;
							if (fallDistances[i2]>maxFallDistance)
								maxFallDistance=fallDistances[i2];
						}
					}
				}
			}
		}
		for (int i=0;i<36;i++) {
			if (fallDistances[i]<0) {
				int startHeight=1;
				int total=0;
				int col=i%6;
				for (int i2=col;i2<col+36;i2+=6) {
					if (fallDistances[i2]<0) {
						if (i2>i)
							startHeight++;
						total++;
					}
				}
				// Stored negated, so any negative value means removed. startHeight is 1 plus the
				// removed cells at higher indices in the column, and total is the column's
				// removed count. With column cells 8, 20 and 32 removed, cell 20 stores -((2 <<
				// 16) | 3).
				fallDistances[i]=-((startHeight << 16)|total);
				if (total>maxFallDistance)
					maxFallDistance=total;
			}
		}
		boolean blockKept=(removedCells&boardLayers[BIG_BLOCK_LAYER])==0;
		if (blockKept && bigBlockCell>=0) {
			// bigBlockCell + 1 is read as the neighbouring column, so bigBlockCell must be below
			// 35.
			if (fallDistances[bigBlockCell]!=0 || fallDistances[bigBlockCell+1]!=0) {
				int leftHoles=0;
				int rightHoles=0;
				int start=bigBlockCell+12;
				for (int i=start;i<36;i+=6) {
					if (fallDistances[i]<0)
						leftHoles++;
					if (fallDistances[i+1]<0)
						rightHoles++;
				}
				// The column with fewer removed cells below the big block gets the difference
				// added. For leftHoles 3 and rightHoles 1, column bigBlockCell%6+1 gets +2 and fillerBaseDrop
				// becomes 1.
				if (leftHoles>rightHoles) {
					fillerColumn=bigBlockCell%6+1;
					fillerCount=leftHoles-rightHoles;
					fillerBaseDrop=rightHoles;
				} else if (rightHoles>leftHoles) {
					fillerColumn=bigBlockCell%6;
					fillerCount=rightHoles-leftHoles;
					fillerBaseDrop=leftHoles;
				} else {
					fillerColumn=-1;
					fillerCount=0;
					fillerBaseDrop=0;
				}
				if (fillerColumn>=0) {
					for (int i=fillerColumn;i<36;i+=6) {
						int value;
						if (fallDistances[i]>=0) {
							fallDistances[i]+=fillerCount;
							value=fallDistances[i];
						} else {
							// negative entries pack (position << 16 | total) and are stored negated
							int startHeight=-fallDistances[i]>>16;
							value=(-fallDistances[i]&0xffff)+fillerCount;
							fallDistances[i]=-((startHeight<<16)|value);
						}
						if (value>maxFallDistance)
							maxFallDistance=value;
					}
				}
			}
		}


		int frameStep=6;
		int fallFrameCount=0;
		int fallLeft=maxFallDistance*26;
		// Each frame falls frameStep px, and frameStep grows by 3 per frame until it first reaches 20
		// or more. For maxFallDistance 1, 26 px take steps of 6 and 9, and the remaining 11 fit in
		// 12, so fallFrames is 2.
		while (fallLeft>frameStep) {

			fallLeft-=frameStep;

			if (frameStep < 20)
				frameStep += 3;
			fallFrameCount++;
		}
		fallFrames=fallFrameCount;
		Game.fallSpeed=6;

	}
	/** Stars in the matched groups explode: each clears the cells around it and sets off the stars it hits. */
	static void blastStars() {
			blastedStars = 0;
			long pendingStars = 0;
			long blastArea = 0;

			long starCells;
			if ((starCells = boardLayers[STAR_LAYER]) == 0) return;

			// groupCount selects how many groupMasks act as seeds, so it must not exceed 13.
			for (int i = 0; i < groupCount; ++i) {
				pendingStars |= starCells & groupMasks[i];
			}
			if (pendingStars == 0) return;

			long idleStars;
			idleStars = starCells & ~pendingStars;
			// 0xFE186187F holds the outer ring of the 6x6 board (index = row * 6 + column). Its
			// cells get clipped neighbour masks. Inner cells use the shifted 0x7147 mask: the
			// eight cells around one cell, without the cell itself.
			long edgeStars = pendingStars & 0xFE186187FL;
			long innerStars = pendingStars & ~0xFE186187FL;
			long cornerStars = edgeStars & 0x840000021L;

			for (int i = nextSetBit(pendingStars, 0);
				 i != -1;
				 i = nextSetBit(pendingStars, 0)) {
				long starBit = 1L << i;
				if ((pendingStars & starBit) != 0) {
					if (cornerStars != 0L) {
						if ((cornerStars & 1) != 0) {
							blastArea |= 0xc2L;
							pendingStars |= (idleStars & 0xc2L);
						}
						if ((cornerStars & 0x40000000L) != 0) {
							blastArea |= 0x83000000L;
							pendingStars |= (idleStars & 0x83000000L);
						}
						if ((cornerStars & 0x20) != 0) {
							blastArea |= 0xc10L;
							pendingStars |= (idleStars & 0xc10L);
						}
						if ((cornerStars & 0x800000000L) != 0) {
							blastArea |= 0x430000000L;
							pendingStars |= (idleStars & 0x430000000L);
						}
					}
					if (edgeStars != 0) {
						long topStars = edgeStars & 0x1EL;
						long bottomStars = edgeStars & 0x780000000L;
						long leftStars = edgeStars & 0x01041040L;
						long rightStars = edgeStars & 0x020820800L;
						if (topStars != 0) {
							for (int shift = 1; shift < 5; ++shift) {
								if ((topStars & (1L << shift)) != 0) {
									long starArea = (0x1C5L << (shift - 1));
									blastArea |= starArea;
									pendingStars |= (idleStars & starArea);
								}
							}
						}
						if (bottomStars != 0) {
							for (int shift = 1; shift < 5; ++shift) {
								if ((bottomStars & (1L << (shift + 30))) != 0) {
									long starArea = (0x147000000L << (shift - 1));
									blastArea |= starArea;
									pendingStars |= (idleStars & starArea);
								}
							}
						}
						if (leftStars != 0) {
							for (int shift = 6; shift < 25; shift += 6) {
								if ((leftStars & (1L << shift)) != 0) {
									long starArea = (0x3083L << (shift - 6));
									blastArea |= starArea;
									pendingStars |= (idleStars & starArea);
								}
							}
						}
						if (rightStars != 0) {
							for (int shift = 11; shift < 30; shift += 6) {
								if ((rightStars & (1L << shift)) != 0) {
									long starArea = (0x30430L << (shift - 11));
									blastArea |= starArea;
									pendingStars |= (idleStars & starArea);
								}
							}
						}
					}
					if (innerStars != 0) {
						int shift = nextSetBit(innerStars, 0);
						while (shift != -1) {
							long starArea = (0x7147L << (shift - 7));
							blastArea |= starArea;
							pendingStars |= (idleStars & starArea);
							shift = nextSetBit(innerStars, shift + 1);
						}
					}
				}
				pendingStars &= ~starBit;
				if ((starBit & idleStars) > 0) {
					idleStars &= ~starBit;
				}
				edgeStars = (pendingStars & 0xFE186187FL);
				cornerStars = (pendingStars & edgeStars & 0x840000021L);
				innerStars = (pendingStars & ~0xFE186187FL);
			}


			// Touching any cell of boardLayers[BIG_BLOCK_LAYER] pulls in that whole mask.
			if ((blastArea & boardLayers[BIG_BLOCK_LAYER]) != 0) {
				blastArea |= boardLayers[BIG_BLOCK_LAYER];
			}
			boardLayers[REMOVED_LAYER] |= blastArea & 0xFFFFFFFFFL;
			blastedStars = starCells & boardLayers[REMOVED_LAYER];
			boardLayers[LIFTED_LAYER] = 0L;

			for (int boardCol = 0; boardCol < 6; ++boardCol) {
				long columnBits = 0;

				for (int boardRow = 0; boardRow < 6; ++boardRow) {
					if ((blastArea & cellBit(boardCol, boardRow)) > 0)
						columnBits += 1L << boardRow;
				}

				if (columnBits == 0) continue;

				// Smears the highest set column bit into every lower bit. liftMask then keeps the
				// gaps below it: columnBits 10100b gives fillMask 11111b and liftMask 01011b.
				long fillMask = columnBits | (columnBits >> 1);
				fillMask |= fillMask >> 2;
				fillMask |= fillMask >> 4;
				fillMask |= fillMask >> 8;
				fillMask |= fillMask >> 16;
				fillMask |= fillMask >> 32;

				long liftMask = fillMask & ~columnBits;

				writeColumnBits(boardCol, LIFTED_LAYER, liftMask, boardLayers);
			}

			if ((blastArea = (boardLayers[BIG_BLOCK_LAYER] & boardLayers[LIFTED_LAYER])) != 0) {
				for (int boardCol = 0; boardCol < 6; ++boardCol) {
					long blockColumnBits = 0;

					for (int boardRow = 0; boardRow < 6; ++boardRow) {
						if ((blastArea & cellBit(boardCol, boardRow)) > 0)
							blockColumnBits += 1L << boardRow;
					}

					if (blockColumnBits == 0) continue;

					long fillMask = blockColumnBits | (blockColumnBits >> 1);
					fillMask |= fillMask >> 2;
					fillMask |= fillMask >> 4;
					fillMask |= fillMask >> 8;
					fillMask |= fillMask >> 16;
					fillMask |= fillMask >> 32;

					long liftMask = fillMask & ~blockColumnBits;

					writeColumnBits(boardCol, LIFTED_LAYER, liftMask, boardLayers);
				}
			}
		}
	private static void pushCell(int value) {
		// stackDepth is the stack depth. Pushing past 36 entries, or popping an empty stack,
		// throws ArrayIndexOutOfBoundsException.
		cellStack[stackDepth++]=value;
	}
	private static int popCell() {
		return cellStack[--stackDepth];
	}

	/**
	 * Finds connected groups of three or more cells sharing a slot in a board bitmask.
	 */
	static void findGroups(long[] bits, boolean record) {
		bits[MATCHED_LAYER] = 0L;
		if (Game.gameMode == 2) {
			return;
		}
		long covered = 0L;
		long colorBits = -1L;
		groupCount = 0;
		for (int cell = 0; cell < 36; cell++) {
			int cellColor;
			long bit = 1L << cell;
			if ((cellColor = findColor(bit, bits)) >= 0 && cellColor < bits.length) {
				colorBits = bits[cellColor];
			}
			if ((covered & bit) != 0L) {
				continue;
			}
			long group;
			stackDepth = 0;
			int groupSize = 1;
			if ((bit & bits[BIG_BLOCK_LAYER]) != 0L) {
				if (bigBlockCell != cell) {
					continue;
				}
				pushBigBlock();
				group = 3L << bigBlockCell | 3L << (bigBlockCell + 6);
			} else {
				pushCell(cell);
				group = bit;
			}
			while (stackDepth > 0) {
				int cellPos;
				int row = (cellPos = popCell()) / 6;
				int col;
				if ((col = cellPos % 6) < 5) {
					long neighbour = 1L << (cellPos + 1);
					if ((group & neighbour) == 0L && (colorBits & neighbour) != 0L) {
						if ((neighbour & bits[BIG_BLOCK_LAYER]) != 0L) {
							pushBigBlock();
							group |= 3L << bigBlockCell | 3L << (bigBlockCell + 6);
						} else {
							pushCell(cellPos + 1);
							group |= neighbour;
						}
						groupSize++;
					}
				}
				if (row < 5) {
					long neighbour = 1L << (cellPos + 6);
					if ((group & neighbour) == 0L && (colorBits & neighbour) != 0L) {
						if ((neighbour & bits[BIG_BLOCK_LAYER]) != 0L) {
							pushBigBlock();
							group |= 3L << bigBlockCell | 3L << (bigBlockCell + 6);
						} else {
							pushCell(cellPos + 6);
							group |= neighbour;
						}
						groupSize++;
					}
				}
				if (col > 0) {
					long neighbour = 1L << (cellPos - 1);
					if ((group & neighbour) == 0L && (colorBits & neighbour) != 0L) {
						if ((neighbour & bits[BIG_BLOCK_LAYER]) != 0L) {
							pushBigBlock();
							group |= 3L << bigBlockCell | 3L << (bigBlockCell + 6);
						} else {
							pushCell(cellPos - 1);
							group |= neighbour;
						}
						groupSize++;
					}
				}
				if (row > 0) {
					long neighbour = 1L << (cellPos - 6);
					if ((group & neighbour) == 0L && (colorBits & neighbour) != 0L) {
						if ((neighbour & bits[BIG_BLOCK_LAYER]) != 0L) {
							pushBigBlock();
							group |= 3L << bigBlockCell | 3L << (bigBlockCell + 6);
						} else {
							pushCell(cellPos - 6);
							group |= neighbour;
						}
						groupSize++;
					}
				}
			}
			if (groupSize >= 3) {
				groupColors[groupCount] = cellColor;
				groupMasks[groupCount++] = group;
			}
			covered |= group;
		}
		if (groupCount == 0) {
			outlinedGroups = 0;
		}
		if (groupCount > 0 && record && multiplier < 2) {
			buildPathPoints();
			for (int cell = 0; cell < groupCount; cell++) {
				bits[MATCHED_LAYER] |= groupMasks[cell];
			}
			if (!dirty && multiplier == 1) {
				dirty = true;
			}
		}
	}

	private static void pushBigBlock() {
		pushCell(bigBlockCell);
		pushCell(bigBlockCell + 1);
		pushCell(bigBlockCell + 6);
		pushCell(bigBlockCell + 6 + 1);
	}

	private static void placeBigBlock(int cellPos, int blockColor) {
		int leftCount = 0;
		int rightCount = 0;
		int startCol;
		for (int columnCell = startCol = cellPos % 6; columnCell < 36; columnCell += 6) {
			if (fallDistances[columnCell] < 0) {
				leftCount++;
			}
			if (fallDistances[columnCell + 1] < 0) {
				rightCount++;
			}
		}
		fillerColumn = -1;
		fillerCount = 0;
		if (rightCount < leftCount) {
			fillerCount = leftCount - rightCount;
			fillerColumn = startCol + 1;
		} else if (rightCount > leftCount) {
			fillerCount = rightCount - leftCount;
			fillerColumn = startCol;
		}
		int leftRun = 0;
		int rightRun = 0;
		bigBlockCell = cellPos;
		boardLayers[BIG_BLOCK_LAYER] = 0L;
		for (int pos = startCol + 30; pos >= 0; pos -= 6) {
			if (fallDistances[pos] < 0) {
				leftRun++;
				if (startCol == fillerColumn) {
					if (leftRun == 1) {
						boardLayers[BIG_BLOCK_LAYER] |= 1L << pos;
					} else if (leftRun == 2) {
						bigBlockCell = pos;
						boardLayers[BIG_BLOCK_LAYER] |= 1L << pos;
					}
				} else if (leftRun == fillerCount + 1) {
					boardLayers[BIG_BLOCK_LAYER] |= 1L << pos;
				} else if (leftRun == fillerCount + 2) {
					bigBlockCell = pos;
					boardLayers[BIG_BLOCK_LAYER] |= 1L << pos;
				}
			}
			if (fallDistances[pos + 1] < 0) {
				rightRun++;
				if (startCol != fillerColumn) {
					if (rightRun < 3) {
						boardLayers[BIG_BLOCK_LAYER] |= 1L << (pos + 1);
					}
				} else if (rightRun > fillerCount && rightRun < fillerCount + 3) {
					boardLayers[BIG_BLOCK_LAYER] |= 1L << (pos + 1);
				}
			}
		}
		if (blockColor < 0 || blockColor >= RARE_COLOR) {
			blockColor = randomInt(RARE_COLOR);
		}
		bigBlockColor = blockColor;
		bigBlockSpawned = true;
		for (int pos = 0; pos < LAYER_COUNT; pos++) {
			if (pos != BIG_BLOCK_LAYER) {
				boardLayers[pos] &= ~boardLayers[BIG_BLOCK_LAYER];
			}
		}
		boardLayers[blockColor] |= boardLayers[BIG_BLOCK_LAYER];
	}

	static int findColor(long mask, long[] bits) {
		for (int i = 0; i < COLOR_COUNT; i++) {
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
		for (int j = 0; j < LAYER_COUNT; j++) {
			bits[j] &= ~mask;
		}
		bits[index] |= mask;
	}

	private static long readRowBits(int boardRow, int layerIndex, long[] bits) {
		return bits[layerIndex] >> boardRow * 6 & 0x3FL;
	}

	private static void writeRowBits(int boardRow, int layerIndex, long value, long[] bits) {
		int shift = boardRow * 6;
		bits[layerIndex] &= ~(63L << shift);
		bits[layerIndex] |= value << shift;
	}

	static void shiftRow(int row, boolean forward, long[] bits, boolean record) {
		if (bigBlockCell != -1 && pairedRowSide(row, bits) != 0) {
			int col = bigBlockCell % 6;
			if (forward) {
				if (col >= 4) {
					return;
				}
				bigBlockCell++;
			} else {
				if (col <= 0) {
					return;
				}
				bigBlockCell--;
			}
		}
		for (int layerIndex = 0; layerIndex < LAYER_COUNT; layerIndex++) {
			writeRowBits(row, layerIndex, rotateBits(readRowBits(row, layerIndex, bits), forward), bits);
			if ((readRowBits(row, BIG_BLOCK_LAYER, bits) & 0x3FL) != 0L) {
				if (row != 0) {
					if (row == 5) {
						writeRowBits(row - 1, layerIndex, rotateBits(readRowBits(row - 1, layerIndex, bits), forward), bits);
						continue;
					}
					if ((readRowBits(row - 1, BIG_BLOCK_LAYER, bits) & 0x3FL) != 0L) {
						writeRowBits(row - 1, layerIndex, rotateBits(readRowBits(row - 1, layerIndex, bits), forward), bits);
						continue;
					}
				}
				writeRowBits(row + 1, layerIndex, rotateBits(readRowBits(row + 1, layerIndex, bits), forward), bits);
			}
		}
		if (forward) {
			int start;
			int end = (start = row * 6) + 6 - 1;
			int saved = cellAnimFrames[end];
			for (int pos = end; pos > start; pos--) {
				cellAnimFrames[pos] = cellAnimFrames[pos - 1];
			}
			cellAnimFrames[start] = saved;
		} else {
			int start;
			int end = (start = row * 6) + 6 - 1;
			int saved = cellAnimFrames[start];
			for (int pos = start; pos < end; pos++) {
				cellAnimFrames[pos] = cellAnimFrames[pos + 1];
			}
			cellAnimFrames[end] = saved;
		}
		findGroups(bits, record);
	}

	private static long readColumnBits(int col, int layerIndex, long[] bits) {
		long result = 0L;
		for (int boardRow = 0; boardRow < 6; boardRow++) {
			if ((bits[layerIndex] & cellBit(col, boardRow)) > 0L) {
				result += 1L << boardRow;
			}
		}
		return result;
	}

	private static void writeColumnBits(int col, int layerIndex, long value, long[] bits) {
		for (int boardRow = 0; boardRow < 6; boardRow++) {
			clearBits(cellBit(col, boardRow), layerIndex, bits);
		}
		for (int boardRow = 0; boardRow < 6; boardRow++) {
			if ((value & 1 << boardRow) > 0L) {
				setBits(cellBit(col, boardRow), layerIndex, bits);
			}
		}
	}

	static void shiftColumn(int col, boolean forward, long[] bits, boolean record) {
		if (bigBlockCell != -1 && pairedColumnSide(col, bits) != 0) {
			int row = bigBlockCell / 6;
			if (forward) {
				if (row >= 4) {
					return;
				}
				bigBlockCell += 6;
			} else {
				if (row <= 0) {
					return;
				}
				bigBlockCell -= 6;
			}
		}
		for (int layerIndex = 0; layerIndex < LAYER_COUNT; layerIndex++) {
			writeColumnBits(col, layerIndex, rotateBits(readColumnBits(col, layerIndex, bits), forward), bits);
			if ((readColumnBits(col, BIG_BLOCK_LAYER, bits) & 0x3FL) != 0L) {
				if (col != 0) {
					if (col == 5) {
						writeColumnBits(col - 1, layerIndex, rotateBits(readColumnBits(col - 1, layerIndex, bits), forward), bits);
						continue;
					}
					if ((readColumnBits(col - 1, BIG_BLOCK_LAYER, bits) & 0x3FL) != 0L) {
						writeColumnBits(col - 1, layerIndex, rotateBits(readColumnBits(col - 1, layerIndex, bits), forward), bits);
						continue;
					}
				}
				writeColumnBits(col + 1, layerIndex, rotateBits(readColumnBits(col + 1, layerIndex, bits), forward), bits);
			}
		}
		if (forward) {
			int row = 30 + col;
			int start = col;
			int saved = cellAnimFrames[row];
			int pos;
			for (pos = row; pos > start; pos -= 6) {
				cellAnimFrames[pos] = cellAnimFrames[pos - 6];
			}
			cellAnimFrames[pos] = saved;
		} else {
			int row = col;
			int end = 30 + col;
			int saved = cellAnimFrames[row];
			int pos;
			for (pos = row; pos < end; pos += 6) {
				cellAnimFrames[pos] = cellAnimFrames[pos + 6];
			}
			cellAnimFrames[pos] = saved;
		}
		if (!reshuffling) {
			findGroups(bits, record);
		}
	}

	private static long rotateBits(long value, boolean forward) {
		if (forward) {
			return value << 1 & 0x3FL | value >> 5;
		}
		return value >> 1 | value << 5 & 0x3FL;
	}

	static int pairedColumnSide(int boardCol, long[] bits) {
		if (boardCol >= 0 && boardCol < 6 && (readColumnBits(boardCol, BIG_BLOCK_LAYER, bits) & 0x3FL) != 0L) {
			if (boardCol == 0) {
				return 1;
			}
			if (boardCol == 5) {
				return -1;
			}
			if ((readColumnBits(boardCol - 1, BIG_BLOCK_LAYER, bits) & 0x3FL) != 0L) {
				return -1;
			}
			return 1;
		}
		return 0;
	}

	static int pairedRowSide(int row, long[] bits) {
		if (row >= 0 && row < 6 && (readRowBits(row, BIG_BLOCK_LAYER, bits) & 0x3FL) != 0L) {
			if (row == 0) {
				return 1;
			}
			if (row == 5) {
				return -1;
			}
			if ((readRowBits(row - 1, BIG_BLOCK_LAYER, bits) & 0x3FL) != 0L) {
				return -1;
			}
			return 1;
		}
		return 0;
	}

	static void resetLevel(int mode) {
		Game.level++;
		particleData[0] = -1;
		Game.startLevel();
		bigBlockCell = -1;
		clearBoard();
		if (mode != 2) {
			fillBoard(boardLayers, -1L, false);
		}
		introCountPhase = 0;
		introGoalCount = 0;
		progressMax = 
				"\u000c\u0000\u001e\u000e\u0002\u0028\u0010\u0002\u0032\u0012\u0003\u003c\u0014\u0003\u0046\u0016\u0004\u0050\u0018\u0004\u005a\u001a\u0005\u0064\u001c\u0005\u006e\u001e\u0006\u0078\u0020\u0006\u0082\042\u0007\u008c\u0024\u0007\u0096\u0026\u0008\u00a0\u0028\u0008\u00aa\u002a\u0008\u00b4\u002c\u0008\u00be\u002e\u0008\u00c8\u0030\u0008\u00d2\u0032\u0008\u00dc"
				.charAt(Math.min(Game.level - 1,
				     "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
				     .length()) * 3 + 2);
		setFlag(4);
		for (int idx = 0; idx < 36; idx++) {
			if (cellCycle > 0) {
				cellAnimFrames[idx] = randomInt(cellCycle);
			}
			clearFlashTimers[idx] = -2;
			debrisFrames[idx] = -2;
			clearFlashColors[idx] = debrisColors[idx] = -1;
		}
		for (int idx = 0; idx < groupLightning.length; idx++) {
			groupLightning[idx] = false;
		}
		for (int idx = 0; idx < levelStars.length; idx++) {
			levelStars[idx] = -1;
		}
		for (int idx = 0; idx < 30; idx++) {
			popupAge[idx] = popupHeight[idx] = popupWidth[idx] = popupY[idx] = popupX[idx] = -1;
			popupPlaced[idx] = false;
		}
		int level;
		if ((level = Game.level) <= 20) {
			maxLocks = "\u000c\u0000\u001e\u000e\u0002\u0028\u0010\u0002\u0032\u0012\u0003\u003c\u0014\u0003\u0046\u0016\u0004\u0050\u0018\u0004\u005a\u001a\u0005\u0064\u001c\u0005\u006e\u001e\u0006\u0078\u0020\u0006\u0082\042\u0007\u008c\u0024\u0007\u0096\u0026\u0008\u00a0\u0028\u0008\u00aa\u002a\u0008\u00b4\u002c\u0008\u00be\u002e\u0008\u00c8\u0030\u0008\u00d2\u0032\u0008\u00dc"
					.charAt((level - 1) * 3 + 1);
			maxSpawnChance = "\u000c\u0000\u001e\u000e\u0002\u0028\u0010\u0002\u0032\u0012\u0003\u003c\u0014\u0003\u0046\u0016\u0004\u0050\u0018\u0004\u005a\u001a\u0005\u0064\u001c\u0005\u006e\u001e\u0006\u0078\u0020\u0006\u0082\042\u0007\u008c\u0024\u0007\u0096\u0026\u0008\u00a0\u0028\u0008\u00aa\u002a\u0008\u00b4\u002c\u0008\u00be\u002e\u0008\u00c8\u0030\u0008\u00d2\u0032\u0008\u00dc"
					.charAt((level - 1) * 3 + 0);
		} else {
			maxLocks = 10;
			maxSpawnChance = 55;
		}
		Game.updateLevelInfo();
		colCursor = 3;
		rowCursor = -1;
		markDirtyLines();
		hintCol = -1;
		hintRow = -1;
	}

	private static void newGame(int mode) {
		Game.score = 0;
		boardFrameChoice = randomInt(boardFrameLayouts
				               .length);
		helpShown = false;
		Game.timer = 0;
		hudScore = 0;
		Game.level = 0;
		shufflesLeft = 2;
		if (Game.resetBonusOnStart) {
			Game.bonus = 0;
		}
		Game.changeState(4);
		if (mode == 3) {
			Game.level = 4;
		}
		resetLevel(mode);
		if (mode == 3) {
			Game.level = 5;
		} else if (mode == 2) {
			int stageIdx = 0;
			int found;
			if ((found = nextSetBit(~clearedBitsA, 0)) >= 0 && found < 25) {
				stageIdx = found;
			} else {
				int found2;
				if ((found2 = nextSetBit(~clearedBitsB, 0)) >= 0 && found2 < 25) {
					stageIdx = 25 + found2;
				} else {
					int found3;
					if ((found3 = nextSetBit(~clearedBitsC, 0)) >= 0 && found3 < 25) {
						stageIdx = 50 + found3;
					} else {
						int found4;
						if ((found4 = nextSetBit(~clearedBitsD, 0)) >= 0 && found4 < 25) {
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
			particleData[0] = -1;
			loadStage(Game.level, Game.subLevel, false);
		}
		if (mode == 4) {
			endlessCleared = 0;
		}
		groupCount = 0;
	}

	/**
	 * Decodes a stage; each board mask is packed as three 16-bit chars.
	 */
	static void loadStage(int stage, int level, boolean fromStart) {
		dirtyRows = dirtyCols = 63;
		int base = 50 * level;
		String text = puzzleSets[stage];
		for (int idx = 0; idx < STORED_COLORS; idx++) {
			int off;
			if (isLevelCleared(stage, level) && !fromStart) {
				off = idx * 3 + STORED_COLORS * 3 + base;
			} else {
				off = idx * 3 + base;
			}
			boardLayers[idx] = text.charAt(off);
			boardLayers[idx] |= (long) text.charAt(off + 1) << 16;
			boardLayers[idx] |= (long) text.charAt(off + 2) << 32;
		}
		for (int idx = 0; idx < STORED_COLORS; idx++) {
			int off = idx * 3 + STORED_COLORS * 3 + base;
			targetLayers[idx] = text.charAt(off);
			targetLayers[idx] |= (long) text.charAt(off + 1) << 16;
			targetLayers[idx] |= (long) text.charAt(off + 2) << 32;
		}
		int tail = base + BIG_BLOCK_OFFSET;
		if (isLevelCleared(stage, level) && !fromStart) {
			bigBlockCell = (short) text.charAt(tail + 1);
		} else {
			bigBlockCell = (short) text.charAt(tail);
		}
		boardLayers[BIG_BLOCK_LAYER] = 0L;
		targetBlockMask = 0L;
		if (bigBlockCell != -1) {
			boardLayers[BIG_BLOCK_LAYER] = 3L << bigBlockCell | 3L << bigBlockCell + 6;
			targetBlockCell = (short) text.charAt(tail + 1);
			targetBlockMask = 3L << targetBlockCell | 3L << targetBlockCell + 6;
		} else {
			targetBlockCell = -1;
		}
	}

	static boolean matchesTarget() {
		for (int idx = 0; idx < STORED_COLORS; idx++) {
			if (boardLayers[idx] != targetLayers[idx]) {
				return false;
			}
		}
		if (boardLayers[BIG_BLOCK_LAYER] != targetBlockMask) {
			return false;
		}
		return true;
	}

	static void markLevelCleared() {
		int index;
		if ((index = Game.level * puzzlesPerSet + Game.subLevel) < 25) {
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
		if ((index = stage * puzzlesPerSet + level) < 25) {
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

	static boolean opensNextSet(int levelSet) {
		int mask = 31 << levelSet * 5 % 25;
		if (levelSet < 5) {
			if (countBits(clearedBitsA & mask) >= 3) {
				return true;
			}
			return false;
		}
		if (levelSet < 10) {
			if (countBits(clearedBitsB & mask) >= 3) {
				return true;
			}
			return false;
		}
		if (levelSet < 15) {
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
		updateParticles();
		releaseParticles(false);
		if (unshownScore < 0) {
			int step = Math.min(-unshownScore, Math.max(-unshownScore / 5, 10));
			unshownScore += step;
		} else if (unshownScore > 0) {
			int step = Math.min(unshownScore, Math.max(unshownScore / 5, 10));
			unshownScore -= step;
		}
		for (int idx = 0; idx < 36; idx++) {
			if (frameTick == 0) {
				cellAnimFrames[idx]++;
				pendingBits |= 1L << idx;
			}
			if (cellAnimFrames[idx] >= cellCycle) {
				cellAnimFrames[idx] = 0;
			}
			if (debrisFrames[idx] != -2) {
				debrisFrames[idx]++;
				if (debrisFrames[idx] == 8) {
					debrisFrames[idx] = -2;
					debrisColors[idx] = -1;
				}
			}
			if (clearFlashTimers[idx] != -2) {
				clearFlashTimers[idx]++;
				if (clearFlashTimers[idx] == 0) {
					debrisFrames[idx] = -1;
				}
				if (clearFlashTimers[idx] == 1) {
					clearFlashTimers[idx] = -2;
					clearFlashColors[idx] = -1;
				}
			}
		}
		frameTick = (frameTick + 1) % 4;
	}

	private static void clearBoard() {
		for (int idx = 0; idx < LAYER_COUNT; idx++) {
			boardLayers[idx] = 0L;
		}
		groupCount = 0;
		bigBlockCell = -1;
	}

    // Fills the board cell by cell, backtracking when no value fits
    static boolean fillBoard(long[] state, long mask, boolean allowRare) {
        int tries = 0;
        int savedSelected = bigBlockCell;
        boolean savedDirty = bigBlockSpawned;
        long savedBits = state[BIG_BLOCK_LAYER];
        for (int k = 0; k < 6; k++) {
            int bit = 1 << k;
            if ((mask & firstColumnMask << k) != 0) dirtyCols |= bit;
        }
        computeFalls();
        for (;;) {
            int pos, avail, limit, placedCount, advancing;
            advancing = 1;
            avail = ALL_COLORS ;
            pos = placedCount = 0;
            limit = mask != -1L ? popCount(mask) : 36 ;
            for (;;) {
                int pick, rank;
                long cellBit = 1L << pos;
                boolean pushed = false;
                if ((mask & cellBit) == 0) {
                    if (advancing == 1) {
                        availStack[pos++] = avail;
                        pushed = true;
                        avail = ALL_COLORS;
                        advancing = 1;
                    }
                }
                else {
                    while (avail != 0)  {
                        if ( !Game.usePresetBoard ) {
                            int target = randomInt(countBits(avail));
                            for (pick = 0, rank = -1; pick < COLOR_COUNT; pick++) {
                                if ((1 << pick & avail) == 0) continue;
                                if (++rank == target) break;
                            }
                        }
                        else
                            pick = "\u0000\u0001\u0002\u0003\u0004\u0005\u0003\u0004\u0005\u0006\u0007\u0000\u0006\u0007\u0000\u0001\u0002\u0003\u0001\u0002\u0003\u0004\u0005\u0006\u0004\u0005\u0006\u0007\u0000\u0001\u0007\u0000\u0001\u0002\u0003\u0004".charAt(Game.presetIndex * 3 + placedCount);
                        avail &= ~(1 << pick);
                        setOnlyBits(state, pick, cellBit);
                        if ( !Game.usePresetBoard ) {
                            if ( !canPlaceTile(state, pos, pick, mask, allowRare) ||
                                    (placedCount == limit - 1 && mask == -1L && !findMove(state)))  continue;
                        }
                        ++placedCount;
                        setVariantA(cellBit, VARIANT_A1 + randomInt(5));
                        setVariantB(cellBit, -1);
                        availStack[pos++] = avail;
                        pushed = true ;
                        advancing = 1;
                        avail = ALL_COLORS ;
                        break;
                    }
                }
                if (pos >= 36) {
                    groupCount = 0;
                    if (allowMerge && mask != -1L && bigBlockCell < 0 && (Game.level > 1 || Game.gameMode == 4)) {
                        int freeBits = (1 << RARE_COLOR) - 1;
                        for (int row = 0; row < 5; row++) {
                            for (int col = 0; col < 5; col++) {
                                // 2x2 square of cells starting at this cell
                                long refs = 195L << row * 6 + col;
                                if ((mask & refs) != refs || reshuffling) continue;
                                int cellIdx = row * 6 + col;
                                if (RARE_COLOR > 0) {
                                    int value, bit;
                                    do {
                                        value = randomInt(RARE_COLOR);
                                        bit = 1 << value;
                                    } while ((freeBits & bit) == 0);
                                    freeBits &= ~bit;
                                    placeBigBlock(cellIdx, value);
                                    Game.boardChanged = true;
                                }
                                break;
                            }
                            if (bigBlockSpawned) break;
                        }
                    }
                    if (fillerColumn >= 0)
                        for (int slot = 0; slot < fillerCount; slot++) {
                            if (allowRare && popCount(state[RARE_COLOR]) < 3) fillerColors[slot] = randomInt(COLOR_COUNT);
                            else fillerColors[slot] = randomInt(COLOR_COUNT - 1);
                        }
                    if (mask != -1L && (Game.gameMode == 4 || Game.level <= 1)) {
                        System.arraycopy(state, 0, targetLayers, 0, targetLayers.length);
                        for (int cell = 35; cell >= 0; cell--) {
                            dropCell(targetLayers, cell);
                        }
                        if (!bigBlockSpawned && fillerColumn >= 0) {
                            for (int slot = 0; slot < fillerCount; slot++) {
                                setOnlyBits(targetLayers, fillerColors[slot], 1L << fillerColumn + (fillerCount - slot - 1) * 6);
                            }
                        }
                        int savedSel = bigBlockCell;
                        bigBlockCell = nextSetBit(targetLayers[BIG_BLOCK_LAYER], 0);
                        if (!findMove(targetLayers)) {
                            if (tries++ > 10) mask = -1L;
                            bigBlockCell = savedSelected;
                            bigBlockSpawned = savedDirty;
                            state[BIG_BLOCK_LAYER] = savedBits;
                            break;
                        }
                        bigBlockCell = savedSel;
                    }
                    return true;
                }
                if (pushed) continue;
                if (pos > 0) {
                    advancing = 0;
                    avail = availStack[--pos];
                }
                else return false;
            }
        }
    }
    private static boolean canPlaceTile(long[] state, int index, int tileColor, long mask,
        boolean allowRare) {
        int row = index / 6;
        int col = index % 6;
        if ( !allowRare ) {
            if (tileColor == RARE_COLOR)
                return false;
        } else {
            if (tileColor == RARE_COLOR && popCount(state[RARE_COLOR]) > 3)
                return false;
        }
        if (row != 0 && col != 0) {
            long pairA = 66, tA = pairA << (index - 6 - 1);
            if ((mask & tA) == tA && (state[tileColor] & tA) == tA)
                return false;
            long pairB = 65, tB = pairB << (index - 6 - 1);
            if ((mask & tB) == tB && (state[tileColor] & tB) == tB)
                return false;
        }
        if (row != 0) {
            long pairA = 3, bA = pairA << (index - 6);
            if ((mask & bA) == bA && (state[tileColor] & bA) == bA)
				return false;
			if (col != 0) {
				long pairB = 3, bB = pairB << (index - 6 - 1);
				if ((mask & bB) == bB && (state[tileColor] & bB) == bB)
					return false;
			}
		}
		if (col > 1) {
			long pairA = 3, lA = pairA << (index - 2);
			if ((mask & lA) == lA && (state[tileColor] & lA) == lA)
				return false;
		}
		if (row > 1) {
			long pairA = 65, dA = pairA << (index - 12);
			if ((mask & dA) == dA && (state[tileColor] & dA) == dA)
				return false;
		}
		return true;
	}

	static void dropCell(long[] state, int index) {
		int count = fallDistances[index] >= 0 ? fallDistances[index] : 0;
		if (count > 0) {
			for (int step = 0; step < count; step++) {
				int pos = index + 6 * step;
				long b0 = 1L << pos;
				long b1 = 1L << pos + 6;
				int c0 = findColor(b0, state), c1 = findColor(b1, state);
				if (c0 < 0 || c0 >= COLOR_COUNT || c1 < 0 || c1 >= COLOR_COUNT) continue;
				state[c0] &= ~b0;
				if (c1 >= 0) {
					state[c1] &= ~b1;
					state[c1] |= b0;
				}
				state[c0] |= b1;
				// Swap cell flags
				if (pos < 30) {
					int tmp = cellAnimFrames[pos];
					cellAnimFrames[pos] = cellAnimFrames[pos + 6];
					cellAnimFrames[pos + 6] = tmp;
				}

				// Swap the two cells in the remaining bitsets
				for (int layerIndex = COLOR_COUNT; layerIndex < LAYER_COUNT; layerIndex++) {
					long merged = 0;
					if ((state[layerIndex] & b0) != 0)
						merged |= b1;
					if ((state[layerIndex] & b1) != 0)
						merged |= b0;
					state[layerIndex] &= ~(b0 | b1);
					state[layerIndex] |= merged;
				}
			}
		}
	}

	static boolean findMove(long[] state) {
		boolean moveFound = false;
		for (int row = 0; row < 6; row++) {
			System.arraycopy(state, 0, trialLayers, 0, trialLayers.length);
			int shiftResult;
			if (moveFound = (shiftResult = findRowMove(row, trialLayers, state)) >= 0) {
				hintToRow = row;
				hintFromRow = row;
				if ((shiftResult & 0x100) != 0) {
					int startA = nextSetBit(state[groupColors[0]], row * 6);
					shiftResult -= 0x100;
					int end = startA + shiftResult;
					hintFromCol = startA % 6;
					hintToCol = end % 6;
				} else {
					int start, end = start = nextSetBit(groupMasks[0], row * 6);
					hintFromCol = (end % 6) + shiftResult;
					hintToCol = start % 6;
				}
				if (hintFromCol >= 6)
					hintFromCol = (6 + hintFromCol) % 6;
				groupCount = 0;
				return true;
			}
		}
		if ( !moveFound) {
			for (int row = 0; row < 6; row++) {
				System.arraycopy(state, 0, trialLayers, 0, trialLayers.length);
				int shiftResult;
				if (moveFound = (shiftResult = findColumnMove(row, trialLayers, state)) >= 0) {
					int startA = 0, start = 0;
					if ((shiftResult & 0x100) != 0) {
						startA = nextSetBit(state[groupColors[0]] & firstColumnMask << row, 0);
						start = nextSetBit(groupMasks[0] & firstColumnMask << row, 0);
						hintFromRow = startA / 6;
						hintToRow = start / 6;
					} else
						hintFromRow = (start = nextSetBit(groupMasks[0] & firstColumnMask << row, 0)) / 6 + shiftResult;

					if (hintFromRow >= 6)
						hintFromRow %= 6;
					hintToRow = start / 6;
					hintToCol = row;
					hintFromCol = row;
					groupCount = 0;
					return true;
				}
			}
		}
		groupCount = 0;
		return false;
	}

	static void startSlide(boolean byRow) {
		if (byRow) {
			int pairOffset = pairedRowSide(rowCursor, boardLayers);
			slideRow = rowCursor ;
			slideColumn = -1;
			slideRowPair = pairOffset != 0 ? slideRow + pairOffset : -1;
			if ((Game.pressedKeys & (1 << 12)) != 0 || checkHold(1 << 12, 5)) {
				rowSlideOffset = -5;
				Game.vibrateFor(9);
				setScreen(0);
			} else if ((Game.pressedKeys & (1 << 13)) != 0 || checkHold(1 << 13, 5)) {
				rowSlideOffset = 5;
				Game.vibrateFor(9);
				setScreen(0);
			}
		} else {
			int pairOffset = pairedColumnSide(colCursor, boardLayers);
			slideRow = -1;
			slideColumn = colCursor;
			slideColumnPair = pairOffset != 0 ? slideColumn + pairOffset : -1;
			if ((Game.pressedKeys & (1 << 14)) != 0 || checkHold(1 << 14, 5)) {
				columnSlideOffset = -5;
				setScreen(0);
				Game.vibrateFor(9);
			} else if ((Game.pressedKeys & (1 << 15)) != 0 || checkHold(1 << 15, 5)) {
				columnSlideOffset = 5;
				setScreen(0);
				Game.vibrateFor(9);
			}
		}
	}

	static int findColumnMove(int colIndex, long[] state, long[] saved) {
		int savedSel, stepsBack, stepsForward, res;
		if (isColumnBlocked(state, colIndex))
			return -1;
		else if (pairedColumnSide(colIndex, state) == 0) {
			for (int step = 1; step < 7; step++) {
				shiftColumn(colIndex, false, state, false);
				if (groupCount > 0)
					return step;
			}
			return -1;
		}

		savedSel = bigBlockCell;
		stepsBack = bigBlockCell / 6;
		stepsForward = 4 - bigBlockCell / 6;
		res = -1;
		if (stepsBack != 0)
			res = findBlockColumnMove(colIndex, state, savedSel, stepsBack, false);
		if (res <= 0) {
			if (stepsForward != 0) {
				if (stepsBack != 0)
					System.arraycopy(saved, 0, state, 0, state.length);
				res = findBlockColumnMove(colIndex, state, savedSel, stepsForward, true);
			}
		}
		bigBlockCell = savedSel;
		return res;
	}

	static int findRowMove(int row, long[] state, long[] saved) {
		if (isRowBlocked(state, row))
			return -1;
		else if (pairedRowSide(row, state) == 0) {
			for (int step = 1; step < 7; step++) {
				shiftRow(row, false, state, false);
				if (groupCount > 0)
					return step;
			}
			return -1;
		}
		int savedSel = bigBlockCell;
		int stepsBack = bigBlockCell % 6;
		int stepsForward = 4 - bigBlockCell % 6;
		int res = -1;
		if (stepsBack != 0)
			res = findBlockRowMove(row, state, savedSel, stepsBack, false);
		if (res <= 0) {
			if (stepsForward != 0) {
				if (stepsBack != 0)
					System.arraycopy(saved, 0, state, 0, state.length);
				res = findBlockRowMove(row, state, savedSel, stepsForward, true);
			}
		}
		bigBlockCell = savedSel;
		return res;
	}

		static int findBlockRowMove(int row, long[] state,
			int savedSel, int steps, boolean forwardFirst) {
		if (isRowBlocked(state, row)) {
			return -1;
		}
		if (forwardFirst) {
			bigBlockCell = savedSel;
			for (int step = 1; step < steps + 1; step++) {
				shiftRow(row, true, state, false);
				if (groupCount > 0) {
					int matchRow = nextSetBit(groupMasks[0], row * 6) / 6;
					if (matchRow == row) {
						bigBlockCell = savedSel;
						return step + 0x100;
					} else
						forwardFirst = false;
				}
			}
		}
		if ( !forwardFirst) {
			for (int step = 1; step < steps + 1; step++) {
				shiftRow(row, false, state, false);
				if (groupCount > 0) {
					int matchRow = nextSetBit(groupMasks[0], row * 6) / 6;
					if (matchRow == row) {
						bigBlockCell = savedSel;
						return step;
					}
				}
			}
		}
		bigBlockCell = savedSel;
		return -1;
	}

		static int findBlockColumnMove(int colIndex, long[] state,
			int savedSel, int steps, boolean forwardFirst) {
		if (isColumnBlocked(state, colIndex)) {
			return -1;
		}
		if (forwardFirst) {
			bigBlockCell = savedSel;
			for (int step = 1; step < steps + 1; step++) {
				shiftColumn(colIndex, true, state, false);
				if (groupCount > 0) {
					int matchColumn = nextSetBit(groupMasks[0] & firstColumnMask << colIndex, 0) % 6;
					if (matchColumn == colIndex) {
						bigBlockCell = savedSel;
						return step + 0x100;
					} else
						forwardFirst = false;
				}
			}
		}
		if ( !forwardFirst) {
			for (int step = 1; step < steps + 1; step++) {
				shiftColumn(colIndex, false, state, false);
				if (groupCount > 0) {
					int matchColumn = nextSetBit(groupMasks[0] & firstColumnMask << colIndex, 0) % 6;
					if (matchColumn == colIndex) {
						bigBlockCell = savedSel;
						return step;
					}
				}
			}
		}
		bigBlockCell = savedSel;
		return -1;
	}

	static boolean spawnLock(long[] state) {
		if (skipNext) {
			skipNext = false;
			return false;
		} else if (Game.usePresetBoard || Game.gameMode == 4 || Game.gameState == 3
					|| !hintsEnabled || maxLocks == 0
					|| newLockCells != 0)
				return false;
		int lockCount = countLocks(state);
		if (lockCount >= maxLocks)
			return false;

		if (Game.spawnChance > maxSpawnChance)
			Game.spawnChance = maxSpawnChance;
		Game.spawnChance -= 3 * lockCount;
		if (randomInt(100) <= Game.spawnChance) {
			int slot = randomInt(36);
			while (hasBits(1L << slot, BIG_BLOCK_LAYER, state)
					|| hasBits(1L << slot, LOCK_LAYER, state)) {
				slot = randomInt(36);
			}
			if (firstLockRing == -1)
				firstLockRing = canvasWidth;
			else if (secondLockRing == -1)
				secondLockRing = canvasWidth;
			else {
				return false;
			}
			setBits(1L << slot, LOCK_LAYER, state);
			newLockCells |= 1L << slot;
			return true;
		} else
			return false;
	}

	private static int countLocks(long[] state) {
		return countBits((int) state[LOCK_LAYER])
				+ countBits((int) (state[LOCK_LAYER] >> 32));
	}

	private static void setVariantA(long bits, int variant) {
		for (int variantLayer = VARIANT_A1; variantLayer < VARIANT_A_END; variantLayer++) {
			clearBits(bits, variantLayer, boardLayers);
		}
		setBits(bits, variant, boardLayers);
	}

	static void setVariantB(long bits, int variant) {
		if (bits == -1L)
			return;
		if (variant == -1)
			variant = randomInt(4) + VARIANT_B1;
		clearBits(bits, VARIANT_B6, boardLayers);
		clearBits(bits, VARIANT_B1, boardLayers);
		clearBits(bits, VARIANT_B2, boardLayers);
		clearBits(bits, VARIANT_B3, boardLayers);
		clearBits(bits, VARIANT_B4, boardLayers);
		clearBits(bits, VARIANT_B5, boardLayers);
		setBits(bits, variant, boardLayers);
	}

	static void setVariantBIn(long bits, int variant, long[] state) {
		state[VARIANT_B6] &= ~bits;
		state[VARIANT_B1] &= ~bits;
		state[VARIANT_B2] &= ~bits;
		state[VARIANT_B3] &= ~bits;
		state[VARIANT_B4] &= ~bits;
		state[VARIANT_B5] &= ~bits;
		state[variant] |= bits;
	}

	static boolean isColumnBlocked(long[] state, int index) {
		int side = pairedColumnSide(index, state);
		boolean lineLocked, pairLocked = (lineLocked = (readColumnBits(index, LOCK_LAYER, state)
				> 0)) == false
				&& side != 0
				&& readColumnBits(index + side, LOCK_LAYER, state) > 0;
		if (lineLocked || pairLocked)
			return true;
		return false;
	}

	static boolean isRowBlocked(long[] state, int index) {
		int side = pairedRowSide(index, state);
		boolean lineLocked, pairLocked = (lineLocked = ((state[LOCK_LAYER] & (63L << index * 6)) > 0)) == false
				&& side != 0
				&& (state[LOCK_LAYER] & (63L << (index + side) * 6)) > 0;
		if (lineLocked || pairLocked)
			return true;
		return false;
	}

	private static boolean resolveOverlap(int index) {
		int hits = 0;
		int left = popupX[index];
		int top = popupY[index];
		int width = popupWidth[index];
		int height = popupHeight[index];
		boolean changed = true;
		int popupGap = 6;
		// Right boundary of the board area
		int rightEdge = boardX + boardSize;
		// Bottom boundary
		int bottomEdge = boardY + boardSize;
		outer: for (int pass = 0; changed && pass < 110; pass++) {
			changed = false;
			inner: for (int other = 0; other < popupX.length; other++) {
				if (popupAge[other] == -1 || other == index)
					continue inner;
				int otherLeft = popupX[other];
				int otherTop = popupY[other] - popupAge[other];
				boolean collision = false;
				// Overlap with another block
				if (((otherLeft >= left && otherLeft <= left + width)
						|| (left >= otherLeft && left <= otherLeft + popupWidth[other]))
						&& ((otherTop >= top && otherTop <= top + height)
								|| (top >= otherTop && top <= otherTop + popupHeight[other])))
					collision = true;
				// Check hard bounds against board edges
				if (left < boardX || top < boardY
					|| left + width > rightEdge
					|| top + height > bottomEdge)
					collision = true;
				if (collision) {
					changed = true;
					hits++;
					left = popupX[index];
					top = popupY[index];
					width = popupWidth[index];
					height = popupHeight[index];
					if (hits == 1) {
						top -= height + popupGap + popupHeight[other];
						continue outer;
					} else if (hits == 2) {
						top += height + popupGap + popupHeight[other];
						continue outer;
					} else if (hits == 3) {
						left -= width + popupGap + popupWidth[other];
						continue outer;
					} else if (hits == 4) {
						left += width + popupGap + popupWidth[other];
						continue outer;
					} else {
						popupAge[index] = -1;
						return false;
					}
				}
			}
		}
		popupX[index] = left;
		popupY[index] = top;
		popupWidth[index] = width;
		popupHeight[index] = height;
		return true;
	}

	private static void addPopup(int left, int top, int width, int height,
			int scoreValue) {
		for (int slot = 0; slot < popupX.length; slot++) {
			if (popupAge[slot] == -1) {
				popupX[slot] = left;
				popupY[slot] = top;
				popupWidth[slot] = width;
				popupHeight[slot] = height;
				popupValue[slot] = scoreValue;
				popupPlaced[slot] = false;
				popupAge[slot] = 0;
				return;
			}
		}
	}

	static void updateMatches() {
		// While the board reshuffles, every popup is dropped instead of new ones added.
		if (reshuffling) {
			for (int i = 0; i < popupX.length; i++) {
				popupX[i] = -1;
				popupPlaced[i] = false;
			}
			return;
		}

		if (groupCount > 0) {
			if (groupCount == 3) {
				threeGroupsCleared = true;
			} else if (groupCount == 4) {
				fourGroupsCleared = true;
			}

			for (int i = 0; i < groupCount; i++) {
				int cnt = popCount(groupMasks[i]);
				int min = nextSetBit(groupMasks[i], 0);
				int max = floorLog2(groupMasks[i]);

				if (Game.extraPoint[i]) {
					cnt++;
					Game.extraPoint[i] = false;
				}

				if ((boardLayers[BIG_BLOCK_LAYER] & groupMasks[i]) != 0L) {
					Game.specialsCleared++;
					// A match that includes a special cell scores 3 fewer cells and restarts the
					// combo timer.
					cnt -= 3;
					Game.specialsTotal++;
					Game.comboTimer = 0;
				}

				if ((boardLayers[STAR_LAYER] & groupMasks[i]) != 0L) {
					Game.starsCollected += popCount(boardLayers[STAR_LAYER] & groupMasks[i]);
				}

				totalCleared += cnt;
				if (Game.gameMode == 4) {
					endlessCleared += cnt;
				}

				if (cnt == 7) {
					sevenMatch = true;
				} else if (cnt == 8) {
					eightMatch = true;
				}

				boolean hasLightning = (lightningCell != -1 && groupLightning[i]);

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

				addPopup(centerXPop - digitCellWidth * widthMul / 2, centerYPop, digitCellWidth * widthMul, digitCellHeight, matchScores[i]);

				if (hasLightning) {
					Game.comboTimer = 0;
					addPopup(centerXPop - digitCellWidth * 3 / 2, centerYPop, digitCellWidth * 3, digitCellHeight, 250);
					// Negative values stand for label popups rather than scores. -1000 and -2000
					// are the two bonus labels, and -multiplier is the multiplier.
					addPopup(centerXPop - bonusPopupWidth / 2, centerYPop, bonusPopupWidth, bonusHeight, -1000);
				}

				if (multiplier > 1) {
					addPopup(centerXPop - digitCellWidth, centerYPop, digitCellWidth * 2, digitCellHeight, -multiplier);
					// The combo timer is divided by 2^(multiplier-1), so a multiplier of 3 divides
					// it by 4.
					Game.comboTimer = Game.comboTimer / (1 << multiplier - 1);
				}
			}

			// The combo popup goes halfway between the first and last match. Those positions are
			// cell corners, without the +13.
			if (groupCount > 1 && multiplier == 1) {
				for (int i = 0; i < groupCount; i++) {
					int min = nextSetBit(groupMasks[i], 0);
					int max = floorLog2(groupMasks[i]);

					int x1 = boardX + min % 6 * 26;
					int y1 = boardY + min / 6 * 26;
					int x2 = boardX + max % 6 * 26;
					int y2 = boardY + max / 6 * 26;

					int dx = x2 - x1;
					int dy = y2 - y1;
					int centerXPop = x1 + dx / 2;
					int centerYPop = y1 + dy / 2;

					matchCenterX[i] = centerXPop;
					matchCenterY[i] = centerYPop;
				}

				int centerXPop = matchCenterX[0] + (matchCenterX[groupCount - 1] - matchCenterX[0]) / 2;
				int centerYPop = matchCenterY[0] + (matchCenterY[groupCount - 1] - matchCenterY[0]) / 2;

				addPopup(centerXPop - digitCellWidth * 3 / 2, centerYPop, digitCellWidth * 3, digitCellHeight, 250);
				addPopup(centerXPop - comboPopupWidth / 2, centerYPop, comboPopupWidth, bonusHeight, -2000);
			}
		}
	}

	static int tickCount() {
		return frameCount;
	}

	static void clearPopups() {
		for (int i = 0; i < popupX.length; i++) {
			popupAge[i] = -1;
		}
	}

	static void resetBoard() {
		resetPending = true;
		// reshuffling makes the next updateMatches drop all popups and the next markDirtyLines
		// mark every line dirty.
		reshuffling = true;
		for (int i = 0; i < nextLayers.length; i++) {
			nextLayers[i] = 0L;
		}
		fillBoard(nextLayers, -1L, false);
		Game.changeState(1, true);
		slideColumn = 0;
		shiftDone = false;
		shiftedRows = 0;
		boardLayers[BIG_BLOCK_LAYER] = 0L;
		bigBlockCell = -1;
		boardLayers[LOCK_LAYER] = 0L;
		boardLayers[STAR_LAYER] = 0L;
		Game.gameState = 0;
	}

	static void shiftColumns() {
		if (Game.gameState != 8) return;
		if (shiftedRows < 6) {
			// One row moves per call, and only when shiftStep is a multiple of 6. That makes
			// shiftStep % 6 zero here, so y stays the row.
			if (shiftStep % 6 == 0) {
				// move one row of cells, odd columns up and even columns down
				for (int cell = 6 * shiftedRows; cell < 6 * (shiftedRows + 1); cell++) {
					int x = cell % 6;
					int y = cell / 6 + shiftStep % 6;
					int cellColor = findColor(1L << y * 6 + x, nextLayers);

					// Odd columns move up and wrap from 0 to 5. Even columns move down and wrap
					// from 5 to 0. Colours are read from nextLayers and written into boardLayers.
					if (x % 2 == 1) { if (--y < 0) y = 5; }
					else if (++y > 5) y = 0;

					int targetCell = y * 6 + x;
					setOnlyBits(boardLayers, cellColor, 1L << targetCell);

					cellTargetColors[targetCell] = cellColor;
					cellColors[targetCell] = cellColor;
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
		short size = particleData[0];
		int fitting = 0;

		for (int g = 0; g < groups; g++) {
			total += particleCounts[g];
		}

		// find the end of the groups already in use
		while (done == 0 && size > 0 && offset + size * 8 < particleData.length) {
			int next = offset + (size * 8 + 1);
			if ((size = particleData[next]) > 0 && index <= particleGroupCount) {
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
		if (particleData.length - offset > total * 8 + groups) {
			particleGroupCount += groups;
			fillParticles(offset, groups, type);
			return;
		}

		// only as many groups as still fit
		int used = 0;
		for (int g = 0; g < groups && (used += particleCounts[g] * 8 + g + 1) <= particleData.length - offset; g++) {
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
		int groupOffset = start;

		for (int l = 0; l < groups; l++) {
			int startX;
			int startY;

			if (type == 1) {
				// Cell indices are row-major on a 6-wide board of 26-pixel cells, so cell 14 is
				// row 2, column 2.
				int cellRow = particleSources[l] / 6;
				int cellCol = particleSources[l] % 6;
				startX = boardX + cellCol * 26;
				startY = boardY + cellRow * 26;
				if (particleSources[l] != bigBlockCell) {
					startX += 7;
					startY += 13;
				} else {
					startX += 21;
					startY += 39;
				}
			} else if (type == 3) {
				// Type 3 positions come packed as X * 1000 + Y, so 120045 gives X = 120 and Y =
				// 45.
				startY = particleSources[l] % 1000;
				startX = (particleSources[l] - startY) / 1000;
			} else {
				// The x position follows the collection progress. With 5 of 20 collected this is
				// 31 + 124 * 25 / 100 = 62. A progressMax of zero throws ArithmeticException.
				startX = 31 + 124 * (collectedCount * 100 / progressMax) / 100;
				startY = 194 + randomInt(6) - 6;
			}

			particleData[groupOffset] = (short) particleCounts[l];

			int writePos = groupOffset + 1;

			while (writePos < groupOffset + particleCounts[l] * 8 + l + 1) {
				if (writePos < groupOffset + particleCounts[l] * 1 + 1) {
					if (type == 1) {
						particleData[writePos] = (short) randomInt(8);
					} else if (type == 3) {
						particleData[writePos] = 0;
					} else {
						particleData[writePos] = 0;
					}
				} else if (writePos < groupOffset + particleCounts[l] * 2 + 1) {
					particleData[writePos] = (short) startX;
				} else if (writePos < groupOffset + particleCounts[l] * 3 + 1) {
					particleData[writePos] = (short) startY;
				} else if (writePos < groupOffset + particleCounts[l] * 4 + 1) {
					if (type == 3) {
						particleData[writePos] = 3;
					}
				} else if (writePos < groupOffset + particleCounts[l] * 5 + 1) {
					if (type == 1) {
						particleData[writePos] = 1;
					} else {
						particleData[writePos] = 0;
					}
				} else if (writePos < groupOffset + particleCounts[l] * 6 + 1) {
					if (type == 3) {
						particleData[writePos] = (short) startX;
					} else if (type == 1) {
						particleData[writePos] = (short) (10 + randomInt(10));
					}
				} else if (writePos < groupOffset + particleCounts[l] * 7 + 1) {
					if (type == 3) {
						particleData[writePos] = (short) startY;
					} else if (type == 1) {
						particleData[writePos] = (short) -(2 * (2 + randomInt(2)));
					}
				} else if (writePos < groupOffset + particleCounts[l] * 8 + 1) {
					particleData[writePos] = (short) type;
				}

				writePos++;
			}

			groupOffset = writePos - l;
		}
	}

	private static void updateParticles() {
		if (particleData[0] > 0) {
			int groupStart = 0;
			int group = 1;
			short groupLength = particleData[0];
			int dir = 0;
			// Entry l of a group with groupLength particles keeps block k at l + k*groupLength -
			// groupLength. When l passes groupLength, the next group starts 8*groupLength + 1 shorts later.
			for (int l = 1; l <= groupStart + groupLength + 1; l++) {
				if (l == groupStart + groupLength + 1) {
					group++;
					if ((groupStart = l + groupLength * 8 - groupLength) + 1 >= particleData.length && group > particleGroupCount) {
						return;
					}
					if ((groupLength = particleData[groupStart]) <= 0 || group > particleGroupCount) {
						return;
					}
					l = groupStart;
				} else if (particleData[l] != -1) {
					short px = particleData[l + 2 * groupLength - groupLength];
					short py = particleData[l + 3 * groupLength - groupLength];
					short originX = particleData[l + 6 * groupLength - groupLength];
					short originY = particleData[l + 7 * groupLength - groupLength];
					short speed = particleData[l + 5 * groupLength - groupLength];
					short kind = particleData[l + 8 * groupLength - groupLength];
					short state = particleData[l + 1 * groupLength - groupLength];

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
								stepX = particleData[l + 6 * groupLength - groupLength] -= speed;
							}

							int stepY;
							if (stepX > 0) {
								stepY = particleData[l + 7 * groupLength - groupLength] -= speed;
							} else {
								stepY = Math.min(originY + speed, 25);
								particleData[l + 7 * groupLength - groupLength] = (short) stepY;
							}
							particleData[l + 3 * groupLength - groupLength] += stepY;
							int nextSpeed = Math.min(speed + 1, 10);
							particleData[l + 5 * groupLength - groupLength] = (short) nextSpeed;
							particleData[l + 2 * groupLength - groupLength] += stepX;
							// A particle counts as collected once it reaches y 190 or leaves the
							// horizontal range. In every mode except 4, collectedCount is capped
							// at progressMax.
							if (particleData[l + 3 * groupLength - groupLength] >= 190 || particleData[l + 2 * groupLength - groupLength] >= canvasWidth * 2
									|| particleData[l + 2 * groupLength - groupLength] < -canvasWidth) {
								collectedCount++;

								if (collectedCount >= progressMax && Game.gameMode != 4) {
									Game.goalReached = !Game.goalLocked;
									collectedCount = progressMax;
								}

								particleData[l + 1 * groupLength - groupLength] = -1;
							}
						} else {
							particleData[l + 3 * groupLength - groupLength] += 2;
							particleData[l]--;
						}
					} else if (kind == 3) {
						short step = ++particleData[l + 1 * groupLength - groupLength];
						// cosSinTable holds x,y pairs, which is why dir advances by 2 for each
						// live particle. The radius grows by 8 each step from 13, and the particle
						// ends after step 12.
						int nextX = originX + fixedToInt(fixedMul(cosSinTable[dir], 1024 * (step * 8 + 13)));
						int nextY = originY + fixedToInt(fixedMul(cosSinTable[dir + 1], 1024 * (step * 8 + 13)));
						particleData[l + 2 * groupLength - groupLength] = (short) nextX;
						particleData[l + 3 * groupLength - groupLength] = (short) nextY;
						if (step >= 12) {
							particleData[l + 1 * groupLength - groupLength] = -1;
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
		short groupLength;

		if ((groupLength = particleData[0]) > 0) {
			for (int n = 1; n <= groupLength + 1; n++) {
				if (particleData[n + 1 * groupLength - groupLength] != -1) {
					return;
				}

				if (force || particleData[n + 1 * groupLength - groupLength] == -1) {
					finished++;
				}

				if (finished == groupLength) {
					int k = groupLength + 1 + groupLength * 8 - groupLength;

					if (particleGroupCount != 1 && k < particleData.length) {
						if (particleData[k] <= 0) {
							particleData[0] = -1;
							particleGroupCount = 0;
							return;
						}
						// move the remaining groups to the front
						for (int i1 = k; i1 < particleData.length; i1++) {
							particleData[i1 - k] = particleData[i1];
							particleData[i1] = -1;
						}

						particleGroupCount--;
						return;
					}

					particleData[0] = -1;
					particleGroupCount = 0;
					return;
				}
			}
		}
	}

	static void markDirtyLines() {
		if (reshuffling) {
			dirtyRows = -1;
			dirtyCols = -1;
		} else {
			if (rowCursor >= 0) {
				dirtyRows |= 1 << rowCursor;
			}

			if (colCursor >= 0) {
				dirtyCols |= 1 << colCursor;
			}

			if (sliding) {
				if (slideRow >= 0) {
					dirtyRows |= (1 << slideRowPair) | (1 << slideRow);
				}

				if (slideColumn >= 0) {
					dirtyCols |= (1 << slideColumnPair) | (1 << slideColumn);
				}
			}

			if (bigBlockCell >= 0) {
				// 3 << n marks both the selected row or column and the one after it. Selected cell
				// 35 sets bits 5 and 6.
				int blockRowBits = 3 << bigBlockCell / 6;
				int blockColBits = 3 << bigBlockCell % 6;

				if ((blockRowBits & dirtyRows) != 0) {
					dirtyRows |= blockRowBits;
				}

				if ((blockColBits & dirtyCols) != 0) {
					dirtyCols |= blockColBits;
				}
			}
		}
	}

	static void setCursor(int newRow, int newColumn) {
		// Both masks go back to all bits set. If the requested row or column is not clear, the
		// cursor snaps to the selected cell. A bigBlockCell of -1 yields column -1 and row 0 under
		// Java division.
		dirtyCols = dirtyRows = -1;
		rowCursor = newRow;
		colCursor = newColumn;
		if (pairedColumnSide(colCursor, boardLayers) != 0) {
			colCursor = bigBlockCell % 6;
		}
		if (pairedRowSide(rowCursor, boardLayers) != 0) {
			rowCursor = bigBlockCell / 6;
		}
	}

	static void initEffects() {
		int i;

		for (i = 0; i < 16; i++) {
			sparkles[i] = -1;
		}

		for (i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
			itemUnlocked[i] = false;
			// Items start in their natural order and all locked.
			itemOrder[i] = i;
		}

		for (i = 0; i < 20; i++) {
			creatureGaze[i] = (short) randomInt(5);
			creatureFall[i] = 1;
		}
		resetEffects();
	}

	static boolean tickScreen() {
		boolean cont = true;

		frameCount++;

		if ((stateFlags & 1) != 0) {
			cont = false;
		}

		switch (screen) {
		case 4:
		case 9:
			creatureTick++;
			break;

		case 8:
		case 10:
			break;

		case 11: {
			// scroll the text up, one line at a time
			int lineHeight = fontHeight(5);

			// A negative offset is a lead-in before lines start moving. Each tick moves 3 pixels,
			// and a full font height advances the text by one line.
			if (scrollOffset < 0) {
				scrollOffset += 3;
				creatureTick++;
			} else if (textLineIndex < lineCount - visibleLines) {
				scrollOffset += 3;
				if (scrollOffset >= lineHeight) {
					scrollOffset -= lineHeight;
					scroll(1);
				}
				creatureTick++;
			} else if (scrollOffset < textBoxHeight) {
				scrollOffset += 3;
				creatureTick++;
			} else {
				showMenu(4);
				creditsActive = false;
				setScreen(0);
				creatureTick++;
			}
			break;
		}

		default:
			return cont;
		}

		// Handled states always return false. Only unhandled states return cont, which is false
		// when bit 0 of stateFlags is set.
		return false;
	}

    static boolean processInput() {
        int keys = Game.pressedKeys;
        if ((Game.pressedKeys & 0x800000) != 0 && isSoftkeyShown(1, 1)) {
            if (screen != 8 && screen != 10 && screen != 11 && screen != 12) {
                if ((uiFlags & 1) != 0 && menuState == 2) {
                    showMenu(1);
                } else if (screen != 4 && screen != 9) {
                    showMenu(0);
                } else {
                    creatureTick = 0;
                    for (int level = 0; level < 20; level++) {
                        creatureFall[level] = 1;
                    }
                    showMenu(0);
                }
            } else {
                showMenu(4);
            }
            confirmShown = false;
            setScreen(0);
            return false;
        }
        if ((menuInputFlags & 1) != 0) {
            if ((keys & 0x10000) != 0) {
                if (lastIndex < 0) {
                    lastIndex = BoardCanvas.selectedEntry;
                } else {
                    lastIndex = -1;
                }
                activateMenuEntry();
                return false;
            }
            if ((keys & 0x8000) != 0) {
                BoardCanvas.selectedEntry = (BoardCanvas.selectedEntry + 1) % menuEntryCount;
                if (menuState != 5 && menuState != 7 && menuState != 6 && menuState != 2) {
                    descriptionWidth = layoutLines(menuTexts[BoardCanvas.selectedEntry + menuEntryCount], 0, menuTexts[BoardCanvas.selectedEntry + menuEntryCount].length(), 110, 70, 5, true);
                }
                return false;
            }
            if ((keys & 0x4000) != 0) {
                BoardCanvas.selectedEntry = (BoardCanvas.selectedEntry + menuEntryCount - 1) % menuEntryCount;
                if (menuState != 5 && menuState != 7 && menuState != 6 && menuState != 2) {
                    descriptionWidth = layoutLines(menuTexts[BoardCanvas.selectedEntry + menuEntryCount], 0, menuTexts[BoardCanvas.selectedEntry + menuEntryCount].length(), 110, 70, 5, true);
                }
                return false;
            }
            if ((keys & 0x3000) != 0) {
                int skipLanguage = "\0\1\2\3\4".length() <= 1 ? 1 : 0;
                int item = BoardCanvas.selectedEntry;
                if (skipLanguage != 0 && BoardCanvas.selectedEntry >= 1) {
                    item++;
                }
                // settings menu entries
                if (menuState == 3) {
                    if (item == 0) {
                        setSoundEnabled(!isSoundEnabled());
                        menuMusicOn = isSoundEnabled();
                        if (!menuMusicOn) {
                            sendSoundCommand(0, 1);
                        } else {
                            handleSoundCommand(0, 0, 1);
                        }
                    } else if (skipLanguage == 0 && item == 1) {
                        if ((keys & 0x1000) != 0) {
                            Game.language = (5 + Game.language - 1) % 5;
                        } else {
                            Game.language = (Game.language + 1) % 5;
                        }
                        Game.loadLanguage();
                        showMenu(3);
                        BoardCanvas.selectedEntry = 1;
                        descriptionWidth = layoutLines(menuTexts[BoardCanvas.selectedEntry + menuEntryCount], 0, menuTexts[BoardCanvas.selectedEntry + menuEntryCount].length(), 110, 70, 5, true);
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
                hideSoftkeys();
                showMenu(0);
                setScreen(0);
                return false;
            }
            if ((keys & 0x400000) != 0) {
                setSoundEnabled(true);
                hideSoftkeys();
                showMenu(0);
                setScreen(0);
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
                itemTextWidth = layoutText("\u0079\u007a\u007b\u007c\u007d\u00a8\u007e\u00a9\u00aa\u00ab\u007f\u0080\u0081\u0082\u0083\u0084\u0085\u0086\u0087\u0088\u0089\u008a"
                        .charAt(itemOrder[itemIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 95, 3, false);
                return false;
            }
            if ((keys & 0x1000) != 0) {
                itemIndex--;
                if (itemIndex == -1) {
                    itemIndex = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - 1;
                }
                leftPressed = true;
                itemTextWidth = layoutText("\u0079\u007a\u007b\u007c\u007d\u00a8\u007e\u00a9\u00aa\u00ab\u007f\u0080\u0081\u0082\u0083\u0084\u0085\u0086\u0087\u0088\u0089\u008a"
                        .charAt(itemOrder[itemIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 95, 3, false);
                return false;
            }
        } else if (screen == 8) {
            if ((keys & 0x4000) != 0) {
                scroll(-1);
                return false;
            }
            if ((keys & 0x8000) != 0) {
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
                nameChar = Game.highScoreNames[nameCursor] - 32;
            } else if ((keys & 0x2000) != 0) {
                nameCursor = (nameCursor + 1) % 3;
                nameChar = Game.highScoreNames[nameCursor] - 32;
            } else if ((keys & 0x10000) != 0) {
                nameCursor = (nameCursor + 1) % 3;
                nameChar = Game.highScoreNames[nameCursor] - 32;
            } else if ((keys & 0x400000) != 0) {
                hideSoftkeys();
                Game.insertScore();
                Game.savePlayerData();
                clearFlag(1);
                setScreen(9);
                showSoftkey(1);
                return false;
            }
            Game.highScoreNames[nameCursor] = (char) (32 + nameChar);
        }
        return true;
    }

    private static boolean checkHold(int key, int period) {
        if (Game.frameCount % period == period - 1 && (Game.heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    static void setScreen(int screen) {
        animFrame = 0;
        BoardCanvas.screen = screen;
        Game.overlayActive = true;
        if (BoardCanvas.screen == 5) {
            layoutText(28, screenWidth - 4, centerY, 3, false);
            hideSoftkeys();
            showSoftkey(8);
            showSoftkey(9);
            return;
        }
        if (BoardCanvas.screen == 8) {
            layoutText(161, screenWidth - 4, screenHeight - 6 - fontHeight(3) - getSoftkeyBarHeight(), 5, true);
            BoardCanvas.scrollBarColor = 15921664;
            return;
        }
        if (BoardCanvas.screen == 10) {
            layoutText(99, screenWidth - 4, screenHeight - getSoftkeyBarHeight() - 8 - fontHeight(3) - 95, 5, false);
            return;
        }
        if (BoardCanvas.screen == 11) {
            int creditsHeight = screenHeight - getSoftkeyBarHeight() - 6 - 47;
            layoutText(159, screenWidth - 4, creditsHeight, 5, false);
            scrollOffset = -creditsHeight;
            return;
        }
        if (BoardCanvas.screen == 13) {
            nameChar = 33;
            for (int position = 0; position < 3; position++) {
                Game.highScoreNames[position] = 'A';
            }
            hideSoftkeys();
            showSoftkey(11);
            return;
        }
        if (BoardCanvas.screen == 4) {
            buildItemOrder();
            itemTextWidth = layoutText("\u0079\u007a\u007b\u007c\u007d\u00a8\u007e\u00a9\u00aa\u00ab\u007f\u0080\u0081\u0082\u0083\u0084\u0085\u0086\u0087\u0088\u0089\u008a"
                    .charAt(itemOrder[itemIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 95, 3, false);
            return;
        }
        if (BoardCanvas.screen == 9) {
            showSoftkey(1);
            return;
        }
        Game.overlayActive = false;
    }

    private static boolean screenCoversBoard() {
        boolean busy = (uiFlags & 1) != 0;
        if (screen == 11 || screen == 4 || screen == 9 || screen == 8 || screen == 10) {
            busy = true;
        }
        return busy;
    }

    private static void drawHint(Graphics graphics) {
        graphics.setClip(boardX, boardY, boardSize, boardSize);
        if (Game.gameState != 3 && Game.gameState != 10) {
            long cell = cellBit(hintFromCol, hintFromRow);
            boolean inBigBlock = hasBits(cell, BIG_BLOCK_LAYER, boardLayers);
            int cursorWidth = inBigBlock ? getImageWidth(108) << 1 : getImageWidth(137);
            int halfWidth = cursorWidth >> 1;
            int fromX = inBigBlock ? bigBlockCell % 6 * 26 + 26 : hintFromCol * 26 + 13;
            int fromY = inBigBlock ? bigBlockCell / 6 * 26 + 26 : hintFromRow * 26 + 13;
            int toX = inBigBlock ? hintToCol * 26 + 26 : hintToCol * 26 + 13;
            int toY = inBigBlock ? hintToRow * 26 + 26 : hintToRow * 26 + 13;
            int drawFromX = boardX + fromX;
            int drawFromY = boardY + fromY;
            int drawToX = boardX + toX;
            int drawToY = boardY + toY;
            if (inBigBlock) {
                drawImageAt(graphics, 108, drawFromX, drawFromY, 40);
                drawImageAt(graphics, 109, drawFromX, drawFromY, 36);
                drawImageAt(graphics, 107, drawFromX, drawFromY, 24);
                drawImageAt(graphics, 110, drawFromX, drawFromY, 20);
            } else {
                drawImageAt(graphics, 137, drawFromX, drawFromY, 3);
            }
            if (hintFromRow == hintToRow) {
                if (hintFromCol != hintToCol) {
                    int rightX = drawFromX + halfWidth;
                    drawImageAt(graphics, 104, rightX, drawToY, 6);
                    drawImageAt(graphics, 103, drawFromX - halfWidth, drawToY, 10);
                }
            } else {
                drawImageAt(graphics, 138, drawToX, drawFromY - halfWidth + 1, 33);
                drawImageAt(graphics, 139, drawToX, drawFromY + halfWidth, 17);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    private static void drawScreen(Graphics graphics) {
        if ((uiFlags & 1) != 0) {
            drawMenuScreen(graphics);
            return;
        }
        if (screen == 5) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawTextBox(graphics, 2, centerY, 2);
            return;
        }
        if (screen != 9 && screen != 13) {
            if (screen == 4) {
                drawGallery(graphics);
                return;
            }
            if (screen == 3) {
                if (Game.gameState != 12 && Game.gameState != 11) {
                    drawHint(graphics);
                    return;
                }
            } else {
                if (screen == 8) {
                    drawHelp(graphics);
                    return;
                }
                if (screen == 10) {
                    drawAbout(graphics);
                    return;
                }
                if (screen == 11) {
                    drawCredits(graphics);
                }
            }
            return;
        }
        drawHighScores(graphics);
    }

    // draws one frame of the item sheets, clipped around (x, y)
    private static void drawItemIcon(Graphics graphics, int item, int x, int y) {
        int image;
        if (item < 8) {
            image = 41;
        } else if (item < 16) {
            image = 38;
        } else {
            image = 36;
        }
        int sheetX = 0;
        if (item % 8 > 3) {
            sheetX = getImageWidth(41) / 2;
        }
        int sheetY = item % 4 * (getImageHeight(41) / 4);
        int left = x - getImageWidth(41) / 4;
        int top = y - getImageHeight(41) / 8;
        graphics.setClip(left, top, getImageWidth(41) / 2, getImageHeight(41) / 4);
        drawImageAt(graphics, image, left - sheetX, top - sheetY, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // collected items first, then the rest
    private static void buildItemOrder() {
        int count = 0;
        for (int item = 0; item < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); item++) {
            if (itemUnlocked[item]) {
                itemOrder[count++] = item;
            }
        }
        for (int item = 0; item < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); item++) {
            if (!itemUnlocked[item]) {
                itemOrder[count++] = item;
            }
        }
    }

    private static void drawGallery(Graphics graphics) {
        int item = itemOrder[itemIndex];
        int iconWidth = getImageWidth(41) / 2;
        int iconHeight = getImageHeight(41) / 4;
        drawBackground(graphics);
        if (itemUnlocked[item]) {
            drawItemIcon(graphics, item, centerX, 85);
            for (int sparkle = 0; sparkle < 16; sparkle += 4) {
                if (sparkles[sparkle + 2] < 0) {
                    sparkles[sparkle + 2] = 10 * (randomInt(2) + 1);
                    sparkles[sparkle] = randomInt(iconWidth) - (iconWidth >> 1);
                    sparkles[sparkle + 1] = randomInt(iconHeight);
                    sparkles[sparkle + 3] = 0;
                } else {
                    sparkles[sparkle + 3] = sparkles[sparkle + 2] / 3;
                    drawTwinkle(graphics, centerX + sparkles[sparkle], 40 + sparkles[sparkle + 1], sparkles[sparkle + 3]);
                    sparkles[sparkle + 2]--;
                }
            }
        } else {
            drawImageAt(graphics, 112, centerX, 40, 17);
        }
        drawCreatures(graphics, 1, 9);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int arrowY = 40 + getImageHeight(112) / 2 - getImageHeight(162) / 2;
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
        drawTextBox(graphics, centerX - (itemTextWidth >> 1), textY, 2);
        int found = Game.countFound();
        int foundLabelWidth = stringWidth(labelTable[100], 5);
        int foundDigitsWidth;
        if (found > 9) {
            foundDigitsWidth = fontCharWidth((char) (48 + found / 10), 5) + fontCharWidth((char) (48 + found % 10), 5);
        } else {
            foundDigitsWidth = fontCharWidth((char) (48 + found), 5);
        }
        int foundLabelX = centerX - (foundLabelWidth + foundDigitsWidth >> 1);
        int foundNumberX = foundLabelX + foundLabelWidth + fontCharWidth(' ', 5);
        int foundY = textY + screenHeight / 6;
        drawIndexedText(graphics, 100, foundLabelX, foundY, 5, 1);
        drawSignedNumber(graphics, found, foundNumberX, foundY, 5);
        int missingLabelWidth = stringWidth(labelTable[101], 5);
        int missingDigitsWidth;
        if ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found > 9) {
            missingDigitsWidth = fontCharWidth((char) (48 + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found) / 10), 5)
                    + fontCharWidth((char) (48 + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found) % 10), 5);
        } else {
            missingDigitsWidth = fontCharWidth((char) (48 + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found)), 5);
        }
        int missingLabelX = centerX - (missingLabelWidth + missingDigitsWidth >> 1);
        int missingNumberX = missingLabelX + missingLabelWidth + fontCharWidth(' ', 5);
        int missingY = foundY + fontHeight(5);
        drawIndexedText(graphics, 101, missingLabelX, missingY, 5, 1);
        drawSignedNumber(graphics, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - found, missingNumberX, missingY, 5);
    }

    private static void drawBackground(Graphics graphics) {
        for (int y = 0; y < screenHeight; y += getImageHeight(102)) {
            drawImageAt(graphics, 102, 0, y, 20);
        }
    }

    private static void drawUnlockNotice(Graphics graphics) {
        if (Game.unlockedItem < 0) {
            return;
        }
        drawDialogFrame(graphics, false);
        drawIndexedText(graphics, 22, centerX, 45, 5, 2);
        drawItemIcon(graphics, Game.unlockedItem, centerX, 98);
        drawIndexedText(graphics, 23, centerX, 48 + fontHeight(5), 5, 2);
        drawIndexedText(graphics, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(Game.unlockedItem), centerX, 114, 5, 2);
    }

    private static void redrawBoard() {
        needsRedraw = true;
        dirtyRows = -1;
        dirtyCols = -1;
    }

    private static void drawDialogFrame(Graphics graphics, boolean withTitle) {
        redrawBoard();
        graphics.setClip(27, 39, 122, 120);
        drawBackground(graphics);
        graphics.setClip(0, 0, screenWidth, 150);
        drawSpriteString(graphics,
                "");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteString(graphics,
                "\u003b\u0019\u0025");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (withTitle) {
            drawIndexedText(graphics, 152, centerX, 45, 5, 2);
            drawTextBox(graphics, 44, 57, 2);
        }
    }

    private static void drawTransition(Graphics graphics) {
        int boardMiddle = boardY + boardHalf;
        int halfFont = fontHeight(3) >> 1;
        int closed = 0;
        int messageY = boardY + boardHalf - halfFont;
        if (Game.subState == 0) {
            return;
        }
        if (Game.subState == 1) {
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
                drawMessageBar(graphics, 11, messageY);
            }
            if (!Game.quickStart && transitionFrame >= 30) {
                Game.subState = 3;
                transitionFrame = 0;
            } else if (Game.quickStart && closed != 0) {
                Game.subState = 4;
                transitionFrame = 0;
            }
        } else if (Game.subState == 3) {
            graphics.setColor(254);
            graphics.fillRect(9, 20, 158, 158);
            slideOffset = transitionFrame;
            drawSlider(graphics);
            drawImageAt(graphics, 128, centerX, boardMiddle, 24);
            drawImageAt(graphics, 128, centerX, boardMiddle, 20);
            drawImageAt(graphics, 129, centerX, boardMiddle, 40);
            drawImageAt(graphics, 129, centerX, boardMiddle, 36);
            drawMessageBar(graphics, 17, messageY - halfFont);
            graphics.setColor(16776960);
            drawSignedNumber(graphics, introGoalCount, centerX - (numberWidth(introGoalCount, 3) >> 1), messageY + halfFont, 3);
            if (introCountPhase == -1) {
                transitionFrame = 0;
                Game.subState = 4;
            }
        } else if (Game.subState == 4) {
            graphics.setColor(254);
            graphics.fillRect(9, 20, 158, 158);
            slideOffset -= transitionFrame;
            drawSlider(graphics);
            drawImageAt(graphics, 128, centerX, boardMiddle, 24);
            drawImageAt(graphics, 128, centerX, boardMiddle, 20);
            drawImageAt(graphics, 129, centerX, boardMiddle, 40);
            drawImageAt(graphics, 129, centerX, boardMiddle, 36);
            drawMessageBar(graphics, 18, messageY);
            if (transitionFrame == 5) {
                transitionFrame = 0;
                Game.subState = 5;
            }
        } else if (Game.subState == 8) {
            drawMessageBar(graphics, 13, messageY);
        } else if (Game.subState == 7) {
            if (shufflesLeft > 0) {
                int lineY = 85 + fontHeight(3);
                drawMessageBar(graphics, -1, 0);
                drawIndexedText(graphics, 14, centerX, 85, 3, 2);
                drawIndexedText(graphics, 15, centerX, lineY, 3, 2);
                int numberX = centerX + (stringWidth(labelTable[15], 3) >> 1) + fontCharWidth(' ', 3);
                drawSignedNumber(graphics, shufflesLeft - 1, numberX, lineY, 3);
                redrawHud = true;
            } else {
                redrawHud = true;
                drawMessageBar(graphics, 16, messageY);
                if (!hintShown) {
                    hintShown = true;
                }
            }
        } else if (Game.subState == 5) {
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
                Game.changeState(4);
                setScreen(1);
            }
        } else if (Game.subState == 10) {
            drawMessageBar(graphics, 12, messageY);
        }
        transitionFrame++;
    }



    private static void drawSlider(final Graphics g) {
        if (Game.sliderHidden) return;
        final int stopY = boardY + (boardSize >> 1) - getImageHeight(161);
        final int riseY = boardY + (boardSize >> 1) - slideOffset * 4;
        final int cx = boardX + (boardSize >> 1);
        final int halfHeight = getImageHeight(161) >> 1;
        if (riseY <= centerY - halfHeight && stopY <= centerY - halfHeight) {
            drawCenteredCreature(g, cx, riseY > stopY ? riseY : stopY, 6, 1, 2, false);
        }
    }

    private static void drawMessageBar(final Graphics g, final int labelId, final int baseline) {
        final int labelTextWidth = (labelId != -1) ? stringWidth(labelTable[labelId], 3) : 80;
        final int capWidth = getImageWidth(143);
        final int capHeight = getImageHeight(143);
        final int barTop = boardY + boardHalf - (capHeight >> 1);
        final int capHalf = capWidth / 2;
        int leftCapX = centerX - labelTextWidth / 2 - screenWidth / 20 - capHalf;
        int rightCapX = centerX + labelTextWidth / 2 + screenWidth / 20;
        // long labels get a narrower margin
        if (labelTextWidth > screenWidth * 2 / 3) {
            leftCapX += screenWidth / 20;
            rightCapX -= screenWidth / 20;
        }
        final int fillX = leftCapX + capHalf;
        final int fillWidth = rightCapX - fillX + 1;
        g.setClip(fillX, barTop, fillWidth, capHeight);
        for (int x = fillX; x < fillX + fillWidth; x += getImageWidth(9)) {
            drawImageAt(g, 9, x, barTop, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(leftCapX, barTop, capHalf, capHeight);
        drawImageAt(g, 143, leftCapX, barTop, Graphics.TOP | Graphics.LEFT);
        g.setClip(rightCapX, barTop, capHalf, capHeight);
        drawImageAt(g, 143, rightCapX - capHalf, barTop, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (labelId != -1) {
            drawIndexedText(g, labelId, centerX, baseline, 3, 2);
        }
    }

    static void showMenu(final int state) {
        Game.inMenu = true;
        lastIndex = -1;
        if (!menuMusicOn) {
            sendSoundCommand(1, 1);
        }
        if (!menuMusicOn) {
            menuMusicOn = true;
            handleSoundCommand(0, 0, 1);
        }
        hideSoftkeys();
        menuState = state;
        String entryLabels = null;
        if (menuState == 0) {
            entryLabels = "\u0020\u001d\u001e\u001f\u0021\042\u0023";
            descriptionLabels = "FGHIJKL";
        }
        else if (menuState == 1) {
            entryLabels = "$%&'";
            descriptionLabels = "VWXY";
            showSoftkey(1);
        }
        else if (menuState == 4) {
            entryLabels = "Z[\\]";
            descriptionLabels = "QRST";
            showSoftkey(1);
        }
        else if (menuState == 3) {
            entryLabels = "8;?BE";
            descriptionLabels = "MNOPU";
            showSoftkey(1);
        }
        else if (menuState == 5 || menuState == 6 || menuState == 7) {
            entryLabels = "*+";
        }
        else if (menuState == 2) {
            entryLabels = "()";
            showSoftkey(1);
        }
        menuEntryCount = entryLabels.length();
        final int[] skippedAt = { -1, -1 };
        if (menuState == 0) {
            if (Game.gameMode < 1) {
                skippedAt[0] = 0;
                --menuEntryCount;
            }
        }
        else if (menuState == 3 && "\0\1\2\3\4".length() <= 1) {
            skippedAt[0] = 1;
            --menuEntryCount;
        }
        int skipShift = 0;
        for (int i = 0; i < menuEntryCount; ++i) {
            if (skippedAt[1] >= 0 && i + 1 >= skippedAt[1]) {
                skipShift = 2;
            }
            else if (skippedAt[0] >= 0 && i >= skippedAt[0]) {
                skipShift = 1;
            }
            menuTexts[i] = labelTable[entryLabels.charAt(i + skipShift)];
            menuTexts[i + menuEntryCount] = labelTable[descriptionLabels.charAt(i + skipShift)];
        }
        menuInputFlags |= 1;
        selectedEntry = 0;
        uiFlags |= 1;
        if (menuState != 5 && menuState != 7 && menuState != 6 && menuState != 2) {
            descriptionWidth = layoutLines(menuTexts[selectedEntry + menuEntryCount], 0, menuTexts[selectedEntry + menuEntryCount].length(), 110, 70, 5, true);
        }
    }

    private static void clearFlag(final int mask) {
        menuInputFlags = (uiFlags &= ~mask);
    }

    private static void setFlag(final int mask) {
        uiFlags |= mask;
    }

    private static void activateMenuEntry() {
        boolean closeMenu = true;
        switch (menuState) {
            case 0: {
                if (menuTexts[selectedEntry] == labelTable[29]) {
                    if (Game.gameMode > 0 && !Game.progressSaved) {
                        Game.saveProgress();
                    }
                    showMenu(1);
                    closeMenu = false;
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[34]) {
                    showMenu(4);
                    closeMenu = false;
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[31]) {
                    hideSoftkeys();
                    Game.loadPlayerData();
                    setScreen(9);
                    showSoftkey(1);
                    creatureTick = 0;
                    for (int i = 0; i < 20; ++i) {
                        creatureFall[i] = 1;
                    }
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[33]) {
                    showMenu(3);
                    closeMenu = false;
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[30]) {
                    hideSoftkeys();
                    setScreen(4);
                    showSoftkey(1);
                    creatureTick = 0;
                    for (int i = 0; i < 20; ++i) {
                        creatureFall[i] = 1;
                    }
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[35]) {
                    showMenu(5);
                    closeMenu = false;
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[69]) {
                    showMenu(7);
                    closeMenu = false;
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[32]) {
                    resumeGame();
                    break;
                }
                closeMenu = false;
                break;
            }
            case 1: {
                int chosenMode;
                if (menuTexts[selectedEntry] == labelTable[36]) {
                    chosenMode = 1;
                    allowMerge = true;
                }
                else if (menuTexts[selectedEntry] == labelTable[37]) {
                    chosenMode = 2;
                }
                else if (menuTexts[selectedEntry] == labelTable[38]) {
                    chosenMode = 3;
                    allowMerge = true;
                }
                else {
                    chosenMode = 4;
                    allowMerge = true;
                }
                boolean saveExists = false;
                if (chosenMode != 2) {
                    String saveName = null;
                    if (chosenMode == 1) {
                        saveName = "g1";
                    }
                    else if (chosenMode == 3) {
                        saveName = "g3";
                    }
                    else if (chosenMode == 4) {
                        saveName = "g4";
                    }
                    saveExists = recordExists(saveName);
                }
                if (!saveExists) {
                    if (chosenMode != 2 && !Game.resourcesLoaded) {
                        Game.pendingMode = chosenMode;
                        Game.startLoading(false);
                    }
                    else {
                        Game.pendingMode = 0;
                        startGame(chosenMode);
                    }
                    break;
                }
                Game.selectedMode = chosenMode;
                showMenu(2);
                closeMenu = false;
                break;
            }
            case 2: {
                if (menuTexts[selectedEntry] == labelTable[40]) {
                    Game.levelIndex = -1;
                    Game.gameMode = Game.selectedMode;
                    savedScreen = 0;
                    Game.resumeState = 4;
                    Game.resumeSubState = 0;
                    savedScore = 0;
                    Game.loadProgress();
                    resumeGame();
                    break;
                }
                showMenu(6);
                closeMenu = false;
                break;
            }
            case 3: {
                if (menuTexts[selectedEntry] == labelTable[69]) {
                    showMenu(7);
                    closeMenu = false;
                    break;
                }
                closeMenu = false;
                break;
            }
            case 4: {
                if (menuTexts[selectedEntry] == labelTable[91]) {
                    closeMenu = true;
                    setScreen(8);
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[93]) {
                    closeMenu = true;
                    setScreen(10);
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[90]) {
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
                setScreen(11);
                closeMenu = true;
                break;
            }
            case 5: {
                if (menuTexts[selectedEntry] == labelTable[42]) {
                    Game.midlet.destroyApp(true);
                }
                else if (menuTexts[selectedEntry] == labelTable[43]) {
                    showMenu(0);
                    closeMenu = false;
                }
                // the reset confirmation check of menu 7 runs here too
                if (menuTexts[selectedEntry] == labelTable[42]) {
                    Game.helpIntroPending = true;
                    Game.helpMovePending = true;
                    Game.helpDropPending = true;
                    Game.helpScorePending = true;
                    Game.helpPuzzlePending = true;
                    Game.helpBonusPending = true;
                    Game.keepData = 0;
                    Game.levelIndex = -1;
                    Game.pendingState = -1;
                    Game.resourcesLoaded = false;
                    showMenu(3);
                    closeMenu = false;
                }
                else if (menuTexts[selectedEntry] == labelTable[43]) {
                    showMenu(3);
                    closeMenu = false;
                }
                break;
            }
            case 6: {
                if (menuTexts[selectedEntry] == labelTable[42]) {
                    if (Game.selectedMode != 2 && !Game.resourcesLoaded) {
                        Game.pendingMode = Game.selectedMode;
                        Game.startLoading(false);
                    }
                    else {
                        startGame(Game.selectedMode);
                    }
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[43]) {
                    showMenu(2);
                    closeMenu = false;
                    break;
                }
                break;
            }
            case 7: {
                if (menuTexts[selectedEntry] == labelTable[42]) {
                    Game.helpIntroPending = true;
                    Game.helpMovePending = true;
                    Game.helpDropPending = true;
                    Game.helpScorePending = true;
                    Game.helpPuzzlePending = true;
                    Game.helpBonusPending = true;
                    Game.keepData = 0;
                    Game.levelIndex = -1;
                    Game.pendingState = -1;
                    Game.resourcesLoaded = false;
                    showMenu(3);
                    closeMenu = false;
                    break;
                }
                if (menuTexts[selectedEntry] == labelTable[43]) {
                    showMenu(3);
                    closeMenu = false;
                    break;
                }
                break;
            }
        }
        if (closeMenu) {
            clearFlag(1);
        }
    }

    private static void clearPopupsAndKeys() {
        clearPopups();
        clearKeys();
    }

    private static void resumeGame() {
        Game.inMenu = false;
        needsRedraw = true;
        dirtyCols = -1;
        dirtyRows = -1;
        clearPopupsAndKeys();
        if (Game.gameMode != 2) {
            menuMusicOn = false;
            sendSoundCommand(0, 1);
            handleSoundCommand(1, 0, 1);
        }
        if (Game.gameMode >= 1) {
            setScreen(savedScreen);
            Game.changeState(Game.resumeState);
            Game.subState = Game.resumeSubState;
            savedLevel = savedScore;
            if (Game.gameState <= 1) {
                Game.changeState(4);
            }
            if (Game.gameState == 12) {
                Game.pendingState = -1;
                Game.gameState = Game.previousState;
                Game.redrawBoard();
            }
            hideSoftkeys();
            showSoftkey(0);
            if (Game.gameMode == 2) {
                if (isLevelCleared(Game.level, Game.subLevel)) {
                    if (Game.gameState != 3) {
                        layoutText(174, 152, fontHeight(5) * 2, 5, false);
                    }
                    else {
                        layoutText(172, 152, fontHeight(5) * 2, 5, false);
                    }
                }
                Game.levelIntroPending = false;
                showSoftkey(7);
            }
            else {
                if (groupCount <= 0 && !findMove(boardLayers)) {
                    Game.changeState(10);
                }
                showSoftkey(2);
            }
            drawn = true;
        }
    }

    static void startGame(final int gameType) {
        needsRedraw = true;
        dirtyCols = -1;
        dirtyRows = -1;
        Game.gameOver = false;
        Game.progressSaved = false;
        paused2 = false;
        Game.gameMode = gameType;
        newGame(gameType);
        hideSoftkeys();
        showSoftkey(0);
        if (gameType == 2) {
            if (Game.helpPuzzlePending) {
                Game.showHelp(6);
            }
            showSoftkey(3);
        }
        else {
            showSoftkey(2);
            if (menuMusicOn) {
                sendSoundCommand(0, 1);
                menuMusicOn = false;
                handleSoundCommand(1, 0, 1);
            }
        }
        Game.inMenu = false;
        drawn = true;
        setScreen(1);
    }

    private static void drawMenuScreen(final Graphics g) {
        boolean showDescription = true;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        ++creatureTick;
        drawCreatures(g, 10, 20);
        g.fillRect(24, 24, 128, 153);
        drawSpriteString(g, "\u003d\u0016\u0016");
        final int titleWidth = getImageWidth(154);
        drawImageAt(g, 154, (screenWidth - titleWidth) / 2, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        final int spacing = fontHeight(3);
        final int cx = centerX;
        int ybot = getImageHeight(154);
        final int ybases = ybot;
        int ty = ybot;
        if (menuState == 3) {
            drawSettingsItems(g);
        }
        else {
            ty -= 3;
            if (menuState == 5) {
                drawIndexedText(g, 24, cx, ty, 3, 2);
                ty += 2 * spacing;
                showDescription = false;
                final int y = centerY + (centerY >> 2);
                drawCenteredCreature(g, centerX + 35, y, 7, 2, 0, true);
                drawCenteredCreature(g, centerX, y, 6, 0, 0, true);
                drawCenteredCreature(g, centerX - 35, y, 4, 1, 0, true);
            }
            if (menuState == 7) {
                layoutText(26, 96, 76, 3, false);
                drawTextBox(g, cx - 48, ybases + 2, 2);
                ty += 4 * spacing;
                showDescription = false;
            }
            if (menuState == 6) {
                layoutText(25, 96, 76, 3, false);
                drawTextBox(g, cx - 48, ybases + 2, 2);
                ty += 4 * spacing;
                showDescription = false;
            }
            else if (menuState == 2) {
                ty += 2 * spacing;
                showDescription = false;
            }
            for (int i = 0; i < menuEntryCount; ++i) {
                if (i == selectedEntry) {
                    ybot = getImageWidth(62);
                    final int iy = ty + (spacing - ybot) / 2;
                    final int iw = stringWidth(menuTexts[i], 3);
                    final int ix = cx - iw / 2 - ybot - ybot / 2;
                    g.setClip(ix, iy, ybot, ybot);
                    // animation frame of the selection markers
                    int markerFrameY = 2 + animFrame / 3 % 5;
                    if (markerFrameY < 5) {
                        markerFrameY *= ybot;
                    }
                    else {
                        markerFrameY = (10 - markerFrameY - 1) * ybot;
                    }
                    drawImageAt(g, "?@A>BCDE?".charAt(2), ix, iy - markerFrameY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    final int ix2 = ix + (iw + 2 * ybot);
                    g.setClip(ix2, iy, ybot, ybot);
                    drawImageAt(g, "?@A>BCDE?".charAt(2), ix2, iy - markerFrameY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                drawAlignedText(g, menuTexts[i], 0, menuTexts[i].length(), cx, ty, 3, 2);
                ty += spacing;
            }
            if (showDescription) {
                if (menuState != 1 && menuState != 4) {
                    drawTextBox(g, centerX - (descriptionWidth >> 1), 130, 2);
                }
                else {
                    drawTextBox(g, centerX - (descriptionWidth >> 1), 110, 2);
                }
            }
        }
        drawCreatures(g, 1, 9);
    }

    private static void drawSettingsItems(final Graphics g) {
        final int spacing = fontHeight(3);
        final int cx = centerX;
        int ty = getImageHeight(154) - 3;
        for (int i = 0; i < menuEntryCount; ++i) {
            if (i == selectedEntry) {
                final int w = getImageWidth(62);
                final int iy = ty + (spacing - w) / 2;
                final int iw = stringWidth(menuTexts[i], 3);
                final int ix = cx - iw / 2 - w - w / 2;
                g.setClip(ix, iy, w, w);
                int markerFrameY = 2 + animFrame / 3 % 5;
                if (markerFrameY < 5) {
                    markerFrameY *= w;
                }
                else {
                    markerFrameY = (10 - markerFrameY - 1) * w;
                }
                drawImageAt(g, "?@A>BCDE?".charAt(2), ix, iy - markerFrameY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                final int ix2 = ix + (iw + 2 * w);
                g.setClip(ix2, iy, w, w);
                drawImageAt(g, "?@A>BCDE?".charAt(2), ix2, iy - markerFrameY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            drawAlignedText(g, menuTexts[i], 0, menuTexts[i].length(), cx, ty, 3, 2);
            ty += spacing;
            if (i == selectedEntry) {
                // current value of the selected option
                String valueText = null;
                if (menuTexts[i] == labelTable[56]) {
                    valueText = labelTable[isSoundEnabled() ? 57 : 58];
                }
                else if (menuTexts[i] == labelTable[59]) {
                    valueText = labelTable["\0\1\2\3\4".charAt(Game.language)];
                }
                else if (menuTexts[i] == labelTable[63]) {
                    valueText = labelTable[(Game.vibration == 0) ? 64 : 65];
                }
                else if (menuTexts[i] == labelTable[66]) {
                    valueText = labelTable[(!Game.hintsEnabled) ? 68 : 67];
                }
                if (valueText != null) {
                    g.setColor(16777215);
                    drawAlignedText(g, valueText, 0, valueText.length(), cx, ty, 6, 2);
                    final int iw = stringWidth(valueText, 6);
                    final int arrowWiggle = animFrame / 2 % 3;
                    for (int j = 4; j >= 0; --j) {
                        final int x1 = cx - iw / 2 - arrowWiggle - 9 + j;
                        final int y2 = ty + (spacing - j) / 2;
                        g.drawLine(x1, y2, x1, y2 + j);
                        final int x2 = cx + iw / 2 + arrowWiggle + 9 - j;
                        g.drawLine(x2, y2, x2, y2 + j);
                    }
                    ty += fontHeight(6);
                }
            }
        }
        drawTextBox(g, centerX - (descriptionWidth >> 1), 125, 2);
    }

    private static void drawHelp(final Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawIndexedText(g, 97, centerX, 2, 3, 2);
        drawTextBox(g, 2, 4 + fontHeight(3), 1);
    }

    private static void drawAbout(final Graphics g) {
        g.setClip(0, 0, screenWidth, BoardCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        final int marginX = (screenWidth - 176) / 2;
        drawCreature(g, marginX, 30, 3);
        drawCreature(g, marginX + 117, 13, 9);
        drawCreature(g, marginX + 18, 16, 2);
        drawCreature(g, marginX + 135, 29, 7);
        drawCreature(g, marginX + 63, 2, 8);
        drawCreature(g, marginX + 103, 31, 6);
        drawCreature(g, marginX + 44, 37, 1);
        drawCreature(g, marginX + 68, 36, 0);
        final int spacing = fontHeight(3);
        final int middleOfText = 125 - 2 * spacing - 20;
        final int w = fontCharWidth('v', 6);
        final int vtextw = stringWidth(labelTable[98], 3);
        drawIndexedText(g, 98, (screenWidth - vtextw) / 2, middleOfText, 3, 1);
        g.setColor(16776960);
        drawAlignedText(g, "v", 0, 1, 1, 0, 6, 1);
        drawAlignedText(g, Game.versionText, 0, Game.versionText.length(), 1 + (w + 1), 0, 6, 1);
        drawTextBox(g, 2, 6 + spacing + 85, 2);
    }

    private static void drawCredits(final Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        final int marginX = (screenWidth - 176) / 2;
        g.setClip(0, 51, screenWidth, screenHeight - 51 - getSoftkeyBarHeight());
        drawTextBox(g, 2, 51 - scrollOffset, 2);
        drawCreature(g, marginX, 30, 3);
        drawCreature(g, marginX + 117, 13, 9);
        drawCreature(g, marginX + 18, 16, 2);
        drawCreature(g, marginX + 135, 29, 7);
        drawCreature(g, marginX + 63, 2, 8);
        drawCreature(g, marginX + 103, 31, 6);
        drawCreature(g, marginX + 44, 37, 1);
        drawCreature(g, marginX + 68, 36, 0);
    }

    private static void drawHighScores(Graphics g) {
        int lineH = fontHeight(1);
        g.setClip(0, 0, BoardCanvas.screenWidth, BoardCanvas.screenHeight);
        int spaceWidth = fontCharWidth(' ', 1);
        drawBackground(g);
        drawCreatures(g, 1, 9);
        drawImageAt(g, 155, 0, 0, 20);
        drawImageAt(g, 156, BoardCanvas.screenWidth, 0, 24);
        drawIndexedText(g, 94, centerX, 16, 1, 2);
        int y = 24;
        if (screen == 9) {
            int slideMax = canvasWidth / 2;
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
        if (screen == 13) {
            int titleY = 24 + lineH;
            drawIndexedText(g, 96, centerX, titleY, 1, 2);
            int entryY = titleY + (lineH + lineH);
            int nameWidth = charsWidth(Game.highScoreNames, 0, 3, 1) + spaceWidth;
            int cursorX = centerX - nameWidth + charsWidth(Game.highScoreNames, 0, nameCursor, 1);
            drawSignedNumber(g, Game.highScores[0], centerX, entryY, 1);
            drawChars(g, Game.highScoreNames, 0, 3, centerX - nameWidth, entryY, 1);
            int arrowWidth = getImageWidth(23) >> 1;
            g.setClip(cursorX, entryY - getImageHeight(23), arrowWidth, getImageHeight(23));
            drawImageAt(g, 23, cursorX - arrowWidth, entryY - getImageHeight(23), 20);
            g.setClip(cursorX, entryY + lineH, arrowWidth, getImageHeight(23));
            drawImageAt(g, 23, cursorX, entryY + lineH, 20);
        }
    }

    static boolean unlockItem(int index) {
        if (!itemUnlocked[index]) {
            Game.unlockedMask |= 1 << index;
            for (int i = 0; i < popupX.length; i++) {
                popupAge[i] = -1;
            }
            itemUnlocked[index] = true;
            return true;
        }
        return false;
    }

    private static void drawCreatures(Graphics g, int start, int end) {
        boolean sad = (uiFlags & 1) != 0 && menuState == 5;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (randomInt(20) == 0) {
            blinkingCreature = start + randomInt(start - end) - 1;
            creatureGaze[blinkingCreature] = (short) randomInt(5);
        } else {
            blinkingCreature = -1;
        }
        for (int index = end - 1; index >= start - 1; index--) {
            short creatureX = (short) "\ufffa\u0004\u0096\u0002\ufffe\u0034\u0098\u0032\ufff6\u0060\u009a\u0062\ufffc\u0092\u0096\u008e\u0096\u00ae\u0006\u001c\u008c\u0018\u0006\u004c\u0092\u004a\u0002\u0078\u0096\u0078\u001c\u00a8\u003e\u00aa\u0064\u00ac\u007e\u00a8\ufffa\u00ac"
                    .charAt(index * 2);
            int creatureY = Math.min((short) "\ufffa\u0004\u0096\u0002\ufffe\u0034\u0098\u0032\ufff6\u0060\u009a\u0062\ufffc\u0092\u0096\u008e\u0096\u00ae\u0006\u001c\u008c\u0018\u0006\u004c\u0092\u004a\u0002\u0078\u0096\u0078\u001c\u00a8\u003e\u00aa\u0064\u00ac\u007e\u00a8\ufffa\u00ac"
                    .charAt(index * 2 + 1),
                    (short) "\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\u0000\uffd8\u0003\uffd8\u0006\uffd8\u0009\uffd8\u000c\uffd8\u000f\uffd8\u0012\uffd8\u0015\uffd8\u0018\uffd8\u001b\uffd8\u001e\uffd8"
                    .charAt(index * 2 + 1) + creatureFall[index]);
            if ((short) "\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\uffff\uffd8\u0000\uffd8\u0003\uffd8\u0006\uffd8\u0009\uffd8\u000c\uffd8\u000f\uffd8\u0012\uffd8\u0015\uffd8\u0018\uffd8\u001b\uffd8\u001e\uffd8"
                    .charAt(index * 2) < creatureTick && creatureY
                    < (short) "\ufffa\u0004\u0096\u0002\ufffe\u0034\u0098\u0032\ufff6\u0060\u009a\u0062\ufffc\u0092\u0096\u008e\u0096\u00ae\u0006\u001c\u008c\u0018\u0006\u004c\u0092\u004a\u0002\u0078\u0096\u0078\u001c\u00a8\u003e\u00aa\u0064\u00ac\u007e\u00a8\ufffa\u00ac"
                    .charAt(index * 2 + 1)) {
                creatureFall[index] += (short) Math.min(creatureFall[index] + 1, 20);
            }
            g.setClip(creatureX, creatureY,
                    getImageWidth("\u0085\u0086\u0087\u0088\u008c\u008e\u00a1\u0090\u0091\u0092\u0093\u0094\u0097\u0098\u0099\u009d\u009e\u009f\u00a0\u00a4"
                    .charAt(index)),
                    getImageHeight("\u0085\u0086\u0087\u0088\u008c\u008e\u00a1\u0090\u0091\u0092\u0093\u0094\u0097\u0098\u0099\u009d\u009e\u009f\u00a0\u00a4"
                    .charAt(index)));
            drawImageAt(g,
                    "\u0085\u0086\u0087\u0088\u008c\u008e\u00a1\u0090\u0091\u0092\u0093\u0094\u0097\u0098\u0099\u009d\u009e\u009f\u00a0\u00a4"
                    .charAt(index), creatureX, creatureY, 20);
            if (index != blinkingCreature) {
                short mouthFrame = (short) "\u0000\u0000\u0001\u0000\u0002\u0000\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0002\u0001\u0002\u0002\u0002\u0000\u0000\u0001\u0000\u0002\u0000\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0002\u0001\u0002\u0002\u0002\u0000\u0000\u0001\u0000"
                        .charAt(index * 2);
                short mouthFrameY = (short) "\u0000\u0000\u0000\n\u0000\u0014".charAt(mouthFrame * 2 + 1);
                short mouthWidth = (short) "\u000e\n\u000e\n\u000e\n".charAt(mouthFrame * 2);
                short mouthHeight = (short) "\u000e\n\u000e\n\u000e\n".charAt(mouthFrame * 2 + 1);
                int mouthX = creatureX
                        + (short) "\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012"
                        .charAt(index * 2);
                int mouthY = creatureY
                        + (short) "\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012"
                        .charAt(index * 2 + 1);
                g.setClip(mouthX, mouthY, mouthWidth, mouthHeight);
                drawImageAt(g, sad ? 7 : 132, mouthX, mouthY - mouthFrameY, 20);
                short eyeFrame = (short) "\u0000\u0000\u0001\u0000\u0002\u0000\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0002\u0001\u0002\u0002\u0002\u0000\u0000\u0001\u0000\u0002\u0000\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0002\u0001\u0002\u0002\u0002\u0000\u0000\u0001\u0000"
                        .charAt(index * 2 + 1);
                short eyeFrameY = (short) "\u0000\u0000\u0000\u0004\u0000\u0008".charAt(eyeFrame * 2 + 1);
                short eyeWidth = (short) "\u0004\u0004\u0004\u0004\u0004\u0004".charAt(eyeFrame * 2);
                short eyeHeight = (short) "\u0004\u0004\u0004\u0004\u0004\u0004".charAt(eyeFrame * 2 + 1);
                int eyeIndex = mouthFrame
                        * ("\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001"
                        .length() / eyeTableRows) + creatureGaze[index] * 2;
                int leftEyeX = mouthX
                        + (short) "\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001"
                        .charAt(eyeIndex);
                int leftEyeY = mouthY
                        + (short) "\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001"
                        .charAt(eyeIndex + 1);
                g.setClip(leftEyeX, leftEyeY, eyeWidth, eyeHeight);
                drawImageAt(g, 18, leftEyeX, leftEyeY - eyeFrameY, 20);
                int rightEyeX = mouthX
                        + (short) "\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001"
                        .charAt(eyeIndex);
                int rightEyeY = mouthY
                        + (short) "\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001"
                        .charAt(eyeIndex + 1);
                g.setClip(rightEyeX, rightEyeY, eyeWidth, eyeHeight);
                drawImageAt(g, 18, rightEyeX, rightEyeY - eyeFrameY, 20);
            } else {
                int mouthX = creatureX
                        + (short) "\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012"
                        .charAt(index * 2);
                int mouthY = creatureY
                        + (short) "\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012"
                        .charAt(index * 2 + 1);
                g.setClip(mouthX, mouthY, getImageWidth(82), getImageHeight(82));
                drawImageAt(g, 82, mouthX, mouthY, 20);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawCreature(Graphics g, int x, int y, int index) {
        boolean sad = (uiFlags & 1) != 0 && menuState == 5;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y,
                getImageWidth("\u0085\u0086\u0087\u0088\u008c\u008e\u00a1\u0090\u0091\u0092\u0093\u0094\u0097\u0098\u0099\u009d\u009e\u009f\u00a0\u00a4"
                .charAt(index)),
                getImageHeight("\u0085\u0086\u0087\u0088\u008c\u008e\u00a1\u0090\u0091\u0092\u0093\u0094\u0097\u0098\u0099\u009d\u009e\u009f\u00a0\u00a4"
                .charAt(index)));
        drawImageAt(g,
                "\u0085\u0086\u0087\u0088\u008c\u008e\u00a1\u0090\u0091\u0092\u0093\u0094\u0097\u0098\u0099\u009d\u009e\u009f\u00a0\u00a4"
                .charAt(index), x, y, 20);
        short mouthFrame = (short) "\u0000\u0000\u0001\u0000\u0002\u0000\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0002\u0001\u0002\u0002\u0002\u0000\u0000\u0001\u0000\u0002\u0000\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0002\u0001\u0002\u0002\u0002\u0000\u0000\u0001\u0000"
                .charAt(index * 2);
        short mouthFrameY = (short) "\u0000\u0000\u0000\n\u0000\u0014".charAt(mouthFrame * 2 + 1);
        short mouthWidth = (short) "\u000e\n\u000e\n\u000e\n".charAt(mouthFrame * 2);
        short mouthHeight = (short) "\u000e\n\u000e\n\u000e\n".charAt(mouthFrame * 2 + 1);
        int mouthX = x
                + (short) "\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012"
                .charAt(index * 2);
        int mouthY = y
                + (short) "\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012\u0005\n\u0007\u000e\u0009\u0012"
                .charAt(index * 2 + 1);
        g.setClip(mouthX, mouthY, mouthWidth, mouthHeight);
        drawImageAt(g, sad ? 7 : 132, mouthX, mouthY - mouthFrameY, 20);
        short eyeFrame = (short) "\u0000\u0000\u0001\u0000\u0002\u0000\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0002\u0001\u0002\u0002\u0002\u0000\u0000\u0001\u0000\u0002\u0000\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0002\u0001\u0002\u0002\u0002\u0000\u0000\u0001\u0000"
                .charAt(index * 2 + 1);
        short eyeFrameY = (short) "\u0000\u0000\u0000\u0004\u0000\u0008".charAt(eyeFrame * 2 + 1);
        short eyeWidth = (short) "\u0004\u0004\u0004\u0004\u0004\u0004".charAt(eyeFrame * 2);
        short eyeHeight = (short) "\u0004\u0004\u0004\u0004\u0004\u0004".charAt(eyeFrame * 2 + 1);
        int eyeIndex = mouthFrame
                * ("\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001"
                .length() / eyeTableRows) + creatureGaze[index] * 2;
        int leftEyeX = mouthX
                + (short) "\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001"
                .charAt(eyeIndex);
        int leftEyeY = mouthY
                + (short) "\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001"
                .charAt(eyeIndex + 1);
        g.setClip(leftEyeX, leftEyeY, eyeWidth, eyeHeight);
        drawImageAt(g, 18, leftEyeX, leftEyeY - eyeFrameY, 20);
        int rightEyeX = mouthX
                + (short) "\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001"
                .charAt(eyeIndex);
        int rightEyeY = mouthY
                + (short) "\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001"
                .charAt(eyeIndex + 1);
        g.setClip(rightEyeX, rightEyeY, eyeWidth, eyeHeight);
        drawImageAt(g, 18, rightEyeX, rightEyeY - eyeFrameY, 20);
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
        resetEffects();

        // Table of cosine/sine pairs at evenly spaced angles
        int step = fixedDiv(6432, 16384);
        int angle = 0;
        for (int i = 0; i < cosSinTable.length; i += 2) {
            cosSinTable[i + 0] = cosine(angle);
            cosSinTable[i + 1] = sine(angle);
            angle += step;
        }
    }

    static void resetEffects() {
        clearPopups();
        for (int i = 0; i < 30; i++) {
            glintCells[i] = -1;
            glintX[i] = -1;
            glintY[i] = -1;
            glintFrames[i] = -1;
        }

        for (int i = 0; i < 40; i++) {
            sparks[i] = -1;
        }

        for (int i = 0; i < 32; i++) {
            starSparkles[i] = -1;
        }

        for (int i = 0; i < 16; i++) {
            tearDrops[i] = -1;
        }
    }

    static void completeInit() {
        computeLayout();
        resetLayout();
        loadPuzzleSets();
        bonusPopupWidth = getImageWidth(141);
        comboPopupWidth = getImageWidth(60);
    }

    private static void computeLayout() {
        barUnitWidth = getImageWidth(12);
        barUnitWidth /= "\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009".length();
        barHeight = getImageHeight(12);
        poofWidth = getImageWidth(6);
        cellCycle = getImageHeight(74);
        cellCycle /= 26;
        cellCycle = cellCycle * 2 - 2;
        cellAnimHalfCycle = cellCycle / 2;
        bonusHeight = fontHeight(3);
        digitCellWidth = getImageWidth(19) / digitSheetColumns;
        digitCellHeight = getImageHeight(19) / 4;
    }

    private static void paintFrame(Graphics g) {
        try {
            if (Game.interrupted) {
                if (screen != 5) {
                    g.setClip(0, 0, BoardCanvas.canvasWidth, canvasHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, BoardCanvas.canvasWidth, canvasHeight);
                    drawIndexedText(g, 32, centerX, centerY, 3, 2);
                    hideSoftkeys();
                    showSoftkey(1);
                    return;
                }
                Game.interrupted = false;
            }
            if (Game.initialized) {
                if (!screenCoversBoard()) {
                    paintBoard(g);
                }
                drawScreen(g);
                drawUnlockNotice(g);
                if (Game.menuOpen) {
                    endlessCleared = 0;
                    drawMessagePanel(g);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void paintBoard(Graphics graphics) {
        if (Game.gameState == 3 && !needsRedraw) {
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
            if ((1 << line & dirtyCols) != 0) {
                offscreenGraphics.fillRect(boardX + line * 26, boardY, 26, boardSize);
            }
            if ((1 << line & dirtyRows) != 0) {
                offscreenGraphics.fillRect(boardX, boardY + line * 26, boardSize, 26);
            }
        }
        if (Game.gameState == 8) {
            drawSelection(offscreenGraphics);
            drawCells(offscreenGraphics, Game.stateTicks + 1, boardX, boardY);
            drawImageIfPresent(graphics, backBuffer, boardX, boardY, 20);
        } else {
            if (Game.gameState == 0) {
                return;
            }
            drawSelection(offscreenGraphics);
            drawTiles(offscreenGraphics, boardX, boardY);
            drawImageIfPresent(graphics, backBuffer, boardX, boardY, 20);
            dirtyCols = 0;
            dirtyRows = 0;
            markDirtyLines();
            if (outlinedGroups > 0 && multiplier < 2 && Game.gameState != 5) {
                drawPaths(graphics);
            }
            drawBoardOverlay(graphics);
        }
        if (Game.gameState != 8) {
            for (int cell = 0; cell < 36; cell++) {
                long mask = 1L << cell;
                if ((mask & boardLayers[STAR_LAYER]) != 0L) {
                    int column = cell % 6;
                    int row = cell / 6;
                    int left = boardX + column * 26;
                    int top = boardY + row * 26;
                    int deltaX = 0;
                    int deltaY = 0;
                    if (slideColumn != column && slideColumnPair != column) {
                        if (slideRow == row || slideRowPair == row) {
                            deltaX = rowSlideOffset;
                            // draw the copy that wraps around the row edge
                            if (column == 5 && rowSlideOffset < 0) {
                                drawMarkers(graphics, cell - 5, left + deltaX + 26, top + 0);
                            } else if (column == 0 && rowSlideOffset > 0) {
                                drawMarkers(graphics, cell + 6 - 1, left - 26 + deltaX, top + 0);
                            }
                        }
                    } else {
                        deltaY = columnSlideOffset;
                        // draw the copy that wraps around the column edge
                        if (row == 5 && columnSlideOffset < 0) {
                            drawMarkers(graphics, cell - 30, left + 0, top + deltaY + 26);
                        } else if (row == 0 && columnSlideOffset > 0) {
                            drawMarkers(graphics, cell + 30, left + 0, top - 26 + deltaY);
                        }
                    }
                    drawMarkers(graphics, cell, left + deltaX, top + deltaY);
                }
            }
        }
        drawDebris(graphics, -1);
        drawClearFlashes(graphics);
        drawShuffleIcons(graphics);
        if (Game.gameMode == 2 && Game.gameState != 12 && isLevelCleared(Game.level, Game.subLevel) && !Game.bannerHidden) {
            graphics.setColor(32512);
            graphics.fillRect(boardX, boardY + boardHalf - fontHeight(3) - 3, boardSize, fontHeight(3) * 3 + 6);
            if (Game.gameState == 3) {
                drawIndexedText(graphics, 21, boardX + boardHalf, boardY + boardHalf - fontHeight(3), 3, 2);
                drawTextBox(graphics, boardX + 2, boardY + boardHalf, 2);
            } else {
                drawIndexedText(graphics, 173, boardX + boardHalf, boardY + boardHalf - fontHeight(3), 3, 2);
                drawTextBox(graphics, boardX + 2, boardY + boardHalf, 2);
            }
        }
        if (Game.gameMode != 2 && (Game.gameState == 3 || Game.gameState == 10)) {
            drawTransition(graphics);
        }
        if (Game.gameState == 11) {
            drawMenuScreen(graphics);
        } else if (Game.gameState == 12 && multiplier == 1) {
            drawDialogFrame(graphics, true);
        }
        drawPanels(graphics);
        drawPopups(graphics);
        drawParticles(graphics);
        drawLockPulses(graphics);
        needsRedraw = false;
        if (Game.gameMode == 4) {
            drawStageBar(graphics);
        }
        if (Game.gameState != 3 && Game.gameState != 0 && newLockCells != 0L) {
            drawRings(graphics);
        }
    }

    private static void drawSpriteString(Graphics graphics, String layout) {
        // every three chars hold an image index, x and y
        for (int index = 0; index < layout.length(); index += 3) {
            drawImageAt(graphics, (short) layout.charAt(index), (short) layout.charAt(index + 1), (short) layout.charAt(index + 2), 20);
        }
    }

    /**
     * Draws a level preview
     * @param graphics the graphics object
     * @param midX the centre x
     * @param top the top y
     * @param cellSize the size of a cell
     * @param setIndex the index of the level set
     * @param levelIndex the index of the level
     */
    private static void drawLevelPreview(Graphics graphics, int midX, int top, int cellSize, int setIndex, int levelIndex) {
        int step = cellSize + 1;
        int layerStart = STORED_COLORS * 3;
        int previewSize = 6 * (cellSize + 1);
        int levelStart = levelIndex * 50;
        String data = puzzleSets[setIndex];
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
        short bigCell = (short) data.charAt(levelStart + BIG_BLOCK_OFFSET) != -1 ? (short) data.charAt(levelStart + BIG_BLOCK_OFFSET + 1) : -1;
        for (int layer = 0; layer < STORED_COLORS; layer++) {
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
        if (isLevelCleared(setIndex, levelIndex) && (Game.selectingLevel || Game.subLevel != levelIndex)) {
            drawImageAt(graphics, 13, midX, top + (previewSize >> 1), 3);
        }
        if (levelIndex == Game.subLevel && Game.selectingLevel) {
            // arrows blink every other call
            if (blinkCounter == 1) {
                arrowShift = getImageWidth(150) >> 1;
                verticalShift = getImageWidth(11) >> 1;
                blinkCounter = 0;
            } else {
                blinkCounter++;
            }
            int bottom = top + previewSize;
            graphics.setClip(left, middleY - (getImageHeight(150) >> 1), getImageWidth(150) >> 1, getImageHeight(150));
            drawImageAt(graphics, 150, left - arrowShift, middleY, 6);
            graphics.setClip(right - (getImageWidth(149) >> 1), middleY - (getImageHeight(149) >> 1) - 1, getImageWidth(149) >> 1, getImageHeight(149));
            drawImageAt(graphics, 149, right + arrowShift, middleY, 10);
            if (opensNextSet(setIndex) && setIndex != puzzleSetCount - 1) {
                graphics.setClip(midX - (getImageWidth(11) >> 2) - 1, top, getImageWidth(11) >> 1, getImageHeight(11));
                drawImageAt(graphics, 11, midX + (getImageWidth(11) >> 2) - verticalShift - 1, top, 17);
            }
            if (setIndex != 0) {
                graphics.setClip(midX - (getImageWidth(10) >> 2) - 1, bottom - getImageHeight(10), getImageWidth(10) >> 1, getImageHeight(10));
                drawImageAt(graphics, 10, midX + (getImageWidth(10) >> 2) - verticalShift - 1, bottom - getImageHeight(10), 17);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawPanels(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (needsRedraw || Game.gameState == 3) {
            if (Game.gameMode == 2) {
                drawSpriteString(graphics, puzzleFrameLayouts[boardFrameChoice]);
                drawSpriteString(graphics,
                        "");
                drawScoreBar(graphics);
                for (int slot = 0; slot < puzzlesPerSet; slot++) {
                    int level = (slot + Game.subLevel + 3) % puzzlesPerSet;
                    if (Game.subLevel == level) {
                        drawLevelPreview(graphics, 30 + 30 * slot, previewY, 3, Game.level, level);
                    } else {
                        drawLevelPreview(graphics, 30 + 30 * slot, previewY, 1, Game.level, level);
                    }
                }
            } else if (Game.gameMode == 4) {
                int frame = tickCount() / 10 % 4;
                drawSpriteString(graphics, boardFrameLayouts[frame]);
                drawSpriteString(graphics,
                        "\u003a\u001e\u00c1");
                drawScoreBar(graphics);
            } else {
                drawSpriteString(graphics, boardFrameLayouts[boardFrameChoice]);
                drawSpriteString(graphics,
                        "\u003a\u001e\u00c1");
                drawScoreBar(graphics);
            }
        }
        if (sparks[0] != -1) {
            drawSparks(graphics);
        }
        if (Game.showProgress || Game.gameMode == 4 || Game.gameMode == 1 || Game.gameMode == 3 || Game.gameState == 10) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (Game.showProgress || Game.level > 0) {
                int percent;
                if (Game.gameMode == 4) {
                    // each stage needs 10 more points than the one before
                    int threshold = 0;
                    int stage = 0;
                    for (; threshold <= endlessCleared; threshold += 200 + 10 * stage) {
                        stage++;
                    }
                    int stageStart = threshold - (200 + 10 * stage);
                    stage--;
                    percent = (endlessCleared - stageStart) * 100 / (200 + stage * 10 + 10);
                } else {
                    percent = collectedCount * 100 / progressMax;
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
            drawImageAt(graphics, 20, 15, 189 - frameOffset, 20);
            if (Game.stateTicks % 2 == 0) {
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
            int column = colCursor;
            int row = rowCursor;
            if (Game.gameState == 9) {
                graphics.setColor(8323072);
                if (column > -1) {
                    int span = pairedColumnSide(column, boardLayers);
                    if (span != 0) {
                        graphics.fillRect(boardX + bigBlockCell % 6 * 26 + 4, boardY, 44, boardSize);
                    } else {
                        graphics.fillRect(boardX + column * 26 + 4, boardY, 18, boardSize);
                    }
                } else {
                    int span = pairedRowSide(row, boardLayers);
                    if (span != 0) {
                        graphics.fillRect(boardX, boardY + bigBlockCell / 6 * 26 + 4, boardSize, 44);
                    } else {
                        graphics.fillRect(boardX, boardY + row * 26 + 4, boardSize, 18);
                    }
                }
            } else if (Game.gameState == 5 || screen == 1 || screen == 3) {
                if (shiftFinished) {
                    return;
                }
                if (column > -1) {
                    pulseFrame = Game.gameMode == 2 ? 3 : Math.abs(3 - Math.abs(columnPulse % 6));
                    int arrowFrameY = getImageHeight(125) - 16 - 16 * pulseFrame;
                    int cornerTopY = 35 * pulseFrame;
                    int cornerBottomY = getImageHeight(121) - 35 - cornerTopY;
                    int span = pairedColumnSide(column, boardLayers);
                    for (int rowIndex = -1; rowIndex < 6; rowIndex++) {
                        int x = boardX + column * 26 + 2;
                        int y = boardY + rowIndex * 26 + 18 + columnSlideOffset;
                        if (span == 0) {
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, y, 22, 16);
                            drawImageAt(graphics, 125, x, y - arrowFrameY, 20);
                        } else {
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, y, 22, 16);
                            drawImageAt(graphics, 125, x, y - arrowFrameY, 20);
                            int pairedX = boardX + (column + span) * 26 + 2;
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(pairedX, y, 22, 16);
                            drawImageAt(graphics, 126, pairedX, y - arrowFrameY, 20);
                        }
                    }
                    if (span != 0) {
                        int cellLeft = boardX + bigBlockCell % 6 * 26;
                        int cellTop = boardY + bigBlockCell / 6 * 26;
                        int leftX = cellLeft + 2;
                        int upperY = cellTop - 8 + columnSlideOffset;
                        int rightX = cellLeft + 52 - 2;
                        int lowerY = cellTop + 2 + 26 + columnSlideOffset;
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(leftX, upperY, 22, 35);
                        drawImageAt(graphics, 121, leftX, upperY - cornerTopY, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(leftX, lowerY, 22, 35);
                        drawImageAt(graphics, 120, leftX, lowerY - cornerBottomY - 2, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(rightX - 22, upperY, 22, 35);
                        drawImageAt(graphics, 123, rightX, upperY - cornerTopY, 24);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(rightX - 22, lowerY, 22, 35);
                        drawImageAt(graphics, 122, rightX, lowerY - cornerBottomY - 2, 24);
                    }
                } else if (row > -1) {
                    pulseFrame = Game.gameMode == 2 ? 3 : Math.abs(3 - Math.abs(rowPulse % 6));
                    int frameY = 22 * pulseFrame;
                    int arrowFrameY = getImageHeight(113) - 22 - frameY;
                    int span = pairedRowSide(row, boardLayers);
                    for (int columnIndex = -1; columnIndex < 6; columnIndex++) {
                        int x = boardX + columnIndex * 26 + 18 + rowSlideOffset;
                        int y = boardY + row * 26 + 2;
                        if (span == 0) {
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, y, 16, 22);
                            drawImageAt(graphics, 113, x, y - arrowFrameY, 20);
                        } else {
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, y, 16, 22);
                            drawImageAt(graphics, 113, x, y - arrowFrameY, 20);
                            int pairedY = boardY + (row + span) * 26 + 2;
                            graphics.setClip(0, 0, width, height);
                            graphics.clipRect(x, pairedY, 16, 22);
                            drawImageAt(graphics, 114, x, pairedY - frameY, 20);
                        }
                    }
                    if (span != 0) {
                        int cellLeft = boardX + bigBlockCell % 6 * 26;
                        int cellTop = boardY + bigBlockCell / 6 * 26;
                        int leftX = cellLeft - 8 + rowSlideOffset;
                        int upperY = cellTop + 2;
                        int rightX = cellLeft + 52 + rowSlideOffset + 8;
                        int lowerY = cellTop + 26 + 2;
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(leftX, upperY, 35, 22);
                        drawImageAt(graphics, 70, leftX, upperY - arrowFrameY, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(leftX, lowerY, 35, 22);
                        drawImageAt(graphics, 71, leftX, lowerY - frameY, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(rightX - 35, upperY, 35, 22);
                        drawImageAt(graphics, 72, rightX, upperY - arrowFrameY, 24);
                        graphics.setClip(0, 0, width, height);
                        graphics.clipRect(rightX - 35, lowerY, 35, 22);
                        drawImageAt(graphics, 73, rightX, lowerY - frameY, 24);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawMarkers(Graphics graphics, int cell, int x, int y) {
        if (hasBits(1L << cell, MATCHED_LAYER, boardLayers)) {
            y -= markerLift;
        }
        // sparkle entries are five ints each: x, y, ..., frame
        for (int entry = 0; entry < 40; entry += 5) {
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            int frameX = starSparkles[entry + 4] / 3 * 7;
            int sparkleX = x + 13 + starSparkles[entry + 0];
            int sparkleY = y + 13 + starSparkles[entry + 1];
            graphics.clipRect(sparkleX, sparkleY, 7, 7);
            drawImageAt(graphics, 37, sparkleX - frameX, sparkleY, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

	private static void drawTiles(final Graphics g, final int originX, final int originY)
	{
		bigSymbolPending = true;

		g.setClip(originX, originY, boardSize, boardSize);

		for (int i = 0; i < 36; ++i) {
			final long mask = 1L << i;
			final boolean inBigBlock = (boardLayers[BIG_BLOCK_LAYER] & mask) != 0;

			if ((findColor(mask, boardLayers) != -1)
					|| (hasBits(mask, REMOVED_LAYER, boardLayers))) {
				final int col = i % 6, row = i / 6, cellOffsetX = (col * 26), cellOffsetY = (row * 26), cellX = originX
						+ cellOffsetX, cellY = originY + cellOffsetY;

				if (allColumnsShift
						|| (((1 << col) & dirtyCols) != 0)
						|| (((1 << row) & dirtyRows) != 0)) {
					int slideDx = 0, slideDy = 0;

					if (allColumnsShift
							|| slideColumn == col
							|| slideColumnPair == col) {
						slideDy = columnSlideOffset;
						if (allColumnsShift && col % 2 == 0) {
							slideDy = -slideDy;
						}
						if (row == 5 && slideDy < 0) {
							if (i == (bigBlockCell + 6)) {
								drawCellFrame(g, i - 30, cellX, 26 + slideDy + cellY,
										-1, false);

								drawCellFrame(g, i + 1 - 30, cellX + 26,
										26 + slideDy + cellY,
										-1, false);
							} else {
								drawCellFrame(g, i - 30, cellX, 26 + slideDy + cellY,
										-1, inBigBlock);
							}
						} else if (row == 0 && slideDy > 0) {
							if (i == bigBlockCell) {
								drawCellFrame(g, i + 30, cellX, originY - 26 + slideDy,
										-1, false);

								drawCellFrame(g, i + 1 + 30, cellX + 26,
										originY - 26 + slideDy,
										-1, false);
							} else {
								drawCellFrame(g, i + 30, cellX, originY - 26 + slideDy,
										-1, inBigBlock);
							}
						}
					}

					if ((row == slideRow)
							|| (row == slideRowPair)) {
						slideDx = rowSlideOffset;
						if (col == 5 && slideDx < 0) {
							if (i == (bigBlockCell + 1)) {

								drawCellFrame(g, i - 5,
										26 + slideDx + cellX, cellY,
										-1, false);

								drawCellFrame(g,
										i - 5 + 6,
										26 + slideDx + cellX, 26 + slideDy
										+ cellY,
										-1, false);

							} else {
								drawCellFrame(g, i - 5,
										26 + slideDx + cellX, cellY,
										-1, inBigBlock);
							}
						} else if (col == 0 && slideDx > 0) {
							if (i == bigBlockCell) {

								drawCellFrame(
										g,
										i + 6 - 1,
										-26 + slideDx + originX,
										cellY,
										-1, false);

								drawCellFrame(
										g,
										i + 6 - 1 + 6,
										-26 + slideDx + originX,
										26 + cellY,
										-1, false);

							} else {
								drawCellFrame(
										g,
										i + 6 - 1,
										-26 + slideDx + originX,
										cellY,
										-1, inBigBlock);
							}
						}
					}

					drawCellSprite(g, i, cellX + slideDx, cellY + slideDy, -1, inBigBlock);
				}
			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawShuffleIcons(final Graphics g) {
		final int iconsWidth = getImageWidth(40) * shufflesLeft;
		int iconX = (canvasWidth - iconsWidth) / 2;

		for (int k = 0; k < shufflesLeft; ++k, iconX += getImageWidth(40)) {
			if ((shufflePoofFrame == -1)
					|| (((shufflePoofFrame != -1) && (k != shufflesLeft - 1))
							)) {
				drawImageAt(g,
						40,
						iconX,
						181, 
						Graphics.TOP | Graphics.LEFT);
			} else if (shufflePoofFrame != -1) {
				final int poofRise = "\u0010\u0010\u0010\u0010\u0010\u0010\u0010\u0010"
						.charAt(2 * shufflePoofFrame + 1)
						- getImageHeight(40), poofFrameH = 
						"\u0010\u0010\u0010\u0010\u0010\u0010\u0010\u0010".charAt(2 * shufflePoofFrame + 1),
						poofFrameW = "\u0010\u0010\u0010\u0010\u0010\u0010\u0010\u0010".charAt(2 * shufflePoofFrame);

				g.setClip(
						iconX - (poofWidth - getImageWidth(40)) / 2,
						181 - poofRise / 2, poofFrameW, poofFrameH);

				drawImageAt(
						g,
						6,
						iconX - (poofWidth - getImageWidth(40)) / 2,
						181 - poofRise / 2 - poofFrameH,
						Graphics.TOP | Graphics.LEFT);
				--shufflePoofFrame;
			}
		}
	}

	private static void drawDebris(final Graphics g, final int onlyCell) {
		g.setClip(boardX, boardY, boardSize, boardSize);

		final int debrisW = getImageWidth(42), debrisH = getImageHeight(42)
				/ 8;

		int debrisInset = 0;

		final int firstCell = onlyCell == -1 ? 0 : onlyCell,
				endCell = onlyCell == -1 ? 36 : onlyCell + 1;

		for (int debrisCell = firstCell; debrisCell < endCell; ++debrisCell) {
			if (debrisFrames[debrisCell] > -1) {
				if (debrisColors[debrisCell] == -1) return;
				final int debrisFall = debrisFrames[debrisCell] * 4;
				final char debrisSprite = "\u002a\u002b\u002c\u002d\u002e\u002f\u0030\u0031\u0033".charAt(debrisColors[debrisCell]);
				debrisInset = 0;

				if (debrisFrames[debrisCell] > 6) {
					if (debrisFrames[debrisCell] == 7) {
						debrisInset = 1;
					} else {
						debrisInset = 2;
					}
				}

				final int debrisLeft = boardX + debrisCell % 6 * 26, debrisTop = boardY + debrisCell / 6 * 26;

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(debrisLeft + 3 + debrisInset, debrisTop + debrisFall + debrisH, debrisW - debrisInset * 2, debrisH);
				drawImageAt(g, debrisSprite,
						debrisLeft + 3, debrisTop, Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(debrisLeft + 26 - 9 + debrisInset, debrisTop - 3 - debrisH + debrisFall,
						debrisW - debrisInset * 2, debrisH);

				drawImageAt(g, debrisSprite,
						debrisLeft + 26 - 9, debrisTop - 3,
						Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(debrisLeft + 13 + debrisInset, debrisTop + debrisFall, debrisW - debrisInset * 2, debrisH);
				drawImageAt(g, debrisSprite,
						debrisLeft + 13, debrisTop, Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(debrisLeft + 14 + debrisInset, debrisTop + 17 + debrisFall + debrisH,
						debrisW - debrisInset * 2, debrisH);

				drawImageAt(g, debrisSprite,
						debrisLeft + 14, debrisTop + 17,
						Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(debrisLeft + 26 - 15 + debrisInset, debrisTop + 23 - debrisH + debrisFall,
						debrisW - debrisInset * 2, debrisH);

				drawImageAt(g, debrisSprite,
						debrisLeft + 26 - 15, debrisTop + 23,
						Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(debrisLeft + 7 + debrisInset, debrisTop + 26 - 7 + debrisFall, debrisW - debrisInset * 2, debrisH);
				drawImageAt(g, debrisSprite,
						debrisLeft + 7, debrisTop + 26 - 7,
						Graphics.TOP | Graphics.LEFT);

				g.setClip(boardX, boardY, boardSize,
						boardSize);

				g.clipRect(debrisInset + debrisLeft + 26 - 3, debrisTop + 26 - 11 + debrisFall + debrisH * 2, debrisW - debrisInset
						* 2, debrisH);

				drawImageAt(g, debrisSprite,
						debrisLeft + 26 - 3, debrisTop + 26 - 11,
						Graphics.TOP | Graphics.LEFT);

			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawClearFlashes(final Graphics g) {
		int flashSize = 0, flashY = 0, flashX = 0;
		for (int flashCell = 0; flashCell < 36; ++flashCell) {
			if (clearFlashTimers[flashCell] > -1) {
				if (clearFlashColors[flashCell] == -1) return;
				g.setClip(boardX, boardY, boardSize, boardSize);

				final char flashSprite = "\u0018\u0019\u001a\u001b\u001c\u001d\u001e\u001f\u0020".charAt(clearFlashColors[flashCell]);

				flashSize = getImageWidth(flashSprite);

				flashX = boardX + flashCell % 6 * 26 - 4;
				flashY = boardY + flashCell / 6 * 26 - (flashSize - 26) / 2;

				g.clipRect(flashX, flashY, flashSize, flashSize);
				drawImageAt(g, flashSprite, flashX, flashY,
						Graphics.TOP | Graphics.LEFT);

			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawCellFrame(final Graphics g, final int boardCell, final int x,
			final int y, final int colorOverride,
			final boolean inBigBlock) {

		drawCellSprite(g, boardCell, x, y, colorOverride, inBigBlock);
	}

	private static void drawCellSprite(final Graphics g, final int cellIndex, int cellX, int cellY, 
			final int colorOverride, final boolean inBigBlock) {
		g.setClip(boardX, boardY, boardSize, boardSize
				);
		final long mask = 1L << cellIndex;
		int cellColor = findColor(mask, boardLayers);

		if (cellColor == -1) return;
		int size = 0;

		if ((colorOverride < 0) && inBigBlock) {
			size = 26 * 2;
		} else {
			size = 26;
		}

		int offset = 0;
		if (!inBigBlock) {
			int animStep = 0;

			if ((animStep = cellAnimFrames[cellIndex]) > cellAnimHalfCycle) {
				animStep = cellCycle - animStep;
			}
			offset = animStep * size;
		}
		if (cellColor >= 0) {
			if ((colorOverride < 0) && inBigBlock) {
				if (cellIndex == bigBlockCell) {
					g.clipRect(cellX, cellY, size,
							size);
					drawImageAt(g,
							"\u005a\u005b\134\u005d\u005e\u005f\u0060\u0061\u0062".charAt(cellColor),
							cellX, cellY,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (colorOverride >= 0) cellColor = colorOverride;

				g.clipRect(cellX, cellY, size, size);
				drawImageAt(g, "\u004a\u004b\u004c\u004d\u004e\u004f\u0050\u0051\u0053"
						.charAt(cellColor), cellX,
						cellY - offset, Graphics.TOP | Graphics.LEFT);
			}

			if (Game.showOverlay) {
				if (!inBigBlock) {
					g.clipRect(cellX, cellY, size, size);
					cellX += 7;
					cellY += 12;
				} else if (bigSymbolPending) {
					g.clipRect(cellX, cellY, size, size);
					cellX += 19;
					cellY += 33;
					drawImageAt(g, "\u0000\u0001\u0002\u0003\u0004\u0005\u0008\u000e\u000f".charAt(cellColor), cellX, cellY,
							Graphics.TOP | Graphics.LEFT);
					bigSymbolPending = false;
				}
				if (!inBigBlock)
					drawImageAt(g, "\u0000\u0001\u0002\u0003\u0004\u0005\u0008\u000e\u000f".charAt(cellColor), cellX, cellY,
							Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawPaths(final Graphics g) {
		final int sparkW = getImageWidth(62), sparkHalf = sparkW >> 1;

		for (int outlineGroup = 0; outlineGroup < groupCount; ++outlineGroup) {
			int headPos = pathCursor[outlineGroup];

			if (headPos != -1) {
				final int pathSteps = (pathLength[outlineGroup] / 2 - 1) * 3;
				int trailSkip = 0, trailFrame = 4;
				final int pathEnd = pathSteps + 5 - 1;

				if (headPos <= 5) {
					trailSkip = 5 - headPos;
				} else if (headPos > pathSteps) {
					trailFrame = pathEnd - headPos;
				}
				int trailLen = trailFrame - trailSkip + 1;

				if (headPos > pathSteps) {
					headPos = pathSteps;
				}
				int stepPos = headPos;

				for (int stepInEdge = stepPos % 3; stepPos >= headPos
						- trailLen; --stepInEdge, --stepPos) {
					int pointIdx = stepPos / 3 * 2;
					int stepDx = 0, stepDy = 0;

					if (pathEnd <= 0) return;
					if (pathPoints[outlineGroup][pointIdx + 2] == pathPoints[outlineGroup][pointIdx]) {
						if (pathPoints[outlineGroup][pointIdx + 1] > pathPoints[outlineGroup][pointIdx + 3]) {
							stepDy = -26 / 2;
						} else {
							stepDy = 26 / 2;
						}
					} else {
						if (pathPoints[outlineGroup][pointIdx] > pathPoints[outlineGroup][pointIdx + 2]) {
							stepDx = -26 / 2;
						} else {
							stepDx = 26 / 2;
						}
					}

					g.setClip(boardX, boardY, boardSize, boardSize
							);

					g.clipRect(pathPoints[outlineGroup][pointIdx] - sparkHalf + stepDx * stepInEdge,
							pathPoints[outlineGroup][pointIdx + 1] - sparkHalf + stepDy * stepInEdge, sparkW, sparkW
							);

					final char sparkSprite = "?@A>BCDE?".charAt(groupColors[outlineGroup]);

					drawImageAt(g,
							sparkSprite,
							pathPoints[outlineGroup][pointIdx] - sparkHalf + stepDx * stepInEdge,
							pathPoints[outlineGroup][pointIdx + 1] - sparkHalf + stepDy * stepInEdge - trailFrame
							* sparkW,
							Graphics.TOP | Graphics.LEFT);

					--trailFrame;

					// the step within the edge wraps every three positions
					if (stepInEdge == 0) {
						stepInEdge = 3;
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// Collects the outer edges of each group and chains them into an outline.
	private static void buildPathPoints() {
		final int size = 26;

		for (int outlineGroup = 0; outlineGroup < groupCount; ++outlineGroup) {
			int edgeEnd = -1;
			outlinedGroups |= 1 << outlineGroup;
			pathCursor[outlineGroup] = 0;

			for (int edgeCell = 0; edgeCell < 36; ++edgeCell) {
				if ((groupMasks[outlineGroup] & (1L << edgeCell)) != 0) {

					final int edgeCol = edgeCell % 6, edgeRow = edgeCell / 6;

					if ((edgeRow == 0)
							|| ((groupMasks[outlineGroup] & (1L << (edgeCell - 6))) == 0)) {
						edgeStarts[++edgeEnd] = boardX + edgeCol * 26;
						edgeStarts[edgeEnd + 1] = boardY + edgeRow
								* 26;
						edgeEnds[edgeEnd] = boardX
								+ edgeCol * 26 + size;
						edgeEnds[edgeEnd + 1] = boardY + edgeRow
								* 26;
						++edgeEnd;
					}
					if ((edgeCol == 0)
							|| ((groupMasks[outlineGroup] & (1L << (edgeCell - 1))) == 0)) {
						edgeStarts[++edgeEnd] = boardX + edgeCol * 26;
						edgeStarts[edgeEnd + 1] = boardY + edgeRow
								* 26 + size;
						edgeEnds[edgeEnd] = boardX + edgeCol * 26;
						edgeEnds[edgeEnd + 1] = boardY + edgeRow
								* 26;
						++edgeEnd;
					}
					if ((edgeRow == 5)
							|| ((groupMasks[outlineGroup] & (1L << (edgeCell + 6))) == 0)) {
						edgeStarts[++edgeEnd] = boardX + edgeCol * 26 + size;
						edgeStarts[edgeEnd + 1] = boardY + edgeRow
								* 26 + size;
						edgeEnds[edgeEnd] = boardX + edgeCol * 26;
						edgeEnds[edgeEnd + 1] = boardY + edgeRow
								* 26 + size;
						++edgeEnd;
					}
					if ((edgeCol == 5)
							|| ((groupMasks[outlineGroup] & (1L << (edgeCell + 1))) == 0)) {
						edgeStarts[++edgeEnd] = boardX + edgeCol * 26 + size;
						edgeStarts[edgeEnd + 1] = boardY + edgeRow
								* 26;
						edgeEnds[edgeEnd] = boardX + edgeCol * 26 + size;
						edgeEnds[edgeEnd + 1] = boardY + edgeRow
								* 26 + size;
						++edgeEnd;
					}
				}
			}

			int pointCount = 0;

			pathPoints[outlineGroup][pointCount++] = edgeStarts[0];
			pathPoints[outlineGroup][pointCount++] = edgeStarts[1];
			pathPoints[outlineGroup][pointCount++] = edgeEnds[0];
			pathPoints[outlineGroup][pointCount++] = edgeEnds[1];

			int pathPos = 2;

			for (pathPos = 2; pathPos != edgeEnd + 3; pathPos += 2) {
				for (int edgeIdx = 2; edgeIdx < edgeEnd; edgeIdx += 2) {
					if ((pathPoints[outlineGroup][pathPos] == edgeStarts[edgeIdx])
							&& (pathPoints[outlineGroup][pathPos + 1] == edgeStarts[edgeIdx + 1])) {
						pathPoints[outlineGroup][pointCount++] = edgeEnds[edgeIdx];
						pathPoints[outlineGroup][pointCount++] = edgeEnds[edgeIdx + 1];
					}
				}
			}

			if (pathPos > maxPathLength) {
				maxPathLength = pathPos;
			}
			pathLength[outlineGroup] = pathPos;
		}
	}

	private static void drawRings(final Graphics g) {
		int savedClipX = g.getClipX(), savedClipY = g.getClipY(), savedClipW = g.getClipWidth(), savedClipH = g
				.getClipHeight();

		g.setClip(boardX, boardY, boardSize, boardSize
				);

		int lockCell = -1;
		final int ringCell = 26;
		final int lockCount = countLocks(boardLayers);
		int markedSeen = 0;

		for (int l1 = 0; l1 < lockCount; ++l1) {

			int ringSize = ringCell;

			lockCell = nextSetBit(boardLayers[LOCK_LAYER], lockCell + 1);
			if (lockCell == -1) break;

			final int ringTop = boardY + lockCell / 6 * ringCell, ringLeft = boardX + lockCell % 6 * ringCell;

			if ((newLockCells & (1L << lockCell)) != 0) {
				++markedSeen;

				if ((markedSeen == 2) || (firstLockRing == -1)) {
					ringSize = ringCell + secondLockRing;
				} else if (markedSeen == 1) {
					ringSize = ringCell + firstLockRing;
				}
				int ringWidth = ringSize / ringCell;

				if (ringWidth < 4) {
					ringWidth = 4;
				}
				g.setColor(8355711);
				g.drawArc(ringLeft, ringTop, ringSize, ringSize, 0, 360);

				for (int ringStep = 1; ringStep <= ringWidth; ++ringStep) {
					g.setColor(15921906);

					g.drawArc(ringLeft + ringStep, ringTop + ringStep, ringSize - ringStep * 2, ringSize - ringStep
							* 2, 0, 360);
				}

				for (int ringStep = 1; ringStep <= ringWidth; ++ringStep) {
					g.setColor(11382189);

					g.drawArc(ringLeft + ringStep, ringTop + ringStep, ringSize - ringStep * 2, ringSize - ringStep
							* 2, ringWidth - ringStep, (90 + ringWidth - ringStep * 3));
				}

				for (int ringStep = 1; ringStep <= ringWidth; ++ringStep) {
					g.setColor(12237498);

					g.drawArc(ringLeft + ringStep, ringTop + ringStep, ringSize - ringStep * 2, ringSize - ringStep
							* 2, (190 + ringWidth - ringStep), (70 + ringWidth - ringStep * 4));
				}

				g.setColor(8355711);

				g.drawArc(ringLeft + ringWidth + 1, ringTop + ringWidth + 1, ringSize - ringWidth
						* 2, ringSize - ringWidth * 2, 0, 360);

				g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			}
		}
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	private static void drawBoardOverlay(final Graphics g) {
		final int lockCount = countLocks(boardLayers);

		if (lockCount == 0) return;

		int lockCell = -1;

		for (int k = 0; k < lockCount; ++k) {
			g.setClip(boardX, boardY, boardSize, boardSize);


			lockCell = nextSetBit(boardLayers[LOCK_LAYER], lockCell + 1);
			if (lockCell == -1) return;

			int lockY = boardY + lockCell / 6 * 26, lockX = boardX + lockCell % 6 * 26;

			if (Game.gameState == 9) {
				if ((slideColumn == lockCell % 6) || (slideColumnPair == lockCell % 6)) {
					lockY = lockY + columnSlideOffset;
				} else {
					if ((slideRow == lockCell / 6)
							|| (slideRowPair == lockCell / 6)) {
						lockX += rowSlideOffset;
					}
				}
			}

			if ((newLockCells & (1L << lockCell)) == 0) {

				g.clipRect(lockX, lockY, getImageWidth(127),
						getImageHeight(127));
				drawImageAt(g, 127, lockX, lockY, Graphics.TOP | Graphics.LEFT);
			}

			boolean glintFound = false;

			int glintSlot = 0;

			for (int glintIdx = 0; glintIdx < 30; ++glintIdx) {
				if (glintCells[glintIdx] == -1) continue;
				if (glintCells[glintIdx] == lockCell) {
					glintSlot = glintIdx;
					glintFound = true;

					break;
				}
			}

			if (glintFound) {
				if (glintFrames[glintSlot] == 5) {
					glintCells[glintSlot] = -1;
				} else {
					drawTwinkle(g, lockX
							+ glintX[glintSlot], lockY
							+ glintY[glintSlot],
							glintFrames[glintSlot]);

					++glintFrames[glintSlot];
				}
			} else if (randomInt(7) == 1) {
				for (int glintIdx = 0; glintIdx < 30; ++glintIdx) {

					if (glintCells[glintIdx] == -1) {
						glintCells[glintIdx] = lockCell;
						glintFrames[glintIdx] = 0;

						final int glintPick = randomInt("\u0004\u0004\u000f\u0003\u0009\u0009\u0003\u000e\u0010\u000f\n\u0013".length() / 2) * 2;

						glintX[glintIdx] = "\u0004\u0004\u000f\u0003\u0009\u0009\u0003\u000e\u0010\u000f\n\u0013"
								.charAt(glintPick);

						glintY[glintIdx] = "\u0004\u0004\u000f\u0003\u0009\u0009\u0003\u000e\u0010\u000f\n\u0013"
								.charAt(glintPick + 1);

						break;
					}
				}
			}

		}

		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawCells(Graphics g, int rowOffset, int x, int y) {
		g.setClip(x, y, boardSize, boardSize);
		fallDone = true;
		if (Game.fallSpeed == 6) {
			fallOffset = 0;
		}
		fallOffset += Game.fallSpeed;

		for (int i = 0; i < 36; i++) {
			long cellBitMask = 1L << i;
			int cellColor = findColor(cellBitMask, boardLayers);

			if (cellColor >= 0) {
				boolean bigAnchor = false;
				int col = i % 6;
				int cx = x + col * 26;

				if (bigBlockCell == i) {
					bigAnchor = true;
				} else if ((boardLayers[BIG_BLOCK_LAYER] & cellBitMask) != 0) {
					continue;
				}

				int target;
				int current;
				int cy;
				if (fallDistances[i] >= 0) {
					if ((boardLayers[LIFTED_LAYER] & 1L << i) == 0) {
						target = fallDistances[i] * 26;
						current = fallOffset;
						cy = y + i / 6 * 26 + Math.min(current, target);
					} else {
						target = fallDistances[i] * 26;
						current = -Game.liftOffset;
						cy = y + i / 6 * 26 + Math.min(current, target);
					}
				} else {
					// negative: the high 16 bits are the row offset, the low 16 bits the fall length
					int packedFall = -fallDistances[i];
					int rowsAbove = packedFall >> 16;
					int dropRows = packedFall & 0xFFFF;

					int stagger = Math.min(20 * -rowsAbove + rowOffset * 3, 0);

					if (bigBlockSpawned && col == fillerColumn) {
						target = (dropRows + fillerCount) * 26;
						current = fallOffset + stagger;
						cy = y - 26 * rowsAbove + Math.min(current, target) - fillerCount * 26;
					} else if ((boardLayers[LIFTED_LAYER] & firstColumnMask << i % 6) == 0) {
						target = dropRows * 26;
						current = fallOffset + stagger;
						cy = y - 26 * rowsAbove + Math.min(fallOffset + stagger, dropRows * 26);
					} else {
						target = dropRows * 26;
						current = -Game.liftOffset - 20 * rowsAbove;
						cy = y - 26 * rowsAbove + Math.min(target, current);
					}
				}
				if (current < target) {
					fallDone = false;
				}

				drawCellSprite(g, i, cx, cy, -1, bigAnchor);

				if (hasBits(cellBitMask, LOCK_LAYER, boardLayers)) {
					g.setClip(x, y, boardSize, boardSize);
					g.clipRect(cx, cy, getImageWidth(127), getImageHeight(127));
					drawImageAt(g, 127, cx, cy, 20);
				}
			}
		}

		if (!bigBlockSpawned && bigBlockCell >= 0 && fillerColumn >= 0) {
			for (int i = 0; i < fillerCount; i++) {
				int cx = x + fillerColumn * 26;
				int rowsUp = (fillerCount - i) + fillerBaseDrop;
				int dropTotal = fillerBaseDrop + fillerCount;

				int cy = y - 26 * rowsUp + Math.min(fallOffset, dropTotal * 26);

				drawCellFrame(g, 6 * i + fillerColumn, cx, cy, fillerColors[fillerCount - i - 1], false);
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

		int scoreX;
		int shownScore = hudScore - unshownScore;
		scoreX = 155 - numberWidth(shownScore, 2);
		if (lastShownScore != shownScore || needsRedraw) {
			g.setColor(0);
			g.fillRect(105, 6, 50, 10);
		}
		if (lastShownScore != shownScore || needsRedraw)
			drawSignedNumber(g, shownScore, scoreX, hudY, 2);
		lastShownScore = shownScore;
		needsRedraw = false;
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static int drawDigits(Graphics g, int value, int x, int y, int digitFont, int digitSet) {
		int digitsWidth = 0;
		if (value > 9) {
			digitsWidth += drawDigits(g, value / 10, x + digitsWidth, y, digitFont, digitSet);
		}
		// the character code is the digit font's character
		char c = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(value % 10 + digitSet * (digitCount / 4));
		drawChar(g, c, x + digitsWidth, y, digitFont);

		digitsWidth += fontCharWidth(c, digitFont);
		return digitsWidth;
	}

	private static void drawPopups(Graphics g) {
		if (Game.menuShown || Game.gameState == 3 || Game.gameState == 10)
			return;
		for (int i = 0; i < popupX.length; i++) {
			int lifeTime = 20;

			g.setClip(boardX, boardY, boardSize, boardSize);

			if (popupAge[i] == -1)
				continue;
			popupAge[i]++;
			int rise = -popupAge[i];
			if (popupAge[i] == 20)
				popupAge[i] = -1;

			if (!popupPlaced[i]) {
				if (!resolveOverlap(i))
					continue;
				popupPlaced[i] = true;
			}
			if (popupPlaced[i]) {
				int fadeRow = 0;
				if (lifeTime + rise <= 6)
					fadeRow = 3 - (lifeTime + rise) / 2;
				if (popupValue[i] == -2000) {
					int labelFrameY = fadeRow * 12;
					g.clipRect(popupX[i], popupY[i] + rise, getImageWidth(60), 12);
					drawImageAt(g, 60, popupX[i], popupY[i] + rise - labelFrameY, 20);
				} else if (popupValue[i] == -1000) {
					int labelFrameY = fadeRow * 12;
					g.clipRect(popupX[i], popupY[i] + rise, getImageWidth(141), 12);
					drawImageAt(g, 141, popupX[i], popupY[i] + rise - labelFrameY, 20);
				} else if (popupValue[i] <= 0) {
					g.clipRect(popupX[i] - 1, popupY[i] + rise, digitCellWidth, digitCellHeight + 2);
					drawImageAt(g, 19, popupX[i] - digitCellWidth * 10, popupY[i] + rise - fadeRow * digitCellHeight, 20);

					g.setClip(boardX, boardY, boardSize, boardSize);
					drawDigits(g, -popupValue[i], popupX[i] + digitCellWidth, popupY[i] + rise, 4, fadeRow);
				} else
					drawDigits(g, popupValue[i], popupX[i], popupY[i] + rise, 4, fadeRow);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawSparks(Graphics g) {
		g.setClip(boardX, boardY, boardSize, boardSize);
		int i;
		if (sparks[0] == -1)
			return;
		for (i = 0; i < sparks.length; i += 4) {
			if (sparks[i + 2] >= 0) {
				sparks[i + 2]--;
				sparks[i + 3]++;
				int sparkFrame = sparks[i + 3] % 4;
				char sparkFrameY = "\u0000\u0000\u0000\u0010\u0000\u0020\u0000\u0030".charAt(2 * sparkFrame + 1);
				char sparkFrameW = "\u0010\u0010\u0010\u0010\u0010\u0010\u0010\u0010".charAt(2 * sparkFrame);
				char sparkFrameH = "\u0010\u0010\u0010\u0010\u0010\u0010\u0010\u0010".charAt(2 * sparkFrame + 1);
				g.clipRect(sparks[i + 0] - (poofWidth >> 1), sparks[i + 1], sparkFrameW, sparkFrameH);
				drawImageAt(g, 6, sparks[i + 0] - (poofWidth >> 1), sparks[i + 1] - sparkFrameY, 20);

				g.setClip(boardX, boardY, boardSize, boardSize);

				g.clipRect(sparks[i + 0] - (poofWidth >> 1), sparks[i + 1], sparkFrameW, sparkFrameH);
				drawImageAt(g, 6, sparks[i + 0] - (poofWidth >> 1), sparks[i + 1] - sparkFrameY, 20);
			} else {
				sparks[i + 0] = -1;
				sparks[i + 1] = -1;
				sparks[i + 2] = -1;
				sparks[i + 3] = -1;
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	static void spawnSpark(int x, int y, int time) {
		int sparkSlot = 0;
		while (sparks[sparkSlot] >= 0) {
			sparkSlot += 4;
			if (sparkSlot >= sparks.length) {
				return;
			}
		}
		sparks[sparkSlot + 0] = x;
		sparks[sparkSlot + 1] = y;
		sparks[sparkSlot + 2] = time;
		sparks[sparkSlot + 3] = randomInt(4);
	}

	private static void drawTwinkle(Graphics g, int x, int y, int twinkleFrame) {
		int rewind = 0;
		if (twinkleFrame == 3)
			rewind = 2;
		else if (twinkleFrame == 4)
			rewind = 4;
		else if (twinkleFrame > 4)
			return;

		g.setClip(boardX, boardY, boardSize, boardSize);
		g.clipRect(x, y, 7, 7);
		drawImageAt(g, 37, x - (twinkleFrame - rewind) * 7, y, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawMessagePanel(Graphics g) {
		if (Game.menuText1 >= 0) {
			int panelLineH = fontHeight(5);
			int panelH;
			if (Game.menuText3 < 0) {
				panelH = 2 * panelLineH + 4 * getImageHeight(131) + getImageHeight(50);
			} else {
				panelH = 3 * panelLineH + 4;
				if (Game.menuText4 >= 0)
					panelH += panelLineH;
			}
			panelH += 8;

			int x, y;
			int panelTextY = boardY + boardSize / 2 - panelH / 2;

			drawPanel(g, boardX, panelTextY, boardSize, panelH, 13);

			if (Game.menuText3 < 0 && Game.gameState == 4) {
				/* left arrow */
				int image119_w = getImageWidth(119) >> 1;
				int dx = (((Game.heldKeys & 0x1000) != 0) ? image119_w : 0);
				x = centerX - 2 * image119_w;
				y = centerY - image119_w / 2;
				g.setClip(x, y, image119_w, getImageHeight(119));
				drawImageAt(g, 119, x - dx, y, 20);

				/* right arrow */
				int image118_w = getImageWidth(118) >> 1;
				dx = (((Game.heldKeys & 0x2000) != 0) ? 0 : (image118_w + 1));
				x = centerX + image118_w;
				y = centerY - image118_w / 2;
				g.setClip(x, y, image118_w, getImageHeight(118));
				drawImageAt(g, 118, x - dx, y, 20);

				/* down arrow */
				int image131_w = getImageWidth(131) >> 1;
				x = centerX - image131_w / 2;
				y = centerY + image131_w;
				dx = (((Game.heldKeys & 0x8000) != 0) ? (image131_w + 1) : 0);
				g.setClip(x, y, image131_w, getImageHeight(131));
				drawImageAt(g, 131, x - dx, y, 20);

				/* up arrow */
				int image130_w = getImageWidth(130) >> 1;
				x = centerX - image130_w / 2;
				y = centerY - image130_w * 2;
				dx = (((Game.heldKeys & 0x4000) != 0) ? (image130_w + 1) : 0);
				g.setClip(x, y, image130_w, getImageHeight(130));
				drawImageAt(g, 130, x - dx, y, 20);

				/* centre icon */
				int image50_w = getImageWidth(50) >> 1;
				x = centerX - image50_w / 2;
				y = centerY - image50_w / 2;
				dx = (((Game.heldKeys & 0x10000) != 0) ? image50_w : 0);
				g.setClip(x, y, image50_w, getImageHeight(50));
				drawImageAt(g, 50, x - dx, y, 20);

				panelTextY += 4;
			} else {
				panelTextY = boardY + (boardSize / 2) - (3 * panelLineH / 2);
				if (Game.menuText4 >= 0)
					panelTextY -= panelLineH / 2;
			}
			x = centerX;

			g.setClip(0, 0, screenWidth, screenHeight);

			drawIndexedText(g, Game.menuText1, x, panelTextY, 5, 2);
			panelTextY += panelLineH;
			drawIndexedText(g, Game.menuText2, x, panelTextY, 5, 2);
			panelTextY += panelLineH;

			if (Game.menuText3 >= 0) {
				drawIndexedText(g, Game.menuText3, x, panelTextY, 5, 2);
				panelTextY += panelLineH;
			}
			if (Game.menuText4 >= 0) {
				drawIndexedText(g, Game.menuText4, x, panelTextY, 5, 2);
			}
		}
	}

	private static void drawLockPulses(Graphics g) {
		if (pulsePhase < 0)
			return;
		int sparkW = getImageWidth(62);
		int sparkHalf = sparkW >> 1;

		int pulseFrameY = (4 - pulsePhase / 3) * sparkW;
		int dotX, dotY;
		int pulseOriginX = boardX + 13;
		int pulseOriginY = boardY + 13;

		for (int markCell = 0; markCell < 36; markCell++) {
			if ((1L << markCell & newLockCells) != 0L) {
				int markCenterX = pulseOriginX + 26 * (markCell % 6);
				int markCenterY = pulseOriginY + 26 * (markCell / 6);
				for (int i = 0; i < 32; i += 2) {
					g.setClip(boardX, boardY, boardSize, boardSize);
					dotX = markCenterX + fixedToInt(fixedMul(cosSinTable[i + 0], 1024 * ((pulsePhase << 1) + 13)));
					dotY = markCenterY + fixedToInt(fixedMul(cosSinTable[i + 1], 1024 * ((pulsePhase << 1) + 13)));

					g.clipRect(dotX - sparkHalf, dotY - sparkHalf, sparkW, sparkW);
					drawImageAt(g, "?@A>BCDE?".charAt((i >> 1) % 5), dotX - sparkHalf, dotY - sparkHalf - pulseFrameY, 20);
				}
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawPanel(Graphics g, int x, int y, int panelW, int panelH, int arc) {
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipW = g.getClipWidth();
		int savedClipH = g.getClipHeight();
		g.setClip(x, y, panelW, panelH);
		g.setColor(0);
		g.fillRoundRect(x, y, panelW, panelH, arc, arc);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x + 2, y + 2, panelW - 4 - 1, panelH - 4 - 1, arc, arc);

		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	/** Loads the loading-screen pictures. */
	private static void loadLogos() {
		try {
			logoImage = Image.createImage("/l.png");
			arrowImage = Image.createImage("/l1.png");
			arrowImageAlt = Image.createImage("/l2.png");
			ballImage = Image.createImage("/l3.png");
		} catch (Exception e) {
		}
	}

	/** Drops the loading-screen pictures. */
	private static void unloadLogos() {
		logoImage = null;
		arrowImage = null;
		arrowImageAlt = null;
		ballImage = null;
	}

	/** Draws the loading screen: background picture, wobbling arrows and progress bar. */
	private static void drawProgressBar(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		int barWidth = canvasWidth * 80 / 100;
		int barY;

		if (logoImage != null) {
			int totalHeight = logoImage.getHeight() + 10 + 10;
			int logoY = (canvasHeight - totalHeight) / 2;

			int ballY = logoY + 110;
			int leftArrowY = ballY;
			int rightArrowY = ballY;

			drawImageIfPresent(g, logoImage, canvasWidth / 2, logoY, 17);

			barY = logoY + (totalHeight - 10);

			if ((ballImage != null) && (arrowImage != null) && (arrowImageAlt != null)) {
				int logoX = (canvasWidth - logoImage.getWidth()) / 2;
				int leftArrowX = logoX;
				int rightArrowX = logoX;

				if (progressPercent < 15) {
					leftArrowX -= 2;
					rightArrowX -= 2;
					leftArrowY += 2;
					rightArrowY += 2;
				} else if (progressPercent >= 20) {
					if (progressPercent < 35) {
						leftArrowY += 2;
						rightArrowY += 2;
					} else if (progressPercent >= 55 && progressPercent < 80) {
						leftArrowX += 2;
						rightArrowX += 2;
						leftArrowY += 2;
						rightArrowY += 2;
					}
				}

				boolean showAltArrows = progressPercent % 10 == 0;

				if (!showAltArrows) {
					/* draw the ball */
					g.setClip(10 + logoX, ballY - 4, ballImage.getWidth(), ballImage.getHeight());
					drawImageIfPresent(g, ballImage, 10 + logoX, ballY - 4, 20);

					/* draw the left arrow */
					g.setClip(14 + leftArrowX, leftArrowY, 6, 6);
					drawImageIfPresent(g, arrowImage, 14 + leftArrowX, leftArrowY - 24, 20);

					/* draw the right arrow */
					g.setClip(23 + rightArrowX, rightArrowY, 6, 6);
					drawImageIfPresent(g, arrowImage, 23 + rightArrowX, rightArrowY - 24, 20);
				} else {
					g.setClip(14 + logoX - 4, ballY - 4, arrowImageAlt.getWidth(), arrowImageAlt.getHeight());
					drawImageIfPresent(g, arrowImageAlt, 14 + logoX - 4, ballY - 4, 20);
				}
			}
		} else {
			// without a background picture, the progress bar goes to the middle of the screen
			barY = (canvasHeight - 10) / 2;
		}

		// no progress bar at 0 %
		if (progressPercent > 0) {
			g.setClip(0, 0, canvasWidth, canvasHeight);

			g.setColor(0x888888); // border colour
			g.fillRoundRect((canvasWidth - barWidth) / 2, barY, barWidth, 10, 3, 3);

			// gradient fill: left half 0x888888 to 0xEEEEEE, right half 0xEEEEEE to 0x888888
			fillGradient(g, (canvasWidth - barWidth) / 2, barY + 1, barWidth / 2, 7, 0x88, 0x88, 0x88, 0xEE, 0xEE, 0xEE,
					false);
			fillGradient(g, (canvasWidth - barWidth) / 2 + barWidth / 2, barY + 1, barWidth / 2, 7, 0xEE, 0xEE, 0xEE,
					0x88, 0x88, 0x88, false);

			int progressWidth = Math.min(progressPercent * (barWidth - 2) / 100, barWidth - 2); // no wider than the bar

			g.setColor(0xCC0000); // progress colour
			g.fillRoundRect((canvasWidth - barWidth) / 2 + 1, barY + 1, progressWidth, 8, 3, 3);
		}
	}

	/** Counts the stages passed so far. */
	static int getStageIndex() {
		int passedStages = 0;
		for (int stageThreshold = 0; stageThreshold <= endlessCleared; stageThreshold += 200 + 10 * passedStages) {
			passedStages++;
		}
		passedStages--;
		return passedStages;
	}

	private static void drawStageBar(Graphics g) {
		int stage = getStageIndex() % ("\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009".length() + 1);
		if (stage == 0) {
			if (getStageIndex() > 0 && shownStage != 0)
				stageDoneFlag = true;
			else
				shownStage = 0;
		}

		if (stage == 0) {
			shownStage = 0;
			needsRedraw = true;
		}
		if (stage > shownStage) {
			shownStage = stage;
			needsRedraw = true;
		}
		g.setClip(34, 181, barUnitWidth * shownStage, barHeight);
		drawImageAt(g, 12, 34, 181, 20);
	}

	private static void drawParticles(Graphics g) {
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipW = g.getClipWidth();
		int savedClipH = g.getClipHeight();

		int particleGroupStart = 0;
		int groupNo = 1;
		// walks particleData group by group; each group starts with its length
		if (particleData[0] > 0 && particleGroupCount > 0) {
			short groupLen = particleData[0];
			for (int i = 1; i <= particleGroupStart + groupLen + 1; i++) {
				if (i + 1 < particleData.length) {
					if (i == particleGroupStart + groupLen + 1) {
						groupNo++;
						if ((particleGroupStart = i + groupLen * 8 - groupLen) + 1 >= particleData.length || groupNo > particleGroupCount) {
							g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
							return;
						}
						if ((groupLen = particleData[particleGroupStart]) <= 0 || groupNo > particleGroupCount) {
							g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
							return;
						}
						i = particleGroupStart;
					} else if (particleData[i + 1 * groupLen - groupLen] != -1) {
						g.setClip(boardX, boardY, boardSize, boardSize);
						short frame = particleData[i + 1 * groupLen - groupLen];
						short kind = particleData[i + 8 * groupLen - groupLen];
						short particleLeft = particleData[i + 2 * groupLen - groupLen];
						short particleTop = particleData[i + 3 * groupLen - groupLen];
						switch (kind) {
							case 3: {
								int poofFrame;
								if (frame < 3) {
									poofFrame = frame;
								} else if (frame >= 8) {
									poofFrame = 3 - (frame - 8);
								} else {
									poofFrame = 3;
								}
								char particleFrameY = "\u0000\u0000\u0000\u0010\u0000\u0020\u0000\u0030".charAt(2 * poofFrame + 1);
								g.clipRect(particleLeft, particleTop, "\u0010\u0010\u0010\u0010\u0010\u0010\u0010\u0010".charAt(2 * poofFrame), "\u0010\u0010\u0010\u0010\u0010\u0010\u0010\u0010".charAt(2 * poofFrame + 1));
								drawImageAt(g, 6, particleLeft, particleTop - particleFrameY, 20);
								break;
							}
							default:
								break;
						}
					}
				}
			}
		}
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

    static void loadImages(int resourceMask, boolean forceLoad) {
        InputStream is = imagePackPath.getClass().getResourceAsStream(imagePackPath);
        DataInputStream dis = new DataInputStream(is);
        try {
            byte[] buffer = new byte[6796];
            int dataLength = 0;
            for (int i = 0; i < 165; i++) {
                int mask = dis.readInt();
                int load = forceLoad ? 1 : (mask & resourceMask);
                int entrySize;
                if ((entrySize = dis.readUnsignedShort()) != 0) {
                    mask = dis.readInt();
                    if (load != 0 || (mask & resourceMask) != 0) {
                        dataLength = entrySize;
                        readFully(dis, buffer, 0, entrySize);
                    }
                    else {
                        dis.skipBytes(entrySize);
                    }
                }
                if (load != 0) {
                    if (spriteImages[i] == null) {
                        loadImage(i, buffer, 0, dataLength);
                        setProgress(i * 100 / 165);
                    }
                }
            }
            dis.close();
        }
        catch (Exception ex) {
        }
        setProgress(-1);
    }

    private static int findIndex(int imageId, int wantedCode, int ignoredBits) {
        while ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageId) != 0) {
            --imageId;
        }
        do {
            if (spriteImages[imageId] != null) {
                if (((wantedCode ^ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageId)) & ~ignoredBits) == 0) {
                    return imageId;
                }
            }
            ++imageId;
        } while (imageId < "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".length() && "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageId) != 0);
        return -1;
    }

    private static void loadChunkTable() {
        InputStream fis = imagePackPath.getClass().getResourceAsStream("/p");
        paletteData = new byte[1425];
        readFully(fis, paletteData, 0, 1425);
        try { fis.close(); } catch (Exception e) {}
        int numChunks = paletteData[0];
        short pos = 1;
        chunkOffsets = new short[numChunks];
        for (int i = 0; i < numChunks; i++) {
            int length = paletteData[pos];
            chunkOffsets[i] = pos;
            pos += 1 + length * 6;
        }
    }

    // Copies a PNG image, optionally remapping its palette and mirroring its pixel data,
    // and recomputes the affected checksums.
    private static byte[] transformPng(byte[] data, int offset, int length, int imageKey) {
        if (imageKey == 0) {
            return data;
        }

        int i = offset;
        int j = 0;
        if (outputBuffer == null) {
            outputBuffer = new byte[6796];
            System.arraycopy(data, i, outputBuffer, 0, 8);
        }
        boolean flipHorizontal = (imageKey & 1) != 0;
        boolean flipVertical = (imageKey & 2) != 0;
        boolean remapColors = (imageKey & 4) != 0;
        int paletteChunk = imageKey >> 8;
        i += 8;
        j += 8;
        int type = 0;
        int checksum = 0;
        int imgWidth = 0;
        int imgHeight = 0;
        int pixelBits = 0;
        int bitMask = 0;
        int rowStride = 0;
        int pixelsPerByte = 0;
        while (i < offset + length - 8) {
            if (!remapColors && !flipHorizontal && !flipVertical) {
                System.arraycopy(data, i, outputBuffer, j, offset + length - i);
                break;
            }
            int chunkDataLength = readInt(data, i, 4);
            type = readInt(data, i + 4, 4);
            System.arraycopy(data, i, outputBuffer, j, chunkDataLength + 12);
            // PLTE chunk
            if (remapColors && type == 1347179589) {
                int paletteOffset = chunkOffsets[paletteChunk];
                int paletteEntries = paletteData[paletteOffset++] & 0xff;
                for (int k = 0; k < chunkDataLength / 3; k++) {
                    int r = outputBuffer[j + 8 + k * 3];
                    int g = outputBuffer[j + 8 + k * 3 + 1];
                    int b = outputBuffer[j + 8 + k * 3 + 2];
                    int match = -1;
                    for (int m = 0; m < paletteEntries; m++) {
                        if (r == paletteData[paletteOffset + m * 6] && g == paletteData[paletteOffset + m * 6 + 1] && b == paletteData[paletteOffset + m * 6 + 2]) {
                            match = m;
                            break;
                        }
                    }
                    int index = paletteOffset + 6 * match;
                    if (match != -1) {
                        System.arraycopy(paletteData, index + 3, outputBuffer, j + 8 + k * 3, 3);
                    }
                }
                checksum = crc32(outputBuffer, j + 4, chunkDataLength + 4);
                writeInt(outputBuffer, checksum, j + chunkDataLength + 8, 4);
                remapColors = false;
            }
            else if (flipHorizontal || flipVertical) {
                // IHDR chunk
                if (type == 1229472850) {
                    imgWidth = readInt(data, i + 8, 4);
                    imgHeight = readInt(data, i + 12, 4);
                    pixelBits = data[i + 16];
                    pixelsPerByte = 8 / pixelBits;
                    bitMask = (1 << pixelBits) - 1;
                    rowStride = imgWidth * pixelBits / 8 + 1;
                    if (imgWidth * pixelBits % 8 != 0) {
                        ++rowStride;
                    }
                }
                // IDAT chunk
                else if (type == 1229209940) {
                    int dataStart = j + 15;
                    int effectiveWidth;
                    int effectiveHeight;
                    if (flipHorizontal) {
                        effectiveWidth = imgWidth / 2 + imgWidth % 2;
                        effectiveHeight = imgHeight;
                    }
                    else {
                        effectiveWidth = imgWidth;
                        effectiveHeight = imgHeight / 2 + imgHeight % 2;
                    }
                    boolean middleOnly = flipHorizontal && flipVertical && imgWidth % 2 != 0;
                    for (int x = 0; x < effectiveWidth; x++) {
                        if (middleOnly && x == effectiveWidth - 1) {
                            effectiveHeight /= 2;
                        }
                        for (int y = 0; y < effectiveHeight && (!middleOnly || x != effectiveWidth - 1 || y <= imgHeight / 2); y++) {
                            int srcIndex = dataStart + y * rowStride + 1 + x / pixelsPerByte;
                            int bitOffset = x % pixelsPerByte;
                            int dstIndex;
                            int dstBitOffset;
                            if (flipHorizontal & flipVertical) {
                                dstIndex = dataStart + (imgHeight - y - 1) * rowStride + 1 + (imgWidth - x - 1) / pixelsPerByte;
                                dstBitOffset = (imgWidth - x - 1) % pixelsPerByte;
                            }
                            else if (flipHorizontal) {
                                dstIndex = dataStart + y * rowStride + 1 + (imgWidth - x - 1) / pixelsPerByte;
                                dstBitOffset = (imgWidth - x - 1) % pixelsPerByte;
                            }
                            else {
                                dstIndex = dataStart + (imgHeight - y - 1) * rowStride + 1 + x / pixelsPerByte;
                                dstBitOffset = x % pixelsPerByte;
                            }
                            int srcShift = (pixelsPerByte - bitOffset - 1) * pixelBits;
                            int dstShift = (pixelsPerByte - dstBitOffset - 1) * pixelBits;
                            int a = outputBuffer[srcIndex] >> srcShift & bitMask;
                            int b = outputBuffer[dstIndex] >> dstShift & bitMask;
                            outputBuffer[srcIndex] &= ~(bitMask << srcShift);
                            outputBuffer[dstIndex] &= ~(bitMask << dstShift);
                            outputBuffer[srcIndex] |= b << srcShift;
                            outputBuffer[dstIndex] |= a << dstShift;
                        }
                    }
                    checksum = adler32(outputBuffer, dataStart, chunkDataLength - 11);
                    writeInt(outputBuffer, checksum, j + chunkDataLength + 4, 4);
                    checksum = crc32(outputBuffer, j + 4, chunkDataLength + 4);
                    writeInt(outputBuffer, checksum, j + chunkDataLength + 8, 4);
                    flipHorizontal = false;
                    flipVertical = false;
                }
            }
            i += chunkDataLength + 12;
            j += chunkDataLength + 12;
        }
        return outputBuffer;
    }

    public static final int readInt(byte[] data, int offset, int bytes) {
        int value = 0;
        int shift = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            value |= (data[offset + i] & 255) << shift - 8 * i;
        }
        return value;
    }

    public static void writeInt(byte[] data, int value, int offset, int bytes) {
        int shift = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte)(value >> shift - 8 * i & 255);
        }
    }

    public static final long readLong(byte[] data, int offset, int bytes) {
        long value = 0L;
        int shift = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            value |= (data[offset + i] & 255L) << shift - 8 * i;
        }
        return value;
    }

    public static void writeLong(byte[] data, long value, int offset, int bytes) {
        int shift = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte)(value >> shift - 8 * i & 255L);
        }
    }

    public static char readChar(byte[] data, int offset) {
        return (char)((data[offset] & 255) + (data[offset + 1] << 8));
    }

    public static void writeChar(byte[] data, char value, int offset) {
        data[offset] = (byte)(value & 255);
        data[offset + 1] = (byte)(value >> 8 & 255);
    }

    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i <= 255; i++) {
                int crcValue = i;
                for (int bit = 8; bit > 0; bit--) {
                    if ((crcValue & 1) == 1) {
                        crcValue = crcValue >>> 1 ^ 0xedb88320;
                    }
                    else {
                        crcValue >>>= 1;
                    }
                }
                crcTable[i] = crcValue;
            }
        }
        int i = offset;
        while (length-- != 0) {
            int index = (crc ^ data[i++]) & 255;
            crc = crc >>> 8 ^ crcTable[index];
        }
        return crc ^ -1;
    }

    private static int adler32(byte[] data, int offset, int length) {
        int a = 1;
        int b = 0;
        int end = offset + length;
        int idx = offset;

        while (idx < end) {
            a = (a + (data[idx++] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }

        return (b << 16) + a;
    }

    private static int countBits(int n) {
        int count = 0;
        if (n < 0) {
            ++count;
            n &= 0x7FFFFFFF;
        }
        while (n != 0) {
            n = n - 1 & n;
            ++count;
        }
        return count;
    }

    // BitSet helpers
    static int nextSetBit(long bits, int pos) {
        long word = bits >> pos;
        int i = 0;
        while (word != 0) {
            if ((word & 1L) == 1L) {
                return pos + i;
            }
            word >>= 1;
            i++;
        }
        return -1;
    }
    static int floorLog2(long x) {
        if (x == 0) {
            return -1;
        }
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        x |= x >> 32;
        return popCount(x >> 1);
    }
    static int popCount(final long x) {
        long w = (x >>> 1) & 0x5555555555555555L;
        w = x - w;
        final long a = (w >>> 2) & 0x3333333333333333L;
        long v = (w & 0x3333333333333333L) + a;
        final long b = (v >>> 4);
        v = ((v + b) & 0x0f0f0f0f0f0f0f0fL) * 0x0101010101010101L;
        return (int) (v >>> (8 * 7));
    }

	///////////////////////////////////////////


	// draws a creature centred on (x, y): body, mouth and eyes, or a blink; when crying, tears fall from the eyes
	private static void drawCenteredCreature(Graphics g, int x, int y, int creature, int mouthFrame, int eyeFrame, boolean crying)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		boolean blink = randomInt(80) == 0;
		char bodySprite = "\u0085\u0086\u0087\u0088\u008c\u008e\u00a1\u0090\u0091\u0092\u0093\u0094\u0097\u0098\u0099\u009d\u009e\u009f\u00a0\u00a4".charAt(creature);
		int bodyX = x - (getImageWidth(bodySprite) >> 1);
		int bodyHeight = getImageHeight(bodySprite);
		int bodyY = y - (bodyHeight >> 1);
		short mouthFrameY = (short) "\u0000\u0000\u0000\n\u0000\u0014".charAt(mouthFrame * 2 + 1);
		short mouthWidth = (short) "\u000e\n\u000e\n\u000e\n".charAt(mouthFrame * 2 + 0);
		short mouthHeight = (short) "\u000e\n\u000e\n\u000e\n".charAt(mouthFrame * 2 + 1);
		int mouthX = x - (getImageWidth(132) >> 1);
		int mouthY = bodyY + bodyHeight - mouthHeight - mouthHeight / 5;
		short eyeFrameY = (short) "\u0000\u0000\u0000\u0004\u0000\u0008".charAt(eyeFrame * 2 + 1);
		short eyeWidth = (short) "\u0004\u0004\u0004\u0004\u0004\u0004".charAt(eyeFrame * 2 + 0);
		short eyeHeight = (short) "\u0004\u0004\u0004\u0004\u0004\u0004".charAt(eyeFrame * 2 + 1);
		int leftEyeIndex = mouthFrame * ("\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001".length() / eyeTableRows) + eyeFrame * 2;
		int leftEyeX = mouthX + (short) "\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001".charAt(leftEyeIndex + 0);
		int leftEyeY = mouthY + (short) "\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001\u0002\u0000\u0001\u0000\u0003\u0000\u0002\uffff\u0002\u0001".charAt(leftEyeIndex + 1);
		int rightEyeIndex = mouthFrame * ("\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001".length() / eyeTableRows) + eyeFrame * 2;
		int rightEyeX = mouthX + (short) "\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001".charAt(rightEyeIndex + 0);
		int rightEyeY = mouthY + (short) "\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001\u0008\u0000\u0007\u0000\u0009\u0000\u0008\uffff\u0008\u0001".charAt(rightEyeIndex + 1);
		g.setClip(bodyX, bodyY, getImageWidth(bodySprite), bodyHeight);
		drawImageAt(g, bodySprite, bodyX, bodyY, 20);
		if (!blink)
		{
			g.setClip(mouthX, mouthY, mouthWidth, mouthHeight);
			drawImageAt(g, crying ? 7 : 132, mouthX, mouthY - mouthFrameY, 20);
			g.setClip(leftEyeX, leftEyeY, eyeWidth, eyeHeight);
			drawImageAt(g, 18, leftEyeX, leftEyeY - eyeFrameY, 20);
			g.setClip(rightEyeX, rightEyeY, eyeWidth, eyeHeight);
			drawImageAt(g, 18, rightEyeX, rightEyeY - eyeFrameY, 20);
		}
		else
		{
			g.setClip(mouthX, mouthY, getImageWidth(82), getImageHeight(82));
			drawImageAt(g, 82, mouthX, mouthY, 20);
		}
		if (crying)
		{
			// each particle: x, y, lifetime, age (age < 0 means free)
			for (int k = 0; k < 16; k += 4)
			{
				if (tearDrops[k + 3] < 0 && randomInt(20) == 0)
				{
					if (randomInt(2) == 0)
					{
						tearDrops[k + 0] = leftEyeX;
						tearDrops[k + 1] = leftEyeY + eyeHeight;
						tearDrops[k + 2] = randomInt(20) + 20;
						tearDrops[k + 3] = 0;
					}
					else
					{
						tearDrops[k + 0] = rightEyeX;
						tearDrops[k + 1] = rightEyeY + eyeHeight;
						tearDrops[k + 2] = randomInt(20) + 20;
						tearDrops[k + 3] = 0;
					}
				}
				if (tearDrops[k + 3] >= 0)
				{
					tearDrops[k + 1]++;
					tearDrops[k + 3]++;
					if (tearDrops[k + 3] >= tearDrops[k + 2])
					{
						tearDrops[k + 3] = -1;
					}
					else
					{
						int stage;
						if ((stage = tearDrops[k + 3] / (tearDrops[k + 2] / 3)) > 2)
						{
							stage = 2;
						}
						char tearHeight = "\u0003\u0000\u0003\u0003\u0003\u0006".charAt(stage * 2 + 0);
						char tearFrameY = "\u0003\u0000\u0003\u0003\u0003\u0006".charAt(stage * 2 + 1);
						g.setClip(tearDrops[k + 0], tearDrops[k + 1], getImageWidth(111), tearHeight);
						drawImageAt(g, 111, tearDrops[k + 0], tearDrops[k + 1] - tearFrameY, 20);
						g.setClip(tearDrops[k + 0], tearDrops[k + 1], getImageWidth(111), tearHeight);
						drawImageAt(g, 111, tearDrops[k + 0], tearDrops[k + 1] - tearFrameY, 20);
					}
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void setSoundEnabled(boolean enabled) 
	{
		soundEnabled = enabled;
	}

	public static boolean isSoundEnabled() 
	{
        return soundEnabled;
    }

	
	public static void releaseSound() 
	{
		sendSoundCommand(-1, 1);
		if (musicPlayer != null) 
		{
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	public static void updateSound() 
	{
		if (currentSoundIndex == -1) return;
		if ("\0\0".charAt(currentSoundIndex) == '\0') 
        {
            if (musicPlayer != null) 
            {
            	long time = musicPlayer.getMediaTime();
            	
				if (time >= mediaEndTimes[currentSoundIndex]) 
                {
					if (loopEnabled) 
					{
						handleSoundCommand(currentSoundIndex, 0, 1);
						return;
					}
					sendSoundCommand(-1, 1);
				}
				return;
			}
		}
		else if (sounds[currentSoundIndex].getState() == Sound.SOUND_STOPPED) 
			currentSoundIndex = -1;
	}

	public static void sendSoundCommand(int soundIndex, int command) 
	{ 
		handleSoundCommand(soundIndex, command, 0); 
	}

	// commands: 0 = play, 1 = stop, 2 = pause, 3 = resume
	public static void handleSoundCommand(int soundIndex, int command, int flags) 
	{
		switch (command) 
        {
			case 0:
				if (!soundEnabled || soundIndex < 0 || soundIndex >= sounds.length) 
                {
                    break;
                }
                try
                {
                    loopEnabled = ((flags & 1) != 0);

                    char type = "\0\0".charAt(soundIndex);
                    if (type != -1)
                    {
                        sendSoundCommand(-1, 1);
                        if (type == '\0') 
                        {
                            if (musicPlayer != null) 
                            {
                                musicPlayer.setMediaTime(mediaStartTimes[soundIndex]);
								musicPlayer.start();
                            }
                        }
                        else if ((flags & 1) != 0) 
                            sounds[soundIndex].play(0);
                        else 
                            sounds[soundIndex].play(1);
                        
                        currentSoundIndex = soundIndex;
                    }
                }
                catch (Exception ex) {}
				break;
            case 1: 
				pausedSoundIndex = -1;
				// fall through
			case 2:
                if (currentSoundIndex != -1) 
                {
                    try 
                    {
                        if ("\0\0".charAt(currentSoundIndex) == '\0') 
                        {
                            if (musicPlayer != null) 
                                musicPlayer.stop();
                        }
                        else if (sounds[currentSoundIndex].getState() == Sound.SOUND_PLAYING) 
                            sounds[currentSoundIndex].stop(); 
                        
                        pausedSoundIndex = currentSoundIndex;
                        currentSoundIndex = -1;
                    } 
                    catch (Exception e) {}
                }
			
            break;


            case 3:
                if (soundEnabled) 
                {
                    if (pausedSoundIndex != -1) 
                    {
                        if ("\0\0".charAt(pausedSoundIndex) == '\0') 
                        {
                            if (musicPlayer != null) 
                            {
                                try 
                                {
                                    musicPlayer.start();
                                }
                                catch (Exception ex) {}
                            }
                        }
                        else if (sounds[pausedSoundIndex].getState() != Sound.SOUND_PLAYING) 
                        {
                            if (loopEnabled) 
                                sounds[pausedSoundIndex].play(0);
                            else 
                                sounds[pausedSoundIndex].play(1);
                        }
                        currentSoundIndex = pausedSoundIndex;
                        pausedSoundIndex = -1;
                    }
                }
                else    
                    sendSoundCommand(-1, 1);
                
                break;
		}
	}

	// colours are stepped in fixed point scaled by 10000
	private static void fillGradient(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, boolean vertical) 
	{
		int steps = vertical ? h : w;
		int dr = 10000 * (r2 - r1) / steps;
		int dg = 10000 * (g2 - g1) / steps;
		int db = 10000 * (b2 - b1) / steps;
		int r = 10000 * r1, gg = 10000 * g1, b = 10000 * b1;
		for (int i = 0; i < steps; i++) 
        {
			g.setColor(r / 10000, gg / 10000, b / 10000);
			if (vertical) g.drawLine(x, y + i, x + w, y + i);
			else g.drawLine(x + i, y, x + i, y + h);
			r += dr; gg += dg; b += db;
		}
	}

	static void setSoftkeyBar(boolean softkeysShown, int softkeyStyle, int softkeyBackColor) 
	{
		BoardCanvas.softkeysShown = softkeysShown;
		BoardCanvas.softkeyStyle = softkeyStyle;
		BoardCanvas.softkeyBackColor = softkeyBackColor;
		updateSize();
	}

	private static int keyToMask(int keyCode) 
	{
		int mask = 0;
		switch (keyCode) 
        {
			case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4:
			case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
				mask |= 1 << (keyCode - KEY_NUM0);
				break;
			case KEY_STAR: mask |= 1 << 10; break;
			case KEY_POUND: mask |= 1 << 11; break;
		}
		if (!numericKeysMode || keyCode < KEY_NUM0 || keyCode > KEY_NUM9) 
        {
			boolean matched = false;
			for (int i = 0; i < "\uFFFA\uFFF9".length(); i++) 
            {
				if (keyCode == (short) "\uFFFA\uFFF9".charAt(i)) 
                {
					mask |= 1 << "\u0016\u0017".charAt(i);
					matched = true;
				}
			}
			int action = 0;
			if (instance != null) 
            {
				try 
                {
					action = instance.getGameAction(keyCode);
				}
                catch (IllegalArgumentException e) {}
			}
			if (!matched) 
            {
				switch (action) 
                {
					case Canvas.UP: mask |= 1 << 14; break;
					case Canvas.LEFT: mask |= 1 << 12; break;
					case Canvas.RIGHT: mask |= 1 << 13; break;
					case Canvas.DOWN: mask |= 1 << 15; break;
					case Canvas.FIRE: mask |= 1 << 16; break;
				}
			}
		}
		// soft key bits only count while that soft key has a label
		if ((mask & 0x400000) != 0 && shownSoftkeys[0] < 0) mask &= ~0x400000;
		if ((mask & 0x800000) != 0 && shownSoftkeys[1] < 0) mask &= ~0x800000;
		return mask;
	}

	private static void pressKey(int keyCode) 
	{
		int mask = keyToMask(keyCode);
		pressedKeys |= mask;
		heldKeys |= mask;
	}

	static int takePressedKeys()
	{ 
		int result = pressedKeys;
		pressedKeys = 0;
		return result; 
	}
    
	static int getHeldKeys() 
	{
		return heldKeys; 
	}

	private static void releaseKey(int keyCode) 
	{
		heldKeys &= ~keyToMask(keyCode);
	}

	static void setSoftkeyLabels(int[] labelIds, int[] sides) 
	{
		if (softkeyLabels == null || softkeyLabels.length != labelIds.length) 
			softkeyLabels = new String[labelIds.length];
		softkeySides = sides;
		for (int i = 0; i < labelIds.length; i++) softkeyLabels[i] = labelTable[labelIds[i]];
	}

	static void hideSoftkeys() 
	{
		for (int i = 0; i < 2; i++) shownSoftkeys[i] = -1;
	}

	static void saveSoftkeys() 
	{
		for (int i = 0; i < 2; i++) savedSoftkeys[i] = shownSoftkeys[i];
	}

	static void restoreSoftkeys() 
	{
		for (int i = 0; i < 2; i++) shownSoftkeys[i] = savedSoftkeys[i];
	}

	static void showSoftkey(int keySlot) 
	{
		shownSoftkeys[softkeySides[keySlot]] = keySlot;
	}

	private static void drawSoftkeys(Graphics g, int labelColor, int style, int backColor) 
	{
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, canvasWidth, canvasHeight);
		if (backColor > -1 && style == 1) 
		{
			g.setColor(backColor);
			g.fillRect(0, canvasHeight - getSoftkeyBarHeight(), canvasWidth, getSoftkeyBarHeight());
		}

		int leftSlot = shownSoftkeys[0];
		if (leftSlot != -1) 
		{
			String label = softkeyLabels[leftSlot];
			int x = softkeyMargin;
			int y = canvasHeight - softkeyFontHeight - softkeyMargin;
			if (style == 3 && backColor >= 0) 
			{
				int w = stringWidth(label, 0);
                g.setColor(backColor);
				g.fillRect(x, y, w + 2, softkeyFontHeight);
			}
			g.setColor(labelColor);
			drawAlignedText(g, label, 0, label.length(), x, y, 0, 1);
		}
		int rightSlot = shownSoftkeys[1];
		if (rightSlot != -1) 
		{
			String label = softkeyLabels[rightSlot];
			int x = canvasWidth - 1 - softkeyMargin;
			int y = canvasHeight - softkeyFontHeight - softkeyMargin;
			if (style == 3 && backColor >= 0) 
			{
				int w = stringWidth(label, 0);
                g.setColor(backColor);
				g.fillRect(x - 1 - w, y, w + 2, softkeyFontHeight);
			}
			g.setColor(labelColor);
			drawAlignedText(g, label, 0, label.length(), x, y, 0, 3);
		}
	}

	private static int getSoftkeyBarHeight() 
	{
		if (!softkeysShown) return 0;
		return softkeyFontHeight + softkeyMargin * 2;
	}

	private static void clearKeys() 
	{
		heldKeys = 0; pressedKeys = 0;
	}

	static boolean isSoftkeyShown(int softkeySide, int slot) 
	{
		if (shownSoftkeys[softkeySide] == slot) return true;
		return false;
	}

	public static void init() 
	{
		loadLogos();
		initFonts();
		loadSounds();
		loadChunkTable();
		loadImages(0, true);
		initFontHeight();
		updateSize();
		completeInit();
	}

	private static void initFontHeight() 
	{
		softkeyFontHeight = fontHeight(0);
	}


	static void setProgress(int percent) 
	{
		if (progressPercent < 0 && percent >= 0) 
			progressStartTime = System.currentTimeMillis();
		
		if (percent >= 0 && !canvasHidden) 
		{
			progressPercent = percent;
			long now = System.currentTimeMillis();
			long wait = 5000 * percent / 100 - (now - progressStartTime);
			if (wait > 0) 
            {
				try 
                {
                    Thread.sleep(wait);
                } 
                catch (Exception e) {}
			}
			if (now - lastRepaintTime > 100L) 
            {
				instance.repaint();
				instance.serviceRepaints();
				lastRepaintTime = now;
			}
		}
		if (percent < 0) 
		{
			progressPercent = 100;
			instance.repaint();
			instance.serviceRepaints();
			progressPercent = percent;
			unloadLogos();
		}
	}

    private static void loadSounds() 
	{
		DataInputStream in = null;
        try 
        {
			in = new DataInputStream(soundPackPath.getClass().getResourceAsStream(soundPackPath));
           
			int entryCount = in.readUnsignedByte();
			in.readUnsignedShort();
			
			for (int i = 0; i < entryCount; i++) 
			{
				in.readInt();
				int aliasCount = in.readUnsignedByte();
				int[] soundChannel = new int[aliasCount];
				int flags = in.readUnsignedByte();
				int aliasDataSize = in.readUnsignedByte();
				for (int j = 0; j < aliasCount; j++) 
				{
					soundChannel[j] = in.readUnsignedByte();
					if (flags == 1 && aliasDataSize == 8) 
					{
						mediaStartTimes[soundChannel[j]] = in.readInt();
						mediaEndTimes[soundChannel[j]] = in.readInt();
					} 
					else 
					{
						in.skip(aliasDataSize);
					}
				}
				int dataLength = in.readUnsignedShort();
				Sound sndInst = null;
				byte[] buffer = new byte[dataLength];
				readFully(in, buffer, 0, dataLength);
				switch ("\0\0".charAt(soundChannel[0])) 
				{
					case '\0': 
						musicPlayer = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/midi");
					
						if (musicPlayer != null) 
						{
							musicPlayer.addPlayerListener(new PlayerListener() 
							{ 
								public final void playerUpdate(Player player, String event, Object data) 
								{
									if (event == PlayerListener.END_OF_MEDIA) 
									{
										BoardCanvas.sendSoundCommand(-1, 2);
										BoardCanvas.sendSoundCommand(-1, 3);
									}
								}
							});
							musicPlayer.realize();
							musicPlayer.prefetch();
							musicPlayer.setLoopCount(1);
							musicPlayer.start();
							musicPlayer.stop();
						}
						break;
						
					case '\u0002': sndInst = new Sound(buffer, 1); break;
					case '\u0004': sndInst = new Sound(buffer, 5); break;
					default: break;
				}
				for (int j = 0; j < soundChannel.length; ++j) 
				{
					sounds[soundChannel[j]] = sndInst;
					
					if (sndInst != null)
					sounds[soundChannel[j]].setSoundListener(new SoundListener() 
					{
						public final void soundStateChanged(Sound sound, int state) {}
					});
					
				}
			}
            
			in.close();
            
        } catch (Exception e) { try { in.close(); } catch (Exception e2) {} }
    }

	///////////////////////////////////////////////////////////////////////////
	// get a positive random number below the specified maximum limit.       //
	///////////////////////////////////////////////////////////////////////////

	private static int nextRandom(int boundary, Random rng) 
	{
		return ((rng.nextInt() & 0x7FFFFFFF) % boundary);
	}

	
	static int randomInt(int boundary) 
	{
		return nextRandom(boundary, random);
	}

	



	/**
	 * 'saveRecord()' deletes the specified RMS record store, creates
	 * it anew and adds the specified data as its first record.
	 *
	 * @param recordName The RMS record name to write data into.
	 * @param buffer The byte array containing the data to be written.
	 * @param offset Offset into the byte array to be written.
	 * @param length The amount of data (bytes) to be written.
	 *
	 * @return 'true' if successful, 'false' if not.
	 */
	public static boolean saveRecord(String recordName, byte[] buffer, int offset, int length)
	{
		boolean success = false;
		RecordStore store = null;
		try { RecordStore.deleteRecordStore(recordName); } catch (Exception e) {}
		try
		{
			store = RecordStore.openRecordStore(recordName, true);
			store.addRecord(buffer, offset, length);
			store.closeRecordStore();
			success = true;
		}
		catch (Exception e) { try { store.closeRecordStore(); } catch (Exception e2) {} }
		return success;
	}


	/**
	 * 'deleteRecord()' deletes the specified RMS record store.
	 *
	 * @param recordName The RMS record store name to be deleted.
	 *
	 * @return 'true' if successful, 'false' if not.
	 */
	public static boolean deleteRecord(String recordName)
	{
		boolean success = false;
		try
		{
			RecordStore.deleteRecordStore(recordName);
			success = true;
		}
		catch (Exception e) {}
		return success;
	}


	/**
	 * 'loadRecord()' returns a byte array containing the data
	 * retrieved from the record store's first entry. If a such
	 * data was not found, 'null' reference is returned.
	 *
	 * @param recordName Name of the record store to load data.
	 *
	 * @return The loaded data, or 'null' if failed.
	 */
	public static byte[] loadRecord(String recordName)
	{
		RecordStore store = null;
		byte[] data = null;
		try
		{
			store = RecordStore.openRecordStore(recordName, false);
			data = store.getRecord(1);
			store.closeRecordStore();
		}
		catch (Exception e) { try { store.closeRecordStore(); } catch (Exception e2) {} }
		return data;
	}


	/**
	 * 'recordExists()' returns 'true' if the specified record
	 * store exists.
	 *
	 * @param recordName Name of the record store to check.
	 *
	 * @return 'true' if the specified record store exists, otherwise 'false'.
	 */
	private static boolean recordExists(String recordName)
	{
		RecordStore store = null;
		boolean success = false;
		try
		{
			store = RecordStore.openRecordStore(recordName, false);
			store.closeRecordStore();
			success = true;
		}
		catch (Exception e) {}
		return success;
	}


	// reads up to 'length' bytes; returns the number read, or -1 if none
	private static int readFully(InputStream in, byte[] buffer, int offset, int length)
	{
		int bytesRead = 0;
		try
		{
			if (!(in == null || buffer == null || offset + length > buffer.length))
			{
				int read = 0;

				while (bytesRead < length)
				{
					read = in.read(buffer, offset + bytesRead, length - bytesRead);
					if (read <= 0) break;
					bytesRead += read;
				}
			}
		}
		catch (Exception e) {}

		return (bytesRead > 0) ? bytesRead : -1;
	}
}
