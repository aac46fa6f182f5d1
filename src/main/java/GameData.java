/** The level's wave definitions (written by ScriptEvent) and the unit tables. */
public final class GameData {

    // ---- the level (ScriptEvent events 1, 2, 4, 13) ----
    static int[] codes;
    static int[] firstCodes;
    static int[] secondCodes;
    static int[] fallbackCodes;
    static int eventStage;
    static int markerValue;
    static int startGold;
    static int timeLimit;
    static int bonusValue;
    static int costScale;
    static int rateA;
    static int rateB;
    static int rateC;
    static int rateD;
    /** The number of waves in the level (its wave-start events). */
    static int stageCount;

    // ---- the wave being defined (events 5, 3 and 6), read by GameApp.spawnWave ----
    static int[] fields;
    static int spacing;
    static int entryCount;
    /** Spawn group of each enemy. */
    static int[] entryTypes;
    /** Enemy type. */
    static int[] entryIds;
    /** Health. */
    static int[] entryTimes;
    /** Gold paid when killed. */
    static int[] entryCounts;
    /** Speed, in 1/1024 map units a second. */
    static int[] entryCosts;
    /** Lives taken when it gets through. */
    static int[] entryLevels;
    /** Spawn time in milliseconds. */
    static int[] positions;
    static int groupIndex;
    static int[] groupStart = new int[32];
    static int[] groupEnd = new int[32];
    static int typeCount;
    static int[] typeIds;
    static int[] typeValues;
    static int[] typeCounts;

    /** Towers are unit codes 0 to 4. */
    static boolean isFirstCode(byte code) {
        return code >= 0 && code <= 4;
    }

    /** Heroes are unit codes 5 to 9. */
    static boolean isSecondCode(byte code) {
        return code >= 5 && code <= 9;
    }

    // ---- build menus: the unit codes each list offers, filled by GameScreen.loadStringTables ----
    static int[] indexA = new int[0];
    static int[] indexB = new int[0];
    static int[] indexC = new int[0];

    // ---- tower tables (types 0-4), by level ----
    static int slots = 5;
    /** Range. */
    static int[][] valuesA = {
        {30, 32, 34, 36, 40}, {40, 44, 48, 52, 56}, {50, 54, 58, 62, 66}, {35, 38, 41, 44, 48}, {30, 32, 34, 36, 40}};
    /** Damage shown in the menu. */
    static int[][] valuesB = {
        {6, 8, 11, 14, 18}, {5, 7, 9, 12, 15}, {12, 16, 21, 27, 34}, {8, 11, 14, 18, 22}, {3, 4, 5, 6, 8}};
    static int[][] costsA = {
        {10, 12, 16, 20, 26}, {12, 14, 18, 22, 28}, {18, 20, 24, 30, 36}, {15, 17, 21, 26, 32}, {14, 16, 20, 24, 30}};
    static int[] typesA = {1, 2, 2, 2, 1};
    static int[] unitKinds = {1, 2, 2, 0, 1};
    static int[][] unitPathCosts = valuesB;
    static int[][] unitBaseDamage = valuesB;
    static int[][] unitAttackRanges = valuesA;
    static int[][] unitCooldowns = {
        {900, 850, 800, 750, 700}, {800, 750, 700, 650, 600}, {1500, 1400, 1300, 1200, 1100},
        {1000, 950, 900, 850, 800}, {1000, 950, 900, 850, 800}};

    // ---- hero tables (types 5-9, row = type - 5), by level ----
    static int levelCount = 5;
    /** Range. */
    static int[][] valuesC = {
        {45, 48, 51, 54, 58}, {35, 38, 41, 44, 48}, {35, 38, 41, 44, 48}, {30, 33, 36, 39, 42}, {50, 54, 58, 62, 66}};
    static int[][] valuesD = {
        {10, 13, 16, 20, 25}, {14, 18, 22, 27, 33}, {12, 15, 19, 23, 28}, {16, 20, 25, 31, 38}, {9, 12, 15, 19, 24}};
    static int[][] costsB = {
        {30, 20, 25, 30, 40}, {30, 20, 25, 30, 40}, {30, 20, 25, 30, 40}, {30, 20, 25, 30, 40}, {30, 20, 25, 30, 40}};
    static int[] typesB = {2, 1, 1, 1, 2};
    static int[][] attackDamageTable = valuesD;
    static int[][] searchRangeTable = valuesC;
    static int[][] altDamageTable = {
        {25, 30, 35, 40, 50}, {30, 38, 46, 55, 65}, {6, 8, 10, 12, 14}, {24, 30, 37, 45, 54}, {900, 850, 800, 750, 700}};
    static int[][] moveDurationTable = {
        {5, 5, 6, 6, 7}, {2000, 2200, 2400, 2600, 2800}, {4000, 4500, 5000, 5500, 6000}, {0, 0, 0, 0, 0},
        {1800, 1700, 1600, 1500, 1400}};
    static int[][] stepDelayTable = {
        {100, 100, 100, 100, 100}, {100, 100, 100, 100, 100}, {100, 100, 100, 100, 100}, {100, 100, 100, 100, 100},
        {100, 100, 100, 100, 100}};
    static int[][] cooldownTable = {
        {900, 850, 800, 750, 700}, {800, 750, 700, 650, 600}, {900, 850, 800, 750, 700}, {1200, 1100, 1000, 950, 900},
        {1000, 950, 900, 850, 800}};
    static int[][] rechargeTimeTable = {
        {20000, 19000, 18000, 17000, 16000}, {15000, 14000, 13000, 12000, 11000}, {18000, 17000, 16000, 15000, 14000},
        {16000, 15000, 14000, 13000, 12000}, {22000, 21000, 20000, 19000, 18000}};
    static int[] knockDirTable = {2, 1, 1, 1, 2};
}
