/*
 * Serves as the game's full-screen canvas and owns its shared static state: key input, screen
 * layout, staged loading of the splash, sprite and tile images from packed resource files, tile
 * passability checks and the record store that holds saves. Key presses are mapped to keypad
 * digits, queued and signalled to a waiting thread through the `integer` lock. Loading, saving and
 * the hand-off into play are each split into numbered steps, with one step run per call, all
 * driven by the single `loadStep` counter. Each step reads one entry from a resource pack, decodes
 * it and slices it into 16-pixel-wide cells. Those cells fill the `image3` to `image6` arrays and
 * the single HUD images used for drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all methods share one copy of the state whatever instance runs.
 * `screenState` selects the current screen, and `loadStep` is reused in turn by the loading,
 * saving and state-advance sequences.
 */
public final class GameScreen extends FullCanvas implements CommandListener, Runnable {

    public static boolean exitRequested = false;
    private static Thread gameThread = null;
    private static GameMIDlet midlet;
    private static boolean flag = true;
    private static boolean keyLocked = false;
    private static byte selectedSkill = 0;
    private static int count2 = 0;
    private static int count3 = 0;
    private static int count4;
    private static boolean flag2 = false;
    private static boolean flag3 = false;
    private static boolean enabled = true;
    private static byte count5 = 0;
    private static byte count6 = 0;
    private static int count7 = 0;
    private static boolean flag5 = false;
    private static boolean flag6 = false;
    private static byte count8 = 0;
    private static byte count9 = 8;
    private static boolean flag7 = true;
    private static boolean flag8 = false;
    private static boolean flag9 = false;
    private static boolean flag10 = false;
    private static int count10 = 24;
    private static int count11 = 0;
    private static byte count13;
    // 当前画面状态
    private static int screenState = 0;
    // 最近按下的键
    private static int pressedKey = 0;
    // 按键重复的截止时间
    private static long keyRepeatTime = System.currentTimeMillis() + 3600000L;
    private static int count12 = 0;
    // 按键队列
    private static Vector keyQueue = new Vector(4);
    private static Command command = null;
    /**
     * The default of 128 only feeds the static initializers below; initLayout overwrites both
     * sizes with the real canvas size.
     */
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    private static short halfWidth;
    private static short halfHeight;
    private static byte count16;
    private static byte tileSize;
    private static byte paddingX;
    private static byte paddingY;
    private static int count17 = 0;
    private static int count18 = 0;
    private static int count19;
    private static int count20;
    private static int count21;
    private static int count22;
    private static int count23;
    private static int count24;
    private static int count25;
    private static int count26;
    private static int count27;
    private static int count28;
    private static byte b3;
    private static byte b4;
    private static final String[] string2 = {"恢复游戏", "胜利条件", "保存进度", "新游戏", "读取进度", "帮助", "关于", "退出"};
    private static final String[] string3 = {"攻击", "移动", "技能", "物品", "休息", "结束", "返回"};
    private static String[] string4;
    private static String[] description;
    private static byte[] byte0;
    /**
     * A small, plain system font; every line and menu height below is derived from its height.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * The static value adds 2 pixels of spacing, but initLayout resets lineHeight to the bare font
     * height. int8 to int12 are then recomputed from that height.
     */
    public static int lineHeight = font.getHeight() + 2;
    private static int int8 = lineHeight * 2 + 6;
    private static int int9 = screenHeight - int8;
    private static int int10 = lineHeight * 2 + 6;
    private static int int11 = screenHeight - int10;
    /**
     * Height of the main menu box: one line per string2 entry plus 6 pixels. With a 12-pixel line
     * and 8 entries that is 102, and initLayout clips it to the screen height.
     */
    private static int int12 = lineHeight * string2.length + 6;
    private static int menuWidth;
    private static byte b6 = 0;
    private static boolean flag12 = false;
    private static boolean flag13 = false;
    private static boolean flag14 = false;
    private static boolean flag15 = false;
    private static Image image;
    private static Image image2;
    private static Image[] image3 = null;
    private static Image[] image4 = new Image[15];
    private static Image[] image5 = new Image[5];
    private static Image[] image6 = new Image[9];
    private static Image image7;
    private static Image image8;
    private static Image image9;
    private static Image image10;
    private static Image image11;
    private static Image image12;
    /**
     * Map grid indexed [y][x], in the layout that readByteTable returns; canStep reads tile codes
     * from it.
     */
    private static byte[][] byte1 = (byte[][])null;
    // 启动画面加载步骤
    private static byte splashStep = 0;
    // 分步加载/保存的当前步骤
    private static byte loadStep = -1;
    /**
     * Lock object only; keyPressed notifies on it so that a thread waiting on it wakes as soon as
     * a key arrives.
     */
    private static Integer integer = new Integer(0);
    private static long timeStamp = 0L;
    private static byte b8 = 0;
    private static byte b9 = 1;
    private static byte b10;
    private static byte b11 = 0;
    /**
     * Opened and closed inside openRecords, so it is not held open afterwards.
     */
    private static RecordStore recordStore = null;
    /**
     * True when record 2 holds more than one byte, or once a save sequence has finished. At the
     * end of loading it sets b6 to 1 or 0.
     */
    private static boolean flag18 = false;
    public static GameContext gameContext = new GameContext();  // 游戏上下文
    public static int int15 = 999;
    public static boolean flag20 = false;
    public static boolean flag21 = false;
    public static boolean flag22 = false;
    public static String[] string5;
    public static int int16 = 0;
    public static int int17;
    public static int int18;
    public static int int19;
    public static int int20 = 0;
    private static int count29 = 0;
    private static int[] int22 = null;
    private static int[] int23 = null;
    private static String[][] itemLines = (String[][])null;
    private static byte[] byte2 = null;
    private static int int24 = 0;
    private static int int25 = 0;
    private static int int26 = halfWidth;
    private static int int27;
    private static int int28 = screenWidth - int26 >> 1;
    private static int int29;
    private static String[][] descLines = (String[][])null;
    private static int int30 = halfWidth - 4;
    private static int int31 = screenHeight / 3;
    private static int int32 = 2;
    private static int int33 = screenHeight - int31 - 2;
    private static int int34 = 0;
    private static int int35 = 0;
    private static int int36 = 0;
    private static boolean[] boolean0 = null;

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
        new Random();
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
    private static void enableRun() {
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
        count16 = (byte)(screenWidth / 16);
        tileSize = (byte)(screenHeight / 16);
        paddingX = (byte)(count16 >> 1);
        paddingY = (byte)(tileSize >> 1);
        lineHeight = font.getHeight();
        int8 = lineHeight * 2 + 6;
        int9 = screenHeight - int8;
        int10 = lineHeight * 2 + 6;
        int11 = screenHeight - int10;
        font.getHeight();
        int12 = lineHeight * string2.length + 6;
        // Keeps the menu box on screen when 8 lines plus the margin do not fit.
        if(int12 > screenHeight)
            int12 = screenHeight;
        // Menu width is the wider of string2[1] and half the screen, plus 16. On a 128-wide screen
        // with a short label that is 64 + 16 = 80.
        menuWidth = font.stringWidth(string2[1]);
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
        byte[][] abyte = (byte[][])null;
        try {
            // Each dimension is one unsigned byte (0–255). The rows follow, each width bytes long,
            // filled top to bottom.
            int width = inputStream.read();
            int height = inputStream.read();
            abyte = new byte[height][width];  // [高][宽]
            for(int y = 0; y < height; y++) {
                inputStream.read(abyte[y], 0, width);
            }
            inputStream.close();
        } catch(Exception _ex) { }
        return abyte;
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
        if(!isInBounds(x, y)) {
            return false;
        }

        // 检查是否有单位占用
        Unit occupant = Unit.getAt(x, y);
        if(occupant != null) {
            return false;
        }

        // 移动类型为5的单位不受地形限制
        if(Unit.selected.moveType == 5) {
            return true;
        }
        
        // 地图数据按[y][x]存放
        byte b0 = byte1[y][x];
        
        // Codes up to 7 and from 13 to 27 block every direction. Only 8–12 and codes of 28 or more
        // reach the per-direction tests.
        if(b0 <= 7) {
            return false;
        }
        
        if(b0 >= 13 && b0 <= 27) {
            return false;
        }
        
        // 按方向检查目标格的阻挡
        if(direction == 0 && (b0 == 30 || b0 == 31)) {
            return false;
        }
        if(direction == 1 && (b0 == 8 || b0 == 11)) {
            return false;
        }
        if(direction == 2) {
            if(b0 >= 8 && b0 <= 10) return false;
            if(b0 == 30 || b0 == 31) return false;
        }
        if(direction == 3 && (b0 == 10 || b0 == 12)) {
            return false;
        }
        
        // 检查相邻格的阻挡
        switch(direction) {
            case 0:
                byte b1 = byte1[y + 1][x];
                if(b1 >= 8 && b1 <= 10) return false;
                if(b1 == 30 || b1 == 31) return false;
                break;
            case 1:
                byte b2 = byte1[y][x - 1];
                if(b2 == 10 || b2 == 12) return false;
                break;
            case 2:
                byte b3 = byte1[y - 1][x];
                if(b3 == 30 || b3 == 31) return false;
                break;
            case 3:
                byte b4 = byte1[y][x + 1];
                if(b4 == 8 || b4 == 11) return false;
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
        // A null unit adds nothing and leaves Unit.selected unchanged.
        if(unit == null) {
            return;
        }
        // Overwrites the global Unit.selected as a side effect before the type-4 effect is queued.
        // Callers that rely on the previous selection must restore it.
        Unit.selected = unit;
        BattleEffect effect = new BattleEffect((byte) 4, value, 0);
        effect.target = Unit.selected;
        BattleEffect.queue.addElement(effect);
    }

    /**
     * 按格子坐标更新单位的像素坐标
     * @param units 单位队列
     */
    private static void updatePositions(Vector units) {
        int size = units.size();
        for(int i = 0; i < size; ++i) {
            // Only units with status 0 are snapped; others keep their current pixel position.
            if(((Unit)units.elementAt(i)).status == 0) {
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
        synchronized(integer) {
            integer.notify();
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if(cmd == command) {
            // With flag13 set the menu returns as screen state 6, drawn with the string4 items;
            // otherwise it returns to state 2 with the items rebuilt only.
            if(flag13) {
                screenState = 6;
                buildMenuItems();
                showMenu(-1, -1, -1, -1, string4, null, -1, -1, -1, -1, null);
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

    private static void loadStageStep() {
        long l19 = System.currentTimeMillis();
        byte[] abyte = null;
        // Step 0 loads resource 0 into image, step 1 only waits, and step 2 loads resource 2 into
        // image2. Step 3 moves to state 1 and drops image, returning before the increment and
        // delay, so splashStep stays at 3.
        switch(splashStep) {
            case 0:
                try {
                    abyte = loadResource(0, 1);
                    image = Image.createImage(abyte, 0, abyte.length);
                } catch (Exception e) {
                }
                break;

            case 2:
                try {
                    abyte = loadResource(2, 1);
                    image2 = Image.createImage(abyte, 0, abyte.length);
                    abyte = null;
                } catch (Exception e) {
                }
                break;

            case 3:
                screenState = 1;
                image = null;
                System.gc();
                return;

            default:
                break;
        }
        splashStep++;
        System.gc();
        
        // 每一步至少持续1.5秒
        long l19end = System.currentTimeMillis();
        long l20 = l19end - l19;
        // Pads each step to 1.5 seconds: a step that took 400 ms sleeps for 1100 ms, and one that
        // took longer does not sleep.
        if(l20 < 1500) {
            try {
                Thread.sleep(1500 - l20);
            } catch (Exception _ex) { }
        }
    }

    /**
     * 从资源包中读取一项数据
     * @param index 资源索引
     * @param source 1=png.pac（索引需小于表长），其余为file.pac；3、4、5分别从表长的1/4、1/2、3/4处开始计索引
     */
    private static byte[] loadResource(int index, int source) {
        byte[] abyte0;
        DataInputStream datainputstream;
        short tblLen = 0;
        
        abyte0 = null;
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
            abyte0 = new byte[table[mappingIdx]];
            datainputstream.read(abyte0, 0, table[mappingIdx]);
            
            if(is != null) {
                is.close();
            }
            
            datainputstream = null;
            System.gc();
            
        } catch(Exception exception) { }
        
        return abyte0;
    }

    /**
     * 分步加载游戏图像
     */
    private static void loadNextStage() {
        byte[] abyte0 = null;
        Image image0 = null;

        try {
            // Only steps 1, 2, 4, 6, 8, 14 and 16 do work; the other step numbers do nothing,
            // which spreads the loading over more calls. loadStep starts at -1, so the first call
            // only advances it to 0.
            switch(loadStep) {
                case 1:
                    // Sized for four strips of 8 frames plus one of 5: 4 × 8 + 5 = 37.
                    image3 = new Image[37];
                    int i = 0;
                    do {
                        if(i >= 5) {
                            break;
                        }
                        // Strips come from png.pac entries 3 to 7, with strip i filling frames i*8
                        // onward.
                        abyte0 = loadResource(3 + i, 1);
                        image0 = Image.createImage(abyte0, 0, abyte0.length);
                        buildFrameImages(image0, i);
                        ++i;
                    } while(true);
                    break;

                case 2:
                    abyte0 = loadResource(9, 1);
                    image0 = Image.createImage(abyte0, 0, abyte0.length);
                    abyte0 = null;
                    System.gc();
                    // Step 2 must run before step 6, because buildSpriteImages copies image10,
                    // which is created here.
                    buildHudImages(image0);
                    break;

                case 4:
                    abyte0 = loadResource(10, 1);
                    image9 = Image.createImage(abyte0, 0, abyte0.length);
                    abyte0 = null;
                    abyte0 = loadResource(11, 1);
                    image0 = Image.createImage(abyte0, 0, abyte0.length);
                    abyte0 = null;
                    // Slot 6 holds a whole resource image, not a slice.
                    image6[6] = image0;
                    break;

                case 6:
                    abyte0 = loadResource(8, 1);
                    image0 = Image.createImage(abyte0, 0, abyte0.length);
                    abyte0 = null;
                    System.gc();
                    buildSpriteImages(image0);
                    break;

                case 8:
                    abyte0 = loadResource(12, 1);
                    image0 = Image.createImage(abyte0, 0, abyte0.length);
                    abyte0 = null;
                    // Entry 12 fills tiles 0–7 and entry 13 fills tiles 8–14, so together they
                    // fill all 15 slots of image4.
                    buildTileImages(image0, 0);
                    abyte0 = loadResource(13, 1);
                    image0 = Image.createImage(abyte0, 0, abyte0.length);
                    abyte0 = null;
                    buildTileImages(image0, 1);
                    abyte0 = loadResource(15, 1);
                    image12 = Image.createImage(abyte0, 0, abyte0.length);
                    abyte0 = null;
                    break;

                case 14:
                    abyte0 = loadResource(14, 1);
                    image0 = Image.createImage(abyte0, 0, abyte0.length);
                    abyte0 = null;
                    buildIconImages(image0);
                    break;
                    
                // Step 16 repeats on every later call, because the increment below stops at 16.
                case 16:
                    // 全部加载完成，进入主菜单
                    flag13 = false;
                    // Selects the initial b6 from whether a save was found in openRecords or
                    // written since.
                    if(flag18) {
                        b6 = 1;
                    } else {
                        b6 = 0;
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
    private static void buildHudImages(Image image0) {
        Graphics graphics = null;
        DirectGraphics directgraphics = null;

        // Images are created with ARGB 0, so they start fully transparent. Anchor 20 is TOP|LEFT,
        // and a negative x shifts the source strip so the wanted 16-pixel column lands at 0.
        image6[7] = DirectUtils.createImage(16, 16, 0);
        graphics = image6[7].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, 0, 0, 20, 0);

        // 32 pixels wide, so it holds source columns 16–47. The next slice starts at 48.
        image6[8] = DirectUtils.createImage(32, 16, 0);
        graphics = image6[8].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -16, 0, 20, 0);

        image7 = DirectUtils.createImage(16, 16, 0);
        graphics = image7.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -48, 0, 20, 0);

        image8 = DirectUtils.createImage(16, 16, 0);
        graphics = image8.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -64, 0, 20, 0);

        image10 = DirectUtils.createImage(16, 16, 0);
        graphics = image10.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -80, 0, 20, 0);

        image11 = DirectUtils.createImage(16, 16, 0);
        graphics = image11.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -96, 0, 20, 0);
    }

    /**
     * 从一张图中切出 image6[0-5]
     */
    private static void buildSpriteImages(Image image0) {
        Graphics graphics = null;
        Image image1 = null;
        DirectGraphics directgraphics = null;

        image6[0] = DirectUtils.createImage(32, 16, 0);
        graphics = image6[0].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, 0, 0, 20, 0);

        // image6[1] 由同一小图的四个旋转方向拼成
        image6[1] = DirectUtils.createImage(64, 16, 0);
        image1 = DirectUtils.createImage(16, 16, 0);
        graphics = image1.getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -32, 0, 20, 0);
        graphics = image6[1].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image1, 0, 0, 20, 0);
        directgraphics.drawImage(image1, 16, 0, 20, 270);
        directgraphics.drawImage(image1, 32, 0, 20, 180);
        directgraphics.drawImage(image1, 48, 0, 20, 90);

        image6[2] = DirectUtils.createImage(16, 16, 0);
        graphics = image6[2].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -48, 0, 20, 0);

        image6[3] = DirectUtils.createImage(16, 16, 0);
        graphics = image6[3].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -64, 0, 20, 0);

        image6[4] = DirectUtils.createImage(32, 16, 0);
        graphics = image6[4].getGraphics();
        directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(image0, -80, 0, 20, 0);

        // Shares the image10 object rather than copying it, so it is null unless buildHudImages
        // has already run.
        image6[5] = image10;
    }

    /**
     * 把一张横排的帧图切成16×16的帧，存入 image3[part*8 ...]
     * part 为4时只取5帧，其余取8帧
     */
    private static void buildFrameImages(Image image0, int part) {
        Graphics graphics = null;
        DirectGraphics directgraphics = null;

        int frameCount = 8;
        // The last strip (part 4) has only 5 frames, so frames stop at index 36, the end of
        // image3.
        if(part == 4) {
            frameCount = 5;
        }

        for(int k = 0; k < frameCount; k++) {
            // Part 2, frame 3 lands in slot 19.
            int finalIndex = part * 8 + k;
            image3[finalIndex] = DirectUtils.createImage(16, 16, 0);
            graphics = image3[finalIndex].getGraphics();
            directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.drawImage(image0, -k * 16, 0, 20, 0);
        }
    }

    /**
     * 把一张横排的地块图切成16×24的地块，存入 image4
     * part 为1时存入8-14，否则从 part 起存8个
     */
    private static void buildTileImages(Image image0, int part) {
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
            image4[baseIndex + i] = DirectUtils.createImage(16, 24, 0);
            graphics = image4[baseIndex + i].getGraphics();
            directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.drawImage(image0, -i * 16, 0, 20, 0);
        }
    }

    /**
     * 把一张横排的图标图切成5个16×14的图标，存入 image5
     */
    private static void buildIconImages(Image image0) {
        Graphics graphics = null;
        DirectGraphics directgraphics = null;

        for(int i = 0; i < 5; i++) {
            // Icons are 16×14, cut every 16 pixels from the left.
            image5[i] = DirectUtils.createImage(16, 14, 0);
            graphics = image5[i].getGraphics();
            directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.drawImage(image0, -i * 16, 0, 20, 0);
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
                Unit.mode = 1;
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
    private static void stepState() {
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
                saveLayout();
                break;
            case 16:
                screenState = 4;
                loadStep = 0;
                flag18 = true;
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
        byte abyte0[] = new byte[1];
        try {
            // Opens the store and creates it if absent. The layout is valid only with exactly ten
            // records, read by record ID starting at 1.
            recordStore = RecordStore.openRecordStore("fantastic40", true);
            int i = recordStore.getNumRecords();
            if(i == 10) {
                // 第2条记录长度大于1时视为已有存档
                if(recordStore.getRecord(2).length <= 1) {
                    flag18 = false;
                } else {
                    flag18 = true;
                    byte abyte1[] = recordStore.getRecord(1);
                    // The first byte of record 1 sets flag: 0 gives true, and any other value
                    // gives false.
                    if(abyte1[0] == 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
            } else {
                // 记录数不对时重建存档
                flag18 = false;
                // Deleting and reopening gives an empty store, so the ten records added next get
                // IDs 1 to 10 in order.
                if(i > 0) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("fantastic40");
                    recordStore = RecordStore.openRecordStore("fantastic40", true);
                }
                // Records 1–6, 9 and 10 start as the single byte 1, while 7 and 8 get the default
                // save and progress data from Unit.
                abyte0[0] = 1;
                recordStore.addRecord(abyte0, 0, 1);
                recordStore.addRecord(abyte0, 0, 1);
                recordStore.addRecord(abyte0, 0, 1);
                recordStore.addRecord(abyte0, 0, 1);
                recordStore.addRecord(abyte0, 0, 1);
                recordStore.addRecord(abyte0, 0, 1);
                recordStore.addRecord(Unit.defaultSaveData, 0, Unit.defaultSaveData.length);
                recordStore.addRecord(Unit.defaultProgressData, 0, Unit.defaultProgressData.length);
                recordStore.addRecord(abyte0, 0, 1);
                recordStore.addRecord(abyte0, 0, 1);
            }
            // The store is closed on both paths. Any failure is swallowed after one more attempt
            // to close, leaving flag18 as it was last set.
            recordStore.closeRecordStore();
        } catch(Exception _ex) {
            if(recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch(Exception _ex2) { }
            }
        }
    }
}
