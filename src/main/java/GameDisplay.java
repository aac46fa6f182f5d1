/*
 * Passes painting and key presses to GameScreen's static handlers, handles repeats as presses, and
 * stores the new screen size on resize.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's full-screen Canvas: hands paint and the keys on to GameScreen. */
public final class GameDisplay extends Canvas {

    public GameDisplay() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        GameScreen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        GameScreen.keyPressed(keyCode, safeGameAction(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void sizeChanged(int w, int h) {
        GameScreen.screenWidth = w;
        GameScreen.screenHeight = h;
    }

    /**
     * getGameAction throws IllegalArgumentException for a key code that is not valid, so 0 is
     * passed instead.
     */
    private int safeGameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
