/*
 * MIDlet entry point that hands the game to GameScreen: the constructor registers itself as
 * GameScreen.midlet, loads settings and builds the canvas, startApp shows it and starts the game,
 * pauseApp pauses and destroyApp stops sounds and clears the main thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class LOTR extends MIDlet implements Runnable {

    private static Display display;

    private static GameDisplay gameDisplay;
    private static Displayable currentDisplayable;


    public void destroyApp(boolean unconditional) {
        GameScreen.stopAllSounds();
        GameScreen.mainThread = null;
    }

    public LOTR() {
        GameScreen.midlet = this;
        display = Display.getDisplay(this);
        GameScreen.loadSettings(true);
        currentDisplayable = gameDisplay = GameScreen.createCanvas();
    }

    public void pauseApp() {
        GameScreen.pauseGame(true);
    }
    
    public static void vibrate() {
        display.vibrate(800);
    }

    public void startApp() {
        Displayable temp = currentDisplayable;
        if (temp != null) {
            currentDisplayable = temp;
            if (display.getCurrent() != temp) {
                display.setCurrent(temp);
            }
        }
        if (currentDisplayable == gameDisplay) {
            GameScreen.startGame();
        }
    }

    /**
     * Index and arguments go into shared static fields before start, because run takes no
     * arguments and only calls GameScreen.runCurrentTask.
     */
    public static void startThread(int index, Object[] value) {
        GameScreen.taskIndex = index;
        GameScreen.taskArgs = value;
        GameScreen.threads[index] = new Thread(GameScreen.midlet);
        GameScreen.threads[index].start();
    }

    public void run() {
        GameScreen.runCurrentTask();
    }
}
