import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sides' turns after 结束 on stage 1. One game runs for the whole class, so the tests go in
 * name order and each goes on from where the one before left the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTurnTest extends GameTest {
    static Unit hero, bandit, archer;

    @BeforeClass
    public static void toMap() {
        startToTitle();
        newGameToMap();
        hero = Unit.findById(1);
        bandit = Unit.findById(11);
        archer = Unit.findById(12);
    }

    static boolean shown(int type, String text, Unit unit) {
        for (Object o : BattleEffect.effects.toArray()) {
            BattleEffect e = (BattleEffect) o;
            if (e.type == type && (text == null ? e.actor == unit : text.equals(e.actor.text))) {
                return true;
            }
        }
        return false;
    }

    static boolean label(String text) {
        for (Object o : Unit.units.toArray()) {
            if (((Unit) o).kind == 4 && text.equals(((Unit) o).text)) {
                return true;
            }
        }
        return false;
    }

    static int distance(Unit a, Unit b) {
        return Math.abs(a.tileX - b.tileX) + Math.abs(a.tileY - b.tileY);
    }

    /** Waits for the player's turn, opens the hero's action menu and picks 结束. */
    static void endTurn() {
        playerTurn(hero);
        keys(SELECT);
        waitState(5);
        String[][] rows = (String[][]) Emulator.field("GameScreen", "itemLines");
        int row = 0;
        while (!rows[row][0].equals("结束")) {
            row++;
        }
        choose(row);
    }

    @Test
    public void aEnemiesWalkAndAttackAfterEndAndTheRoundComesBack() {
        // the archer is put more than 10 tiles from every hero, so it finds no target and rests
        archer.tileX = 11;
        archer.tileY = 9;
        archer.pixelX = 11 << 4;
        archer.pixelY = 9 << 4;
        archer.mp = 2;
        assertEquals(7, distance(bandit, hero));
        endTurn();
        Emulator.waitFor(() -> shown(7, "轮到敌方", null), 10000);
        Emulator.waitFor(() -> shown(7, "轮到我方\n第1回合", null), 30000);
        assertEquals(1, Unit.turnCount);
        // the bandit walks down the distance map to the tile in its reach nearest the hero (6,3,
        // by the rock at 5,3)
        assertEquals(5, distance(bandit, hero));
        assertEquals(11, archer.tileX);
        assertEquals(6, archer.mp);

        // two rounds later it stands by the hero and strikes
        endTurn();
        endTurn();
        Emulator.waitFor(() -> shown(7, "轮到我方\n第3回合", null), 30000);
        assertEquals(1, distance(bandit, hero));
        assertTrue(hero.hp < hero.maxHp);
    }

    @Test
    public void bHeroLevelsUpWhenItsCounterEarnsTheTenthPoint() {
        // two points short of level 1; the counter-attack on the bandit earns 2
        Unit.experience[0] = 8;
        endTurn();
        Emulator.waitFor(() -> shown(26, null, hero), 30000);
        assertEquals(1, hero.level);
        assertEquals(45, hero.maxHp);
        assertEquals(45, hero.hp);
        assertEquals(13, hero.maxMp);
        assertEquals(13, hero.mp);
        assertEquals(12, hero.attack);
    }

    @Test
    public void cPoisonAndBuffCountDownWithTheirLabelsAtTheirSidesTurnStart() {
        // as skill 104 leaves the bandit and skill 113 the hero
        bandit.curseTurns = 3;
        hero.attack += 5;
        hero.attackBuff = 3;
        int banditHp = bandit.hp;
        endTurn();
        Emulator.waitFor(() -> label("体 -5"), 10000);
        assertEquals(2, bandit.curseTurns);
        assertEquals(banditHp - 5, bandit.hp);
        assertEquals(3, hero.attackBuff);
        Emulator.waitFor(() -> label("攻 +5"), 30000);
        assertEquals(2, hero.attackBuff);
        assertEquals(17, hero.attack);
    }
}
