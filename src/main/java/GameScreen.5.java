/*
 * Drives the menu layer of a turn-based tactics game on a full-screen canvas: the title menu, the
 * in-battle command menus, item use, equip and discard, and the town shop. Every menu shares one
 * cursor (menuCursor) and one label array (menuItems), and each handler reads the cursor, changes
 * Unit's static game state, and then sets screenState so the next frame shows the right screen.
 * Two-step choices keep the first pick in currentMode while a second use/cancel or buy/cancel menu
 * reuses the cursor. Inventory lists are built by walking the 25 item rows in order, and the
 * confirming action finds its item by walking them in the same order again.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds all state in static fields, so each handler works on the single shared game session rather
 * than on a screen instance.
 */
public final class GameScreen extends FullCanvas implements CommandListener, Runnable {
    private static GameMIDlet midlet;
    private static byte selectedSkill = 0;
    private static boolean canAttack = false;
    private static boolean autoRepeat = true;
    private static byte menuPage = 0;
    private static byte lastSelection = 0;
    private static int frameCounter = 0;
    private static boolean blinkOn = false;
    private static boolean hasSelection = false;
    private static boolean isBlocked = false;
    private static byte currentMode;
    private static int screenState = 0;
    /**
     * Set once when the class loads: 3,600,000 ms, one hour after class load.
     */
    private static long deadline = System.currentTimeMillis() + 3600000L;
    private static int lastKey = 0;
    /**
     * Starts with room for four elements and grows as needed.
     */
    private static Vector keyQueue = new Vector(4);
    private static Command okCommand = null;
    /**
     * Start at 128x128, and the layout fields below are computed from these starting values during
     * class initialisation.
     */
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    private static short halfWidth;
    private static short halfHeight;
    private static byte gridCol;
    private static byte gridOffsetX;
    private static byte gridOffsetY;
    private static byte currentLevel;
    private static int scrollOffset = 0;
    private static int lastPixelY = 0;
    private static int cameraX;
    private static int cameraY;
    private static int drawX;
    private static int drawY;
    private static int itemX;
    private static int columnSpacing;
    private static int attackRange;
    private static int itemH;
    private static int endTileY;
    private static int endTileX;
    private static byte pageIndex;
    private static byte menuIndex;

    private static final String[] gameMenuLabels = {
        "\u653b\u51fb", "\u79fb\u52a8", "\u6280\u80fd", "\u7269\u54c1", "\u4f11\u606f", "\u7ed3\u675f", "\u8fd4\u56de"
    };
    /**
     * The labels of the menu currently shown; null means the last list had no entries, and the
     * open*Menu handlers check this to fall back instead of confirming.
     */
    private static String[] menuItems;
    private static String[] currentDescriptions;
    private static byte[] currentCounts;
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Static initialisers run in order, so footerY below uses this value and the 128-pixel
     * starting screenHeight.
     */
    private static int menuHeight = GameScreen.lineHeight * 2 + 6;
    private static int footerY = screenHeight - menuHeight;
    private static int menuHeight2 = GameScreen.lineHeight * GameScreen.mainMenuLabels.length + 6;
    /**
     * Shared by every menu; handlers reset it to 0 whenever they switch to another list so a stale
     * index cannot point past the new list.
     */
    private static byte menuCursor = 0;
    private static boolean autoLoad = false;
    private static boolean canContinue = false;
    private static Image background;
    private static byte loadStep;
    private static byte levelA;
    private static byte currentTier;
    private static byte battleOutcome;
    private static byte battleTurn;
    private static RecordStore recordStore;
    private static boolean hasPendingSave;
    public static boolean soundOn;
    public static boolean flagI;
    private static boolean[] enabledFlags;

    /**
     * When canAttack is false the menu has no attack entry, so every cursor position shifts up one
     * action: cursor 0 then yields nextState 1 (Unit.state 5) instead of 0 (Unit.state 3).
     */
    private static void handleMainChoice() {
        int nextState = 0;

        switch (menuCursor) {
            case 0:
                nextState = canAttack ? 0 : 1;
                break;
            case 1:
                nextState = canAttack ? 1 : 2;
                break;
            case 2:
                nextState = canAttack ? 2 : 3;
                break;
            case 3:
                nextState = 3;
        }

        switch (nextState) {
            case 0:
                Unit.state = 3;
                // A target is activated only if one exists, but Unit.state 3 is set either way.
                Unit target = findTarget();
                if (target != null) {
                    Unit.activateUnit(target);
                }

                returnToMenu();
                return;
            case 1:
                Unit.state = 5;
                returnToMenu();
                return;
            case 2:
                Unit.state = 7;
                returnToMenu();
                return;
            case 3:
                Unit.state = 0;
                // Position 3 always ends the unit's turn whatever canAttack is, because it is the
                // last entry in both layouts.
                finishUnitTurn();
                returnToMenu();
                return;
            default:
        }
    }

    private static void handleCommandChoice() {
        // With autoRepeat off, the command menu closes. A unit with more than one move left goes
        // back to the map in Unit.state 1, and any other unit gets the main menu.
        if (!autoRepeat) {
            menuCursor = 0;
            if (Unit.selected.movesLeft > 1) {
                Unit.state = 1;
                returnToMenu();
            } else {
                showMainMenu();
            }

            return;
        }

        // Disabled entries ignore selection and leave the menu open; enabled ones map the cursor
        // to a skill index through findUnitIndex.
        if (!enabledFlags[menuCursor]) {
            return;
        } else {
            Unit.state = 6;
            selectedSkill = (byte) findUnitIndex(
                    menuCursor, Unit.selected.jobId, Unit.selected.skillSet);
            returnToMenu();
        }
    }

    private static void handleExtraChoice() {
        switch (menuCursor) {
            case 0:
                Unit.state = 8;
                returnToMenu();
                return;
            case 1:
                Unit.state = 9;
                returnToMenu();
                return;
            case 2:
                Unit.state = 10;
                returnToMenu();
                return;
            default:
        }
    }

    private static void openUseMenu() {
        // A null menuItems means the held-items list was empty, so confirming has nothing to act
        // on and returns to Unit.state 7.
        if (menuItems != null) {
            // The list position is saved before the cursor is reused for the use/cancel prompt
            // that useItem later reads.
            currentMode = menuCursor;
            menuCursor = 0;
            menuItems = new String[2];
            menuItems[0] = "\u4f7f\u7528";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            screenState = 58;
        } else {
            Unit.state = 7;
            returnToMenu();
        }
    }

    /**
     * The equip list shows the unit's equipped items first, then equippable inventory items. For
     * example, with 2 equipped and cursor 3, canEquip(jobId, 1) checks the second equippable
     * inventory item. It returns false and resets the cursor when the item is not allowed for the
     * unit's job.
     */
    private static boolean openEquipMenu() {
        int equippedCount = 0;

        for (int slot = 0; slot < 3; ++slot) {
            // Equipment is stored per job in row job - 1, with three slots per row.
            if (Unit.equipTable[Unit.selected.job - 1][slot] != 0) {
                ++equippedCount;
            }
        }

        if (equippedCount != 0 && menuCursor < equippedCount || canEquip(Unit.selected.jobId, menuCursor - equippedCount)) {
            menuItems = new String[2];
            if (equippedCount != 0 && menuCursor < equippedCount) {
                menuItems[0] = "\u5378\u4e0b";
            } else {
                menuItems[0] = "\u88c5\u5907";
            }

            menuItems[1] = "\u53d6\u6d88";
            currentMode = menuCursor;
            menuCursor = 0;
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            return true;
        } else {
            menuCursor = 0;
            return false;
        }
    }

    // Checks whether the given job may equip the index-th equippable item held in the inventory.
    private static boolean canEquip(int jobId, int index) {
        int unusedCount = 0;
        int found = 0;
        int itemId = 0;

        for (int i = 0; i < 25; ++i) {
            byte slotType;
            if ((slotType = Unit.itemTable[i][0]) != 0 && Unit.itemCounts[i] > 0) {
                if (index == found) {
                    itemId = i;
                    break;
                }

                ++found;
            }
        }

        if (Unit.itemTable[itemId][1] == 0) {
            return true;
        }

        if (Unit.itemTable[itemId][1] == 1) {
            return jobId == 0 || jobId == 4 || jobId == 5;
        }

        if (Unit.itemTable[itemId][1] == 2) {
            return jobId == 2 || jobId == 3;
        }

        if (Unit.itemTable[itemId][1] == 3) {
            return jobId == 1;
        }

        if (Unit.itemTable[itemId][1] == 4) {
            return jobId == 4;
        }

        if (Unit.itemTable[itemId][1] == 5) {
            return jobId != 2 && jobId != 3;
        }

        return false;
    }

    /**
     * Counts every held item, in the same order as the list from showMessage, to find the picked
     * row. A row whose column 2 equals 99 cannot be discarded, so the method returns without
     * opening the prompt.
     */
    private static void openDiscardMenu() {
        if (menuItems != null) {
            currentMode = menuCursor;
            menuCursor = 0;
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemCounts[i] > 0) {
                    if (position == currentMode) {
                        if (Unit.itemTable[i][2] == 99) {
                            return;
                        }
                        break;
                    }

                    ++position;
                }
            }

            menuItems = new String[2];
            menuItems[0] = "\u629b\u5f03";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            screenState = 60;
        } else {
            Unit.state = 7;
            returnToMenu();
        }
    }

    /**
     * Cursor 0 is the use option. Only consumables (column 0 equal to 0) are counted when matching
     * currentMode, one unit of the item is removed, and columns 3 and 4 are added to hp and mp.
     * Both results are capped at the maximum, so healing 50 at hp 90 of 100 gives 100.
     */
    private static void useItem() {
        int itemIndex;
        if (menuCursor == 0) {
            itemIndex = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemTable[i][0] == 0 && Unit.itemCounts[i] > 0) {
                    if (itemIndex == currentMode) {
                        itemIndex = i;
                        --Unit.itemCounts[i];
                        break;
                    }

                    ++itemIndex;
                }
            }

            Unit.selected.hp += Unit.itemTable[itemIndex][3];
            if (Unit.selected.hp > Unit.selected.maxHp) {
                Unit.selected.hp = Unit.selected.maxHp;
            }

            Unit.selected.mp += Unit.itemTable[itemIndex][4];
            if (Unit.selected.mp > Unit.selected.maxMp) {
                Unit.selected.mp = Unit.selected.maxMp;
            }
        }

        Unit.state = 8;
        returnToMenu();
    }

    /**
     * A single position counter runs through both loops, so it numbers entries in the same order
     * as openEquipMenu: equipped slots first, then inventory rows.
     */
    private static void equipItem() {
        if (menuCursor == 0) {
            int position = 0;
            int unusedIndex = 0;

            byte entry;
            int i;
            for (i = 0; i < 3; ++i) {
                if ((entry = Unit.equipTable[Unit.selected.job - 1][i]) != 0) {
                    if (position == currentMode) {
                        // Unequipping returns the item to the inventory and removes its attack and
                        // defense bonuses (columns 5 and 6), so the bonuses always match what is
                        // worn.
                        ++Unit.itemCounts[entry];
                        Unit.equipTable[Unit.selected.job - 1][i] = 0;
                        Unit.selected.attackBonus -= Unit.itemTable[entry][5];
                        Unit.selected.defenseBonus -= Unit.itemTable[entry][6];
                        return;
                    }

                    ++position;
                }
            }

            for (i = 0; i < 25; ++i) {
                if ((entry = Unit.itemTable[i][0]) != 0 && Unit.itemCounts[i] > 0) {
                    if (position == currentMode) {
                        byte oldItem;
                        // Column 0 is a 1-based slot number, so a value of 2 fills slot index 1.
                        // Any item already in that slot is swapped back to the inventory, and its
                        // bonuses are removed before the new ones are added.
                        if ((oldItem = Unit.equipTable[Unit.selected.job - 1][entry - 1]) != 0) {
                            ++Unit.itemCounts[oldItem];
                            Unit.selected.attackBonus -= Unit.itemTable[oldItem][5];
                            Unit.selected.defenseBonus -= Unit.itemTable[oldItem][6];
                        }

                        --Unit.itemCounts[i];
                        Unit.equipTable[Unit.selected.job - 1][entry - 1] = (byte) i;
                        Unit.selected.attackBonus += Unit.itemTable[i][5];
                        Unit.selected.defenseBonus += Unit.itemTable[i][6];
                        return;
                    }

                    ++position;
                }
            }
        }

    }

    /**
     * Finds the row by the same held-items order as showMessage and removes one unit only when
     * cursor 0 (discard) was confirmed. Cancelling skips the removal but still returns to
     * Unit.state 10.
     */
    private static void discardItem() {
        if (menuCursor == 0) {
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemCounts[i] > 0) {
                    if (position == currentMode) {
                        --Unit.itemCounts[i];
                        break;
                    }

                    ++position;
                }
            }
        }

        Unit.state = 10;
        returnToMenu();
    }

    /**
     * Key codes 50, 52, 54 and 56 are the digit keys 2, 4, 6 and 8 in MIDP. Up/left moves back and
     * wraps from the first entry to the last; down/right moves forward and wraps from the last
     * entry back to 0.
     */
    private static void moveCursorByKey() {
        switch (lastKey) {
            case 1:
            case 53:
                handleSelect();
                return;
            case 50:
            case 52:
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = (byte) (menuItems.length - 1);
                    return;
                }
                break;
            case 54:
            case 56:
                ++menuCursor;
                if (menuCursor == menuItems.length) {
                    menuCursor = 0;
                    return;
                }
            default:
        }
    }

    /**
     * The title menu adds entries only when they apply: continue items when canContinue is true,
     * and load when hasPendingSave is true. Everything after them shifts down. With neither flag,
     * the order is 0 new game, 1 help, 2 about, 3 enableRun. With both, it is 0 continue, 1 state
     * 26, 2 state 8, 3 new game, 4 load, 5 help, 6 about, 7 enableRun.
     */
    private static void handleSelect() {
        switch (menuCursor) {
            case 0:
                if (canContinue) {
                    screenState = 4;
                } else {
                    // The title image is dropped and a collection is requested before loading, to
                    // free memory for the level data.
                    background = null;
                    System.gc();
                    startNewGame();
                }
                return;
            case 1:
                if (canContinue) {
                    screenState = 26;
                    menuCursor = 0;

                    Unit unit;
                    // Screen state 26 is entered before the lookup, so if no unit matches
                    // Unit.mapId the menu labels are not rebuilt.
                    if ((unit = Unit.findUnitByIndex(Unit.mapId)) == null) {
                        return;
                    }

                    String[] names = new String[1];
                    names[0] = unit.displayName;
                    showMenu(-1, -1, -1, -1, names, null, -1, -1, -1, -1, null);
                } else if (hasPendingSave) {
                    background = null;
                    System.gc();
                    loadGame();
                } else {
                    showHelp();
                }
                return;
            case 2:
                if (canContinue) {
                    screenState = 8;
                    loadStep = 0;
                } else if (hasPendingSave) {
                    showHelp();
                } else {
                    showAbout();
                }
                return;
            case 3:
                if (canContinue) {
                    background = null;
                    System.gc();
                    startNewGame();
                } else if (hasPendingSave) {
                    showAbout();
                } else {
                    enableRun();
                }
                return;
            case 4:
                if (canContinue) {
                    if (hasPendingSave) {
                        background = null;
                        System.gc();
                        loadGame();
                    } else {
                        showHelp();
                    }
                } else {
                    enableRun();
                }
                return;
            case 5:
                if (hasPendingSave) {
                    showHelp();
                } else {
                    showAbout();
                }
                return;
            case 6:
                if (hasPendingSave) {
                    showAbout();
                } else {
                    enableRun();
                }
                return;
            case 7:
                enableRun();
            default:
        }
    }

    /**
     * The town menu runs in the order buy, sell, equip/status, leave. The sell entry reuses the
     * held-items list, passing a message that appears only when the inventory is empty.
     */
    private static void handleSellChoice() {
        if (menuCursor == 0) {
            showBuyList();
        } else if (menuCursor == 1) {
            screenState = 15;
            showMessage("\u6ca1\u6709\u7269\u54c1\u53ef\u51fa\u552e");
        } else if (menuCursor == 2) {
            openStatus();
        } else if (menuCursor == 3) {
            screenState = 13;
            menuItems = new String[2];
            menuItems[0] = "\u79bb\u5f00";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        }

        menuCursor = 0;
    }

    /**
     * Counts only active, visible allies, in the same order as openStatus lists them, so the
     * cursor picks the matching unit; the screen always moves to state 19.
     */
    private static void selectTarget() {
        int position = 0;
        Enumeration units = Unit.units.elements();

        while (units.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) units.nextElement()).inactive != 0 || unit.hidden != 0 || !unit.isAlly) {
                continue;
            }

            if (position == menuCursor) {
                Unit.selected = unit;
                prepareUnitTurn();
                break;
            }

            ++position;
        }

        screenState = 19;
    }

    /**
     * The leave-town prompt: cursor 0 ends the town phase by setting phase 5 and activating the
     * unit found by index 1. Cursor 1 cancels back to the town menu.
     */
    private static void handleTownMenu() {
        if (menuCursor == 0) {
            Unit.phase = 5;
            Unit.selected = Unit.findUnitByIndex(1);
            Unit.activateUnit(Unit.selected);
            returnToMenu();
        } else if (menuCursor == 1) {
            openTownMenu();
        }

        menuCursor = 0;
    }

    /**
     * Rows with column 2 at or below currentTier are for sale. A pick is refused (the method
     * returns with no change) unless gold covers the price in column 7 and the count is at most
     * 98, so buying one more never takes the count past 99.
     */
    private static void openBuyMenu() {
        if (menuItems != null) {
            currentMode = menuCursor;
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemTable[i][2] <= currentTier) {
                    if (position == currentMode) {
                        if (Unit.gold >= Unit.itemTable[i][7] && Unit.itemCounts[i] <= 98) {
                            break;
                        }
                        return;
                    }

                    ++position;
                }
            }

            screenState = 16;
            menuCursor = 0;
            menuItems = new String[2];
            menuItems[0] = "\u8d2d\u4e70";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        } else {
            openTownMenu();
        }
    }

    private static void buyItem() {
        if (menuCursor == 0) {
            int position = 0;

            // Uses the same tier filter and order as showBuyList, so currentMode names the same
            // row the player confirmed.
            for (int i = 0; i < 25; ++i) {
                if (Unit.itemTable[i][2] <= currentTier) {
                    if (position == currentMode) {
                        ++Unit.itemCounts[i];
                        Unit.gold -= Unit.itemTable[i][7];
                        break;
                    }

                    ++position;
                }
            }
        }

        // Rebuilds the list after a purchase so the descriptions show the updated gold.
        showBuyList();
        menuCursor = 0;
    }

    /**
     * The same held-items walk as openDiscardMenu; items with column 2 equal to 99 cannot be sold,
     * so choosing one does nothing.
     */
    private static void openSellMenu() {
        if (menuItems != null) {
            currentMode = menuCursor;
            menuCursor = 0;
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemCounts[i] > 0) {
                    if (position == currentMode) {
                        if (Unit.itemTable[i][2] == 99) {
                            return;
                        }
                        break;
                    }

                    ++position;
                }
            }

            screenState = 17;
            menuItems = new String[2];
            menuItems[0] = "\u51fa\u552e";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        } else {
            openTownMenu();
        }
    }

    private static void sellItem() {
        if (menuCursor == 0) {
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemCounts[i] > 0) {
                    if (position == currentMode) {
                        --Unit.itemCounts[i];
                        // Credits the sell price from column 8, which is separate from the buy
                        // price in column 7.
                        Unit.gold += Unit.itemTable[i][8];
                        break;
                    }

                    ++position;
                }
            }
        }

        // Rebuilding the held-items list refreshes counts and gold; the message string shows only
        // if the last item was sold.
        showMessage("\u6ca1\u6709\u7269\u54c1\u53ef\u51fa\u552e");
        screenState = 15;
        menuCursor = 0;
    }

    private static void openTownMenu() {
        screenState = 12;
        menuItems = new String[4];
        menuItems[0] = "\u8d2d\u4e70";
        menuItems[1] = "\u51fa\u552e";
        menuItems[2] = "\u88c5\u5907";
        menuItems[3] = "\u79bb\u5f00";
        showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        menuCursor = 0;
    }

    /**
     * Makes two passes over Unit.units: the first counts active, visible allies to size the array,
     * and the second fills in job and class text for each.
     */
    private static void openStatus() {
        System.out.println(
                "==========================================================");
        screenState = 18;
        int count = 0;
        Enumeration units = Unit.units.elements();

        Unit unit;
        while (units.hasMoreElements()) {
            if ((unit = (Unit) units.nextElement()) != null && unit.inactive == 0 && unit.hidden == 0 && unit.isAlly) {
                ++count;
            }
        }

        menuItems = new String[count];
        int index = 0;
        units = Unit.units.elements();

        while (units.hasMoreElements()) {
            if ((unit = (Unit) units.nextElement()).inactive != 0
                    || unit.hidden != 0 || !unit.isAlly) {
                continue;
            }

            menuItems[index] = new StringBuffer().append(Unit.describeJob(unit.job).toString()).append("\n  ").append(Unit.describeClass(unit.jobId)).toString();
            ++index;
            if (index == menuItems.length) {
                break;
            }
        }

        showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        menuCursor = 0;
    }

    /**
     * When no row is at or below currentTier, menuItems becomes null and a single message box is
     * drawn. Its origin is a quarter of the screen and its size is half, so 128x128 gives a 64x64
     * box at (32, 32).
     */
    private static void showBuyList() {
        screenState = 14;
        int count = 0;

        int index;
        for (index = 0; index < 25; ++index) {
            if (Unit.itemTable[index][2] <= currentTier) {
                ++count;
            }
        }

        if (count == 0) {
            menuItems = null;
            currentDescriptions = new String[1];
            currentDescriptions[0] = "\u6ca1\u6709\u7269\u54c1\u53ef\u8d2d\u4e70";
            showMenu(-1, -1, -1, -1, null, null, screenWidth >> 2,
                    screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, currentDescriptions);
        } else {
            menuItems = new String[count];
            currentDescriptions = new String[count];
            index = 0;

            for (int item = 0; item < 25; ++item) {
                if (Unit.itemTable[item][2] <= currentTier) {
                    menuItems[index] = Unit.itemNames[item];
                    currentDescriptions[index] = new StringBuffer().append(
                            Unit.itemInfos[item].toString()).append("\n\u4e70\u4ef7:").append(Unit.itemTable[item][7]).append("\n\u8d27\u5e01:").append(Unit.gold).toString();
                    ++index;
                }
            }

            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, currentDescriptions);
        }
    }

    /**
     * Despite its name, builds the held-items list with counts and sell-price descriptions; the
     * text argument is shown only when no item has a positive count.
     */
    private static void showMessage(String text) {
        int count = 0;

        int index;
        for (index = 0; index < 25; ++index) {
            if (Unit.itemCounts[index] > 0) {
                ++count;
            }
        }

        if (count == 0) {
            menuItems = null;
            currentDescriptions = new String[1];
            currentDescriptions[0] = text;
            showMenu(-1, -1, -1, -1, null, null, screenWidth >> 2,
                    screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, currentDescriptions);
        } else {
            menuItems = new String[count];
            currentDescriptions = new String[count];
            currentCounts = new byte[count];
            index = 0;

            for (int item = 0; item < 25; ++item) {
                if (Unit.itemCounts[item] > 0) {
                    menuItems[index] = Unit.itemNames[item];
                    // Column 2 equal to 99 marks an item that cannot be sold or discarded, so its
                    // description has no price, matching the checks in openSellMenu and
                    // openDiscardMenu.
                    if (Unit.itemTable[item][2] != 99) {
                        currentDescriptions[index] = new StringBuffer().append(
                                Unit.itemInfos[item].toString()).append("\n\u5356\u4ef7:").append(Unit.itemTable[item][8]).append("\n\u8d27\u5e01:").append(Unit.gold).toString();
                    } else {
                        currentDescriptions[index] = new StringBuffer().append(
                                Unit.itemInfos[item].toString()).append("\n\u4e0d\u53ef\u51fa\u552e\u6216\u629b\u5f03").toString();
                    }

                    currentCounts[index] = Unit.itemCounts[item];
                    ++index;
                }
            }

            showMenu(-1, -1, -1, -1, menuItems, currentCounts, -1, -1, -1, -1,
                    currentDescriptions);
        }
    }

    /**
     * Starts a fresh run at tier 1 with 20 gold. Level data is cleared before Unit.initBattle, and
     * screenState 3 with loadStep 0 starts the loading sequence.
     */
    private static void startNewGame() {
        levelA = 1;
        currentTier = 1;
        battleOutcome = 1;
        Unit.phase = 4;
        clearLevelData();
        battleTurn = 0;
        loadStep = 0;
        screenState = 3;
        Unit.state = 0;
        Unit.initBattle();
        Unit.mapId = 51;
        Unit.gold = 20;
    }

    private static void clearLevelData() {
        BattleEffect.effects.removeAllElements();
        Unit.units.removeAllElements();
        BattleEffect.popups.removeAllElements();
        Unit.mapData = null;
        Unit.mapLayer = null;
        System.gc();
    }

    /**
     * Raises the tier and clears the level. Gold grows by 20 when stageNumber is 2 to 20, by 10
     * above 20, and not at all at 1 or below; for example, stage 21 gives +10.
     */
    private static void nextLevel() {
        Unit.mapId = 51;
        Unit.turnCount = 0;
        ++currentTier;
        clearLevelData();
        battleOutcome = 1;
        Unit.phase = 4;
        battleTurn = 0;
        loadStep = 0;
        screenState = 3;
        Unit.state = 0;
        if (Unit.stageNumber > 1) {
            if (Unit.stageNumber <= 20) {
                Unit.gold += 20;
            } else {
                Unit.gold += 10;
            }
        }

    }

    /**
     * readSaveRecord runs before the level is cleared and restores levelA and currentTier;
     * autoLoad is set for the loading sequence that screenState 3 starts.
     */
    private static void loadGame() {
        if (!hasPendingSave) {
            return;
        }

        Unit.mapId = 51;
        autoLoad = true;
        readSaveRecord();
        battleOutcome = 1;
        Unit.phase = 4;
        clearLevelData();
        battleTurn = 0;
        loadStep = 0;
        screenState = 3;
    }

    private static void showHelp() {
        screenState = 10;
        showTextForm("\u5e2e\u52a9",
                "\u6e38\u620f\u7b80\u4ecb\uff1a\n\u5728\u8fdc\u53e4\u7684\u795e\u9b54\u65f6\u4ee3\uff0c\u5149\u4e4b\u5973\u795e\u9732\u831c\u8389\u4e1d\u4e3a\u4e86\u5bf9\u6297\u6df7\u6c8c\u795e\u5361\u5965\u65af\uff0c\u96c6\u7ed3\u4e86\u6240\u6709\u529b\u91cf\u953b\u5236\u4e86\u5723\u5251\u3002\u5386\u6765\u53ea\u6709\u5149\u4e4b\u5973\u795e\u6240\u9009\u53d6\u7684\u52c7\u58eb\u624d\u6709\u8d44\u683c\u5728\u4e16\u754c\u5371\u96be\u7684\u65f6\u5019\u62e5\u6709\u5b83\uff0c\u5bf9\u6297\u9b54\u5251\u201c\u963f\u9c81\u54c8\u8428\u6258\u201d\u2026\u2026\n\n\u64cd\u4f5c\u65b9\u5f0f\uff1a\n2:\u4e0a 4:\u5de6 6:\u53f3 8:\u4e0b 5:\u653b\u51fb\n\u6309#\u952e\u5207\u6362\u89d2\u8272\n\u8f6e\u5230\u6211\u65b9\u56de\u5408\u65f6\u53ef\u4ee5\u6309\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355\u3002\u4e0a\u9762\u6709\u4fdd\u5b58\u548c\u8bfb\u53d6\u7b49\u9009\u9879\u3002\u4e5f\u53ef\u4ee5\u67e5\u770b\u80dc\u5229\u6761\u4ef6\u3002\n\n\u4f7f\u7528\u89c4\u5219\uff1a\n\u5355\u673a\u6e38\u620f");
    }

    private static void showAbout() {
        screenState = 10;
        showTextForm("\u5173\u4e8e",
                "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1\n\u6837\u4f8b\u516c\u53f8\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@publisher.example\n\u66f4\u591a\u8d44\u8baf\u8bf7\u767b\u9646\nwww.studio.example");
    }

    /**
     * Replaces the canvas with a form whose only command is type 3 (Command.CANCEL). Its events go
     * to GameMIDlet.commandListener, not to this class.
     */
    private static void showTextForm(String title, String text) {
        Form form = new Form(title);
        okCommand = new Command("\u8fd4\u56de", 3, 1);
        form.append(text);
        form.addCommand(okCommand);
        form.setCommandListener(GameMIDlet.commandListener);
        Display.getDisplay(midlet).setCurrent(form);
    }

    /**
     * Returns true when no unit is selected or when updateUnit reports false, and in that case
     * also sets the unit's movesLeft to 1. It returns false only when updateUnit reports true.
     */
    private static boolean checkPartyAlive() {
        if (Unit.selected == null) {
            return true;
        } else {
            boolean updated;
            if (!(updated = updateUnit(Unit.selected))) {
                Unit.selected.movesLeft = 1;
            }

            return !updated;
        }
    }

    private static void returnToMenu() {
        screenState = 4;
        menuCursor = 0;
    }

    private static void readSaveRecord() {
        // Only the first two bytes of record 2 are used. On any failure, including a missing store
        // (it is opened without being created) or a record longer than the buffer, the zeroed
        // buffer sets both levels to 0.
        byte[] data = new byte[3];

        try {
            recordStore = RecordStore.openRecordStore("fantastic40", false);
            recordStore.getRecord(2, data, 0);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Closes the store on error so it is not left open.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }

        levelA = data[0];
        currentTier = data[1];
    }

    private static void applySettings() {
        // Resets the team's actions before advancing the turn by 10.
        resetTeamActions(true);
        advanceTurn(10);
    }
}
