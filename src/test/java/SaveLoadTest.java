/*
 * Checks the in-game menu on stage 1, saves after a move, an item use and a rest, then quits, and
 * finally proves in a second JVM that the save loads. The tests run in name order on one game,
 * each leaving the idle map for the next; t4 restarts the stage so t5 saves from a known state.
 * firstStart points user.home at a temp directory before the emulator starts, and t6 hands that
 * same path to the child JVM, so both runs share the file record store; t6 then deletes the
 * directory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * The in-game menu on stage 1, then 保存进度 and 退出; a second JVM (NewStart) starts the game on
 * the same file record store and loads the save from the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameTest {
    /**
     * Row order of the in-game menu before any save; the DOWN counts in the tests are indexes into
     * it.
     */
    static final String[] GAME_MENU = {"恢复游戏", "胜利条件", "保存进度", "新游戏", "帮助", "关于", "退出"};
    /**
     * Title rows once a save exists, with 读取进度 inserted at index 1.
     */
    static final String[] TITLE_WITH_SAVE = {"新游戏", "读取进度", "帮助", "关于", "退出"};
    static File home;

    /** Starts the game on MicroEmulator's file record store under user.home. */
    static void startOnFileStore() {
        System.setProperty("java.awt.headless", "true");
        // With the file record store, saved records land as files under user.home, which is what
        // lets a separate JVM read them.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
        // The display may still be unset right after start, so the title-state wait only begins
        // once a screen exists.
        Emulator.waitFor(() -> Emulator.current() != null, 10000);
        waitState(2);
    }

    static String[] items() {
        return (String[]) Emulator.field("GameScreen", "menuItems");
    }

    /** The rows of the menu box that showMenu put up. */
    static String shown(int row) {
        // Each box row is stored as pieces of text, so they are joined before comparing.
        return String.join("", ((String[][]) Emulator.field("GameScreen", "itemLines"))[row]);
    }

    /** Waits for the idle map (only dormant effects left), where the left soft key is read. */
    static void openGameMenu() {
        Emulator.waitFor(() -> state() == 4 && Unit.actionState == 0
                && BattleEffect.effects.stream().allMatch(e -> ((BattleEffect) e).delay >= 10000), 5000);
        Emulator.key(LEFT_SOFT);
        waitState(6);
    }

    @BeforeClass
    public static void firstStart() throws Exception {
        // user.home must be set before the emulator starts, or the store would be created
        // elsewhere and the child JVM would not find it.
        home = Files.createTempDirectory("saveload").toFile();
        System.setProperty("user.home", home.getPath());
        startOnFileStore();
        newGameToMap();
    }

    @Test
    public void t1_victoryConditionShowsTheGoal() {
        openGameMenu();
        assertArrayEquals(GAME_MENU, items());
        // 胜利条件 is index 1; state 26 shows the goal text, which matches unit 51's text checked
        // after loading.
        keys(DOWN, SELECT);
        waitState(26);
        assertEquals("消灭所有敌人", shown(0));
        keys(SELECT);
        waitState(4);
    }

    @Test
    public void t2_resumeAndCancelReturnToTheMap() {
        openGameMenu();
        keys(SELECT);
        waitState(4);
        openGameMenu();
        keys(RIGHT_SOFT);
        waitState(4);
    }

    @Test
    public void t3_helpAndAboutComeBackToTheGameMenu() {
        openGameMenu();
        // 帮助 is index 4, four DOWNs from the first row; 关于 is index 5, five DOWNs, once 返回 has
        // brought the game menu back.
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        Emulator.waitFor(() -> Emulator.current() instanceof Form, 5000);
        assertEquals("帮助", Emulator.current().getTitle());
        Emulator.command("返回");
        waitState(6);
        Emulator.waitFor(() -> Emulator.current() instanceof GameScreen, 5000);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        Emulator.waitFor(() -> Emulator.current() instanceof Form, 5000);
        assertEquals("关于", Emulator.current().getTitle());
        Emulator.command("返回");
        waitState(6);
        Emulator.waitFor(() -> Emulator.current() instanceof GameScreen, 5000);
        keys(RIGHT_SOFT);
        waitState(4);
    }

    @Test
    public void t4_newGameRestartsTheStage() {
        // Zeroing the 药草 count first means the 3 checked after 新游戏 can only come from the stage
        // being reloaded.
        Unit.itemCounts[0] = 0;
        openGameMenu();
        // 新游戏 is index 3 in GAME_MENU.
        keys(DOWN, DOWN, DOWN, SELECT);
        Emulator.waitFor(() -> state() == 3 || state() == 9, 5000);
        storyToMap();
        assertEquals(3, Unit.itemCounts[0]);
        assertEquals(1, Unit.findById(1).tileX);
    }

    @Test
    public void t5_saveAfterAMoveAndAnItemThenQuit() {
        Unit hero = Unit.findById(1);
        // 移动 one tile right
        keys(SELECT);
        waitState(5);
        keys(SELECT);
        Emulator.waitFor(() -> Unit.actionState == 2, 5000);
        // One RIGHT moves the hero from column 1 to column 2, the tile the reload must restore.
        keys(RIGHT, SELECT);
        waitState(52);
        assertEquals(2, hero.tileX);
        // 物品 → 使用 → 药草 → 使用, back twice, then 休息
        keys(DOWN, SELECT);
        waitState(54);
        keys(SELECT);
        waitState(55);
        keys(SELECT);
        waitState(58);
        keys(SELECT);
        waitState(55);
        assertEquals(2, Unit.itemCounts[0]);
        // Two backs return from the item list to the post-move menu, where the third row is 休息,
        // which hands control to unit 2.
        keys(RIGHT_SOFT, RIGHT_SOFT);
        waitState(52);
        keys(DOWN, DOWN, SELECT);
        Emulator.waitFor(() -> state() == 4 && Unit.activeUnit == Unit.findById(2), 5000);
        // no shop on stage 1: give the hero a sword and some experience to carry over
        Unit.equipment[0][0] = 4;
        Unit.experience[0] = 7;

        openGameMenu();
        keys(DOWN, DOWN, SELECT);
        // State 8 shows while saving, then the map returns.
        waitState(8);
        waitState(4);
        assertTrue((Boolean) Emulator.field("GameScreen", "hasSavedGame"));
        openGameMenu();
        // With a save, 读取进度 is inserted at index 4, pushing 退出 from index 6 to 7, hence seven
        // DOWNs.
        assertEquals("读取进度", items()[4]);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        Emulator.waitFor(() -> (Boolean) Emulator.field("GameScreen", "exitRequested"), 5000);
    }

    @Test
    public void t6_aNewStartLoadsTheSave() throws Exception {
        File log = new File(home, "newstart.log");
        // A fresh JVM starts with none of this run's static game state, so NewStart sees only what
        // the record store holds; stderr and stdout go to one log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home.getPath(),
                "-Djava.awt.headless=true", JUnitCore.class.getName(), NewStart.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        int rc = p.waitFor();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The message is the log's last 4000 characters, so a failing child run shows the tail of
        // its JUnit report; JUnitCore exits with 0 only when every NewStart test passes.
        assertEquals(out.substring(Math.max(0, out.length() - 4000)), 0, rc);
        // Reverse order puts each file before its directory, so every directory is already empty
        // when it is deleted.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }

    /** Run by t6 in its own JVM: the game started again on the store that t5 saved into. */
    @FixMethodOrder(MethodSorters.NAME_ASCENDING)
    public static class NewStart extends GameTest {

        @BeforeClass
        public static void start() {
            startOnFileStore();
        }

        @Test
        public void a_titleOffersTheSave() {
            assertArrayEquals(TITLE_WITH_SAVE, items());
            // The cursor starts on 读取进度, row 1, rather than 新游戏.
            assertEquals(1, (byte) (Byte) Emulator.field("GameScreen", "menuCursor"));
        }

        @Test
        public void b_loadRestoresPartyPositionsItemsAndEquipment() {
            keys(SELECT);
            waitState(5);
            Unit hero = Unit.findById(1);
            Unit second = Unit.findById(2);
            // SELECT on row 1 loads the save and opens the action menu, state 5, without the
            // opening dialogue.
            assertEquals(1, (byte) (Byte) Emulator.field("GameScreen", "currentLevel"));
            assertEquals(2, hero.tileX);
            assertEquals(3, hero.tileY);
            assertEquals(2 << 4, hero.pixelX);
            // Zero because the hero rested before the save, which is also why unit 2 is the active
            // unit.
            assertEquals(0, hero.actionPoints);
            assertEquals(1, second.tileX);
            assertEquals(5, second.tileY);
            assertSame(second, Unit.activeUnit);
            assertEquals(2, Unit.itemCounts[0]);
            assertEquals(1, Unit.itemCounts[1]);
            assertEquals(4, Unit.equipment[0][0]);
            // t5 set only the equipment slot, not the bonus, so this checks the bonus the loaded
            // game shows for the sword.
            assertEquals(3, hero.attackBonus);
            assertEquals(7, Unit.experience[0]);
            assertEquals("消灭所有敌人", Unit.findById(51).text);
            // the enemies are back where they stood, so the battle goes on
            assertEquals(8, Unit.findById(11).tileX);
            assertEquals(1, Unit.findById(12).team);
            // the stage's dormant victory text survives in record 5
            assertEquals(1, BattleEffect.effects.size());
            BattleEffect e = (BattleEffect) BattleEffect.effects.elementAt(0);
            assertEquals(16, e.type);
            assertEquals(10000, e.delay);
            assertEquals(40, e.frames);
            assertSame(Unit.findById(80), e.actor);
        }

        @Test
        public void c_afterADefeatTheTitleStillOffersTheSave() {
            // With the hero at 0 hp, the back key leads through state 11 to the title, which must
            // still offer 读取进度 with the cursor on it.
            Unit.findById(1).hp = 0;
            keys(RIGHT_SOFT);
            waitState(11);
            waitState(2);
            assertArrayEquals(TITLE_WITH_SAVE, items());
            assertEquals(1, (byte) (Byte) Emulator.field("GameScreen", "menuCursor"));
        }
    }
}
