import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestEndTest extends GameTest {

    static int rows() {
        return (Integer) Emulator.field("GameScreen", "menuItemCount");
    }

    /** The action menu's rows, bottom up: 返回, 结束, 休息. */
    static void chooseFromBottom(int fromBottom) {
        keys(SELECT);
        waitState(5);
        choose(rows() - 1 - fromBottom);
    }

    @Test
    public void backRestSleepAndEnd() {
        startToTitle();
        newGameToMap();
        Unit hero = Unit.findById(1);
        Unit healer = Unit.findById(2);
        chooseFromBottom(0);
        waitState(4);
        assertEquals(0, Unit.actionState);
        assertEquals(8, hero.actionPoints);

        // asleep, the hero gets only 休息 and 返回; 休息 gives mp +4 and passes the turn to 苏月
        hero.sleepTurns = 2;
        hero.mp = 2;
        keys(SELECT);
        waitState(5);
        assertEquals(2, rows());
        keys(SELECT);
        Emulator.waitFor(() -> Unit.activeUnit == healer && Unit.cursor.tileY == 5, 5000);
        assertEquals(6, hero.mp);
        assertEquals(0, hero.actionPoints);

        // 结束 ends the side's turn
        idle();
        chooseFromBottom(1);
        Emulator.waitFor(() -> (Byte) Emulator.field("GameScreen", "battleTurn") != 0, 5000);
        assertEquals(0, healer.actionPoints);
    }
}
