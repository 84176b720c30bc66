// Stand-in for Nokia's UI API (com.nokia.mid.ui), written on MIDP 2.0 for
// emulators that lack it. Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    // Rotations are counter-clockwise, in degrees.
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int t = Sprite.TRANS_NONE;
        switch (manipulation) {
            case ROTATE_90: t = Sprite.TRANS_ROT270; break;
            case ROTATE_180: t = Sprite.TRANS_ROT180; break;
            case ROTATE_270: t = Sprite.TRANS_ROT90; break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
    }

    // argb's alpha byte is ignored: the triangle is drawn opaque.
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int old = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }
}
