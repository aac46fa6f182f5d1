/*
 * Decodes one scripted game event from a byte array and applies it to GameWorld, GameData and
 * GameScreen. The first byte selects a type, and the constructor reads that type's operands and
 * performs any immediate effect. Some types set finished in the constructor. Others keep operands
 * in args, and tick sets finished once a condition holds, such as gold, lives, unit or spell
 * counts, screen id, a countdown or a key press. The static active and pendingValue fields are
 * shared by all instances: while active is set, only types 1, 2 and 4 are processed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptEvent implements EventConfig {

	/**
	 * Read again by tick, so it chooses both the setup branch and the completion rule.
	 */
	private int type;
	public int targetIndex = -1;
	public byte[][] frames;
	public int argument;
	public int finished;
	/**
	 * Operands the constructor keeps for tick; they stay null for types that set none.
	 */
	private int[] args;
	/**
	 * A type 2 event reaching this stage clears active; -1 means no stage is pending.
	 */
	public static int pendingValue = -1;
	public static boolean active = false;
	/**
	 * Loaded on the first type 10 event and reused by later ones, this table turns dialog indices
	 * into string ids.
	 */
	private static int[] lookupTable;

	public ScriptEvent(byte[] bytes, int argument) {
		this.argument = argument;
		try {
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(bytes));
			type = stream.read();
			// While an event chain is active only stage, map and level setup events are handled
			if (active && type != 2 && type != 1 && type != 4) {
				// Skipped events are marked finished at once and change no state.
				finished = 1;
				stream.close();
				return;
			}
			switch (type) {
				// Dialog box: reads a speaker code, a dialog index into lookupTable and a flag,
				// where 0 switches to the tall game-over layout.
				case 10 : {
					GameWorld.menuOpen = true;
					if (lookupTable == null) {
						lookupTable = GameScreen.loadIntArray(621085130);
					}
					int speakerIndex = stream.readByte();
					String speakerName = getLabel(speakerIndex);
					int dialogIndex = stream.readByte();
					String dialogText = GameScreen.loadString(lookupTable[dialogIndex]);
					if (stream.readByte() == 0) {
						GameWorld.gameOver = true;
					}
					// The panel is three bold lines tall, or six lines plus 20 when gameOver is
					// set, and sits above twice the action button's height. E.g. a screen 240 wide
					// gives width 225 and x 7.
					int panelHeight = GameScreen.boldFont.getLineHeight() * 3;
					if (GameWorld.gameOver) {
						panelHeight = GameScreen.boldFont.getLineHeight() * 6 + 20;
					}
					int panelWidth = GameScreen.screenWidth - (GameScreen.screenWidth >> 4);
					int panelX = GameScreen.screenWidth - panelWidth >> 1;
					GameScreen.showTextBox(dialogText, speakerName, GameScreen.boldFont, panelX,
							GameScreen.screenHeight - panelHeight - (GameWorld.actionButton.getHeight() << 1),
							panelWidth, panelHeight);
					GameScreen.setSoftKeys(1);
					// args[0] is 1 only if this event was the one to set turnEnded, so tick
					// restores it only in that case.
					args = new int[1];
					if (GameWorld.turnEnded == false) {
						args[0] = 1;
					}
					GameWorld.turnEnded = true;
					GameScreen.cellY = 0;
					break;
				}
				case 2 : {
					GameData.eventStage = stream.readByte();
					GameWorld.canAct = false;
					if (active) {
						// Reaching the pending stage lifts the active gate and clears the pending
						// value.
						if (GameData.eventStage == pendingValue && pendingValue != -1) {
							active = false;
							pendingValue = -1;
						}
						// This runs after the reset check, so it shifts whatever pendingValue
						// holds by then.
						if (GameWorld.isSpecialMode
								&& GameData.eventStage == GameData.markerValue) {
							pendingValue = pendingValue - GameData.markerValue;
						}
					}
					finished = 1;
					break;
				}
				case 3 : {
					// Field 4 is a signed short and the rest are unsigned bytes. Field 3 is the
					// number of entries the group adds.
					GameData.fields = new int[8];
					for (int i = 0; i < 8; i++) {
						if (i == 4) {
							GameData.fields[i] = stream.readShort();
						} else {
							GameData.fields[i] = stream.readByte() & 255;
						}
					}
					int linkMode = GameData.fields[1];
					// The first group starts at 0. Later groups start at the previous group's
					// start when field 1 is 0, or at its end otherwise. E.g. spacing 500 and a
					// previous start of 1000 with 4 entries gives an end of 3000.
					if (GameData.groupIndex == 0) {
						GameData.groupStart[GameData.groupIndex] = 0;
					} else if (linkMode == 0) {
						GameData.groupStart[GameData.groupIndex] = GameData.groupStart[GameData.groupIndex - 1];
					} else {
						GameData.groupStart[GameData.groupIndex] = GameData.groupEnd[GameData.groupIndex - 1];
					}
					// Entries are spaced evenly from the group start. They fill the 32-slot arrays
					// from type 5, and entryCount runs on across groups.
					for (int j = 0; j < GameData.fields[3]; j++) {
						GameData.positions[GameData.entryCount] = GameData.groupStart[GameData.groupIndex]
								+ GameData.spacing * j;
						GameData.entryTypes[GameData.entryCount] = GameData.fields[0];
						GameData.entryIds[GameData.entryCount] = GameData.fields[2];
						// Time is field 4 times 10 here but times 1000 in type 6, and cost is
						// field 6 times 1000.
						GameData.entryTimes[GameData.entryCount] = GameData.fields[4] * 10;
						GameData.entryCounts[GameData.entryCount] = GameData.fields[5];
						GameData.entryCosts[GameData.entryCount] = GameData.fields[6] * 100 * 10;
						GameData.entryLevels[GameData.entryCount] = GameData.fields[7];
						GameData.entryCount++;
					}
					GameData.groupEnd[GameData.groupIndex] = GameData.groupStart[GameData.groupIndex]
							+ GameData.spacing * GameData.fields[3];
					GameData.groupIndex++;
					// Registers each id once in the five-slot type tables; a repeated id keeps its
					// first value and count.
					boolean typeKnown = false;
					for (int j = 0; j < GameData.typeCount; j++) {
						if (GameData.typeIds[j] == GameData.fields[2]) {
							typeKnown = true;
							break;
						}
					}
					if (!typeKnown) {
						GameData.typeIds[GameData.typeCount] = GameData.fields[2];
						GameData.typeValues[GameData.typeCount] = GameData.fields[4] * 10;
						GameData.typeCounts[GameData.typeCount] = GameData.fields[3];
						GameData.typeCount++;
					}
					int entryId = GameData.fields[2];
					int frameKey = GameScreen.toGameKey(entryId);
					GameScreen.loadFrameSet(frameKey, 0);
					// These ids load every frame set of the key, not only set 0.
					if (entryId == 10 || entryId == 11 || entryId == 12 || entryId == 13 || entryId == 16
							|| entryId == 15 || entryId == 14) {
						for (int l = 1; l < GameScreen.frameSetCounts[frameKey]; l++) {
							GameScreen.loadFrameSet(frameKey, l);
						}
					}
					GameScreen.setSoftKeys(-1);
					break;
				}
				case 5 : {
					// Starts a new layout. Spacing is the byte times 100, scaled by
					// spacingPercent, e.g. byte 20 at 150 percent gives 3000. Types 3 and 6 write
					// into the arrays allocated here.
					int rawSpacing = stream.readByte() & 255;
					GameData.spacing = rawSpacing * 100;
					GameData.spacing = GameData.spacing * GameWorld.spacingPercent / 100;
					GameData.entryCount = 0;
					GameData.typeCount = 0;
					GameData.groupIndex = 0;
					GameData.entryIds = new int[32];
					GameData.entryTimes = new int[32];
					GameData.entryTypes = new int[32];
					GameData.entryCounts = new int[32];
					GameData.entryCosts = new int[32];
					GameData.entryLevels = new int[32];
					GameData.positions = new int[32];
					GameData.typeIds = new int[5];
					GameData.typeValues = new int[5];
					GameData.typeCounts = new int[5];
					GameScreen.setSoftKeys(-1);
					break;
				}
				case 6 : {
					// Same as type 3, except that all ten fields are unsigned bytes, entry time is
					// field 4 times 1000 and bossSeen is cleared. Id 20 also loads frame set 29
					// for the flag sprite.
					GameWorld.bossSeen = false;
					GameData.fields = new int[10];
					for (int i = 0; i < 10; i++) {
						GameData.fields[i] = stream.readByte() & 255;
					}
					int linkMode = GameData.fields[1];
					if (GameData.groupIndex == 0) {
						GameData.groupStart[GameData.groupIndex] = 0;
					} else if (linkMode == 0) {
						GameData.groupStart[GameData.groupIndex] = GameData.groupStart[GameData.groupIndex - 1];
					} else {
						GameData.groupStart[GameData.groupIndex] = GameData.groupEnd[GameData.groupIndex - 1];
					}
					for (int j = 0; j < GameData.fields[3]; j++) {
						GameData.positions[GameData.entryCount] = GameData.groupStart[GameData.groupIndex]
								+ GameData.spacing * j;
						GameData.entryTypes[GameData.entryCount] = GameData.fields[0];
						GameData.entryIds[GameData.entryCount] = GameData.fields[2];
						GameData.entryTimes[GameData.entryCount] = GameData.fields[4] * 1000;
						GameData.entryCounts[GameData.entryCount] = GameData.fields[5];
						GameData.entryCosts[GameData.entryCount] = GameData.fields[6] * 100 * 10;
						GameData.entryLevels[GameData.entryCount] = GameData.fields[7];
						GameData.entryCount++;
					}
					GameData.groupEnd[GameData.groupIndex] = GameData.groupStart[GameData.groupIndex]
							+ GameData.spacing * GameData.fields[3];
					GameData.groupIndex++;
					boolean typeKnown = false;
					for (int j = 0; j < GameData.typeCount; j++) {
						if (GameData.typeIds[j] == GameData.fields[2]) {
							typeKnown = true;
							break;
						}
					}
					if (!typeKnown) {
						GameData.typeIds[GameData.typeCount] = GameData.fields[2];
						GameData.typeValues[GameData.typeCount] = GameData.fields[4] * 10;
						GameData.typeCounts[GameData.typeCount] = GameData.fields[3];
						GameData.typeCount++;
					}
					int frameKey = GameScreen.toGameKey(GameData.fields[2]);
					GameScreen.loadFrameSet(frameKey, 0);
					if (GameData.fields[2] == 20) {
						GameScreen.loadFrameSet(29, 0);
						GameWorld.flagSprite = new SequenceWalker(29, 0);
						GameWorld.flagSprite.autoDraw = false;
					}
					break;
				}
				case 1 : {
					// Reads a count and that many signed codes, then splits them into first and
					// second lists by GameData's tests. Codes matching neither test stay only in
					// codes, and a negative count throws and is caught below.
					byte mapCount = stream.readByte();
					GameData.codes = new int[mapCount];
					int firstCount = 0;
					int secondCount = 0;
					int[] firstTemp = new int[mapCount];
					int[] secondTemp = new int[mapCount];
					for (int i = 0; i < mapCount; i++) {
						byte mapValue = stream.readByte();
						GameData.codes[i] = mapValue;
						if (GameData.isFirstCode(mapValue)) {
							firstTemp[firstCount] = mapValue;
							firstCount++;
						} else if (GameData.isSecondCode(mapValue)) {
							secondTemp[secondCount] = mapValue;
							secondCount++;
						}
					}
					// The temporary arrays are sized for every code, so they are copied down to
					// the exact counts.
					GameData.firstCodes = new int[firstCount];
					for (int i = 0; i < firstCount; i++) {
						GameData.firstCodes[i] = firstTemp[i];
					}
					GameData.secondCodes = new int[secondCount];
					for (int i = 0; i < secondCount; i++) {
						GameData.secondCodes[i] = secondTemp[i];
					}
					GameData.fallbackCodes = new int[2];
					GameData.fallbackCodes[0] = 30;
					GameData.fallbackCodes[1] = 33;
					GameScreen.loadStringTables();
					finished = 1;
					break;
				}
				case 4 : {
					// Level setup skips three bytes and reads the level values. It then resets
					// gold to the start amount, every percentage modifier to 100, the bonuses to 0
					// and the wave index to -1.
					stream.readByte();
					stream.readByte();
					stream.readByte();
					GameData.startGold = stream.readByte();
					GameWorld.levelOption = stream.readByte();
					GameData.markerValue = stream.readByte();
					GameWorld.waveGoldBase = GameWorld.goldInterest = stream.readByte();
					GameWorld.waveExperience = stream.readByte();
					GameWorld.gold = GameData.startGold;
					GameApp.getInstance().currentWave = -1;
					GameWorld.bossHealthBonus = 0;
					GameWorld.flyerHealthBonus = 0;
					GameWorld.healthBonus = 0;
					GameWorld.speedPercent = 100;
					GameWorld.spacingPercent = 100;
					GameWorld.rewardPercent = 100;
					GameWorld.rateOre = 100;
					finished = 1;
					break;
				}
				case 13 : {
					// Each byte is unsigned. rateB subtracts from 100 while the other rates add,
					// so byte 15 gives rateA 115 and rateB 85.
					GameData.timeLimit = (stream.readByte() & 255) * 1000;
					GameData.bonusValue = (stream.readByte() & 255) * 20;
					GameData.costScale = (stream.readByte() & 255) * 100;
					GameData.rateA = 100 + (stream.readByte() & 255);
					GameData.rateB = 100 - (stream.readByte() & 255);
					GameData.rateC = 100 + (stream.readByte() & 255);
					GameData.rateD = 100 + (stream.readByte() & 255);
					finished = 1;
					break;
				}
				case 11 : {
					stream.readByte();
					finished = 1;
					break;
				}
				case 9 : {
					// Operands are read and discarded: a short follows only when the boolean is
					// false, and two shorts follow only when the byte is zero.
					if (!stream.readBoolean()) {
						stream.readShort();
					}
					if (stream.readByte() == 0) {
						stream.readShort();
						stream.readShort();
					}
					GameScreen.setSoftKeys(8);
					GameScreen.cellY = 0;
					break;
				}
				case 17 : {
					// Types 17, 24, 23, 19, 16 and 28 keep one signed byte for tick to compare
					// against; type 18 keeps two and type 21 keeps a short countdown.
					args = new int[1];
					args[0] = stream.readByte();
					break;
				}
				case 24 : {
					args = new int[1];
					args[0] = stream.readByte();
					break;
				}
				case 23 : {
					args = new int[1];
					args[0] = stream.readByte();
					break;
				}
				case 19 : {
					args = new int[1];
					args[0] = stream.readByte();
					break;
				}
				case 16 : {
					args = new int[1];
					args[0] = stream.readByte();
					break;
				}
				case 18 : {
					args = new int[2];
					args[0] = stream.readByte();
					args[1] = stream.readByte();
					break;
				}
				case 20 : {
					stream.readByte();
					stream.readBoolean();
					GameScreen.loadIntArray(621085116);
					finished = 1;
					break;
				}
				case 28 : {
					args = new int[1];
					args[0] = stream.readByte();
					break;
				}
				case 21 : {
					args = new int[1];
					args[0] = stream.readShort();
					break;
				}
				case 22 : {
					finished = 1;
					break;
				}
				case 12 : {
					// Progress is already 100 here, so the shared increment below does nothing for
					// this event.
					GameScreen.progressPercent = 100;
					break;
				}
				case 31 : {
					boolean enabled = stream.readBoolean();
					GameWorld.particlesEnabled = enabled;
					if (enabled) {
						int particleLimit = stream.readByte();
						GameWorld.maxParticles = particleLimit;
					}
					finished = 1;
					break;
				}
				case 25 : {
					int dirtyValue = stream.readInt();
					GameScreen.markDirty(dirtyValue);
					finished = 1;
					break;
				}
				case 26 : {
					int dirtyValue = stream.readInt();
					GameScreen.clearDirty(dirtyValue);
					finished = 1;
					break;
				}
				case 30 : {
					GameWorld.paused = true;
					break;
				}
			}
			// Each event that passes the gate and decodes without error adds 10 while progress is
			// below 100.
			if (GameScreen.progressPercent < 100) {
				GameScreen.progressPercent += 10;
			}
			stream.close();
		} catch (Exception e) {
			// Errors, including running out of bytes, are logged with the type. finished keeps
			// whatever value the case set before it failed.
			System.out.println(new StringBuffer().append("Error initialising event ")
					.append(type).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Types 5, 3 and 6 finish on the first call, and 8 and 12 do their action and finish. Type 19
	 * and type 9 have no completing branch here, and types finished in the constructor have no
	 * case.
	 */
	public final void tick(int delta) {
		switch (type) {
			case 5 : {
				finished = 1;
				break;
			}
			case 3 : {
				finished = 1;
				break;
			}
			case 6 : {
				finished = 1;
				break;
			}
			case 17 : {
				if (GameWorld.gold >= args[0]) {
					finished = 1;
				}
				break;
			}
			case 21 : {
				// The countdown loses delta on each call; e.g. 1000 with deltas of 300 finishes on
				// the fourth call.
				args[0] = args[0] - delta;
				if (args[0] <= 0) {
					finished = 1;
				}
				break;
			}
			case 16 : {
				if (GameWorld.lives <= args[0]) {
					finished = 1;
				}
				break;
			}
			case 8 : {
				GameScreen.dispatchCommand(103);
				finished = 1;
				break;
			}
			case 28 : {
				if (GameWorld.unitsBuilt >= args[0]) {
					finished = 1;
				}
				break;
			}
			case 24 : {
				if (GameWorld.spellsCast >= args[0]) {
					finished = 1;
				}
				break;
			}
			case 18 : {
				// args[1] multiplies the maximum as an integer, so 0 waits for health of at most
				// 0, while 1 holds at or below full health.
				if (GameApp.getInstance().getHealth(args[0]) <= args[1]
						* GameApp.getInstance().getMaxHealth(args[0])) {
					finished = 1;
				}
				break;
			}
			case 23 : {
				if (GameScreen.screenId == args[0]) {
					finished = 1;
				}
				break;
			}
			case 19 : {
				break;
			}
			case 12 : {
				GameWorld.canAct = true;
				GameApp.getInstance().spawnWave();
				GameScreen.dispatchCommand(124);
				finished = 1;
				break;
			}
			case 15 : {
				if (GameScreen.screenId == 122) {
					finished = 1;
				}
				break;
			}
			case 10 : {
				boolean keyMatch = false;
				// Any of three key codes moves the text box on by one page.
				if (GameScreen.isKeyDown(4194304) || GameScreen.isKeyDown(32768)
						|| GameScreen.isKeyDown(16777216)) {
					keyMatch = true;
				}
				if (keyMatch) {
					int newStart = GameScreen.firstRow + GameScreen.pageLines;
					// Last page shown: close the text box, otherwise scroll to the next page
					if (GameScreen.pageLines == GameScreen.lineCount - GameScreen.firstRow) {
						GameWorld.menuOpen = false;
						GameWorld.gameOver = false;
						GameScreen.acceptingInput = false;
						GameScreen.cellX = 0;
						GameScreen.cellY = 0;
						// Restores turnEnded only when the constructor recorded that this event
						// set it.
						if (args[0] == 1) {
							GameWorld.turnEnded = false;
						}
						GameWorld.paused = false;
						GameScreen.setSoftKeys(9);
						finished = 1;
					} else {
						// Scrolls a full page and shrinks the page to the lines left, so the last
						// page meets the close test. E.g. 10 lines at 4 per page show rows 0 and
						// 4, then 8 with 2 lines, then close.
						GameScreen.firstRow = newStart;
						if (GameScreen.lineCount - newStart < GameScreen.pageLines) {
							GameScreen.pageLines = GameScreen.lineCount - newStart;
						}
					}
				}
				break;
			}
			case 14 : {
				if (GameApp.getInstance().elapsedTime >= 0) {
					finished = 1;
				}
				break;
			}
			case 7 : {
				if (GameScreen.eventSignal) {
					// The signal is consumed and marked handled together, so a later type 7 event
					// waits for a new one.
					GameScreen.eventSignal = false;
					GameScreen.eventHandled = true;
					finished = 1;
				}
				break;
			}
			case 29 : {
				if (GameWorld.bossSeen) {
					finished = 1;
				}
				break;
			}
			case 30 : {
				if (GameApp.getInstance().finished) {
					finished = 1;
				}
				break;
			}
		}
	}

	/**
	 * Maps speaker codes 0 to 8 to loaded strings; any other code returns null, which becomes the
	 * text box's speaker.
	 */
	private static String getLabel(int code) {
		switch (code) {
			case 0 : {
				return GameScreen.loadString(570360447);
			}
			case 7 : {
				return GameScreen.loadString(570360389);
			}
			case 5 : {
				return GameScreen.loadString(570360383);
			}
			case 1 : {
				return GameScreen.loadString(570360276);
			}
			case 6 : {
				return GameScreen.loadString(570360371);
			}
			case 3 : {
				return GameScreen.loadString(570360382);
			}
			case 2 : {
				return GameScreen.loadString(570360325);
			}
			case 8 : {
				return GameScreen.loadString(570360486);
			}
			case 4 : {
				return GameScreen.loadString(570360444);
			}
		}
		return null;
	}

	/**
	 * Sets the stage at which a later type 2 event clears active; it does not set active itself.
	 */
	public static void setPendingValue(int value) {
		pendingValue = value;
	}
}
