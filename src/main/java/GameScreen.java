/*
 * Runs the game on a single main-loop thread and holds the state that loop shares with the rest of
 * the program; an instance only wraps a decoded Image and draws it with the static graphics.
 * createCanvas sets up the canvas, fonts, cursor and menus and shows screen 21; startGame then
 * starts the loop, and each pass takes the queued keys, moves the screen state machine (update and
 * dispatchCommand, keyed by screenId), then repaints through paint. Resources are read from
 * /res/<id>, strings are parsed once from a text table, sprite groups are loaded and freed by a
 * per-variant bitmask, and the settings persist in a record store. The arithmetic helpers use
 * fixed point with 10 fraction bits (1024 is 1.0) and map tiles 10 units wide.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's static core: resources, the fixed-point and map helpers, the screens, the keys
 * and the main loop. An instance is an image.
 */
public final class GameScreen {

    // ======== an image ========

    private final Image image;

    /**
     * Decodes encoded image bytes, such as those loadResource returns, using the whole array; the
     * result is an immutable Image.
     */
    public GameScreen(byte[] data) {
        image = Image.createImage(data, 0, data.length);
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    /** Draws the image with its top left corner at x, y, turned by a Sprite transform. */
    public final void draw(int x, int y, int transform) {
        // The whole image is the region, and TOP | LEFT anchors the already transformed region, so
        // x, y is its top left corner after any turn.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the image at a percentage of its opacity. */
    public final void draw(int x, int y, int transform, int opacity) {
        int w = image.getWidth();
        int h = image.getHeight();
        // A new pixel buffer and image are built on every call, so this costs more than the plain
        // draw.
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Only the alpha byte is scaled, taken unsigned by >>> 24; the colour bits stay.
            // Example: alpha 255 at opacity 40 becomes 255 * 40 / 100 = 102.
            rgb[i] = ((rgb[i] >>> 24) * opacity / 100) << 24 | rgb[i] & 0xffffff;
        }
        // processAlpha is true, so the scaled alpha values are honoured when drawing.
        graphics.drawRegion(Image.createRGBImage(rgb, w, h, true), 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ======== the host and the main loop ========

    static LOTR midlet;
    static GameDisplay canvas;
    static Thread mainThread;
    /**
     * Slot 0 being null is how startGame tells that the main loop has not been started yet.
     */
    static Thread[] threads = new Thread[2];
    /** The task the thread being started runs (LOTR.startThread's index). */
    static int taskIndex;
    static Object[] taskArgs;
    static Graphics graphics;
    static int screenWidth;
    static int screenHeight;
    /**
     * Target length of one loop pass in milliseconds; runCurrentTask sleeps off whatever part of
     * it the frame did not use.
     */
    static final int FRAME_TIME = 50;
    /**
     * While set, the loop calls pausedKeys instead of update, so the world stands still but is
     * still painted.
     */
    static boolean paused;
    static boolean updatesFrozen;

    static GameDisplay createCanvas() {
        canvas = new GameDisplay();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // The fonts and cursor are made before dispatchCommand(21) below, as paint and the menus
        // read them.
        boldFont = new Font2(javax.microedition.lcdui.Font.STYLE_BOLD, 0xff4040);
        plainFont = new Font2(javax.microedition.lcdui.Font.STYLE_PLAIN, 0xffffff);
        cursor = new CursorState();
        new ItemMenu();
        dispatchCommand(21);
        return canvas;
    }

    /** Starts the main loop once; later calls (the host resuming) only lift the pause. */
    static void startGame() {
        // Unpausing first means a resume by the host also clears a pause the player set.
        pauseGame(false);
        if (threads[0] == null) {
            // Asks for task 0, the only index for which runCurrentTask runs its loop.
            LOTR.startThread(0, null);
        }
    }

    static void pauseGame(boolean pause) {
        paused = pause;
    }

    static void stopAllSounds() {
        // the game plays no sound
    }

    static void runCurrentTask() {
        // Any other task index returns at once, so only the task-0 thread runs the loop.
        if (taskIndex != 0) {
            return;
        }
        mainThread = Thread.currentThread();
        long last = System.currentTimeMillis();
        // The loop ends as soon as mainThread names a different thread, or when the thread is
        // interrupted during its sleep.
        while (mainThread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // Caps the step at 200 ms so a long stall moves the game only one bounded step.
            // Example: a 1500 ms gap gives delta 200.
            int delta = (int) Math.min(now - last, 200);
            last = now;
            // keyPressed ORs into keysQueued on the input thread under the same lock; taking and
            // clearing in one locked step keeps a press from being lost between the two, and each
            // press counts for exactly one frame.
            synchronized (GameScreen.class) {
                keysPressed = keysQueued;
                keysQueued = 0;
            }
            if (!paused) {
                update(delta);
            } else {
                pausedKeys();
            }
            canvas.repaint();
            // serviceRepaints makes paint run before the loop goes on, so each frame is drawn from
            // the state this pass produced.
            canvas.serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try {
                // Sleeps the rest of the 50 ms frame but never less than 5 ms. Example: 12 ms
                // spent gives 38; 70 ms spent gives 5.
                Thread.sleep(Math.max(5, FRAME_TIME - spent));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ======== screens ========

    static int screenId = -1;
    static int previousState = -1;
    static int progressPercent;

    /** Goes to a screen (or runs a menu command, which names the screen it leads to). */
    static void dispatchCommand(int id) {
        // previousState is written on every call, before screenId changes, and the case 121 check
        // below depends on that.
        previousState = screenId;
        screenId = id;
        switch (id) {
            case 21:
                GameWorld.endLevel();
                break;
            case 31:
                GameWorld.endLevel();
                GameWorld.startLevel(0);
                break;
            case 124:
                setSoftKeys(9);
                // Sets the time of the wave banner that paint draws on screen 124.
                GameWorld.bannerTime = 1500;
                GameApp.getInstance().refreshAll();
                break;
            case 121:
                // A first call to 121 comes from a menu screen and just records the confirmation;
                // a second call while already on 121 takes nextScreen, resets it to 101 for next
                // time, and goes there, returning so ItemMenu.onScreenChange runs for that target
                // screen only.
                if (previousState == 121) {
                    // the menu's confirmed choice has been carried out: play goes on, or the level is left
                    int next = nextScreen;
                    nextScreen = 101;
                    dispatchCommand(next);
                    return;
                }
                break;
            case 122:
                // Screen 122 is the cleared wave, so the record store gets the current
                // perfectWaves at each clear.
                saveSettings();
                break;
        }
        // Every screen change except the 121 pass-through above ends by telling ItemMenu the new
        // screen.
        ItemMenu.onScreenChange(id);
    }

    static void update(int delta) {
        switch (screenId) {
            case 21:
                if (isKeyDown(KEY_FIRE | KEY_SELECT)) {
                    dispatchCommand(31);
                }
                break;
            case 31:
                GameWorld.runScript(delta);
                // screenId is checked again because runScript may have changed the screen itself;
                // the level starts once an event is pending or progress reaches 100.
                if (screenId == 31 && (GameWorld.event != null || progressPercent >= 100)) {
                    dispatchCommand(101);
                }
                break;
            case 101:
                // On screen 101 at most one of these key actions happens per frame, and each break
                // also skips GameWorld.update for that frame.
                if (!GameWorld.menuOpen && isKeyDown(KEY_FIRE | KEY_SELECT)) {
                    GameWorld.openMenu();
                    break;
                }
                if (softKeys == 9 && isKeyDown(KEY_SOFT_LEFT)) {
                    pauseGame(true);
                    break;
                }
                // The spell list (109) opens only when indexC holds more than one entry.
                if (softKeys == 9 && isKeyDown(KEY_SOFT_RIGHT) && GameData.indexC.length > 1) {
                    dispatchCommand(109);
                    break;
                }
                if (softKeys == 8 && isKeyDown(KEY_SOFT_LEFT) && GameWorld.event != null) {
                    // "Continue" ends the prompt that event 9 shows
                    GameWorld.event.finished = 1;
                    setSoftKeys(9);
                }
                // fall through
            case 122:
            case 124:
                // Screens 101, 122 and 124 advance the world; the menu screens below do not, so
                // play is frozen while a menu is open.
                GameWorld.update(delta);
                break;
            case 108:
            case 109:
            case 112:
            case 126:
                menuKeys();
                break;
            case 103:
                if (isKeyDown(KEY_FIRE | KEY_SELECT)) {
                    dispatchCommand(21);
                }
                break;
        }
        // Runs on every unpaused frame whatever the screen, after the screen's own step.
        ItemMenu.updateItems(delta);
    }

    /** While paused only the pause's keys count: the left soft key (or FIRE) goes on, the right one quits. */
    static void pausedKeys() {
        // FIRE or the left soft key resumes; quitting is only offered on the play screen, and it
        // unpauses before going to screen 126, the yes/no list.
        if (isKeyDown(KEY_SOFT_LEFT | KEY_FIRE)) {
            pauseGame(false);
        } else if (isKeyDown(KEY_SOFT_RIGHT) && screenId == 101) {
            pauseGame(false);
            dispatchCommand(126);
        }
    }

    static void paint(Graphics g) {
        // The Graphics is kept so that draw, Assets.fillRect and the other drawing helpers paint
        // into this frame.
        graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screenId == 21 && GameWorld.perfectWaves > 0) {
            ItemMenu.tickItems();
            // Only the title screen with at least one perfect wave reaches this; the title with
            // none falls through and draws nothing but the black screen.
            plainFont.drawString(g, loadString(STRING_UNHARMED) + GameWorld.perfectWaves, screenWidth / 2,
                    screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        if (screenId == 31) {
            g.setColor(0x806020);
            g.drawRect(20, screenHeight / 2 - 5, screenWidth - 41, 10);
            // The bar is 20 pixels in from each side and the fill grows with progressPercent.
            // Example: a 176-pixel screen gives a 135-wide outline and a 66-wide fill at 50
            // percent.
            g.fillRect(22, screenHeight / 2 - 3, (screenWidth - 44) * progressPercent / 100, 7);
        } else if (screenId == 103) {
            // The end screen reads the result from the lives left.
            plainFont.drawString(g, GameWorld.lives > 0 ? "Victory!" : "Defeat...", screenWidth / 2,
                    screenHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
            plainFont.drawString(g, "Press FIRE", screenWidth / 2, screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
        } else if (screenId != 21) {
            GameWorld.paint(g);
            if (screenId == 108 || screenId == 109 || screenId == 112 || screenId == 126) {
                ItemMenu.tickItems();
                // Highlights the selected item's slot one pixel outside its edges; the cursor
                // triangle points right and ends at the cursor's end point.
                ActionTrack slot = ItemMenu.findSlot(50332089, currentItem);
                g.setColor(0xffff00);
                g.drawRect(slot.getX() - 1, slot.getY() - 1, slot.getWidth() + 1, slot.getHeight() + 1);
                if (cursor.active) {
                    g.fillTriangle(cursor.endX - 8, cursor.endY - 4, cursor.endX - 8,
                            cursor.endY + 4, cursor.endX - 3, cursor.endY);
                }
                // Menu screens return here, so they show no banner, text box or soft-key labels.
                return;
            }
            if (screenId == 122 || screenId == 124) {
                // currentWave counts from 0, so the banner shows it plus one.
                String banner = screenId == 122 ? "Wave cleared" : "Wave " + (GameApp.getInstance().currentWave + 1);
                plainFont.drawString(g, banner, screenWidth / 2, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
            }
            if (acceptingInput) {
                drawTextBox(g);
            }
            if (paused) {
                plainFont.drawString(g, loadString(STRING_PAUSED), screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                // The labels match what pausedKeys and update accept: Quit only on screen 101,
                // Pause and Spells for set 9, a single left label for sets 1 and 8.
                drawSoftKeys(g, STRING_RESUME, screenId == 101 ? STRING_QUIT : 0);
            } else if (softKeys == 9) {
                drawSoftKeys(g, STRING_PAUSE, STRING_SPELLS);
            } else if (softKeys == 1 || softKeys == 8) {
                drawSoftKeys(g, softKeys == 1 ? STRING_NEXT : STRING_CONTINUE, 0);
            }
        }
        ItemMenu.tickItems();
    }

    /** The arrows change the menu's selection, FIRE confirms it (121), the right soft key goes back (101). */
    private static void menuKeys() {
        // The list length depends on the screen: activeItems on 108, spellNames on 109,
        // currentHints on 112, and buttonLabels otherwise (126).
        int count = screenId == 108 ? activeItems.length : screenId == 109 ? spellNames.length
                : screenId == 112 ? currentHints.length : buttonLabels.length;
        if (isKeyDown(KEY_LEFT | KEY_UP | KEY_RIGHT | KEY_DOWN)) {
            // Left or up adds count - 1, which is one step back modulo count. Example: with 3
            // items, item 0 goes to 2 and item 2 goes on to 0 with right or down.
            currentItem = (currentItem + (isKeyDown(KEY_LEFT | KEY_UP) ? count - 1 : 1)) % count;
            // Refills the slot for the new selection; the first argument depends on the screen
            // and, on 112, on whether the hints shown are menuHints.
            ItemMenu.fillSlot(screenId == 108 ? 6 : screenId == 109 ? 24 : screenId == 126 ? 0
                    : currentHints == menuHints ? 6 : 10, screenId);
        } else if (isKeyDown(KEY_FIRE | KEY_SELECT | KEY_SOFT_LEFT)) {
            // Both panel tracks get the confirmation before dispatchCommand(121), so the menu acts
            // on the choice before the screen changes.
            ItemMenu.handleKey(121, 50332089);
            ItemMenu.handleKey(121, 50332090);
            dispatchCommand(121);
        } else if (isKeyDown(KEY_SOFT_RIGHT)) {
            // Going back only tells the tracks; the screen change is left to ItemMenu.
            ItemMenu.handleKey(101, 50332089);
            ItemMenu.handleKey(101, 50332090);
        }
    }

    // ======== keys ========

    static final int KEY_UP = 1 << 1;
    static final int KEY_LEFT = 1 << 2;
    static final int KEY_RIGHT = 1 << 5;
    static final int KEY_DOWN = 1 << 6;
    static final int KEY_SELECT = 1 << 15;
    static final int KEY_FIRE = 1 << 22;
    static final int KEY_SOFT_LEFT = 1 << 24;
    static final int KEY_SOFT_RIGHT = 1 << 25;
    /** The keys of this frame, taken from keysQueued at its start. */
    static int keysPressed;
    /** Keys pressed on the input thread that the loop has not taken yet. */
    private static int keysQueued;

    /**
     * Runs on the input thread; the key bit waits in keysQueued for the next frame, but on screen
     * 101 the hero controls get the raw key code at once, outside the lock.
     */
    static void keyPressed(int keyCode, int gameAction) {
        synchronized (GameScreen.class) {
            keysQueued |= toKeyBit(keyCode, gameAction);
        }
        if (screenId == 101) {
            GameWorld.heroKeys(keyCode);
        }
    }

    static int toKeyBit(int keyCode, int gameAction) {
        // Key codes -6 and -7 become the soft keys, and '0' becomes SELECT, before the game action
        // is looked at.
        if (keyCode == -6) {
            return KEY_SOFT_LEFT;
        }
        if (keyCode == -7) {
            return KEY_SOFT_RIGHT;
        }
        if (keyCode == '0') {
            return KEY_SELECT;
        }
        // These game action values are the MIDP Canvas constants UP, LEFT, RIGHT, DOWN and FIRE;
        // any other key gives 0 and adds no bit.
        switch (gameAction) {
            case 1:
                return KEY_UP;
            case 2:
                return KEY_LEFT;
            case 5:
                return KEY_RIGHT;
            case 6:
                return KEY_DOWN;
            case 8:
                return KEY_FIRE;
        }
        return 0;
    }

    static boolean isKeyDown(int bits) {
        // True if any of the given bits was pressed this frame, so KEY_FIRE | KEY_SELECT accepts
        // either key.
        return (keysPressed & bits) != 0;
    }

    // ======== menus and text ========

    static Font2 boldFont;
    static Font2 plainFont;
    static CursorState cursor;
    static int currentItem;
    static int menuOffsetY = GameWorld.HUD_HEIGHT;
    static int offsetX;
    static int offsetY;
    static int cellX;
    static int cellY;
    static String[] activeItems = new String[0];
    static String[] towerNames = new String[0];
    static String[] heroNames = new String[0];
    static String[] spellNames = new String[0];
    static String[] menuHints = new String[0];
    static String[] confirmLabels = new String[0];
    static String[] buttonLabels = new String[0];
    static String[] currentHints = new String[0];
    static int softKeys;
    static boolean acceptingInput;
    static String[] textLines;
    static String textTitle;
    static int firstRow;
    /** Lines on a page of the text box. */
    static int pageLines;
    static int lineCount;
    static boolean eventSignal;
    static boolean eventHandled;
    static int dirtyFlags;

    /** The screen that play goes on at once a menu's choice (121) has been carried out. */
    static int nextScreen = 101;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static Font2 textFont;
    static final int STRING_NEXT = 570360546;
    static final int STRING_CONTINUE = 570360547;
    static final int STRING_PAUSE = 570360548;
    static final int STRING_SPELLS = 570360549;
    static final int STRING_SELECT = 570360553;
    static final int STRING_BACK = 570360554;
    static final int STRING_RESUME = 570360555;
    static final int STRING_QUIT = 570360556;
    static final int STRING_PAUSED = 570360557;
    static final int STRING_UNHARMED = 570360558;

    /** The soft keys' labels at the bottom corners (0: none). */
    private static void drawSoftKeys(Graphics g, int left, int right) {
        // A zero id means that corner stays empty; the labels sit 2 pixels in from the bottom
        // corners.
        if (left != 0) {
            plainFont.drawString(g, loadString(left), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != 0) {
            plainFont.drawString(g, loadString(right), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** The text box: the speaker's name, then the page of lines from firstRow. */
    private static void drawTextBox(Graphics g) {
        g.setColor(0x302010);
        g.fillRect(textX, textY, textWidth, textHeight);
        g.setColor(0xc0a040);
        g.drawRect(textX, textY, textWidth - 1, textHeight - 1);
        int line = textFont.getLineHeight();
        plainFont.drawString(g, textTitle, textX + 4, textY + 1, Graphics.TOP | Graphics.LEFT);
        // Draws at most one page, stopping early when the lines run out; each line sits one line
        // height below the previous, after the title line.
        for (int i = 0; i < pageLines && firstRow + i < lineCount; i++) {
            textFont.drawString(g, textLines[firstRow + i], textX + 4, textY + 1 + line * (i + 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    static int getSelectedIndex() {
        return currentItem;
    }

    static void setSelectedIndex(int index) {
        currentItem = index;
    }

    /** Leaves a menu: nothing selected, the cursor back at rest. */
    static void reset() {
        currentItem = 0;
        // The cursor is only drawn on menu screens while active, so clearing it here hides it.
        cursor.active = false;
    }

    static void setSoftKeys(int set) {
        softKeys = set;
    }

    /** The menus' soft keys, labelled on the panel's tracks: left confirms, right goes back. */
    static void setSoftKeyIcons(ActionTrack left, ActionTrack right) {
        left.setText(loadString(STRING_SELECT), Graphics.TOP | Graphics.LEFT);
        // RIGHT anchors make ActionTrack.refresh place the text at the track's right edge, so this
        // label ends there.
        right.setText(loadString(STRING_BACK), Graphics.TOP | Graphics.RIGHT);
    }

    /** Opens the text box: the text broken into lines, the first page shown. */
    static void showTextBox(String text, String title, Font2 font, int x, int y, int w, int h) {
        // Wraps to the width less 8, leaving the 4-pixel margin on each side that drawTextBox
        // uses.
        textLines = font.wrap(text, w - 8);
        textTitle = title;
        textX = x;
        textY = y;
        textWidth = w;
        textHeight = h;
        textFont = font;
        lineCount = textLines.length;
        firstRow = 0;
        // The title takes one line height, the rest is split into lines, at least one and at most
        // lineCount. Example: height 60 with 12-pixel lines gives 4, or 3 if the text only has 3
        // lines.
        pageLines = Math.min(lineCount, Math.max(1, (h - font.getLineHeight()) / font.getLineHeight()));
        acceptingInput = true;
    }

    static void markDirty(int flags) {
        dirtyFlags |= flags;
    }

    static void clearDirty(int flags) {
        dirtyFlags &= ~flags;
    }

    // ======== settings ========

    static int healthPercent = 100;
    static int damagePercent = 100;
    static int experiencePercent = 100;
    static int goldPercent = 100;
    static int lifeLevel = 100;
    static int rechargePercent = 100;

    static final String SETTINGS = "LOTR";

    /** Reads what the game keeps between runs from the device's record store; writes the defaults there on the first start. */
    static void loadSettings(boolean defaults) {
        try {
            // With defaults false a missing store throws, the catch keeps the built-in values, and
            // nothing is written.
            RecordStore store = RecordStore.openRecordStore(SETTINGS, defaults);
            if (store.getNumRecords() > 0) {
                // Record 1 holds seven ints in the order saveSettings writes them; the two methods
                // must change together.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                healthPercent = in.readInt();
                damagePercent = in.readInt();
                experiencePercent = in.readInt();
                goldPercent = in.readInt();
                lifeLevel = in.readInt();
                rechargePercent = in.readInt();
                GameWorld.perfectWaves = in.readInt();
                store.closeRecordStore();
            } else {
                store.closeRecordStore();
                // An empty store is closed first, then filled by saveSettings with the current
                // values.
                saveSettings();
            }
        } catch (Exception e) {
            // no store: the defaults stand
        }
    }

    /** Writes the settings and the perfect waves won (GameWorld.perfectWaves) to the record store. */
    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(healthPercent);
            out.writeInt(damagePercent);
            out.writeInt(experiencePercent);
            out.writeInt(goldPercent);
            out.writeInt(lifeLevel);
            out.writeInt(rechargePercent);
            out.writeInt(GameWorld.perfectWaves);
            byte[] record = bytes.toByteArray();
            // The store is created if missing; in a store that has never held a record, addRecord
            // gives record 1, the id loadSettings reads.
            RecordStore store = RecordStore.openRecordStore(SETTINGS, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the settings are not kept this time
        }
    }

    // ======== resources ========

    private static Hashtable strings;

    static DataInputStream openStream(int id) throws IOException {
        // Resources are named by number under /res; a missing one becomes an IOException instead
        // of a null stream.
        InputStream in = GameScreen.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(in);
    }

    static byte[] loadResource(int id) {
        try {
            DataInputStream in = openStream(id);
            byte[] data = readAll(in);
            in.close();
            return data;
        } catch (IOException e) {
            // Any read failure becomes an unchecked exception, so a missing asset stops the caller
            // rather than leaving null data.
            throw new RuntimeException(e.toString());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A text of the string table (res/strings.txt: one "id=text" a line). */
    static String loadString(int id) {
        // The table is parsed once, on first use, and kept for the program's life.
        if (strings == null) {
            strings = new Hashtable();
            String text;
            try {
                InputStream in = GameScreen.class.getResourceAsStream("/res/strings.txt");
                text = new String(readAll(in), "UTF-8");
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            // Splits on newlines; trim also drops a trailing carriage return. Example: the line
            // "12 = Hello" stores key 12 with the text "Hello".
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                int eq = text.indexOf('=', start);
                // Lines without an '=', or starting with one, are skipped; a later line with the
                // same id replaces the earlier one.
                if (eq > start && eq < end) {
                    strings.put(Integer.valueOf(text.substring(start, eq).trim()), text.substring(eq + 1, end).trim());
                }
            }
        }
        // An id not in the table gives null.
        return (String) strings.get(new Integer(id));
    }

    /** An int array resource: a short count, then the ints. */
    static int[] loadIntArray(int id) {
        try {
            DataInputStream in = openStream(id);
            // The count is a signed short read before the ints it sizes.
            int[] values = new int[in.readShort()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            in.close();
            return values;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** The first string id of the unit names; the name of unit type t is UNIT_NAMES + t. */
    static final int UNIT_NAMES = 570360500;
    static final int STRING_CANCEL = 570360540;
    static final int STRING_YES = 570360541;
    static final int STRING_NO = 570360542;
    static final int STRING_UPGRADE = 570360479;
    static final int STRING_SELL = 570360327;

    /** Fills the menus' lists from the level's unit codes (event 1), and loads those units' sprites. */
    static void loadStringTables() {
        // GameData.codes and fallbackCodes must be set first (event 1); variant 0 of each listed
        // unit's sprite group is loaded and marked in use.
        for (int i = 0; i < GameData.codes.length; i++) {
            loadFrameSet(toGameKey(GameData.codes[i]), 0);
        }
        for (int i = 0; i < GameData.fallbackCodes.length; i++) {
            loadFrameSet(toGameKey(GameData.fallbackCodes[i]), 0);
        }
        // Towers come from firstCodes, heroes from secondCodes and spells from fallbackCodes; the
        // build list starts on the towers.
        GameData.indexB = GameData.firstCodes;
        GameData.indexA = GameData.secondCodes;
        GameData.indexC = GameData.fallbackCodes;
        towerNames = names(GameData.indexB);
        heroNames = names(GameData.indexA);
        spellNames = names(GameData.indexC);
        menuHints = new String[] {loadString(STRING_UPGRADE), loadString(STRING_SELL), loadString(STRING_CANCEL)};
        confirmLabels = new String[] {loadString(STRING_SELL), loadString(STRING_CANCEL)};
        buttonLabels = new String[] {loadString(STRING_YES), loadString(STRING_NO)};
        activeItems = towerNames;
    }

    private static String[] names(int[] codes) {
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Looks up each name as UNIT_NAMES plus the unit code; a code without an entry gives a
            // null name.
            names[i] = loadString(UNIT_NAMES + codes[i]);
        }
        return names;
    }

    // ======== sprite groups ========

    static final int SPRITE_GROUPS = 67108864;
    static int[] frameSetCounts = new int[Assets.GROUPS];
    private static int[] loadedVariants = new int[Assets.GROUPS];

    /** The sprite group of a unit, enemy or special type. */
    static int toGameKey(int type) {
        return type;
    }

    /** Loads a sprite group's tables, if not yet loaded, and marks one of its variants in use. */
    static void loadFrameSet(int group, int variant) {
        // A null segmentDurations entry marks a group whose tables are not loaded, which is also
        // the state Assets.unload leaves.
        if (Assets.segmentDurations[group] == null) {
            try {
                DataInputStream in = openStream(SPRITE_GROUPS + group);
                Assets.load(group, in);
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            // frameSetCounts keeps the number of variants the group's data declares.
            frameSetCounts[group] = Assets.remapIndex[group].length;
        }
        // Bit v marks variant v in use; loading an already loaded group only sets the bit.
        loadedVariants[group] |= 1 << variant;
    }

    /** Marks a variant unused; the group's tables go when none is in use. */
    static void releaseFrameSet(int group, int variant) {
        loadedVariants[group] &= ~(1 << variant);
        // Example: variants 0 and 2 give mask 5; releasing 0 leaves 4 and the tables stay,
        // releasing 2 then gives 0 and unloads them.
        if (loadedVariants[group] == 0) {
            Assets.unload(group);
        }
    }

    // ======== arithmetic and the map ========

    private static Random random = new Random();
    /** The enemies' distance field: (rows + 2) x (cols + 2), -1 where they cannot walk. */
    static int[][] distanceField = new int[1][1];

    static int toFixedPoint(int value) {
        return value << 10;
    }

    static int divToFixed(int a, int b) {
        // The shift is done in long so large values do not overflow before dividing. Example: 3
        // and 4 give 3072 / 4 = 768, that is 0.75; b of 0 throws.
        return (int) (((long) a << 10) / b);
    }

    static int lerpFixed(int from, int to, int fraction) {
        // fraction runs from 0 (from) to 1024 (to). Example: 0 to 255 at 512 gives 130560 >> 10 =
        // 127.
        return from + (int) ((long) (to - from) * fraction >> 10);
    }

    /** A random int from min up to, not including, max. */
    static int randomRange(int min, int max) {
        // The unsigned shift makes the random value non-negative before the modulo; an empty or
        // reversed range returns min.
        return max <= min ? min : min + (random.nextInt() >>> 1) % (max - min);
    }

    static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // The floating-point root is nudged both ways so the result is the exact floor. Example:
        // 26 gives 5.
        int root = (int) Math.sqrt(value);
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    static boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // Compares squared distances, so a point exactly on the radius counts as within it.
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Whether the straight line between two map points crosses no terrain 3 or 4. A walked
     * path (walking true) is blocked by the map's edge too; a line of sight is not.
     */
    static boolean isPathClear(int x1, int y1, int x2, int y2, boolean walking) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Samples about every 2 map units, including both ends. Example: (0, 0) to (30, 40) is 50
        // long, so steps is 26 and 27 points are tested.
        int steps = sqrt(dx * dx + dy * dy) / 2 + 1;
        for (int i = 0; i <= steps; i++) {
            int x = x1 + dx * i / steps;
            int y = y1 + dy * i / steps;
            // Negative coordinates are mapped to -1 explicitly because integer division would turn
            // -5 into column 0.
            int col = x < 0 ? -1 : x / 10;
            int row = y < 0 ? -1 : y / 10;
            if (col < 0 || row < 0 || col >= GameWorld.mapCols || row >= GameWorld.mapRows) {
                if (walking) {
                    return false;
                }
                continue;
            }
            // Terrain is stored row by row, mapCols entries per row.
            int terrain = GameWorld.tileTerrain[row * GameWorld.mapCols + col];
            if (terrain == 3 || terrain == 4) {
                return false;
            }
        }
        return true;
    }

    // ======== drawing ========

    /** Fills a rectangle with a vertical gradient from the colour r, g, b to r2, g2, b2. */
    static void fillGradientRect(int x, int y, int w, int h, int r, int g, int b, int r2, int g2, int b2) {
        for (int line = 0; line < h; line++) {
            int f = h > 1 ? (line << 10) / (h - 1) : 0;
            graphics.setColor(lerpFixed(r, r2, f), lerpFixed(g, g2, f), lerpFixed(b, b2, f));
            graphics.fillRect(x, y + line, w, 1);
        }
    }
}
