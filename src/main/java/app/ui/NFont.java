/*
 * Builds a bitmap font from a byte array and draws, measures and wraps text with it. load decodes
 * each glyph's row bits into an ARGB image and keeps its width, with the space character stored as
 * a width only. Every width query adds one pixel of spacing and drops it again at the end of a
 * run. drawChars applies the anchor to the measured run, and drawLines draws the {start, end}
 * ranges that wrapText produces, one line height plus gap apart.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font. fuente.nfont: ascent, descent and line gap (bytes), colour (int RGB), glyph count (short),
 * then each glyph: char (short), width (byte) and one short of pixel bits a row (bit 15 leftmost).
 */
public final class NFont {
    public int ascent;
    public int descent;
    /**
     * Rows stored for each glyph; lineGap is added only between lines, in drawLines.
     */
    public int lineHeight;
    public int lineGap;
    private final Hashtable glyphs = new Hashtable();
    private final Hashtable widths = new Hashtable();
    /**
     * Advance used for the space glyph and for any character the font lacks; a ' ' entry in the
     * file replaces the default.
     */
    private int spaceWidth = 3;

    public static NFont load(byte[] data) {
        NFont font = new NFont();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            font.ascent = in.readByte();
            font.descent = in.readByte();
            font.lineGap = in.readByte();
            font.lineHeight = font.ascent + font.descent;
            // The alpha byte is forced opaque for set pixels; unset pixels stay 0, which is fully
            // transparent because the image is created with alpha processing.
            int color = 0xff000000 | in.readInt();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Character c = new Character(in.readChar());
                int width = in.readByte();
                int[] argb = new int[width * font.lineHeight];
                for (int row = 0; row < font.lineHeight; row++) {
                    int bits = in.readShort();
                    for (int col = 0; col < width; col++) {
                        // Shifting left by col puts column col at bit 15: with bits 0xA000 and
                        // width 3, columns 0 and 2 are set.
                        if ((bits << col & 0x8000) != 0) {
                            argb[row * width + col] = color;
                        }
                    }
                }
                font.widths.put(c, new Integer(width));
                // Space gets no image, so drawChars draws nothing for it but still advances by its
                // width.
                if (c.charValue() == ' ') {
                    font.spaceWidth = width;
                } else {
                    font.glyphs.put(c, Image.createRGBImage(argb, width, font.lineHeight, true));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return font;
    }

    public final int charWidth(char c) {
        Integer width = (Integer) widths.get(new Character(c));
        // Advance is the glyph width plus one pixel of spacing; unknown characters advance like a
        // space.
        return (width == null ? spaceWidth : width.intValue()) + 1;
    }

    public final int stringWidth(char[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text[i]);
        }
        // The last character's spacing pixel is dropped: widths 3 and 4 give 4 + 5 - 1 = 8, and an
        // empty range gives 0.
        return width > 0 ? width - 1 : 0;
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        drawChars(g, chars, 0, chars.length, x, y, anchor);
    }

    private void drawChars(Graphics g, char[] text, int start, int end, int x, int y, int anchor) {
        int width = stringWidth(text, start, end);
        // HCENTER shifts left by half the width and RIGHT by the full width; VCENTER and BOTTOM do
        // the same with lineHeight; otherwise x and y are the left and top.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        for (int i = start; i < end; i++) {
            Image glyph = (Image) glyphs.get(new Character(text[i]));
            if (glyph != null) {
                g.drawImage(glyph, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(text[i]);
        }
    }

    // lines as {start, end} index ranges into text: a break at '\n', at the last space that fits, or inside a word too long
    public final short[][] wrapText(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length) {
            int end = start;
            // Starting at -1 cancels the spacing pixel of the last character, so the running width
            // matches stringWidth exactly, and text of exactly width fits.
            int lineWidth = -1;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth += charWidth(text[end]);
                // The end > start test keeps at least one character on each line, so a glyph wider
                // than the line still moves the loop forward.
                if (lineWidth > width && end > start) {
                    break;
                }
                end++;
            }
            int next = end;
            // At a newline or the end of the text, the next line starts one past it. Since the
            // loop runs while start <= length, empty text gives one empty line, and text ending in
            // '\n' gives a final empty one.
            if (end == text.length || text[end] == '\n') {
                next = end + 1;
            } else if (lastSpace > start) {
                end = lastSpace;
                next = end + 1;
            }
            lines.addElement(new short[]{(short) start, (short) end});
            start = next;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public final void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor,
            int firstLine, int count) {
        // For HCENTER, x moves to the middle of the box, and drawChars then centres each line on
        // it.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width >> 1;
        }
        // Lines firstLine up to firstLine + count - 1 are drawn with the first of them at y, so a
        // caller scrolls by raising firstLine.
        for (int i = firstLine; i < lines.length && i < firstLine + count; i++) {
            drawChars(g, text, lines[i][0], lines[i][1], x, y + (i - firstLine) * (lineHeight + lineGap),
                    anchor | Graphics.TOP);
        }
    }
}
