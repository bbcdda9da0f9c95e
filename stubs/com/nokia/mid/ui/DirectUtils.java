// Stand-in for the Nokia UI API's DirectUtils, which a Nokia phone brings and no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /** The Nokia drawing calls over a MIDP Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
