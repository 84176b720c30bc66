/*
 * Drives a turn-based battle screen on a full-screen canvas. It loads stage data step by step,
 * saves and restores game state in one record store, and builds the in-battle action, skill and
 * item menus. All state is static, so these methods share fields such as screenState, loadStep,
 * the menu arrays and recordStore instead of passing values to each other. Each save method opens
 * the store, rewrites fixed record numbers and closes it again, and loadGame2 and loadEffects read
 * the same records back. The menu builders fill the shared menu arrays, place a box using the
 * alignBottom and alignRight flags, and pass it to showMenu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Everything the canvas uses is a static field, so every instance and the worker thread see one
 * shared battle state.
 */
public final class GameScreen extends FullCanvas implements CommandListener, Runnable {
    private static Thread                               mainThread                     = null;
    private static GameMIDlet                           midlet;
    private static boolean                              firstLaunch                    = true;
    private static boolean                              paused                         = false;
    private static byte                                 selectedSkill                  = 0;
    private static int                                  tickCount                      = 0;
    private static int                                  frameCount                     = 0;
    private static int                                  arrowDiff;
    private static boolean                              canAttack                      = false;
    private static boolean                              canMove                        = false;
    private static boolean                              skillsUsable                   = true;
    private static byte                                 menuSelectPage                 = 0;
    private static byte                                 menuScroll                     = 0;
    private static int                                  lastKey                        = 0;
    private static byte                                 dialogPage                     = 0;
    private static boolean                              fullRepaint                    = true;
    private static boolean                              attacked                       = false;
    private static boolean                              pendingExit                    = false;
    private static byte                                 dialogIndex;
    /**
     * Numeric code for which screen or menu is active; the menu builders and updateMenuState write
     * it, and each value is set by only one of them.
     */
    private static int                                  screenState                    = 0;
    /**
     * Value tested by handleKeyAction; 2 and 35 share one branch, 50, 52, 54 and 56 share another,
     * and 53 triggers the action.
     */
    private static int                                  actionMenuMode                 = 0;
    public  static short                                screenWidth                    = 128;
    public  static short                                screenHeight                   = 128;
    private static int                                  scrollOffset                   = 0;
    private static int                                  cursorX;
    private static int                                  cursorY;
    private static byte                                 messageType;
    /**
     * The order matters: showMoveMenu and showMainMenu select entries by position, for example
     * index 0 in attack menus, 4 and 6 in the sleep menu, and entries from index 2 onward when the
     * unit can neither attack nor move.
     */
    private static final String[]                       actionMenuLabels               = {"\u653b\u51fb", "\u79fb\u52a8", "\u6280\u80fd", "\u7269\u54c1", "\u4f11\u606f",
            "\u7ed3\u675f", "\u8fd4\u56de"};
    /**
     * Parallel to menuMessages and menuMsgSets; entry i of each describes the same row of the
     * current menu.
     */
    private static String[]                             menuItems;
    private static String[]                             menuMessages;
    private static byte[]                               menuMsgSets;
    private static Font                                 gameFont                       = Font.getFont(0, 0, 8);
    /**
     * Row pitch for every menu is the font height plus two pixels of spacing; menu heights are
     * rows times this plus 6.
     */
    public  static int                                  lineHeight                     = gameFont.getHeight() + 2;
    /**
     * Reads mainMenuLabels from the same class during static initialisation, so that field must
     * already have its value when this line runs.
     */
    private static int                                  menuBoxHeight                  = GameScreen.lineHeight * GameScreen.mainMenuLabels.length + 6;
    private static byte                                 selectedMenuItem               = 0;
    private static boolean                              loadPrevSave                   = false;
    private static boolean                              keyFreezed                     = false;
    private static boolean                              alignBottom                    = false;
    private static boolean                              alignRight                     = false;
    private static byte[][]                             mapTiles;
    /**
     * Counts loading steps from 0 to 16; loadStageData does real work only at step 2 and finishes
     * at step 16.
     */
    private static byte                                 loadStep;
    private static byte                                 resumeUnitId;
    private static byte                                 currentLevel;
    private static byte                                 levelPhase;
    /**
     * One store handle shared by every load and save method; each method opens it, uses it and
     * closes it before returning, including on failure.
     */
    private static RecordStore                          recordStore;
    private static boolean                              canContinue;
    public  static int                                  viewX;
    public  static int                                  viewY;
    /**
     * Parallel to the skill menu rows; an entry is true only when the selected unit has enough MP
     * for that skill.
     */
    private static boolean[]                            skillEnabled;


/**
 * Returns false if the store cannot be opened, record 5 cannot be read, or the record is empty
 * (getRecord gives null for a record with no data).
 */
private static boolean loadEffects()
{
    // Load effects set
    byte[] data = null;
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        // Load effects set
        data = recordStore.getRecord(5);
        // The store is closed before parsing, so a failure in readEffects cannot leave it open.
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return false;
    }

    if (data == null) {
        return false;
    }

    java.io.ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
    // readEffects consumes the whole byte stream; its layout must match what saveGame writes to
    // record 5.
    BattleEffect.readEffects(inputStream);
    try {
        inputStream.close();
        inputStream = null;
    } catch (Exception e) {}
        data = null;
    System.gc();
    return true;
}


/**
 * Restores a saved game from records 1, 3, 4 and 6 to 9 and returns false if any read fails or the
 * party record is empty. Record 5, the effects, is read separately by loadEffects.
 */
private static boolean loadGame2()
{
    // Open the recordset
    byte[] persons;
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        // Load first time
        if (recordStore.getRecord(1)[0] == 0)
            firstLaunch = true;
        else
            firstLaunch = false;
        // Unit parties
        persons = recordStore.getRecord(3);
        // Party order
        byte[] personOrder = recordStore.getRecord(4);
        // Records 4 and 6 each hold a single byte written by saveGame.
        Unit.partyOrder = personOrder[0];
        // Battle index
        byte[] battleIndex = recordStore.getRecord(6);
        Unit.battleIndex = battleIndex[0];
        // Inventory
        byte[] items = recordStore.getRecord(7);

        int i=0;
        // Copies byte by byte into the existing inventory array, so that array must be at least as
        // long as record 7, or the exception handler returns false.
        for (;i<items.length;i++)
            Unit.inventory[i] = items[i];

        // Item counts
        Unit.itemCounts = recordStore.getRecord(8);
        // Team layout
        byte[] teamRecord = recordStore.getRecord(9);
        // Record 9 stores 8 formation rows of 3 bytes, row-major: row i starts at byte i*3, so row
        // 2 spans bytes 6 to 8. This is the inverse of saveLayout.
        for (i=0;i<8;i++)
            {
                Unit.formation[i][0] = (byte)teamRecord[i*3];
                Unit.formation[i][1] = (byte)teamRecord[i*3+1];
                Unit.formation[i][2] = (byte)teamRecord[i*3+2];
            }
        // Close store
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return false;
    }

    // The store is already closed here, so an empty party record only needs a false return.
    if (persons == null) {
        return false;
    }

    ByteArrayInputStream inputStream = new ByteArrayInputStream(persons);
    // Read unit parties
    Unit.units = Unit.readUnits(inputStream);
    try {
        inputStream.close();
        inputStream = null;
    } catch (Exception e) {}
    // Called after the new unit vector replaces the old one, so positions are derived from the
    // loaded units.
    updatePositions(Unit.units);
    return true;
}


/**
 * Writes team-0 units to record 3, partyOrder to record 4, all battle effects to record 5 and
 * battleIndex to record 6. It returns false if the store or any record cannot be written.
 */
private static boolean saveGame()
{
    // Count player units
    byte count = 0;
        Unit iter;

    Enumeration list = Unit.units.elements();
    while (list.hasMoreElements()) {
            // Only units whose team is 0 are counted; the same filter is applied again below so
            // that the count matches the units written.
            if (((iter=(Unit)list.nextElement()).team != 0)) {
                continue;
        }
        count++;
    }

    // Serialize parties
    ByteArrayOutputStream stringOutputStream = new ByteArrayOutputStream();
    DataOutputStream outputStream = new DataOutputStream(stringOutputStream);
    try {
        // The count goes first as one byte so that Unit.readUnits knows how many entries follow.
        outputStream.writeByte(count);
    }   catch (Exception e) {}
        list = Unit.units.elements();

    while (list.hasMoreElements()) {

            if (((iter=(Unit)list.nextElement()).team != 0)) {
                continue;
            }

        Unit.writeUnit(outputStream, iter);
    }


    byte[] data = stringOutputStream.toByteArray();
    try {
                // Open store
                recordStore = RecordStore.openRecordStore("fantastic40", false);
        // Store parties
        recordStore.setRecord(3, data, 0, data.length);
        // Record 3 has already been written, so the first byte of the same buffer is reused as a
        // one-byte payload for record 4.
        data[0] = (byte)Unit.partyOrder;
        recordStore.setRecord(4, data, 0, 1);
        System.gc();
        // Sérialiser les effets
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        // A fixed header of eleven bytes comes before the effect entries; readEffects expects
        // exactly this layout when loadEffects reads record 5 back.
        dos.writeByte(0x17);
        dos.writeShort(0);
        dos.writeShort(5);
        dos.writeByte(0);
        dos.writeByte(0);
        dos.writeByte(0);
        dos.writeByte(0);
        dos.writeByte(0);

            java.util.Enumeration eEffect = BattleEffect.effects.elements();

            while (eEffect.hasMoreElements()) {
                BattleEffect.writeEffect(dos, (BattleEffect)eEffect.nextElement());
        }

        data = os.toByteArray();
        dos.close();
        os.close();
        System.gc();
        recordStore.setRecord(5, data, 0, data.length);
        // Same buffer reuse as for record 4: record 5 is stored, so byte 0 now carries battleIndex
        // into record 6.
        data[0] = (byte)Unit.battleIndex;
        recordStore.setRecord(6, data, 0, 1);
            System.gc();

        recordStore.closeRecordStore();
        return true;
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return false;
    }

}


/**
 * Stores the item table in record 7 and the counts in record 8; failures are ignored and the
 * method simply returns.
 */
private static void saveInventory()
{
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        recordStore.setRecord(7, Unit.inventory, 0, Unit.inventory.length);
        recordStore.setRecord(8, Unit.itemCounts, 0, Unit.itemCounts.length);
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return;
    }

}


/**
 * Flattens the 8-by-3 formation into 24 bytes, for example formation[2][1] goes to data[7],
 * matching how loadGame2 reads record 9.
 */
private static void saveLayout()
{
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        byte[] data = new byte[24];
        int i=0;
        for (;i<8;i++)
            {
                data[i*3] = (byte)Unit.formation[i][0];
                data[i*3+1] = (byte)Unit.formation[i][1];
                data[i*3+2] = (byte)Unit.formation[i][2];
            }
        recordStore.setRecord(9, data, 0, data.length);
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return;
    }
}


/**
 * Record 2 gets three bytes: stage, world, then a constant 1. Stage falls back to 1 when no unit
 * is selected, otherwise it is that unit's kind.
 */
private static void saveSettings()
{
    byte world = currentLevel;
        byte stage = 1;
        if (Unit.selected != null) {
            stage = (byte)Unit.selected.kind;
        }

    byte[] data = {stage, world, 1};
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        recordStore.setRecord(2, data, 0, data.length);
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return;
    }

}

/**
 * Maps Unit.phase to the next screenState. It returns false only for phase 4 before the stage is
 * cleared and for phase 5, and true otherwise.
 */
private static boolean updateMenuState()
{
    switch (Unit.phase) {
        case 0: {
        screenState = 24;
            return true;
        }
        case 1: {
        levelPhase = 4;
        screenState = 11;
            break;
        }
        case 2: {
        screenState = 7;
        // Phase 2 switches to screen 7 and prepares the new turn in the same call.
        prepareTurn();
            break;
        }
        case 3: {
        levelPhase = 5;
        screenState = 11;
            break;
        }
        case 4: {
            if (Unit.stageCleared) {
        screenState = 23;
            return true;
            }
            return false;
        }
        case 5: {
            // The guard makes phase 5 act once: later calls, with screenState already 4, do not
            // force another full repaint or move the focus again to unit 1.
            if (screenState != 4) {
            screenState = 4;
            fullRepaint = true;
            Unit.focus(Unit.getUnit(1));
            }
            return false;
        }
        default:
            break;
    }
    return true;

}

/**
 * Runs one loading step per call. Step 2 loads the map, units, battle structure and effects for
 * level currentLevel, using index currentLevel minus one. Step 16 switches to screen 7 and resets
 * the counter.
 */
private static void loadStageData()
{
    int skillIndex = currentLevel-1;
    switch(loadStep)
    {
        case 2: {
            InputStream inputStream = null;
            try {
                // Load map
                byte[] data = loadResource(skillIndex,3);
                inputStream = new ByteArrayInputStream(data);
                mapTiles = readImageTable(inputStream);
                inputStream = null;
                System.gc();

                // flag is true for a fresh stage and false when resuming a save, which decides
                // where units and effects come from.
                boolean flag = true;
                if (loadPrevSave) {
                    loadPrevSave = false;
                    // Resuming takes the units from the record store and focuses the unit whose id
                    // is in resumeUnitId.
                    loadGame2();
                    Unit.focus(Unit.getUnit(resumeUnitId));
                    flag = false;
                }
                // Load unit parties
                if (flag) {
                    data = loadResource(skillIndex,4);
                    inputStream = new ByteArrayInputStream(data);
                    Vector loadedParty = Unit.readUnits(inputStream);
                    inputStream.close();
                    inputStream = null;
                    System.gc();
                    Unit.units = loadedParty;
                    // Restore player units' points
                    Unit iter;
                    Enumeration e = Unit.units.elements();

            while (e.hasMoreElements())
            {

                // Only team-0 units are refilled: HP and MP always, and action points unless their
                // status is 1.
                if (((iter = (Unit)e.nextElement()).team != 0)) {
                    continue;
                }
                iter.mp = iter.maxMp;
                iter.hp = iter.maxHp;

                if (iter.status == 1)
                    continue;
                    iter.actionPoints = iter.maxActionPoints;

            }

                    updatePositions(Unit.units);

                    if(!loadPrevSave){
                        Unit.selected = (Unit)Unit.units.firstElement();
                        Unit.focus(Unit.selected);
                        // A fresh stage starts with one effect aimed at the first loaded unit.
                        BattleEffect effect = new BattleEffect((byte)1, 0, 4);
                        effect.target = Unit.selected;
                        BattleEffect.effects.addElement(effect);
                    }
                }
                // Read battle structure

                data = loadResource(skillIndex,5);
                inputStream = new ByteArrayInputStream(data);

                DataInputStream dis = new DataInputStream(inputStream);
                // Battle structure layout: a count byte, then for each entry a type byte and a UTF
                // name, each becoming a new Unit added after the party units.
                byte size = dis.readByte();
                for (int n=0;n<size;n++){
                    byte type = dis.readByte();
                    String name = dis.readUTF();
                    Unit battleUnit = new Unit((byte)1);
                    battleUnit.kind = type;
                    battleUnit.name = name;
                    Unit.units.addElement(battleUnit);

                }
                dis.close();
                inputStream.close();
                inputStream = null;
                System.gc();
                // Battle effects
                if (flag) {
                    data = loadResource(skillIndex,2);
                    inputStream = new ByteArrayInputStream(data);
                    BattleEffect.readEffects(inputStream);
                    inputStream.close();
                    inputStream = null;
                    System.gc();
                } else {
                    // When resuming, effects come from record 5 instead of the stage resource.
                    loadEffects();
                }
        }
        catch (Exception e) {}
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                System.gc();
            }   catch (Exception e) {}
        }
        break;
        }
    case 16:
        // Reset to 0 here and then incremented below, so after step 16 loadStep is 1.
        screenState = 7;
        loadStep = 0;
        break;
    default:
        break;
    }

    if(loadStep < 16)
        loadStep++;

}

/**
 * Advances the loading counter up to 16. The next call after that unfreezes keys and opens the
 * main menu, with row 1 selected when canContinue is set and row 0 otherwise.
 */
private static void nextStep()
{
    if(loadStep < 16)
        loadStep++;
    else{
        keyFreezed = false;
            if (canContinue) {
            selectedMenuItem = 1;
            } else {
                selectedMenuItem = 0;
            }
        screenState = 2;
            buildMenuItems();

    }

}

// 0: no effects, 1: no effect below 10000, 2: only battle display effects below 10000, 3: another effect below 10000
private static int getBattleStatus()
{
    // For example, effects with delays {20000} give 1, {500 type 9} gives 2, and {500 type 9, 300
    // type 7} gives 3.
    if (BattleEffect.effects.isEmpty()) return 0;
    boolean showingBattle = false;

    java.util.Enumeration e = BattleEffect.effects.elements();
    while(e.hasMoreElements()){
        BattleEffect  effect = (BattleEffect)e.nextElement();

    if (effect.delay < 10000){
        showingBattle = true;
       // Types 16, 14, 20, 21, 22 and 9 only raise the result to 2; the first near effect of any
       // other type returns 3 at once.
       if (effect.type != 16 &&
        effect.type != 14 &&
        effect.type != 20 &&
        effect.type != 21 &&
        effect.type != 22 &&
        effect.type != 9)
       {
        return 3;
    }

    }

    }
    if (showingBattle) return 2;
    return 1;
}

private static void handleKeyAction()
{
    switch (actionMenuMode)
    {
    case 2:
    case 35: {
        // With one action point or fewer left, the unit switches to cursor mode 4 and the reduced
        // main menu appears instead of cursor mode 1.
        if (Unit.selected.actionPoints <= 1)
        {
            Unit.cursorMode = 4;
        showMainMenu();
        return;
        }

        Unit.cursorMode = 1;
        break;
    }
    case 50:
    case 52:
    case 54:
    case 56: {
        // Each of these values moves on to the next candidate by increasing arrowDiff before
        // findTarget looks for a target; if none is found, the switch just breaks.
        arrowDiff++;
        Unit targetUnit = findTarget();
        if (targetUnit != null){
            Unit.focus(targetUnit);
            return;
        }

    }

    break;
    case 53: {
            // The round is recorded before applyAction, so it is set even when the action does not
            // succeed.
            Unit.selected.lastActedRound = Unit.round;
            if (applyAction(Unit.selected,Unit.cursor.tileX,
                                          Unit.cursor.tileY,  selectedSkill))
            {
                attacked = true;
                // A successful action uses up all of the unit's remaining action points.
                Unit.selected.actionPoints = 0;
                updateFacing(Unit.selected);
            }
            Unit.cursorMode = 0;
            return;
    }
    default:
        break;
    }


}

/**
 * Builds the action menu for the selected unit, dropping entries it cannot use, and enters screen
 * 5.
 */
private static void showMoveMenu()
{
    String[] indexLabel = null;
    screenState = 5;
    selectedMenuItem = 0;
    arrowDiff = 1;

    // A sleeping unit gets a two-row menu, actionMenuLabels[4] and [6], with the same message on
    // both rows.
    if (Unit.selected.sleepTurns > 0) {
        // This local array hides the static menuItems, so the shared field keeps its previous
        // contents in this branch.
        String[] menuItems = new String[2];
        menuItems[0] = actionMenuLabels[4];
        menuItems[1] = actionMenuLabels[6];
        menuMessages = new String[2];
        menuMessages[0] = "\u6b64\u4eba\u4e2d\u4e86\u50ac\u7720\u65e0\u6cd5\u79fb\u52a8";
        menuMessages[1] = "\u6b64\u4eba\u4e2d\u4e86\u50ac\u7720\u65e0\u6cd5\u79fb\u52a8";
                int menuX = 0;
                int menuY = 0;
                int menuWidth = gameFont.stringWidth(menuItems[0]) + 20;
                int menuHeight = menuItems.length * lineHeight + 6;
                if (alignBottom) {
                    menuY = screenHeight - menuHeight;
                }

                if (alignRight) {
                    menuX = screenWidth - menuWidth;
                }

                showMenu(menuX,menuY,menuWidth,menuHeight,menuItems,null,-1,-1,-1,-1,menuMessages);
        return;
        }

        // Can the unit step to any neighbouring tile?
        if (canStep(Unit.selected.tileX - 1, Unit.selected.tileY, (byte)3)) {
            canMove = true;
        } else if (canStep(Unit.selected.tileX, Unit.selected.tileY - 1, (byte)0)) {
            canMove = true;
        } else if (canStep(Unit.selected.tileX + 1, Unit.selected.tileY, (byte)1)) {
            canMove = true;
        } else if (canStep(Unit.selected.tileX, Unit.selected.tileY + 1, (byte)2)) {
            canMove = true;
        } else {
            canMove = false;
            selectedMenuItem = 0;
        }
        // Its return value is ignored here; the call is made for the canAttack flag it leaves
        // behind.
        findTarget();
        if (canAttack && canMove)
        {
            indexLabel = new String[actionMenuLabels.length];
            for (int i = 0; i < actionMenuLabels.length; i++) {
                indexLabel[i] = actionMenuLabels[i];
            }
        }
        else if (!canAttack && canMove)
        {
            // Without a target, label 0 is dropped, leaving labels 1 to 6 (six entries).
            indexLabel = new String[actionMenuLabels.length - 1];
            for (int i = 0; i < actionMenuLabels.length - 1; i++) {
                indexLabel[i] = actionMenuLabels[i + 1];
            }
        }
        else if (canAttack && !canMove)
        {
            // With a target but no room to move, label 1 is dropped: i below 1 copies index 0 and
            // later rows copy i+1, giving 0, 2, 3, 4, 5, 6.
            indexLabel = new String[actionMenuLabels.length-1];

            int i = 0;
            while(i<actionMenuLabels.length-1){
            if (i<1)
                indexLabel[i] = actionMenuLabels[i];
            else if(i>=1)
                indexLabel[i] = actionMenuLabels[i+1];
            i++;
            }
        }
        else
        {
            // With neither option, labels 2 to 6 remain, five entries.
            indexLabel = new String[actionMenuLabels.length -2];
            int i = 0;
            int j = i + 2;
            while(i<actionMenuLabels.length -2){
            indexLabel[i] = actionMenuLabels[j];
            i++;
            j++;
            }
        }

                int menuX = 0;
                int menuY = 0;
                // The width comes from the first label only, plus 20 pixels of padding.
                int menuWidth = gameFont.stringWidth(indexLabel[0]) + 20;
                int menuHeight = indexLabel.length * lineHeight + 6;
                // For example, five rows with a lineHeight of 14 give a height of 76, so at the
                // bottom of a 128-pixel screen the menu starts at y = 52.
                if (alignBottom) {
                    menuY = screenHeight - menuHeight;
                }

                if (alignRight) {
                    menuX = screenWidth - menuWidth;
                }

                showMenu(menuX,menuY,menuWidth,menuHeight,indexLabel,null,-1,-1,-1,-1,null);
    }

/**
 * Builds the reduced menu used after movement: attack, when a target is in range, followed by
 * labels 2, 3 and 4. Enters screen 52.
 */
private static void showMainMenu() {
        String[] menuItems;
        screenState = 52;
        selectedMenuItem = 0;
        arrowDiff = 1;

        // Look for a target in range
        findTarget();
        if (canAttack) {
            menuItems = new String[4];
            menuItems[0] = actionMenuLabels[0];
            menuItems[1] = actionMenuLabels[2];
            menuItems[2] = actionMenuLabels[3];
            menuItems[3] = actionMenuLabels[4];
        } else {
            menuItems = new String[3];
            menuItems[0] = actionMenuLabels[2];
            menuItems[1] = actionMenuLabels[3];
            menuItems[2] = actionMenuLabels[4];
        }

                int menuX = 0;
                int menuY = 0;
                int menuWidth = gameFont.stringWidth(menuItems[0]) + 20;
                int menuHeight = menuItems.length *  lineHeight + 6;
                if (alignBottom) {
                    menuY = screenHeight - menuHeight;
                }

                if (alignRight) {
                    menuX = screenWidth - menuWidth;
                }

                showMenu(menuX,menuY,menuWidth,menuHeight,menuItems,null,-1,-1,-1,-1,null);
}

    /**
     * Lists the skills the selected unit's job and level allow, with descriptions and MP costs,
     * and enters screen 53.
     */
    private static void showSkillMenu() {
        screenState = 53;
        skillsUsable = true;
        byte[] skillSet = findMatchingIndices(Unit.selected.job, Unit.selected.level);
        // A frozen unit, or one with no matching skills, gets a single message row and
        // skillsUsable is set to false.
        if ((Unit.selected.freezeTurns > 0) || (skillSet == null)){
            skillsUsable = false;
            menuItems = new String[1];
            if (skillSet == null)
                menuItems[0] = "无技能";
            else
                menuItems[0] = "此人中了冰冻无法使用技能";
            showMenu(-1,-1,-1,-1,menuItems,null,-1,-1,-1,-1,null);
            return;

        }
        menuItems = new String[skillSet.length];
        menuMessages = new String[skillSet.length];
        menuMsgSets = new byte[skillSet.length];
        for (int i = 0; i < skillSet.length; i++) {
            byte index = skillSet[i];
            menuItems[i] = Unit.skillNames[index];
            menuMessages[i] = Unit.skillDescriptions[index];
            menuMsgSets[i] = Unit.skillCosts[index];
        }
        selectedMenuItem = 0;
        int menuX = 0;
        int menuY = 0;
        int menuWidth = gameFont.stringWidth(menuItems[0]) + 20;
        int menuHeight = menuItems.length * lineHeight + 6;
        if (alignBottom) {
            menuY = screenHeight - menuHeight;
        }
        if (alignRight) {
            menuX = screenWidth - menuWidth;
        }
                // Description box goes on the opposite side of the menu
                int msgX = 0;
                int msgY = 0;
                // On a 128-pixel screen the description box is 84 wide and two rows plus 6 high;
                // it goes to the far edge whenever the menu sits at the near edge.
                int msgWidth = (screenWidth >> 1) + 20;
                int msgHeight = (lineHeight << 1) + 6;
                if (!alignBottom)
                {
                    msgY = screenHeight - msgHeight;
                }
                if (!alignRight)
                {
                    msgX = screenWidth - msgWidth;
                }

        showMenu(menuX, menuY, menuWidth, menuHeight, menuItems, menuMsgSets, msgX, msgY, msgWidth, msgHeight, menuMessages);
        // Filled after showMenu; rows whose cost is above the unit's current MP stay false.
        skillEnabled = new boolean[menuItems.length];
        for(int i = 0; i < menuItems.length; i++) {
            byte index = skillSet[i];

            if (Unit.selected.mp >= Unit.skillCosts[index]) {
                skillEnabled[i] = true;

            }
        }
    }

/**
 * Two passes over the skill tables: the first counts skills with this job whose level requirement
 * is at most level, the second records their indices. Returns null when none match, never an empty
 * array.
 */
private static byte[] findMatchingIndices(byte job, byte level){
    byte[] indexList = null;
    int counter = 0;
    for (int i = 0; i < Unit.skillJobs.length;i++) {
        if (job != Unit.skillJobs[i]) continue;
        if (level < Unit.skillLevels[i]) continue;
        counter++;
    }
    if (counter == 0) {
        return null;
    }

    indexList = new byte[counter];
    counter = 0;
    for (int i = 0; i < Unit.skillJobs.length;i++) {
        if (job != Unit.skillJobs[i]) continue;
        if (level < Unit.skillLevels[i]) continue;
        indexList[counter] = (byte)i;
        counter++;
    }
    return indexList;
}

// Id (offset by 100) of the aviIdx-th skill available for this job and level
private static int findUnitIndex(int aviIdx, int job, int level){
    int selectIdx = 0;
    for (int i = 0; i < Unit.skillJobs.length;i++) {
        if (job != Unit.skillJobs[i]) continue;
        if (level < Unit.skillLevels[i]) continue;
        if (aviIdx == selectIdx){
            selectIdx=i;
            break;
        }
        selectIdx++;
    }
    selectIdx +=100;
    return selectIdx;
}

/**
 * Copies the list labels into the shared menuItems so showMenu gets its own array, then enters
 * screen 54.
 */
private static void showListMenu() {
        screenState = 54;
        menuItems = new String[Unit.listMenuLabels.length];
        for (int i = 0; i < Unit.listMenuLabels.length; i++) {
            menuItems[i] = Unit.listMenuLabels[i];
        }

        selectedMenuItem = 0;
        showMenu(-1,-1,-1,-1,menuItems,null,-1,-1,-1,-1,null);
    }

/**
 * An item is usable when itemInfo[i][0] is 0 and its count is above 0; only the first 25 table
 * entries are checked.
 */
private static void showUsableItems() {
        screenState = 55;
        selectedMenuItem = 0;
        // Count items
        int usableItems = 0;
        for (int i = 0; i < 25; i++) {
            if ((Unit.itemInfo[i][0] != 0) || (Unit.itemCounts[i] <= 0))
            {continue;}
            usableItems++;
        }
        // Check validity
        if (usableItems == 0) {
            menuItems = null;

             menuMessages = new String[1];
             menuMessages[0] = "没有物品可使用";
             // With nothing usable, only a message box is shown, centred: on a 128-pixel screen it
             // sits at (32, 32) and is 64 by 64.
             showMenu(-1,-1,-1,-1,null,null,screenWidth >> 2,screenHeight >> 2,screenWidth >> 1,screenHeight >> 1,menuMessages);

            return;
        } else {
        // There are usable items
        menuItems = new String[usableItems];
                menuMessages = new String[usableItems];
                menuMsgSets = new byte[usableItems];


            // itemCount packs the usable items into consecutive rows, so row k maps to the k-th
            // usable table entry, not to index k.
            for (int i = 0, itemCount = 0; i < 25; i++)
        {
                if ((Unit.itemInfo[i][0] != 0) ||
                (Unit.itemCounts[i] <= 0)) {
                    continue;
                }

                menuItems[itemCount] = Unit.itemNames[i];
                menuMessages[itemCount] = Unit.itemDescriptions[i];
                // The count sits in the same slot where the skill menu keeps MP costs.
                menuMsgSets[itemCount] = Unit.itemCounts[i];
                itemCount++;
            }
    }

        showMenu(-1,-1,-1,-1,menuItems,menuMsgSets,-1,-1,-1,-1,menuMessages);
    }
}
