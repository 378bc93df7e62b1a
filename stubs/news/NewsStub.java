/*
 * Stand-in for the publisher's news service (wap.news-service.example), for local runs and tests.
 * Plain JDK HTTP server; the game reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the game's URLs stay unchanged.
 *   GET /external/api/news/latest/?user_id=&game_version=&lang=&game_id=&api_version=&last_id=[&special=]*
 *       -> <news><item .../>...</news>: the held items newer than last_id for that language
 *          (and game/special, when an item names them), oldest first.
 *   GET /images/<name>.png -> a generated placeholder PNG.
 * Items come from items.xml (or the file given as second argument).
 * Usage: javac -d <dir> NewsStub.java && java -cp <dir> NewsStub <port> [items.xml]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class NewsStub {
    private final List<Element> items = new ArrayList<>();

    NewsStub(File file) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("item");
        for (int i = 0; i < list.getLength(); i++) {
            items.add((Element) list.item(i));
        }
        items.sort((a, b) -> Integer.parseInt(a.getAttribute("id")) - Integer.parseInt(b.getAttribute("id")));
    }

    /** The answer for one query string. */
    String answer(String query) throws IOException {
        String lang = "", game = "";
        long lastId = 0;
        List<String> special = new ArrayList<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (k.equals("lang")) lang = v;
            if (k.equals("game_id")) game = v;
            if (k.equals("last_id") && !v.isEmpty()) lastId = Long.parseLong(v);
            if (k.equals("special")) special.add(v);
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<news>\n");
        for (Element item : items) {
            if (Long.parseLong(item.getAttribute("id")) <= lastId
                    || !item.getAttribute("lang").isEmpty() && !item.getAttribute("lang").equals(lang)
                    || !item.getAttribute("game_id").isEmpty() && !item.getAttribute("game_id").equals(game)
                    || !item.getAttribute("special").isEmpty() && !special.contains(item.getAttribute("special"))) {
                continue;
            }
            out.append("  <item");
            NamedNodeMap attrs = item.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                String name = attrs.item(i).getNodeName();
                if (!name.equals("lang") && !name.equals("game_id") && !name.equals("special")) {
                    out.append(' ').append(name).append("=\"").append(escape(attrs.item(i).getNodeValue())).append('"');
                }
            }
            out.append('>').append(escape(item.getTextContent().trim())).append("</item>\n");
        }
        return out.append("</news>\n").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A placeholder picture: a square coloured from the name. */
    static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.5f, 0.9f)));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 63, 47);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Adds the news routes to a server; the game's stand-in server serves them on its port. */
    static void register(HttpServer server, File file) throws Exception {
        NewsStub stub = new NewsStub(file);
        server.createContext("/external/api/news/latest", ex -> send(ex, 200, "text/xml; charset=utf-8",
                stub.answer(ex.getRequestURI().getRawQuery()).getBytes("UTF-8")));
        server.createContext("/images/", ex -> {
            String path = ex.getRequestURI().getPath();
            send(ex, 200, "image/png", image(path.substring(path.lastIndexOf('/') + 1)));
        });
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        register(server, new File(args.length > 1 ? args[1] : "stubs/news/items.xml"));
        server.createContext("/", ex -> send(ex, 404, "text/plain", new byte[0]));
        server.start();
        System.out.println("news stand-in on 127.0.0.1:" + port);
    }
}
