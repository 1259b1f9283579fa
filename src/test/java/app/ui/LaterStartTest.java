/*
 * Checks that a language saved before start-up is used, so the language list is skipped.
 */
package app.ui;

import static app.ui.Phone.game;
import static app.ui.Phone.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import z.playw.mahjong.GameMIDlet;

public class LaterStartTest {

    @Test
    public void aSavedLanguageSkipsTheLanguageList() {
        Phone.start();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Language 4 is stored while the splash shows, so start-up loads it and strings[10] reads
        // SONIDO.
        saved.write(4);
        GameMIDlet.saveRecord("languague.dat", saved);
        waitFor("the end of the splash", () -> game().screenName != 6);
        assertEquals("straight to the sound question", 8, game().screenName);
        assertEquals("SONIDO", MahjongCanvas.strings[10]);
    }
}
