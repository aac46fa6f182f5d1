/**
 * A map unit copies its per-level stats from GameData tables by type. Each frame, updateMovement
 * receives the elapsed time and moves, animates and deals damage according to mode. Modes 0 and 4
 * chase the target's bounding box and start an attack when they reach it; they walk home
 * afterwards, straight when the path is clear and otherwise cell by cell via nextCell and
 * findNextStep. Modes 1 and 2 stay put and only choose an attack animation facing the target.
 * Positions are fixed point with 10 fractional bits, so >> 10 gives pixels, and one map cell is 10
 * pixels. Damage waits in pendingTarget until a later sprite probe, and pendingState/pendingDir
 * remember the animation that later picks the idle frame.
 */
public final class UnitMover extends MapObject {
	/**
	 * The same object as the inherited sprite field, captured once after super runs; every frame
	 * and flag change below goes through it.
	 */
	final SequenceWalker SPRITE;
	/**
	 * A copy of the inherited gridIndex; UnitManager.columnToX and rowToY turn it into the home
	 * pixel coordinates the unit walks back to.
	 */
	final int unitIndex;
	/**
	 * The length of every per-level array, read from GameData.slots; level must stay below it or
	 * the lookups like pathCost[level] throw.
	 */
	int slots;
	/**
	 * Selects the branch in updateMovement: 0, 1, 2 and 4 have branches, and any other value does
	 * nothing each frame.
	 */
	int mode;
	int attackerKind;
	int[] scaledPathCost;
	int[] attackRange;
	/**
	 * A per-level cooldown: a new attack starts only once ticks exceeds attackSpeed[level], and
	 * starting one resets ticks to 0.
	 */
	int[] attackSpeed;
	/**
	 * homeX/homeY hold the pixel offset from the unit's position to the rectangle found by
	 * collectByType(4) at construction.
	 */
	int homeX;
	int homeY;
	/**
	 * The frame and flags of the first walk or attack animation since the last reset; -1 means
	 * none recorded. They decide which idle frame and mirroring are restored later.
	 */
	int pendingState;
	int pendingDir;
	/**
	 * The victim of an attack whose damage has not landed yet; -1 means none. Clearing it after
	 * the hit makes each swing damage only once.
	 */
	int pendingTarget = -1;
	/**
	 * Once set by a collision, the chase point becomes the target's own position instead of a
	 * bounding box corner; it stays set.
	 */
	boolean snapToTarget;
	
	public UnitMover(int type, int team, int newX, int newY)
	{
		super(type, 0, newX, newY, 0, team);
		SPRITE = sprite;
		unitIndex = gridIndex;
		// Type 3 shares mode 1 behaviour; every other type uses its own number as the mode.
		mode = type == 3 ? 1 : type;
		
		slots = GameData.slots;
		// pathCost is an inherited field; its entry for the current level, negated, is the amount
		// passed to app.damage in every mode.
		pathCost = new int[slots];
		scaledPathCost = new int[slots];		// base damage scaled with life level
		attackRange = new int[slots];
		attackSpeed = new int[slots];
		
		// collectByType fills the static SequenceWalker.rectOut buffer, so its entries must be
		// read right away, before another collect call overwrites them.
		SPRITE.collectByType(4);
		// posX is fixed point, so >> 10 converts it to pixels before subtracting from the
		// rectangle's pixel coordinate.
		homeX = SequenceWalker.rectOut[0] - (posX >> 10);
		homeY = SequenceWalker.rectOut[1] - (posY >> 10);
		level = 0;
		
		for (int i = 0; i < slots; i++)
		{
			pathCost[i] = GameData.unitPathCosts[type][i];
			// The multiplication runs before the division, so the percentage is not truncated
			// first; base 20 with lifeLevel 150 gives 20*150/100 = 30.
			scaledPathCost[i] = GameData.unitBaseDamage[type][i] * GameScreen.lifeLevel / 100;
			attackRange[i] = GameData.unitAttackRanges[type][i];	
			attackSpeed[i] = GameData.unitCooldowns[type][i];	
		}
		
		attackerKind = GameData.unitKinds[type];
		// Array assignment shares the reference, so baseValues and attackRange are one array and a
		// write through either shows in both.
		baseValues = attackRange;
		// The row of GameData.costsA is shared, not copied.
		costs = GameData.costsA[type];
		capacity = slots;
		
		// -1 marks that no animation has been recorded yet, so the first movement or attack sets
		// pendingState.
		pendingState = -1;
		pendingDir = -1;
	}
	
	
	// update unit behaviour
	final void updateMovement(int frameTime)
	{
		// The branches below read the inherited targetIndex, ticks, level, nextCell and bestCost.
		// Speeds use value*40960/1000*frameTime/distance: with distX 30, distY 40, distance 50 and
		// frameTime 16, siX = 1228*16/50 = 392 and siY = 1638*16/50 = 524 fixed-point units.
		GameApp app = GameApp.getInstance();

		if (mode == 0)		// in home position
		{
			// When a one-shot animation finishes, frame 4 returns to idle frame 0; any other frame
			// returns to idle frame 1.
			if (SPRITE.isAtEnd())
			{
				if (SPRITE.frame == 4)
				 SPRITE.setFrame(0, true);
				else
				 SPRITE.setFrame(1, true);
			}
			
			// While attack frame 4 or 5 plays, a type-2 probe decides the moment of impact. Damage
			// is applied only once rectOut[2] falls below Integer.MAX_VALUE, so it lands partway
			// through the swing, not at its start.
			if ((SPRITE.frame == 4 || SPRITE.frame == 5) && pendingTarget >= 0)
			{
				SPRITE.collectByType(2);
				if (SequenceWalker.rectOut[2] < Integer.MAX_VALUE) 
				{					
					app.damage(pendingTarget, -pathCost[level], attackerKind);	
					pendingTarget = -1;
				}
			}
			
			// A non-negative targetIndex means something to chase. Otherwise the unit heads home.
			if (targetIndex >= 0)			// a unit is in range
			{
				int siX = 0, siY = 0;
				
				int x = app.getRenderX(targetIndex);		// top left x of target unit bounding box
				int y = app.getRenderY(targetIndex);		// top left y of target unit bounding box
				int w = app.getShiftX(targetIndex);		// width of target unit bounding box
				int h = app.getShiftY(targetIndex);		// height of target unit bounding box
				
				// The chase point is the near corner of the target box: its right edge when the
				// target centre lies left of the unit, and its bottom edge when it lies above. The
				// getters are compared directly with posX, so they share its fixed-point scale.
				int tx = x, ty = y;
				if (app.getX(targetIndex) < posX) tx = x + w;
				if (app.getY(targetIndex) < posY) ty = y + h;
				if (snapToTarget)
				{
					tx = app.getX(targetIndex);
					ty = app.getY(targetIndex);
				}
				
				boolean mustAttack = false;
				// Standing inside the target box already counts as reached, so no step is taken
				// and the attack check below fires.
				if (posX >= x && posX <= x + w && posY >= y && posY <= y + h) mustAttack = true;
				
				int distX = (tx - posX) >> 10;
				int distY = (ty - posY) >> 10;		// distance between unit and target
				int distance = GameScreen.sqrt((distX * distX) + (distY * distY)); 	// distance as integer
								
				// calculate new position
				if (!mustAttack && distance > 0 && SPRITE.frame != 4 && SPRITE.frame != 5)
				{
					siX = (((distX * (10 * 4096) / 1000) * frameTime) / distance);
					siY = (((distY * (10 * 4096) / 1000) * frameTime) / distance);
					
					// bounding box check
					boolean out = false;
					// If the step would cross the chase point on either axis, the unit lands
					// exactly on it. This makes posX == tx && posY == ty true for the attack
					// check.
					if (posX > tx && posX + siX < tx) out = true;					
					else if (posX < tx && posX + siX > tx) out = true;	
					if (posY > ty && posY + siY < ty) out = true;					
					else if (posY < ty && posY + siY > ty) out = true;						
					if (out)
					{
						posX = tx;
						posY = ty;
					}		
				
					// move the unit
					else
					{
						posX += siX;
						posY += siY;						
					}
					
					// map collision check
					int c = ((posX >> 10) / 10);
					int r = ((posY >> 10) / 10);
					if (c >= GameWorld.mapCols || r >= GameWorld.mapRows || c < 0 || r < 0)
					{
						posX = app.getX(targetIndex);
						posY = app.getY(targetIndex);
						snapToTarget = true;
					}
					else
					{
						int mapIndex = r * GameWorld.mapCols + c;
						if (GameWorld.tileTerrain[mapIndex] == 3 || GameWorld.tileTerrain[mapIndex] == 4)
						{
							posX = app.getX(targetIndex);
							posY = app.getY(targetIndex);
							snapToTarget = true;
						}
					}
					SPRITE.setOffset(posX >> 10, posY >> 10);	
					
					// walk animation
					if (siY >= 0)
					{
						if (siX >= 0)
						{
							if (SPRITE.frame != 3 || SPRITE.flags != 2)
							 SPRITE.applyFrameAndReset(3, true, 2);
						}		
						else
						{
							if (SPRITE.frame != 3 || SPRITE.flags != 0)
							 SPRITE.applyFrameAndReset(3, true, 0);
						}						
					}
					else if (siY < 0)
					{
						if (siX >= 0)
						{
							if (SPRITE.frame != 2 || SPRITE.flags != 0)
							 SPRITE.applyFrameAndReset(2, true, 0);
						}						
						else
						{
							if (SPRITE.frame != 2 || SPRITE.flags != 2)
							 SPRITE.applyFrameAndReset(2, true, 2);
						}						
					}
					
					// The first walk frame is recorded so that arriving home can pick idle 0 after
					// frame 2 or idle 1 after frame 3, keeping the same flags.
					if (pendingState < 0)
					{
						pendingState = SPRITE.frame;
						pendingDir = SPRITE.flags;
					}
				}

				// attack
				if ((posX == tx && posY == ty || mustAttack) && ticks > attackSpeed[level] && SPRITE.frame != 4 && SPRITE.frame != 5) 		// if reached
				{
					// reached
					int di = (app.getX(targetIndex) - posX) >> 10;
					int dj = (app.getY(targetIndex) - posY) >> 10;
					
					if (dj >= 0)
					{						
						if (di >= 0)
						 SPRITE.applyFrameAndReset(5, false, 2);	
						else
						 SPRITE.applyFrameAndReset(5, false, 0);		
					}
					else	// attack up
					{
						if (di >= 0)
						 SPRITE.applyFrameAndReset(4, false, 0);		
						else if (di < 0)
						 SPRITE.applyFrameAndReset(4, false, 2);					
					}
					
					// Damage is deferred to the probe above; resetting ticks starts the cooldown.
					pendingTarget = targetIndex;
					ticks = 0;
				}
			}
			else			// no unit in range
			{							
				// With no target, an attack animation still playing is left to finish first.
				if (SPRITE.frame != 4 && SPRITE.frame != 5)			// do not disturb the attack animation
				{
					// isPathClear checks the straight line from the current pixel position to
					// home. If it fails, the unit follows the grid path in nextCell instead.
					if (GameScreen.isPathClear((posX >> 10), (posY >> 10), UnitManager.columnToX(unitIndex), UnitManager.rowToY(unitIndex), true))
					{
						// move back to the home position
						int dx = UnitManager.columnToX(unitIndex) - (posX >> 10); 			// X difference between unit and target
						int dy = UnitManager.rowToY(unitIndex) - (posY >> 10); 			// Y difference between unit and target
						int distance = GameScreen.sqrt((dx * dx) + (dy * dy)); 				// distance as integer
						if (distance > 0)
						{						
							// find object direction and update position
							int speedX = (((dx * (10 * 4096) / 1000) * frameTime) / distance);			// X speed towards target
							int speedY = (((dy * (10 * 4096) / 1000) * frameTime) / distance);			// Y speed towards target
							posX += speedX;
							posY += speedY;
							SPRITE.setOffset(posX >> 10, posY >> 10);	
							
							// pixel check
							int dChk = UnitManager.columnToX(unitIndex) - (posX >> 10); 			// X difference between unit and target
							int djChk = UnitManager.rowToY(unitIndex) - (posY >> 10); 			// Y difference between unit and target
							// Within 2 pixels of home the unit snaps exactly onto it, which keeps
							// later frames from overshooting.
							if (GameScreen.sqrt((dChk * dChk) + (djChk * djChk)) <= 2)			// back home
							{
								posX = UnitManager.columnToX(unitIndex) << 10;
								posY = UnitManager.rowToY(unitIndex) << 10;
								SPRITE.setOffset(posX >> 10, posY >> 10);	
								if (pendingState == 2)
								 SPRITE.applyFrameAndReset(0, true, pendingDir);
								else if (pendingState == 3)
								 SPRITE.applyFrameAndReset(1, true, pendingDir);						
							}					
							else			// walk animation
							{
								if (speedY > 0)
								{
									if (speedX >= 0)
									{
										if (SPRITE.frame != 3 || SPRITE.flags != 2)
										 SPRITE.applyFrameAndReset(3, true, 2);
									}		
									else
									{
										if (SPRITE.frame != 3 || SPRITE.flags != 0)
										 SPRITE.applyFrameAndReset(3, true, 0);
									}						
								}
								else if (speedY <= 0)
								{
									if (speedX >= 0)
									{
										if (SPRITE.frame != 2 || SPRITE.flags != 0)
										 SPRITE.applyFrameAndReset(2, true, 0);
									}						
									else
									{
										if (SPRITE.frame != 2 || SPRITE.flags != 2)
										 SPRITE.applyFrameAndReset(2, true, 2);
									}						
								}	
							}												 			
						}
						else if (posX != UnitManager.columnToX(unitIndex) << 10 && posY != UnitManager.rowToY(unitIndex) << 10)		// no distance
						{
							posX = UnitManager.columnToX(unitIndex) << 10;
							posY = UnitManager.rowToY(unitIndex) << 10;
							SPRITE.setOffset(posX >> 10, posY >> 10);	
							if (pendingState == 2)
							 SPRITE.applyFrameAndReset(0, true, pendingDir);
							else if (pendingState == 3)
							 SPRITE.applyFrameAndReset(1, true, pendingDir);	
						}									
					}
					else
					{
						// nextCell is a row-major index whose row width is
						// distanceField[0].length, and the point is column*10-5 and row*10-5
						// pixels. With width 10, nextCell 23 gives column 3, row 2, so tx 25 and
						// ty 15.
						int tx = ((nextCell % GameScreen.distanceField[0].length) * 10) - 5;		// X location of target cell
						int ty = ((nextCell / GameScreen.distanceField[0].length) * 10) - 5;		// Y location of target cell
						
						// move unit
						tx <<= 10;
						ty <<= 10;
						
						int dx = (tx - posX) >> 10;			// X difference between unit and target
						int dy = (ty - posY) >> 10;			// Y difference between unit and target
						int distance = GameScreen.sqrt((dx * dx) + (dy * dy)); 		// distance as integer
						
						// find object direction and update position
						int speedX = (((dx * (10 * 4096) / 1000) * frameTime) / distance);			// X speed towards target
						int speedY = (((dy * (10 * 4096) / 1000) * frameTime) / distance);			// Y speed towards target
						posX += speedX;
						posY += speedY;
						SPRITE.setOffset(posX >> 10, posY >> 10);	
						
						// pixel check
						int dChk = (tx - posX) >> 10;			// X difference between unit and target
						int djChk = (ty - posY) >> 10;			// Y difference between unit and target
						// Reaching the cell within 2 pixels either advances to the next cell
						// through findNextStep or, when bestCost is 0, ends the walk by snapping
						// home.
						if (GameScreen.sqrt((dChk * dChk) + (djChk * djChk)) <= 2)
						{
							if (bestCost != 0) findNextStep();
							else
							{
								posX = UnitManager.columnToX(unitIndex) << 10;
								posY = UnitManager.rowToY(unitIndex) << 10;
								SPRITE.setOffset(posX >> 10, posY >> 10);	
								if (pendingState == 2)
								 SPRITE.applyFrameAndReset(0, true, pendingDir);
								else if (pendingState == 3)
								 SPRITE.applyFrameAndReset(1, true, pendingDir);	
							}
						}							
						else			// walk animation
						{
							if (speedY > 0)
							{
								if (speedX >= 0)
								{
									if (SPRITE.frame != 3 || SPRITE.flags != 2)
									 SPRITE.applyFrameAndReset(3, true, 2);
								}		
								else
								{
									if (SPRITE.frame != 3 || SPRITE.flags != 0)
									 SPRITE.applyFrameAndReset(3, true, 0);
								}						
							}
							else if (speedY <= 0)
							{
								if (speedX >= 0)
								{
									if (SPRITE.frame != 2 || SPRITE.flags != 0)
									 SPRITE.applyFrameAndReset(2, true, 0);
								}						
								else
								{
									if (SPRITE.frame != 2 || SPRITE.flags != 2)
									 SPRITE.applyFrameAndReset(2, true, 2);
								}						
							}	
						}
					}				
				}
			}
		}
		
		else if (mode == 1)		// attack up
		{
			// In this mode damage is applied at the end of attack frames 2 to 5, not by a probe.
			// Each of those frames then chains into a follow-up one-shot frame (2 to 6, 3 to 7, 4
			// to 8, 5 to 9). Frames 6 and 7 end in idle 0, and 8 and 9 end in idle 1.
			if (SPRITE.isAtEnd())
			{
				if (targetIndex >= 0 && (SPRITE.frame == 2 || SPRITE.frame == 3 || SPRITE.frame == 4 || SPRITE.frame == 5))
				 app.damage(targetIndex, -pathCost[level], attackerKind);	 // damage target unit
				
				if (SPRITE.frame == 6 || SPRITE.frame == 7) SPRITE.setFrame(0, true);
				else if (SPRITE.frame == 8 || SPRITE.frame == 9) SPRITE.setFrame(1, true);
				else if (SPRITE.frame == 2) SPRITE.setFrame(6, false);
				else if (SPRITE.frame == 3) SPRITE.setFrame(7, false);
				else if (SPRITE.frame == 4) SPRITE.setFrame(8, false);
				else if (SPRITE.frame == 5) SPRITE.setFrame(9, false);
			}			
				
			if (targetIndex >= 0)			// a unit is in range
			{				
				int dI = (app.getX(targetIndex) - posX) >> 10;
				// The added 1024 shifts the vertical difference by one pixel before truncation. A
				// target 500 units above gives (-500+1024)>>10 = 0 and counts as level, where
				// -500>>10 would be -1.
				int dJ = (app.getY(targetIndex) - posY + 1024) >> 10;		// distance between unit and target
					
				// attack
				if (ticks > attackSpeed[level] && SPRITE.frame != 2 && SPRITE.frame != 4)
				{
					// The unit picks one of four attack frames by quadrant and by which axis
					// dominates. Below or level, a larger horizontal gap plays 4 and otherwise 5;
					// above, it plays 2 and otherwise 3. Flags mirror by side: dI 5, dJ 2 gives
					// frame 4 with flags 2.
					if (dJ >= 0)
					{						
						if (dI >= 0)
						{
							if (dI > dJ) SPRITE.applyFrameAndReset(4, false, 2);	
							else SPRITE.applyFrameAndReset(5, false, 2);		
						}
						else
						{
							if ((-dI) > dJ) SPRITE.applyFrameAndReset(4, false, 0);		
							else if (dI < dJ) SPRITE.applyFrameAndReset(5, false, 0);					
						}
					}
					else	// attack up
					{
						if (dI >= 0)
						{
							if (dI > (-dJ)) SPRITE.applyFrameAndReset(2, false, 0);		
							else SPRITE.applyFrameAndReset(3, false, 0);	
						}
						else	// attack up
						{
							if (dI < dJ) SPRITE.applyFrameAndReset(2, false, 2);		
							else SPRITE.applyFrameAndReset(3, false, 2);					
						}	
					}
					ticks = 0;	
					
					// The first attack frame is kept so that losing the target restores the
					// matching idle frame.
					if (pendingState < 0)
					{
						pendingState = SPRITE.frame;
						pendingDir = SPRITE.flags;
					}
				}
			}				
			else				// no unit in range
			{
				// The idle frame is restored only when the recorded frame was 2 (idle 0) or 4
				// (idle 1). Clearing pendingState lets the next attack record afresh.
				if (pendingState == 2)
				 SPRITE.applyFrameAndReset(0, true, pendingDir);
				else if (pendingState == 4)
				 SPRITE.applyFrameAndReset(1, true, pendingDir);	
				pendingState = -1;
			}				
		}
		
		else if (mode == 2)		// attack down
		{
			if (SPRITE.isAtEnd())
			{
				if (SPRITE.frame == 4)
				 SPRITE.setFrame(0, true);
				else
				 SPRITE.setFrame(1, true);
			}
			
			// As in mode 0, a pending hit waits for the type-2 probe before damage is applied.
			if ((SPRITE.frame == 4 || SPRITE.frame == 5) && pendingTarget >= 0)
			{
				SPRITE.collectByType(2);
				if (SequenceWalker.rectOut[2] < Integer.MAX_VALUE) 
				{					
					app.damage(pendingTarget, -pathCost[level], attackerKind);	
					pendingTarget = -1;
				}
			}
			
			if (targetIndex >= 0)			// a unit is in range
			{				
				int dI = (app.getX(targetIndex) - posX) >> 10;
				int dJ = (app.getY(targetIndex) - posY + 1024) >> 10;		// distance between unit and target
					
				// The unit never moves; it only chooses frame 5 for targets level or below and
				// frame 4 for targets above, mirrored by side.
				if (ticks > attackSpeed[level] && SPRITE.frame != 4 && SPRITE.frame != 5)
				{
					if (dJ >= 0)
					{						
						if (dI >= 0) 
						 SPRITE.applyFrameAndReset(5, false, 2);	
						else
						 SPRITE.applyFrameAndReset(5, false, 0);		
					}
					else	// attack up
					{
						if (dI >= 0) SPRITE.applyFrameAndReset(4, false, 0);		
						else if (dI < 0) SPRITE.applyFrameAndReset(4, false, 2);					
					}
					
					ticks = 0;	
					// The victim is stored here because the probe that applies damage may run on a
					// later frame, after targetIndex has changed.
					pendingTarget = targetIndex;
					
					if (pendingState < 0)
					{
						pendingState = SPRITE.frame;
						pendingDir = SPRITE.flags;
					}
				}
			}				
			else				// no unit in range
			{
				// A recorded frame 4 restores idle 0, and frame 5 restores idle 1; other values
				// restore nothing.
				if (pendingState == 4)
				 SPRITE.applyFrameAndReset(0, true, pendingDir);
				else if (pendingState == 5)
				 SPRITE.applyFrameAndReset(1, true, pendingDir);	
				pendingState = -1;
			}				
		}
		
		else if (mode == 4)		// waiting to move back home
		{
			// This mode repeats mode 0's chase, attack and walk-home logic, and differs only in
			// the extra call on impact.
			if (SPRITE.isAtEnd())
			{
				if (SPRITE.frame == 4)
				 SPRITE.setFrame(0, true);
				else
				 SPRITE.setFrame(1, true);
			}
			
			if ((SPRITE.frame == 4 || SPRITE.frame == 5) && pendingTarget >= 0)
			{
				SPRITE.collectByType(2);
				if (SequenceWalker.rectOut[2] < Integer.MAX_VALUE) 
				{					
					app.damage(pendingTarget, -pathCost[level], attackerKind);	
					// On impact the victim also gets app.setSpeed with this unit's level as the
					// value, alongside the damage.
					app.setSpeed(pendingTarget, level);
					pendingTarget = -1;
				}
			}
			
			if (targetIndex >= 0)			// a unit is in range
			{
				int siX = 0, siY = 0;
				
				int x = app.getRenderX(targetIndex);		// top left x of target unit bounding box
				int y = app.getRenderY(targetIndex);		// top left y of target unit bounding box
				int w = app.getShiftX(targetIndex);		// width of target unit bounding box
				int h = app.getShiftY(targetIndex);		// height of target unit bounding box
				
				int tx = x, ty = y;
				if (app.getX(targetIndex) < posX) tx = x + w;
				if (app.getY(targetIndex) < posY) ty = y + h;
				
				if (snapToTarget)
				{
					tx = app.getX(targetIndex);
					ty = app.getY(targetIndex);
				}
				
				boolean mustAttack = false;
				// Inside the target box the attack fires without moving, as in mode 0.
				if (posX >= x && posX <= x + w && posY >= y && posY <= y + h) mustAttack = true;
				
				int distX = (tx - posX) >> 10;
				int distY = (ty - posY) >> 10;		// distance between unit and target
				int distance = GameScreen.sqrt((distX * distX) + (distY * distY)); 	// distance as integer
								
				// calculate new position
				if (!mustAttack && distance > 0 && SPRITE.frame != 4 && SPRITE.frame != 5)
				{
					siX = (((distX * (10 * 4096) / 1000) * frameTime) / distance);
					siY = (((distY * (10 * 4096) / 1000) * frameTime) / distance);
					
					// bounding box check
					boolean out = false;
					if (posX > tx && posX + siX < tx) out = true;					
					else if (posX < tx && posX + siX > tx) out = true;	
					if (posY > ty && posY + siY < ty) out = true;					
					else if (posY < ty && posY + siY > ty) out = true;						
					if (out)
					{
						posX = tx;
						posY = ty;
					}		
				
					// move the unit
					else
					{
						posX += siX;
						posY += siY;						
					}
					
					// map collision check
					int c = ((posX >> 10) / 10);
					int r = ((posY >> 10) / 10);
					// An off-map cell or terrain 3/4 moves the unit onto the target and makes the
					// target position the chase point from then on.
					if (c >= GameWorld.mapCols || r >= GameWorld.mapRows || c < 0 || r < 0)
					{
						posX = app.getX(targetIndex);
						posY = app.getY(targetIndex);
						snapToTarget = true;
					}
					else
					{
						int mapIndex = r * GameWorld.mapCols + c;
						if (GameWorld.tileTerrain[mapIndex] == 3 || GameWorld.tileTerrain[mapIndex] == 4)
						{
							posX = app.getX(targetIndex);
							posY = app.getY(targetIndex);
							snapToTarget = true;
						}
					}
					SPRITE.setOffset(posX >> 10, posY >> 10);	
					
					// walk animation
					if (siY >= 0)
					{
						if (siX >= 0)
						{
							if (SPRITE.frame != 3 || SPRITE.flags != 2)
							 SPRITE.applyFrameAndReset(3, true, 2);
						}		
						else
						{
							if (SPRITE.frame != 3 || SPRITE.flags != 0)
							 SPRITE.applyFrameAndReset(3, true, 0);
						}						
					}
					else if (siY < 0)
					{
						if (siX >= 0)
						{
							if (SPRITE.frame != 2 || SPRITE.flags != 0)
							 SPRITE.applyFrameAndReset(2, true, 0);
						}						
						else
						{
							if (SPRITE.frame != 2 || SPRITE.flags != 2)
							 SPRITE.applyFrameAndReset(2, true, 2);
						}						
					}
					
					// Only the first movement since construction sets pendingState here; mode 4
					// never clears it.
					if (pendingState < 0)
					{
						pendingState = SPRITE.frame;
						pendingDir = SPRITE.flags;
					}
				}

				// attack
				if ((posX == tx && posY == ty || mustAttack) && ticks > attackSpeed[level] && SPRITE.frame != 4 && SPRITE.frame != 5) 		// if reached
				{
					// reached
					int di = (app.getX(targetIndex) - posX) >> 10;
					int dj = (app.getY(targetIndex) - posY) >> 10;
					
					if (dj >= 0)
					{						
						if (di >= 0)
						 SPRITE.applyFrameAndReset(5, false, 2);	
						else
						 SPRITE.applyFrameAndReset(5, false, 0);		
					}
					else	// attack up
					{
						if (di >= 0)
						 SPRITE.applyFrameAndReset(4, false, 0);		
						else if (di < 0)
						 SPRITE.applyFrameAndReset(4, false, 2);					
					}
					
					pendingTarget = targetIndex;
					ticks = 0;
				}
			}
			else			// no unit in range
			{							
				if (SPRITE.frame != 4 && SPRITE.frame != 5)			// do not disturb the attack animation
				{
					// Home is reached by a straight walk when the line is clear; otherwise
					// nextCell steps are followed.
					if (GameScreen.isPathClear((posX >> 10), (posY >> 10), UnitManager.columnToX(unitIndex), UnitManager.rowToY(unitIndex), true))
					{
						// move back to the home position
						int dx = UnitManager.columnToX(unitIndex) - (posX >> 10); 			// X difference between unit and target
						int dy = UnitManager.rowToY(unitIndex) - (posY >> 10); 			// Y difference between unit and target
						int distance = GameScreen.sqrt((dx * dx) + (dy * dy)); 				// distance as integer
						if (distance > 0)
						{						
							// find object direction and update position
							int speedX = (((dx * (10 * 4096) / 1000) * frameTime) / distance);			// X speed towards target
							int speedY = (((dy * (10 * 4096) / 1000) * frameTime) / distance);			// Y speed towards target
							posX += speedX;
							posY += speedY;
							SPRITE.setOffset(posX >> 10, posY >> 10);	
							
							// pixel check
							int dChk = UnitManager.columnToX(unitIndex) - (posX >> 10); 			// X difference between unit and target
							int djChk = UnitManager.rowToY(unitIndex) - (posY >> 10); 			// Y difference between unit and target
							// The 2-pixel tolerance absorbs the truncation in the speed formula,
							// so the final snap places the unit exactly home.
							if (GameScreen.sqrt((dChk * dChk) + (djChk * djChk)) <= 2)			// back home
							{
								posX = UnitManager.columnToX(unitIndex) << 10;
								posY = UnitManager.rowToY(unitIndex) << 10;
								SPRITE.setOffset(posX >> 10, posY >> 10);	
								if (pendingState == 2)
								 SPRITE.applyFrameAndReset(0, true, pendingDir);
								else if (pendingState == 3)
								 SPRITE.applyFrameAndReset(1, true, pendingDir);						
							}					
							else			// walk animation
							{
								if (speedY > 0)
								{
									if (speedX >= 0)
									{
										if (SPRITE.frame != 3 || SPRITE.flags != 2)
										 SPRITE.applyFrameAndReset(3, true, 2);
									}		
									else
									{
										if (SPRITE.frame != 3 || SPRITE.flags != 0)
										 SPRITE.applyFrameAndReset(3, true, 0);
									}						
								}
								else if (speedY <= 0)
								{
									if (speedX >= 0)
									{
										if (SPRITE.frame != 2 || SPRITE.flags != 0)
										 SPRITE.applyFrameAndReset(2, true, 0);
									}						
									else
									{
										if (SPRITE.frame != 2 || SPRITE.flags != 2)
										 SPRITE.applyFrameAndReset(2, true, 2);
									}						
								}	
							}												 			
						}
						else if (posX != UnitManager.columnToX(unitIndex) << 10 && posY != UnitManager.rowToY(unitIndex) << 10)		// no distance
						{
							posX = UnitManager.columnToX(unitIndex) << 10;
							posY = UnitManager.rowToY(unitIndex) << 10;
							SPRITE.setOffset(posX >> 10, posY >> 10);	
							if (pendingState == 2)
							 SPRITE.applyFrameAndReset(0, true, pendingDir);
							else if (pendingState == 3)
							 SPRITE.applyFrameAndReset(1, true, pendingDir);	
						}									
					}
					else
					{
						// This uses the same row-major cell-to-pixel conversion as mode 0:
						// column*10-5, row*10-5.
						int tx = ((nextCell % GameScreen.distanceField[0].length) * 10) - 5;		// X location of target cell
						int ty = ((nextCell / GameScreen.distanceField[0].length) * 10) - 5;		// Y location of target cell
						
						// move unit
						tx <<= 10;
						ty <<= 10;
						
						int dx = (tx - posX) >> 10;			// X difference between unit and target
						int dy = (ty - posY) >> 10;			// Y difference between unit and target
						int distance = GameScreen.sqrt((dx * dx) + (dy * dy)); 		// distance as integer
						
						// find object direction and update position
						int speedX = (((dx * (10 * 4096) / 1000) * frameTime) / distance);			// X speed towards target
						int speedY = (((dy * (10 * 4096) / 1000) * frameTime) / distance);			// Y speed towards target
						posX += speedX;
						posY += speedY;
						SPRITE.setOffset(posX >> 10, posY >> 10);	
						
						// pixel check
						int dChk = (tx - posX) >> 10;			// X difference between unit and target
						int djChk = (ty - posY) >> 10;			// Y difference between unit and target
						if (GameScreen.sqrt((dChk * dChk) + (djChk * djChk)) <= 2)
						{
							// A non-zero bestCost means the path continues and findNextStep picks
							// the next cell; zero ends it at home.
							if (bestCost != 0) findNextStep();
							else
							{
								posX = UnitManager.columnToX(unitIndex) << 10;
								posY = UnitManager.rowToY(unitIndex) << 10;
								SPRITE.setOffset(posX >> 10, posY >> 10);	
								if (pendingState == 2)
								 SPRITE.applyFrameAndReset(0, true, pendingDir);
								else if (pendingState == 3)
								 SPRITE.applyFrameAndReset(1, true, pendingDir);	
							}
						}							
						else			// walk animation
						{
							if (speedY > 0)
							{
								if (speedX >= 0)
								{
									if (SPRITE.frame != 3 || SPRITE.flags != 2)
									 SPRITE.applyFrameAndReset(3, true, 2);
								}		
								else
								{
									if (SPRITE.frame != 3 || SPRITE.flags != 0)
									 SPRITE.applyFrameAndReset(3, true, 0);
								}						
							}
							else if (speedY <= 0)
							{
								if (speedX >= 0)
								{
									if (SPRITE.frame != 2 || SPRITE.flags != 0)
									 SPRITE.applyFrameAndReset(2, true, 0);
								}						
								else
								{
									if (SPRITE.frame != 2 || SPRITE.flags != 2)
									 SPRITE.applyFrameAndReset(2, true, 2);
								}						
							}	
						}
					}				
				}
			}
		}
	}
	
}
