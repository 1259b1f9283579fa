/*
 * Starts the game with sound on and checks MicroEmulator's MIDI Player for the menu music.
 * Switching sound off in OPTIONS closes that player and clears SoundManager's reference to it, and
 * switching sound on again starts a new one.
 */
package app.ui;

import static app.ui.Phone.RIGHT_SOFT;
import static app.ui.Phone.choose;
import static app.ui.Phone.waitFor;
import static app.ui.Phone.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** With the silent mixer of stubs/, the phone's real MIDI player runs on a machine without sound. */
public class SoundTest {

    @Test
    public void musicPlaysWithSoundOnAndStopsWhenSwitchedOff() {
        Phone.startToMainMenu(true);
        SoundManager sound = SoundManager.getInstance();
        waitFor("the menu music", () -> sound.player != null);
        // Kept so its state can still be checked after SoundManager drops its reference.
        Player menuMusic = sound.player;
        assertEquals(Player.STARTED, menuMusic.getState());

        choose("OPTIONS");
        waitForScreen(13);
        choose("SOUND");
        waitForScreen(15);
        choose("OFF");
        waitForScreen(13);
        assertEquals(Player.CLOSED, menuMusic.getState());
        assertNull(sound.player);

        choose("SOUND");
        waitForScreen(15);
        choose("ON");
        waitFor("the music again", () -> sound.player != null && sound.player.getState() == Player.STARTED);
        press(RIGHT_SOFT);
    }

    private static void press(int key) {
        Phone.press(key);
    }
}
