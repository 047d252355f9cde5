/*
 * Drives the running game through the Phone helper to check the high-score table, saved games and
 * pausing, reading and writing Game and BoardCanvas fields by name. The tests run in name order
 * and share one game session, so each one leaves the game where the next expects it: c_ and d_
 * start a classic game only when gameMode is 0, and c_ ends by starting one. saved asks
 * BoardCanvas whether a named record store exists. pauseAndResume is run once through the canvas
 * hide/show callbacks and once through the MIDlet pause/start calls.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Saved games, high scores with names, pause and resume, through Game and the record stores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        // Answers the first prompt with the left soft key, where StartTest answers it with the
        // right one.
        Phone.key(Phone.SOFT_LEFT);
    }

    static Object saved(String name) {
        return Phone.call("BoardCanvas", "recordExists", name);
    }

    @Test
    public void a_insertScoreLeavesTheLowestScoreInSlotZero() {
        int[] scores = (int[]) Phone.get("Game", "highScores");
        char[] names = (char[]) Phone.get("Game", "highScoreNames");
        // Slot 0 holds the incoming entry and the table is kept ascending. 150 is below the 200 in
        // slot 1, so it stays in slot 0 and only the first of that slot's three name letters
        // changes.
        scores[0] = 150;
        names[0] = 'X';
        Phone.call("Game", "insertScore");
        assertArrayEquals(new int[] {150, 200, 300, 400, 500, 600, 700, 800, 900, 1000}, scores);
        assertEquals("XAABBB", new String(names, 0, 6));
    }

    @Test
    public void b_quitSavesTheGameAndContinueRestoresBoardScoreAndLevel() {
        // The game named g1 must not exist until a running game is quit below.
        assertEquals(Boolean.FALSE, saved("g1"));
        MenuTest.choose(29);
        MenuTest.choose(36);
        assertNotEquals(2, MenuTest.bc("menuState"));
        MenuTest.waitPlay();
        // Sets a known score and keeps the board and level so the restored game can be compared.
        Phone.set("Game", "score", 120);
        long[] board = MenuTest.board();
        int level = Phone.i("Game", "level");
        Phone.key(Phone.SOFT_LEFT);
        MenuTest.choose(34);
        MenuTest.choose(90);
        Phone.waitUntil("title", "BoardCanvas", "screen", 5);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(Boolean.TRUE, saved("g1"));
        // Zeroing score and level means the values checked after continuing can only come from the
        // save.
        Phone.set("Game", "score", 0);
        Phone.set("Game", "level", 0);
        MenuTest.choose(29);
        MenuTest.choose(36);
        // With a save present, the same two choices now reach menu state 2.
        assertEquals(2, MenuTest.bc("menuState"));
        MenuTest.choose(41);
        assertEquals(6, MenuTest.bc("menuState"));
        // DOWN then FIRE leaves state 6 and returns to state 2.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(2, MenuTest.bc("menuState"));
        MenuTest.choose(40);
        MenuTest.waitPlay();
        assertArrayEquals(board, MenuTest.board());
        assertEquals(120, Phone.i("Game", "score"));
        assertEquals(level, Phone.i("Game", "level"));
        Phone.key(Phone.SOFT_LEFT);
        MenuTest.choose(34);
        MenuTest.choose(90);
        Phone.waitUntil("title", "Game", "gameMode", 0);
        // Two frames let the title menu settle before its state is read.
        Phone.frames(2);
        assertEquals(0, MenuTest.bc("menuState"));
        assertEquals(1, MenuTest.bc("uiFlags") & 1);
        MenuTest.choose(29);
        MenuTest.choose(36);
        MenuTest.choose(41);
        MenuTest.choose(42);
        MenuTest.waitPlay();
        // Starting a game through choice 42 deletes the save.
        assertEquals(Boolean.FALSE, saved("g1"));
    }

    @Test
    public void c_aHighScoreAsksForANameAndTheTableKeepsIt() {
        if (Phone.i("Game", "gameMode") == 0) {
            MenuTest.startClassic();
        }
        Phone.set("Game", "score", 555);
        Phone.set("BoardCanvas", "shufflesLeft", 0);
        // With no shuffles left, these set the game up to end; the score of 555 must enter the
        // table and open name entry (screen 13).
        Phone.set("Game", "subState", 7);
        Phone.call("Game", "changeState", 10);
        Phone.waitUntil("name entry", "BoardCanvas", "screen", 13);
        // Starting from A, two UPs give C, a DOWN on the next letter gives @, and three UPs on the
        // third letter give D.
        int[] keys = {Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.UP};
        for (int key : keys) {
            Phone.key(key);
        }
        char[] names = (char[]) Phone.get("Game", "highScoreNames");
        // Name entry edits slot 0, the incoming slot used by insertScore.
        assertEquals("C@D", new String(names, 0, 3));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(9, MenuTest.bc("screen"));
        // Finishing a game removes the saved game.
        assertEquals(Boolean.FALSE, saved("g1"));
        int[] scores = (int[]) Phone.get("Game", "highScores");
        int slot = 0;
        // Walks up the table checking ascending order until it reaches 555; if 555 is absent, the
        // index runs past the end and the test fails.
        while (scores[slot] != 555) {
            assertTrue(scores[slot] <= scores[++slot]);
        }
        assertEquals("C@D", new String(names, slot * 3, 3));
        // Clears the entry in memory so that loadPlayerData has to restore it from the record
        // store.
        scores[slot] = 0;
        names[slot * 3] = 'Z';
        Phone.call("Game", "loadPlayerData");
        assertEquals(555, scores[slot]);
        assertEquals('C', names[slot * 3]);
        // The right soft key is only tried once the table animation has run past frame 20.
        Phone.until("the table slides in", () -> MenuTest.bc("animFrame") > 20);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, MenuTest.bc("menuState"));
        MenuTest.startClassic();
    }

    static void canvas(String method) throws Exception {
        // getDeclaredMethod with setAccessible reaches the no-argument callback even if it is not
        // public.
        Method m = Phone.cls("BoardCanvas").getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(Phone.get("BoardCanvas", "instance"));
    }

    /** Paused: no music, the paused screen; a key resumes the same board (and does nothing else). */
    static void pauseAndResume(String how) throws Exception {
        long[] board = MenuTest.board();
        // Cloned so that the comparison after resuming is against the values from before the
        // pause.
        int[] softKeys = ((int[]) Phone.get("BoardCanvas", "shownSoftkeys")).clone();
        if (how == null) {
            canvas("hideNotify");
        } else {
            MIDletBridge.getMIDletAccess().pauseApp();
        }
        assertTrue(Phone.is("Game", "interrupted"));
        assertEquals(-1, MenuTest.bc("currentSoundIndex"));
        Phone.frames(6);
        // The timer is read while paused; it must not move during the frames after the app is
        // shown again.
        int timer = Phone.i("Game", "timer");
        if (how == null) {
            canvas("showNotify");
        } else {
            MIDletBridge.getMIDletAccess().startApp();
        }
        Phone.frames(6);
        assertTrue(Phone.is("Game", "interrupted"));
        assertEquals(timer, Phone.i("Game", "timer"));
        // Only a key press clears the interrupted state; the game must then be back in state 4
        // with music index 1 and the same board.
        Phone.key(Phone.DOWN);
        assertFalse(Phone.is("Game", "interrupted"));
        assertEquals(1, MenuTest.bc("currentSoundIndex"));
        assertEquals(4, Phone.i("Game", "gameState"));
        assertArrayEquals(board, MenuTest.board());
        assertArrayEquals(softKeys, (int[]) Phone.get("BoardCanvas", "shownSoftkeys"));
    }

    @Test
    public void d_pauseStopsTheMusicAndAKeyResumesTheSameGame() throws Exception {
        if (Phone.i("Game", "gameMode") == 0) {
            MenuTest.startClassic();
        }
        assertEquals(1, MenuTest.bc("currentSoundIndex"));
        pauseAndResume(null);
        pauseAndResume("app");
    }
}
