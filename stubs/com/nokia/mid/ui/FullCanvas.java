// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, written for this project
// (no registry serves the Nokia API). Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
