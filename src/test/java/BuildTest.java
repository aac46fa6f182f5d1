/*
 * Builds a type 1 tower at column 7, row 9 with 60 gold and sends one type 10 enemy worth 9 gold
 * past it. Then checks that the tower kills the enemy, that the kill pays, and that no life is
 * lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildTest {
    @Test
    public void aTowerBuiltWithEnoughGoldSpendsItAndKillsAnEnemyInRange() throws Exception {
        Play.startLevel();
        Play.setUp(60);
        Play.build(7, 9, 1);
        int cell = 9 * GameWorld.mapCols + 7;
        assertEquals(1, UnitManager.getType(cell));
        assertEquals(60 - GameData.costsA[1][0], GameWorld.gold);
        Play.wave(Play.group(0, 10, 1, 2, 9, 8, 1));
        GameApp app = GameApp.getInstance();
        // Runs 50 ms frames for up to 40 s, stopping as soon as enemy 0's health reaches 0.
        for (int t = 0; t < 40000 && app.getHealth(0) > 0; t += 50) {
            GameWorld.update(50);
        }
        assertTrue("killed", app.getHealth(0) <= 0);
        assertEquals("paid for the kill", 60 - GameData.costsA[1][0] + 9, GameWorld.gold);
        // Lives stay at the level's 15 because the enemy died before reaching the goal.
        assertEquals(15, GameWorld.lives);
    }
}
