/*
 * Runs a small set of animated menu overlays drawn over the game view. Three Movie entries are
 * loaded once into the entriesById cache, and the ones currently drawn sit in the activeItems
 * Vector. onScreenChange adds or removes entries for each screen code. setupSlots puts icons on
 * the selector's tracks, while setupButtons and fillSlot pick the pointer's segment and write text
 * and images into its tracks. updateItems advances every active movie on each tick and uses the
 * phase that setState derives (state % 3) to step to the next segment or run the key stored by
 * handleKey. The constructor must run first, since it loads every icon and creates activeItems.
 * getEntry and removeEntry read the cache without a null check, so addEntry must have built it
 * before they are called.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ItemMenu {
  /**
   * Spell icons returned by imageFor for codes 30 to 33.
   */
  private static GameScreen iconSpellA = null;
  private static GameScreen iconSpellB = null;
  private static GameScreen iconSpellC = null;
  private static GameScreen iconSpellD = null;

  /**
   * Phase of the selector entry (second id), set by setState to 0, 1 or 2 from state % 3. It is -1
   * until then and after clearItems. Phase 2 means locked: updateItems then runs the command
   * stored in lastKey.
   */
  private static int selectorState = -1;
  /**
   * Phase of the pointer entry (third id), set the same way as selectorState. clearItems does not
   * reset it.
   */
  private static int pointerState = -1;
  private static Hashtable entriesById = null; // Stores Resources of items that
                                               // have been loaded into memory
  private static Vector activeItems; // active entries on the screen
  /**
   * Key stored by handleKey. updateItems reads it once the locked selector finishes, passes it to
   * dispatchCommand and then sets it back to -1, so each key runs only once.
   */
  private static int lastKey = -1;
  /**
   * setupSlots sets this to the slot count and uses it to index stateSteps, which only has entries
   * for 0 to 5.
   */
  private static int mode = 0; // number of items at the screen

  // Resource IDs of items that can be loaded into memory
  private static int[] entryIds = new int[] { 50332088, 50332089, 50332090, };

  /**
   * Every field is static, so each construction reloads every icon and replaces activeItems with
   * an empty Vector, which drops any entries on screen. It also loads none of the slotImage
   * fields.
   */
  public ItemMenu() {
    activeItems = new Vector(); // set up items-on-screen Vector
    // Upper-row icons
    iconBack = new GameScreen(
        GameScreen.loadResource(33555062));
    iconForward = new GameScreen(
        GameScreen.loadResource(33555076));

    // Lower-row icons
    iconUp = new GameScreen(GameScreen
        .loadResource(33554964));
    iconDown = new GameScreen(GameScreen
        .loadResource(33554937));
    iconStop = new GameScreen(GameScreen
        .loadResource(33555032));
    iconAttack = new GameScreen(GameScreen
        .loadResource(33554946));
    iconItem = new GameScreen(
        GameScreen.loadResource(33555105));
    iconHeal = new GameScreen(
        GameScreen.loadResource(33554922));
    iconMagic = new GameScreen(GameScreen
        .loadResource(33555108));
    iconWait =
        new GameScreen(GameScreen.loadResource(33555010));
    iconEmpty = new GameScreen(GameScreen
        .loadResource(33554897));

    // Setup icons used in game
    iconSpellC = new GameScreen(GameScreen
        .loadResource(33555096));
    iconSpellA = new GameScreen(GameScreen
        .loadResource(33555070));
    iconSpellB = new GameScreen(GameScreen
        .loadResource(33554981));
    iconSpellD = new GameScreen(GameScreen
        .loadResource(33554906));
    iconTop = new GameScreen(
        GameScreen.loadResource(33555018));
    iconBottom = new GameScreen(
        GameScreen.loadResource(33555008));
    iconSide =
        new GameScreen(GameScreen.loadResource(33555085));
    iconLeft =
        new GameScreen(GameScreen.loadResource(33555094));
    iconRight =
        new GameScreen(GameScreen.loadResource(33555011));
  }

  /**
   * Creates a Hashtable of Resources so they don't have to be loaded
   * in repeatedly.
   */
  private static void initEntries() {
    // Each id is loaded once and placed at the screen centre. A load that throws is skipped, so
    // that id has no cache entry, and getEntry later returns null for it until addEntry loads it.
    entriesById = new Hashtable();
    for (int x = 0; x < entryIds.length; x++) {
      try {
        Movie mv = new Movie(entryIds[x]);
        // The shift halves the size, e.g. a width of 240 gives posX 120.
        mv.posX = GameScreen.screenWidth >> 1;
        mv.posY = GameScreen.screenHeight >> 1;
        entriesById.put(new Integer(entryIds[x]), mv);
      } catch (Exception ex) {
        // resource load fail
      }
    }
  }

  /**
   * Updates all the Tracks of items that are active on the
   * screen.
   */
  public static void updateItems(int tickCount) {
    // A null check only. The constructor and addEntry are what create the Vector.
    if (activeItems != null) {
      for (int i = 0; i < activeItems.size(); i++) {
        Movie mv = (Movie) activeItems.elementAt(i);

        // addEntry always puts the cached Movie into activeItems, so mv2 is the same object as mv.
        // Re-centring it on every tick keeps the selector in line with the view size and menu
        // offset, e.g. a 240x200 view with menuOffsetY 10 gives (120, 110).
        if (mv.resourceId == 50332089) {
          // keep the selector centred on the view
          int centerX = GameWorld.viewWidth / 2;
          int centerY = GameWorld.viewHeight / 2 + GameScreen.menuOffsetY;

          Movie mv2 = (Movie) entriesById.get(new Integer(50332089));
          if (mv2 != null) {
            try {
              mv2.posX = centerX;
              mv2.posY = centerY;
            } catch (Exception ex) {
            }
          }
        }

        // The segment chaining below runs only on ticks where advance returns true.
        if (mv.advance(tickCount)) {
          if (mv.resourceId == 50332088) {
            // The opening entry moves from segment 0 to segment 1 once. No other branch moves it
            // after that.
            if (mv.index == 0) {
              setState(50332088, 1);
            }
          } else if (mv.resourceId == 50332089) {
            int current = mv.index;
            if (selectorState == 0) {
              // Phase 0 steps to the next segment, e.g. index 3 becomes 4, and 4 % 3 = 1 sets
              // phase 1. The entry then waits there until handleKey locks it.
              setState(50332089, current + 1);
            }
            // the selection has been locked, run the pending command
            else if (selectorState == 2) {
              // Keys 101 and 121 clear activeItems in the middle of the loop, which ends the for
              // loop after this element. dispatchCommand still runs afterwards for every key,
              // these two included.
              switch (lastKey) {
                case 101: {
                  GameScreen.reset();
                  clearItems();
                  break;
                }
                case 121:
                  // The selected index goes to selectTarget when the previous screen was 109, and
                  // to selectUnit otherwise.
                  if (GameScreen.previousState == 109) {
                    GameWorld.selectTarget(GameScreen
                        .getSelectedIndex());
                  } else {
                    GameWorld
                        .selectUnit(GameScreen.getSelectedIndex());
                  }

                  GameScreen.reset();
                  clearItems();
                  break;
                default:
                  break;
              }
              GameScreen.dispatchCommand(lastKey);
              lastKey = -1;
            }
          } else if (mv.resourceId == 50332090) {
            int current = mv.index;
            if (pointerState == 0) {
              // The pointer steps from phase 0 to phase 1. The cursor is then centred on repeat
              // track 15, e.g. x 40 and width 60 give a cursor x of 70.
              setState(50332090, current + 1);
              ActionTrack tr = getEntry(50332090)
                  .getRepeatTrack(15);
              GameScreen.cursor
                  .setPosition(tr.getX()
                      + (tr.getWidth() >> 1), tr.getY()
                      + (tr.getHeight() >> 1));
              GameScreen.cursor.active = true;
            } else if (pointerState == 2) {
              // A locked pointer leaves the screen. The i-- keeps the loop from skipping the
              // element that shifts into slot i.
              removeEntry(50332090);
              i--;
            }
          }
        }
      }
      // For as long as the selector stays locked, cellX is forced to 0 on every tick.
      if (selectorState == 2) {
        GameScreen.cellX = 0;
      }
    }
  }

  /**
   * Refreshes every track of every active movie without advancing any animation time.
   */
  public static void tickItems() {
    if (activeItems != null) {
      for (int loopIndex = 0; loopIndex < activeItems.size(); loopIndex++) {
        Movie movie = (Movie) activeItems.elementAt(loopIndex);
        for (int loopIndex2 = 0; loopIndex2 < movie.tracks.length; loopIndex2++) {
          movie.tracks[loopIndex2].refresh();
        }
      }
    }
  }

  /**
   * Finds ActionTrack at the specified index for the entryId
   * specified.
   */
  public static ActionTrack findSlot(int entryId, int index) {
    // Has no null check, so the entry must be cached, e.g. added by addEntry, before this is
    // called.
    return getEntry(entryId).getRepeatTrack(index);
  }

  /**
   * The state is a segment number. For the selector and pointer, its value modulo 3 sets the
   * phase. A negative state such as -1 gives -1 % 3 = -1 in Java, which matches no branch and
   * leaves the phase unchanged.
   */
  public static void setState(int entryId, int state) {
    Movie mv = getEntry(entryId);
    if (mv != null) {
      if (entryId == 50332089) {
        if (state % 3 == 0) {
          selectorState = 0;
        } else if (state % 3 == 1) {
          selectorState = 1;
        } else if (state % 3 == 2) {
          selectorState = 2;
        }
      } else if (entryId == 50332090) {
        if (state % 3 == 0) {
          pointerState = 0;
        } else if (state % 3 == 1) {
          pointerState = 1;
        } else if (state % 3 == 2) {
          pointerState = 2;
        }
      }

      int tLength = 1;
      int z = 0;

      // A negative state only sets index to -1. The frame and tracks stay as they were.
      if (state < 0) {
        mv.index = -1;
        return;
      }

      // Finds the first track that is an IntArrayTable. The valid states are 0 up to that table's
      // value count, e.g. 8 values allow states 0 to 8. With no such track, only state 0 is
      // accepted.
      while (true) {
        if (z < mv.tracks.length) {
          if (mv.tracks[z] instanceof IntArrayTable) {
            IntArrayTable at = ((IntArrayTable) mv.tracks[z]);
            tLength += at.values.length;
            break;
          }
        } else {
          break;
        }
        z++;
      }

      // A state that is out of range changes nothing here, but the phase set above has already
      // been updated.
      if (state < tLength) {
        mv.index = state;
        // Jumps to the start frame of the segment, then brings the tracks in line with it.
        mv.currentFrame = mv.getTrackStart(state);
        mv.updateTracks();
      }
    }
  }

  /**
   * Adds an item to the Hashtable of Resources, or retrieves it if
   * already loaded.
   */
  private static void addEntry(int entryId, int x, int y) {
    // Creates the active list and the cache on first use, so that onScreenChange can add entries
    // before anything else has run.
    if (activeItems == null) {
      activeItems = new Vector();
    }

    if (entriesById == null) {
      initEntries();
    }

    // Reuses the cached Movie when there is one. A newly loaded one is put in the cache so that
    // later calls share it.
    Movie entry = (Movie) (entriesById.get(new Integer(entryId)));
    if (entry == null) {
      try {
        entry = new Movie(entryId);
        entry.posX = x;
        entry.posY = y;
        entriesById.put(new Integer(entryId), entry);
      } catch (Exception ex) {
      }
    }

    // The position is written even for a reused entry, so the coordinates from the latest call
    // win.
    entry.posX = x;
    entry.posY = y;

    // An entry appears at most once in activeItems, however often it is added.
    if (!activeItems.contains(entry)) {
      activeItems.addElement(entry);
    }
  }

  /**
   * Takes the cached Movie off the screen and does nothing if it is not active. The entry stays
   * cached and keeps its index.
   */
  private static void removeEntry(int id) {
    Movie mv = (Movie) (entriesById.get(new Integer(id)));
    activeItems.removeElement(mv);
  }

  /**
   * Only selectorState is reset. pointerState and the cached entries keep their values.
   */
  public static void clearItems() {
    activeItems.removeAllElements();
    selectorState = -1;
  }

  /**
   * Clears the five slot images, so imageFor returns null for codes 5 to 9 until they are
   * reassigned.
   */
  public static void resetImages() {
    slotImageA = null;
    slotImageB = null;
    slotImageC = null;
    slotImageD = null;
    slotImageE = null;
  }

  /**
   * Returns the cached Movie for the id, or null when that id never loaded.
   */
  private static Movie getEntry(int id) {
    Movie mv = (Movie) (entriesById.get(new Integer(id)));
    if (mv != null) {
      return mv;
    } else {
      return null;
    }
  }

  public static void onScreenChange(int screen) {
    // These four screens start their list at the first item.
    if (screen == 126 || screen == 21 || screen == 108 || screen == 112) {
      GameScreen.setSelectedIndex(0); // reset selection
    }

    int centerX, centerY;
    centerX = GameWorld.viewWidth / 2;
    centerY = GameWorld.viewHeight / 2 + GameScreen.menuOffsetY;

    switch (screen) {
      // Screen 21 shows only the opening entry, starting at segment 0.
      case 21:
        clearItems();
        addEntry(50332088, GameScreen.offsetY,
            GameScreen.offsetX);
        setState(50332088, 0);
        return;
      case 31:
        clearItems();
        return;
      // These screens remove the selector and the pointer but leave any other active entry in
      // place.
      case 101:
      case 114:
      case 115:
      case 119:
        removeEntry(50332089);
        removeEntry(50332090);
        return;
      // On screens 108 and 109 the selector's slots are set up before the pointer is added.
      // setupButtons always comes last, because fillSlot writes into the pointer's tracks.
      case 108:
        GameScreen.currentItem = 0;

        addEntry(50332089, centerX, centerY);
        setupSlots(screen);
        addEntry(50332090, GameScreen.offsetY,
            GameScreen.offsetX);
        setupButtons(screen);
        return;
      case 109:
        GameScreen.currentItem = 0;

        addEntry(50332089, centerX, centerY);
        setupSlots(screen);
        addEntry(50332090, GameScreen.offsetY,
            GameScreen.offsetX);
        setupButtons(screen);
        break;
      case 112:
        addEntry(50332089, centerX, centerY);
        addEntry(50332090, GameScreen.offsetY,
            GameScreen.offsetX);
        setupSlots(screen);
        setupButtons(screen);
        return;
      // Screens 112 and 126 add both entries before either setup runs. The result is the same,
      // since setupSlots only touches the selector.
      case 126:
        addEntry(50332089, centerX, centerY);
        addEntry(50332090, GameScreen.offsetY,
            GameScreen.offsetX);
        setupSlots(screen);
        setupButtons(screen);
        return;
      default:
        break;
    }
  }

  /**
   * buttonId picks a layout for the pointer's tracks. Track 6 holds the title, 7 the kind icon, 8
   * the value, 9 and 10 a label and a level, 11 and 12 the price text and its icon.
   */
  public static void fillSlot(int buttonId, int screen) {
    ActionTrack tr;
    GameScreen curImage;

    Movie mv = getEntry(50332090);
    switch (buttonId) {
      case 0:
        mv.getRepeatTrack(6).setText(
            GameScreen.buttonLabels[GameScreen.currentItem],
            17);
        return;
      case 6:
        // Heroes take their row from indexA minus 5 into the valuesC, costsB and typesB tables,
        // e.g. an indexA entry of 7 gives row 2. Towers use indexB directly into the A tables.
        // Level is always 1 and column 0 is read.
        if (screen == 108) {
          mv.getRepeatTrack(6).setText(
              GameScreen.activeItems[GameScreen.currentItem],
              17);
          Font2 font = GameScreen.boldFont;
          String valueText;
          String levelText;
          int cost;
          String costText;
          int kind;

          if (GameScreen.activeItems == GameScreen.heroNames) {
            int index = GameData.indexA[GameScreen.currentItem] - 5;
            valueText = Integer.toString(GameData.valuesC[index][0]);
            levelText = Integer.toString(1);
            cost = GameData.costsB[index][0];
            costText = Integer.toString(GameData.costsB[index][0]);
            kind = GameData.typesB[index];
            // Track 14's image is cleared only for the hero list.
            mv.getRepeatTrack(14).setImage(null);
          } else {
            int index = GameData.indexB[GameScreen.currentItem];
            valueText = Integer.toString(GameData.valuesA[index][0]);
            levelText = Integer.toString(1);
            cost = GameData.costsA[index][0];
            costText = Integer.toString(GameData.costsA[index][0]);
            kind = GameData.typesA[index];
          }

          // Kind 1 shows iconTop, and every other kind shows iconBottom.
          curImage = (kind == 1) ? iconTop
              : iconBottom;
          mv.getRepeatTrack(7).setImage(curImage);
          tr = mv.getRepeatTrack(8);
          tr.font = font;
          tr.setText(valueText, 20);

          mv.getRepeatTrack(9).setText(
              GameScreen.loadString(570360359),
              17);
          tr = mv.getRepeatTrack(10);
          tr.font = font;
          tr.setText(levelText, 20);

          // not enough gold: show the warning icon and font
          curImage = GameWorld.coinIcon;
          Font2 costFont = GameScreen.plainFont;
          // E.g. gold 40 against a cost of 50 switches to iconSide and the bold font.
          if (GameWorld.gold < cost) {
            curImage = iconSide;
            costFont = GameScreen.boldFont;
          }

          mv.getRepeatTrack(12).setImage(curImage);
          tr = mv.getRepeatTrack(11);
          tr.font = costFont;
          tr.setText(costText, 20);
          return;
        }
        if (screen == 112) {
          mv.getRepeatTrack(6).setText(
              GameScreen.currentHints[GameScreen.currentItem],
              17);
          Font2 font = GameScreen.plainFont;
          UnitManager.getInstance();
          int type = UnitManager.getType(GameWorld.playerIndex);
          UnitManager.getInstance();
          // Level is the unit's next level, one past getLevel.
          int level = UnitManager.getLevel(GameWorld.playerIndex) + 1;
          String valueText;
          String levelText;
          String costText;
          int kind;
          int cost;

          if (type < 5) {
            // For this hint the value reads current+increase, e.g. values {10, 15} at getLevel 0
            // give "10+5". The cost is then read at the next level.
            if (GameScreen.currentHints[GameScreen.currentItem]
                .equals(GameScreen.loadString(570360479))) {
              valueText = new StringBuffer()
                  .append(Integer.toString(GameData.valuesA[type][level - 1]))
                  .append("+")
                  .append(Integer.toString(GameData.valuesA[type][level]
                      - GameData.valuesA[type][level - 1]))
                  .toString();
            } else {
              // Any other hint steps back to the current level, so the value and the cost are the
              // current ones.
              level--;
              valueText = Integer.toString(GameData.valuesA[type][level]);
            }

            levelText = Integer.toString(level + 1);

            if (GameScreen.currentHints[GameScreen.currentItem]
                .equals(GameScreen.loadString(570360327))) {
              // This hint shows "+" followed by the sell value. The gold check below still uses
              // the table cost at level.
              StringBuffer buffer = new StringBuffer().append("+");
              UnitManager.getInstance();
              costText = buffer.append(Integer.toString(
                  UnitManager.getSellValue(GameWorld.playerIndex))).toString();
            } else {
              costText = Integer.toString(GameData.costsA[type][level]);
            }

            kind = GameData.typesA[type];
            cost = GameData.costsA[type][level];
          } else {
            // Types 5 and up use the C value table and the B cost and type tables at row type - 5,
            // e.g. type 6 gives row 1.
            int row = type - 5;

            if (GameScreen.currentHints[GameScreen.currentItem]
                .equals(GameScreen.loadString(570360479))) {
              valueText = new StringBuffer()
                  .append(Integer.toString(GameData.valuesC[row][level - 1]))
                  .append("+")
                  .append(Integer.toString(GameData.valuesC[row][level]
                      - GameData.valuesC[row][level - 1]))
                  .toString();
            } else {
              level--;
              valueText = Integer.toString(GameData.valuesC[row][level]);
            }

            levelText = Integer.toString(level + 1);

            if (GameScreen.currentHints[GameScreen.currentItem]
                .equals(GameScreen.loadString(570360327))) {
              StringBuffer buffer = new StringBuffer().append("+");
              UnitManager.getInstance();
              costText = buffer.append(Integer.toString(
                  UnitManager.getSellValue(GameWorld.playerIndex))).toString();
            } else {
              costText = Integer.toString(GameData.costsB[row][level]);
            }

            kind = GameData.typesB[row];
            cost = GameData.costsB[row][level];
          }

          curImage = (kind == 1) ? iconTop
              : iconBottom;
          mv.getRepeatTrack(7).setImage(curImage);

          tr = mv.getRepeatTrack(8);
          tr.font = font;
          tr.setText(valueText, 20);

          mv.getRepeatTrack(9).setText(
              GameScreen.loadString(570360359), 17);

          mv.getRepeatTrack(10).setText(levelText, 20);

          curImage = GameWorld.coinIcon;
          if (GameWorld.gold < cost) {
            curImage = iconSide;
            font = GameScreen.boldFont;
          }

          mv.getRepeatTrack(12).setImage(curImage);
          tr = mv.getRepeatTrack(11);
          tr.font = font;
          tr.setText(costText, 20);
          return;
        }
        break;
      case 7:
        // Shows the current level's stats with the sell value as the price. It uses the plain font
        // and the coin icon, and skips any gold check.
        if (screen == 112) {
          mv.getRepeatTrack(6).setText(
              GameScreen.currentHints[GameScreen.currentItem],
              17);

          Font2 font = GameScreen.boldFont;

          UnitManager.getInstance();
          int type = UnitManager.getType(GameWorld.playerIndex);
          UnitManager.getInstance();
          int level = UnitManager.getLevel(GameWorld.playerIndex);
          String valueText;
          String levelText;
          String costText;
          int kind;

          if (type < 5) {
            valueText = Integer.toString(GameData.valuesA[type][level]);
            levelText = Integer.toString(level + 1);
            StringBuffer buffer = new StringBuffer().append("+");
            UnitManager.getInstance();
            costText = buffer.append(Integer.toString(
                UnitManager.getSellValue(GameWorld.playerIndex))).toString();
            kind = GameData.typesA[type];
          } else {
            int row = type - 5;
            valueText = Integer.toString(GameData.valuesC[row][level]);
            levelText = Integer.toString(level + 1);
            StringBuffer buffer = new StringBuffer().append("+");
            UnitManager.getInstance();
            costText = buffer.append(Integer.toString(
                UnitManager.getSellValue(GameWorld.playerIndex))).toString();
            kind = GameData.typesB[row];
          }

          curImage = (kind == 1) ? iconTop
              : iconBottom;
          mv.getRepeatTrack(7).setImage(curImage);

          tr = mv.getRepeatTrack(8);
          tr.font = font;
          tr.setText(valueText, 20);

          mv.getRepeatTrack(9).setText(
              GameScreen.loadString(570360359),
              17);

          mv.getRepeatTrack(10).setText(levelText, 20);

          curImage = GameWorld.coinIcon;
          mv.getRepeatTrack(12).setImage(curImage);

          tr = mv.getRepeatTrack(11);
          tr.font = GameScreen.plainFont;
          tr.setText(costText, 20);
          return;
        }
        break;

      // Used for a unit at its last level: only the kind icon and the current value, in bold.
      case 10: {
        mv.getRepeatTrack(6).setText(
            GameScreen.currentHints[GameScreen.currentItem],
            17);

        Font2 font = GameScreen.boldFont;

        UnitManager.getInstance();
        int type = UnitManager.getType(GameWorld.playerIndex);
        UnitManager.getInstance();
        int level = UnitManager.getLevel(GameWorld.playerIndex);
        String valueText;
        int kind;

        if (type < 5) {
          valueText = Integer.toString(GameData.valuesA[type][level]);
          kind = GameData.typesA[type];
        } else {
          valueText = Integer.toString(GameData.valuesC[type - 5][level]);
          kind = GameData.typesB[type - 5];
        }

        curImage = (kind == 1) ? iconTop
            : iconBottom;
        mv.getRepeatTrack(7).setImage(curImage);

        tr = mv.getRepeatTrack(8);
        tr.font = font;
        tr.setText(valueText, 20);
        return;
      }

      // The spell price is compared with experience, not gold, e.g. experience 30 against a price
      // of 50 switches to iconRight and bold.
      case 24: {
        mv.getRepeatTrack(6).setText(
            GameScreen.spellNames[GameScreen.currentItem],
            17);

        curImage = iconLeft;
        Font2 font = GameScreen.plainFont;

        int price;
        String priceText = Integer.toString(
            price = EventConfig.spellPrices[GameScreen.currentItem]);
        if (GameWorld.experience < price) {
          curImage = iconRight;
          font = GameScreen.boldFont;
        }

        mv.getRepeatTrack(7).setImage(curImage);

        tr = mv.getRepeatTrack(8);
        tr.font = font;
        tr.setText(priceText, 20);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Each value starts a group of three segments at phase 0, since setState takes the phase from
   * state % 3.
   */
  private final static int STATE_0 = 0;
  private final static int STATE_1 = 3;
  private final static int STATE_2 = 6;
  private final static int STATE_3 = 9;

  // initial selector state by number of slots
  private static int[] stateSteps = new int[] { -1, -1,
      STATE_0, STATE_1, STATE_2, STATE_3,

  };
  /**
   * Maps slot k to repeat track k, so at most five slots can be filled.
   */
  private static int[] slotIndices = new int[] { 0, 1, 2, 3, 4, };

  /**
   * Sets mode to the slot count, puts the selector on the matching start segment and places one
   * icon on each slot track.
   */
  private static void setupSlots(int screen) {

    int k;
    mode = 2;
    ActionTrack tr;

    Movie mv = getEntry(50332089);

    switch (screen) {
      case 112:
        UnitManager.getInstance();
        // A unit below its last level gets three slots from segment STATE_1 (3). One at its last
        // level gets two slots from STATE_0.
        if (!UnitManager.isMaxLevel(GameWorld.playerIndex)) {
          GameScreen.currentHints = GameScreen.menuHints;
        } else {
          GameScreen.currentHints = GameScreen.confirmLabels;
        }

        if (GameScreen.currentHints == GameScreen.menuHints) {
          mode = 3;

          setState(50332089, STATE_1);

          tr = mv.getRepeatTrack(0);
          tr.setImage(iconAttack);

          tr = mv.getRepeatTrack(1);
          tr.setImage(iconItem);
          tr = mv.getRepeatTrack(2);
          tr.setImage(iconStop);
          return;
        }
        mode = 2;

        setState(50332089, STATE_0);

        tr = mv.getRepeatTrack(0);
        tr.setImage(iconItem);

        tr = mv.getRepeatTrack(1);
        tr.setImage(iconStop);
        return;
      case 126:
        mode = 2;

        setState(50332089, STATE_0);

        tr = mv.getRepeatTrack(0);
        tr.setImage(iconForward);

        tr = mv.getRepeatTrack(1);
        tr.setImage(iconBack);

        return;
      case 109:
        // E.g. four spells give stateSteps[4] = STATE_2 = 6. indexC needs at least mode entries.
        mode = GameScreen.spellNames.length;
        setState(50332089, stateSteps[mode]);

        for (k = 0; k < mode; k++) {
          tr = mv.getRepeatTrack(slotIndices[k]);
          tr.setImage(imageFor(GameData.indexC[k]));
        }
        break;
      case 108:
        mode = GameScreen.activeItems.length;

        setState(50332089, stateSteps[mode]);

        if (GameScreen.activeItems == GameScreen.heroNames) {
          // These loops run over the index table's length, not over mode.
          for (k = 0; k < GameData.indexA.length; k++) {
            tr = mv.getRepeatTrack(slotIndices[k]);
            tr.setImage(imageFor(GameData.indexA[k]));
          }
          return;
        }
        if (GameScreen.activeItems == GameScreen.towerNames) {
          for (k = 0; k < GameData.indexB.length; k++) {
            tr = mv.getRepeatTrack(slotIndices[k]);
            tr.setImage(imageFor(GameData.indexB[k]));
          }
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Puts the pointer on a segment group, links the soft keys to its repeat tracks 4 and 5, then
   * fills its text. Every segment used is a multiple of 3, so it starts at phase 0, which
   * updateItems then advances.
   */
  private static void setupButtons(int screen) {
    switch (screen) {
      case 112:
        if (GameScreen.currentHints == GameScreen.menuHints) {
          setState(50332090, 6);
          GameScreen.setSoftKeyIcons(
              findSlot(50332090, 4),
              findSlot(50332090, 5));
          fillSlot(6, screen);
          return;
        }
        if (GameScreen.currentHints == GameScreen.confirmLabels) {
          setState(50332090, 9);
          GameScreen.setSoftKeyIcons(
              findSlot(50332090, 4),
              findSlot(50332090, 5));
          fillSlot(10, screen);
          return;
        }
        break;
      case 126:
        setState(50332090, 0);
        GameScreen.setSoftKeyIcons(
            findSlot(50332090, 4),
            findSlot(50332090, 5));
        fillSlot(0, screen);
        return;
      case 109:
        setState(50332090, 24);
        GameScreen.setSoftKeyIcons(
            findSlot(50332090, 4),
            findSlot(50332090, 5));
        fillSlot(24, screen);
        break;
      case 108: {
        int state;
        // Segment 12 is the default for heroes and 6 for towers. Heroes use 18 when playerCol
        // times 10 minus cameraX is left of the screen centre, e.g. 5*10 - 20 = 30 < 120 on a
        // 240-wide screen.
        state = 12;
        if (GameScreen.activeItems == GameScreen.towerNames) {
          state = 6;
        } else {
          if (GameWorld.playerCol * 10 - GameWorld.cameraX < (GameScreen.screenWidth >> 1)) {
            state = 18;
          }
        }
        setState(50332090, state);
        GameScreen.setSoftKeyIcons(
            findSlot(50332090, 4),
            findSlot(50332090, 5));
        fillSlot(6, screen);
        return;
      }
      default:
        break;
    }
  }

  /**
   * Slot icons for screen 126.
   */
  private static GameScreen iconBack = null;
  private static GameScreen iconForward = null;

  /**
   * Returns currentItem when it is 0 to 4 and -1 otherwise, e.g. 7 gives -1.
   */
  public static int currentIndex() {
    int index = -1;
    switch (GameScreen.currentItem) {
      case 0:
        index = 0;
        break;
      case 1:
        index = 1;
        break;
      case 2:
        index = 2;
        break;
      case 3:
        index = 3;
        break;
      case 4:
        index = 4;
        break;

      default:
        break;
    }
    return index;
  }

  public static GameScreen iconUp = null;
  public static GameScreen iconDown = null;

  private static GameScreen iconAttack = null;
  private static GameScreen iconItem = null;
  private static GameScreen iconHeal = null;
  private static GameScreen iconMagic = null;
  private static GameScreen iconWait = null;
  private static GameScreen iconEmpty = null;

  /**
   * Returned by imageFor for codes 5, 9, 7, 8 and 6. They are public, are not loaded by the
   * constructor and are cleared by resetImages.
   */
  public static GameScreen slotImageA = null;
  public static GameScreen slotImageB = null;
  public static GameScreen slotImageC = null;
  public static GameScreen slotImageD = null;
  public static GameScreen slotImageE = null;

  private static GameScreen iconStop = null;
  /**
   * Kind icons for type 1 and every other type. iconSide marks a price above gold, and iconLeft
   * and iconRight mark a spell the player can or cannot afford.
   */
  private static GameScreen iconTop;
  private static GameScreen iconBottom;
  private static GameScreen iconSide;
  private static GameScreen iconLeft;
  private static GameScreen iconRight;

  /**
   * A key locks the entry on the phase-2 segment of its current group, e.g. index 7 goes to 7 / 3
   * * 3 + 2 = 8. If it is already locked, the frame jumps to that segment's length. Either way the
   * key is stored for updateItems to run.
   */
  public static void handleKey(int key, int entryId) {
    if (entryId == 50332089) {
      int index = getEntry(entryId).index;

      if (selectorState == 2) {
        getEntry(entryId).setFrame(getEntry(entryId).getTrackLength(index));
      } else {
        setState(entryId, index / 3 * 3 + 2); // lock position
      }
    } else if (entryId == 50332090) {
      int index = getEntry(entryId).index;

      if (pointerState == 2) {
        getEntry(entryId).setFrame(getEntry(entryId).getTrackLength(index));
      } else {
        setState(entryId, index / 3 * 3 + 2); // lock position
      }
    }
    lastKey = key;
  }

  /**
   * Turns a data code into the icon for a slot track. Unknown codes return null.
   */
  private static GameScreen imageFor(int which) {
    switch (which) {
      case 31: // 001F
        return iconSpellB;
      case 30: // 001E
        return iconSpellA;
      case 32: // 0020
        return iconSpellC;
      case 33: // 0021
        return iconSpellD;
      case 0: // 0000
        return iconEmpty;
      case 1: // 0001
        return iconHeal;
      case 4: // 0004
        return iconWait;
      case 2: // 0002
        return iconMagic;

      case 5: // 0005
        return slotImageA;
      case 9: // 0009
        return slotImageB;
      case 7: // 0007
        return slotImageC;
      case 8: // 0008
        return slotImageD;
      case 6: // 0006
        return slotImageE;
    }

    return null;
  }

}
