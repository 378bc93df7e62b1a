import java.lang.reflect.Proxy;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's headless runtime, as the
 * phone would (gameMIDlet from the JAD, 640x360 device), with the MIDlet classes on the system
 * class loader so that tests can reach the game's statics.
 */
public final class Phone {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean started;
    /** The stand-ins (game server, news, licence) on one free loopback port: the game's HTTP proxy. */
    public static GameServer server;
    public static int serverPort;

    private Phone() {
    }

    /**
     * Starts the game only on the first call in a JVM. Every call then waits up to 20 s for the
     * canvas and returns it.
     */
    public static synchronized MathUtil start() throws Exception {
        if (!started) {
            started = true;
            // Port 0 lets the system pick a free port. It is closed again so that GameServer can
            // bind the same number.
            java.net.ServerSocket free = new java.net.ServerSocket(0);
            serverPort = free.getLocalPort();
            free.close();
            server = new GameServer();
            server.start(serverPort);
            // Set before Headless.main, so every HTTP request of the game goes to GameServer,
            // whatever host its URL names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(serverPort));
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "640", "360", "gameMIDlet", "--propertiesjad", "target/farm.jad"});
        }
        waitFor("the game's canvas", new Condition() {
            public boolean holds() {
                return gameMIDlet.gameScreen != null;
            }
        }, 20000);
        return gameMIDlet.gameScreen;
    }

    /**
     * Polls every 20 ms. A condition that already holds returns at once, and an exception from
     * holds passes straight out.
     */
    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Each half is followed by 120 ms, so one tap takes at least 240 ms.
     */
    public static void tap(int x, int y) throws Exception {
        gameMIDlet.gameScreen.pointerPressed(x, y);
        Thread.sleep(120);
        gameMIDlet.gameScreen.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /**
     * Links the game opens through platformRequest go into the list, unopened; returns the host's
     * own handler, which MIDletBridge.setMicroEmulator puts back.
     */
    public static MicroEmulator catchLinks(List<String> opened) {
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Only platformRequest is caught: its URL is recorded and false is returned. Every other
        // call goes to the host, which the caller must put back.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest")) {
                        opened.add((String) a[0]);
                        return false;
                    }
                    return m.invoke(host, a);
                }));
        return host;
    }
}
