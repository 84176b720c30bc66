/*
 * Serves as the game's full-screen canvas and owns its shared static state: key input, screen
 * layout, staged loading of the splash, sprite and tile images from packed resource files, tile
 * passability checks and the record store that holds saves. Key presses are mapped to keypad
 * digits, queued and signalled to a waiting thread through the `lock` object. Loading, saving and
 * the hand-off into play are each split into numbered steps, with one step run per call, all
 * driven by the single `loadStep` counter. Each step reads one entry from a resource pack, decodes
 * it and slices it into 16-pixel-wide cells. Those cells fill the `tileImages` to `effectImages` arrays and
 * the single HUD images used for drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import javax.microedition.lcdui.Form;

/**
 * Every field is static, so all methods share one copy of the state whatever instance runs.
 * `screenState` selects the current screen, and `loadStep` is reused in turn by the loading,
 * saving and state-advance sequences.
 */
public final class GameScreen extends FullCanvas implements CommandListener, Runnable {

    public static boolean exitRequested = false;
    private static Thread gameThread = null;
    private static GameMIDlet midlet;
    private static boolean firstLaunch = true;
    private static boolean paused = false;
    private static byte selectedSkill = 0;
    private static int areaTargetX = 0;
    private static int areaTargetY = 0;
    private static int targetIndex;
    private static boolean canAttack = false;
    private static boolean canMove = false;
    private static boolean skillsUsable = true;
    private static byte savedTileX = 0;
    private static byte savedTileY = 0;
    private static int battleStatus = 0;
    private static boolean cursorBlink = false;
    private static boolean cursorOnUnit = false;
    private static byte blinkCounter = 0;
    private static byte blinkPeriod = 8;
    private static boolean cursorUnitDirty = true;
    private static boolean attacked = false;
    private static boolean hasSelection = false;
    private static boolean rangeDirty = false;
    private static int spriteY = 24;
    private static int tileAnimDelay = 0;
    private static byte pickedRow;
    // 当前画面状态
    private static int screenState = 0;
    // 最近按下的键
    private static int pressedKey = 0;
    // 按键重复的截止时间
    private static long keyRepeatTime = System.currentTimeMillis() + 3600000L;
    private static int lastKey = 0;
    // 按键队列
    private static Vector keyQueue = new Vector(4);
    private static Command backCommand = null;
    /**
     * The default of 128 only feeds the static initializers below; initLayout overwrites both
     * sizes with the real canvas size.
     */
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    private static short halfWidth;
    private static short halfHeight;
    private static byte gridCol;
    private static byte gridRow;
    private static byte gridOffsetX;
    private static byte gridOffsetY;
    private static int lastFocusX = 0;
    private static int lastFocusY = 0;
    private static int cameraX;
    private static int cameraY;
    private static int drawX;
    private static int drawY;
    private static int startTileX;
    private static int startTileY;
    private static int startPixelX;
    private static int startPixelY;
    private static int endTileX;
    private static int endTileY;
    private static byte scrollDirX;
    private static byte scrollDirY;
    private static final String[] mainMenuLabels = {"恢复游戏", "胜利条件", "保存进度", "新游戏", "读取进度", "帮助", "关于", "退出"};
    private static final String[] actionMenuLabels = {"攻击", "移动", "技能", "物品", "休息", "结束", "返回"};
    private static String[] menuItems;
    private static String[] menuDescriptions;
    private static byte[] menuCounts;
    /**
     * A small, plain system font; every line and menu height below is derived from its height.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The static value adds 2 pixels of spacing, but initLayout resets lineHeight to the bare font
     * height. textPanelHeight to menuBoxHeight are then recomputed from that height.
     */
    public static int lineHeight = font.getHeight() + 2;
    private static int textPanelHeight = lineHeight * 2 + 6;
    private static int textPanelY = screenHeight - textPanelHeight;
    private static int infoPanelHeight = lineHeight * 2 + 6;
    private static int infoPanelY = screenHeight - infoPanelHeight;
    /**
     * Height of the main menu box: one line per mainMenuLabels entry plus 6 pixels. With a 12-pixel line
     * and 8 entries that is 102, and initLayout clips it to the screen height.
     */
    private static int menuBoxHeight = lineHeight * mainMenuLabels.length + 6;
    private static int menuWidth;
    private static byte menuCursor = 0;
    private static boolean loadPrevSave = false;
    private static boolean canContinue = false;
    private static boolean alignBottom = false;
    private static boolean alignRight = false;
    private static Image logoImage;
    private static Image background;
    private static Image[] tileImages = null;
    private static Image[] unitImages = new Image[15];
    private static Image[] unitBaseImages = new Image[5];
    private static Image[] effectImages = new Image[9];
    private static Image cursorImage;
    private static Image cursorImageAlt;
    private static Image cursorImageLifted;
    private static Image rangeImage;
    private static Image targetImage;
    private static Image overlayImage;
    /**
     * Map grid indexed [y][x], in the layout that readByteTable returns; canStep reads tile codes
     * from it.
     */
    private static byte[][] mapTiles = null;
    // 启动画面加载步骤
    private static byte splashStep = 0;
    // 分步加载/保存的当前步骤
    private static byte loadStep = -1;
    /**
     * Lock object only; keyPressed notifies on it so that a thread waiting on it wakes as soon as
     * a key arrives.
     */
    private static Integer lock = new Integer(0);
    private static long frameWait = 0L;
    private static byte resumeUnitId = 0;
    private static byte currentLevel = 1;
    private static byte battleOutcome;
    private static byte battleTurn = 0;
    /**
     * Opened and closed inside openRecords, so it is not held open afterwards.
     */
    private static RecordStore recordStore = null;
    /**
     * True when record 2 holds more than one byte, or once a save sequence has finished. At the
     * end of loading it sets menuCursor to 1 or 0.
     */
    private static boolean hasSavedGame = false;
    public static GameContext gameContext = new GameContext();  // 游戏上下文
    public static int resultCode = 999;
    public static boolean hidden = false;
    public static boolean repaintFull = false;
    public static boolean yesSelected = false;
    public static String[] wrappedLines;
    public static int marqueeOffset = 0;
    public static int textTop;
    public static int linesPerPage;
    public static int textScroll;
    public static int waitTicks = 0;
    private static int menuItemCount = 0;
    private static int[] itemHeights = null;
    private static int[] itemTops = null;
    private static String[][] itemLines = null;
    private static byte[] itemValues = null;
    private static int itemScrollY = 0;
    private static int totalItemHeight = 0;
    private static int itemBoxWidth = halfWidth;
    private static int itemBoxHeight;
    private static int itemBoxX = screenWidth - itemBoxWidth >> 1;
    private static int itemBoxY;
    private static String[][] descLines = null;
    private static int descWidth = halfWidth - 4;
    private static int descHeight = screenHeight / 3;
    private static int descX = 2;
    private static int descY = screenHeight - descHeight - 2;
    private static int descScrollY = 0;
    private static int descMaxScroll = 0;
    private static int selectedIndex = 0;
    private static boolean[] skillEnabled = null;

    /**
     * 构造游戏画面
     */
    public GameScreen(GameMIDlet midlet) {
        // Stores the MIDlet in the static field so commandAction can later put this canvas back on
        // that MIDlet's display.
        this.midlet = midlet;
        // 打开存档
        openRecords();
        // 按屏幕尺寸计算布局
        initLayout();
    }

    /**
     * 启动游戏线程
     */
    public static final synchronized void startGameThread() {
        // Each call starts a new thread that runs GameMIDlet.screen, which must already be set
        // before this is called.
        gameThread = new Thread(GameMIDlet.screen);
        gameThread.start();
    }

    /**
     * 请求退出游戏
     */
    private static void requestExit() {
        exitRequested = true;
    }

    private void initLayout() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // Halves use an arithmetic shift, so an odd width such as 175 gives 87.
        halfWidth = (short)(screenWidth >> 1);
        halfHeight = (short)(screenHeight >> 1);
        // Screen size in sixteenths, with half of that kept as padding: a 128×128 screen gives 8
        // and 8, with paddings of 4.
        gridCol = (byte)(screenWidth / 16);
        gridRow = (byte)(screenHeight / 16);
        gridOffsetX = (byte)(gridCol >> 1);
        gridOffsetY = (byte)(gridRow >> 1);
        lineHeight = font.getHeight();
        textPanelHeight = lineHeight * 2 + 6;
        textPanelY = screenHeight - textPanelHeight;
        infoPanelHeight = lineHeight * 2 + 6;
        infoPanelY = screenHeight - infoPanelHeight;
        menuBoxHeight = lineHeight * mainMenuLabels.length + 6;
        // Keeps the menu box on screen when 8 lines plus the margin do not fit.
        if(menuBoxHeight > screenHeight)
            menuBoxHeight = screenHeight;
        // Menu width is the wider of mainMenuLabels[1] and half the screen, plus 16. On a 128-wide screen
        // with a short label that is 64 + 16 = 80.
        menuWidth = font.stringWidth(mainMenuLabels[1]);
        if(menuWidth < screenWidth / 2)
            menuWidth = screenWidth / 2;
        menuWidth += 16;
    }

    /**
     * 读取二维字节表
     * @param inputStream 输入流：第一个字节为宽度，第二个字节为高度，其后为逐行数据
     * @return byte[][] 按[高][宽]排列的数据
     */
    private static byte[][] readByteTable(InputStream inputStream) {
        byte[][] table = null;
        try {
            // Each dimension is one unsigned byte (0–255). The rows follow, each width bytes long,
            // filled top to bottom.
            int width = inputStream.read();
            int height = inputStream.read();
            table = new byte[height][width];  // [高][宽]
            for(int y = 0; y < height; y++) {
                inputStream.read(table[y], 0, width);
            }
            inputStream.close();
        } catch(Exception e) { }
        return table;
    }

    /**
     * 检查是否可以移动到指定位置（位置有效、无单位、地形可通过）
     * @param x X坐标
     * @param y Y坐标
     * @param direction 移动方向 0-3
     * @return true表示可以移动
     */
    private static boolean canStep(int x, int y, byte direction) {
        // Checks run cheapest first: bounds, then occupation, then terrain. An occupied cell
        // blocks even units that ignore terrain.
        if(!inBounds(x, y)) {
            return false;
        }

        // 检查是否有单位占用
        if(Unit.unitAt(x, y) != null) {
            return false;
        }

        // 移动类型为5的单位不受地形限制
        if(Unit.activeUnit.classId == 5) {
            return true;
        }
        
        // 地图数据按[y][x]存放
        byte tile = mapTiles[y][x];
        
        // Codes up to 7 and from 13 to 27 block every direction. Only 8–12 and codes of 28 or more
        // reach the per-direction tests.
        if(tile <= 7) {
            return false;
        }
        
        if(tile >= 13 && tile <= 27) {
            return false;
        }
        
        // 按方向检查目标格的阻挡
        if(direction == 0 && (tile == 30 || tile == 31)) {
            return false;
        }
        if(direction == 1 && (tile == 8 || tile == 11)) {
            return false;
        }
        if(direction == 2) {
            if(tile >= 8 && tile <= 10) return false;
            if(tile == 30 || tile == 31) return false;
        }
        if(direction == 3 && (tile == 10 || tile == 12)) {
            return false;
        }
        
        // 检查相邻格的阻挡
        switch(direction) {
            case 0:
                byte tileBelow = mapTiles[y + 1][x];
                if(tileBelow >= 8 && tileBelow <= 10) return false;
                if(tileBelow == 30 || tileBelow == 31) return false;
                break;
            case 1:
                byte tileLeft = mapTiles[y][x - 1];
                if(tileLeft == 10 || tileLeft == 12) return false;
                break;
            case 2:
                byte tileAbove = mapTiles[y - 1][x];
                if(tileAbove == 30 || tileAbove == 31) return false;
                break;
            case 3:
                byte tileRight = mapTiles[y][x + 1];
                if(tileRight == 8 || tileRight == 11) return false;
                break;
        }
        
        return true;
    }

    /**
     * 为单位推入一个效果事件
     * @param unit 单位
     * @param value 事件参数
     */
    private static void pushEvent(Unit unit, int value) {
        // A null unit adds nothing and leaves Unit.activeUnit unchanged.
        if(unit == null) {
            return;
        }
        // Overwrites the global Unit.activeUnit as a side effect before the type-4 effect is queued.
        // Callers that rely on the previous selection must restore it.
        Unit.activeUnit = unit;
        BattleEffect effect = new BattleEffect((byte) 4, value, 0);
        effect.actor = Unit.activeUnit;
        BattleEffect.effects.addElement(effect);
    }

    /**
     * 按格子坐标更新单位的像素坐标
     * @param units 单位队列
     */
    private static void updatePositions(Vector units) {
        int size = units.size();
        for(int i = 0; i < size; ++i) {
            // Only units with status 0 are snapped; others keep their current pixel position.
            if(((Unit)units.elementAt(i)).state == 0) {
                Unit unit = (Unit)units.elementAt(i);
                // A shift by 4 multiplies by the 16-pixel tile size: tile (3, 5) becomes pixel
                // (48, 80).
                unit.pixelX = unit.tileX << 4;
                unit.pixelY = unit.tileY << 4;
            }
        }

    }

    /**
     * 按键按下：方向键和确认键映射为数字键
     * @param keyCode 键码
     */
    protected final void keyPressed(int keyCode) {
        // Arrow, select and send codes become keypad digits so later handling only deals with '2',
        // '4', '5', '6' and '8'. The two soft keys become the small values 1 and 2, which cannot
        // collide with any digit character.
        switch(keyCode) {
            case -5:
            case -10:
                keyCode = '5'; // 确认
                break;
            case -2:
                keyCode = '8'; // 下
                break;
            case -1:
                keyCode = '2'; // 上
                break;
            case -3:
                keyCode = '4'; // 左
                break;
            case -4:
                keyCode = '6'; // 右
                break;
            case -6:
                keyCode = 1;  // 左软键
                break;
            case -7:
                keyCode = 2;  // 右软键
                break;
            default:
                break;
        }

        pressedKey = keyCode;
        // A held key sets a repeat deadline 400 ms ahead; keyReleased pushes it an hour away.
        keyRepeatTime = System.currentTimeMillis() + 400L;
        if(keyQueue.size() <= 3) {
            keyQueue.addElement(new Integer(keyCode));
        }

        // 唤醒等待按键的线程
        synchronized(lock) {
            lock.notify();
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if(cmd == backCommand) {
            // With canContinue set the menu returns as screen state 6, drawn with the menuItems items;
            // otherwise it returns to state 2 with the items rebuilt only.
            if(canContinue) {
                screenState = 6;
                buildMenuItems();
                showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            } else {
                screenState = 2;
                buildMenuItems();
            }
            // Makes this canvas the current displayable again after the command was handled.
            Display.getDisplay(this.midlet).setCurrent(this);
        }

    }

    /**
     * 按键释放
     */
    protected final void keyReleased(int keyCode) {
        pressedKey = 0;
        // Pushing the deadline an hour ahead keeps a released key from counting as held.
        keyRepeatTime = System.currentTimeMillis() + 3600000L;
    }

    private static void loadSplashStep() {
        long startTime = System.currentTimeMillis();
        byte[] data = null;
        // Step 0 loads resource 0 into logoImage, step 1 only waits, and step 2 loads resource 2 into
        // background. Step 3 moves to state 1 and drops logoImage, returning before the increment and
        // delay, so splashStep stays at 3.
        switch(splashStep) {
            case 0:
                try {
                    data = loadResource(0, 1);
                    logoImage = Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                }
                break;

            case 2:
                try {
                    data = loadResource(2, 1);
                    background = Image.createImage(data, 0, data.length);
                    data = null;
                } catch (Exception e) {
                }
                break;

            case 3:
                screenState = 1;
                logoImage = null;
                System.gc();
                return;

            default:
                break;
        }
        splashStep++;
        System.gc();
        
        // 每一步至少持续1.5秒
        long elapsed = System.currentTimeMillis() - startTime;
        // Pads each step to 1.5 seconds: a step that took 400 ms sleeps for 1100 ms, and one that
        // took longer does not sleep.
        if(elapsed < 1500) {
            try {
                Thread.sleep(1500 - elapsed);
            } catch (Exception ignored) { }
        }
    }

    /**
     * 从资源包中读取一项数据
     * @param index 资源索引
     * @param source 1=png.pac（索引需小于表长），其余为file.pac；3、4、5分别从表长的1/4、1/2、3/4处开始计索引
     */
    private static byte[] loadResource(int index, int source) {
        byte[] data;
        DataInputStream datainputstream;
        short tblLen = 0;
        
        data = null;
        System.gc();
        
        try {
            InputStream is;
            // Both packs share one layout: a short count, then one short length per entry, then
            // the entries back to back.
            if(source == 1) {
                is = GameMIDlet.screen.getClass().getResourceAsStream("png.pac");
            } else {
                is = GameMIDlet.screen.getClass().getResourceAsStream("file.pac");
            }
            datainputstream = new DataInputStream(is);
            
            // 读取索引表长度
            tblLen = datainputstream.readShort();
            
            int mappingIdx;
            short[] table = new short[tblLen];

            // Sources 3–5 offset the index into the table. With tblLen 40 and source 4, index 2
            // maps to entry 22, and source 5 maps index 0 to 40/4*3 = 30.
            if(source == 1) {
                if(index < tblLen) {
                    mappingIdx = index;
                } else {
                    mappingIdx = 999;
                }
            } else if(source == 2) {
                mappingIdx = index;
            } else if(source == 3) {
                mappingIdx = index + tblLen / 4;
            } else if(source == 4) {
                mappingIdx = index + tblLen / 2;
            } else if(source == 5) {
                mappingIdx = index + tblLen / 4 * 3;
            } else {
                mappingIdx = 999;
            }
            
            // 读取各项长度
            for(int i = 0; i < tblLen; i++) {
                table[i] = datainputstream.readShort();
            }
            
            // 跳过前面的各项
            for(int i = 0; i < mappingIdx; i++) {
                datainputstream.skip(table[i]);
            }
            
            // Reads exactly the length given in the table into a new array.
            data = new byte[table[mappingIdx]];
            datainputstream.read(data, 0, table[mappingIdx]);
            
            if(is != null) {
                is.close();
            }
            
            datainputstream = null;
            System.gc();
            
        } catch(Exception exception) { }
        
        return data;
    }

    /**
     * 分步加载游戏图像
     */
    private static void loadNextStage() {
        byte[] data = null;
        Image image = null;

        try {
            // Only steps 1, 2, 4, 6, 8, 14 and 16 do work; the other step numbers do nothing,
            // which spreads the loading over more calls. loadStep starts at -1, so the first call
            // only advances it to 0.
            switch(loadStep) {
                case 1:
                    // Sized for four strips of 8 frames plus one of 5: 4 × 8 + 5 = 37.
                    tileImages = new Image[37];
                    int i = 0;
                    do {
                        if(i >= 5) {
                            break;
                        }
                        // Strips come from png.pac entries 3 to 7, with strip i filling frames i*8
                        // onward.
                        data = loadResource(3 + i, 1);
                        image = Image.createImage(data, 0, data.length);
                        buildFrameImages(image, i);
                        ++i;
                    } while(true);
                    break;

                case 2:
                    data = loadResource(9, 1);
                    image = Image.createImage(data, 0, data.length);
                    data = null;
                    System.gc();
                    // Step 2 must run before step 6, because buildSpriteImages copies rangeImage,
                    // which is created here.
                    buildHudImages(image);
                    break;

                case 4:
                    data = loadResource(10, 1);
                    cursorImageLifted = Image.createImage(data, 0, data.length);
                    data = null;
                    data = loadResource(11, 1);
                    image = Image.createImage(data, 0, data.length);
                    data = null;
                    // Slot 6 holds a whole resource image, not a slice.
                    effectImages[6] = image;
                    break;

                case 6:
                    data = loadResource(8, 1);
                    image = Image.createImage(data, 0, data.length);
                    data = null;
                    System.gc();
                    buildSpriteImages(image);
                    break;

                case 8:
                    data = loadResource(12, 1);
                    image = Image.createImage(data, 0, data.length);
                    data = null;
                    // Entry 12 fills tiles 0–7 and entry 13 fills tiles 8–14, so together they
                    // fill all 15 slots of unitImages.
                    buildUnitImages(image, 0);
                    data = loadResource(13, 1);
                    image = Image.createImage(data, 0, data.length);
                    data = null;
                    buildUnitImages(image, 1);
                    data = loadResource(15, 1);
                    overlayImage = Image.createImage(data, 0, data.length);
                    data = null;
                    break;

                case 14:
                    data = loadResource(14, 1);
                    image = Image.createImage(data, 0, data.length);
                    data = null;
                    buildIconImages(image);
                    break;
                    
                // Step 16 repeats on every later call, because the increment below stops at 16.
                case 16:
                    // 全部加载完成，进入主菜单
                    canContinue = false;
                    // Selects the initial menuCursor from whether a save was found in openRecords or
                    // written since.
                    if(hasSavedGame) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 0;
                    }
                    screenState = 2;
                    buildMenuItems();
                    break;

                default:
                    break;
            }

            // An exception skips this increment, so a failed step runs again on the next call.
            if(loadStep <= 15) {
                loadStep++;
            }
        } catch(Exception exception) { }
    }

    /**
     * 从一张图中切出界面用的各个小图
     */
    private static void buildHudImages(Image strip) {
        Graphics graphics = null;
        DirectGraphics directgraphics = null;

        // Images are created with ARGB 0, so they start fully transparent. Anchor 20 is TOP|LEFT,
        // and a negative x shifts the source strip so the wanted 16-pixel column lands at 0.
        effectImages[7] = DirectUtils.createImage(16, 16, 0);
        graphics = effectImages[7].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, 0, 0, Graphics.TOP | Graphics.LEFT, 0);

        // 32 pixels wide, so it holds source columns 16–47. The next slice starts at 48.
        effectImages[8] = DirectUtils.createImage(32, 16, 0);
        graphics = effectImages[8].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -16, 0, Graphics.TOP | Graphics.LEFT, 0);

        cursorImage = DirectUtils.createImage(16, 16, 0);
        graphics = cursorImage.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -48, 0, Graphics.TOP | Graphics.LEFT, 0);

        cursorImageAlt = DirectUtils.createImage(16, 16, 0);
        graphics = cursorImageAlt.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -64, 0, Graphics.TOP | Graphics.LEFT, 0);

        rangeImage = DirectUtils.createImage(16, 16, 0);
        graphics = rangeImage.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -80, 0, Graphics.TOP | Graphics.LEFT, 0);

        targetImage = DirectUtils.createImage(16, 16, 0);
        graphics = targetImage.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -96, 0, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * 从一张图中切出 effectImages[0-5]
     */
    private static void buildSpriteImages(Image strip) {
        Graphics graphics = null;
        Image cell = null;
        DirectGraphics directgraphics = null;

        effectImages[0] = DirectUtils.createImage(32, 16, 0);
        graphics = effectImages[0].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, 0, 0, Graphics.TOP | Graphics.LEFT, 0);

        // effectImages[1] 由同一小图的四个旋转方向拼成
        effectImages[1] = DirectUtils.createImage(64, 16, 0);
        cell = DirectUtils.createImage(16, 16, 0);
        graphics = cell.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -32, 0, Graphics.TOP | Graphics.LEFT, 0);
        graphics = effectImages[1].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(cell, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        directgraphics.drawImage(cell, 16, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
        directgraphics.drawImage(cell, 32, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
        directgraphics.drawImage(cell, 48, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);

        effectImages[2] = DirectUtils.createImage(16, 16, 0);
        graphics = effectImages[2].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -48, 0, Graphics.TOP | Graphics.LEFT, 0);

        effectImages[3] = DirectUtils.createImage(16, 16, 0);
        graphics = effectImages[3].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -64, 0, Graphics.TOP | Graphics.LEFT, 0);

        effectImages[4] = DirectUtils.createImage(32, 16, 0);
        graphics = effectImages[4].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(strip, -80, 0, Graphics.TOP | Graphics.LEFT, 0);

        // Shares the rangeImage object rather than copying it, so it is null unless buildHudImages
        // has already run.
        effectImages[5] = rangeImage;
    }

    /**
     * 把一张横排的帧图切成16×16的帧，存入 tileImages[part*8 ...]
     * part 为4时只取5帧，其余取8帧
     */
    private static void buildFrameImages(Image strip, int part) {
        Graphics graphics = null;
        DirectGraphics directgraphics = null;

        int frameCount = 8;
        // The last strip (part 4) has only 5 frames, so frames stop at index 36, the end of
        // tileImages.
        if(part == 4) {
            frameCount = 5;
        }

        for(int k = 0; k < frameCount; k++) {
            // Part 2, frame 3 lands in slot 19.
            int finalIndex = part * 8 + k;
            tileImages[finalIndex] = DirectUtils.createImage(16, 16, 0);
            graphics = tileImages[finalIndex].getGraphics();
            directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.drawImage(strip, -k * 16, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /**
     * 把一张横排的地块图切成16×24的地块，存入 unitImages
     * part 为1时存入8-14，否则从 part 起存8个
     */
    private static void buildUnitImages(Image strip, int part) {
        Graphics graphics = null;
        DirectGraphics directgraphics = null;

        int baseIndex = part;
        int count = 8;

        // Part 0 fills slots 0–7 and part 1 fills 8–14. Any other part starts at its own number
        // and writes 8 slots.
        if(part == 1) {
            baseIndex = 8;
            count = 7;
        }

        for(int i = 0; i < count; i++) {
            // Tiles are 24 pixels tall but still cut every 16 pixels across the strip.
            unitImages[baseIndex + i] = DirectUtils.createImage(16, 24, 0);
            graphics = unitImages[baseIndex + i].getGraphics();
            directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.drawImage(strip, -i * 16, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /**
     * 把一张横排的图标图切成5个16×14的图标，存入 unitBaseImages
     */
    private static void buildIconImages(Image strip) {
        Graphics graphics = null;
        DirectGraphics directgraphics = null;

        for(int i = 0; i < 5; i++) {
            // Icons are 16×14, cut every 16 pixels from the left.
            unitBaseImages[i] = DirectUtils.createImage(16, 14, 0);
            graphics = unitBaseImages[i].getGraphics();
            directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.drawImage(strip, -i * 16, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /**
     * 步骤计数到16后进入游戏画面
     */
    private static void advanceState() {
        // From loadStep 0 it takes 16 calls to reach 16, and the 17th switches to play: mode 1,
        // screen state 9, counter back to 0.
        switch(loadStep) {
            case 16:
                Unit.actionState = 1;
                screenState = 9;
                loadStep = 0;
                return;
            default:
                if(loadStep < 16) {
                    loadStep++;
                }
                return;
        }
    }

    /**
     * 分步保存
     */
    private static void saveNextStep() {
        // Steps 0–3 each write one part of the save. Steps 4–15 only count, and step 16 switches
        // to screen state 4 and marks that a save exists.
        switch(loadStep) {
            case 0:
                saveSettings();
                break;
            case 1:
                saveGame();
                break;
            case 2:
                saveInventory();
                break;
            case 3:
                saveEquipment();
                break;
            case 16:
                screenState = 4;
                loadStep = 0;
                hasSavedGame = true;
                break;
            default:
                break;
        }
        // This also runs after step 16 resets the counter to 0, so a finished sequence leaves
        // loadStep at 1.
        if(loadStep < 16) {
            loadStep++;
        }
    }

    private static void openRecords() {
        byte placeholder[] = new byte[1];
        try {
            // Opens the store and creates it if absent. The layout is valid only with exactly ten
            // records, read by record ID starting at 1.
            recordStore = RecordStore.openRecordStore("fantastic40", true);
            int recordCount = recordStore.getNumRecords();
            if(recordCount == 10) {
                // 第2条记录长度大于1时视为已有存档
                if(recordStore.getRecord(2).length <= 1) {
                    hasSavedGame = false;
                } else {
                    hasSavedGame = true;
                    byte firstRecord[] = recordStore.getRecord(1);
                    // The first byte of record 1 sets firstLaunch: 0 gives true, and any other value
                    // gives false.
                    if(firstRecord[0] == 0) {
                        firstLaunch = true;
                    } else {
                        firstLaunch = false;
                    }
                }
            } else {
                // 记录数不对时重建存档
                hasSavedGame = false;
                // Deleting and reopening gives an empty store, so the ten records added next get
                // IDs 1 to 10 in order.
                if(recordCount > 0) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("fantastic40");
                    recordStore = RecordStore.openRecordStore("fantastic40", true);
                }
                // Records 1–6, 9 and 10 start as the single byte 1, while 7 and 8 get the default
                // save and progress data from Unit.
                placeholder[0] = 1;
                recordStore.addRecord(placeholder, 0, 1);
                recordStore.addRecord(placeholder, 0, 1);
                recordStore.addRecord(placeholder, 0, 1);
                recordStore.addRecord(placeholder, 0, 1);
                recordStore.addRecord(placeholder, 0, 1);
                recordStore.addRecord(placeholder, 0, 1);
                recordStore.addRecord(Unit.defaultExperience, 0, Unit.defaultExperience.length);
                recordStore.addRecord(Unit.defaultItemCounts, 0, Unit.defaultItemCounts.length);
                recordStore.addRecord(placeholder, 0, 1);
                recordStore.addRecord(placeholder, 0, 1);
            }
            // The store is closed on both paths. Any failure is swallowed after one more attempt
            // to close, leaving hasSavedGame as it was last set.
            recordStore.closeRecordStore();
        } catch(Exception e) {
            if(recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch(Exception ex) { }
            }
        }
    }

    /*
     * Drives a turn-based battle screen on a full-screen canvas. It loads stage data step by step,
     * saves and restores game state in one record store, and builds the in-battle action, skill and
     * item menus. All state is static, so these methods share fields such as screenState, loadStep,
     * the menu arrays and recordStore instead of passing values to each other. Each save method opens
     * the store, rewrites fixed record numbers and closes it again, and loadSavedGame and loadEffects read
     * the same records back. The menu builders fill the shared menu arrays, place a box using the
     * alignBottom and alignRight flags, and pass it to showMenu.
     */
    /**
     * Everything the canvas uses is a static field, so every instance and the worker thread see one
     * shared battle state.
     */



/**
 * Returns false if the store cannot be opened, record 5 cannot be read, or the record is empty
 * (getRecord gives null for a record with no data).
 */
private static boolean loadEffects()
{
    // Load effects set
    byte[] data = null;
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        // Load effects set
        data = recordStore.getRecord(5);
        // The store is closed before parsing, so a failure in readEffects cannot leave it open.
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return false;
    }

    if (data == null) {
        return false;
    }

    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
    // readEffects consumes the whole byte stream; its layout must match what saveGame writes to
    // record 5.
    BattleEffect.readEffects(inputStream);
    try {
        inputStream.close();
        inputStream = null;
    } catch (Exception e) {}
        data = null;
    System.gc();
    return true;
}


/**
 * Restores a saved game from records 1, 3, 4 and 6 to 9 and returns false if any read fails or the
 * party record is empty. Record 5, the effects, is read separately by loadEffects.
 */
private static boolean loadSavedGame()
{
    // Open the recordset
    byte[] persons;
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        // Load first time
        if (recordStore.getRecord(1)[0] == 0)
            firstLaunch = true;
        else
            firstLaunch = false;
        // Unit parties
        persons = recordStore.getRecord(3);
        // Party order
        // Records 4 and 6 each hold a single byte written by saveGame.
        Unit.partyOrder = recordStore.getRecord(4)[0];
        // Battle index
        Unit.battleIndex = recordStore.getRecord(6)[0];
        // Experience
        byte[] experienceRecord = recordStore.getRecord(7);

        int i=0;
        // Copies byte by byte into the existing experience array, so that array must be at least as
        // long as record 7, or the exception handler returns false.
        for (;i<experienceRecord.length;i++)
            Unit.experience[i] = experienceRecord[i];

        // Item counts
        Unit.itemCounts = recordStore.getRecord(8);
        // Equipment
        byte[] equipmentRecord = recordStore.getRecord(9);
        // Record 9 stores 8 equipment rows of 3 bytes, row-major: row i starts at byte i*3, so row
        // 2 spans bytes 6 to 8. This is the inverse of saveEquipment.
        for (i=0;i<8;i++)
            {
                Unit.equipment[i][0] = equipmentRecord[i*3];
                Unit.equipment[i][1] = equipmentRecord[i*3+1];
                Unit.equipment[i][2] = equipmentRecord[i*3+2];
            }
        // Close store
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return false;
    }

    // The store is already closed here, so an empty party record only needs a false return.
    if (persons == null) {
        return false;
    }

    ByteArrayInputStream inputStream = new ByteArrayInputStream(persons);
    // Read unit parties
    Unit.units = Unit.readUnits(inputStream);
    try {
        inputStream.close();
        inputStream = null;
    } catch (Exception e) {}
    // Called after the new unit vector replaces the old one, so positions are derived from the
    // loaded units.
    updatePositions(Unit.units);
    return true;
}


/**
 * Writes team-0 units to record 3, partyOrder to record 4, all battle effects to record 5 and
 * battleIndex to record 6. It returns false if the store or any record cannot be written.
 */
private static boolean saveGame()
{
    // Count the map's units
    byte count = 0;
        Unit iter;

    Enumeration list = Unit.units.elements();
    while (list.hasMoreElements()) {
            // Only units of kind 0 are counted; the same filter is applied again below so that
            // the count matches the units written.
            if (((iter=(Unit)list.nextElement()).kind != 0)) {
                continue;
        }
        count++;
    }

    // Serialize parties
    ByteArrayOutputStream partyBytes = new ByteArrayOutputStream();
    DataOutputStream outputStream = new DataOutputStream(partyBytes);
    try {
        // The count goes first as one byte so that Unit.readUnits knows how many entries follow.
        outputStream.writeByte(count);
    }   catch (Exception e) {}
        list = Unit.units.elements();

    while (list.hasMoreElements()) {

            if (((iter=(Unit)list.nextElement()).kind != 0)) {
                continue;
            }

        Unit.writeUnit(outputStream, iter);
    }


    byte[] data = partyBytes.toByteArray();
    try {
                // Open store
                recordStore = RecordStore.openRecordStore("fantastic40", false);
        // Store parties
        recordStore.setRecord(3, data, 0, data.length);
        // Record 3 has already been written, so the first byte of the same buffer is reused as a
        // one-byte payload for record 4.
        data[0] = Unit.partyOrder;
        recordStore.setRecord(4, data, 0, 1);
        System.gc();
        // Sérialiser les effets
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        // A fixed header of ten bytes comes before the effect entries; readEffects expects
        // exactly this layout when loadEffects reads record 5 back.
        dos.writeByte(0x17);
        dos.writeShort(0);
        dos.writeShort(5);
        dos.writeByte(0);
        dos.writeByte(0);
        dos.writeByte(0);
        dos.writeByte(0);
        dos.writeByte(0);

            Enumeration eEffect = BattleEffect.effects.elements();

            while (eEffect.hasMoreElements()) {
                BattleEffect.writeEffect(dos, (BattleEffect)eEffect.nextElement());
        }

        data = os.toByteArray();
        dos.close();
        os.close();
        System.gc();
        recordStore.setRecord(5, data, 0, data.length);
        // Same buffer reuse as for record 4: record 5 is stored, so byte 0 now carries battleIndex
        // into record 6.
        data[0] = Unit.battleIndex;
        recordStore.setRecord(6, data, 0, 1);
            System.gc();

        recordStore.closeRecordStore();
        return true;
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return false;
    }

}


/**
 * Stores the experience table in record 7 and the item counts in record 8; failures are ignored and the
 * method simply returns.
 */
private static void saveInventory()
{
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        recordStore.setRecord(7, Unit.experience, 0, Unit.experience.length);
        recordStore.setRecord(8, Unit.itemCounts, 0, Unit.itemCounts.length);
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return;
    }

}


/**
 * Flattens the 8-by-3 equipment table into 24 bytes, for example equipment[2][1] goes to data[7],
 * matching how loadSavedGame reads record 9.
 */
private static void saveEquipment()
{
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        byte[] data = new byte[24];
        int i=0;
        for (;i<8;i++)
            {
                data[i*3] = Unit.equipment[i][0];
                data[i*3+1] = Unit.equipment[i][1];
                data[i*3+2] = Unit.equipment[i][2];
            }
        recordStore.setRecord(9, data, 0, data.length);
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return;
    }
}


/**
 * Record 2 gets three bytes: unit id, level, then a constant 1. The unit id falls back to 1 when no unit
 * is selected, otherwise it is that unit's id.
 */
private static void saveSettings()
{
        byte unitId = 1;
        if (Unit.activeUnit != null) {
            unitId = Unit.activeUnit.id;
        }

    byte[] data = {unitId, currentLevel, 1};
    try {
        recordStore = RecordStore.openRecordStore("fantastic40", false);
        recordStore.setRecord(2, data, 0, data.length);
        recordStore.closeRecordStore();
    }
    catch (Exception e) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return;
    }

}

/**
 * Maps Unit.phase to the next screenState. It returns false only for phase 4 before the stage is
 * cleared and for phase 5, and true otherwise.
 */
private static boolean updateMenuState()
{
    switch (Unit.phase) {
        case 0: {
        screenState = 24;
            return true;
        }
        case 1: {
        battleOutcome = 4;
        screenState = 11;
            break;
        }
        case 2: {
        screenState = 7;
        // Phase 2 switches to screen 7 and prepares the new turn in the same call.
        nextLevel();
            break;
        }
        case 3: {
        battleOutcome = 5;
        screenState = 11;
            break;
        }
        case 4: {
            if (Unit.stageCleared) {
        screenState = 23;
            return true;
            }
            return false;
        }
        case 5: {
            // The guard makes phase 5 act once: later calls, with screenState already 4, do not
            // mark the cursor unit again or move the focus again to unit 1.
            if (screenState != 4) {
            screenState = 4;
            cursorUnitDirty = true;
            Unit.focus(Unit.findById(1));
            }
            return false;
        }
        default:
            break;
    }
    return true;

}

/**
 * Runs one loading step per call. Step 2 loads the map, units, battle structure and effects for
 * level currentLevel, using index currentLevel minus one. Step 16 switches to screen 7 and resets
 * the counter.
 */
private static void loadStageData()
{
    int levelIndex = currentLevel-1;
    switch(loadStep)
    {
        case 2: {
            InputStream inputStream = null;
            try {
                // Load map
                byte[] data = loadResource(levelIndex,3);
                inputStream = new ByteArrayInputStream(data);
                mapTiles = readByteTable(inputStream);
                inputStream = null;
                System.gc();

                // freshStage is true for a fresh stage and false when resuming a save, which decides
                // where units and effects come from.
                boolean freshStage = true;
                if (loadPrevSave) {
                    loadPrevSave = false;
                    // Resuming takes the units from the record store and focuses the unit whose id
                    // is in resumeUnitId.
                    loadSavedGame();
                    Unit.activeUnit = Unit.findById(resumeUnitId);
                    Unit.focus(Unit.findById(resumeUnitId));
                    freshStage = false;
                }
                // Load unit parties
                if (freshStage) {
                    data = loadResource(levelIndex,4);
                    inputStream = new ByteArrayInputStream(data);
                    Vector loadedParty = Unit.readUnits(inputStream);
                    inputStream.close();
                    inputStream = null;
                    System.gc();
                    Unit.units = loadedParty;
                    // Restore the units' points
                    Unit iter;
                    Enumeration e = Unit.units.elements();

            while (e.hasMoreElements())
            {

                // Only kind-0 units are refilled: HP and MP always, and action points unless their
                // status is 1.
                if (((iter = (Unit)e.nextElement()).kind != 0)) {
                    continue;
                }
                iter.mp = iter.maxMp;
                iter.hp = iter.maxHp;

                if (iter.state == 1)
                    continue;
                    iter.actionPoints = iter.maxActionPoints;

            }

                    updatePositions(Unit.units);

                    if(!loadPrevSave){
                        Unit.activeUnit = (Unit)Unit.units.firstElement();
                        Unit.focus(Unit.activeUnit);
                        // A fresh stage starts with one effect aimed at the first loaded unit.
                        BattleEffect effect = new BattleEffect((byte)1, 0, 4);
                        effect.actor = Unit.activeUnit;
                        BattleEffect.effects.addElement(effect);
                    }
                }
                // Read battle structure

                data = loadResource(levelIndex,5);
                inputStream = new ByteArrayInputStream(data);

                DataInputStream dis = new DataInputStream(inputStream);
                // Battle structure layout: a count byte, then for each entry a type byte and a UTF
                // name, each becoming a new Unit added after the party units.
                byte size = dis.readByte();
                for (int n=0;n<size;n++){
                    byte type = dis.readByte();
                    String name = dis.readUTF();
                    Unit battleUnit = new Unit((byte)1);
                    battleUnit.id = type;
                    battleUnit.text = name;
                    Unit.units.addElement(battleUnit);

                }
                dis.close();
                inputStream.close();
                inputStream = null;
                System.gc();
                // Battle effects
                if (freshStage) {
                    data = loadResource(levelIndex,2);
                    inputStream = new ByteArrayInputStream(data);
                    BattleEffect.readEffects(inputStream);
                    inputStream.close();
                    inputStream = null;
                    System.gc();
                } else {
                    // When resuming, effects come from record 5 instead of the stage resource.
                    loadEffects();
                }
        }
        catch (Exception e) {}
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                System.gc();
            }   catch (Exception e) {}
        }
        break;
        }
    case 16:
        // The cursor rests on the unit whose action menu opens after the load (advanceState set
        // action state 1); marked as the selection, that menu takes move and skill targets.
        updateCursorUnit();
        // Reset to 0 here and then incremented below, so after step 16 loadStep is 1.
        screenState = 7;
        loadStep = 0;
        break;
    default:
        break;
    }

    if(loadStep < 16)
        loadStep++;

}

/**
 * Advances the loading counter up to 16. The next call after that ends the game (canContinue) and
 * opens the main menu, with row 1 selected when hasSavedGame is set and row 0 otherwise.
 */
private static void nextStep()
{
    if(loadStep < 16)
        loadStep++;
    else{
        canContinue = false;
            if (hasSavedGame) {
            menuCursor = 1;
            } else {
                menuCursor = 0;
            }
        screenState = 2;
            buildMenuItems();

    }

}

// 0: no effects, 1: no effect below 10000, 2: only battle display effects below 10000, 3: another effect below 10000
private static int getBattleStatus()
{
    // For example, effects with delays {20000} give 1, {500 type 9} gives 2, and {500 type 9, 300
    // type 7} gives 3.
    if (BattleEffect.effects.isEmpty()) return 0;
    boolean showingBattle = false;

    Enumeration e = BattleEffect.effects.elements();
    while(e.hasMoreElements()){
        BattleEffect  effect = (BattleEffect)e.nextElement();

    if (effect.delay < 10000){
        showingBattle = true;
       // Types 16, 14, 20, 21, 22 and 9 only raise the result to 2; the first near effect of any
       // other type returns 3 at once.
       if (effect.type != 16 &&
        effect.type != 14 &&
        effect.type != 20 &&
        effect.type != 21 &&
        effect.type != 22 &&
        effect.type != 9)
       {
        return 3;
    }

    }

    }
    if (showingBattle) return 2;
    return 1;
}

private static void handleKeyAction()
{
    switch (lastKey)
    {
    case 2:
    case KEY_POUND: {
        // With one action point or fewer left, the unit switches to cursor mode 4 and the reduced
        // main menu appears instead of cursor mode 1.
        if (Unit.activeUnit.actionPoints <= 1)
        {
            Unit.actionState = 4;
        showShortActionMenu();
        return;
        }

        Unit.actionState = 1;
        break;
    }
    case KEY_NUM2:
    case KEY_NUM4:
    case KEY_NUM6:
    case KEY_NUM8: {
        // Each of these values moves on to the next candidate by increasing targetIndex before
        // findTarget looks for a target; if none is found, the switch just breaks.
        targetIndex++;
        Unit targetUnit = findNearestEnemy();
        if (targetUnit != null){
            Unit.focus(targetUnit);
            return;
        }

    }

    break;
    case KEY_NUM5: {
            // The round is recorded before tryAction, so it is set even when the action does not
            // succeed.
            Unit.activeUnit.lastActedRound = Unit.turnCount;
            if (tryAction(Unit.activeUnit,Unit.cursor.tileX,
                                          Unit.cursor.tileY,  selectedSkill))
            {
                attacked = true;
                // A successful action uses up all of the unit's remaining action points.
                Unit.activeUnit.actionPoints = 0;
                faceTarget(Unit.activeUnit);
            }
            Unit.actionState = 0;
            return;
    }
    default:
        break;
    }


}

/**
 * Builds the action menu for the selected unit, dropping entries it cannot use, and enters screen
 * 5.
 */
private static void showActionMenu()
{
    String[] labels = null;
    screenState = 5;
    menuCursor = 0;
    targetIndex = 1;

    // A sleeping unit gets a two-row menu, actionMenuLabels[4] and [6], with the same message on
    // both rows.
    if (Unit.activeUnit.sleepTurns > 0) {
        // This local array hides the static menuItems, so the shared field keeps its previous
        // contents in this branch.
        String[] menuItems = new String[2];
        menuItems[0] = actionMenuLabels[4];
        menuItems[1] = actionMenuLabels[6];
        menuDescriptions = new String[2];
        menuDescriptions[0] = "\u6b64\u4eba\u4e2d\u4e86\u50ac\u7720\u65e0\u6cd5\u79fb\u52a8";
        menuDescriptions[1] = "\u6b64\u4eba\u4e2d\u4e86\u50ac\u7720\u65e0\u6cd5\u79fb\u52a8";
                int menuX = 0;
                int menuY = 0;
                int menuWidth = font.stringWidth(menuItems[0]) + 20;
                int menuHeight = menuItems.length * lineHeight + 6;
                if (alignBottom) {
                    menuY = screenHeight - menuHeight;
                }

                if (alignRight) {
                    menuX = screenWidth - menuWidth;
                }

                showMenu(menuX,menuY,menuWidth,menuHeight,menuItems,null,-1,-1,-1,-1,menuDescriptions);
        return;
        }

        // Can the unit step to any neighbouring tile?
        if (canStep(Unit.activeUnit.tileX - 1, Unit.activeUnit.tileY, (byte)3)) {
            canMove = true;
        } else if (canStep(Unit.activeUnit.tileX, Unit.activeUnit.tileY - 1, (byte)0)) {
            canMove = true;
        } else if (canStep(Unit.activeUnit.tileX + 1, Unit.activeUnit.tileY, (byte)1)) {
            canMove = true;
        } else if (canStep(Unit.activeUnit.tileX, Unit.activeUnit.tileY + 1, (byte)2)) {
            canMove = true;
        } else {
            canMove = false;
            menuCursor = 0;
        }
        // Its return value is ignored here; the call is made for the canAttack flag it leaves
        // behind.
        findNearestEnemy();
        if (canAttack && canMove)
        {
            labels = new String[actionMenuLabels.length];
            for (int i = 0; i < actionMenuLabels.length; i++) {
                labels[i] = actionMenuLabels[i];
            }
        }
        else if (!canAttack && canMove)
        {
            // Without a target, label 0 is dropped, leaving labels 1 to 6 (six entries).
            labels = new String[actionMenuLabels.length - 1];
            for (int i = 0; i < actionMenuLabels.length - 1; i++) {
                labels[i] = actionMenuLabels[i + 1];
            }
        }
        else if (canAttack && !canMove)
        {
            // With a target but no room to move, label 1 is dropped: i below 1 copies index 0 and
            // later rows copy i+1, giving 0, 2, 3, 4, 5, 6.
            labels = new String[actionMenuLabels.length-1];

            int i = 0;
            while(i<actionMenuLabels.length-1){
            if (i<1)
                labels[i] = actionMenuLabels[i];
            else if(i>=1)
                labels[i] = actionMenuLabels[i+1];
            i++;
            }
        }
        else
        {
            // With neither option, labels 2 to 6 remain, five entries.
            labels = new String[actionMenuLabels.length -2];
            int i = 0;
            int j = i + 2;
            while(i<actionMenuLabels.length -2){
            labels[i] = actionMenuLabels[j];
            i++;
            j++;
            }
        }

                int menuX = 0;
                int menuY = 0;
                // The width comes from the first label only, plus 20 pixels of padding.
                int menuWidth = font.stringWidth(labels[0]) + 20;
                int menuHeight = labels.length * lineHeight + 6;
                // For example, five rows with a lineHeight of 14 give a height of 76, so at the
                // bottom of a 128-pixel screen the menu starts at y = 52.
                if (alignBottom) {
                    menuY = screenHeight - menuHeight;
                }

                if (alignRight) {
                    menuX = screenWidth - menuWidth;
                }

                showMenu(menuX,menuY,menuWidth,menuHeight,labels,null,-1,-1,-1,-1,null);
    }

/**
 * Builds the reduced menu used after movement: attack, when a target is in range, followed by
 * labels 2, 3 and 4. Enters screen 52.
 */
private static void showShortActionMenu() {
        String[] menuItems;
        screenState = 52;
        menuCursor = 0;
        targetIndex = 1;

        // Look for a target in range
        findNearestEnemy();
        if (canAttack) {
            menuItems = new String[4];
            menuItems[0] = actionMenuLabels[0];
            menuItems[1] = actionMenuLabels[2];
            menuItems[2] = actionMenuLabels[3];
            menuItems[3] = actionMenuLabels[4];
        } else {
            menuItems = new String[3];
            menuItems[0] = actionMenuLabels[2];
            menuItems[1] = actionMenuLabels[3];
            menuItems[2] = actionMenuLabels[4];
        }

                int menuX = 0;
                int menuY = 0;
                int menuWidth = font.stringWidth(menuItems[0]) + 20;
                int menuHeight = menuItems.length *  lineHeight + 6;
                if (alignBottom) {
                    menuY = screenHeight - menuHeight;
                }

                if (alignRight) {
                    menuX = screenWidth - menuWidth;
                }

                showMenu(menuX,menuY,menuWidth,menuHeight,menuItems,null,-1,-1,-1,-1,null);
}

    /**
     * Lists the skills the selected unit's job and level allow, with descriptions and MP costs,
     * and enters screen 53.
     */
    private static void showSkillMenu() {
        screenState = 53;
        skillsUsable = true;
        byte[] skillSet = findMatchingIndices(Unit.activeUnit.classId, Unit.activeUnit.level);
        // A frozen unit, or one with no matching skills, gets a single message row and
        // skillsUsable is set to false.
        if ((Unit.activeUnit.silenceTurns > 0) || (skillSet == null)){
            skillsUsable = false;
            menuItems = new String[1];
            if (skillSet == null)
                menuItems[0] = "无技能";
            else
                menuItems[0] = "此人中了冰冻无法使用技能";
            showMenu(-1,-1,-1,-1,menuItems,null,-1,-1,-1,-1,null);
            return;

        }
        menuItems = new String[skillSet.length];
        menuDescriptions = new String[skillSet.length];
        menuCounts = new byte[skillSet.length];
        for (int i = 0; i < skillSet.length; i++) {
            byte index = skillSet[i];
            menuItems[i] = Unit.skillNames[index];
            menuDescriptions[i] = Unit.skillDescriptions[index];
            menuCounts[i] = Unit.skillCost[index];
        }
        menuCursor = 0;
        int menuX = 0;
        int menuY = 0;
        int menuWidth = font.stringWidth(menuItems[0]) + 20;
        int menuHeight = menuItems.length * lineHeight + 6;
        if (alignBottom) {
            menuY = screenHeight - menuHeight;
        }
        if (alignRight) {
            menuX = screenWidth - menuWidth;
        }
                // Description box goes on the opposite side of the menu
                int msgX = 0;
                int msgY = 0;
                // On a 128-pixel screen the description box is 84 wide and two rows plus 6 high;
                // it goes to the far edge whenever the menu sits at the near edge.
                int msgWidth = (screenWidth >> 1) + 20;
                int msgHeight = (lineHeight << 1) + 6;
                if (!alignBottom)
                {
                    msgY = screenHeight - msgHeight;
                }
                if (!alignRight)
                {
                    msgX = screenWidth - msgWidth;
                }

        showMenu(menuX, menuY, menuWidth, menuHeight, menuItems, menuCounts, msgX, msgY, msgWidth, msgHeight, menuDescriptions);
        // Filled after showMenu; rows whose cost is above the unit's current MP stay false.
        skillEnabled = new boolean[menuItems.length];
        for(int i = 0; i < menuItems.length; i++) {
            byte index = skillSet[i];

            if (Unit.activeUnit.mp >= Unit.skillCost[index]) {
                skillEnabled[i] = true;

            }
        }
    }

/**
 * Two passes over the skill tables: the first counts skills with this job whose level requirement
 * is at most level, the second records their indices. Returns null when none match, never an empty
 * array.
 */
private static byte[] findMatchingIndices(byte job, byte level){
    byte[] indexList = null;
    int counter = 0;
    for (int i = 0; i < Unit.skillClass.length;i++) {
        if (job != Unit.skillClass[i]) continue;
        if (level < Unit.skillLevel[i]) continue;
        counter++;
    }
    if (counter == 0) {
        return null;
    }

    indexList = new byte[counter];
    counter = 0;
    for (int i = 0; i < Unit.skillClass.length;i++) {
        if (job != Unit.skillClass[i]) continue;
        if (level < Unit.skillLevel[i]) continue;
        indexList[counter] = (byte)i;
        counter++;
    }
    return indexList;
}

// Id (offset by 100) of the availableIndex-th skill available for this job and level
private static int findSkillId(int availableIndex, int job, int level){
    int selectIdx = 0;
    for (int i = 0; i < Unit.skillClass.length;i++) {
        if (job != Unit.skillClass[i]) continue;
        if (level < Unit.skillLevel[i]) continue;
        if (availableIndex == selectIdx){
            selectIdx=i;
            break;
        }
        selectIdx++;
    }
    selectIdx +=100;
    return selectIdx;
}

/**
 * Copies the list labels into the shared menuItems so showMenu gets its own array, then enters
 * screen 54.
 */
private static void showListMenu() {
        screenState = 54;
        menuItems = new String[Unit.listMenuLabels.length];
        for (int i = 0; i < Unit.listMenuLabels.length; i++) {
            menuItems[i] = Unit.listMenuLabels[i];
        }

        menuCursor = 0;
        showMenu(-1,-1,-1,-1,menuItems,null,-1,-1,-1,-1,null);
    }

/**
 * An item is usable when Unit.itemTable[i][0] is 0 and its count is above 0; only the first 25 table
 * entries are checked.
 */
private static void showUsableItems() {
        screenState = 55;
        menuCursor = 0;
        // Count items
        int usableItems = 0;
        for (int i = 0; i < 25; i++) {
            if ((Unit.itemTable[i][0] != 0) || (Unit.itemCounts[i] <= 0))
            {continue;}
            usableItems++;
        }
        // Check validity
        if (usableItems == 0) {
            menuItems = null;

             menuDescriptions = new String[1];
             menuDescriptions[0] = "没有物品可使用";
             // With nothing usable, only a message box is shown, centred: on a 128-pixel screen it
             // sits at (32, 32) and is 64 by 64.
             showMenu(-1,-1,-1,-1,null,null,screenWidth >> 2,screenHeight >> 2,screenWidth >> 1,screenHeight >> 1,menuDescriptions);

            return;
        } else {
        // There are usable items
        menuItems = new String[usableItems];
                menuDescriptions = new String[usableItems];
                menuCounts = new byte[usableItems];


            // itemCount packs the usable items into consecutive rows, so row k maps to the k-th
            // usable table entry, not to index k.
            for (int i = 0, itemCount = 0; i < 25; i++)
        {
                if ((Unit.itemTable[i][0] != 0) ||
                (Unit.itemCounts[i] <= 0)) {
                    continue;
                }

                menuItems[itemCount] = Unit.itemNames[i];
                menuDescriptions[itemCount] = Unit.itemDescriptions[i];
                // The count sits in the same slot where the skill menu keeps MP costs.
                menuCounts[itemCount] = Unit.itemCounts[i];
                itemCount++;
            }
    }

        showMenu(-1,-1,-1,-1,menuItems,menuCounts,-1,-1,-1,-1,menuDescriptions);
    }

    /*
     * Runs a turn-based tactics battle on a tile grid. updateTurn is polled repeatedly: it advances
     * queued objects and waits while they are busy, then either dispatches on Unit.actionState to the
     * move, attack, skill, item and menu handlers, or handles cursor and confirm keys itself. All
     * state is static and shared with Unit and BattleEffect, chiefly the cursor, the active unit,
     * Unit.rangeMap and BattleEffect.effects. Cursor moves are queued as BattleEffect objects rather
     * than applied at once. A move order runs computePath, which marks reachable cells via fillDistance
     * and then rewrites Unit.rangeMap down to the chosen path.
     */


    /** Lists the equipped items of the acting unit and the items in stock. */
    private static void showEquipableItems() {
        menuCursor = 0;
        int count = 0;
        System.out.println("1111111111111111111111111111111111");
        // Counts rows first so the arrays can be sized exactly; this loop and the equipment loop
        // must keep the same tests as the fill loops below, or the fill would run past the arrays.
        for (int i = 0; i < 25; i++) {
            if (Unit.itemTable[i][0] != 0 && Unit.itemCounts[i] > 0) {
                count++;
            }
        }
        for (int i = 0; i < 3; i++) {
            // Equipment rows are indexed by unit id minus 1, so unit ids start at 1.
            if (Unit.equipment[Unit.activeUnit.id - 1][i] != 0) {
                count++;
            }
        }
        System.out.println("22222222222222222222222222222222222");
        menuItems = new String[count];
        menuDescriptions = new String[count];
        menuCounts = new byte[count];
        int filled = 0;
        // Equipped items go first, each with a fixed suffix and a count of 1, and their stored
        // value is used directly as an index into itemNames.
        for (int slot = 0; slot < 3; slot++) {
            byte item;
            if ((item = Unit.equipment[Unit.activeUnit.id - 1][slot]) != 0) {
                menuItems[filled] = new StringBuffer().append(Unit.itemNames[item]).append("(\u88c5)").toString();
                menuDescriptions[filled] = Unit.itemDescriptions[item];
                menuCounts[filled] = 1;
                filled++;
            }
        }
        System.out.println("33333333333333333333333333333333333");
        for (int i = 0; i < 25; i++) {
            if (Unit.itemTable[i][0] != 0 && Unit.itemCounts[i] > 0) {
                menuItems[filled] = Unit.itemNames[i];
                menuDescriptions[filled] = Unit.itemDescriptions[i];
                menuCounts[filled] = Unit.itemCounts[i];
                filled++;
            }
        }
        // Empty case: menuItems becomes null and a single message line is shown in a centred box;
        // on a 128x128 screen the box is at 32,32 with size 64x64.
        if (filled == 0) {
            menuItems = null;
            menuDescriptions = new String[1];
            menuDescriptions[0] = "\u6ca1\u6709\u7269\u54c1\u53ef\u88c5\u5907";
            showMenu(-1, -1, -1, -1, null, null, screenWidth >> 2, screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, menuDescriptions);
            return;
        }
        for (int i = 0; i < filled; i++) {
            System.out.println(new StringBuffer().append("").append(menuItems[i]).toString());
            System.out.println(new StringBuffer().append("").append(menuCounts[i]).toString());
            System.out.println(new StringBuffer().append("").append(menuDescriptions[i]).toString());
        }
        showMenu(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1, menuDescriptions);
    }

    private static void showNoDiscardable() {
        // State 57 holds the prompt until the player dismisses it.
        screenState = 57;
        menuCursor = 0;
        showHeldItems("\u6ca1\u6709\u7269\u54c1\u53ef\u629b\u5f03");
    }

    /** Builds the main menu entries depending on the continue and save flags. */
    private static void buildMenuItems() {
        // Picks a subset of mainMenuLabels from the two flags; with 8 labels the four cases give
        // indexes 0-3,5-7 / 0-7 / 3-7 / 3,5-7.
        if (canContinue) {
            if (!hasSavedGame) {
                // Continue without a saved game: every label except index 4.
                menuItems = new String[mainMenuLabels.length - 1];
                for (int i = 0; i < mainMenuLabels.length - 1; i++) {
                    if (i >= 4) {
                        menuItems[i] = mainMenuLabels[i + 1];
                    } else {
                        menuItems[i] = mainMenuLabels[i];
                    }
                }
                return;
            }
            menuItems = new String[mainMenuLabels.length];
            for (int i = 0; i < mainMenuLabels.length; i++) {
                menuItems[i] = mainMenuLabels[i];
            }
            return;
        }
        if (hasSavedGame) {
            // No continue but a saved game: the first three labels are dropped.
            menuItems = new String[mainMenuLabels.length - 3];
            for (int i = 0; i < mainMenuLabels.length - 3; i++) {
                menuItems[i] = mainMenuLabels[i + 3];
            }
            return;
        }
        // Neither flag: label 3 followed by labels 5 onward, so labels 0-2 and 4 are dropped.
        menuItems = new String[mainMenuLabels.length - 4];
        for (int i = 0; i < mainMenuLabels.length - 4; i++) {
            if (i == 0) {
                menuItems[i] = mainMenuLabels[i + 3];
            } else {
                menuItems[i] = mainMenuLabels[i + 4];
            }
        }
    }

    private static void selectItem() {
        // handleKey yields -1 while no row is chosen; only a real choice records the item and
        // switches to state 7.
        menuCursor = (byte) handleKey(lastKey);
        if (menuCursor != -1) {
            Unit.chosenItem = menuCursor;
            Unit.itemChosen = true;
            screenState = 7;
        }
    }

    private static void updateFocus() {
        // Clears or sets highlight on field units of kind 0, then either counts down an automatic
        // event or advances it on the confirm key.
        Unit focused = null;
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) enumeration.nextElement()).kind != 0) {
                continue;
            }
            if (!unit.active) {
                continue;
            }
            if (Unit.focusId == unit.id) {
                focused = unit;
                if (Unit.cursor.frame == 1) {
                    focused.highlight = 1;
                    continue;
                }
                focused.highlight = 0;
                continue;
            }
            unit.highlight = 0;
        }
        // With no focused unit the event ends by itself after Unit.counter ticks, returning to
        // state 4.
        if (Unit.focusId == 0) {
            Unit.counter--;
            if (Unit.counter == 0) {
                Unit.eventUnit = null;
                Unit.lineOffset = 0;
                Unit.focusId = 0;
                Unit.scriptRunning = false;
                screenState = 4;
            }
            return;
        }
        // KEY_NUM5, the 5 key, is used here as confirm.
        if (lastKey != KEY_NUM5) {
            return;
        }
        if (Unit.lineCount >= 1 && Unit.eventUnit != null) {
            // Each press adds 2; with lineCount 5 the presses give 2, 4, 6, so the third press
            // ends the event and moves to state 7.
            Unit.lineOffset += 2;
            if (Unit.lineOffset < Unit.lineCount) {
                return;
            }
            Unit.eventUnit = null;
            if (focused != null) {
                focused.highlight = 0;
            }
            Unit.counter = 0;
            screenState = 7;
            Unit.scriptRunning = false;
            Unit.lineOffset = 0;
            Unit.focusId = 0;
            return;
        }
    }

    private static void advanceScript() {
        // Step modes: 0 subtracts 1 per call, 1 subtracts 2, and 2 and 3 toggle so the counter
        // drops only every second call; a counter of 6 lasts 6, 3 or 12 calls.
        if (Unit.stepMode == 0) {
            Unit.counter--;
        } else if (Unit.stepMode == 1) {
            Unit.counter -= 2;
        } else if (Unit.stepMode == 2) {
            Unit.stepMode = 3;
        } else if (Unit.stepMode == 3) {
            Unit.stepMode = 2;
            Unit.counter--;
        }
        // The script ends when the counter runs out or key 1 or the confirm key KEY_NUM5 is pressed; any
        // other key only changes speed.
        if (Unit.counter > 0 && lastKey != 1 && lastKey != KEY_NUM5) {
            // Key 2 slows down: mode 0 becomes the alternating mode 2, mode 1 falls back to 0.
            if (lastKey == KEY_NUM2) {
                if (Unit.stepMode == 0) {
                    Unit.stepMode = 2;
                    return;
                }
                if (Unit.stepMode == 1) {
                    Unit.stepMode = 0;
                }
                return;
            }
            // Key 8 speeds up: modes 0 and 1 become 1, while the slow modes 2 and 3 go back to 0.
            if (lastKey == KEY_NUM8) {
                if (Unit.stepMode <= 1) {
                    Unit.stepMode = 1;
                    return;
                }
                Unit.stepMode = 0;
                return;
            }
            return;
        }
        // Clears all script state and resets the turn so updateTurn resumes normal play on its
        // next call.
        Unit.talking = false;
        Unit.eventUnit = null;
        Unit.scriptLines = null;
        Unit.lineIndex = 0;
        loadStep = 0;
        returnToMenu();
        lastKey = 0;
        Unit.scriptRunning = false;
        battleStatus = 0;
    }

    private static void updateTurn() {
        // Objects always advance first; while updateMenuState reports a screen change, no input is
        // read, so keys pressed then are ignored here.
        processPending(Unit.units, BattleEffect.effects);
        if (updateMenuState()) {
            return;
        }
        // A running script either shows its pending lines as a menu in state 21 or hands over to
        // state 22.
        if (Unit.scriptRunning) {
            if (Unit.pendingLines > 0) {
                screenState = 21;
                menuItems = Unit.scriptLines;
                showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
                return;
            }
            screenState = 22;
            return;
        }
        battleStatus = getBattleStatus();
        // State 7 waits for getBattleStatus; the turn is only reset once it reports 1 or less.
        if (screenState == 7) {
            if (battleStatus <= 1) {
                loadStep = 0;
                returnToMenu();
            }
            return;
        }
        // This test holds for every battleStatus except 3, which skips all handling for this tick.
        if (battleStatus <= 2 || battleStatus != 3) {
            checkCursorOnUnit();
            // Action state 0 is the idle map view; states 2 and 6 (choosing a move or skill
            // target) also fall through to the cursor keys below, while every other state returns
            // after its handler.
            if (Unit.actionState == 0) {
                if (checkBattleEnd()) {
                    return;
                }
                // During an AI turn the computer unit acts instead of the player, one step per
                // tick.
                if (battleTurn != 0) {
                    runAiUnit();
                    return;
                }
                if (attacked && Unit.levelUpId == 0) {
                    runNextTurn(0);
                    attacked = false;
                    return;
                }
                if (cursorUnitDirty) {
                    updateCursorUnit();
                    cursorUnitDirty = false;
                }
            } else {
                if (Unit.actionState == 1) {
                    showActionMenu();
                    return;
                }
                if (Unit.actionState == 2) {
                    // Key 2 or KEY_POUND (the # key) cancels target selection, returns to the action menu
                    // and recentres the camera on the acting unit.
                    if (lastKey == 2 || lastKey == KEY_POUND) {
                        Unit.actionState = 1;
                        menuCursor = 0;
                        Unit.centerOn(Unit.activeUnit.tileX, Unit.activeUnit.tileY);
                        return;
                    }
                } else {
                    if (Unit.actionState == 3) {
                        handleKeyAction();
                        return;
                    }
                    if (Unit.actionState == 4) {
                        if (stepActiveUnit()) {
                            showShortActionMenu();
                        }
                        return;
                    }
                    if (Unit.actionState == 5) {
                        showSkillMenu();
                        return;
                    }
                    if (Unit.actionState == 6) {
                        // Cancelling a skill target goes back to screen state 53 rather than to
                        // action state 1.
                        if (lastKey == 2 || lastKey == KEY_POUND) {
                            screenState = 53;
                            menuCursor = 0;
                            Unit.centerOn(Unit.activeUnit.tileX, Unit.activeUnit.tileY);
                            return;
                        }
                    } else {
                        if (Unit.actionState == 7) {
                            showListMenu();
                            return;
                        }
                        if (Unit.actionState == 8) {
                            showUsableItems();
                            return;
                        }
                        if (Unit.actionState == 9) {
                            screenState = 56;
                            showEquipableItems();
                            return;
                        }
                        if (Unit.actionState == 10) {
                            showNoDiscardable();
                            return;
                        }
                    }
                }
            }
            // Runs on every tick that reaches this point, so a pending level-up is applied before
            // input is read.
            checkLevelUp();
            // pressedKey overrides lastKey for cursor movement only; the action switch below still
            // reads lastKey.
            int pendingKey = pressedKey;
            int key = lastKey;
            if (pendingKey != 0 && System.currentTimeMillis() > keyRepeatTime) {
                key = pendingKey;
            }
            // keys 2, 4, 6 and 8 move the cursor
            switch (key) {
                case KEY_NUM2:
                    if (inBounds(Unit.cursor.tileX, Unit.cursor.tileY - 1)) {
                        // Direction codes 0 up, 3 left, 1 right and 2 down match the facing values
                        // set by faceTarget; a move off the map is ignored.
                        BattleEffect.effects.addElement(new BattleEffect((byte) 6, 0, Unit.cursor, (byte) 0, 1, 2));
                        cursorUnitDirty = true;
                    }
                    break;
                case KEY_NUM4:
                    if (inBounds(Unit.cursor.tileX - 1, Unit.cursor.tileY)) {
                        BattleEffect.effects.addElement(new BattleEffect((byte) 6, 0, Unit.cursor, (byte) 3, 1, 2));
                        cursorUnitDirty = true;
                    }
                    break;
                case KEY_NUM6:
                    if (inBounds(Unit.cursor.tileX + 1, Unit.cursor.tileY)) {
                        BattleEffect.effects.addElement(new BattleEffect((byte) 6, 0, Unit.cursor, (byte) 1, 1, 2));
                        cursorUnitDirty = true;
                    }
                    break;
                case KEY_NUM8:
                    if (inBounds(Unit.cursor.tileX, Unit.cursor.tileY + 1)) {
                        BattleEffect.effects.addElement(new BattleEffect((byte) 6, 0, Unit.cursor, (byte) 2, 1, 2));
                        cursorUnitDirty = true;
                    }
                    break;
                default:
                    break;
            }
            // Key 1 and the # key act only in idle state 0; in any other state they are swallowed.
            switch (lastKey) {
                // Opening the main menu sets canContinue first, so buildMenuItems includes the
                // continue entries.
                case 1:
                    if (Unit.actionState != 0) {
                        return;
                    }
                    canContinue = true;
                    menuCursor = 0;
                    screenState = 6;
                    buildMenuItems();
                    showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
                    return;
                case KEY_POUND:
                    if (Unit.actionState != 0) {
                        return;
                    }
                    runNextTurn(0);
                    return;
                case KEY_NUM5:
                    // Confirm does nothing unless a unit is active and input is enabled.
                    if (Unit.activeUnit != null && hasSelection) {
                        // Units of another faction, or without action points, cannot be ordered; a
                        // message is shown and the phase advances with argument 10.
                        if (Unit.activeUnit.team != 0) {
                            showMessage("\u975e\u73a9\u5bb6\u64cd\u4f5c\u4eba\u7269");
                            runNextTurn(10);
                            return;
                        }
                        if (Unit.activeUnit.actionPoints < 1) {
                            showMessage(new StringBuffer().append(Unit.nameOf(Unit.activeUnit.id)).append("\u884c\u52a8\u5b8c\u6bd5").toString());
                            runNextTurn(10);
                            Unit.actionState = 0;
                            return;
                        }
                        // From idle, confirm opens the action menu (state 1).
                        if (Unit.actionState == 0) {
                            Unit.actionState = 1;
                            return;
                        }
                        if (Unit.actionState == 2) {
                            // rangeMap holds -1 for cells outside the move range, so a negative
                            // value at the cursor refuses the move.
                            if (Unit.rangeMap[Unit.cursor.tileX][Unit.cursor.tileY] < 0) {
                                rangeDirty = true;
                                showMessage("\u65e0\u6cd5\u79fb\u52a8\u5230\u8be5\u5904");
                                return;
                            }
                            Unit.actionState = 4;
                            // The start position is saved before moving so the move can be
                            // referred back to later.
                            savedTileX = Unit.activeUnit.tileX;
                            savedTileY = Unit.activeUnit.tileY;
                            // The target is the shared cursor object itself, and computePath then
                            // reduces rangeMap to the route.
                            Unit.activeUnit.target = Unit.cursor;
                            computePath(Unit.activeUnit, Unit.activeUnit.target.tileX, Unit.activeUnit.target.tileY);
                            return;
                        }
                        if (Unit.actionState == 6) {
                            // A successful cast uses up all action points and sets attacked,
                            // which ends the phase on a later tick.
                            if (tryAction(Unit.activeUnit, Unit.cursor.tileX, Unit.cursor.tileY, selectedSkill)) {
                                Unit.actionState = 0;
                                attacked = true;
                                Unit.activeUnit.actionPoints = 0;
                                faceTarget(Unit.activeUnit);
                                return;
                            }
                            showMessage("\u65e0\u6cd5\u5bf9\u6b64\u76ee\u6807\u65bd\u52a0\u8be5\u6280\u80fd");
                        }
                        break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /** Raises the level of the unit that gained experience, if it reached the next level. */
    private static void checkLevelUp() {
        // The level cap is experience/10, so experience 35 allows level 3; at most one level is
        // gained per call.
        if (Unit.levelUpId != 0) {
            Unit unit = Unit.findById(Unit.levelUpId);
            int leveled = 0;
            if (unit != null && unit.hp > 0) {
                // The quotient is cast to byte, so experience of 1280 or more wraps to a negative
                // cap and gives no level-up.
                if (unit.level < (byte) (Unit.experience[Unit.levelUpId - 1] / 10)) {
                    unit.level++;
                    unit.maxMp += 3;
                    unit.maxHp += 5;
                    unit.attack += 2;
                    // Short weaken and slow effects (1 turn or less) are cleared, while any active
                    // boost is removed with its +5.
                    if (unit.curseTurns <= 1) {
                        unit.curseTurns = 0;
                    }
                    if (unit.moveBuff <= 1) {
                        unit.moveBuff = 0;
                    }
                    if (unit.attackBuff >= 1) {
                        unit.attack -= 5;
                        unit.attackBuff = 0;
                    }
                    unit.mp = unit.maxMp;
                    unit.hp = unit.maxHp;
                    leveled = 1;
                }
                if (leveled == 1) {
                    BattleEffect effect;
                    (effect = new BattleEffect((byte) 26, 0, 0)).actor = unit;
                    BattleEffect.effects.addElement(effect);
                }
                // levelUpId is cleared whether or not a level was gained, and also when the unit
                // is missing or dead, so a pending level-up is never retried.
                Unit.levelUpId = 0;
                return;
            }
            Unit.levelUpId = 0;
            return;
        }
    }

    /** Returns true when the hero has fallen or no enemy is left. */
    private static boolean checkBattleEnd() {
        // Both flags start as defeated and are cleared when a living hero (id 1) or living
        // faction-1 unit of kind 0 is found.
        int enemiesDefeated = 1;
        int heroDefeated = 1;
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) enumeration.nextElement()).kind != 0) {
                continue;
            }
            if (unit.id == 1 && unit.hp > 0) {
                heroDefeated = 0;
            }
            if (unit.team == 1 && unit.hp > 0) {
                enemiesDefeated = 0;
            }
            // Stops scanning once both sides are known to be alive.
            if (enemiesDefeated == 0 && heroDefeated == 0) {
                break;
            }
        }
        // A fallen hero takes priority, even when no enemy is left at the same time; it sets
        // ending 4 and screen state 11.
        if (heroDefeated != 0) {
            clearSelection();
            battleOutcome = 4;
            Unit.endState = 4;
            screenState = 11;
            return true;
        }
        // With no enemies left the selection is cleared and the turn reset, and true tells
        // updateTurn to skip input this tick.
        if (enemiesDefeated != 0) {
            clearSelection();
            returnToMenu();
            return true;
        }
        return false;
    }

    // Drops the unit selection once the battle is decided and wakes the stage's dormant effects,
    // which carry what follows the victory.
    private static void clearSelection() {
        hasSelection = false;
        Enumeration enumeration = BattleEffect.effects.elements();
        while (enumeration.hasMoreElements()) {
            BattleEffect effect = (BattleEffect) enumeration.nextElement();
            if (effect.delay >= 10000) {
                effect.delay -= 10000;
            }
        }
    }

    private static void checkCursorOnUnit() {
        cursorOnUnit = false;
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) enumeration.nextElement()).kind != 0 || !unit.active) {
                continue;
            }
            unit.highlight = 0;
            // Stops at the first field unit under the cursor, so units enumerated after it keep
            // their previous highlight.
            if (!cursorOnUnit && unit.tileX == Unit.cursor.tileX && unit.tileY == Unit.cursor.tileY) {
                cursorOnUnit = true;
                return;
            }
        }
    }

    private static boolean inBounds(int x, int y) {
        if (x >= 0 && y >= 0) {
            // Columns are checked against the row length and rows against the row count; the map
            // must be non-empty and rectangular.
            if (x >= mapTiles[0].length) {
                return false;
            }
            if (y >= mapTiles.length) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the range map with the path from the unit to the destination; when the
     * destination is out of reach during the AI turn, the nearest reachable cell is used.
     */
    private static void computePath(Unit unit, int destX, int destY) {
        // Movement range is half the action points, e.g. 7 points give 3 cells.
        int range = unit.actionPoints >> 1;
        if (Unit.rangeMap == null) {
            // Allocated once as [columns][rows] and reused; recomputePath sets it to null to force
            // a new array.
            Unit.rangeMap = new byte[mapTiles[0].length][mapTiles.length];
        }
        for (int x = 0; x < mapTiles[0].length; x++) {
            for (int y = 0; y < mapTiles.length; y++) {
                Unit.rangeMap[x][y] = -1;
            }
        }
        // After fillDistance a reachable cell holds the range left on arrival, higher nearer the
        // start, and unreachable cells stay -1.
        fillDistance(unit, unit.tileX, unit.tileY, range, unit.facing);
        byte baseStep = Unit.rangeMap[destX][destY];
        // For a player unit an unreachable destination leaves the full reach map in place and no
        // path is built.
        if (battleTurn == 0 && baseStep == -1) {
            return;
        }
        // For an AI unit the nearest reachable cell by Manhattan distance is used instead; with
        // the strict < the first one scanned wins ties, so for a destination at 5,5 the cell 3,5
        // beats 5,3.
        if (baseStep == -1) {
            int bestX = 0;
            int bestY = 0;
            int bestDistance = 99;
            for (int x = 0; x < Unit.rangeMap.length; x++) {
                for (int y = 0; y < Unit.rangeMap[0].length; y++) {
                    if (Unit.rangeMap[x][y] > -1) {
                        int dx = Math.abs(x - destX);
                        int dy = Math.abs(y - destY);
                        if (dx + dy < bestDistance) {
                            bestDistance = dx + dy;
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
            }
            destX = bestX;
            destY = bestY;
            baseStep = Unit.rangeMap[bestX][bestY];
        }
        // The path holds range - baseStep cells; with range 3 and a destination value 1 it holds 2
        // cells, walked back towards the start.
        int[][] path = new int[range - baseStep][2];
        int nextX = destX;
        int nextY = destY;
        // Each step looks at neighbours in the order left, right, up, down and takes the first one
        // whose value is one higher than the current step.
        for (int step = 0; step <= range - baseStep; step++) {
            int curX = nextX;
            int curY = nextY;
            nextX = curX - 1;
            nextY = curY;
            if (inBounds(nextX, nextY) && Unit.rangeMap[nextX][nextY] == baseStep + step + 1) {
                // Units of class 5 ignore the tile codes; other units are barred from crossing in
                // certain directions out of or into tiles with codes 8-12, 30 and 31.
                if (unit.classId == 5) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
                // mapTiles is read as [y][x] here, unlike rangeMap.
                if (mapTiles[curY][curX] != 8 && mapTiles[curY][curX] != 11 && mapTiles[nextY][nextX] != 10 && mapTiles[nextY][nextX] != 12) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
            }
            nextX = curX + 1;
            nextY = curY;
            if (inBounds(nextX, nextY) && Unit.rangeMap[nextX][nextY] == baseStep + step + 1) {
                if (unit.classId == 5) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
                if (mapTiles[curY][curX] != 10 && mapTiles[curY][curX] != 12 && mapTiles[nextY][nextX] != 8 && mapTiles[nextY][nextX] != 11) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
            }
            nextX = curX;
            nextY = curY - 1;
            if (inBounds(nextX, nextY) && Unit.rangeMap[nextX][nextY] == baseStep + step + 1) {
                if (unit.classId == 5) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
                if (mapTiles[curY][curX] != 8 && mapTiles[curY][curX] != 9 && mapTiles[curY][curX] != 10 && mapTiles[curY][curX] != 30 && mapTiles[curY][curX] != 31
                        && mapTiles[nextY][nextX] != 30 && mapTiles[nextY][nextX] != 31) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                    continue;
                }
            }
            nextX = curX;
            nextY = curY + 1;
            if (inBounds(nextX, nextY) && Unit.rangeMap[nextX][nextY] == baseStep + step + 1) {
                if (unit.classId == 5) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                } else if (mapTiles[curY][curX] != 30 && mapTiles[curY][curX] != 31 && mapTiles[nextY][nextX] != 8 && mapTiles[nextY][nextX] != 9
                        && mapTiles[nextY][nextX] != 10 && mapTiles[nextY][nextX] != 30 && mapTiles[nextY][nextX] != 31) {
                    path[step][0] = nextX;
                    path[step][1] = nextY;
                }
            }
        }
        // Wipes the reach map so that only the route remains marked.
        for (int x = 0; x < mapTiles[0].length; x++) {
            for (int y = 0; y < mapTiles.length; y++) {
                Unit.rangeMap[x][y] = -1;
            }
        }
        // Path cells get baseStep+1, baseStep+2 and so on, rising from the destination back to the
        // start, and the destination keeps baseStep.
        for (int step = 0; step < path.length; step++) {
            Unit.rangeMap[path[step][0]][path[step][1]] = (byte) (baseStep + step + 1);
        }
        Unit.rangeMap[destX][destY] = baseStep;
    }

    /** Runs one step of the computer-controlled active unit. */
    private static void runAiUnit() {
        Unit unit = Unit.activeUnit;
        BattleEffect effect;
        (effect = new BattleEffect((byte) 4, 0, 0)).actor = Unit.activeUnit;
        BattleEffect.effects.addElement(effect);
        // A unit that has no action points or is stunned ends its turn at once.
        if (unit.actionPoints >= 1 && unit.stunTurns <= 0) {
            if (unit.target == null) {
                // Without a target the unit regains mana and ends its turn.
                restoreMana(unit);
                return;
            }
            // The path is computed on one call and used on later ones, so a null rangeMap means
            // the unit still has to plan its move.
            if (Unit.rangeMap == null) {
                computePath(unit, unit.target.tileX, unit.target.tileY);
                return;
            }
            if (aiStep(unit)) {
                return;
            }
            // faceTarget always returns false, so this branch never returns early.
            if (faceTarget(unit)) {
                return;
            }
            return;
        }
        resetAi(unit);
    }

    private static void recomputePath(Unit unit) {
        // Used only in AI turns; nulling rangeMap makes computePath allocate a fresh map.
        if (battleTurn == 0) {
            return;
        }
        Unit.rangeMap = null;
        computePath(unit, unit.target.tileX, unit.target.tileY);
    }

    /** Turns the unit towards its target. */
    private static boolean faceTarget(Unit unit) {
        byte x = unit.tileX;
        byte y = unit.tileY;
        byte targetX = unit.target.tileX;
        byte targetY = unit.target.tileY;
        // Vertical difference wins: a target 3 cells right and 1 cell up gives facing 0 (up); if
        // the target is on the same cell the facing is unchanged.
        if (y > targetY) {
            unit.facing = 0;
        } else if (y < targetY) {
            unit.facing = 2;
        } else if (x > targetX) {
            unit.facing = 3;
        } else if (x < targetX) {
            unit.facing = 1;
        }
        return false;
    }

    private static void restoreMana(Unit unit) {
        if (unit.mp < unit.maxMp) {
            // Adds 4 mana capped at the maximum, e.g. 9 of 11 becomes 11; the message appears only
            // if mana was below the maximum.
            if (unit.mp + 4 > unit.maxMp) {
                unit.mp = unit.maxMp;
            } else {
                unit.mp += 4;
            }
            showMessage(new StringBuffer().append(Unit.nameOf(unit.id)).append(" \u6cd5+4").toString());
        }
        // The turn always ends here, whether or not mana was restored.
        resetAi(unit);
    }

    /**
     * Picks a target for the unit: a weak ally to heal, an ally to cure, or else the
     * nearest living enemy.
     */
    private static Unit findSkillTarget(Unit unit) {
        Unit found = null;
        int bestDistance = 9999;
        // A branch is tried only if the unit has the class, level and mana that skill 6 requires.
        if (unit.classId == Unit.skillClass[6] && unit.level >= Unit.skillLevel[6] && unit.mp >= Unit.skillCost[6]) {
            Enumeration enumeration = Unit.units.elements();
            while (enumeration.hasMoreElements()) {
                Unit other;
                if ((other = (Unit) enumeration.nextElement()).kind != 0 || !other.active) {
                    continue;
                }
                if (!areAllies(other, unit)) {
                    continue;
                }
                int distance = Math.abs(unit.tileX - other.tileX) + Math.abs(unit.tileY - other.tileY);
                // Takes the first ally in enumeration order within 5 cells with under 20 hp, not
                // the nearest one.
                if (other.hp < 20 && distance <= 5) {
                    found = other;
                    break;
                }
            }
            if (found != null) {
                return found;
            }
        }
        // The same check for skill 0, choosing the first ally within 5 cells that is still
        // stunned.
        if (unit.classId == Unit.skillClass[0] && unit.level >= Unit.skillLevel[0] && unit.mp >= Unit.skillCost[0]) {
            Enumeration enumeration = Unit.units.elements();
            while (enumeration.hasMoreElements()) {
                Unit other;
                if ((other = (Unit) enumeration.nextElement()).kind != 0 || !other.active) {
                    continue;
                }
                if (!areAllies(other, unit)) {
                    continue;
                }
                int distance = Math.abs(unit.tileX - other.tileX) + Math.abs(unit.tileY - other.tileY);
                if (other.stunTurns > 0 && distance <= 5) {
                    found = other;
                    break;
                }
            }
            if (found != null) {
                return found;
            }
        }
        // Fallback: the closest living enemy within 10 cells; on equal distance the first one
        // found is kept, and null is returned if none qualifies.
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit other;
            if ((other = (Unit) enumeration.nextElement()).kind != 0 || !other.active) {
                continue;
            }
            if (areEnemies(other, unit)) {
                int distance = Math.abs(unit.tileX - other.tileX) + Math.abs(unit.tileY - other.tileY);
                if (other.hp > 0 && distance <= 10 && distance < bestDistance) {
                    bestDistance = distance;
                    found = other;
                }
            }
        }
        return found;
    }

    /*
     * Drives computer-controlled turns on a grid battle map and decides which mode the turn moves to
     * next. decideAction walks each job's skill list in priority order. The area helpers first store a
     * chosen centre in areaTargetX/areaTargetY, and tryAction then reads it, checks targets through
     * findTarget and the team tests, and appends BattleEffect objects to BattleEffect.effects. aiStep either acts or
     * walks one tile down Unit.rangeMap. handleBattleInput turns canAttack, canMove and menuCursor into a
     * new Unit.actionState. Shared static state such as selectedSkill, the area centre and Unit.activeUnit links
     * these calls, so their order matters.
     */


    // Queues the given action for the unit if a valid target lies at (x, y)
    private static boolean tryAction(Unit unit, int x, int y, byte action) {
        // Plain attacks reach as far as the unit's attackRange. Skills use the shared table, e.g.
        // action 104 reads Unit.skillRange[4].
        byte range;
        if (action >= 100) {
            range = Unit.skillRange[action - 100];
        } else {
            range = unit.attackRange;
        }
        // Square area skill: the range is measured from the unit to the centre (x, y), not to any
        // target. The first unit accepted by findTarget in the 3x3 block becomes the one recorded
        // target, and a single Action is queued.
        if (action == 107) {
            if (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY) > range) {
                return false;
            }
            // Scans column by column (dx from -1 to 1, and dy from -1 to 1 within each), so the
            // top-left accepted tile wins.
            for (int dx = -1; dx <= 1; dx++) {
                int dy = -1;
                while (dy <= 1) {
                    Unit target;
                    if ((target = findTarget(unit, x + dx, y + dy, action)) == null) {
                        dy++;
                        continue;
                    }
                    BattleEffect act = new BattleEffect(action, 0, 0);
                    // The actor is always Unit.activeUnit, while the range and target checks used the
                    // unit parameter. The stored corner is the centre minus one on each axis, e.g.
                    // centre (5,7) gives (4,6).
                    act.actor = Unit.activeUnit;
                    act.targetX = x - 1;
                    act.targetY = y - 1;
                    act.actor.target = target;
                    BattleEffect.effects.addElement(act);
                    return true;
                }
            }
        } else if (action == 109) {
            if (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY) > range) {
                return false;
            }
            for (int dx = -1; dx <= 1; dx++) {
                int dy = -1;
                while (dy <= 1) {
                    Unit target;
                    // Skips the four corners (|dx|+|dy| greater than 1), leaving the centre and
                    // its four orthogonal neighbours.
                    if (Math.abs(dx) + Math.abs(dy) > 1 || (target = findTarget(unit, x + dx, y + dy, action)) == null) {
                        dy++;
                        continue;
                    }
                    BattleEffect act = new BattleEffect(action, 0, 0);
                    act.actor = Unit.activeUnit;
                    act.targetX = x - 1;
                    act.targetY = y - 1;
                    act.actor.target = target;
                    BattleEffect.effects.addElement(act);
                    return true;
                }
            }
        } else {
            // Every action other than the line skill 105 needs an acceptable target exactly at (x,
            // y).
            if (action != 105) {
                Unit target;
                if ((target = findTarget(unit, x, y, action)) == null) {
                    return false;
                }
                BattleEffect act = new BattleEffect(action, 0, 0);
                act.actor = Unit.activeUnit;
                act.actor.target = target;
                BattleEffect.effects.addElement(act);
                // the target strikes back after a plain attack
                if (target.stunTurns == 0 && (action == 10 || action == 12)) {
                    int counter;
                    // A defender with job 1 answers with action 12, and every other job answers
                    // with 10. The counter target is searched from the defender toward the
                    // attacker's tile, so the defender's own range applies. If the attacker is out
                    // of that range, no counter is queued, but the attack still counts as queued.
                    if (target.classId != 1) {
                        counter = 10;
                    } else {
                        counter = 12;
                    }
                    Unit counterTarget;
                    if ((counterTarget = findTarget(target, unit.tileX, unit.tileY, (byte) counter)) == null) {
                        return true;
                    }
                    BattleEffect counterAct = new BattleEffect((byte) counter, 12, 0);
                    counterAct.actor = target;
                    counterAct.actor.target = counterTarget;
                    // Appended after the attack it answers.
                    BattleEffect.effects.addElement(counterAct);
                }
                return true;
            }
            // Derives a compass direction from the aim tile, testing x before y, so a diagonal aim
            // becomes horizontal. Example: unit (3,3) aiming at (5,4) gets direction 1. The unit's
            // facing is changed even when nothing is hit.
            int direction;
            if (x < unit.tileX) {
                direction = 3;
            } else if (x > unit.tileX) {
                direction = 1;
            } else if (y < unit.tileY) {
                direction = 0;
            } else {
                direction = 2;
            }
            unit.facing = (byte) direction;
            int dx = 0;
            int dy = 0;
            // Looks up the tile before advancing the offset, so the three tiles checked are the
            // aim tile and the next two beyond it. For direction 1 and x = 4, that is x = 4, 5 and
            // 6. The first accepted unit is queued.
            for (int step = 0; step < 3; step++) {
                Unit target = findTarget(unit, x + dx, y + dy, action);
                switch (direction) {
                    case 0:
                        dx = 0;
                        dy--;
                        break;
                    case 1:
                        dx++;
                        dy = 0;
                        break;
                    case 2:
                        dx = 0;
                        dy++;
                        break;
                    case 3:
                        dx--;
                        dy = 0;
                        break;
                    default:
                        break;
                }
                if (target != null) {
                    BattleEffect act = new BattleEffect(action, 0, 0);
                    act.actor = Unit.activeUnit;
                    act.actor.target = target;
                    BattleEffect.effects.addElement(act);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only teams below 3 take sides. Team 1 stands against every other team below 3. Example:
     * teams 1 and 0 are enemies, teams 0 and 2 are not. Any team of 3 or more is never an enemy.
     */
    static boolean areEnemies(Unit first, Unit second) {
        if (first.team < 3 && second.team < 3) {
            if (first.team != 1 && second.team == 1) {
                return true;
            }
            if (first.team == 1 && second.team != 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Mirror of areEnemies within teams below 3: 0 and 2 are allies, 1 is allied only with 1.
     * Teams of 3 or more are never allies, not even with themselves.
     */
    private static boolean areAllies(Unit first, Unit second) {
        if (first.team < 3 && second.team < 3) {
            if (first.team == 1 && second.team == 1) {
                return true;
            }
            if (first.team != 1 && second.team != 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Returns the unit at (x, y) if the action may be used on it, else null
    private static Unit findTarget(Unit unit, int x, int y, byte action) {
        // distX and distY below are the absolute per-axis gaps from the acting unit to the found
        // unit, and their sum is the Manhattan distance.
        Unit target = Unit.unitAt(x, y);
        if (target == null) {
            return null;
        }
        int distX = unit.tileX - target.tileX;
        int distY = unit.tileY - target.tileY;
        if (distX < 0) {
            distX = -distX;
        }
        if (distY < 0) {
            distY = -distY;
        }
        byte range;
        if (action >= 100) {
            range = Unit.skillRange[action - 100];
        } else {
            range = unit.attackRange;
        }
        // Hostile codes reject allies and the unit's own tile. The self-tile test matters for
        // teams of 3 or more, which areAllies never covers. Supportive codes (100, 103, 106, 108,
        // 113) only reject enemies, so they may pick the acting unit itself.
        switch (action) {
            case 10:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                // A job 0 unit at level 2 or above reaches all eight surrounding tiles and ignores
                // attackRange. A gap of (1,1) passes, (2,0) fails.
                if (unit.level >= 2 && unit.classId == 0) {
                    if (distX > 1 || distY > 1) {
                        return null;
                    }
                } else if (distX + distY > range) {
                    return null;
                }
                return target;
            case 12:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 100:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 101:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 102:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 103:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 104:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 105:
                {
                    if (areAllies(unit, target)) {
                        return null;
                    }
                    if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                        return null;
                    }
                    // The range is measured from the unit to the aim tile (x, y), and the target
                    // must then share a row or column with that aim tile.
                    if (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY) > range) {
                        return null;
                    }
                    int lineX = Math.abs(x - target.tileX);
                    int lineY = Math.abs(y - target.tileY);
                    if (lineX != 0 && lineY != 0) {
                        return null;
                    }
                    return target;
                }
            case 106:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            // No range test here, because tryAction already limits the centre's distance for 107
            // and 109.
            case 107:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                return target;
            case 108:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 109:
                if (areEnemies(unit, target)) {
                    return null;
                }
                return target;
            case 110:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 111:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 112:
                if (areAllies(unit, target)) {
                    return null;
                }
                if (unit.tileX == target.tileX && unit.tileY == target.tileY) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            case 113:
                if (areEnemies(unit, target)) {
                    return null;
                }
                if (distX + distY > range) {
                    return null;
                }
                return target;
            // Any code without a case, including other plain-attack codes, never finds a target.
            default:
                return null;
        }
    }

    // 0: an action was queued, 1: the unit can still move closer, 2: nothing to do
    private static int decideAction(Unit unit) {
        boolean found = false;
        // If any in-bounds orthogonal neighbour has a reachable distance-map value below the
        // unit's current tile, the unit can still close in, so it returns 1 without trying to act.
        // This needs a non-null Unit.rangeMap and the unit on the board.
        if (inBounds(unit.tileX - 1, unit.tileY) && Unit.rangeMap[unit.tileX - 1][unit.tileY] != -1 && Unit.rangeMap[unit.tileX - 1][unit.tileY] < Unit.rangeMap[unit.tileX][unit.tileY]
                || inBounds(unit.tileX + 1, unit.tileY) && Unit.rangeMap[unit.tileX + 1][unit.tileY] != -1 && Unit.rangeMap[unit.tileX + 1][unit.tileY] < Unit.rangeMap[unit.tileX][unit.tileY]
                || inBounds(unit.tileX, unit.tileY - 1) && Unit.rangeMap[unit.tileX][unit.tileY - 1] != -1 && Unit.rangeMap[unit.tileX][unit.tileY - 1] < Unit.rangeMap[unit.tileX][unit.tileY]
                || inBounds(unit.tileX, unit.tileY + 1) && Unit.rangeMap[unit.tileX][unit.tileY + 1] != -1 && Unit.rangeMap[unit.tileX][unit.tileY + 1] < Unit.rangeMap[unit.tileX][unit.tileY]) {
            return 1;
        }
        // Each job tries its skills in a fixed order. A skill is attempted only when level, mp and
        // silence allow it, and the first tryAction that queues something ends the switch through
        // break. Most branches read unit.target, so it must already be set.
        switch (unit.classId) {
            case 0:
                {
                    // Skill 100 is tried only while the current target is stunned.
                    if (unit.level >= Unit.skillLevel[0] && unit.mp >= Unit.skillCost[0] && unit.target.stunTurns > 0 && unit.silenceTurns == 0) {
                        selectedSkill = 100;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    // Switches the target to the nearest enemy when one is found. Otherwise the
                    // old target is kept.
                    targetIndex = 1;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        unit.target = nearest;
                    }
                    selectedSkill = 10;
                    // If the attack fails, falls back to skill 113 aimed at the unit's own tile.
                    // Enough mp and level, no running buff and no silence are all required.
                    if ((found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) || unit.mp < Unit.skillCost[13] || unit.level < Unit.skillLevel[13] || unit.attackBuff != 0
                            || unit.silenceTurns != 0) {
                        break;
                    }
                    selectedSkill = 113;
                    found = tryAction(unit, unit.tileX, unit.tileY, selectedSkill);
                    break;
                }
            case 1:
                // The && order runs findLineTarget before the silence test, so areaTargetX/Y may
                // be rewritten even when the skill is then skipped.
                if (unit.level >= Unit.skillLevel[5] && unit.mp >= Unit.skillCost[5] && findLineTarget(unit) && unit.silenceTurns == 0) {
                    selectedSkill = 105;
                    if (found = tryAction(unit, areaTargetX, areaTargetY, selectedSkill)) {
                        break;
                    }
                }
                // The curse skill is tried only on a target that is not already cursed.
                if (unit.mp >= Unit.skillCost[4] && unit.level >= Unit.skillLevel[4] && unit.target.curseTurns == 0 && unit.silenceTurns == 0) {
                    selectedSkill = 104;
                    if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                        break;
                    }
                }
                selectedSkill = 12;
                found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill);
                break;
            case 2:
                {
                    if (unit.level >= Unit.skillLevel[9] && unit.mp >= Unit.skillCost[9] && findCrossAreaTarget(unit) && unit.silenceTurns == 0) {
                        selectedSkill = 109;
                        if (found = tryAction(unit, areaTargetX, areaTargetY, selectedSkill)) {
                            break;
                        }
                    }
                    if (unit.mp >= Unit.skillCost[6] && unit.level >= Unit.skillLevel[6] && unit.silenceTurns == 0) {
                        selectedSkill = 106;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    // Skill 108 needs a silenced target, and skill 103 below needs a target with a
                    // negative moveBuff.
                    if (unit.level >= Unit.skillLevel[8] && unit.mp >= Unit.skillCost[8] && unit.target.silenceTurns > 0 && unit.silenceTurns == 0) {
                        selectedSkill = 108;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    if (unit.level >= Unit.skillLevel[3] && unit.mp >= Unit.skillCost[3] && unit.target.moveBuff < 0 && unit.silenceTurns == 0) {
                        selectedSkill = 103;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    targetIndex = 1;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        unit.target = nearest;
                    }
                    selectedSkill = 10;
                    found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill);
                    break;
                }
            case 3:
                {
                    // Needs a square centre covering at least two targets.
                    if (unit.level >= Unit.skillLevel[7] && unit.mp >= Unit.skillCost[7] && findSquareAreaTarget(unit) && unit.silenceTurns == 0) {
                        selectedSkill = 107;
                        if (found = tryAction(unit, areaTargetX, areaTargetY, selectedSkill)) {
                            break;
                        }
                    }
                    if (unit.mp >= Unit.skillCost[2] && unit.level >= Unit.skillLevel[2] && unit.silenceTurns == 0) {
                        selectedSkill = 102;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    if (unit.level >= Unit.skillLevel[11] && unit.mp >= Unit.skillCost[11] && unit.silenceTurns == 0) {
                        selectedSkill = 111;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    targetIndex = 1;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        unit.target = nearest;
                    }
                    selectedSkill = 10;
                    found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill);
                    break;
                }
            case 4:
                {
                    // Job 4 tries 101, then 110, then 112, and falls back to the plain attack.
                    if (unit.mp >= Unit.skillCost[1] && unit.level >= Unit.skillLevel[1] && unit.silenceTurns == 0) {
                        selectedSkill = 101;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    if (unit.level >= Unit.skillLevel[10] && unit.mp >= Unit.skillCost[10] && unit.silenceTurns == 0) {
                        selectedSkill = 110;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    if (unit.level >= Unit.skillLevel[12] && unit.mp >= Unit.skillCost[12] && unit.silenceTurns == 0) {
                        selectedSkill = 112;
                        if (found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill)) {
                            break;
                        }
                    }
                    targetIndex = 1;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        unit.target = nearest;
                    }
                    selectedSkill = 10;
                    found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill);
                    break;
                }
            case 5:
                // Job 5 only ever makes a plain attack.
                selectedSkill = 10;
                found = tryAction(unit, unit.target.tileX, unit.target.tileY, selectedSkill);
                break;
            default:
                break;
        }
        // A successful action uses up the unit's action points. Any failure returns 2.
        if (found) {
            unit.actionPoints = 0;
            return 0;
        }
        return 2;
    }

    // Picks the centre within skill 9's range that hits the most targets
    private static boolean findCrossAreaTarget(Unit unit) {
        int best = 0;
        // Scans every tile within Manhattan distance skillRange[9] of the unit. A range of 2 tests
        // 13 of the 25 tiles in the square. The strict > keeps the first best centre in dx-then-dy
        // order. At least two hits are needed to report success.
        for (int dx = -Unit.skillRange[9]; dx <= Unit.skillRange[9]; dx++) {
            for (int dy = -Unit.skillRange[9]; dy <= Unit.skillRange[9]; dy++) {
                int count;
                if (Math.abs(dx) + Math.abs(dy) <= Unit.skillRange[9] && (count = countCrossTargets(unit, unit.tileX + dx, unit.tileY + dy)) > best) {
                    best = count;
                    areaTargetX = unit.tileX + dx;
                    areaTargetY = unit.tileY + dy;
                }
            }
        }
        if (best >= 2) {
            return true;
        }
        return false;
    }

    // Counts targets in the cross around (x, y) whose hp is below 30
    private static int countCrossTargets(Unit unit, int x, int y) {
        int count = 0;
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                Unit target;
                // The four conditions drop the corners, leaving the centre and its four
                // neighbours. Only units with hp below 30 are counted.
                if ((dx != -1 || dy != -1) && (dx != -1 || dy != 1) && (dx != 1 || dy != 1) && (dx != 1 || dy != -1)
                        && (target = findTarget(unit, x + dx, y + dy, (byte) 109)) != null && target.hp < 30) {
                    count++;
                }
            }
        }
        return count;
    }

    // Picks the centre within skill 7's range that hits the most targets
    private static boolean findSquareAreaTarget(Unit unit) {
        int best = 0;
        for (int dx = -Unit.skillRange[7]; dx <= Unit.skillRange[7]; dx++) {
            for (int dy = -Unit.skillRange[7]; dy <= Unit.skillRange[7]; dy++) {
                int count;
                // Same diamond scan as findCrossAreaTarget. Here all nine tiles of the block
                // count, with no hp filter.
                if (Math.abs(dx) + Math.abs(dy) <= Unit.skillRange[7] && (count = countSquareTargets(unit, unit.tileX + dx, unit.tileY + dy)) > best) {
                    best = count;
                    areaTargetX = unit.tileX + dx;
                    areaTargetY = unit.tileY + dy;
                }
            }
        }
        if (best >= 2) {
            return true;
        }
        return false;
    }

    // Counts targets in the 3x3 square around (x, y)
    private static int countSquareTargets(Unit unit, int x, int y) {
        int count = 0;
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                if (findTarget(unit, x + dx, y + dy, (byte) 107) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    // True if the unit's target is in a straight line and the line hits at least two units
    private static boolean findLineTarget(Unit unit) {
        int direction = 0;
        // When the unit and its target share a tile, no branch below matches. Direction stays 0
        // and the area centre keeps its earlier value.
        if (unit.tileX != unit.target.tileX && unit.tileY != unit.target.tileY) {
            return false;
        }
        if (unit.target.tileX < unit.tileX) {
            direction = 3;
            // The centre is the tile next to the unit on the target's side, which tryAction's line
            // skill uses as the first of its three tiles.
            areaTargetX = unit.tileX - 1;
            areaTargetY = unit.tileY;
        } else if (unit.target.tileX > unit.tileX) {
            direction = 1;
            areaTargetX = unit.tileX + 1;
            areaTargetY = unit.tileY;
        } else if (unit.target.tileY < unit.tileY) {
            direction = 0;
            areaTargetX = unit.tileX;
            areaTargetY = unit.tileY - 1;
        } else if (unit.target.tileY > unit.tileY) {
            direction = 2;
            areaTargetX = unit.tileX;
            areaTargetY = unit.tileY + 1;
        }
        if (countLineTargets(unit, direction) >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Counts accepted units on four tiles, starting at the unit's own tile. findTarget rejects
     * that tile for 105, so only tiles one to three steps away can count. Example: direction 1
     * from (2,5) checks x = 2 through 5 on row 5.
     */
    private static int countLineTargets(Unit unit, int direction) {
        int count = 0;
        int stepX = 0;
        int stepY = 0;
        if (direction == 0) {
            stepY = -1;
        } else if (direction == 1) {
            stepX = 1;
        } else if (direction == 2) {
            stepY = 1;
        } else if (direction == 3) {
            stepX = -1;
        }
        for (int step = 0; step <= 3; step++) {
            if (findTarget(unit, unit.tileX + stepX * step, unit.tileY + stepY * step, (byte) 105) != null) {
                count++;
            }
        }
        return count;
    }

    // Acts if possible, otherwise steps one tile along the distance map
    private static boolean aiStep(Unit unit) {
        // 99 means no neighbouring tile is one step closer.
        int direction = 99;
        byte x = unit.tileX;
        byte y = unit.tileY;
        // Team 0 units skip the decision and only walk. The method returns false when an action
        // was queued or no step exists, and true when the turn ended or a step was taken.
        if (unit.team != 0) {
            switch (decideAction(unit)) {
                case 0:
                    return false;
                case 1:
                    // With fewer than 2 action points, a step costs 2, so a unit that could still
                    // move ends its turn instead. Otherwise it falls through to taking a step.
                    if (unit.actionPoints < 2) {
                        resetAi(unit);
                        return true;
                    }
                    break;
                case 2:
                    resetAi(unit);
                    return true;
                default:
                    break;
            }
        }
        // A neighbour qualifies only if its value is exactly one less than the current tile's.
        // Later checks overwrite earlier ones, so down beats up, up beats right, and right beats
        // left. Example: current 3 with left 2 and down 2 gives direction 2.
        int leftX = x - 1;
        byte leftY = y;
        if (inBounds(leftX, leftY) && Unit.rangeMap[leftX][leftY] >= 0 && Unit.rangeMap[leftX][leftY] + 1 == Unit.rangeMap[x][y]) {
            direction = 3;
        }
        int rightX = x + 1;
        byte rightY = y;
        if (inBounds(rightX, rightY) && Unit.rangeMap[rightX][rightY] >= 0 && Unit.rangeMap[rightX][rightY] + 1 == Unit.rangeMap[x][y]) {
            direction = 1;
        }
        byte upX = x;
        int upY = y - 1;
        if (inBounds(upX, upY) && Unit.rangeMap[upX][upY] >= 0 && Unit.rangeMap[upX][upY] + 1 == Unit.rangeMap[x][y]) {
            direction = 0;
        }
        byte downX = x;
        int downY = y + 1;
        if (inBounds(downX, downY) && Unit.rangeMap[downX][downY] >= 0 && Unit.rangeMap[downX][downY] + 1 == Unit.rangeMap[x][y]) {
            direction = 2;
        }
        switch (direction) {
            case 0:
                {
                    moveUnit((byte) 0);
                    break;
                }
            case 1:
                {
                    moveUnit((byte) 1);
                    break;
                }
            case 2:
                {
                    moveUnit((byte) 2);
                    break;
                }
            case 3:
                {
                    moveUnit((byte) 3);
                    break;
                }
            // With no downhill neighbour, the shared distance map is dropped and false is
            // returned.
            case 99:
                Unit.rangeMap = null;
                return false;
            default:
                break;
        }
        return true;
    }

    private static void resetAi(Unit unit) {
        // Ends this unit's turn: its action points are used up, so runNextTurn does not pick it
        // again, and its AI memory and the shared distance map are cleared before the hand-over.
        unit.actionPoints = 0;
        unit.target = null;
        Unit.rangeMap = null;
        runNextTurn(10);
    }

    // Marks whether the cursor rests on one of the player's active units
    private static void updateCursorUnit() {
        Vector units;
        if ((units = Unit.units) == null) {
            return;
        }
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            // The first matching unit in the list wins and becomes Unit.activeUnit. When none
            // matches, Unit.activeUnit is left as it was.
            if ((unit = (Unit) units.elementAt(index)).team == 0 && unit.active && Unit.cursor.tileX == unit.tileX && Unit.cursor.tileY == unit.tileY) {
                Unit.activeUnit = unit;
                hasSelection = true;
                return;
            }
        }
        hasSelection = false;
    }

    private static void showMessage(String text) {
        // Carries the text through the action queue in a throwaway unit, whose name holds the
        // message and whose id is 99.
        BattleEffect act = new BattleEffect((byte) 7, 0, 20);
        act.effect = null;
        act.actor = new Unit((byte) 1);
        act.actor.id = 99;
        act.actor.text = text;
        BattleEffect.effects.addElement(act);
    }

    // Chooses the next mode from what the current unit has already done
    private static void handleBattleInput() {
        // A sleeping unit has the two-row menu: row 0 rests and passes play to the next unit.
        // Otherwise mode 1 is reset to 0 and the mode is applied again.
        if (Unit.activeUnit.sleepTurns > 0) {
            if (menuCursor == 0) {
                Unit.actionState = 0;
                gainAfterAction();
                returnToMenu();
                return;
            }
            if (Unit.actionState == 1) {
                Unit.actionState = 0;
            }
            Unit.unitAt(Unit.activeUnit.tileX, Unit.activeUnit.tileY);
            returnToMenu();
            return;
        }
        int step;
        // The step is menuCursor plus the number of entries missing from the menu, except that at
        // cursor 0 a missing move alone keeps the step at menuCursor. Example: cursor 2 with both
        // missing gives step 4, which moves on to the next unit.
        if (canAttack && canMove) {
            step = menuCursor;
        } else if (!canAttack && canMove) {
            step = menuCursor + 1;
        } else if (canAttack && !canMove) {
            if (menuCursor == 0) {
                step = menuCursor;
            } else {
                step = menuCursor + 1;
            }
        } else {
            step = menuCursor + 2;
        }
        // Steps 0 to 3 choose modes 3, 2, 5 and 7, and step 0 also centres the view on the nearest
        // enemy. Step 4 passes to the next unit, step 5 ends the turn, and step 6 returns to mode
        // 0. Larger steps change nothing and skip returnToMenu.
        switch (step) {
            case 0:
                {
                    Unit.actionState = 3;
                    Unit nearest;
                    if ((nearest = findNearestEnemy()) != null) {
                        Unit.focus(nearest);
                    }
                    returnToMenu();
                    return;
                }
            case 1:
                Unit.actionState = 2;
                rangeDirty = true;
                returnToMenu();
                return;
            case 2:
                Unit.actionState = 5;
                returnToMenu();
                return;
            case 3:
                Unit.actionState = 7;
                returnToMenu();
                return;
            case 4:
                Unit.actionState = 0;
                gainAfterAction();
                returnToMenu();
                return;
            case 5:
                Unit.actionState = 0;
                endTeamTurn();
                returnToMenu();
                return;
            case 6:
                Unit.actionState = 0;
                returnToMenu();
                break;
            default:
                break;
        }
    }

    /*
     * Drives the menu layer of a turn-based tactics game on a full-screen canvas: the title menu, the
     * in-battle command menus, item use, equip and discard, and the town shop. Every menu shares one
     * cursor (menuCursor) and one label array (menuItems), and each handler reads the cursor, changes
     * Unit's static game state, and then sets screenState so the next frame shows the right screen.
     * Two-step choices keep the first pick in pickedRow while a second use/cancel or buy/cancel menu
     * reuses the cursor. Inventory lists are built by walking the 25 item rows in order, and the
     * confirming action finds its item by walking them in the same order again.
     */
    /**
     * Holds all state in static fields, so each handler works on the single shared game session rather
     * than on a screen instance.
     */


    /**
     * When canAttack is false the menu has no attack entry, so every cursor position shifts up one
     * action: cursor 0 then yields nextState 1 (Unit.actionState 5) instead of 0 (Unit.actionState 3).
     */
    private static void handleMainChoice() {
        int nextState = 0;

        switch (menuCursor) {
            case 0:
                nextState = canAttack ? 0 : 1;
                break;
            case 1:
                nextState = canAttack ? 1 : 2;
                break;
            case 2:
                nextState = canAttack ? 2 : 3;
                break;
            case 3:
                nextState = 3;
        }

        switch (nextState) {
            case 0:
                Unit.actionState = 3;
                // A target is activated only if one exists, but Unit.actionState 3 is set either way.
                Unit target = findNearestEnemy();
                if (target != null) {
                    Unit.focus(target);
                }

                returnToMenu();
                return;
            case 1:
                Unit.actionState = 5;
                returnToMenu();
                return;
            case 2:
                Unit.actionState = 7;
                returnToMenu();
                return;
            case 3:
                Unit.actionState = 0;
                // Position 3 always ends the unit's turn whatever canAttack is, because it is the
                // last entry in both layouts.
                gainAfterAction();
                returnToMenu();
                return;
            default:
        }
    }

    private static void handleSkillChoice() {
        // With skillsUsable off, the command menu closes. A unit with more than one move left goes
        // back to the map in Unit.actionState 1, and any other unit gets the main menu.
        if (!skillsUsable) {
            menuCursor = 0;
            if (Unit.activeUnit.actionPoints > 1) {
                Unit.actionState = 1;
                returnToMenu();
            } else {
                showShortActionMenu();
            }

            return;
        }

        // Disabled entries ignore selection and leave the menu open; enabled ones map the cursor
        // to a skill index through findSkillId.
        if (!skillEnabled[menuCursor]) {
            return;
        } else {
            Unit.actionState = 6;
            selectedSkill = (byte) findSkillId(
                    menuCursor, Unit.activeUnit.classId, Unit.activeUnit.level);
            returnToMenu();
        }
    }

    private static void handleItemChoice() {
        switch (menuCursor) {
            case 0:
                Unit.actionState = 8;
                returnToMenu();
                return;
            case 1:
                Unit.actionState = 9;
                returnToMenu();
                return;
            case 2:
                Unit.actionState = 10;
                returnToMenu();
                return;
            default:
        }
    }

    private static void openUseMenu() {
        // A null menuItems means the held-items list was empty, so confirming has nothing to act
        // on and returns to Unit.actionState 7.
        if (menuItems != null) {
            // The list position is saved before the cursor is reused for the use/cancel prompt
            // that useItem later reads.
            pickedRow = menuCursor;
            menuCursor = 0;
            menuItems = new String[2];
            menuItems[0] = "\u4f7f\u7528";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            screenState = 58;
        } else {
            Unit.actionState = 7;
            returnToMenu();
        }
    }

    /**
     * The equip list shows the unit's equipped items first, then equippable inventory items. For
     * example, with 2 equipped and cursor 3, canEquip(jobId, 1) checks the second equippable
     * inventory item. It returns false and resets the cursor when the item is not allowed for the
     * unit's job.
     */
    private static boolean openEquipMenu() {
        int equippedCount = 0;

        for (int slot = 0; slot < 3; ++slot) {
            // Equipment is stored per job in row job - 1, with three slots per row.
            if (Unit.equipment[Unit.activeUnit.id - 1][slot] != 0) {
                ++equippedCount;
            }
        }

        if (equippedCount != 0 && menuCursor < equippedCount || canEquip(Unit.activeUnit.classId, menuCursor - equippedCount)) {
            menuItems = new String[2];
            if (equippedCount != 0 && menuCursor < equippedCount) {
                menuItems[0] = "\u5378\u4e0b";
            } else {
                menuItems[0] = "\u88c5\u5907";
            }

            menuItems[1] = "\u53d6\u6d88";
            pickedRow = menuCursor;
            menuCursor = 0;
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            return true;
        } else {
            menuCursor = 0;
            return false;
        }
    }

    // Checks whether the given job may equip the index-th equippable item held in the inventory.
    private static boolean canEquip(int jobId, int index) {
        int found = 0;
        int itemId = 0;

        for (int i = 0; i < 25; ++i) {
            if (Unit.itemTable[i][0] != 0 && Unit.itemCounts[i] > 0) {
                if (index == found) {
                    itemId = i;
                    break;
                }

                ++found;
            }
        }

        if (Unit.itemTable[itemId][1] == 0) {
            return true;
        }

        if (Unit.itemTable[itemId][1] == 1) {
            return jobId == 0 || jobId == 4 || jobId == 5;
        }

        if (Unit.itemTable[itemId][1] == 2) {
            return jobId == 2 || jobId == 3;
        }

        if (Unit.itemTable[itemId][1] == 3) {
            return jobId == 1;
        }

        if (Unit.itemTable[itemId][1] == 4) {
            return jobId == 4;
        }

        if (Unit.itemTable[itemId][1] == 5) {
            return jobId != 2 && jobId != 3;
        }

        return false;
    }

    /**
     * Counts every held item, in the same order as the list from showMessage, to find the picked
     * row. A row whose column 2 equals 99 cannot be discarded, so the method returns without
     * opening the prompt.
     */
    private static void openDiscardMenu() {
        if (menuItems != null) {
            pickedRow = menuCursor;
            menuCursor = 0;
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemCounts[i] > 0) {
                    if (position == pickedRow) {
                        if (Unit.itemTable[i][2] == 99) {
                            return;
                        }
                        break;
                    }

                    ++position;
                }
            }

            menuItems = new String[2];
            menuItems[0] = "\u629b\u5f03";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            screenState = 60;
        } else {
            Unit.actionState = 7;
            returnToMenu();
        }
    }

    /**
     * Cursor 0 is the use option. Only consumables (column 0 equal to 0) are counted when matching
     * pickedRow, one unit of the item is removed, and columns 3 and 4 are added to hp and mp.
     * Both results are capped at the maximum, so healing 50 at hp 90 of 100 gives 100.
     */
    private static void useItem() {
        int itemIndex;
        if (menuCursor == 0) {
            itemIndex = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemTable[i][0] == 0 && Unit.itemCounts[i] > 0) {
                    if (itemIndex == pickedRow) {
                        itemIndex = i;
                        --Unit.itemCounts[i];
                        break;
                    }

                    ++itemIndex;
                }
            }

            Unit.activeUnit.hp += Unit.itemTable[itemIndex][3];
            if (Unit.activeUnit.hp > Unit.activeUnit.maxHp) {
                Unit.activeUnit.hp = Unit.activeUnit.maxHp;
            }

            Unit.activeUnit.mp += Unit.itemTable[itemIndex][4];
            if (Unit.activeUnit.mp > Unit.activeUnit.maxMp) {
                Unit.activeUnit.mp = Unit.activeUnit.maxMp;
            }
        }

        Unit.actionState = 8;
        returnToMenu();
    }

    /**
     * A single position counter runs through both loops, so it numbers entries in the same order
     * as openEquipMenu: equipped slots first, then inventory rows.
     */
    private static void equipItem() {
        if (menuCursor == 0) {
            int position = 0;

            byte entry;
            int i;
            for (i = 0; i < 3; ++i) {
                if ((entry = Unit.equipment[Unit.activeUnit.id - 1][i]) != 0) {
                    if (position == pickedRow) {
                        // Unequipping returns the item to the inventory and removes its attack and
                        // defense bonuses (columns 5 and 6), so the bonuses always match what is
                        // worn.
                        ++Unit.itemCounts[entry];
                        Unit.equipment[Unit.activeUnit.id - 1][i] = 0;
                        Unit.activeUnit.attackBonus -= Unit.itemTable[entry][5];
                        Unit.activeUnit.defenseBonus -= Unit.itemTable[entry][6];
                        return;
                    }

                    ++position;
                }
            }

            for (i = 0; i < 25; ++i) {
                if ((entry = Unit.itemTable[i][0]) != 0 && Unit.itemCounts[i] > 0) {
                    if (position == pickedRow) {
                        byte oldItem;
                        // Column 0 is a 1-based slot number, so a value of 2 fills slot index 1.
                        // Any item already in that slot is swapped back to the inventory, and its
                        // bonuses are removed before the new ones are added.
                        if ((oldItem = Unit.equipment[Unit.activeUnit.id - 1][entry - 1]) != 0) {
                            ++Unit.itemCounts[oldItem];
                            Unit.activeUnit.attackBonus -= Unit.itemTable[oldItem][5];
                            Unit.activeUnit.defenseBonus -= Unit.itemTable[oldItem][6];
                        }

                        --Unit.itemCounts[i];
                        Unit.equipment[Unit.activeUnit.id - 1][entry - 1] = (byte) i;
                        Unit.activeUnit.attackBonus += Unit.itemTable[i][5];
                        Unit.activeUnit.defenseBonus += Unit.itemTable[i][6];
                        return;
                    }

                    ++position;
                }
            }
        }

    }

    /**
     * Finds the row by the same held-items order as showMessage and removes one unit only when
     * cursor 0 (discard) was confirmed. Cancelling skips the removal but still returns to
     * Unit.actionState 10.
     */
    private static void discardItem() {
        if (menuCursor == 0) {
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemCounts[i] > 0) {
                    if (position == pickedRow) {
                        --Unit.itemCounts[i];
                        break;
                    }

                    ++position;
                }
            }
        }

        Unit.actionState = 10;
        returnToMenu();
    }

    /**
     * Key codes 50, 52, 54 and 56 are the digit keys 2, 4, 6 and 8 in MIDP. Up/left moves back and
     * wraps from the first entry to the last; down/right moves forward and wraps from the last
     * entry back to 0.
     */
    private static void moveCursorByKey() {
        switch (lastKey) {
            case 1:
            case KEY_NUM5:
                handleSelect();
                return;
            case KEY_NUM2:
            case KEY_NUM4:
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = (byte) (menuItems.length - 1);
                    return;
                }
                break;
            case KEY_NUM6:
            case KEY_NUM8:
                ++menuCursor;
                if (menuCursor == menuItems.length) {
                    menuCursor = 0;
                    return;
                }
            default:
        }
    }

    /**
     * The title menu adds entries only when they apply: continue items when canContinue is true,
     * and load when hasSavedGame is true. Everything after them shifts down. With neither flag,
     * the order is 0 new game, 1 help, 2 about, 3 requestExit. With both, it is 0 continue, 1 state
     * 26, 2 state 8, 3 new game, 4 load, 5 help, 6 about, 7 requestExit.
     */
    private static void handleSelect() {
        switch (menuCursor) {
            case 0:
                if (canContinue) {
                    screenState = 4;
                } else {
                    // The title image is dropped and a collection is requested before loading, to
                    // free memory for the level data.
                    background = null;
                    System.gc();
                    startNewGame();
                }
                return;
            case 1:
                if (canContinue) {
                    screenState = 26;
                    menuCursor = 0;

                    Unit unit;
                    // Screen state 26 is entered before the lookup, so if no unit matches
                    // Unit.goalTextId the menu labels are not rebuilt.
                    if ((unit = Unit.findById(Unit.goalTextId)) == null) {
                        return;
                    }

                    String[] names = new String[1];
                    names[0] = unit.text;
                    showMenu(-1, -1, -1, -1, names, null, -1, -1, -1, -1, null);
                } else if (hasSavedGame) {
                    background = null;
                    System.gc();
                    loadGame();
                } else {
                    showHelp();
                }
                return;
            case 2:
                if (canContinue) {
                    screenState = 8;
                    loadStep = 0;
                } else if (hasSavedGame) {
                    showHelp();
                } else {
                    showAbout();
                }
                return;
            case 3:
                if (canContinue) {
                    background = null;
                    System.gc();
                    startNewGame();
                } else if (hasSavedGame) {
                    showAbout();
                } else {
                    requestExit();
                }
                return;
            case 4:
                if (canContinue) {
                    if (hasSavedGame) {
                        background = null;
                        System.gc();
                        loadGame();
                    } else {
                        showHelp();
                    }
                } else {
                    requestExit();
                }
                return;
            case 5:
                if (hasSavedGame) {
                    showHelp();
                } else {
                    showAbout();
                }
                return;
            case 6:
                if (hasSavedGame) {
                    showAbout();
                } else {
                    requestExit();
                }
                return;
            case 7:
                requestExit();
            default:
        }
    }

    /**
     * The town menu runs in the order buy, sell, equip/status, leave. The sell entry reuses the
     * held-items list, passing a message that appears only when the inventory is empty.
     */
    private static void handleTownChoice() {
        if (menuCursor == 0) {
            showBuyList();
        } else if (menuCursor == 1) {
            screenState = 15;
            showHeldItems("\u6ca1\u6709\u7269\u54c1\u53ef\u51fa\u552e");
        } else if (menuCursor == 2) {
            openStatus();
        } else if (menuCursor == 3) {
            screenState = 13;
            menuItems = new String[2];
            menuItems[0] = "\u79bb\u5f00";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        }

        menuCursor = 0;
    }

    /**
     * Counts only active, visible allies, in the same order as openStatus lists them, so the
     * cursor picks the matching unit; the screen always moves to state 19.
     */
    private static void selectStatusUnit() {
        int position = 0;
        Enumeration units = Unit.units.elements();

        while (units.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) units.nextElement()).active == false || unit.visible == false || unit.team != 0) {
                continue;
            }

            if (position == menuCursor) {
                Unit.activeUnit = unit;
                showEquipableItems();
                break;
            }

            ++position;
        }

        screenState = 19;
    }

    /**
     * The leave-town prompt: cursor 0 ends the town phase by setting phase 5 and activating the
     * unit found by index 1. Cursor 1 cancels back to the town menu.
     */
    private static void handleLeaveChoice() {
        if (menuCursor == 0) {
            Unit.phase = 5;
            Unit.activeUnit = Unit.findById(1);
            Unit.focus(Unit.activeUnit);
            returnToMenu();
        } else if (menuCursor == 1) {
            openTownMenu();
        }

        menuCursor = 0;
    }

    /**
     * Rows with column 2 at or below currentLevel are for sale. A pick is refused (the method
     * returns with no change) unless gold covers the price in column 7 and the count is at most
     * 98, so buying one more never takes the count past 99.
     */
    private static void openBuyMenu() {
        if (menuItems != null) {
            pickedRow = menuCursor;
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemTable[i][2] <= currentLevel) {
                    if (position == pickedRow) {
                        if (Unit.gold >= Unit.itemTable[i][7] && Unit.itemCounts[i] <= 98) {
                            break;
                        }
                        return;
                    }

                    ++position;
                }
            }

            screenState = 16;
            menuCursor = 0;
            menuItems = new String[2];
            menuItems[0] = "\u8d2d\u4e70";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        } else {
            openTownMenu();
        }
    }

    private static void buyItem() {
        if (menuCursor == 0) {
            int position = 0;

            // Uses the same tier filter and order as showBuyList, so pickedRow names the same
            // row the player confirmed.
            for (int i = 0; i < 25; ++i) {
                if (Unit.itemTable[i][2] <= currentLevel) {
                    if (position == pickedRow) {
                        ++Unit.itemCounts[i];
                        Unit.gold -= Unit.itemTable[i][7];
                        break;
                    }

                    ++position;
                }
            }
        }

        // Rebuilds the list after a purchase so the descriptions show the updated gold.
        showBuyList();
        menuCursor = 0;
    }

    /**
     * The same held-items walk as openDiscardMenu; items with column 2 equal to 99 cannot be sold,
     * so choosing one does nothing.
     */
    private static void openSellMenu() {
        if (menuItems != null) {
            pickedRow = menuCursor;
            menuCursor = 0;
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemCounts[i] > 0) {
                    if (position == pickedRow) {
                        if (Unit.itemTable[i][2] == 99) {
                            return;
                        }
                        break;
                    }

                    ++position;
                }
            }

            screenState = 17;
            menuItems = new String[2];
            menuItems[0] = "\u51fa\u552e";
            menuItems[1] = "\u53d6\u6d88";
            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        } else {
            openTownMenu();
        }
    }

    private static void sellItem() {
        if (menuCursor == 0) {
            int position = 0;

            for (int i = 0; i < 25; ++i) {
                if (Unit.itemCounts[i] > 0) {
                    if (position == pickedRow) {
                        --Unit.itemCounts[i];
                        // Credits the sell price from column 8, which is separate from the buy
                        // price in column 7.
                        Unit.gold += Unit.itemTable[i][8];
                        break;
                    }

                    ++position;
                }
            }
        }

        // Rebuilding the held-items list refreshes counts and gold; the message string shows only
        // if the last item was sold.
        showHeldItems("\u6ca1\u6709\u7269\u54c1\u53ef\u51fa\u552e");
        screenState = 15;
        menuCursor = 0;
    }

    private static void openTownMenu() {
        screenState = 12;
        menuItems = new String[4];
        menuItems[0] = "\u8d2d\u4e70";
        menuItems[1] = "\u51fa\u552e";
        menuItems[2] = "\u88c5\u5907";
        menuItems[3] = "\u79bb\u5f00";
        showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        menuCursor = 0;
    }

    /**
     * Makes two passes over Unit.units: the first counts active, visible allies to size the array,
     * and the second fills in job and class text for each.
     */
    private static void openStatus() {
        System.out.println(
                "==========================================================");
        screenState = 18;
        int count = 0;
        Enumeration units = Unit.units.elements();

        Unit unit;
        while (units.hasMoreElements()) {
            if ((unit = (Unit) units.nextElement()) != null && unit.active && unit.visible && unit.team == 0) {
                ++count;
            }
        }

        menuItems = new String[count];
        int index = 0;
        units = Unit.units.elements();

        while (units.hasMoreElements()) {
            if ((unit = (Unit) units.nextElement()).active == false
                    || unit.visible == false || unit.team != 0) {
                continue;
            }

            menuItems[index] = new StringBuffer().append(Unit.nameOf(unit.id).toString()).append("\n  ").append(Unit.className(unit.classId)).toString();
            ++index;
            if (index == menuItems.length) {
                break;
            }
        }

        showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        menuCursor = 0;
    }

    /**
     * When no row is at or below currentLevel, menuItems becomes null and a single message box is
     * drawn. Its origin is a quarter of the screen and its size is half, so 128x128 gives a 64x64
     * box at (32, 32).
     */
    private static void showBuyList() {
        screenState = 14;
        int count = 0;

        int index;
        for (index = 0; index < 25; ++index) {
            if (Unit.itemTable[index][2] <= currentLevel) {
                ++count;
            }
        }

        if (count == 0) {
            menuItems = null;
            menuDescriptions = new String[1];
            menuDescriptions[0] = "\u6ca1\u6709\u7269\u54c1\u53ef\u8d2d\u4e70";
            showMenu(-1, -1, -1, -1, null, null, screenWidth >> 2,
                    screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, menuDescriptions);
        } else {
            menuItems = new String[count];
            menuDescriptions = new String[count];
            index = 0;

            for (int item = 0; item < 25; ++item) {
                if (Unit.itemTable[item][2] <= currentLevel) {
                    menuItems[index] = Unit.itemNames[item];
                    menuDescriptions[index] = new StringBuffer().append(
                            Unit.itemDescriptions[item].toString()).append("\n\u4e70\u4ef7:").append(Unit.itemTable[item][7]).append("\n\u8d27\u5e01:").append(Unit.gold).toString();
                    ++index;
                }
            }

            showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, menuDescriptions);
        }
    }

    /**
     * Builds the held-items list with counts and sell-price descriptions; the
     * text argument is shown only when no item has a positive count.
     */
    private static void showHeldItems(String text) {
        int count = 0;

        int index;
        for (index = 0; index < 25; ++index) {
            if (Unit.itemCounts[index] > 0) {
                ++count;
            }
        }

        if (count == 0) {
            menuItems = null;
            menuDescriptions = new String[1];
            menuDescriptions[0] = text;
            showMenu(-1, -1, -1, -1, null, null, screenWidth >> 2,
                    screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, menuDescriptions);
        } else {
            menuItems = new String[count];
            menuDescriptions = new String[count];
            menuCounts = new byte[count];
            index = 0;

            for (int item = 0; item < 25; ++item) {
                if (Unit.itemCounts[item] > 0) {
                    menuItems[index] = Unit.itemNames[item];
                    // Column 2 equal to 99 marks an item that cannot be sold or discarded, so its
                    // description has no price, matching the checks in openSellMenu and
                    // openDiscardMenu.
                    if (Unit.itemTable[item][2] != 99) {
                        menuDescriptions[index] = new StringBuffer().append(
                                Unit.itemDescriptions[item].toString()).append("\n\u5356\u4ef7:").append(Unit.itemTable[item][8]).append("\n\u8d27\u5e01:").append(Unit.gold).toString();
                    } else {
                        menuDescriptions[index] = new StringBuffer().append(
                                Unit.itemDescriptions[item].toString()).append("\n\u4e0d\u53ef\u51fa\u552e\u6216\u629b\u5f03").toString();
                    }

                    menuCounts[index] = Unit.itemCounts[item];
                    ++index;
                }
            }

            showMenu(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1,
                    menuDescriptions);
        }
    }

    /**
     * Starts a fresh run at tier 1 with 20 gold. Level data is cleared before Unit.initBattle, and
     * screenState 3 with loadStep 0 starts the loading sequence.
     */
    private static void startNewGame() {
        resumeUnitId = 1;
        currentLevel = 1;
        battleOutcome = 1;
        Unit.phase = 4;
        clearLevelData();
        battleTurn = 0;
        loadStep = 0;
        screenState = 3;
        Unit.actionState = 0;
        Unit.initBattle();
        Unit.goalTextId = 51;
        Unit.gold = 20;
    }

    private static void clearLevelData() {
        BattleEffect.effects.removeAllElements();
        Unit.units.removeAllElements();
        BattleEffect.popups.removeAllElements();
        Unit.rangeMap = null;
        Unit.mapLayer = null;
        System.gc();
    }

    /**
     * Raises the tier and clears the level. Gold grows by 20 when stageNumber is 2 to 20, by 10
     * above 20, and not at all at 1 or below; for example, stage 21 gives +10.
     */
    private static void nextLevel() {
        Unit.goalTextId = 51;
        Unit.turnCount = 0;
        ++currentLevel;
        // the bonus below is paid for the stage now being loaded
        Unit.stageNumber = currentLevel;
        clearLevelData();
        battleOutcome = 1;
        Unit.phase = 4;
        battleTurn = 0;
        loadStep = 0;
        screenState = 3;
        Unit.actionState = 0;
        if (Unit.stageNumber > 1) {
            if (Unit.stageNumber <= 20) {
                Unit.gold += 20;
            } else {
                Unit.gold += 10;
            }
        }

    }

    /**
     * readSaveRecord runs before the level is cleared and restores resumeUnitId and currentLevel;
     * loadPrevSave is set for the loading sequence that screenState 3 starts.
     */
    private static void loadGame() {
        if (!hasSavedGame) {
            return;
        }

        Unit.goalTextId = 51;
        loadPrevSave = true;
        readSaveRecord();
        battleOutcome = 1;
        Unit.phase = 4;
        clearLevelData();
        battleTurn = 0;
        loadStep = 0;
        screenState = 3;
    }

    private static void showHelp() {
        screenState = 10;
        showTextForm("\u5e2e\u52a9",
                "\u6e38\u620f\u7b80\u4ecb\uff1a\n\u5728\u8fdc\u53e4\u7684\u795e\u9b54\u65f6\u4ee3\uff0c\u5149\u4e4b\u5973\u795e\u9732\u831c\u8389\u4e1d\u4e3a\u4e86\u5bf9\u6297\u6df7\u6c8c\u795e\u5361\u5965\u65af\uff0c\u96c6\u7ed3\u4e86\u6240\u6709\u529b\u91cf\u953b\u5236\u4e86\u5723\u5251\u3002\u5386\u6765\u53ea\u6709\u5149\u4e4b\u5973\u795e\u6240\u9009\u53d6\u7684\u52c7\u58eb\u624d\u6709\u8d44\u683c\u5728\u4e16\u754c\u5371\u96be\u7684\u65f6\u5019\u62e5\u6709\u5b83\uff0c\u5bf9\u6297\u9b54\u5251\u201c\u963f\u9c81\u54c8\u8428\u6258\u201d\u2026\u2026\n\n\u64cd\u4f5c\u65b9\u5f0f\uff1a\n2:\u4e0a 4:\u5de6 6:\u53f3 8:\u4e0b 5:\u653b\u51fb\n\u6309#\u952e\u5207\u6362\u89d2\u8272\n\u8f6e\u5230\u6211\u65b9\u56de\u5408\u65f6\u53ef\u4ee5\u6309\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355\u3002\u4e0a\u9762\u6709\u4fdd\u5b58\u548c\u8bfb\u53d6\u7b49\u9009\u9879\u3002\u4e5f\u53ef\u4ee5\u67e5\u770b\u80dc\u5229\u6761\u4ef6\u3002\n\n\u4f7f\u7528\u89c4\u5219\uff1a\n\u5355\u673a\u6e38\u620f");
    }

    private static void showAbout() {
        screenState = 10;
        showTextForm("\u5173\u4e8e",
                "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1\n\u6837\u4f8b\u516c\u53f8\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@publisher.example\n\u66f4\u591a\u8d44\u8baf\u8bf7\u767b\u9646\nwww.studio.example");
    }

    /**
     * Replaces the canvas with a form whose only command is type 3 (Command.CANCEL). Its events go
     * to GameMIDlet.commandListener, not to this class.
     */
    private static void showTextForm(String title, String text) {
        Form form = new Form(title);
        backCommand = new Command("\u8fd4\u56de", Command.CANCEL, 1);
        form.append(text);
        form.addCommand(backCommand);
        form.setCommandListener(GameMIDlet.commandListener);
        Display.getDisplay(midlet).setCurrent(form);
    }

    /**
     * Returns true when no unit is selected or when aiStep reports false, and in that case
     * also sets the unit's actionPoints to 1. It returns false only when aiStep reports true.
     */
    private static boolean stepActiveUnit() {
        if (Unit.activeUnit == null) {
            return true;
        } else {
            boolean updated;
            if (!(updated = aiStep(Unit.activeUnit))) {
                Unit.activeUnit.actionPoints = 1;
            }

            return !updated;
        }
    }

    private static void returnToMenu() {
        screenState = 4;
        menuCursor = 0;
    }

    private static void readSaveRecord() {
        // Only the first two bytes of record 2 are used. On any failure, including a missing store
        // (it is opened without being created) or a record longer than the buffer, the zeroed
        // buffer sets both levels to 0.
        byte[] data = new byte[3];

        try {
            recordStore = RecordStore.openRecordStore("fantastic40", false);
            recordStore.getRecord(2, data, 0);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Closes the store on error so it is not left open.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }

        resumeUnitId = data[0];
        currentLevel = data[1];
    }

    private static void endTeamTurn() {
        // Resets the team's actions before advancing the turn by 10.
        resetTeamForTurn(true);
        runNextTurn(10);
    }

    /*
     * Runs a turn-based tactics battle on a full-screen canvas: a worker thread in run() paces frames,
     * takes at most one queued event code per frame into lastKey, and calls updateFrame, which
     * dispatches on screenState. Key handlers and the mode switches move the game between modes through
     * setMode or by assigning screenState directly. The turn logic (runNextTurn, findReadyUnit,
     * processStartOfTurn, resetTeamForTurn) works on the shared lists Unit.units and
     * BattleEffect.effects and on battleTurn, which says which side may act. The paint helpers draw
     * text panels and unit stats from Unit.eventUnit. All state is static, so every method reads and
     * writes the same single copy.
     */
    /**
     * Canvas, command listener and frame thread in one class; its instance methods only handle
     * visibility and the loop, and everything else is static.
     */


    /**
     * Ends the active unit's action: it cannot move again this turn, it regains power if it has
     * not reached its cap, and the turn passes to the next ready unit after a 10-tick delay.
     */
    private static void gainAfterAction() {
        Unit actor;
        (actor = Unit.activeUnit).actionPoints = 0;
        int gained;
        if ((gained = gainGradually(actor)) != 0) {
            showMessage(new StringBuffer().append(Unit.nameOf(actor.id)).append(" \u6cd5+").append(gained).toString());
        }
        runNextTurn(10);
    }

    /**
     * Adds a fixed step to mp without going past maxMp, and returns the step size, or 0
     * when the unit is already at its cap.
     */
    private static int gainGradually(Unit actor) {
        int gained = 0;
        if (actor.mp < actor.maxMp) {
            int rate = 4;
            // Team 0 units whose unitData row has 20 in column 2 regain 6 per step instead of 4;
            // actor.id must be at least 1 because it is used one-based.
            if (actor.team == 0 && Unit.unitData[actor.id - 1][2] == 20) {
                rate = 6;
            }
            // Capped step: with mp 18, maxMp 20 and rate 4, mp becomes 20 and the
            // method still returns 4.
            if (actor.mp + rate > actor.maxMp) {
                actor.mp = actor.maxMp;
            } else {
                actor.mp += rate;
            }
            return rate;
        }
        return 0;
    }

    /**
     * Picks the next unit of the side in battleTurn that can act, searching forward from the
     * active unit and wrapping around. If nobody is left, it rotates battleTurn, runs
     * start-of-turn upkeep and refills moves for the new side.
     */
    private static void runNextTurn(int delay) {
        cursorUnitDirty = true;
        // The side that was acting, kept before battleTurn may change; the announcement below is
        // chosen from this value, not from the new side.
        byte team = battleTurn;
        int activePos;
        Unit next;
        // When the active unit is no longer in the list (indexOf gives -1), the search runs over
        // the whole list instead of starting after its position.
        if ((activePos = Unit.units.indexOf(Unit.activeUnit)) < 0 && (next = findReadyUnit(0, Unit.units.size(), team)) != null) {
            recomputePath(next);
            pushEvent(next, delay);
            return;
        }
        // Searches after the active unit first, then from the start up to and including it, so the
        // active unit itself is checked last.
        if ((next = findReadyUnit(activePos + 1, Unit.units.size(), team)) == null) {
            next = findReadyUnit(0, activePos + 1, team);
        }
        if (next == null) {
            // Nobody on this side can act any more: hand the turn to the next side.
            if (battleTurn == 0) {
                battleTurn = 2;
            } else if (battleTurn == 1) {
                battleTurn = 0;
            } else if (battleTurn == 2) {
                battleTurn = 1;
            }
            // Upkeep and the move refill both read battleTurn, so they must run after the rotation
            // above to act on the incoming side.
            processStartOfTurn();
            resetTeamForTurn(false);
            if (team == 2) {
                showMessage("轮到敌方");
            } else if (team == 1) {
                Unit.turnCount++;
                showMessage(new StringBuffer().append("轮到我方\n第").append(Unit.turnCount).append("回合").toString());
            }
        }
        // After a side change next is still null, so no unit event is pushed by this call.
        if (next != null) {
            recomputePath(next);
            pushEvent(next, delay);
        }
    }

    /**
     * Returns the first unit in [start, end) that is alive (state 0), active, on the given team
     * and has at least 2 moves left. For teams 1 and 2, a candidate also needs a target from
     * findSkillTarget.
     */
    private static Unit findReadyUnit(int start, int end, byte team) {
        Unit found = null;
        for (int i = start; i < end; i++) {
            Unit u;
            // A unit at 1 move has already stepped or turned and failed a step, so it does not
            // count as ready.
            if ((u = (Unit) Unit.units.elementAt(i)).state != 0 || !u.active || u.team != team || u.actionPoints < 2) {
                continue;
            }
            found = u;
            // Teams other than 1 and 2 are returned without a target check.
            if (found.team != 1 && found.team != 2) {
                return found;
            }
            // The target is stored on the unit even when it is null, so the field always reflects
            // the latest search.
            Unit enemy = findSkillTarget(found);
            found.target = enemy;
            if (enemy != null) {
                return found;
            }
            // No target in reach: the unit rests and regains some power instead.
            found.actionPoints = 0;
            // Same capped step of 4 as gainGradually but without the team-0 bonus: mp 17
            // with maxMp 19 ends at 19.
            if (found.mp < found.maxMp) {
                if (found.mp + 4 > found.maxMp) {
                    found.mp = found.maxMp;
                } else {
                    found.mp += 4;
                }
            }
            // Cleared so the loop moves on and the method returns null when no later unit
            // qualifies; units passed over this way keep their actionPoints of 0.
            found = null;
        }
        return found;
    }

    /**
     * Counts down the timed effects on every living, active unit of the side in battleTurn,
     * undoing a buff's stat change when its counter reaches 1. For each buff still running it
     * queues a floating label and a unit effect. The returned delay is the tick after all labels
     * are shown.
     */
    private static int processStartOfTurn() {
        int delay;
        byte team = battleTurn;
        // Start tick of the first label; each label after it is 10 ticks later, and the count runs
        // across all units, not per unit.
        delay = 20;
        Enumeration en = Unit.units.elements();
        while (en.hasMoreElements()) {
            BattleEffect eff;
            Unit u;
            if ((u = (Unit) en.nextElement()).state != 0 || !u.active || u.team != team) {
                continue;
            }
            // The attack buff keeps its +5 until the counter reaches 1, which removes the 5 and
            // clears it; larger counts only tick down.
            if (u.attackBuff >= 1) {
                if (u.attackBuff == 1) {
                    u.attack -= 5;
                    u.attackBuff = 0;
                } else {
                    u.attackBuff--;
                }
            }
            // The defense buff lowers defense by 1 on each tick above 1, and clears at 1 without a
            // stat change.
            if (u.defenseBuff >= 1) {
                if (u.defenseBuff == 1) {
                    u.defenseBuff = 0;
                } else {
                    u.defenseBuff--;
                    u.defense--;
                }
            }
            // The hp effect takes 5 hp on each tick above 1 and clears at 1.
            if (u.curseTurns >= 1) {
                if (u.curseTurns == 1) {
                    u.curseTurns = 0;
                } else {
                    u.curseTurns--;
                    u.hp -= 5;
                }
            }
            // A positive moveBuff raises maxActionPoints by 2 for its duration and a negative one lowers
            // it by 2; reaching 1 or -1 undoes that change and resets the counter to 0.
            if (u.moveBuff >= 1) {
                if (u.moveBuff == 1) {
                    u.maxActionPoints -= 2;
                    u.moveBuff = 0;
                } else {
                    u.moveBuff--;
                }
            }
            if (u.moveBuff <= -1) {
                if (u.moveBuff == -1) {
                    u.maxActionPoints += 2;
                    u.moveBuff = 0;
                } else {
                    u.moveBuff++;
                }
            }
            if (u.stunTurns >= 1) {
                u.stunTurns--;
            }
            if (u.sleepTurns >= 1) {
                u.sleepTurns--;
            }
            // Effect type 4 is queued once per unit that still has any buff running after the
            // countdown.
            if (u.attackBuff > 0 || u.curseTurns > 0 || u.moveBuff != 0 || u.defenseBuff > 0) {
                eff = new BattleEffect((byte) 4, delay, 0);
                eff.actor = u;
                BattleEffect.effects.addElement(eff);
            }
            // Each running buff gets a label made as an inactive type-4 Unit, so it is stored in
            // Unit.units, plus an effect of type 3 on the label and an effect of type 1 on the
            // unit, both starting at the same delay.
            if (u.attackBuff > 0) {
                Unit floatLabel;
                (floatLabel = new Unit((byte) 4)).tileX = u.tileX;
                floatLabel.tileY = u.tileY;
                // Tiles are 16 pixels, so pixel position is tile index shifted left by 4: tile 3
                // gives pixel 48.
                floatLabel.pixelX = floatLabel.tileX << 4;
                floatLabel.pixelY = floatLabel.tileY << 4;
                floatLabel.text = "\u653b +5";
                floatLabel.active = false;
                Unit.units.addElement(floatLabel);
                (eff = new BattleEffect((byte) 3, delay, 0)).actor = floatLabel;
                eff.phase = 0;
                BattleEffect.effects.addElement(eff);
                eff = new BattleEffect((byte) 1, delay, 4);
                eff.actor = u;
                BattleEffect.effects.addElement(eff);
                // Example: one unit with both attack and hp buffs gets labels at ticks 20 and 30,
                // and the method returns 40 + 15 = 55.
                delay += 10;
            }
            if (u.curseTurns > 0) {
                Unit floatLabel;
                (floatLabel = new Unit((byte) 4)).tileX = u.tileX;
                floatLabel.tileY = u.tileY;
                floatLabel.pixelX = floatLabel.tileX << 4;
                floatLabel.pixelY = floatLabel.tileY << 4;
                floatLabel.text = "\u4f53 -5";
                floatLabel.active = false;
                Unit.units.addElement(floatLabel);
                (eff = new BattleEffect((byte) 3, delay, 0)).actor = floatLabel;
                eff.phase = 0;
                BattleEffect.effects.addElement(eff);
                eff = new BattleEffect((byte) 1, delay, 4);
                eff.actor = u;
                BattleEffect.effects.addElement(eff);
                delay += 10;
            }
            if (u.moveBuff != 0) {
                Unit floatLabel;
                (floatLabel = new Unit((byte) 4)).tileX = u.tileX;
                floatLabel.tileY = u.tileY;
                floatLabel.pixelX = floatLabel.tileX << 4;
                floatLabel.pixelY = floatLabel.tileY << 4;
                if (u.moveBuff > 0) {
                    floatLabel.text = "\u79fb +1";
                }
                if (u.moveBuff < 0) {
                    floatLabel.text = "\u79fb -1";
                }
                floatLabel.active = false;
                Unit.units.addElement(floatLabel);
                (eff = new BattleEffect((byte) 3, delay, 0)).actor = floatLabel;
                eff.phase = 0;
                BattleEffect.effects.addElement(eff);
                eff = new BattleEffect((byte) 1, delay, 4);
                eff.actor = u;
                BattleEffect.effects.addElement(eff);
                delay += 10;
            }
            if (u.defenseBuff > 0) {
                Unit floatLabel;
                (floatLabel = new Unit((byte) 4)).tileX = u.tileX;
                floatLabel.tileY = u.tileY;
                floatLabel.pixelX = floatLabel.tileX << 4;
                floatLabel.pixelY = floatLabel.tileY << 4;
                floatLabel.text = "\u9632 +1";
                floatLabel.active = false;
                Unit.units.addElement(floatLabel);
                (eff = new BattleEffect((byte) 3, delay, 0)).actor = floatLabel;
                eff.phase = 0;
                BattleEffect.effects.addElement(eff);
                eff = new BattleEffect((byte) 1, delay, 4);
                eff.actor = u;
                BattleEffect.effects.addElement(eff);
                delay += 10;
            }
        }
        delay += 15;
        attacked = true;
        return delay;
    }

    /**
     * Acts on every living unit of battleTurn's side, active or not. With canGain false it refills
     * actionPoints to maxActionPoints; with true it gives units that still had moves one power step and then
     * zeroes their moves.
     */
    private static void resetTeamForTurn(boolean canGain) {
        byte team = battleTurn;
        Enumeration en = Unit.units.elements();
        while (en.hasMoreElements()) {
            Unit u;
            if ((u = (Unit) en.nextElement()).state == 0 && u.team == team) {
                if (!canGain) {
                    u.actionPoints = u.maxActionPoints;
                    continue;
                }
                // Any unit with actionPoints above 0 counts, including one at 1 after moving, so a
                // partly used turn still earns the step.
                if (u.actionPoints > 0) {
                    gainGradually(u);
                }
                u.actionPoints = 0;
            }
        }
    }

    /**
     * Handler run each frame while screenState is 101; after the wait gate it picks a follow-up
     * screen from lastKey or resultCode.
     */
    public static final void onFireKey() {
        // Input is swallowed until waitTicks passes 450, counting one per call here and one per
        // drawSpinner paint, so the gate lasts about 226 frames.
        if (waitTicks <= 450) {
            waitTicks++;
            return;
        }
        // Event code 2 wins over resultCode: it resets the game context and shows the pause text
        // in mode 102.
        if (lastKey == 2) {
            gameContext.reset();
            // Page size in lines is (screenHeight - 40) / lineHeight; with screenHeight 128 and a
            // 14-pixel lineHeight that is 88 / 14 = 6.
            setWrappedText(GameContext.pauseText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
            setMode((byte) 102);
            return;
        }
        if (resultCode == 999) {
            return;
        }
        // resultCode -1 shows the pause text, 0 goes to mode 8, 99 shows the exit text; 999 and
        // any other value do nothing.
        switch (resultCode) {
            case -1:
                setWrappedText(GameContext.pauseText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                setMode((byte) 102);
                break;
            case 0:
                setMode((byte) 8);
                return;
            case 99:
                setWrappedText(GameContext.exitText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                setMode((byte) 102);
                return;
            default:
                break;
        }
    }

    /**
     * Handler run each frame while screenState is 104; after the same wait gate, event code 2 resets
     * the context and enters mode 4.
     */
    public static final void onOkKey() {
        if (waitTicks <= 450) {
            waitTicks++;
            return;
        }
        if (lastKey == 2) {
            gameContext.reset();
            setMode((byte) 4);
        }
    }

    /**
     * Event codes 1 and 53 open mode 104 at page 0; codes 50 and 56 toggle yesSelected; other codes
     * are ignored.
     */
    public static final void onMenuKey() {
        if (lastKey != 1 && lastKey != 53) {
            if (lastKey == 50 || lastKey == 56) {
                yesSelected = !yesSelected;
            }
            return;
        }
        marqueeOffset = 0;
        setMode((byte) 104);
    }

    /**
     * Codes 1 and 53 enter mode 4; code 56 scrolls the wrapped text forward and code 50 scrolls it
     * back, both within bounds.
     */
    public static final void onDownKey() {
        if (lastKey != 1 && lastKey != 53) {
            if (lastKey == 56) {
                // The last page starts at wrappedLines.length - linesPerPage: with 10 lines and a
                // 6-line page, textScroll stops at 4. wrappedLines must have been set by
                // setWrappedText first.
                if (textScroll < wrappedLines.length - linesPerPage) {
                    textScroll++;
                    return;
                }
            } else if (lastKey == 50 && textScroll > 0) {
                textScroll--;
            }
            return;
        }
        setMode((byte) 4);
    }

    /**
     * Same scrolling for codes 56 and 50; codes 1 and 53 switch to mode 101, and code 2 enters
     * mode 4 only when GameContext.Sprite is 2.
     */
    public static final void onNavigateKey() {
        if (lastKey == 56) {
            if (textScroll < wrappedLines.length - linesPerPage) {
                textScroll++;
                return;
            }
        } else if (lastKey == 50) {
            if (textScroll > 0) {
                textScroll--;
                return;
            }
        } else {
            if (lastKey == 1 || lastKey == 53) {
                setMode((byte) 101);
                return;
            }
            if (lastKey == 2 && GameContext.Sprite == 2) {
                setMode((byte) 4);
            }
        }
    }

    /**
     * Changes screenState, first preparing the screens that need it: 101 and 104 create the game
     * context if it is missing and start it with 1 or 0, and 103 wraps the help text.
     */
    public static final void setMode(byte mode) {
        // Re-requesting the current mode returns here, so the context is not restarted and
        // loadStep is not reset.
        if (screenState == mode) {
            return;
        }
        switch (mode) {
            case 101:
                if (gameContext == null) {
                    gameContext = new GameContext();
                }
                gameContext.start(1);
                break;
            case 103:
                setWrappedText(GameContext.helpText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                break;
            case 104:
                if (gameContext == null) {
                    gameContext = new GameContext();
                }
                gameContext.start(0);
                break;
            default:
                break;
        }
        // Each new mode starts with loadStep at 0.
        loadStep = 0;
        screenState = mode;
    }

    /**
     * Wraps text to lineWidth pixels with the shared font and resets scrolling to the top. x is
     * stored as textTop and lineCount as the page size.
     */
    public static final void setWrappedText(String text, int lineWidth, int x, int y, int lineCount) {
        textTop = x;
        linesPerPage = lineCount;
        textScroll = 0;
        wrappedLines = null;
        wrappedLines = wrapText(text, font, lineWidth);
    }

    /**
     * One game step in three passes over screenState. The first pass runs the mode's frame logic. The
     * second, only for event codes 2 and 35, confirms the current mode and may change screenState.
     * The third runs the handler for the mode that is now set.
     */
    private static void updateFrame() {
        boolean modeHandled = true;
        switch (screenState) {
            case 0:
                System.out.println("before flowLogo...");
                loadSplashStep();
                return;
            case 1:
                loadNextStage();
                return;
            case 2:
                if (repaintFull) {
                    repaintFull = false;
                }
                moveCursorByKey();
                return;
            case 3:
                advanceState();
                return;
            case 4:
            case 7:
                if (repaintFull) {
                    repaintFull = false;
                }
                updateTurn();
                return;
            case 8:
                saveNextStep();
                return;
            case 9:
                loadStageData();
                return;
            case 10:
                return;
            case 11:
                nextStep();
                return;
            case 21:
                System.out.println("MODE_game_choose!!!");
                selectItem();
                return;
            case 22:
                updateFocus();
                return;
            case 23:
                advanceScript();
                return;
            case 24:
                if (lastKey == KEY_NUM5 || lastKey == 1) {
                    openTownMenu();
                }
                return;
            // Modes 101 to 105 drive the key handlers each frame and then fall through to the
            // passes below.
            case 101:
                onFireKey();
                break;
            case 102:
                onDownKey();
                break;
            case 103:
                onNavigateKey();
                break;
            case 104:
                onOkKey();
                break;
            case 105:
                onMenuKey();
                break;
            default:
                // Any other mode is a list menu: handleKey moves its cursor and gives -1 until 5
                // chooses a row, which becomes menuCursor; -1 skips the third pass.
                menuCursor = (byte) handleKey(lastKey);
                if (menuCursor == -1) {
                    modeHandled = false;
                }
                break;
        }
        // Because this pass can reassign screenState, the third pass may run a different mode's
        // handler in the same frame: mode 12 becomes 13 here and handleLeaveChoice runs at once.
        if (lastKey == 2 || lastKey == KEY_POUND) {
            switch (screenState) {
                case 5:
                    if (Unit.actionState == 1) {
                        Unit.actionState = 0;
                    }
                    Unit.centerOn(Unit.activeUnit.tileX, Unit.activeUnit.tileY);
                    returnToMenu();
                    break;
                case 6:
                    screenState = 4;
                    break;
                case 12:
                    screenState = 13;
                    menuItems = new String[2];
                    menuItems[0] = "\u79bb\u5f00";
                    menuItems[1] = "\u53d6\u6d88";
                    showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
                    menuCursor = 0;
                    break;
                case 13:
                    openTownMenu();
                    break;
                case 14:
                    openTownMenu();
                    break;
                case 15:
                    openTownMenu();
                    break;
                case 16:
                    showBuyList();
                    break;
                case 17:
                    // Selling with nothing to sell shows a message and drops back to mode 15, so
                    // openSellMenu runs in the third pass.
                    showHeldItems("没有物品可出售");
                    screenState = 15;
                    break;
                case 18:
                    openTownMenu();
                    break;
                case 19:
                    openStatus();
                    break;
                case 20:
                    screenState = 19;
                    showEquipableItems();
                    break;
                case 52:
                    // Cancel the move: put the active unit back where it started.
                    menuCursor = 0;
                    Unit.activeUnit.tileX = savedTileX;
                    Unit.activeUnit.tileY = savedTileY;
                    Unit.activeUnit.pixelX = Unit.activeUnit.tileX << 4;
                    Unit.activeUnit.pixelY = Unit.activeUnit.tileY << 4;
                    // Moves are refilled to maxActionPoints as though the unit had not moved this turn.
                    Unit.activeUnit.actionPoints = Unit.activeUnit.maxActionPoints;
                    Unit.finishMove(Unit.activeUnit);
                    Unit.actionState = 0;
                    returnToMenu();
                    break;
                case 53:
                case 54:
                    // A unit with 1 or 0 moves left cannot step again, so the main menu opens
                    // instead of move mode.
                    if (Unit.activeUnit.actionPoints <= 1) {
                        showShortActionMenu();
                        break;
                    }
                    Unit.actionState = 1;
                    returnToMenu();
                    break;
                case 55:
                case 56:
                case 57:
                    Unit.actionState = 7;
                    returnToMenu();
                    break;
                case 58:
                    Unit.actionState = 8;
                    returnToMenu();
                    break;
                case 59:
                    Unit.actionState = 9;
                    returnToMenu();
                    break;
                case 60:
                    Unit.actionState = 10;
                    returnToMenu();
                    break;
                default:
                    break;
            }
        }
        if (!modeHandled) {
            return;
        }
        switch (screenState) {
            case 5:
                handleBattleInput();
                return;
            // Mode 6 is turned into 4 by a confirm above, so handleSelect only runs on frames
            // without code 2 or 35.
            case 6:
                handleSelect();
                break;
            case 12:
                handleTownChoice();
                return;
            case 13:
                handleLeaveChoice();
                return;
            case 14:
                openBuyMenu();
                return;
            case 15:
                openSellMenu();
                return;
            case 16:
                buyItem();
                return;
            case 17:
                sellItem();
                return;
            case 18:
                selectStatusUnit();
                return;
            // Mode 19 with no menu reopens the status screen; when openEquipMenu reports a choice,
            // mode 20 applies it on the next frame.
            case 19:
                if (menuItems == null) {
                    openStatus();
                    return;
                }
                if (openEquipMenu()) {
                    screenState = 20;
                    return;
                }
                break;
            // Choice 0 equips the item; either way the inventory menu is shown again in mode 19.
            case 20:
                if (menuCursor == 0) {
                    equipItem();
                }
                screenState = 19;
                showEquipableItems();
                return;
            case 26:
                screenState = 4;
                return;
            case 52:
                handleMainChoice();
                return;
            case 53:
                handleSkillChoice();
                return;
            case 54:
                handleItemChoice();
                return;
            case 55:
                openUseMenu();
                return;
            // Mode 56 follows the same pattern as 19 but moves to 59, which equips on choice 0 and
            // then sets action mode 9.
            case 56:
                if (menuItems == null) {
                    Unit.actionState = 7;
                    returnToMenu();
                    return;
                }
                if (openEquipMenu()) {
                    screenState = 59;
                    return;
                }
                break;
            case 57:
                openDiscardMenu();
                return;
            case 58:
                useItem();
                return;
            case 59:
                if (menuCursor == 0) {
                    equipItem();
                }
                Unit.actionState = 9;
                returnToMenu();
                return;
            case 60:
                discardItem();
                return;
            default:
                break;
        }
    }

    /**
     * Queues two type-2 effects on the unit in the new direction, starting at ticks 0 and 2.
     */
    private static void addTurnEffect(Unit actor, byte newDir) {
        BattleEffect eff = new BattleEffect((byte) 2, 0, actor, newDir, 0, 1);
        BattleEffect.effects.addElement(eff);
        eff = new BattleEffect((byte) 2, 2, actor, newDir, 0, 1);
        BattleEffect.effects.addElement(eff);
    }

    // Turns the active unit towards dir, or steps it one tile that way when it already faces it.
    private static int moveUnit(byte dir) {
        Unit actor;
        // A unit not facing dir only turns; this costs no moves and returns 1.
        if ((actor = Unit.activeUnit).facing != dir) {
            addTurnEffect(actor, dir);
            return 1;
        }
        byte nx = actor.tileX;
        byte ny = actor.tileY;
        // Directions: 0 up, 1 right, 2 down, 3 left, in tile steps; other values leave the target
        // on the unit's own tile.
        switch (dir) {
            case 0:
                ny--;
                break;
            case 1:
                nx++;
                break;
            case 2:
                ny++;
                break;
            case 3:
                nx--;
                break;
            default:
                break;
        }
        // A step needs a passable target tile and at least 2 moves, and it costs 2.
        if (canStep(nx, ny, dir) && actor.actionPoints >= 2) {
            BattleEffect eff = new BattleEffect((byte) 2, 0, Unit.activeUnit, dir, 1, 4);
            BattleEffect.effects.addElement(eff);
            actor.actionPoints -= 2;
            // A unit that spends its last moves is left at 1, not 0: findReadyUnit still skips it,
            // but resetTeamForTurn still counts it as having moves. Example: 4 moves, step to 2,
            // step to 0, then set to 1.
            if (actor.actionPoints == 0) {
                actor.actionPoints = 1;
            }
            return 2;
        }
        // A blocked or out-of-moves step plays the turn effect and leaves the unit at 1 move; the
        // method returns 0.
        addTurnEffect(actor, dir);
        actor.actionPoints = 1;
        return 0;
    }

    /**
     * Marks the canvas hidden so the frame loop stops updating and painting; the remaining checks
     * have no effect.
     */
    protected final void hideNotify() {
        hidden = true;
        if (!paused) {
            return;
        }
        if (!firstLaunch) {
            return;
        }
    }

    /**
     * Asks for a full redraw on return; modes 2, 4 and 7 clear the flag on their next frame.
     */
    protected final void showNotify() {
        hidden = false;
        repaintFull = true;
    }

    /**
     * Frame loop: while the canvas is visible, each pass handles one event, updates, repaints
     * synchronously and then sleeps until the next frame.
     */
    public final void run() {
        while (!exitRequested) {
            long updateStart = System.currentTimeMillis();
            if (!hidden) {
                // At most one queued event is taken per frame.
                if (keyQueue.size() > 0) {
                    lastKey = ((Integer) keyQueue.firstElement()).intValue();
                    keyQueue.removeElementAt(0);
                }
                updateFrame();
                // Cleared before painting, so no code that runs after this line sees the event
                // code.
                lastKey = 0;
                repaint();
                // serviceRepaints blocks until paint has finished, so drawing never overlaps the
                // next update.
                serviceRepaints();
                System.gc();
            }
            // Aims for a 60 ms frame: an update taking 5 ms sleeps 55 ms, but one taking 20 ms
            // would leave 40 ms, which is under 50, so it sleeps 30 ms.
            frameWait = 60L - (System.currentTimeMillis() - updateStart);
            if (frameWait < 50L) {
                frameWait = 30L;
            }
            try {
                // wait must hold the monitor of lock; the timeout ends it, and any exception is
                // ignored.
                synchronized (lock) {
                    lock.wait(frameWait);
                }
            } catch (Exception ex) {
            }
        }
        // Reached only after exitRequested is set.
        midlet.exitGame();
    }

    /**
     * Clears the screen to white, then draws the centred logo image for stage 1 or a centred
     * shadowed caption for stage 2; other stages show only white.
     */
    private static void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (splashStep) {
            case 1:
                // Subtraction binds tighter than >>, so this is (screen - image) / 2: a 64-pixel
                // image on a 128-pixel screen lands at 32.
                g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                return;
            case 2:
                {
                    String str = "\u793a\u4f8b\u5de5\u4f5c\u5ba4";
                    int strWidth = font.stringWidth(str);
                    drawOutlinedString(g, str, screenWidth - strWidth >> 1, (screenHeight >> 1) - 10, 16773632, 9317129);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws a two-line stats panel for the given unit at the top or bottom of the screen; a null
     * unit draws nothing.
     */
    private static void paintUnitInfo(Graphics g, Unit info) {
        if (info == null) {
            return;
        }
        // A large clip removes any clip left by earlier drawing so the panel is not cut off.
        g.setClip(0, 0, 1000, 1000);
        int top = 0;
        int ty = 0;
        if (alignBottom) {
            drawPanel(g, 1, infoPanelY, screenWidth - 4, infoPanelHeight);
            top = infoPanelY + 4;
            ty = infoPanelY + lineHeight + 3;
        } else {
            drawPanel(g, 1, 0, screenWidth - 4, infoPanelHeight);
            top = 4;
            ty = lineHeight + 3;
        }
        // Levels are stored from 0, so stored level 4 is shown as 5.
        String line1 = new StringBuffer().append(Unit.nameOf(info.id)).append(" \u7ea7").append(info.level + 1).append(" ").append(Unit.className(info.classId)).toString();
        String line2;
        // Team 0 units below level 12 get a fourth value: the last digit of their Unit.experience entry
        // times 10, so 37 shows 70.
        if (info.team == 0 && info.level < 12) {
            line2 = new StringBuffer().append("\u4f53").append(info.hp).append("\u6cd5").append(info.mp).append("\u653b").append(info.attack).append("\u7ecf").append(Unit.experience[info.id - 1] % 10 * 10).toString();
        } else {
            line2 = new StringBuffer().append("\u4f53").append(info.hp).append("\u6cd5").append(info.mp).append("\u653b").append(info.attack).toString();
        }
        g.setColor(16773632);
        g.drawString(line1, 8, top, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString(line2, 8, ty, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a box one pixel larger than the outline on each side and draws the outline on top; the
     * corners are square.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(1133525);
        g.fillRect(x - 1, y - 1, w + 3, h + 3);
        g.setColor(7196662);
        g.drawRect(x, y, w, h);
    }

    /**
     * Full-screen text view of Unit.eventUnit.text in white on black; text taller than the screen
     * is shifted by Unit.counter and shown without paging.
     */
    private static void paintTextScreen(Graphics g) {
        String[] pages = null;
        if ((pages = wrapText(Unit.eventUnit.text, font, screenWidth - 4)) == null) {
            return;
        }
        if (pages.length <= 0) {
            return;
        }
        g.setClip(0, 0, 1000, 1000);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int textHeight = pages.length * lineHeight;
        boolean needScroll = false;
        // Text that fits on screen is drawn from the top with no offset.
        if (textHeight > screenHeight) {
            needScroll = true;
        }
        if (needScroll) {
            // Scroll the text from below the screen to above it as the scroll position advances.
            textHeight = Unit.counter * (textHeight + screenHeight) / Unit.scrollMax - textHeight;
            // Example with 200 pixels of text, screenHeight 128 and scrollMax 100: counter 0
            // gives -200, counter 50 gives 164 - 200 = -36, counter 100 gives 128.
            g.translate(0, textHeight);
        }
        g.setColor(255, 255, 255);
        for (int i = 0; i < pages.length; i++) {
            g.drawString(pages[i], 4, i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The translate is undone so later drawing uses the normal origin.
        if (needScroll) {
            g.translate(0, -textHeight);
        }
    }

    /**
     * Two-line text box for Unit.eventUnit.text at the top or bottom of the screen, showing the
     * wrapped lines that start at Unit.lineOffset.
     */
    private static void paintTextPanel(Graphics g) {
        int boxY;
        String[] pages = null;
        // Top placement starts the box at y = 1; bottom placement uses textPanelY.
        if (!alignBottom) {
            boxY = 1;
        } else {
            boxY = textPanelY;
        }
        g.setClip(0, 0, 1000, 1000);
        Unit info;
        // A null label is drawn as an empty string.
        String label = (info = Unit.eventUnit).text;
        if (info.text == null) {
            label = "";
        }
        // Stores the wrapped line count in Unit.lineCount on every paint, so its value always
        // matches the current label and width.
        Unit.lineCount = (pages = wrapText(label, font, screenWidth - 8)).length;
        if (pages == null) {
            return;
        }
        if (pages.length <= 0) {
            return;
        }
        drawPanel(g, 1, boxY, screenWidth - 4, textPanelHeight);
        g.setColor(255, 255, 255);
        // Each of the two lines is drawn only if its index is below the line count, so the last
        // page may show a single line.
        if (alignBottom) {
            int y = boxY;
            if (Unit.lineOffset < Unit.lineCount) {
                g.drawString(pages[Unit.lineOffset], 8, y + 4, Graphics.TOP | Graphics.LEFT);
            }
            if (Unit.lineOffset + 1 < Unit.lineCount) {
                g.drawString(pages[Unit.lineOffset + 1], 8, y + 3 + lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // The top variant draws at fixed y offsets from 0 and does not use boxY.
            if (Unit.lineOffset < Unit.lineCount) {
                g.drawString(pages[Unit.lineOffset], 8, 4, Graphics.TOP | Graphics.LEFT);
            }
            if (Unit.lineOffset + 1 < Unit.lineCount) {
                g.drawString(pages[Unit.lineOffset + 1], 8, 3 + lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /*
     * Renders every screen of the game on a full-screen canvas. paint reads screenState and hands off
     * to one drawing routine: splash and wait bars, the title menu, story and text pages, a yes/no
     * prompt, a spinner, or the tile map. Most state is static and shared between routines. The map
     * painter updates camera, tile window, animation and blink counters on each call, and later steps
     * depend on those values, so it expects to be called once per frame. loadStep, wrappedLines, textScroll,
     * linesPerPage, yesSelected, marqueeOffset and waitTicks are read here and stepped by the painters
     * or set elsewhere.
     */
    // Screen layer built on Nokia's FullCanvas: picks the view to draw from the screen state
    // and draws the map, units, effects, cursor and the text screens.


    /**
     * Loading view: a background image and a red progress bar that only appears while loadStep is
     * within 0..15. The bar is 10 + fw pixels wide, where fw = 70 * loadStep / 15. At loadStep 6
     * fw is 28, so the bar is 38 px; at 15 it is 80 px. With a 128 px screen, iBarX = (128 - 91)
     * >> 1 = 18. With a 12 px font, iBarY = 94 - ((28 - 12) >> 1) = 86.
     */
    private static void drawSplashBar(Graphics g) {
        g.setColor(0x0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        final int iBarW = 70;
        int iBarY = 0, iBarX = 0, fw = 0;

        iBarY = 94 - (28 - font.getHeight() >> 1);
        iBarX = screenWidth - (iBarW + 21) >> 1;
        fw = (iBarW * loadStep) / 15;

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (loadStep >= 0) {
            g.setColor(0x000028);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // An image shorter than the screen is centred vertically. A taller one gets a negative
            // y, so equal amounts are cropped from its top and bottom; it is always centred
            // horizontally.
            if (screenHeight > background.getHeight()) {
                g.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(background, (screenWidth - background.getWidth()) >> 1, -((background.getHeight() - screenHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (loadStep >= 0 && loadStep < 16) {
            g.setColor(0xff0000);
            g.fillRect(iBarX, iBarY, 10 + fw, 5);
        }
    }

    /**
     * Draws a fixed status line and a bar that fills toward halfWidth pixels as loadStep climbs to
     * 15. For example, halfWidth 64 and loadStep 5 give fillWidth = 5 * 64 / 15 = 21 px.
     */
    private static void drawWaitScreen(Graphics g, String text) {
        g.setColor(0x000000);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int frameColor = 0xffffff;
        int fillColor = 0xff0000;
        int barY = halfHeight + 8;
        short barW = halfWidth;
        int fillWidth = (loadStep * barW) / 15;
        if (loadStep >= 0 && loadStep <= 15) {
            g.setColor(0xffffff);
            String status = "\u8BF7\u7B49\u5F85...";
            g.drawString(status, (screenWidth - font.stringWidth(status)) / 2, barY - font.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
            g.setColor(frameColor);
            // The white frame hugs the filled part, one pixel outside it on each side, so it grows
            // with fillWidth rather than outlining the full bar length.
            g.drawRect(((screenWidth - barW) >> 1) - 1, barY - 1, fillWidth + 1, 6);
            g.setColor(fillColor);
            g.fillRect((screenWidth - barW) >> 1, barY, fillWidth, 5);
        }
    }

    /**
     * Background fill shared by the text-based screens; it covers the whole screen but leaves the
     * clip as it is.
     */
    public static final void clearScreen(Graphics g) {
        g.setColor(0x3366);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Yes/no prompt: the title at the top, and a highlight bar behind whichever option yesSelected
     * picks (y 25 or y 50). A ticker scrolls along a black bottom strip one line high.
     */
    public final void drawConfirmPrompt(Graphics g) {
        clearScreen(g);

        g.setColor(0xFFFFFF);
        g.drawString(GameContext.title, 0, 0, 0);

        g.setColor(0x8BA5BE);
        if (yesSelected) {
            g.fillRect(0, 25, 100, lineHeight);
        } else {
            g.fillRect(0, 50, 100, lineHeight);
        }

        g.setColor(0xFFFF00);
        g.drawString("是", 0, 25, 0);
        g.drawString("否", 0, 50, 0);

        g.setColor(0x000000);
        g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);

        // scrolling ticker along the bottom line
        g.setColor(0xFFFFFF);
        // The ticker moves 2 px left per paint, starting at the right edge. It wraps once its
        // right end passes x 0. On a 128 px screen with 100 px of text, that happens when
        // marqueeOffset exceeds 228.
        marqueeOffset += 2;
        if (screenWidth - marqueeOffset + font.stringWidth(GameContext.scrollText) < 0) {
            marqueeOffset = 0;
        }
        int left = screenWidth - marqueeOffset;
        int top = screenHeight - lineHeight + 1;
        g.drawString(GameContext.scrollText, left, top, 0);
    }

    /**
     * Shows a window of wrappedLines, centred horizontally, starting at y 10 and one lineHeight apart.
     * It draws from textScroll up to linesPerPage entries and stops early at the end of the array.
     * A null wrappedLines array leaves only the cleared screen.
     */
    public final void drawTextLines(Graphics g) {
        clearScreen(g);

        if (wrappedLines == null) {
            return;
        }
        int y = 0;
        int count = wrappedLines.length;

        y = 10;
        g.setColor(0xffffff);
        for (int i = textScroll; i < textScroll + linesPerPage && i < count; i++) {
            g.drawString(wrappedLines[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }

    }

    /**
     * Busy indicator: seven grey 6 px squares on an 8 px pitch, centred in a black band across the
     * middle. A darker 8 px square marks the active one. On a 128 px screen the row spans 56 px
     * and starts at x 36.
     */
    private void drawSpinner(Graphics g) {
        g.setColor(0x0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, (screenHeight >> 1) - lineHeight, screenWidth, (lineHeight << 1) + 1);
        waitTicks++;

        final int iDotSize = 6;
        final int iMaskSize = 8;
        final int GRAY = 0xd3d3d3;
        int count = 7;
        int w = 0, x = 0;

        w = (iDotSize + 2) * count;
        x = (screenWidth - w) >> 1;

        // waitTicks rises by one per paint, so the highlighted square moves every second paint and
        // wraps after the seventh; before the gate opens onFireKey/onOkKey add one per frame too.
        int index = waitTicks / 2;
        for (int i = 0; i < count; i++) {
            g.setColor(GRAY);
            g.fillRect(x, (screenHeight >> 1) - (iDotSize >> 1), iDotSize, iDotSize);

            if (index % count == i) {
                g.setColor(0x808080);
                g.fillRect(x - 1, (screenHeight >> 1) - (iDotSize >> 1) - 1, iMaskSize, iMaskSize);
            }
            x += iMaskSize;
        }
    }

    /**
     * The view depends only on screenState; each branch returns immediately. States 3 and 10 draw
     * nothing, so the previous frame stays on screen. Unlisted states draw the map and the menu
     * overlay.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
            case 0:
                drawSplash(g);
                return;
            case 1:
                drawSplashBar(g);
                return;
            case 2:
                drawMenu(g, menuItems, menuCursor);
                return;
            case 3:
                return;
            case 4:
            case 7:
                drawMap(g);
                return;
            case 8:
                drawWaitScreen(g, "保存完毕");
                return;
            case 9:
                drawWaitScreen(g, "读取完毕");
                return;
            case 10:
                return;
            case 11:
                String str = "";
                // battleOutcome picks the ending message; any value other than 4 or 5 shows an
                // empty line on a black screen.
                if (battleOutcome == 5) {
                    str = "传说终结了.....";
                }
                else if (battleOutcome == 4) {
                    str = "游戏结束";
                }
                drawCenteredText(g, str);
                return;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                drawTownScreen(g, false);
                return;
            case 22:
                drawMap(g);
                paintTextPanel(g);
                return;
            case 23:
                paintTextScreen(g);
                return;
            case 24:
                drawTownScreen(g, true);
                return;
            case 101:
            case 104:
                drawSpinner(g);
                return;
            case 102:
                drawTextLines(g);
                return;
            case 103:
                drawTextLines(g);
                return;
            case 105:
                drawConfirmPrompt(g);
                return;
            default:
                System.out.println("paint case $default$!! ");
                drawMap(g);
                paintMenu(g);
                return;
        }
    }

    /**
     * With showIntro false, only a black screen and the menu overlay are drawn. With showIntro true, the
     * footer panel is drawn with a fixed message wrapped to screenWidth - 4. Only its first two
     * wrapped lines are shown, at infoPanelY + 4 and one lineHeight lower.
     */
    private void drawTownScreen(Graphics g, boolean showIntro) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!showIntro) {
            paintMenu(g);
            return;
        }
        final int MARGIN = 1;
        drawPanel(g, MARGIN, infoPanelY, screenWidth - 4, infoPanelHeight);
        int lineY1 = infoPanelY + 4;
        int lineY2 = infoPanelY + lineHeight + 3;
        String[] wrapped = wrapText("补充军需是战争胜负的关键因素。", font, screenWidth - 4);
        g.setColor(255, 255, 255);
        g.drawString(wrapped[0], 8, lineY1, Graphics.TOP | Graphics.LEFT);
        if (wrapped.length > 1) {
            g.drawString(wrapped[1], 8, lineY2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Title menu: a background, the selected label in outlined text at y 94, and blue arrows on
     * both sides. The background is decoded from a resource on the first call. That call paints
     * only white, and later calls show the image. A failed decode is swallowed, so background
     * stays null and the load is retried on the next paint.
     */
    private void drawMenu(Graphics g, String[] labels, byte selIdx) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (background == null) {
            try {
                byte iData[] = loadResource(2, 0x01);
                background = Image.createImage(iData, 0x00, iData.length);
                System.gc();
            } catch (Exception e) {
            }
        } else {
            g.setColor(0x000028);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (screenHeight > background.getHeight()) {
                g.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(background, (screenWidth - background.getWidth()) >> 1, -((background.getHeight() - screenHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }

        int labelWidth = font.stringWidth(labels[selIdx]);
        int labelX = (screenWidth - labelWidth) >> 1;
        drawOutlinedString(g, labels[selIdx], labelX, 94, 0xFFF200, 0x8E2B09);

        // arrows on both sides of the selected entry
        int fixedLabelWidth = font.stringWidth(mainMenuLabels[1]);
        int leftX;
        int rightX = (leftX = (screenWidth - fixedLabelWidth) >> 1) + fixedLabelWidth + 5;
        leftX -= 13;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The left triangle points left from its tip at (leftX, 98), and the right one points
        // right to (rightX + 8, 98). The colour is ARGB with full alpha, as DirectGraphics
        // expects.
        dg.fillTriangle(leftX, 98, leftX + 8, 96, leftX + 8, 100, 0xFF69A6FF);
        dg.fillTriangle(rightX, 96, rightX, 100, rightX + 8, 98, 0xFF69A6FF);
    }

    /**
     * Clears to black and draws text centred both ways from the font's measured width and height.
     */
    private static void drawCenteredText(Graphics g, String text) {
        g.setColor(0x000000);
        g.setClip(0, 0, 1000, 1000);

        g.fillRect(0, 0, screenWidth, screenHeight);

        int width = font.stringWidth(text);
        int x = (screenWidth - width) >> 1;
        int y = (screenHeight - font.getHeight()) >> 1;
        g.setColor(255, 255, 255);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Map view. It fixes the camera on the cursor, works out which tiles are visible, and draws
     * the tiles, move or target highlights, units sorted by depth, effects, the cursor, the footer
     * panel and unit info, in that order. While drawing, the graphics origin is moved by the
     * camera so that everything uses map pixel coordinates.
     */
    private static void drawMap(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int cursorPx = Unit.cursorPixelX();
        int cursorPy = Unit.cursorPixelY();
        Unit cursor = Unit.cursor;
        Unit selected = Unit.activeUnit;
        // the camera follows the cursor, or the screen centre when there is none
        if (cursor != null) {
            drawX = cursorPx;
            drawY = cursorPy;
        } else {
            drawX = halfWidth;
            drawY = halfHeight;
        }
        scrollDirX = 0;
        scrollDirY = 0;
        // Only one axis is marked as scrolling per frame, and horizontal motion wins. The marked
        // axis gets one extra tile before and after the normal window, so tiles entering during
        // the move are drawn.
        if (drawX != lastFocusX) {
            scrollDirX = 1;
        } else if (drawY != lastFocusY) {
            scrollDirY = 1;
        }
        lastFocusX = drawX;
        lastFocusY = drawY;
        // The +8 centres the 16 px tile under the focus point. With halfWidth 64 and focus x 200,
        // cameraX is 144.
        cameraX = drawX - halfWidth + 8;
        cameraY = drawY - halfHeight + 8;
        // Focus pixel to tile index (>> 4 divides by 16), pulled back by the grid offset. Focus x
        // 200 with gridOffsetX 4 gives tile 12 - 4 = 8, or 7 while scrolling. endTileX then
        // becomes 7 + gridCol + 2.
        startTileX = (drawX >> 4) - gridOffsetX;
        startTileY = (drawY >> 4) - gridOffsetY;
        startTileX -= scrollDirX;
        startTileY -= scrollDirY;
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        startPixelX = startTileX << 4;
        startPixelY = startTileY << 4;
        endTileX = startTileX + gridCol;
        endTileY = startTileY + gridRow;
        endTileX += scrollDirX << 1;
        endTileY += scrollDirY << 1;
        // An empty map returns before the origin is moved, so nothing is left translated.
        if (mapTiles.length == 0) {
            return;
        }
        if (endTileX >= mapTiles[0].length) {
            endTileX = mapTiles[0].length - 1;
        }
        if (endTileY >= mapTiles.length) {
            endTileY = mapTiles.length - 1;
        }
        // keep the camera inside the map
        if (cameraX < 0) {
            cameraX = 0;
            alignRight = true;
        } else if ((mapTiles[0].length << 4) - cameraX < screenWidth) {
            cameraX = (mapTiles[0].length << 4) - screenWidth;
            if (startTileX > 0) {
                startTileX = 0;
            }
            startPixelX = startTileX << 4;
            alignRight = false;
        } else {
            alignRight = true;
        }
        if (cameraY < 0) {
            cameraY = 0;
            alignBottom = true;
        } else if ((mapTiles.length << 4) - cameraY < screenHeight) {
            cameraY = (mapTiles.length << 4) - screenHeight;
            if (startTileY > 0) {
                startTileY = 0;
            }
            startPixelY = startTileY << 4;
            alignBottom = false;
        } else {
            alignBottom = true;
        }
        g.translate(-cameraX, -cameraY);
        drawX = startPixelX;
        drawY = startPixelY;
        // the cursor's frame flips every few paints and animates the water tiles
        if (tileAnimDelay < 0) {
            tileAnimDelay = 3;
            cursor.frame = 1 - cursor.frame;
        } else {
            tileAnimDelay--;
        }
        int row = startTileY;
        while (row <= endTileY) {
            drawX = startPixelX;
            int col = startTileX;
            while (col <= endTileX) {
                byte tile;
                // Tiles 0-3 are two two-frame pairs (0/1 and 2/3). The stored value only picks the
                // pair, and cursor.frame picks the frame: 0 or 2 on frame 1, 1 or 3 on frame 0.
                if ((tile = mapTiles[row][col]) < 4) {
                    if (cursor.frame == 1) {
                        if (tile < 2) {
                            tile = 0;
                        } else {
                            tile = 2;
                        }
                    } else if (tile < 2) {
                        tile = 1;
                    } else {
                        tile = 3;
                    }
                }
                // Tile codes 37 and up draw tile image 34 as ground, plus an overlay drawn 8 px
                // higher that reaches into the tile above.
                if (tile >= 37) {
                    g.drawImage(tileImages[34], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(overlayImage, drawX, drawY - 8, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(tileImages[tile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                col++;
                drawX += 16;
            }
            row++;
            drawY += 16;
        }
        // Move phase. rangeMap is indexed [x][y] (column-major, unlike mapTiles[row][col]) and
        // reset to -1 = unreachable. fillDistance fills it from the selected unit's tile with
        // half its actionPoints. It is rebuilt only when rangeDirty is set. Every reachable cell on
        // the whole map is drawn, not just the visible window.
        if (Unit.actionState == 2) {
            if (rangeDirty) {
                Unit.rangeMap = new byte[mapTiles[0].length][mapTiles.length];
                for (int x = 0; x < mapTiles[0].length; x++) {
                    for (int y = 0; y < mapTiles.length; y++) {
                        Unit.rangeMap[x][y] = -1;
                    }
                }
                fillDistance(selected, selected.tileX, selected.tileY, selected.actionPoints >> 1, selected.facing);
                rangeDirty = false;
            }
            g.setClip(0, 0, 1000, 1000);
            for (int x = 0; x < mapTiles[0].length; x++) {
                for (int y = 0; y < mapTiles.length; y++) {
                    if (Unit.rangeMap[x][y] >= 0) {
                        g.drawImage(rangeImage, x << 4, y << 4, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (Unit.actionState == 3 || Unit.actionState == 6 && screenState == 4) {
            g.setClip(0, 0, 1000, 1000);
            displayMoveRange(g);
        }
        Vector objects = Unit.units;
        Vector effects = new Vector<>();
        Vector units = new Vector<>();
        if (Unit.units != null) {
            int size = objects.size();
            for (int i = 0; i < size; i++) {
                Unit obj;
                // kind 0 objects are units and everything else is an effect. Effects are always
                // drawn after all units, so they appear on top of them.
                if ((obj = (Unit) objects.elementAt(i)).kind == 0) {
                    units.addElement(obj);
                } else {
                    effects.addElement(obj);
                }
            }
            // sort units by pixel y so lower ones are drawn on top
            int unitCount = units.size();
            // Selection sort by pixelY: each pass moves the largest remaining y to the end of the
            // unsorted part. For y values [48, 16, 32], the first pass moves 48 to the end, giving
            // [16, 32, 48]. Units lower on the map are drawn later. With equal y, the first unit
            // found stays the pick because the comparison is strict.
            for (int i = 0; i < unitCount - 1; i++) {
                int maxIndex = 0;
                Unit lowest = (Unit) units.elementAt(0);
                for (int j = 1; j < unitCount - i; j++) {
                    Unit other = (Unit) units.elementAt(j);
                    if (lowest.pixelY < other.pixelY) {
                        lowest = other;
                        maxIndex = j;
                    }
                }
                units.removeElementAt(maxIndex);
                units.insertElementAt(lowest, unitCount - i - 1);
            }
            g.setClip(0, 0, 1000, 1000);
            for (int i = 0; i < unitCount; i++) {
                Unit unit;
                // Units outside the tile window computed above are skipped, even if part of their
                // sprite would show.
                if ((unit = (Unit) units.elementAt(i)).visible && unit.tileX >= startTileX && unit.tileY >= startTileY && unit.tileX <= endTileX && unit.tileY <= endTileY) {
                    drawX = unit.pixelX;
                    drawY = unit.pixelY;
                    byte sprite = unit.sprite;
                    // The base image is bottom-aligned to the tile's bottom edge. The body sprite
                    // starts 8 px above the tile, and 4 px more for sprites 7 and 14.
                    g.drawImage(unitBaseImages[unit.baseSprite], drawX, drawY + 16, Graphics.BOTTOM | Graphics.LEFT);
                    spriteY = drawY - 8;
                    if (unit.sprite == 7 || unit.sprite == 14) {
                        spriteY -= 4;
                    }
                    if (unit.state == 0) {
                        // Idle units (state 0) bob down 1 px on frame 1. This applies to units of
                        // the active team, or to every unit when activeTeam is 0.
                        if ((Unit.activeTeam == 0 || Unit.activeTeam == unit.team) && cursor.frame == 1) {
                            spriteY++;
                        }
                        g.drawImage(unitImages[sprite], drawX, spriteY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(unitImages[sprite], drawX, spriteY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Any remaining stunTurns adds a marker icon (effect image 6) inset 5 px
                    // into the tile.
                    if (unit.stunTurns > 0) {
                        g.drawImage(effectImages[6], drawX + 5, drawY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            int effectCount = effects.size();
            g.setColor(255, 0, 0);
            for (int i = 0; i < effectCount; i++) {
                Unit effect;
                if ((effect = (Unit) effects.elementAt(i)).visible) {
                    // kind 3: a horizontal strip of 16 px frames. The clip shows one cell, and
                    // shifting the image left by direction * 16 selects the frame.
                    if (effect.kind == 3) {
                        drawX = effect.pixelX;
                        drawY = effect.pixelY;
                        byte sprite = effect.sprite;
                        g.setClip(drawX, drawY, 16, 16);
                        g.drawImage(effectImages[sprite], drawX - (effect.facing << 4), drawY, Graphics.TOP | Graphics.LEFT);
                    } else if (effect.kind == 4) {
                        drawX = effect.pixelX;
                        drawY = effect.pixelY;
                        int stringWidth = font.stringWidth(effect.text);
                        if (drawX > screenWidth - stringWidth) {
                            drawX -= stringWidth - 3;
                        } else {
                            drawX += 18;
                        }
                        if (drawY > screenHeight - 16) {
                            drawY -= 3;
                        } else {
                            drawY += 19;
                        }
                        g.setClip(0, 0, 1000, 1000);
                        drawOutlinedString(g, effect.text, drawX, drawY, 0xFFF200, 0x8E2B09);
                    } else if (effect.kind == 5) {
                        drawX = 0;
                        drawY = 0;
                        for (int x = 0; x < effect.widthTiles; x++) {
                            for (int y = 0; y < effect.heightTiles; y++) {
                                drawX = x + effect.tileX << 4;
                                drawY = y + effect.tileY << 4;
                                byte sprite = effect.sprite;
                                if (cursor.frame == 0) {
                                    g.setClip(drawX, drawY, 16, 16);
                                    g.drawImage(effectImages[sprite], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.setClip(drawX, drawY, 16, 16);
                                    g.drawImage(effectImages[sprite], drawX - 16, drawY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    } else if (effect.kind == 6) {
                        drawX = effect.pixelX;
                        drawY = effect.pixelY;
                        g.setClip(cameraX, cameraY, screenWidth + cameraX, screenHeight + cameraY);
                        byte sprite = effect.sprite;
                        g.drawImage(effectImages[sprite], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setClip(0, 0, 1000, 1000);
        // The cursor is drawn only on the live map (screenState 4) in phases 0, 2, 3 or 6, with no
        // battle step running and nothing blocking or busy.
        if ((Unit.actionState == 0 || Unit.actionState == 2 || Unit.actionState == 3 || Unit.actionState == 6) && battleTurn == 0 && screenState == 4 && !attacked && !Unit.busy) {
            // While a target in mode 1 exists, the normal cursor is replaced. In phase 3 the
            // target marker blinks with cursor.frame, and in other phases nothing is drawn.
            if (Unit.targetUnit != null && Unit.targetUnit.highlight == 1) {
                if (Unit.actionState == 3 && cursor.frame == 1) {
                    g.drawImage(targetImage, cursorPx, cursorPy, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // blinking cursor
                blinkCounter++;
                // With blinkPeriod 8, the cursor switches between its two images every eight
                // paints. The lifted image takes priority and is drawn 7 px higher.
                if (blinkCounter >= blinkPeriod) {
                    cursorBlink = !cursorBlink;
                    blinkCounter = 0;
                }
                if (cursorOnUnit) {
                    g.drawImage(cursorImageLifted, cursorPx, cursorPy - 7, Graphics.TOP | Graphics.LEFT);
                } else if (!cursorBlink) {
                    g.drawImage(cursorImage, cursorPx, cursorPy, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(cursorImageAlt, cursorPx, cursorPy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restores the screen origin so the panel and info text use screen coordinates.
        g.translate(cameraX, cameraY);
        g.setClip(0, 0, 1000, 1000);
        // The footer panel appears only on screens taller than 260 px. It sits at the bottom
        // unless the camera is pinned to the map's bottom edge, in which case it moves to the top.
        if (screenHeight > 260) {
            if (alignBottom) {
                drawPanel(g, 1, infoPanelY, screenWidth - 4, infoPanelHeight);
            } else {
                drawPanel(g, 1, 0, screenWidth - 4, infoPanelHeight);
            }
        }
        // Info card priority: the selected unit in phase 0, the target in phase 3, or the unit
        // under the cursor in phase 6. Each is drawn only if the unit exists.
        if (screenState == 4) {
            if (Unit.actionState == 0 && battleTurn == 0 && !attacked && hasSelection) {
                paintUnitInfo(g, Unit.activeUnit);
                return;
            }
            if (Unit.actionState == 3) {
                if (Unit.targetUnit != null) {
                    paintUnitInfo(g, Unit.targetUnit);
                    return;
                }
            } else {
                Unit hovered;
                if (Unit.actionState == 6 && (hovered = Unit.unitAt(Unit.cursor.tileX, Unit.cursor.tileY)) != null) {
                    paintUnitInfo(g, hovered);
                }
            }
        }
    }

    /**
     * Outline effect: the text is drawn four times in outlineColor, offset 1 px left, right, up
     * and down, then once in color on top. Null or empty text draws nothing and leaves the colour
     * unchanged.
     */
    private static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outlineColor) {
        if (text != null && !"".equals(text)) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    /*
     * Draws a full-screen game canvas: it shades action ranges on a 16-pixel tile grid, picks attack
     * targets, spreads move distances, and runs a scrollable text menu with an optional description
     * panel. All menu state is static, so only one menu exists at a time. initMenu sets the layout,
     * initItems wraps the items and records each item's height and start offset, and initDescription
     * wraps the descriptions. paintMenu then renders this state, and handleKey maps number keys to
     * cursor moves and description scrolling. wrapText and splitLines serve both the item list and the
     * descriptions.
     */

	
	

	
	//Highlights the tiles in range and marks the tiles the action would hit
	private static void displayMoveRange(Graphics g){
		// Shifting a tile coordinate left by 4 multiplies it by 16, giving its pixel position.
		Unit p = Unit.activeUnit;
		g.setColor(238,81,63);
		// Skill 105 shades a plus shape three tiles long on each arm. If the focus lies on one arm
		// within three tiles, that whole arm is overlaid; for example, selected (5,5) with focus
		// (3,5) marks (4,5), (3,5) and (2,5).
		if(selectedSkill == 105){
			g.fillRect(((p.tileX-1)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX+1)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY-1)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY+1)<<4),16,16);
			g.fillRect(((p.tileX-2)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX+2)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY-2)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY+2)<<4),16,16);
			g.fillRect(((p.tileX-3)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX+3)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY-3)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY+3)<<4),16,16);
			if(	(p.tileX > Unit.cursor.tileX) && (p.tileX-3 <= Unit.cursor.tileX)	&& (p.tileY == Unit.cursor.tileY)){
				g.drawImage(targetImage, (p.tileX-1) << 4, p.tileY << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, (p.tileX-2) << 4, p.tileY << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, (p.tileX-3) << 4, p.tileY << 4, Graphics.TOP | Graphics.LEFT);
			}
			else if((p.tileX < Unit.cursor.tileX) && (p.tileX+3 >= Unit.cursor.tileX)	&& (p.tileY == Unit.cursor.tileY)){
				g.drawImage(targetImage, (p.tileX+1) << 4, p.tileY << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, (p.tileX+2) << 4, p.tileY << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, (p.tileX+3) << 4, p.tileY << 4, Graphics.TOP | Graphics.LEFT);
			}
			else if((p.tileY > Unit.cursor.tileY) && (p.tileY-3 <= Unit.cursor.tileY)	&& (p.tileX == Unit.cursor.tileX)){
				g.drawImage(targetImage, p.tileX << 4, (p.tileY-1) << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, p.tileX << 4, (p.tileY-2) << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, p.tileX << 4, (p.tileY-3) << 4, Graphics.TOP | Graphics.LEFT);
			}
			else if((p.tileY < Unit.cursor.tileY) && (p.tileY+3 >= Unit.cursor.tileY)	&& (p.tileX == Unit.cursor.tileX)){
				g.drawImage(targetImage, p.tileX << 4, (p.tileY+1) << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, p.tileX << 4, (p.tileY+2) << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, p.tileX << 4, (p.tileY+3) << 4, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		byte actionRange;
		// For example, skill 103 reads Unit.skillRange[3]; skills below 100 use the unit's move
		// range.
		if(selectedSkill >= 100){
			int skillIndex = selectedSkill - 100;
			actionRange = Unit.skillRange[skillIndex];
		}
		else
			actionRange = p.attackRange;
		// Scans a square of side 2*actionRange+1 and fills the tiles within Manhattan distance actionRange,
		// so range 2 fills 13 tiles.
		for(int a = -actionRange; a <= actionRange; a++){
			for(int b = -actionRange; b <= actionRange; b++){
				// For skill 10 with status 0 and rank at least 2, only the 3x3 block around the
				// unit is filled.
				if(selectedSkill == 10 && p.classId == 0 && p.level >= 2){
					if(Math.abs(a)<=1 && Math.abs(b)<=1)
						g.fillRect(((p.tileX+a)<<4),((p.tileY+b)<<4),16,16);
				}
				else if((Math.abs(a)+Math.abs(b)) <= actionRange)
					g.fillRect(((p.tileX+a)<<4),((p.tileY+b)<<4),16,16);
			}
		}

		// The target overlay appears only when the focus is within Manhattan distance actionRange.
		if(
			(
				(Math.abs(Unit.cursor.tileX-p.tileX)+Math.abs(Unit.cursor.tileY-p.tileY)) <=
				actionRange
			)
		){
			g.drawImage(targetImage, Unit.cursor.tileX << 4, Unit.cursor.tileY << 4, Graphics.TOP | Graphics.LEFT);
			// Skill 109 overlays the focus tile and its four neighbours.
			if(selectedSkill == 109){
				g.drawImage(targetImage, (Unit.cursor.tileX-1) << 4, Unit.cursor.tileY << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, (Unit.cursor.tileX+1) << 4, Unit.cursor.tileY << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, Unit.cursor.tileX << 4, (Unit.cursor.tileY-1) << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, Unit.cursor.tileX << 4, (Unit.cursor.tileY+1) << 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(targetImage, Unit.cursor.tileX << 4, Unit.cursor.tileY << 4, Graphics.TOP | Graphics.LEFT);
			}
			else if(selectedSkill == 107){
				// Skill 107 overlays the 3x3 block centred on the focus.
				for(int a = -1; a < 2; a++){
					for(int b = -1; b < 2; b++){
						g.drawImage(targetImage, (Unit.cursor.tileX+a) << 4, (Unit.cursor.tileY+b) << 4, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}
	
	/**
	 * Calls findTarget on every offset from -3 to 4 around the selected unit and counts the hits.
	 * It returns the hit whose count equals targetIndex, or the first hit if none matches.
	 * selectedSkill is set first because findTarget receives it. canAttack records whether any hit
	 * exists.
	 */
	private static Unit findNearestEnemy(){
		Unit u = Unit.activeUnit;
		Unit enemy = null;
		int foundEnemies = 0;
		if(Unit.activeUnit.classId != 1)
			selectedSkill = 10;
		else
			selectedSkill = 12;
		search:for(int a = -3; a <= 4; a++){
			for(int b = -3; b <= 4; b++){
				Unit tmp;
				if((tmp = findTarget(u,u.tileX+a, u.tileY+b, selectedSkill)) != null){
					if(++foundEnemies == 1)
						enemy = tmp;

					// A match breaks out of the search, so foundEnemies then equals targetIndex.
					if(foundEnemies == targetIndex ){
						enemy = tmp;
						break search;
					}
				}
			}
		}
		// The reset therefore happens only when nothing matched. For example, a counter of 4 with
		// 3 targets returns the first target and sets the counter to 1.
		if(targetIndex != foundEnemies){
			targetIndex = 1;
		}
		if(foundEnemies != 0){
			canAttack = true;
		}
		else
			canAttack = false;
		
		return enemy;
	}
	
	//Spreads the remaining move points from (x, y) into Unit.rangeMap
	private static void fillDistance(Unit u, int x, int y, int moveRange, byte mountType){
		// Negative points end the recursion.
		if(moveRange < 0)
			return;
		// Stores the remaining points and then recurses into each neighbour that canStep allows
		// and that holds a lower value. A tile reached again with more points is redone, so it
		// ends up with the largest remainder. Direction bytes are 0 up, 1 right, 2 down, 3 left.
		// With 2 points, neighbours get 1 and their neighbours get 0.
		Unit.rangeMap[x][y] = (byte)moveRange;
		if(canStep(x,y-1,(byte)0) &&(Unit.rangeMap[x][y-1] < moveRange))
			fillDistance(u, x, y-1, moveRange-1, (byte)0);
		if(canStep(x+1,y,(byte)1) &&(Unit.rangeMap[x+1][y] < moveRange))
			fillDistance(u, x+1, y, moveRange-1, (byte)1);
		if(canStep(x,y+1,(byte)2) &&(Unit.rangeMap[x][y+1] < moveRange))
			fillDistance(u, x, y+1, moveRange-1, (byte)2);
		if(canStep(x-1,y,(byte)3) &&(Unit.rangeMap[x-1][y] < moveRange))
			fillDistance(u, x-1, y, moveRange-1, (byte)3);
		return;
	}
	
	/**
	 * Wraps text to max pixels, charging each char its font width plus 1, and restarts the count
	 * at an existing newline. A '\n' is inserted into the buffer before each overflowing char, and
	 * bCount shifts later inserts by the earlier ones. A final '\n' is appended before splitting,
	 * so "" gives one empty line. Returns null for null text or font.
	 */
	private static String[] wrapText(String text, Font font, int max){
		if(text == null)
			return null;
		if(font == null)
			return null;
		char[] ch;
		StringBuffer buf = new StringBuffer(text);
		int curWidth = 0;
		int lineCount = 0;
		for(int a = 0, bCount = 0; a < text.length(); a++){
			if(((ch = text.toCharArray())[a] == '\n')){
				lineCount++;
				curWidth = 0;
			}
			else if((curWidth += (font.charWidth(ch[a]) + 1)) > max){
				buf = buf.insert(a+bCount, '\n');
				lineCount++;
				bCount++;
				// The new line starts with the overflowing char's cost. With max 10 and cost 5 per
				// char, the third char reaches 15, breaks, and resets the width to 5.
				curWidth = (font.charWidth(ch[a]) + 1);
			}
		}
		buf.append('\n');
		lineCount++;
		return splitLines(buf.toString(), '\n', lineCount);
	}
	
	/**
	 * Returns at most lines pieces cut at splitChar; slots beyond the last separator stay null.
	 */
	private static String[] splitLines(String text, char splitChar, int lines){
		String[] out = new String[lines];
		int index = 0;
		for(int a = 0; a < lines; a++){
			if(	(index = text.indexOf(splitChar)) != -1)
				out[a]				= text.substring(0,index);
			else{
				out[a]				= text;
				break;
			}
			text					= text.substring(index+1);
		}
		return out;
	}
	
	
	
	/**
	 * Returns false without doing anything when toRemove is empty. Otherwise it updates each
	 * effect in toRemove whose duration is below 10000. It then drops BattleEffect.finished from
	 * BattleEffect.effects, clears finished, and returns true.
	 */
	private static boolean processPending(Vector pending, Vector running){
		if(running.isEmpty())
			return false;
		Enumeration en = running.elements();
		BattleEffect tmp;
		while(en.hasMoreElements()){
			tmp = (BattleEffect)(en.nextElement());
			if(tmp.delay >= 10000)
				continue;
			BattleEffect.update(tmp);
		}
		removeElements(BattleEffect.effects, BattleEffect.finished);
		BattleEffect.finished.removeAllElements();
		return true;
	}
	/**
	 * Vector.removeElement drops only the first equal occurrence of each element.
	 */
	private static void removeElements(Vector pending, Vector toRemove){
		Enumeration en = toRemove.elements();
		while(en.hasMoreElements()){
			pending.removeElement(en.nextElement());
		}

	}
	/**
	 * Resets the menu to its defaults: no items, the item box halfWidth wide and centred, and the
	 * description box one third of the screen high in the bottom-left corner. Subtraction binds
	 * tighter than the shift, so a 128 screen with width 64 gives a left edge of 32 and a
	 * description y of 128-42-2 = 84.
	 */
	private static void initMenu(){
		
		menuItemCount						= 0;
		
		itemHeights					= null;
		itemTops					= null;
		itemLines					= null;
		itemValues					= null;
		// scroll position
		itemScrollY						= 0;
		// height of all items
		totalItemHeight						= 0;
		// width of the item box
		itemBoxWidth						= halfWidth;
		// left side
		itemBoxX						= screenWidth-itemBoxWidth >> 1;
		
		descLines					= null;
		descWidth					= halfWidth-4;
		descHeight					= screenHeight/3;
		
		descX						= 2;
		descY						= screenHeight - descHeight - 2;
		descScrollY					= 0;
		descMaxScroll				= 0;
		selectedIndex						= 0;
	}
	/**
	 * A negative position or size keeps the default. The default box is 4/5 of the screen high and
	 * centred without descriptions, which is 102 tall at y 13 on a 128 screen. With descriptions
	 * it is 2/3 minus 7 (78) at y 2.
	 */
	private static void showMenu(int xPos, int yPos, int width, int height, String[] items, byte[] values,
	int descXPos, int descYPos, int descW, int descH, String[] descriptions){
		initMenu();
		
		// current selected item
		selectedIndex						= 0;
		
		

		if(descriptions == null){
			itemBoxHeight				= screenHeight * 4 / 5;
			itemBoxY	= screenHeight - itemBoxHeight >> 1;
		}
		else{
			itemBoxHeight				= screenHeight * 2 / 3 - 7;
			itemBoxY	= 2;
		}
		if(width >= 0)
			itemBoxWidth				= width;
		if(height >= 0)
			itemBoxHeight				= height;
		if(xPos >= 0)
			itemBoxX				= xPos;
		if(yPos >= 0)
			itemBoxY	= yPos;
		
		if(descW >= 0)
			descWidth			= descW;
		if(descH >= 0)
			descHeight			= descH;
		if(descXPos >= 0)
			descX				= descXPos;
		if(descYPos >= 0)
			descY				= descYPos;

		
		// initItems wraps to itemBoxWidth, so the width has to be set first.
		initItems(items, values);
		int totalHeight = 0;
		for(int i = 0; i < menuItemCount; i++)
			totalHeight += itemHeights[i];

		// Shrinks the box to the total item height, so short lists get no empty space.
		if(itemBoxHeight > totalHeight){
			itemBoxHeight				= totalHeight;
		}
		
		
		// Descriptions wrap to descWidth, which is final only after the overrides above.
		initDescription(descriptions);

		
	
	}
	/**
	 * Null items leave itemLines null, which makes the drawing and cursor methods skip the list.
	 */
	private static void initItems(String[] items, byte[] values){
		if(items == null){
			itemLines					= null;
			return;
		}
		menuItemCount					= items.length;
		
		itemTops					= new int[menuItemCount];
		itemHeights					= new int[menuItemCount];
		itemLines					= new String[menuItemCount][];
		
		int lineCount				= 0;
		totalItemHeight					= 0;

		// With lineHeight 14 and items wrapping to 1 and 2 lines, A becomes {14,28}, B becomes
		// {0,14}, and totalItemHeight becomes 42.
		for(int i = 0; i < menuItemCount; i++){
			itemLines[i]				= wrapText(items[i], font, itemBoxWidth);
			lineCount				= itemLines[i].length;
			itemHeights[i]				= lineCount * lineHeight;
			itemTops[i]				= totalItemHeight;
			totalItemHeight				+= itemHeights[i];
		}
		itemScrollY				= 0;

		
		// A byte table whose length differs from the item count is discarded.
		if((values != null)&&(values.length != items.length)){
			itemValues					= null;
			return;
		}
		itemValues				= values;
	}
	/**
	 * Wraps each description to descWidth, resets the selection, and recomputes the scroll limit.
	 */
	private static void initDescription(String[] descriptions){
		
		if(descriptions == null){
			descMaxScroll				= 0;
			descLines					= null;
			
			return;
		}
		descLines	= new String[ descriptions.length][];
		for(int i = 0; i < descriptions.length; i++)
		{
			descLines[i]	= wrapText(descriptions[i], font, descWidth);
		}
		
		selectedIndex					= 0;
		updateDescScroll();
	}
	private static void paintMenu(Graphics g){
		if(itemLines != null)
			drawItems(g, itemBoxX, itemBoxY,
			itemBoxWidth, itemBoxHeight);

		if(descLines != null){
			int descPos		= 0;
			
			// Falls back to the first description when selectedIndex is past the end.
			if(descLines.length > selectedIndex)
				descPos		= selectedIndex;
			drawDescription(g, descPos,
			descX, descY, descWidth, descHeight);
		}
	}
	private static void drawItems(Graphics g, int xPos, int yPos,
	int width, int height){
		// The border lies just outside the box, so the full-screen clip is set before drawing it.
		g.setClip(0,0,screenWidth,screenHeight);
		drawPanel(g,xPos-1,yPos-1,width+1,height+1);

		g.setClip(xPos,yPos,width,height);
		
		// Content starts itemScrollY pixels above the box top, so scrolling moves the text up.
		int y				= yPos - itemScrollY;
		int visibleBottom				= height + itemScrollY;
		int x				= xPos + 4;

		g.setColor(0xffffff);

		int itemTop				= 0;

		g.setFont(font);


		for(int i = 0; i < menuItemCount; i++){
			int lines				= itemLines[i].length;
			int itemHeight				= itemHeights[i];

			// Items wholly above the scroll position are skipped, but y still advances by their
			// height.
			if((itemTop + (itemHeight)) < itemScrollY){
				y				+= itemHeight;
				itemTop				+= itemHeight;
				continue;
			}
			if(itemTop > visibleBottom)
				break;

			// The selected row gets a filled bar: yellow with black text when there are several
			// items, another colour with white text when there is only one.
			if(i == selectedIndex){
				if(menuItemCount > 1){
					g.setColor(0xfff200);
				}
				else{
					g.setColor(1133525);
				}
				g.fillRect(xPos+1,y,width-2,itemHeight);
				if(menuItemCount > 1){
					g.setColor(0);
				}
				else{
					g.setColor(255,255,255);
				}
			}
			else
				g.setColor(0xffffff);
			
			for(int a = 0; a < lines; a++){

				// The item's byte value is drawn right-aligned on its first line, 3 pixels in from
				// the box edge.
				if((a == 0)&&(itemValues != null))
					g.drawString(String.valueOf(itemValues[i]), xPos + width - 3, y, Graphics.TOP | Graphics.RIGHT);
				
				g.drawString(itemLines[i][a], x, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;

			}
			
			if (i == selectedIndex) {
				g.setColor(0xffffff);
			}
			itemTop	+= itemHeight;
		}



		// The scrollbar appears only when the content is taller than the box.
		if(height < totalItemHeight)
			drawScrollbar(g, xPos, yPos,
			width, height);
	}
	/**
	 * Draws a 2-pixel track right of the box. The thumb offset is itemScrollY*height/totalItemHeight and its length
	 * is height*height/totalItemHeight+1. For example, height 78, totalItemHeight 156 and itemScrollY 39 give offset 19 and
	 * length 40. The totalItemHeight check prevents a division by zero.
	 */
	private static void drawScrollbar(Graphics g, int xPos, int yPos,
	int width, int height){
		if(totalItemHeight == 0)
			return;

		int x				= xPos+width+1;
		int y				= yPos;
		

		
		g.setClip(x-1,y-2,1+3+1,2+height+2);
		drawPanel(g,x-1,y-1,1+1+1,height+1);

		g.setClip(x,y,1+1,height);
		
		
		int thumbOffset				= ((itemScrollY*height)/totalItemHeight);
		int thumbLength				= ((height*height)/totalItemHeight)+1;

		y			+= thumbOffset;

		g.setColor(0x6dcff6);
		g.fillRect(x,y,1+1,thumbLength);
	}
	/**
	 * Resets descScrollY and sets the limit to the current description's line count times
	 * lineHeight. It uses selectedIndex's description when there are several descriptions and selectedIndex is in
	 * range; otherwise it uses the first.
	 */
	private static void updateDescScroll()
	{
		
		if((descLines == null)||(descLines.length <= 0))
			return;
		descScrollY		= 0;
		
		
		int maxScroll	= descLines[0].length;

		
		if((descLines.length > 1)&&(selectedIndex < descLines.length))
			maxScroll	= descLines[selectedIndex].length;
		maxScroll	*= lineHeight;
		descMaxScroll	= maxScroll;
	}
	private static void drawDescription(Graphics g, int index, int xPos, int yPos,
	int width, int height){

		g.setClip(0,0,screenWidth,screenHeight);
		drawPanel(g,xPos-1,yPos-1,width+1,height+1);

		g.setClip(xPos,yPos,width,height);
		
		
		int y	= yPos - descScrollY;

		int x	= xPos + 4;

		g.setColor(0xffffff);

		String[] lines	= null;

		if((descLines == null)||(index >= descLines.length)||(index < 0))
			return;

		// An entry marked unusable shows a fixed message, wrapped to descWidth, instead of its
		// description.
		if(screenState == 53){
			if(skillEnabled[selectedIndex])
				lines	= descLines[index];
			else
				lines	= wrapText("\u6cd5\u529b\u4e0d\u591f\u65e0\u6cd5\u4f7f\u7528", font, descWidth);
		}
		else
			lines	= descLines[index];
		
		if(lines == null)
			return;
		g.setFont(font);
		int lineCount	= lines.length;
		

		int textHeight	= 0;
		
		for(int a = 0; a < lineCount; a++){

			
			g.drawString(lines[a], x, y, Graphics.TOP | Graphics.LEFT);
			y		+= lineHeight;
			textHeight	+= lineHeight;
		}
		// textHeight is the total text height, which the hint compares with the box.
		drawDescHint(g,xPos, yPos, width, height, textHeight);
	}
	/**
	 * Only when the text fills or overflows the box, draws '1' top-right and '7' bottom-right in
	 * yellow. These are the keys that scroll the description. The previous colour is restored
	 * afterwards.
	 */
	private static void drawDescHint(Graphics g, int xPos, int yPos,
	int width, int height, int textHeight){
		
		if(textHeight < height){
			
			return;
		}
		int prevColor = g.getColor();
		g.setColor(0xfff200);
		
		int anchor	= Graphics.TOP | Graphics.RIGHT;
		
		g.drawString("1",xPos + width,yPos,anchor);
		
		anchor	= Graphics.BOTTOM | Graphics.RIGHT;
		
		g.drawString("7",xPos + width,yPos+height,anchor);
		
		g.setColor(prevColor);
	}
	private static void scrollDescUp(){

		// Moves 3 pixels per press; past -descHeight it wraps to the bottom, so the text cycles.
		descScrollY		-= 3;
		if(descScrollY < -descHeight)
			descScrollY		= descMaxScroll;
	}
	private static void scrollDescDown(){

		descScrollY		+= 3;
		if(descScrollY > descMaxScroll)
			descScrollY		= -descHeight;
	}
	/**
	 * Acts only when there are no items. It advances selectedIndex and returns -1, and returns 0 when items
	 * exist or the last description is reached.
	 */
	private static int selectNextDesc(){
			
		if((itemLines != null))
			return 0;
		else if(selectedIndex < (descLines.length-1)){
			selectedIndex++;
			updateDescScroll();
		}
		else 
			return 0;
		
		return -1;
	}
	/**
	 * At the top, wraps to the last item and aligns its bottom with the box bottom. A current item
	 * taller than the box whose top is still below mid-box scrolls up 3 pixels without moving the
	 * cursor. Otherwise itemScrollY is adjusted so the previous item shows, and the cursor moves.
	 */
	private static void selectPreviousItem(){
		
		if((itemLines == null))
			return;
		else if(selectedIndex <= 0){
			selectedIndex			= menuItemCount-1;
			if(menuItemCount > 1)
				itemScrollY		= (itemTops[selectedIndex]+itemHeights[selectedIndex])-itemBoxHeight;
			updateDescScroll();
			return;
		}
		else if((itemHeights[selectedIndex] >= itemBoxHeight)&&(itemTops[selectedIndex] < itemScrollY+(itemBoxHeight>>1))){
			itemScrollY -= 3;
			return;
		}
		else if(itemHeights[selectedIndex-1] > itemBoxHeight){
			if(itemScrollY > itemTops[selectedIndex-1]-(itemBoxHeight>>1)-3){
				itemScrollY = itemTops[selectedIndex]-(itemBoxHeight>>1)-3;
			}
			
		}
		else{
			
			if(itemTops[selectedIndex-1] < itemScrollY)
				itemScrollY = itemTops[selectedIndex-1];
		}
		selectedIndex--;
		updateDescScroll();
	}
	/**
	 * A current item taller than the box scrolls down 3 pixels while its bottom is below mid-box.
	 * The last item wraps to the first at offset 0. Otherwise the next item is brought into view,
	 * and then the cursor moves. For example, box 78 with the next item at B=70, A=28 and itemScrollY 0
	 * gives itemScrollY 20.
	 */
	private static void selectNextItem(){
		
		if((itemLines == null))
			return;
		else if((itemHeights[selectedIndex] > itemBoxHeight)&&(
			(itemTops[selectedIndex]+itemHeights[selectedIndex]) > (itemScrollY+(itemBoxHeight>>1)))){
			itemScrollY += 3;
			return;
		}
		else if(selectedIndex >= menuItemCount-1){
			selectedIndex			= 0;
			itemScrollY			= itemTops[selectedIndex];
			updateDescScroll();
			return;
		}
		else if(itemHeights[selectedIndex+1] >= itemBoxHeight){
			if(itemScrollY < itemTops[selectedIndex+1]-(itemBoxHeight>>1)+3)
				itemScrollY = itemTops[selectedIndex+1]-(itemBoxHeight>>1)+3;
					
		}
		else{
			if((itemTops[selectedIndex+1] + itemHeights[selectedIndex+1]) > (itemScrollY+itemBoxHeight))
				itemScrollY = itemTops[selectedIndex+1] + itemHeights[selectedIndex+1]-itemBoxHeight;
		}
		selectedIndex++;
		updateDescScroll();
	}
	/**
	 * Keys 8 and 2 move the selection, 7 and 1 scroll the description. Returns -1 except when key
	 * 5 finishes, which returns the selected index.
	 */
	private static int handleKey(int keyCode){
		switch(keyCode){
			case KEY_NUM8:
				selectNextItem();
				break;
			case KEY_NUM2:
				selectPreviousItem();
				break;
			case KEY_NUM7:
				scrollDescDown();
				break;
			case KEY_NUM1:
				scrollDescUp();
				break;
			case KEY_NUM5:
				if(selectNextDesc() == 0)
					return selectedIndex;
				break;
		}

		return -1;
	}
}
