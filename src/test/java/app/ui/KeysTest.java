/*
 * Tests key mapping, the order of the event queue and multi-tap typing on MultiTapInput. JUnit
 * creates a fresh input for each test, so the typing state never carries over from one test to the
 * next.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {
    /**
     * Ten entries, one for each digit '0' to '9', each listing the key's letters followed by the
     * digit itself, e.g. "PQRS7" for '7'.
     */
    private final MultiTapInput keys = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");

    @BeforeClass
    public static void startPhone() {
        // toGameKey reads game actions from the shared canvas, so the phone must be running first.
        Phone.start();
    }

    @Test
    public void phoneKeyCodesBecomeTheGamesCodes() {
        int[] phone = {Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.FIRE, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN,
            Phone.CLEAR, '5', '*', '#'};
        int[] game = {0, 1, 2, 3, 4, 5, 6, 9, '5', '*', '#'};
        for (int i = 0; i < phone.length; i++) {
            assertEquals("key " + phone[i], game[i], MultiTapInput.toGameKey(phone[i]));
        }
        // -20 maps to no game action, so it comes out as -1.
        assertEquals("a key the game does not know", -1, MultiTapInput.toGameKey(-20));
    }

    @Test
    public void pressesAndReleasesComeOutInOrder() {
        assertFalse(keys.hasKey);
        keys.press(Phone.LEFT);
        keys.press('*');
        keys.release(Phone.LEFT);
        // The unknown key is dropped, which leaves exactly three events.
        keys.press(-20);
        assertEquals(3, keys.nextChar());
        assertEquals(0, keys.state);
        assertEquals('*', keys.nextChar());
        assertEquals(0, keys.state);
        // The LEFT release comes back as key 3 again, now with state 1.
        assertEquals(3, keys.nextChar());
        assertEquals(1, keys.state);
        assertFalse("an unknown key is not queued", keys.hasKey);
    }

    @Test
    public void aKeyPressedAgainSoonCyclesItsLettersAndAPauseStartsTheNext() {
        // Taps at 0, 300 and 600 ms give P, Q, R; taps at 900 and 1200 give S and then the digit
        // 7; the tap at 1500 wraps back to P.
        keys.type('7', 0L);
        keys.type('7', 300L);
        keys.type('7', 600L);
        assertEquals("R", keys.buffer.toString());
        keys.type('7', 900L);
        keys.type('7', 1200L);
        assertEquals("7", keys.buffer.toString());
        keys.type('7', 1500L);
        assertEquals("after its digit the key starts again", "P", keys.buffer.toString());
        // A gap of exactly TAP_TIMEOUT is not under it, so a new P is appended; the different key
        // '2' then adds A, giving "PPA".
        keys.type('7', 1500L + MultiTapInput.TAP_TIMEOUT);
        keys.type('2', 2300L + MultiTapInput.TAP_TIMEOUT);
        assertEquals("PPA", keys.buffer.toString());
        keys.reset(true);
        assertEquals("", keys.buffer.toString());
        keys.type('2', 2400L + MultiTapInput.TAP_TIMEOUT);
        assertEquals("a new text starts with a new letter", "A", keys.buffer.toString());
    }

    @Test
    public void digitsPressedOnThePhoneTypeAndQueue() {
        // The second press follows at once and cycles A to B, and both presses are still queued as
        // '2' events.
        keys.press('2');
        keys.press('2');
        assertTrue(keys.hasKey);
        assertEquals("B", keys.buffer.toString());
        assertEquals('2', keys.nextChar());
    }
}
