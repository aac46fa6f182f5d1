/*
 * Starts the game once inside MicroEmulator and keeps the class loader of the running MIDlet.
 * Every other method reads fields, calls static methods or presses keys on the classes loaded by
 * that loader through reflection. These are separate from the test's own copies of the same
 * classes.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/** Starts the game once in MicroEmulator, as the host does, and reaches into the classes it loaded. */
final class Host {
    /**
     * Set on the first start() and reused afterwards; null until then.
     */
    private static ClassLoader game;

    /**
     * Synchronized so that only one caller can launch the emulator. It waits up to 200 × 50 ms =
     * 10 s for the MIDlet, then up to 10 s for screen 21, without failing on timeout.
     */
    static synchronized ClassLoader start() throws Exception {
        if (game == null) {
            org.microemu.app.Main.main(new String[] {"LOTR"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            waitFor("GameScreen", "screenId", 21);
        }
        return game;
    }

    static ClassLoader game() {
        return game;
    }

    /**
     * getDeclaredField sees only one class, so the lookup walks up the superclasses until a match
     * is found.
     */
    static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String className, String name) throws Exception {
        return field(game.loadClass(className), name).get(null);
    }

    /** A field of a game object. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /**
     * Matches by name and argument count only, invokes the first such method with a null target,
     * so it works only for static methods.
     */
    static Object call(String className, String name, Object... args) throws Exception {
        for (Method m : game.loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses a key on the game's canvas, as the device does. */
    static void press(int keyCode) throws Exception {
        Object canvas = get("GameScreen", "canvas");
        // keyPressed is declared on GameDisplay and invoked on the canvas object stored in
        // GameScreen.
        Method m = game.loadClass("GameDisplay").getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    static void waitFor(String className, String name, Object value) throws Exception {
        // Polls every 25 ms for up to 400 tries (10 s) and returns silently if the value never
        // comes. value must be the boxed type the field holds, e.g. Integer 21.
        for (int i = 0; i < 400 && !value.equals(get(className, name)); i++) {
            Thread.sleep(25);
        }
    }
}
