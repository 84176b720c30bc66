import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AttackTest extends GameTest {

    static void attackFirstTarget() {
        actionMenu(0);
        Emulator.waitFor(() -> Unit.actionState == 3 && state() == 4, 5000);
        keys(SELECT);
    }

    @Test
    public void attackHurtsKillsAndIsAnswered() {
        startToTitle();
        newGameToMap();
        Unit hero = Unit.findById(1);
        Unit bandit = Unit.findById(11);
        Unit archer = Unit.findById(12);
        // no one in reach: the menu has no 攻击 row
        keys(SELECT);
        waitState(5);
        assertEquals(6, ((Integer) Emulator.field("GameScreen", "menuItemCount")).intValue());
        keys(RIGHT_SOFT);
        waitState(4);
        // a weak bandit next to the hero falls to one blow
        bandit.tileX = 2;
        bandit.tileY = 3;
        bandit.hp = 3;
        archer.tileX = 1;
        archer.tileY = 4;
        int heroHp = hero.hp;
        actionMenu(0);
        Emulator.waitFor(() -> Unit.actionState == 3 && state() == 4, 5000);
        // the arrows cycle through the targets in reach
        assertSame(archer, Unit.targetUnit);
        keys(RIGHT);
        Emulator.waitFor(() -> Unit.targetUnit == bandit && Unit.cursor.tileX == 2, 5000);
        keys(SELECT);
        Emulator.waitFor(() -> bandit.hp == 0, 5000);
        assertEquals(null, Unit.unitAt(2, 3));
        assertEquals(0, hero.actionPoints);
        assertEquals(7, Unit.experience[0]);

        // the turn passes to 苏月, whose blow the archer answers
        Unit healer = Unit.findById(2);
        Emulator.waitFor(() -> Unit.activeUnit == healer && Unit.cursor.tileY == 5, 5000);
        // the fallen bandit does not strike back
        assertEquals(heroHp, hero.hp);
        attackFirstTarget();
        Emulator.waitFor(() -> healer.hp < healer.maxHp, 5000);
        assertEquals(archer.maxHp - (healer.attack - archer.defense), archer.hp);
        assertEquals(healer.maxHp - (archer.attack - healer.defense), healer.hp);
        assertSame(healer, archer.target);
    }
}
