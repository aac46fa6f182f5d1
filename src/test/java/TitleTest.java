/*
 * Starts the emulated game and checks that it lands on screen 21 with the title movie playing and
 * that the movie moves from its intro chapter to chapter 1 within about 2 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Hashtable;

import org.junit.Test;

public class TitleTest {
    @Test
    public void hostStartsTheGameOnThePlayingTitleMovie() throws Exception {
        Host.start();
        assertEquals(21, Host.get("GameScreen", "screenId"));
        Object title = ((Hashtable<?, ?>) Host.get("ItemMenu", "entriesById")).get(50332088);
        int before = (Integer) Host.get(title, "currentFrame");
        Thread.sleep(400);
        // The frame moves within 400 ms.
        assertNotEquals(before, Host.get(title, "currentFrame"));
        Thread.sleep(1600);
        // About 2 s after the check began, the movie is in chapter 1.
        assertEquals("the intro chapter hands on to the looping one", 1, Host.get(title, "index"));
    }
}
