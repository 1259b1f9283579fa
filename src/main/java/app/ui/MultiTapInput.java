/*
 * Turns device key codes into the game's own key codes, queues them as press and release events
 * for a polling reader, and builds text from the digit keys by multi-tap. press and release put
 * events on a synchronized queue. nextChar takes them off in order and records in state whether
 * each was a press or a release. Digit presses also go through type, which appends letters to
 * buffer or cycles the last letter, using the last key and tap time it shares with reset.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MultiTapInput {
    // a second press of the same key within this time picks its next letter
    public static final long TAP_TIMEOUT = 1000L;

    /**
     * Written under the lock but read without it, so a polling loop can see that an event is
     * waiting; nextChar must only be called while this is true, because elementAt(0) on an empty
     * Vector throws.
     */
    public volatile boolean hasKey = false;
    /**
     * Kind of the event last taken by nextChar: 0 for a press, 1 for a release.
     */
    public int state = 0;
    public StringBuffer buffer = new StringBuffer();
    private final String[] letters;
    private final Vector events = new Vector();
    private char lastKey = 0;
    private int tapCount = 0;
    private long lastTap = 0L;

    /**
     * The map is split at each '^'; entry i holds the letters for key '0' + i, and type indexes it
     * by digit, so every digit that can be typed needs an entry.
     */
    public MultiTapInput(String keyMap) {
        Tokenizer tokenizer = new Tokenizer(keyMap, '^');
        letters = new String[tokenizer.count];
        for (int i = 0; i < letters.length; i++) {
            letters[i] = tokenizer.next();
        }
    }

    // MIDP key code to the game's codes: 0/1 soft keys, 2 fire, 3-6 left/right/up/down, 9 clear, else the key's char
    public static int toGameKey(int keyCode) {
        // Digit, '*' and '#' codes are 48 and up, so they never collide with the small codes 0 to
        // 9 that the rest of the method returns.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        switch (keyCode) {
            case -6:
                return 0;
            case -7:
                return 1;
            case -8:
                return 9;
            default:
                break;
        }
        // Any remaining code is resolved through the canvas's device-specific game action; -1
        // marks a key the game ignores.
        switch (GameScreen.canvas.getGameAction(keyCode)) {
            case Canvas.FIRE:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.UP:
                return 5;
            case Canvas.DOWN:
                return 6;
            default:
                return -1;
        }
    }

    public final void press(int keyCode) {
        int key = toGameKey(keyCode);
        // Only digits feed the text, but every mapped key, digits included, is also queued as an
        // event.
        if (key >= '0' && key <= '9') {
            type((char) key, System.currentTimeMillis());
        }
        queue(key, 0);
    }

    public final void release(int keyCode) {
        queue(toGameKey(keyCode), 1);
    }

    private synchronized void queue(int key, int kind) {
        if (key != -1) {
            // Key and kind are packed into one int: a press of '*' (42) becomes 84, and a release
            // of game key 3 becomes 7; nextChar shifts and masks them apart again.
            events.addElement(new Integer(key << 1 | kind));
            hasKey = true;
        }
    }

    public final synchronized char nextChar() {
        int event = ((Integer) events.elementAt(0)).intValue();
        events.removeElementAt(0);
        // Recomputed under the lock so it turns false only once the last event is taken.
        hasKey = events.size() > 0;
        state = event & 1;
        return (char) (event >> 1);
    }

    // multi-tap: the same key again within TAP_TIMEOUT replaces the last letter with the key's next one
    public final synchronized void type(char key, long time) {
        String keyLetters = letters[key - '0'];
        // Cycling needs the same key, a gap strictly under TAP_TIMEOUT and a non-empty buffer. For
        // the map entry "PQRS7", taps at 0, 300 and 600 ms give P, Q, R, and a sixth quick tap
        // wraps (5 % 5 = 0) back to P.
        if (key == lastKey && time - lastTap < TAP_TIMEOUT && buffer.length() > 0) {
            tapCount = (tapCount + 1) % keyLetters.length();
            buffer.setCharAt(buffer.length() - 1, keyLetters.charAt(tapCount));
        } else {
            tapCount = 0;
            buffer.append(keyLetters.charAt(0));
        }
        lastKey = key;
        lastTap = time;
    }

    public final synchronized void reset(boolean newText) {
        if (newText) {
            buffer.delete(0, buffer.length());
        }
        // With lastKey cleared, the next tap always starts a new letter, even on the same key; the
        // text itself is kept unless newText is set.
        lastKey = 0;
    }
}
