/*
 * A plain stand-in for the game's score server (www.scoreserver.example:80), which is outside the
 * project and not rebuilt here. It runs on the JDK's HTTP server, keeps what it is sent in memory
 * and answers ScoreCanvas's two requests from it. The game reaches it as its HTTP proxy:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 *   java stubs/scoreserver/ScoreServer.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    /** A handset's best score in one game, with the name it was uploaded under. */
    static final class Best {
        final String machine;
        String name;
        int score;

        Best(String machine) {
            this.machine = machine;
        }
    }

    // game id -> handset id -> best
    private final Map<String, Map<String, Best>> games = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("score server on port " + server.getAddress().getPort());
    }

    /** Starts the stand-in on the loopback port (0 = any free one). */
    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scorewithprize/upload.aspx", exchange -> scores.answer(exchange, true));
        server.createContext("/scorewithprize/download.aspx", exchange -> scores.answer(exchange, false));
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange, boolean upload) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String reply;
        synchronized (this) {
            reply = upload ? upload(form.get("str")) : download(form.get("mc"), form.get("score"), form.get("gameid"));
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The body as sent, "a=1&b=2", without decoding: ScoreCanvas sends its fields raw. */
    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return form;
    }

    /** str is "ZZ 0*SCO_machine_game_model_score_name_code"; an upload without a name keeps nothing. */
    private String upload(String str) {
        String[] fields = str == null ? new String[0] : str.split("_", -1);
        if (fields.length < 7 || fields[5].isEmpty()) {
            return "NONAME";
        }
        Best best = games.computeIfAbsent(fields[2], g -> new HashMap<>())
                .computeIfAbsent(fields[1], Best::new);
        int score = Integer.parseInt(fields[4]);
        if (best.name == null || score > best.score) {
            best.name = fields[5];
            best.score = score;
        }
        return "OK";
    }

    /**
     * ":|best:best rank|rank of score:" then the game's list, best first, as "rank|name|score|"
     * triples: the form that ScoreCanvas.parseScores reads.
     */
    private String download(String machine, String score, String game) {
        Map<String, Best> handsets = games.getOrDefault(game, Collections.emptyMap());
        List<Best> list = new ArrayList<>(handsets.values());
        list.sort(Comparator.comparingInt((Best b) -> -b.score));
        Best own = handsets.get(machine);
        int best = own == null ? 0 : own.score;
        StringBuilder reply = new StringBuilder(":|").append(best).append(':').append(rank(list, best))
                .append('|').append(rank(list, Integer.parseInt(score))).append(':');
        for (int i = 0; i < list.size(); i++) {
            reply.append(i + 1).append('|').append(list.get(i).name).append('|').append(list.get(i).score).append('|');
        }
        return reply.toString();
    }

    private static int rank(List<Best> list, int score) {
        int rank = 1;
        for (Best b : list) {
            if (b.score > score) {
                rank++;
            }
        }
        return rank;
    }
}
