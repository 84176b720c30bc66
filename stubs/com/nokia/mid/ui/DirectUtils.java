// Stand-in for Nokia's UI API (com.nokia.mid.ui), written on MIDP 2.0 for
// emulators that lack it. Only what the game uses.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // A mutable image filled with argb. MIDP's mutable images are opaque, so
    // where the host is MicroEmulator its pixel buffer is swapped for one
    // with alpha; elsewhere the image stays opaque.
    public static Image createImage(int w, int h, int argb) {
        Image img = Image.createImage(w, h);
        try {
            BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    b.setRGB(x, y, argb);
            Field f = img.getClass().getDeclaredField("img");
            f.setAccessible(true);
            f.set(img, b);
        } catch (Throwable t) {
            Graphics g = img.getGraphics();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(0, 0, w, h);
        }
        return img;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
