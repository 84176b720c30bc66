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

    public static void update(BattleEffect e) {
        throw new IllegalStateException("not yet: battle effects");
    }

    public static void readEffects(InputStream in) {
        throw new IllegalStateException("not yet: stage effects");
    }

    public static void writeEffect(DataOutputStream out, BattleEffect e) throws IOException {
        throw new IllegalStateException("not yet: save");
    }
}
