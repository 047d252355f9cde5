/*
 * Plays endless mode on the emulated phone. Setup answers the sound question with the right soft
 * key and starts the mode through ArcadeTest.play(3). The tests then set static fields of Game and
 * BoardCanvas and check the results. Tests run in name order on one game session, so the a1 test
 * plays a real move before the second test freezes the board and calls methods directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Endless mode (4): cleared cells count into stages of 200 + 10 * stage, no level goal, no locks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndlessTest {
    static final String B = "BoardCanvas";

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.key(Phone.SOFT_RIGHT);
        ArcadeTest.play(3);
    }

    @Test
    public void a1TheGoalIsStage1sSizeClearedCellsFillTheStageBarAndNoLevelGoalApplies() {
        assertEquals(4, Phone.i("Game", "gameMode"));
        // 210 is 200 + 10 * 1, the size of stage 1.
        assertEquals("the intro's goal is the first stage's size", 210, Phone.i(B, "introGoalCount"));
        ArcadeTest.board(ArcadeTest.bits(), ArcadeTest.SIX, 0);
        // This puts the count three cells short of 210 and the collected count one short of full,
        // so the scoring move (three cells here, per the next assert) lands exactly on the first
        // stage.
        Phone.set(B, "endlessCleared", 207);
        Phone.set(B, "collectedCount", Phone.i(B, "progressMax") - 1);
        Phone.key(Phone.DOWN);
        ArcadeTest.until("scored", () -> Phone.i("Game", "score") != 0);
        assertEquals(210, Phone.i(B, "endlessCleared"));
        ArcadeTest.until("collected", () -> Phone.i(B, "collectedCount") >= Phone.i(B, "progressMax"));
        ArcadeTest.until("stage bar", () -> Phone.i(B, "shownStage") == 1 && Phone.i("Game", "gameState") == 4);
        assertEquals(1, Phone.i("Game", "level"));
        assertFalse(Phone.is("Game", "goalReached"));
    }

    @Test
    public void stageNNeeds200Plus10NCellsAndNoLocksSpawn() {
        ArcadeTest.freeze();
        // Pairs are {cells cleared, expected stage}. Stage 1 ends at 210, stage 2 needs 220 more
        // (430), and stage 3 needs 230 more (660), so each boundary and the cell before it are
        // checked.
        int[][] steps = {{0, 0}, {209, 0}, {210, 1}, {429, 1}, {430, 2}, {659, 2}, {660, 3}};
        for (int[] s : steps) {
            Phone.set(B, "endlessCleared", s[0]);
            assertEquals("cells " + s[0], s[1], Phone.call(B, "getStageIndex"));
        }
        long[] b = ArcadeTest.board(new long[36], 0, 0);
        Phone.set("Game", "gameState", 4);
        // Spawn chance and lock limits are maxed out so that the game mode alone decides whether a
        // lock appears.
        Phone.set("Game", "spawnChance", 100);
        Phone.set(B, "maxSpawnChance", 100);
        Phone.set(B, "maxLocks", 5);
        Phone.set(B, "newLockCells", 0L);
        Phone.set("Game", "gameMode", 4);
        assertEquals(false, Phone.call(B, "spawnLock", b));
        assertEquals(0, b[10]);
        // With the same setup in mode 1, exactly one lock bit lands in layer 10, the layer that
        // stayed empty in mode 4.
        Phone.set("Game", "gameMode", 1);
        assertEquals(true, Phone.call(B, "spawnLock", b));
        assertEquals(1, Long.bitCount(b[10]));
    }
}
