/*
 * Checks a first start of the MIDlet and then its exit, in name order on one run. The splash comes
 * first, then the language menu, whose choice is saved and changes the texts. Then come the sound
 * question and the title screen, which leaves for the main menu on its own after 5 s. BEENDEN then
 * ends the MIDlet's thread, and MicroEmulator's current MIDlet changes.
 */
package app.ui;

import static app.ui.Phone.DOWN;
import static app.ui.Phone.FIRE;
import static app.ui.Phone.choose;
import static app.ui.Phone.game;
import static app.ui.Phone.press;
import static app.ui.Phone.waitFor;
import static app.ui.Phone.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void test1FirstStartAsksLanguageSavesItThenSoundTitleAndMainMenu() throws Exception {
        Phone.start();
        assertEquals("the splash comes first", 6, game().screenName);
        waitForScreen(7);
        assertArrayEquals(new String[] {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"},
                game().menuItems);
        // Two DOWNs from ENGLISH choose DEUTSCH, index 2, the byte then saved in languague.dat.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForScreen(8);
        assertEquals(2, MahjongCanvas.openRecord("languague.dat").read());
        assertEquals("TON", MahjongCanvas.strings[10]);
        // AUS is the German OFF of the sound question.
        choose("AUS");
        waitForScreen(9);
        // holdSeconds counts the seconds the title screen has waited without a key.
        waitFor("the title screen to count a second with no key", () -> game().screenName == 9
                && game().holdSeconds > 0);
        waitForScreen(4);
        assertEquals("the title screen leaves on its own after 5 s", 5, game().holdSeconds);
        assertEquals("SPIELEN", game().menuItems[0]);
    }

    @Test
    public void test2ExitEndsTheMidlet() {
        z.playw.mahjong.GameMIDlet midlet = MahjongCanvas.midlet;
        choose("BEENDEN");
        waitFor("the MIDlet's thread to end", () -> !midlet.thread.isAlive());
        waitFor("the phone to leave the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
