/*
 * A modal text box used for messages, text entry and waits. Each static show method builds a
 * dialog, installs it as the parent's overlay and blocks the caller. showMessage and showInput run
 * runLoop until key handling clears running. showWait paints once and joins a thread. Each then
 * clears the overlay and returns result or the typed text. The constructor fixes layout and
 * wrapping once, and paint draws from those fields plus scrollOffset. Keys arrive through the
 * shared MahjongCanvas.inputQueue, which pollKeys drains. Mode 0 is a plain message, 1 a
 * confirm-or-cancel choice, 2 a wait with no keys, and 3 text entry.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.mahjong.GameMIDlet;

public final class TextDialog {
    public MahjongCanvas game;
    /**
     * Wrapped lines as returned by font.wrapText. They are recomputed at the narrower width when a
     * scrollbar is needed.
     */
    public short[][] lines;
    public String text = "";
    public NFont font;
    /**
     * The value showMessage returns: 1 when mode 1 is confirmed, 2 when it is cancelled, and 0
     * otherwise.
     */
    public int result = 0;
    public int mode = 0;
    public int width = 0;
    public int height = 0;
    public int baseY = 0;
    public int left = 0;
    public int scrollBarX = 0;
    public int textLeft = 0;
    public int textY = 0;
    public int textWidth = 0;
    public int textHeight = 0;
    public int scrollBarWidth = 0;
    public int scrollBarHeight = 0;
    public int scrollBarY = 0;
    public int scrollPadX = 0;
    public int scrollPadY = 0;
    /**
     * Together with minLength, gives inclusive bounds on the typed length in mode 3. The confirm
     * button is shown, and confirm accepted, only within these bounds.
     */
    public int maxLength;
    public boolean scrollable = false;
    /**
     * Pixels scrolled down. scroll() keeps it between 0 and (lines.length - visibleLines) times
     * the line pitch.
     */
    public int scrollOffset = 0;
    public int visibleLines = 0;
    /**
     * The values key can hold after translation. scroll() reacts only to keyUp and keyDown.
     */
    private final int noKey = -1;
    private final int keyUp = 1;
    private final int keyDown = 2;
    private int key = this.noKey;
    public Image image;
    public byte[] confirmMark;
    public int minLength;
    public byte[] cancelMark;
    /**
     * Cleared by pollKeys to end runLoop.
     */
    private boolean running;

    private TextDialog(String text, NFont font, int mode, MahjongCanvas parent, boolean instruction, int padding) {
        this.game = parent;
        this.font = font;
        this.mode = mode;
        this.text = text;
        // Instruction boxes are 118 by 85 and start at y 56. Other boxes span the full 128-pixel
        // width and are 30 high at y 116.
        this.width = instruction ? 118 : 128;
        this.height = instruction ? 85 : 30;
        
        this.baseY = instruction ? 56 : 116;
        // Shift binds more loosely than minus, so this is (128 - width) / 2: 5 for instruction
        // boxes and 0 otherwise.
        this.left = 128 - this.width >> 1;
        
        // The text area is inset 5 + 2 pixels horizontally and 3 + 2 vertically. For an
        // instruction box this gives a text area at (12, 61), 104 by 75.
        this.textLeft = this.left + 5 + 2;
        this.textY = this.baseY + 3 + 2;
        this.textWidth = this.width - 10 - 4;
        this.textHeight = this.height - 6 - 4;
        
        // The first wrap uses the full width. Room for a scrollbar is taken only if the wrapped
        // text is taller than the area.
        this.lines = font.wrapText(this.text.toCharArray(), this.textWidth);
        int totalHeight = this.lines.length * (font.lineHeight + font.lineGap);
        
        if (totalHeight > this.textHeight) {
            this.scrollable = true;
            this.scrollBarWidth = 7;
            // Narrowing by 7 pixels can add lines, so the text is wrapped again. The bar takes the
            // freed strip, for example x = 12 + 97 = 109 for an instruction box, and its 5-pixel
            // track is centered by a 1-pixel pad.
            this.textWidth -= this.scrollBarWidth;
            this.lines = font.wrapText(this.text.toCharArray(), this.textWidth);
            this.scrollBarX = this.textLeft + this.textWidth;
            this.scrollBarY = this.textY;
            this.scrollBarHeight = this.textHeight;
            this.scrollPadX = this.scrollBarWidth - 5 >> 1;
            this.scrollPadY = this.scrollBarWidth - 5 >> 1;
        } else {
            // center the text vertically when it fits
            this.textY = this.baseY + 3 + 2 + (this.textHeight >> 1) - (totalHeight >> 1);
        }
        
        // Number of whole lines that fit, for example 75 / 10 = 7 with a 10-pixel pitch. It sets
        // the scroll limit and how many lines paint draws.
        this.visibleLines = this.textHeight / (font.lineHeight + font.lineGap);
    }

    public final void paint(Graphics g) {
        // On screens 14 and 4 the splash is redrawn under the box.
        if (this.game.screenName == 14 || this.game.screenName == 4) {
            this.game.drawSplash(g);
        }

        this.game.drawPanelPublic(g, (byte)1, this.left, this.baseY, this.width, this.height);
        // The clip hides the partly drawn lines above and below the text area.
        g.setClip(this.textLeft, this.textY, this.textWidth, this.textHeight);
        
        this.font.drawLines(g, this.text.toCharArray(), this.lines, this.textLeft, 
            this.textY - this.scrollOffset % (this.font.lineHeight + this.font.lineGap), 
            this.textWidth, 1, this.scrollOffset / (this.font.lineHeight + this.font.lineGap), this.visibleLines + 2);

        if (this.mode == 3) {
            // The typed text is cut to 8 characters on every paint.
            if (MahjongCanvas.inputQueue.buffer.length() >= 8) {
                MahjongCanvas.inputQueue.buffer.delete(8, MahjongCanvas.inputQueue.buffer.length());
            }
            g.setClip(0, 0, 128, 160);
            g.setColor(9277234);
            // The typed text is centered two line pitches below the top of the text area.
            this.font.drawText(g, MahjongCanvas.inputQueue.buffer.toString(), this.textLeft + (this.textWidth >> 1), this.textY + 2 * (this.font.lineHeight + this.font.lineGap), 1);
        }

        g.setClip(0, 0, 128, 160);
        int padding;
        int height;

        if (this.scrollable) {
            g.setColor(0);
            // The track is the bar height minus 8. The thumb's size is the visible share of the
            // text, and its position scales scrollOffset over the maximum scroll. For example,
            // with a track of 67, a text area of 75 and 12 lines at pitch 10, the thumb is 63 * 75
            // / 120 = 39 pixels. An offset of 25 out of 50 then puts it 25 * 24 / 50 = 12 pixels
            // down.
            padding = this.scrollBarHeight - 6 - 2;
            g.fillRect(this.scrollBarX + this.scrollPadX, this.scrollBarY + 3 + 1, 5, padding);
            g.setColor(13423158);
            g.fillRect(this.scrollBarX + this.scrollPadX + 1, this.scrollBarY + 3 + 1 + 1, 3, padding - 2);
            height = (padding - 4) * this.textHeight / (this.lines.length * (this.font.lineHeight + this.font.lineGap));
            g.setColor(9277234);
            g.fillRect(this.scrollBarX + this.scrollPadX + 2, this.scrollOffset * (padding - 4 - height) / ((this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap)) + this.scrollBarY + 3 + 1 + 2, 1, height);
            // The up arrow changes color when no further upward scrolling is possible.
            g.setColor(this.scrollOffset == 0 ? 5016645 : -16777216);

            int loop;
            // Three rows 1, 3 and 5 pixels wide, each starting one pixel further left, form an
            // upward triangle. textY equals scrollBarY when scrolling is on, so each row is
            // horizontal.
            for (loop = 0; loop < 3; ++loop) {
                int lineStartX = this.scrollBarX + this.scrollPadY + (3 - loop - 1);
                g.drawLine(lineStartX, this.scrollBarY + loop, lineStartX + 5 - (3 - loop - 1 << 1) - 1, this.textY + loop);
            }

            g.setColor(this.scrollOffset == (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap) ? 5016645 : -16777216);

            // The down arrow mirrors it: rows 5, 3 and 1 pixels wide, the last one pixel above the
            // bar's bottom. It changes color at the maximum offset.
            for (loop = 0; loop < 3; ++loop) {
                padding = this.scrollBarX + this.scrollPadY + loop;
                g.drawLine(padding, this.scrollBarY + this.scrollBarHeight - (3 - loop), padding + 5 - (loop << 1) - 1, this.scrollBarY + this.scrollBarHeight - (3 - loop));
            }
        }

        MahjongCanvas.drawBottomBar(g);

        // A wait dialog (mode 2) shows no buttons.
        if (this.mode != 2) {
            boolean showConfirm = false;
            boolean showCancel = false;

            // Confirm needs both a confirm mark and an image. In text entry it also needs the
            // length to be within minLength and maxLength.
            if (this.confirmMark != null && this.image != null && (this.mode != 3 || this.mode == 3 && MahjongCanvas.inputQueue.buffer.length() >= this.minLength && MahjongCanvas.inputQueue.buffer.length() <= this.maxLength)) {
                showConfirm = true;
            }

            // Cancel appears only in modes 1 and 3. In mode 3 it shows only while the buffer is
            // empty. While the buffer holds text, the right button is drawn instead, after the
            // clip is widened.
            if (this.cancelMark != null && (this.mode == 1 || this.mode == 3)) {
                if (this.mode != 3 || this.mode == 3 && MahjongCanvas.inputQueue.buffer.length() == 0) {
                    showCancel = true;
                }

                if (this.mode == 3 && MahjongCanvas.inputQueue.buffer.length() > 0) {
                    g.setClip(0, 0, 160, 160);
                    MahjongCanvas.drawRightButton(g);
                }
            }

            if (showConfirm) {
                // Screen 14 puts confirm on the right button and all other screens on the left.
                if (this.game.screenName == 14) {
                    MahjongCanvas.drawRightButton(g);
                } else {
                    MahjongCanvas.drawLeftButton(g);
                }
            }

            if (showCancel) {
                MahjongCanvas.drawArrowButton(g);
            }
        }
    }

    /**
     * Opens a text-entry box (mode 3, instruction layout) and blocks until the user either
     * confirms with an allowed length or presses cancel on an empty buffer. The second case
     * returns an empty string.
     */
    public static String showInput(String text, NFont font, int color, Image image, byte[] confirmMark, byte[] cancelMark, MahjongCanvas parent, int minLength, int maxLength) {
        parent.overlay = new TextDialog(text, font, 3, parent, true, 5);
        parent.overlay.image = image;
        parent.overlay.confirmMark = confirmMark;
        parent.overlay.cancelMark = cancelMark;
        parent.overlay.maxLength = maxLength;
        parent.overlay.minLength = minLength;
        // Empties both the shared input queue and GameMIDlet.textBuffer, so earlier typing does
        // not carry into this entry.
        MahjongCanvas.inputQueue.reset(true);
        if (GameMIDlet.textBuffer.length() > 0) {
            GameMIDlet.textBuffer.delete(0, GameMIDlet.textBuffer.length());
        }
        parent.overlay.runLoop();
        parent.overlay = null;
        System.gc();
        return MahjongCanvas.inputQueue.buffer.toString();
    }

    /**
     * Shows a message in the given mode and blocks until a key closes it, then returns result.
     * Mode 2 must not be passed here: pollKeys reads no keys in that mode, so nothing would clear
     * running.
     */
    public static int showMessage(String text, boolean instruction, NFont font, int color, int mode, Image image, byte[] confirmMark, byte[] cancelMark, MahjongCanvas parent) {
        parent.overlay = new TextDialog(text, font, mode, parent, instruction, 5);
        parent.overlay.image = image;
        parent.overlay.confirmMark = confirmMark;
        parent.overlay.cancelMark = cancelMark;
        parent.overlay.runLoop();
        int result = parent.overlay.result;
        parent.overlay = null;
        System.gc();
        return result;
    }

    /**
     * Paints the wait box once, synchronously, then blocks in thread.join() until the worker ends.
     * Meanwhile no keys are read and the box is not repainted. If join is interrupted, the
     * exception propagates before overlay is cleared.
     */
    public static void showWait(String text, boolean instruction, NFont font, int color, Thread thread, MahjongCanvas parent) throws Exception {
        parent.overlay = new TextDialog(text, font, 2, parent, instruction, 5);
        parent.overlay.image = null;
        parent.requestRepaint();
        GameScreen.canvas.serviceRepaints();
        thread.join();
        parent.overlay = null;
        System.gc();
    }

    /**
     * Drains every queued key, so only the last key decides key for this step. In input state 0,
     * code 0 (or 2 outside text entry) confirms, and code 1 or 9 cancels or deletes. In state 1,
     * key is cleared.
     */
    private void pollKeys() {
        if (this.mode != 2) {
            while (MahjongCanvas.inputQueue.hasKey) {
                char keyCode = MahjongCanvas.inputQueue.nextChar();
                // keypad digits are mapped onto the navigation key codes
                if (keyCode == '2') {
                    keyCode = 5;
                } else if (keyCode == '8') {
                    keyCode = 6;
                } else if (keyCode == '4') {
                    keyCode = 3;
                } else if (keyCode == '6') {
                    keyCode = 4;
                } else if (keyCode == '5') {
                    keyCode = 2;
                }
                this.key = keyCode;
                if (MahjongCanvas.inputQueue.state == 0) {
                    // On confirm, mode 1 sets result 1, mode 0 closes except on screen 14, and
                    // mode 3 closes only when the length is within bounds.
                    if (keyCode == 0 || keyCode == 2 && this.mode != 3) {
                        if (this.mode == 1) {
                            this.result = 1;
                            this.running = false;
                        } else if (this.mode == 0 && this.game.screenName != 14) {
                            this.result = 0;
                            this.running = false;
                        } else if (this.mode == 3 && MahjongCanvas.inputQueue.buffer.length() >= this.minLength && MahjongCanvas.inputQueue.buffer.length() <= this.maxLength) {
                            this.running = false;
                        }
                    }

                    // Code 1 cancels mode 1 with result 2 and closes mode 0 on screen 14. In text
                    // entry, codes 1 and 9 delete the last character, or close the box when
                    // nothing is left to delete.
                    if (keyCode == 1 || keyCode == 9) {
                        if (this.mode == 1 && keyCode != 9) {
                            this.result = 2;
                            this.running = false;
                        }

                        if (this.mode != 3) {
                            if (this.mode == 0 && keyCode != 9 && this.game.screenName == 14) {
                                this.result = 0;
                                this.running = false;
                            }
                        } else if (MahjongCanvas.inputQueue.buffer.length() > 0) {
                            MahjongCanvas.inputQueue.buffer.deleteCharAt(MahjongCanvas.inputQueue.buffer.length() - 1);
                        } else {
                            this.running = false;
                        }
                    }

                    // Only the up and down codes survive as scroll requests. Every other code
                    // becomes noKey, so scroll() ignores it.
                    if (this.key == 5) {
                        this.key = this.keyUp;
                    } else if (this.key == 6) {
                        this.key = this.keyDown;
                    } else {
                        this.key = this.noKey;
                    }
                } else if (MahjongCanvas.inputQueue.state == 1) {
                    this.key = this.noKey;
                }
            }
        }
    }

    private void runLoop() {
        this.running = true;
        // logic runs in fixed 80 ms steps, repainting after each catch-up
        long maxFrameTime = 80L;
        long totalTime = System.currentTimeMillis();
        long startTime = totalTime;
        long delta = 0L;

        while (this.running) {
            totalTime = System.currentTimeMillis() - delta;
            // If the loop is more than one step behind, the excess goes into delta, so a stall
            // never triggers a burst of steps. For example, starting at 0, a pass at 300 ms adds
            // 220 to delta, runs one step and leaves startTime at 80.
            if (totalTime - startTime > maxFrameTime) {
                delta += totalTime - startTime - maxFrameTime;
                totalTime -= totalTime - startTime - maxFrameTime;
            }

            // totalTime is at most startTime + 80 here, so each pass runs at most one step.
            // running is checked because pollKeys inside scroll() can close the dialog.
            while (startTime < totalTime && this.running) {
                startTime += maxFrameTime;
                this.scroll();
            }

            this.game.requestRepaint();
            GameScreen.canvas.serviceRepaints();

            try {
                // The short sleep gives up the CPU between passes. An interrupt only ends the
                // sleep early.
                Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Polls keys, then moves scrollOffset 5 pixels per step while key is keyUp or keyDown. key
     * keeps its value when no new key arrives, so scrolling continues until a later key changes
     * it. The offset is clamped to 0 and to the last full page. For example, with 12 lines, 7
     * visible and a 10-pixel pitch, the limit is 50, so 48 + 5 is clamped to 50.
     */
    private void scroll() {
        pollKeys();
        if (this.key == this.keyUp) {
            if (!this.scrollable) {
                return;
            }

            this.scrollOffset -= 5;
            if (this.scrollOffset >= 0) {
                return;
            }
            this.scrollOffset = 0;
        } else if (this.key == this.keyDown && this.scrollable) {
            this.scrollOffset += 5;
            if (this.scrollOffset < (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap)) {
                return;
            }
            this.scrollOffset = (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap);
        }
    }
}
