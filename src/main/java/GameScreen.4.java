/*
 * Drives computer-controlled turns on a grid battle map and decides which mode the turn moves to
 * next. decideAction walks each job's skill list in priority order. The area helpers first store a
 * chosen centre in areaTargetX/areaTargetY, and tryAction then reads it, checks targets through
 * findTarget and the team tests, and appends Action objects to Action.queue. aiStep either acts or
 * walks one tile down Unit.distanceMap. advanceTurn turns moveDone, actionDone and phase into a
 * new Unit.mode. Shared static state such as currentSkill, the area centre and Unit.current links
 * these calls, so their order matters.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;

public final class GameScreen extends FullCanvas implements CommandListener, Runnable {
    /**
     * Action code most recently tried by decideAction. Codes below 100 are plain attacks limited
     * by the unit's attackRange. Codes from 100 up index Unit.skillRange at code minus 100.
     */
    private static byte currentSkill = 0;
    /**
     * Centre tile chosen by findLineTarget, findCrossAreaTarget or findSquareAreaTarget, which
     * decideAction then passes to tryAction. It is only overwritten when a helper finds a better
     * centre, so a failed search can leave an earlier value here.
     */
    private static int areaTargetX = 0;
    private static int areaTargetY = 0;
    /**
     * Set to 1 by decideAction just before each findNearestEnemy call.
     */
    private static int searchMode;
    /**
     * Together with actionDone and phase, this picks the step in advanceTurn.
     */
    private static boolean moveDone = false;
    private static boolean actionDone = false;
    /**
     * Written only by updateCursorUnit.
     */
    private static boolean cursorOnUnit = false;
    /**
     * Raised when advanceTurn enters mode 2.
     */
    private static boolean commandPending = false;
    private static int frameCount = 0;
    private static byte menuIndex;
    private static int offsetX = 0;
    private static int offsetY = 0;
    public static short screenHeight = 128;
    private static int timer;
    private static int textIndex;
    private static byte[] buffer;
    /**
     * Two font rows plus 6 pixels of padding. Like infoBoxY and menuHeight, it is computed once
     * when the class is initialised, so later changes to screenHeight do not move the box.
     */
    private static int infoBoxHeight = GameScreen.fontHeight * 2 + 6;
    /**
     * Puts the info box flush with the bottom edge, e.g. 128 - infoBoxHeight.
     */
    private static int infoBoxY = GameScreen.screenHeight - GameScreen.infoBoxHeight;
    /**
     * One font row per menu label plus 6 pixels of padding.
     */
    private static int menuHeight = GameScreen.fontHeight * GameScreen.menuLabels.length + 6;
    /**
     * Offset added to the step number in advanceTurn, which shifts which mode a turn lands on.
     */
    private static byte phase = 0;
    public static GameData gameData;
    public static int selectedIndex;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean paused;
    public static String[] messages;

    // Queues the given action for the unit if a valid target lies at (x, y)
    private static boolean tryAction(Unit unit, int x, int y, byte action) {
        // Plain attacks reach as far as the unit's attackRange. Skills use the shared table, e.g.
        // action 104 reads Unit.skillRange[4].
        byte range;
        if (action >= 100) {
            range = Unit.skillRange[action - 100];
        } else {
            range = unit.attackRange;
        }
        // Square area skill: the range is measured from the unit to the centre (x, y), not to any
        // target. The first unit accepted by findTarget in the 3x3 block becomes the one recorded
        // target, and a single Action is queued.
        if (action == 107) {
            if (Math.abs(x - unit.x) + Math.abs(y - unit.y) > range) {
                return false;
            }
            // Scans column by column (dx from -1 to 1, and dy from -1 to 1 within each), so the
            // top-left accepted tile wins.
            for (int dx = -1; dx <= 1; dx++) {
                int dy = -1;
                while (dy <= 1) {
                    Unit target;
                    if ((target = findTarget(unit, x + dx, y + dy, action)) == null) {
                        dy++;
                        continue;
                    }
                    Action act = new Action(action, 0, 0);
                    // The actor is always Unit.current, while the range and target checks used the
                    // unit parameter. The stored corner is the centre minus one on each axis, e.g.
                    // centre (5,7) gives (4,6).
                    act.actor = Unit.current;
                    act.targetX = x - 1;
                    act.targetY = y - 1;
                    act.actor.target = target;
                    Action.queue.addElement(act);
                    return true;
                }
            }
        } else if (action == 109) {
            if (Math.abs(x - unit.x) + Math.abs(y - unit.y) > range) {
                return false;
            }
            for (int dx = -1; dx <= 1; dx++) {
                int dy = -1;
                while (dy <= 1) {
                    Unit target;
                    // Skips the four corners (|dx|+|dy| greater than 1), leaving the centre and
                    // its four orthogonal neighbours.
                    if (Math.abs(dx) + Math.abs(dy) > 1 || (target = findTarget(unit, x + dx, y + dy, action)) == null) {
                        dy++;
                        continue;
                    }
                    Action act = new Action(action, 0, 0);
                    act.actor = Unit.current;
                    act.targetX = x - 1;
                    act.targetY = y - 1;
                    act.actor.target = target;
                    Action.queue.addElement(act);
                    return true;
                }
            }
        } else {
            // Every action other than the line skill 105 needs an acceptable target exactly at (x,
            // y).
            if (action != 105) {
                Unit target;
                if ((target = findTarget(unit, x, y, action)) == null) {
                    return false;
                }
                Action act = new Action(action, 0, 0);
                act.actor = Unit.current;
                act.actor.target = target;
                Action.queue.addElement(act);
                // the target strikes back after a plain attack
                if (target.stunTurns == 0 && (action == 10 || action == 12)) {
                    int counter;
                    // A defender with job 1 answers with action 12, and every other job answers
                    // with 10. The counter target is searched from the defender toward the
                    // attacker's tile, so the defender's own range applies. If the attacker is out
                    // of that range, no counter is queued, but the attack still counts as queued.
                    if (target.job != 1) {
                        counter = 10;
                    } else {
                        counter = 12;
                    }
                    Unit counterTarget;
                    if ((counterTarget = findTarget(target, unit.x, unit.y, (byte) counter)) == null) {
                        return true;
                    }
                    Action counterAct = new Action((byte) counter, 12, 0);
                    counterAct.actor = target;
                    counterAct.actor.target = counterTarget;
                    // Appended after the attack it answers.
                    Action.queue.addElement(counterAct);
                }
                return true;
            }
            // Derives a compass direction from the aim tile, testing x before y, so a diagonal aim
            // becomes horizontal. Example: unit (3,3) aiming at (5,4) gets direction 1. The unit's
            // facing is changed even when nothing is hit.
            int direction;
            if (x < unit.x) {
                direction = 3;
            } else if (x > unit.x) {
                direction = 1;
            } else if (y < unit.y) {
                direction = 0;
            } else {
                direction = 2;
            }
            unit.facing = (byte) direction;
            int dx = 0;
            int dy = 0;
            // Looks up the tile before advancing the offset, so the three tiles checked are the
            // aim tile and the next two beyond it. For direction 1 and x = 4, that is x = 4, 5 and
            // 6. The first accepted unit is queued.
            for (int step = 0; step < 3; step++) {
                Unit target = findTarget(unit, x + dx, y + dy, action);
                switch (direction) {
                    case 0:
                        dx = 0;
                        dy--;
                        break;
                    case 1:
                        dx++;
                        dy = 0;
                        break;
                    case 2:
                        dx = 0;
                        dy++;
                        break;
                    case 3:
                        dx--;
                        dy = 0;
                        break;
                    default:
                        break;
                }
                if (target != null) {
                    Action act = new Action(action, 0, 0);
                    act.actor = Unit.current;
                    act.actor.target = target;
                    Action.queue.addElement(act);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only teams below 3 take sides. Team 1 stands against every other team below 3. Example:
     * teams 1 and 0 are enemies, teams 0 and 2 are not. Any team of 3 or more is never an enemy.
     */
    private static boolean areEnemies(Unit first, Unit second) {
        if (first.team < 3 && second.team < 3) {
            if (first.team != 1 && second.team == 1) {
                return true;
            }
            if (first.team == 1 && second.team != 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Mirror of areEnemies within teams below 3: 0 and 2 are allies, 1 is allied only with 1.
     * Teams of 3 or more are never allies, not even with themselves.
     */
    private static boolean areAllies(Unit first, Unit second) {
        if (first.team < 3 && second.team < 3) {
            if (first.team == 1 && second.team == 1) {
                return true;
            }
            if (first.team != 1 && second.team != 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Returns the unit at (x, y) if the action may be used on it, else null
    private static Unit findTarget(Unit unit, int x, int y, byte action) {
        // distX and distY below are the absolute per-axis gaps from the acting unit to the found
        // unit, and their sum is the Manhattan distance.
        Unit target = Unit.unitAt(x, y);
        if (target == null) {
            return null;
        }
        int distX = unit.x - target.x;
        int distY = unit.y - target.y;
        if (distX < 0) {
            distX = -distX;
        }
        if (distY < 0) {
            distY = -distY;
        }
        byte range;
        if (action >= 100) {
            range = Unit.skillRange[action - 100];
        } else {
            range = unit.attackRange;
        }
        // Hostile codes reject allies and the unit's own tile. The self-tile test matters for
        // teams of 3 or more, which areAllies never covers. Supportive codes (100, 103, 106, 108,
        // 113) only reject enemies, so they may pick the acting unit itself.
        switch (action) {
            case 10:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                // A job 0 unit at level 2 or above reaches all eight surrounding tiles and ignores
                // attackRange. A gap of (1,1) passes, (2,0) fails.
                if (unit.level >= 2 && unit.job == 0) {
                    if (distX > 1 || distY > 1) {
                        return null;
                    }
                } else if (distX + distY > range) {
                    return null;
                }
                return target;
            case 12:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 100:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 101:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 102:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 103:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 104:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 105:
                {
                    if (areAllies(unit, target)) {
                        return null;
                    }
                    if (unit.x == target.x && unit.y == target.y) {
                        return null;
                    }
                    // The range is measured from the unit to the aim tile (x, y), and the target
                    // must then share a row or column with that aim tile.
                    if (Math.abs(x - unit.x) + Math.abs(y - unit.y) > range) {
                        return null;
                    }
                    int lineX = Math.abs(x - target.x);
                    int lineY = Math.abs(y - target.y);
                    if (lineX != 0 && lineY != 0) {
                        return null;
                    }
                    return target;
                }
            case 106:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            // No range test here, because tryAction already limits the centre's distance for 107
            // and 109.
            case 107:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                return target;
            case 108:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 109:
                if (areEnemies(unit, target)) {
                    return null;
                }
                return target;
            case 110:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 111:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 112:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.x == target.x && unit.y == target.y) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 113:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            // Any code without a case, including other plain-attack codes, never finds a target.
            default:
                return null;
        }
    }

    // 0: an action was queued, 1: the unit can still move closer, 2: nothing to do
    private static int decideAction(Unit unit) {
        boolean found = false;
        // If any in-bounds orthogonal neighbour has a reachable distance-map value below the
        // unit's current tile, the unit can still close in, so it returns 1 without trying to act.
        // This needs a non-null Unit.distanceMap and the unit on the board.
        if (inBounds(unit.x - 1, unit.y) && Unit.distanceMap[unit.x - 1][unit.y] != -1 && Unit.distanceMap[unit.x - 1][unit.y] < Unit.distanceMap[unit.x][unit.y]
                || inBounds(unit.x + 1, unit.y) && Unit.distanceMap[unit.x + 1][unit.y] != -1 && Unit.distanceMap[unit.x + 1][unit.y] < Unit.distanceMap[unit.x][unit.y]
                || inBounds(unit.x, unit.y - 1) && Unit.distanceMap[unit.x][unit.y - 1] != -1 && Unit.distanceMap[unit.x][unit.y - 1] < Unit.distanceMap[unit.x][unit.y]
                || inBounds(unit.x, unit.y + 1) && Unit.distanceMap[unit.x][unit.y + 1] != -1 && Unit.distanceMap[unit.x][unit.y + 1] < Unit.distanceMap[unit.x][unit.y]) {
            return 1;
        }
        // Each job tries its skills in a fixed order. A skill is attempted only when level, mp and
        // silence allow it, and the first tryAction that queues something ends the switch through
        // break. Most branches read unit.target, so it must already be set.
        switch (unit.job) {
            case 0:
                {
                    // Skill 100 is tried only while the current target is stunned.
                    if (unit.level >= Unit.skillLevel[0] && unit.mp >= Unit.skillRange[0] && unit.target.stunTurns > 0 && unit.silenceTurns == 0) {
                        currentSkill = 100;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    // Switches the target to the nearest enemy when one is found. Otherwise the
                    // old target is kept.
                    searchMode = 1;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        unit.target = nearest;
                    }
                    currentSkill = 10;
                    // If the attack fails, falls back to skill 113 aimed at the unit's own tile.
                    // Enough mp and level, no running buff and no silence are all required.
                    if ((found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) || unit.mp < Unit.skillRange[13] || unit.level < Unit.skillLevel[13] || unit.buffTurns != 0
                            || unit.silenceTurns != 0) {
                        break;
                    }
                    currentSkill = 113;
                    found = tryAction(unit, unit.x, unit.y, currentSkill);
                    break;
                }
            case 1:
                // The && order runs findLineTarget before the silence test, so areaTargetX/Y may
                // be rewritten even when the skill is then skipped.
                if (unit.level >= Unit.skillLevel[5] && unit.mp >= Unit.skillCost[5] && findLineTarget(unit) && unit.silenceTurns == 0) {
                    currentSkill = 105;
                    if (found = tryAction(unit, areaTargetX, areaTargetY, currentSkill)) {
                        break;
                    }
                }
                // The curse skill is tried only on a target that is not already cursed.
                if (unit.mp >= Unit.skillCost[4] && unit.level >= Unit.skillLevel[4] && unit.target.curseTurns == 0 && unit.silenceTurns == 0) {
                    currentSkill = 104;
                    if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                        break;
                    }
                }
                currentSkill = 12;
                found = tryAction(unit, unit.target.x, unit.target.y, currentSkill);
                break;
            case 2:
                {
                    if (unit.level >= Unit.skillLevel[9] && unit.mp >= Unit.skillCost[9] && findCrossAreaTarget(unit) && unit.silenceTurns == 0) {
                        currentSkill = 109;
                        if (found = tryAction(unit, areaTargetX, areaTargetY, currentSkill)) {
                            break;
                        }
                    }
                    if (unit.mp >= Unit.skillCost[6] && unit.level >= Unit.skillLevel[6] && unit.silenceTurns == 0) {
                        currentSkill = 106;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    // Skill 108 needs a silenced target, and skill 103 below needs a target with a
                    // negative statBonus.
                    if (unit.level >= Unit.skillLevel[8] && unit.mp >= Unit.skillCost[8] && unit.target.silenceTurns > 0 && unit.silenceTurns == 0) {
                        currentSkill = 108;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    if (unit.level >= Unit.skillLevel[3] && unit.mp >= Unit.skillCost[3] && unit.target.statBonus < 0 && unit.silenceTurns == 0) {
                        currentSkill = 103;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    searchMode = 1;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        unit.target = nearest;
                    }
                    currentSkill = 10;
                    found = tryAction(unit, unit.target.x, unit.target.y, currentSkill);
                    break;
                }
            case 3:
                {
                    // Needs a square centre covering at least two targets.
                    if (unit.level >= Unit.skillLevel[7] && unit.mp >= Unit.skillCost[7] && findSquareAreaTarget(unit) && unit.silenceTurns == 0) {
                        currentSkill = 107;
                        if (found = tryAction(unit, areaTargetX, areaTargetY, currentSkill)) {
                            break;
                        }
                    }
                    if (unit.mp >= Unit.skillCost[2] && unit.level >= Unit.skillLevel[2] && unit.silenceTurns == 0) {
                        currentSkill = 102;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    if (unit.level >= Unit.skillLevel[11] && unit.mp >= Unit.skillCost[11] && unit.silenceTurns == 0) {
                        currentSkill = 111;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    searchMode = 1;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        unit.target = nearest;
                    }
                    currentSkill = 10;
                    found = tryAction(unit, unit.target.x, unit.target.y, currentSkill);
                    break;
                }
            case 4:
                {
                    // Job 4 tries 101, then 110, then 112, and falls back to the plain attack.
                    if (unit.mp >= Unit.skillCost[1] && unit.level >= Unit.skillLevel[1] && unit.silenceTurns == 0) {
                        currentSkill = 101;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    if (unit.level >= Unit.skillLevel[10] && unit.mp >= Unit.skillCost[10] && unit.silenceTurns == 0) {
                        currentSkill = 110;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    if (unit.level >= Unit.skillLevel[12] && unit.mp >= Unit.skillCost[12] && unit.silenceTurns == 0) {
                        currentSkill = 112;
                        if (found = tryAction(unit, unit.target.x, unit.target.y, currentSkill)) {
                            break;
                        }
                    }
                    searchMode = 1;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        unit.target = nearest;
                    }
                    currentSkill = 10;
                    found = tryAction(unit, unit.target.x, unit.target.y, currentSkill);
                    break;
                }
            case 5:
                // Job 5 only ever makes a plain attack.
                currentSkill = 10;
                found = tryAction(unit, unit.target.x, unit.target.y, currentSkill);
                break;
            default:
                break;
        }
        // A successful action clears waitCount. Any failure returns 2.
        if (found) {
            unit.waitCount = 0;
            return 0;
        }
        return 2;
    }

    // Picks the centre within skill 9's range that hits the most targets
    private static boolean findCrossAreaTarget(Unit unit) {
        int best = 0;
        // Scans every tile within Manhattan distance skillRange[9] of the unit. A range of 2 tests
        // 13 of the 25 tiles in the square. The strict > keeps the first best centre in dx-then-dy
        // order. At least two hits are needed to report success.
        for (int dx = -Unit.skillRange[9]; dx <= Unit.skillRange[9]; dx++) {
            for (int dy = -Unit.skillRange[9]; dy <= Unit.skillRange[9]; dy++) {
                int count;
                if (Math.abs(dx) + Math.abs(dy) <= Unit.skillRange[9] && (count = countCrossTargets(unit, unit.x + dx, unit.y + dy)) > best) {
                    best = count;
                    areaTargetX = unit.x + dx;
                    areaTargetY = unit.y + dy;
                }
            }
        }
        if (best >= 2) {
            return true;
        }
        return false;
    }

    // Counts targets in the cross around (x, y) whose hp is below 30
    private static int countCrossTargets(Unit unit, int x, int y) {
        int count = 0;
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                Unit target;
                // The four conditions drop the corners, leaving the centre and its four
                // neighbours. Only units with hp below 30 are counted.
                if ((dx != -1 || dy != -1) && (dx != -1 || dy != 1) && (dx != 1 || dy != 1) && (dx != 1 || dy != -1)
                        && (target = findTarget(unit, x + dx, y + dy, (byte) 109)) != null && target.hp < 30) {
                    count++;
                }
            }
        }
        return count;
    }

    // Picks the centre within skill 7's range that hits the most targets
    private static boolean findSquareAreaTarget(Unit unit) {
        int best = 0;
        for (int dx = -Unit.skillRange[7]; dx <= Unit.skillRange[7]; dx++) {
            for (int dy = -Unit.skillRange[7]; dy <= Unit.skillRange[7]; dy++) {
                int count;
                // Same diamond scan as findCrossAreaTarget. Here all nine tiles of the block
                // count, with no hp filter.
                if (Math.abs(dx) + Math.abs(dy) <= Unit.skillRange[7] && (count = countSquareTargets(unit, unit.x + dx, unit.y + dy)) > best) {
                    best = count;
                    areaTargetX = unit.x + dx;
                    areaTargetY = unit.y + dy;
                }
            }
        }
        if (best >= 2) {
            return true;
        }
        return false;
    }

    // Counts targets in the 3x3 square around (x, y)
    private static int countSquareTargets(Unit unit, int x, int y) {
        int count = 0;
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                if (findTarget(unit, x + dx, y + dy, (byte) 107) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    // True if the unit's target is in a straight line and the line hits at least two units
    private static boolean findLineTarget(Unit unit) {
        int direction = 0;
        // When the unit and its target share a tile, no branch below matches. Direction stays 0
        // and the area centre keeps its earlier value.
        if (unit.x != unit.target.x && unit.y != unit.target.y) {
            return false;
        }
        if (unit.target.x < unit.x) {
            direction = 3;
            // The centre is the tile next to the unit on the target's side, which tryAction's line
            // skill uses as the first of its three tiles.
            areaTargetX = unit.x - 1;
            areaTargetY = unit.y;
        } else if (unit.target.x > unit.x) {
            direction = 1;
            areaTargetX = unit.x + 1;
            areaTargetY = unit.y;
        } else if (unit.target.y < unit.y) {
            direction = 0;
            areaTargetX = unit.x;
            areaTargetY = unit.y - 1;
        } else if (unit.target.y > unit.y) {
            direction = 2;
            areaTargetX = unit.x;
            areaTargetY = unit.y + 1;
        }
        if (countLineTargets(unit, direction) >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Counts accepted units on four tiles, starting at the unit's own tile. findTarget rejects
     * that tile for 105, so only tiles one to three steps away can count. Example: direction 1
     * from (2,5) checks x = 2 through 5 on row 5.
     */
    private static int countLineTargets(Unit unit, int direction) {
        int count = 0;
        int stepX = 0;
        int stepY = 0;
        if (direction == 0) {
            stepY = -1;
        } else if (direction == 1) {
            stepX = 1;
        } else if (direction == 2) {
            stepY = 1;
        } else if (direction == 3) {
            stepX = -1;
        }
        for (int step = 0; step <= 3; step++) {
            if (findTarget(unit, unit.x + stepX * step, unit.y + stepY * step, (byte) 105) != null) {
                count++;
            }
        }
        return count;
    }

    // Acts if possible, otherwise steps one tile along the distance map
    private static boolean aiStep(Unit unit) {
        // 99 means no neighbouring tile is one step closer.
        int direction = 99;
        byte x = unit.x;
        byte y = unit.y;
        // Team 0 units skip the decision and only walk. The method returns false when an action
        // was queued or no step exists, and true when the turn ended or a step was taken.
        if (unit.team != 0) {
            switch (decideAction(unit)) {
                case 0:
                    return false;
                case 1:
                    // While waitCount is below 2, a unit that could still move ends its turn
                    // instead. Otherwise it falls through to taking a step.
                    if (unit.waitCount < 2) {
                        finishTurn(unit);
                        return true;
                    }
                    break;
                case 2:
                    finishTurn(unit);
                    return true;
                default:
                    break;
            }
        }
        // A neighbour qualifies only if its value is exactly one less than the current tile's.
        // Later checks overwrite earlier ones, so down beats up, up beats right, and right beats
        // left. Example: current 3 with left 2 and down 2 gives direction 2.
        int leftX = x - 1;
        byte leftY = y;
        if (inBounds(leftX, leftY) && Unit.distanceMap[leftX][leftY] >= 0 && Unit.distanceMap[leftX][leftY] + 1 == Unit.distanceMap[x][y]) {
            direction = 3;
        }
        int rightX = x + 1;
        byte rightY = y;
        if (inBounds(rightX, rightY) && Unit.distanceMap[rightX][rightY] >= 0 && Unit.distanceMap[rightX][rightY] + 1 == Unit.distanceMap[x][y]) {
            direction = 1;
        }
        byte upX = x;
        int upY = y - 1;
        if (inBounds(upX, upY) && Unit.distanceMap[upX][upY] >= 0 && Unit.distanceMap[upX][upY] + 1 == Unit.distanceMap[x][y]) {
            direction = 0;
        }
        byte downX = x;
        int downY = y + 1;
        if (inBounds(downX, downY) && Unit.distanceMap[downX][downY] >= 0 && Unit.distanceMap[downX][downY] + 1 == Unit.distanceMap[x][y]) {
            direction = 2;
        }
        switch (direction) {
            case 0:
                {
                    moveUnit((byte) 0);
                    break;
                }
            case 1:
                {
                    moveUnit((byte) 1);
                    break;
                }
            case 2:
                {
                    moveUnit((byte) 2);
                    break;
                }
            case 3:
                {
                    moveUnit((byte) 3);
                    break;
                }
            // With no downhill neighbour, the shared distance map is dropped and false is
            // returned.
            case 99:
                Unit.distanceMap = (byte[][]) null;
                return false;
            default:
                break;
        }
        return true;
    }

    private static void resetAi(Unit unit) {
        // Clears this unit's AI memory and the shared distance map before switching to state 10,
        // so the next decision starts from scratch.
        unit.waitCount = 0;
        unit.target = null;
        Unit.distanceMap = (byte[][]) null;
        setState(10);
    }

    // Marks whether the cursor rests on one of the player's active units
    private static void updateCursorUnit() {
        Vector units;
        if ((units = Unit.units) == null) {
            return;
        }
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            // The first matching unit in the list wins and becomes Unit.current. When none
            // matches, Unit.current is left as it was.
            if ((unit = (Unit) units.elementAt(index)).owner == 0 && unit.active && Unit.cursor.x == unit.x && Unit.cursor.y == unit.y) {
                Unit.current = unit;
                cursorOnUnit = true;
                return;
            }
        }
        cursorOnUnit = false;
    }

    private static void showMessage(String text) {
        // Carries the text through the action queue in a throwaway unit, whose name holds the
        // message and whose id is 99.
        Action act = new Action((byte) 7, 0, 20);
        act.effect = null;
        act.actor = new Unit((byte) 1);
        act.actor.id = 99;
        act.actor.name = text;
        Action.queue.addElement(act);
    }

    // Chooses the next mode from what the current unit has already done
    private static void advanceTurn() {
        // A stunned unit takes no step. In phase 0 play passes to the next unit. Otherwise mode 1
        // is reset to 0 and the mode is applied again.
        if (Unit.current.stunTurns > 0) {
            if (phase == 0) {
                Unit.mode = 0;
                nextUnit();
                applyState();
                return;
            }
            if (Unit.mode == 1) {
                Unit.mode = 0;
            }
            Unit.unitAt(Unit.current.x, Unit.current.y);
            applyState();
            return;
        }
        int step;
        // The step is phase plus the number of unfinished parts, except that in phase 0 a finished
        // move alone keeps the step at phase. Example: phase 2 with nothing done gives step 4,
        // which moves on to the next unit.
        if (moveDone && actionDone) {
            step = phase;
        } else if (!moveDone && actionDone) {
            step = phase + 1;
        } else if (moveDone && !actionDone) {
            if (phase == 0) {
                step = phase;
            } else {
                step = phase + 1;
            }
        } else {
            step = phase + 2;
        }
        // Steps 0 to 3 choose modes 3, 2, 5 and 7, and step 0 also centres the view on the nearest
        // enemy. Step 4 passes to the next unit, step 5 ends the turn, and step 6 returns to mode
        // 0. Larger steps change nothing and skip applyState.
        switch (step) {
            case 0:
                {
                    Unit.mode = 3;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        Unit.centerOn(nearest);
                    }
                    applyState();
                    return;
                }
            case 1:
                Unit.mode = 2;
                commandPending = true;
                applyState();
                return;
            case 2:
                Unit.mode = 5;
                applyState();
                return;
            case 3:
                Unit.mode = 7;
                applyState();
                return;
            case 4:
                Unit.mode = 0;
                nextUnit();
                applyState();
                return;
            case 5:
                Unit.mode = 0;
                endTurn();
                applyState();
                return;
            case 6:
                Unit.mode = 0;
                applyState();
                break;
            default:
                break;
        }
    }
}
