/*
 * STAND-IN for the game's online ranking server (the real one is not rebuilt here).
 * A plain HTTP server on localhost that speaks what the game's NetworkLink writes and reads,
 * and keeps players and their scores in memory while it runs.
 *
 * Request body: type (byte), the player's alias (UTF), then the type's own data.
 * Answer: a result byte, then its data.
 *   3 ask to make an alias -> 0
 *   2 register an alias (its letters) -> 0 | 2 not 3-8 letters A-Z | 3 taken, and a free suggestion (UTF)
 *   0 send score (stats, score, level) -> 7 unknown alias | 0 and ranking 1
 *   1 ranking (its type 1 or 2) -> 7 unknown alias | 0 and that ranking
 * Ranking 1 orders the players by their best game, ranking 2 by the total of all their games.
 * Ranking data: row count (byte), the player's rank (int), then each row: name (UTF),
 * code (3 bytes: "L" and the best level reached), score (int), games sent (int); when the player
 * is not among the first rows, the last row is the player's.
 *
 * Run: java -cp target/mahjong-stubs.jar stubs.ranking.RankingServer [port]   (port 8765 by default)
 */
package stubs.ranking;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RankingServer {
    public static final int ROWS = 10;

    static class Player {
        final String name;
        int best;
        int total;
        int games;
        int level;

        Player(String name) {
            this.name = name;
        }

        int score(int rankingType) {
            return rankingType == 2 ? total : best;
        }
    }

    private final Map<String, Player> players = new HashMap<String, Player>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new RankingServer().start(port);
        System.out.println("Ranking stand-in listening on http://localhost:" + port + "/ranking");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ranking", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            answer = answer(new DataInputStream(exchange.getRequestBody()));
        } catch (IOException e) {
            answer = new byte[] {6, 1};
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    synchronized byte[] answer(DataInputStream in) throws IOException {
        int type = in.readByte();
        String alias = in.readUTF().toUpperCase();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (type == 3) {
            out.writeByte(0);
        } else if (type == 2) {
            String name = new String(readRest(in), "ISO-8859-1").toUpperCase();
            if (!name.matches("[A-Z]{3,8}")) {
                out.writeByte(2);
            } else if (players.containsKey(name)) {
                out.writeByte(3);
                out.writeUTF(suggest(name));
            } else {
                players.put(name, new Player(name));
                out.writeByte(0);
            }
        } else if (!players.containsKey(alias)) {
            out.writeByte(7);
        } else if (type == 0) {
            in.readByte();
            in.readByte(); // sessions
            in.readByte(); // games
            in.readLong(); // play time
            in.readByte();
            int score = in.readInt();
            int level = in.readInt();
            Player player = players.get(alias);
            player.best = Math.max(player.best, score);
            player.total += score;
            player.games++;
            player.level = Math.max(player.level, level);
            out.writeByte(0);
            writeRanking(out, 1, player);
        } else {
            in.readByte();
            int rankingType = in.readByte();
            out.writeByte(0);
            writeRanking(out, rankingType, players.get(alias));
        }
        return bytes.toByteArray();
    }

    private static byte[] readRest(DataInputStream in) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            rest.write(b);
        }
        return rest.toByteArray();
    }

    private String suggest(String name) {
        String base = name.length() < 8 ? name : name.substring(0, 7);
        for (char c = 'A'; ; c++) {
            if (!players.containsKey(base + c)) {
                return base + c;
            }
        }
    }

    private void writeRanking(DataOutputStream out, final int rankingType, Player player) throws IOException {
        List<Player> ordered = new ArrayList<Player>(players.values());
        Collections.sort(ordered, new Comparator<Player>() {
            public int compare(Player a, Player b) {
                int byScore = b.score(rankingType) - a.score(rankingType);
                return byScore != 0 ? byScore : a.name.compareTo(b.name);
            }
        });
        int rank = ordered.indexOf(player) + 1;
        int count = Math.min(ROWS, ordered.size());
        out.writeByte(count);
        out.writeInt(rank);
        for (int i = 0; i < count; i++) {
            Player row = i == count - 1 && rank > count ? player : ordered.get(i);
            out.writeUTF(row.name);
            out.write(String.format("L%02d", Math.min(row.level, 99)).getBytes("ISO-8859-1"));
            out.writeInt(row.score(rankingType));
            out.writeInt(row.games);
        }
    }
}
