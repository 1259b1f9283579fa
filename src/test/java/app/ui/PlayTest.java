/*
 * Plays the game through the keypad in one MIDlet run; the tests go in name order, share its state
 * and start from the main menu. test1 deals the FORTRESS layout. test2 replaces the board with a
 * hand-built one of eight tiles to check selection, matching and undo. test3 pauses, and test4
 * saves to the main menu and resumes, expecting the board test2 left. The board is game().map:
 * five layers of 14 × 10 cells, where, as Phone.put writes it, a tile's top-left cell holds its id
 * + 3 and its other three cells hold 2.
 */
package app.ui;

import static app.ui.Phone.FIRE;
import static app.ui.Phone.RIGHT;
import static app.ui.Phone.RIGHT_SOFT;
import static app.ui.Phone.choose;
import static app.ui.Phone.game;
import static app.ui.Phone.pick;
import static app.ui.Phone.press;
import static app.ui.Phone.put;
import static app.ui.Phone.waitFor;
import static app.ui.Phone.waitForDialog;
import static app.ui.Phone.waitForPlay;
import static app.ui.Phone.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startGame() {
        Phone.startToMainMenu(false);
    }

    /**
     * FORTRESS first shows a door scene (screen 5) and the intro message, then reveals the tiles
     * one by one before the level banner and play.
     */
    @Test
    public void test1NewGameDealsTheLayoutRevealsItAndShowsTheLevelBanner() {
        choose("PLAY");
        waitForScreen(12);
        assertArrayEquals(new String[] {"PYRAMID", "FORTRESS", "TOWER", "BRIDGE"}, game().menuItems);
        choose("FORTRESS");
        waitFor("the door scene", () -> game().screenName == 5);
        waitForDialog(MahjongCanvas.strings[30]);
        press(FIRE);
        // Catches the reveal partway, with more than 3 and fewer than all 56 tiles shown.
        waitFor("the tiles revealed one by one", () -> game().screenName == 0 && game().revealedTiles > 3
                && game().revealedTiles < 56);
        waitFor("the level banner", () -> game().state == 10);
        assertEquals(1, game().levelNumber);
        waitForPlay();

        // Counts each tile once by its top-left cell (value 3 or more) under id = value − 3, for
        // 42 ids.
        int[] copies = new int[42];
        int tiles = 0;
        for (int l = 0; l < 5; l++) {
            for (int cell = 0; cell < 140; cell++) {
                if (game().map[l][cell] >= 3) {
                    copies[game().map[l][cell] - 3]++;
                    tiles++;
                }
            }
        }
        assertEquals("every slot of level2.dat dealt once", 56, tiles);
        assertEquals(56, game().tilesLeft);
        // The loop runs for groups 24 and 38 only, that is ids 24–27 and 38–41. Each group is
        // dealt 0 or 4 tiles, and each of its ids appears once if the group is dealt at all.
        for (int group = 24; group <= 38; group += 14) {
            int dealt = copies[group] + copies[group + 1] + copies[group + 2] + copies[group + 3];
            assertTrue("seasons and flowers come as one of each", dealt == 0 || dealt == 4);
            for (int i = 0; i < 4; i++) {
                assertTrue(copies[group + i] == dealt / 4);
            }
            // Cleared so that the fours check below passes for these ids.
            copies[group] = 0;
            copies[group + 1] = 0;
            copies[group + 2] = 0;
            copies[group + 3] = 0;
        }
        for (int id = 0; id < 42; id++) {
            assertTrue("tile " + id + " dealt in fours", copies[id] == 0 || copies[id] == 4);
        }
        long seconds = game().seconds;
        // The clock is running.
        waitFor("the timer", () -> game().seconds != seconds);
    }

    @Test
    public void test2SelectingFollowsTheFreeTileAndMatchingRulesAndUndoPutsThePairBack() {
        MahjongCanvas game = game();
        Phone.clearBoard();
        // Row 2 holds tiles of ids 5, 5 and 7 side by side at columns 2, 4 and 6, each two cells
        // wide, so the middle one is closed on both sides. The id 5 tile at (6, 4) has an id 7
        // tile on top of it in layer 1. Seasons 24 and 26 and one id 0 tile lie apart.
        put(0, 2, 2, 5);
        put(0, 2, 4, 5);
        put(0, 2, 6, 7);
        put(0, 6, 4, 5);
        put(1, 6, 4, 7);
        put(0, 6, 10, 24);
        put(0, 8, 10, 26);
        put(0, 0, 12, 0);
        // Set to match the eight tiles laid.
        game.tilesLeft = 8;
        int pairs = game.pairsRemoved;

        pick(0, 2, 2);
        assertEquals("a tile with a free side is selected", 2, game.selectedX);
        // Tiles are two cells wide, so the cursor jumps from column 2 to column 4.
        press(RIGHT);
        assertEquals("the cursor moves to the next tile", 4, game.startX);
        int before = game.cursorX;
        // Held through direct canvas calls rather than press(), so the key stays down long enough
        // to repeat.
        GameScreen.canvas.keyPressed(Phone.RIGHT);
        waitFor("a held arrow to repeat", () -> game.cursorX >= before + 3);
        GameScreen.canvas.keyReleased(Phone.RIGHT);
        waitFor("the release", () -> !MahjongCanvas.holdRight);
        int held = game.cursorX;
        // If the repeat kept going after the release, the cursor would have moved on by this
        // point.
        waitFor("two repeat periods after the release", () -> MahjongCanvas.lastInputCheck >= 2);
        assertEquals("and stops on release", held, game.cursorX);
        // Both tiles are id 5, but (2, 4) is closed, so the selection is cleared instead of
        // matched.
        pick(0, 2, 4);
        assertEquals("a tile closed on both sides is not", -1, game.selectedX);
        pick(0, 2, 2);
        pick(0, 6, 4);
        assertEquals("nor a tile with one on top", -1, game.selectedX);
        pick(0, 2, 2);
        // Id 7 does not match id 5, so the new tile becomes the selection.
        pick(0, 2, 6);
        assertEquals("another group moves the selection", 6, game.selectedX);
        pick(0, 6, 10);
        assertEquals(10, game.selectedX);
        // Ids 24 and 26 differ yet match as seasons; the pair is taken off after an animation on
        // screen 1.
        pick(0, 8, 10);
        waitFor("the pair's animation", () -> game.screenName == 1);
        waitForPlay();
        // The index is row × 14 + col, here 6 × 14 + 10 = 94.
        assertEquals("two seasons match", 0, game.map[0][6 * 14 + 10]);
        assertEquals(0, game.map[0][8 * 14 + 10]);
        assertEquals(pairs + 1, game.pairsRemoved);
        assertEquals(6, game.tilesLeft);

        // * undoes the last pair, animated on screen 2, and restores the stored values id + 3 = 27
        // and 29 and the counts.
        press('*');
        waitFor("the undo animation", () -> game.screenName == 2);
        waitForPlay();
        assertEquals(24 + 3, game.map[0][6 * 14 + 10]);
        assertEquals(26 + 3, game.map[0][8 * 14 + 10]);
        assertEquals(pairs, game.pairsRemoved);
        assertEquals(8, game.tilesLeft);
        assertEquals(1, game.undoCount);
        // A second * with no pair removed since leaves undoCount at 1.
        press('*');
        assertEquals("one undo a pair", 1, game.undoCount);
    }

    /**
     * Both the right soft key and hideNotify open the pause menu, screen 3.
     */
    @Test
    public void test3PauseMenuOnTheRightSoftKeyAndWhenHidden() {
        press(RIGHT_SOFT);
        waitForScreen(3);
        assertArrayEquals(new String[] {"CONTINUE", "SOUND", "MAIN MENU (SAVE)"}, game().menuItems);
        choose("CONTINUE");
        waitForPlay();
        GameScreen.canvas.hideNotify();
        waitForScreen(3);
        choose("CONTINUE");
        waitForPlay();
    }

    @Test
    public void test4MainMenuSavesTheGameAndPlayContinuesItOrAsksBeforeANewOne() {
        MahjongCanvas game = game();
        // Marked values that only a restore from the save can bring back.
        game.totalScore = 1234;
        game.minutes = 7;
        press(RIGHT_SOFT);
        waitForScreen(3);
        choose("MAIN MENU (SAVE)");
        waitForScreen(4);
        // Copies the board, then wipes it, the clock and the score in memory, so the checks after
        // CONTINUE pass only if the saved game restores them.
        byte[][] board = new byte[5][];
        for (int l = 0; l < 5; l++) {
            board[l] = game.map[l].clone();
            java.util.Arrays.fill(game.map[l], (byte) 0);
        }
        // With minutes = 7, the saved time is at least 420 s.
        long saved = game.minutes * 60 + game.seconds;
        game.minutes = 0;
        game.seconds = 0;
        game.totalScore = 0;

        choose("PLAY");
        waitForScreen(10);
        choose("NEW GAME");
        // NEW GAME with a saved game asks first; RIGHT_SOFT declines and returns to the play menu,
        // screen 10.
        waitForDialog(MahjongCanvas.strings[35]);
        press(RIGHT_SOFT);
        waitForScreen(10);
        choose("CONTINUE");
        waitForPlay();
        for (int l = 0; l < 5; l++) {
            assertArrayEquals("layer " + l, board[l], game.map[l]);
        }
        assertTrue("the clock goes on from the saved time", game.minutes * 60 + game.seconds >= saved);
        assertEquals(1234, game.totalScore);
        // The eight tiles of test2's board, after its undo.
        assertEquals(8, game.tilesLeft);
    }
}
