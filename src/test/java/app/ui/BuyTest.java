/*
 * Drives the buy entry of the main menu through the emulator, checking that declining requests
 * nothing, while accepting asks for the purchase page and then ends the MIDlet.
 */
package app.ui;

import static app.ui.Phone.FIRE;
import static app.ui.Phone.RIGHT_SOFT;
import static app.ui.Phone.choose;
import static app.ui.Phone.game;
import static app.ui.Phone.press;
import static app.ui.Phone.waitFor;
import static app.ui.Phone.waitForDialog;
import static app.ui.Phone.waitForScreen;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class BuyTest {

    @Test
    public void buyAsksThenOpensThePurchasePageWithTheEncryptedCodeAndEnds() {
        Vector requests = new Vector();
        // Collects every text the emulator reports through Message; the test expects the purchase
        // page request to be the first one.
        Message.addListener((level, title, text, throwable) -> requests.addElement(text));
        Phone.startToMainMenu(false);
        choose("BUY FULL GAME");
        waitForDialog(MahjongCanvas.highScoreTexts[16]);
        // Declining returns to screen 4 without any request reaching the listener.
        press(RIGHT_SOFT);
        waitForScreen(4);
        assertTrue(requests.isEmpty());

        // Kept before buying so its thread can still be watched once the application ends.
        z.playw.mahjong.GameMIDlet midlet = MahjongCanvas.midlet;
        choose("BUY FULL GAME");
        waitForDialog(MahjongCanvas.highScoreTexts[16]);
        press(FIRE);
        waitFor("the purchase page", () -> !requests.isEmpty());
        String request = (String) requests.elementAt(0);
        // The request must end with the buy address carrying dat as 32 uppercase hex digits.
        assertTrue(request, request.matches(".*http://localhost:8765/buy\\?dat=[0-9A-F]{32}"));
        waitFor("the MIDlet to end", () -> !midlet.thread.isAlive());
    }
}
