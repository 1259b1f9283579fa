/*
 * Holds the settings of the ranking and purchase services, read from the MIDlet's properties, and
 * the play statistics kept in the record store. It also sends one POST request. attach must come
 * first, since create reads properties through the stored MIDlet. create records a service's URL
 * and whether it is enabled. run, being a Runnable that blocks on the network, posts type, alias
 * and body to the ranking URL and leaves the reply open until close is called.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import z.playw.mahjong.GameMIDlet;

/** One request to the ranking server, and the settings of the two online services (0 ranking, 1 purchase page). */
public final class NetworkLink implements Runnable {
    // the MIDlet properties (JAD or manifest) that name each service's URL
    public static final String[] URL_PROPERTIES = {"Ranking-URL", "Purchase-URL"};
    public static final String STATS_RECORD = "stats.dat";

    public static NetworkLink instance;
    public static boolean rankingEnabled;
    public static boolean purchaseEnabled;
    public static String productCode;
    public static int sessionCount;
    public static int gameCount;
    public static long playTime;
    private static MIDlet midlet;
    /**
     * Filled only by create, so getUrl and run see null until create has been called for that
     * service; run always posts to the entry at index 0.
     */
    private static final String[] urls = new String[2];

    public int type;
    public ByteArrayOutputStream output;
    public HttpConnection connection;
    public InputStream input;
    /**
     * Stays -1 until run succeeds and returns to -1 on any failure. Otherwise it holds the reply's
     * first byte (0 to 255), or -1 when the reply is empty, because InputStream.read returns -1 at
     * its end.
     */
    public int result = -1;

    public NetworkLink(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    /**
     * Loads the stored counters, counts this session and writes them back, so each attach adds
     * exactly one session.
     */
    public static void attach(MIDlet owner) {
        midlet = owner;
        collectStats();
        sessionCount++;
        saveStats();
    }

    public static NetworkLink create(int service) {
        urls[service] = midlet.getAppProperty(URL_PROPERTIES[service]);
        // A service counts as enabled only when its property is present and non-empty; the
        // purchase service also needs a Purchase-Code property.
        boolean enabled = urls[service] != null && urls[service].length() > 0;
        // Any service number other than 0 is treated as the purchase service.
        if (service == 0) {
            rankingEnabled = enabled;
        } else {
            productCode = midlet.getAppProperty("Purchase-Code");
            purchaseEnabled = enabled && productCode != null;
        }
        return new NetworkLink(service, null);
    }

    public static String getUrl(int service) {
        return urls[service];
    }

    // reads the play statistics kept in the record store
    public static void collectStats() {
        DataInputStream in = GameMIDlet.loadRecord(STATS_RECORD);
        // Without a stored record the values in memory stay as they are; a short record keeps the
        // fields read before the failure.
        if (in != null) {
            try {
                sessionCount = in.readInt();
                gameCount = in.readInt();
                playTime = in.readLong();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // a game (or a layout) played for the given time
    public static void addPlayTime(long time) {
        // Reloading first brings the in-memory counters in line with the store before one game and
        // its time are added.
        collectStats();
        gameCount++;
        playTime += time;
        saveStats();
    }

    private static void saveStats() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(sessionCount);
            out.writeInt(gameCount);
            out.writeLong(playTime);
            // Written as int, int, long, the same order collectStats reads them back in.
            GameMIDlet.saveRecord(STATS_RECORD, stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readString(InputStream in) throws IOException {
        // readUTF expects a two-byte length followed by modified UTF-8.
        return new DataInputStream(in).readUTF();
    }

    // sends type, alias and body; leaves the answer's first byte in result and the rest in input
    public void run() {
        try {
            connection = (HttpConnection) Connector.open(urls[0]);
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            // Request body: the type byte, then the alias as a UTF string, then the raw bytes of
            // output.
            out.writeByte(type);
            out.writeUTF(GameMIDlet.alias.toString());
            out.write(output.toByteArray());
            out.close();
            input = connection.openInputStream();
            // Only the first byte is consumed; input stays open so the caller can read the rest,
            // and close must follow.
            result = input.read();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, a bad URL included, sets result to -1; the connection or input may
            // already be open, and close handles either being null.
            result = -1;
        }
    }

    // closes the answer and the connection that run opened
    public void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
