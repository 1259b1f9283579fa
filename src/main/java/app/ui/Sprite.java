package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and animations read from an .aej file: look count (byte) and frame count (short), then for each look
 * and frame a PNG (int length, bytes); then animation count (byte) and for each animation its step count (byte)
 * and each step's frame (short) and duration in ms (short).
 * The sheet, flag and size arguments are other loaders' options: these files hold their own pictures.
 */
public final class Sprite {
    private Image[][] frames;
    private short[][] animFrames;
    private short[][] animTimes;
    private int look = 0;

    public Sprite(byte[] data, Image sheet, boolean flag, int size, boolean option) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Every look has the same frame count, the short read here.
            frames = new Image[in.readByte()][in.readShort()];
            for (int l = 0; l < frames.length; l++) {
                for (int f = 0; f < frames[l].length; f++) {
                    byte[] png = new byte[in.readInt()];
                    in.readFully(png);
                    frames[l][f] = Image.createImage(png, 0, png.length);
                }
            }
            animFrames = new short[in.readByte()][];
            animTimes = new short[animFrames.length][];
            for (int a = 0; a < animFrames.length; a++) {
                animFrames[a] = new short[in.readByte()];
                animTimes[a] = new short[animFrames[a].length];
                for (int s = 0; s < animFrames[a].length; s++) {
                    animFrames[a][s] = in.readShort();
                    animTimes[a][s] = in.readShort();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // the look the next frames are drawn with (a sprite with one look always uses it)
    public final void setFrame(int look) {
        this.look = look;
    }

    public final void paintFrame(Graphics g, int frame, int x, int y, byte transform) {
        // A look past the last one falls back to look 0.
        g.drawImage(frames[look < frames.length ? look : 0][frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // draws the step of animation anim at time ms and returns its number; -1 once an animation that does not loop has ended
    public final int paintAnim(Graphics g, int anim, long time, int x, int y, byte transform, boolean loop) {
        // With steps of 100, 200 and 100 ms the total is 400.
        int total = 0;
        for (int s = 0; s < animTimes[anim].length; s++) {
            total += animTimes[anim][s];
        }
        // A looping animation needs a total above 0, because time % 0 throws.
        if (loop) {
            time %= total;
        } else if (time >= total) {
            return -1;
        }
        int step = 0;
        // With those steps, 450 loops to 50 and shows step 0, 250 shows step 1, and 300 shows step
        // 2.
        while (time >= animTimes[anim][step]) {
            time -= animTimes[anim][step];
            step++;
        }
        paintFrame(g, animFrames[anim][step], x, y, transform);
        return step;
    }
}
