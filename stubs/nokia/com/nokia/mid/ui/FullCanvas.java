/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves: a
 * Canvas that takes the whole screen. The soft keys reach keyPressed as -6 (left) and -7 (right),
 * as MicroEmulator sends them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand, but this stub does not override
 * it, so commands are not refused.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
