import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Plays levels in the test's own classes, beside the game that Host starts (whose device makes
 * the images); the menus have no movies loaded.
 */
final class Play {
    static void startLevel() throws Exception {
        Host.start();
        set("entriesById", new Hashtable<Object, Object>());
        set("activeItems", new Vector<Object>());
        GameScreen.screenWidth = 176;
        GameScreen.screenHeight = 220;
        GameScreen.screenId = 31;
        GameScreen.boldFont = new Font2(0, 0xff4040);
        GameScreen.plainFont = new Font2(0, 0xffffff);
        // Ends any level left by an earlier test in the same JVM before starting level 0.
        GameWorld.endLevel();
        GameWorld.startLevel(0);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = ItemMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Sets the level up (gold, unit codes 0-9) with no script left to run. */
    static void setUp(int gold) {
        // With no events, the script is empty and the stage count is 0.
        script();
        // Only the low 8 bits of gold are written.
        new ScriptEvent(new byte[] {4, 0, 0, 0, (byte) gold, 0, 0, 5, 10}, 0);
        new ScriptEvent(new byte[] {1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, 0);
        GameScreen.screenId = 101;
    }

    /** Confirms a choice in a menu on the cursor's cell, as ItemMenu does once the selector has locked. */
    static void choose(int menu, int index) {
        GameScreen.previousState = menu;
        if (menu == 109) {
            GameWorld.selectTarget(index);
        } else {
            GameWorld.selectUnit(index);
        }
    }

    static void build(int col, int row, int type) {
        GameWorld.playerIndex = row * GameWorld.mapCols + col;
        // Types below 5 are towers and the rest heroes, numbered from 5; type 8 is hero 3.
        GameScreen.activeItems = type < 5 ? GameScreen.towerNames : GameScreen.heroNames;
        choose(108, type < 5 ? type : type - 5);
    }

    /** Runs the level's script from these events instead of its own. */
    static void script(byte[]... events) {
        GameWorld.script = events;
        GameWorld.scriptIndex = 0;
        GameData.stageCount = 0;
        for (byte[] e : events) {
            // Counts only the event-12 entries.
            GameData.stageCount += e[0] == 12 ? 1 : 0;
        }
    }

    /** Plays frames of 50 ms until the screen is the one asked for, for at most the given time. */
    static void playUntil(int screen, int maxMillis) {
        // Stops quietly when time runs out; callers assert the screen they wanted.
        for (int t = 0; t < maxMillis && GameScreen.screenId != screen; t += 50) {
            GameWorld.update(50);
        }
    }

    /** Event 3: count enemies of a type from a spawn slot, hp in tens. */
    static byte[] group(int slot, int type, int count, int hp, int gold, int speed, int lives) {
        // hp goes high byte first: 300 is written as 1, 44.
        return new byte[] {3, (byte) slot, 0, (byte) type, (byte) count, (byte) (hp >> 8), (byte) hp, (byte) gold,
            (byte) speed, (byte) lives};
    }

    /** Defines and starts a wave of these groups at once. */
    static void wave(byte[]... groups) {
        // Each event gets its first tick at once, with no time passed.
        new ScriptEvent(new byte[] {5, 10}, 0).tick(0);
        for (byte[] g : groups) {
            new ScriptEvent(g, 0).tick(0);
        }
        GameData.stageCount = GameApp.getInstance().currentWave + 2;
        new ScriptEvent(new byte[] {12}, 0).tick(0);
    }
}
