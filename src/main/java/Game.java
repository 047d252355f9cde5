/*
 * Runs the game from one background thread at about twenty frames per second: each frame reads
 * keys from BoardCanvas, services sound, notices, menus and screens, then advances a numbered game
 * state machine and repaints. Almost all mutable state sits in static fields that BoardCanvas
 * reads and writes directly, so both classes share one global view of the game. A move flows from
 * play (state 4) to slide (9), to clearMatches and fall (8) for as long as new groups are found,
 * then endOfMove returns to 4 or ends in state 10. Player data and each mode's running game are
 * packed into byte arrays and stored as records through BoardCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the global game state: starts the canvas, runs the main loop and drives the
 * game states that BoardCanvas draws.
 */
public class Game extends MIDlet implements Runnable {
    /**
     * The single instance, set by the first startApp; vibrateFor needs it to reach the Display.
     */
    static Game midlet;
    /**
     * interrupted is set by pauseApp and cleared by the first key press in tick; while it is set,
     * tick stops right after the sound update.
     */
    static boolean initialized, visible, interrupted, overlayActive, inMenu, menuOpen, menuShown;
    /**
     * pressedKeys and heldKeys use the bit masks below; stateTicks is zeroed by changeState, so it
     * counts frames spent in the current gameState.
     */
    static int pressedKeys, heldKeys, frameCount, stateTicks;
    /**
     * pendingState -1 means none, and a pending state is applied only while gameState is 0;
     * previousState is where help state 12 returns to.
     */
    static int gameState, subState, pendingState = -1, previousState, resumeState, resumeSubState;
    /**
     * gameMode 0 means no game is running and tick skips the state machine; modes 1 to 4 index
     * SAVES; keepData 0 makes the next tick run resetData.
     */
    static int gameMode, selectedMode, pendingMode, level, subLevel, levelIndex = -1, keepData = 1;
    static boolean resourcesLoaded, returnToTitle, freshStart, progressSaved, gameOver, levelIntroPending;
    static boolean selectingLevel, bannerHidden, showOverlay, showProgress, sliderHidden, quickStart;
    static boolean usePresetBoard, goalLocked, goalReached, boardChanged, resetBonusOnStart;
    /**
     * Each help page is shown once; these six flags are persisted as bits 2 to 7 of the player
     * flags byte.
     */
    static boolean helpIntroPending = true, helpMovePending = true, helpDropPending = true;
    static boolean helpScorePending = true, helpPuzzlePending = true, helpBonusPending = true;
    /**
     * liftOffset is set to 26 after each clear and drops by fallSpeed every frame of fall.
     */
    static int score, bonus, timer, comboTimer, spawnChance, presetIndex, fallSpeed, liftOffset;
    /**
     * unlockedItem is -1 when no unlock notice is showing; unlockedMask has bit i set for item i,
     * 22 items in all.
     */
    static int specialsCleared, specialsTotal, starsCollected, unlockedItem = -1, unlockedMask;
    static int menuText1 = -1, menuText2 = -1, menuText3 = -1, menuText4 = -1;
    static int language, vibration;
    static boolean hintsEnabled = true;
    static final boolean[] extraPoint = new boolean[13];
    static String versionText = "1.0.0";
    /**
     * Kept in ascending order with the lowest entry in slot 0, three name chars per entry in
     * highScoreNames.
     */
    static final int[] highScores = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    static final char[] highScoreNames = "AAABBBCCCDDDEEEFFFGGGHHHIIIJJJ".toCharArray();

    private static final int LEFT = 0x1000, RIGHT = 0x2000, UP = 0x4000, DOWN = 0x8000, FIRE = 0x10000;
    private static final int SOFT_LEFT = 0x400000, SOFT_RIGHT = 0x800000;
    private static final String PLAYER_RECORD = "d";
    /**
     * Save record name per gameMode; resetData skips the empty entries, so modes 0 and 2 have no
     * saved game there.
     */
    private static final String[] SAVES = {"", "g1", "", "g3", "g4"};
    private static boolean running, levelUp, loading, forceLoad;
    /**
     * Remember the last row and column chosen, so switching orientation with fire returns to the
     * line last used in that orientation.
     */
    private static int cursorRow = 2, cursorColumn = 3, outlineTimer, introTicks, idleTicks, noticeTicks, solvedTicks;
    /**
     * -1 lets the first tick record the current settings without saving them.
     */
    private static int settings = -1;

    protected void startApp() {
        // startApp runs again after every pauseApp; the guard creates the canvas and the loop
        // thread only once.
        if (midlet == null) {
            midlet = this;
            new BoardCanvas();
            Display.getDisplay(this).setCurrent(BoardCanvas.instance);
            running = true;
            new Thread(this).start();
        }
        visible = true;
    }

    protected void pauseApp() {
        // The resume point is stored only on the first pause of a game outside the menu, so a
        // second pause cannot overwrite it.
        if (gameMode > 0 && !inMenu && !interrupted) {
            keepResumeState();
        }
        // saveSoftkeys runs once per interruption, matched by restoreSoftkeys in tick when a key
        // ends the interruption.
        if (!interrupted) {
            BoardCanvas.saveSoftkeys();
        }
        BoardCanvas.sendSoundCommand(-1, 2);
        interrupted = true;
        visible = false;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        BoardCanvas.releaseSound();
        // Player data is saved before notifyDestroyed so options, scores and items survive the
        // exit.
        savePlayerData();
        notifyDestroyed();
    }

    public void run() {
        BoardCanvas.init();
        BoardCanvas.initEffects();
        // Player data is loaded before loadLanguage because the language setting comes from that
        // record.
        loadPlayerData();
        loadLanguage();
        BoardCanvas.setSoftkeyBar(true, 3, 0);
        initialized = true;
        BoardCanvas.setProgress(-1);
        BoardCanvas.setScreen(5);
        // Each frame ticks, paints synchronously through serviceRepaints, then sleeps what is left
        // of 50 ms but never under 5 ms: a 32 ms frame sleeps 18 ms, a 60 ms frame sleeps 5 ms.
        while (running) {
            long start = System.currentTimeMillis();
            try {
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            BoardCanvas.instance.repaint();
            BoardCanvas.instance.serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: keys, sound, menus and screens, then the game state machine. */
    static void tick() {
        pressedKeys = BoardCanvas.takePressedKeys();
        heldKeys = BoardCanvas.getHeldKeys();
        frameCount++;
        stateTicks++;
        BoardCanvas.animFrame++;
        BoardCanvas.updateSound();
        // While interrupted, frames do nothing until a key is pressed; that press only resumes the
        // game (softkeys restored, full redraw, sound command) and is then dropped so it does not
        // also act on the board.
        if (interrupted) {
            if (pressedKeys == 0) {
                return;
            }
            interrupted = false;
            BoardCanvas.restoreSoftkeys();
            BoardCanvas.needsRedraw = true;
            BoardCanvas.sendSoundCommand(-1, 3);
            pressedKeys = 0;
        }
        // While an unlock notice shows, every key is swallowed; the notice ends after noticeTicks
        // frames (60, about three seconds) or at once on fire or the left soft key.
        if (unlockedItem >= 0) {
            if (--noticeTicks <= 0 || (pressedKeys & (FIRE | SOFT_LEFT)) != 0) {
                unlockedItem = -1;
                BoardCanvas.needsRedraw = true;
            }
            pressedKeys = 0;
        }
        // When processInput returns false, the keys are cleared further down before the game
        // states see them.
        boolean free = BoardCanvas.processInput();
        // A load requested by startLoading runs here, one frame after the menu action that asked
        // for it.
        if (loading) {
            loading = false;
            load();
        }
        if (keepData == 0 && running) {
            resetData();
        }
        // Settings are packed into one int: language in the low bits, vibration shifted by 3,
        // hints 16, sound 32; language 2, vibration 1, hints on and sound off give 2|8|16 = 26,
        // and any change to that value saves player data.
        int currentSettings = language | vibration << 3 | (hintsEnabled ? 16 : 0) | (BoardCanvas.isSoundEnabled() ? 32 : 0);
        if (currentSettings != settings) {
            if (settings >= 0) {
                savePlayerData();
            }
            settings = currentSettings;
        }
        // The board state machine only advances when tickScreen allows it, no menu is open and a
        // game is running.
        if (!BoardCanvas.tickScreen() || inMenu || gameMode == 0) {
            return;
        }
        if (!free) {
            pressedKeys = 0;
        }
        BoardCanvas.updateAnimations();
        timer++;
        comboTimer++;
        BoardCanvas.columnPulse++;
        BoardCanvas.rowPulse++;
        updateMarks();
        updateSparkles();
        // A deferred state from changeState(state, true) is taken only while gameState is 0.
        if (gameState == 0 && pendingState >= 0) {
            changeState(pendingState);
            pendingState = -1;
        }
        switch (gameState) {
        // State 1 clears fall distances and the shift step, then enters state 8, where
        // resetPending picks slideInBoard over fall.
        case 1:
            for (int i = 0; i < 36; i++) {
                BoardCanvas.fallDistances[i] = 0;
            }
            BoardCanvas.shiftStep = 0;
            changeState(8);
            break;
        case 3:
            levelIntro();
            break;
        case 4:
            play();
            break;
        case 8:
            if (BoardCanvas.resetPending) {
                slideInBoard();
            } else {
                fall();
            }
            break;
        case 9:
            slide();
            break;
        // State 10 waits 50 frames or fire; subState 10 (goal reached, from play) starts the next
        // level's intro, any other subState (7 from endOfMove) uses a shuffle if one is left,
        // otherwise the game ends.
        case 10:
            if (stateTicks > 50 || (pressedKeys & FIRE) != 0) {
                if (subState == 10) {
                    levelUp = true;
                    changeState(3);
                    subState = 1;
                    BoardCanvas.transitionFrame = 0;
                } else if (BoardCanvas.shufflesLeft > 0) {
                    BoardCanvas.shufflesLeft--;
                    subState = 0;
                    BoardCanvas.resetBoard();
                } else {
                    endGame();
                }
            }
            break;
        case 12:
            // Help closes on fire or the left soft key; gameState is set directly, so stateTicks
            // keeps counting instead of restarting.
            if ((pressedKeys & (FIRE | SOFT_LEFT)) != 0) {
                gameState = previousState;
                redrawBoard();
            }
            break;
        }
    }

    /**
     * Every wait on stateTicks, such as state 10's 50 frames and fall's two-frame minimum, counts
     * from this reset.
     */
    static void changeState(int state) {
        gameState = state;
        stateTicks = 0;
    }

    /**
     * A deferred state is parked in pendingState and applied by tick only once gameState is 0.
     */
    static void changeState(int state, boolean deferred) {
        if (deferred) {
            pendingState = state;
        } else {
            changeState(state);
        }
    }

    /**
     * Sets dirtyRows and dirtyCols to -1, the same all-bits value slide and fall use after the
     * board has moved.
     */
    static void redrawBoard() {
        BoardCanvas.needsRedraw = true;
        BoardCanvas.dirtyRows = -1;
        BoardCanvas.dirtyCols = -1;
    }

    /**
     * Stores what the menu's Continue restores; called from pauseApp and openMenu.
     */
    private static void keepResumeState() {
        resumeState = gameState;
        resumeSubState = subState;
        BoardCanvas.savedScreen = BoardCanvas.screen;
    }

    /** Level intro (modes 1, 3, 4: the shutters drawn by drawTransition) or the puzzle choice. */
    private static void levelIntro() {
        // In puzzle mode state 3 is the puzzle chooser, not the shutter intro.
        if (gameMode == 2) {
            bannerHidden = false;
            choosePuzzle();
            return;
        }
        // resetLevel waits until the intro reaches subState 3, and levelUp is cleared first so it
        // runs once per level.
        if (levelUp && subState >= 3) {
            levelUp = false;
            BoardCanvas.resetLevel(gameMode);
        }
        // The goal counter climbs by 1 + goal/20 per frame: for goal 210 the step is 11, reaching
        // 209 after 19 frames and 210 on the 20th through the min; after 21 more frames
        // introCountPhase becomes -1.
        if (subState == 3) {
            int goal = gameMode == 4 ? 210 : BoardCanvas.progressMax;
            if (BoardCanvas.introGoalCount < goal) {
                BoardCanvas.introGoalCount = Math.min(goal, BoardCanvas.introGoalCount + 1 + goal / 20);
            } else if (++introTicks > 20) {
                introTicks = 0;
                BoardCanvas.introCountPhase = -1;
            }
        }
    }

    /** Puzzle mode, state 3: the carousel chooses the level, fire plays it. */
    private static void choosePuzzle() {
        // After a solve the chooser waits solvedTicks (60) frames, then moves to the next puzzle:
        // to puzzle 0 of the next set when the last puzzle of a set was cleared and that set opens
        // an existing next set, otherwise to the next puzzle, wrapping to 0.
        if (solvedTicks > 0) {
            if (--solvedTicks == 0) {
                if (BoardCanvas.isLevelCleared(level, subLevel) && subLevel + 1 == BoardCanvas.puzzlesPerSet
                        && BoardCanvas.opensNextSet(level) && level + 1 < BoardCanvas.puzzleSetCount) {
                    level++;
                    subLevel = 0;
                } else {
                    subLevel = (subLevel + 1) % BoardCanvas.puzzlesPerSet;
                }
                // loadStage gets false for the chooser's preview and true only when fire starts
                // the chosen puzzle.
                BoardCanvas.loadStage(level, subLevel, false);
            }
            return;
        }
        int keys = pressedKeys;
        if (openMenu(keys)) {
            return;
        }
        if ((keys & (LEFT | RIGHT)) != 0) {
            // LEFT adds puzzlesPerSet - 1, which modulo the set size is one step back without
            // going negative: puzzle 0 becomes the last one.
            subLevel = (subLevel + ((keys & LEFT) != 0 ? BoardCanvas.puzzlesPerSet - 1 : 1)) % BoardCanvas.puzzlesPerSet;
        } else if ((keys & UP) != 0 && BoardCanvas.opensNextSet(level) && level + 1 < BoardCanvas.puzzleSetCount) {
            level++;
            subLevel = 0;
        } else if ((keys & DOWN) != 0 && level > 0) {
            level--;
            subLevel = 0;
        } else if ((keys & FIRE) != 0) {
            selectingLevel = false;
            BoardCanvas.loadStage(level, subLevel, true);
            BoardCanvas.layoutText(174, 152, BoardCanvas.fontHeight(5) * 2, 5, false);
            BoardCanvas.setCursor(-1, cursorColumn);
            changeState(4);
            BoardCanvas.setScreen(1);
            BoardCanvas.needsRedraw = true;
            return;
        } else {
            // Any other key leaves the carousel unchanged and skips the reload below.
            return;
        }
        BoardCanvas.loadStage(level, subLevel, false);
        BoardCanvas.layoutText(172, 152, BoardCanvas.fontHeight(5) * 2, 5, false);
        BoardCanvas.needsRedraw = true;
    }

    /** State 4: the cursor picks a row or a column, the arrows across it slide it. */
    private static void play() {
        int keys = pressedKeys;
        // A reached goal ends the level through state 10 with subState 10 in every mode but 4.
        if (gameMode != 4 && goalReached) {
            goalReached = false;
            changeState(10);
            subState = 10;
            return;
        }
        // a held soft key is no activity: its bit outlives the key's label (keyToMask)
        if (keys != 0 || (heldKeys & ~(SOFT_LEFT | SOFT_RIGHT)) != 0) {
            // Activity resets the idle count and leaves the hint screen 3 for the board screen 1.
            idleTicks = 0;
            if (BoardCanvas.screen == 3) {
                BoardCanvas.setScreen(1);
            }
        } else if (++idleTicks == 100 && hintsEnabled && gameMode != 2) {
            BoardCanvas.setScreen(3);
        }
        if (openMenu(keys)) {
            return;
        }
        // The right soft key returns puzzle mode to the chooser, and shows the hint screen in the
        // other modes.
        if ((keys & SOFT_RIGHT) != 0) {
            if (gameMode == 2) {
                selectingLevel = true;
                changeState(3);
                BoardCanvas.loadStage(level, subLevel, false);
                BoardCanvas.layoutText(172, 152, BoardCanvas.fontHeight(5) * 2, 5, false);
            } else {
                BoardCanvas.setScreen(3);
            }
            return;
        }
        // A negative column cursor means a row is selected; setCursor with -1 in one place picks
        // the other orientation.
        boolean rowMode = BoardCanvas.colCursor < 0;
        // Fire switches orientation, first remembering the line being left so the next switch
        // returns to it.
        if ((keys & FIRE) != 0) {
            if (rowMode) {
                cursorRow = BoardCanvas.rowCursor;
                BoardCanvas.setCursor(-1, cursorColumn);
            } else {
                cursorColumn = BoardCanvas.colCursor;
                BoardCanvas.setCursor(cursorRow, -1);
            }
            return;
        }
        // A frame without up or down lets startSlide act on an unblocked row; a slide has started
        // only if it leaves a slide offset, which is checked below.
        if (rowMode) {
            int row = BoardCanvas.rowCursor;
            if ((keys & (UP | DOWN)) != 0) {
                BoardCanvas.setCursor(step(row, (keys & UP) != 0, BoardCanvas.pairedRowSide(row, BoardCanvas.boardLayers)), -1);
            } else if (!BoardCanvas.isRowBlocked(BoardCanvas.boardLayers, row)) {
                BoardCanvas.startSlide(true);
            }
        } else {
            int col = BoardCanvas.colCursor;
            if ((keys & (LEFT | RIGHT)) != 0) {
                BoardCanvas.setCursor(-1, step(col, (keys & LEFT) != 0, BoardCanvas.pairedColumnSide(col, BoardCanvas.boardLayers)));
            } else if (!BoardCanvas.isColumnBlocked(BoardCanvas.boardLayers, col)) {
                BoardCanvas.startSlide(false);
            }
        }
        // A non-zero slide offset means startSlide began a move, so play hands over to state 9.
        if (BoardCanvas.rowSlideOffset != 0 || BoardCanvas.columnSlideOffset != 0) {
            BoardCanvas.sliding = true;
            bannerHidden = true;
            changeState(9);
        }
    }

    /** The left soft key opens the in-game menu; Continue comes back to this state. */
    private static boolean openMenu(int keys) {
        // Returns true when the key was used to open the menu, so callers stop handling it this
        // frame.
        if ((keys & SOFT_LEFT) == 0) {
            return false;
        }
        keepResumeState();
        BoardCanvas.showMenu(0);
        BoardCanvas.setScreen(0);
        return true;
    }

    /** Next line in a direction; a line of the 2x2 block is passed over with its pair. */
    private static int step(int line, boolean back, int pair) {
        // Going back adds 5 modulo 6, one line back without going negative: 0 becomes 5.
        if (back) {
            return (line + 5) % 6;
        }
        return (line + (pair > 0 ? 2 : 1)) % 6;
    }

    /** State 9: the line slides one cell, then shifts for real; matches are outlined. */
    private static void slide() {
        // During the outline phase each group's path cursor advances one step per frame, and the
        // matches are cleared when the timer reaches zero.
        if (outlineTimer > 0) {
            for (int k = 0; k < BoardCanvas.groupCount; k++) {
                BoardCanvas.pathCursor[k]++;
            }
            if (--outlineTimer == 0) {
                clearMatches();
            }
            return;
        }
        boolean rowSlide = BoardCanvas.rowSlideOffset != 0;
        int offset = rowSlide ? BoardCanvas.rowSlideOffset : BoardCanvas.columnSlideOffset;
        // The offset moves 7 further from zero each frame; if startSlide left 7, the frames show
        // 14 and 21, and 28 ends the slide.
        offset += offset > 0 ? 7 : -7;
        if (offset > -26 && offset < 26) {
            if (rowSlide) {
                BoardCanvas.rowSlideOffset = offset;
            } else {
                BoardCanvas.columnSlideOffset = offset;
            }
            return;
        }
        BoardCanvas.rowSlideOffset = 0;
        BoardCanvas.columnSlideOffset = 0;
        BoardCanvas.sliding = false;
        BoardCanvas.dirtyRows = -1;
        BoardCanvas.dirtyCols = -1;
        // The sign of the final offset gives the shift direction.
        if (rowSlide) {
            BoardCanvas.shiftRow(BoardCanvas.slideRow, offset > 0, BoardCanvas.boardLayers, true);
        } else {
            BoardCanvas.shiftColumn(BoardCanvas.slideColumn, offset > 0, BoardCanvas.boardLayers, true);
        }
        BoardCanvas.setCursor(BoardCanvas.rowCursor, BoardCanvas.colCursor);
        BoardCanvas.setScreen(1);
        // Puzzle mode does no match scoring: a slide either solves the puzzle or returns to play.
        if (gameMode == 2) {
            if (BoardCanvas.matchesTarget()) {
                puzzleSolved();
            } else {
                changeState(4);
            }
        } else if (BoardCanvas.groupCount > 0) {
            // The outline lasts as long as the longest group path needs: a path of length 8 gives
            // (8/2 - 1) * 3 + 5 = 14 frames.
            for (int k = 0; k < BoardCanvas.groupCount; k++) {
                outlineTimer = Math.max(outlineTimer, (BoardCanvas.pathLength[k] / 2 - 1) * 3 + 5);
            }
            if (helpScorePending) {
                helpScorePending = false;
                showHelp(2);
            }
        } else {
            endOfMove();
        }
    }

    private static void puzzleSolved() {
        // Marks the puzzle cleared, checks items and saves, then returns to the chooser, which
        // moves on after 60 frames.
        BoardCanvas.markLevelCleared();
        checkItems();
        savePlayerData();
        selectingLevel = true;
        changeState(3);
        BoardCanvas.layoutText(172, 152, BoardCanvas.fontHeight(5) * 2, 5, false);
        solvedTicks = 60;
    }

    /** Scores the groups that findGroups found, blasts their stars, refills and lets cells fall. */
    private static void clearMatches() {
        long[] bits = BoardCanvas.boardLayers;
        long removed = 0;
        int total = 0;
        boolean big = false;
        for (int i = 0; i < BoardCanvas.groupCount; i++) {
            int count = BoardCanvas.popCount(BoardCanvas.groupMasks[i]);
            // Each group scores (count * 10 + (count - 3) * 20) times the chain multiplier: 3
            // cells give 30, 4 cells at multiplier 2 give (40 + 20) * 2 = 120.
            BoardCanvas.matchScores[i] = (count * 10 + (count - 3) * 20) * BoardCanvas.multiplier;
            total += BoardCanvas.matchScores[i];
            removed |= BoardCanvas.groupMasks[i];
            big |= count >= 4;
        }
        // Two or more groups in the first step of a chain earn 250 more.
        if (BoardCanvas.groupCount > 1 && BoardCanvas.multiplier == 1) {
            total += 250;
        }
        BoardCanvas.updateMatches();
        // The removed cells go into REMOVED_LAYER so blastStars can add cells to them; the layer
        // is read back after the blast.
        bits[BoardCanvas.REMOVED_LAYER] = removed;
        BoardCanvas.blastStars();
        removed = bits[BoardCanvas.REMOVED_LAYER];
        score += total;
        BoardCanvas.hudScore += total;
        BoardCanvas.unshownScore += total;
        int cellCount = 0;
        // Every removed cell becomes one particle source with one particle.
        for (int cell = BoardCanvas.nextSetBit(removed, 0); cell >= 0; cell = BoardCanvas.nextSetBit(removed, cell + 1)) {
            BoardCanvas.particleSources[cellCount] = cell;
            BoardCanvas.particleCounts[cellCount++] = 1;
        }
        BoardCanvas.spawnParticles(cellCount, 1);
        BoardCanvas.fillBoard(bits, removed, BoardCanvas.allowMerge);
        // A group of four or more places a star on a random removed cell, unless a big block
        // covers that cell.
        if (big) {
            int cell = BoardCanvas.particleSources[BoardCanvas.randomInt(cellCount)];
            if ((bits[BoardCanvas.BIG_BLOCK_LAYER] & 1L << cell) == 0) {
                bits[BoardCanvas.STAR_LAYER] |= 1L << cell;
            }
        }
        // Cells fall from liftOffset 26 toward their places, one fallSpeed step per frame.
        liftOffset = 26;
        changeState(8);
    }

    /** State 8 after a match: cells fall; once landed the board takes its new places. */
    private static void fall() {
        // fallSpeed speeds up by 3 per frame while under 20: from 0 it goes 3, 6, up to 18, then
        // 21, and stays there.
        if (fallSpeed < 20) {
            fallSpeed += 3;
        }
        liftOffset -= fallSpeed;
        // The board is only rebuilt when the fall animation is done and at least two frames have
        // passed in state 8.
        if (!BoardCanvas.fallDone || stateTicks < 2) {
            return;
        }
        long[] bits = BoardCanvas.boardLayers;
        // Cells are dropped from index 35 down to 0, so with index = column + row * 6 the
        // highest-index row is settled first.
        for (int cell = 35; cell >= 0; cell--) {
            BoardCanvas.dropCell(bits, cell);
        }
        if (!BoardCanvas.bigBlockSpawned && BoardCanvas.fillerColumn >= 0) {
            for (int slot = 0; slot < BoardCanvas.fillerCount; slot++) {
                // Slot k of fillerColors goes to row fillerCount - k - 1 of fillerColumn; the
                // shift is by fillerColumn plus that row times 6, since + binds tighter than <<;
                // fillerCount 2 in column 3 puts slot 0 at cell 9 and slot 1 at cell 3.
                BoardCanvas.setOnlyBits(bits, BoardCanvas.fillerColors[slot],
                        1L << BoardCanvas.fillerColumn + (BoardCanvas.fillerCount - slot - 1) * 6);
            }
        }
        // bigBlockCell becomes the lowest set big block bit, or -1 when the layer is empty.
        BoardCanvas.bigBlockCell = BoardCanvas.nextSetBit(bits[BoardCanvas.BIG_BLOCK_LAYER], 0);
        boardChanged = false;
        BoardCanvas.bigBlockSpawned = false;
        BoardCanvas.fillerColumn = -1;
        BoardCanvas.fillerCount = 0;
        bits[BoardCanvas.REMOVED_LAYER] = 0;
        bits[BoardCanvas.LIFTED_LAYER] = 0;
        for (int i = 0; i < 36; i++) {
            BoardCanvas.fallDistances[i] = 0;
        }
        BoardCanvas.dirtyRows = -1;
        BoardCanvas.dirtyCols = -1;
        BoardCanvas.needsRedraw = true;
        // Each chain step raises the multiplier before findGroups looks again, so a three-cell
        // group in the second step scores 60; new groups loop back into clearMatches.
        BoardCanvas.multiplier++;
        BoardCanvas.findGroups(bits, true);
        if (BoardCanvas.groupCount > 0) {
            clearMatches();
            return;
        }
        endOfMove();
        // Help pages open only if endOfMove left the game in state 4, not when the move ended in
        // state 10.
        if (bits[BoardCanvas.STAR_LAYER] != 0 && helpDropPending && gameState == 4) {
            helpDropPending = false;
            showHelp(3);
        }
        if (bits[BoardCanvas.BIG_BLOCK_LAYER] != 0 && helpBonusPending && gameState == 4) {
            helpBonusPending = false;
            showHelp(5);
        }
    }

    /** A move is over: items, new locks, and whether a move is left. */
    private static void endOfMove() {
        checkItems();
        // A finished move resets the chain multiplier and raises spawnChance by 10.
        BoardCanvas.multiplier = 1;
        changeState(4);
        BoardCanvas.setScreen(1);
        spawnChance += 10;
        if (BoardCanvas.spawnLock(BoardCanvas.boardLayers) && helpMovePending) {
            helpMovePending = false;
            showHelp(4);
        }
        // With no move left, state 10 with subState 7 shuffles or ends the game; the shuffle
        // effect frame is set only when shuffles remain.
        if (!BoardCanvas.findMove(BoardCanvas.boardLayers)) {
            changeState(10);
            subState = 7;
            if (BoardCanvas.shufflesLeft > 0) {
                BoardCanvas.shufflePoofFrame = 3;
            }
        }
    }

    /** State 8 after resetBoard: the new board from nextLayers comes in row by row. */
    private static void slideInBoard() {
        // Each frame advances shiftStep and lets shiftColumns move the board; when shiftDone is
        // set the reshuffle ends like a move.
        BoardCanvas.shiftStep++;
        BoardCanvas.shiftColumns();
        if (BoardCanvas.shiftDone) {
            BoardCanvas.resetPending = false;
            BoardCanvas.reshuffling = false;
            BoardCanvas.dirtyRows = -1;
            BoardCanvas.dirtyCols = -1;
            BoardCanvas.needsRedraw = true;
            BoardCanvas.setCursor(-1, cursorColumn);
            endOfMove();
        }
    }

    /** Lock spawn rings shrink, then the lock stands; the pulse follows the new locks. */
    private static void updateMarks() {
        // With no new locks the pulse stops at -1.
        if (BoardCanvas.newLockCells == 0) {
            BoardCanvas.pulsePhase = -1;
            return;
        }
        // The pulse cycles 0 to 14; the first ring shrinks by 8 per frame to 0, then the second
        // one: a ring of 40 takes five frames through 32, 24, 16, 8 and 0.
        BoardCanvas.pulsePhase = (BoardCanvas.pulsePhase + 1) % 15;
        if (BoardCanvas.firstLockRing > 0) {
            BoardCanvas.firstLockRing = Math.max(0, BoardCanvas.firstLockRing - 8);
        } else if (BoardCanvas.secondLockRing > 0) {
            BoardCanvas.secondLockRing = Math.max(0, BoardCanvas.secondLockRing - 8);
        } else {
            BoardCanvas.firstLockRing = -1;
            BoardCanvas.secondLockRing = -1;
            BoardCanvas.newLockCells = 0;
            BoardCanvas.needsRedraw = true;
            BoardCanvas.dirtyRows = -1;
        }
    }

    /** While a star is on the board, its eight sparkles (x, y, frame 0..8) twinkle at random places in its cell. */
    private static void updateSparkles() {
        int[] s = BoardCanvas.starSparkles;
        // Eight sparkles of five ints each fill 40 entries; the loop runs only while a star is on
        // the board.
        for (int entry = 0; entry < 40 && BoardCanvas.boardLayers[BoardCanvas.STAR_LAYER] != 0; entry += 5) {
            // A sparkle past frame 8 gets a new position in its cell and restarts at a random
            // frame from 0 to 2; with randomInt(20) giving 0 to 19, offsets range from -13 to 6.
            if (++s[entry + 4] > 8 || s[entry + 4] == 0) {
                s[entry] = BoardCanvas.randomInt(20) - 13;
                s[entry + 1] = BoardCanvas.randomInt(20) - 13;
                s[entry + 4] = BoardCanvas.randomInt(3);
            }
        }
    }

    /** Per-level start, called by resetLevel before the board of the level is made. */
    static void startLevel() {
        goalReached = false;
        comboTimer = 0;
        spawnChance = 0;
        specialsCleared = 0;
        BoardCanvas.collectedCount = 0;
        BoardCanvas.multiplier = 1;
        BoardCanvas.boardVisible = true;
        BoardCanvas.newLockCells = 0;
        BoardCanvas.firstLockRing = -1;
        BoardCanvas.secondLockRing = -1;
        BoardCanvas.reshuffling = false;
        BoardCanvas.resetPending = false;
        for (int i = 0; i < 36; i++) {
            BoardCanvas.fallDistances[i] = 0;
        }
        // With timer still 0 the game is fresh, so the mode's old save record is deleted.
        if (timer == 0 && gameMode != 2) {
            BoardCanvas.deleteRecord(SAVES[gameMode]);
        }
        selectingLevel = gameMode == 2;
        if (selectingLevel) {
            BoardCanvas.shufflesLeft = 0;
        }
        // A subState of 3 is kept outside puzzle mode, because levelIntro calls resetLevel at that
        // point of the intro and the intro must go on; otherwise the transition restarts.
        if (subState != 3 || gameMode == 2) {
            subState = gameMode == 2 ? 0 : 1;
            BoardCanvas.transitionFrame = 0;
        }
        changeState(3);
        if (gameMode != 2 && helpIntroPending) {
            helpIntroPending = false;
            showHelp(1);
        }
    }

    /** Level data is set: the intro counts up to the level goal. */
    static void updateLevelInfo() {
        BoardCanvas.needsRedraw = true;
        BoardCanvas.introGoalCount = 0;
        BoardCanvas.introCountPhase = 0;
        BoardCanvas.setCursor(-1, cursorColumn);
        // && binds tighter than ||, so items are checked from level 5 in mode 1 or from level 9 in
        // mode 3, matching the level items in checkItems.
        if (gameMode == 1 && level >= 5 || gameMode == 3 && level >= 9) {
            checkItems();
        }
    }

    /** The game is over: the saved game goes, a high score goes to the name entry. */
    private static void endGame() {
        gameOver = true;
        // Deleting the save first means Continue cannot bring back a lost game.
        BoardCanvas.deleteRecord(SAVES[gameMode]);
        progressSaved = true;
        gameMode = 0;
        changeState(0);
        BoardCanvas.boardVisible = false;
        BoardCanvas.hideSoftkeys();
        // Only a score above the lowest entry, slot 0, replaces it and opens screen 13 for the
        // name.
        if (score > highScores[0]) {
            highScores[0] = score;
            BoardCanvas.setScreen(13);
        } else {
            BoardCanvas.setScreen(9);
        }
    }

    static void showHelp(int page) {
        // previousState is kept when help is already showing, so chained help pages return to the
        // gameplay state and not to help.
        if (gameState != 12) {
            previousState = gameState;
        }
        changeState(12);
        BoardCanvas.layoutText(152 + page, 88, 96, 5, false);
        if (page == 6) {
            helpPuzzlePending = false;
        }
        // Saving right away keeps a seen help page from showing again after a restart.
        savePlayerData();
    }

    static void vibrateFor(int duration) {
        if (vibration == 1) {
            // Durations are given in units of 5 ms.
            Display.getDisplay(midlet).vibrate(duration * 5);
        }
    }

    static void loadLanguage() {
        BoardCanvas.loadLanguageLabels(language);
        BoardCanvas.setSoftkeyLabels(new int[] {44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55},
                new int[] {0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0});
    }

    /** The loading screen and the load run in the next frame, after the menu action. */
    static void startLoading(boolean force) {
        loading = true;
        forceLoad = force;
    }

    private static void load() {
        BoardCanvas.setProgress(0);
        BoardCanvas.loadImages(1, forceLoad);
        BoardCanvas.setProgress(-1);
        resourcesLoaded = true;
        // After loading, a pending mode starts a game, or returnToTitle goes back to the title
        // screen 5 or to the main menu.
        if (pendingMode > 0) {
            BoardCanvas.startGame(pendingMode);
            pendingMode = 0;
        } else if (returnToTitle) {
            returnToTitle = false;
            gameMode = 0;
            changeState(0);
            BoardCanvas.boardVisible = false;
            BoardCanvas.sendSoundCommand(1, 1);
            BoardCanvas.menuMusicOn = false;
            if (freshStart) {
                freshStart = false;
                BoardCanvas.setScreen(5);
            } else {
                BoardCanvas.showMenu(0);
                BoardCanvas.setScreen(0);
            }
        }
    }

    /** Items are the player's records; each one unlocks once, with the notice. */
    static void checkItems() {
        int stage = gameMode == 4 ? BoardCanvas.getStageIndex() : 0;
        // Cleared puzzles are four 25-bit words, paired into two longs for popCount, so solved can
        // reach 100.
        int solved = BoardCanvas.popCount(BoardCanvas.clearedBitsA | (long) BoardCanvas.clearedBitsB << 25)
                + BoardCanvas.popCount(BoardCanvas.clearedBitsC | (long) BoardCanvas.clearedBitsD << 25);
        // done[i] is the condition for item i, 22 in all, in the same order as the bits of
        // unlockedMask.
        boolean[] done = {BoardCanvas.sevenMatch, BoardCanvas.eightMatch, BoardCanvas.threeGroupsCleared, BoardCanvas.fourGroupsCleared,
            starsCollected >= 1, starsCollected >= 10, specialsTotal >= 1, specialsTotal >= 10,
            gameMode == 1 && level >= 5, gameMode == 1 && level >= 10, gameMode == 1 && level >= 15,
            gameMode == 1 && level >= 20, gameMode == 3 && level >= 9, gameMode == 3 && level >= 14,
            solved >= 1, BoardCanvas.opensNextSet(0), BoardCanvas.opensNextSet(8), solved == 100,
            stage >= 3, stage >= 10, BoardCanvas.multiplier >= 3, BoardCanvas.multiplier >= 5};
        // The match flags are one-shot: they are cleared after every check, so they count only for
        // the move that set them.
        BoardCanvas.sevenMatch = BoardCanvas.eightMatch = BoardCanvas.threeGroupsCleared = BoardCanvas.fourGroupsCleared = false;
        for (int i = 0; i < done.length; i++) {
            if (done[i] && BoardCanvas.unlockItem(i)) {
                unlockedItem = i;
                noticeTicks = 60;
                savePlayerData();
            }
        }
    }

    static int countFound() {
        return BoardCanvas.popCount(unlockedMask);
    }

    /** Slot 0 holds the new score and name; it moves up to its place in the ascending table. */
    static void insertScore() {
        // Slot 0 bubbles up while it is larger than the next entry, swapping the three-char names
        // with it: 100, 200, 300 with 250 put in slot 0 become 200, 250, 300.
        for (int i = 0; i + 1 < highScores.length && highScores[i] > highScores[i + 1]; i++) {
            int s = highScores[i];
            highScores[i] = highScores[i + 1];
            highScores[i + 1] = s;
            for (int c = 0; c < 3; c++) {
                char n = highScoreNames[i * 3 + c];
                highScoreNames[i * 3 + c] = highScoreNames[i * 3 + 3 + c];
                highScoreNames[i * 3 + 3 + c] = n;
            }
        }
    }

    /** Saves the scores with the rest of the player's data: options, items, puzzles, tutorials. */
    static void savePlayerData() {
        // The 128-byte record holds scores at 0 to 39, names at 40 to 99 with two bytes per char,
        // cleared puzzle words at 100 to 115, items at 116, flags at 120, then language, vibration
        // and keepData.
        byte[] data = new byte[128];
        for (int i = 0; i < 10; i++) {
            BoardCanvas.writeInt(data, highScores[i], i * 4, 4);
            for (int c = 0; c < 3; c++) {
                BoardCanvas.writeChar(data, highScoreNames[i * 3 + c], 40 + i * 6 + c * 2);
            }
        }
        BoardCanvas.writeInt(data, BoardCanvas.clearedBitsA, 100, 4);
        BoardCanvas.writeInt(data, BoardCanvas.clearedBitsB, 104, 4);
        BoardCanvas.writeInt(data, BoardCanvas.clearedBitsC, 108, 4);
        BoardCanvas.writeInt(data, BoardCanvas.clearedBitsD, 112, 4);
        BoardCanvas.writeInt(data, unlockedMask, 116, 4);
        boolean[] flags = {BoardCanvas.isSoundEnabled(), hintsEnabled, helpIntroPending, helpMovePending,
            helpDropPending, helpScorePending, helpPuzzlePending, helpBonusPending};
        for (int i = 0; i < flags.length; i++) {
            // Bit i of byte 120 holds flag i; bit 7 still fits, because the compound assignment
            // narrows the int back to a byte.
            data[120] |= flags[i] ? 1 << i : 0;
        }
        data[121] = (byte) language;
        data[122] = (byte) vibration;
        data[123] = (byte) keepData;
        BoardCanvas.saveRecord(PLAYER_RECORD, data, 0, data.length);
    }

    static void loadPlayerData() {
        byte[] data = BoardCanvas.loadRecord(PLAYER_RECORD);
        // A missing or short record leaves every default in place.
        if (data == null || data.length < 124) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            highScores[i] = BoardCanvas.readInt(data, i * 4, 4);
            for (int c = 0; c < 3; c++) {
                highScoreNames[i * 3 + c] = BoardCanvas.readChar(data, 40 + i * 6 + c * 2);
            }
        }
        BoardCanvas.clearedBitsA = BoardCanvas.readInt(data, 100, 4);
        BoardCanvas.clearedBitsB = BoardCanvas.readInt(data, 104, 4);
        BoardCanvas.clearedBitsC = BoardCanvas.readInt(data, 108, 4);
        BoardCanvas.clearedBitsD = BoardCanvas.readInt(data, 112, 4);
        unlockedMask = BoardCanvas.readInt(data, 116, 4);
        for (int i = 0; i < 22; i++) {
            BoardCanvas.itemUnlocked[i] = (unlockedMask & 1 << i) != 0;
        }
        // The byte sign-extends when bit 7 is set, but the masks below only test the low eight
        // bits.
        int flags = data[120];
        BoardCanvas.setSoundEnabled((flags & 1) != 0);
        hintsEnabled = (flags & 2) != 0;
        helpIntroPending = (flags & 4) != 0;
        helpMovePending = (flags & 8) != 0;
        helpDropPending = (flags & 16) != 0;
        helpScorePending = (flags & 32) != 0;
        helpPuzzlePending = (flags & 64) != 0;
        helpBonusPending = (flags & 128) != 0;
        language = data[121];
        vibration = data[122];
        keepData = data[123];
    }

    /** Reset from the options (keepData set to 0): items, puzzles and saved games go too. */
    private static void resetData() {
        // keepData goes back to 1 first so the next tick does not reset again; high scores and
        // options stay.
        keepData = 1;
        unlockedMask = 0;
        for (int i = 0; i < 22; i++) {
            BoardCanvas.itemUnlocked[i] = false;
        }
        BoardCanvas.clearedBitsA = BoardCanvas.clearedBitsB = BoardCanvas.clearedBitsC = BoardCanvas.clearedBitsD = 0;
        for (int i = 1; i < SAVES.length; i++) {
            if (SAVES[i].length() > 0) {
                BoardCanvas.deleteRecord(SAVES[i]);
            }
        }
        savePlayerData();
    }

    /** Saves the running game of modes 1, 3 and 4: board layers, score, level and progress. */
    static void saveProgress() {
        if (gameMode == 2) {
            return;
        }
        long[] bits = BoardCanvas.boardLayers;
        // Each board layer takes 8 bytes, followed by the twelve ints below at 4 bytes each, 48
        // bytes.
        byte[] data = new byte[bits.length * 8 + 48];
        for (int i = 0; i < bits.length; i++) {
            BoardCanvas.writeLong(data, bits[i], i * 8, 8);
        }
        int[] values = {score, level, BoardCanvas.hudScore, BoardCanvas.collectedCount, BoardCanvas.progressMax,
            BoardCanvas.maxLocks, BoardCanvas.maxSpawnChance, BoardCanvas.endlessCleared, BoardCanvas.shufflesLeft,
            BoardCanvas.bigBlockCell, BoardCanvas.boardFrameChoice, timer};
        for (int i = 0; i < values.length; i++) {
            BoardCanvas.writeInt(data, values[i], bits.length * 8 + i * 4, 4);
        }
        // progressSaved takes the result of saveRecord.
        progressSaved = BoardCanvas.saveRecord(SAVES[gameMode], data, 0, data.length);
    }

    /** Continue: brings back the saved game of gameMode. */
    static void loadProgress() {
        byte[] data = BoardCanvas.loadRecord(SAVES[gameMode]);
        long[] bits = BoardCanvas.boardLayers;
        // A missing or short record leaves the current game untouched.
        if (data == null || data.length < bits.length * 8 + 48) {
            return;
        }
        for (int i = 0; i < bits.length; i++) {
            bits[i] = BoardCanvas.readLong(data, i * 8, 8);
        }
        int[] values = new int[12];
        for (int i = 0; i < values.length; i++) {
            values[i] = BoardCanvas.readInt(data, bits.length * 8 + i * 4, 4);
        }
        timer = values[11];
        // resetLevel runs with level one below the saved value, then the board layers are read
        // again so the saved board replaces the one resetLevel built.
        level = values[1] - 1;
        BoardCanvas.resetLevel(gameMode);
        for (int i = 0; i < bits.length; i++) {
            bits[i] = BoardCanvas.readLong(data, i * 8, 8);
        }
        score = values[0];
        level = values[1];
        BoardCanvas.hudScore = values[2];
        BoardCanvas.collectedCount = values[3];
        BoardCanvas.progressMax = values[4];
        BoardCanvas.maxLocks = values[5];
        BoardCanvas.maxSpawnChance = values[6];
        BoardCanvas.endlessCleared = values[7];
        BoardCanvas.shufflesLeft = values[8];
        BoardCanvas.bigBlockCell = values[9];
        BoardCanvas.boardFrameChoice = values[10];
        // The removed and lifted layers only hold a move in progress, so they start empty.
        bits[BoardCanvas.REMOVED_LAYER] = 0;
        bits[BoardCanvas.LIFTED_LAYER] = 0;
        subState = 0;
        gameOver = false;
        // Screen 1 is stored as the screen Continue shows, as keepResumeState would store it.
        BoardCanvas.savedScreen = 1;
        BoardCanvas.setCursor(-1, cursorColumn);
    }
}
