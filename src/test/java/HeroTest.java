/*
 * Builds hero type 8, places spell 33 at column 8, row 7 with 50 experience points, and runs one
 * enemy with 300 health past both. It checks that the hero hurts the enemy and that the spell
 * makes it evade.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroTest {
    @Test
    public void aBuiltHeroDamagesAnEnemyAndAPlacedSpellMakesEnemiesEvade() throws Exception {
        Play.startLevel();
        Play.setUp(100);
        // Type 8 is hero index 3, and building it marks that index in use.
        Play.build(7, 4, 8);
        assertTrue(UnitManager.typeInUse[3]);
        GameWorld.experience = 50;
        GameWorld.playerIndex = 7 * GameWorld.mapCols + 8;
        Play.choose(109, 1);
        assertEquals(33, UnitManager.getType(GameWorld.playerIndex));
        Play.wave(Play.group(0, 10, 1, 30, 9, 8, 1));
        GameApp app = GameApp.getInstance();
        boolean evaded = false;
        for (int t = 0; t < 30000 && !evaded; t += 50) {
            GameWorld.update(50);
            evaded = GameWorld.enemies[0].evading;
        }
        // Below the starting 300 health means the hero hit it.
        assertTrue("the hero hit it", app.getHealth(0) < 300);
        assertTrue("the mist reached it", evaded);
    }
}
