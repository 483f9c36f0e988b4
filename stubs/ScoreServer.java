import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server (a remote service that is not part of this
 * project), to try the score table on this machine. It keeps the names and scores it receives in
 * memory only. A request is HighScoreScreen's: the address from "rcd" followed by the query
 * "op=new|old&top=N&name=NAME&score=S&game=G&page=P" in the protocol's hex with its rolling xor
 * key. The reply, in the same hex with the reply key, is four tables (today, this week, this
 * month, all time) separated by '+', each a heading line "|..." and the ranked lines
 * "1. NAME *SCORE" separated by '/'; or "ERROR NAME" (a name taken or not allowed) or
 * "ERROR REQUEST" (a malformed request).
 *
 * Start: java -cp target/classes ScoreServer [port] (default: system property score.port, else
 * 18080).
 */
public final class ScoreServer {
    /** The key digits of "rcd" line 9: request start and step, reply start and step. */
    private static final int REQUEST_START = 3;
    private static final int REQUEST_STEP = 7;
    private static final int REPLY_START = 2;
    private static final int REPLY_STEP = 5;
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** How far back each of the four tables reaches. */
    private static final long[] PERIODS = {DAY, 7 * DAY, 30 * DAY, Long.MAX_VALUE};

    private final HttpServer server;
    /** Each received score: name, score, time. */
    private final List<Object[]> scores = new ArrayList<Object[]>();
    private final Set<String> names = new HashSet<String>();

    private ScoreServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on port (0: a free one). */
    static ScoreServer start(int port) throws Exception {
        return new ScoreServer(port);
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("score.port", "18080"));
        System.out.println("score stand-in on http://localhost:" + start(port).port() + "/");
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String reply;
        try {
            reply = answer(decode(exchange.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            reply = "ERROR REQUEST";
        }
        byte[] body = encode(reply).getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The reply to the decoded query; throws on a malformed one. */
    private synchronized String answer(String query) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String op = fields.get("op");
        int top = Integer.parseInt(fields.get("top"));
        int score = Integer.parseInt(fields.get("score"));
        String name = fields.get("name");
        if (!("new".equals(op) || "old".equals(op)) || name == null || score < 0 || top < 1
                || !fields.containsKey("game") || !fields.containsKey("page")) {
            throw new IllegalArgumentException(query);
        }
        // a name is 1 to 20 letters, digits and spaces; a new player may not take a known name
        if (!name.matches("[A-Z0-9 ]{1,20}") || name.trim().length() == 0 || ("new".equals(op) && names.contains(name))) {
            return "ERROR NAME";
        }
        names.add(name);
        long now = System.currentTimeMillis();
        scores.add(new Object[] {name, Integer.valueOf(score), Long.valueOf(now)});
        StringBuilder reply = new StringBuilder();
        for (int t = 0; t < PERIODS.length; t++) {
            // the best score of each name within the period, highest first
            Map<String, Integer> best = new HashMap<String, Integer>();
            for (Object[] s : scores) {
                if (now - (Long) s[2] <= PERIODS[t]) {
                    Integer old = best.get(s[0]);
                    if (old == null || old < (Integer) s[1]) {
                        best.put((String) s[0], (Integer) s[1]);
                    }
                }
            }
            List<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>(best.entrySet());
            Collections.sort(ranked, (a, b) -> b.getValue() - a.getValue());
            reply.append(t > 0 ? "+" : "").append("|Players: ").append(ranked.size());
            for (int i = 0; i < ranked.size() && i < top; i++) {
                reply.append('/').append(i + 1).append(". ").append(ranked.get(i).getKey()).append(" *").append(ranked.get(i).getValue());
            }
        }
        return reply.toString();
    }

    /** The query from its hex (two digits a byte, xor with the rolling request key). */
    private static String decode(String hex) {
        if (hex == null || hex.length() == 0 || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("no query");
        }
        StringBuilder text = new StringBuilder();
        int key = REQUEST_START;
        for (int i = 0; i < hex.length(); i += 2) {
            text.append((char) ((Integer.parseInt(hex.substring(i, i + 2), 16) ^ key) & 0xFF));
            key += REQUEST_STEP;
        }
        return text.toString();
    }

    /** The reply in hex (xor with the rolling reply key, two upper-case digits a byte). */
    private static String encode(String text) {
        StringBuilder hex = new StringBuilder();
        int key = REPLY_START;
        for (int i = 0; i < text.length(); i++) {
            hex.append(String.format("%02X", (text.charAt(i) ^ key) & 0xFF));
            key += REPLY_STEP;
        }
        return hex.toString();
    }
}
