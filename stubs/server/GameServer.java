/*
 * Stand-in for the game's own server (plain JDK, not part of the game). It holds a score table and
 * a list of news lines, loaded from text files at start, and answers the game's requests:
 *   GET /game/top?game_id=&score=&lang=[&uid=&st_v=1&st_val=...]  leaderboard, one row a line
 *        "rank|name|score|own" (own 1 = the asking player's row), best first; the score and the
 *        share counters sent with it are stored first (ProgressStore.buildSubmitUrl's fragment)
 *   GET /game/list?game_id=&lang=   the online text list, one line each
 *   GET /game/send?...&phone=<number>  "send to a friend" (CodeValidator): 200 when the number is a
 *        phone number (optional '+', 5 to 15 digits; spaces, dashes, brackets dropped) and is stored, 400 otherwise
 * The news service's paths are NewsStub's (items from stubs/news/items.xml).
 * Every other path is the licence route: LicenceServer refuses it (403, empty body), so one proxy
 * port serves both.
 *
 * Start: java GameServer <port> [scores.txt] [news.txt]
 *   scores.txt: "name|score" lines; news.txt: text lines. The game reaches it through
 *   -Dhttp.proxyHost=<this machine> -Dhttp.proxyPort=<port>; the game's URLs stay as written.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    /** Best score per player key; the key is the uid the game sends, or "ip:<address>". */
    public final Map<String, Integer> scores = new LinkedHashMap<>();
    public final Map<String, String> names = new HashMap<>();
    /** Share counters per uid, as last sent: index -> count. */
    public final Map<String, Map<Integer, Long>> stats = new HashMap<>();
    public final List<String> news = new ArrayList<>();
    public final List<String> invited = new ArrayList<>();
    private HttpServer server;

    public synchronized void addScore(String key, String name, int score) {
        Integer old = scores.get(key);
        if (old == null || score > old) {
            scores.put(key, score);
        }
        if (!names.containsKey(key)) {
            names.put(key, name);
        }
    }

    /** Rows of the leaderboard, best first; equal scores keep their order of entry. */
    public synchronized String leaderboard(String own) {
        List<String> keys = new ArrayList<>(scores.keySet());
        Collections.sort(keys, (a, b) -> scores.get(b) - scores.get(a));
        StringBuilder out = new StringBuilder();
        int rank = 0;
        for (String key : keys) {
            rank++;
            out.append(rank).append('|').append(names.get(key)).append('|').append(scores.get(key))
               .append('|').append(key.equals(own) ? 1 : 0).append('\n');
        }
        return out.toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
        ex.close();
    }

    class Top implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String uid = q.get("uid");
            String key = uid != null ? uid : "ip:" + ex.getRemoteAddress().getAddress().getHostAddress();
            // "0|3;4|10": share counter index and count pairs
            String values = q.get("st_val");
            if (uid != null && values != null) {
                Map<Integer, Long> counts = new HashMap<>();
                for (String pair : values.split(";")) {
                    String[] f = pair.split("\\|");
                    if (f.length == 2) {
                        counts.put(Integer.parseInt(f[0].trim()), Long.parseLong(f[1].trim()));
                    }
                }
                synchronized (GameServer.this) {
                    stats.put(uid, counts);
                }
            }
            int score;
            try {
                score = Integer.parseInt(q.getOrDefault("score", "0").trim());
            } catch (NumberFormatException e) {
                reply(ex, 400, "");
                return;
            }
            if (score > 0) {
                addScore(key, "You", score);
            }
            reply(ex, 200, leaderboard(key));
        }
    }

    class ListHandler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            StringBuilder out = new StringBuilder();
            synchronized (GameServer.this) {
                for (String line : news) {
                    out.append(line).append('\n');
                }
            }
            reply(ex, 200, out.toString());
        }
    }

    class Send implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            String phone = query(ex.getRequestURI().getRawQuery()).get("phone");
            // spaces, dashes and brackets of a typed number are dropped
            phone = phone == null ? null : phone.replaceAll("[ ()\\-]", "");
            if (phone == null || !phone.matches("\\+?[0-9]{5,15}")) {
                reply(ex, 400, "");
                return;
            }
            synchronized (GameServer.this) {
                invited.add(phone);
            }
            reply(ex, 200, "OK");
        }
    }

    /** The publisher's news items, served on the same port (NewsStub). */
    public String newsItems = "stubs/news/items.xml";

    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        NewsStub.register(server, new java.io.File(newsItems));
        server.createContext("/game/top", new Top());
        server.createContext("/game/list", new ListHandler());
        server.createContext("/game/send", new Send());
        server.createContext("/", new LicenceServer());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void load(String scoreFile, String newsFile) throws IOException {
        if (scoreFile != null) {
            int n = 0;
            for (String line : Files.readAllLines(Paths.get(scoreFile), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|");
                if (f.length == 2) {
                    addScore("seed:" + n++, f[0].trim(), Integer.parseInt(f[1].trim()));
                }
            }
        }
        if (newsFile != null) {
            news.addAll(Files.readAllLines(Paths.get(newsFile), StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer s = new GameServer();
        s.load(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        s.start(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on port " + args[0]);
    }
}
