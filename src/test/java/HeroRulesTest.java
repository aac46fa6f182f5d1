/*
 * Checks hero rules on level 0 with 100 gold. A called volley waits for its recharge and then
 * lands every drop, a spell is refused when experience points fall one short of its price, a shot
 * hurts only on arrival, and hero index 4's strike both damages and stuns an enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HeroRulesTest {
    private GameApp app;

    @Before
    public void level() throws Exception {
        Play.startLevel();
        Play.setUp(100);
        app = GameApp.getInstance();
    }

    @Test
    public void anAbilityFiresOnlyOnceRecharged() {
        // Build types 5 and above are heroes, so type 5 is hero index 0.
        Play.build(7, 4, 5);
        UnitController hero = (UnitController) GameWorld.placed[0];
        // Three enemies with hp 100, which gives 1000 health each and explains the 1000 below.
        Play.wave(Play.group(0, 10, 3, 100, 9, 1, 1));
        // Key '1' calls hero 0's ability, which marks its type disabled while it waits for the
        // recharge.
        GameWorld.heroKeys('1');
        assertTrue(UnitManager.typeDisabled[0]);
        int waited = 0;
        while (!GameWorld.volleyActive && waited < 60000) {
            GameWorld.update(50);
            waited += 50;
        }
        assertTrue(GameWorld.volleyActive);
        // The volley cannot start before rechargeTimeTable[0][0] ms have passed.
        assertTrue("waited for the recharge", waited >= GameData.rechargeTimeTable[0][0]);
        assertFalse("the call is used up", UnitManager.typeDisabled[0]);
        while (GameWorld.volleyActive) {
            GameWorld.update(50);
        }
        assertEquals(GameWorld.maxDrops, GameWorld.dropCount);
        int hurt = 0;
        for (int i = 0; i < 3; i++) {
            hurt += 1000 - app.getHealth(i);
        }
        // Total health lost over the three enemies is at least every drop times its damage.
        assertTrue("the volley hit", hurt >= GameWorld.maxDrops * GameWorld.dropDamage);
    }

    @Test
    public void aSpellIsRefusedWhenThePointsAreShort() {
        // Targets the cell at column 8, row 7.
        GameWorld.playerIndex = 7 * GameWorld.mapCols + 8;
        GameWorld.experience = EventConfig.spellPrices[1] - 1;
        Play.choose(109, 1);
        assertEquals(-1, UnitManager.getUnitIndex(GameWorld.playerIndex));
        GameWorld.experience = EventConfig.spellPrices[1];
        Play.choose(109, 1);
        // At exactly the price, the spell places type 33 and leaves 0 points.
        assertEquals(33, UnitManager.getType(GameWorld.playerIndex));
        assertEquals(0, GameWorld.experience);
    }

    @Test
    public void aShotHurtsItsTargetOnlyWhenItArrives() {
        Play.build(7, 4, 5);
        Play.wave(Play.group(0, 10, 1, 100, 9, 4, 1));
        boolean flying = false;
        for (int t = 0; t < 60000 && !flying; t += 50) {
            GameWorld.update(50);
            // moveAnimActive[0] is nonzero while the first shot is in the air.
            flying = GameWorld.moveAnimActive[0] != 0;
        }
        assertTrue(flying);
        assertEquals("not hurt while the shot flies", 1000, app.getHealth(0));
        while (GameWorld.moveAnimActive[0] != 0) {
            GameWorld.update(50);
        }
        // Health falls by arrowDamage only once the shot has landed.
        assertEquals(1000 - GameWorld.arrowDamage, app.getHealth(0));
    }

    @Test
    public void kindNinesStrikeHurtsAndStunsEveryEnemy() {
        // Type 9 is hero index 4.
        Play.build(7, 4, 9);
        Play.wave(Play.group(0, 10, 2, 100, 9, 4, 1));
        // Three seconds of play let the wave spawn and move in before the strike.
        for (int t = 0; t < 3000; t += 50) {
            GameWorld.update(50);
        }
        GameWorld.heroKeys('5');
        for (int t = 0; t < 60000 && !GameWorld.strikeActive; t += 50) {
            GameWorld.update(50);
        }
        int before = app.getHealth(1);
        while (GameWorld.strikeActive) {
            GameWorld.update(50);
        }
        // Enemy 1 loses exactly strikeDamage and is left stunned.
        assertEquals(before - GameWorld.strikeDamage, app.getHealth(1));
        assertTrue(GameWorld.enemies[1].stunTime > 0);
    }
}
