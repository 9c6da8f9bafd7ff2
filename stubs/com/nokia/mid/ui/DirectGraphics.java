// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, written for this project
// (no registry serves the Nokia API). Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /**
     * Draws img rotated counter-clockwise by the degrees in manipulation and/or flipped; anchor applies to the result. A rotation combined with a
     * flip rotates first, then flips.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
