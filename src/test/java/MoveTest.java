import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MoveTest extends GameTest {

    static void assertOnTile(Unit unit, int x, int y) {
        assertEquals(x, unit.tileX);
        assertEquals(y, unit.tileY);
    }

    @Test
    public void moveWalksToAReachableTileAndCanBeUndone() {
        startToTitle();
        keys(SELECT);
        // 移动 on the menu that the stage opens by itself after the opening dialogue
        storyToMenu();
        Unit hero = Unit.findById(1);
        keys(SELECT);
        Emulator.waitFor(() -> Unit.actionState == 2 && Unit.rangeMap != null, 5000);
        // the tiles in reach show: (2,3) is marked, the grass of (7,0) out of reach is bare
        BufferedImage screen = Emulator.screenshot();
        assertNotEquals(screen.getRGB(40, 56), screen.getRGB(120, 8));
        // (9,3) is eight steps away, past the hero's reach of four
        cursorTo(9, 3);
        keys(SELECT);
        Emulator.waitFor(() -> BattleEffect.effects.size() == 2, 5000);
        assertEquals("无法移动到该处", ((BattleEffect) BattleEffect.effects.lastElement()).actor.text);
        assertEquals(2, Unit.actionState);
        assertOnTile(hero, 1, 3);

        cursorTo(3, 4);
        keys(SELECT);
        waitState(52);
        assertOnTile(hero, 3, 4);
        assertEquals(4, hero.pixelY >> 4);
        // the right soft key undoes the walk
        keys(RIGHT_SOFT);
        waitState(4);
        assertOnTile(hero, 1, 3);
        assertEquals(8, hero.actionPoints);
        assertEquals(0, Unit.actionState);
    }
}
