/*
 * Checks the emulated game's host interface. Pausing the MIDlet freezes the title movie's frame
 * and starting it again resumes playback. Settings saved and then reloaded keep perfectWaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostTest {
    private static int titleFrame() throws Exception {
        // The title movie is found by its id in ItemMenu's table.
        Object title = ((Hashtable<?, ?>) Host.get("ItemMenu", "entriesById")).get(50332088);
        return (Integer) Host.get(title, "currentFrame");
    }

    @Test
    public void theHostsPauseStopsUpdatesAndItsStartResumesThem() throws Exception {
        Host.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        // 100 ms lets the pause take effect before the frame is sampled.
        Thread.sleep(100);
        int frame = titleFrame();
        Thread.sleep(300);
        assertEquals(frame, titleFrame());
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Thread.sleep(300);
        assertNotEquals(frame, titleFrame());
    }

    @Test
    public void settingsWrittenAreReadBackOnTheNextStart() throws Exception {
        Host.start();
        // The field comes from the game's own GameWorld class, not the test's copy.
        java.lang.reflect.Field waves = Host.field(Host.game().loadClass("GameWorld"), "perfectWaves");
        // The old value is kept and saved back at the end, so the stored settings return to their
        // starting value.
        Object kept = waves.get(null);
        waves.set(null, 7);
        Host.call("GameScreen", "saveSettings");
        waves.set(null, 0);
        // Clearing the field first proves that 7 comes from the store, not from memory.
        Host.call("GameScreen", "loadSettings", true);
        assertEquals(7, waves.get(null));
        waves.set(null, kept);
        Host.call("GameScreen", "saveSettings");
    }
}
