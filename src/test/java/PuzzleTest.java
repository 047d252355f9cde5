import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J4: puzzle mode (mode 2), played with the keys; the 100 levels of /mb. Tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
    static final List<String[]> LEVELS = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get("src/res/levels.txt"))) {
            if (!line.startsWith("#")) {
                LEVELS.add(line.trim().split("\\s+"));
            }
        }
        Phone.start();
        Phone.key(Phone.SOFT_RIGHT, 300);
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
        if ((Phone.i("BoardCanvas", "colCursor") < 0) != row) {
            Phone.key(Phone.FIRE, 150);
        }
        for (int n = 0; n < 6 && Phone.i("BoardCanvas", row ? "lastMove" : "colCursor") != move.charAt(1) - '0'; n++) {
            Phone.key(row ? Phone.DOWN : Phone.RIGHT, 150);
        }
        boolean fwd = move.charAt(2) == '+';
        Phone.key(row ? (fwd ? Phone.RIGHT : Phone.LEFT) : (fwd ? Phone.DOWN : Phone.UP), 600);
    }

    /** Plays the level: FIRE in the choice, then its scramble slides undone in reverse order. */
    static void solve(int set, int level) {
        Phone.key(Phone.FIRE, 200);
        assertEquals(4, state());
        String[] t = LEVELS.get(set * 5 + level);
        for (int i = t.length - 1; i >= 6; i--) {
            slide(t[i].substring(0, 2) + (t[i].charAt(2) == '+' ? '-' : '+'));
        }
        Phone.waitUntil("solved", "Game", "gameState", 3);
        assertTrue(call("isLevelCleared", set, level));
    }

    @Test
    public void a_playsSolvesAndReplaysAPuzzleWithTheKeys() {
        Phone.key(Phone.FIRE, 300);
        Phone.key(Phone.DOWN, 200);
        Phone.key(Phone.FIRE, 300);
        assertEquals(2, Phone.i("Game", "gameMode"));
        assertEquals("help", 12, state());
        Phone.key(Phone.FIRE, 200);
        assertEquals(3, state());
        assertTrue(Phone.is("Game", "selectingLevel"));
        Phone.key(Phone.RIGHT, 200);
        assertEquals(1, Phone.i("Game", "subLevel"));
        Phone.key(Phone.LEFT, 200);
        assertEquals(0, Phone.i("Game", "subLevel"));
        Phone.key(Phone.FIRE, 200);
        slide("r4+");
        assertEquals("a slide clears no group", 4, state());
        assertEquals(0L, ((long[]) Phone.get("BoardCanvas", "bitsA"))[Phone.i("BoardCanvas", "pieceSlot")]);
        assertEquals(0, Phone.i("BoardCanvas", "delay"));
        slide("r4-");
        assertFalse(call("isLevelCleared", 0, 0));
        slide("r4-");
        Phone.waitUntil("solved", "Game", "gameState", 3);
        assertTrue(call("isLevelCleared", 0, 0));
        assertEquals(label(172), Phone.get("BoardCanvas", "scrollText"));
        Phone.set("BoardCanvas", "clearedBitsA", 0);
        Phone.call("Game", "loadRecords");
        assertEquals("kept in the record store", 1, Phone.i("BoardCanvas", "clearedBitsA"));
        Phone.waitUntil("next level", "Game", "subLevel", 1);
        Phone.key(Phone.FIRE, 200);
        Phone.key(Phone.SOFT_RIGHT, 200);
        assertEquals(3, state());
        assertTrue(Phone.is("Game", "selectingLevel"));
        Phone.key(Phone.LEFT, 200);
        assertTrue("a solved level shows its target", call("matchesTarget"));
        assertEquals(label(172), Phone.get("BoardCanvas", "scrollText"));
        Phone.key(Phone.FIRE, 200);
        assertFalse("played again from its start", call("matchesTarget"));
        assertEquals(label(174), Phone.get("BoardCanvas", "scrollText"));
        assertFalse(Phone.is("Game", "bannerHidden"));
        slide("r3+");
        assertTrue("the banner goes with the first slide", Phone.is("Game", "bannerHidden"));
        Phone.key(Phone.SOFT_LEFT, 300);
        Phone.key(Phone.DOWN, 200);
        Phone.key(Phone.FIRE, 300);
        Phone.key(Phone.DOWN, 200);
        Phone.key(Phone.FIRE, 300);
        assertEquals("the help shows once", 3, state());
        assertEquals(1, Phone.i("Game", "subLevel"));
    }

    @Test
    public void b_aSetOpensAfterThreeSolvedLevels() {
        Phone.set("BoardCanvas", "clearedBitsA", 3);
        Phone.set("Game", "subLevel", 1);
        Phone.key(Phone.RIGHT, 200);
        Phone.key(Phone.UP, 200);
        assertEquals("two solved: still set 1", 0, Phone.i("Game", "level"));
        solve(0, 2);
        Phone.waitUntil("next level", "Game", "subLevel", 3);
        Phone.key(Phone.UP, 200);
        assertEquals(1, Phone.i("Game", "level"));
        assertEquals(0, Phone.i("Game", "subLevel"));
        Phone.key(Phone.DOWN, 200);
        Phone.key(Phone.LEFT, 200);
        assertEquals(0, Phone.i("Game", "level"));
        solve(0, 4);
        Phone.waitUntil("the last level solved leads to the next set", "Game", "level", 1);
        assertEquals(0, Phone.i("Game", "subLevel"));
    }

    @Test
    public void c_everyLevelLoadsWithItsTargetReachableFromItsStart() {
        long[] bits = (long[]) Phone.get("BoardCanvas", "bitsA");
        long[] target = (long[]) Phone.get("BoardCanvas", "bitsC");
        assertEquals(20, Phone.i("BoardCanvas", "targetCol"));
        for (int n = 0; n < 100; n++) {
            String[] t = LEVELS.get(n);
            Phone.call("BoardCanvas", "loadStage", n / 5, n % 5, true);
            String board = String.join("", Arrays.copyOf(t, 6)).toLowerCase();
            for (int cell = 0; cell < 36; cell++) {
                assertEquals("level " + (n + 1), 1L << cell, target[board.charAt(cell) - 'a'] & 1L << cell);
            }
            assertEquals("level " + (n + 1), Boolean.FALSE, Phone.call("BoardCanvas", "matchesTarget"));
            for (int i = t.length - 1; i >= 6; i--) {
                Phone.call("BoardCanvas", t[i].charAt(0) == 'r' ? "shiftRow" : "shiftColumn", t[i].charAt(1) - '0', t[i].charAt(2) == '-', bits, false);
            }
            assertEquals("level " + (n + 1), Boolean.TRUE, Phone.call("BoardCanvas", "matchesTarget"));
        }
    }
}
