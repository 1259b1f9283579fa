/*
 * Runs the mahjong MIDlet. The constructor reads the version property, creates NetworkLink 0 as
 * the shared instance and then NetworkLink 1, shows the shared game canvas and starts a thread.
 * That thread's loop creates the game once and keeps calling its run method until running is
 * cleared, then exits. Static helpers keep one record per store: saveRecord replaces all records
 * with new bytes, loadRecord reads the first record back as a data stream, and saveAlias stores
 * the alias through saveRecord. Pausing the MIDlet moves an active game to its pause menu.
 */
package z.playw.mahjong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.ui.GameScreen;
import app.ui.MahjongCanvas;
import app.ui.NetworkLink;

public class GameMIDlet extends MIDlet implements Runnable {

    public Display display;
    public Thread thread;
    public static MahjongCanvas game;

    public GameMIDlet() {
        version = this.getAppProperty("MIDlet-Version");
        NetworkLink.attach(this);
        NetworkLink.instance = NetworkLink.create(0);
        NetworkLink.create(1);

        display = Display.getDisplay(this);
        display.setCurrent(GameScreen.canvas);
        thread = new Thread(this);
        thread.start();
    }

    public static DataInputStream loadRecord(String record) {

        RecordStore rs = null;
        try {
            // Opening with createIfNecessary false makes a missing store throw, so the method
            // returns null instead of creating an empty store.
            rs = RecordStore.openRecordStore(record, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first enumerated record is read; an empty store makes nextRecord throw,
            // which also yields null. The bytes are held in memory, so the stream stays readable
            // after the store is closed in finally.
            ByteArrayInputStream bais =
                    new ByteArrayInputStream(re.nextRecord());
            DataInputStream in = new DataInputStream(bais);
            return in;
        } catch (Exception e) {
            return null;
        } finally {
            closeRecordStore(rs);
        }
    }

    // closes a record store that was opened, also when reading or writing it failed
    public static void closeRecordStore(RecordStore rs) {

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static final StringBuffer textBuffer = new StringBuffer();

    public static StringBuffer alias = new StringBuffer("");

    public static void saveAlias() {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF writes a two-byte length before the text, so the record must be read back
            // with readUTF.
            dos.writeUTF(alias.toString());
            saveRecord("Alias", baos);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public static void saveRecord(String record, ByteArrayOutputStream baos) {

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(record, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Deleting every existing record first leaves exactly one record, which matches
            // loadRecord reading only the first.
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeRecordStore(rs);
        }
    }
    public int state = 2;
    public static String version;
    public boolean running = true;

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }

    public final void exitApp() {

        try {
            // The platform does not call destroyApp after notifyDestroyed, so it is called here
            // first.
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    public void pauseApp() {

        pauseGame();
    }

    public static void pauseGame() {

        // Switch a running game to the pause menu
        if (game != null && game.screenName == 0 && game.state == 1) {
            // The menu items are reloaded for screen 3 so the pause screen shows its own entries.
            game.screenName = 3;
            game.menuItems = game.getMenuItems(3);
        }
    }

    public void startApp() {

        display.setCurrent(GameScreen.canvas);
    }

    public void run() {
        while (running) {
            switch (state) {
                case 2:
                    // The game is built only on the first pass; later passes only call its run
                    // method.
                    if (game == null) {
                        game = new MahjongCanvas(this);
                        GameScreen.setGame(game);
                        game.startSplash();
                    }

                    game.run();
                    break;
            }
        }
        // Reached once running is false, so the loop ending closes the MIDlet.
        exitApp();
    }
}
