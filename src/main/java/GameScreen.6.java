/*
 * Runs a turn-based tactics battle on a full-screen canvas: a worker thread in run() paces frames,
 * takes at most one queued event code per frame into currentScene, and calls updateFrame, which
 * dispatches on gameMode. Key handlers and the mode switches move the game between modes through
 * setMode or by assigning gameMode directly. The turn logic (runNextTurn, findReadyUnit,
 * processStartOfTurn, resetTeamForTurn) works on the shared lists Unit.units and
 * BattleEffect.effects and on battleTurn, which says which side may act. The paint helpers draw
 * text panels and unit stats from Unit.infoUnit. All state is static, so every method reads and
 * writes the same single copy.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas, command listener and frame thread in one class; its instance methods only handle
 * visibility and the loop, and everything else is static.
 */
public final class GameScreen extends FullCanvas implements CommandListener, Runnable {
    /**
     * Polled once per loop pass in run(); setting it ends the loop and leads to midlet.exitGame().
     */
    public static boolean exitRequested = false;
    private static GameMIDlet midlet;
    private static boolean firstLaunch = true;
    private static boolean paused = false;
    private static int splashTicks = 0;
    private static int splashPauseTicks = 0;
    private static boolean aiPending = true;
    private static byte savedTileX = 0;
    private static byte savedTileY = 0;
    private static boolean overlayVisible = false;
    private static byte aiPlanTeam = 8;
    private static boolean turnPending = true;
    private static boolean attacked = false;
    private static boolean busy = false;
    private static byte pageCount;
    /**
     * Current mode of the screen's state machine; updateFrame branches on it every frame, and
     * setMode ignores a request for the mode already set.
     */
    private static int gameMode = 0;
    private static int turnTimer = 0;
    private static long lastUpdateTime = System.currentTimeMillis() + 3600000L;
    /**
     * Event code for the current frame only: run() loads it from sceneQueue before updateFrame and
     * sets it back to 0 right after, so key handlers see a code for exactly one frame.
     */
    private static int currentScene = 0;
    /**
     * FIFO of Integer event codes; run() removes one per frame, so several queued codes are
     * handled over several frames.
     */
    private static Vector sceneQueue = new Vector(4);
    private static Command backCommand = null;
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    private static short SCREEN_W2;
    private static short SCREEN_H2;
    private static byte TILE_SIZE;
    private static byte TILE_SHIFT;
    private static byte CAMERA_STEP;
    private static byte CAMERA_STEP2;
    private static int scrollPos = 0;
    private static int scrollBase = 0;
    private static int cameraX;
    private static int cameraY;
    private static int mapPixelW;
    private static int mapPixelH;
    private static int itemRadius;
    private static int columnSpacing;
    private static int itemMaxIndex;
    private static int itemH;
    private static int itemStartY;
    private static String[] menuHints;
    private static byte[] menuCounts;
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Text row pitch, two pixels more than the font height; all panel and page sizes below are
     * derived from it.
     */
    public static int lineHeight = font.getHeight() + 2;
    /**
     * These panel heights and positions are computed once at class load from the initial
     * screenHeight of 128, so a later change to screenHeight does not move them.
     */
    private static int textPanelHeight = lineHeight * 2 + 6;
    private static int textPanelY = screenHeight - textPanelHeight;
    private static int infoPanelHeight = lineHeight * 2 + 6;
    private static int infoPanelY = screenHeight - infoPanelHeight;
    private static byte menuChoice = 0;
    private static boolean alignBottom = false;
    private static Image logoImage;
    private static byte logoStage;
    private static byte stageFlag;
    /**
     * Monitor the frame loop waits on between frames; it must be non-null before run() reaches the
     * synchronized block.
     */
    private static Integer lock;
    /**
     * Sleep length, in milliseconds, computed for the current frame.
     */
    private static long timeCounter;
    /**
     * Side whose units may act now; runNextTurn moves it 0 to 2, 2 to 1 and 1 to 0.
     */
    private static byte battleTurn;
    public static GameContext gameContext;
    public static int resultCode;
    public static boolean hidden;
    public static boolean repaintFull;
    public static boolean showAiPlan;
    public static String[] wrappedLines;
    public static int menuPage;
    public static int textTop;
    public static int linesPerPage;
    public static int textScroll;
    /**
     * Counts calls to onFireKey and onOkKey; both ignore input until it passes 450, which takes
     * 451 calls.
     */
    public static int waitTicks;

    /**
     * Ends the active unit's action: it cannot move again this turn, it regains power if it has
     * not reached its cap, and the turn passes to the next ready unit after a 10-tick delay.
     */
    private static void gainAfterAction() {
        Unit actor;
        (actor = Unit.activeUnit).movesLeft = 0;
        int gained;
        if ((gained = gainGradually(actor)) != 0) {
            addMessage(new StringBuffer().append(Unit.typeName(actor.typeId)).append(" \u6cd5+").append(gained).toString());
        }
        runNextTurn(10);
    }

    /**
     * Adds a fixed step to gainDone without going past gainTotal, and returns the step size, or 0
     * when the unit is already at its cap.
     */
    private static int gainGradually(Unit actor) {
        int gained = 0;
        if (actor.gainDone < actor.gainTotal) {
            int rate = 4;
            // Team 0 units whose unitData row has 20 in column 2 regain 6 per step instead of 4;
            // typeId must be at least 1 because it is used one-based.
            if (actor.team == 0 && Unit.unitData[actor.typeId - 1][2] == 20) {
                rate = 6;
            }
            // Capped step: with gainDone 18, gainTotal 20 and rate 4, gainDone becomes 20 and the
            // method still returns 4.
            if (actor.gainDone + rate > actor.gainTotal) {
                actor.gainDone = actor.gainTotal;
            } else {
                actor.gainDone += rate;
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
        turnPending = true;
        // The side that was acting, kept before battleTurn may change; the announcement below is
        // chosen from this value, not from the new side.
        byte team = battleTurn;
        int activePos;
        Unit next;
        // When the active unit is no longer in the list (indexOf gives -1), the search runs over
        // the whole list instead of starting after its position.
        if ((activePos = Unit.units.indexOf(Unit.activeUnit)) < 0 && (next = findReadyUnit(0, Unit.units.size(), team)) != null) {
            resetPath(next);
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
                addMessage("轮到敌方");
            } else if (team == 1) {
                Unit.turnCount++;
                addMessage(new StringBuffer().append("轮到我方\n第").append(Unit.turnCount).append("回合").toString());
            }
        }
        // After a side change next is still null, so no unit event is pushed by this call.
        if (next != null) {
            resetPath(next);
            pushEvent(next, delay);
        }
    }

    /**
     * Returns the first unit in [start, end) that is alive (state 0), active, on the given team
     * and has at least 2 moves left. For teams 1 and 2, a candidate also needs a target from
     * findNearestTarget.
     */
    private static Unit findReadyUnit(int start, int end, byte team) {
        Unit found = null;
        for (int i = start; i < end; i++) {
            Unit u;
            // A unit at 1 move has already stepped or turned and failed a step, so it does not
            // count as ready.
            if ((u = (Unit) Unit.units.elementAt(i)).state != 0 || !u.active || u.team != team || u.movesLeft < 2) {
                continue;
            }
            found = u;
            // Teams other than 1 and 2 are returned without a target check.
            if (found.team != 1 && found.team != 2) {
                return found;
            }
            // The target is stored on the unit even when it is null, so the field always reflects
            // the latest search.
            Unit enemy = findNearestTarget(found);
            found.target = enemy;
            if (enemy != null) {
                return found;
            }
            // No target in reach: the unit rests and regains some power instead.
            found.movesLeft = 0;
            // Same capped step of 4 as gainGradually but without the team-0 bonus: gainDone 17
            // with gainTotal 19 ends at 19.
            if (found.gainDone < found.gainTotal) {
                if (found.gainDone + 4 > found.gainTotal) {
                    found.gainDone = found.gainTotal;
                } else {
                    found.gainDone += 4;
                }
            }
            // Cleared so the loop moves on and the method returns null when no later unit
            // qualifies; units passed over this way keep their movesLeft of 0.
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
            if (u.hpBuff >= 1) {
                if (u.hpBuff == 1) {
                    u.hpBuff = 0;
                } else {
                    u.hpBuff--;
                    u.hp -= 5;
                }
            }
            // A positive moveBuff raises moveMax by 2 for its duration and a negative one lowers
            // it by 2; reaching 1 or -1 undoes that change and resets the counter to 0.
            if (u.moveBuff >= 1) {
                if (u.moveBuff == 1) {
                    u.moveMax -= 2;
                    u.moveBuff = 0;
                } else {
                    u.moveBuff--;
                }
            }
            if (u.moveBuff <= -1) {
                if (u.moveBuff == -1) {
                    u.moveMax += 2;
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
            if (u.attackBuff > 0 || u.hpBuff > 0 || u.moveBuff != 0 || u.defenseBuff > 0) {
                eff = new BattleEffect((byte) 4, delay, 0);
                eff.unit = u;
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
                floatLabel.label = "\u653b +5";
                floatLabel.active = false;
                Unit.units.addElement(floatLabel);
                (eff = new BattleEffect((byte) 3, delay, 0)).target = floatLabel;
                eff.phase = 0;
                BattleEffect.effects.addElement(eff);
                eff = new BattleEffect((byte) 1, delay, 4);
                eff.unit = u;
                BattleEffect.effects.addElement(eff);
                // Example: one unit with both attack and hp buffs gets labels at ticks 20 and 30,
                // and the method returns 40 + 15 = 55.
                delay += 10;
            }
            if (u.hpBuff > 0) {
                Unit floatLabel;
                (floatLabel = new Unit((byte) 4)).tileX = u.tileX;
                floatLabel.tileY = u.tileY;
                floatLabel.pixelX = floatLabel.tileX << 4;
                floatLabel.pixelY = floatLabel.tileY << 4;
                floatLabel.label = "\u4f53 -5";
                floatLabel.active = false;
                Unit.units.addElement(floatLabel);
                (eff = new BattleEffect((byte) 3, delay, 0)).target = floatLabel;
                eff.phase = 0;
                BattleEffect.effects.addElement(eff);
                eff = new BattleEffect((byte) 1, delay, 4);
                eff.unit = u;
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
                    floatLabel.label = "\u79fb +1";
                }
                if (u.moveBuff < 0) {
                    floatLabel.label = "\u79fb -1";
                }
                floatLabel.active = false;
                Unit.units.addElement(floatLabel);
                (eff = new BattleEffect((byte) 3, delay, 0)).target = floatLabel;
                eff.phase = 0;
                BattleEffect.effects.addElement(eff);
                eff = new BattleEffect((byte) 1, delay, 4);
                eff.unit = u;
                BattleEffect.effects.addElement(eff);
                delay += 10;
            }
            if (u.defenseBuff > 0) {
                Unit floatLabel;
                (floatLabel = new Unit((byte) 4)).tileX = u.tileX;
                floatLabel.tileY = u.tileY;
                floatLabel.pixelX = floatLabel.tileX << 4;
                floatLabel.pixelY = floatLabel.tileY << 4;
                floatLabel.label = "\u9632 +1";
                floatLabel.active = false;
                Unit.units.addElement(floatLabel);
                (eff = new BattleEffect((byte) 3, delay, 0)).target = floatLabel;
                eff.phase = 0;
                BattleEffect.effects.addElement(eff);
                eff = new BattleEffect((byte) 1, delay, 4);
                eff.unit = u;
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
     * movesLeft to moveMax; with true it gives units that still had moves one power step and then
     * zeroes their moves.
     */
    private static void resetTeamForTurn(boolean canGain) {
        byte team = battleTurn;
        Enumeration en = Unit.units.elements();
        while (en.hasMoreElements()) {
            Unit u;
            if ((u = (Unit) en.nextElement()).state == 0 && u.team == team) {
                if (!canGain) {
                    u.movesLeft = u.moveMax;
                    continue;
                }
                // Any unit with movesLeft above 0 counts, including one at 1 after moving, so a
                // partly used turn still earns the step.
                if (u.movesLeft > 0) {
                    gainGradually(u);
                }
                u.movesLeft = 0;
            }
        }
    }

    /**
     * Handler run each frame while gameMode is 101; after the wait gate it picks a follow-up
     * screen from currentScene or resultCode.
     */
    public static final void onFireKey() {
        // Input is swallowed until waitTicks passes 450, counting one per call.
        if (waitTicks <= 450) {
            waitTicks++;
            return;
        }
        // Event code 2 wins over resultCode: it resets the game context and shows the pause text
        // in mode 102.
        if (currentScene == 2) {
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
     * Handler run each frame while gameMode is 104; after the same wait gate, event code 2 resets
     * the context and enters mode 4.
     */
    public static final void onOkKey() {
        if (waitTicks <= 450) {
            waitTicks++;
            return;
        }
        if (currentScene == 2) {
            gameContext.reset();
            setMode((byte) 4);
        }
    }

    /**
     * Event codes 1 and 53 open mode 104 at page 0; codes 50 and 56 toggle showAiPlan; other codes
     * are ignored.
     */
    public static final void onMenuKey() {
        if (currentScene != 1 && currentScene != 53) {
            if (currentScene == 50 || currentScene == 56) {
                showAiPlan = !showAiPlan;
            }
            return;
        }
        menuPage = 0;
        setMode((byte) 104);
    }

    /**
     * Codes 1 and 53 enter mode 4; code 56 scrolls the wrapped text forward and code 50 scrolls it
     * back, both within bounds.
     */
    public static final void onDownKey() {
        if (currentScene != 1 && currentScene != 53) {
            if (currentScene == 56) {
                // The last page starts at wrappedLines.length - linesPerPage: with 10 lines and a
                // 6-line page, textScroll stops at 4. wrappedLines must have been set by
                // setWrappedText first.
                if (textScroll < wrappedLines.length - linesPerPage) {
                    textScroll++;
                    return;
                }
            } else if (currentScene == 50 && textScroll > 0) {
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
        if (currentScene == 56) {
            if (textScroll < wrappedLines.length - linesPerPage) {
                textScroll++;
                return;
            }
        } else if (currentScene == 50) {
            if (textScroll > 0) {
                textScroll--;
                return;
            }
        } else {
            if (currentScene == 1 || currentScene == 53) {
                setMode((byte) 101);
                return;
            }
            if (currentScene == 2 && GameContext.Sprite == 2) {
                setMode((byte) 4);
            }
        }
    }

    /**
     * Changes gameMode, first preparing the screens that need it: 101 and 104 create the game
     * context if it is missing and start it with 1 or 0, and 103 wraps the help text.
     */
    public static final void setMode(byte mode) {
        // Re-requesting the current mode returns here, so the context is not restarted and
        // stageFlag is not reset.
        if (gameMode == mode) {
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
        // Each new mode starts with stageFlag at 0.
        stageFlag = 0;
        gameMode = mode;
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
     * One game step in three passes over gameMode. The first pass runs the mode's frame logic. The
     * second, only for event codes 2 and 35, confirms the current mode and may change gameMode.
     * The third runs the handler for the mode that is now set.
     */
    private static void updateFrame() {
        boolean modeHandled = true;
        switch (gameMode) {
            case 0:
                System.out.println("before flowLogo...");
                flowLogo();
                return;
            case 1:
                flowIntro();
                return;
            case 2:
                if (repaintFull) {
                    repaintFull = false;
                }
                handleMoveMenu();
                return;
            case 3:
                flowTitle();
                return;
            case 4:
            case 7:
                if (repaintFull) {
                    repaintFull = false;
                }
                handleGameInput();
                return;
            case 8:
                roundStatusDraw();
                return;
            case 9:
                initSaveGameLabel();
                return;
            case 10:
                return;
            case 11:
                flowHNewVersion();
                return;
            case 21:
                System.out.println("MODE_game_choose!!!");
                selectMapAndMonth();
                return;
            case 22:
                doAllPaint();
                return;
            case 23:
                checkMagicEffect();
                return;
            case 24:
                if (currentScene == 53 || currentScene == 1) {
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
                // Any other mode treats the event code as a direction for the active unit; the
                // result of cameraMove becomes menuChoice.
                menuChoice = (byte) cameraMove((byte) currentScene);
                if (menuChoice == -1) {
                    modeHandled = false;
                }
                break;
        }
        // Because this pass can reassign gameMode, the third pass may run a different mode's
        // handler in the same frame: mode 12 becomes 13 here and handleTownMenu runs at once.
        if (currentScene == 2 || currentScene == 35) {
            switch (gameMode) {
                case 5:
                    if (Unit.actionMode == 1) {
                        Unit.actionMode = 0;
                    }
                    Unit.centerOn(Unit.activeUnit.tileX, Unit.activeUnit.tileY);
                    returnToMenu();
                    break;
                case 6:
                    gameMode = 4;
                    break;
                case 12:
                    gameMode = 13;
                    menuHints = new String[2];
                    menuHints[0] = "\u79bb\u5f00";
                    menuHints[1] = "\u53d6\u6d88";
                    showMenu(-1, -1, -1, -1, menuHints, null, -1, -1, -1, -1, null);
                    menuChoice = 0;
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
                    showMessage("没有物品可出售");
                    gameMode = 15;
                    break;
                case 18:
                    openTownMenu();
                    break;
                case 19:
                    openStatus();
                    break;
                case 20:
                    gameMode = 19;
                    showInventoryMenu();
                    break;
                case 52:
                    // Cancel the move: put the active unit back where it started.
                    menuChoice = 0;
                    Unit.activeUnit.tileX = savedTileX;
                    Unit.activeUnit.tileY = savedTileY;
                    Unit.activeUnit.pixelX = Unit.activeUnit.tileX << 4;
                    Unit.activeUnit.pixelY = Unit.activeUnit.tileY << 4;
                    // Moves are refilled to moveMax as though the unit had not moved this turn.
                    Unit.activeUnit.movesLeft = Unit.activeUnit.moveMax;
                    Unit.finishMove(Unit.activeUnit);
                    Unit.actionMode = 0;
                    returnToMenu();
                    break;
                case 53:
                case 54:
                    // A unit with 1 or 0 moves left cannot step again, so the main menu opens
                    // instead of move mode.
                    if (Unit.activeUnit.movesLeft <= 1) {
                        showMainMenu();
                        break;
                    }
                    Unit.actionMode = 1;
                    returnToMenu();
                    break;
                case 55:
                case 56:
                case 57:
                    Unit.actionMode = 7;
                    returnToMenu();
                    break;
                case 58:
                    Unit.actionMode = 8;
                    returnToMenu();
                    break;
                case 59:
                    Unit.actionMode = 9;
                    returnToMenu();
                    break;
                case 60:
                    Unit.actionMode = 10;
                    returnToMenu();
                    break;
                default:
                    break;
            }
        }
        if (!modeHandled) {
            return;
        }
        switch (gameMode) {
            case 5:
                handleBattleInput();
                return;
            // Mode 6 is turned into 4 by a confirm above, so handleSelect only runs on frames
            // without code 2 or 35.
            case 6:
                handleSelect();
                break;
            case 12:
                handleSellChoice();
                return;
            case 13:
                handleTownMenu();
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
                selectTarget();
                return;
            // Mode 19 with no menu reopens the status screen; when openEquipMenu reports a choice,
            // mode 20 applies it on the next frame.
            case 19:
                if (menuHints == null) {
                    openStatus();
                    return;
                }
                if (openEquipMenu()) {
                    gameMode = 20;
                    return;
                }
                break;
            // Choice 0 equips the item; either way the inventory menu is shown again in mode 19.
            case 20:
                if (menuChoice == 0) {
                    equipItem();
                }
                gameMode = 19;
                showInventoryMenu();
                return;
            case 26:
                gameMode = 4;
                return;
            case 52:
                handleDeltaForce();
                return;
            case 53:
                roundDeltaForce();
                return;
            case 54:
                menuPos();
                return;
            case 55:
                useDeltaForceSomething();
                return;
            // Mode 56 follows the same pattern as 19 but moves to 59, which equips on choice 0 and
            // then sets action mode 9.
            case 56:
                if (menuHints == null) {
                    Unit.actionMode = 7;
                    returnToMenu();
                    return;
                }
                if (openEquipMenu()) {
                    gameMode = 59;
                    return;
                }
                break;
            case 57:
                storageInfor();
                return;
            case 58:
                initStorageGoods();
                return;
            case 59:
                if (menuChoice == 0) {
                    equipItem();
                }
                Unit.actionMode = 9;
                returnToMenu();
                return;
            case 60:
                deleteStorageGoods();
                return;
            default:
                break;
        }
    }

    /**
     * Queues two type-2 effects on the unit in the new direction, starting at ticks 0 and 2.
     */
    private static void addMoveEffect(Unit actor, byte newDir) {
        BattleEffect eff = new BattleEffect((byte) 2, 0, actor, newDir, 0, 1);
        BattleEffect.effects.addElement(eff);
        eff = new BattleEffect((byte) 2, 2, actor, newDir, 0, 1);
        BattleEffect.effects.addElement(eff);
    }

    // Turns the active unit towards dir, or steps it one tile that way when it already faces it.
    private static int cameraMove(byte dir) {
        Unit actor;
        // A unit not facing dir only turns; this costs no moves and returns 1.
        if ((actor = Unit.activeUnit).facing != dir) {
            addMoveEffect(actor, dir);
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
        boolean walkable;
        // A step needs a passable target tile and at least 2 moves, and it costs 2.
        if ((walkable = canStep(nx, ny, dir)) && actor.movesLeft >= 2) {
            BattleEffect eff = new BattleEffect((byte) 2, 0, Unit.activeUnit, dir, 1, 4);
            BattleEffect.effects.addElement(eff);
            actor.movesLeft -= 2;
            // A unit that spends its last moves is left at 1, not 0: findReadyUnit still skips it,
            // but resetTeamForTurn still counts it as having moves. Example: 4 moves, step to 2,
            // step to 0, then set to 1.
            if (actor.movesLeft == 0) {
                actor.movesLeft = 1;
            }
            return 2;
        }
        // A blocked or out-of-moves step plays the turn effect and leaves the unit at 1 move; the
        // method returns 0.
        addMoveEffect(actor, dir);
        actor.movesLeft = 1;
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
                if (sceneQueue.size() > 0) {
                    currentScene = ((Integer) sceneQueue.firstElement()).intValue();
                    sceneQueue.removeElementAt(0);
                }
                updateFrame();
                // Cleared before painting, so no code that runs after this line sees the event
                // code.
                currentScene = 0;
                repaint();
                // serviceRepaints blocks until paint has finished, so drawing never overlaps the
                // next update.
                serviceRepaints();
                System.gc();
            }
            // Aims for a 60 ms frame: an update taking 5 ms sleeps 55 ms, but one taking 20 ms
            // would leave 40 ms, which is under 50, so it sleeps 30 ms.
            timeCounter = 60L - (System.currentTimeMillis() - updateStart);
            if (timeCounter < 50L) {
                timeCounter = 30L;
            }
            try {
                // wait must hold the monitor of lock; the timeout ends it, and any exception is
                // ignored.
                synchronized (lock) {
                    lock.wait(timeCounter);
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
    private static void hintPaint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (logoStage) {
            case 1:
                // Subtraction binds tighter than >>, so this is (screen - image) / 2: a 64-pixel
                // image on a 128-pixel screen lands at 32. Anchor 20 is TOP | LEFT.
                g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 20);
                return;
            case 2:
                {
                    String str = "\u793a\u4f8b\u5de5\u4f5c\u5ba4";
                    int strWidth = font.stringWidth(str);
                    drawShadowText(g, str, screenWidth - strWidth >> 1, (screenHeight >> 1) - 10, 16773632, 9317129);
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
            drawRoundRect(g, 1, infoPanelY, screenWidth - 4, infoPanelHeight);
            top = infoPanelY + 4;
            ty = infoPanelY + lineHeight + 3;
        } else {
            drawRoundRect(g, 1, 0, screenWidth - 4, infoPanelHeight);
            top = 4;
            ty = lineHeight + 3;
        }
        // Levels are stored from 0, so stored level 4 is shown as 5.
        String line1 = new StringBuffer().append(Unit.typeName(info.typeId)).append(" \u7ea7").append(info.level + 1).append(" ").append(Unit.className(info.classId)).toString();
        String line2;
        // Team 0 units below level 12 get a fourth value: the last digit of their expTable entry
        // times 10, so 37 shows 70.
        if (info.team == 0 && info.level < 12) {
            int pos2 = Unit.expTable[info.typeId - 1] % 10;
            line2 = new StringBuffer().append("\u4f53").append(info.hp).append("\u6cd5").append(info.gainDone).append("\u653b").append(info.attack).append("\u7ecf").append(pos2 * 10).toString();
        } else {
            line2 = new StringBuffer().append("\u4f53").append(info.hp).append("\u6cd5").append(info.gainDone).append("\u653b").append(info.attack).toString();
        }
        g.setColor(16773632);
        g.drawString(line1, 0 + 8, top, 20);
        g.setColor(255, 255, 255);
        g.drawString(line2, 0 + 8, ty, 20);
    }

    /**
     * Fills a box one pixel larger than the outline on each side and draws the outline on top; the
     * corners are square.
     */
    private static void drawRoundRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(1133525);
        g.fillRect(x - 1, y - 1, w + 3, h + 3);
        g.setColor(7196662);
        g.drawRect(x, y, w, h);
    }

    /**
     * Full-screen text view of Unit.infoUnit.label in white on black; text taller than the screen
     * is shifted by Unit.scrollPos and shown without paging.
     */
    private static void paintTextScreen(Graphics g) {
        String[] pages = null;
        if ((pages = wrapText(Unit.infoUnit.label, font, screenWidth - 4)) == null) {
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
            textHeight = Unit.scrollPos * (textHeight + screenHeight) / Unit.scrollMax - textHeight;
            // Example with 200 pixels of text, screenHeight 128 and scrollMax 100: scrollPos 0
            // gives -200, scrollPos 50 gives 164 - 200 = -36, scrollPos 100 gives 128.
            g.translate(0, textHeight);
        }
        g.setColor(255, 255, 255);
        for (int i = 0; i < pages.length; i++) {
            g.drawString(pages[i], 4, i * lineHeight, 20);
        }
        // The translate is undone so later drawing uses the normal origin.
        if (needScroll) {
            g.translate(0, -textHeight);
        }
    }

    /**
     * Two-line text box for Unit.infoUnit.label at the top or bottom of the screen, showing the
     * wrapped lines that start at Unit.lineOffset.
     */
    private static void paintTextPanel(Graphics g) {
        int lineHeight1;
        String[] pages = null;
        // Top placement starts the box at y = 1; bottom placement uses textPanelY.
        if (!alignBottom) {
            lineHeight1 = 1;
        } else {
            lineHeight1 = textPanelY;
        }
        int st_rows = textPanelHeight;
        g.setClip(0, 0, 1000, 1000);
        Unit info;
        // A null label is drawn as an empty string.
        String st = (info = Unit.infoUnit).label;
        if (info.label == null) {
            st = "";
        }
        // Stores the wrapped line count in Unit.lineCount on every paint, so its value always
        // matches the current label and width.
        Unit.lineCount = (pages = wrapText(st, font, screenWidth - 8)).length;
        if (pages == null) {
            return;
        }
        if (pages.length <= 0) {
            return;
        }
        drawRoundRect(g, 1, lineHeight1, screenWidth - 4, st_rows);
        g.setColor(255, 255, 255);
        // Each of the two lines is drawn only if its index is below the line count, so the last
        // page may show a single line.
        if (alignBottom) {
            int y = lineHeight1;
            if (Unit.lineOffset < Unit.lineCount) {
                g.drawString(pages[Unit.lineOffset], 0 + 8, y + 4, 20);
            }
            if (Unit.lineOffset + 1 < Unit.lineCount) {
                g.drawString(pages[Unit.lineOffset + 1], 0 + 8, y + 3 + lineHeight, 20);
            }
        } else {
            // The top variant draws at fixed y offsets from 0 and does not use lineHeight1.
            if (Unit.lineOffset < Unit.lineCount) {
                g.drawString(pages[Unit.lineOffset], 0 + 8, 0 + 4, 20);
            }
            if (Unit.lineOffset + 1 < Unit.lineCount) {
                g.drawString(pages[Unit.lineOffset + 1], 0 + 8, 0 + 3 + lineHeight, 20);
            }
        }
    }
}
