// Stand-in for Nokia's device API com.nokia.mid.ui.DirectUtils: wraps a MIDP Graphics
// in a DirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
