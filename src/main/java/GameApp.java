// Singleton that spawns each wave's enemies and advances their movement, damage and release timers.

public final class GameApp implements EventConfig {
    /**
     * Enemies of the current wave by entry number; only the first GameData.entryCount slots are
     * filled, and the field is null after destroy until the next spawnWave.
     */
    private Enemy[] entities = null;
    public int slotCount;
    /**
     * Per-slot spawn coordinates indexed by an entry's type; spawnWave snaps them to cell centres.
     */
    public int[] spawnX = new int[4];
    public int[] spawnY = new int[4];
    /**
     * released[slot] turns true when the slot's first enemy passes its spawn time and false again
     * once an active enemy of that slot is on screen; pending lets the first change happen only
     * once per wave.
     */
    public boolean[] released = new boolean[4];
    private boolean[] pending = new boolean[4];
    /**
     * Set for each slot that holds a boss in the current wave.
     */
    public boolean[] scheduled = new boolean[4];
    public int elapsed;
    public int[] xOffsets = new int[4];
    public int[] yOffsets = new int[4];
    /**
     * Wave clock in the same units as update's delta; it stops while a volley or strike is active.
     */
    public int elapsedTime;
    /**
     * Set to -1 by resetWave so the next spawnWave starts at wave 0.
     */
    public int currentWave;
    public boolean finished;
    private static GameApp instance = null;

    private GameApp() {
        entities = new Enemy[64];
    }

    public static GameApp getInstance() {
        if (instance == null) {
            instance = new GameApp();
        }
        return instance;
    }

    public final void resetWave() {
        currentWave = -1;
    }

    /**
     * Also drops the singleton, so the next getInstance builds a fresh one with an empty 64-slot
     * array.
     */
    public final void release() {
        destroy();
        instance = null;
    }

    /**
     * After this the accessors below fail until spawnWave allocates a new array.
     */
    public final void destroy() {
        if (entities != null) {
            for (int index = 0; index < entities.length; index++) {
                if (entities[index] != null) {
                    entities[index].release();
                }
            }
            entities = null;
        }
        GameWorld.flagSprite = null;
        GameScreen.releaseFrameSet(29, 0);
    }

    /**
     * posX and posY already carry 10 fractional bits, while jitter is in whole units and is
     * shifted to match; the other position getters add whole-unit offsets the same way.
     */
    public final int getX(int index) {
        return entities[index].posX + (entities[index].jitterX << 10);
    }

    public final int getY(int index) {
        return entities[index].posY + (entities[index].jitterY << 10);
    }

    public final int getKind(int index) {
        return entities[index].kind;
    }

    public final int getScreenX(int index) {
        return getX(index) + (entities[index].centerX << 10);
    }

    public final int getScreenY(int index) {
        return getY(index) + (entities[index].centerY << 10);
    }

    public final int getRenderX(int index) {
        return getX(index) + (entities[index].spriteOffsetX << 10);
    }

    public final int getRenderY(int index) {
        return getY(index) + (entities[index].spriteOffsetY << 10);
    }

    /**
     * Sprite size converted to the same fixed-point scale.
     */
    public final int getShiftX(int index) {
        return entities[index].spriteW << 10;
    }

    public final int getShiftY(int index) {
        return entities[index].spriteH << 10;
    }

    public final int getLevel(int index) {
        return entities[index].level;
    }

    public final int getHealth(int index) {
        return entities[index].health;
    }

    public final int getMaxHealth(int index) {
        return entities[index].maxHealth;
    }

    public final boolean isLive(int index) {
        if (entities[index].active && entities[index].health > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the sprite of the first enemy with this level, or null if there is none.
     */
    public final SequenceWalker findByLevel(int level) {
        for (int index = 0; index < entities.length; index++) {
            if (entities[index] != null && entities[index].level == level) {
                return entities[index].sprite;
            }
        }
        return null;
    }

    public final boolean isBoss(int index) {
        return entities[index].boss;
    }

    /**
     * Frame 2 is the dying state: update waits for it to end, and the damage methods pay no reward
     * once it is set, so it is only set when not already shown.
     */
    private void markDying(int index) {
        if (entities[index].sprite.frame != 2) {
            entities[index].sprite.setFrame(2, false);
        }
    }

    public final void setDefending(int index, boolean defending) {
        entities[index].defending = defending;
    }

    public final void setEvading(int index, boolean evading) {
        entities[index].evading = evading;
    }

    /**
     * level indexes the slowTimes and slowPercents tables in EventConfig.
     */
    public final void setSpeed(int index, int level) {
        setVelocity(index, EventConfig.slowTimes[level], EventConfig.slowPercents[level]);
    }

    public final void setVelocity(int index, int duration, int percent) {
        entities[index].slowTime = duration;
        entities[index].slowPercent = percent;
    }

    /**
     * Sets finished only when every entry has health at or below zero; it never clears the flag,
     * spawnWave does.
     */
    public final void updateVictory() {
        int allClear = 1;
        for (int index = 0; index < GameData.entryCount; index++) {
            if (entities[index].health > 0) {
                allClear = 0;
                break;
            }
        }
        if (allClear != 0) {
            finished = true;
        }
    }

    public final void spawnWave() {
        GameWorld.clearEntities();
        // The world's entities are cleared either way, but a new wave starts only in special mode
        // or while a stage remains: with stageCount 5 and currentWave 4 nothing is spawned.
        if (GameWorld.isSpecialMode || currentWave + 1 < GameData.stageCount) {
            currentWave++;
            elapsedTime = 0;
            for (int index = 0; index < 4; index++) {
                released[index] = false;
                scheduled[index] = false;
            }
            for (int index = 0; index < pending.length; index++) {
                pending[index] = true;
            }
            // A fresh array each wave; each enemy is built from GameData's parallel arrays at the
            // same index.
            entities = new Enemy[64];
            for (int index = 0; index < GameData.entryCount; index++) {
                int level = GameData.entryIds[index];
                entities[index] = new Enemy(
                    level,
                    GameData.entryTimes[index],
                    GameData.entryCounts[index],
                    GameData.entryCosts[index],
                    GameData.entryLevels[index]
                );
                entities[index].spawnTime = GameData.positions[index];
                GameWorld.addEntity(entities[index]);
                // The entry's type is both its unit slot and the index into spawnX and spawnY.
                entities[index].unitIndex = entities[index].slot = GameData.entryTypes[index];
                if (entities[index].boss) {
                    scheduled[entities[index].unitIndex] = true;
                }
                int startX = spawnX[GameData.entryTypes[index]];
                int startY = spawnY[GameData.entryTypes[index]];
                // Snap the spawn point to the centre of its 10-unit cell, in fixed point
                entities[index].posX = startX / 10 * 10 + 5 << 10;
                entities[index].posY = startY / 10 * 10 + 5 << 10;
                if (startX < 0) {
                    entities[index].posX = -entities[index].posX;
                }
                if (startY < 0) {
                    entities[index].posY = -entities[index].posY;
                }
            }
            finished = false;
            UnitManager.getInstance();
            UnitManager.clearState();
        }
    }

    /**
     * Makes every entry pick its target again through chaseTarget, as update does after an
     * overshoot.
     */
    public final void refreshAll() {
        for (int index = 0; index < GameData.entryCount; index++) {
            entities[index].chaseTarget();
        }
    }

    /**
     * Starts damage over time instead of an instant hit. Type 1 deals 60% against armour 0 or 4
     * and 140% against 5; type 2 deals 60% against 0 or 2 and 140% against 3; anything else is
     * unchanged. damagePercent follows, and a quarter becomes tickDamage, the amount per 1000 time
     * units that update accumulates while timedLeft runs down. E.g. -400, type 1, armour 5, 100%
     * gives -560, so tickDamage -140.
     */
    public final void launchMove(int index, int damage, int type, int duration) {
        int category = GameWorld.getArmour(entities[index].level);
        if (type == 1) {
            if (category != 0 && category != 4) {
                if (category == 5) {
                    damage = damage * 140 / 100;
                }
            } else {
                damage = damage * 60 / 100;
            }
        } else if (type == 2) {
            if (category != 0 && category != 2) {
                if (category == 3) {
                    damage = damage * 140 / 100;
                }
            } else {
                damage = damage * 60 / 100;
            }
        }
        int scaled = damage * GameScreen.damagePercent / 100;
        entities[index].timedLeft = duration;
        entities[index].tickDamage = scaled >> 2;
        entities[index].tickAccum = 0;
        entities[index].damageTick = 0;
    }

    /**
     * Negative amounts are hits and positive ones are heals capped at maxHealth. Hits get the same
     * armour scaling as launchMove plus damagePercent, and the dealt amount is added to
     * experience; an enemy already below zero health ignores every call.
     */
    public final void damage(int index, int amount, int type) {
        if (entities[index].health < 0) {
            return;
        }
        if (amount < 0) {
            int category = GameWorld.getArmour(entities[index].level);
            if (type == 1) {
                if (category != 0 && category != 4) {
                    if (category == 5) {
                        amount = amount * 140 / 100;
                    }
                } else {
                    amount = amount * 60 / 100;
                }
            } else if (type == 2) {
                if (category != 0 && category != 2) {
                    if (category == 3) {
                        amount = amount * 140 / 100;
                    }
                } else {
                    amount = amount * 60 / 100;
                }
            }
            amount = amount * GameScreen.damagePercent / 100;
            GameWorld.experience = GameWorld.experience - amount;
        }
        entities[index].health = entities[index].health + amount;
        if (entities[index].health > entities[index].maxHealth) {
            entities[index].health = entities[index].maxHealth;
        }
        // On the killing blow the negative health is added to experience, which takes off
        // overkill: health 30 hit for 50 earns 50 and then loses 20, net 30. The frame check pays
        // gold once per enemy.
        if (getHealth(index) <= 0 && entities[index].sprite.frame != 2) {
            GameWorld.experience += getHealth(index);
            markDying(index);
            GameWorld.addGold(entities[index].reward);
        }
        if (amount < 0) {
            entities[index].flashTime = 400;
            // Type 10 is the periodic damage from update; it resets the flash timer but not the
            // flash count.
            if (type != 10) {
                entities[index].flashCount = 3;
            }
        }
    }

    /**
     * Applies amount as given, with no armour, damagePercent or experience, and only when the
     * enemy isn't stunned, so repeat calls are ignored until update counts stunTime down.
     */
    public final void setTimedDamage(int index, int amount, int stunTime) {
        if (entities[index].health >= 0 && entities[index].stunTime <= 0) {
            entities[index].health = entities[index].health + amount;
            if (getHealth(index) <= 0 && entities[index].sprite.frame != 2) {
                markDying(index);
                GameWorld.addGold(entities[index].reward);
            }
            entities[index].flashTime = 400;
            entities[index].flashCount = 3;
            entities[index].stunTime = stunTime;
            return;
        }
    }

    /**
     * Hits each active entry using the type 2 armour rules; bosses are hit only when includeBoss
     * is set.
     */
    public final void damageAll(int amount, boolean includeBoss) {
        for (int index = 0; index < GameData.entryCount; index++) {
            if (entities[index].active && (includeBoss || !entities[index].boss)) {
                damage(index, amount, 2);
            }
        }
    }

    public final void update(int delta) {
        if (GameScreen.updatesFrozen) {
            return;
        }
        if (finished && GameWorld.paused) {
            return;
        }
        // A finished wave waits for all three effects to end and every unit to be placed, and pays
        // only while screenId is not 122. waveGold is the base plus interest on current gold: base
        // 100, gold 500, interest 10 gives 150, and then goldPercent applies. A perfect wave
        // counts only outside bonus mode with lives at 15.
        if (finished) {
            UnitManager.getInstance();
            int ok = 1;
            if (GameWorld.volleyActive || GameWorld.strikeActive || GameWorld.sparkleActive) {
                ok = 0;
            }
            if (!UnitManager.isAllPlaced()) {
                ok = 0;
            }
            if (ok != 0 && GameScreen.screenId != 122) {
                if (!GameWorld.isBonusMode && GameWorld.lives == 15) {
                    GameWorld.perfectWaves = GameWorld.perfectWaves + 1;
                }
                GameWorld.addGold((GameWorld.waveGold = GameWorld.waveGoldBase + GameWorld.gold * GameWorld.goldInterest / 100)
                    * GameScreen.goldPercent / 100);
                GameWorld.addExperience(GameWorld.waveExperience * GameScreen.experiencePercent / 100);
                GameScreen.dispatchCommand(122);
            }
            return;
        }
        // Volleys and strikes freeze the wave clock, movement, timers and periodic damage, but
        // sprites still get their offset and advance.
        if (!GameWorld.volleyActive && !GameWorld.strikeActive) {
            elapsedTime += delta;
        }
        for (int index = 0; index < GameData.entryCount; index++) {
            if (entities[index].active) {
                Enemy enemy = entities[index];
                if (!GameWorld.volleyActive && !GameWorld.strikeActive) {
                    if ((enemy.level == 19 || enemy.level == 20 || enemy.level == 22) && enemy.isOnScreen()) {
                        GameWorld.bossSeen = true;
                    }
                    enemy.age += delta;
                    // speedScale is rebuilt each frame as a percentage, with slow, defending at
                    // 90% and evading at 60% multiplied in: slow 50% while defending gives 100 *
                    // 50 / 100 * 90 / 100 = 45.
                    enemy.speedScale = 100;
                    if (enemy.sprite.frame == 2) {
                        if (enemy.sprite.isAtEnd()) {
                            enemy.resetMotion();
                            updateVictory();
                        }
                    } else {
                        if (enemy.slowTime > 0) {
                            enemy.speedScale = enemy.speedScale * enemy.slowPercent / 100;
                            enemy.slowTime -= delta;
                        }
                        if (enemy.defending) {
                            enemy.speedScale = enemy.speedScale * 90 / 100;
                        }
                        if (enemy.evading) {
                            enemy.speedScale = enemy.speedScale * 60 / 100;
                        }
                        // Velocities are fixed point per 1000 time units: velX 20480 with delta 50
                        // gives 20480 * 50 / 1000 = 1024, and speedScale 45 cuts that to 460.
                        int dx = (int) enemy.velX * delta / 1000 * enemy.speedScale / 100;
                        int dy = (int) enemy.velY * delta / 1000 * enemy.speedScale / 100;
                        enemy.posX += dx;
                        enemy.posY += dy;
                        // nextCell is a row-major index into the distance field: with 20 columns,
                        // cell 45 is column 5, row 2, giving a target of (45, 15) units in fixed
                        // point.
                        int targetX = enemy.nextCell % GameScreen.distanceField[0].length * 10 - 5 << 10;
                        int targetY = enemy.nextCell / GameScreen.distanceField[0].length * 10 - 5 << 10;
                        int diffX = targetX - enemy.posX >> 10;
                        int diffY = targetY - enemy.posY >> 10;
                        // Estimates the remaining path as 10 units per step of bestCost plus the
                        // straight line to the current target.
                        enemy.distance = enemy.bestCost * 10 + GameScreen.sqrt(diffX * diffX + diffY * diffY);
                        // Bosses reach the goal by distance alone; other enemies count as past the
                        // target when the remaining offset points against their velocity on either
                        // axis.
                        if (enemy.boss) {
                            if (enemy.distance < 5) {
                                enemy.resetMotion();
                                GameWorld.loseLives(enemy.power);
                            }
                        } else if (diffX * enemy.velX < 0 || diffY * enemy.velY < 0) {
                            // Moved past the target cell
                            if (enemy.bestCost == 0) {
                                enemy.resetMotion();
                                GameWorld.loseLives(enemy.power);
                            } else {
                                // Snapping to the target keeps the overshoot from carrying into
                                // the next leg that chaseTarget picks.
                                enemy.posX = targetX;
                                enemy.posY = targetY;
                            }
                            enemy.chaseTarget();
                        }
                    }
                    if (enemy.flashTime > 0) {
                        enemy.flashTime -= delta;
                    }
                    if (enemy.stunTime > 0) {
                        enemy.stunTime -= delta;
                    }
                    // Unlike the timers above, flashCount counts frames, not time.
                    if (enemy.flashCount > 0) {
                        enemy.flashCount--;
                    }
                }
                enemy.sprite.setOffset(enemy.posX >> 10, enemy.posY >> 10);
                // Animation runs at the movement scale, so slowed enemies also animate more
                // slowly.
                enemy.sprite.advance(delta * enemy.speedScale / 100);
                if (entities[index].timedLeft > 0 && !GameWorld.volleyActive && !GameWorld.strikeActive) {
                    int tickSum;
                    // Periodic damage builds up in thousandths, and only whole units are dealt
                    // while the remainder is kept: tickDamage -140, delta 50 and tickAccum -980
                    // give -7980, so 7 damage is dealt and -980 is kept. Sums above -1000 only
                    // accumulate.
                    if ((tickSum = entities[index].tickDamage * delta + entities[index].tickAccum) > -1000) {
                        entities[index].tickAccum = tickSum;
                    } else {
                        entities[index].tickAccum =
                            tickSum - tickSum / 1000 * 1000;
                        damage(index, tickSum / 1000, 10);
                    }
                    entities[index].timedLeft -= delta;
                }
                if (released[entities[index].unitIndex] && entities[index].isOnScreen()) {
                    released[entities[index].unitIndex] = false;
                }
            } else if (entities[index].health > 0) {
                // A waiting live entry becomes active 2000 time units after its spawnTime, while
                // its slot's released flag goes up as soon as spawnTime passes; pending limits
                // that to the slot's first entry.
                if (elapsedTime - 2000 > entities[index].spawnTime) {
                    entities[index].active = true;
                }
                if (elapsedTime > entities[index].spawnTime) {
                    for (int slot = 0; slot < slotCount; slot++) {
                        if (entities[index].unitIndex == slot && pending[slot]) {
                            pending[slot] = false;
                            released[slot] = true;
                        }
                    }
                }
            }
        }
    }
}
