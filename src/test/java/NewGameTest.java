/*
 * Walks a new game from the title through the two-speaker opening dialogue, then checks that stage
 * 1 loaded: a 10 by 12 tile map, where units stand and on which side, and the goal text carried by
 * unit 51. It then moves the cursor, checking that it stops at the left edge, that the unit card
 * clears off a unit and comes back on one, and that # passes control to the other player unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameTest {

    @Test
    public void newGameLoadsStageOneAndTheCursorMoves() {
        startToTitle();
        Emulator.key(SELECT);
        // Either state may follow SELECT on the title before dialogue state 22 appears, so both
        // are accepted.
        Emulator.waitFor(() -> state() == 3 || state() == 9, 5000);
        waitState(22);
        assertEquals("山贼在前，随我平定此地。", Unit.eventUnit.text);
        assertEquals(1, Unit.focusId);
        Emulator.key(SELECT);
        // The second SELECT moves the dialogue on to unit 2's line, seen as the focus changing
        // from 1 to 2.
        Emulator.waitFor(() -> state() == 22 && Unit.focusId == 2, 5000);
        Emulator.key(SELECT);
        waitState(5);
        Emulator.key(RIGHT_SOFT);
        waitState(4);

        byte[][] map = (byte[][]) Emulator.field("GameScreen", "mapTiles");
        assertEquals(10, map.length);
        assertEquals(12, map[0].length);
        Unit hero = Unit.findById(1);
        assertEquals(0, hero.team);
        assertEquals(1, hero.tileX);
        assertEquals(3, hero.tileY);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(0, Unit.findById(11).classId);
        assertEquals(4, Unit.findById(12).classId);
        assertEquals(1, Unit.findById(12).team);
        assertEquals("消灭所有敌人", Unit.findById(51).text);

        // the cursor starts on the hero, whose card is shown, and stops at the map's left edge
        assertEquals(1, Unit.cursor.tileX);
        assertTrue((Boolean) Emulator.field("GameScreen", "hasSelection"));
        assertSame(hero, Unit.activeUnit);
        // From column 1 the first LEFT reaches column 0 and the other two change nothing, so the
        // cursor ends at (0,3).
        keys(LEFT, LEFT, LEFT);
        Emulator.waitFor(() -> BattleEffect.effects.size() == 1, 5000);
        assertEquals(0, Unit.cursor.tileX);
        assertEquals(3, Unit.cursor.tileY);
        Emulator.waitFor(() -> !(Boolean) Emulator.field("GameScreen", "hasSelection"), 5000);
        // RIGHT goes back to column 1, then two DOWNs go from row 3 to row 5, the tile of unit 2.
        keys(RIGHT, DOWN, DOWN);
        Emulator.waitFor(() -> Unit.cursor.tileY == 5, 5000);
        Emulator.waitFor(() -> (Boolean) Emulator.field("GameScreen", "hasSelection"), 5000);
        assertSame(Unit.findById(2), Unit.activeUnit);

        // # hands the turn to the next unit of the player's side and the cursor follows it
        keys('#');
        Emulator.waitFor(() -> Unit.activeUnit == hero && Unit.cursor.tileY == 3, 5000);
        assertNotNull(Emulator.screenshot());
    }
}
