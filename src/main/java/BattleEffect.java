/*
 * A timed event on the battle map: a cursor or unit move, a focus, a flash, a floating label, a
 * message, a level-up or an attack or skill being resolved. Every live effect sits in `effects`;
 * GameScreen.processPending calls update once a frame for each effect that is not dormant (delay
 * 10000 or more), and update puts a finished effect into `finished` for removal after the pass.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class BattleEffect {

    public static Vector effects = new Vector();
    public static Vector finished = new Vector();
    public static Vector popups = new Vector();

    public byte type;
    // frames still to wait; 10000 or more is dormant
    public int delay;
    public int frames;
    public Unit actor;
    public Unit effect;
    public byte direction;
    public int tiles;
    public int phase;
    public int targetX;
    public int targetY;

    public BattleEffect(byte type, int delay, int frames) {
        this.type = type;
        this.delay = delay;
        this.frames = frames;
    }

    public BattleEffect(byte type, int delay, Unit actor, byte direction, int tiles, int frames) {
        this(type, delay, frames);
        this.actor = actor;
        this.direction = direction;
        this.tiles = tiles;
    }

    /**
     * Runs one frame of the effect: a waiting effect counts its delay down, a running one does
     * the step of its type and goes into `finished` after its last frame. Types 9, 14 and 16 carry
     * the stage's story: a dialogue, a choice and a full-screen text, whose text objects come from
     * the stage's battle structure.
     */
    public static void update(BattleEffect e) {
        if (e.delay > 0) {
            e.delay--;
            return;
        }
        Unit unit = e.actor;
        int length = e.frames > 0 ? e.frames : 1;
        switch (e.type) {
            case 2:
            case 6:
                // a turn (no tiles) or a move of one tile, finished on the last frame
                if (e.type == 2) {
                    unit.facing = e.direction;
                }
                if (e.phase == length - 1 && e.tiles > 0) {
                    unit.tileX += e.tiles * (e.direction == 1 ? 1 : e.direction == 3 ? -1 : 0);
                    unit.tileY += e.tiles * (e.direction == 2 ? 1 : e.direction == 0 ? -1 : 0);
                    unit.pixelX = unit.tileX << 4;
                    unit.pixelY = unit.tileY << 4;
                }
                break;
            case 3:
                length = 20;
                if (e.phase == length - 1) {
                    Unit.units.removeElement(unit);
                }
                break;
            case 4:
                Unit.focus(unit);
                length = 1;
                break;
            case 9:
                // dialogue: `tiles` is the speaker's id, 0 for none (closed after `frames` ticks)
                Unit.eventUnit = unit;
                Unit.focusId = (byte) e.tiles;
                Unit.counter = e.frames;
                Unit.lineOffset = 0;
                Unit.pendingLines = 0;
                Unit.scriptRunning = true;
                length = 1;
                break;
            case 14:
                // choice among the texts of `tiles` objects from the actor's id on; it ends
                // once a row is chosen
                if (e.phase == 0) {
                    Unit.scriptLines = new String[e.tiles];
                    for (int i = 0; i < e.tiles; i++) {
                        Unit.scriptLines[i] = Unit.findById(unit.id + i).text;
                    }
                    Unit.itemChosen = false;
                    Unit.pendingLines = e.tiles;
                    Unit.scriptRunning = true;
                }
                if (Unit.itemChosen) {
                    Unit.itemChosen = false;
                    Unit.pendingLines = 0;
                    Unit.scriptRunning = false;
                    break;
                }
                e.phase++;
                return;
            case 16:
                // full-screen text of `frames` ticks, shown in phase 4 (GameScreen.updateMenuState);
                // once it is over the flow phase becomes `tiles` and the effect ends
                if (e.phase == 0) {
                    Unit.eventUnit = unit;
                    Unit.counter = Unit.scrollMax = length;
                    Unit.stepMode = 0;
                    Unit.phase = 4;
                    Unit.stageCleared = true;
                } else if (Unit.eventUnit == null) {
                    Unit.stageCleared = false;
                    Unit.phase = (byte) e.tiles;
                    length = 1;
                    break;
                }
                e.phase++;
                return;
            case 7:
            case 26:
                length = 20;
                break;
            default:
                if (e.type >= 10) {
                    length = 10;
                    if (e.phase == length - 1) {
                        resolve(e);
                    }
                }
                break;
        }
        e.phase++;
        if (e.phase >= length) {
            finished.addElement(e);
        }
    }

    // Applies an attack or skill code to its targets, charges MP and ends the actor's action; an
    // actor that is out of play by then (killed by the blow it answers) does nothing.
    private static void resolve(BattleEffect e) {
        Unit actor = e.actor;
        if (!actor.active) {
            return;
        }
        Unit target = actor.target;
        int code = e.type;
        int experience = 2;
        if (code >= 100) {
            actor.mp = Math.max(0, actor.mp - Unit.skillCost[code - 100]);
        }
        if (code == 105 || code == 107) {
            for (int i = 0; i < Unit.units.size(); i++) {
                Unit unit = (Unit) Unit.units.elementAt(i);
                int dx = unit.tileX - actor.tileX;
                int dy = unit.tileY - actor.tileY;
                boolean hit = code == 107
                        ? unit.tileX >= e.targetX && unit.tileX <= e.targetX + 2 && unit.tileY >= e.targetY && unit.tileY <= e.targetY + 2
                        : (actor.facing % 2 == 0 ? dx == 0 && dy * (actor.facing - 1) > 0 && dy * (actor.facing - 1) <= 3
                                : dy == 0 && dx * (2 - actor.facing) > 0 && dx * (2 - actor.facing) <= 3);
                if (hit && unit.kind == 0 && unit.active && GameScreen.areEnemies(actor, unit)) {
                    experience += damage(actor, unit);
                }
            }
        } else if (code == 109) {
            for (int i = 0; i < Unit.units.size(); i++) {
                Unit unit = (Unit) Unit.units.elementAt(i);
                int distance = Math.abs(unit.tileX - e.targetX - 1) + Math.abs(unit.tileY - e.targetY - 1);
                if (distance <= 1 && unit.kind == 0 && unit.active && !GameScreen.areEnemies(actor, unit)) {
                    unit.hp = Math.min(unit.maxHp, unit.hp + 15);
                }
            }
        } else if (code == 100) {
            target.stunTurns = 0;
        } else if (code == 103) {
            if (target.moveBuff < 0) {
                target.maxActionPoints += 2;
                target.moveBuff = 0;
            }
        } else if (code == 106) {
            target.hp = Math.min(target.maxHp, target.hp + 20);
        } else if (code == 108) {
            target.silenceTurns = 0;
        } else if (code == 113) {
            actor.attack += 5;
            actor.attackBuff = 3;
        } else {
            if (code == 104) {
                target.curseTurns = 3;
            }
            experience += damage(actor, target);
        }
        if (actor == Unit.activeUnit) {
            actor.actionPoints = 0;
        }
        if (actor.team == 0 && actor.id >= 1 && actor.id <= Unit.experience.length) {
            Unit.experience[actor.id - 1] += experience;
            Unit.levelUpId = actor.id;
        }
    }

    // Takes attack minus defence, at least 1, from the target; returns 5 experience on a kill.
    private static int damage(Unit actor, Unit target) {
        if (target.hp <= 0) {
            return 0;
        }
        target.hp -= Math.max(1, actor.attack + actor.attackBonus - target.defense - target.defenseBonus);
        if (target.hp > 0) {
            return 0;
        }
        target.hp = 0;
        target.state = 1;
        target.active = false;
        target.visible = false;
        return 5;
    }

    /**
     * Appends the effects of a stage table or of save record 5: a 10-byte preamble, then 10-byte
     * entries (type, delay, frames, the id of the unit or text object, direction, tiles, phase, one
     * spare byte) up to the end of the stream.
     */
    public static void readEffects(InputStream in) {
        DataInputStream data = new DataInputStream(in);
        try {
            data.skip(10);
            while (data.available() >= 10) {
                byte type = data.readByte();
                int delay = data.readShort();
                int frames = data.readShort();
                Unit unit = Unit.findById(data.readByte());
                BattleEffect e = new BattleEffect(type, delay, unit, data.readByte(), data.readByte(), frames);
                e.phase = data.readByte();
                data.readByte();
                if (unit != null) {
                    effects.addElement(e);
                }
            }
        } catch (IOException ex) {
        }
    }

    public static void writeEffect(DataOutputStream out, BattleEffect e) throws IOException {
        out.writeByte(e.type);
        out.writeShort(e.delay);
        out.writeShort(e.frames);
        out.writeByte(e.actor == null ? 0 : e.actor.id);
        out.writeByte(e.direction);
        out.writeByte(e.tiles);
        out.writeByte(e.phase);
        out.writeByte(0);
    }
}
