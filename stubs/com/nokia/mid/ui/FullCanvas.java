// Stand-in for Nokia's UI API (com.nokia.mid.ui), written on MIDP 2.0 for
// emulators that lack it. Only what the game uses: a Canvas without title
// or soft-key bar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
