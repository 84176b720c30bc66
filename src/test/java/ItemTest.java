/*
 * Drives item handling on stage 1 through the hero's action menu: a 药草 heals, the sword moves from
 * stock into the hero's first equipment slot and adds attack bonus, discarding empties a count,
 * and an empty list shows a message instead of items. Each step starts on the idle map through
 * openItems and ends there through backToMap, so the next key presses reach the action menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest extends GameTest {

    static Object screen(String field) {
        return Emulator.field("GameScreen", field);
    }

    /** From the idle map: 物品 (the third row), then the given row of 使用, 装备, 丢弃. */
    static void openItems(int row, int state) {
        // Waiting for state 54 before choosing keeps the DOWN presses from reaching the action
        // menu instead of the 物品 submenu.
        actionMenu(2);
        waitState(54);
        choose(row);
        waitState(state);
    }

    static void backToMap() {
        // Presses back every 200 ms until the map is idle with no pending action, since the number
        // of presses depends on how deep the menus are.
        while (state() != 4 || Unit.actionState != 0) {
            keys(RIGHT_SOFT);
            Emulator.sleep(200);
        }
    }

    @Test
    public void itemsAreUsedEquippedAndDiscarded() {
        startToTitle();
        newGameToMap();
        Unit hero = Unit.findById(1);
        // At 20 hp the 药草's heal shows as exactly 40, and the stock falls from 3 to 2.
        hero.hp = 20;
        openItems(0, 55);
        assertArrayEquals(new String[] {"药草", "灵水"}, (String[]) screen("menuItems"));
        keys(SELECT);
        waitState(58);
        keys(SELECT);
        Emulator.waitFor(() -> hero.hp == 40, 5000);
        assertEquals(2, Unit.itemCounts[0]);
        backToMap();

        // nothing to equip, then a sword in store
        openItems(1, 56);
        assertEquals(null, screen("menuItems"));
        assertEquals("没有物品可装备", ((String[]) screen("menuDescriptions"))[0]);
        backToMap();
        Unit.itemCounts[4] = 1;
        openItems(1, 56);
        assertArrayEquals(new String[] {"铁剑"}, (String[]) screen("menuItems"));
        keys(SELECT);
        waitState(59);
        keys(SELECT);
        Emulator.waitFor(() -> Unit.equipment[0][0] == 4, 5000);
        assertEquals(3, hero.attackBonus);
        assertEquals(0, Unit.itemCounts[4]);
        backToMap();

        // discard one 灵水, the second held item
        openItems(2, 57);
        keys(DOWN, SELECT);
        waitState(60);
        keys(SELECT);
        Emulator.waitFor(() -> Unit.itemCounts[1] == 0, 5000);
        backToMap();

        // with nothing held, both lists show their message
        Unit.itemCounts[0] = 0;
        openItems(2, 57);
        assertEquals("没有物品可抛弃", ((String[]) screen("menuDescriptions"))[0]);
        backToMap();
        openItems(0, 55);
        assertEquals("没有物品可使用", ((String[]) screen("menuDescriptions"))[0]);
    }
}
