/*
 * Checks wave rules on an empty script with 100 gold. It covers armour-weighted damage, kill pay
 * and the heal cap, a wave reward paid once, a flyer that goes straight to its target, a boss that
 * stays on the road, and the conditions each waiting script event ends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WaveRulesTest {
    private GameApp app;

    @Before
    public void level() throws Exception {
        Play.startLevel();
        // An empty script means no event runs on its own, and screen 101 is set as in Play.setUp.
        Play.script();
        GameScreen.screenId = 101;
        new ScriptEvent(new byte[] {4, 0, 0, 0, 100, 0, 0, 5, 10}, 0);
        app = GameApp.getInstance();
    }

    @Test
    public void damageIsWeighedByTheEnemysArmour() {
        // types 10 (armour 1), 12 (4: resists type 1), 11 (5: weak to type 1), 14 (3: weak to type 2), 20 (0)
        Play.wave(Play.group(0, 10, 1, 10, 7, 8, 1), Play.group(0, 12, 1, 10, 7, 8, 1), Play.group(0, 11, 1, 10, 7, 8, 1),
            Play.group(1, 14, 1, 10, 7, 8, 1), Play.group(1, 20, 1, 10, 7, 8, 1));
        // Each enemy starts with hp 10 × 10 = 100. Armour 1 takes the 50 points in full, leaving
        // 50.
        app.damage(0, -50, 1);
        assertEquals(50, app.getHealth(0));
        // Type 12 resists type 1, so 50 becomes 30 and leaves 70.
        app.damage(1, -50, 1);
        assertEquals(70, app.getHealth(1));
        // Type 14 is weak to type 2, so 50 becomes 70 and leaves 30.
        app.damage(3, -50, 2);
        assertEquals(30, app.getHealth(3));
        // Armour 0 with type 2 takes 30 and leaves 70.
        app.damage(4, -50, 2);
        assertEquals(70, app.getHealth(4));
        // Experience counts the damage actually dealt: 50 + 30 + 70 + 30 = 180.
        assertEquals("damage dealt is counted", 50 + 30 + 70 + 30, GameWorld.experience);
        int gold = GameWorld.gold;
        // Type 11 is weak to type 1, so 80 points take its 100 health to 0 or below and pay the
        // group's 7 gold.
        app.damage(2, -80, 1);
        assertTrue(app.getHealth(2) <= 0);
        assertEquals("the kill is paid", gold + 7, GameWorld.gold);
        assertFalse(app.isLive(2));
        // A positive amount heals, but only up to the starting 100.
        app.damage(0, 500, 0);
        assertEquals("healing stops at full health", 100, app.getHealth(0));
    }

    @Test
    public void theWaveEndPaysItsRewardOnce() {
        Play.wave(Play.group(0, 10, 1, 10, 7, 8, 1));
        app.damage(0, -1000, 0);
        for (int i = 0; i < 40 && !app.finished; i++) {
            GameWorld.update(50);
        }
        assertTrue(app.finished);
        int gold = GameWorld.gold;
        int points = GameWorld.experience;
        // The update after the wave ends pays 5 gold plus 5% of the gold held and 10 experience,
        // and counts a perfect wave.
        app.update(50);
        assertEquals(122, GameScreen.screenId);
        assertEquals(gold + 5 + gold * 5 / 100, GameWorld.gold);
        assertEquals(points + 10, GameWorld.experience);
        assertEquals("no life lost", 1, GameWorld.perfectWaves);
        // A second update leaves the gold unchanged.
        app.update(50);
        assertEquals("paid once", gold + 5 + gold * 5 / 100, GameWorld.gold);
    }

    @Test
    public void aFlyerGoesStraightToItsTargetAndCostsLivesThere() {
        Play.wave(Play.group(1, 14, 1, 10, 7, 20, 3));
        app.refreshAll();
        // The jitter offset is removed so that the line is measured from the spawn point itself.
        int startX = app.getX(0) - (GameWorld.enemies[0].jitterX << 10);
        int startY = app.getY(0) - (GameWorld.enemies[0].jitterY << 10);
        // The target is slot 1's offset, converted to fixed point.
        int targetX = app.xOffsets[1] << 10;
        int targetY = app.yOffsets[1] << 10;
        int lives = GameWorld.lives;
        for (int t = 0; t < 30000 && GameWorld.lives == lives; t += 50) {
            app.update(50);
            int x = GameWorld.enemies[0].posX;
            int y = GameWorld.enemies[0].posY;
            // The cross product over the line's length gives the perpendicular distance, and
            // dividing by 1024 turns it into whole units, which must stay under 2.
            long cross = (long) (x - startX) * (targetY - startY) - (long) (y - startY) * (targetX - startX);
            double off = Math.abs(cross) / Math.hypot(targetX - startX, targetY - startY) / 1024;
            assertTrue("off the straight line by " + off, off < 2);
        }
        assertEquals(lives - 3, GameWorld.lives);
        // The flyer stops within 3 units of the target's y and takes 3 lives.
        assertTrue(Math.abs(GameWorld.enemies[0].posY - targetY) < 3 << 10);
    }

    @Test
    public void aBossWalksTheRoadToTheGoal() {
        Play.wave(new byte[] {6, 1, 0, 22, 1, 1, 30, 30, 5, 0, 0});
        app.refreshAll();
        int lives = GameWorld.lives;
        for (int t = 0; t < 60000 && GameWorld.lives == lives; t += 50) {
            GameWorld.update(50);
            Enemy boss = GameWorld.enemies[0];
            if (boss.active) {
                int col = (boss.posX >> 10) / 10;
                int row = (boss.posY >> 10) / 10;
                // Columns past the map's right edge are allowed. Inside the map, every tile the
                // active boss stands on must be terrain 0.
                assertTrue("on the road", col >= GameWorld.mapCols || GameWorld.tileTerrain[row * GameWorld.mapCols + col] == 0);
            }
        }
        // The boss costs 5 lives on reaching the goal.
        assertEquals(lives - 5, GameWorld.lives);
    }

    /**
     * Runs one tick and returns the event's finished flag.
     */
    private static int tick(ScriptEvent event, int delta) {
        event.tick(delta);
        return event.finished;
    }

    @Test
    public void eventsWaitForWhatTheyName() {
        // Event 17 finishes once gold reaches 120.
        ScriptEvent gold = new ScriptEvent(new byte[] {17, 120}, 0);
        assertEquals(0, tick(gold, 50));
        GameWorld.gold = 120;
        assertEquals(1, tick(gold, 50));

        // Event 21 reads a two-byte big-endian time, 0x03e8 = 1000 ms: 600 ms is not enough, but
        // 600 + 400 is.
        ScriptEvent timer = new ScriptEvent(new byte[] {21, 0x03, (byte) 0xe8}, 0);
        assertEquals(0, tick(timer, 600));
        assertEquals(1, tick(timer, 400));

        // Event 16 is not finished at 11 lives and finishes at 10.
        ScriptEvent lives = new ScriptEvent(new byte[] {16, 10}, 0);
        GameWorld.lives = 11;
        assertEquals(0, tick(lives, 50));
        GameWorld.lives = 10;
        assertEquals(1, tick(lives, 50));

        // Event 15 waits for screen 122, the end of the wave.
        ScriptEvent cleared = new ScriptEvent(new byte[] {15}, 0);
        assertEquals(0, tick(cleared, 50));
        GameScreen.screenId = 122;
        assertEquals(1, tick(cleared, 50));

        // Event 28 finishes once 2 units have been built.
        ScriptEvent placed = new ScriptEvent(new byte[] {28, 2}, 0);
        GameWorld.unitsBuilt = 1;
        assertEquals(0, tick(placed, 50));
        GameWorld.unitsBuilt = 2;
        assertEquals(1, tick(placed, 50));

        // Event 7 finishes on the signal and consumes it: eventHandled is set and eventSignal is
        // cleared.
        ScriptEvent signal = new ScriptEvent(new byte[] {7}, 0);
        assertEquals(0, tick(signal, 50));
        GameScreen.eventSignal = true;
        assertEquals(1, tick(signal, 50));
        assertTrue(GameScreen.eventHandled);
        assertFalse(GameScreen.eventSignal);
    }
}
