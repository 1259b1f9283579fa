/*
 * A full-screen Canvas that passes painting, hiding, and key press and release events to whichever
 * GameScreen is in the screen field. It ignores key repeats, pointer events and showNotify. The
 * screen field must be set before the canvas is shown or gets a key, because each forwarding call
 * dereferences it.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public GameScreen screen;

    public GameCanvas() {
        super.setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        this.screen.paint(g);
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        this.screen.hide();
    }

    public final void keyPressed(int keyCode) {
        this.screen.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.screen.keyReleased(keyCode);
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }
}
