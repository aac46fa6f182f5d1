/*
 * Runs whole level scripts to their end. A wave walks to the goal, costs lives, pays its reward
 * and the level is won. With lives set high enough per enemy, the lives run out before the wave
 * ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    @Test
    public void aLevelScriptRunsAWaveThatWalksToTheGoalCostsLivesAndEnds() throws Exception {
        Play.startLevel();
        Play.script(
            new byte[] {4, 0, 0, 0, 50, 0, 0, 5, 10},
            new byte[] {1, 2, 0, 5},
            new byte[] {5, 10},
            Play.group(0, 10, 2, 5, 4, 40, 1),
            Play.group(1, 11, 1, 5, 4, 40, 2),
            new byte[] {12},
            new byte[] {15},
            new byte[] {8});
        Play.playUntil(124, 1000);
        assertEquals("the wave has started", 124, GameScreen.screenId);
        // Three entities: two from group 0 and one from group 1.
        assertEquals(3, GameWorld.entityCount);
        Play.playUntil(101, 2000);
        Play.playUntil(122, 20000);
        // 15 lives minus 1 each for group 0's two enemies and 2 for group 1's one.
        assertEquals(15 - 1 - 1 - 2, GameWorld.lives);
        // Starting 50 gold plus 5 plus 5% of 50 (2 after integer division) gives 57.
        assertEquals("the wave's reward", 50 + 5 + 50 * 5 / 100, GameWorld.gold);
        Play.playUntil(103, 1000);
        assertEquals("the level is won", 103, GameScreen.screenId);
    }

    @Test
    public void theLevelIsLostWhenTheLivesRunOut() throws Exception {
        Play.startLevel();
        Play.script(new byte[] {4, 0, 0, 0, 50, 0, 0, 5, 10}, new byte[] {5, 10},
            Play.group(0, 10, 2, 5, 4, 40, 8), new byte[] {12}, new byte[] {15}, new byte[] {8});
        // Two enemies costing 8 lives each exceed 15, so the lives stop at 0 and the level ends at
        // screen 103.
        Play.playUntil(103, 20000);
        assertEquals(103, GameScreen.screenId);
        assertEquals(0, GameWorld.lives);
        assertTrue("the wave never ended", GameScreen.previousState != 122);
    }
}
