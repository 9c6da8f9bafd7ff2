// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, written for this project
// (no registry serves the Nokia API). Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    // MIDP transforms for Nokia rotations 0, 90, 180, 270 (counter-clockwise), without and with a
    // horizontal flip applied after the rotation.
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through g. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /** Maps a Nokia manipulation to a MIDP Sprite transform. A vertical flip is a horizontal flip plus 180 degrees. */
    static int transform(int manipulation) {
        boolean mirror = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        int degrees = manipulation & 0x1ff;
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            degrees += 180;
        }
        int quarter = degrees / 90 % 4;
        return mirror ? MIRRORED[quarter] : PLAIN[quarter];
    }
}
