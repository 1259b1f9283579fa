/*
 * Fills a 128 by 160 area with whatever color the public color field holds.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class BlankScreen extends GameScreen {
    public int color = -16777216;

    public final void paint(Graphics g) {
        g.setColor(this.color);
        g.fillRect(0, 0, 128, 160);
    }
}
