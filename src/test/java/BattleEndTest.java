import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ends of a battle on the map of stage 1; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest extends BattleEnd {

    @Test
    public void aFallenHeroEndsTheGameWithTheSavePreselected() {
        startToTitle();
        newGameToMap();
        keys(LEFT_SOFT);
        waitState(6);
        assertEquals("保存进度", menuItems()[2]);
        choose(2);
        Emulator.waitFor(() -> state() == 4 && (Boolean) Emulator.field("GameScreen", "hasSavedGame"), 5000);
        fall(1);
        waitState(11);
        assertEquals(4, (byte) (Byte) Emulator.field("GameScreen", "battleOutcome"));
        waitState(2);
        assertArrayEquals(new String[] {"新游戏", "读取进度", "帮助", "关于", "退出"}, menuItems());
        assertEquals(1, (byte) (Byte) Emulator.field("GameScreen", "menuCursor"));
        assertFalse((Boolean) Emulator.field("GameScreen", "canContinue"));
    }

    @Test
    public void bNoEnemyLeftWinsTheStageIntoTheTown() {
        keys(UP);
        newGameToMap();
        winToTown();
        assertEquals(0, Unit.phase);
        assertArrayEquals(new String[] {"购买", "出售", "装备", "离开"}, menuItems());
        // the next stage is loaded, with its gold bonus
        assertEquals(2, (byte) (Byte) Emulator.field("GameScreen", "currentLevel"));
        assertEquals(1, Unit.findById(14).team);
        assertEquals(40, Unit.gold);
    }
}

/** Helpers shared with TownTest. */
abstract class BattleEnd extends GameTest {

    static String[] menuItems() {
        return (String[]) Emulator.field("GameScreen", "menuItems");
    }

    static boolean showing(String text) {
        Unit event = Unit.eventUnit;
        return state() == 23 && event != null && text.equals(event.text);
    }

    /** Stands in for the fights: checkBattleEnd counts the living by hp alone. */
    static void fall(int... ids) {
        for (int id : ids) {
            Unit.findById(id).hp = 0;
        }
    }

    /**
     * From the idle map of stage 1: every enemy falls, the victory text, stage 2 loads and opens
     * with its own text, then the town page and the town menu.
     */
    static void winToTown() {
        fall(11, 12);
        Emulator.waitFor(() -> showing("山贼退去，我们进城休整。"), 5000);
        keys(SELECT);
        Emulator.waitFor(() -> showing("贼首躲在山中，妖道为他助阵。"), 20000);
        keys(SELECT);
        waitState(24);
        keys(SELECT);
        waitState(12);
    }
}
