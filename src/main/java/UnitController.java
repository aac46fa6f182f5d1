/**
 * Runs one placed unit of kinds 5 to 9 on each tick. updateState keeps or picks a target; for
 * kinds 5 and 9, which never move here, it also runs the whole attack cycle and hands projectiles
 * to shared GameWorld slots. moveTowardTarget advances the recharge timer and runs the chasing,
 * melee, guarding and walking home of kinds 6 and 7, and the fixed attacks of kind 8. The
 * constructor copies one row of each GameData stat table into arrays that both methods index by
 * the inherited level field. Positions are fixed point with 10 fractional bits, and every
 * sprite.collectByType call overwrites the shared SequenceWalker.rectOut before it is read.
 */
public final class UnitController extends MapObject {
    /**
     * Set once the launch point of the current kind 5 or 9 attack animation has produced a
     * projectile, so one animation fires at most once; cleared when that animation ends.
     */
    private boolean fireQueued;

    /**
     * Extra specials for kinds 6 and 8: while positive, a special may start without a full
     * recharge. Each special decrements it, and the end of updateState zeroes it whenever
     * targetIndex is negative.
     */
    private int attackCharges;
    /**
     * Length of every per-level stat array below, copied from GameData.levelCount; the inherited
     * level field must stay within 0 to levelCount - 1.
     */
    int levelCount;
    /**
     * Normal hit per level for kinds 6, 7 and 8, arrow damage for kind 5 and bolt damage for kind
     * 9; it is passed negated to world.damage.
     */
    int[] attackDamage;
    /**
     * Targeting radius per level in pixels, measured from the unit's own position for kinds 5 and
     * 9 and from its home cell for kinds 6, 7 and 8.
     */
    int[] searchRange;
    /**
     * Special damage per level for kinds 6 and 8, guard-box damage for kind 7, drop damage for
     * kind 5 and stunMin for kind 9.
     */
    int[] altDamage;
    /**
     * Per-level value with several uses: launch duration passed to launchMove for kind 6, guard
     * time for kind 7, maxDrops for kind 5 and stunMax for kind 9.
     */
    int[] moveDuration;
    int[] stepDelay;
    /**
     * Value the inherited ticks counter must exceed before a normal attack may start.
     */
    int[] cooldown;
    /**
     * Value rechargeTimer must reach before a special can start; moveTowardTarget clamps
     * rechargeTimer to it.
     */
    int[] rechargeTime;
    /**
     * Read once for the unit's table row and passed to every damage and launchMove call.
     */
    int knockDir;
    int rechargeTimer;
    /**
     * Remaining guard time for kind 7; while it is positive, moveTowardTarget damages the guard
     * box and skips all other logic.
     */
    int dashTimer;
    /**
     * Target captured when a melee animation starts for kinds 6 and 7. The hit lands on it once
     * the animation shows its hit box, then it goes back to -1 so the hit is applied only once.
     */
    int attackTargetIndex = -1;
    /**
     * When true, kinds 6 and 7 head for the target's own position instead of the near edge of its
     * box. It is set after a step lands on terrain 3 or 4 or leaves the map, and cleared when
     * updateState picks a new target for kind 6 or 7.
     */
    boolean directMove;
    /**
     * Frame recorded the first time a walk or attack pose is chosen (this class writes it only
     * while it is still negative), with lastDirection holding that pose's flags; the idle
     * fallbacks map it back to idle frame 0 or 1.
     */
    int lastStance;
    int lastDirection;
    /**
     * Pixel offset of the sprite's type-4 rectangle from the unit's position at construction.
     */
    int spawnOffsetX;
    int spawnOffsetY;
    /**
     * Guard box of kind 7, relative to the unit's pixel position, taken from the sprite's type-3
     * rectangle; moveTowardTarget adds the current position on each tick.
     */
    int guardMinX;
    int guardMinY;
    int guardWidth;
    int guardHeight;

    /**
     * The level argument selects a row of each GameData table, while the inherited level field
     * starts at 0 and selects the column. Each table row must hold at least levelCount entries, or
     * the copy loop throws.
     */
    public UnitController(int unitType, int level, int slot, int cellX, int cellY) {
        super(unitType, 0, cellX, cellY, 0, slot);
        levelCount = GameData.levelCount;
        // Start at the first column; every per-level array below is indexed with this field.
        this.level = 0;
        attackDamage = new int[levelCount];
        searchRange = new int[levelCount];
        altDamage = new int[levelCount];
        moveDuration = new int[levelCount];
        stepDelay = new int[levelCount];
        cooldown = new int[levelCount];
        rechargeTime = new int[levelCount];
        for (int i = 0; i < levelCount; ++i) {
            attackDamage[i] = GameData.attackDamageTable[level][i];
            // Integer percent scaling that truncates: a table value of 80 with lifeLevel 150 gives
            // 80 * 150 / 100 = 120, and 33 with 150 gives 49.
            searchRange[i] = GameScreen.lifeLevel * GameData.searchRangeTable[level][i] / 100;
            altDamage[i] = GameData.altDamageTable[level][i];
            moveDuration[i] = GameData.moveDurationTable[level][i];
            stepDelay[i] = GameData.stepDelayTable[level][i];
            cooldown[i] = GameData.cooldownTable[level][i];
            rechargeTime[i] = GameData.rechargeTimeTable[level][i];
        }
        knockDir = GameData.knockDirTable[level];
        // baseValues holds a reference to the searchRange array itself, so writes through either
        // name change both.
        baseValues = searchRange;
        costs = GameData.costsB[level];
        capacity = levelCount;
        // Fills SequenceWalker.rectOut with the type-4 rectangle; rectOut is shared, so it is read
        // right away, before any other collectByType call.
        sprite.collectByType(4);
        // The >> 10 turns a fixed-point position into pixels: posX 51200 is pixel 50, so a
        // rectangle at x 58 gives an offset of 8.
        spawnOffsetX = SequenceWalker.rectOut[0] - (posX >> 10);
        spawnOffsetY = SequenceWalker.rectOut[1] - (posY >> 10);
        // Kinds 5 and 9 publish their first-column values to GameWorld statics here; updateState
        // refreshes them from the current level on every call.
        if (unitType == 5) {
            GameWorld.arrowDamage = attackDamage[0];
            GameWorld.dropDamage = altDamage[0];
            GameWorld.maxDrops = moveDuration[0];
        } else if (unitType == 9) {
            GameWorld.boltDamage = attackDamage[0];
            // Strike damage is 85 percent of bolt damage, truncated: 40 gives 40 * 85 / 100 = 34.
            GameWorld.strikeDamage = attackDamage[0] * 85 / 100;
        } else if (unitType == 7) {
            // The type-3 rectangle becomes the guard box: its corner is stored relative to the
            // position, and its width and height as they are.
            sprite.collectByType(3);
            guardMinX = SequenceWalker.rectOut[0] - (posX >> 10);
            guardMinY = SequenceWalker.rectOut[1] - (posY >> 10);
            guardWidth = SequenceWalker.rectOut[2];
            guardHeight = SequenceWalker.rectOut[3];
        }
        // -1 marks that no pose has been recorded yet, so the idle fallbacks change nothing until
        // one is.
        lastStance = -1;
        lastDirection = -1;
    }

    /**
     * Per-tick targeting for all five kinds. Kinds 5 and 9 also start attacks, spawn projectiles
     * and return to idle here, because moveTowardTarget only advances their recharge timer. Kinds
     * 6, 7 and 8 only settle targetIndex here; moveTowardTarget acts on it.
     */
    final void updateState() {
        if (kind == 5) {
            // Kind 5: GameWorld's arrow and drop values follow the current level on every call,
            // before any gate.
            GameWorld.arrowDamage = attackDamage[level];
            GameWorld.dropDamage = altDamage[level];
            GameWorld.maxDrops = moveDuration[level];
            // Volley gate: the game is still running, the recharge is full, the kind's UnitManager
            // flag is set and the sprite is in idle frame 0 or 1, so an attack under way is never
            // cut off.
            if (!GameApp.getInstance().finished && rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5] && (sprite.frame == 0 || sprite.frame == 1)) {
                // Frame 7 is the volley pose; it holds until GameWorld clears volleyActive, which
                // is checked further down.
                sprite.setFrame(7, false);
                GameWorld.volleyActive = true;
                GameWorld.dropCount = 0;
                GameWorld.lastDropSlot = -1;
                GameWorld.lastDropTarget = -1;
                // Drop counters are reset first, then drops 0 to 4 are started.
                for (int j = 0; j < 5; ++j) {
                    GameWorld.startDrop(j);
                }
                // Using the special clears both the flag and the timer, so the next volley needs a
                // full recharge and the flag set again.
                UnitManager.typeDisabled[kind - 5] = false;
                rechargeTimer = 0;
            } else if (ticks > cooldown[level] && (sprite.frame == 0 || sprite.frame == 1)) {
                GameApp world = GameApp.getInstance();
                // keep the current target while it is valid, otherwise pick the first one in range
                if (targetIndex < 0 || !world.isLive(targetIndex) || !GameScreen.isWithinRadius(world.getX(targetIndex) >> 10, world.getY(targetIndex) >> 10, posX >> 10, posY >> 10, searchRange[level]) || !GameScreen.isPathClear(world.getX(targetIndex) >> 10, world.getY(targetIndex) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), false)) {
                    targetIndex = -1;
                    // Scan in GameWorld.tempOrder order and take the first entity that passes the
                    // same tests; entries not below entityCount are skipped.
                    for (int j = 0; j < GameWorld.entityCount; ++j) {
                        int entity = GameWorld.tempOrder[j];
                        if (entity < GameWorld.entityCount && world.isLive(entity) && GameScreen.isWithinRadius(world.getX(entity) >> 10, world.getY(entity) >> 10, posX >> 10, posY >> 10, searchRange[level]) && GameScreen.isPathClear(world.getX(entity) >> 10, world.getY(entity) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), false)) {
                            // Pose by quadrant: a target at or below the unit (y greater or equal)
                            // gets frame 5, one above gets frame 4. Flag 2 goes with frame 5 to
                            // the right and frame 4 to the left, flag 0 otherwise; a target with
                            // larger x and smaller y gives frame 4 with flag 0.
                            if (world.getY(entity) >= posY) {
                                if (world.getX(entity) >= posX) {
                                    sprite.applyFrameAndReset(5, false, 2);
                                } else {
                                    sprite.applyFrameAndReset(5, false, 0);
                                }
                            } else if (world.getX(entity) >= posX) {
                                sprite.applyFrameAndReset(4, false, 0);
                            } else {
                                sprite.applyFrameAndReset(4, false, 2);
                            }
                            // The pick is stored in the projectile slot that the next launch will
                            // use.
                            GameWorld.moveTargetIndex[GameWorld.pendingAction] = entity;
                            targetIndex = entity;
                            break;
                        }
                    }
                    // Nothing in range: return to the idle frame that matches the recorded stance,
                    // 4 to 0 and 5 to 1, with the recorded flags; with no recorded stance the pose
                    // is left as it is.
                    if (targetIndex < 0) {
                        if (lastStance == 4) {
                            sprite.applyFrameAndReset(0, true, lastDirection);
                        } else if (lastStance == 5) {
                            sprite.applyFrameAndReset(1, true, lastDirection);
                        }
                    }
                } else {
                    // Same quadrant pose as in the scan, for the kept target.
                    if (world.getY(targetIndex) >= posY) {
                        if (world.getX(targetIndex) >= posX) {
                            sprite.applyFrameAndReset(5, false, 2);
                        } else {
                            sprite.applyFrameAndReset(5, false, 0);
                        }
                    } else if (world.getX(targetIndex) >= posX) {
                        sprite.applyFrameAndReset(4, false, 0);
                    } else {
                        sprite.applyFrameAndReset(4, false, 2);
                    }
                    GameWorld.moveTargetIndex[GameWorld.pendingAction] = targetIndex;
                    // Record the first attack pose so the idle fallback above can restore its
                    // facing.
                    if (lastStance < 0) {
                        lastStance = sprite.frame;
                        lastDirection = sprite.flags;
                    }
                }
            }
            // End of an attack animation, the volley pose excluded: frame 4 returns to idle 0 and
            // frame 5 to idle 1, keeping flags 0 or 2. The next launch is allowed again, and the
            // cooldown counts from this moment, not from the start of the attack.
            if (sprite.frame != 7 && sprite.isAtEnd()) {
                if (sprite.frame == 4) {
                    if (sprite.flags == 0) {
                        sprite.applyFrameAndReset(0, true, 0);
                    } else if (sprite.flags == 2) {
                        sprite.applyFrameAndReset(0, true, 2);
                    }
                } else if (sprite.frame == 5) {
                    if (sprite.flags == 0) {
                        sprite.applyFrameAndReset(1, true, 0);
                    } else if (sprite.flags == 2) {
                        sprite.applyFrameAndReset(1, true, 2);
                    }
                }
                ticks = 0;
                fireQueued = false;
            } else if (!GameWorld.volleyActive && sprite.frame == 7) {
                sprite.setFrame(1, true);
            } else if (sprite.frame == 4 || sprite.frame == 5) {
                // The launch point is the sprite's type-2 rectangle; rectOut[0] equal to
                // Integer.MAX_VALUE means the current frame has none yet.
                sprite.collectByType(2);
                if (SequenceWalker.rectOut[0] != Integer.MAX_VALUE && !fireQueued) {
                    fireQueued = true;
                    // Spawn one projectile in slot pendingAction: all seven X trail entries and
                    // the Y entry start at the launch point, converted to fixed point.
                    GameWorld.moveAnimActive[GameWorld.pendingAction] = 1;
                    for (int j = 0; j < 7; ++j) {
                        GameWorld.moveAnimX[GameWorld.pendingAction][j] = SequenceWalker.rectOut[0] << 10;
                    }
                    // With flag 2 the launch point moves one unitIconA width further right,
                    // shifted into fixed point like the position.
                    if (sprite.flags == 2) {
                        for (int j = 0; j < 7; ++j) {
                            GameWorld.moveAnimX[GameWorld.pendingAction][j] += GameWorld.unitIconA.getWidth() << 10;
                        }
                    }
                    for (int j = 0; j < 7; ++j) {
                        GameWorld.moveAnimY[GameWorld.pendingAction][j] = SequenceWalker.rectOut[1] << 10;
                    }
                    GameWorld.moveAnimTimer[GameWorld.pendingAction] = 0;
                    // Slots cycle 0, 1, 2 and back to 0, so a fourth launch reuses slot 0.
                    if (++GameWorld.pendingAction >= 3) {
                        GameWorld.pendingAction = 0;
                    }
                }
            }
        } else if (kind == 9) {
            // Kind 9 follows the same cycle as kind 5, with its own GameWorld values: bolt and
            // strike damage, and stun bounds from altDamage and moveDuration.
            GameWorld.boltDamage = attackDamage[level];
            GameWorld.strikeDamage = attackDamage[level] * 85 / 100;
            GameWorld.stunMin = altDamage[level];
            GameWorld.stunMax = moveDuration[level];
            // Special gate as for the volley; it plays frame 6 and restarts GameWorld.strikeSprite
            // from frame 0.
            if (!GameApp.getInstance().finished && rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5] && (sprite.frame == 0 || sprite.frame == 1)) {
                sprite.setFrame(6, false);
                GameWorld.strikeActive = true;
                GameWorld.strikeSprite.setFrame(0, false);
                UnitManager.typeDisabled[kind - 5] = false;
                rechargeTimer = 0;
            } else if (ticks > cooldown[level] && (sprite.frame == 0 || sprite.frame == 1)) {
                GameApp world = GameApp.getInstance();
                // keep the current target while it is valid, otherwise pick the first one in range
                if (targetIndex < 0 || !world.isLive(targetIndex) || !GameScreen.isWithinRadius(world.getX(targetIndex) >> 10, world.getY(targetIndex) >> 10, posX >> 10, posY >> 10, searchRange[level]) || !GameScreen.isPathClear(world.getX(targetIndex) >> 10, world.getY(targetIndex) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), false)) {
                    targetIndex = -1;
                    for (int j = 0; j < GameWorld.entityCount; ++j) {
                        int entity = GameWorld.tempOrder[j];
                        if (entity < GameWorld.entityCount && world.isLive(entity) && GameScreen.isWithinRadius(world.getX(entity) >> 10, world.getY(entity) >> 10, posX >> 10, posY >> 10, searchRange[level]) && GameScreen.isPathClear(world.getX(entity) >> 10, world.getY(entity) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), false)) {
                            if (world.getY(entity) >= posY) {
                                if (world.getX(entity) >= posX) {
                                    sprite.applyFrameAndReset(5, false, 2);
                                } else {
                                    sprite.applyFrameAndReset(5, false, 0);
                                }
                            } else if (world.getX(entity) >= posX) {
                                sprite.applyFrameAndReset(4, false, 0);
                            } else {
                                sprite.applyFrameAndReset(4, false, 2);
                            }
                            GameWorld.attackTarget[GameWorld.turnPhase] = entity;
                            targetIndex = entity;
                            break;
                        }
                    }
                    if (targetIndex < 0) {
                        if (lastStance == 4) {
                            sprite.applyFrameAndReset(0, true, lastDirection);
                        } else if (lastStance == 5) {
                            sprite.applyFrameAndReset(1, true, lastDirection);
                        }
                    }
                } else {
                    if (world.getY(targetIndex) >= posY) {
                        if (world.getX(targetIndex) >= posX) {
                            sprite.applyFrameAndReset(5, false, 2);
                        } else {
                            sprite.applyFrameAndReset(5, false, 0);
                        }
                    } else if (world.getX(targetIndex) >= posX) {
                        sprite.applyFrameAndReset(4, false, 0);
                    } else {
                        sprite.applyFrameAndReset(4, false, 2);
                    }
                    GameWorld.attackTarget[GameWorld.turnPhase] = targetIndex;
                    if (lastStance < 0) {
                        lastStance = sprite.frame;
                        lastDirection = sprite.flags;
                    }
                }
            }
            // End of an attack animation as for kind 5, with frame 6 as the special pose that is
            // excluded.
            if (sprite.frame != 6 && sprite.isAtEnd()) {
                if (sprite.frame == 4) {
                    if (sprite.flags == 0) {
                        sprite.applyFrameAndReset(0, true, 0);
                    } else if (sprite.flags == 2) {
                        sprite.applyFrameAndReset(0, true, 2);
                    }
                } else if (sprite.frame == 5) {
                    if (sprite.flags == 0) {
                        sprite.applyFrameAndReset(1, true, 0);
                    } else if (sprite.flags == 2) {
                        sprite.applyFrameAndReset(1, true, 2);
                    }
                }
                ticks = 0;
                fireQueued = false;
            } else if (!GameWorld.strikeActive && sprite.frame == 6) {
                sprite.setFrame(1, true);
            } else if (sprite.frame == 4 || sprite.frame == 5) {
                sprite.collectByType(2);
                if (SequenceWalker.rectOut[0] != Integer.MAX_VALUE && !fireQueued) {
                    fireQueued = true;
                    // One attack per animation in slot turnPhase, which cycles 0 to 2 like
                    // pendingAction; only a single X and Y are stored, and flag 2 adds unitIconB's
                    // width.
                    GameWorld.attackAnimState[GameWorld.turnPhase] = 1;
                    GameWorld.attackX[GameWorld.turnPhase] = SequenceWalker.rectOut[0] << 10;
                    if (sprite.flags == 2) {
                        GameWorld.attackX[GameWorld.turnPhase] += GameWorld.unitIconB.getWidth() << 10;
                    }
                    GameWorld.attackY[GameWorld.turnPhase] = SequenceWalker.rectOut[1] << 10;
                    GameWorld.attackTimer[GameWorld.turnPhase] = 0;
                    if (++GameWorld.turnPhase >= 3) {
                        GameWorld.turnPhase = 0;
                    }
                }
            }
        } else if (kind == 6 || kind == 7) {
            // keep the current target while it is alive and in range
            GameApp world = GameApp.getInstance();
            // For the walkers, range is measured from the home cell and not from the current
            // position, so a unit that has walked away keeps only targets near home; a kept target
            // gets no path check.
            if (targetIndex < 0 || !world.isLive(targetIndex) || !GameScreen.isWithinRadius(world.getX(targetIndex) >> 10, world.getY(targetIndex) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), searchRange[level])) {
                targetIndex = -1;
                for (int j = 0; j < GameWorld.entityCount; ++j) {
                    int entity = GameWorld.tempOrder[j];
                    // skip boss entities; the rest must be alive, in range and reachable
                    if (entity < GameWorld.entityCount && !world.isBoss(entity) && world.isLive(entity) && GameScreen.isWithinRadius(world.getX(entity) >> 10, world.getY(entity) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), searchRange[level]) && GameScreen.isPathClear(world.getX(entity) >> 10, world.getY(entity) >> 10, posX >> 10, posY >> 10, true)) {
                        // grab it and continue
                        targetIndex = entity;
                        // A fresh target starts again with the edge approach.
                        directMove = false;
                        break;
                    }
                }
                // no target found? calculate a pathway
                if (targetIndex == -1) {
                    findNextStep();
                }
            }
        } else if (kind == 8) {
            // keep the current target while it is valid
            GameApp world = GameApp.getInstance();
            // Kind 8 keeps or picks a target within range of its home cell and with a clear path
            // to it; its pose is changed only in moveTowardTarget.
            if (targetIndex < 0 || !world.isLive(targetIndex) || !GameScreen.isWithinRadius(world.getX(targetIndex) >> 10, world.getY(targetIndex) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), searchRange[level]) || !GameScreen.isPathClear(world.getX(targetIndex) >> 10, world.getY(targetIndex) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), false)) {
                // seek objects in range
                targetIndex = -1;
                for (int j = 0; j < GameWorld.entityCount; ++j) {
                    int entity = GameWorld.tempOrder[j];
                    if (entity < GameWorld.entityCount && world.isLive(entity) && GameScreen.isWithinRadius(world.getX(entity) >> 10, world.getY(entity) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), searchRange[level]) && GameScreen.isPathClear(world.getX(entity) >> 10, world.getY(entity) >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), false)) {
                        targetIndex = entity;
                        break;
                    }
                }
            }
        }

        // Losing the target forfeits any spare special charges.
        if (targetIndex < 0) {
            attackCharges = 0;
        }
    }

    /**
     * Per-tick action for the walkers of kinds 6 and 7 and the fixed attacker of kind 8: chasing,
     * melee hits, specials, guarding and walking home, all driven by the targetIndex that
     * updateState chooses. Movement runs at 40960 fixed-point units, which is 40 pixels, per 1000
     * units of deltaTime.
     */
    final void moveTowardTarget(int deltaTime) {
        // Recharge speed is inversely proportional to rechargePercent: deltaTime 50 with
        // rechargePercent 200 adds 50 * 100 / 200 = 25. rechargePercent must not be 0, or the
        // division throws.
        rechargeTimer += deltaTime * 100 / GameScreen.rechargePercent;
        // Clamp, so the timer never holds more than one full recharge.
        if (rechargeTimer > rechargeTime[level]) {
            rechargeTimer = rechargeTime[level];
        }
        final GameApp world = GameApp.getInstance();
        if (kind == 6) {
            // Finished animation: frames 6 and 4 return to idle frame 0, every other frame to idle
            // frame 1.
            if (sprite.isAtEnd()) {
                if (sprite.frame == 6 || sprite.frame == 4) {
                    sprite.setFrame(0, true);
                } else {
                    sprite.setFrame(1, true);
                }
            }
            // normal attack animation: apply the hit once the hit box appears
            if ((sprite.frame == 6 || sprite.frame == 7) && attackTargetIndex >= 0) {
                // rectOut[2] below Integer.MAX_VALUE means the current frame shows a hit box;
                // until then the hit stays pending in attackTargetIndex.
                sprite.collectByType(2);
                if (SequenceWalker.rectOut[2] < Integer.MAX_VALUE) {
                    world.damage(attackTargetIndex, -attackDamage[level], knockDir);
                    attackTargetIndex = -1;
                }
            }
            // special attack animation: damage the target and launch it
            if (sprite.frame == 4 || sprite.frame == 5) {
                if (attackTargetIndex >= 0) {
                    sprite.collectByType(2);
                    if (SequenceWalker.rectOut[2] < Integer.MAX_VALUE) {
                        // Special hit: damage from altDamage, then launchMove with the same
                        // amount, knockDir and this level's moveDuration.
                        world.damage(attackTargetIndex, -altDamage[level], knockDir);
                        world.launchMove(attackTargetIndex, -altDamage[level], knockDir, moveDuration[level]);
                        attackTargetIndex = -1;
                    }
                } else {
                    sprite.collectByType(2);
                }
            }
            // having a target? Move or attack
            if (targetIndex >= 0) {
                // The target's box is its render position with its shift values as width and
                // height; all are compared directly with posX and posY, so they share the same
                // fixed-point units.
                int rx = world.getRenderX(targetIndex);
                int ry = world.getRenderY(targetIndex);
                int rw = world.getShiftX(targetIndex);
                int rh = world.getShiftY(targetIndex);
                // Aim at the near side of the box: the left and top edges by default, the right
                // edge when the target's x is left of the unit and the bottom edge when its y is
                // above.
                int tx = rx;
                int ty = ry;
                if (world.getX(targetIndex) < posX) {
                    tx = rx + rw;
                }
                if (world.getY(targetIndex) < posY) {
                    ty = ry + rh;
                }
                // directMove overrides the edges and heads for the target's own position.
                if (directMove) {
                    tx = world.getX(targetIndex);
                    ty = world.getY(targetIndex);
                }
                // Being inside the box already counts as in reach, even if tx, ty has not been
                // reached.
                int inside = 0;
                if (posX >= rx && posX <= rx + rw && posY >= ry && posY <= ry + rh) {
                    inside = 1;
                }
                // Differences are taken in pixels. Precedence makes this (tx - posX) >> 10, and
                // the shift rounds down, so a difference of -1 fixed unit gives -1 pixel.
                int dx = tx - posX >> 10;
                int dy = ty - posY >> 10;
                int dist = GameScreen.sqrt(dx * dx + dy * dy);
                // Move only when outside the box, not already at the aim point and not in an
                // attack frame 4 to 7, so an attack never slides.
                if (inside == 0 && dist > 0 && sprite.frame != 6 && sprite.frame != 7 && sprite.frame != 4 && sprite.frame != 5) {
                    // Evaluated left to right. With dx 30, dy 40, dist 50 and deltaTime 50: stepX
                    // = 30 * 40960 / 1000 = 1228, times 50, over 50 = 1228, and stepY = 1638,
                    // about 2 pixels along the line.
                    int stepX = dx * 40960 / 1000 * deltaTime / dist;
                    int stepY = dy * 40960 / 1000 * deltaTime / dist;
                    // If the step would pass the aim point on either axis, snap onto it exactly,
                    // so the in-reach test posX == tx && posY == ty can succeed.
                    if (posX > tx && posX + stepX < tx || posX < tx && posX + stepX > tx || posY > ty && posY + stepY < ty || posY < ty && posY + stepY > ty) {
                        posX = tx;
                        posY = ty;
                    } else {
                        posX += stepX;
                        posY += stepY;
                    }
                    // Tiles are 10 pixels wide: pixel 57 is tile 5.
                    int tileX = (posX >> 10) / 10;
                    int tileY = (posY >> 10) / 10;
                    if (tileX < GameWorld.mapCols && tileY < GameWorld.mapRows && tileX >= 0 && tileY >= 0) {
                        int tileIndex = tileY * GameWorld.mapCols + tileX;
                        // Terrain 3 or 4, or any spot off the map, makes the unit jump onto the
                        // target's position and switch to directMove for the rest of the chase.
                        if (GameWorld.tileTerrain[tileIndex] == 3 || GameWorld.tileTerrain[tileIndex] == 4) {
                            posX = world.getX(targetIndex);
                            posY = world.getY(targetIndex);
                            directMove = true;
                        }
                    } else {
                        posX = world.getX(targetIndex);
                        posY = world.getY(targetIndex);
                        directMove = true;
                    }
                    // Walking pose: frame 3 when moving down or level (stepY >= 0), frame 2 when
                    // moving up. The pose is reset only when frame or flags change, so the walk
                    // cycle keeps running.
                    sprite.setOffset(posX >> 10, posY >> 10);
                    if (stepY >= 0) {
                        if (stepX >= 0) {
                            if (sprite.frame != 3 || sprite.flags != 2) {
                                sprite.applyFrameAndReset(3, true, 2);
                            }
                        } else if (sprite.frame != 3 || sprite.flags != 0) {
                            sprite.applyFrameAndReset(3, true, 0);
                        }
                    } else if (stepX >= 0) {
                        if (sprite.frame != 2 || sprite.flags != 0) {
                            sprite.applyFrameAndReset(2, true, 0);
                        }
                    } else if (sprite.frame != 2 || sprite.flags != 2) {
                        sprite.applyFrameAndReset(2, true, 2);
                    }
                    // Record the first walking pose for the return-home fallbacks.
                    if (lastStance < 0) {
                        lastStance = sprite.frame;
                        lastDirection = sprite.flags;
                    }
                }
                // in reach: special attack when charged, otherwise a normal attack
                if (posX == tx && posY == ty || inside != 0) {
                    // Special gate: full recharge with the kind's flag set, or a spare charge, and
                    // no attack under way. It plays frame 5 or 4 and reaches the target through
                    // attackTargetIndex.
                    if ((rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5] || attackCharges > 0) && sprite.frame != 4 && sprite.frame != 5 && sprite.frame != 6 && sprite.frame != 7) {
                        // The pose is chosen from the direction to the target's position, not to
                        // the aim point.
                        int stepX = world.getX(targetIndex) - posX >> 10;
                        if (world.getY(targetIndex) - posY >> 10 >= 0) {
                            if (stepX >= 0) {
                                sprite.applyFrameAndReset(5, false, 2);
                            } else {
                                sprite.applyFrameAndReset(5, false, 0);
                            }
                        } else if (stepX >= 0) {
                            sprite.applyFrameAndReset(4, false, 0);
                        } else {
                            sprite.applyFrameAndReset(4, false, 2);
                        }
                        attackTargetIndex = targetIndex;
                        // The recharge restarts but ticks is left as it is, so a normal attack may
                        // follow as soon as the special ends.
                        rechargeTimer = 0;
                        UnitManager.typeDisabled[kind - 5] = false;
                        --attackCharges;
                    } else if (ticks > cooldown[level] && sprite.frame != 6 && sprite.frame != 7 && sprite.frame != 4 && sprite.frame != 5) {
                        int stepX = world.getX(targetIndex) - posX >> 10;
                        if (world.getY(targetIndex) - posY >> 10 >= 0) {
                            if (stepX >= 0) {
                                sprite.applyFrameAndReset(7, false, 2);
                            } else {
                                sprite.applyFrameAndReset(7, false, 0);
                            }
                        } else if (stepX >= 0) {
                            sprite.applyFrameAndReset(6, false, 0);
                        } else {
                            sprite.applyFrameAndReset(6, false, 2);
                        }
                        attackTargetIndex = targetIndex;
                        ticks = 0;
                    }
                }
                // in reach: normal attack check repeated
                if ((posX == tx && posY == ty || inside != 0) && ticks > cooldown[level] && sprite.frame != 6 && sprite.frame != 7 && sprite.frame != 4 && sprite.frame != 5) {
                    int stepX = world.getX(targetIndex) - posX >> 10;
                    if (world.getY(targetIndex) - posY >> 10 >= 0) {
                        if (stepX >= 0) {
                            sprite.applyFrameAndReset(7, false, 2);
                        } else {
                            sprite.applyFrameAndReset(7, false, 0);
                        }
                    } else if (stepX >= 0) {
                        sprite.applyFrameAndReset(6, false, 0);
                    } else {
                        sprite.applyFrameAndReset(6, false, 2);
                    }
                    attackTargetIndex = targetIndex;
                    ticks = 0;
                }
            } else if (rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5]) {
                sprite.setFrame(5, false);
                attackTargetIndex = -1;
                rechargeTimer = 0;
                UnitManager.typeDisabled[kind - 5] = false;
            } else {
                // no target: walk back to the home cell, directly or along the path
                if (sprite.frame != 6 && sprite.frame != 7 && sprite.frame != 4 && sprite.frame != 5) {
                    // Go straight home while the path from here to the home cell is clear;
                    // otherwise follow the distance field one cell at a time.
                    if (GameScreen.isPathClear(posX >> 10, posY >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), true)) {
                        int dx = UnitManager.columnToX(gridIndex) - (posX >> 10);
                        int dy = UnitManager.rowToY(gridIndex) - (posY >> 10);
                        int dist;
                        // Already on the home pixel: snap away the sub-pixel remainder, but only
                        // when x and y both differ from home.
                        if ((dist = GameScreen.sqrt(dx * dx + dy * dy)) <= 0) {
                            if (posX != UnitManager.columnToX(gridIndex) << 10 && posY != UnitManager.rowToY(gridIndex) << 10) {
                                posX = UnitManager.columnToX(gridIndex) << 10;
                                posY = UnitManager.rowToY(gridIndex) << 10;
                                sprite.setOffset(posX >> 10, posY >> 10);
                                // Restore the idle pose for the recorded walk stance, 2 to 0 and 3
                                // to 1, with the recorded flags.
                                if (lastStance == 2) {
                                    sprite.applyFrameAndReset(0, true, lastDirection);
                                } else if (lastStance == 3) {
                                    sprite.applyFrameAndReset(1, true, lastDirection);
                                }
                            }
                        } else {
                            int stepX = dx * 40960 / 1000 * deltaTime / dist;
                            int stepY = dy * 40960 / 1000 * deltaTime / dist;
                            posX += stepX;
                            posY += stepY;
                            sprite.setOffset(posX >> 10, posY >> 10);
                            int remX = UnitManager.columnToX(gridIndex) - (posX >> 10);
                            int remY = UnitManager.rowToY(gridIndex) - (posY >> 10);
                            // Within 2 pixels of home the unit snaps onto the home cell and takes
                            // its idle pose.
                            if (GameScreen.sqrt(remX * remX + remY * remY) <= 2) {
                                posX = UnitManager.columnToX(gridIndex) << 10;
                                posY = UnitManager.rowToY(gridIndex) << 10;
                                sprite.setOffset(posX >> 10, posY >> 10);
                                if (lastStance == 2) {
                                    sprite.applyFrameAndReset(0, true, lastDirection);
                                } else if (lastStance == 3) {
                                    sprite.applyFrameAndReset(1, true, lastDirection);
                                }
                            } else if (stepY > 0) {
                                if (stepX >= 0) {
                                    if (sprite.frame != 3 || sprite.flags != 2) {
                                        sprite.applyFrameAndReset(3, true, 2);
                                    }
                                } else if (sprite.frame != 3 || sprite.flags != 0) {
                                    sprite.applyFrameAndReset(3, true, 0);
                                }
                            } else if (stepX >= 0) {
                                if (sprite.frame != 2 || sprite.flags != 0) {
                                    sprite.applyFrameAndReset(2, true, 0);
                                }
                            } else if (sprite.frame != 2 || sprite.flags != 2) {
                                sprite.applyFrameAndReset(2, true, 2);
                            }
                        }
                    } else {
                        // Next waypoint from nextCell, a row-major index into a grid as wide as
                        // distanceField[0]. With width 20, cell 45 is column 5, row 2, and the aim
                        // is pixel (5 * 10 - 5, 2 * 10 - 5) = (45, 15).
                        int cellX = (nextCell % GameScreen.distanceField[0].length * 10 - 5) << 10;
                        int cellY = (nextCell / GameScreen.distanceField[0].length * 10 - 5) << 10;
                        int dx = cellX - posX >> 10;
                        int dy = cellY - posY >> 10;
                        int dist = GameScreen.sqrt(dx * dx + dy * dy);
                        int stepX = dx * 40960 / 1000 * deltaTime / dist;
                        int stepY = dy * 40960 / 1000 * deltaTime / dist;
                        posX += stepX;
                        posY += stepY;
                        sprite.setOffset(posX >> 10, posY >> 10);
                        int remX = cellX - posX >> 10;
                        int remY = cellY - posY >> 10;
                        // Waypoint reached: while bestCost is not 0, findNextStep picks the next
                        // cell; at cost 0 the unit snaps onto its home cell and takes its idle
                        // pose.
                        if (GameScreen.sqrt(remX * remX + remY * remY) <= 2) {
                            if (bestCost != 0) {
                                findNextStep();
                            } else {
                                posX = UnitManager.columnToX(gridIndex) << 10;
                                posY = UnitManager.rowToY(gridIndex) << 10;
                                sprite.setOffset(posX >> 10, posY >> 10);
                                if (lastStance == 2) {
                                    sprite.applyFrameAndReset(0, true, lastDirection);
                                } else if (lastStance == 3) {
                                    sprite.applyFrameAndReset(1, true, lastDirection);
                                }
                            }
                        } else if (stepY > 0) {
                            if (stepX >= 0) {
                                if (sprite.frame != 3 || sprite.flags != 2) {
                                    sprite.applyFrameAndReset(3, true, 2);
                                }
                            } else if (sprite.frame != 3 || sprite.flags != 0) {
                                sprite.applyFrameAndReset(3, true, 0);
                            }
                        } else if (stepX >= 0) {
                            if (sprite.frame != 2 || sprite.flags != 0) {
                                sprite.applyFrameAndReset(2, true, 0);
                            }
                        } else if (sprite.frame != 2 || sprite.flags != 2) {
                            sprite.applyFrameAndReset(2, true, 2);
                        }
                    }
                }
            }
        } else if (kind == 7) {
            // count down the guard time
            if (dashTimer > 0) {
                dashTimer -= deltaTime;
            }

            // Frame 7 is the guard pose, set by the two guard activations further down.
            if (sprite.frame == 7) {
                // guard time used up: back to idle
                if (dashTimer <= 0) {
                    sprite.setFrame(1, true);
                    dashTimer = 0;
                }

                // nothing in view? Shorten the guard time
                if (targetIndex < 0 && dashTimer > moveDuration[0]) {
                    // Without a target the remaining guard time is cut to the first column's
                    // duration, whatever the current level.
                    dashTimer = moveDuration[0];
                }

                // no recharge while guarding
                rechargeTimer = 0;
            }

            // guard time active? Hit everything inside the guard box and skip further logic
            if (dashTimer > 0) {
                // Guard box in pixels: the offsets stored at construction plus the current
                // position.
                int minX = (posX >> 10) + guardMinX;
                int minY = (posY >> 10) + guardMinY;
                int maxX = minX + guardWidth;
                int maxY = minY + guardHeight;
                for (int j = 0; j < GameWorld.entityCount; ++j) {
                    int entity = GameWorld.tempOrder[j];
                    if (entity < GameWorld.entityCount) {
                        int ex = world.getX(entity) >> 10;
                        int ey = world.getY(entity) >> 10;
                        // inside the guard box, alive and no boss: hit it
                        if (!world.isBoss(entity) && world.isLive(entity) && ex > minX && ex < maxX && ey > minY && ey < maxY) {
                            // Called on each tick while the guard lasts, for each entity strictly
                            // inside the box; entities on its edges are not hit.
                            world.setTimedDamage(entity, -altDamage[level], 300);
                        }
                    }
                }
                // Returning here skips attacks, chasing and walking home for the whole guard time.
                return;
            }

            // Finished animation: frame 4 returns to idle 0, any other frame to idle 1.
            if (sprite.isAtEnd()) {
                if (sprite.frame == 4) {
                    sprite.setFrame(0, true);
                } else {
                    sprite.setFrame(1, true);
                }
            }

            // attack animation: apply the hit once the hit box appears
            if ((sprite.frame == 4 || sprite.frame == 5) && attackTargetIndex >= 0) {
                sprite.collectByType(2);
                if (SequenceWalker.rectOut[2] < Integer.MAX_VALUE) {
                    world.damage(attackTargetIndex, -attackDamage[level], knockDir);
                    attackTargetIndex = -1;
                }
            }
            if (targetIndex >= 0) {
                int rx = world.getRenderX(targetIndex);
                int ry = world.getRenderY(targetIndex);
                int rw = world.getShiftX(targetIndex);
                int rh = world.getShiftY(targetIndex);
                int tx = rx;
                int ty = ry;
                int inside = 0;
                // With the guard ready, the unit heads for the target's own position and counts as
                // inside only within the middle half of the box: for rx 0 and rw 40, posX must lie
                // from 10 to 30.
                if (rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5]) {
                    tx = world.getX(targetIndex);
                    ty = world.getY(targetIndex);
                    if (posX >= rx + rw / 4 && posX <= rx + rw * 3 / 4 && posY >= ry + rh / 4 && posY <= ry + rh * 3 / 4) {
                        inside = 1;
                    }
                } else {
                    // Otherwise aim the same way as kind 6, with directMove taking priority over
                    // the edges.
                    if (directMove) {
                        tx = world.getX(targetIndex);
                        ty = world.getY(targetIndex);
                    } else {
                        if (world.getX(targetIndex) < posX) {
                            tx = rx + rw;
                        }
                        if (world.getY(targetIndex) < posY) {
                            ty = ry + rh;
                        }
                    }
                    if (posX >= rx && posX <= rx + rw && posY >= ry && posY <= ry + rh) {
                        inside = 1;
                    }
                }
                int dx = tx - posX >> 10;
                int dy = ty - posY >> 10;
                int dist = GameScreen.sqrt(dx * dx + dy * dy);
                // Same step, snap and terrain handling as kind 6; here only frames 4 and 5 stop
                // movement.
                if (inside == 0 && dist > 0 && sprite.frame != 4 && sprite.frame != 5) {
                    int stepX = dx * 40960 / 1000 * deltaTime / dist;
                    int stepY = dy * 40960 / 1000 * deltaTime / dist;
                    if (posX > tx && posX + stepX < tx || posX < tx && posX + stepX > tx || posY > ty && posY + stepY < ty || posY < ty && posY + stepY > ty) {
                        posX = tx;
                        posY = ty;
                    } else {
                        posX += stepX;
                        posY += stepY;
                    }
                    int tileX = (posX >> 10) / 10;
                    int tileY = (posY >> 10) / 10;
                    if (tileX < GameWorld.mapCols && tileY < GameWorld.mapRows && tileX >= 0 && tileY >= 0) {
                        int tileIndex = tileY * GameWorld.mapCols + tileX;
                        if (GameWorld.tileTerrain[tileIndex] == 3 || GameWorld.tileTerrain[tileIndex] == 4) {
                            posX = world.getX(targetIndex);
                            posY = world.getY(targetIndex);
                            directMove = true;
                        }
                    } else {
                        posX = world.getX(targetIndex);
                        posY = world.getY(targetIndex);
                        directMove = true;
                    }
                    sprite.setOffset(posX >> 10, posY >> 10);
                    if (stepY >= 0) {
                        if (stepX >= 0) {
                            if (sprite.frame != 3 || sprite.flags != 2) {
                                sprite.applyFrameAndReset(3, true, 2);
                            }
                        } else if (sprite.frame != 3 || sprite.flags != 0) {
                            sprite.applyFrameAndReset(3, true, 0);
                        }
                    } else if (stepX >= 0) {
                        if (sprite.frame != 2 || sprite.flags != 0) {
                            sprite.applyFrameAndReset(2, true, 0);
                        }
                    } else if (sprite.frame != 2 || sprite.flags != 2) {
                        sprite.applyFrameAndReset(2, true, 2);
                    }
                    if (lastStance < 0) {
                        lastStance = sprite.frame;
                        lastDirection = sprite.flags;
                    }
                }
                // point of fire? attack or trigger guard ability
                if ((posX == tx && posY == ty || inside != 0) && sprite.frame != 4 && sprite.frame != 5 && sprite.frame != 7) {
                    int stepX = world.getX(targetIndex) - posX >> 10;
                    int stepY = world.getY(targetIndex) - posY >> 10;

                    // activate guarding mode
                    if (rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5]) {
                        // The guard pose loops with flag 2 and dashTimer takes this level's
                        // duration. Returning skips the rest of the tick, so the guard box is
                        // first applied on the next tick.
                        sprite.applyFrameAndReset(7, true, 2);
                        dashTimer = moveDuration[level];
                        ticks = 0;
                        UnitManager.typeDisabled[kind - 5] = false;
                        rechargeTimer = 0;
                        return;
                    } else if (ticks > cooldown[level]) {
                        if (stepY >= 0) {
                            if (stepX >= 0) {
                                sprite.applyFrameAndReset(5, false, 2);
                            } else {
                                sprite.applyFrameAndReset(5, false, 0);
                            }
                        } else if (stepX >= 0) {
                            sprite.applyFrameAndReset(4, false, 0);
                        } else {
                            sprite.applyFrameAndReset(4, false, 2);
                        }
                        attackTargetIndex = targetIndex;
                        ticks = 0;
                    }
                }
            } else if (rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5]) {
                sprite.setFrame(7, true);
                attackTargetIndex = -1;
                rechargeTimer = 0;
                UnitManager.typeDisabled[kind - 5] = false;
                dashTimer = moveDuration[0];
                ticks = 0;
            } else if (sprite.frame != 4 && sprite.frame != 5) {
                // no target: walk back to the home cell, directly or along the path
                if (GameScreen.isPathClear(posX >> 10, posY >> 10, UnitManager.columnToX(gridIndex), UnitManager.rowToY(gridIndex), true)) {
                    int dx = UnitManager.columnToX(gridIndex) - (posX >> 10);
                    int dy = UnitManager.rowToY(gridIndex) - (posY >> 10);
                    int dist;
                    if ((dist = GameScreen.sqrt(dx * dx + dy * dy)) <= 0) {
                        if (posX != UnitManager.columnToX(gridIndex) << 10 && posY != UnitManager.rowToY(gridIndex) << 10) {
                            posX = UnitManager.columnToX(gridIndex) << 10;
                            posY = UnitManager.rowToY(gridIndex) << 10;
                            sprite.setOffset(posX >> 10, posY >> 10);
                            if (lastStance == 2) {
                                sprite.applyFrameAndReset(0, true, lastDirection);
                            } else if (lastStance == 3) {
                                sprite.applyFrameAndReset(1, true, lastDirection);
                            }
                        }
                    } else {
                        int stepX = dx * 40960 / 1000 * deltaTime / dist;
                        int stepY = dy * 40960 / 1000 * deltaTime / dist;
                        posX += stepX;
                        posY += stepY;
                        sprite.setOffset(posX >> 10, posY >> 10);
                        int remX = UnitManager.columnToX(gridIndex) - (posX >> 10);
                        int remY = UnitManager.rowToY(gridIndex) - (posY >> 10);
                        if (GameScreen.sqrt(remX * remX + remY * remY) <= 2) {
                            posX = UnitManager.columnToX(gridIndex) << 10;
                            posY = UnitManager.rowToY(gridIndex) << 10;
                            sprite.setOffset(posX >> 10, posY >> 10);
                            if (lastStance == 2) {
                                sprite.applyFrameAndReset(0, true, lastDirection);
                            } else if (lastStance == 3) {
                                sprite.applyFrameAndReset(1, true, lastDirection);
                            }
                        } else if (stepY > 0) {
                            if (stepX >= 0) {
                                if (sprite.frame != 3 || sprite.flags != 2) {
                                    sprite.applyFrameAndReset(3, true, 2);
                                }
                            } else if (sprite.frame != 3 || sprite.flags != 0) {
                                sprite.applyFrameAndReset(3, true, 0);
                            }
                        } else if (stepX >= 0) {
                            if (sprite.frame != 2 || sprite.flags != 0) {
                                sprite.applyFrameAndReset(2, true, 0);
                            }
                        } else if (sprite.frame != 2 || sprite.flags != 2) {
                            sprite.applyFrameAndReset(2, true, 2);
                        }
                    }
                } else {
                    int cellX = (nextCell % GameScreen.distanceField[0].length * 10 - 5) << 10;
                    int cellY = (nextCell / GameScreen.distanceField[0].length * 10 - 5) << 10;
                    int dx = cellX - posX >> 10;
                    int dy = cellY - posY >> 10;
                    int dist = GameScreen.sqrt(dx * dx + dy * dy);
                    int stepX = dx * 40960 / 1000 * deltaTime / dist;
                    int stepY = dy * 40960 / 1000 * deltaTime / dist;
                    posX += stepX;
                    posY += stepY;
                    sprite.setOffset(posX >> 10, posY >> 10);
                    int remX = cellX - posX >> 10;
                    int remY = cellY - posY >> 10;
                    if (GameScreen.sqrt(remX * remX + remY * remY) <= 2) {
                        if (bestCost != 0) {
                            findNextStep();
                        } else {
                            posX = UnitManager.columnToX(gridIndex) << 10;
                            posY = UnitManager.rowToY(gridIndex) << 10;
                            sprite.setOffset(posX >> 10, posY >> 10);
                            if (lastStance == 2) {
                                sprite.applyFrameAndReset(0, true, lastDirection);
                            } else if (lastStance == 3) {
                                sprite.applyFrameAndReset(1, true, lastDirection);
                            }
                        }
                    } else if (stepY > 0) {
                        if (stepX >= 0) {
                            if (sprite.frame != 3 || sprite.flags != 2) {
                                sprite.applyFrameAndReset(3, true, 2);
                            }
                        } else if (sprite.frame != 3 || sprite.flags != 0) {
                            sprite.applyFrameAndReset(3, true, 0);
                        }
                    } else if (stepX >= 0) {
                        if (sprite.frame != 2 || sprite.flags != 0) {
                            sprite.applyFrameAndReset(2, true, 0);
                        }
                    } else if (sprite.frame != 2 || sprite.flags != 2) {
                        sprite.applyFrameAndReset(2, true, 2);
                    }
                }
            }
        } else if (kind == 8) {
            // animation finished: apply the hit of an attack frame, then move on to the next pose
            if (sprite.isAtEnd()) {
                // the target is still there, hit it
                if (targetIndex >= 0 && (sprite.frame == 2 || sprite.frame == 3 || sprite.frame == 4 || sprite.frame == 5 || sprite.frame == 6 || sprite.frame == 7 || sprite.frame == 8 || sprite.frame == 9)) {
                    // Frames 6 to 9 are specials that deal altDamage, frames 2 to 5 normal attacks
                    // that deal attackDamage; the damage lands when the animation ends, not at a
                    // hit box.
                    if (sprite.frame == 6 || sprite.frame == 7 || sprite.frame == 8 || sprite.frame == 9) {
                        world.damage(targetIndex, -altDamage[level], knockDir);
                    } else {
                        world.damage(targetIndex, -attackDamage[level], knockDir);
                    }
                    // special attack: also hit enemies near the target
                    if (sprite.frame == 6 || sprite.frame == 7 || sprite.frame == 8 || sprite.frame == 9) {
                        for (int i = 0; i < GameWorld.entityCount; ++i) {
                            int other = GameWorld.tempOrder[i];
                            // Splash: each other live entity within 30 pixels of the target's
                            // position also takes altDamage; no boss check is made here.
                            if (targetIndex != other && other < GameWorld.entityCount && world.isLive(other) && GameScreen.isWithinRadius(world.getX(other) >> 10, world.getY(other) >> 10, world.getX(targetIndex) >> 10, world.getY(targetIndex) >> 10, 30)) {
                                world.damage(other, -altDamage[level], knockDir);
                            }
                        }
                        // The recharge restarts again when the special ends, so progress gained
                        // during the animation does not count.
                        rechargeTimer = 0;
                    }
                }

                // recovery frames return to idle, attack frames continue with their recovery frame
                if (sprite.frame == 10 || sprite.frame == 11) {
                    // Recovery frames 10 and 11 end in idle 0 and 12 and 13 in idle 1; attack
                    // frames 2 and 6 lead to 10, 3 and 7 to 11, 4 and 8 to 12, 5 and 9 to 13.
                    sprite.setFrame(0, true);
                } else if (sprite.frame == 12 || sprite.frame == 13) {
                    sprite.setFrame(1, true);
                } else if (sprite.frame == 2 || sprite.frame == 6) {
                    sprite.setFrame(10, false);
                } else if (sprite.frame == 3 || sprite.frame == 7) {
                    sprite.setFrame(11, false);
                } else if (sprite.frame == 4 || sprite.frame == 8) {
                    sprite.setFrame(12, false);
                } else if (sprite.frame == 5 || sprite.frame == 9) {
                    sprite.setFrame(13, false);
                }
            }

            // having a target? Face it and attack
            if (targetIndex >= 0) {
                int dx = world.getX(targetIndex) - posX >> 10;
                // dy gets one pixel added before the shift, so a target up to a pixel above still
                // counts as below: a difference of -512 gives (-512 + 1024) >> 10 = 0 instead of
                // -1.
                int dy = world.getY(targetIndex) - posY + (1 << 10) >> 10;
                // Special from idle when the recharge is full and the flag is set, or when a spare
                // charge is left.
                if ((rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5] || attackCharges > 0) && (sprite.frame == 0 || sprite.frame == 1)) {
                    // based on rough steepness, select angle
                    if (dy >= 0) {
                        // Below: frame 8 when horizontal distance dominates, else 9; above: frame
                        // 6 or 7 by the same rule. Flag 2 goes with right-below and left-above,
                        // flag 0 otherwise.
                        if (dx >= 0) {
                            if (dx > dy) {
                                sprite.applyFrameAndReset(8, false, 2);
                            } else {
                                sprite.applyFrameAndReset(9, false, 2);
                            }
                        // -x
                        } else if (-dx > dy) {
                            sprite.applyFrameAndReset(8, false, 0);
                        } else {
                            sprite.applyFrameAndReset(9, false, 0);
                        }
                    } else if (dx >= 0) {
                        if (dx > -dy) {
                            sprite.applyFrameAndReset(6, false, 0);
                        } else {
                            sprite.applyFrameAndReset(7, false, 0);
                        }
                    // -x
                    } else if (dx < dy) {
                        // With dx and dy both negative, dx < dy means the horizontal distance is
                        // larger.
                        sprite.applyFrameAndReset(6, false, 2);
                    } else {
                        sprite.applyFrameAndReset(7, false, 2);
                    }
                    UnitManager.typeDisabled[kind - 5] = false;
                    rechargeTimer = 0;
                    --attackCharges;
                } else if (ticks > cooldown[level] && (sprite.frame == 0 || sprite.frame == 1)) {
                    // based on rough steepness, select angle
                    if (dy >= 0) {
                        if (dx >= 0) {
                            if (dx > dy) {
                                sprite.applyFrameAndReset(4, false, 2);
                            } else {
                                sprite.applyFrameAndReset(5, false, 2);
                            }
                        } // -x
                        else if (-dx > dy) {
                            sprite.applyFrameAndReset(4, false, 0);
                        } else {
                            sprite.applyFrameAndReset(5, false, 0);
                        }
                    } else if (dx >= 0) {
                        if (dx > -dy) {
                            sprite.applyFrameAndReset(2, false, 0);
                        } else {
                            sprite.applyFrameAndReset(3, false, 0);
                        }
                    } // -x
                    else if (dx < dy) {
                        sprite.applyFrameAndReset(2, false, 2);
                    } else {
                        sprite.applyFrameAndReset(3, false, 2);
                    }
                    ticks = 0;
                    if (lastStance < 0) {
                        lastStance = sprite.frame;
                        lastDirection = sprite.flags;
                    }
                }
            } else if (rechargeTimer >= rechargeTime[level] && UnitManager.typeDisabled[kind - 5]) {
                sprite.setFrame(8, false);
                rechargeTimer = 0;
                UnitManager.typeDisabled[kind - 5] = false;
            } else if (lastStance == 2) {
                sprite.applyFrameAndReset(0, true, lastDirection);
            } else if (lastStance == 4) {
                sprite.applyFrameAndReset(1, true, lastDirection);
            }
        }
    }
}
