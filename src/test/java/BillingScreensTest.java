import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BillingScreensTest extends GameTest {

    static String[] lines() {
        return (String[]) Emulator.field("GameScreen", "wrappedLines");
    }

    @Test
    public void helpPageThenSpinnerThenUnpaidTextThenMap() {
        startToTitle();
        newGameToMap();
        Unit hero = Unit.activeUnit;

        // The billing module's entry, as a caller outside the frame loop would use it. setMode is
        // not synchronised with the loop; on the idle map no frame writes screenState, so the
        // call from this thread is not lost.
        GameScreen.setMode((byte) 103);
        waitState(103);
        assertArrayEquals(new String[] {GameContext.helpText}, lines());
        // one line on a page: 8 and 2 cannot scroll
        keys(DOWN, UP);
        assertEquals(0, (int) (Integer) Emulator.field("GameScreen", "textScroll"));

        // 5 goes on to the spinner 101; the stand-in answers unpaid at once
        keys(SELECT);
        waitState(101);
        assertEquals(-1, GameScreen.resultCode);

        // after the wait gate (about 226 frames) the unpaid text shows on 102; 5 goes back to the
        // map, with no save (resultCode 0) and the same unit active
        Emulator.waitFor(() -> state() == 102, 60000);
        assertArrayEquals(new String[] {GameContext.pauseText}, lines());
        keys(SELECT);
        waitState(4);
        assertEquals(-1, GameScreen.resultCode);
        assertSame(hero, Unit.activeUnit);
    }
}
