/*
 * Drives the menus with key presses: the title, options, the item gallery, extras and exit,
 * reading BoardCanvas and Game static state after each key. Menu items are found by label index.
 * The current entry's String is compared by identity with labelTable, so a label means the same
 * item in every language. Tests run in name order on one MIDlet and each starts from the menu
 * state the one before left. The f test ends the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus and the screens they open, keys in, state out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        // The left soft key answers the sound question that Phone.start waits on.
        Phone.key(Phone.SOFT_LEFT);
    }

    static String label(int i) {
        return ((String[]) Phone.get("BoardCanvas", "labelTable"))[i];
    }

    static int bc(String name) {
        return Phone.i("BoardCanvas", name);
    }

    /** Moves the menu cursor down to the item of that label and chooses it. */
    static void choose(int label) {
        String[] items = (String[]) Phone.get("BoardCanvas", "menuTexts");
        // At most menuEntryCount DOWN presses are made, so a missing label fails at the assertSame
        // instead of looping. The != is an identity test, which works because menuTexts holds the
        // very Strings of labelTable.
        for (int n = bc("menuEntryCount"); n > 0 && items[bc("selectedEntry")] != label(label); n--) {
            Phone.key(Phone.DOWN);
        }
        assertSame(label(label), items[bc("selectedEntry")]);
        Phone.key(Phone.FIRE);
    }

    /** Waits through loading, level intro and tip until the board takes moves (state 4). */
    static void waitPlay() {
        // Polls up to 250 times at 100 ms, about 25 s. State 12 waits for FIRE, so it is pressed
        // whenever that state shows.
        for (int n = 0; n < 250 && Phone.i("Game", "gameState") != 4; n++) {
            if (Phone.i("Game", "gameState") == 12) {
                Phone.key(Phone.FIRE);
            }
            Phone.sleep(100);
        }
        assertEquals(4, Phone.i("Game", "gameState"));
    }

    static void startClassic() {
        choose(29);
        choose(36);
        // If menu state 2 opens while still in the menu, labels 41 and 42 are chosen before play
        // can start.
        if (bc("menuState") == 2 && Phone.is("Game", "inMenu")) {
            choose(41);
            choose(42);
        }
        waitPlay();
    }

    static long[] board() {
        // Cloned so that later comparisons are made against a snapshot, not the live array the
        // game keeps changing.
        return ((long[]) Phone.get("BoardCanvas", "boardLayers")).clone();
    }

    @Test
    public void a_continueOnlyWhileAGameIsPausedResumesItAndTheTitleSavesIt() {
        assertEquals(6, bc("menuEntryCount"));
        startClassic();
        long[] board = board();
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(0, bc("menuState"));
        // Pausing a game adds a first entry, Continue (label 32), to the title's six.
        assertEquals(7, bc("menuEntryCount"));
        String[] items = (String[]) Phone.get("BoardCanvas", "menuTexts");
        assertSame(label(32), items[0]);
        assertSame(label(70), items[7]);
        // FIRE on Continue must resume the same game with the board untouched.
        Phone.key(Phone.FIRE);
        assertFalse(Phone.is("Game", "inMenu"));
        assertEquals(4, Phone.i("Game", "gameState"));
        assertArrayEquals(board, board());
        Phone.key(Phone.SOFT_LEFT);
        // Label 34 then label 90 leaves to the title; screen 5 is the sound question again, and
        // the game was saved as record g1.
        choose(34);
        choose(90);
        Phone.waitUntil("title", "BoardCanvas", "screen", 5);
        assertEquals("the sound question takes the keys", 0, bc("uiFlags") & 1);
        assertEquals(0, Phone.i("Game", "gameMode"));
        assertEquals(Boolean.TRUE, Phone.call("BoardCanvas", "recordExists", "g1"));
        // Once the question is answered, the title is back to six entries because no game is
        // paused any more.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, bc("uiFlags") & 1);
        assertEquals(6, bc("menuEntryCount"));
    }

    @Test
    public void b_optionsSwitchSoundLanguageVibrationHintsAndResetProgress() {
        choose(33);
        assertEquals(3, bc("menuState"));
        // The first option row toggles sound: one RIGHT turns it off (index -1), the next turns it
        // back on at index 0.
        Phone.key(Phone.RIGHT);
        assertEquals(Boolean.FALSE, Phone.call("BoardCanvas", "isSoundEnabled"));
        assertEquals(-1, bc("currentSoundIndex"));
        Phone.key(Phone.RIGHT);
        assertEquals(0, bc("currentSoundIndex"));
        Phone.key(Phone.DOWN);
        Set<String> texts = new HashSet<String>();
        // Five RIGHT presses cycle the language through 1, 2, 3, 4, 0. texts.add proves label 28
        // differs in each language, and the menu's second entry is rebuilt to the new label 59
        // each time.
        for (int l = 1; l <= 5; l++) {
            Phone.key(Phone.RIGHT);
            assertEquals(l % 5, Phone.i("Game", "language"));
            assertTrue(texts.add(label(28)));
            assertNotNull(label(174));
            assertSame(label(59), ((String[]) Phone.get("BoardCanvas", "menuTexts"))[1]);
        }
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.i("Game", "vibration"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        assertFalse(Phone.is("Game", "hintsEnabled"));
        // Progress of several kinds is seeded (an unlocked item, cleared levels, the help flag and
        // record g3) so that the reset can be checked to undo each one.
        Phone.call("BoardCanvas", "unlockItem", 3);
        Phone.set("BoardCanvas", "clearedBitsA", 7);
        Phone.set("Game", "helpIntroPending", false);
        Phone.call("BoardCanvas", "saveRecord", "g3", new byte[1], 0, 1);
        // Label 69 opens a confirmation (menu state 7); FIRE confirms it and returns to the
        // options.
        choose(69);
        assertEquals(7, bc("menuState"));
        Phone.key(Phone.FIRE);
        assertEquals(3, bc("menuState"));
        assertEquals(0, Phone.i("Game", "unlockedMask"));
        assertFalse(((boolean[]) Phone.get("BoardCanvas", "itemUnlocked"))[3]);
        assertEquals(0, bc("clearedBitsA"));
        assertTrue(Phone.is("Game", "helpIntroPending"));
        assertEquals(Boolean.FALSE, Phone.call("BoardCanvas", "recordExists", "g3"));
        Phone.key(Phone.SOFT_RIGHT);
    }

    /** Which items checkItems unlocks, as a list of their indices. */
    static String unlock() {
        // Items unlocked by earlier calls stay unlocked, so each list includes the previous one's
        // indices.
        Phone.call("Game", "checkItems");
        String found = "";
        boolean[] items = (boolean[]) Phone.get("BoardCanvas", "itemUnlocked");
        for (int i = 0; i < items.length; i++) {
            found += items[i] ? " " + i : "";
        }
        return found.trim();
    }

    @Test
    public void c_itemRulesCountLevelsStarsSpecialsPuzzlesStagesAndChains() {
        Phone.set("Game", "gameMode", 1);
        Phone.set("Game", "level", 10);
        Phone.set("Game", "starsCollected", 10);
        Phone.set("Game", "specialsTotal", 9);
        Phone.set("BoardCanvas", "multiplier", 4);
        // Four words of 25 bits each hold 100 levels. 0xfffffe leaves bits 0 and 24 of the last
        // word clear, so 98 are solved at first.
        for (String bits : new String[] {"clearedBitsA", "clearedBitsB", "clearedBitsC", "clearedBitsD"}) {
            Phone.set("BoardCanvas", bits, 0x1ffffff);
        }
        Phone.set("BoardCanvas", "clearedBitsD", 0xfffffe);
        assertEquals("4 5 6 8 9 14 15 16 20", unlock());
        Phone.set("BoardCanvas", "clearedBitsD", 0x1ffffff);
        Phone.set("Game", "gameMode", 3);
        Phone.set("Game", "level", 9);
        // With all 100 bits set and mode 3 at level 9, items 12 and 17 join the list.
        assertEquals("100 puzzles solved", "4 5 6 8 9 12 14 15 16 17 20", unlock());
        Phone.set("Game", "gameMode", 4);
        Phone.set("BoardCanvas", "endlessCleared", 660);
        // 660 cleared cells is the start of endless stage 3 and adds item 18.
        assertEquals("4 5 6 8 9 12 14 15 16 17 18 20", unlock());
        // Counters are restored and resetData is called so that later tests start with nothing
        // unlocked; unlockedItem -1 clears any pending notice.
        Phone.set("Game", "gameMode", 0);
        Phone.set("Game", "starsCollected", 0);
        Phone.set("Game", "specialsTotal", 0);
        Phone.set("BoardCanvas", "multiplier", 1);
        Phone.call("Game", "resetData");
        Phone.set("Game", "unlockedItem", -1);
    }

    @Test
    public void d_itemsUnlockOnceWithANoticeAndTheGalleryShowsCollectedOnesFirst() {
        Phone.set("BoardCanvas", "sevenMatch", true);
        Phone.call("Game", "checkItems");
        assertEquals(0, Phone.i("Game", "unlockedItem"));
        // A second unlock of item 0 returns false; item 17 is new and returns true.
        assertEquals(Boolean.FALSE, Phone.call("BoardCanvas", "unlockItem", 0));
        assertEquals(Boolean.TRUE, Phone.call("BoardCanvas", "unlockItem", 17));
        // FIRE dismisses the unlock notice.
        Phone.key(Phone.FIRE);
        assertEquals(-1, Phone.i("Game", "unlockedItem"));
        choose(30);
        assertEquals(4, bc("screen"));
        int[] order = (int[]) Phone.get("BoardCanvas", "itemOrder");
        // The collected items 0 and 17 come first, then the rest in index order, so item 21 ends
        // at index 21.
        assertArrayEquals(new int[] {0, 17, 1, 2}, new int[] {order[0], order[1], order[2], order[3]});
        assertEquals(21, order[21]);
        Phone.key(Phone.RIGHT);
        assertEquals(1, bc("itemIndex"));
        // Two LEFT presses from item 1 wrap past 0 to the last item, 21.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(21, bc("itemIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, bc("menuState"));
        assertEquals(0, bc("screen"));
    }

    @Test
    public void e_helpScrollsAboutShowsAndCreditsRollBackToTheExtrasMenu() {
        choose(34);
        choose(91);
        assertEquals(8, bc("screen"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        assertEquals(1, bc("textLineIndex"));
        // Scroll amounts are clamped: 999 stops at lineCount - visibleLines and -999 stops at 0.
        Phone.call("BoardCanvas", "scroll", 999);
        assertEquals(bc("lineCount") - bc("visibleLines"), bc("textLineIndex"));
        assertTrue(bc("textLineIndex") > 1);
        Phone.call("BoardCanvas", "scroll", -999);
        assertEquals(0, bc("textLineIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(4, bc("menuState"));
        // Label 93 opens screen 10. Label 92 opens the credits (screen 11), which return to screen
        // 0 on their own, leaving the extras menu (state 4) and sound bit 1 set.
        choose(93);
        assertEquals(10, bc("screen"));
        Phone.key(Phone.SOFT_RIGHT);
        choose(92);
        assertEquals(11, bc("screen"));
        Phone.waitUntil("credits end", "BoardCanvas", "screen", 0);
        assertEquals(4, bc("menuState"));
        assertEquals(1, bc("uiFlags") & 1);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, bc("menuState"));
    }

    @Test
    public void f_exitAsksNoGoesBackYesEndsTheMidletAndKeepsProgress() throws Exception {
        choose(35);
        assertEquals(5, bc("menuState"));
        // DOWN then FIRE picks the second answer, which goes back to the title menu.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(0, bc("menuState"));
        Phone.set("Game", "unlockedMask", 5);
        // The Fields are fetched before exiting, because Phone looks classes up through the
        // current MIDlet, and that is no longer Game afterwards.
        Field running = Phone.field("Game", "running");
        Field mask = Phone.field("Game", "unlockedMask");
        choose(35);
        // Raw key events are used instead of Phone.key, which would wait on Game.frameCount looked
        // up through a MIDlet that is ending.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.display().keyReleased(Phone.FIRE);
        // Waits at most 40 × 50 ms, about 2 s, for the game loop to stop.
        for (int n = 0; n < 40 && (Boolean) running.get(null); n++) {
            Phone.sleep(50);
        }
        assertEquals(Boolean.FALSE, running.get(null));
        assertEquals(5, mask.get(null));
        assertNotEquals("Game", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
