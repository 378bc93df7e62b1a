/*
 * Exercises the main menu, options, help, level grid, levels, pause menu, app lifecycle and the
 * progress and level records, using taps at 640x360 screen coordinates and key codes passed to the
 * game's keyPressed. atMainMenu snapshots the tutorial flags, level results and total score, then
 * waits for a drawn main menu. backToMainMenu resumes a hidden game, leaves any open level,
 * restores the snapshots, clears the level store and rewrites the progress record. Private fields
 * are read through the reflective get helper, and most waits go through Phone.waitFor with a
 * timeout. A confirmed exit ends its process, so the exit test runs the nested Exit class in a
 * separate JVM and reads its output.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MathUtil's menus, level selection, levels, pause and saved progress, driven by taps at
 * the menu level file's tile positions (640x360) and keys through MathUtil's own handlers.
 */
public class MenuTest {
    static final int MENU = MathUtil.SCR_MENU, LEVELS = MathUtil.SCR_LEVELS, PLAY = MathUtil.ST_PLAY;
    MathUtil game;
    int[] tutorials, results;
    int score;

    /** At the main menu, as a player who has seen every tutorial hint (hints pause a level). */
    @Before
    public void atMainMenu() throws Exception {
        tutorials = MathUtil.tutorialSeen.clone();
        results = MathUtil.levelResults.clone();
        score = MathUtil.totalScore;
        // Set before Phone.start, so the game already treats every hint as seen when its first
        // level opens.
        Arrays.fill(MathUtil.tutorialSeen, 1);
        game = Phone.start();
        Phone.waitFor("the main menu", () -> MathUtil.gameState == MENU && MathUtil.itemIds != null, 20000);
        at(MENU);
    }

    /** A failed test may leave the game hidden or in a level: back to the menu for the next one. */
    @After
    public void backToMainMenu() throws Exception {
        // A test may end while the game is hidden, so it is shown again before any level is left.
        if (MathUtil.suspended) {
            game.showNotify();
        }
        if (MathUtil.gameState != MENU) {
            Method m = MathUtil.class.getDeclaredMethod("leaveLevel", int.class);
            m.setAccessible(true);
            // Runs under the object in the game's lock field, so the call cannot interleave with
            // other code synchronized on it.
            synchronized (get(game, "lock")) {
                m.invoke(game, MENU);
            }
        }
        System.arraycopy(tutorials, 0, MathUtil.tutorialSeen, 0, tutorials.length);
        System.arraycopy(results, 0, MathUtil.levelResults, 0, results.length);
        MathUtil.totalScore = score;
        MathUtil.writeStore(MathUtil.LEVEL_STORE, null);
        MathUtil.saveProgress();
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits for the state and, for menu screens, its drawing (taps hit the screen drawn last). */
    void at(int state) throws Exception {
        Phone.waitFor("state " + state, () -> MathUtil.gameState == state
                && (state >= MathUtil.ST_EXPIRED || (Integer) get(game, "drawnScreen") == state), 5000);
    }

    /** Taps the centre of a level panel's button, once GameScreen has painted it. */
    void tapButton(String field, int index) throws Exception {
        GameScreen v = game.gameView;
        // The field stays null until the panel is painted, so it is polled for up to 5000 ms
        // before use.
        Phone.waitFor(field, () -> get(v, field) != null, 5000);
        Object o = get(v, field);
        // A negative index means the field is a single {x, y, width, height} rectangle; otherwise
        // it is an array of them, e.g. {100, 200, 80, 40} is tapped at (140, 220).
        int[] r = index < 0 ? (int[]) o : ((int[][]) o)[index];
        Phone.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    void key(int gameAction) {
        // getKeyCode maps the game action to the device key code, so the test does not depend on
        // the emulator's key layout.
        game.keyPressed(game.getKeyCode(gameAction));
    }

    /** Play, level slot (x, y), OK on the intro panel. */
    GameScreen play(int x, int y) throws Exception {
        Phone.tap(320, 122);
        at(LEVELS);
        Phone.tap(x, y);
        Phone.waitFor("a level", () -> MathUtil.gameState == PLAY && game.gameView != null, 10000);
        GameScreen v = game.gameView;
        assertTrue(v.introShown);
        tapButton("panelOkButton", -1);
        assertFalse(v.introShown);
        return v;
    }

    /** Pause button (bottom right), T48, Yes of the exit confirm: the menu. */
    void leaveLevel() throws Exception {
        GameScreen v = game.gameView;
        // Skipping the tap when the menu is already open lets this run from a level that is paused
        // already, e.g. after hideNotify.
        if (!v.pauseMenuOpen) {
            Phone.tap(615, 335);
        }
        assertTrue(v.pauseMenuOpen);
        tapButton("menuButtons", 3);
        assertEquals(6, MathUtil.messageType);
        tapButton("yesButton", -1);
        at(MENU);
        assertNull(game.gameView);
    }

    int pixel(int x, int y) {
        // Paints a fresh frame straight into an off-screen 640x360 image; the 0xFFFFFF mask drops
        // alpha so results compare with plain RGB values such as 0x5A5A5A.
        Image img = Image.createImage(640, 360);
        game.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // ----- jobs -----

    @Test
    public void mainMenuByTouchOpensEveryScreenAndExitAsksFirst() throws Exception {
        // Each row holds tap x, tap y and the expected state; (35, 325) is the back tile that
        // returns to the menu each time.
        int[][] items = {{320, 122, LEVELS}, {320, 172, MathUtil.SCR_OPTIONS}, {320, 272, MathUtil.SCR_INFO}};
        for (int[] item : items) {                  // Play, Options, About; back tile
            Phone.tap(item[0], item[1]);
            at(item[2]);
            Phone.tap(35, 325);
            at(MENU);
        }
        Phone.tap(320, 222);                        // Help: a tap turns the page, after the last the menu
        // One tap per help page; after the last page the game must be back at the menu, as checked
        // just below.
        for (int page : MathUtil.HELP_PAGES) {
            at(page);
            Phone.tap(320, 180);
        }
        at(MENU);
        Phone.tap(605, 325);                        // exit asks; "no" stays
        at(MathUtil.SCR_EXIT);
        Phone.tap(430, 42);
        at(MENU);
        assertFalse(MathUtil.destroyed);
    }

    @Test
    public void mainMenuByKeys() throws Exception {
        key(Canvas.DOWN);                           // focus Play, then Options
        key(Canvas.DOWN);
        assertEquals(1, MathUtil.focusedRow);
        key(Canvas.FIRE);
        at(MathUtil.SCR_OPTIONS);
        game.keyPressed(-7);                        // back key
        at(MENU);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        at(LEVELS);
        game.keyPressed(-7);
        at(MENU);
        game.keyPressed(-7);                        // back on the menu asks to exit
        at(MathUtil.SCR_EXIT);
        key(Canvas.RIGHT);
        assertEquals(1, MathUtil.exitChoice);      // yes focused
        key(Canvas.LEFT);
        key(Canvas.FIRE);                           // no
        at(MENU);
        assertFalse(MathUtil.destroyed);
    }

    @Test
    public void levelGridShowsStarsAndLocksAndStartsOnlyOpenLevels() throws Exception {
        Arrays.fill(MathUtil.levelResults, 0);
        Phone.tap(320, 122);
        at(LEVELS);
        assertEquals(0x5A5A5A, pixel(200, 132));    // level 1: first star not earned
        // Any colour other than the unearned-star grey at this spot shows level 2 has no stars
        // drawn.
        assertTrue(pixel(310, 132) != 0x5A5A5A);    // level 2 locked: no stars
        Phone.tap(310, 110);
        assertEquals(LEVELS, MathUtil.gameState);
        // No tap is needed after this change: pixel repaints from the current arrays, so the stars
        // and level 2's lock update at once.
        MathUtil.levelResults[0] = 2;
        assertEquals(0xFFD800, pixel(178, 132));    // two of three stars
        assertEquals(0xFFD800, pixel(200, 132));
        assertEquals(0x5A5A5A, pixel(222, 132));
        assertEquals(0x5A5A5A, pixel(310, 132));    // level 2 open
        Phone.tap(35, 325);
        at(MENU);
        assertEquals(1, play(310, 110).level);
        leaveLevel();
    }

    @Test
    public void finishedLevelStoresStarsAndReturnsToGridWithNextLevelOpen() throws Exception {
        Arrays.fill(MathUtil.levelResults, 0);
        GameScreen v = play(200, 110);
        Settings.debugMode = true;
        try {
            Phone.tap(25, 335);                     // debug corner: all goals met
        } finally {
            Settings.debugMode = false;
        }
        // Phase 0 with stats set marks the results panel after the debug win.
        Phone.waitFor("results", () -> v.phase == 0 && v.stats != null, 5000);
        tapButton("panelOkButton", -1);
        at(LEVELS);
        assertTrue(MathUtil.levelResults[0] >= 1);
        // stats[4] becomes the level's stored result, and stats[6] is added to the score from
        // before the test, e.g. score 100 plus stats[6] 30 gives 130.
        assertEquals(v.stats[4], MathUtil.levelResults[0]);
        assertEquals(score + v.stats[6], MathUtil.totalScore);
        assertTrue(MathUtil.isLevelOpen(1));
        assertEquals(1, MathUtil.selectedItem);     // next level focused
        assertNull("a finished level is not kept", MathUtil.readStore(MathUtil.LEVEL_STORE));
    }

    @Test
    public void pauseMenuResumesRestartsAndLeaves() throws Exception {
        GameScreen v = play(200, 110);
        Phone.tap(615, 335);                        // pause button
        assertTrue(v.pauseMenuOpen);
        // gameActive is false while the pause menu is open and true again after resume.
        assertFalse(MathUtil.gameActive);
        tapButton("menuButtons", 0);                // resume
        assertFalse(v.pauseMenuOpen);
        assertTrue(MathUtil.gameActive);
        game.keyPressed(-7);                        // back key pauses too
        assertTrue(v.pauseMenuOpen);
        tapButton("menuButtons", 1);                // restart: a new level 0 behind its intro
        // Restart builds a new GameScreen, so v no longer refers to the shown level.
        assertNotSame(v, game.gameView);
        assertEquals(0, game.gameView.level);
        assertTrue(game.gameView.introShown);
        tapButton("panelOkButton", -1);
        leaveLevel();
    }

    @Test
    public void levelHiddenIsSavedAndContinuedOnNextStart() throws Exception {
        GameScreen v = play(200, 110);
        // 4321 is a marker value, so the restored level can be recognised by its coins.
        v.coins = 4321;
        // Hiding must both suspend the game and write the level store, which the next lines check.
        game.hideNotify();
        assertTrue(MathUtil.suspended);
        assertTrue("hiding opens the pause menu", v.pauseMenuOpen);
        assertNotNull(MathUtil.readStore(MathUtil.LEVEL_STORE));
        game.showNotify();
        assertFalse(MathUtil.suspended);
        leaveLevel();
        // next start: init reads the level store into pendingRestore; the menu loop continues it
        Field f = MathUtil.class.getDeclaredField("pendingRestore");
        f.setAccessible(true);
        f.set(game, MathUtil.readStore(MathUtil.LEVEL_STORE));
        // The game picks up pendingRestore by itself; the wait allows up to 10 s for the level to
        // be rebuilt.
        Phone.waitFor("restored level", () -> MathUtil.gameState == PLAY && game.gameView != null, 10000);
        GameScreen r = game.gameView;
        assertEquals(0, r.level);
        assertEquals(4321, r.coins);
        assertTrue("opens on its pause menu", r.pauseMenuOpen && MathUtil.menuOnResume);
        tapButton("menuButtons", 2);                // T162: to the menu
        at(MENU);
    }

    @Test
    public void settingsChangedInOptionsAreKeptInTheRecordStore() throws Exception {
        String lang = Settings.language;
        // Index 3 holds the sound flag and index 0 the music flag, as these tests use them.
        int sound = MathUtil.flags[3], music = MathUtil.flags[0];
        try {
            Phone.tap(320, 172);
            at(MathUtil.SCR_OPTIONS);
            Phone.tap(320, 92);                     // language, sound, music rows
            Phone.tap(320, 142);
            Phone.tap(320, 242);
            String changed = Settings.language;
            assertNotEquals(lang, changed);
            // The language and both flags are reverted in memory only, so the values read back by
            // loadProgress must come from the record written by the options screen.
            Settings.setLanguage(lang);             // next start: read back from the record
            MathUtil.flags[3] = sound;
            MathUtil.flags[0] = music;
            MathUtil.loadProgress();
            assertEquals(changed, Settings.language);
            // Each toggled flag reads back as 1 minus its old value; with the old sound flag 0 it
            // becomes 1 and soundEnabled is true.
            assertEquals(1 - sound, MathUtil.flags[3]);
            assertEquals(1 - music, MathUtil.flags[0]);
            assertEquals(sound == 0, MathUtil.soundEnabled);
            assertEquals(music == 0, MathUtil.musicEnabled);
            Phone.tap(35, 325);
        } finally {
            // Restores the language index and language, calls navigateNews, resets both flags,
            // then saves and reloads so the record matches memory again.
            MathUtil.languageIndex = Arrays.asList(Settings.languages).indexOf(lang);
            Settings.setLanguage(lang);
            MathUtil.navigateNews();
            MathUtil.flags[3] = sound;
            MathUtil.flags[0] = music;
            MathUtil.saveProgress();
            MathUtil.loadProgress();
        }
    }

    @Test
    public void pauseAppStopsTheLoopAndSavesStartAppResumes() throws Exception {
        // The score change is not saved; the load after zeroing it proves pauseApp wrote it.
        MathUtil.totalScore = score + 5;           // not saved yet
        gameMIDlet.instance.pauseApp();
        assertTrue(MathUtil.suspended);
        // The first 100 ms lets a tick already under way finish before sampling; 700 ms with
        // blinkTick unchanged shows the loop has stopped.
        Thread.sleep(100);
        int tick = MathUtil.blinkTick;
        Thread.sleep(700);
        assertEquals("no ticks while paused", tick, MathUtil.blinkTick);
        MathUtil.totalScore = 0;
        MathUtil.loadProgress();
        assertEquals(score + 5, MathUtil.totalScore);
        gameMIDlet.instance.startApp();
        assertFalse(MathUtil.suspended);
        // A change in blinkTick within 3 s shows startApp restarted the loop.
        Phone.waitFor("ticks again", () -> MathUtil.blinkTick != tick, 3000);
    }

    /**
     * Exit "yes" destroys the MIDlet and MicroEmulator then ends the JVM, so it runs in a JVM of
     * its own, which on its way out reports what destroyApp saved.
     */
    @Test
    public void exitConfirmedDestroysTheAppAndSavesProgress() throws Exception {
        String sep = java.io.File.pathSeparator;
        // The child classpath is the compiled main and test classes plus the dependency list read
        // from target/classpath.txt.
        String cp = "target/classes" + sep + "target/test-classes" + sep
                + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        // Runs the same java binary as this JVM, headless, with stderr merged into stdout so any
        // stack trace shows in the assertion message.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", cp, "MenuTest$Exit").redirectErrorStream(true).start();
        // readAllBytes blocks until the child closes its output, so it returns only when that
        // process ends.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The output is the failure message; the line requires destroyed true and the 1234567
        // score loaded back from the record.
        assertTrue(out, out.contains("EXIT destroyed=true saved=1234567\n"));
    }

    public static class Exit {
        public static void main(String[] args) throws Exception {
            try {
                Phone.start();
                Phone.waitFor("menu", () -> MathUtil.gameState == MENU && MathUtil.itemIds != null, 20000);
                Thread.sleep(300);
                // The hook runs as the JVM ends: it zeroes the score and reloads progress, so the
                // printed score is the one actually saved.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    MathUtil.totalScore = 0;
                    MathUtil.loadProgress();
                    System.out.println("EXIT destroyed=" + MathUtil.destroyed + " saved=" + MathUtil.totalScore);
                }));
                Phone.tap(605, 325);
                Thread.sleep(300);
                // the confirm screen drawn, another screen goes on top: hiding saves now, not later
                javax.microedition.lcdui.Display.getDisplay(gameMIDlet.instance).setCurrent(new javax.microedition.lcdui.Form(""));
                Thread.sleep(300);
                MathUtil.totalScore = 1234567;      // unsaved until the game stops
                Phone.tap(210, 42);                 // yes
                Thread.sleep(3000);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(3);                     // not reached when destroyApp ends the JVM
            }
        }
    }

    // ----- rules -----

    @Test
    public void progressRecordRoundTrip() throws Exception {
        // Saves first so the current record bytes can be written back in finally.
        MathUtil.saveProgress();
        byte[] before = MathUtil.readStore(MathUtil.PROGRESS_STORE);
        String id = MathUtil.deviceId();
        int[][] parts = {MathUtil.levelResults, MathUtil.achievementFlags, MathUtil.statCounters, MathUtil.tutorialSeen,
            MathUtil.boughtBoosts, MathUtil.upgradeProgress[4]};
        int[] values = {3, 1, 100000, 1, 1, 2};
        int[] at = {1, 1, 1, 1, 1, 0};                // a building kind's reached level; [1] is its highest
        try {
            for (int i = 0; i < parts.length; i++) {
                parts[i][at[i]] = values[i];
            }
            MathUtil.totalScore = 98765;
            MathUtil.saveProgress();
            // Clears both the written slot and slot 1; for the upgrade row, slot 1 must then be
            // rebuilt by loadProgress and read as 5.
            for (int i = 0; i < parts.length; i++) {
                parts[i][at[i]] = 0;
                parts[i][1] = 0;
            }
            MathUtil.totalScore = 0;
            MathUtil.loadProgress();
            for (int i = 0; i < parts.length; i++) {
                assertEquals("part " + i, values[i], parts[i][at[i]]);
            }
            assertEquals("highest level of the kind, from the upgrade tables", 5, MathUtil.upgradeProgress[4][1]);
            assertEquals(98765, MathUtil.totalScore);
            assertEquals("device id kept", id, MathUtil.deviceId());
            // A two-byte record must load without throwing; the test fails only on an exception.
            MathUtil.writeStore(MathUtil.PROGRESS_STORE, new byte[] {1, 2});
            MathUtil.loadProgress();                // a damaged record is no crash
        } finally {
            // Writes the original record back and reloads it, so later tests see the progress from
            // before this test.
            MathUtil.writeStore(MathUtil.PROGRESS_STORE, before);
            MathUtil.loadProgress();
        }
    }

    @Test
    public void levelUnlocksFollowStarsAndPlayOpensThePageOfTheHighestOpenLevel() throws Exception {
        Arrays.fill(MathUtil.levelResults, 0);
        assertTrue(MathUtil.isLevelOpen(0));
        assertFalse(MathUtil.isLevelOpen(1));
        MathUtil.levelResults[0] = 1;
        assertTrue(MathUtil.isLevelOpen(1));
        assertFalse(MathUtil.isLevelOpen(2));
        // fill(…, 0, 7, 1) sets indices 0 to 6, so index 7 is the highest open level; an index
        // equal to LEVEL_COUNT stays closed even with levelResults[47] set.
        Arrays.fill(MathUtil.levelResults, 0, 7, 1);
        MathUtil.levelResults[47] = 3;
        assertFalse(MathUtil.isLevelOpen(MathUtil.LEVEL_COUNT));
        Phone.tap(320, 122);
        at(LEVELS);
        assertEquals(1, get(game, "levelPage"));    // level 8 (index 7) on page 2, focused
        assertEquals(1, MathUtil.selectedItem);
        // From index 7 (page 1, slot 1), two LEFT steps reach index 5 on page 0 in slot 5, which
        // fits six slots per page.
        key(Canvas.LEFT);                           // keys walk the slots across pages
        key(Canvas.LEFT);
        assertEquals(0, get(game, "levelPage"));
        assertEquals(5, MathUtil.selectedItem);
        // After eight next-page taps, the page is back at 0.
        for (int i = 0; i < 8; i++) {               // next page; wraps past the last
            Phone.tap(535, 165);
        }
        assertEquals(0, get(game, "levelPage"));
        Phone.tap(35, 325);
        at(MENU);
    }

    @Test
    public void damagedSavedLevelFallsBackToTheMenuAndIsDropped() throws Exception {
        // Three bytes cannot be read as a level, so the restore attempt must clear pendingRestore,
        // return to the menu without menuOnResume set, and drop the store.
        MathUtil.writeStore(MathUtil.LEVEL_STORE, new byte[] {1, 2, 3});
        Field f = MathUtil.class.getDeclaredField("pendingRestore");
        f.setAccessible(true);
        f.set(game, MathUtil.readStore(MathUtil.LEVEL_STORE));
        Phone.waitFor("restore tried", () -> get(game, "pendingRestore") == null, 5000);
        at(MENU);
        assertNull(game.gameView);
        assertFalse(MathUtil.menuOnResume);
        assertNull(MathUtil.readStore(MathUtil.LEVEL_STORE));
    }
}
