/**
 * Keeps the table of units placed on the map grid and drives them each frame. Units are stored
 * densely in units[0..unitCount), and unitIndexByCell maps each map cell to its unit's slot or -1,
 * so setMapSize must run before units are added, and every removal renumbers the cell map. Kinds
 * below 5 are built as UnitMover, the other kinds passed to addUnit as UnitController (also
 * tracked in typeInUse and typeIds), and addSpecialUnit builds GroupEvent area effects. update
 * advances animations, applies the area effects to GameApp entities, and picks targets for the
 * other units and moves them. Positions are fixed point with 10 fractional bits.
 */
public final class UnitManager implements EventConfig {
	// --- cached instance ---
	private static UnitManager instance = null;
	
    // --- reinitialises the unit tables ---
    public static void reset() {
        // Reallocates the unit and type tables and zeroes both counts. It does not release sprites
        // or units, and it leaves unitIndexByCell and mapSize as they are.
        units = new MapObject[256];
        typeInUse = new boolean[5];
        typeDisabled	= new boolean[5];
        typeIds = new int[5];
        typeCount = 0;
        unitCount = 0;
    }

	/**
	 * Holds up to 256 units. Slots below unitCount are filled, and removeUnit shifts later units
	 * down, so a unit's index changes when an earlier unit is removed.
	 */
	private static MapObject[] units = null;
	private static int unitCount = 0;
    private static int mapSize = 0;
    
    /**
     * typeInUse is indexed by kind minus 5, so slots 0 to 4 stand for controller kinds 5 to 9.
     * addUnit sets the flag and removeUnit clears it.
     */
    public static boolean[] typeInUse, typeDisabled;
    /**
     * Controller kinds in placement order. Only the first typeCount entries are valid, and
     * removeUnit closes the gap left by a removed kind.
     */
    private static int[] typeIds;
	private static int typeCount = 0;
	
	/**
	 * Allocates the tables like reset, except that unitCount is left alone. It then loads frame
	 * sets 24 to 27 in turn and builds the top, right, left and bottom sprites from them, each
	 * starting at frame 0. Only the top sprite has its bounds measured.
	 */
	private UnitManager() {
		units = new MapObject[256];
        typeInUse = new boolean[5];
        typeDisabled = new boolean[5];
        typeIds = new int[5];
        typeCount = 0;
		// load the frame sets and create the four sprites
		
		GameScreen.loadFrameSet(24, 0);
		topSprite = new SequenceWalker(24, 0);
		topSprite.setFrame(0, true);
		topSprite.measureBounds();
		
		GameScreen.loadFrameSet(25, 0);
		rightSprite = new SequenceWalker(25, 0);
		rightSprite.setFrame(0, true);	
		
		GameScreen.loadFrameSet(26, 0);
		leftSprite = new SequenceWalker(26, 0);			
		leftSprite.setFrame(0, true);
		
		GameScreen.loadFrameSet(27, 0);
		bottomSprite = new SequenceWalker(27, 0);			
		bottomSprite.setFrame(0, true);
	}
	
	/**
	 * Builds the single instance lazily, so the frame-set loading in the constructor happens on
	 * the first call, and again after release sets instance back to null.
	 */
	public static UnitManager getInstance() {
		if (instance == null) {
	        instance = new UnitManager();
	    }
	    return instance;
	}
	
	/**
	 * Drops the tables first. Then it hands each sprite's frame set back to GameScreen, using the
	 * group and subIndex the sprite was built with. Last, it releases each non-null unit, calling
	 * GroupEvent's own release for kind 31. Clearing instance lets getInstance rebuild everything.
	 */
	public final void release() {
		unitIndexByCell = null;
		typeInUse = null;
        typeDisabled = null;
		typeIds = null;
		typeCount = 0;
		GameScreen.releaseFrameSet(topSprite.group,topSprite.subIndex);
		topSprite = null;
		GameScreen.releaseFrameSet(rightSprite.group,rightSprite.subIndex);
		rightSprite = null;
		GameScreen.releaseFrameSet(bottomSprite.group,bottomSprite.subIndex);
		bottomSprite = null;
		GameScreen.releaseFrameSet(leftSprite.group,leftSprite.subIndex);
		leftSprite = null;
		if (units != null) {
			for (int ii = 0; ii < unitCount; ii++) {
				if (units[ii] != null) {
					if (units[ii].kind == 31) {
						((GroupEvent)units[ii]).release();
					} else {
						units[ii].release();
					}
				}
			}
		}
		units = null;
		instance = null;
	}
	
	// ===== Map utilities =====
    public static void setMapSize(int total) {
        // Allocates one slot per map cell, each set to -1, which means the cell has no unit.
        mapSize = total;
        unitIndexByCell = new int[total];
        for (int i = 0; i < unitIndexByCell.length; i++) {
        	unitIndexByCell[i] = -1;
        }
    }

    public static int getMapSize() {
        return mapSize;
    }

    public static int columnToX(int tile) {
        // Returns the centre of a 10-pixel cell. With 20 columns, tile 43 is column 3, which gives
        // x = 35.
        return (tile % GameWorld.mapCols) * 10 + 5;
    }

    public static int rowToY(int tile) {
        // With 20 columns, tile 43 is row 2, which gives y = 25.
        return (tile / GameWorld.mapCols) * 10 + 5;
    }
    
    // =========== unit introspection =========== 
    public static int getX(int cell) {
    	// The accessors by cell expect the cell to hold a unit, because an empty cell's -1 would
    	// be used as an array index. The shift drops the 10 fractional bits, leaving whole pixels.
    	return units[unitIndexByCell[cell]].posX >> 10;
    }
    public static int getY(int cell) {
    	// Adds the unit's drawOffsetY to its whole-pixel y.
    	return (units[unitIndexByCell[cell]].posY >> 10) + units[unitIndexByCell[cell]].drawOffsetY;
    }
    public static int getUnitIndex(int cell) {
    	return unitIndexByCell[cell];
    }
    public static int getType(int cell) { 
    	return units[unitIndexByCell[cell]].kind; 
    }
    public static int getLevel(int cell) { 
    	return units[unitIndexByCell[cell]].level; 
    }
    public static int getCapacity(int cell) {
    	return units[unitIndexByCell[cell]].capacity; 
    }
    
    // =========== unit operations ===========
    public static void upgrade(int cell) {
    	// Does not check capacity; isMaxLevel or getNextValue tell whether another level exists.
    	// The sprite's sub-index follows the new level, and the shared sparkle restarts from frame
    	// 0.
    	units[unitIndexByCell[cell]].level++;
		units[unitIndexByCell[cell]].sprite.setSubIndex(units[unitIndexByCell[cell]].level);
		units[unitIndexByCell[cell]].dirty = true;
		GameWorld.sparkleActive = true;
		GameWorld.sparkle.setFrame(0, false);
    }
    public static int getNextValue(int cell) {
    	// A next level exists only while level + 1 < capacity. With capacity 3, a unit at level 2
    	// gets -1 and costs[3] is never read.
    	if (units[unitIndexByCell[cell]].level + 1 >= units[unitIndexByCell[cell]].capacity) {
    		return -1;
    	}
    	return units[unitIndexByCell[cell]].costs[units[unitIndexByCell[cell]].level + 1]; 
    }
    public static int getSellValue(int cell) {
    	// The refund is 75% of everything paid, costs[0] through costs[level], with integer
    	// division. For example, costs {100, 50, 80} at level 1 sum to 150 and sell for 112.
    	int value = 0;
    	int ticker = units[unitIndexByCell[cell]].level;
    	for (int ii = 0; ii <= ticker; ii++) {
    		value += units[unitIndexByCell[cell]].costs[ii]; 	
    	}
    	value = 75 * value / 100;
    	return value;
    }
    public static int getTotalValue() {
    	int value = 0;
    	
    	// Adds up costs[0..level] at full price for every unit except kinds 30 to 33.
    	for (int ii = 0; ii < unitCount; ii++) {
    		if (units[ii].kind == 30 || units[ii].kind == 31 || units[ii].kind == 32 || units[ii].kind == 33) {
    			continue;
    		}
    		int ticker = units[ii].level;
        	for (int jj = 0; jj <= ticker; jj++) {
        		value += units[ii].costs[jj]; 	
        	}	
    	}
    	return value;
    }
    public static int getBaseValue(int cell) {
    	// update also uses baseValues at the current level as the targeting radius.
    	return units[unitIndexByCell[cell]].baseValues[units[unitIndexByCell[cell]].level];
    }
    public static int getNextBaseValue(int cell) {
    	// Reads one level ahead, so it only makes sense while the unit is below its top level.
    	return units[unitIndexByCell[cell]].baseValues[units[unitIndexByCell[cell]].level + 1];
    }

    public static void addUnit(int type, int cell, int level, int subIndex) {
		// A controller receives the kind minus 5. Its kind is recorded in typeInUse and appended
		// to typeIds. Both classes start at the cell centre in fixed point.
		if (type < 5) {
	        units[unitCount] = new UnitMover(type, cell, columnToX(cell) << 10, rowToY(cell) << 10);
		} else {
			units[unitCount] = new UnitController(type, type - 5, cell, columnToX(cell) << 10, rowToY(cell) << 10);
			units[unitCount].variant = subIndex;
			typeInUse[type - 5] = true;
			typeIds[typeCount] = type;
			typeCount++;
		}
		units[unitCount].level = level;
		// At level 0 the sprite keeps its initial sub-index; higher levels select their own.
		if (level > 0) {
			units[unitCount].sprite.setSubIndex(level);	
		}
		// The unit is queued with GameWorld before the cell map and the count are updated, so at
		// that moment its slot is units[unitCount].
		GameWorld.queueEntity(units[unitCount]);
		unitIndexByCell[cell] = unitCount;
        unitCount++;
		GameWorld.unitsBuilt++;
    }
    
    public static void addSpecialUnit(int type, int cell) {
    	
    	// Input 0 gives kind 30, and any positive input gives kind 33.
    	type += 30;
    	if (type > 30) {
    		type = 33;
    	}
    	
		units[unitCount] = new GroupEvent(type, cell, columnToX(cell) << 10, rowToY(cell) << 10);
		if (type == 31) {
			units[unitCount].sprite.setFrame(0, true);	
		} else if (type == 32) {
			units[unitCount].sprite.offsetX += 5;
			units[unitCount].sprite.offsetY += 5;
		}
		GameWorld.queueEntity(units[unitCount]);
		unitIndexByCell[cell] = unitCount;
        unitCount++;
		// Counted as a spell cast, not as a unit built.
		GameWorld.spellsCast++;
    }

    public static void removeUnit(int cell) {
        int unitIndex = unitIndexByCell[cell];
		// For controller kinds 5 to 9, the type bookkeeping is undone first. The flag clears, and
		// the first matching entry in typeIds is removed by shifting the rest left.
		if (units[unitIndex].kind == 5 || units[unitIndex].kind == 6 || units[unitIndex].kind == 7 || units[unitIndex].kind == 8 || units[unitIndex].kind == 9) {
			typeInUse[units[unitIndex].kind - 5] = false;
	        for (int ii = 0; ii < typeCount; ii++) {
	            if (typeIds[ii] == units[unitIndex].kind) {
	            	for (int jj = ii; jj < typeCount - 1; jj++) {
	            		typeIds[jj] = typeIds[jj + 1];
	            	}
	            	break;
                }
	        }
			typeCount--;	
		}
        // Shifts later units down to keep the store dense, then decrements every cell index above
        // the removed one. For example, removing index 2 of 5 moves units 3 and 4 into slots 2 and
        // 3, and their cells follow.
        for (int ii = unitIndex; ii < unitCount - 1; ii++) {
            units[ii] = units[ii + 1];
        }
        units[unitCount - 1] = null;
        for (int ii = 0; ii < unitIndexByCell.length; ii++) {
            if (unitIndexByCell[ii] > unitIndex) {
            	unitIndexByCell[ii]--;
            }
        }
        unitIndexByCell[cell] = -1;
        // GameWorld.removeEntity gets the index the unit had before the shift.
        GameWorld.removeEntity(unitIndex);
        unitCount--;
    }
    
    public static void resetLevels() {
    	// Sets every unit except kinds 30 to 33 to level 4, with a matching sprite sub-index.
    	for (int ii = 0; ii < unitCount; ii++) {
			if (units[ii].kind == 30 || units[ii].kind == 31 || units[ii].kind == 32 || units[ii].kind == 33) {
    			continue;
    		}
			units[ii].level = 4;
			units[ii].sprite.setSubIndex(units[ii].level);
		}
    }

    public static void update(int dt) {
        // ii advances only when no unit was removed. Removing a finished kind-32 event shifts the
        // next unit into slot ii, so incrementing would skip that unit.
        int ii = 0;
        while (ii < unitCount) {
            // Kind 32 animates on any screen; other units animate only on screen 101 while the
            // turn is open. During a strike, a kind-9 sprite that reports a type-2 rectangle sets
            // strikeHit.
            if (units[ii].kind == 32 || (GameScreen.screenId == 101 && !GameWorld.turnEnded)) {
	            units[ii].sprite.advance(dt);
	            if (GameWorld.strikeActive && units[ii].kind == 9) {
	            	units[ii].sprite.collectByType(2);
	            	if (SequenceWalker.rectOut[0] != Integer.MAX_VALUE) {
	            		GameWorld.strikeHit = true;
	            	}
	            }
            }
            unitStep:
            if (!GameWorld.turnEnded && !GameWorld.volleyActive && !GameWorld.strikeActive) {
            	if (units[ii].kind == 30 || units[ii].kind == 31 || units[ii].kind == 32 || units[ii].kind == 33) {
            		GroupEvent evt = (GroupEvent)units[ii];
            		GameApp game = GameApp.getInstance();
            	    if (evt.kind == 31) {
            	    	// The two bands form a plus shape centred on the event. The horizontal
            	    	// band spans x-15 to x+15 and y-5 to y+5; the vertical band spans x-5 to
            	    	// x+5 and y-15 to y+15. All bounds are exclusive.
            	    	int minX = (evt.posX >> 10) - 15;
                		int minY = (evt.posY >> 10) - 5;
                		int maxX = (evt.posX >> 10) - 5;
                		int maxY = (evt.posY >> 10) - 15;
                		for (int jj = 0; jj < GameWorld.entityCount; jj++) {
                			int defendingPos = GameWorld.tempOrder[jj];
                			if (GameScreen.screenId != 101) {
                				// leaving play also skips the slot animation below
                				break unitStep;
                			}
                			if (defendingPos < GameWorld.entityCount) {
                				int checkX = game.getX(defendingPos) >> 10;
                				int checkY = game.getY(defendingPos) >> 10;
                				// Each entity's defending flag is cleared first and set again only
                				// while it stands inside the plus. A hit also gets timed damage of
                				// -4 with 600, and the four slot animations start unless slot 0 is
                				// already drawing.
                				game.setDefending(defendingPos, false);
                				if (!game.isBoss(defendingPos) && 
                					game.isLive(defendingPos) && 
                					((checkX > minX && checkX < minX + 30 && checkY > minY && checkY < minY + 10) 
                					|| (checkX > maxX && checkX < maxX + 10 && checkY > maxY && checkY < maxY + 30))) {
                					game.setDefending(defendingPos, true);
                					game.setTimedDamage(defendingPos, -4, 600);	
                					if (!evt.slots[0].autoDraw) {
                						evt.slots[0].setFrame(1, false);
	                					evt.slots[1].applyFrameAndReset(1, false, 2);
	                					evt.slots[2].setFrame(2, false);
	                					evt.slots[3].setFrame(3, false);
	                					evt.slots[0].autoDraw = true;
	                					evt.slots[1].autoDraw = true;
	                					evt.slots[2].autoDraw = true;
	                					evt.slots[3].autoDraw = true;
                					}
                				}
                			}
                		}
            	    	// Each started slot plays to its end, then stops drawing until a later hit
            	    	// starts it again.
            	    	for (int jj = 0; jj < evt.slots.length; jj++) {
                    		if (evt.slots[jj].autoDraw) {
                    			evt.slots[jj].advance(dt);
                    			if (evt.slots[jj].isAtEnd()) {
                    				evt.slots[jj].autoDraw = false;
                    			}
                    		}
                    	}
	                } else if (evt.kind == 32) {
	                	// Frame 1 is the active animation. The first frame that yields a type-2
	                	// rectangle applies damage, and enabled stops the damage from repeating.
	                	if (evt.sprite.frame == 1) { 
	                		if (!evt.sprite.isAtEnd()) {
	                			evt.sprite.collectByType(2);
	                			if (!evt.enabled && SequenceWalker.rectOut[2] < Integer.MAX_VALUE) {
	                				evt.enabled = true;
			                		// The hit box spans x-10 to x+25 and y-10 to y+25, with
			                		// exclusive bounds. Damage is passed as a negative number:
			                		// levels 19, 20 and 22 lose an eighth of max health and other
			                		// levels a third. With max health 90, that is -11 or -30.
			                		int minX = (evt.posX >> 10) - 5;
			                		int minY = (evt.posY >> 10) - 5;
			                		for (int jj = 0; jj < GameWorld.entityCount; jj++) {
			                			int defendingPos = GameWorld.tempOrder[jj];
			                			int posX = game.getX(defendingPos) >> 10;
			                			int posY = game.getY(defendingPos) >> 10;
			                			if (defendingPos < GameWorld.entityCount && game.isLive(defendingPos) && posX > minX - 5 && posX < minX + 30 && posY > minY - 5 && posY < minY + 30) {
			                				if (game.getLevel(defendingPos) == 19 || game.getLevel(defendingPos) == 20 || game.getLevel(defendingPos) == 22) {
			                					game.damage(defendingPos, -game.getMaxHealth(defendingPos) / 8 , 0);
			                				} else {
			                					game.damage(defendingPos, -game.getMaxHealth(defendingPos) / 3 , 0);
			                				}
			                			}
			                		}
		                		}
	                		}
	                	} else if (GameScreen.screenId == 101 && !GameWorld.turnEnded) {
	                		// Outside frame 1, on the play screen, the event switches to its
	                		// active frame and clears enabled so the damage can apply again.
	                		evt.sprite.setFrame(1, false);
	                		evt.enabled = false;
	                	}
	            	} else if (evt.kind == 33) {
	            		// Switches between frames 0 and 1 each time one finishes. Only during
	            		// frame 1 are live entities inside x-15 to x+15 and y-15 to y+15 marked as
	            		// evading.
	            		if (evt.sprite.frame == 0) {
	                		if (evt.sprite.isAtEnd()) {
	                			evt.sprite.setFrame(1, false);
	                		}
	            		} else if (evt.sprite.frame == 1) {
	                		if (evt.sprite.isAtEnd()) {
	                			evt.sprite.setFrame(0, false);
	                		}
	                		int minX = (evt.posX >> 10) - 5 - 10;
				    		int minY = (evt.posY >> 10) - 5 - 10;
	                		for (int jj = 0; jj < GameWorld.entityCount; jj++) {
	                			int defendingPos = GameWorld.tempOrder[jj];
	                			if (GameScreen.screenId != 101) {
				                	break;
				                }
	                			if (defendingPos < GameWorld.entityCount) {
	                				int posX = game.getX(defendingPos) >> 10;
	                				int posY = game.getY(defendingPos) >> 10;
	                				if (game.isLive(defendingPos) && 
	                					posX > minX && posX < minX + 30 && 
	                					posY > minY && posY < minY + 30) {
			                			game.setEvading(defendingPos, true);
	                				}
	                			}
	                		}
	            		}
	                }
            	} else {
					if (units[ii].kind == 5 || units[ii].kind == 6 || units[ii].kind == 7 || units[ii].kind == 8 || units[ii].kind == 9) {
						((UnitController)units[ii]).updateState();
						((UnitController)units[ii]).moveTowardTarget(dt);	
					} else {
						MapObject unit = (UnitMover)units[ii];
			            GameApp game = GameApp.getInstance();
						// --- pick a new target when the current one is gone, out of range or blocked ---
				        if (unit.kind == 1 || unit.kind == 3 || unit.kind == 2) {
				            // Kinds 1 to 3 keep a target while it is live, within
				            // baseValues[level] of the unit's cell centre and has a clear path.
				            // Otherwise they take the first entity in tempOrder that passes the
				            // same tests, or none.
				            if (unit.targetIndex < 0 
				            	|| !(game.isLive(unit.targetIndex)) 
				            	|| !GameScreen.isWithinRadius(game.getX(unit.targetIndex) >> 10, game.getY(unit.targetIndex) >> 10, columnToX(unit.gridIndex), rowToY(unit.gridIndex), unit.baseValues[unit.level]) 
				            	|| !GameScreen.isPathClear(game.getX(unit.targetIndex) >> 10, game.getY(unit.targetIndex) >> 10, columnToX(unit.gridIndex), rowToY(unit.gridIndex), false)
				            	) {
				            	unit.targetIndex = -1;
								for (int jj = 0; jj < GameWorld.entityCount; jj++) {
									int defendingPos = GameWorld.tempOrder[jj];
									if (defendingPos < GameWorld.entityCount && 
										game.isLive(defendingPos) && 
										GameScreen.isWithinRadius(game.getX(defendingPos) >> 10, game.getY(defendingPos) >> 10, columnToX(unit.gridIndex), rowToY(unit.gridIndex), unit.baseValues[unit.level]) && 
										GameScreen.isPathClear(game.getX(defendingPos) >> 10, game.getY(defendingPos) >> 10, columnToX(unit.gridIndex), rowToY(unit.gridIndex), false)) {
										unit.targetIndex = defendingPos;
										break;
									}
								}
				            }
				        } else if (unit.kind == 0 || unit.kind == 4) {
				            // Kinds 0 and 4 keep a target while it is live and in range, with no
				            // path test. A new target must also not be a boss and must have a
				            // clear path from the unit's current position, not its cell. Finding
				            // one clears retargeted; finding none calls findNextStep.
				            if (unit.targetIndex < 0 
				            	|| !(game.isLive(unit.targetIndex)) 
				            	|| !GameScreen.isWithinRadius(game.getX(unit.targetIndex) >> 10, game.getY(unit.targetIndex) >> 10, columnToX(unit.gridIndex), rowToY(unit.gridIndex), unit.baseValues[unit.level])) {
				            	unit.targetIndex = -1;
								for (int jj = 0; jj < GameWorld.entityCount; jj++) {
									int defendingPos = GameWorld.tempOrder[jj];
									if (defendingPos < GameWorld.entityCount && 
										!(game.isBoss(defendingPos)) && 
										game.isLive(defendingPos) && 
										GameScreen.isWithinRadius(game.getX(defendingPos) >> 10, game.getY(defendingPos) >> 10, columnToX(unit.gridIndex), rowToY(unit.gridIndex), unit.baseValues[unit.level]) && 
										GameScreen.isPathClear(game.getX(defendingPos) >> 10, game.getY(defendingPos) >> 10, units[ii].posX >> 10, units[ii].posY >> 10, true)) {
										unit.targetIndex = defendingPos;
										unit.retargeted = false;
										break;
									}
								}
								// --- no target found ---
				            	if (unit.targetIndex == -1) {
				            		unit.findNextStep();
				            	}
				            }
							
				        }
				        // --- delegate movement to the unit ---
	        			((UnitMover)units[ii]).updateMovement(dt);
					}
					// Only units outside kinds 30 to 33 add to ticks; clearState sets ticks back
					// to zero.
					units[ii].ticks += dt;
				}
            }
            // A kind-32 event is removed once its active frame finishes, which also frees its
            // cell.
            if (units[ii].kind == 32 && units[ii].sprite.isAtEnd() && units[ii].sprite.frame == 1) {
            	getInstance().removeUnit(units[ii].gridIndex);
            } else {
            	ii++;
            }
        }
    }
    
    public static void clearState() {
    	// Zeroes ticks and drops every unit's target, so each unit picks a target again on its
    	// next update.
    	for (int ii = 0; ii < unitCount; ii++) {
			units[ii].ticks = 0;
			units[ii].targetIndex = -1;
		}
    }

    public static boolean isAllPlaced() {
        // True only when every unit sits exactly on its cell centre in fixed point and every unit
        // of kind 9 or below shows frame 0 or 1. With no units, the result is true.
        for (int ii = 0; ii < unitCount; ii++) {
            if (units[ii].posX != ((columnToX(units[ii].gridIndex)) << 10) || units[ii].posY != (((rowToY(units[ii].gridIndex)) << 10))) {
                return false;
            }
            if (units[ii].kind <= 9 && units[ii].sprite.frame != 0 && units[ii].sprite.frame != 1) { 
                return false;
            }
        }
        return true;
    }
	
	public static boolean isMaxLevel(int cell) {
		// Uses the same rule as getNextValue: when level + 1 is at or beyond capacity, no further
		// upgrade exists.
		if (getLevel(cell) + 1 < getCapacity(cell)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Built from frame sets 24, 25, 27 and 26; release gives these frame sets back.
	 */
	SequenceWalker topSprite, rightSprite, bottomSprite, leftSprite;  
	/**
	 * Indexed by map cell. Each entry holds the unit's slot in units, or -1 for an empty cell.
	 */
	private static int[] unitIndexByCell;
}
