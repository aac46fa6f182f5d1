/*
 * Checks the build menu's rules on one fixed cell (column 11, row 4): refusal when gold is short
 * or the cell is taken, the sell price after an upgrade, the stop at the top level, and a refused
 * upgrade. The last test checks that a soldier moved off its post walks back around water without
 * stepping on terrain 3 or 4. The @Before method restarts level 0 with 100 gold, so each test
 * begins from the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BuildRulesTest {
    private static final int COL = 11;
    private static final int ROW = 4;
    private int cell;

    @Before
    public void level() throws Exception {
        Play.startLevel();
        Play.setUp(100);
        // Cells are keyed row-major (row * mapCols + col), the same key the UnitManager lookups
        // below take.
        cell = ROW * GameWorld.mapCols + COL;
    }

    @Test
    public void buildingIsRefusedWhenGoldIsShortOrTheCellIsTaken() {
        // One gold short of type 2's first cost: nothing is placed, the lookup gives -1, and the
        // gold is left untouched.
        GameWorld.gold = GameData.costsA[2][0] - 1;
        Play.build(COL, ROW, 2);
        assertEquals(-1, UnitManager.getUnitIndex(cell));
        assertEquals(GameData.costsA[2][0] - 1, GameWorld.gold);
        GameWorld.gold = 100;
        Play.build(COL, ROW, 2);
        // A second build on the taken cell, with another type, changes nothing: the cell keeps
        // type 2 and only one cost is paid.
        Play.build(COL, ROW, 1);
        assertEquals(2, UnitManager.getType(cell));
        assertEquals(100 - GameData.costsA[2][0], GameWorld.gold);
    }

    @Test
    public void sellingPaysBackThreeQuartersOfWhatWasSpent() {
        Play.build(COL, ROW, 2);
        // In menu 112, option 0 upgrades (paying costsA[2][1]) and option 1 sells.
        GameScreen.dispatchCommand(112);
        Play.choose(112, 0);
        int spent = GameData.costsA[2][0] + GameData.costsA[2][1];
        assertEquals(100 - spent, GameWorld.gold);
        // Sell value is three quarters of all gold spent, rounded down by integer division; spent
        // 50 would give 50 * 75 / 100 = 37.
        assertEquals(spent * 75 / 100, UnitManager.getSellValue(cell));
        Play.choose(112, 1);
        assertEquals(100 - spent + spent * 75 / 100, GameWorld.gold);
        assertEquals(-1, UnitManager.getUnitIndex(cell));
        assertEquals(0, GameWorld.placedCount);
    }

    @Test
    public void upgradesStopAtTheTopLevelWhereOnlySellAndCancelAreOffered() {
        GameWorld.gold = 1000;
        Play.build(COL, ROW, 0);
        // Levels run from 0 up to slots - 1, so this loop upgrades slots - 1 times.
        for (int level = 1; level < GameData.slots; level++) {
            assertFalse(UnitManager.isMaxLevel(cell));
            GameScreen.currentHints = GameScreen.menuHints;
            Play.choose(112, 0);
            assertEquals(level, UnitManager.getLevel(cell));
        }
        assertTrue(UnitManager.isMaxLevel(cell));
        // getNextValue gives -1 once no further level exists.
        assertEquals(-1, UnitManager.getNextValue(cell));
        int gold = GameWorld.gold;
        GameScreen.currentHints = GameScreen.menuHints;
        // At the top level, option 0 raises nothing and charges nothing.
        Play.choose(112, 0);
        assertEquals("no level past the top", GameData.slots - 1, UnitManager.getLevel(cell));
        assertEquals(gold, GameWorld.gold);
    }

    @Test
    public void anUpgradeIsRefusedWhenGoldIsShort() {
        Play.build(COL, ROW, 0);
        GameWorld.gold = GameData.costsA[0][1] - 1;
        GameScreen.currentHints = GameScreen.menuHints;
        Play.choose(112, 0);
        assertEquals(0, UnitManager.getLevel(cell));
    }

    @Test
    public void aSoldierWalksHomeAroundWaterItCannotCross() {
        Play.build(COL, ROW, 0);
        MapObject soldier = GameWorld.placed[0];
        int homeX = soldier.posX;
        int homeY = soldier.posY;
        // Positions are fixed point with 10 fraction bits over tiles 10 units wide, so 8 * 10 + 5
        // is the centre of column 8.
        soldier.posX = (8 * 10 + 5) << 10;
        soldier.posY = homeY;
        // The straight line from there to the home cell is blocked, so reaching home needs a
        // detour.
        assertFalse(GameScreen.isPathClear(85, ROW * 10 + 5, COL * 10 + 5, ROW * 10 + 5, true));
        for (int t = 0; t < 60000 && (soldier.posX != homeX || soldier.posY != homeY); t += 50) {
            UnitManager.update(50);
            // Tile under the soldier: drop the 10 fraction bits, divide by the tile size 10, then
            // index row-major.
            int terrain = GameWorld.tileTerrain[(soldier.posY >> 10) / 10 * GameWorld.mapCols + (soldier.posX >> 10) / 10];
            assertTrue("walked into terrain " + terrain, terrain != 3 && terrain != 4);
        }
        assertEquals(homeX, soldier.posX);
        assertEquals(homeY, soldier.posY);
    }
}
