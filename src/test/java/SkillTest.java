import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillTest extends GameTest {

    static String[] rows() {
        return (String[]) Emulator.field("GameScreen", "menuItems");
    }

    /** From the idle map: the action menu's 技能 row (the second, as no one is in reach). */
    static void openSkills() {
        actionMenu(1);
        waitState(53);
    }

    static void backToMap() {
        keys(RIGHT_SOFT);
        waitState(5);
        keys(RIGHT_SOFT);
        waitState(4);
    }

    @Test
    public void skillsAreRefusedOrCastSpendingMp() {
        startToTitle();
        newGameToMap();
        Unit hero = Unit.findById(1);
        hero.classId = 5;
        openSkills();
        assertEquals("无技能", rows()[0]);
        backToMap();
        hero.classId = 0;
        hero.silenceTurns = 2;
        openSkills();
        assertEquals("此人中了冰冻无法使用技能", rows()[0]);
        backToMap();
        hero.silenceTurns = 0;
        hero.mp = 3;
        openSkills();
        assertEquals("醒神", rows()[0]);
        assertEquals(4, ((byte[]) Emulator.field("GameScreen", "menuCounts"))[0]);
        keys(SELECT);
        Emulator.sleep(300);
        assertEquals(53, state());
        backToMap();

        // 醒神 on the hero himself wakes him and costs 4 mp
        hero.mp = 10;
        hero.stunTurns = 2;
        openSkills();
        keys(SELECT);
        Emulator.waitFor(() -> state() == 4 && Unit.actionState == 6, 5000);
        keys(SELECT);
        Emulator.waitFor(() -> hero.mp == 6, 5000);
        assertEquals(0, hero.stunTurns);
        assertEquals(0, hero.actionPoints);

        // 苏月 at level 2 heals the cross around the hero with 圣光
        Unit healer = Unit.findById(2);
        Emulator.waitFor(() -> Unit.activeUnit == healer && Unit.cursor.tileY == 5, 5000);
        healer.level = 2;
        hero.hp = 10;
        openSkills();
        assertEquals("圣光", rows()[3]);
        keys(DOWN, DOWN, DOWN, SELECT);
        Emulator.waitFor(() -> state() == 4 && Unit.actionState == 6, 5000);
        assertEquals(109, (byte) (Byte) Emulator.field("GameScreen", "selectedSkill") & 0xFF);
        cursorTo(1, 3);
        keys(SELECT);
        Emulator.waitFor(() -> hero.hp == 25, 5000);
        assertEquals(20 - 8, healer.mp);

        // next turn, 蓄力's experience lifts 李青 to level 2: the level-up ends the boost and its +5
        Emulator.waitFor(() -> hero.actionPoints > 0, 30000);
        playerTurn(hero);
        hero.level = 1;
        hero.mp = 10;
        Unit.experience[0] = 18;
        openSkills();
        assertEquals("蓄力", rows()[1]);
        keys(DOWN, SELECT);
        Emulator.waitFor(() -> state() == 4 && Unit.actionState == 6, 5000);
        keys(SELECT);
        Emulator.waitFor(() -> hero.level == 2, 5000);
        assertEquals(0, hero.attackBuff);
        assertEquals(10 + 2, hero.attack);
    }
}
