/*
 * Base for the game's screens, which all draw on one shared canvas. setGame changes which screen
 * that canvas holds, starting from a blank screen, and requestRepaint asks the canvas to redraw.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
    public static final GameCanvas canvas = new GameCanvas();

    static {
        canvas.screen = new BlankScreen();
    }

    public static void setGame(GameScreen screen) {
        canvas.screen = screen;
    }

    public final void requestRepaint() {
        canvas.repaint();
    }

    public abstract void paint(Graphics g);

    public void hide() {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }
}
