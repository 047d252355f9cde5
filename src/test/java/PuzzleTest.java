/*
 * Plays puzzle mode with the keys, using level data read from levels.txt. The first six tokens of
 * each level are the board rows, and the rest are scramble slides such as "r4+". The solve helper
 * keys each scramble slide inverted, last first, until the game reports the level solved. Tests
 * run in name order on one session: the a test leaves the level choice open for the b test, while
 * the c and d tests call BoardCanvas methods directly.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Puzzle mode (mode 2), played with the keys; a block level of /mb; the choice's arrows. Tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
    /**
     * Each level is indexed as set * 5 + level, five levels per set, in file order with lines
     * starting with # skipped.
     */
    static final List<String[]> LEVELS = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // The path is relative to the working directory.
        for (String line : Files.readAllLines(Paths.get("src/res/levels.txt"))) {
            if (!line.startsWith("#")) {
                LEVELS.add(line.trim().split("\\s+"));
            }
        }
        Phone.start();
        Phone.key(Phone.SOFT_RIGHT);
    }

    static int state() {
        return Phone.i("Game", "gameState");
    }

    static boolean call(String name, Object... args) {
        return (Boolean) Phone.call("BoardCanvas", name, args);
    }

    static String label(int index) {
        return ((String[]) Phone.get("BoardCanvas", "labelTable"))[index];
    }

    /** Keys in one slide ("r4+": row 4 right, "c0-": column 0 up): FIRE for the mode, arrows for the line. */
    static void slide(String move) {
        boolean row = move.charAt(0) == 'r';
        // A negative colCursor means row mode; FIRE toggles the mode when it differs from the one
        // the slide needs.
        if ((Phone.i("BoardCanvas", "colCursor") < 0) != row) {
            Phone.key(Phone.FIRE);
        }
        // At most six steps are made, one per line of the 6x6 board. For "c0-", column mode is
        // entered, RIGHT is pressed until colCursor is 0, and then UP slides.
        for (int n = 0; n < 6 && Phone.i("BoardCanvas", row ? "rowCursor" : "colCursor") != move.charAt(1) - '0'; n++) {
            Phone.key(row ? Phone.DOWN : Phone.RIGHT);
        }
        boolean fwd = move.charAt(2) == '+';
        Phone.key(row ? (fwd ? Phone.RIGHT : Phone.LEFT) : (fwd ? Phone.DOWN : Phone.UP));
        // State 9 lasts while a slide runs; the next key must wait until it ends.
        Phone.until("slid", () -> state() != 9);
    }

    /** Plays the level: FIRE in the choice, then its scramble slides undone in reverse order. */
    static void solve(int set, int level) {
        Phone.key(Phone.FIRE);
        assertEquals(4, state());
        String[] t = LEVELS.get(set * 5 + level);
        // Tokens from index 6 on are the scramble. Undoing them last to first, with + and -
        // swapped, restores the target.
        for (int i = t.length - 1; i >= 6; i--) {
            slide(t[i].substring(0, 2) + (t[i].charAt(2) == '+' ? '-' : '+'));
        }
        Phone.waitUntil("solved", "Game", "gameState", 3);
        assertTrue(call("isLevelCleared", set, level));
    }

    @Test
    public void a_playsSolvesAndReplaysAPuzzleWithTheKeys() {
        // FIRE, DOWN, FIRE on the title enters mode 2. The first entry shows help (state 12), and
        // FIRE then leads to the level choice (state 3).
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.i("Game", "gameMode"));
        assertEquals("help", 12, state());
        Phone.key(Phone.FIRE);
        assertEquals(3, state());
        assertTrue(Phone.is("Game", "selectingLevel"));
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.i("Game", "subLevel"));
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.i("Game", "subLevel"));
        Phone.key(Phone.FIRE);
        // Level 0 of set 0 is one row-4 slide from its target. Sliding right and then left returns
        // to the start, and a second left solves it.
        slide("r4+");
        assertEquals("a slide clears no group", 4, state());
        assertEquals(0L, ((long[]) Phone.get("BoardCanvas", "boardLayers"))[Phone.i("BoardCanvas", "MATCHED_LAYER")]);
        assertEquals(0, Phone.i("BoardCanvas", "groupCount"));
        slide("r4-");
        assertFalse(call("isLevelCleared", 0, 0));
        slide("r4-");
        Phone.waitUntil("solved", "Game", "gameState", 3);
        assertTrue(call("isLevelCleared", 0, 0));
        assertEquals(label(172), Phone.get("BoardCanvas", "scrollText"));
        // The in-memory bit is cleared and then reloaded from the record store, proving the solve
        // was saved.
        Phone.set("BoardCanvas", "clearedBitsA", 0);
        Phone.call("Game", "loadPlayerData");
        assertEquals("kept in the record store", 1, Phone.i("BoardCanvas", "clearedBitsA"));
        // After a solve, the choice moves to the next level by itself. FIRE starts it, and the
        // right soft key goes back to the choice.
        Phone.waitUntil("next level", "Game", "subLevel", 1);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, state());
        assertTrue(Phone.is("Game", "selectingLevel"));
        Phone.key(Phone.LEFT);
        assertTrue("a solved level shows its target", call("matchesTarget"));
        assertEquals(label(172), Phone.get("BoardCanvas", "scrollText"));
        Phone.key(Phone.FIRE);
        assertFalse("played again from its start", call("matchesTarget"));
        assertEquals(label(174), Phone.get("BoardCanvas", "scrollText"));
        assertFalse(Phone.is("Game", "bannerHidden"));
        slide("r3+");
        assertTrue("the banner goes with the first slide", Phone.is("Game", "bannerHidden"));
        // The game is left through the menu and puzzle mode is entered again. State 3 right away
        // shows the help is not shown twice.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("the help shows once", 3, state());
        assertEquals(1, Phone.i("Game", "subLevel"));
    }

    @Test
    public void b_theMenuKeyLeavesTheChoiceAndASetOpensAfterThreeSolvedLevels() {
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.is("Game", "inMenu"));
        Phone.key(Phone.FIRE);
        assertEquals("Continue comes back to the choice", 3, state());
        assertTrue(Phone.is("Game", "selectingLevel"));
        // Bits 0 and 1 mark levels 0 and 1 as solved. From level 2, UP must not open set 1 with
        // only two solved.
        Phone.set("BoardCanvas", "clearedBitsA", 3);
        Phone.set("Game", "subLevel", 1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        assertEquals("two solved: still set 1", 0, Phone.i("Game", "level"));
        solve(0, 2);
        Phone.waitUntil("next level", "Game", "subLevel", 3);
        // A third solved level lets UP open set 1 at its first level. DOWN returns to set 0, and
        // LEFT lands on its level 4.
        Phone.key(Phone.UP);
        assertEquals(1, Phone.i("Game", "level"));
        assertEquals(0, Phone.i("Game", "subLevel"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.i("Game", "level"));
        solve(0, 4);
        Phone.waitUntil("the last level solved leads to the next set", "Game", "level", 1);
        assertEquals(0, Phone.i("Game", "subLevel"));
    }

    @Test
    public void c_aLevelWithTheBigBlockLoadsWithItsTargetReachableFromItsStart() {
        long[] bits = (long[]) Phone.get("BoardCanvas", "boardLayers");
        long[] target = (long[]) Phone.get("BoardCanvas", "targetLayers");
        // 23 is 4 * 5 + 3, the level that loadStage(4, 3, ...) loads.
        String[] t = LEVELS.get(23);
        Phone.call("BoardCanvas", "loadStage", 4, 3, true);
        // The six rows join into 36 letters, one per cell. Each letter, case ignored, picks the
        // target layer ('a' is layer 0) that must hold that cell's bit.
        String board = String.join("", Arrays.copyOf(t, 6));
        for (int cell = 0; cell < 36; cell++) {
            assertEquals(1L << cell, target[Character.toLowerCase(board.charAt(cell)) - 'a'] & 1L << cell);
        }
        // The block covers cells 2, 3, 8 and 9, two columns wide across the first two rows of six.
        assertEquals("the target block", 3L << 2 | 3L << 8, Phone.get("BoardCanvas", "targetBlockMask"));
        assertEquals(Boolean.FALSE, Phone.call("BoardCanvas", "matchesTarget"));
        for (int i = t.length - 1; i >= 6; i--) {
            // The scramble is undone directly on the board layers, last slide first; passing
            // whether the token is '-' as the direction argument inverts each slide.
            Phone.call("BoardCanvas", t[i].charAt(0) == 'r' ? "shiftRow" : "shiftColumn", t[i].charAt(1) - '0', t[i].charAt(2) == '-', bits, false);
        }
        assertEquals(Boolean.TRUE, Phone.call("BoardCanvas", "matchesTarget"));
    }

    /** The level choice's preview of set `set`, drawn as the canvas draws it. */
    static int[] preview(int set) {
        // Both previews of a pair are drawn on a black screen-sized image with blinkCounter at 0,
        // so they differ only if the drawn state does.
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        Phone.set("BoardCanvas", "blinkCounter", 0);
        Phone.call("BoardCanvas", "drawLevelPreview", g, 88, 40, 3, set, 0);
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    @Test
    public void d_theUpArrowShowsWhenTheNextSetIsOpenButNotOnTheLastSet() {
        ArcadeTest.freeze();
        Phone.set("Game", "selectingLevel", true);
        Phone.set("Game", "subLevel", 0);
        for (int set = 18; set < 20; set++) {
            Phone.set("BoardCanvas", "clearedBitsD", 0);
            int[] shut = preview(set);
            // clearedBitsD holds sets 15 to 19 at 25 bits in all. For set 18 the shift is 90 % 25
            // = 15, so 14 (bits 1 to 3) marks three of its levels solved, enough to open the next
            // set. Set 19 is the last, so its preview must not change.
            Phone.set("BoardCanvas", "clearedBitsD", 14 << set * 5 % 25);
            assertEquals("up arrow on set " + (set + 1), set < 19, !Arrays.equals(shut, preview(set)));
        }
    }
}
