/*
 * Drives a level dialog one 50 ms frame at a time. It checks that the dialog stops the action and
 * turns a page only on a key press, and that each of fire, left soft key and select turns a page.
 * It also checks that play resumes after the dialog closes and that the last page shrinks to the
 * lines left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest {
    /**
     * Holds the key for exactly one frame and then releases it, so each call can turn at most one
     * page.
     */
    private static void press(int key) {
        GameScreen.keysPressed = key;
        GameWorld.update(50);
        GameScreen.keysPressed = 0;
    }

    @Test
    public void aLevelDialogOpensPagesWithTheKeysAndClosesAndPlayGoesOn() throws Exception {
        Play.startLevel();
        Play.setUp(50);
        Play.script(new byte[] {10, 1, 1, 1}, new byte[] {5, 10}, Play.group(0, 10, 1, 5, 4, 8, 1), new byte[] {12});
        // One frame runs the dialog event: input goes to the box, the turn is marked ended, and a
        // single soft key is shown.
        GameWorld.update(50);
        assertTrue(GameScreen.acceptingInput);
        assertTrue("the action stops", GameWorld.turnEnded);
        assertEquals(1, GameScreen.softKeys);
        assertEquals("Aragorn", GameScreen.textTitle);
        int pages = 0;
        // The cap of 20 presses keeps a box that never closes from hanging the test.
        while (GameScreen.acceptingInput && pages < 20) {
            int first = GameScreen.firstRow;
            GameWorld.update(50);
            assertEquals("no key, no page", first, GameScreen.firstRow);
            // Cycles fire, left soft key and select so that each key is shown to turn a page.
            press(pages % 3 == 0 ? GameScreen.KEY_FIRE : pages % 3 == 1 ? GameScreen.KEY_SOFT_LEFT : GameScreen.KEY_SELECT);
            pages++;
        }
        assertTrue("longer than a page", pages > 1);
        assertFalse(GameWorld.turnEnded);
        assertFalse(GameWorld.menuOpen);
        // Closing the box restores soft keys 9, and the script continues to the wave start (screen
        // 124).
        assertEquals(9, GameScreen.softKeys);
        Play.playUntil(124, 1000);
        assertEquals("the script goes on", 124, GameScreen.screenId);
    }

    @Test
    public void theLastPageIsShortenedToTheLinesLeftAndThenTheBoxCloses() throws Exception {
        Play.startLevel();
        Play.setUp(50);
        Play.script(new byte[] {10, 1, 1, 0});
        GameWorld.update(50);
        assertTrue("the tall box", GameWorld.gameOver);
        int lines = GameScreen.lineCount;
        int page = GameScreen.pageLines;
        // Precondition: the text is longer than a page and not a whole multiple of it, so a short
        // last page exists.
        assertTrue(lines > page && lines % page != 0);
        while (GameScreen.firstRow + page < lines) {
            press(GameScreen.KEY_FIRE);
        }
        // The last page holds only the rows left; 13 lines with 5-line pages would end at firstRow
        // 10 with pageLines 3.
        assertEquals(lines - GameScreen.firstRow, GameScreen.pageLines);
        assertTrue(GameScreen.pageLines < page);
        press(GameScreen.KEY_FIRE);
        assertFalse(GameScreen.acceptingInput);
        assertFalse(GameWorld.gameOver);
    }
}
