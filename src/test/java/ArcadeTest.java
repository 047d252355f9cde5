/*
 * Plays the game through key presses and reads and writes of Game and BoardCanvas fields through
 * Phone, then calls single board rules on boards laid out by hand. Methods run in name order, so
 * a0, a1 and a2 share the live game in turn, and a2 starts from the game over that a1 ends with.
 * The later tests call freeze before calling rules directly. Boards are arrays of bit layers over
 * 36 cells, index row * 6 + column, and board() rewrites the layers they touch.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The arcade game (modes 1 and 3) played with keys, then the board rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {
    static final String B = "BoardCanvas";
    /** Colour 6 on (0,2), (0,4), (5,3): column 3 down (or up 5) joins them, no other move does. */
    static final long SIX = 1L << 2 | 1L << 4 | 1L << 33;
    /** SIX and (0,1): column 3 down makes a four in row 0, and a four leaves a star. */
    static final long FOUR = 1L << 1 | SIX, ROW0 = 15L << 1;
    /** A lock in each row and in each column but 3: only column 3 moves, and it never matches. */
    static final long LOCKS = 1L | 1L << 7 | 1L << 14 | 1L << 22 | 1L << 29 | 1L << 30;

    @BeforeClass
    public static void start() {
        Phone.start();
        // "Yes" held as a player holds it: its bit outlives the soft key's label (keyToMask)
        Phone.display().keyPressed(Phone.SOFT_LEFT);
        Phone.frames(3);
        Phone.display().keyReleased(Phone.SOFT_LEFT);
        // Starts the first menu entry, so the a-tests begin inside a running game.
        play(0);
    }

    static void play(int item) {
        // FIRE, then DOWN item times and FIRE again picks a menu entry; the wait ends once
        // gameState is 4 on a screen other than 0.
        Phone.key(Phone.FIRE);
        for (int i = 0; i < item; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        until("play", () -> Phone.i("Game", "gameState") == 4 && Phone.i(B, "screen") != 0);
    }

    static void until(String what, java.util.function.BooleanSupplier cond) {
        // Polls at most 1000 times with 20 ms sleeps, about 20 s. A tip (gameState 12) is
        // dismissed with FIRE, and unlockedItem is set back to -1 on each poll. The final assert
        // reports the state pair if time ran out.
        for (int n = 0; n < 1000 && !cond.getAsBoolean(); n++) {
            if (Phone.i("Game", "gameState") == 12) {
                Phone.key(Phone.FIRE);
            }
            Phone.set("Game", "unlockedItem", -1);
            Phone.sleep(20);
        }
        assertTrue(what + ": state " + Phone.i("Game", "gameState") + "/" + Phone.i("Game", "subState"), cond.getAsBoolean());
    }

    /**
     * Waits for the end of the move that lifts the score over this one and plays column 3 down on the
     * board again (colour 6 on six, the big block on big) until a move ends with a tip: the refill is
     * random, and its cascade may clear the star or the block that the tip waits for, or leave no move
     * (then the board is reshuffled).
     */
    static void playUntilTip(int score, long six, long big) {
        for (int n = 0; n < 20; n++) {
            // A final copy, since the lambda can't capture score, which the loop reassigns.
            int before = score;
            Phone.until("the move's end", () -> Phone.i("Game", "score") > before
                && java.util.Arrays.asList(4, 10, 12).contains(Phone.i("Game", "gameState")));
            if (Phone.i("Game", "gameState") == 12) {
                return;
            }
            // State 10 is the no-move screen; granting one shuffle makes FIRE reshuffle rather
            // than end the game, as the end of a1 shows.
            if (Phone.i("Game", "gameState") == 10) {
                Phone.set(B, "shufflesLeft", 1);
                Phone.key(Phone.FIRE);
                until("reshuffled", () -> Phone.i("Game", "gameState") == 4);
            }
            score = Phone.i("Game", "score");
            // Lays colour 6 and the block out again, because the refill has replaced the board.
            board(bits(), six | big, 0)[27] = big;
            Phone.set("Game", "unlockedItem", -1);
            // Column 3 down again, with the cursor left on column 3.
            Phone.key(Phone.DOWN);
        }
        fail("no tip in 20 moves");
    }

    static long[] bits() {
        return (long[]) Phone.get(B, "boardLayers");
    }

    /** Even rows 0 1 2 0 1 2, odd rows 3 4 5 3 4 5 (no slide matches), colour 6 on six, locks. */
    static long[] board(long[] b, long six, long locks) {
        // Clears colour layers 0..8, stars (9), locks (10), removals (11) and layers 27, 28 and
        // 30, so nothing carries over between boards.
        java.util.Arrays.fill(b, 0, 12, 0L);
        b[27] = b[28] = b[30] = 0;
        for (int i = 0; i < 36; i++) {
            // Cell i goes to layer i % 3 in even rows and 3 + i % 3 in odd rows, i / 6 % 2 being
            // the row's parity; cells in six go to layer 6.
            b[(six & 1L << i) != 0 ? 6 : i % 3 + i / 6 % 2 * 3] |= 1L << i;
        }
        b[10] = locks;
        Phone.set(B, "bigBlockCell", -1);
        return b;
    }

    /** Stops the game loop and painting (the paused screen) so that rules run alone. */
    static void freeze() {
        // Two frames let the paused screen take over before rules are called.
        Phone.set("Game", "interrupted", true);
        Phone.frames(2);
        Phone.set("Game", "gameMode", 1);
    }

    static Object call(String name, Object... args) {
        return Phone.call(B, name, args);
    }

    @Test
    public void a0TheHintShowsOnItsKeyAndAfterFiveIdleSeconds() {
        // SOFT_RIGHT shows the hint (screen 3); an arrow returns to screen 1, idling brings the
        // hint back, and RIGHT undoes the LEFT so a1 finds the cursor where it was.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.frames(3);
        assertEquals("the hint key's hint stays", 3, Phone.i(B, "screen"));
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.i(B, "screen"));
        until("idle hint", () -> Phone.i(B, "screen") == 3);
        Phone.key(Phone.RIGHT);
    }

    @Test
    public void a1Mode1MatchFirstStarsTipGoalNextLevelNoMoveReshuffleGameOver() {
        // the goal and new locks wait until the star's tip has come
        Phone.set("Game", "goalLocked", true);
        // Far below the -20 that endOfMove's test needs several moves to overcome, so no lock
        // appears during these moves.
        Phone.set("Game", "spawnChance", -1000);
        board(bits(), FOUR, 0);
        Phone.key(Phone.DOWN);
        until("outlined", () -> bits()[28] != 0);
        // The outline layer holds exactly the four matched cells of row 0.
        assertEquals(ROW0, bits()[28]);
        until("scored", () -> Phone.i("Game", "score") != 0);
        // 4 * 10 + 20, the size bonus of a four, at multiplier 1.
        assertEquals(60, Phone.i("Game", "score"));
        assertEquals("the outline ran round the group", (22 / 2 - 1) * 3 + 5, ((int[]) Phone.get(B, "pathCursor"))[0]);
        playUntilTip(0, FOUR, 0);
        // previousState 4 shows the tip came up over running play.
        assertEquals("the first star's tip, over the game, once", 4, Phone.i("Game", "previousState"));
        assertFalse(Phone.is("Game", "helpDropPending"));
        assertNotEquals(0, bits()[9]);
        Phone.key(Phone.FIRE);
        until("refilled", () -> Phone.i("Game", "gameState") == 4 || Phone.i("Game", "gameState") == 10);
        assertNotEquals(ROW0, bits()[6] & ROW0);
        Phone.set("Game", "goalLocked", false);
        // One short of the goal, so the next match completes the level.
        Phone.set(B, "collectedCount", Phone.i(B, "progressMax") - 1);
        board(bits(), SIX, 0);
        Phone.key(Phone.DOWN);
        until("level 2", () -> Phone.i("Game", "level") == 2 && Phone.i("Game", "gameState") == 4);
        assertEquals(40, Phone.i(B, "progressMax"));
        Phone.set("Game", "spawnChance", -1000);
        // A star at cell 14 so the sparkle counter for layer 9 starts.
        bits()[9] = 1L << 14;
        until("the star sparkles", () -> ((int[]) Phone.get(B, "starSparkles"))[9] > 0);
        board(bits(), 0, LOCKS);
        Phone.key(Phone.DOWN);
        // The locked pattern leaves no move; the first FIRE spends one shuffle, leaving 1.
        until("no move", () -> Phone.i("Game", "gameState") == 10 && Phone.i("Game", "subState") == 7);
        Phone.key(Phone.FIRE);
        until("reshuffled", () -> Phone.i("Game", "gameState") == 4);
        assertEquals(1, Phone.i(B, "shufflesLeft"));
        Phone.set(B, "shufflesLeft", 0);
        Phone.set("Game", "score", 0); // under the lowest high score: the game over shows the table
        board(bits(), 0, LOCKS);
        Phone.key(Phone.DOWN);
        until("no move", () -> Phone.i("Game", "gameState") == 10);
        Phone.key(Phone.FIRE);
        until("game over", () -> Phone.i(B, "screen") == 9 && Phone.i("Game", "gameMode") == 0);
    }

    @Test
    public void a2Mode3StartsAtLevel5AfterAGameOverTheCursorPassesOverTheBigBlocksPairAndTheFirstBlockHasATip() {
        Phone.key(Phone.SOFT_RIGHT);
        // SOFT_RIGHT leaves the game-over table, and the third menu entry starts mode 3.
        play(2);
        assertEquals(5, Phone.i("Game", "level"));
        assertEquals(70, Phone.i(B, "progressMax"));
        bits()[27] = 3L << 14 | 3L << 20;
        Phone.set(B, "bigBlockCell", 14);
        // Moves left to column 2 in at most 6 presses; the block at cell 14 covers columns 2 and
        // 3, so a single RIGHT lands on column 4.
        for (int n = 0; n < 6 && Phone.i(B, "colCursor") != 2; n++) {
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.RIGHT);
        assertEquals(4, Phone.i(B, "colCursor"));
        // Cells 12, 13, 18 and 19 lie in columns 0 and 1, so column 3 down never carries the
        // block.
        long big = 3L << 12 | 3L << 18;
        board(bits(), SIX | big, 0)[27] = big;
        Phone.set("Game", "helpBonusPending", true);
        Phone.set("Game", "goalLocked", true);
        Phone.set("Game", "spawnChance", -1000);
        int score = Phone.i("Game", "score");
        // LEFT returns the cursor to column 3 for the first move.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.DOWN);
        playUntilTip(score, SIX, big);
        assertEquals("the big block's tip, once the move has ended", 4, Phone.i("Game", "previousState"));
        assertFalse(Phone.is("Game", "helpBonusPending"));
        Phone.key(Phone.FIRE);
        until("played on", () -> Phone.i("Game", "gameState") == 4);
        // The block is still where it was laid, since no move in column 3 reached it.
        assertEquals(big, bits()[27]);
    }

    @Test
    public void clearMatchesScoresSizeBonusChainMultiplierAndComboAndAGroupOfFourLeavesAStar() {
        freeze();
        long[] b = board(bits(), 0, 0), masks = (long[]) Phone.get(B, "groupMasks");
        Phone.set("Game", "score", 0);
        // Cells 0 to 3, a four in row 0.
        masks[0] = 15L;
        Phone.set(B, "groupCount", 1);
        Phone.set(B, "multiplier", 2);
        Phone.call("Game", "clearMatches");
        assertEquals("(4 * 10 + 20) * 2", 120, Phone.i("Game", "score"));
        assertTrue("a star among the four", Long.bitCount(b[9]) == 1 && (b[9] & 15L) != 0);
        b[9] = 0;
        // Two groups of three, 30 each, plus 250 for clearing two groups at once; threes leave no
        // star.
        masks[0] = 7L;
        masks[1] = 7L << 12;
        Phone.set(B, "groupCount", 2);
        Phone.set(B, "multiplier", 1);
        Phone.call("Game", "clearMatches");
        assertEquals("two groups of three and the combo", 120 + 30 + 30 + 250, Phone.i("Game", "score"));
        assertEquals(0, b[9]);
    }

    @Test
    public void endOfMoveSpawnsALockOnceItsChanceGrowsAndWithNoMoveLeftSpendsAShuffle() {
        freeze();
        long[] b = board(bits(), SIX, 0);
        Phone.set(B, "maxSpawnChance", 100);
        Phone.set(B, "maxLocks", 5);
        Phone.set(B, "firstLockRing", -1);
        // The chance starts at -20 and grows with each endOfMove, and newLockCells is cleared
        // before every call.
        Phone.set("Game", "spawnChance", -20);
        int moves = 0;
        do {
            Phone.set(B, "newLockCells", 0L);
            Phone.call("Game", "endOfMove");
            moves++;
        } while (b[10] == 0 && moves < 12);
        assertTrue("by 12 moves, not at the first: " + moves, moves > 1 && Long.bitCount(b[10]) == 1);
        // The locked board leaves no move, so endOfMove goes to the no-move state and spends a
        // shuffle.
        board(b, 0, LOCKS);
        Phone.set(B, "shufflesLeft", 2);
        Phone.call("Game", "endOfMove");
        assertEquals(10, Phone.i("Game", "gameState"));
        assertEquals(7, Phone.i("Game", "subState"));
        assertEquals("the shuffle icon bursts", 3, Phone.i(B, "shufflePoofFrame"));
    }

    @Test
    public void findGroupsJoinsColoursAndTheBigBlockCountsOnce() {
        freeze();
        // Cells 0, 1 and 7, at (0,0), (0,1) and (1,1), join into one L-shaped group of colour 6.
        long[] b = board(new long[36], 1L | 1L << 1 | 1L << 7, 0), masks = (long[]) Phone.get(B, "groupMasks");
        call("findGroups", b, true);
        assertEquals(1, Phone.i(B, "groupCount"));
        assertEquals(1L | 1L << 1 | 1L << 7, masks[0]);
        long big = 3L << 14 | 3L << 20;
        // The block at 14, 15, 20, 21 and cell 13 share colour 6, but the block counts as one
        // unit, so two units make no group.
        board(b, big | 1L << 13, 0)[27] = big;
        Phone.set(B, "bigBlockCell", 14);
        call("findGroups", b, false);
        assertEquals("block and one cell are two", 0, Phone.i(B, "groupCount"));
        // Cell 12 moves from layer 0 (even row, 12 % 3 == 0) to colour 6, giving three units and
        // one group.
        b[6] |= 1L << 12;
        b[0] &= ~(1L << 12);
        call("findGroups", b, false);
        assertEquals(1, Phone.i(B, "groupCount"));
        assertEquals(big | 3L << 12, masks[0]);
    }

    @Test
    public void starsBlastTheir3x3AreaInChainsAndPullInTheBigBlock() {
        freeze();
        long[] b = board(bits(), 0, 0), masks = (long[]) Phone.get(B, "groupMasks");
        // The star at 14 lies in the removed cells 13 to 15, and its 3x3 area holds the star at
        // 21, which fires in turn. That area reaches cell 28, so the whole block at 28, 29, 34, 35
        // is added.
        b[9] = 1L << 14 | 1L << 21;
        b[27] = 3L << 28 | 3L << 34;
        b[11] = masks[0] = 7L << 13;
        Phone.set(B, "groupCount", 1);
        call("blastStars");
        long blast14 = 7L << 7 | 7L << 13 | 7L << 19, blast21 = 7L << 14 | 7L << 20 | 7L << 26;
        assertEquals(blast14 | blast21 | b[27], b[11]);
        // A corner star's area is clipped to cells 0, 1, 6 and 7.
        b[9] = 1L;
        b[11] = masks[0] = 7L;
        call("blastStars");
        assertEquals("corner clipped", 7L | 3L << 6, b[11]);
    }

    @Test
    public void shiftsWrapCarryTheBigBlockPairAndLocksBlockLines() {
        freeze();
        long[] b = board(new long[36], 0, 0), old = b.clone();
        b[27] = 3L << 14 | 3L << 20;
        Phone.set(B, "bigBlockCell", 14);
        // The block at 14 spans rows 2 and 3, so turning row 2 right turns row 3 too and moves the
        // block to 15.
        call("shiftRow", 2, true, b, false);
        assertEquals(3L << 15 | 3L << 21, b[27]);
        for (int i = 0; i < 18; i++) {
            // i / 3 picks the colour layer and i % 3 picks rows 2, 3, 4. A right turn is the row's
            // 6 bits shifted left with bit 5 wrapping to bit 0; row 4 stays.
            long row = old[i / 3] >> i % 3 * 6 + 12 & 63;
            assertEquals(i % 3 < 2 ? (row << 1 | row >> 5) & 63 : row, b[i / 3] >> i % 3 * 6 + 12 & 63);
        }
        // Column 3 carries the block at 15 down to 21.
        call("shiftColumn", 3, true, b, false);
        assertEquals(3L << 21 | 3L << 27, b[27]);
        // Row 3 moves the block to 22, columns 4 and 5; one more right turn would wrap it, so the
        // board is left as it was.
        call("shiftRow", 3, true, b, false);
        long[] edge = b.clone();
        call("shiftRow", 3, true, b, false);
        assertArrayEquals("block at the edge stays", edge, b);
        // A lock at 24 (row 4, column 0) blocks row 4, row 3 through the block's pairing and
        // column 0, but not row 2.
        b[10] = 1L << 24;
        assertArrayEquals("lock row, paired row, free row, lock column", new Object[] {true, true, false, true},
            new Object[] {call("isRowBlocked", b, 4), call("isRowBlocked", b, 3), call("isRowBlocked", b, 2), call("isColumnBlocked", b, 0)});
        // A lock at 5 (row 0, column 5) blocks column 4, which the block pairs with column 5.
        b[10] = 1L << 5;
        assertEquals("paired column", true, call("isColumnBlocked", b, 4));
    }

    @Test
    public void removedCellsLetTheCellsAboveFallByTheirCount() {
        freeze();
        long[] b = board(bits(), 0, 0);
        // Cells 14 and 26 are removed in column 2. Cells 2 and 8 above both fall 2, cell 20
        // between them falls 1, cell 32 below falls 0, and column 3 is untouched.
        b[11] = 1L << 14 | 1L << 26;
        call("computeFalls");
        int[] fall = (int[]) Phone.get(B, "fallDistances");
        assertArrayEquals(new int[] {2, 2, 1, 0, 0}, new int[] {fall[2], fall[8], fall[20], fall[32], fall[3]});
        assertTrue(fall[14] < 0 && fall[26] < 0);
    }

    @Test
    public void fillBoardFillsWithoutMatchesButWithAMoveAndFindMoveFindsIt() {
        freeze();
        // Filling is random, so three rounds; -1L >>> 28 is the low 36 bits, one per cell, so
        // every cell gets exactly one of colours 0..7.
        for (int n = 0; n < 3; n++) {
            long[] b = new long[36];
            assertEquals(true, call("fillBoard", b, -1L, false));
            assertEquals(-1L >>> 28, b[0] | b[1] | b[2] | b[3] | b[4] | b[5] | b[6] | b[7]);
            call("findGroups", b, false);
            assertEquals(0, Phone.i(B, "groupCount"));
            assertEquals(true, call("findMove", b));
        }
        long[] b = board(new long[36], SIX, 0), copy = b.clone();
        assertEquals(true, call("findMove", b));
        assertEquals("column 3", 3, Phone.i(B, "hintToCol"));
        // Searching for a move leaves the board as it found it.
        assertArrayEquals(copy, b);
        assertEquals(false, call("findMove", board(b, 0, 0)));
        // A lock at cell 9 (row 1, column 3) holds the only column that could join colour 6.
        assertEquals("locked", false, call("findMove", board(b, SIX, 1L << 9)));
    }
}
