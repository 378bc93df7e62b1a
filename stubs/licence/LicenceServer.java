/*
 * Stand-in for the publisher's licence server (plain JDK, not part of the game). It refuses every
 * request: status 403 with an empty body. It computes no checksum and sends none, so the game's
 * licence check (SceneRenderer.syncLicense) always ends as "not licensed".
 *
 * Start: java LicenceServer <port>   (the game reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class LicenceServer implements HttpHandler {
    /** Number of requests refused so far. */
    public static volatile int refused = 0;

    public void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        while (in.read() != -1) {
        }
        in.close();
        refused++;
        System.out.println("licence: refused " + ex.getRequestMethod() + " " + ex.getRequestURI());
        ex.sendResponseHeaders(403, -1);
        ex.close();
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new LicenceServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("licence stand-in on port " + args[0]);
    }
}
