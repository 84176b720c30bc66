/*
 * Runs a turn-based tactics battle on a tile grid. updateTurn is polled repeatedly: it advances
 * queued objects and waits while they are busy, then either dispatches on Unit.actionState to the
 * move, attack, skill, item and menu handlers, or handles cursor and confirm keys itself. All
 * state is static and shared with Unit and BattleEffect, chiefly the cursor, the active unit,
 * Unit.rangeMap and BattleEffect.queue. Cursor moves are queued as BattleEffect objects rather
 * than applied at once. A move order runs computePath, which marks reachable cells via fillRange
 * and then rewrites Unit.rangeMap down to the chosen path.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import javax.microedition.lcdui.CommandListener;

public final class GameScreen extends FullCanvas implements CommandListener, Runnable {
    /**
     * Skill id handed to castSkill when the confirm key is pressed in action state 6.
     */
    private static byte selectedSkill = 0;
    private static int challengePhase;
    private static boolean bossBattle = false;
    private static boolean gameStarted = false;
    private static boolean boatActive = true;
    // position of the acting unit before it started moving
    private static byte startX = 0;
    private static byte startY = 0;
    private static int turnState = 0;
    private static boolean challengeFailed = false;
    private static boolean cursorOnUnit = false;
    private static byte boatX = 0;
    private static byte boatOffset = 8;
    /**
     * Set whenever a cursor move is queued; the idle branch of updateTurn calls redrawMap once and
     * clears it.
     */
    private static boolean needsRepaint = true;
    /**
     * Set after a successful cast; updateTurn then calls nextPhase(0) only once no level-up is
     * pending (Unit.levelUpId is 0).
     */
    private static boolean skillUsed = false;
    private static boolean inputEnabled = false;
    private static boolean isBlocked = false;
    private static int gridPixelSize = 24;
    private static int frameCounter = 0;
    private static byte menuPage;
    private static int screenState = 0;
    /**
     * Key code that replaces lastKey in the cursor switch of updateTurn, but only after deadline
     * has passed.
     */
    private static int idleKey = 0;
    /**
     * One hour (3,600,000 ms) after class load; until then idleKey is ignored.
     */
    private static long deadline = System.currentTimeMillis() + 3600000L;
    /**
     * Key being handled this tick; advanceScript sets it back to 0 when a script ends.
     */
    private static int lastKey = 0;
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int animTick;
    private static int panelX;
    private static int panelY;
    private static byte dialogPage;
    private static byte dialogLine;
    /**
     * menuItems, menuDescriptions and menuCounts are parallel arrays, so entry i of each describes
     * the same menu row.
     */
    private static String[] menuItems;
    private static String[] menuDescriptions;
    private static byte[] menuCounts;
    private static byte menuCursor = 0;
    private static boolean canContinue = false;
    /**
     * Indexed [row y][column x], while Unit.rangeMap is indexed [x][y]; the two must not be mixed
     * up.
     */
    private static byte[][] mapData;
    private static byte turnPhase;
    private static byte endingType;
    /**
     * Nonzero during a computer-controlled turn; it makes updateTurn call runAiUnit and lets
     * computePath fall back to the nearest reachable cell.
     */
    private static byte aiTurn;
    private static boolean hasPendingSave;
    public static Menu menu;
    public static boolean active;
    public static String[] messages;

    /** Lists the equipped items of the acting unit and the items in stock. */
    private static void showEquipableItems() {
        menuCursor = 0;
        int count = 0;
        System.out.println("1111111111111111111111111111111111");
        // Counts rows first so the arrays can be sized exactly; this loop and the equipment loop
        // must keep the same tests as the fill loops below, or the fill would run past the arrays.
        for (int i = 0; i < 25; i++) {
            if (Unit.itemData[i][0] != 0 && Unit.itemCounts[i] > 0) {
                count++;
            }
        }
        for (int i = 0; i < 3; i++) {
            // Equipment rows are indexed by unit id minus 1, so unit ids start at 1.
            if (Unit.equipment[Unit.activeUnit.id - 1][i] != 0) {
                count++;
            }
        }
        System.out.println("22222222222222222222222222222222222");
        menuItems = new String[count];
        menuDescriptions = new String[count];
        menuCounts = new byte[count];
        int filled = 0;
        // Equipped items go first, each with a fixed suffix and a count of 1, and their stored
        // value is used directly as an index into itemNames.
        for (int slot = 0; slot < 3; slot++) {
            byte item;
            if ((item = Unit.equipment[Unit.activeUnit.id - 1][slot]) != 0) {
                menuItems[filled] = new StringBuffer().append(Unit.itemNames[item]).append("(\u88c5)").toString();
                menuDescriptions[filled] = Unit.itemDescriptions[item];
                menuCounts[filled] = 1;
                filled++;
            }
        }
        System.out.println("33333333333333333333333333333333333");
        for (int i = 0; i < 25; i++) {
            if (Unit.itemData[i][0] != 0 && Unit.itemCounts[i] > 0) {
                menuItems[filled] = Unit.itemNames[i];
                menuDescriptions[filled] = Unit.itemDescriptions[i];
                menuCounts[filled] = Unit.itemCounts[i];
                filled++;
            }
        }
        // Empty case: menuItems becomes null and a single message line is shown in a centred box;
        // on a 128x128 screen the box is at 32,32 with size 64x64.
        if (filled == 0) {
            menuItems = null;
            menuDescriptions = new String[1];
            menuDescriptions[0] = "\u6ca1\u6709\u7269\u54c1\u53ef\u88c5\u5907";
            openMenu(-1, -1, -1, -1, null, null, screenWidth >> 2, screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, menuDescriptions);
            return;
        }
        for (int i = 0; i < filled; i++) {
            System.out.println(new StringBuffer().append("").append(menuItems[i]).toString());
            System.out.println(new StringBuffer().append("").append(menuCounts[i]).toString());
            System.out.println(new StringBuffer().append("").append(menuDescriptions[i]).toString());
        }
        openMenu(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1, menuDescriptions);
    }

    private static void showNoDiscardable() {
        // State 57 holds the prompt until the player dismisses it.
        screenState = 57;
        menuCursor = 0;
        showPrompt("\u6ca1\u6709\u7269\u54c1\u53ef\u629b\u5f03");
    }

    /** Builds the main menu entries depending on the continue and save flags. */
    private static void showMainMenu() {
        // Picks a subset of mainMenuLabels from the two flags; with 7 labels the four cases give
        // indexes 0-3,5,6 / 0-6 / 3-6 / 3,5,6.
        if (canContinue) {
            if (!hasPendingSave) {
                // Continue without a pending save: every label except index 4.
                menuItems = new String[mainMenuLabels.length - 1];
                for (int i = 0; i < mainMenuLabels.length - 1; i++) {
                    if (i >= 4) {
                        menuItems[i] = mainMenuLabels[i + 1].toString();
                    } else {
                        menuItems[i] = mainMenuLabels[i].toString();
                    }
                }
                return;
            }
            menuItems = new String[mainMenuLabels.length];
            for (int i = 0; i < mainMenuLabels.length; i++) {
                menuItems[i] = mainMenuLabels[i].toString();
            }
            return;
        }
        if (hasPendingSave) {
            // No continue but a pending save: the first three labels are dropped.
            menuItems = new String[mainMenuLabels.length - 3];
            for (int i = 0; i < mainMenuLabels.length - 3; i++) {
                menuItems[i] = mainMenuLabels[i + 3].toString();
            }
            return;
        }
        // Neither flag: label 3 followed by labels 5 onward, so labels 0-2 and 4 are dropped.
        menuItems = new String[mainMenuLabels.length - 4];
        for (int i = 0; i < mainMenuLabels.length - 4; i++) {
            if (i == 0) {
                menuItems[i] = mainMenuLabels[i + 3].toString();
            } else {
                menuItems[i] = mainMenuLabels[i + 4].toString();
            }
        }
    }

    private static void selectItem() {
        // menuKey yields -1 while no row is chosen; only a real choice records the item and
        // switches to state 7.
        menuCursor = (byte) menuKey(lastKey);
        if (menuCursor != -1) {
            Unit.chosenItem = menuCursor;
            Unit.itemChosen = true;
            screenState = 7;
        }
    }

    private static void updateFocus() {
        // Clears or sets highlight on field units of kind 0, then either counts down an automatic
        // event or advances it on the confirm key.
        Unit focused = null;
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) enumeration.nextElement()).kind != 0) {
                continue;
            }
            focused = unit;
            if (!unit.onField) {
                continue;
            }
            if (Unit.focusId == focused.id) {
                if (Unit.cursor.state == 1) {
                    focused.highlight = 1;
                    continue;
                }
                focused.highlight = 0;
                continue;
            }
            focused.highlight = 0;
        }
        // With no focused unit the event ends by itself after Unit.counter ticks, returning to
        // state 4.
        if (Unit.focusId == 0) {
            Unit.counter--;
            if (Unit.counter == 0) {
                Unit.eventUnit = null;
                Unit.progress = 0;
                Unit.focusId = 0;
                Unit.scriptRunning = false;
                screenState = 4;
            }
            return;
        }
        // 53 is the MIDP key code of the 5 key, used here as confirm.
        if (lastKey != 53) {
            return;
        }
        if (Unit.progressMax >= 1 && Unit.eventUnit != null) {
            // Each press adds 2; with progressMax 5 the presses give 2, 4, 6, so the third press
            // ends the event and moves to state 7.
            Unit.progress += 2;
            if (Unit.progress < Unit.progressMax) {
                return;
            }
            Unit.eventUnit = null;
            focused.highlight = 0;
            Unit.counter = 0;
            screenState = 7;
            Unit.scriptRunning = false;
            Unit.progress = 0;
            Unit.focusId = 0;
            return;
        }
    }

    private static void advanceScript() {
        // Step modes: 0 subtracts 1 per call, 1 subtracts 2, and 2 and 3 toggle so the counter
        // drops only every second call; a counter of 6 lasts 6, 3 or 12 calls.
        if (Unit.stepMode == 0) {
            Unit.counter--;
        } else if (Unit.stepMode == 1) {
            Unit.counter -= 2;
        } else if (Unit.stepMode == 2) {
            Unit.stepMode = 3;
        } else if (Unit.stepMode == 3) {
            Unit.stepMode = 2;
            Unit.counter--;
        }
        // The script ends when the counter runs out or key 1 or the confirm key 53 is pressed; any
        // other key only changes speed.
        if (Unit.counter > 0 && lastKey != 1 && lastKey != 53) {
            // Key 2 slows down: mode 0 becomes the alternating mode 2, mode 1 falls back to 0.
            if (lastKey == 50) {
                if (Unit.stepMode == 0) {
                    Unit.stepMode = 2;
                    return;
                }
                if (Unit.stepMode == 1) {
                    Unit.stepMode = 0;
                }
                return;
            }
            // Key 8 speeds up: modes 0 and 1 become 1, while the slow modes 2 and 3 go back to 0.
            if (lastKey == 56) {
                if (Unit.stepMode <= 1) {
                    Unit.stepMode = 1;
                    return;
                }
                Unit.stepMode = 0;
                return;
            }
            return;
        }
        // Clears all script state and resets the turn so updateTurn resumes normal play on its
        // next call.
        Unit.talking = false;
        Unit.eventUnit = null;
        Unit.scriptLines = null;
        Unit.lineIndex = 0;
        turnPhase = 0;
        resetTurn();
        lastKey = 0;
        Unit.scriptRunning = false;
        turnState = 0;
    }

    private static void updateTurn() {
        // Objects always advance first; while isBusy reports work in progress, no input is read,
        // so keys pressed during animations are ignored here.
        updateObjects(Unit.units, BattleEffect.queue);
        if (isBusy()) {
            return;
        }
        // A running script either shows its pending lines as a menu in state 21 or hands over to
        // state 22.
        if (Unit.scriptRunning) {
            if (Unit.pendingLines > 0) {
                screenState = 21;
                menuItems = Unit.scriptLines;
                openMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
                return;
            }
            screenState = 22;
            return;
        }
        turnState = pollTurnState();
        // State 7 waits for pollTurnState; the turn is only reset once it reports 1 or less.
        if (screenState == 7) {
            if (turnState <= 1) {
                turnPhase = 0;
                resetTurn();
            }
            return;
        }
        // This test holds for every turnState except 3, which skips all handling for this tick.
        if (turnState <= 2 || turnState != 3) {
            checkCursorOnUnit();
            // Action state 0 is the idle map view; states 2 and 6 (choosing a move or skill
            // target) also fall through to the cursor keys below, while every other state returns
            // after its handler.
            if (Unit.actionState == 0) {
                if (checkBattleEnd()) {
                    return;
                }
                // During an AI turn the computer unit acts instead of the player, one step per
                // tick.
                if (aiTurn != 0) {
                    runAiUnit();
                    return;
                }
                if (skillUsed && Unit.levelUpId == 0) {
                    nextPhase(0);
                    skillUsed = false;
                    return;
                }
                if (needsRepaint) {
                    redrawMap();
                    needsRepaint = false;
                }
            } else {
                if (Unit.actionState == 1) {
                    handleActionSelect();
                    return;
                }
                if (Unit.actionState == 2) {
                    // Key 2 or 35 (the # key) cancels target selection, returns to the action menu
                    // and recentres the camera on the acting unit.
                    if (lastKey == 2 || lastKey == 35) {
                        Unit.actionState = 1;
                        menuCursor = 0;
                        Unit.focusCamera(Unit.activeUnit.x, Unit.activeUnit.y);
                        return;
                    }
                } else {
                    if (Unit.actionState == 3) {
                        handleAttackSelect();
                        return;
                    }
                    if (Unit.actionState == 4) {
                        if (isMoveReady()) {
                            stepMove();
                        }
                        return;
                    }
                    if (Unit.actionState == 5) {
                        handleSkillSelect();
                        return;
                    }
                    if (Unit.actionState == 6) {
                        // Cancelling a skill target goes back to screen state 53 rather than to
                        // action state 1.
                        if (lastKey == 2 || lastKey == 35) {
                            screenState = 53;
                            menuCursor = 0;
                            Unit.focusCamera(Unit.activeUnit.x, Unit.activeUnit.y);
                            return;
                        }
                    } else {
                        if (Unit.actionState == 7) {
                            handleItemSelect();
                            return;
                        }
                        if (Unit.actionState == 8) {
                            handleCommandMenu();
                            return;
                        }
                        if (Unit.actionState == 9) {
                            screenState = 56;
                            showEquipableItems();
                            return;
                        }
                        if (Unit.actionState == 10) {
                            showNoDiscardable();
                            return;
                        }
                    }
                }
            }
            // Runs on every tick that reaches this point, so a pending level-up is applied before
            // input is read.
            checkLevelUp();
            // idleKey overrides lastKey for cursor movement only; the action switch below still
            // reads lastKey.
            int pendingKey = idleKey;
            int key = lastKey;
            if (pendingKey != 0 && System.currentTimeMillis() > deadline) {
                key = pendingKey;
            }
            // keys 2, 4, 6 and 8 move the cursor
            switch (key) {
                case 50:
                    if (inBounds(Unit.cursor.x, Unit.cursor.y - 1)) {
                        // Direction codes 0 up, 3 left, 1 right and 2 down match the facing values
                        // set by faceTarget; a move off the map is ignored.
                        BattleEffect effect = new BattleEffect((byte) 6, 0, Unit.cursor, (byte) 0, 1, 2);
                        BattleEffect.queue.addElement(effect);
                        needsRepaint = true;
                    }
                    break;
                case 52:
                    if (inBounds(Unit.cursor.x - 1, Unit.cursor.y)) {
                        BattleEffect effect = new BattleEffect((byte) 6, 0, Unit.cursor, (byte) 3, 1, 2);
                        BattleEffect.queue.addElement(effect);
                        needsRepaint = true;
                    }
                    break;
                case 54:
                    if (inBounds(Unit.cursor.x + 1, Unit.cursor.y)) {
                        BattleEffect effect = new BattleEffect((byte) 6, 0, Unit.cursor, (byte) 1, 1, 2);
                        BattleEffect.queue.addElement(effect);
                        needsRepaint = true;
                    }
                    break;
                case 56:
                    if (inBounds(Unit.cursor.x, Unit.cursor.y + 1)) {
                        BattleEffect effect = new BattleEffect((byte) 6, 0, Unit.cursor, (byte) 2, 1, 2);
                        BattleEffect.queue.addElement(effect);
                        needsRepaint = true;
                    }
                    break;
                default:
                    break;
            }
            // Key 1 and the # key act only in idle state 0; in any other state they are swallowed.
            switch (lastKey) {
                // Opening the main menu sets canContinue first, so showMainMenu includes the
                // continue entries.
                case 1:
                    if (Unit.actionState != 0) {
                        return;
                    }
                    canContinue = true;
                    menuCursor = 0;
                    screenState = 6;
                    showMainMenu();
                    openMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
                    return;
                case 35:
                    if (Unit.actionState != 0) {
                        return;
                    }
                    nextPhase(0);
                    return;
                case 53:
                    // Confirm does nothing unless a unit is active and input is enabled.
                    if (Unit.activeUnit != null && inputEnabled) {
                        // Units of another faction, or without action points, cannot be ordered; a
                        // message is shown and the phase advances with argument 10.
                        if (Unit.activeUnit.faction != 0) {
                            showMessage("\u975e\u73a9\u5bb6\u64cd\u4f5c\u4eba\u7269");
                            nextPhase(10);
                            return;
                        }
                        if (Unit.activeUnit.actionPoints < 1) {
                            showMessage(new StringBuffer().append(Unit.nameOf(Unit.activeUnit.id)).append("\u884c\u52a8\u5b8c\u6bd5").toString());
                            nextPhase(10);
                            Unit.actionState = 0;
                            return;
                        }
                        // From idle, confirm opens the action menu (state 1).
                        if (Unit.actionState == 0) {
                            Unit.actionState = 1;
                            return;
                        }
                        if (Unit.actionState == 2) {
                            // rangeMap holds -1 for cells outside the move range, so a negative
                            // value at the cursor refuses the move.
                            if (Unit.rangeMap[Unit.cursor.x][Unit.cursor.y] < 0) {
                                isBlocked = true;
                                showMessage("\u65e0\u6cd5\u79fb\u52a8\u5230\u8be5\u5904");
                                return;
                            }
                            Unit.actionState = 4;
                            // The start position is saved before moving so the move can be
                            // referred back to later.
                            startX = Unit.activeUnit.x;
                            startY = Unit.activeUnit.y;
                            // The target is the shared cursor object itself, and computePath then
                            // reduces rangeMap to the route.
                            Unit.activeUnit.target = Unit.cursor;
                            computePath(Unit.activeUnit, Unit.activeUnit.target.x, Unit.activeUnit.target.y);
                            return;
                        }
                        if (Unit.actionState == 6) {
                            // A successful cast uses up all action points and sets skillUsed,
                            // which ends the phase on a later tick.
                            if (castSkill(Unit.activeUnit, Unit.cursor.x, Unit.cursor.y, selectedSkill)) {
                                Unit.actionState = 0;
                                skillUsed = true;
                                Unit.activeUnit.actionPoints = 0;
                                faceTarget(Unit.activeUnit);
                                return;
                            }
                            showMessage("\u65e0\u6cd5\u5bf9\u6b64\u76ee\u6807\u65bd\u52a0\u8be5\u6280\u80fd");
                        }
                        break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /** Raises the level of the unit that gained experience, if it reached the next level. */
    private static void checkLevelUp() {
        // The level cap is experience/10, so experience 35 allows level 3; at most one level is
        // gained per call.
        if (Unit.levelUpId != 0) {
            Unit unit = Unit.findById(Unit.levelUpId);
            int leveled = 0;
            if (unit != null && unit.hp > 0) {
                // The quotient is cast to byte, so experience of 1280 or more wraps to a negative
                // cap and gives no level-up.
                if (unit.level < (byte) (Unit.experience[Unit.levelUpId - 1] / 10)) {
                    unit.level++;
                    unit.maxMp += 3;
                    unit.maxHp += 5;
                    unit.power += 2;
                    // Short weaken and slow effects (1 turn or less) are cleared, while any active
                    // boost is removed.
                    if (unit.weakenTurns <= 1) {
                        unit.weakenTurns = 0;
                    }
                    if (unit.slowTurns <= 1) {
                        unit.slowTurns = 0;
                    }
                    if (unit.boostTurns >= 1) {
                        unit.boostTurns = 0;
                    }
                    unit.mp = unit.maxMp;
                    unit.hp = unit.maxHp;
                    leveled = 1;
                }
                if (leveled == 1) {
                    BattleEffect effect;
                    (effect = new BattleEffect((byte) 26, 0, 0)).subject = unit;
                    BattleEffect.queue.addElement(effect);
                }
                // levelUpId is cleared whether or not a level was gained, and also when the unit
                // is missing or dead, so a pending level-up is never retried.
                Unit.levelUpId = 0;
                return;
            }
            Unit.levelUpId = 0;
            return;
        }
    }

    /** Returns true when the hero has fallen or no enemy is left. */
    private static boolean checkBattleEnd() {
        // Both flags start as defeated and are cleared when a living hero (id 1) or living
        // faction-1 unit of kind 0 is found.
        int enemiesDefeated = 1;
        int heroDefeated = 1;
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) enumeration.nextElement()).kind != 0) {
                continue;
            }
            if (unit.id == 1 && unit.hp > 0) {
                heroDefeated = 0;
            }
            if (unit.faction == 1 && unit.hp > 0) {
                enemiesDefeated = 0;
            }
            // Stops scanning once both sides are known to be alive.
            if (enemiesDefeated == 0 && heroDefeated == 0) {
                break;
            }
        }
        // A fallen hero takes priority, even when no enemy is left at the same time; it sets
        // ending 4 and screen state 11.
        if (heroDefeated != 0) {
            clearSelection();
            endingType = 4;
            Unit.endState = 4;
            screenState = 11;
            return true;
        }
        // With no enemies left the selection is cleared and the turn reset, and true tells
        // updateTurn to skip input this tick.
        if (enemiesDefeated != 0) {
            clearSelection();
            resetTurn();
            return true;
        }
        return false;
    }

    private static void checkCursorOnUnit() {
        cursorOnUnit = false;
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) enumeration.nextElement()).kind != 0 || !unit.onField) {
                continue;
            }
            unit.highlight = 0;
            // Stops at the first field unit under the cursor, so units enumerated after it keep
            // their previous highlight.
            if (!cursorOnUnit && unit.x == Unit.cursor.x && unit.y == Unit.cursor.y) {
                cursorOnUnit = true;
                return;
            }
        }
    }

    private static boolean inBounds(int x, int y) {
        if (x >= 0 && y >= 0) {
            // Columns are checked against the row length and rows against the row count; the map
            // must be non-empty and rectangular.
            if (x >= mapData[0].length) {
                return false;
            }
            if (y >= mapData.length) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the range map with the path from the unit to the destination; when the
     * destination is out of reach during the AI turn, the nearest reachable cell is used.
     */
    private static void computePath(Unit unit, int destX, int destY) {
        // Movement range is half the action points, e.g. 7 points give 3 cells.
        int range = unit.actionPoints >> 1;
        if (Unit.rangeMap == null) {
            // Allocated once as [columns][rows] and reused; recomputePath sets it to null to force
            // a new array.
            Unit.rangeMap = new byte[mapData[0].length][mapData.length];
        }
        for (int x = 0; x < mapData[0].length; x++) {
            for (int y = 0; y < mapData.length; y++) {
                Unit.rangeMap[x][y] = -1;
            }
        }
        // After fillRange a reachable cell holds the range left on arrival, higher nearer the
        // start, and unreachable cells stay -1.
        fillRange(unit, unit.x, unit.y, range, unit.facing);
        byte baseStep = Unit.rangeMap[destX][destY];
        // For a player unit an unreachable destination leaves the full reach map in place and no
        // path is built.
        if (aiTurn == 0 && baseStep == -1) {
            return;
        }
        // For an AI unit the nearest reachable cell by Manhattan distance is used instead; with
        // the strict < the first one scanned wins ties, so for a destination at 5,5 the cell 3,5
        // beats 5,3.
        if (baseStep == -1) {
            int bestX = 0;
            int bestY = 0;
            int bestDistance = 99;
            for (int x = 0; x < Unit.rangeMap.length; x++) {
                for (int y = 0; y < Unit.rangeMap[0].length; y++) {
                    if (Unit.rangeMap[x][y] > -1) {
                        int dx = Math.abs(x - destX);
                        int dy = Math.abs(y - destY);
                        if (dx + dy < bestDistance) {
                            bestDistance = dx + dy;
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
            }
            destX = bestX;
            destY = bestY;
            baseStep = Unit.rangeMap[bestX][bestY];
        }
        // The path holds range - baseStep cells; with range 3 and a destination value 1 it holds 2
        // cells, walked back towards the start.
        int[][] path = new int[range - baseStep][2];
        int nextX = destX;
        int nextY = destY;
        // Each step looks at neighbours in the order left, right, up, down and takes the first one
        // whose value is one higher than the current step.
        for (int step = 0; step <= range - baseStep; step++) {
            int curX = nextX;
            int curY = nextY;
            nextX = curX - 1;
            nextY = curY;
            if (inBounds(nextX, nextY) && Unit.rangeMap[nextX][nextY] == baseStep + step + 1) {
                // Units of class 5 ignore the tile codes; other units are barred from crossing in
                // certain directions out of or into tiles with codes 8-12, 30 and 31.
                if (unit.unitClass == 5) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
                // mapData is read as [y][x] here, unlike rangeMap.
                if (mapData[curY][curX] != 8 && mapData[curY][curX] != 11 && mapData[nextY][nextX] != 10 && mapData[nextY][nextX] != 12) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
            }
            nextX = curX + 1;
            nextY = curY;
            if (inBounds(nextX, nextY) && Unit.rangeMap[nextX][nextY] == baseStep + step + 1) {
                if (unit.unitClass == 5) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
                if (mapData[curY][curX] != 10 && mapData[curY][curX] != 12 && mapData[nextY][nextX] != 8 && mapData[nextY][nextX] != 11) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
            }
            nextX = curX;
            nextY = curY - 1;
            if (inBounds(nextX, nextY) && Unit.rangeMap[nextX][nextY] == baseStep + step + 1) {
                if (unit.unitClass == 5) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
                if (mapData[curY][curX] != 8 && mapData[curY][curX] != 9 && mapData[curY][curX] != 10 && mapData[curY][curX] != 30 && mapData[curY][curX] != 31
                        && mapData[nextY][nextX] != 30 && mapData[nextY][nextX] != 31) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
            }
            nextX = curX;
            nextY = curY + 1;
            if (inBounds(nextX, nextY) && Unit.rangeMap[nextX][nextY] == baseStep + step + 1) {
                if (unit.unitClass == 5) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                } else if (mapData[curY][curX] != 30 && mapData[curY][curX] != 31 && mapData[nextY][nextX] != 8 && mapData[nextY][nextX] != 9
                        && mapData[nextY][nextX] != 10 && mapData[nextY][nextX] != 30 && mapData[nextY][nextX] != 31) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                }
            }
        }
        // Wipes the reach map so that only the route remains marked.
        for (int x = 0; x < mapData[0].length; x++) {
            for (int y = 0; y < mapData.length; y++) {
                Unit.rangeMap[x][y] = -1;
            }
        }
        // Path cells get baseStep+1, baseStep+2 and so on, rising from the destination back to the
        // start, and the destination keeps baseStep.
        for (int step = 0; step < path.length; step++) {
            Unit.rangeMap[path[step][0]][path[step][1]] = (byte) (baseStep + step + 1);
        }
        Unit.rangeMap[destX][destY] = (byte) baseStep;
    }

    /** Runs one step of the computer-controlled active unit. */
    private static void runAiUnit() {
        Unit unit = Unit.activeUnit;
        BattleEffect effect;
        (effect = new BattleEffect((byte) 4, 0, 0)).owner = Unit.activeUnit;
        BattleEffect.queue.addElement(effect);
        // A unit that has no action points or is stunned ends its turn at once.
        if (unit.actionPoints >= 1 && unit.stunTurns <= 0) {
            if (unit.target == null) {
                // Without a target the unit regains mana and ends its turn.
                restoreMana(unit);
                return;
            }
            // The path is computed on one call and used on later ones, so a null rangeMap means
            // the unit still has to plan its move.
            if (Unit.rangeMap == null) {
                computePath(unit, unit.target.x, unit.target.y);
                return;
            }
            if (tryAttack(unit)) {
                return;
            }
            // faceTarget always returns false, so this branch never returns early.
            if (faceTarget(unit)) {
                return;
            }
            return;
        }
        finishUnitTurn(unit);
    }

    private static void recomputePath(Unit unit) {
        // Used only in AI turns; nulling rangeMap makes computePath allocate a fresh map.
        if (aiTurn == 0) {
            return;
        }
        Unit.rangeMap = null;
        computePath(unit, unit.target.x, unit.target.y);
    }

    /** Turns the unit towards its target. */
    private static boolean faceTarget(Unit unit) {
        byte x = unit.x;
        byte y = unit.y;
        byte targetX = unit.target.x;
        byte targetY = unit.target.y;
        // Vertical difference wins: a target 3 cells right and 1 cell up gives facing 0 (up); if
        // the target is on the same cell the facing is unchanged.
        if (y > targetY) {
            unit.facing = 0;
        } else if (y < targetY) {
            unit.facing = 2;
        } else if (x > targetX) {
            unit.facing = 3;
        } else if (x < targetX) {
            unit.facing = 1;
        }
        return false;
    }

    private static void restoreMana(Unit unit) {
        if (unit.mp < unit.maxMp) {
            // Adds 4 mana capped at the maximum, e.g. 9 of 11 becomes 11; the message appears only
            // if mana was below the maximum.
            if (unit.mp + 4 > unit.maxMp) {
                unit.mp = unit.maxMp;
            } else {
                unit.mp += 4;
            }
            showMessage(new StringBuffer().append(Unit.nameOf(unit.id)).append(" \u6cd5+4").toString());
        }
        // The turn always ends here, whether or not mana was restored.
        finishUnitTurn(unit);
    }

    /**
     * Picks a target for the unit: a weak ally to heal, an ally to cure, or else the
     * nearest living enemy.
     */
    private static Unit findSkillTarget(Unit unit) {
        Unit found = null;
        int unusedCount = 0;
        int bestDistance = 9999;
        int unusedX = 0;
        int unusedY = 0;
        int unusedStep = 0;
        // A branch is tried only if the unit has the class, level and mana that skill 6 requires.
        if (unit.unitClass == Unit.skillClass[6] && unit.level >= Unit.skillLevel[6] && unit.mp >= Unit.skillCost[6]) {
            Enumeration enumeration = Unit.units.elements();
            while (enumeration.hasMoreElements()) {
                Unit other;
                if ((other = (Unit) enumeration.nextElement()).kind != 0 || !other.onField) {
                    continue;
                }
                if (!isAlly(other, unit)) {
                    continue;
                }
                int distance = Math.abs(unit.x - other.x) + Math.abs(unit.y - other.y);
                // Takes the first ally in enumeration order within 5 cells with under 20 hp, not
                // the nearest one.
                if (other.hp < 20 && distance <= 5) {
                    found = other;
                    break;
                }
            }
            if (found != null) {
                return found;
            }
        }
        // The same check for skill 0, choosing the first ally within 5 cells that is still
        // stunned.
        if (unit.unitClass == Unit.skillClass[0] && unit.level >= Unit.skillLevel[0] && unit.mp >= Unit.skillCost[0]) {
            Enumeration enumeration = Unit.units.elements();
            while (enumeration.hasMoreElements()) {
                Unit other;
                if ((other = (Unit) enumeration.nextElement()).kind != 0 || !other.onField) {
                    continue;
                }
                if (!isAlly(other, unit)) {
                    continue;
                }
                int distance = Math.abs(unit.x - other.x) + Math.abs(unit.y - other.y);
                if (other.stunTurns > 0 && distance <= 5) {
                    found = other;
                    break;
                }
            }
            if (found != null) {
                return found;
            }
        }
        // Fallback: the closest living enemy within 10 cells; on equal distance the first one
        // found is kept, and null is returned if none qualifies.
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit other;
            if ((other = (Unit) enumeration.nextElement()).kind != 0 || !other.onField) {
                continue;
            }
            if (isEnemy(other, unit)) {
                int distance = Math.abs(unit.x - other.x) + Math.abs(unit.y - other.y);
                if (other.hp > 0 && distance <= 10 && distance < bestDistance) {
                    bestDistance = distance;
                    found = other;
                }
            }
        }
        return found;
    }
}
