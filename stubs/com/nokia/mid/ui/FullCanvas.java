package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a MIDP 2.0
 * Canvas that takes the whole screen.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Nokia's FullCanvas refuses commands; this one accepts them.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
