/*
 * JUnit tests that drive the running game through its news widget: they tap the screen through
 * Phone, wait on conditions by polling, and read private state by reflection with get. Setup waits
 * for the main menu and the first news, marks every item unread, stores them, and rebuilds the
 * widget's entries. Teardown undoes anything a test may have changed. Code that touches state the
 * game thread also uses runs inside the game's lock. Several tests point http.proxyPort at a local
 * server built by serviceAnswers, so the game's requests get answers the test chooses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The publisher's news widget as MathUtil creates it (GameThread.create, navigate), drawn
 * on the main menu and fed the game's pointer input; news from the stand-in (stubs/news/items.xml:
 * en items 1 and 2, ru item 3) that Phone.start() serves as the game's HTTP proxy.
 */
public class NewsTest {

    /**
     * The running game that Phone.start returns; its private lock field guards the shared game
     * state.
     */
    private MathUtil game;
    private MicroEmulator emulator;
    /**
     * Links the emulator reports as opened, filled through catchLinks; synchronized because
     * entries arrive from threads other than the test's.
     */
    private final List<String> opened = Collections.synchronizedList(new ArrayList<>());
    /**
     * Request URIs recorded by the test server's handler, which runs on the server's own thread.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * The server started by serviceAnswers, or null if none; it is stopped before it is replaced
     * and again in teardown.
     */
    private HttpServer service;

    /** At the main menu, the widget's first query answered, list closed, every item unread. */
    @Before
    public void atTheMainMenuWithAllNewsUnread() throws Exception {
        // waitFor polls for up to 20000 ms; news() is null until the engine exists, so the size
        // check only runs once there is an updater.
        game = Phone.start();
        Phone.waitFor("the menu and the first news", () -> MathUtil.gameState == MathUtil.SCR_MENU
                && GameThread.instance != null && (Boolean) get(GameThread.instance, "started")
                && news() != null && news().size() >= 2, 20000);
        emulator = Phone.catchLinks(opened);
        // Held so the game thread cannot draw or update the entries while the items are changed
        // and rebuilt.
        synchronized (get(game, "lock")) {
            Vector n = news();
            // Inserting each item at index 0 reverses the vector, so a stored order of 2, 1
            // becomes 1, 2, the oldest-first order passed to the second updateNews call.
            Vector oldestFirst = new Vector();
            for (Object o : n) {
                ((NewsItem) o).read = false;
                oldestFirst.insertElementAt(o, 0);
            }
            // Saves the items, now all unread, so the store under newssten matches memory.
            GameThread.storage.saveNews("newssten", n);
            // fresh, collapsed entries as the first answer builds them
            GameThread.instance.updateNews(0, null, false);
            // After the reset, countUnread counts every item, which is 2 with the two served
            // items.
            GameThread.instance.updateNews(GameThread.engine.countUnread(), oldestFirst, true);
        }
    }

    @After
    public void backToTheGame() throws Exception {
        // Puts back the emulator that catchLinks handed back, so later tests do not record links
        // into this test's list.
        MIDletBridge.setMicroEmulator(emulator);
        // Points the game's HTTP back at the port Phone serves news on, undoing any serviceAnswers
        // call.
        System.setProperty("http.proxyPort", String.valueOf(Phone.serverPort));
        if (service != null) {
            service.stop(0);
        }
        // The list is closed through its close button's onClick at a point inside it, so the next
        // test starts with the list closed.
        if (list().layout.visible) {
            synchronized (get(game, "lock")) {
                ((LogoScreen) get(list(), "closeButton")).onClick(1, 1);
            }
        }
        if (MathUtil.gameState != MathUtil.SCR_MENU) {
            // leaveLevel is private, so it is reached by reflection and called with SCR_MENU under
            // the lock.
            Method m = MathUtil.class.getDeclaredMethod("leaveLevel", int.class);
            m.setAccessible(true);
            synchronized (get(game, "lock")) {
                m.invoke(game, MathUtil.SCR_MENU);
            }
        }
    }

    // ----- jobs -----

    @Test
    public void logoWithUnreadCounterIsDrawnOverTheMainMenu() throws Exception {
        NewsPanel logo = logo();
        assertTrue(logo.layout.visible);
        // Horizontal centre of the logo, sampled just below its top edge.
        int cx = logo.layout.originX + logo.width / 2;
        Image img = Image.createImage(640, 360);
        int[] px = new int[1];
        // the background (anim 9, 0x204090) over the menu, the blinking alert (anim 10, 0xd02020) at its lower right
        Phone.waitFor("the logo with its alert drawn", () -> {
            game.drawScene(img.getGraphics());
            img.getRGB(px, 0, 1, cx, logo.layout.originY + 4, 1, 1);
            int bg = px[0] & 0xffffff;
            // A point 80% across plus 8 px and three quarters down plus 8 px, inside the alert's
            // area.
            img.getRGB(px, 0, 1, logo.layout.originX + logo.width * 8 / 10 + 8, logo.layout.originY + logo.height * 3 / 4 + 8, 1, 1);
            return bg == 0x204090 && (px[0] & 0xffffff) == 0xd02020;
        }, 5000);
        // Both items are unread after setup, so the counter reads 2.
        assertEquals("2", get(get(logo, "counterLabel"), "text"));
    }

    @Test
    public void tappingTheLogoOpensTheFetchedListStoredPerLanguage() throws Exception {
        openList();
        // Entries are newest first: id 2 above id 1.
        assertArrayEquals(new int[] {2, 1}, entryIds());
        assertEquals("Farm Deluxe is out", entry(2).title);
        assertArrayEquals(new int[] {2, 1}, ids(GameThread.storage.loadNews("newssten", 99)));
        // The stored last id is the highest id received, 2.
        assertEquals(2, GameThread.storage.getLong("lstniden", 0));
        // Opening the list leaves the game on its main menu.
        assertEquals(MathUtil.SCR_MENU, MathUtil.gameState);
    }

    @Test
    public void tappingAnEntryExpandsItWithTextAndImageMarksItReadAndLowersTheCounter() throws Exception {
        openList();
        LinkButton b = expand(1);
        assertEquals(entry(1).text, get(get(b, "descLabel"), "text"));
        LazyImage icon = (LazyImage) get(b, "icon");
        // Polls the image's private state until it reaches 2, which this test treats as
        // downloaded.
        Phone.waitFor("its image downloaded", () -> (Integer) get(icon, "state") == 2, 5000);
        // The image is cached under the key nimg followed by the item id.
        assertNotNull("image cached", GameThread.storage.loadBytes("nimg1"));
        assertTrue(entry(1).read);
        assertTrue(GameThread.storage.loadNews("newssten", 99).stream().anyMatch(o -> ((NewsItem) o).id == 1 && ((NewsItem) o).read));
        // Expanding entry 1 marks it read, so the unread count drops from 2 to 1 and the logo
        // counter follows.
        assertEquals(1, GameThread.engine.countUnread());
        assertEquals("1", get(get(logo(), "counterLabel"), "text"));
        // Tapping the same spot again collapses the entry; the count stays 1 because the item is
        // already read.
        tapEntry(1, 100, 30);
        assertFalse("a second tap collapses it", (Boolean) get(b, "expanded"));
        assertEquals(1, GameThread.engine.countUnread());
    }

    @Test
    public void lowerRightOfAnExpandedEntryOpensItsLink() throws Exception {
        openList();
        LinkButton b = expand(1);
        // x 620 and y 4 px above the entry's bottom lie in its lower right corner.
        tapEntry(1, 620, b.height - 4);
        Phone.waitFor("the link opened", () -> opened.size() == 1, 3000);
        assertEquals("http://wap.news-service.example/go/1", opened.get(0));
        // Opening the link does not collapse the entry.
        assertTrue("the entry stays open", (Boolean) get(b, "expanded"));
    }

    @Test
    public void newsPageShowsTitleImageBodyAndButtons() throws Exception {
        openList();
        LinkButton b = expand(2);
        NewsItem item = entry(2);
        // The repeated sentence makes the body taller than the screen, which the later check
        // lastLine > 400 relies on.
        item.text = "Build a bigger farm with new animals and upgrades. ".repeat(60) + "The end.";
        String fallback = item.fallbackTitle;
        item.fallbackTitle = item.title; // known by its fallback title alone
        // With no title, the page can only show the fallback title.
        item.title = null;
        tapEntry(2, 620, b.height - 4);
        Phone.waitFor("its page", () -> list().findComponent("NEWS_PAGE") != null, 3000);
        // Restored once the page is open, so entry(2).title reads the real title again in the
        // assertions below.
        item.title = item.fallbackTitle;
        item.fallbackTitle = fallback;
        NewsPage page = (NewsPage) list().findComponent("NEWS_PAGE").component;
        assertEquals("Farm Deluxe is out", get(get(page, "titleText"), "text"));
        assertEquals(entry(2).text, get(get(page, "bodyText"), "text"));
        LazyImage image = (LazyImage) get(page, "image");
        Phone.waitFor("its image", () -> (Integer) get(image, "state") == 2, 5000);
        // Waits until BACK lies below BTN_DEMO, meaning the page has finished placing its buttons.
        Phone.waitFor("its buttons placed", () -> page.findComponent("BTN_DEMO") != null
                && page.findComponent("BACK").component.layout.y > page.findComponent("BTN_DEMO").component.layout.y, 3000);
        // its black fill reaches the screen's bottom, over the list and the menu
        Image img = Image.createImage(640, 360);
        int[] px = new int[1];
        Phone.waitFor("the page drawn down to the bottom", () -> {
            synchronized (get(game, "lock")) {
                game.drawScene(img.getGraphics());
            }
            // A pixel 5 px above the bottom of the 360 px screen must be black, showing the page's
            // fill reaches that far.
            img.getRGB(px, 0, 1, 320, 355, 1, 1);
            return (px[0] & 0xffffff) == 0;
        }, 3000);
        // dragged to its end, the body's last line is drawn though it lies below page y 360
        WrappedText body = (WrappedText) get(page, "bodyText");
        int lines = ((Vector) get(body, "lines")).size();
        int lineHeight = ((BitmapFont) get(body, "font")).getLineHeight();
        // Page y of the last line's top; for example, bodyY 60 with 30 lines of 14 px gives 60 +
        // 29 * 14 = 466.
        int lastLine = (Integer) get(page, "bodyY") + (lines - 1) * lineHeight;
        assertTrue("a body taller than the screen", lastLine > 400);
        synchronized (get(game, "lock")) {
            // Scrolls further than the page is tall, so the view ends at the page's bottom.
            canvas().scroll(0, 10000);
            game.drawScene(img.getGraphics());
        }
        int[] band = new int[100 * lineHeight];
        // Reads a band 100 px wide and one line tall at the last line's screen position, which is
        // page y plus lastLine minus scrollY.
        img.getRGB(band, 0, 100, page.layout.x + 14, page.layout.y + lastLine - (Integer) get(canvas(), "scrollY"), 100, lineHeight);
        // Any pixel that is not black shows text was drawn there.
        assertTrue("the last line drawn", IntStream.of(band).anyMatch(c -> (c & 0xffffff) != 0));
        // off the menu tiles beneath (tapsOnTheOpenListDoNotReachTheGameBeneath)
        tapChild(page, "BTN_BUY", 20);
        tapChild(page, "BTN_DEMO", 180);
        Phone.waitFor("both links opened", () -> opened.size() == 2, 3000);
        // Links open in tap order, buy before demo.
        assertEquals(List.of("http://wap.news-service.example/buy/2", "http://wap.news-service.example/demo/2"), opened);
        // BACK removes the page and leaves the list shown.
        tapChild(page, "BACK", 40);
        Phone.waitFor("back at the list", () -> list().findComponent("NEWS_PAGE") == null, 3000);
        assertTrue(list().layout.visible);
    }

    @Test
    public void closeButtonReturnsToTheGame() throws Exception {
        openList();
        LinkButton b = expand(1);
        int expandedHeight = b.height;
        BackdropScreen close = (BackdropScreen) get(list(), "closeButton");
        // Taps 60 px into the close button, halfway down its height.
        Phone.tap(close.layout.x + 60, close.layout.y + close.height / 2);
        Phone.waitFor("the list closed", () -> !list().layout.visible, 3000);
        assertTrue(logo().layout.visible);
        // Closing leaves no current scene on the canvas.
        assertNull(get(canvas(), "currentScene"));
        assertEquals(MathUtil.SCR_MENU, MathUtil.gameState);
        openList();
        // Reopening shows entry 1 at the same expanded height it had before the close.
        assertEquals("the entry left open is open again", expandedHeight, button(1).height);
    }

    /** The MIDlet starts once per JVM: a restart is the widget's own load from the same store. */
    @Test
    public void readStateAndStoredNewsSurviveARestart() throws Exception {
        openList();
        // Tapping entry 1 expands it and marks it read.
        tapEntry(1, 100, 30);
        Phone.waitFor("entry 1 read", () -> GameThread.engine.countUnread() == 1, 3000);
        // restart builds a new store holder and updater, which must load the read state from
        // storage.
        restart();
        assertArrayEquals(new int[] {2, 1}, ids(news()));
        assertTrue(entry(1).read);
        assertFalse(entry(2).read);
        assertEquals(1, GameThread.engine.countUnread());
        assertTrue(((NewsItem) get(button(1), "item")).read);
        // The reloaded entries keep the order 2, 1.
        assertArrayEquals("the list keeps its order, newest first", new int[] {2, 1}, entryIds());
    }

    // ----- rules -----

    @Test
    public void asksOnlyForItemsAfterLastIdAndKeepsEachOnce() throws Exception {
        // A copy of the current news, used in the finally block to restore the store.
        Vector before = new Vector(news());
        // The answer repeats id 2 with a new title and adds id 4.
        serviceAnswers("<news><item id=\"2\" title=\"Again\">old</item><item id=\"4\" title=\"Four\">new</item></news>", null);
        try {
            ask();
            // Exactly one query for the latest news, and it carries lang=en and last_id=2.
            assertEquals(List.of(true), asked.stream().filter(u -> u.contains("/news/latest"))
                    .map(u -> u.contains("lang=en") && u.contains("&last_id=2")).toList());
            // Only the new id 4 is added, in front; the repeated id 2 is kept once with its first
            // title, as the next line checks.
            assertArrayEquals(new int[] {4, 2, 1}, ids(news()));
            assertEquals("Farm Deluxe is out", entry(2).title);
            assertArrayEquals(new int[] {4, 2, 1}, ids(GameThread.storage.loadNews("newssten", 99)));
            // The stored last id moves to the new highest, 4.
            assertEquals(4, GameThread.storage.getLong("lstniden", 0));
            // Items 4, 2 and 1 are all unread, so the count is 3.
            assertEquals(3, GameThread.engine.countUnread());
        } finally {
            // Restores both language-independent and English keys to their setup values, then
            // reloads through restart.
            GameThread.storage.saveNews("newssten", before);
            GameThread.storage.putLong("lstniden", 2);
            GameThread.storage.putLong("strniden", 2);
            restart();
        }
    }

    @Test
    public void eachLanguageKeepsItsOwnNewsAndLastId() throws Exception {
        String[] args = GameThread.instance.launchArgs;
        // Switches the widget to Russian with the launch arguments it started with.
        GameThread.instance.navigate("ru", args);
        try {
            assertArrayEquals(new int[] {3}, ids(news()));
            assertArrayEquals(new int[] {3}, entryIds());
            // Russian news and last id live under the keys ending in ru, and the English keys stay
            // unchanged.
            assertArrayEquals(new int[] {3}, ids(GameThread.storage.loadNews("newsstru", 99)));
            assertEquals(3, GameThread.storage.getLong("lstnidru", 0));
            assertArrayEquals(new int[] {2, 1}, ids(GameThread.storage.loadNews("newssten", 99)));
            assertEquals(2, GameThread.storage.getLong("lstniden", 0));
        } finally {
            // Switches back to English in finally, so later tests see the English news even if an
            // assertion fails.
            GameThread.instance.navigate("en", args);
        }
        assertEquals(2, news().size());
        assertEquals(2, entryIds().length);
    }

    @Test
    public void imagesShowAPlaceholderUntilDownloadedThenComeFromTheCache() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // The server holds every image answer until hold is released.
        serviceAnswers("<news/>", hold);
        String url = "http://wap.news-service.example/images/cache.png";
        // The third argument, 32, is the width reported while the placeholder is shown.
        LazyImage first = LazyImage.create(url, "nimgcache", 32, 35);
        // Gives the download time to start and block on the held answer.
        Thread.sleep(300);
        // State 1 means the placeholder is shown while the image loads.
        assertEquals("placeholder while loading", 1, (int) (Integer) get(first, "state"));
        assertEquals(32, first.getWidth());
        hold.countDown();
        Phone.waitFor("the image", () -> (Integer) get(first, "state") == 2, 5000);
        // The served image is 64 px wide.
        assertEquals(64, first.getWidth());
        // Nothing listens now, so the second image can only come from the cache.
        serviceAnswers(null, null);
        LazyImage again = LazyImage.create(url, "nimgcache", 32, 35);
        Phone.waitFor("the image from the cache", () -> (Integer) get(again, "state") == 2, 5000);
        // Only the first create sent a request for the image.
        assertEquals(1, asked.stream().filter(u -> u.contains("cache.png")).count());
    }

    @Test
    public void malformedAnswersLeaveTheStoredNewsIntact() throws Exception {
        // A cut-off document, plain text, an empty body and an item without an id.
        String[] answers = {"<news><item id=\"5\" title=\"Five\">five</item><item id=", "Service unavailable",
                "", "<news><item title=\"no id\">x</item></news>"};
        for (String answer : answers) {
            serviceAnswers(answer, null);
            ask();
            // The answer text is the assertion message, so a failure names the input that caused
            // it.
            assertArrayEquals(answer, new int[] {2, 1}, ids(news()));
            assertArrayEquals(answer, new int[] {2, 1}, ids(GameThread.storage.loadNews("newssten", 99)));
            assertEquals(answer, 2, GameThread.storage.getLong("lstniden", 0));
        }
        // Each malformed answer still came from exactly one query.
        assertEquals(answers.length, asked.stream().filter(u -> u.contains("/news/latest")).count());
    }

    @Test
    public void withTheServiceDownTheStoredNewsStillShow() throws Exception {
        // Takes a free port and releases it, so the query cannot connect.
        serviceAnswers(null, null);
        // The new updater loads the stored items, even though the service is unreachable.
        restart();
        ask();
        openList();
        assertEquals(2, entryIds().length);
        assertEquals(2, GameThread.engine.countUnread());
    }

    @Test
    public void tapsOnTheOpenListDoNotReachTheGameBeneath() throws Exception {
        openList();
        // main menu tile 11 (level selection) lies at 220..420 x 100..144, under the list's entries
        Phone.tap(320, 110);
        // Gives any handling of the tap time to change the game state before it is checked.
        Thread.sleep(300);
        assertEquals(MathUtil.SCR_MENU, MathUtil.gameState);
    }

    @Test
    public void framesWithANegativeLayerOffsetMeasureWhatTheyDraw() throws Exception {
        int[][][][] frames = (int[][][][]) staticField(Animations.class, "frames");
        int w = ((Image[][]) staticField(Animations.class, "images"))[0][0].getWidth();
        // The layer entry is saved and put back in finally, because the frames table is static and
        // shared with the running game.
        int[] saved = frames[0][0][0];
        // Held so the game does not draw from the changed frame.
        synchronized (get(game, "lock")) {
            try {
                frames[0][0][0] = new int[] {5 << 13, 1018 << 13}; // image 0 at x 5 and at x -5
                // Layers at x -5 and x 5 span from -5 to 5 + w, so the measured width is w + 10.
                assertEquals(w + 10, AnimatedImage.load(0, 0).getWidth());
            } finally {
                frames[0][0][0] = saved;
            }
        }
    }

    @Test
    public void aDownloadCutShortIsAFailureAndNotCached() throws Exception {
        // A local socket acts as the HTTP proxy, on any free port.
        ServerSocket proxy = new ServerSocket(0);
        new Thread(() -> { // every request: 10 of the 100 bytes announced, then the connection ends
            while (!proxy.isClosed()) {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Skips the request line and headers up to the blank line that ends them.
                    while (!in.readLine().isEmpty()) {
                    }
                    // Announces 100 bytes but sends 10; leaving the try block closes the socket
                    // and ends the body early.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
                } catch (IOException e) {
                }
            }
        }).start();
        // Routes the download through this proxy; teardown restores the port.
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        List<Object> result = Collections.synchronizedList(new ArrayList<>());
        Downloader.enqueue(new Storable() {
            // Receives the download's result; null data is recorded as "no data".
            public void store(byte[] data, String message) {
                result.add(data == null ? "no data" : data);
            }

            public String getUrl() {
                return "http://wap.news-service.example/images/cut.png";
            }

            public String getPath() {
                return "nimgcut";
            }
        });
        Phone.waitFor("the download's end", () -> !result.isEmpty(), 5000);
        // Closing the socket stops the accept loop in the proxy thread.
        proxy.close();
        // The download reports exactly one result, and it has no data.
        assertEquals(List.of("no data"), result);
        // Nothing is cached under the download's path.
        assertNull(GameThread.storage.loadBytes("nimgcut"));
    }

    @Test
    public void wrappingMovesTheLastWordWholeWhenOneLetterOverflows() throws Exception {
        BitmapFont font = FontFactory.getFont(Theme.getInstance().getMainFontPath());
        // wrapLines is private and static, so it is called by reflection with a null receiver.
        Method wrap = WrappedText.class.getDeclaredMethod("wrapLines", String.class, BitmapFont.class, int.class);
        wrap.setAccessible(true);
        // This width fits "abcdef g", so in "abcdef gh" only the last letter overflows.
        int width = font.getTextWidth("abcdef g"); // reached on the next to last letter
        // The whole word moves to the second line along with the space before it.
        assertEquals(List.of("abcdef", " gh"), wrap.invoke(null, "abcdef gh", font, width));
    }

    /** A sheet in the format Animations.load reads: a 2x2 truecolour frame and a 2x2 frame of palette 0. */
    @Test
    public void spriteSheetBuildsFramesWithoutAPaletteAndRecolorsPaletteFrames() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(0x4847494D);
        out.write(new byte[] {0, 0, 0, 9, 1});
        writeChunk(out, "PLTE", new byte[] {(byte) 255, 0, 0});
        out.write(new byte[] {0, 2, (byte) -1, 0, 2, 2, 2, 2});  // no alpha; 2 frames, flags -1 and 0; sizes
        writeChunk(out, "IDAT", deflate(new byte[] {0, -1, 0, 0, -1, -1, 0, 0, -1, 0, -1, 0, 0, -1, -1, 0, 0, -1})); // red
        writeChunk(out, "IDAT", deflate(new byte[] {0, 0, 0, 0, 0, 0}));
        // Parses the sheet from the bytes built above.
        SpriteSheet sheet = new SpriteSheet(new java.io.ByteArrayInputStream(b.toByteArray()));
        int[] rgb = new int[1];
        sheet.images[0].getRGB(rgb, 0, 1, 1, 1, 1, 1);
        // The first frame's pixel at 1, 1 is opaque red.
        assertEquals("the truecolour frame", 0xFFFF0000, rgb[0]);
        sheet.adjustHue(120, 100, 0, true);
        sheet.images[1].getRGB(rgb, 0, 1, 1, 1, 1, 1);
        // After the hue change, the green byte of the palette frame's pixel is more than twice its
        // red byte.
        assertTrue("green now: " + Integer.toHexString(rgb[0]), (rgb[0] >> 8 & 255) > 2 * (rgb[0] >> 16 & 255));
    }

    // ----- helpers -----

    /** Length as one packed byte (under 128), the data, then the chunk's CRC over tag and data. */
    private static void writeChunk(DataOutputStream out, String tag, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(tag.getBytes());
        crc.update(data);
        // The length byte is the data length plus 4; for the 3-byte PLTE data it writes 7.
        out.write(data.length + 4);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static byte[] deflate(byte[] rows) {
        Deflater d = new Deflater();
        d.setInput(rows);
        d.finish();
        // Big enough for the compressed rows built in these tests; the copy keeps only the bytes
        // deflate wrote.
        byte[] z = new byte[100];
        return Arrays.copyOf(z, d.deflate(z));
    }

    private static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object get(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        // Walks up the superclasses until one declares the field, so inherited private fields can
        // be read as well.
        while (!List.of(c.getDeclaredFields()).stream().anyMatch(f -> f.getName().equals(name))) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Vector news() throws Exception {
        // Null until the game has created its updater, which the setup's wait relies on.
        return GameThread.engine == null ? null : (Vector) get(GameThread.engine, "news");
    }

    private static int[] ids(Vector v) {
        // A null vector gives an empty array, so comparisons fail instead of throwing.
        return v == null ? new int[0] : v.stream().mapToInt(o -> ((NewsItem) o).id).toArray();
    }

    private static NewsItem entry(int id) throws Exception {
        return (NewsItem) news().stream().filter(o -> ((NewsItem) o).id == id).findFirst().orElseThrow();
    }

    private static SceneCanvas canvas() throws Exception {
        return (SceneCanvas) get(GameThread.instance, "canvas");
    }

    private static NewsPanel logo() throws Exception {
        return (NewsPanel) canvas().findScene("ID_WINDOW_LOGO");
    }

    private static NewsListScreen list() throws Exception {
        return (NewsListScreen) canvas().findScene("ID_WINDOW_NEWS");
    }

    private static Vector buttons() throws Exception {
        // A list that has not built its entries yet counts as empty.
        Vector v = (Vector) get(list(), "items");
        return v == null ? new Vector() : v;
    }

    private static int[] entryIds() throws Exception {
        Vector v = new Vector();
        for (Object b : buttons()) {
            v.addElement(get(b, "item"));
        }
        return ids(v);
    }

    private static LinkButton button(int id) throws Exception {
        // Entries and buttons share positions, so the id's index in entryIds picks its button.
        return (LinkButton) buttons().elementAt(IntStream.of(entryIds()).boxed().toList().indexOf(id));
    }

    private void openList() throws Exception {
        NewsPanel logo = logo();
        // Taps the centre of the logo.
        Phone.tap(logo.layout.originX + logo.width / 2, logo.layout.originY + logo.height / 2);
        Phone.waitFor("the news list", () -> list().layout.visible, 3000);
    }

    /** Taps entry id open and waits until it is fully expanded. */
    private LinkButton expand(int id) throws Exception {
        LinkButton b = button(id);
        tapEntry(id, 100, 30);
        // Waits until expandProgress reaches 750 and the button is taller than 60 px.
        Phone.waitFor("entry " + id + " expanded", () -> (Integer) get(b, "expandProgress") == 750 && b.height > 60, 3000);
        return b;
    }

    /** Taps entry id at x and y within it (the list is not scrolled). */
    private void tapEntry(int id, int x, int y) throws Exception {
        // Adds the heights of the entries above; with entries 80 and 40 px tall, tapping the third
        // entry at y 30 taps screen y 150.
        int top = 0;
        for (Object b : buttons()) {
            if (b == button(id)) {
                break;
            }
            top += ((LinkButton) b).height;
        }
        Phone.tap(x, top + y);
    }

    /** Taps a child of the news page (placed at 27, 0 in the list) at x in it, halfway down. */
    private void tapChild(NewsPage page, String id, int x) throws Exception {
        Component c = page.findComponent(id).component;
        // Child y within the page, plus the page's y, minus the canvas scroll, gives the child's
        // centre on screen.
        int y = page.layout.y + c.layout.y + c.height / 2 - (Integer) get(canvas(), "scrollY");
        // Fails rather than tapping below the 360 px screen.
        assertTrue(id + " on screen at " + y, y < 360);
        Phone.tap(page.layout.x + c.layout.x + x, y);
    }

    /** A restart: the widget's own load of the stored news into a new updater. */
    private void restart() throws Exception {
        GameThread t = GameThread.instance;
        synchronized (get(game, "lock")) {
            // Fresh storage and a new updater built from the game thread's private settings, so
            // the news comes only from what was stored.
            GameThread.storage = new StorageHolder();
            GameThread.engine = new NewsUpdater((Integer) get(t, "gameId"), (String) get(t, "serverUrl"),
                    (Integer) get(t, "windowWidth"), (Integer) get(t, "windowHeight"), (Integer) get(t, "sessionId"), 1,
                    t.getBaseName(), (int[]) get(t, "layoutBounds"));
        }
    }

    /** The updater's query, on its own thread; it must end. */
    private static void ask() throws Exception {
        // requestNews is private; it runs on its own thread so a hung query can be detected.
        Method m = NewsUpdater.class.getDeclaredMethod("requestNews", boolean.class);
        m.setAccessible(true);
        NewsUpdater engine = GameThread.engine;
        Thread q = new Thread(() -> {
            try {
                m.invoke(engine, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        q.start();
        // Waits up to 10 s; a query still running after that fails the test.
        q.join(10000);
        assertFalse("the news query hangs", q.isAlive());
    }

    /**
     * Points the game's HTTP at a news service of this test: body answers every query, images are
     * the stand-in's (sent once hold, if any, is released); null body: nothing listens.
     */
    private void serviceAnswers(String body, CountDownLatch hold) throws Exception {
        if (service != null) {
            // Only one test server runs at a time; the previous one is stopped first.
            service.stop(0);
        }
        int port;
        if (body == null) {
            // A free port is taken and released, so requests to it find nothing listening.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        } else {
            // Binds to loopback on any free port.
            service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            service.createContext("/", ex -> {
                asked.add(ex.getRequestURI().toString());
                boolean image = ex.getRequestURI().getPath().startsWith("/images/");
                try {
                    if (image && hold != null) {
                        // Image answers wait here until the test releases hold.
                        hold.await();
                    }
                } catch (InterruptedException e) {
                }
                byte[] b = image ? NewsStub.image("x.png") : body.getBytes("UTF-8");
                // With HttpServer, a length of -1 sends no body, which is how the empty answer is
                // served.
                ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            service.start();
            port = service.getAddress().getPort();
        }
        // The game's HTTP now goes through this port.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}

