/*
 * Walks the main menu and its submenus in the emulator: scrolling, going back, changing and saving
 * the language, help and about dialogs, and text wrapping with the game's font. Each test leaves
 * the cursor on the first item so the next one starts from the same place.
 */
package app.ui;

import static app.ui.Phone.DOWN;
import static app.ui.Phone.FIRE;
import static app.ui.Phone.RIGHT_SOFT;
import static app.ui.Phone.UP;
import static app.ui.Phone.choose;
import static app.ui.Phone.game;
import static app.ui.Phone.press;
import static app.ui.Phone.waitFor;
import static app.ui.Phone.waitForDialog;
import static app.ui.Phone.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends in the main menu. */
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Phone.startToMainMenu(false);
    }

    @Test
    public void mainMenuScrollsFourRowsAndSubmenusGoBack() {
        assertArrayEquals(new String[] {"PLAY", "OPTIONS", "RANKING", "BUY FULL GAME", "HELP", "ABOUT", "EXIT"},
                game().menuItems);
        // Four of the seven items are visible at once.
        assertEquals(4, game().menuCount);
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        waitFor("the last item", () -> game().menuPos == 6);
        // Six DOWN presses reach item 6; a scroll of 3 = 6 - 4 + 1 puts it on the bottom row.
        assertEquals("the rows scroll to show the last item", 3, game().menuScroll);
        // DOWN on the last item keeps it there rather than wrapping.
        press(DOWN);
        assertEquals(6, game().menuPos);
        for (int i = 0; i < 6; i++) {
            press(UP);
        }
        waitFor("the first item", () -> game().menuPos == 0 && game().menuScroll == 0);
        choose("OPTIONS");
        waitForScreen(13);
        press(RIGHT_SOFT);
        waitForScreen(4);
        // Coming back from a submenu keeps the cursor on the item that opened it; the UP press
        // then restores position 0.
        assertEquals(1, game().menuPos);
        press(UP);
    }

    @Test
    public void languageChangesTheTextsAtOnceAndIsSaved() throws Exception {
        choose("OPTIONS");
        waitForScreen(13);
        choose("LANGUAGE");
        waitForScreen(16);
        choose("ITALIANO");
        waitForScreen(13);
        assertArrayEquals(new String[] {"SUONO", "LINGUA"}, game().menuItems);
        // languague.dat stores the language index as its first byte, 3 for ITALIANO and 0 for
        // ENGLISH, and the menu texts change without a restart.
        assertEquals(3, MahjongCanvas.openRecord("languague.dat").read());
        choose("LINGUA");
        waitForScreen(16);
        choose("ENGLISH");
        waitForScreen(13);
        assertEquals(0, MahjongCanvas.openRecord("languague.dat").read());
        press(RIGHT_SOFT);
        waitForScreen(4);
        press(UP);
    }

    @Test
    public void helpEntriesShowTheirTextsInScrollingDialogs() {
        choose("HELP");
        waitForScreen(14);
        choose("HOW TO PLAY");
        TextDialog dialog = waitForDialog("Remove all the tiles");
        assertTrue("the long text scrolls", dialog.scrollable);
        press(DOWN);
        press(DOWN);
        waitFor("the text to scroll", () -> dialog.scrollOffset > 0);
        int scrolled = dialog.scrollOffset;
        press(UP);
        assertTrue("up scrolls back", dialog.scrollOffset < scrolled);
        press(RIGHT_SOFT);
        waitForScreen(14);
        choose("KEYS");
        waitForDialog(MahjongCanvas.strings[24]);
        press(RIGHT_SOFT);
        waitForScreen(14);
        press(RIGHT_SOFT);
        waitForScreen(4);
        // Backing out of the help list leaves HELP selected; the UP presses then return to the
        // first item.
        assertEquals("back on HELP", "HELP", game().menuItems[game().menuPos]);
        while (game().menuPos > 0) {
            press(UP);
        }
    }

    @Test
    public void aboutShowsTheVersionFromTheMidletProperties() {
        choose("ABOUT");
        TextDialog dialog = waitForDialog("MAHJONG");
        assertTrue(dialog.text, dialog.text.contains("Version 1.0.0"));
        press(FIRE);
        waitForScreen(4);
        while (game().menuPos > 0) {
            press(UP);
        }
    }

    @Test
    public void wrapTextBreaksAtSpacesAtNewLinesAndInsideWordsTooLong() {
        NFont font = game().font;
        char[] text = "ab cd\nef".toCharArray();
        // Width of "ab cd" exactly: at this width the line stays whole, while one pixel less
        // breaks it at the space and drops the space.
        int width = font.stringWidth(text, 0, 5);
        assertLines(new String[] {"ab cd", "ef"}, text, font.wrapText(text, width));
        assertLines(new String[] {"ab", "cd", "ef"}, text, font.wrapText(text, width - 1));
        char[] word = "abcdefgh".toCharArray();
        // A word longer than the width is cut every three characters.
        short[][] pieces = font.wrapText(word, font.stringWidth(word, 0, 3));
        assertLines(new String[] {"abc", "def", "gh"}, word, pieces);
        char[] blank = "a\n\nb".toCharArray();
        // Two newlines in a row produce an empty line between them.
        assertLines(new String[] {"a", "", "b"}, blank, font.wrapText(blank, 100));
    }

    private static void assertLines(String[] expected, char[] text, short[][] lines) {
        String[] actual = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Turns each {start, end} pair back into the text it covers, for comparison.
            actual[i] = new String(text, lines[i][0], lines[i][1] - lines[i][0]);
        }
        assertArrayEquals(expected, actual);
    }
}
