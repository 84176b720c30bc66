/*
 * Renders every screen of the game on a full-screen canvas. paint reads screenState and hands off
 * to one drawing routine: splash and wait bars, the title menu, story and text pages, a yes/no
 * prompt, a spinner, or the tile map. Most state is static and shared between routines. The map
 * painter updates camera, tile window, animation and blink counters on each call, and later steps
 * depend on those values, so it expects to be called once per frame. loadStep, labels, firstLine,
 * visibleLines, yesSelected, marqueeOffset and animTick are read here and stepped by the painters
 * or set elsewhere.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen layer built on Nokia's FullCanvas: picks the view to draw from the screen state
// and draws the map, units, effects, cursor and the text screens.
public final class GameScreen extends FullCanvas implements CommandListener, Runnable {

    private static boolean firstLaunch = true;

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
        int x = 0, iBarY = 0, iBarX = 0, fw = 0, fh = 0;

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
     * 15. For example, halfWidth 64 and loadStep 5 give col = 5 * 64 / 15 = 21 px.
     */
    private static void drawWaitScreen(Graphics g, String text) {
        g.setColor(0x000000);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int color1 = 0xffffff;
        int color2 = 0xff0000;
        int barY = halfHeight + 8;
        short barW = halfWidth;
        int col = 0;
        col = (loadStep * barW) / 15;
        if (loadStep >= 0 && loadStep <= 15) {
            g.setColor(0xffffff);
            String status = "\u8BF7\u7B49\u5F85...";
            g.drawString(status, (screenWidth - font.stringWidth(status)) / 2, barY - font.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
            g.setColor(color1);
            // The white frame hugs the filled part, one pixel outside it on each side, so it grows
            // with col rather than outlining the full bar length.
            g.drawRect(((screenWidth - barW) >> 1) - 1, barY - 1, col + 1, 6);
            g.setColor(color2);
            g.fillRect((screenWidth - barW) >> 1, barY, col, 5);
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
        int x = 0;
        int y = 0;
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
     * Shows a window of labels, centred horizontally, starting at y 10 and one lineHeight apart.
     * It draws from firstLine up to visibleLines entries and stops early at the end of the array.
     * A null labels array leaves only the cleared screen.
     */
    public final void drawTextLines(Graphics g) {
        clearScreen(g);

        if (labels == null) {
            return;
        }
        int y = 0;
        int count = labels.length;

        y = 10;
        g.setColor(0xffffff);
        for (int i = firstLine; i < firstLine + visibleLines && i < count; i++) {
            g.drawString(labels[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }

        int pageNum = 0;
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
        animTick++;

        final int iDotSize = 6;
        final int iMaskSize = 8;
        final int GRAY = 0xd3d3d3;
        int count = 7;
        int y = 0, w = 0, x = 0, h = 0, col = 0;

        w = (iDotSize + 2) * 7;
        x = (screenWidth - w) >> 1;

        // animTick rises by one per paint, so the highlighted square moves every second paint and
        // wraps after the seventh.
        int index = animTick / 2, diff;
        for (int i = 0; i < count; i++) {
            g.setColor(GRAY);
            g.fillRect(x, (screenHeight >> 1) - (iDotSize >> 1), iDotSize, iDotSize);

            diff = (index % count);
            if (diff == i) {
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
                paintSplash(g);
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
                drawStoryPage(g, false);
                return;
            case 22:
                drawMap(g);
                paintTextPanel(g);
                return;
            case 23:
                paintInfoScreen(g);
                return;
            case 24:
                drawStoryPage(g, true);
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
     * With redraw false, only a black screen and the menu overlay are drawn. With redraw true, the
     * footer panel is drawn with a fixed message wrapped to screenWidth - 4. Only its first two
     * wrapped lines are shown, at footY + 4 and one lineHeight lower.
     */
    private void drawStoryPage(Graphics g, boolean redraw) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!redraw) {
            paintMenu(g);
            return;
        }
        final int MARGIN = 1;
        paintPanel(g, MARGIN, footY, screenWidth - 4, footH);
        int lineY1 = footY + 4;
        int lineY2 = footY + lineHeight + 3;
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

        int iPosY = 0;
        int iPosW = font.stringWidth(labels[selIdx]);
        int iPosX = (screenWidth - iPosW) >> 1;
        drawOutlinedString(g, labels[selIdx], iPosX, 94, 0xFFF200, 0x8E2B09);

        // arrows on both sides of the selected entry
        int iPosW2 = font.stringWidth(menuTexts[1]);
        int leftX;
        int rightX = (leftX = (screenWidth - iPosW2) >> 1) + iPosW2 + 5;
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
        Unit selected = Unit.selectedUnit;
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
        // reset to -1 = unreachable. computeMoveRange fills it from the selected unit's tile with
        // half its movePoints. It is rebuilt only when rangeDirty is set. Every reachable cell on
        // the whole map is drawn, not just the visible window.
        if (Unit.phase == 2) {
            if (rangeDirty) {
                Unit.rangeMap = new byte[mapTiles[0].length][mapTiles.length];
                for (int x = 0; x < mapTiles[0].length; x++) {
                    for (int y = 0; y < mapTiles.length; y++) {
                        Unit.rangeMap[x][y] = -1;
                    }
                }
                computeMoveRange(selected, selected.tileX, selected.tileY, selected.movePoints >> 1, selected.direction);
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
        } else if (Unit.phase == 3 || Unit.phase == 6 && screenState == 4) {
            g.setClip(0, 0, 1000, 1000);
            paintTargetArea(g);
        }
        Vector objects = Unit.objects;
        Vector effects = new Vector<>();
        Vector units = new Vector<>();
        if (Unit.objects != null) {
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
                    int offset = 0;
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
                    // Any remaining statusTurns adds a marker icon (effect image 6) inset 5 px
                    // into the tile.
                    if (unit.statusTurns > 0) {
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
                        g.drawImage(effectImages[sprite], drawX - (effect.direction << 4), drawY, Graphics.TOP | Graphics.LEFT);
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
                                drawX = x + effect.originX << 4;
                                drawY = y + effect.originY << 4;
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
        if ((Unit.phase == 0 || Unit.phase == 2 || Unit.phase == 3 || Unit.phase == 6) && battlePhase == 0 && screenState == 4 && !isBlocked && !Unit.busy) {
            // While a target in mode 1 exists, the normal cursor is replaced. In phase 3 the
            // target marker blinks with cursor.frame, and in other phases nothing is drawn.
            if (Unit.target != null && Unit.target.mode == 1) {
                if (Unit.phase == 3 && cursor.frame == 1) {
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
                if (cursorLifted) {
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
                paintPanel(g, 1, footY, screenWidth - 4, footH);
            } else {
                paintPanel(g, 1, 0, screenWidth - 4, footH);
            }
        }
        // Info card priority: the selected unit in phase 0, the target in phase 3, or the unit
        // under the cursor in phase 6. Each is drawn only if the unit exists.
        if (screenState == 4) {
            if (Unit.phase == 0 && battlePhase == 0 && !isBlocked && hasSelection) {
                drawUnitInfo(g, Unit.selectedUnit);
                return;
            }
            if (Unit.phase == 3) {
                if (Unit.target != null) {
                    drawUnitInfo(g, Unit.target);
                    return;
                }
            } else {
                Unit hovered;
                if (Unit.phase == 6 && (hovered = Unit.unitAt((int) Unit.cursor.tileX, (int) Unit.cursor.tileY)) != null) {
                    drawUnitInfo(g, hovered);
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

    /**
     * cursorBlink and blinkCounter carry the cursor blink from one map paint to the next.
     */
    private static boolean cursorBlink = false;
    private static boolean cursorLifted = false;
    private static byte blinkCounter = 0;
    private static byte blinkPeriod = 8;
    private static boolean enabled = true;
    private static boolean isBlocked = false;
    private static boolean hasSelection = false;
    private static boolean rangeDirty = false;
    private static int spriteY = 24;
    /**
     * Counts down to the next cursor.frame flip; see drawMap.
     */
    private static int tileAnimDelay = 0;
    private static byte currentMode;
    /**
     * Selects the view drawn by paint; numbers above 100 are the overlay screens (spinner, text
     * pages, prompt).
     */
    private static int screenState = 0;
    private static int cursorIndex = 0;
    private static long deadline = System.currentTimeMillis() + 60L * 60L * 1000L;
    private static int pendingCount = 0;
    private static Vector keyQueue = new Vector<>(4);
    private static Command okCommand = null;
    public static short screenWidth  = 128;
    public static short screenHeight = 128;
    private static short halfWidth;
    private static short halfHeight;

    /**
     * Visible grid size in tiles, and how many tiles the focus sits from the left and top edge of
     * that grid.
     */
    private static byte gridCol;
    private static byte gridRow;
    private static byte gridOffsetX;
    private static byte gridOffsetY;
    /**
     * Focus point from the previous map paint; it is compared with the new one to detect
     * scrolling.
     */
    private static int lastFocusX = 0;

    private static int lastFocusY = 0;

    /**
     * Per-frame results of drawMap: camera offset, tile window bounds and the running draw
     * position. They are overwritten on every map paint.
     */
    private static int cameraX, cameraY, drawX, drawY, startTileX, startTileY, startPixelX, startPixelY;
    private static int endTileX, endTileY;

    private static byte scrollDirX;
    private static byte scrollDirY;
    private static String[] menuItems;
    private static String[] currentDescriptions;
    private static byte[] currentCounts;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row pitch for all text screens: the font height plus 2 px.
     */
    public static int lineHeight = font.getHeight() + 2;

    private static int menuHeight = (lineHeight << 1) + 6;
    /**
     * The footer panel is two text lines plus 6 px. footY is set once at class initialisation from
     * the starting screenHeight.
     */
    private static int footH = (lineHeight << 1) + 6;
    private static int footY = screenHeight - footH;

    private static byte menuCursor = 0;

    /**
     * Set by drawMap's camera clamping; alignBottom decides where the footer panel goes.
     */
    private static boolean alignBottom = false;
    private static boolean alignRight = false;

    private static Image background;
    private static Image[] tileImages;
    private static Image[] unitImages;
    private static Image[] unitBaseImages;
    private static Image[] effectImages;
    private static Image cursorImage;
    private static Image cursorImageAlt;
    private static Image cursorImageLifted;
    private static Image rangeImage;
    private static Image targetImage, overlayImage;
    /**
     * Map terrain codes indexed [row][column]. Its dimensions bound the tile window and the
     * camera.
     */
    private static byte[][] mapTiles;
    /**
     * Progress value for the loading bars, which are drawn only for values 0 to 15.
     */
    private static byte loadStep;
    private static byte battleOutcome;

    private static byte battlePhase;
    public static GameContext gameContext;

    public static int limit;

    public static boolean soundOn;
    public static boolean altMode;
    /**
     * Which prompt option is highlighted: true for the first, false for the second.
     */
    public static boolean yesSelected;
    public static String[] labels;
    /**
     * Pixels the ticker has moved; drawConfirmPrompt advances it and resets it.
     */
    public static int marqueeOffset;
    public static int visibleLines;

    /**
     * Index of the first label shown by drawTextLines; visibleLines caps how many follow it.
     */
    public static int firstLine;
    /**
     * Frame counter for the spinner, incremented on each spinner paint.
     */
    public static int animTick;

}
