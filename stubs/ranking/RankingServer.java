/*
 * Stand-in for the game's ranking server, on the JDK alone. It takes the posts that GameData.run
 * sends (one writeUTF of "key=value" lines and a closing word), keeps each player's best score in
 * memory, gives a new id to ID=0, and answers with a ranking computed from the scores it was sent:
 * the top rows, then the rows around the player. It sends no publication and an empty status text.
 *
 *     java stubs/ranking/RankingServer.java [port]     (default 8123, on localhost)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class RankingServer {
    /** Rows always shown from the top, and rows shown on each side of the player below them. */
    static final int TOP = 3, AROUND = 2;

    private final Map<Long, String> nicks = new HashMap<>();
    private final Map<Long, Long> scores = new HashMap<>();
    private long lastId;
    private final HttpServer http;

    public RankingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", exchange -> {
            byte[] answer;
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                answer = answer(in.readUTF());
            } catch (IOException | RuntimeException e) {
                answer = new byte[0];
                exchange.sendResponseHeaders(400, -1);
            }
            if (answer.length > 0) {
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
            exchange.close();
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Records one post and returns the answer: the ranking as the player who posted sees it. */
    public synchronized byte[] answer(String post) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String line : post.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        long id = Long.parseLong(fields.get("ID"));
        long score = Long.parseLong(fields.get("score"));
        String nick = fields.get("nick");
        if (id == 0) {
            id = ++lastId;
        }
        lastId = Math.max(lastId, id);
        // A player with no local score yet posts score 0 and nick "null": he is not ranked.
        if (score > 0) {
            nicks.put(id, nick);
            scores.put(id, Math.max(score, scores.getOrDefault(id, 0L)));
        }

        List<Long> order = new ArrayList<>(scores.keySet());
        order.sort((a, b) -> scores.get(a).equals(scores.get(b)) ? Long.compare(a, b) : Long.compare(scores.get(b), scores.get(a)));
        int own = order.indexOf(id);
        List<Long> rows = new ArrayList<>();
        int split;
        int offset;
        if (own <= TOP + AROUND) {
            rows.addAll(order.subList(0, Math.min(order.size(), Math.max(TOP, own + AROUND + 1))));
            split = rows.size();
            offset = own;
        } else {
            rows.addAll(order.subList(0, TOP));
            rows.addAll(order.subList(own - AROUND, Math.min(order.size(), own + AROUND + 1)));
            split = TOP;
            offset = TOP + AROUND;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeUTF("");
        out.writeLong(id);
        out.writeLong(split);
        out.writeLong(rows.size());
        // The game numbers row i from split on as total - offset + i + 1: total is the number of
        // players above this one.
        out.writeLong(own);
        out.writeLong(offset);
        for (long row : rows) {
            out.writeUTF(nicks.get(row));
            out.writeUTF(Long.toString(scores.get(row)));
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        RankingServer server = new RankingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Ranking stand-in on http://localhost:" + server.port() + "/");
    }
}
