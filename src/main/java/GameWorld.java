/** The state of the level being played: map, camera, resources, entities and the heroes' effects. */
public final class GameWorld {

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
    static int turnsLeft;
    /** Damage dealt; pays for spells. */
    static int experience;
    static int ore;
    static int units;
    static int buildings;
    static int kills;
    static int stockpileA;
    static int killedB;
    static int killedC;
    static int bonusGold;
    static int bonusWood;
    static int bonusFood;
    static int rateGold = 100;
    static int rateWood = 100;
    static int rateFood = 100;
    static int rateOre = 100;
    static int levelOption;

    // ---- flow ----
    static boolean canAct;
    static boolean paused;
    static boolean menuOpen;
    static boolean gameOver;
    static boolean turnEnded;
    static boolean showDebug;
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
    static boolean spawnActive;
    static boolean spawnWaiting;
    static boolean pathActive;
    static boolean enemyMoveActive;
    static int spawnCount;
    static int maxSpawns;
    static int recoilForce;
    static int dropAmount;
    static int damageMin;
    static int damageMax;
    static int spawnDelayMin;
    static int spawnDelayMax;
    static int cursorOffsetX;
    static int cursorOffsetY;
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
    static SequenceWalker flagSpriteAnim;
    static SequenceWalker pathMarker;
    static GameScreen coinIcon;
    static GameScreen unitIconA;
    static GameScreen unitIconB;
    static GameScreen actionButton;

    static void addGold(int amount) {
        gold += amount;
    }

    static void addWood(int amount) {
        experience += amount;
    }

    static void decreaseTurns(int amount) {
        turnsLeft -= amount;
        if (turnsLeft < 0) {
            turnsLeft = 0;
        }
    }

    static void addEntity(Enemy enemy) {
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
        for (int i = index; i < placedCount - 1; i++) {
            placed[i] = placed[i + 1];
        }
        placed[--placedCount] = null;
    }

    /** The armour class of an enemy type, which GameApp.damage weighs each damage type against. */
    static int getUnitCost(int type) {
        return 0;
    }

    static void spawnEnemy(int slot) {
    }

    static void selectUnit(int index) {
    }

    static void selectTarget(int index) {
    }
}
