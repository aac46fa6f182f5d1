// Singleton that spawns each wave's enemies and advances their movement, damage and release timers.

public final class GameApp implements EventConfig {
    private Enemy[] entities = null;
    public int slotCount;
    public int[] spawnX = new int[4];
    public int[] spawnY = new int[4];
    public boolean[] released = new boolean[4];
    private boolean[] pending = new boolean[4];
    public boolean[] scheduled = new boolean[4];
    public int elapsed;
    public int[] xOffsets = new int[4];
    public int[] yOffsets = new int[4];
    public int elapsedTime;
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

    public final void release() {
        destroy();
        instance = null;
    }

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

    public final int getX(int index) {
        return entities[index].posX + (entities[index].jitterX << 10);
    }

    public final int getY(int index) {
        return ((MapObject) entities[index]).posY + (entities[index].jitterY << 10);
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
        return ((MapObject) entities[index]).x_pos_unused;
    }

    public final int getMaxHealth(int index) {
        return ((MapObject) entities[index]).y_pos_unused;
    }

    public final boolean isLive(int index) {
        if (entities[index].active && ((MapObject) entities[index]).x_pos_unused > 0) {
            return true;
        }
        return false;
    }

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

    public final void setSpeed(int index, int level) {
        setVelocity(index, EventConfig.limits[level], EventConfig.delays[level]);
    }

    public final void setVelocity(int index, int duration, int percent) {
        entities[index].slowTime = duration;
        entities[index].slowPercent = percent;
    }

    public final void updateVictory() {
        int allClear = 1;
        for (int index = 0; index < GameData.entryCount; index++) {
            if (((MapObject) entities[index]).x_pos_unused > 0) {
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
        if (GameWorld.isSpecialMode || currentWave + 1 < GameData.stageCount) {
            int nextWave = currentWave + 1;
            GameApp self = this;
            currentWave = nextWave;
            self.elapsedTime = 0;
            for (int index = 0; index < 4; index++) {
                self.released[index] = false;
                self.scheduled[index] = false;
            }
            for (int index = 0; index < self.pending.length; index++) {
                self.pending[index] = true;
            }
            self.entities = new Enemy[64];
            for (int index = 0; index < GameData.entryCount; index++) {
                int level = GameData.entryIds[index];
                self.entities[index] = new Enemy(
                    level,
                    GameData.entryTimes[index],
                    GameData.entryCounts[index],
                    GameData.entryCosts[index],
                    GameData.entryLevels[index]
                );
                self.entities[index].spawnTime = GameData.positions[index];
                GameWorld.addEntity(self.entities[index]);
                self.entities[index].unitIndex = self.entities[index].slot = GameData.entryTypes[index];
                if (self.entities[index].boss) {
                    self.scheduled[self.entities[index].unitIndex] = true;
                }
                int spawnXValue = self.spawnX[GameData.entryTypes[index]];
                int spawnYValue = self.spawnY[GameData.entryTypes[index]];
                int startX = spawnXValue;
                int slotIndex = index;
                GameApp selfCopy = self;
                // Snap the spawn point to the centre of its 10-unit cell, in fixed point
                self.entities[slotIndex].posX = startX / 10 * 10 + 5 << 10;
                ((MapObject) selfCopy.entities[slotIndex]).posY = spawnYValue / 10 * 10 + 5 << 10;
                if (startX < 0) {
                    selfCopy.entities[slotIndex].posX = -selfCopy.entities[slotIndex].posX;
                }
                if (spawnYValue < 0) {
                    ((MapObject) selfCopy.entities[slotIndex]).posY = -((MapObject) selfCopy.entities[slotIndex]).posY;
                }
            }
            self.finished = false;
            UnitManager.getInstance();
            UnitManager.clearState();
        }
    }

    public final void refreshAll() {
        for (int index = 0; index < GameData.entryCount; index++) {
            entities[index].chaseTarget();
        }
    }

    public final void launchMove(int index, int damage, int type, int duration) {
        int category = GameWorld.getUnitCost(entities[index].level);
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
        int scaled = damage * GameScreen.charmStat / 100;
        entities[index].timedLeft = duration;
        entities[index].tickDamage = scaled >> 2;
        entities[index].tickAccum = 0;
        entities[index].damageTick = 0;
    }

    public final void damage(int index, int amount, int type) {
        if (((MapObject) entities[index]).x_pos_unused < 0) {
            return;
        }
        if (amount < 0) {
            int category = GameWorld.getUnitCost(entities[index].level);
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
            amount = amount * GameScreen.charmStat / 100;
            GameWorld.experience = GameWorld.experience - amount;
        }
        ((MapObject) entities[index]).x_pos_unused = ((MapObject) entities[index]).x_pos_unused + amount;
        if (((MapObject) entities[index]).x_pos_unused > ((MapObject) entities[index]).y_pos_unused) {
            ((MapObject) entities[index]).x_pos_unused = ((MapObject) entities[index]).y_pos_unused;
        }
        if (getHealth(index) <= 0 && entities[index].sprite.frame != 2) {
            GameWorld.experience += getHealth(index);
            markDying(index);
            GameWorld.addGold(entities[index].extra);
        }
        if (amount < 0) {
            entities[index].flashTime = 400;
            if (type != 10) {
                entities[index].flashCount = 3;
            }
        }
    }

    public final void setTimedDamage(int index, int amount, int stunTime) {
        if (((MapObject) entities[index]).x_pos_unused >= 0 && entities[index].stunTime <= 0) {
            ((MapObject) entities[index]).x_pos_unused = ((MapObject) entities[index]).x_pos_unused + amount;
            if (getHealth(index) <= 0 && entities[index].sprite.frame != 2) {
                markDying(index);
                GameWorld.addGold(entities[index].extra);
            }
            entities[index].flashTime = 400;
            entities[index].flashCount = 3;
            entities[index].stunTime = stunTime;
            return;
        }
    }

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
        if (finished) {
            UnitManager.getInstance();
            int ok = 1;
            if (GameWorld.spawnActive || GameWorld.spawnWaiting || GameWorld.pathActive) {
                ok = 0;
            }
            if (!UnitManager.isAllPlaced()) {
                ok = 0;
            }
            if (ok != 0 && GameScreen.screenId != 122) {
                if (!GameWorld.isBonusMode && GameWorld.turnsLeft == 15) {
                    GameWorld.stockpileA = GameWorld.stockpileA + 1;
                }
                GameWorld.addGold(GameWorld.ore = (GameWorld.ore = GameWorld.units + GameWorld.gold * GameWorld.buildings / 100)
                    * GameScreen.brightnessLevel / 100);
                GameWorld.addWood(GameWorld.kills * GameScreen.luckStat / 100);
                GameScreen.dispatchCommand(122);
            }
            return;
        }
        if (!GameWorld.spawnActive && !GameWorld.spawnWaiting) {
            elapsedTime += delta;
        }
        for (int index = 0; index < GameData.entryCount; index++) {
            if (entities[index].active) {
                Enemy enemy = entities[index];
                if (!GameWorld.spawnActive && !GameWorld.spawnWaiting) {
                    Enemy enemyCopy = enemy;
                    if ((enemy.level == 19 || enemyCopy.level == 20 || enemyCopy.level == 22) && enemyCopy.isOnScreen()) {
                        GameWorld.showDebug = true;
                    }
                    GameApp self = getInstance();
                    enemyCopy.age += delta;
                    enemyCopy.speedScale = 100;
                    if (enemyCopy.sprite.frame == 2) {
                        if (enemyCopy.sprite.isAtEnd()) {
                            enemyCopy.resetMotion();
                            self.updateVictory();
                        }
                    } else {
                        if (enemyCopy.slowTime > 0) {
                            enemyCopy.speedScale = enemyCopy.speedScale * enemyCopy.slowPercent / 100;
                            enemyCopy.slowTime -= delta;
                        }
                        if (enemyCopy.defending) {
                            enemyCopy.speedScale = enemyCopy.speedScale * 90 / 100;
                        }
                        if (enemyCopy.evading) {
                            enemyCopy.speedScale = enemyCopy.speedScale * 60 / 100;
                        }
                        int dx = (int) enemyCopy.velX * delta / 1000 * enemyCopy.speedScale / 100;
                        int dy = (int) enemyCopy.velY * delta / 1000 * enemyCopy.speedScale / 100;
                        enemyCopy.posX += dx;
                        ((MapObject) enemyCopy).posY += dy;
                        int targetX = enemyCopy.nextCell % GameScreen.colorTable[0].length * 10 - 5 << 10;
                        int targetY = enemyCopy.nextCell / GameScreen.colorTable[0].length * 10 - 5 << 10;
                        int diffX = targetX - enemyCopy.posX >> 10;
                        int diffY = targetY - ((MapObject) enemyCopy).posY >> 10;
                        enemyCopy.distance = enemyCopy.bestCost * 10 + GameScreen.sqrt(diffX * diffX + diffY * diffY);
                        if (enemyCopy.boss) {
                            if (enemyCopy.distance < 5) {
                                enemyCopy.resetMotion();
                                GameWorld.decreaseTurns(enemyCopy.power);
                            }
                        } else if (diffX * enemyCopy.velX < 0 || diffY * enemyCopy.velY < 0) {
                            // Moved past the target cell
                            if (enemyCopy.bestCost == 0) {
                                enemyCopy.resetMotion();
                                GameWorld.decreaseTurns(enemyCopy.power);
                            } else {
                                enemyCopy.posX = targetX;
                                ((MapObject) enemyCopy).posY = targetY;
                            }
                            enemyCopy.chaseTarget();
                        }
                    }
                    if (enemy.flashTime > 0) {
                        enemy.flashTime -= delta;
                    }
                    if (enemy.stunTime > 0) {
                        enemy.stunTime -= delta;
                    }
                    if (enemy.flashCount > 0) {
                        enemy.flashCount--;
                    }
                }
                enemy.sprite.setOffset(enemy.posX >> 10, ((MapObject) enemy).posY >> 10);
                enemy.sprite.advance(delta * enemy.speedScale / 100);
                if (entities[index].timedLeft > 0 && !GameWorld.spawnActive && !GameWorld.spawnWaiting) {
                    int tickSum;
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
            } else if (((MapObject) entities[index]).x_pos_unused > 0) {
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
