import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town after stage 1, then stage 2 and its end; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest extends BattleEnd {

    @Test
    public void aPurchaseNeedsTheGoldAndTheItemCanBeEquipped() {
        startToTitle();
        newGameToMap();
        winToTown();
        assertEquals(40, Unit.gold);
        choose(0);
        waitState(14);
        assertArrayEquals(new String[] {"药草", "灵水", "大药", "圣水", "铁剑", "钢剑", "木杖", "法杖", "短弓",
            "魔杖", "皮甲", "铁甲", "法袍", "木盾", "铁盾", "护符"}, menuItems());
        // 钢剑 costs 90: the pick is ignored, so the back key leaves the list for the town menu
        choose(5);
        keys(RIGHT_SOFT);
        waitState(12);
        assertEquals(40, Unit.gold);
        assertEquals(0, Unit.itemCounts[5]);
        // 铁剑 costs 40
        choose(0);
        waitState(14);
        choose(4);
        waitState(16);
        choose(0);
        waitState(14);
        assertEquals(0, Unit.gold);
        assertEquals(1, Unit.itemCounts[4]);
        // 装备: 李青 takes it
        keys(RIGHT_SOFT);
        waitState(12);
        choose(2);
        waitState(18);
        assertArrayEquals(new String[] {"李青\n  剑士", "苏月\n  僧侣"}, menuItems());
        choose(0);
        waitState(19);
        assertArrayEquals(new String[] {"铁剑"}, menuItems());
        choose(0);
        waitState(20);
        choose(0);
        Emulator.waitFor(() -> state() == 19 && "铁剑(装)".equals(menuItems()[0]), 5000);
        assertEquals(4, Unit.equipment[0][0]);
        assertEquals(0, Unit.itemCounts[4]);
        assertEquals(3, Unit.findById(1).attackBonus);
    }

    @Test
    public void bSaleCreditsThePriceButKeyItemsStay() {
        keys(RIGHT_SOFT);
        waitState(18);
        keys(RIGHT_SOFT);
        waitState(12);
        // no stage hands out the key item 信物 yet, so the party is given one
        Unit.itemCounts[24] = 1;
        choose(1);
        waitState(15);
        assertArrayEquals(new String[] {"药草", "灵水", "信物"}, menuItems());
        // 信物 cannot be sold: the pick is ignored, so the back key leaves the list for the town menu
        choose(2);
        keys(RIGHT_SOFT);
        waitState(12);
        assertEquals(1, Unit.itemCounts[24]);
        choose(1);
        waitState(15);
        choose(0);
        waitState(17);
        choose(0);
        Emulator.waitFor(() -> state() == 15 && Unit.gold == 5, 5000);
        assertEquals(2, Unit.itemCounts[0]);
    }

    @Test
    public void cLeavingStartsTheNextStageWithTheBoughtItem() {
        keys(RIGHT_SOFT);
        waitState(12);
        choose(3);
        waitState(13);
        choose(0);
        // stage 2's choice, then the hero's action menu on its map
        waitState(21);
        assertArrayEquals(new String[] {"正面进攻", "绕路偷袭"}, menuItems());
        keys(SELECT);
        waitState(5);
        assertEquals(5, Unit.phase);
        Unit hero = Unit.findById(1);
        assertSame(hero, Unit.activeUnit);
        assertEquals(3, hero.attackBonus);
        // no enemy in reach, so the action menu starts with 移动 and 物品 is row 2; its 装备 list
        // holds the sword bought in town
        choose(2);
        waitState(54);
        choose(1);
        waitState(56);
        assertArrayEquals(new String[] {"铁剑(装)"}, menuItems());
    }

    @Test
    public void dWinningTheLastStageEndsTheLegend() {
        keys(RIGHT_SOFT);
        waitState(54);
        keys(RIGHT_SOFT);
        waitState(5);
        keys(RIGHT_SOFT);
        Emulator.waitFor(() -> state() == 4 && Unit.actionState == 0, 5000);
        fall(13, 14, 11);
        Emulator.waitFor(() -> showing("贼首伏诛，天下太平。"), 5000);
        keys(SELECT);
        waitState(11);
        assertEquals(5, (byte) (Byte) Emulator.field("GameScreen", "battleOutcome"));
        waitState(2);
        assertArrayEquals(new String[] {"新游戏", "帮助", "关于", "退出"}, menuItems());
    }
}
