/*
 * Plays one game through its end, using the cheat keys. The two tests share a single running game,
 * so the second one picks up the total score, the level and the saved state left by the first. The
 * first completes a level and checks its score parts; the second saves, continues, runs out of
 * moves and finishes the game.
 */
package app.ui;

import static app.ui.Phone.FIRE;
import static app.ui.Phone.RIGHT_SOFT;
import static app.ui.Phone.choose;
import static app.ui.Phone.game;
import static app.ui.Phone.pick;
import static app.ui.Phone.press;
import static app.ui.Phone.put;
import static app.ui.Phone.type;
import static app.ui.Phone.waitFor;
import static app.ui.Phone.waitForDialog;
import static app.ui.Phone.waitForPlay;
import static app.ui.Phone.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is needed because test2 starts from the level and the total of 425 that test1 leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest {

    @BeforeClass
    public static void startGame() {
        Phone.startToMainMenu(false);
    }

    @Test
    public void test1CheatShowsEveryIntroMessageAndThreeClearsTheLayoutToTheScoresAndTheNextLevel() {
        MahjongCanvas game = game();
        // Typing the code in the main menu must turn the cheat on before play starts.
        type("31416");
        assertTrue(MahjongCanvas.cheatEntered);
        choose("PLAY");
        waitForScreen(12);
        choose("PYRAMID");
        TextDialog intro = waitForDialog(MahjongCanvas.strings[30]);
        // With the cheat on, the intro dialog holds every one of the messages 31 to 34.
        for (int i = 31; i <= 34; i++) {
            assertTrue(intro.text.contains(MahjongCanvas.strings[i]));
        }
        Phone.skipToPlay();

        // The board is rebuilt with two matching pairs, and tilesLeft is set to match, so the
        // layout can end after them.
        Phone.clearBoard();
        put(0, 2, 2, 5);
        put(0, 2, 6, 5);
        put(0, 6, 2, 9);
        put(0, 6, 6, 9);
        game.tilesLeft = 4;
        pick(0, 2, 2);
        pick(0, 2, 6);
        waitFor("the pair removed", () -> game.pairsRemoved == 1 && game.screenName == 0 && game.state == 1);
        // '*' undoes the pair just removed, which adds one undo to the score.
        press('*');
        waitFor("the pair put back", () -> game.undoCount == 1 && game.screenName == 0 && game.state == 1);

        // Cheat key '3' clears the layout at once.
        press('3');
        waitFor("level complete", () -> game.state == 4);
        waitFor("the score table", () -> game.screenName == 18);
        // The parts add up to the level score: 125 + 125 + 0 + 200 - 25 = 425, which is also the
        // total after the first level.
        assertArrayEquals("layout bonus, level bonus, pairs, time, undos",
                new int[] {125, 125, 0, 200, -25}, game.scoreParts);
        assertEquals(425, game.levelScore);
        assertEquals(425, game.totalScore);
        waitFor("the count up", () -> game.menuCount == 7);
        waitFor("the door scene", () -> game.screenName == 5);
        TextDialog next = waitForDialog("");
        // The message after the door scene is either one of two texts, so both are accepted.
        assertTrue(next.text.equals(MahjongCanvas.strings[31]) || next.text.equals(MahjongCanvas.strings[32]));
        press(FIRE);
        waitFor("the next level's banner", () -> game.screenName == 0 && game.state == 10);
        assertEquals(2, game.levelNumber);
        // Level 2 reloads the same layout with all 40 tiles.
        assertEquals("the same layout again", 40, game.tilesLeft);
    }

    @Test
    public void test2OneEndsTheGameWithNoMoreMovesTheScoresAndTheEndMessage() {
        MahjongCanvas game = game();
        press('0');
        waitForPlay();
        press(RIGHT_SOFT);
        waitForScreen(3);
        // Leaving through the save entry must write status.dat, which CONTINUE then loads.
        choose("MAIN MENU (SAVE)");
        waitForScreen(4);
        assertTrue(MahjongCanvas.hasRecords("status.dat"));
        choose("PLAY");
        waitForScreen(10);
        choose("CONTINUE");
        waitForPlay();

        // Cheat key '1' forces the no-more-moves state, 9.
        press('1');
        waitFor("no more moves", () -> game.state == 9);
        press('0');
        waitFor("the score table", () -> game.screenName == 18);
        assertArrayEquals("the undo of the level before counts no more", new int[] {0, 0, 0, 0, 0}, game.scoreParts);
        assertEquals("a level score is never below 0", 0, game.levelScore);
        // The total still holds test1's 425, since this level adds 0.
        assertEquals(425, game.totalScore);
        press('0');
        waitFor("the count up", () -> game.menuCount == 7);
        press('0');
        waitFor("the door scene", () -> game.screenName == 5);
        TextDialog end = waitForDialog("");
        assertTrue(end.text.equals(MahjongCanvas.strings[33]) || end.text.equals(MahjongCanvas.strings[34]));
        press(FIRE);
        // After the end message comes the high score dialog; declining it returns to the menu with
        // the total reset and status.dat gone.
        waitForDialog(MahjongCanvas.highScoreTexts[0]);
        press(RIGHT_SOFT);
        waitForScreen(4);
        assertEquals(0, game.totalScore);
        assertFalse("the finished game is not offered again", MahjongCanvas.hasRecords("status.dat"));
    }
}
