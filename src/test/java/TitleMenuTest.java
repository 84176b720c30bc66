/*
 * Checks the title menu with no save: its four rows, that DOWN moves the cursor to 帮助, that 帮助 and
 * 关于 open forms with different text and 返回 brings the title back, and that 退出 sets the exit flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;

public class TitleMenuTest extends GameTest {

    static String formText() {
        Form form = (Form) Emulator.current();
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void titleMenuHelpAboutAndExit() {
        startToTitle();
        assertArrayEquals(new String[] {"新游戏", "帮助", "关于", "退出"}, (String[]) Emulator.field("GameScreen", "menuItems"));
        keys(DOWN);
        assertEquals(1, (byte) (Byte) Emulator.field("GameScreen", "menuCursor"));
        keys(SELECT);
        Emulator.waitFor(() -> Emulator.current() instanceof Form, 5000);
        String help = formText();
        Emulator.command("返回");
        waitState(2);
        // Waiting for the game screen to be current again keeps the next keys from going to the
        // closing form.
        Emulator.waitFor(() -> Emulator.current() instanceof GameScreen, 5000);
        keys(DOWN, SELECT);
        Emulator.waitFor(() -> Emulator.current() instanceof Form, 5000);
        // Different text from the help form shows 关于 opened its own form.
        assertTrue(!formText().equals(help));
        Emulator.command("返回");
        waitState(2);
        // Two UPs from 关于 on row 2 reach row 0, then three DOWNs land on 退出 at row 3.
        keys(UP, UP, DOWN, DOWN, DOWN, SELECT);
        Emulator.waitFor(() -> (Boolean) Emulator.field("GameScreen", "exitRequested"), 5000);
    }
}
