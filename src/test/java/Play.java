import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

/** Plays levels in the test's own classes, without a device: the menus have no movies loaded. */
final class Play {
    static void startLevel() throws Exception {
        set("entriesById", new Hashtable<Object, Object>());
        set("activeItems", new Vector<Object>());
        GameScreen.screenWidth = 176;
        GameScreen.screenHeight = 220;
        GameScreen.screenId = 31;
        GameWorld.endLevel();
        GameWorld.startLevel(0);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = ItemMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the level's script from these events instead of its own. */
    static void script(byte[]... events) {
        GameWorld.script = events;
        GameWorld.scriptIndex = 0;
        GameData.stageCount = 0;
        for (byte[] e : events) {
            GameData.stageCount += e[0] == 12 ? 1 : 0;
        }
    }

    /** Plays frames of 50 ms until the screen is the one asked for, for at most the given time. */
    static void playUntil(int screen, int maxMillis) {
        for (int t = 0; t < maxMillis && GameScreen.screenId != screen; t += 50) {
            GameWorld.update(50);
        }
    }

    /** Event 3: count enemies of a type from a spawn slot, hp in tens. */
    static byte[] group(int slot, int type, int count, int hp, int gold, int speed, int lives) {
        return new byte[] {3, (byte) slot, 0, (byte) type, (byte) count, (byte) (hp >> 8), (byte) hp, (byte) gold,
            (byte) speed, (byte) lives};
    }

    /** Defines and starts a wave of these groups at once. */
    static void wave(byte[]... groups) {
        new ScriptEvent(new byte[] {5, 10}, 0).tick(0);
        for (byte[] g : groups) {
            new ScriptEvent(g, 0).tick(0);
        }
        GameData.stageCount = GameApp.getInstance().currentWave + 2;
        new ScriptEvent(new byte[] {12}, 0).tick(0);
    }
}
