import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The level being played: its script, map, camera, resources, entities and the heroes' effects. */
public final class GameWorld {

    // ---- the level and its script ----
    static final int LEVELS = 83886080;
    static final int MAPS = 100663296;
    static final int FULL_LIVES = 15;
    static final int HUD_HEIGHT = 14;
    static byte[][] script;
    static int scriptIndex;
    static ScriptEvent event;
    /** Time left on the wave-start banner (screen 124). */
    static int bannerTime;

    // ---- map and view ----
    static int mapCols;
    static int mapRows;
    /** Terrain of each map cell; 3 and 4 cannot be walked or seen through. */
    static int[] tileTerrain = new int[0];
    static int cameraX;
    static int cameraY;
    static int viewWidth;
    static int viewHeight;
    /** The cell under the cursor, and its column. */
    static int playerIndex;
    static int playerCol;

    // ---- the player's resources ----
    static int gold;
    static int lives;
    /** Damage dealt; pays for spells. */
    static int experience;
    /** A cleared wave pays waveGoldBase plus goldInterest percent of the gold held (waveGold), and waveExperience. */
    static int waveGold;
    static int waveGoldBase;
    static int goldInterest;
    static int waveExperience;
    static int perfectWaves;
    static int spellsCast;
    static int unitsBuilt;
    static int bossHealthBonus;
    static int flyerHealthBonus;
    static int healthBonus;
    static int speedPercent = 100;
    static int spacingPercent = 100;
    static int rewardPercent = 100;
    static int rateOre = 100;
    static int levelOption;

    // ---- flow ----
    static boolean canAct;
    static boolean paused;
    static boolean menuOpen;
    static boolean gameOver;
    static boolean turnEnded;
    static boolean bossSeen;
    static boolean isSpecialMode;
    static boolean isBonusMode;
    static boolean particlesEnabled;
    static int maxParticles;

    // ---- entities: the wave's enemies (GameApp's indices) and the placed units ----
    static int entityCount;
    /** Enemy indices, the one nearest the goal first. */
    static int[] tempOrder = new int[64];
    static Enemy[] enemies = new Enemy[64];
    static MapObject[] placed = new MapObject[256];
    static int placedCount;

    // ---- heroes' abilities and shots ----
    /** Kind 5's volley and kind 9's strike play; enemies stand still meanwhile. */
    static boolean volleyActive;
    static boolean strikeActive;
    /** The upgrade's sparkle plays on the units marked dirty. */
    static boolean sparkleActive;
    /** Kind 9's hit box has shown in the strike playing. */
    static boolean strikeHit;
    static int dropCount;
    static int maxDrops;
    /** Damage of kind 5's shots (moveAnim*) and of its volley's drops. */
    static int arrowDamage;
    static int dropDamage;
    /** Damage of kind 9's shots (attack*) and of its strike, and the strike's stun. */
    static int boltDamage;
    static int strikeDamage;
    static int stunMin;
    static int stunMax;
    static int lastDropTarget;
    static int lastDropSlot;
    static int pendingAction;
    static int[] moveAnimActive = new int[3];
    static int[] moveAnimTimer = new int[3];
    static int[] moveTargetIndex = new int[3];
    static int[][] moveAnimX = new int[3][7];
    static int[][] moveAnimY = new int[3][7];
    static int turnPhase;
    static int[] attackAnimState = new int[3];
    static int[] attackTimer = new int[3];
    static int[] attackTarget = new int[3];
    static int[] attackX = new int[3];
    static int[] attackY = new int[3];

    // ---- art ----
    static SequenceWalker flagSprite;
    static SequenceWalker strikeSprite;
    static SequenceWalker sparkle;
    static GameScreen coinIcon;
    static GameScreen unitIconA;
    static GameScreen unitIconB;
    static GameScreen actionButton;

    /** Loads level n and its map and sets the level's state up; the script then runs from its first event. */
    static void startLevel(int level) {
        try {
            DataInputStream in = GameScreen.openStream(LEVELS + level);
            // Level layout: the map id, a byte count of events, then each event as a length byte
            // followed by its bytes.
            int map = in.readInt();
            script = new byte[in.readUnsignedByte()][];
            GameData.stageCount = 0;
            for (int i = 0; i < script.length; i++) {
                script[i] = new byte[in.readUnsignedByte()];
                in.readFully(script[i]);
                // Events whose first byte is 12 are counted as stages, the total the HUD shows
                // after the wave number.
                if (script[i][0] == 12) {
                    GameData.stageCount++;
                }
            }
            in.close();
            loadMap(map);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // The state is reset after the map loads, because the cursor, camera and UnitManager all
        // depend on the map's size.
        scriptIndex = 0;
        event = null;
        ScriptEvent.active = false;
        lives = FULL_LIVES;
        experience = 0;
        entityCount = placedCount = 0;
        spellsCast = unitsBuilt = 0;
        GameScreen.setSoftKeys(9);
        volleyActive = strikeActive = sparkleActive = strikeHit = false;
        paused = menuOpen = gameOver = turnEnded = false;
        GameScreen.progressPercent = 0;
        // The view size must be set before moveCursor, which centres the camera with it.
        viewWidth = GameScreen.screenWidth;
        viewHeight = GameScreen.screenHeight - HUD_HEIGHT;
        // The cursor starts at the middle cell: 20 columns by 15 rows gives row 7, column 10, cell
        // 150.
        playerIndex = mapRows / 2 * mapCols + mapCols / 2;
        moveCursor(0, 0);
        GameApp.getInstance().resetWave();
        UnitManager.getInstance();
        UnitManager.reset();
        UnitManager.setMapSize(mapCols * mapRows);
        coinIcon = icon(33554960);
        unitIconA = icon(33554961);
        unitIconB = icon(33554962);
        actionButton = icon(33554963);
        ItemMenu.slotImageA = icon(33554965);
        ItemMenu.slotImageE = icon(33554966);
        ItemMenu.slotImageC = icon(33554967);
        ItemMenu.slotImageD = icon(33554968);
        ItemMenu.slotImageB = icon(33554969);
        GameScreen.loadFrameSet(41, 0);
        sparkle = new SequenceWalker(41, 0);
        GameScreen.loadFrameSet(29, 0);
        strikeSprite = new SequenceWalker(29, 0);
        strikeSprite.autoDraw = true;
        moveAnimActive = new int[3];
        attackAnimState = new int[3];
        // -1 marks a volley drop slot with nothing falling.
        dropTarget = new int[] {-1, -1, -1, -1, -1};
        struck = false;
    }

    private static GameScreen icon(int id) {
        return new GameScreen(GameScreen.loadResource(id));
    }

    /**
     * FIRE on the play screen: a built unit's menu (112), or on an empty cell the build menu
     * (108), towers on grass (terrain 1), heroes on fields (terrain 2).
     */
    static void openMenu() {
        int terrain = tileTerrain[playerIndex];
        // Only units of type 9 or lower have a menu. Other units do nothing on FIRE.
        if (UnitManager.getUnitIndex(playerIndex) >= 0) {
            if (UnitManager.getType(playerIndex) <= 9) {
                GameScreen.dispatchCommand(112);
            }
        } else if ((terrain == 1 || terrain == 2) && GameData.codes != null) {
            GameScreen.activeItems = terrain == 1 ? GameScreen.towerNames : GameScreen.heroNames;
            GameScreen.dispatchCommand(108);
        }
    }

    /**
     * Carries out the choice confirmed in a menu (the screen before 121): 108 builds the chosen
     * unit on the cursor's cell when the gold suffices (one hero of each kind at a time), 112
     * upgrades or sells the unit there, 126's yes quits to the title.
     */
    static void selectUnit(int index) {
        int cell = playerIndex;
        if (GameScreen.previousState == 108) {
            boolean hero = GameScreen.activeItems == GameScreen.heroNames;
            int type = hero ? GameData.indexA[index] : GameData.indexB[index];
            // Hero types start at 5, so their costs are indexed from type - 5.
            int cost = hero ? GameData.costsB[type - 5][0] : GameData.costsA[type][0];
            // Gold is checked first and taken only when the unit is built. A hero kind already in
            // play is refused.
            if (gold >= cost && UnitManager.getUnitIndex(cell) < 0 && !(hero && UnitManager.typeInUse[type - 5])) {
                gold -= cost;
                UnitManager.addUnit(type, cell, 0, 0);
            }
        } else if (GameScreen.previousState == 112) {
            String choice = GameScreen.currentHints[index];
            if (choice.equals(GameScreen.loadString(GameScreen.STRING_UPGRADE))) {
                // A negative cost means there is no further upgrade.
                int cost = UnitManager.getNextValue(cell);
                if (cost >= 0 && gold >= cost) {
                    gold -= cost;
                    UnitManager.upgrade(cell);
                }
            } else if (choice.equals(GameScreen.loadString(GameScreen.STRING_SELL))) {
                // The sell value is read before the unit is removed.
                gold += UnitManager.getSellValue(cell);
                UnitManager.removeUnit(cell);
            }
        } else if (GameScreen.previousState == 126 && index == 0) {
            // The yes button (index 0) makes 121's second pass go to the title.
            GameScreen.nextScreen = 21;
        }
    }

    /**
     * Reads a map: its size, each cell's terrain, the goal cell and the spawn slots; builds the
     * enemies' distance field, counting road cells (terrain 0) from the goal.
     */
    static void loadMap(int id) throws IOException {
        DataInputStream in = GameScreen.openStream(MAPS + id);
        mapCols = in.readUnsignedByte();
        mapRows = in.readUnsignedByte();
        tileTerrain = new int[mapCols * mapRows];
        for (int i = 0; i < tileTerrain.length; i++) {
            tileTerrain[i] = in.readUnsignedByte();
        }
        int goalCol = in.readUnsignedByte();
        int goalRow = in.readUnsignedByte();
        GameApp app = GameApp.getInstance();
        app.slotCount = in.readUnsignedByte();
        for (int slot = 0; slot < app.slotCount; slot++) {
            app.spawnX[slot] = in.readShort();
            app.spawnY[slot] = in.readShort();
            app.xOffsets[slot] = in.readShort();
            app.yOffsets[slot] = in.readShort();
        }
        in.close();
        // The field has a border of -1 one cell wide, so field[r + 1][c + 1] is cell (r, c) and
        // edge neighbours can be read without a bounds check.
        int[][] field = new int[mapRows + 2][mapCols + 2];
        for (int r = 0; r < field.length; r++) {
            for (int c = 0; c < field[r].length; c++) {
                field[r][c] = -1;
            }
        }
        // Each cell joins the queue at most once, since only cells still at -1 are added, so
        // mapCols * mapRows slots suffice.
        int[] queue = new int[mapCols * mapRows];
        int head = 0;
        int tail = 0;
        // The goal counts 0 whatever its terrain.
        field[goalRow + 1][goalCol + 1] = 0;
        queue[tail++] = goalRow * mapCols + goalCol;
        while (head < tail) {
            int cell = queue[head++];
            int row = cell / mapCols;
            int col = cell % mapCols;
            for (int d = 0; d < 4; d++) {
                int r = row + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int c = col + (d == 2 ? -1 : d == 3 ? 1 : 0);
                // Breadth-first search over the four neighbours, through road (terrain 0) only.
                // Road that cannot reach the goal keeps -1.
                if (r >= 0 && c >= 0 && r < mapRows && c < mapCols && tileTerrain[r * mapCols + c] == 0
                        && field[r + 1][c + 1] < 0) {
                    // A road cell two steps from the goal gets 2.
                    field[r + 1][c + 1] = field[row + 1][col + 1] + 1;
                    queue[tail++] = r * mapCols + c;
                }
            }
        }
        GameScreen.distanceField = field;
    }

    /** Runs the level script: creates the next event when the last one has finished, and ticks it. */
    static void runScript(int delta) {
        if (event == null) {
            if (script == null || scriptIndex >= script.length) {
                return;
            }
            // Only one event runs at a time. The next one is created and ticked in the same call
            // the last one ended.
            event = new ScriptEvent(script[scriptIndex], scriptIndex);
            scriptIndex++;
        }
        if (event.finished == 0) {
            event.tick(delta);
        }
        // An event that finishes on its first tick is cleared in that same call.
        if (event.finished != 0) {
            event = null;
        }
    }

    /** Moves the cursor by whole cells, within the map; the camera keeps it at the view's centre. */
    static void moveCursor(int dCol, int dRow) {
        // The cursor is clamped to the map. The camera is not, so it can show beyond the map's
        // edges.
        int col = Math.max(0, Math.min(mapCols - 1, playerIndex % mapCols + dCol));
        int row = Math.max(0, Math.min(mapRows - 1, playerIndex / mapCols + dRow));
        playerIndex = row * mapCols + col;
        playerCol = col;
        cameraX = col * 10 + 5 - viewWidth / 2;
        cameraY = row * 10 + 5 - viewHeight / 2;
    }

    /** One step of play (screens 101, 122 and 124): the script, the wave, the units, and the end. */
    static void update(int delta) {
        int screen = GameScreen.screenId;
        // At most one direction moves the cursor per frame, in the order left, right, up, down.
        if (GameScreen.isKeyDown(GameScreen.KEY_LEFT)) {
            moveCursor(-1, 0);
        } else if (GameScreen.isKeyDown(GameScreen.KEY_RIGHT)) {
            moveCursor(1, 0);
        } else if (GameScreen.isKeyDown(GameScreen.KEY_UP)) {
            moveCursor(0, -1);
        } else if (GameScreen.isKeyDown(GameScreen.KEY_DOWN)) {
            moveCursor(0, 1);
        }
        runScript(delta);
        // If the script changed the screen, the rest of this frame's play is skipped.
        if (GameScreen.screenId != screen) {
            return;
        }
        GameApp app = GameApp.getInstance();
        // There is no wave while currentWave is below 0 or the turn has ended.
        if (!turnEnded && app.currentWave >= 0) {
            app.update(delta);
            if (!app.finished) {
                // an enemy that got through ends its run without GameApp asking whether the wave is over
                app.updateVictory();
            }
            reaimBosses();
            sortByDistance();
        }
        UnitManager.update(delta);
        updateHeroes(delta);
        if (sparkleActive && sparkle.advance(delta)) {
            // the upgrade's sparkle has played
            sparkleActive = false;
            for (int i = 0; i < placedCount; i++) {
                placed[i].dirty = false;
            }
        }
        // On the frame the banner ends, the lives check waits until the next frame.
        if (screen == 124 && (bannerTime -= delta) <= 0) {
            GameScreen.dispatchCommand(101);
        } else if (lives <= 0) {
            GameScreen.dispatchCommand(103);
        }
    }

    /**
     * GameApp aims a walking enemy again each time it passes a cell's centre, but not a boss:
     * a boss that reaches the centre of its next cell is aimed at the following one here.
     */
    private static void reaimBosses() {
        for (int i = 0; i < entityCount; i++) {
            Enemy enemy = enemies[i];
            if (enemy.active && enemy.boss && enemy.sprite.frame != 2 && enemy.bestCost > 0
                    && enemy.distance - enemy.bestCost * 10 < 2) {
                // A field column fc is map column fc - 1, whose centre is fc * 10 - 5: fc 3 gives
                // 25.
                enemy.posX = (enemy.nextCell % GameScreen.distanceField[0].length * 10 - 5) << 10;
                enemy.posY = (enemy.nextCell / GameScreen.distanceField[0].length * 10 - 5) << 10;
                enemy.chaseTarget();
            }
        }
    }

    /** Orders tempOrder by the enemies' way left to the goal, the nearest first. */
    private static void sortByDistance() {
        // Insertion sort, which is stable and cheap because the order changes little between
        // frames.
        for (int i = 1; i < entityCount; i++) {
            int index = tempOrder[i];
            int j = i - 1;
            while (j >= 0 && enemies[tempOrder[j]].distance > enemies[index].distance) {
                tempOrder[j + 1] = tempOrder[j];
                j--;
            }
            tempOrder[j + 1] = index;
        }
    }

    /** Ends the level: the wave, the units and their sprites go. */
    static void endLevel() {
        GameApp.getInstance().release();
        // typeInUse is set only once UnitManager has been set up, so release runs only after that.
        if (UnitManager.typeInUse != null) {
            UnitManager.getInstance().release();
        }
        script = null;
        event = null;
        entityCount = placedCount = 0;
        // sparkle is nulled so a second endLevel does not release group 41 twice.
        if (sparkle != null) {
            GameScreen.releaseFrameSet(41, 0);
            sparkle = null;
        }
    }

    static void paint(Graphics g) {
        // The map is drawn in map units, moved by the camera and pushed below the HUD strip.
        g.translate(-cameraX, -cameraY + HUD_HEIGHT);
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                // Terrain must run from 0 to 4 to index the colour table.
                g.setColor(TERRAIN_COLORS[tileTerrain[row * mapCols + col]]);
                g.fillRect(col * 10, row * 10, 10, 10);
            }
        }
        drawEntities();
        drawHeroes(g);
        int x = playerCol * 10 + 5;
        int y = playerIndex / mapCols * 10 + 5;
        UnitManager cursor = UnitManager.getInstance();
        cursor.topSprite.drawAt(x, y - 5);
        cursor.bottomSprite.drawAt(x, y + 5);
        cursor.leftSprite.drawAt(x - 5, y);
        cursor.rightSprite.drawAt(x + 5, y);
        // This is the exact inverse of the first translate, so the HUD is drawn in screen
        // coordinates.
        g.translate(cameraX, cameraY - HUD_HEIGHT);
        g.setColor(0x202020);
        g.fillRect(0, 0, GameScreen.screenWidth, HUD_HEIGHT);
        GameScreen.plainFont.drawString(g, "G " + gold + " L " + lives + " P " + experience
                + " W " + (GameApp.getInstance().currentWave + 1) + "/" + GameData.stageCount, 2, 1, Graphics.TOP | Graphics.LEFT);
        drawHeroMarks(g);
    }

    static final int[] TERRAIN_COLORS = {0xb09060, 0x3c7828, 0x5a8c32, 0x2850a0, 0x505050};

    /** Draws the enemies and the units, those further up the map first. */
    private static void drawEntities() {
        MapObject[] all = new MapObject[entityCount + placedCount];
        int count = 0;
        for (int i = 0; i < entityCount; i++) {
            all[count++] = enemies[i];
        }
        for (int i = 0; i < placedCount; i++) {
            all[count++] = placed[i];
        }
        // Sorted by posY, so lower objects are drawn last, over those above them.
        for (int i = 1; i < count; i++) {
            MapObject o = all[i];
            int j = i - 1;
            while (j >= 0 && all[j].posY > o.posY) {
                all[j + 1] = all[j];
                j--;
            }
            all[j + 1] = o;
        }
        for (int i = 0; i < count; i++) {
            // Inactive enemies are sorted but not drawn.
            if (all[i] instanceof Enemy && !((Enemy) all[i]).active) {
                continue;
            }
            all[i].sprite.drawFrame();
            if (all[i].dirty && sparkleActive) {
                sparkle.drawAt(all[i].posX >> 10, all[i].posY >> 10);
            }
            if (all[i] instanceof GroupEvent && ((GroupEvent) all[i]).slots != null) {
                SequenceWalker[] slots = ((GroupEvent) all[i]).slots;
                for (int k = 0; k < slots.length; k++) {
                    slots[k].setOffset(all[i].posX >> 10, all[i].posY >> 10);
                    slots[k].drawFrame();
                }
            }
        }
    }

    static void addGold(int amount) {
        gold += amount;
    }

    static void addExperience(int amount) {
        experience += amount;
    }

    static void loseLives(int amount) {
        lives -= amount;
        if (lives < 0) {
            lives = 0;
        }
    }

    static void addEntity(Enemy enemy) {
        // tempOrder starts as the identity order and sortByDistance rearranges it. At most 64
        // enemies fit.
        tempOrder[entityCount] = entityCount;
        enemies[entityCount++] = enemy;
    }

    static void clearEntities() {
        entityCount = 0;
    }

    static void queueEntity(MapObject unit) {
        placed[placedCount++] = unit;
    }

    /** Removes the unit at UnitManager's index; the later ones move up as they do there. */
    static void removeEntity(int index) {
        // The order is kept so these indices stay in step with UnitManager's.
        for (int i = index; i < placedCount - 1; i++) {
            placed[i] = placed[i + 1];
        }
        placed[--placedCount] = null;
    }

    /**
     * The armour class of an enemy type, which GameApp.damage weighs the damage types against:
     * 0 resists both, 2 and 4 resist type 2 and type 1, 3 and 5 are weak to them, 1 takes both as they come.
     */
    static int getArmour(int type) {
        // Enemy types start at 10; the 13 entries cover types 10 to 22.
        return ARMOUR[type - 10];
    }

    private static final int[] ARMOUR = {1, 5, 4, 1, 3, 2, 3, 4, 1, 2, 0, 2, 4};

    // ---- kind 5's volley: drop j falls on an enemy for DROP_TIME ms ----
    static final int DROP_TIME = 400;
    static int[] dropTarget = {-1, -1, -1, -1, -1};
    static int[] dropTime = new int[5];
    /** Whether kind 9's strike has hit in the ability playing. */
    static boolean struck;

    /** Starts drop j of kind 5's volley on a live enemy, the ones nearest the goal first. */
    static void startDrop(int slot) {
        GameApp app = GameApp.getInstance();
        int live = 0;
        for (int i = 0; i < entityCount; i++) {
            live += app.isLive(tempOrder[i]) ? 1 : 0;
        }
        dropTarget[slot] = -1;
        // n picks the n-th live enemy in tempOrder, so successive drops rotate over the front
        // enemies. With live 3, slot 1 and dropCount 4, n is 2, the third nearest. Math.max keeps
        // n defined when none is live, and then the target stays -1.
        for (int i = 0, n = (slot + dropCount) % Math.max(1, live); i < entityCount; i++) {
            // n-- is 0 only once, so exactly one enemy is chosen even without a break.
            if (app.isLive(tempOrder[i]) && n-- == 0) {
                dropTarget[slot] = lastDropTarget = tempOrder[i];
                lastDropSlot = slot;
                dropTime[slot] = DROP_TIME;
            }
        }
    }

    /** Casts spell index (screen 109) on the cursor's road cell, when the points pay its price. */
    static void selectTarget(int index) {
        int price = EventConfig.spellPrices[index];
        // Spells go only on an empty road cell.
        if (experience >= price && tileTerrain[playerIndex] == 0 && UnitManager.getUnitIndex(playerIndex) < 0) {
            experience -= price;
            UnitManager.addSpecialUnit(index, playerIndex);
        }
    }

    /** The heroes' shots fly and hit; their abilities (kind 5's volley, kind 9's strike) play out. */
    static void updateHeroes(int delta) {
        GameApp app = GameApp.getInstance();
        for (int p = 0; p < 3; p++) {
            if (moveAnimActive[p] != 0) {
                // The trail shifts one point a frame: index 0 is the shot's head and 1 to 6 are
                // its past positions.
                for (int k = 6; k > 0; k--) {
                    moveAnimX[p][k] = moveAnimX[p][k - 1];
                    moveAnimY[p][k] = moveAnimY[p][k - 1];
                }
                moveAnimTimer[p] += delta;
                if (fly(moveAnimX[p], moveAnimY[p], moveTargetIndex[p], delta, 0)) {
                    moveAnimActive[p] = 0;
                    app.damage(moveTargetIndex[p], -arrowDamage, GameData.knockDirTable[0]);
                } else if (!app.isLive(moveTargetIndex[p])) {
                    moveAnimActive[p] = 0;
                }
            }
            if (attackAnimState[p] != 0) {
                attackTimer[p] += delta;
                if (fly(attackX, attackY, attackTarget[p], delta, p)) {
                    attackAnimState[p] = 0;
                    app.damage(attackTarget[p], -boltDamage, GameData.knockDirTable[4]);
                } else if (!app.isLive(attackTarget[p])) {
                    attackAnimState[p] = 0;
                }
            }
        }
        if (volleyActive) {
            boolean falling = false;
            for (int j = 0; j < 5; j++) {
                // A drop that lands hits its target only if it still lives. Either way it counts
                // toward maxDrops.
                if (dropTarget[j] >= 0 && (dropTime[j] -= delta) <= 0) {
                    if (app.isLive(dropTarget[j])) {
                        app.damage(dropTarget[j], -dropDamage, GameData.knockDirTable[0]);
                    }
                    dropCount++;
                    dropTarget[j] = -1;
                    int others = 0;
                    for (int k = 0; k < 5; k++) {
                        others += dropTarget[k] >= 0 ? 1 : 0;
                    }
                    // A new drop starts only while landed and falling drops together stay under
                    // maxDrops.
                    if (dropCount + others < maxDrops) {
                        startDrop(j);
                    }
                }
                falling |= dropTarget[j] >= 0;
            }
            // The volley ends once no drop is falling.
            volleyActive = falling;
        }
        if (strikeActive) {
            strikeSprite.advance(delta);
            // struck keeps the strike's damage to once per strike, and each live enemy gets its
            // own random stun.
            if (strikeHit && !struck) {
                struck = true;
                for (int i = 0; i < entityCount; i++) {
                    if (app.isLive(i)) {
                        app.setTimedDamage(i, -strikeDamage, GameScreen.randomRange(stunMin, stunMax));
                    }
                }
            }
            // strikeHit is cleared every frame, so only a hit shown in this frame's advance
            // counts.
            strikeHit = false;
            if (struck && strikeSprite.isAtEnd()) {
                strikeActive = struck = false;
            }
        }
    }

    /** Moves the shot at xs[i], ys[i] toward its target at SHOT_SPEED; true when it gets there. */
    private static boolean fly(int[] xs, int[] ys, int target, int delta, int i) {
        GameApp app = GameApp.getInstance();
        // dx and dy are whole map units, while positions and step are in 1/1024 units.
        int dx = app.getX(target) - xs[i] >> 10;
        int dy = app.getY(target) - ys[i] >> 10;
        int dist = GameScreen.sqrt(dx * dx + dy * dy);
        int step = SHOT_SPEED * delta;
        // A shot already on its target (dist 0) arrives here before the division below.
        if (dist << 10 <= step) {
            return true;
        }
        // Moves along the unit direction by step: at delta 50, step is 6150, about 6 map units.
        xs[i] += dx * step / dist;
        ys[i] += dy * step / dist;
        return false;
    }

    /** Shots fly 120 map units a second (in 1/1024 units a millisecond). */
    static final int SHOT_SPEED = 123;

    /** Keys 1 to 5 call the ability of the hero of kind 5 to 9, which fires once it is recharged. */
    static void heroKeys(int keyCode) {
        // Keys '1' to '5' give k 0 to 4, the hero kinds 5 to 9. Only a kind in play is marked.
        int k = keyCode - '1';
        if (k >= 0 && k < 5 && UnitManager.typeInUse[k]) {
            UnitManager.typeDisabled[k] = true;
        }
    }

    private static void drawHeroes(Graphics g) {
        for (int p = 0; p < 3; p++) {
            if (moveAnimActive[p] != 0) {
                g.setColor(0xe0e0e0);
                // The trail is drawn as single pixels behind the head's icon.
                for (int k = 1; k < 7; k++) {
                    g.fillRect(moveAnimX[p][k] >> 10, moveAnimY[p][k] >> 10, 1, 1);
                }
                unitIconA.draw((moveAnimX[p][0] >> 10) - 2, (moveAnimY[p][0] >> 10) - 2, 0);
            }
            if (attackAnimState[p] != 0) {
                unitIconB.draw((attackX[p] >> 10) - 2, (attackY[p] >> 10) - 2, 0);
            }
        }
        GameApp app = GameApp.getInstance();
        for (int j = 0; j < 5; j++) {
            if (dropTarget[j] >= 0) {
                // A drop is drawn dropTime / 10 units above its target, so it falls 40 units in
                // its 400 ms.
                unitIconA.draw((app.getX(dropTarget[j]) >> 10) - 2, (app.getY(dropTarget[j]) >> 10) - 2 - dropTime[j] / 10, 0);
            }
        }
        for (int i = 0; strikeActive && i < placedCount; i++) {
            if (placed[i].kind == 9) {
                strikeSprite.drawAt(placed[i].posX >> 10, (placed[i].posY >> 10) - 10);
            }
        }
    }

    /** The HUD's hero marks: each hero in play by its key, lit when its ability is recharged. */
    private static void drawHeroMarks(Graphics g) {
        for (int i = 0; i < placedCount; i++) {
            if (placed[i] instanceof UnitController) {
                UnitController hero = (UnitController) placed[i];
                // Marks sit 10 pixels apart from the right edge: kind 9 at width - 10, kind 5 at
                // width - 50.
                int x = GameScreen.screenWidth - 10 * (10 - hero.kind);
                g.setColor(hero.rechargeTimer >= hero.rechargeTime[hero.level] ? 0x40ff40 : 0x606060);
                g.fillRect(x, 2, 9, 10);
                g.setColor(0);
                // The mark shows the key that calls the hero, 1 to 5.
                g.drawString(String.valueOf(hero.kind - 4), x + 5, 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
