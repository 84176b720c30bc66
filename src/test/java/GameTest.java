import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drives the real game in MicroEmulator: one game per test class. */
public abstract class GameTest {
    static final int SELECT = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static int state() {
        return (Integer) Emulator.field("GameScreen", "screenState");
    }

    static void waitState(int state) {
        Emulator.waitFor(() -> state() == state, 20000);
    }

    static void startToTitle() {
        Emulator.start("GameMIDlet");
        waitState(2);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            Emulator.key(code);
        }
    }

    /** Moves down to the menu's given row and confirms it. */
    static void choose(int row) {
        for (int i = 0; i < row; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(SELECT);
    }

    /** From the idle map: opens the action menu and confirms its given row. */
    static void actionMenu(int row) {
        Emulator.key(SELECT);
        waitState(5);
        choose(row);
    }

    /** Waits until no effect plays, so that the next key is not lost. */
    static void idle() {
        Emulator.waitFor(() -> {
            for (int i = 0; i < BattleEffect.effects.size(); i++) {
                if (((BattleEffect) BattleEffect.effects.elementAt(i)).delay < 10000) {
                    return false;
                }
            }
            return true;
        }, 10000);
    }

    /** Waits until it is the player's turn with the given unit selected and no effect playing. */
    static void playerTurn(Unit unit) {
        Emulator.waitFor(() -> state() == 4 && (Byte) Emulator.field("GameScreen", "battleTurn") == 0 && Unit.activeUnit == unit
                && (Boolean) Emulator.field("GameScreen", "hasSelection"), 30000);
        idle();
    }

    /** Moves the map cursor one key at a time; a key pressed while an effect plays is lost. */
    static void cursorTo(int x, int y) {
        long end = System.currentTimeMillis() + 20000;
        while (Unit.cursor.tileX != x || Unit.cursor.tileY != y) {
            assertTrue(System.currentTimeMillis() < end);
            int fromX = Unit.cursor.tileX, fromY = Unit.cursor.tileY;
            Emulator.key(fromX < x ? RIGHT : fromX > x ? LEFT : fromY < y ? DOWN : UP);
            Emulator.sleep(200);
        }
    }

    /** From the title menu's first row: 新游戏, the opening dialogue, then the idle map. */
    static void newGameToMap() {
        assertEquals("新游戏", ((String[]) Emulator.field("GameScreen", "menuItems"))[0]);
        Emulator.key(SELECT);
        storyToMap();
    }

    /** Through the opening dialogue to the hero's action menu, which opens by itself. */
    static void storyToMenu() {
        Emulator.waitFor(() -> {
            if (state() == 22) {
                Emulator.key(SELECT);
            }
            return state() == 5;
        }, 20000);
    }

    /** Through the opening dialogue to the hero's action menu, closed to the idle map. */
    static void storyToMap() {
        storyToMenu();
        Emulator.key(RIGHT_SOFT);
        waitState(4);
    }
}
