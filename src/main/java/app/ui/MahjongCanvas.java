/*
 * Runs a tile-matching mahjong game on a 128x160 MIDP canvas. run advances the game clock in 80 ms
 * ticks and repaints on each pass. tick first drains queued key events through processInput, then
 * advances the timers and animations of the current screen. paint draws that same screenName/state
 * pair as menus, the board, score tallies or the online ranking. The board is the five-layer map
 * grid: loadLayout fills it from a level file, dealTiles fills it with shuffled tiles, and
 * selectTile, removeSelectedPair and undoMove change it as pairs are matched. Progress is kept in
 * record stores, and scores go to a server through NetworkLink requests, whose result codes
 * handleNetworkResult turns into dialogs and return targets.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.mahjong.GameMIDlet;

/**
 * Holds all game, menu, loading and network state in fields. tick, paint and processInput read and
 * write these fields in turn, so a transition has to set screenName, state, mode and menuItems
 * together before the next frame is painted.
 */
public final class MahjongCanvas extends GameScreen {

    /** One row of the online ranking. */
    public static final class SaveEntry {
        /**
         * 1-based position shown in the list. readRanking relabels the last row with the player's
         * own server rank when that rank lies beyond the rows returned.
         */
        public int rank;
        /**
         * Three bytes read raw from the reply and turned into a String with the platform's default
         * charset.
         */
        public String code;
        public String name;
        public int score;
    }

    /**
     * Indexed by languageIndex and by menuPos, in the same order as setLanguage's cases 0-4 and
     * the items of menu 7.
     */
    public static final String[] languageNames = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
    public static boolean soundOn;
    public static byte languageIndex;
    /**
     * Horizontal pixel shift applied to every tile position. updateOffset recomputes it from the
     * highest layer that has a tile in column 0.
     */
    public static int offsetX = 16;
    /**
     * Set by a direction press and cleared by its release in processInput. While one is set, tick
     * repeats that move each time another 500 ms of held time has passed.
     */
    public static boolean holdLeft;
    public static boolean holdRight;
    public static boolean holdDown;
    public static boolean holdUp;
    public static boolean running = false;
    /**
     * Game-clock time, in ms since startTime, of the last tick. run advances it in 80 ms steps.
     */
    public static long lastTime;
    public static long reservedTime1;
    public static long reservedTime2;
    /**
     * Serves two purposes. renderTilesSequential uses it as the time of the last reveal step.
     * Paint cases 1 and 2 use it as the start offset of the particle animation, and set it only
     * when it is 0.
     */
    public static long elapsedTime;
    /**
     * Wall-clock second last seen. Every countdown in tick compares it with the current second, so
     * its counter rises once per second of real time.
     */
    public static long lastSecond;
    public static long currentTime;
    /**
     * The 500 ms bucket of held time that was last acted on. processInput resets it to 0 on every
     * key event, so a held key first repeats half a second after the press.
     */
    public static long lastInputCheck;
    /**
     * lastTime at the most recent key event, the base for the held-key repeat.
     */
    public static long lastInputTime;
    /**
     * Scroll and cursor of the main menu, saved when screen 14 opens and restored by its back key
     * so the cursor returns to the same item.
     */
    public int savedMenuScroll = -1;
    public int savedMenuPos = -1;
    /**
     * Chosen layout, 1 to 4. It also indexes levelBonus in finishLevel and picks the level name
     * strings[17 + levelIndex - 1] on the score screen.
     */
    public static byte levelIndex = -1;
    public long seconds = 0L;
    public long minutes = 0L;
    public int rankingScroll = 0;
    public long startTime = 0L;
    public SaveEntry[] scores;
    public int playerRank;
    /**
     * Multi-tap key decoder. Each ^-separated group lists the characters of one numeric key.
     * processInput reads hasKey, nextChar and state from it: events with state 1 only clear hold
     * flags, and events with state 0 drive the menus and the board.
     */
    public static MultiTapInput inputQueue = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
    /**
     * checkCheat advances this index while the typed keys follow the cheat sequence. Completing
     * the sequence sets cheatEntered, which enables the '1' and '3' shortcuts and the longer intro
     * text.
     */
    public int cheatIdx = 0;
    public char[] cheat = {'3', '1', '4', '1', '6'};
    public static boolean cheatEntered = false;
    /**
     * Tile count of the current layout. markTileCells sets it only while it is 0, so a restored
     * game keeps the value loaded from status.dat.
     */
    public int totalTiles = 0;
    /**
     * Number of four-tile sets to deal, always totalTiles / 4 on a fresh layout.
     */
    public int tileGroups = 0;
    public int pairsRemoved = 0;
    public int tilesLeft;
    /**
     * Counts levels played in the current run, starting at 1. It is sent with the score and
     * multiplies the level bonus, capped at 5.
     */
    public int levelNumber = -1;
    public int undoCount = 0;
    public int totalScore = 0;
    public int levelScore = 0;
    public static String[] strings;
    public static String[] highScoreTexts;
    /**
     * The five score parts counted up on screen 18, in the order of the first five labels of menu
     * 18.
     */
    public int[] scoreParts;
    /**
     * Handed to every TextDialog call alongside the button image.
     */
    public static final byte[] confirmMark = {9, 0, 9, 8};
    public static final byte[] cancelMark = {11, 8, 7, 8};
    /**
     * Target step count of the current loading phase. drawLoadingBar fills in proportion to
     * loadCount / maxLoad, and paint drops loading mode once loadCount reaches it.
     */
    public int maxLoad;
    public int loadCount;
    /**
     * Value currently shown for the score line being counted. tick adds a tenth of the target on
     * each tick, and drawScores moves to the next line once countUp reaches the target.
     */
    public int countUp = 0;
    /**
     * Index of the score part currently counting, 0 to 4. A value of 5 means all five parts are
     * done and the level and total lines follow.
     */
    public int scoreRow = 0;
    /**
     * Grid cell (column, row) of the highlighted tile's top-left quarter on layer `layer`.
     * cursorX/cursorY is the cell the player points at, which can be a covered quarter of that
     * tile.
     */
    public int startX = 0;
    public int startY = 0;
    /**
     * Highlight position before the last move. drawGameScreen uses it to place the outline when
     * the cursor sits over an empty cell.
     */
    public int previousStartX = 0;
    public int previousStartY = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public int layer = 0;
    /**
     * Seconds counted by the five-second waits in tick. It is reset each time one of those waits
     * begins.
     */
    public byte holdSeconds = 0;
    /**
     * How many tiles the opening reveal currently draws, minus one.
     */
    public int revealedTiles = 0;
    public int menuPos = 0;
    /**
     * Cell and layer of the first tile of a pending pair. All three are -1 when nothing is
     * selected.
     */
    public int selectedX = -1;
    public int selectedY = -1;
    public int selectedLayer = -1;
    /**
     * Tile groups still to be dealt, as Short entries built by buildTilePool and used up by
     * drawTile.
     */
    public Vector tilePool;
    public boolean loading;
    public Sprite tiles;
    public Sprite particles;
    public Sprite character;
    public NFont font;
    public SplashScreen splash;
    // map cell: 0 empty, 1 layout slot, 2 covered by a neighbouring tile, >= 3 tile id + 3
    public byte[][] map = new byte[5][140];
    /**
     * Last removed pair, kept for undo: [0] column, [1] row, [2] layer, [3] stored map value. A
     * value of -1 in [0] means there is nothing to undo, which also hides the undo entry of menu 3
     * and disables the '*' key.
     */
    public short[] fromTile = new short[4];
    public short[] toTile = new short[4];
    public String[] menuItems;
    /**
     * Per-layout bonus, indexed by levelIndex 1-4, so entry 0 is not reached through levelIndex.
     */
    public static final int[] levelBonus = {100, 125, 150, 175, 200};
    public int menuScroll = 0;
    /**
     * Number of menu rows visible at once, so menus with more items scroll. Screen 18 reuses it as
     * the count of finished score lines, from 5 to 7.
     */
    public int menuCount;
    /**
     * When set, paint draws only this dialog, over the character scene when the screen is 5.
     */
    public TextDialog overlay;
    /**
     * Current screen: 0 board, 1 pair-removal animation, 2 undo animation, 3 pause menu, 4 main
     * menu, 5 doors and walk-in, 6 splash, 7 and 8 first-run language and sound, 9 title, 10
     * resume question, 12 layout choice, 13 options, 14 two-entry text menu, 15 sound, 16
     * language, 18 score tally, 19 ranking.
     */
    public int screenName = 6;
    /**
     * Tells screens 5, 15 and 19 how to continue: -1 new level, 4 next level, 9 game over, 5
     * ranking shown after a game over, 0 sound menu opened from the pause menu.
     */
    public int mode = -1;
    /**
     * Target for restoreReturn when a network flow is cancelled. It is a screenName when
     * returnToScreen is set and a state value otherwise.
     */
    public int returnTo = -1;
    public boolean returnToScreen;
    public int state = 0;
    public static int characterAnim;
    /**
     * Horizontal shift of the two door pairs in pixels: 0 shows them closed, and larger values
     * slide them apart.
     */
    public int doorOffset = 0;
    /**
     * Character position for the walk-in. characterBob toggles between 0 and 1 to lift it by a
     * pixel as it walks.
     */
    public int characterX = 128;
    public int characterBob = 0;
    public Image cursorImage;
    public Image ornaments;
    public static Image buttons;
    public Image frontImage;
    public Image background;
    public Image transparency;
    public Image splashImage;
    public Image doorFrame;
    public Image door;
    public Image logoPWImage;
    public Image logoZedImage;
    public Image panelDark;
    public Image panelLight;
    public Image panelPlay;
    /**
     * Track index now playing, or -1. playMusic adds 80 ms to timeMusic on each call while sound
     * is on, and after 60000 it forgets the track so that the same call restarts it.
     */
    public static int currentMusic = -1;
    public static long timeMusic;
    /**
     * SoundManager handles for the menu track and the game track. Entry 2 is never loaded.
     */
    public static int[] musicIds = {-1, -1, -1};
    public static GameMIDlet midlet;
    /**
     * Ranking kind requested, 1 or 2. writeRankingRequest turns any other value into 1.
     */
    public int requestType;
    /**
     * Four 32-bit words used as the key of cipherBlock.
     */
    public static int[] requestKey = {0, 0, 0, 0};
    /**
     * Name typed or suggested but not yet accepted by the server. registerAlias sends it, and the
     * cancel paths clear it.
     */
    public String pendingAlias;
    public Random rnd;

    /**
     * Seeds the random generator from the clock so that each deal differs. The owner is kept in a
     * static field for platformRequest and for its running flag.
     */
    public MahjongCanvas(GameMIDlet owner) {
        rnd = new Random(System.currentTimeMillis());
        midlet = owner;
    }

    /**
     * Sends control back to where a network flow started. On the game-over path returnToScreen is
     * set and the screen becomes 4. On the ranking menu it is clear, so the state goes back to 0.
     * Callers detect the cancel by comparing screenName or state with returnTo afterwards.
     */
    private void restoreReturn() {
        if (returnToScreen) {
            screenName = returnTo;
            return;
        }
        state = returnTo;
    }

    private static void storeAlias() {
        GameMIDlet.saveAlias();
    }

    private void askAlias(StringBuffer buffer, String[] texts, NFont font, int color, byte[] confirmMark,
            byte[] cancelMark, Image image) {
        // An empty answer counts as a cancel and unwinds through restoreReturn. Any other text is
        // sent to the server. askAlias and registerAlias can reach each other again through
        // handleNetworkResult, so repeated rejections nest these calls.
        pendingAlias = TextDialog.showInput(texts[5], font, color, image, confirmMark, cancelMark, this, 3, 8);
        if (!pendingAlias.equals("")) {
            registerAlias(buffer, texts, font, color, confirmMark, cancelMark, image);
            return;
        }
        restoreReturn();
    }

    private void writeScoreRequest(DataOutputStream stream) throws IOException {
        // Body of a score submission: type byte 1, the session statistics just refreshed by
        // collectStats, then a block marked 2 with totalScore and levelNumber, ended by byte 5.
        // The write order is the wire format, so reordering the writes changes the message.
        stream.writeByte(1);
        NetworkLink.collectStats();
        stream.writeByte(NetworkLink.sessionCount);
        stream.writeByte(NetworkLink.gameCount);
        stream.writeLong(NetworkLink.playTime);
        stream.writeByte(2);
        stream.writeInt(totalScore);
        stream.writeInt(levelNumber);
        stream.writeByte(5);
    }

    private void writeRankingRequest(DataOutputStream stream) throws IOException {
        // Body of a ranking query: type byte 2, the ranking kind, then the end byte 5.
        stream.writeByte(2);
        if (requestType != 1 && requestType != 2) {
            requestType = 1;
            System.out.println("requestType err");
        }
        stream.writeByte(requestType);
        stream.writeByte(5);
    }

    /**
     * Reply layout: a count byte, then, if it is non-zero, the player's 1-based rank and count
     * rows of name, three code bytes, score and one int that is skipped. A count of 0 yields an
     * empty list, which drawRanking handles.
     */
    private void readRanking(DataInputStream stream, NetworkLink link) throws IOException {
        byte count;
        if ((count = stream.readByte()) == 0) {
            scores = new SaveEntry[0];
        }
        if (count != 0) {
            int rank = stream.readInt();
            // playerRank is the 0-based row to highlight. It starts as the server rank minus one.
            playerRank = rank - 1;
            scores = new SaveEntry[count];
            for (int i = 0; i < scores.length; i++) {
                scores[i] = new SaveEntry();
                scores[i].rank = i + 1;
                // The name is read from link.input directly. The DataInputStream wraps that same
                // stream and adds no buffering of its own, so both reads stay in step.
                scores[i].name = NetworkLink.readString(link.input);
                byte[] bs = new byte[3];
                stream.read(bs);
                scores[i].code = new String(bs);
                scores[i].score = stream.readInt();
                stream.readInt();
            }
            // A player ranked beyond the returned rows takes over the last row's label. For
            // example, 10 rows with rank 37 show ranks 1-9 and then 37, and playerRank 9
            // highlights that row.
            if (rank > count) {
                scores[count - 1].rank = rank;
                playerRank = count - 1;
            }
        }
    }

    /**
     * productCode holds a three-digit decimal id followed by hex bytes. Both are packed with fixed
     * trailing fields, encrypted in 8-byte blocks and sent, hex-encoded, as the dat parameter of
     * the purchase URL. After platformRequest both run flags are cleared, which ends the game
     * loop.
     */
    private static void openPurchasePage() throws Exception {
        try {
            int productId = Integer.parseInt(NetworkLink.productCode.substring(0, 3));
            byte[] bs = hexToBytes(NetworkLink.productCode.substring(3));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeShort(productId);
            out.write(bs);
            out.write(6);
            out.write(1);
            out.writeInt(1001);
            String s = toHex(encrypt(stream.toByteArray()), false);
            midlet.platformRequest(NetworkLink.getUrl(1) + "?dat=" + s);
            running = false;
            midlet.running = false;
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Two hex digits make one byte. length / 2 rounds down, so a trailing odd digit is ignored,
     * and a pair that is not hex throws NumberFormatException. For example, "0AFF" gives {10, -1}.
     */
    private static byte[] hexToBytes(String s) {
        byte[] bs = new byte[s.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            int pos = i * 2;
            bs[i] = (byte) Integer.parseInt(s.substring(pos, pos + 2), 16);
        }
        return bs;
    }

    /**
     * Pads with zeros to a multiple of 8 bytes and enciphers each 8-byte block on its own with the
     * same key. A 13-byte input gives 16 bytes of output, and equal blocks give equal output.
     */
    private static byte[] encrypt(byte[] bs) {
        int blocks = bs.length / 8;
        if (bs.length % 8 > 0) {
            blocks++;
        }
        byte[] padded = new byte[blocks * 8];
        byte[] result = new byte[padded.length];
        System.arraycopy(bs, 0, padded, 0, bs.length);
        for (int i = 0; i < blocks; i++) {
            System.arraycopy(cipherBlock(padded, i * 8, false), 0, result, i * 8, 8);
        }
        return result;
    }

    // 64-bit block cipher (32 TEA rounds) keyed with requestKey; decrypt when true
    private static byte[] cipherBlock(byte[] bs, int offset, boolean decrypt) {
        // The bytes are read little-endian. Only the top byte skips the & 0xff mask, because
        // shifting it left by 24 pushes its sign bits out of the int anyway.
        int v0 = bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8 | (bs[offset++] & 0xff) << 16 | bs[offset++] << 24;
        int v1 = bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8 | (bs[offset++] & 0xff) << 16 | bs[offset] << 24;
        // The r/rounds countdown runs the loop body exactly 32 times.
        int rounds = 32;
        if (!decrypt) {
            int sum = 0;
            while (true) {
                int r = rounds;
                rounds = r - 1;
                if (r <= 0) {
                    break;
                }
                // Each half is mixed with shifted copies of the other half, the running sum and
                // one of the four key words. That word is picked from the low two bits of sum for
                // v0 and from bits 11-12 for v1.
                v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + requestKey[sum & 3];
                sum -= 1640531527;
                v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + requestKey[sum >> 11 & 3];
            }
        } else {
            // Decryption starts from the sum encryption ends with, 32 steps of -1640531527 wrapped
            // to 32 bits. It undoes the two updates in reverse order with the same key words, so
            // decrypting an encrypted block returns the input.
            int sum = -957401312;
            while (true) {
                int r = rounds;
                rounds = r - 1;
                if (r <= 0) {
                    break;
                }
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + requestKey[sum >> 11 & 3];
                sum += 1640531527;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + requestKey[sum & 3];
            }
        }
        // Written back little-endian, matching how the words were read.
        byte[] out = new byte[8];
        out[0] = (byte) v0;
        out[1] = (byte) (v0 >>> 8);
        out[2] = (byte) (v0 >>> 16);
        out[3] = (byte) (v0 >>> 24);
        out[4] = (byte) v1;
        out[5] = (byte) (v1 >>> 8);
        out[6] = (byte) (v1 >>> 16);
        out[7] = (byte) (v1 >>> 24);
        return out;
    }

    /**
     * Each byte becomes two hex digits, zero-padded below 16 and optionally followed by a space,
     * and the whole result is upper-cased. For example, {10, -1} gives "0AFF", or "0A FF " when
     * spaced.
     */
    private static String toHex(byte[] bs, boolean spaced) {
        StringBuffer buffer = new StringBuffer(bs.length * 2);
        for (int i = 0; i < bs.length; i++) {
            int value;
            if ((value = bs[i] & 0xff) < 16) {
                buffer.append('0');
            }
            buffer.append(Integer.toHexString(value));
            if (spaced) {
                buffer.append(' ');
            }
        }
        return buffer.toString().toUpperCase();
    }

    /**
     * Loads a stored alias into the shared buffer. Only when none is known does it ask the player
     * whether to create one, and answer 2 cancels through restoreReturn. Creating one first runs a
     * type-3 request and, on result 0, opens the name input. Any other result goes to
     * handleNetworkResult, whose true answer ends the retry loop.
     */
    private void ensureAlias(StringBuffer buffer, String[] texts, NFont font, int color, byte[] confirmMark,
            byte[] cancelMark, Image image) {
        DataInputStream stream;
        if ((stream = readRecordAndClose("Alias")) != null) {
            try {
                String s = stream.readUTF();
                GameMIDlet.alias = new StringBuffer(s);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        if (GameMIDlet.alias.toString().equals("")) {
            if (TextDialog.showMessage(highScoreTexts[2], true, font, 16777215, 1, buttons, confirmMark, cancelMark,
                    GameMIDlet.game) == 2) {
                restoreReturn();
                return;
            }
            try {
                boolean done = false;
                while (!done) {
                    // Each attempt uses a fresh link and thread. The request runs on that thread
                    // while showWait is up, and link.result is read after showWait returns.
                    NetworkLink link = new NetworkLink(3, new ByteArrayOutputStream());
                    Thread thread = new Thread(link);
                    thread.start();
                    TextDialog.showWait(texts[8], true, font, color, thread, GameMIDlet.game);
                    if (link.result == 0) {
                        done = true;
                        // The buffer is emptied before the input opens, so a cancelled input
                        // leaves no alias.
                        buffer.delete(0, buffer.length());
                        if (link.input != null) {
                            link.input.close();
                        }
                        if (link.connection != null) {
                            link.connection.close();
                        }
                        // Input and connection are closed and garbage collection is requested
                        // after every attempt, so a retry never starts with the previous attempt's
                        // connection still open.
                        System.gc();
                        askAlias(GameMIDlet.alias, highScoreTexts, font, 16777215, confirmMark, cancelMark, ornaments);
                        // done is already true, so the loop ends once the alias dialog returns.
                        continue;
                    }
                    done = handleNetworkResult(buffer, link, texts, font, color, confirmMark, cancelMark, image);
                    if (link.input != null) {
                        link.input.close();
                    }
                    if (link.connection != null) {
                        link.connection.close();
                    }
                    System.gc();
                }
            } catch (Exception e1) {
                TextDialog.showMessage("-6: " + texts[7], true, font, color, 0, image, confirmMark, cancelMark,
                        GameMIDlet.game);
            }
        }
    }

    /**
     * Sends pendingAlias in a type-2 request. On result 0 the shared alias buffer is replaced and
     * saved. On other results handleNetworkResult may change pendingAlias (case 3 adopts the
     * server's suggestion) and return false, and then the loop sends again.
     */
    private void registerAlias(StringBuffer buffer, String[] texts, NFont font, int color, byte[] confirmMark,
            byte[] cancelMark, Image image) {
        try {
            boolean done = false;
            while (!done) {
                NetworkLink link = new NetworkLink(2, new ByteArrayOutputStream());
                Thread thread = new Thread(link);
                // The body is written before start(), so the request is complete when the thread
                // runs it.
                link.output.write(pendingAlias.getBytes());
                thread.start();
                TextDialog.showWait(texts[6], true, font, color, thread, GameMIDlet.game);
                if (link.result == 0) {
                    buffer.delete(0, buffer.length());
                    buffer.insert(0, pendingAlias);
                    storeAlias();
                    done = true;
                } else {
                    done = handleNetworkResult(buffer, link, texts, font, color, confirmMark, cancelMark, image);
                }
                if (link.input != null) {
                    link.input.close();
                }
                if (link.connection != null) {
                    link.connection.close();
                }
                System.gc();
            }
        } catch (Exception e1) {
            TextDialog.showMessage("-6: " + texts[7], true, font, color, 0, image, confirmMark, cancelMark,
                    GameMIDlet.game);
        }
    }

    /**
     * Posts the score built by writeScoreRequest and, on result 0, reads the returned ranking into
     * scores. Unlike the alias loops, its catch also closes the link and calls restoreReturn, so
     * the game-over flow in tick sees screenName 4 and returns to the menu.
     */
    private void submitScore(StringBuffer buffer, String[] texts, NFont font, int color, byte[] confirmMark,
            byte[] cancelMark, Image image) {
        NetworkLink link = null;
        try {
            boolean done = false;
            while (!done) {
                link = new NetworkLink(0, new ByteArrayOutputStream());
                Thread thread = new Thread(link);
                DataOutputStream stream = new DataOutputStream(link.output);
                writeScoreRequest(stream);
                thread.start();
                TextDialog.showWait(texts[6], true, font, color, thread, GameMIDlet.game);
                stream.close();
                if (link.result == 0) {
                    readRanking(new DataInputStream(link.input), link);
                    done = true;
                } else {
                    done = handleNetworkResult(buffer, link, texts, font, color, confirmMark, cancelMark, image);
                }
                if (link.input != null) {
                    link.input.close();
                }
                if (link.connection != null) {
                    link.connection.close();
                }
                System.gc();
            }
        } catch (Exception e1) {
            link.close();
            TextDialog.showMessage("-6: " + texts[7], true, font, color, 0, image, confirmMark, cancelMark,
                    GameMIDlet.game);
            restoreReturn();
        }
    }

    /**
     * Same retry loop as submitScore, but the body only names the ranking kind in requestType. On
     * success, scores holds the list that drawRanking shows.
     */
    private void requestRanking(StringBuffer buffer, String[] texts, NFont font, int color, byte[] confirmMark,
            byte[] cancelMark, Image image) {
        try {
            boolean done = false;
            while (!done) {
                NetworkLink link = new NetworkLink(1, new ByteArrayOutputStream());
                Thread thread = new Thread(link);
                DataOutputStream stream = new DataOutputStream(link.output);
                writeRankingRequest(stream);
                thread.start();
                TextDialog.showWait(texts[6], true, font, color, thread, GameMIDlet.game);
                stream.close();
                if (link.result == 0) {
                    DataInputStream in = new DataInputStream(link.input);
                    if (link.result == 0) {
                        readRanking(in, link);
                    } else {
                        handleNetworkResult(buffer, link, texts, font, color, confirmMark, cancelMark, image);
                    }
                    done = true;
                } else {
                    done = handleNetworkResult(buffer, link, texts, font, color, confirmMark, cancelMark, image);
                }
                if (link.input != null) {
                    link.input.close();
                }
                if (link.connection != null) {
                    link.connection.close();
                }
                System.gc();
            }
        } catch (Exception e1) {
            TextDialog.showMessage("-6: " + texts[7], true, font, color, 0, image, confirmMark, cancelMark,
                    GameMIDlet.game);
            restoreReturn();
        }
    }

    // returns true when the request loop is finished
    private boolean handleNetworkResult(StringBuffer buffer, NetworkLink link, String[] texts, NFont font, int color,
            byte[] confirmMark, byte[] cancelMark, Image image) throws Exception {
        switch (link.result) {
            // Shows texts[9] and cancels the flow.
            case 1:
                TextDialog.showMessage(texts[9], true, font, color, 0, image, confirmMark, cancelMark, GameMIDlet.game);
                restoreReturn();
                return true;
            // Shows texts[10] and reopens the name input, which ends this loop either way.
            case 2:
                TextDialog.showMessage(texts[10], true, font, color, 0, image, confirmMark, cancelMark,
                        GameMIDlet.game);
                askAlias(buffer, texts, font, color, confirmMark, cancelMark, image);
                return true;
            // Reads a name the server offers. Answer 2 reopens the input instead. Accepting stores
            // the name in pendingAlias and returns false, so registerAlias sends it on its next
            // pass.
            case 3: {
                String suggested = NetworkLink.readString(link.input).toUpperCase();
                if (TextDialog.showMessage(texts[11] + " " + suggested, true, font, color, 1, image, confirmMark,
                        cancelMark, GameMIDlet.game) == 2) {
                    askAlias(buffer, texts, font, color, confirmMark, cancelMark, image);
                    return true;
                }
                pendingAlias = suggested;
                break;
            }
            // The server supplies the alias itself. It is shown, copied into the buffer and saved,
            // which ends the loop.
            case 4: {
                String s = NetworkLink.readString(link.input).toUpperCase();
                TextDialog.showMessage(texts[13] + " " + s, true, font, color, 0, image, confirmMark, cancelMark,
                        GameMIDlet.game);
                buffer.delete(0, buffer.length());
                buffer.insert(0, s);
                storeAlias();
                return true;
            }
            // Shows texts[12], drops the pending name and cancels.
            case 5:
                TextDialog.showMessage(texts[12], true, font, color, 0, image, confirmMark, cancelMark,
                        GameMIDlet.game);
                pendingAlias = "";
                restoreReturn();
                return true;
            // Reads one status byte and shows it as a signed number with the error text and a
            // retry prompt. Answer 2 cancels. Any other answer returns false, so the caller's loop
            // repeats the request.
            case 6:
                if (TextDialog.showMessage(String.valueOf((byte) link.input.read()) + ": " + texts[7] + ". " + texts[14],
                        true, font, color, 1, image, confirmMark, cancelMark, GameMIDlet.game) == 2) {
                    pendingAlias = "";
                    restoreReturn();
                    return true;
                }
                break;
            // The saved alias is cleared in both branches. Answer 1 asks for a new name, and any
            // other answer cancels.
            case 7:
                if (TextDialog.showMessage(texts[1], true, font, color, 1, image, confirmMark, cancelMark,
                        GameMIDlet.game) == 1) {
                    buffer.delete(0, buffer.length());
                    storeAlias();
                    askAlias(buffer, texts, font, color, confirmMark, cancelMark, image);
                } else {
                    pendingAlias = "";
                    buffer.delete(0, buffer.length());
                    storeAlias();
                    restoreReturn();
                }
                return true;
            // Any other code offers a retry like case 6, without the status byte.
            default:
                if (TextDialog.showMessage(texts[7] + ". " + texts[14], true, font, color, 1, image, confirmMark,
                        cancelMark, GameMIDlet.game) == 2) {
                    pendingAlias = "";
                    restoreReturn();
                    return true;
                }
                break;
        }
        return false;
    }

    // pool entries: (tile id << 3) + copies left
    private void buildTilePool() {
        // The first pass marks tileGroups distinct ids out of 42, probing upward from a random
        // start. Picking any of 24-27 or 38-41 marks that whole four-id group, so each season or
        // flower group is chosen at most once.
        boolean[] used = new boolean[42];
        for (int i = 0; i < tileGroups; i++) {
            // The remainder of nextInt() % 42 lies between -41 and 41, so Math.abs gives a start
            // in 0..41.
            int idx = Math.abs(rnd.nextInt() % 42);
            int tile;
            while (true) {
                tile = idx;
                if (!used[tile]) {
                    break;
                }
                idx = (tile + 1) % 42;
            }
            used[tile] = true;
            if (24 <= tile && tile <= 27) {
                for (int j = 24; j <= 27; j++) {
                    used[j] = true;
                }
            }
            if (38 <= tile && tile <= 41) {
                for (int j = 38; j <= 41; j++) {
                    used[j] = true;
                }
            }
        }
        // The second pass takes the marked ids back out from random starts and unmarks each one. A
        // season or flower is stored as its group's first id, 24 or 38, and the whole group is
        // unmarked. Each entry carries a copy count of 4 in its low three bits, so id 9 becomes (9
        // << 3) + 4 = 76.
        tilePool = new Vector(tileGroups);
        for (int i = 0; i < tileGroups; i++) {
            int idx = Math.abs(rnd.nextInt() % 42);
            int tile;
            while (true) {
                tile = idx;
                if (used[tile]) {
                    break;
                }
                idx = (tile + 1) % 42;
            }
            if (24 <= tile && tile <= 27) {
                tile = 24;
                for (int j = 24; j <= 27; j++) {
                    used[j] = false;
                }
            } else if (38 <= tile && tile <= 41) {
                tile = 38;
                for (int j = 38; j <= 41; j++) {
                    used[j] = false;
                }
            } else {
                used[tile] = false;
            }
            tilePool.addElement(new Short((short) ((tile << 3) + 4)));
        }
        // Four copies of every group are dealt.
        tilesLeft = tileGroups * 4;
    }

    /**
     * Takes one copy from a random pool entry. Normal ids are returned as stored. Groups 24 and 38
     * return base + copies - 1, so entry (24 << 3) + 4 yields 27, 26, 25 and 24 over four draws,
     * one of each. The entry's count drops by one, and the entry leaves the pool at 0. The pool
     * must not be empty, or the % by zero throws.
     */
    private short drawTile() {
        int idx = Math.abs(rnd.nextInt() % tilePool.size());
        short value = ((Short) tilePool.elementAt(idx)).shortValue();
        int copies = value & 7;
        short tile = (short) (value >> 3 != 24 && value >> 3 != 38 ? value >> 3 : (value >> 3) + (copies - 1));
        if (--copies > 0) {
            tilePool.setElementAt(new Short((short) (value - 1)), idx);
        } else {
            tilePool.removeElementAt(idx);
        }
        return tile;
    }

    /**
     * Replaces every layout slot (value 1) with a drawn tile id + 3. Layers are walked from top to
     * bottom, and each layer along anti-diagonals where row + column is constant. markTileCells
     * has already set the other three cells of each tile to 2, so only top-left cells receive
     * tiles.
     */
    private void dealTiles() {
        buildTilePool();
        for (int l = 4; l >= 0; l--) {
            for (int diag = 0; diag < 23; diag++) {
                for (int x = diag > 10 ? diag - 10 : 0; diag - x >= 0 && x < 13; x++) {
                    if (diag - x >= 0 && x >= 0 && diag - x < 9 && x < 14 && map[l][(diag - x) * 14 + x] == 1) {
                        map[l][(diag - x) * 14 + x] = (byte) (drawTile() + 3);
                    }
                }
            }
        }
    }

    /**
     * Returns a stream over the first record of store s. It returns null when the store is missing
     * or empty, and it swallows the error. nextRecord returns its own byte array, so the store can
     * be closed before the stream is read.
     */
    private static DataInputStream readRecordAndClose(String s) {
        DataInputStream stream = null;
        try {
            RecordStore store = RecordStore.openRecordStore(s, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            byte[] bs = enumeration.nextRecord();
            ByteArrayInputStream in = new ByteArrayInputStream(bs);
            stream = new DataInputStream(in);
            store.closeRecordStore();
        } catch (Exception e1) {}
        return stream;
    }

    /**
     * Same as readRecordAndClose, but the store is closed in finally, so it is also released when
     * reading fails.
     */
    public static DataInputStream openRecord(String s) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(s, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            ByteArrayInputStream stream = new ByteArrayInputStream(enumeration.nextRecord());
            return new DataInputStream(stream);
        } catch (Exception e1) {
            return null;
        } finally {
            GameMIDlet.closeRecordStore(store);
        }
    }

    /**
     * Reads the minutes and seconds bytes that saveStatus writes first and returns total seconds;
     * 3 and 20 give 200. With no record, openRecord returns null, the NullPointerException is
     * caught, and 0 is returned.
     */
    private static long readSavedTime() {
        int mins = 0;
        int secs = 0;
        try {
            DataInputStream stream;
            mins = (stream = openRecord("status.dat")).read();
            secs = stream.read();
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mins * 60 + secs;
    }

    /**
     * Reads status.dat in exactly the order saveStatus writes it: eight single bytes, totalScore
     * as an int, then a count and that many (layer, row, column, value) tile records written into
     * map. Only tile cells are stored, so markTileCells must run afterwards to rebuild the covered
     * cells around each tile.
     */
    private void loadStatus() {
        try {
            DataInputStream stream = openRecord("status.dat");
            minutes = stream.read();
            seconds = stream.read();
            tileGroups = stream.read();
            totalTiles = stream.read();
            tilesLeft = stream.read();
            pairsRemoved = stream.read();
            levelIndex = (byte) stream.read();
            levelNumber = stream.read();
            totalScore = stream.readInt();
            int count = stream.read();
            for (int i = 0; i < count; i++) {
                int l = stream.read();
                int row = stream.read();
                int col = stream.read();
                int value = stream.read();
                map[l][row * 14 + col] = (byte) value;
            }
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Stores the language index as one byte, replacing any earlier record.
     */
    private static void saveLanguage(int language) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.write((byte) language);
            writeRecord("languague.dat", stream);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Snapshot of an unfinished game. The counters are written as one byte each and totalScore as
     * an int, in the order loadStatus reads them back.
     */
    private void saveStatus() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.write((byte) minutes);
            out.write((byte) seconds);
            out.write((byte) tileGroups);
            out.write((byte) totalTiles);
            out.write((byte) tilesLeft);
            out.write((byte) pairsRemoved);
            out.write(levelIndex);
            out.write((byte) levelNumber);
            out.writeInt(totalScore);
            // Tiles are counted first so the count can come before the records. Only top-left
            // cells (value 3 or more) are stored.
            byte count = 0;
            for (int l = 0; l < 5; l++) {
                for (int row = 0; row < 10; row++) {
                    for (int col = 0; col < 14; col++) {
                        if (map[l][row * 14 + col] >= 3) {
                            count++;
                        }
                    }
                }
            }
            out.write(count);
            for (int l = 0; l < 5; l++) {
                for (int row = 0; row < 10; row++) {
                    for (int col = 0; col < 14; col++) {
                        if (map[l][row * 14 + col] >= 3) {
                            out.write((byte) l);
                            out.write((byte) row);
                            out.write((byte) col);
                            out.write(map[l][row * 14 + col]);
                        }
                    }
                }
            }
            writeRecord("status.dat", stream);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Opening with create set to true creates a missing store empty, so the answer is false rather
     * than an error.
     */
    public static boolean hasRecords(String s) {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore(s, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            found = enumeration.hasNextElement();
            store.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return found;
    }

    /**
     * Deletes every record but keeps the store, so hasRecords returns false afterwards.
     */
    private static void clearRecords(String s) {
        try {
            RecordStore store = RecordStore.openRecordStore(s, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            store.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Keeps at most one record per store by deleting all records before adding the new one. The
     * readers depend on this, because they take only the first record.
     */
    private static void writeRecord(String s, ByteArrayOutputStream stream) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(s, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            byte[] bs = stream.toByteArray();
            store.addRecord(bs, 0, bs.length);
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            GameMIDlet.closeRecordStore(store);
        }
    }

    /**
     * Marks the right, lower and lower-right neighbours of every slot or tile cell with 2, the
     * other three quarters of its 2x2 block, and counts the tiles. Scanning stops at row 8 and
     * column 12, so those writes stay inside the 10x14 grid.
     */
    private void markTileCells() {
        int count = 0;
        for (int l = 0; l < 5; l++) {
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 13; col++) {
                    if (map[l][row * 14 + col] == 1 || map[l][row * 14 + col] >= 3) {
                        count++;
                        map[l][(row + 1) * 14 + col] = 2;
                        map[l][(row + 1) * 14 + col + 1] = 2;
                        map[l][row * 14 + col + 1] = 2;
                    }
                }
            }
        }
        // Set only on a fresh layout. For example, 144 slots give 36 groups.
        if (totalTiles == 0) {
            totalTiles = count;
            tileGroups = count / 4;
        }
    }

    /**
     * Each layer has 12 shorts, one per row, and bit c of a short marks column c. Rows 10 and 11
     * are read only to keep the stream aligned with the next layer. For example, a row value of 3
     * marks columns 0 and 1 as slots.
     */
    private void loadLayout(String s) {
        byte[] bs = ResourceLoader.getInstance().readFile(s);
        ByteArrayInputStream stream = new ByteArrayInputStream(bs);
        DataInputStream in = new DataInputStream(stream);
        try {
            for (int l = 0; l < 5; l++) {
                for (int row = 0; row < 12; row++) {
                    short bits = in.readShort();
                    if (row < 10) {
                        for (int col = 0; col < 14; col++) {
                            map[l][row * 14 + col] = (byte) (bits >> col & 1);
                        }
                    }
                }
            }
            markTileCells();
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void loadAndShuffleLevel(String s) {
        // The order matters: dealTiles only fills cells that loadLayout and markTileCells left at
        // 1.
        loadLayout(s);
        dealTiles();
    }

    /**
     * Each button is a clip window onto the buttons sheet, and the draw offset selects the icon.
     * Anchor 20 is Graphics.TOP | LEFT. The clip is reset to the full 128x160 screen at the end,
     * so later drawing is not cut off.
     */
    private static void drawSoftButtons(Graphics g, boolean left, boolean arrow, boolean right) {
        if (left) {
            g.setClip(2, 150, 9, 8);
            g.drawImage(buttons, -7, 150, 20);
        }
        if (right) {
            g.setClip(117, 149, 9, 9);
            g.drawImage(buttons, 117, 149, 20);
        } else if (arrow) {
            g.setClip(117, 151, 9, 6);
            g.drawImage(buttons, 117, 142, 20);
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * x, y is the bottom-left of the area. The icon sits 12 pixels above y and 7 pixels in from x.
     */
    private static void drawBackButtonAt(Graphics g, int x, int y) {
        g.setClip(x + 7, y - 3 - 8 - 1, 9, 8);
        g.drawImage(buttons, x + 7 - 9, y - 3 - 8 - 1, 20);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Right-aligned against x + w. The clip is left narrowed, so the next drawing call has to set
     * its own clip.
     */
    private static void drawOkButtonAt(Graphics g, int x, int y, int w) {
        g.setClip(x + w - 1 - 9 - 7, y - 3 - 9, 9, 9);
        g.drawImage(buttons, x + w - 1 - 9 - 7, y - 3 - 9, 20);
    }

    /**
     * Same placement rule as drawOkButtonAt, shifted 9 pixels up within the sheet to show the
     * arrow icon. The clip is also left narrowed here.
     */
    private static void drawArrowButtonAt(Graphics g, int x, int y, int w) {
        g.setClip(x + w - 9 - 7, y - 3 - 6 - 1, 9, 6);
        g.drawImage(buttons, x + w - 9 - 7, y - 3 - 6 - 1 - 9, 20);
    }

    /**
     * The second icon is taken from frontImage 14 pixels further right, because the image is drawn
     * at 50 but clipped at 64.
     */
    private void drawHeaderIcons(Graphics g) {
        g.setClip(10, 3, 14, 9);
        g.drawImage(frontImage, 10, 3, 20);
        g.setClip(64, 3, 14, 9);
        g.drawImage(frontImage, 50, 3, 20);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Darkens the screen by tiling the transparency image every 8 pixels, then centres a title
     * panel and a list panel that is 10 pixels per visible row plus 11 tall. For example, 3 rows
     * give a 41-pixel list and top = (160 - 56) >> 1 = 52.
     */
    private void drawPauseMenu(Graphics g, int x, int y, int w) {
        for (int row = 0; row <= 20; row++) {
            for (int col = 0; col <= 16; col++) {
                g.drawImage(transparency, col * 8, row * 8, 20);
            }
        }
        int top = 160 - (10 * menuCount + 11 + 15) >> 1;
        drawPanel(g, (byte) 0, x, top, w, 15);
        drawPanel(g, (byte) 1, x, top + 15 - 1, w, 10 * menuCount + 11);
        drawOkButtonAt(g, 0, 160, 128);
        drawBackButtonAt(g, 0, 160);
        g.setClip(0, 0, 128, 160);
        font.drawText(g, strings[8], x + (w >> 1), top + 7, 3);
        drawMenuSelection(g, x, top, w);
        for (int i = 0; i < menuCount && i < menuItems.length; i++) {
            // Draws menuCount rows, starting at menuScroll, 10 pixels apart and centred on the
            // panel (anchor 3 is HCENTER | VCENTER).
            font.drawText(g, menuItems[menuScroll + i], x + (w >> 1), top + 1 + 23 + i * 10, 3);
        }
    }

    /**
     * Replaces every occurrence by moving s past each match. indexOf - length + from.length()
     * equals indexOf. An empty s or an empty pattern returns s unchanged, which also keeps an
     * empty pattern from looping forever. For example, "a¬b" with ¬ replaced by "\n" gives a
     * string with a line break in it.
     */
    private static String replaceAll(String s, String from, String to) {
        if (s.length() == 0) {
            return s;
        }
        int length;
        if ((length = from.length()) == 0) {
            return s;
        }
        StringBuffer buffer = new StringBuffer();
        int indexOf;
        for (; (indexOf = s.indexOf(from)) != -1; s = s.substring(indexOf + length)) {
            if (indexOf != 0) {
                buffer.append(s.substring(0, indexOf - length + from.length()) + to);
            } else {
                buffer.append(to);
            }
        }
        buffer.append(s);
        return buffer.toString();
    }

    /**
     * Splits a resource file into lines, turns each ¬ into a line break inside a text, and drops
     * the trailing carriage return of CRLF files. Line i becomes entry i, so each file's line
     * order is the index scheme that strings[] and highScoreTexts[] use throughout this class.
     */
    private static String[] readTextLines(String s) {
        String text = new String(ResourceLoader.getInstance().readFile(s));
        Tokenizer tokenizer = new Tokenizer(text, '\n');
        String[] lines = new String[tokenizer.count];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = tokenizer.next();
            lines[i] = replaceAll(lines[i], "\u00ac", "\n");
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }
        return lines;
    }

    /**
     * Loads both text tables of language i, 0 to 4 in languageNames order. While a loading screen
     * is up, it bumps loadCount and repaints around each file so the bar moves, three steps in
     * all. Any other index leaves the tables unchanged.
     */
    public final void setLanguage(int i) {
        switch (i) {
            case 0:
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                strings = readTextLines("langen.dat");
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                highScoreTexts = readTextLines("HighScoresen.dat");
                if (loading) {
                    break;
                }
                return;
            case 1:
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                strings = readTextLines("langfr.dat");
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                highScoreTexts = readTextLines("HighScoresfr.dat");
                if (loading) {
                    break;
                }
                return;
            case 2:
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                strings = readTextLines("langde.dat");
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                highScoreTexts = readTextLines("HighScoresde.dat");
                if (loading) {
                    break;
                }
                return;
            case 3:
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                strings = readTextLines("langit.dat");
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                highScoreTexts = readTextLines("HighScoresit.dat");
                if (loading) {
                    break;
                }
                return;
            case 4:
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                strings = readTextLines("langes.dat");
                if (loading) {
                    loadCount++;
                    requestRepaint();
                    canvas.serviceRepaints();
                }
                highScoreTexts = readTextLines("HighScoreses.dat");
                if (loading) {
                    break;
                }
                return;
            default:
                return;
        }
        loadCount++;
        requestRepaint();
        canvas.serviceRepaints();
    }

    /**
     * Returns the items of a menu and resets menuScroll and menuCount. menuCount is the number of
     * rows shown at once, which can be smaller than the item count (5 languages in 3 rows), so
     * movement scrolls the list. Unknown ids return null.
     */
    public final String[] getMenuItems(int menuId) {
        if (menuId == 4) {
            menuScroll = 0;
            menuCount = 4;
            // Main menu: all seven entries when both the ranking and the purchase flags are set,
            // otherwise the five without them.
            if (NetworkLink.rankingEnabled && NetworkLink.purchaseEnabled) {
                return new String[]{strings[1], strings[2], strings[3], strings[4], strings[5], strings[6], strings[7]};
            }
            if (NetworkLink.rankingEnabled && NetworkLink.purchaseEnabled) {
                if (NetworkLink.rankingEnabled) {
                    return new String[]{strings[1], strings[2], strings[3], strings[5], strings[6], strings[7]};
                }
                return new String[]{strings[1], strings[2], strings[4], strings[5], strings[6], strings[7]};
            }
            return new String[]{strings[1], strings[2], strings[5], strings[6], strings[7]};
        }
        if (menuId == 3) {
            // Pause menu. The undo entry, strings[9], appears only when fromTile holds a move;
            // processInput therefore matches entries by text, not by position.
            if (fromTile[0] == -1) {
                menuScroll = 0;
                menuCount = 3;
                return new String[]{strings[15], strings[10], strings[13]};
            }
            menuScroll = 0;
            menuCount = 3;
            return new String[]{strings[15], strings[9], strings[10], strings[13]};
        }
        if (menuId == 7) {
            menuScroll = 0;
            menuCount = 3;
            return new String[]{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
        }
        if (menuId == 8) {
            menuScroll = 0;
            menuCount = 2;
            return new String[]{strings[11], strings[12]};
        }
        if (menuId == 10) {
            menuScroll = 0;
            menuCount = 2;
            return new String[]{strings[15], strings[14]};
        }
        if (menuId == 12) {
            menuScroll = 0;
            menuCount = 3;
            return new String[]{strings[17], strings[18], strings[19], strings[20]};
        }
        if (menuId == 13) {
            menuScroll = 0;
            menuCount = 2;
            // The second entry is the current language's word for LANGUAGE, which processInput
            // matches to open the language list.
            return new String[]{strings[10], languageNames[languageIndex]};
        }
        if (menuId == 14) {
            menuScroll = 0;
            menuCount = 2;
            return new String[]{strings[21], strings[22]};
        }
        // Score labels. menuCount 0 starts the count-up in drawScores. Seconds are shown without
        // zero padding.
        if (menuId == 18) {
            menuScroll = 0;
            menuCount = 0;
            return new String[]{strings[17 + levelIndex - 1] + ":",
                    strings[37] + " (" + levelNumber + "):",
                    strings[38] + " (" + pairsRemoved + "):",
                    strings[39] + " (" + minutes + ":" + seconds + "):",
                    strings[9] + " (" + undoCount + "):",
                    strings[40] + ":",
                    strings[41] + ":"};
        }
        if (menuId == 19) {
            menuScroll = 0;
            menuCount = 2;
            return new String[]{strings[43], strings[42]};
        }
        return null;
    }

    /**
     * Each step fills 86 / maxLoad pixels, using integer division. With maxLoad 7 each step is 12
     * pixels, so a full bar reaches 84 of 86.
     */
    private void drawLoadingBar(Graphics g) {
        g.setColor(0);
        g.fillRect(18, 147, 92, 8);
        g.setColor(13423158);
        g.drawRect(19, 148, 89, 5);
        g.fillRect(21, 150, loadCount * (86 / maxLoad), 2);
    }

    /**
     * Anchor 17 is TOP | HCENTER, which centres the splash on x = 64.
     */
    public final void drawSplash(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        g.drawImage(splashImage, 64, 5, 17);
    }

    /**
     * Menu panels are centred in the 105 pixels below the splash, then moved down 46. With 4 rows,
     * top = ((105 - 66) >> 1) + 46 = 65. The backdrop is redrawn only when y is non-zero and
     * drawBG is set.
     */
    private void drawMenu(Graphics g, int x, int y, int w, boolean drawBG, boolean leftButton, boolean rightButton, String title) {
        if (y != 0 && drawBG) {
            g.drawImage(background, 0, 0, 20);
            g.drawImage(splashImage, 64, 5, 17);
        }
        int top = (105 - (10 * menuCount + 11 + 15) >> 1) + 46;
        drawPanel(g, (byte) 0, x, top, w, 15);
        drawPanel(g, (byte) 1, x, top + 15 - 1, w, 10 * menuCount + 11);
        drawSoftButtons(g, leftButton, false, rightButton);
        drawMenuSelection(g, x, top, w);
        font.drawText(g, title, x + (w >> 1), top + 7, 3);
        for (int i = 0; i < menuCount && i < menuItems.length; i++) {
            font.drawText(g, menuItems[menuScroll + i], x + (w >> 1), top + 1 + 23 + i * 10, 3);
        }
    }

    /**
     * Shows the ranking in a 61-pixel window scrolled by rankingScroll, with a scroll bar at x
     * 110-115 and the player's row highlighted. The backdrop is redrawn only when y is non-zero
     * and drawBG is set.
     */
    private void drawRanking(Graphics g, int y, boolean drawBG, String title) {
        if (y != 0 && drawBG) {
            g.drawImage(background, 0, 0, 20);
            g.drawImage(splashImage, 64, 5, 17);
        }
        drawPanel(g, (byte) 0, 5, 56, 118, 15);
        drawPanel(g, (byte) 1, 5, 70, 118, 71);
        drawSoftButtons(g, true, false, false);
        g.setColor(0);
        g.fillRect(110, 79, 5, 53);
        g.setColor(13423158);
        g.fillRect(111, 80, 3, 51);
        // The thumb shrinks as the list grows: 2989 / (entries x 2 x line height), capped at 49.
        // With 10 entries and a 10-pixel line that gives 14.
        int barSize = scores.length > 0 ? 2989 / (scores.length * 2 * (font.ascent + font.descent)) : 49;
        g.setColor(9277234);
        int barHeight = barSize > 49 ? 49 : barSize;
        int rows;
        // rows is the scrollable span in lines. It is at least 1 for one or no entries, so the
        // thumb position never divides by zero.
        if (scores.length - 1 == 0) {
            if (scores.length == 0) {
                rows = 1;
            } else {
                rows = scores.length * 2;
            }
        } else {
            rows = (scores.length - 1) * 2;
        }
        // The thumb top starts at 81 and moves down by rankingScroll x (49 - thumb) / (rows x line
        // height).
        g.fillRect(112, rankingScroll * (49 - barHeight) / (rows * (font.ascent + font.descent)) + 75 + 3 + 1 + 2, 1,
                barHeight);
        g.setColor(-16777216);
        // Two small triangles at the top and bottom of the bar, drawn as lines that shrink by two
        // pixels per row.
        for (int i = 0; i < 3; i++) {
            int lineX = 110 + (3 - i - 1);
            g.drawLine(lineX, 75 + i, lineX + 5 - (3 - i - 1 << 1) - 1, 75 + i);
        }
        g.setColor(-16777216);
        for (int i = 0; i < 3; i++) {
            int lineX = 110 + i;
            g.drawLine(lineX, 136 - (3 - i), lineX + 5 - (i << 1) - 1, 136 - (3 - i));
        }
        font.drawText(g, title, 64, 63, 3);
        if (scores.length > 0) {
            int rowY;
            // Each entry takes two 10-pixel lines. The player's entry gets a 17-pixel band cut to
            // the visible window. For example, playerRank 3 with scroll 0 gives rowY 135, which
            // leaves a 1-pixel band.
            if ((rowY = 75 - rankingScroll + playerRank * 2 * 10) < 136) {
                int rowHeight = 17;
                if (rowY < 75) {
                    rowHeight = rowY + 17 - 75;
                    rowY = 75;
                }
                if (rowY + rowHeight > 136) {
                    rowHeight = 136 - rowY;
                }
                if (rowHeight > 0) {
                    g.setClip(12, rowY + 1, 97, rowHeight);
                    g.setColor(7376803);
                    if (playerRank >= 0) {
                        g.fillRect(0, 0, 128, 160);
                    }
                }
            }
            // Text is clipped to the list window. Rank and code are left-anchored at 12, and name
            // and score right-anchored at 97 with anchor 24, TOP | RIGHT.
            g.setClip(12, 75, 97, 61);
            for (int i = 0; i < scores.length; i++) {
                font.drawText(g, scores[i].rank + ".", 12, 75 - rankingScroll + i * 2 * 10, 20);
                font.drawText(g, "" + scores[i].name, 97, 75 - rankingScroll + i * 2 * 10, 24);
                font.drawText(g, "" + scores[i].code, 12, 75 - rankingScroll + (i * 2 + 1) * 10, 20);
                font.drawText(g, "" + scores[i].score, 97, 75 - rankingScroll + (i * 2 + 1) * 10, 24);
            }
        }
    }

    /**
     * Animated score table. State 2 draws the dimmed backdrop and title once and becomes 0. State
     * 0 counts the lines up one at a time while tick feeds countUp. State 1 shows the finished
     * table. A key press sets menuCount to 7, which this method turns into state 1 with all rows
     * filled.
     */
    private void drawScores(Graphics g, int x, int y, int w) {
        // top counts every label, because all of them are shown from the start. With 7 labels, top
        // = (160 - 96) >> 1 = 32.
        int top = 160 - (10 * menuItems.length + 11 + 15) >> 1;
        if (state == 2) {
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 16; col++) {
                    g.drawImage(transparency, col * 8, row * 8, 20);
                }
            }
            drawPanel(g, (byte) 0, x, top, w, 15);
            font.drawText(g, strings[36], x + (w >> 1), top + 7, 3);
            state = 0;
        }
        drawPanel(g, (byte) 1, x, top + 15 - 1, w, 10 * menuItems.length + 11);
        for (int i = 0; i < menuItems.length; i++) {
            font.drawText(g, menuItems[i], x + 9, top + 1 + 23 + i * 10, 6);
        }
        // Lines that are already finished show their final values. The loop stops at scoreRow, the
        // line still counting.
        for (int i = 0; i < menuItems.length - 2 && i < menuCount && i < scoreRow; i++) {
            font.drawText(g, "" + scoreParts[i], x + w - 9, top + 1 + 23 + i * 10, 10);
        }
        if (state == 0 && menuCount == 7) {
            state = 1;
            scoreRow = 5;
            return;
        }
        // Parts 0-4 count up to their scoreParts value. The level line follows at menuCount 5 and
        // the total line at 6. A negative part is already met at countUp 0, so its line finishes
        // on the next frame.
        if (scoreRow < 5) {
            font.drawText(g, "" + countUp, x + w - 9, top + 1 + 23 + scoreRow * 10, 10);
            if (countUp >= scoreParts[scoreRow]) {
                menuCount++;
                countUp = 0;
                scoreRow++;
            }
        } else if (menuCount == 5 && countUp >= levelScore) {
            menuCount++;
            countUp = 0;
        } else if (menuCount == 6 && countUp >= totalScore) {
            menuCount++;
            state = 1;
            countUp = 0;
        }
        if (menuCount == 5) {
            font.drawText(g, "" + countUp, x + w - 9, top + 1 + 23 + (menuItems.length - 2) * 10, 10);
        }
        if (menuCount == 6) {
            font.drawText(g, "" + countUp, x + w - 9, top + 1 + 23 + (menuItems.length - 1) * 10, 10);
        }
        if (menuCount >= 6) {
            font.drawText(g, "" + levelScore, x + w - 9, top + 1 + 23 + (menuItems.length - 2) * 10, 10);
        }
        if (menuCount == 7) {
            font.drawText(g, "" + totalScore, x + w - 9, top + 1 + 23 + (menuItems.length - 1) * 10, 10);
        }
        // Rule under the five parts, separating them from the level and total lines.
        g.setColor(15721099);
        g.drawLine(x + 9, 3 + top + 1 + 23 + (menuItems.length - 2) * 10 + 2, x + w - 9,
                3 + top + 1 + 23 + (menuItems.length - 2) * 10 + 2);
    }

    /**
     * y of 0 means centre on the full screen and skip the backdrop. The title is
     * languageNames[menuPos], so it shows the highlighted language's word for LANGUAGE as the
     * cursor moves.
     */
    private void drawLanguageMenu(Graphics g, int x, int y, int w) {
        if (y == 0) {
            y = 160 - (10 * menuCount + 11 + 15) >> 1;
        } else {
            g.drawImage(background, 0, 0, 20);
            g.drawImage(splashImage, 64, 5, 17);
        }
        drawPanel(g, (byte) 0, x, y, w, 15);
        drawPanel(g, (byte) 1, x, y + 15 - 1, w, 10 * menuCount + 11);
        drawSoftButtons(g, true, false, false);
        drawMenuSelection(g, x, y, w);
        font.drawText(g, languageNames[menuPos], x + (w >> 1), y + 7, 3);
        for (int i = 0; i < menuCount && i < menuItems.length; i++) {
            font.drawText(g, menuItems[menuScroll + i], x + (w >> 1), y + 1 + 23 + i * 10, 3);
        }
    }

    /**
     * Three 1-pixel rules above an 11-pixel strip at the bottom of the screen.
     */
    public static void drawBottomBar(Graphics g) {
        g.setColor(0);
        g.drawLine(0, 146, 128, 146);
        g.setColor(13423158);
        g.drawLine(0, 147, 128, 147);
        g.setColor(0);
        g.drawLine(0, 148, 128, 148);
        g.setColor(5016645);
        g.fillRect(0, 149, 128, 11);
    }

    /**
     * These three helpers leave their clip set, so the caller resets it before drawing elsewhere.
     */
    public static void drawLeftButton(Graphics g) {
        g.setClip(2, 151, 9, 8);
        g.drawImage(buttons, -7, 151, 20);
    }

    public static void drawRightButton(Graphics g) {
        g.setClip(117, 150, 9, 9);
        g.drawImage(buttons, 117, 150, 20);
    }

    public static void drawArrowButton(Graphics g) {
        g.setClip(120, 151, 7, 8);
        g.drawImage(buttons, 109, 143, 20);
    }

    /**
     * The top bar shows tilesLeft and pairsRemoved. The bottom shows mm:ss, with each field
     * zero-padded below 10, so 3 minutes 7 seconds prints 03:07.
     */
    private void paintTimer(Graphics g) {
        font.drawText(g, "" + tilesLeft, 32, 7, 3);
        font.drawText(g, "" + pairsRemoved, 96, 7, 3);
        if (minutes < 10L) {
            if (seconds < 10L) {
                font.drawText(g, "0" + minutes + ":0" + seconds, 64, 152, 3);
                return;
            }
            font.drawText(g, "0" + minutes + ":" + seconds, 64, 152, 3);
            return;
        }
        if (seconds < 10L) {
            font.drawText(g, minutes + ":0" + seconds, 64, 152, 3);
            return;
        }
        font.drawText(g, minutes + ":" + seconds, 64, 152, 3);
    }

    /**
     * Frame around the row at menuPos - menuScroll, 18 pixels plus 10 per row below the panel top.
     * It is drawn as nested rectangles, with ornament corners cut from the ornaments image by
     * clipping.
     */
    private void drawMenuSelection(Graphics g, int x, int y, int w) {
        int xo = x + 8;
        int yo = y + 18 + (menuPos - menuScroll) * 10;
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.drawRect(xo, yo, 99, 12);
        g.setColor(13423158);
        g.drawRect(xo + 1, yo + 1, 97, 10);
        g.setColor(0);
        g.drawRect(xo + 2, yo + 2, 95, 8);
        g.setColor(13423158);
        g.drawLine(xo + 3, yo + 1, xo + 3, yo + 13 - 2);
        g.drawLine(xo + 100 - 4, yo + 1, xo + 100 - 4, yo + 13 - 2);
        g.setColor(0);
        g.drawLine(xo + 4, yo + 1, xo + 4, yo + 13 - 2);
        g.drawLine(xo + 100 - 5, yo + 1, xo + 100 - 5, yo + 13 - 2);
        g.setClip(xo, yo, 7, 5);
        g.drawImage(ornaments, xo - 15, yo, 20);
        g.setClip(xo + 100 - 7, yo, 7, 5);
        g.drawImage(ornaments, xo + 100 - 21 - 7, yo, 20);
        g.setClip(xo, yo + 13 - 5, 7, 5);
        g.drawImage(ornaments, xo - 15, yo + 13 - 7 - 5, 20);
        g.setClip(xo + 100 - 7, yo + 13 - 5, 7, 5);
        g.drawImage(ornaments, xo + 100 - 21 - 7, yo + 13 - 7 - 5, 20);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Builds a panel from an 8x8 skin: style 0-2 picks the image, and the negative draw offsets
     * choose which piece shows through each clip. Edges repeat every 8 pixels, the four corners
     * are drawn over their ends, and the inside is filled with a flat colour. With w 116, the top
     * edge stops at 112 and the corner covers the rest.
     */
    private void drawPanel(Graphics g, byte style, int x, int y, int w, int h) {
        int totalX = w / 8;
        Image image = null;
        if (style == 0) {
            image = panelLight;
        } else if (style == 1) {
            image = panelDark;
        } else if (style == 2) {
            image = panelPlay;
        }
        for (int i = 0; i < totalX; i++) {
            g.setClip(x + i * 8, y, 8, 8);
            g.drawImage(image, x + i * 8 - 24, y, 20);
            g.setClip(x + i * 8, y + h - 8, 8, 8);
            g.drawImage(image, x + i * 8 - 16, y + h - 8 - 8, 20);
        }
        int totalY = h / 8;
        for (int i = 0; i < totalY; i++) {
            g.setClip(x, y + i * 8, 8, 8);
            g.drawImage(image, x - 16, y + i * 8, 20);
            g.setClip(x + w - 8, y + i * 8, 8, 8);
            g.drawImage(image, x + w - 8 - 24, y + i * 8 - 8, 20);
        }
        g.setClip(x, y, 8, 8);
        g.drawImage(image, x, y, 20);
        g.setClip(x + w - 8, y, 8, 8);
        g.drawImage(image, x + w - 8 - 8, y, 20);
        g.setClip(x, y + h - 8, 8, 8);
        g.drawImage(image, x, y + h - 8 - 8, 20);
        g.setClip(x + w - 8, y + h - 8, 8, 8);
        g.drawImage(image, x + w - 8 - 8, y + h - 8 - 8, 20);
        g.setClip(0, 0, 128, 160);
        if (style == 0) {
            g.setColor(11226151);
        } else if (style == 1 || style == 2) {
            g.setColor(5016645);
        }
        g.fillRect(x + 8, y + 8, w - 16, h - 16);
    }

    /**
     * Gives other classes access to drawPanel.
     */
    public final void drawPanelPublic(Graphics g, byte style, int x, int y, int w, int h) {
        drawPanel(g, style, x, y, w, h);
    }

    /**
     * Loads the image only when it is not already held, and each read is paired with unloadImg on
     * the same name, as in every loader here. One loading step is counted.
     */
    public final void loadSplash() {
        if (splashImage == null) {
            splashImage = ResourceLoader.getInstance().readImg("splash_1.png");
            ResourceLoader.getInstance().unloadImg("splash_1.png");
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Loads the menu background into background only when that field is empty. The caller must
     * null it first, as releaseSprites does, or the game background stays. Two loading steps are
     * counted.
     */
    public final void loadMenuLabels() {
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        if (background == null) {
            background = ResourceLoader.getInstance().readImg("menu-background.png");
            ResourceLoader.getInstance().unloadImg("menu-background.png");
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Loads the game background into background only when that field is empty. startLevel calls
     * clearBackground first for that reason. Two loading steps are counted.
     */
    private void loadBackground() {
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        if (background == null) {
            background = ResourceLoader.getInstance().readImg("background.png");
            ResourceLoader.getInstance().unloadImg("background.png");
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Drops the reference so the image can be collected, counting one loading step.
     */
    private void clearBackground() {
        background = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    private void clearSplash() {
        splashImage = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Loads the font and shared UI images once each, counting a step after each of the first
     * three. The three panel skins are loaded together, guarded by panelDark alone.
     */
    public final void loadFontAndImages() {
        if (font == null) {
            font = NFont.load(ResourceLoader.getInstance().readFile("fuente.nfont"));
            ResourceLoader.getInstance().unloadImg("fuente.nfont");
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        if (ornaments == null) {
            ornaments = ResourceLoader.getInstance().readImg("adornos.png");
            ResourceLoader.getInstance().unloadImg("adornos.png");
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        if (buttons == null) {
            buttons = ResourceLoader.getInstance().readImg("botones.png");
            ResourceLoader.getInstance().unloadImg("botones.png");
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        if (panelDark == null) {
            panelDark = ResourceLoader.getInstance().readImg("blue_dark.png");
            ResourceLoader.getInstance().unloadImg("blue_dark.png");
            panelLight = ResourceLoader.getInstance().readImg("blue_light.png");
            ResourceLoader.getInstance().unloadImg("blue_light.png");
            panelPlay = ResourceLoader.getInstance().readImg("blue_play.png");
            ResourceLoader.getInstance().unloadImg("blue_play.png");
        }
    }

    /**
     * Counts six steps without repainting, so the bar only moves on the next frame run paints.
     */
    private void loadTiles() {
        if (loading) {
            loadCount++;
        }
        if (transparency == null) {
            transparency = ResourceLoader.getInstance().readImg("transparencia.png");
            ResourceLoader.getInstance().unloadImg("transparencia.png");
        }
        if (loading) {
            loadCount++;
        }
        if (tiles == null) {
            tiles = new Sprite(ResourceLoader.getInstance().readFile("fichas.aej"), null, false, 14280, false);
        }
        if (loading) {
            loadCount++;
        }
        if (particles == null) {
            particles = new Sprite(ResourceLoader.getInstance().readFile("Particulas.aej"), null, false, 680, false);
        }
        if (loading) {
            loadCount++;
        }
        if (cursorImage == null) {
            cursorImage = ResourceLoader.getInstance().readImg("cursor.png");
            ResourceLoader.getInstance().unloadImg("cursor.png");
        }
        if (loading) {
            loadCount++;
        }
        if (frontImage == null) {
            frontImage = ResourceLoader.getInstance().readImg("image-front.png");
            ResourceLoader.getInstance().unloadImg("image-front.png");
        }
        if (loading) {
            loadCount++;
        }
    }

    /**
     * Drops the in-game images and counts five steps. frontImage is kept.
     */
    private void releaseTiles() {
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        transparency = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        tiles = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        particles = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        cursorImage = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Loads the door images and the character sprite, counting three steps.
     */
    private void loadCharacterSprites() {
        if (doorFrame == null) {
            doorFrame = ResourceLoader.getInstance().readImg("framedoor.png");
            ResourceLoader.getInstance().unloadImg("framedoor.png");
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        if (door == null) {
            door = ResourceLoader.getInstance().readImg("door.png");
            ResourceLoader.getInstance().unloadImg("door.png");
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        if (character == null) {
            character = new Sprite(ResourceLoader.getInstance().readFile("character.aej"), null, false, 14280, false);
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Drops the background and the door images and counts four steps. The character sprite stays
     * loaded for the next walk-in.
     */
    private void releaseSprites() {
        background = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        doorFrame = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        door = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Starts a three-step loading phase for the two logo images.
     */
    private void loadLogos() {
        maxLoad = 3;
        loadCount = 0;
        loading = true;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        logoPWImage = ResourceLoader.getInstance().readImg("logoPW.png");
        ResourceLoader.getInstance().unloadImg("logoPW.png");
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        logoZedImage = ResourceLoader.getInstance().readImg("logozed.png");
        ResourceLoader.getInstance().unloadImg("logozed.png");
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    public final void releaseLogos() {
        logoPWImage = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
        logoZedImage = null;
        if (loading) {
            loadCount++;
            requestRepaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * The music handles are loaded first, then the splash object is created, and the logos are
     * loaded before reset starts it.
     */
    public final void startSplash() {
        loadMusic();
        splash = new SplashScreen(this);
        loadLogos();
        splash.reset();
    }

    /**
     * Delegates to GameMIDlet.pauseGame.
     */
    public final void hide() {
        GameMIDlet.pauseGame();
    }

    /**
     * True only for an in-grid top-left tile cell. Out-of-range coordinates return false, so
     * neighbour checks can probe past the edges.
     */
    private boolean hasTile(int l, int row, int col) {
        if (row >= 0 && row <= 9 && col >= 0 && col <= 13) {
            if (map[l][row * 14 + col] >= 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    // a tile fully hidden by the four tiles of the layer above
    private boolean isCovered(int l, int row, int col) {
        // The tiles above at (row ± 1, column ± 1) together cover this tile's whole 2x2 block.
        // Layer 4 and tiles on the first row or column are never treated as covered.
        boolean covered = false;
        if (l < 4 && col > 0 && col < 14 && row > 0 && row < 10) {
            covered = hasTile(l + 1, row - 1, col - 1) && hasTile(l + 1, row + 1, col - 1)
                    && hasTile(l + 1, row - 1, col + 1) && hasTile(l + 1, row + 1, col + 1);
        }
        return covered;
    }

    /**
     * Puts back the last removed pair, including their covered cells, if an undo is recorded and
     * the first tile's cell is still empty. removeSelectedPair overwrites the record, so only one
     * step can be undone. The counters roll back, and undoCount rises, costing 25 points each in
     * the score.
     */
    private void undoMove() {
        if (map[fromTile[2]][fromTile[1] * 14 + fromTile[0]] == 0 && fromTile[0] != -1) {
            map[fromTile[2]][fromTile[1] * 14 + fromTile[0]] = (byte) fromTile[3];
            map[fromTile[2]][fromTile[1] * 14 + fromTile[0] + 1] = 2;
            map[fromTile[2]][(fromTile[1] + 1) * 14 + fromTile[0]] = 2;
            map[fromTile[2]][(fromTile[1] + 1) * 14 + fromTile[0] + 1] = 2;
            map[toTile[2]][toTile[1] * 14 + toTile[0]] = (byte) toTile[3];
            map[toTile[2]][toTile[1] * 14 + toTile[0] + 1] = 2;
            map[toTile[2]][(toTile[1] + 1) * 14 + toTile[0]] = 2;
            map[toTile[2]][(toTile[1] + 1) * 14 + toTile[0] + 1] = 2;
            pairsRemoved--;
            tilesLeft += 2;
            undoCount++;
        }
    }

    /**
     * A tile is free sideways when both cells right of its block (column + 2) or both cells left
     * of it (column - 1) are empty on the same layer. Tiles in columns 0-1 and 12-13 always count
     * as free, so these checks never index past the row.
     */
    private boolean isSideFree(int l, int row, int col) {
        if (col >= 2 && col < 12) {
            if (map[l][row * 14 + col + 2] == 0 && map[l][(row + 1) * 14 + col + 2] == 0
                    || map[l][row * 14 + col - 1] == 0 && map[l][(row + 1) * 14 + col - 1] == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Records both tiles for undo before clearing them. Paint case 1 calls this on every frame
     * from animation frame 3 on, and the check on the selected cell makes only the first call act.
     */
    private void removeSelectedPair() {
        if (selectedY != -1 && map[selectedLayer][selectedY * 14 + selectedX] != 0) {
            fromTile[0] = (short) startX;
            fromTile[1] = (short) startY;
            fromTile[2] = (short) layer;
            fromTile[3] = map[layer][startY * 14 + startX];
            toTile[0] = (short) selectedX;
            toTile[1] = (short) selectedY;
            toTile[2] = (short) selectedLayer;
            toTile[3] = map[selectedLayer][selectedY * 14 + selectedX];
            removeTile(layer, startY, startX);
            removeTile(selectedLayer, selectedY, selectedX);
            pairsRemoved++;
            tilesLeft -= 2;
        }
    }

    /**
     * Shows the highlighted tile's face in a 16x18 box at the top right. Nothing is drawn when the
     * highlight is on an empty or covered cell (value - 3 < 0).
     */
    private void drawTilePreview(Graphics g) {
        g.setColor(0);
        g.fillRect(109, 0, 19, 21);
        g.setColor(11226151);
        g.fillRect(109, 0, 19, 21);
        g.setColor(13423158);
        g.drawLine(109, 1, 109, 20);
        g.drawLine(110, 20, 126, 20);
        g.setClip(111, 1, 16, 18);
        if (map[layer][startY * 14 + startX] - 3 >= 0) {
            tiles.paintFrame(g, map[layer][startY * 14 + startX] - 3, 111, 1, (byte) 0);
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Finds the highest layer with a tile in column 0 of any row, stopping once layer 4 is found,
     * and centres the board from it. With top layer 0: ((122 - 105) >> 1) + 3 + 0 - 1 = 10. With
     * no such tile (-1): 10 + 3 - 3 - 1 = 9.
     */
    private void updateOffset() {
        int topLayer = -1;
        for (int row = 0; row < 10 && topLayer != 4; row++) {
            for (int l = 4; l >= 0 && l > topLayer; l--) {
                if (map[l][row * 14] >= 3) {
                    topLayer = l;
                }
            }
        }
        offsetX = (122 - (105 + 3 * topLayer) >> 1) + 3 + 3 * topLayer - 1;
    }

    /**
     * Paints tiles back to front: layers from the bottom up, and within each layer anti-diagonals
     * from the top-left, so tiles further down and right overlap earlier ones. Each layer shifts 3
     * pixels up and left. Column 2 on layer 1 with offsetX 10 lands at 16 - 3 - 1 + 10 = 22.
     */
    private void drawBoard(Graphics g) {
        int xOffSet = -3;
        int yOffSet = -3;
        for (int l = 0; l < 5; l++) {
            xOffSet += 3;
            yOffSet += 3;
            for (int diag = 0; diag < 23; diag++) {
                // The start column keeps the row, diag - x, at 9 or less.
                for (int x = diag >= 10 ? diag - 10 + 1 : 0; diag - x >= 0 && x < 13; x++) {
                    if (map[l][(diag - x) * 14 + x] >= 3 && !isCovered(l, diag - x, x)) {
                        int px = x * 8 - xOffSet - (x >> 1) + offsetX;
                        int py = (diag - x) * 9 - yOffSet - (diag - x >> 1) + 36;
                        // The sprite frame picks the look: 0 for the selected tile, 1 for a free
                        // highlighted tile and 2 for a blocked one. After either is painted, frame
                        // 3 is set back, the frame every other tile is drawn with.
                        if (selectedX == x && selectedY == diag - x && l == selectedLayer) {
                            tiles.setFrame(0);
                        } else if (startX == x && startY == diag - x && l == layer) {
                            if (isSideFree(l, diag - x, x) && !isBlockedAbove(l, diag - x, x)) {
                                tiles.setFrame(1);
                            } else {
                                tiles.setFrame(2);
                            }
                        }
                        tiles.paintFrame(g, map[l][(diag - x) * 14 + x] - 3, px, py, (byte) 0);
                        if (startX == x && startY == diag - x && l == layer
                                || selectedX == x && selectedY == diag - x && l == selectedLayer) {
                            tiles.setFrame(3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opening reveal. Draws only the first revealedTiles + 1 tiles, in painting order, and raises
     * revealedTiles every 100 ms of game time. Two steps past totalTiles it switches to state 10,
     * the level-number banner. A key press sets revealedTiles to totalTiles + 2, so the next step
     * ends the reveal.
     */
    private void renderTilesSequential(Graphics g) {
        int xOffSet = -3;
        int yOffSet = -3;
        int drawn = 0;
        for (int l = 0; l < 5; l++) {
            xOffSet += 3;
            yOffSet += 3;
            for (int diag = 0; diag < 23; diag++) {
                for (int x = diag >= 10 ? diag - 10 + 1 : 0; diag - x >= 0 && x < 13; x++) {
                    if (map[l][(diag - x) * 14 + x] >= 3 && drawn <= revealedTiles) {
                        int px = x * 8 - xOffSet - (x >> 1) + offsetX;
                        int py = (diag - x) * 9 - yOffSet - (diag - x >> 1) + 36;
                        tiles.setFrame(3);
                        tiles.paintFrame(g, map[l][(diag - x) * 14 + x] - 3, px, py, (byte) 0);
                        drawn++;
                    }
                }
            }
        }
        if (currentTime - elapsedTime > 100L) {
            elapsedTime = currentTime;
            revealedTiles++;
        }
        if (revealedTiles > totalTiles + 2) {
            state = 10;
            holdSeconds = 0;
        }
    }

    /**
     * State 10 draws only the level banner over the last frame. Otherwise the frame, header icons
     * and tile preview come first. The board and cursor are drawn in states 1, 2, 3, 7 and 8, and
     * state 0 runs the reveal.
     */
    private void drawGameScreen(Graphics g) {
        if (state == 10) {
            drawPanel(g, (byte) 1, 16, 72, 96, 15);
            font.drawText(g, strings[37] + " " + levelNumber, 64, 79, 3);
            return;
        }
        drawPanel(g, (byte) 0, 0, 0, 55, 15);
        drawPanel(g, (byte) 0, 55, 0, 54, 15);
        drawPanel(g, (byte) 2, 0, 15, 128, 130);
        drawPanel(g, (byte) 0, 0, 145, 128, 15);
        drawArrowButtonAt(g, 0, 160, 128);
        drawHeaderIcons(g);
        drawTilePreview(g);
        if (state != 1 && state != 7 && state != 8 && state != 2 && state != 3) {
            if (state == 0) {
                renderTilesSequential(g);
            }
        } else {
            drawBoard(g);
            // On a tile, a 16x18 outline shows whether it is free (first colour) or blocked
            // (second colour).
            if (hasTile(layer, startY, startX)) {
                if (isSideFree(layer, startY, startX) && !isBlockedAbove(layer, startY, startX)) {
                    g.setColor(65280);
                } else {
                    g.setColor(16711680);
                }
                g.drawRect(startX * 8 - layer * 3 + offsetX - (startX >> 1), startY * 9 - layer * 3 + 36 - (startY >> 1),
                        15, 17);
            } else {
                // Over an empty cell, a box outline is drawn on each axis at the previous
                // highlight if the move kept that axis, otherwise at the cursor.
                int px = previousStartX == startX ? previousStartX : cursorX;
                int py = previousStartY == startY ? previousStartY : cursorY;
                int x = px * 8 - layer * 3 + offsetX - (px >> 1);
                int y = py * 9 - layer * 3 + 36 - (py >> 1);
                g.setColor(11975858);
                g.drawRect(x, y, 15, 17);
                g.drawLine(x + 3, y + 18 - 1 + 3, x + 3 + 16 - 1, y + 18 - 1 + 3);
                g.drawLine(x + 16 - 1 + 3, y + 3, x + 16 - 1 + 3, y + 18 - 1 + 3);
                g.drawLine(x + 16 - 1, y, x + 16 - 1 + 3, y + 3);
                g.drawLine(x, y + 18 - 1, x + 3, y + 18 - 1 + 3);
                g.drawLine(x + 16 - 1, y + 18 - 1, x + 16 - 1 + 3, y + 18 - 1 + 3);
            }
            // The cursor image sits 4 pixels into the cell.
            int cx = cursorX * 8 - layer * 3 + offsetX - (cursorX >> 1) + 4;
            int cy = cursorY * 9 - layer * 3 + 36 - (cursorY >> 1) + 4;
            g.drawImage(cursorImage, cx, cy, 20);
        }
        paintTimer(g);
    }

    /**
     * Full background plus the animated character. paint uses it behind dialogs on screen 5.
     */
    private void drawCharacter(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.drawImage(background, 0, 0, 20);
        character.paintAnim(g, characterAnim, System.currentTimeMillis(), characterX, 57 + characterBob, (byte) 0, true);
    }

    /**
     * Two pairs of doors: the left pair moves left by offset and the right pair right, so 0 shows
     * them closed and larger values open them. Each door column repeats the door image 15 times,
     * 11 pixels apart. The rest are bevel lines and corner pieces cut from doorFrame.
     */
    private void drawDoors(Graphics g, int x, int y, int offset, boolean drawBG, boolean drawCharacter) {
        if (drawBG) {
            g.drawImage(background, 0, 0, 20);
        }
        if (drawCharacter) {
            character.paintAnim(g, 1, 0L, characterX, 57 + characterBob, (byte) 0, true);
        }
        for (int i = 0; i < 15; i++) {
            for (int h = 0; h < 2; h++) {
                g.drawImage(door, 2 + h * 29 + 3 - offset, 5 + i * 11, 20);
                g.drawImage(door, 2 + h * 29 + 3 + 61 + offset, 5 + i * 11, 20);
            }
        }
        g.setColor(8480561);
        g.drawLine(2 - offset + 1, 5, 2 - offset + 1, 160);
        g.setColor(7229457);
        g.drawLine(2 - offset + 2, 5, 2 - offset + 2, 160);
        g.setColor(4995084);
        g.drawLine(2 - offset + 3, 5, 2 - offset + 3, 160);
        g.setColor(8480561);
        g.drawLine(2 + offset + 1 + 61, 5, 2 + offset + 1 + 61, 160);
        g.setColor(7229457);
        g.drawLine(2 + offset + 2 + 61, 5, 2 + offset + 2 + 61, 160);
        g.setColor(4995084);
        g.drawLine(2 + offset + 3 + 61, 5, 2 + offset + 3 + 61, 160);
        g.setColor(8480561);
        g.drawLine(2 - offset + 1 + 58, 5, 2 - offset + 1 + 58, 160);
        g.setColor(7229457);
        g.drawLine(2 - offset + 2 + 58, 5, 2 - offset + 2 + 58, 160);
        g.setColor(4995084);
        g.drawLine(2 - offset + 3 + 58, 5, 2 - offset + 3 + 58, 160);
        g.setColor(8480561);
        g.drawLine(2 + offset + 1 + 61 + 58, 5, 2 + offset + 1 + 61 + 58, 160);
        g.setColor(7229457);
        g.drawLine(2 + offset + 2 + 61 + 58, 5, 2 + offset + 2 + 61 + 58, 160);
        g.setColor(4995084);
        g.drawLine(2 + offset + 3 + 61 + 58, 5, 2 + offset + 3 + 61 + 58, 160);
        g.setColor(7229457);
        g.drawLine(5 - offset, 4, 5 - offset + 58, 4);
        g.setColor(9797456);
        g.drawLine(5 - offset, 3, 5 - offset + 58, 3);
        g.setColor(7229457);
        g.drawLine(66 + offset, 4, 63 + offset + 3 + 58, 4);
        g.setColor(9797456);
        g.drawLine(66 + offset, 3, 63 + offset + 3 + 58, 3);
        g.setClip(64 + offset, 3, 3, 3);
        g.drawImage(doorFrame, 64 + offset, 3, 20);
        g.setClip(122 + offset, 3, 3, 3);
        g.drawImage(doorFrame, 118 + offset, 3, 20);
        g.setClip(3 - offset, 3, 3, 3);
        g.drawImage(doorFrame, 3 - offset, 3, 20);
        g.setClip(61 - offset, 3, 3, 3);
        g.drawImage(doorFrame, 57 - offset, 3, 20);
        g.setClip(0, 0, 128, 160);
        g.setColor(9797456);
        g.drawLine(0, 0, 128, 0);
        g.setColor(7229457);
        g.drawLine(0, 1, 128, 1);
        g.setColor(4995084);
        g.drawLine(0, 2, 128, 2);
        g.setColor(8480561);
        g.drawLine(0, 0, 0, 160);
        g.setColor(7229457);
        g.drawLine(1, 0, 1, 160);
        g.setColor(4995084);
        g.drawLine(2, 0, 2, 160);
        g.setColor(4995084);
        g.drawLine(127, 0, 127, 160);
        g.setColor(7229457);
        g.drawLine(126, 0, 126, 160);
        g.setColor(8480561);
        g.drawLine(125, 0, 125, 160);
        g.setClip(0, 0, 3, 3);
        g.drawImage(doorFrame, 0, 0, 20);
        g.setClip(125, 0, 3, 3);
        g.drawImage(doorFrame, 121, 0, 20);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Resets the state of one level: no undo record and no selection, zeroed timers and counters,
     * and a -1 highlight so placeStartCursor starts from (0, 0). totalTiles 0 lets markTileCells
     * count again. The map itself is left as it is.
     */
    private void initGame() {
        fromTile[0] = -1;
        fromTile[1] = -1;
        fromTile[2] = -1;
        fromTile[3] = -1;
        toTile[0] = -1;
        toTile[1] = -1;
        toTile[2] = -1;
        toTile[3] = -1;
        selectedX = -1;
        selectedY = -1;
        selectedLayer = -1;
        minutes = 0L;
        seconds = 0L;
        pairsRemoved = 0;
        tilesLeft = 0;
        startX = -1;
        startY = -1;
        layer = -1;
        totalTiles = 0;
        revealedTiles = 0;
    }

    // searches in growing rings around the current position for a free tile
    private void placeStartCursor() {
        // Each ring walks the four sides of a square around the start: top row startY - ring,
        // right column startX + 2 + 2·ring, bottom row startY + 2 + 2·ring, and left column startX
        // - ring. Each side has 2 + 2·ring cells, and every layer is checked from the bottom up.
        // Ring 0 from (0, 0) checks row 0 at columns 0-1, column 2 at rows 0-1, row 2 at columns
        // 2-1 and column 0 at rows 2-1.
        if (startY == -1) {
            startY = 0;
        }
        if (startX == -1) {
            startX = 0;
        }
        boolean found = false;
        for (int ring = 0; ring < 14 && !found; ring++) {
            for (int i = 0; i < 2 + ring * 2 && !found; i++) {
                for (int l = 0; l < 5; l++) {
                    // The first tile that is present, not covered and not blocked above becomes
                    // the highlight and the cursor. If nothing is found in 14 rings, the position
                    // is left unchanged.
                    if (hasTile(l, startY - ring, startX + i - ring) && !isCovered(l, startY - ring, startX + i - ring)
                            && !isBlockedAbove(l, startY - ring, startX + i - ring)) {
                        layer = l;
                        startX = startX + i - ring;
                        startY -= ring;
                        cursorX = startX;
                        cursorY = startY;
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                return;
            }
            for (int i = 0; i < 2 + ring * 2 && !found; i++) {
                for (int l = 0; l < 5; l++) {
                    if (hasTile(l, startY - ring + i, startX + 2 + ring * 2)
                            && !isCovered(l, startY - ring + i, startX + 2 + ring * 2)
                            && !isBlockedAbove(l, startY - ring + i, startX + 2 + ring * 2)) {
                        layer = l;
                        startX = startX + 2 + ring * 2;
                        startY = startY - ring + i;
                        cursorX = startX;
                        cursorY = startY;
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                return;
            }
            for (int i = 0; i < 2 + ring * 2 && !found; i++) {
                for (int l = 0; l < 5; l++) {
                    if (hasTile(l, startY + (2 + ring * 2), startX + (2 + ring * 2) - i)
                            && !isCovered(l, startY + (2 + ring * 2), startX + (2 + ring * 2) - i)
                            && !isBlockedAbove(l, startY + (2 + ring * 2), startX + (2 + ring * 2) - i)) {
                        layer = l;
                        startX = startX + (2 + ring * 2) - i;
                        startY += 2 + ring * 2;
                        cursorX = startX;
                        cursorY = startY;
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                return;
            }
            for (int i = 0; i < 2 + ring * 2 && !found; i++) {
                for (int l = 0; l < 5; l++) {
                    if (hasTile(l, startY + (2 + ring * 2) - i, startX - ring)
                            && !isCovered(l, startY + (2 + ring * 2) - i, startX - ring)
                            && !isBlockedAbove(l, startY + (2 + ring * 2) - i, startX - ring)) {
                        layer = l;
                        startX -= ring;
                        startY = startY + (2 + ring * 2) - i;
                        cursorX = startX;
                        cursorY = startY;
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                return;
            }
        }
    }

    // true when two free tiles of the same group exist
    private boolean hasAvailableMove() {
        // Applies the same freedom tests as isBlockedAbove and isSideFree inline to every tile
        // cell, and marks each free tile's match group in seen. A second free tile in a group
        // already seen proves there is a move. For example, free tiles 26 and 24 both map to group
        // 24, so the answer is true.
        boolean[] seen = new boolean[42];
        boolean found = false;
        for (int l = 4; l >= 0 && !found; l--) {
            for (int row = 0; row < 9 && !found; row++) {
                for (int col = 0; col < 13 && !found; col++) {
                    int cell = row * 14 + col;
                    int below = (row + 1) * 14 + col;
                    if (map[l][cell] >= 3
                            && (l == 4 || map[l + 1][cell] == 0 && map[l + 1][cell + 1] == 0
                                    && map[l + 1][below] == 0 && map[l + 1][below + 1] == 0)
                            && (col < 2 || col >= 12 || map[l][cell + 2] == 0 && map[l][below + 2] == 0
                                    || map[l][cell - 1] == 0 && map[l][below - 1] == 0)) {
                        int group = matchGroup(map[l][cell] - 3);
                        if (!seen[group]) {
                            seen[group] = true;
                        } else {
                            found = true;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Draws one frame for screenName and state. Some cases also move the game on: the particle
     * cases remove or restore tiles during their animation, and the reveal and the score table
     * advance their own counters. An open dialog replaces all other drawing.
     */
    public final void paint(Graphics g) {
        if (overlay != null) {
            if (screenName == 5) {
                drawCharacter(g);
            }
            overlay.paint(g);
            return;
        }
        // While loading, only the progress bar is drawn. Loading mode ends, and screens are drawn
        // again, once loadCount reaches maxLoad.
        if (loading) {
            drawLoadingBar(g);
            if (loadCount < maxLoad) {
                return;
            }
            loading = false;
        }
        switch (screenName) {
            case 0:
                // States 4 and 9 show a one-line banner, strings[28] or strings[29], during their
                // five-second waits in tick.
                if (state == 4) {
                    drawPanel(g, (byte) 1, 16, 65, 96, 15);
                    font.drawText(g, strings[28], 64, 72, 3);
                    return;
                }
                if (state == 9) {
                    drawPanel(g, (byte) 1, 16, 65, 96, 15);
                    font.drawText(g, strings[29], 64, 72, 3);
                    return;
                }
                drawGameScreen(g);
                return;
            // Pair-removal animation. elapsedTime is fixed on the first frame, so both particle
            // animations run from 0. From frame 3 the pair leaves the map. When paintAnim returns
            // -1 the state becomes 1, and tick then decides what follows.
            case 1: {
                if (elapsedTime == 0L) {
                    elapsedTime = System.currentTimeMillis() - startTime;
                }
                int x1 = startX * 8 - layer * 3 + offsetX - (startX >> 1);
                int y1 = startY * 9 - layer * 3 + 36 - (startY >> 1);
                long time = System.currentTimeMillis() - startTime - elapsedTime;
                particles.paintAnim(g, 0, time, x1, y1, (byte) 0, false);
                int x2 = selectedX * 8 - selectedLayer * 3 + offsetX - (selectedX >> 1);
                int y2 = selectedY * 9 - selectedLayer * 3 + 36 - (selectedY >> 1);
                int frame;
                if ((frame = particles.paintAnim(g, 0, time, x2, y2, (byte) 0, false)) >= 3) {
                    removeSelectedPair();
                }
                if (frame == -1) {
                    state = 1;
                    return;
                }
                break;
            }
            // Undo animation with the same timing. At frame 3 undoMove puts the pair back. At the
            // end, play resumes with the highlight on the restored second tile and the undo record
            // cleared.
            case 2: {
                if (elapsedTime == 0L) {
                    elapsedTime = System.currentTimeMillis() - startTime;
                }
                int x1 = fromTile[0] * 8 - fromTile[2] * 3 + offsetX - (fromTile[0] >> 1);
                int y1 = fromTile[1] * 9 - fromTile[2] * 3 + 36 - (fromTile[1] >> 1);
                long time = System.currentTimeMillis() - startTime - elapsedTime;
                particles.paintAnim(g, 1, time, x1, y1, (byte) 0, false);
                int x2 = toTile[0] * 8 - toTile[2] * 3 + offsetX - (toTile[0] >> 1);
                int y2 = toTile[1] * 9 - toTile[2] * 3 + 36 - (toTile[1] >> 1);
                int frame;
                if ((frame = particles.paintAnim(g, 1, time, x2, y2, (byte) 0, false)) >= 3) {
                    undoMove();
                }
                if (frame == -1) {
                    elapsedTime = 0L;
                    screenName = 0;
                    state = 1;
                    startX = toTile[0];
                    startY = toTile[1];
                    cursorX = startX;
                    cursorY = startY;
                    layer = toTile[2];
                    selectedX = -1;
                    selectedY = -1;
                    selectedLayer = -1;
                    fromTile[0] = -1;
                    fromTile[1] = -1;
                    fromTile[2] = -1;
                    fromTile[3] = -1;
                    toTile[0] = -1;
                    toTile[1] = -1;
                    toTile[2] = -1;
                    toTile[3] = -1;
                    return;
                }
                break;
            }
            // x 6 and width 116 centre the 116-pixel panels on the 128-pixel screen.
            case 3:
                drawPauseMenu(g, 6, 86, 116);
                return;
            case 4:
                drawMenu(g, 6, 1, 116, true, true, false, strings[0]);
                return;
            // Door scene. State 0 draws nothing, 1 draws the doors alone, 2 adds the backdrop, and
            // 3 adds the character.
            case 5:
                switch (state) {
                    case 0:
                        return;
                    case 1:
                        drawDoors(g, 0, 0, doorOffset, false, false);
                        return;
                    case 2:
                        drawDoors(g, 0, 0, doorOffset, true, false);
                        return;
                    case 3:
                        drawDoors(g, 0, 0, doorOffset, true, true);
                        return;
                    default:
                        return;
                }
            case 6:
                splash.paint(g);
                return;
            case 7:
                g.setColor(-16777216);
                g.fillRect(0, 0, 128, 160);
                drawLanguageMenu(g, 6, 0, 116);
                return;
            case 8:
                g.setColor(-16777216);
                g.fillRect(0, 0, 128, 160);
                drawMenu(g, 6, 0, 116, false, true, false, strings[10]);
                return;
            // Title screen with a prompt line. tick moves to the main menu after five seconds, and
            // a key press does so sooner.
            case 9:
                g.setColor(5073268);
                g.fillRect(0, 0, 128, 160);
                g.drawImage(background, 0, 0, 20);
                g.drawImage(splashImage, 64, 5, 17);
                g.setColor(5016645);
                g.fillRect(0, 140, 128, font.ascent + 4);
                g.setClip(0, 0, 128, 160);
                font.drawText(g, strings[44], 64, 142, 17);
                return;
            case 10:
                drawMenu(g, 6, 1, 116, true, true, true, strings[1]);
                return;
            case 12:
                drawMenu(g, 6, 1, 116, true, true, true, strings[16]);
                return;
            case 13:
                drawMenu(g, 6, 1, 116, true, true, true, strings[2]);
                return;
            case 14:
                drawMenu(g, 6, 1, 116, true, true, true, strings[5]);
                return;
            // Opened from the pause menu (mode 0), the sound menu has no backdrop and no soft
            // buttons.
            case 15:
                if (mode == 0) {
                    drawMenu(g, 6, 1, 116, false, false, false, strings[10]);
                    return;
                }
                drawMenu(g, 6, 1, 116, false, true, true, strings[10]);
                return;
            case 16:
                drawMenu(g, 6, 1, 116, true, true, true, languageNames[menuPos]);
                return;
            case 18:
                drawScores(g, 6, 1, 116);
                return;
            // State 0 is the choice of ranking kind, and state 1 the downloaded list. After a game
            // over (mode 5) the list is drawn without the backdrop.
            case 19:
                switch (state) {
                    case 0:
                        drawMenu(g, 6, 1, 116, true, true, true, strings[3]);
                        return;
                    case 1:
                        if (mode == 5) {
                            drawRanking(g, 86, false, strings[3]);
                        } else {
                            drawRanking(g, 86, true, strings[3]);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * True when any of the four cells of this tile's block on the next layer is non-empty, so even
     * a half-overlapping tile above blocks it. Layer 4 and the last row and column are never
     * blocked.
     */
    private boolean isBlockedAbove(int l, int row, int col) {
        if (col < 13 && row < 9 && l < 4) {
            int cell = row * 14 + col;
            int below = (row + 1) * 14 + col;
            if (map[l + 1][cell] == 0 && map[l + 1][cell + 1] == 0 && map[l + 1][below] == 0
                    && map[l + 1][below + 1] == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the tile's whole 2x2 block on its own layer only.
     */
    private void removeTile(int l, int row, int col) {
        map[l][row * 14 + col] = 0;
        map[l][row * 14 + col + 1] = 0;
        map[l][(row + 1) * 14 + col] = 0;
        map[l][(row + 1) * 14 + col + 1] = 0;
    }

    // seasons (24..27) and flowers (38..41) match within their group
    private static int matchGroup(int tile) {
        if (24 <= tile && tile <= 27) {
            return 24;
        }
        if (38 <= tile && tile <= 41) {
            return 38;
        }
        return tile;
    }

    /**
     * Acts on the highlighted tile. A blocked tile clears any selection. With no selection, a free
     * tile becomes the selection. With a selection, a matching tile at another position starts the
     * removal animation, pressing the selected tile again deselects it, and a non-matching free
     * tile becomes the new selection.
     */
    private void selectTile() {
        if (isSideFree(layer, startY, startX) && !isBlockedAbove(layer, startY, startX)) {
            if (selectedX != -1) {
                if (matchGroup(map[layer][startY * 14 + startX] - 3)
                        == matchGroup(map[selectedLayer][selectedY * 14 + selectedX] - 3)) {
                    if (startX != selectedX || startY != selectedY || layer != selectedLayer) {
                        // Screen 1 with state 0 runs the removal animation in paint. elapsedTime 0
                        // makes it restart its clock.
                        screenName = 1;
                        state = 0;
                        elapsedTime = 0L;
                        return;
                    }
                    selectedX = -1;
                    selectedY = -1;
                    selectedLayer = -1;
                } else {
                    selectedX = startX;
                    selectedY = startY;
                    selectedLayer = layer;
                }
                return;
            }
            // An empty or covered cell is never selected.
            if (map[layer][startY * 14 + startX] < 3) {
                return;
            }
            selectedX = startX;
            selectedY = startY;
            selectedLayer = layer;
        } else {
            selectedX = -1;
            selectedY = -1;
            selectedLayer = -1;
        }
    }

    /**
     * Starts a level with the door scene (screen 5, state 0). It resets the level, deals the
     * layout for level 1-4, places and then resets the highlight to (0, 0) on layer 0, and
     * computes offsetX. Images are swapped as counted loading steps: the splash and the menu
     * background go out, the game background and the character come in.
     */
    private void startLevel(int level) {
        loading = true;
        maxLoad = 7;
        loadCount = 0;
        screenName = 5;
        state = 0;
        initGame();
        undoCount = 0;
        switch (level) {
            case 1:
                loadAndShuffleLevel("level1.dat");
                break;
            case 2:
                loadAndShuffleLevel("level2.dat");
                break;
            case 3:
                loadAndShuffleLevel("level3.dat");
                break;
            case 4:
                loadAndShuffleLevel("level4.dat");
                break;
            default:
                break;
        }
        placeStartCursor();
        updateOffset();
        layer = 0;
        startX = 0;
        cursorX = 0;
        startY = 0;
        cursorY = 0;
        clearSplash();
        clearBackground();
        loadBackground();
        loadCharacterSprites();
        menuPos = 0;
        loadCount++;
        requestRepaint();
        canvas.serviceRepaints();
    }

    /**
     * A matching key advances cheatIdx, and completing the sequence sets cheatEntered. Any
     * mismatch restarts from the beginning without testing that key again, so 3 3 1 4 1 6 does not
     * complete it.
     */
    private void checkCheat(char key) {
        if (key == cheat[cheatIdx]) {
            cheatIdx++;
            if (cheatIdx != cheat.length) {
                return;
            }
            cheatEntered = true;
        }
        cheatIdx = 0;
    }

    /**
     * Scores a cleared level in five parts: the level bonus, the bonus times levels played (capped
     * at 5), 10 per pair, a time part, and -25 per undo. With bonus 150, level 3, 36 pairs, 1
     * minute and 2 undos that is 150 + 450 + 360 + 100 - 50 = 1010. A negative level score is
     * kept. mode 4 makes the door scene start the next level.
     */
    private void finishLevel() {
        mode = 4;
        int[] parts = new int[5];
        parts[0] = levelBonus[levelIndex];
        parts[1] = levelBonus[levelIndex] * (levelNumber > 5 ? 5 : levelNumber);
        parts[2] = pairsRemoved * 10;
        // Under 2 minutes earns 100 per minute left; from 2 minutes on, the time costs 25 per
        // minute.
        parts[3] = (int) (minutes < 2L ? (2L - minutes) * 100L : minutes * -25L);
        parts[4] = undoCount * -25;
        scoreParts = parts;
        levelScore = 0;
        for (int i = 0; i < 5; i++) {
            levelScore += scoreParts[i];
        }
        totalScore += levelScore;
        if (totalScore > 999999) {
            totalScore = 999999;
        }
        scoreRow = 0;
        screenName = 18;
        state = 2;
        menuItems = getMenuItems(18);
    }

    /**
     * Scores a run that ended with no moves left: no bonuses, 10 per pair, -25 per minute from the
     * second minute on, and -25 per undo, floored at 0. For example, 20 pairs, 4 minutes and 1
     * undo give 200 - 100 - 25 = 75.
     */
    private void finishGame() {
        mode = 9;
        scoreParts = new int[]{0, 0, pairsRemoved * 10, (int) (minutes < 2L ? 0L : minutes * -25L), undoCount * -25};
        levelScore = 0;
        for (int i = 0; i < 5; i++) {
            levelScore += scoreParts[i];
        }
        if (levelScore < 0) {
            levelScore = 0;
        }
        totalScore += levelScore;
        if (totalScore > 999999) {
            totalScore = 999999;
        }
        scoreRow = 0;
        screenName = 18;
        state = 2;
        menuItems = getMenuItems(18);
    }

    /**
     * Acts only for modes 4 and 9. It adds the level's play time to the network statistics,
     * advances levelNumber for mode 4, and returns to the door scene, where tick acts on mode. Ten
     * loading steps are expected.
     */
    private void continueAfterScores() {
        if (mode == 4) {
            NetworkLink.addPlayTime((minutes * 60L + seconds) * 1000L);
            levelNumber++;
        } else {
            if (mode != 9) {
                return;
            }
            NetworkLink.addPlayTime((minutes * 60L + seconds) * 1000L);
        }
        screenName = 5;
        state = 0;
        maxLoad = 10;
        loadCount = 0;
        loading = true;
        releaseTiles();
        loadBackground();
        loadCharacterSprites();
    }

    /**
     * Drains every queued key event. Each press goes to the cheat check and is then translated to
     * the direction and fire codes. A release only clears the matching hold flag. A press first
     * handles screens where any key moves on (score table, level and game-over banners, reveal,
     * title), and is otherwise dispatched by key code and screenName.
     */
    private void processInput() {
        while (inputQueue.hasKey) {
            char key = inputQueue.nextChar();
            // Restarts the held-key timer, so tick's repeat waits for the next 500 ms bucket.
            lastInputTime = lastTime;
            lastInputCheck = 0L;
            if (inputQueue.state == 0) {
                checkCheat(key);
            }
            // number keys double as directions: 2 up, 8 down, 4 left, 6 right, 5 fire
            if (key == '2') {
                key = (char) 5;
            } else if (key == '8') {
                key = (char) 6;
            } else if (key == '4') {
                key = (char) 3;
            } else if (key == '6') {
                key = (char) 4;
            } else if (key == '5') {
                key = (char) 2;
            }
            if (inputQueue.state == 1) {
                switch (key) {
                    case 3:
                        holdLeft = false;
                        continue;
                    case 4:
                        holdRight = false;
                        continue;
                    case 5:
                        holdUp = false;
                        continue;
                    case 6:
                        holdDown = false;
                        continue;
                    default:
                        continue;
                }
            }
            if (inputQueue.state == 0) {
                // On the score screen, the first press finishes the count-up, and a press once the
                // state is 1 moves on.
                if (screenName == 18) {
                    if (state == 0) {
                        menuCount = 7;
                        holdSeconds = 0;
                        continue;
                    }
                    continueAfterScores();
                    continue;
                }
                if (screenName == 0 && state == 4) {
                    finishLevel();
                    continue;
                }
                if (screenName == 0 && state == 9) {
                    finishGame();
                    continue;
                }
                if (screenName == 0 && state == 10) {
                    screenName = 0;
                    state = 1;
                    continue;
                }
                if (screenName == 0 && state == 0) {
                    revealedTiles = totalTiles + 2;
                    continue;
                }
                if (screenName == 9) {
                    screenName = 4;
                    state = 1;
                    menuItems = getMenuItems(4);
                    continue;
                }
                switch (key) {
                    // Codes 0 and 2 both confirm.
                    case 0:
                    case 2:
                        switch (screenName) {
                            case 0:
                                if (state == 1) {
                                    selectTile();
                                }
                                continue;
                            case 3:
                                // Save and quit: status.dat is written before the tiles are
                                // released, then the menu images load over 8 steps.
                                if (menuItems[menuPos].startsWith(strings[13])) {
                                    saveStatus();
                                    screenName = 4;
                                    menuItems = getMenuItems(4);
                                    loading = true;
                                    loadCount = 0;
                                    maxLoad = 8;
                                    releaseTiles();
                                    loadSplash();
                                    loadMenuLabels();
                                    menuPos = 0;
                                    continue;
                                }
                                // Undo: state 2 passes through state 3 in tick and then to screen
                                // 2 for the undo animation.
                                if (menuItems[menuPos].startsWith(strings[9])) {
                                    screenName = 0;
                                    state = 2;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[15])) {
                                    screenName = 0;
                                    state = 1;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[10])) {
                                    screenName = 15;
                                    menuItems = getMenuItems(8);
                                    mode = 0;
                                    menuPos = soundOn ? 0 : 1;
                                }
                                continue;
                            case 4:
                                if (menuItems[menuPos].startsWith(strings[1])) {
                                    // A saved game first asks whether to resume (screen 10).
                                    // Otherwise the layout choice opens.
                                    if (hasRecords("status.dat")) {
                                        screenName = 10;
                                        menuItems = getMenuItems(10);
                                        menuPos = 0;
                                        continue;
                                    }
                                    screenName = 12;
                                    menuItems = getMenuItems(12);
                                    menuPos = 0;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[2])) {
                                    screenName = 13;
                                    menuItems = getMenuItems(13);
                                    menuPos = 0;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(languageNames[languageIndex])) {
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[5])) {
                                    savedMenuScroll = menuScroll;
                                    savedMenuPos = menuPos;
                                    screenName = 14;
                                    menuItems = getMenuItems(14);
                                    menuPos = 0;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[3])) {
                                    screenName = 19;
                                    state = 0;
                                    menuItems = getMenuItems(19);
                                    menuPos = 0;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[6])) {
                                    TextDialog.showMessage(strings[26] + GameMIDlet.version + strings[27], true, font,
                                            16777215, 0, buttons, confirmMark, confirmMark, this);
                                    screenName = 4;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[7])) {
                                    running = false;
                                    midlet.running = false;
                                    continue;
                                }
                                // The purchase entry confirms first. Accepting opens the URL and
                                // stops the loop, and declining rebuilds the main menu.
                                if (menuItems[menuPos].startsWith(strings[4])) {
                                    if (TextDialog.showMessage(highScoreTexts[16], true, font, -9408400, 1, ornaments,
                                            confirmMark, cancelMark, GameMIDlet.game) == 1) {
                                        try {
                                            openPurchasePage();
                                            running = false;
                                            continue;
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            continue;
                                        }
                                    }
                                    screenName = 4;
                                    menuItems = getMenuItems(4);
                                    menuScroll = menuPos - 1;
                                }
                                continue;
                            // A confirm during the door scene jumps to the walk, with the doors
                            // fully open and the character at 64, so the next tick ends the scene.
                            case 5:
                                if (state != 1 && state != 2 && state != 3) {
                                    continue;
                                }
                                state = 3;
                                doorOffset = 129;
                                characterX = 64;
                                requestRepaint();
                                canvas.serviceRepaints();
                                continue;
                            // First-run language choice. It is saved and applied under a four-step
                            // bar, then the first-run sound menu follows.
                            case 7:
                                loading = true;
                                loadCount = 0;
                                maxLoad = 4;
                                if (loading) {
                                    loadCount++;
                                    requestRepaint();
                                    canvas.serviceRepaints();
                                }
                                saveLanguage(menuPos);
                                languageIndex = (byte) menuPos;
                                setLanguage(menuPos);
                                menuItems = getMenuItems(8);
                                screenName = 8;
                                menuPos = 0;
                                continue;
                            // Sets sound from the first-run choice, starts the menu track and
                            // shows the title.
                            case 8:
                                soundOn = menuPos == 0;
                                playMusic(0);
                                screenName = 9;
                                menuPos = 0;
                                continue;
                            case 10:
                                // Starting anew after confirmation credits the saved play time to
                                // the statistics and deletes the save.
                                if (menuItems[menuPos].startsWith(strings[14])) {
                                    if (2 == TextDialog.showMessage(strings[35], true, font, 16777215, 1, buttons,
                                            confirmMark, cancelMark, this)) {
                                        continue;
                                    }
                                    NetworkLink.addPlayTime(readSavedTime() * 1000L);
                                    clearRecords("status.dat");
                                    screenName = 12;
                                    menuItems = getMenuItems(12);
                                    menuPos = 0;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[15])) {
                                    // Order: initGame resets, loadStatus restores counters and
                                    // tiles, markTileCells rebuilds the covered cells while
                                    // keeping the loaded totalTiles, and placeStartCursor finds a
                                    // free tile.
                                    initGame();
                                    loadStatus();
                                    markTileCells();
                                    placeStartCursor();
                                    screenName = 0;
                                    state = 1;
                                    loading = true;
                                    maxLoad = 8;
                                    loadCount = 0;
                                    clearSplash();
                                    clearBackground();
                                    loadTiles();
                                    menuPos = 0;
                                }
                                continue;
                            case 12:
                                // levelNumber restarts at 1 whichever layout is chosen.
                                levelNumber = 1;
                                if (menuItems[menuPos].startsWith(strings[17])) {
                                    levelIndex = 1;
                                    startLevel(levelIndex);
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[18])) {
                                    levelIndex = 2;
                                    startLevel(levelIndex);
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[19])) {
                                    levelIndex = 3;
                                    startLevel(levelIndex);
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[20])) {
                                    levelIndex = 4;
                                    startLevel(levelIndex);
                                }
                                continue;
                            case 13:
                                if (menuItems[menuPos].startsWith(strings[10])) {
                                    screenName = 15;
                                    menuItems = getMenuItems(8);
                                    menuPos = soundOn ? 0 : 1;
                                    continue;
                                }
                                // Opens the language list with the current language highlighted.
                                // menuScroll keeps it among the 3 visible rows, so index 4 scrolls
                                // to 2 and rows 2-4 show.
                                if (menuItems[menuPos].startsWith(languageNames[languageIndex])) {
                                    screenName = 16;
                                    menuItems = getMenuItems(7);
                                    menuPos = languageIndex;
                                    if (menuPos > 0) {
                                        if (menuPos == 4) {
                                            menuScroll = menuPos - 2;
                                            continue;
                                        }
                                        menuScroll = menuPos - 1;
                                        continue;
                                    }
                                    menuScroll = 0;
                                }
                                continue;
                            // Each entry shows its own text dialog and leaves the cursor on that
                            // entry.
                            case 14:
                                if (menuItems[menuPos].startsWith(strings[21])) {
                                    TextDialog.showMessage(strings[23], true, font, 16777215, 0, buttons, confirmMark,
                                            confirmMark, this);
                                    menuPos = 0;
                                    continue;
                                }
                                if (menuItems[menuPos].startsWith(strings[22])) {
                                    TextDialog.showMessage(strings[24], true, font, 16777215, 0, buttons, confirmMark,
                                            confirmMark, this);
                                    menuPos = 1;
                                }
                                continue;
                            // Sets sound and returns to the pause menu (game track) or to the
                            // options (menu track), depending on where the menu was opened.
                            case 15:
                                soundOn = menuPos == 0;
                                if (mode == 0) {
                                    screenName = 3;
                                    menuItems = getMenuItems(3);
                                    menuPos = 0;
                                    playMusic(1);
                                    continue;
                                }
                                screenName = 13;
                                menuItems = getMenuItems(13);
                                menuPos = 0;
                                playMusic(0);
                                continue;
                            // Changes the language from the options menu under a four-step bar,
                            // then returns with the cursor on the language entry.
                            case 16:
                                loading = true;
                                loadCount = 0;
                                maxLoad = 4;
                                saveLanguage(menuPos);
                                languageIndex = (byte) menuPos;
                                if (loading) {
                                    loadCount++;
                                    requestRepaint();
                                    canvas.serviceRepaints();
                                }
                                setLanguage(menuPos);
                                screenName = 13;
                                menuItems = getMenuItems(13);
                                menuPos = 1;
                                continue;
                            // Ranking menu. With returnToScreen false and returnTo 0, a cancelled
                            // network step sets state back to 0. state is set to 1 first, so a
                            // change back shows the cancel. Item 0 asks for ranking kind 1 and
                            // item 1 for kind 2.
                            case 19:
                                switch (state) {
                                    case 0:
                                        returnToScreen = false;
                                        returnTo = 0;
                                        state = 1;
                                        switch (menuPos) {
                                            case 0:
                                                ensureAlias(GameMIDlet.alias, highScoreTexts, font, 16777215,
                                                        confirmMark, cancelMark, ornaments);
                                                // If state is still 1, the alias step was not
                                                // cancelled.
                                                if (state != returnTo) {
                                                    requestType = 1;
                                                    requestRanking(GameMIDlet.alias, highScoreTexts, font, 16777215,
                                                            confirmMark, cancelMark, ornaments);
                                                    if (state != returnTo) {
                                                        state = 1;
                                                        screenName = 19;
                                                        continue;
                                                    }
                                                    screenName = 19;
                                                    state = 0;
                                                }
                                                continue;
                                            case 1:
                                                ensureAlias(GameMIDlet.alias, highScoreTexts, font, 16777215,
                                                        confirmMark, cancelMark, ornaments);
                                                if (state != returnTo) {
                                                    requestType = 2;
                                                    requestRanking(GameMIDlet.alias, highScoreTexts, font, 16777215,
                                                            confirmMark, cancelMark, ornaments);
                                                    if (state != returnTo) {
                                                        state = 1;
                                                        screenName = 19;
                                                        continue;
                                                    }
                                                    screenName = 19;
                                                    state = 0;
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                    // Leaving the list after a game over (mode 5) resets the run
                                    // and reloads the menu images. Otherwise it returns straight
                                    // to the main menu.
                                    case 1:
                                        if (mode == 5) {
                                            totalScore = 0;
                                            mode = -1;
                                            loading = true;
                                            screenName = 4;
                                            menuItems = getMenuItems(4);
                                            maxLoad = 7;
                                            loadCount = 0;
                                            releaseSprites();
                                            loadSplash();
                                            loadMenuLabels();
                                        } else {
                                            screenName = 4;
                                            menuItems = getMenuItems(4);
                                        }
                                        rankingScroll = 0;
                                        continue;
                                    default:
                                        continue;
                                }
                            default:
                                continue;
                        }
                    // Code 1 steps back one screen. On the board it opens the pause menu.
                    case 1:
                        switch (screenName) {
                            case 0:
                                if (state == 1) {
                                    screenName = 3;
                                    menuItems = getMenuItems(3);
                                    menuPos = 0;
                                }
                                continue;
                            case 3:
                                screenName = 0;
                                menuPos = 0;
                                continue;
                            case 10:
                                screenName = 4;
                                menuItems = getMenuItems(4);
                                menuPos = 0;
                                continue;
                            case 12:
                                screenName = 4;
                                menuItems = getMenuItems(4);
                                menuPos = 0;
                                continue;
                            case 13:
                                screenName = 4;
                                menuItems = getMenuItems(4);
                                menuPos = 1;
                                continue;
                            case 14:
                                screenName = 4;
                                menuItems = getMenuItems(4);
                                menuScroll = savedMenuScroll;
                                menuPos = savedMenuPos;
                                continue;
                            // Back from the sound or language list goes to the pause menu when
                            // opened from there (mode 0), otherwise to the options, with the
                            // cursor on the entry that opened it.
                            case 15:
                            case 16:
                                menuPos = screenName == 16 ? 1 : 0;
                                if (mode == 0) {
                                    screenName = 3;
                                    menuItems = getMenuItems(3);
                                    continue;
                                }
                                screenName = 13;
                                menuItems = getMenuItems(13);
                                continue;
                            case 19:
                                if (state == 0) {
                                    screenName = 4;
                                    menuItems = getMenuItems(4);
                                    menuPos = 2;
                                }
                                continue;
                            default:
                                continue;
                        }
                    // On the board while playing, left moves once and starts the hold repeat. The
                    // other directions work the same way.
                    case 3:
                        if (screenName == 0) {
                            if (state == 1) {
                                moveLeft(false);
                                holdLeft = true;
                            }
                        }
                        continue;
                    case 4:
                        if (screenName == 0) {
                            if (state == 1) {
                                moveRight(false);
                                holdRight = true;
                            }
                        }
                        continue;
                    case 5:
                        switch (screenName) {
                            case 0:
                                if (state == 1) {
                                    moveUp(false);
                                    holdUp = true;
                                }
                                continue;
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                // Menu up: clamped at 0, and the view scrolls up when the cursor
                                // reaches its top visible row.
                                menuPos--;
                                menuPos = menuPos == -1 ? 0 : menuPos;
                                if (menuPos <= menuItems.length - 1 - (menuCount - 1) && menuScroll > 0
                                        && menuPos - menuScroll == 0) {
                                    menuScroll--;
                                }
                                continue;
                            case 19:
                                switch (state) {
                                    case 0:
                                        menuPos--;
                                        menuPos = menuPos == -1 ? 0 : menuPos;
                                        if (menuPos >= menuCount - 1 && menuScroll < menuItems.length - 1 - (menuCount - 1)
                                                && menuPos - menuScroll == menuCount - 1) {
                                            menuScroll--;
                                        }
                                        continue;
                                    case 1:
                                        // The ranking scrolls 5 pixels per press, clamped at 0.
                                        rankingScroll -= 5;
                                        if (rankingScroll < 0) {
                                            rankingScroll = 0;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            default:
                                continue;
                        }
                    case 6:
                        switch (screenName) {
                            case 0:
                                if (state == 1) {
                                    moveDown(false);
                                    holdDown = true;
                                }
                                continue;
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                // Menu down: clamped at the last item, and the view scrolls once
                                // the cursor reaches the bottom visible row while items remain
                                // below. With 5 items and 3 rows, moving to item 2 with scroll 0
                                // scrolls to 1.
                                menuPos++;
                                menuPos = menuPos == menuItems.length ? menuItems.length - 1 : menuPos;
                                if (menuPos >= menuCount - 1 && menuScroll < menuItems.length - 1 - (menuCount - 1)
                                        && menuPos - menuScroll == menuCount - 1) {
                                    menuScroll++;
                                }
                                continue;
                            case 19:
                                switch (state) {
                                    case 0:
                                        menuPos++;
                                        menuPos = menuPos == menuItems.length ? menuItems.length - 1 : menuPos;
                                        if (menuPos >= menuCount - 1 && menuScroll < menuItems.length - 1 - (menuCount - 1)
                                                && menuPos - menuScroll == menuCount - 1) {
                                            menuScroll++;
                                        }
                                        continue;
                                    case 1:
                                        rankingScroll += 5;
                                        // Clamped so that the last entry's top line is the
                                        // furthest reachable point, (entries - 1) x 2 lines.
                                        if (rankingScroll >= (scores.length - 1) * 2 * (font.ascent + font.descent)) {
                                            rankingScroll = (scores.length - 1) * 2 * (font.ascent + font.descent);
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            default:
                                continue;
                        }
                    // Starts the undo only when a move is recorded.
                    case '*':
                        if (screenName == 0) {
                            if (fromTile[0] != -1) {
                                state = 2;
                            }
                        }
                        continue;
                    // Cheat shortcuts: '1' runs the no-moves sequence to game over, and '3' runs
                    // the level-cleared sequence to scoring.
                    case '1':
                        if (screenName == 0 && cheatEntered) {
                            state = 7;
                        }
                        continue;
                    case '3':
                        if (screenName == 0 && cheatEntered) {
                            state = 5;
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Loads the two tracks into musicIds 0 (menu) and 1 (game).
     */
    private static void loadMusic() {
        musicIds[0] = SoundManager.getInstance().load("menu.mid");
        musicIds[1] = SoundManager.getInstance().load("game.mid");
    }

    /**
     * Called on every tick with currentMusic, and with a track id when the screen changes. With
     * sound off it stops playback and zeroes timeMusic. A different id, or timeMusic 0, restarts
     * playback and records the id. Every call with sound on adds one 80 ms tick, so after 60 s the
     * same call restarts the track.
     */
    private static void playMusic(int id) {
        if (timeMusic > 60000L) {
            currentMusic = -1;
        }
        if (!soundOn) {
            SoundManager.getInstance().stop();
            timeMusic = 0L;
            return;
        }
        if (currentMusic != id || timeMusic == 0L && soundOn) {
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(musicIds[id], false);
            timeMusic = 0L;
            currentMusic = id;
            System.out.println("New play !!!!!!!!!!!!!!!!!!!!!!!!!!!!1played!" + id);
        }
        if (soundOn) {
            timeMusic += 80L;
        }
    }

    // cursor is on a covered cell: jump to the tile that owns it
    private boolean snapToTile(int l, int row, int col) {
        // A covered cell (2) belongs to the tile to its left, above it or above-left. The first of
        // these that exists takes the highlight unless it already has it. Returns false when the
        // owner is already highlighted or none is found.
        if (hasTile(l, row, col - 1)) {
            if (row != startY || col - 1 != startX) {
                startY = row;
                startX = col - 1;
                layer = l;
                return true;
            }
        } else if (hasTile(l, row - 1, col)) {
            if (startY != row - 1 || startX != col) {
                startY = row - 1;
                startX = col;
                layer = l;
                return true;
            }
        } else if (hasTile(l, row - 1, col - 1) && (startY != row - 1 || startX != col - 1)) {
            startY = row - 1;
            startX = col - 1;
            layer = l;
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor one row down, wrapping from 9 to 0, and highlights the tile there. When
     * that finds nothing new, a first call steps once more, so the cursor skips the second row of
     * the current tile. If it then lands on an empty cell, the highlight follows it. With a tile
     * on rows 2-3, moving down from row 2 lands on row 4.
     */
    private void moveDown(boolean repeat) {
        if (!repeat) {
            previousStartX = startX;
            previousStartY = startY;
        }
        if (cursorY < 9) {
            cursorY = cursorY + 1;
        } else {
            cursorY = 0;
        }
        if (moveFromStartPos()) {
            return;
        }
        if (!repeat) {
            moveDown(true);
            if (map[layer][cursorY * 14 + cursorX] == 0) {
                startX = cursorX;
                startY = cursorY;
                return;
            }
        } else if (map[layer][cursorY * 14 + cursorX] == 0) {
            // On the second step, an empty cell drops the highlight layer to 0.
            layer = 0;
        }
    }

    /**
     * Mirror of moveDown upward, wrapping from row 0 to 9.
     */
    private void moveUp(boolean repeat) {
        if (!repeat) {
            previousStartX = startX;
            previousStartY = startY;
        }
        if (cursorY > 0) {
            cursorY = cursorY - 1;
        } else {
            cursorY = 9;
        }
        if (moveFromStartPos()) {
            return;
        }
        if (!repeat) {
            moveUp(true);
            if (map[layer][cursorY * 14 + cursorX] == 0) {
                startX = cursorX;
                startY = cursorY;
                return;
            }
        } else if (map[layer][cursorY * 14 + cursorX] == 0) {
            layer = 0;
        }
    }

    /**
     * Mirror of moveDown to the right, wrapping from column 13 to 0.
     */
    private void moveRight(boolean repeat) {
        if (!repeat) {
            previousStartX = startX;
            previousStartY = startY;
        }
        if (cursorX < 13) {
            cursorX = cursorX + 1;
        } else {
            cursorX = 0;
        }
        if (moveFromStartPos()) {
            return;
        }
        if (!repeat) {
            moveRight(true);
            if (map[layer][cursorY * 14 + cursorX] == 0) {
                startX = cursorX;
                startY = cursorY;
                return;
            }
        } else if (map[layer][cursorY * 14 + cursorX] == 0) {
            layer = 0;
        }
    }

    /**
     * Mirror of moveDown to the left, wrapping from column 0 to 13.
     */
    private void moveLeft(boolean repeat) {
        if (!repeat) {
            previousStartX = startX;
            previousStartY = startY;
        }
        if (cursorX > 0) {
            cursorX = cursorX - 1;
        } else {
            cursorX = 13;
        }
        if (moveFromStartPos()) {
            return;
        }
        if (!repeat) {
            moveLeft(true);
            if (map[layer][cursorY * 14 + cursorX] == 0) {
                startX = cursorX;
                startY = cursorY;
                return;
            }
        } else if (map[layer][cursorY * 14 + cursorX] == 0) {
            layer = 0;
        }
    }

    // highlights the topmost tile under the cursor; true when the highlight moved
    private boolean moveFromStartPos() {
        // Scans layers from 4 down at the cursor cell. The first covered cell (2) hands over to
        // snapToTile, the first tile cell becomes the highlight unless it already is, and empty
        // cells and slots are skipped. Only the topmost occupied layer counts, so a tile under a
        // stacked one can't be reached at that cell.
        int l = 4;
        while (l >= 0) {
            if (map[l][cursorY * 14 + cursorX] == 2) {
                if (snapToTile(l, cursorY, cursorX)) {
                    return true;
                }
                break;
            }
            if (map[l][cursorY * 14 + cursorX] < 3) {
                l--;
                continue;
            }
            if (startY != cursorY || startX != cursorX || layer != l) {
                startY = cursorY;
                startX = cursorX;
                layer = l;
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * One 80 ms game step: input first, then music, then the timers and transitions of the current
     * screen.
     */
    private void tick() {
        processInput();
        playMusic(currentMusic);
        switch (screenName) {
            case 0:
                switch (state) {
                    case 1:
                        // Play clock: one second for each change of the wall-clock second, carried
                        // into minutes at 60.
                        if (lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            seconds += 1L;
                            if (seconds == 60L) {
                                seconds = 0L;
                                minutes += 1L;
                            }
                        }
                        // Held-key repeat: it fires once each time the 500 ms bucket since the
                        // last key event changes. Only one direction acts per step, checked in the
                        // order up, down, left, right.
                        if (lastInputCheck != (lastTime - lastInputTime) / 500L) {
                            lastInputCheck = (lastTime - lastInputTime) / 500L;
                            if (holdUp) {
                                moveUp(false);
                                return;
                            }
                            if (holdDown) {
                                moveDown(false);
                                return;
                            }
                            if (holdLeft) {
                                moveLeft(false);
                                return;
                            }
                            if (holdRight) {
                                moveRight(false);
                                return;
                            }
                        }
                        return;
                    // Undo passes through two ticks and then switches to screen 2, where paint
                    // runs the undo animation.
                    case 2:
                        state = 3;
                        return;
                    case 3:
                        screenName = 2;
                        return;
                    // Five seconds of the level-cleared banner, then scoring.
                    case 4:
                        if (lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            holdSeconds++;
                            if (holdSeconds >= 5) {
                                finishLevel();
                                return;
                            }
                        }
                        return;
                    // States 5 and 6 lead to state 4 with a fresh five-second count.
                    case 5:
                        state = 6;
                        return;
                    case 6:
                        holdSeconds = 0;
                        state = 4;
                        return;
                    // No moves left: state 7 starts a five-second pause (8), then five seconds of
                    // the state-9 banner before finishGame.
                    case 7:
                        state = 8;
                        holdSeconds = 0;
                        return;
                    case 8:
                        if (lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            holdSeconds++;
                            if (holdSeconds >= 5) {
                                holdSeconds = 0;
                                state = 9;
                                return;
                            }
                        }
                        return;
                    case 9:
                        if (lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            holdSeconds++;
                            if (holdSeconds >= 5) {
                                holdSeconds = 0;
                                finishGame();
                                return;
                            }
                        }
                        return;
                    // Five seconds of the level-number banner after the reveal, then play.
                    case 10:
                        if (lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            holdSeconds++;
                            if (holdSeconds >= 5) {
                                state = 1;
                                return;
                            }
                        }
                        return;
                    default:
                        return;
                }
            // After the removal animation the selection is cleared and the outcome decided: all
            // tiles gone goes to state 5 (level cleared), a move left returns to play with a new
            // free highlight, and no move goes to state 7.
            case 1:
                if (state == 1) {
                    selectedX = -1;
                    selectedY = -1;
                    selectedLayer = -1;
                    elapsedTime = 0L;
                    screenName = 0;
                    if (tilesLeft == 0) {
                        state = 5;
                        return;
                    }
                    if (hasAvailableMove()) {
                        placeStartCursor();
                        state = 1;
                        return;
                    }
                    state = 7;
                    return;
                }
                break;
            case 4:
                return;
            // Door scene. The doors close from 64 in steps of 4 (state 1), open again past 64
            // (state 2), and then the character walks left 2 pixels per tick, bobbing every 4
            // pixels (state 3). Once it passes x 64, mode decides what follows.
            case 5:
                switch (state) {
                    case 0:
                        characterBob = 0;
                        doorOffset = 64;
                        state = 1;
                        break;
                    case 1:
                        doorOffset -= 4;
                        if (doorOffset <= 0) {
                            doorOffset = 0;
                            state = 2;
                        }
                        break;
                    case 2:
                        doorOffset += 4;
                        if (doorOffset > 64) {
                            state = 3;
                        }
                        break;
                    case 3:
                        characterX -= 2;
                        if (characterX % 4 == 0) {
                            characterBob = characterBob == 0 ? 1 : 0;
                        }
                        if (characterX < 64) {
                            // New level: the intro text (with the extra texts when the cheat is
                            // on), then the reveal (screen 0, state 0) with the game images
                            // loaded.
                            if (mode == -1) {
                                loading = false;
                                maxLoad = 10;
                                loadCount = 0;
                                characterAnim = 0;
                                if (!cheatEntered) {
                                    TextDialog.showMessage(strings[30], false, font, 16777215, 0, buttons, confirmMark,
                                            confirmMark, this);
                                } else {
                                    TextDialog.showMessage(strings[30] + "\n\n" + strings[31] + "\n\n" + strings[32]
                                            + "\n\n" + strings[33] + "\n\n" + strings[34] + "\n\n", false, font,
                                            16777215, 0, buttons, confirmMark, confirmMark, this);
                                }
                                characterX = 128;
                                screenName = 0;
                                state = 0;
                                releaseSprites();
                                loadTiles();
                                lastTime = System.currentTimeMillis() - startTime;
                            } else if (mode == 4) {
                                int pick = Math.abs(rnd.nextInt() % 2);
                                characterAnim = 0;
                                TextDialog.showMessage(strings[31 + pick], false, font, 16777215, 0, buttons,
                                        confirmMark, confirmMark, this);
                                characterX = 128;
                                mode = -1;
                                revealedTiles = 0;
                                startLevel(levelIndex);
                                screenName = 0;
                                state = 0;
                                loading = true;
                                maxLoad = 10;
                                loadCount = 0;
                                releaseSprites();
                                loadTiles();
                                lastTime = System.currentTimeMillis() - startTime;
                            } else if (mode == 9) {
                                int pick = Math.abs(rnd.nextInt() % 2);
                                characterAnim = 2;
                                TextDialog.showMessage(strings[33 + pick], false, font, 16777215, 0, buttons,
                                        confirmMark, confirmMark, this);
                                returnToScreen = true;
                                returnTo = 4;
                                rankingScroll = 0;
                                if (NetworkLink.rankingEnabled) {
                                    if (TextDialog.showMessage(highScoreTexts[0], true, font, -9408400, 1, ornaments,
                                            confirmMark, cancelMark, GameMIDlet.game) == 1) {
                                        ensureAlias(GameMIDlet.alias, highScoreTexts, font, -9408400, confirmMark,
                                                cancelMark, ornaments);
                                        if (screenName != 4) {
                                            submitScore(GameMIDlet.alias, highScoreTexts, font, -9408400, confirmMark,
                                                    cancelMark, ornaments);
                                            if (screenName != 4) {
                                                requestType = 1;
                                                mode = 5;
                                                state = 1;
                                                screenName = 19;
                                            }
                                        }
                                    } else {
                                        screenName = 4;
                                    }
                                } else {
                                    screenName = 4;
                                }
                                // Landing on the menu deletes the saved game, resets the run and
                                // reloads the menu images.
                                if (screenName == 4) {
                                    if (hasRecords("status.dat")) {
                                        clearRecords("status.dat");
                                    }
                                    characterX = 128;
                                    totalScore = 0;
                                    mode = -1;
                                    loading = true;
                                    menuItems = getMenuItems(4);
                                    maxLoad = 7;
                                    loadCount = 0;
                                    releaseSprites();
                                    loadSplash();
                                    loadMenuLabels();
                                }
                            }
                            // Switches to track 1 once the walk ends, whichever mode ran.
                            playMusic(1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                splash.update();
                return;
            // The title screen moves to the main menu after five seconds.
            case 9:
                if (lastSecond != System.currentTimeMillis() / 1000L) {
                    lastSecond = System.currentTimeMillis() / 1000L;
                    holdSeconds++;
                    if (holdSeconds >= 5) {
                        screenName = 4;
                        state = 1;
                        menuItems = getMenuItems(4);
                        return;
                    }
                }
                break;
            // Count-up feed: countUp grows by a tenth of the current target on each tick, so a
            // line takes about ten ticks, or 0.8 s.
            case 18:
                switch (state) {
                    case 0:
                        if (menuCount < 8) {
                            if (scoreRow < 5) {
                                countUp += scoreParts[scoreRow] / 10;
                                return;
                            }
                            if (menuCount == 5) {
                                countUp += levelScore / 10;
                                return;
                            }
                            if (menuCount == 6) {
                                countUp += totalScore / 10;
                                return;
                            }
                        }
                        break;
                    case 1:
                        // The finished table waits five seconds, then continues as a key press
                        // would.
                        if (lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            holdSeconds++;
                            System.out.println(holdSeconds);
                            if (holdSeconds >= 5) {
                                continueAfterScores();
                                holdSeconds = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // main loop: fixed 80 ms game ticks, repaint every pass
    public final void run() {
        running = true;
        long now;
        // Times are measured from startTime, which moves forward whenever the loop falls behind.
        currentTime = now = System.currentTimeMillis() - startTime;
        lastSecond = now / 1000L;
        while (running) {
            long time = System.currentTimeMillis() - startTime;
            if (screenName != 3) {
                // A gap of 2 s or more since the last tick while playing pauses the game through
                // the MIDlet.
                if (screenName == 0 && state == 1 && time - lastTime >= 2000L) {
                    GameMIDlet.pauseGame();
                }
                // Any time beyond one tick is added to startTime, so a long stall yields a single
                // catch-up tick instead of a burst.
                if (time - lastTime > 80L) {
                    startTime += time - lastTime - 80L;
                    time -= time - lastTime - 80L;
                }
                currentTime = time;
                // At most one tick runs per pass. lastTime can get up to 80 ms ahead of time, and
                // then the following passes skip ticking until time catches up.
                while (lastTime < time && running) {
                    lastTime += 80L;
                    tick();
                }
            } else {
                processInput();
                lastTime = time;
            }
            requestRepaint();
            canvas.serviceRepaints();
            try {
                // The 10 ms sleep between passes yields the CPU.
                Thread.sleep(10L);
            } catch (InterruptedException e1) {}
        }
        // One last repaint after the loop stops.
        requestRepaint();
        canvas.serviceRepaints();
    }

    /**
     * Key events are only queued here. processInput decodes them during tick, so state changes
     * happen inside the game loop rather than in the key callback.
     */
    public final void keyPressed(int keyCode) {
        inputQueue.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        inputQueue.release(keyCode);
    }
}
