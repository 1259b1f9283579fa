/*
 * Drives the game's online ranking through the phone keypad against an in-memory RankingServer on
 * port 8765, which the class setup seeds over plain HTTP with eleven players and their scores. The
 * tests run in name order and depend on each other: test1 registers the alias BOBA that test3 then
 * sends a score under, and test4 stops the server and starts an empty one, so test5 finds BOBA
 * unknown. Each test starts and ends on the main menu (screen 4), except test4, which ends in the
 * ranking menu where test5 begins.
 */
package app.ui;

import static app.ui.Phone.CLEAR;
import static app.ui.Phone.DOWN;
import static app.ui.Phone.FIRE;
import static app.ui.Phone.LEFT_SOFT;
import static app.ui.Phone.RIGHT_SOFT;
import static app.ui.Phone.UP;
import static app.ui.Phone.choose;
import static app.ui.Phone.game;
import static app.ui.Phone.press;
import static app.ui.Phone.type;
import static app.ui.Phone.waitFor;
import static app.ui.Phone.waitForDialog;
import static app.ui.Phone.waitForPlay;
import static app.ui.Phone.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ranking.RankingServer;
import z.playw.mahjong.GameMIDlet;

/** Against the ranking stand-in of stubs/, on the port that the JAD's Ranking-URL names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Shared by all tests; test4 replaces it with a new, empty server on the same port.
     */
    private static RankingServer server;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Started before the game, so both the seed requests below and the game's own requests
        // find it listening.
        server = new RankingServer();
        server.start(8765);
        String[] names = {"ANNA", "BOB", "CARL", "DORA", "EMIL", "FRED", "GINA", "HUGO", "IVAN", "JOSE", "KATE"};
        for (int i = 0; i < names.length; i++) {
            // Type 2 registers the body's letters as an alias; the alias field stays empty because
            // the server takes the name from the body.
            assertEquals(0, send(2, "", names[i].getBytes()));
            // Type 0 sends one game under that alias: i = 0 gives ANNA 1000 and i = 10 gives KATE
            // 2000, so JOSE (i = 9) has 1900.
            assertEquals(0, send(0, names[i], score(1000 + i * 100)));
        }
        // ANNA's second game raises her best to 1900, tying JOSE, and her total to 2900. In the
        // best ranking KATE leads with 2000, and the tie is broken by name, which puts ANNA
        // second.
        assertEquals("two games give ANNA the best total", 0, send(0, "ANNA", score(1900)));
        // Starts the game with sound switched off and leaves it on the main menu.
        Phone.startToMainMenu(false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Builds a type 0 body in the field order the server reads: three bytes (the second and third
     * read as sessions and games), the play time in milliseconds, one byte, the score, then the
     * level.
     */
    private static byte[] score(int score) throws Exception {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(1);
        out.writeLong(60000L);
        out.writeByte(2);
        out.writeInt(score);
        // The level; the server keeps each player's highest and writes it as the row code, so
        // level 1 gives L01.
        out.writeInt(1);
        out.writeByte(5);
        return body.toByteArray();
    }

    /** A request as NetworkLink sends it; returns the answer's result byte. */
    private static int send(int type, String alias, byte[] body) throws Exception {
        // The same context path the server registers; each call opens its own connection.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/ranking").openConnection();
        connection.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.writeByte(type);
        // writeUTF prefixes the alias with its two-byte length, which the server's readUTF
        // expects; the server upper-cases the alias before looking it up.
        out.writeUTF(alias);
        out.write(body);
        out.close();
        DataInputStream in = new DataInputStream(connection.getInputStream());
        // Only the first answer byte is read. It is 0 on success, or 2, 3 or 7 when the server
        // refuses. Any ranking or suggestion after it is left unread.
        int result = in.read();
        connection.disconnect();
        return result;
    }

    /**
     * With no alias stored, asking for a ranking first leads through making one on the multi-tap
     * keypad, and the server's suggestion for a taken name is accepted.
     */
    @Test
    public void test1RankingWithoutAliasMakesOneOnTheKeypadAndShowsTheList() throws Exception {
        choose("RANKING");
        waitForScreen(19);
        assertArrayEquals(new String[] {"BEST SCORES", "TOTAL SCORES"}, game().menuItems);
        choose("BEST SCORES");
        waitForDialog(MahjongCanvas.highScoreTexts[2]);
        press(FIRE);
        TextDialog input = waitForDialog(MahjongCanvas.highScoreTexts[5]);
        // Two presses of 2 give B, and three presses of 6 give O.
        type("22666");
        assertEquals("BO", MahjongCanvas.inputQueue.buffer.toString());
        // Two letters are too few, so the input dialog stays open.
        press(LEFT_SOFT);
        assertTrue("two letters are not accepted", game().overlay == input);
        // A letter typed and then erased shows that CLEAR removes only the last letter, leaving BO
        // before the 1.
        type("7");
        press(CLEAR);
        type("1");
        assertEquals("BO1", MahjongCanvas.inputQueue.buffer.toString());
        // BO1 holds a digit and leads to the dialog of highScoreTexts[10], then back to the input.
        press(LEFT_SOFT);
        waitForDialog(MahjongCanvas.highScoreTexts[10]);
        press(FIRE);
        waitForDialog(MahjongCanvas.highScoreTexts[5]);
        type("22666");
        // Waits out the tap timeout, so the O is committed before the next key.
        Phone.sleep(MultiTapInput.TAP_TIMEOUT);
        // 22 gives B, so BOB is sent. BOB was seeded as taken, so the server answers 3 with the
        // first free name BOB plus a letter from A upward, which is BOBA.
        type("22");
        press(LEFT_SOFT);
        waitForDialog(MahjongCanvas.highScoreTexts[11] + " BOBA");
        press(FIRE);
        // Screen 19 in state 1 with no dialog is the ranking list; state 0 is its menu.
        waitFor("the ranking", () -> game().screenName == 19 && game().state == 1 && game().overlay == null);
        // The accepted alias is kept both in memory and in the record store under Alias.
        assertEquals("BOBA", GameMIDlet.alias.toString());
        assertEquals("BOBA", GameMIDlet.loadRecord("Alias").readUTF());
        // There are now twelve players, but the server sends at most ten rows.
        assertEquals(10, game().scores.length);
        assertEquals("BOBA", game().scores[game().playerRank].name);
        // BOBA has no score yet, so it sorts last at rank 12. Because 12 lies beyond the ten rows,
        // the server puts BOBA in the tenth row in place of the tenth best.
        assertEquals("the player's row is last, with its rank", 12, game().scores[9].rank);
        assertEquals("KATE", game().scores[0].name);
        assertEquals("L01", game().scores[0].code);
        assertEquals("ranked by the best game", 2000, game().scores[0].score);
        assertEquals("ANNA", game().scores[1].name);

        // Each key scrolls by five rows: two DOWNs give 10, and one UP goes back to 5.
        press(DOWN);
        press(DOWN);
        waitFor("the list to scroll", () -> game().rankingScroll == 10);
        press(UP);
        assertEquals(5, game().rankingScroll);
        press(FIRE);
        waitForScreen(4);
    }

    /**
     * TOTAL SCORES asks for ranking type 2, ordered by the sum of all games: ANNA's 1000 + 1900 =
     * 2900 beats KATE's single 2000.
     */
    @Test
    public void test2TheSecondRankingIsTheOtherList() {
        choose("RANKING");
        waitForScreen(19);
        choose("TOTAL SCORES");
        waitFor("the ranking", () -> game().screenName == 19 && game().state == 1 && game().overlay == null);
        assertEquals("ANNA", game().scores[0].name);
        assertEquals(2900, game().scores[0].score);
        press(FIRE);
        waitForScreen(4);
    }

    /**
     * Plays a game under the alias BOBA made in test1 and checks that its end sends the score
     * along with the session statistics.
     */
    @Test
    public void test3AfterAGameTheScoreIsSentWithTheStatisticsAndTheRankingShown() throws Exception {
        type("31416");
        choose("PLAY");
        waitForScreen(12);
        choose("BRIDGE");
        // The intro message of a new game; skipToPlay closes it and skips the deal and the level
        // banner.
        waitForDialog(MahjongCanvas.strings[30]);
        Phone.skipToPlay();
        // Set directly, so the score sent is known: 3000 beats KATE's 2000, which puts BOBA first.
        game().totalScore = 3000;
        // Ensures the play time sent is at least 2000 ms.
        waitFor("two seconds of play", () -> game().seconds >= 2);
        press('1');
        waitFor("no more moves", () -> game().state == 9);
        // Key 0 moves on to the score table and then through it to a dialog of any text, since
        // every text starts with the empty string.
        press('0');
        waitFor("the score table", () -> game().screenName == 18);
        press('0');
        press('0');
        waitForDialog("");
        press(FIRE);
        waitForDialog(MahjongCanvas.highScoreTexts[0]);
        press(FIRE);
        // The answer to a type 0 request carries ranking 1, which is shown at once.
        waitFor("the ranking", () -> game().screenName == 19 && game().state == 1 && game().overlay == null);
        assertEquals("BOBA", game().scores[0].name);
        assertEquals(3000, game().scores[0].score);
        assertEquals(1, NetworkLink.sessionCount);
        assertEquals(1, NetworkLink.gameCount);
        assertTrue(NetworkLink.playTime >= 2000L);
        // Zeroed in memory, so collectStats can only give 1 back by reading the record store.
        NetworkLink.sessionCount = 0;
        NetworkLink.collectStats();
        assertEquals("the statistics are kept in the record store", 1, NetworkLink.sessionCount);
        press(FIRE);
        waitForScreen(4);
    }

    /**
     * Without a server the connection fails. FIRE retries and fails again, and RIGHT_SOFT gives
     * up.
     */
    @Test
    public void test4WithTheServerStoppedAConnectionErrorOffersToTryAgain() throws Exception {
        server.stop();
        choose("RANKING");
        waitForScreen(19);
        choose("BEST SCORES");
        String error = MahjongCanvas.highScoreTexts[7] + ". " + MahjongCanvas.highScoreTexts[14];
        TextDialog first = waitForDialog(error);
        press(FIRE);
        // Passes only once a dialog object other than the first shows the same error, which proves
        // that the retry made a second attempt.
        waitFor("the retry's error", () -> game().overlay != first && waitForDialog(error) != first);
        press(RIGHT_SOFT);
        waitForScreen(19);
        assertEquals("back in the ranking menu", 0, game().state);
        // A new server has an empty player map, so BOBA, still stored by the game, is unknown to
        // it; test5 relies on this.
        server = new RankingServer();
        server.start(8765);
    }

    /**
     * Starts in the ranking menu where test4 left off. The new server answers 7 for BOBA, so the
     * game offers to make an alias again.
     */
    @Test
    public void test5AnAliasTheServerDoesNotKnowCanBeMadeAgain() {
        choose("BEST SCORES");
        waitForDialog(MahjongCanvas.highScoreTexts[1]);
        press(FIRE);
        waitForDialog(MahjongCanvas.highScoreTexts[5]);
        type("222");
        // Three presses of 2 give C; the wait lets the next 2 start a new letter instead of
        // cycling the C.
        Phone.sleep(MultiTapInput.TAP_TIMEOUT);
        // 2 and then 8 give A and T, making CAT, which the empty server accepts.
        type("28");
        press(LEFT_SOFT);
        waitFor("the new alias", () -> GameMIDlet.alias.toString().equals("CAT"));
    }
}
