/*
 * Tests of the game's share features, run on the one game instance that Phone starts and keeps for
 * the whole test JVM. Each test taps screen coordinates, then reads or sets the game's statics,
 * often through reflection. Links the game opens are caught in a list instead of being opened. The
 * game keeps running between tests, so the @After hook has to undo whatever a test left behind:
 * the proxy port, an open number form, the share menu and any screen other than the main menu.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Share menu (main menu tile 10), send to a friend, share counters, online pages. */
public class ShareTest {

    private MathUtil game;
    /**
     * The host's own link handler, returned by catchLinks; putting it back after each test means
     * the next catchLinks wraps the real handler and not an earlier proxy.
     */
    private MicroEmulator emulator;
    /**
     * Synchronized because the proxy adds links from the game's thread while the test thread polls
     * the list's size.
     */
    private final List<String> opened = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only by the refused-answers test; it is stopped after each test.
     */
    private HttpServer service;

    @Before
    public void atTheMainMenu() throws Exception {
        game = Phone.start();
        // The wait checks drawnScreen as well as gameState, so the menu has actually been painted
        // and not just selected.
        Phone.waitFor("the main menu", () -> MathUtil.gameState == MathUtil.SCR_MENU
                && (Integer) get(game, "drawnScreen") == MathUtil.SCR_MENU && MathUtil.shareEnabled, 20000);
        MathUtil.setupShare(); // texts of the current language (another test may have reset it alone)
        // This must run before any tap, so that every platformRequest lands in the list.
        emulator = Phone.catchLinks(opened);
    }

    @After
    public void backToTheMainMenu() throws Exception {
        MIDletBridge.setMicroEmulator(emulator);
        System.setProperty("http.proxyPort", String.valueOf(Phone.serverPort));
        if (service != null) {
            service.stop(0);
        }
        Object l = listener(current());
        // If a number form is still showing, its running flag is cleared through reflection before
        // waiting for the game's canvas to come back.
        if (l instanceof NumberInputForm) {
            field(NumberInputForm.class, "running").set(l, false);
        }
        Phone.waitFor("the game shown", () -> current() == game, 5000);
        if (MathUtil.suspended) {
            game.showNotify();
        }
        if (ShareMenu.isReady()) {
            // x 470 is the share menu's close button, the same one the counting test taps.
            tapShare(470);
            Phone.waitFor("the share menu closed", () -> !ShareMenu.isReady(), 3000);
        }
        if (MathUtil.gameState != MathUtil.SCR_MENU) {
            Method m = MathUtil.class.getDeclaredMethod("toMenu");
            m.setAccessible(true);
            // toMenu is called while holding the game's own lock field.
            synchronized (get(game, "lock")) {
                m.invoke(game);
            }
        }
    }

    // ----- jobs -----

    @Test
    public void shareButtonOpensItsNetworksLink() throws Exception {
        openShareMenu();
        tapShare(170);
        Phone.waitFor("the link opened", () -> opened.size() == 1, 3000);
        // The share URL is percent-encoded inside the link, and the current language comes last.
        assertEquals("http://vkontakte.ru/share.php?url=http%3A%2F%2Fwap.studio.example%2Fgame%2Fshare%3Fgame_id%3D1201"
                + "%26i%3D1201%26lang%3D" + Settings.language, opened.get(0));
    }

    @Test
    public void onAPortraitScreenEveryButtonRisesToItsPlace() throws Exception {
        // Portrait 360x640; the finally block turns the device back to 640x360 so that later tests
        // tap landscape coordinates.
        turnTo(360, 640);
        try {
            ShareMenu.init((gameMIDlet) get(game, "midlet"), Settings.getString("M8")); // as the share tile does
            Phone.waitFor("the buttons still", () -> field(ShareMenu.class, "animState").getInt(null) == 0, 3000);
            int[][] buttons = (int[][]) field(ShareMenu.class, "buttons").get(null);
            for (int[] b : buttons) {
                // Once the animation is still, each button's entry 1 must equal its entry 6.
                assertEquals("in place", b[6], b[1]);
            }
            // The first button sits above the second one, so the buttons form a column.
            assertTrue("a column", buttons[0][1] < buttons[1][1]);
            int[] close = buttons[buttons.length - 1];
            Phone.tap(close[0], close[1] + close[4] / 2);
            Phone.waitFor("the share menu closed", () -> !ShareMenu.isReady(), 3000);
        } finally {
            turnTo(640, 360);
        }
    }

    @Test
    public void friendsNumberIsSentAnEmptyOneRefusedAnInvalidOneFails() throws Exception {
        openShareMenu();
        tapShare(395);
        NumberInputForm f = numberForm();
        Form asked = f.form;
        // OK with an empty field must leave the same form on screen.
        f.commandAction(f.okCommand, asked);
        Thread.sleep(200);
        assertSame("an empty number is refused", asked, f.form);
        assertEquals(Settings.getString("FR_DONE"), answer(f, asked, "+49 170 1234567"));
        // The server drops spaces, so the stored number is "+491701234567": a '+' and 12 digits,
        // within the 5 to 15 the server accepts.
        assertEquals("+491701234567", Phone.server.invited.get(Phone.server.invited.size() - 1));
        tapShare(395);
        f = numberForm();
        // "12" has only two digits, so the server answers 400 and the game shows FR_FAIL.
        assertEquals("an invalid one fails", Settings.getString("FR_FAIL"), answer(f, f.form, "12"));
    }

    @Test
    public void shareUseIsCountedAndSentWithTheLeaderboardRequest() throws Exception {
        // Counter index 3 counts uses of the share buttons.
        long before = counters()[3];
        openShareMenu();
        tapShare(320);
        Phone.waitFor("the link", () -> opened.size() == 1, 3000);
        assertEquals(before + 1, counters()[3]);
        tapShare(470);
        Phone.waitFor("the share menu closed", () -> !ShareMenu.isReady(), 3000);
        openLeaderboard();
        assertEquals(Long.valueOf(before + 1), Phone.server.stats.get("" + uid()).get(3));
    }

    @Test
    public void leaderboardShowsTheStandInsRowsScrollsAndTheListFollows() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Twelve rows with scores from 1000000 downwards, under "share:" keys so that the
            // finally block can remove just these.
            Phone.server.addScore("share:" + i, "P" + i, 1000000 - i);
        }
        Phone.server.news.add("ShareTest line");
        try {
            openLeaderboard();
            assertEquals(0, Menu.errorCode);
            ShareTarget top = (ShareTarget) Menu.rows.elementAt(0);
            assertEquals("1 P0 1000000", top.rank + " " + top.label + " " + top.score);
            assertEquals(9, Menu.rowCount);
            // A 50-pixel drag upwards, in two steps, must scroll the list by two rows.
            game.pointerPressed(320, 250);
            game.pointerDragged(320, 225);
            game.pointerDragged(320, 200);
            game.pointerReleased(320, 200);
            assertEquals(2, Menu.rowScroll);
            // A fresh Vector serves as a marker; the wait ends once the game replaces Menu.lines.
            Vector marker = Menu.lines = new Vector();
            Phone.tap(320, 180);
            Phone.waitFor("the online list", () -> Menu.lines != marker, 5000);
            assertEquals(4, MathUtil.screenType);
            assertEquals("ShareTest line", Menu.lines.lastElement());
            at(MathUtil.SCR_INFO);
            Phone.tap(320, 180);
            assertEquals(MathUtil.SCR_MENU, MathUtil.gameState);
        } finally {
            // GameServer's handlers lock on the server instance, so the cleanup takes the same
            // lock.
            synchronized (Phone.server) {
                Phone.server.scores.keySet().removeIf(k -> k.startsWith("share:"));
                Phone.server.news.remove("ShareTest line");
            }
        }
    }

    @Test
    public void serverDownShowsTheErrorText() throws Exception {
        // A port that was free is closed again, so connections through the proxy are refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        openLeaderboard();
        assertEquals(1, Menu.errorCode);
        int[] shown = pixels();
        // Two renders must match, so that the comparison below only changes because of er1.
        assertArrayEquals(shown, pixels());
        // Overriding er1 with a blank text must change the drawn pixels, which shows that er1 is
        // drawn; the finally block removes the override.
        Settings.setValue("er1", " ");
        try {
            assertFalse("er1 is drawn", Arrays.equals(shown, pixels()));
        } finally {
            Settings.values.remove("er1");
        }
    }

    // ----- rules -----

    @Test
    public void countersSurviveTheRecordAndStopCountingWhenClosed() throws Exception {
        // The snapshot is a clone because counters() returns the live array.
        long[] c = counters().clone();
        long uid = uid();
        ProgressStore.increment(4);
        ProgressStore.increment(6);
        ProgressStore.saveAndClose();
        // This increment comes after saveAndClose and must not be counted; the submit URL is then
        // null.
        ProgressStore.increment(4);
        assertNull(ProgressStore.buildSubmitUrl(1));
        RecordStore rs = RecordStore.openRecordStore("st_data", false);
        assertEquals(1, rs.getNumRecords());
        assertEquals(56, rs.getRecordSize(1));
        rs.closeRecordStore();
        // The live counters are zeroed, so load has to restore them from the record; what the test
        // expects is the snapshot with only index 4 raised by one.
        Arrays.fill(counters(), 0);
        ProgressStore.load();
        c[4]++;
        assertArrayEquals(c, counters());
        assertEquals(uid, uid());
    }

    @Test
    public void submitUrlEncodesNonZeroCountersOrIsNull() throws Exception {
        // This is the live array, so the finally block copies the saved values back into it.
        long[] c = counters();
        long[] saved = c.clone();
        long uid = uid();
        try {
            Arrays.fill(c, 0);
            assertNull(ProgressStore.buildSubmitUrl(7));
            c[0] = 3;
            c[4] = 10;
            // Only non-zero counters are sent, as "index|count" pairs joined by ';', which
            // percent-encode to %7C and %3B: "0|3;4|10".
            assertEquals("&game_id=7&uid=" + uid + "&st_v=1&st_val=0%7C3%3B4%7C10", ProgressStore.buildSubmitUrl(7));
        } finally {
            System.arraycopy(saved, 0, c, 0, c.length);
        }
    }

    @Test
    public void refusedAndUnreadableAnswersGiveTheirErrorCodes() throws Exception {
        // A one-element array lets the handler's lambda see the body that the test sets between
        // requests; null gives a 500 answer.
        String[] body = {null};
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", ex -> {
            byte[] b = (body[0] == null ? "no" : body[0]).getBytes("UTF-8");
            ex.sendResponseHeaders(body[0] == null ? 500 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        service.start();
        System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
        assertFalse(Menu.request(4));
        assertEquals(2, Menu.errorCode);
        assertEquals(new Vector(List.of(Settings.split(Settings.getString("er2"), '^'))), Menu.lines);
        // The score field "x" is not a number, so the game reports error code 3 and keeps no rows.
        body[0] = "1|Ann|x|0\n";
        assertFalse(Menu.request(12));
        assertEquals(3, Menu.errorCode);
        assertEquals(0, Menu.rows.size());
    }

    // ----- helpers -----

    /** Sets the device's screen size, as MicroEmulator's resize does. */
    private void turnTo(int width, int height) throws Exception {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // Both the display and the paintable rectangles are set before sizeChanged; the wait ends
        // when the canvas reports the new width.
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess((gameMIDlet) get(game, "midlet")).getDisplayAccess().sizeChanged();
        Phone.waitFor("the game at " + width, () -> game.getWidth() == width, 3000);
    }

    private void openShareMenu() throws Exception {
        // The share tile on the main menu.
        Phone.tap(530, 272);
        Phone.waitFor("the share menu", ShareMenu::isReady, 3000);
    }

    private static void tapShare(int x) throws Exception {
        Phone.waitFor("the buttons still", () -> field(ShareMenu.class, "animState").getInt(null) == 0, 3000);
        Phone.tap(x, 210); // buttons 60x60, centres x, y 180-240
    }

    /** About, then a body tap: the leaderboard, fetched. */
    private void openLeaderboard() throws Exception {
        // The About tile; a tap on its body then fetches the leaderboard.
        Phone.tap(320, 272);
        at(MathUtil.SCR_INFO);
        Vector marker = Menu.rows = new Vector();
        Phone.tap(320, 180);
        Phone.waitFor("the leaderboard", () -> Menu.rows != marker, 5000);
        assertEquals(12, MathUtil.screenType);
    }

    private static NumberInputForm numberForm() throws Exception {
        // The form is recognised by its command listener, which is read from Displayable's private
        // field.
        Phone.waitFor("the form", () -> listener(current()) instanceof NumberInputForm, 3000);
        return (NumberInputForm) listener(current());
    }

    /** Number, OK: the result form's text; OK back to the game. */
    private static String answer(NumberInputForm f, Form asked, String number) throws Exception {
        ((TextField) asked.get(0)).setString(number);
        f.commandAction(f.okCommand, asked);
        // The result is the next form shown with the same listener.
        Phone.waitFor("the result", () -> current() != asked && listener(current()) == f, 5000);
        Form result = (Form) current();
        String text = ((StringItem) result.get(0)).getText();
        f.commandAction(f.okCommand, result);
        Phone.waitFor("the game", () -> current() == gameMIDlet.gameScreen, 3000);
        return text;
    }

    private void at(int state) throws Exception {
        Phone.waitFor("state " + state, () -> MathUtil.gameState == state && (Integer) get(game, "drawnScreen") == state, 5000);
    }

    private int[] pixels() {
        Image img = Image.createImage(640, 360);
        // The scene is drawn into an offscreen 640x360 image, and getRGB reads it with a row
        // stride of 640.
        game.drawScene(img.getGraphics());
        int[] px = new int[640 * 360];
        img.getRGB(px, 0, 640, 0, 0, 640, 360);
        return px;
    }

    private static Displayable current() {
        return Display.getDisplay(gameMIDlet.instance).getCurrent();
    }

    private static Object listener(Displayable d) throws Exception {
        return d == null ? null : field(Displayable.class, "listener").get(d);
    }

    private static long uid() throws Exception {
        return field(ProgressStore.class, "uid").getLong(null);
    }

    private static long[] counters() throws Exception {
        return (long[]) field(ProgressStore.class, "counters").get(null);
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's runtime class, so a field that a superclass
        // declares is not found.
        return field(o.getClass(), name).get(o);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
