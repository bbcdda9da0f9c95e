// Stand-in for the Nokia UI API's DirectGraphics, which a Nokia phone brings and no registry
// serves. Only the two members that the game calls, drawn through the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    /** The manipulation that mirrors an image left to right. */
    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the image as is, or mirrored when manipulation is FLIP_HORIZONTAL. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (manipulation == FLIP_HORIZONTAL) {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            graphics.drawImage(img, x, y, anchor);
        }
    }

    /** Fills a triangle in the colour of argb (the alpha byte is not drawn), keeping the current colour. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int color = graphics.getColor();
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }
}
