/*
 * One object on the battle map (kind 0 a fighting unit, 1 a stage data or message object, 3 to 6
 * effects and floating labels), plus the static battle state that GameScreen and BattleEffect
 * share: the unit list, the cursor, the acting unit, the flow phase, the story script, the party's
 * items and equipment and the data tables.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Unit {

    public byte kind;
    public byte id;
    public byte classId;
    // 0 player, 1 enemy, 2 ally, 3 or more no side
    public byte team;
    // 0 in play, any other value out of play
    public byte state;
    /**
     * False for every kind but 0 at construction, and readUnits takes it from bit 0 of the flags
     * byte. unitAt, BattleEffect.resolve and damage treat a unit with false as out of play.
     */
    public boolean active;
    public boolean visible;
    /**
     * Map tile coordinates. pixelX and pixelY are kept at tile times 16 (a shift by 4) by
     * centerOn, readUnits and the BattleEffect moves. For example, tile 3 gives pixel 48.
     */
    public byte tileX;
    public byte tileY;
    public int pixelX;
    public int pixelY;
    // 0 up, 1 right, 2 down, 3 left
    public byte facing;
    public byte sprite;
    public byte baseSprite;
    public int frame;
    public String text;
    public byte widthTiles;
    public byte heightTiles;
    // 0-based, shown plus one
    public byte level;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    /**
     * These are the sums of the itemTable attack and defense columns (5 and 6) over the hero's
     * three equipment slots, added up in readUnits. writeUnit does not store them, so a loaded
     * unit rebuilds them from equipment.
     */
    public int attackBonus;
    public int defenseBonus;
    public byte attackRange;
    /**
     * BattleEffect.resolve sets this to 0 once the acting unit's attack or skill lands, which ends
     * its action.
     */
    public byte actionPoints;
    public byte maxActionPoints;
    public byte stunTurns;
    public byte sleepTurns;
    public byte silenceTurns;
    public byte curseTurns;
    public byte attackBuff;
    public byte defenseBuff;
    // above 0 haste, below 0 slow
    public byte moveBuff;
    /**
     * The single target that BattleEffect.resolve hits or helps for every code except the area
     * codes 105, 107 and 109.
     */
    public Unit target;
    public byte highlight;
    public int lastActedRound;

    public static Unit activeUnit;
    /**
     * The map cursor is an object of kind 2. The constructor leaves it inactive with team 3, and
     * unitAt only returns kind 0, so the cursor never counts as a unit on a tile.
     */
    public static Unit cursor = new Unit((byte) 2);
    public static Unit targetUnit;
    public static Unit eventUnit;
    public static Vector units = new Vector();
    public static byte actionState;
    // 0 town, 1 defeat, 2 next stage, 3 last ending, 4 stage running, 5 leaving town
    public static byte phase;
    public static boolean stageCleared;
    public static byte endState;
    public static boolean busy;
    public static byte activeTeam;
    public static int turnCount;
    public static int stageNumber;
    public static byte goalTextId;
    public static byte partyOrder;
    public static byte battleIndex;
    public static int gold;
    // indexed [x][y]; -1 unreachable
    public static byte[][] rangeMap;
    public static byte[][] mapLayer;
    public static boolean scriptRunning;
    public static boolean talking;
    public static String[] scriptLines;
    public static int pendingLines;
    public static int lineIndex;
    /**
     * Ticks left for a dialogue (effect type 9) or a full-screen text (type 16). Type 16 also
     * copies the same length into scrollMax.
     */
    public static int counter;
    public static int scrollMax = 1;
    public static int lineOffset;
    public static int lineCount;
    public static byte stepMode;
    public static byte focusId;
    public static byte levelUpId;
    public static byte chosenItem;
    public static boolean itemChosen;

    // record 7: experience per hero, row id - 1; ten points make a level
    public static final byte[] defaultExperience = new byte[8];
    // record 8: how many of each item the party holds
    public static final byte[] defaultItemCounts = {3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * BattleEffect.resolve adds points at index id - 1, but only for team 0 actors whose id is 1
     * to 8. initBattle refills this array in place rather than replacing it, so any other
     * reference to it stays valid.
     */
    public static byte[] experience = new byte[8];
    public static byte[][] equipment = new byte[8][3];
    /**
     * This is a private copy, so buying, selling and using items never changes defaultItemCounts.
     */
    public static byte[] itemCounts = copy(defaultItemCounts);

    // slot (1-based, 0 usable), class rule, shop tier (99 key item), hp, mp, attack, defense,
    // buy price, sell price
    public static final byte[][] itemTable = {
        {0, 0, 1, 30, 0, 0, 0, 10, 5}, {0, 0, 1, 0, 10, 0, 0, 15, 7},
        {0, 0, 2, 80, 0, 0, 0, 30, 15}, {0, 0, 2, 0, 30, 0, 0, 40, 20},
        {1, 1, 1, 0, 0, 3, 0, 40, 20}, {1, 1, 2, 0, 0, 6, 0, 90, 45},
        {1, 2, 1, 0, 0, 2, 0, 30, 15}, {1, 2, 2, 0, 0, 4, 0, 80, 40},
        {1, 4, 1, 0, 0, 3, 0, 40, 20}, {1, 3, 2, 0, 0, 5, 0, 80, 40},
        {2, 0, 1, 0, 0, 0, 2, 30, 15}, {2, 5, 2, 0, 0, 0, 4, 80, 40},
        {2, 2, 2, 0, 0, 0, 3, 60, 30}, {3, 0, 1, 0, 0, 0, 1, 20, 10},
        {3, 5, 2, 0, 0, 0, 3, 70, 35}, {3, 0, 2, 0, 0, 1, 1, 70, 35},
        {0, 0, 3, 99, 0, 0, 0, 60, 30}, {0, 0, 3, 0, 60, 0, 0, 70, 35},
        {1, 1, 3, 0, 0, 9, 0, 120, 60}, {1, 2, 3, 0, 0, 7, 0, 120, 60},
        {1, 4, 3, 0, 0, 8, 0, 120, 60}, {2, 5, 3, 0, 0, 0, 6, 120, 60},
        {2, 2, 3, 0, 0, 0, 5, 110, 55}, {3, 0, 3, 0, 0, 2, 2, 110, 55},
        {0, 0, 99, 0, 0, 0, 0, 0, 0}};
    /**
     * Same index as the itemTable rows. equipment stores these row indices, with 0 as an empty
     * slot; row 0 has slot column 0, a usable item.
     */
    public static final String[] itemNames = {"药草", "灵水", "大药", "圣水", "铁剑", "钢剑", "木杖",
        "法杖", "短弓", "魔杖", "皮甲", "铁甲", "法袍", "木盾", "铁盾", "护符", "仙丹", "仙露", "宝剑",
        "宝杖", "长弓", "宝甲", "宝袍", "宝符", "信物"};
    public static final String[] itemDescriptions = {"体+30", "法+10", "体+80", "法+30", "攻+3",
        "攻+6", "攻+2", "攻+4", "攻+3", "攻+5", "防+2", "防+4", "防+3", "防+1", "防+3", "攻防+1",
        "体+99", "法+60", "攻+9", "攻+7", "攻+8", "防+6", "防+5", "攻防+2", "重要之物"};
    public static final String[] listMenuLabels = {"使用", "装备", "丢弃"};

    // skill i is action code 100 + i
    public static final String[] skillNames = {"醒神", "落石", "火球", "疾风", "诅咒", "雷击", "治疗",
        "爆炎", "清心", "圣光", "穿云", "冰箭", "风刃", "蓄力"};
    public static final String[] skillDescriptions = {"解除昏迷", "落石伤敌", "火焰伤敌",
        "解除迟缓", "每回合体-5", "直线三格伤敌", "恢复体力", "九格伤敌", "解除冰冻", "十字恢复体力",
        "远程伤敌", "冰箭伤敌", "风刃伤敌", "攻+5"};
    /**
     * skillClass, skillLevel, skillCost and skillRange are parallel arrays indexed by skill
     * number, which is the action code minus 100.
     */
    public static final byte[] skillClass = {0, 4, 3, 2, 1, 1, 2, 3, 2, 2, 4, 3, 4, 0};
    public static final byte[] skillLevel = {0, 0, 0, 1, 0, 1, 0, 1, 1, 2, 1, 2, 2, 1};
    /**
     * resolve charges skillCost[code - 100] and never lets mp go below 0. For example, code 107
     * costs skillCost[7] = 8, so an actor with 5 mp ends at 0.
     */
    public static final byte[] skillCost = {4, 4, 5, 4, 5, 6, 4, 8, 4, 8, 5, 6, 5, 4};
    public static final byte[] skillRange = {1, 3, 3, 3, 3, 1, 2, 3, 2, 2, 4, 3, 3, 0};

    // per hero, row id - 1; column 2 == 20 regains 6 mp per rest instead of 4
    public static final byte[][] unitData = {{0, 0, 0}, {0, 0, 20}, {0, 0, 0}, {0, 0, 20},
        {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * nameOf takes a 1-based id, so id 11 reads unitNames[10]. The ids 9 and 10 give empty
     * strings, and so does any id outside 1 to 16.
     */
    public static final String[] unitNames = {"李青", "苏月", "韩风", "林雪", "赵虎", "周云", "吴明",
        "郑兰", "", "", "山贼", "弓贼", "妖道", "贼首", "术士", "骑兵"};
    public static final String[] classNames = {"剑士", "术士", "僧侣", "法师", "弓手", "骑兵"};

    /**
     * Kind 0 starts in play on team 0 (player). Every other kind starts inactive on team 3 (no
     * side). readUnits overwrites both values.
     */
    public Unit(byte kind) {
        this.kind = kind;
        active = kind == 0;
        visible = true;
        team = (byte) (kind == 0 ? 0 : 3);
    }

    /**
     * Returns a new array of the same length, so later writes to the result leave the source
     * untouched.
     */
    private static byte[] copy(byte[] data) {
        byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }

    /**
     * A linear search in list order. With duplicate ids the first match wins, and it returns null
     * when nothing matches or the list is null.
     */
    public static Unit findById(int id) {
        for (int i = 0; units != null && i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Only fighting units still in play count. After damage sets hp to 0, state to 1 and active to
     * false, the fallen unit's tile reads as empty.
     */
    public static Unit unitAt(int x, int y) {
        for (int i = 0; units != null && i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.kind == 0 && unit.active && unit.state == 0 && unit.tileX == x && unit.tileY == y) {
                return unit;
            }
        }
        return null;
    }

    /**
     * A null unit is ignored. Otherwise the cursor jumps to the unit's tile, and the unit becomes
     * targetUnit.
     */
    public static void focus(Unit unit) {
        if (unit != null) {
            centerOn(unit.tileX, unit.tileY);
            targetUnit = unit;
        }
    }

    /**
     * The tile is stored as a byte, while the pixel position is computed from the int argument.
     */
    public static void centerOn(int x, int y) {
        cursor.tileX = (byte) x;
        cursor.tileY = (byte) y;
        cursor.pixelX = x << 4;
        cursor.pixelY = y << 4;
    }

    /**
     * The cursor is null only if something reassigns it; in that case both getters return 0.
     */
    public static int cursorPixelX() {
        return cursor == null ? 0 : cursor.pixelX;
    }

    public static int cursorPixelY() {
        return cursor == null ? 0 : cursor.pixelY;
    }

    public static String nameOf(int id) {
        return id >= 1 && id <= unitNames.length ? unitNames[id - 1] : "";
    }

    public static String className(int classId) {
        return classId >= 0 && classId < classNames.length ? classNames[classId] : "";
    }

    /**
     * Resets a new game. itemCounts and equipment get fresh arrays, while experience is
     * overwritten in place from defaultExperience. The method ends by putting the cursor at tile
     * 0, 0.
     */
    public static void initBattle() {
        itemCounts = copy(defaultItemCounts);
        System.arraycopy(defaultExperience, 0, experience, 0, experience.length);
        equipment = new byte[8][3];
        turnCount = 0;
        stageCleared = false;
        endState = 0;
        levelUpId = 0;
        stageNumber = 1;
        activeUnit = targetUnit = eventUnit = null;
        rangeMap = mapLayer = null;
        scriptRunning = talking = false;
        scriptLines = null;
        counter = lineOffset = lineIndex = focusId = 0;
        centerOn(0, 0);
    }

    public static void finishMove(Unit unit) {
        rangeMap = null;
    }

    /**
     * Reads an unsigned count byte, then 36 bytes per object in the order writeUnit writes them.
     * On a short stream the IOException is swallowed and the units read so far are returned, and a
     * half-read unit is dropped. Equipment must already hold the party's gear, because the bonuses
     * are computed from it here.
     */
    public static Vector readUnits(InputStream in) {
        Vector result = new Vector();
        DataInputStream data = new DataInputStream(in);
        try {
            int count = data.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                Unit unit = new Unit(data.readByte());
                unit.id = data.readByte();
                unit.classId = data.readByte();
                unit.team = data.readByte();
                unit.state = data.readByte();
                // Bit 0 is active and bit 1 is visible. For example, 3 means both, and 2 means
                // shown but out of play.
                int flags = data.readUnsignedByte();
                unit.active = (flags & 1) != 0;
                unit.visible = (flags & 2) != 0;
                unit.tileX = data.readByte();
                unit.tileY = data.readByte();
                unit.facing = data.readByte();
                unit.sprite = data.readByte();
                unit.baseSprite = data.readByte();
                unit.level = data.readByte();
                unit.hp = data.readShort();
                unit.maxHp = data.readShort();
                unit.mp = data.readShort();
                unit.maxMp = data.readShort();
                unit.attack = data.readShort();
                unit.defense = data.readShort();
                unit.attackRange = data.readByte();
                unit.actionPoints = data.readByte();
                unit.maxActionPoints = data.readByte();
                unit.stunTurns = data.readByte();
                unit.sleepTurns = data.readByte();
                unit.silenceTurns = data.readByte();
                unit.curseTurns = data.readByte();
                unit.attackBuff = data.readByte();
                unit.defenseBuff = data.readByte();
                unit.moveBuff = data.readByte();
                unit.lastActedRound = data.readShort();
                // Pixel positions are not stored but derived from the tile. This means a unit
                // loaded in the middle of a move snaps to its tile.
                unit.pixelX = unit.tileX << 4;
                unit.pixelY = unit.tileY << 4;
                // Only heroes (kind 0, team 0, id 1 to 8) get equipment bonuses. Each nonzero
                // entry must be an itemTable row. For example, a hero holding row 4 in a slot
                // gains attackBonus 3 from column 5.
                if (unit.kind == 0 && unit.team == 0 && unit.id >= 1 && unit.id <= equipment.length) {
                    for (int slot = 0; slot < 3; slot++) {
                        byte item = equipment[unit.id - 1][slot];
                        if (item != 0) {
                            unit.attackBonus += itemTable[item][5];
                            unit.defenseBonus += itemTable[item][6];
                        }
                    }
                }
                result.addElement(unit);
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Writes one object only. A stream meant for readUnits needs the count byte written before the
     * objects. The ints go out as shorts, and attackBonus, defenseBonus, text and target are not
     * written. A failed write is swallowed, so the caller cannot tell that the record is
     * incomplete.
     */
    public static void writeUnit(DataOutputStream out, Unit unit) {
        try {
            out.writeByte(unit.kind);
            out.writeByte(unit.id);
            out.writeByte(unit.classId);
            out.writeByte(unit.team);
            out.writeByte(unit.state);
            // The same bit layout that readUnits decodes: 1 for active and 2 for visible.
            out.writeByte((unit.active ? 1 : 0) | (unit.visible ? 2 : 0));
            out.writeByte(unit.tileX);
            out.writeByte(unit.tileY);
            out.writeByte(unit.facing);
            out.writeByte(unit.sprite);
            out.writeByte(unit.baseSprite);
            out.writeByte(unit.level);
            out.writeShort(unit.hp);
            out.writeShort(unit.maxHp);
            out.writeShort(unit.mp);
            out.writeShort(unit.maxMp);
            out.writeShort(unit.attack);
            out.writeShort(unit.defense);
            out.writeByte(unit.attackRange);
            out.writeByte(unit.actionPoints);
            out.writeByte(unit.maxActionPoints);
            out.writeByte(unit.stunTurns);
            out.writeByte(unit.sleepTurns);
            out.writeByte(unit.silenceTurns);
            out.writeByte(unit.curseTurns);
            out.writeByte(unit.attackBuff);
            out.writeByte(unit.defenseBuff);
            out.writeByte(unit.moveBuff);
            out.writeShort(unit.lastActedRound);
        } catch (IOException e) {
        }
    }
}
