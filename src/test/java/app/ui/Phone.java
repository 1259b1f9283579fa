package app.ui;

import static org.junit.Assert.fail;

import org.microemu.app.Headless;

import z.playw.mahjong.GameMIDlet;

/** Runs GameMIDlet in MicroEmulator inside the test's JVM and presses its keys as a player would. */
public final class Phone {
    /**
     * Negative codes stand for the phone's special keys. Digit and symbol keys go to press as
     * their characters, which cannot clash with them.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int CLEAR = -8;

    public interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    public static MahjongCanvas game() {
        return GameMIDlet.game;
    }

    public static void start() {
        // With the system class loader the MIDlet runs on the test's own classes, so the tests
        // read the running game's static fields, such as GameMIDlet.game.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/mahjong.jad",
                "z.playw.mahjong.GameMIDlet"});
        // Returns once the canvas exists, before any screen is shown.
        waitFor("the game", () -> GameMIDlet.game != null);
    }

    /** A first start to the main menu: ENGLISH, then sound on or off, then a key on the title screen. */
    public static MahjongCanvas startToMainMenu(boolean sound) {
        start();
        waitForScreen(7);
        press(FIRE);
        waitForScreen(8);
        choose(sound ? "ON" : "OFF");
        waitForScreen(9);
        press('0');
        waitForScreen(4);
        return game();
    }

    /** A key held down as long as a player's finger does, then taken by the game (unless it ended). */
    public static void press(int keyCode) {
        GameScreen.canvas.keyPressed(keyCode);
        sleep(120);
        GameScreen.canvas.keyReleased(keyCode);
        // Also ends when the game stops running, so a key that quits it does not wait out the 40 s
        // limit.
        waitFor("the game to take the key", () -> !MahjongCanvas.inputQueue.hasKey || !MahjongCanvas.running);
    }

    public static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Moves the menu cursor to the item and selects it. */
    public static void choose(String item) {
        // The menu may not be built yet, so this waits until it lists the item.
        waitFor("menu item " + item, () -> indexOf(item) >= 0);
        int target = indexOf(item);
        while (game().menuPos != target) {
            int before = game().menuPos;
            // Moves one step at a time and awaits each step, so no press is sent before the cursor
            // has moved.
            press(game().menuPos < target ? DOWN : UP);
            waitFor("the menu cursor to move", () -> game().menuPos != before);
        }
        press(FIRE);
    }

    private static int indexOf(String item) {
        String[] items = game().menuItems;
        // menuItems may be null while no menu is shown; that counts as not found.
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /** From the intro message of a new game: closes it and skips the deal and the level banner. */
    public static void skipToPlay() {
        press(FIRE);
        waitFor("the deal", () -> game().screenName == 0 && game().state == 0);
        press('0');
        waitFor("the level banner", () -> game().state == 10);
        press('0');
        waitForPlay();
    }

    /** Takes every tile off the board. */
    public static void clearBoard() {
        for (int l = 0; l < 5; l++) {
            java.util.Arrays.fill(game().map[l], (byte) 0);
        }
    }

    /** Lays tile id on the board with its top-left cell at row, col of layer l. */
    public static void put(int l, int row, int col, int id) {
        byte[] layer = game().map[l];
        // A tile takes 2 x 2 cells of a 14-column layer: its id + 3 goes in the top-left cell and
        // 2 in the other three. put(0, 2, 2, 5) writes 8 at cell 30 and 2 at cells 31, 44 and 45.
        layer[row * 14 + col] = (byte) (id + 3);
        layer[row * 14 + col + 1] = 2;
        layer[(row + 1) * 14 + col] = 2;
        layer[(row + 1) * 14 + col + 1] = 2;
    }

    /** Puts the cursor on a tile and selects it. */
    public static void pick(int l, int row, int col) {
        // Moves the cursor by setting its fields instead of pressing arrow keys; FIRE then acts on
        // that cell.
        game().layer = l;
        game().startY = row;
        game().startX = col;
        game().cursorY = row;
        game().cursorX = col;
        press(FIRE);
    }

    public static void waitForScreen(int screen) {
        // A screen counts as reached only when no dialog is on top and nothing is loading.
        waitFor("screen " + screen, () -> game().screenName == screen && game().overlay == null && !game().loading);
    }

    public static void waitForPlay() {
        waitFor("play", () -> game().screenName == 0 && game().state == 1 && game().overlay == null);
    }

    /** Waits for a dialog whose text starts with the given one and returns it. */
    public static TextDialog waitForDialog(String text) {
        waitFor("dialog " + text, () -> game().overlay != null && game().overlay.text.startsWith(text));
        return game().overlay;
    }

    public static void waitFor(String what, Condition condition) {
        // Gives up after 40 s, checking every 20 ms. The failure message names the screen, the
        // state and the dialog text.
        long end = System.currentTimeMillis() + 40000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                MahjongCanvas game = game();
                fail("waited for " + what + (game == null ? "" : "; screen " + game.screenName + ", state "
                        + game.state + (game.overlay == null ? "" : ", dialog " + game.overlay.text)));
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped so the many callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }
}
