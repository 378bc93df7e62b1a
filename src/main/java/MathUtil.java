/*
 * The game's canvas and controller, driven by a numeric state in gameState. Menu states 0-11 are
 * the numbers of the menu-file screens they show; 99 is the expired trial, 100 a running level and
 * 101 a level file loading. init must run once after the constructor, which stores the instance in
 * the static game field. After that, a worker thread calls tick about twenty times a second.
 * Painting and all touch and key handlers take the same lock as tick, so none of them sees a level
 * halfway through an update. Levels are built from the three tables at the end, one row per level.
 * Progress goes to one record store through saveProgress and loadProgress, which must keep the
 * same field order. The level in progress goes to a second store that restoreLevel reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and controller: start-up, game loop, menus, levels, sound and saved progress.
 * Other classes read and write its static state directly.
 */
public class MathUtil extends GameCanvas implements Runnable {

    // ===== lifecycle =====
    public static boolean destroyed = false;
    public static boolean suspended = false;
    /**
     * Not read or written by the methods shown here.
     */
    public static Object encodedData = new byte[0];
    public static int gameState = 0;
    /**
     * Rewritten on every loop pass from ShareMenu.isReady(), so it is true only while the share
     * overlay is up.
     */
    public static boolean showOverlay = false;
    /**
     * True while the achievement popup is on screen; tick counts it down and nextPopup turns it
     * off once the queue is empty.
     */
    public static boolean showPopup = false;

    // ===== sound =====
    public static Player soundPlayer;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static int musicOffset = 0;
    public static int effectSound = 1;
    /** Sound resources by id: 0 menu music, 1 effect, 2/7/8 one/three/two-star jingles, 4.. level music. */
    public static String[] soundFiles = new String[] {"/snd/0.mid", "/snd/1.wav", "/snd/2.mid", "/snd/3.mid",
        "/snd/4.mid", "/snd/5.mid", "/snd/6.mid", "/snd/7.mid", "/snd/8.mid"};

    // ===== graphics =====
    public static BitmapFont[] fonts = new BitmapFont[5];
    /**
     * init sets this from the ILANG setting. FontFactory turns it on briefly while it loads a font
     * and then restores the old value.
     */
    public static boolean useImageFont = true;
    public static boolean numericOnly = false;
    public static Image[] images = new Image[7];
    public static Image logoImage;
    public static Image bottomImage;
    public static Image lockIcon;
    public static boolean cacheBackground = false;
    public static int scrollOffset = 0;
    public static int[][] hintAnchors;

    // ===== menus =====
    public static int focusedRow = -1;
    /**
     * The focused slot 0-5 of the level page, or -1; the main and options menus reset it to -1.
     */
    public static int selectedItem = -1;
    /**
     * Tile groups of the menu screen drawn last, indexed by tile number; tileRect and hitTile read
     * them.
     */
    public static int[] itemIds;
    public static boolean compactMenu = false;
    public static boolean menuLocked = false;
    public static boolean hideAll = false;
    public static boolean showAll = false;
    public static boolean shareEnabled = false;
    /**
     * Entry 5 belongs to the share tile: setupShare sets it to 4 when sharing is enabled and to 0
     * otherwise.
     */
    public static int[] menuButtonStates = new int[] {4, 4, 4, 4, 4, 0, 0};
    /**
     * Entry 0 is music and entry 3 is sound, 1 for on and 0 for off. Both are saved as bytes.
     * While entry 3 is -1, optionAction ignores the sound row.
     */
    public static int[] flags = new int[] {1, -1, -1, 1};
    public static int[] options = new int[3];
    public static boolean vibrationSupported = false;
    public static int exitChoice = 0;
    public static int tabGroupLeft = 0;
    public static int tabGroupRight = 0;
    public static int langCount = 1;
    /**
     * A single empty placeholder until init replaces it with one entry for each language in
     * Settings.
     */
    public static MenuEntry[] languageChoices = new MenuEntry[] {new MenuEntry("", "")};
    public static int languageIndex = 0;
    public static int lineGap = 0;
    public static int[] badgeRect = new int[4];
    /**
     * Goes up once every ten ticks, about twice a second, as a slow clock for blinking.
     */
    public static int blinkTick = 0;
    /**
     * Info page shown by SCR_INFO: 13 about, 12 leaderboard, 4 online list. Entering the expired
     * state also forces 13.
     */
    public static int screenType = 0;
    public static int shareMode = 0;
    /**
     * Offer index that finishLevel opens the shop on after the level; -1 means none.
     */
    public static int pendingScreen = -1;
    /**
     * Offer shown on the offer screen, 0-9. Browsing wraps modulo 10.
     */
    public static int offerIndex = 0;
    /** Offers 0-3 boosts, 4-6 discount packs (one at a time), 7/8 unit tiers 3/4, 9 both tiers. */
    public static int[] offerStates = new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1};
    /**
     * Entry 1 is copied from buildState[1] before each menu screen is drawn.
     */
    public static int[] offerValues = new int[2];

    // ===== level dialogs =====
    public static int focusedButton = -1;
    /**
     * Index into the level's entities of the building whose upgrade confirmation is open, or -1.
     */
    public static int infoEntity = -1;
    public static boolean messageShown = false;
    /**
     * Kind of message: 1 the SMS offer, 4 and 5 its success and failure answers, 6 the leave-level
     * question. Two-button kinds are listed in yesNoMessage.
     */
    public static int messageType = 0;
    public static boolean promoShown = false;
    public static int promoType = 0;
    public static boolean plainDialog = false;
    public static PendingAction pendingAction;
    /**
     * True when the level was restored from a save. Button 2 of the pause menu then leaves for the
     * menu instead of opening the shop.
     */
    public static boolean menuOnResume = false;
    /**
     * False while a level is paused on its menu or between levels.
     */
    public static boolean gameActive = false;

    // ===== progress =====
    public static int[] achievementFlags = new int[18];
    public static int[] statCounters = new int[10];
    /**
     * Best star count, 0-3, for each of the 48 levels. A level opens once the level before it has
     * at least one star.
     */
    public static int[] levelResults = new int[48];
    public static int totalScore = 0;
    /**
     * Per building kind: [0] the highest level reached in a finished level, [1] the cap that
     * loadProgress takes from the last level's upgrade row.
     */
    public static int[][] upgradeProgress = new int[6][2];
    public static int[] tutorialSeen = new int[32];
    public static int[] boughtBoosts = new int[4];
    /**
     * Bought discount pack {pack 0-2, its size from PACK_SIZES, 1 when active}; -1 in entry 0
     * means no pack has been bought.
     */
    public static int[] buildState = new int[] {-1, 0, 0};
    /**
     * Indexed by offer number; buyOffer sets entries 4-6 when a pack is bought.
     */
    public static int[] slotFlags = new int[7];

    // ===== trial / licence / SMS =====
    public static String trialKey = "TRT";
    /**
     * Keys of Settings values that saveProgress copies into the progress record and loadProgress
     * puts back.
     */
    public static String[] counterKeys = new String[] {trialKey};
    /**
     * The same table object as Settings.values, so a counter restored here is visible through
     * Settings at once.
     */
    public static Hashtable counterValues = Settings.values;
    /** Trial length: four times the play time in ms (30 minutes), counted down 50 a tick in a level. */
    public static int trialLimit = 7200000;
    public static int maxCounter = 7200000;
    public static boolean trackRemaining = true;
    public static long remainingTime = Long.MAX_VALUE;
    public static String[] accountInfo;
    public static String[] accountTemplates = new String[] {"TRIAL0", "TRIAL1", "TRIAL2", "TRIAL3"};
    public static int smsMode = 0;
    public static int smsIndex = 0;
    public static SmsNumber[] smsNumbers = new SmsNumber[0];
    public static String defaultSmsNumber = "1121";

    // ===== screens and states =====
    /** Screens of the menu level file; a menu state is the number of the screen it shows. */
    static final int SCR_MENU = 0, SCR_OPTIONS = 2, SCR_INFO = 3, SCR_SPLASH = 7, SCR_EXIT = 10, SCR_LEVELS = 11;
    /** Help pages, shown one after the other. */
    static final int[] HELP_PAGES = {4, 5, 8, 9};
    /** Trial expired (GameScreen calls setState(99)), a level running, a level file loading. */
    public static final int ST_EXPIRED = 99, ST_PLAY = 100, ST_LOADING = 101;
    static final String MENU_FILE = "/a.l";
    static final String PLAY_FILE = "/ab.l";
    static final int PLAY_MODE = 2;
    static final String[] FONT_PREFIXES = {"/f0/", "/f1/", "/f2/", "/f3/", "/f4/"};
    /** Main menu: tiles 11-15 are the buttons focused by focusedRow 0-4, tile 9 is exit. */
    static final int[] MENU_TILES = {11, 12, 13, 14, 15};
    static final int TILE_EXIT = 9;
    /** Options: focus 0-4 shows tiles 6, 8, 11, 7, 12 (SceneRenderer); rows language, sound, vibration, music. */
    static final int[] OPTION_TILES = {6, 8, 11, 7, 12};
    static final int TILE_BACK = 3, TILE_LANGUAGE = 5;
    /** Level grid: tiles 0-5 the slots, 6 back, 7/8 previous/next page. */
    static final int TILE_LEVELS_BACK = 6, TILE_PREV = 7, TILE_NEXT = 8;
    /** Exit confirm (screen 10): tile 1 yes, tile 2 no (focused while exitChoice is 0), tile 5 back. */
    static final int TILE_YES = 1, TILE_NO = 2, TILE_EXIT_BACK = 5;
    /** Offer screen: tile 3 buy, 5/6 previous/next offer, 9 back. */
    static final int TILE_BUY = 3, TILE_OFFER_PREV = 5, TILE_OFFER_NEXT = 6, TILE_OFFER_BACK = 9;
    static final int SCR_OFFER = 6;
    /** Buys of a discount pack (offers 4-6) at half price. */
    static final int[] PACK_SIZES = {5, 10, 20};
    /** Main menu tile 10 opens the share menu: these networks (ShareMenu ids 1-3), send to a friend, close. */
    static final int TILE_SHARE = 10;
    static final String SHARE_SERVICES = "111";
    static final int LEVEL_COUNT = 48, LEVELS_PER_PAGE = 6;
    static final String PROGRESS_STORE = "farm_progress";
    static final String LEVEL_STORE = "farm_level";
    private static final int POPUP_TICKS = 60;
    /** Settings key the licence routines check; no resource holds it, and no result unlocks anything. */
    static final String LICENCE_KEY = "LIC";

    // ===== instance =====
    public boolean wasHidden = false;
    public GameScreen gameView;
    public Image backgroundCache;
    private final gameMIDlet midlet;
    private static MathUtil game;
    private static final Random random = new Random();
    /**
     * 0 means no id has been made yet. loadProgress then picks a random positive one, and
     * saveProgress keeps it in the record.
     */
    private static long deviceUid = 0L;

    private Thread loop;
    /**
     * Written by the UI thread in pause and exitGame and read by the loop thread, hence volatile;
     * clearing it ends the loop after the current pass.
     */
    private volatile boolean running = false;
    /**
     * Guards tick, drawScene and every input handler, so game state changes on one thread at a
     * time.
     */
    private final Object lock = new Object();
    /** The menu screen drawn last; itemIds holds its tile groups. */
    private int drawnScreen = -1;
    private int helpPage = 0;
    private int levelPage = 0;
    private boolean pressed = false;
    private boolean dragged = false;
    /** Yes/OK (201) and No (200) of a message over the offer screen, {x, y, w, h} as drawn. */
    private static int[] messageYes = new int[4], messageNo = new int[4];
    private int pressX, pressY;
    /**
     * Serialized level waiting to be continued. tick restores it only while the main menu is the
     * state, so the splash and other screens never jump into a level.
     */
    private byte[] pendingRestore;
    /**
     * Set once the finished level's result has been stored, so stars and score are counted once
     * whether tick or the results panel stores them first.
     */
    private boolean resultStored = false;
    /**
     * Integer ids of achievements waiting for the popup, shown first in, first out.
     */
    private final Vector achievementQueue = new Vector();
    private int tickCount = 0;
    /**
     * Achievement shown in the popup, or -1 for none.
     */
    private static int popupId = -1;

    public MathUtil(gameMIDlet midlet) {
        this.midlet = midlet;
        // The static methods, init in particular, reach this instance through game.
        game = this;
        // Centres the design-sized play area in the actual canvas before anything is drawn.
        Layout.onResize(getWidth(), getHeight());
    }

    // ===== start-up =====

    /**
     * Loads settings and progress, fonts, images, the menu level file and the news widget, then
     * starts at the splash screen. Runs once, after the constructor.
     */
    public static void init() {
        // Progress is loaded first, so a saved language and sound flags are in place before the
        // language list and the fonts depend on them.
        loadProgress();
        // Falls back to the first listed language when neither the settings nor the progress
        // record named one.
        if (Settings.language == null) {
            Settings.setLanguage(Settings.languages[0]);
        }
        langCount = Settings.languages.length;
        languageChoices = new MenuEntry[langCount];
        // Builds one choice per language and points languageIndex at the current language, so the
        // options row cycles on from it.
        for (int i = 0; i < langCount; i++) {
            languageChoices[i] = new MenuEntry(Settings.languageNames[i], Settings.languages[i]);
            if (Settings.languages[i].equals(Settings.language)) {
                languageIndex = i;
            }
        }
        BitmapFont.createDefaultFont();
        // Image fonts are used unless the ILANG setting is 9 or more; a missing setting counts as
        // 0.
        useImageFont = Settings.getInt("ILANG", 0) < 9;
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = new BitmapFont();
            // Each of the five fonts loads from its folder in FONT_PREFIXES, in the same order as
            // the fonts array.
            fonts[i].load(FONT_PREFIXES[i]);
        }
        images = new Image[7];
        SceneRenderer.loadImages();
        logoImage = loadImage("/img/logo.png");
        bottomImage = loadImage("/img/bottom.png");
        lockIcon = loadImage("/img/lock.png");
        SceneRenderer.loadLevel(MENU_FILE, 0);
        // Only read here. tick continues it once the state becomes the main menu, since the splash
        // comes first.
        game.pendingRestore = readStore(LEVEL_STORE);
        setupShare();
        gameState = SCR_SPLASH;
        try {
            // Any error from the widget's creation is swallowed, so start-up carries on to the
            // splash screen either way.
            GameThread.create(game.midlet, Settings.getInt("PROD_ID", 0), gameMIDlet.appVersion, GameCanvas.designWidth,
                    GameCanvas.designHeight, 0, Settings.language, new int[0], 0, 10, 0);
        } catch (Throwable e) {
        }
        // Runs on its own thread, so init returns without waiting for the licence checks. Their
        // errors are ignored, and the news widget is told the language afterwards in every case.
        new Thread() {
            public void run() {
                try {
                    SceneRenderer.verifyRecord(Settings.values, LICENCE_KEY, 0);
                    SceneRenderer.syncLicense(Settings.values, LICENCE_KEY, 0);
                } catch (Throwable e) {
                }
                navigateNews();
            }
        }.start();
    }

    /** Hands the news widget the language and its captions; navigate waits for the widget's start. */
    static void navigateNews() {
        // Each call starts a thread. Holding the class lock serializes the threads, and each reads
        // Settings.language only when its turn comes, so a quick series of language changes ends
        // with the last one.
        new Thread() {
            public void run() {
                // One at a time, each with the language of its turn, so the last change wins.
                synchronized (MathUtil.class) {
                    if (GameThread.instance != null) {
                        GameThread.instance.navigate(Settings.language, new String[] {Settings.getString("T5"), Settings.getString("NEWS")});
                    }
                }
            }
        }.start();
    }

    /**
     * The share menu behind the main menu's tile 10; the tile shows only when its images load.
     * "Send to a friend" goes to the game server's send route; missing texts keep the form's own.
     */
    static void setupShare() {
        int id = Settings.getInt("PROD_ID", 0);
        // Share links carry the product id from the settings, 0 when it is missing.
        ShareMenu.configure(true, Menu.serverUrl + "share?game_id=" + id + "&i=", null);
        ShareMenu.setTexts(Settings.language, Menu.serverUrl + "send?game_id=" + id, Settings.lookup("FR_TITLE", false),
                Settings.lookup("FR_NUMBER", false), Settings.lookup("FR_OK", false), Settings.lookup("FR_CANCEL", false),
                Settings.lookup("FR_FAIL", false), Settings.lookup("FR_DONE", false));
        try {
            // A failure to set up the share images is swallowed; isEnabled below then decides
            // whether the tile shows.
            ShareMenu.share(SHARE_SERVICES, "/img", true);
        } catch (RuntimeException e) {
        }
        shareEnabled = ShareMenu.isEnabled();
        // The share tile's button state follows whether sharing came up.
        menuButtonStates[5] = shareEnabled ? 4 : 0;
    }

    private static Image loadImage(String path) {
        try {
            // Any failure yields null. Callers such as drawLevelSlots check for null before
            // drawing.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // ===== life cycle =====

    /**
     * Starts the game loop (about 20 ticks a second) and the menu music.
     */
    public void resume() {
        suspended = false;
        // After the canvas was hidden, the cached background is dropped so the next paint rebuilds
        // it.
        if (wasHidden) {
            backgroundCache = null;
            wasHidden = false;
        }
        // Only menu music is started here. A level's music comes back when its pause menu is
        // closed with Continue.
        if (gameState != ST_PLAY && soundEnabled) {
            Music.play();
        }
        // Starts a loop thread only when none is running. run compares loop with its own thread,
        // so an older thread that has not yet noticed running was false exits once a new one
        // replaces it.
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Stops the loop and the sound; a running level opens its pause menu and is saved.
     */
    public void pause() {
        // Clearing running first lets the loop thread stop after its current pass.
        suspended = true;
        running = false;
        // Saving under the lock keeps a tick from changing the level while it is serialized.
        synchronized (lock) {
            if (gameView != null && gameState == ST_PLAY) {
                // End conditions are checked before the save, so a level that has just been
                // decided is not stored as still in progress.
                gameView.checkEndConditions();
                stopGame();
            }
            saveProgress();
        }
        // Sound is stopped outside the lock, after the state has been saved.
        stopSound();
        Music.stop();
    }

    /**
     * Saves the level in progress so that the next start continues it; a finished level is not
     * kept.
     */
    public void stopGame() {
        // Progress is saved in every state; the level itself only when one is running.
        saveProgress();
        if (gameView == null || gameState != ST_PLAY) {
            return;
        }
        // Phase -1 is a level still being played. Any other phase removes the saved level instead
        // of writing it.
        if (gameView.phase != -1) {
            writeStore(LEVEL_STORE, null);
            return;
        }
        writeStore(LEVEL_STORE, gameView.serialize());
    }

    public void run() {
        // The identity check ends a stale thread when resume has already started a new one.
        while (running && loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            try {
                synchronized (lock) {
                    tick();
                }
                // Outside the lock: "send to a friend" blocks here while its form shows.
                if (ShareMenu.isReady() && ShareMenu.update() == 1) {
                    ShareMenu.release(false);
                }
                // Overlay state is refreshed after the share menu's update, so a share menu
                // released in this pass no longer counts as up.
                showOverlay = ShareMenu.isReady();
                repaint();
                serviceRepaints();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            long spent = System.currentTimeMillis() - start;
            // Keeps passes about 50 ms apart, about 20 a second. With 20 ms spent it sleeps 30;
            // once 45 ms or more are spent it still sleeps 5, so the thread keeps yielding.
            sleep(spent < 45L ? 50L - spent : 5L);
        }
    }

    /**
     * One step of the loop: the level, the achievement popup, the share overlay and the widget.
     */
    private void tick() {
        // With 20 ticks a second, blinkTick advances about every half second.
        if (++tickCount % 10 == 0) {
            blinkTick++;
        }
        if (gameState == ST_PLAY && gameView != null) {
            gameView.update();
            // Phase 0 is the results panel. The result is stored on the first tick that shows it,
            // unless the panel's own button got there first.
            if (gameState == ST_PLAY && gameView.phase == 0 && !resultStored) {
                storeResult();
            }
        }
        // A saved level is continued only from the main menu. pendingRestore is cleared inside
        // restoreLevel, so this happens once.
        if (gameState == SCR_MENU && pendingRestore != null) {
            restoreLevel();
        }
        // While the popup shows, its 60-tick timer (about 3 s) runs down and the next queued
        // achievement follows. With no popup up, a waiting achievement is shown at once.
        if (showPopup && --popupTicks <= 0) {
            nextPopup();
        } else if (!showPopup && !achievementQueue.isEmpty()) {
            nextPopup();
        }
        // The news widget advances only while it is drawn, on the main menu with a widget
        // instance.
        if (widgetShown()) {
            GameThread.instance.update();
        }
    }

    private static boolean widgetShown() {
        return gameState == SCR_MENU && GameThread.instance != null;
    }

    /**
     * Switches the state; 99 (trial expired) leaves the level for the expiry screen.
     */
    public void setState(int state) {
        // The expired state forces the about page. It drops any running level and removes both the
        // pending and the stored level, so an expired trial cannot continue one.
        if (state == ST_EXPIRED) {
            screenType = 13;
            if (gameView != null) {
                leaveLevel(ST_EXPIRED);
            }
            pendingRestore = null;
            writeStore(LEVEL_STORE, null);
            saveProgress();
        }
        gameState = state;
    }

    // ===== painting =====

    public void drawScene(Graphics g) {
        synchronized (lock) {
            // Everything below is drawn in design coordinates, offset to centre the design area on
            // the canvas and clipped to it over black.
            g.translate(GameCanvas.offsetX, GameCanvas.offsetY);
            g.setClip(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
            if (gameState == ST_PLAY && gameView != null) {
                gameView.paint(g);
            } else if (gameState == ST_EXPIRED || gameState == SCR_INFO) {
                if (gameState == ST_EXPIRED) {
                    screenType = 13;
                }
                SceneRenderer.drawInfoScreen(g);
                drawnScreen = SCR_INFO;
            } else if (gameState == ST_LOADING) {
                fonts[1].drawText(g, "...", GameCanvas.designWidth >> 1, GameCanvas.designHeight >> 1, 17);
            } else if (gameState >= 0 && gameState < 12) {
                offerValues[1] = buildState[1];
                SceneRenderer.drawScreen(g, gameState);
                drawnScreen = gameState;
                if (gameState == SCR_LEVELS) {
                    drawLevelSlots(g);
                }
                if (gameState == SCR_OFFER && messageShown) {
                    drawMessage(g);
                }
            }
            g.setClip(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
            if (widgetShown()) {
                GameThread.instance.paint(g, GameCanvas.designWidth);
            }
            // Removes the whole translation, whatever the painters left, and widens the clip back
            // to the full canvas.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Level selection: number, stars and lock over each of the six slots of the current page.
     */
    private void drawLevelSlots(Graphics g) {
        // Slot i of page p shows level p*6+i. For example page 2, slot 3 is level 15, labelled
        // "16". A locked level shows only the lock icon.
        for (int i = 0; i < LEVELS_PER_PAGE; i++) {
            int[] r = tileRect(i);
            int level = levelPage * LEVELS_PER_PAGE + i;
            if (r == null || level >= LEVEL_COUNT) {
                continue;
            }
            int cx = r[0] + (r[2] >> 1);
            int cy = r[1] + (r[3] >> 1);
            if (!isLevelOpen(level)) {
                if (lockIcon != null) {
                    g.drawImage(lockIcon, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                }
                continue;
            }
            fonts[1].drawText(g, String.valueOf(level + 1), cx, cy - 14, 17);
            for (int s = 0; s < 3; s++) {
                // Stars sit 22 px apart around the slot centre, earned ones first. With
                // levelResults 2, the left two are gold and the right one grey.
                drawStar(g, cx + (s - 1) * 22, cy + 22, s < levelResults[level]);
            }
        }
        // Page counter, for example "3/8" on page index 2 of the 48 / 6 = 8 pages.
        fonts[1].drawText(g, (levelPage + 1) + "/" + (LEVEL_COUNT / LEVELS_PER_PAGE), GameCanvas.designWidth >> 1,
                GameCanvas.designHeight - 30, 17);
    }

    private static void drawStar(Graphics g, int cx, int cy, boolean earned) {
        g.setColor(earned ? 0xFFD800 : 0x5A5A5A);
        // Two overlapping triangles, one pointing up and one down, draw a six-pointed star.
        g.fillTriangle(cx, cy - 9, cx - 8, cy + 6, cx + 8, cy + 6);
        g.fillTriangle(cx, cy + 10, cx - 8, cy - 4, cx + 8, cy - 4);
    }

    /**
     * A message over the offer screen, laid out as GameScreen's in a level: the SMS offer (1) with
     * the number and price, Yes (left) and No (right), or its answer (4 sms_ok, 5 sms_fail) with OK.
     */
    private static void drawMessage(Graphics g) {
        // The dialog is 350 by 250, and p is its top-left corner, from which the text and buttons
        // are placed.
        int[] p = SceneRenderer.drawDialog(g, 350, 250, Settings.getString("M8"), 35, 0, false);
        // Answer kinds 4 and 5 show the success or failure text. The offer shows one of two texts,
        // as Settings.useSmsText chooses.
        String body = Settings.getString(messageType == 4 ? "sms_ok" : messageType == 5 ? "sms_fail"
                : Settings.useSmsText ? "SCR_SMS_QWE" : "GTSQ");
        // Only the first occurrence of each placeholder is filled in: the SMS number and the price
        // text.
        body = replace(replace(body, "%ss%", smsNumber()), "%pr%", Settings.getString("SCR_SMS_PR"));
        SceneRenderer.drawWrappedText(g, body, 0, p[0] + 175, p[1] + 30, 17, 320, 0);
        // On the offer the Yes button sits at the dialog's left; on an answer the single OK button
        // is centred. With a design width of 480 that is (480-55)/2 = 212.
        messageYes = new int[] {messageType == 1 ? p[0] + 27 : (GameCanvas.designWidth - 55) >> 1, p[1] + 195, 55, 30};
        // A single-button message gets a zero-sized No box, which inside() can never match.
        messageNo = messageType == 1 ? new int[] {p[0] + 268, p[1] + 195, 55, 30} : new int[4];
        // Frame 6 marks the focused button and frame 5 the others.
        SceneRenderer.drawFrame(g, 37, focusedButton == 201 ? 6 : 5, messageYes[0], messageYes[1]);
        fonts[1].drawText(g, Settings.getString(messageType == 1 ? "T115" : "T5"), messageYes[0] + 25, messageYes[1] + 5, 17);
        if (messageType == 1) {
            SceneRenderer.drawFrame(g, 37, focusedButton == 200 ? 6 : 5, messageNo[0], messageNo[1]);
            fonts[1].drawText(g, Settings.getString("T114"), messageNo[0] + 25, messageNo[1] + 5, 17);
        }
    }

    private static String replace(String text, String key, String value) {
        int pos = text.indexOf(key);
        // Replaces the first match only, for example replace("a%x%b%x%", "%x%", "1") gives
        // "a1b%x%"; text without the key comes back unchanged.
        return pos == -1 ? text : text.substring(0, pos) + value + text.substring(pos + key.length());
    }

    private static String smsNumber() {
        // A number from the list is used only in list mode with an index inside it; any other case
        // uses the default number.
        return smsMode == 1 && smsIndex < smsNumbers.length ? smsNumbers[smsIndex].number : defaultSmsNumber;
    }

    /**
     * The achievement popup: a small dialog at the top with the achievement's text.
     */
    public static void paintPopup(Graphics g) {
        // Nothing is drawn when no achievement is shown.
        if (popupId < 0) {
            return;
        }
        g.translate(GameCanvas.offsetX, GameCanvas.offsetY);
        // The popup is 300 px wide, centred horizontally, 20 px from the top of the design area.
        int[] pos = new int[] {(GameCanvas.designWidth - 300) >> 1, 20};
        SceneRenderer.drawDialogAt(g, 300, 100, null, 35, 0, pos, false);
        fonts[1].drawText(g, Settings.getString("ACH" + popupId), pos[0] + 150, pos[1] + 38, 17);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    private static int popupTicks = 0;

    private void nextPopup() {
        // An empty queue closes the popup; otherwise the oldest id is taken off and shown for a
        // full 60 ticks.
        if (achievementQueue.isEmpty()) {
            showPopup = false;
            popupId = -1;
            return;
        }
        popupId = ((Integer) achievementQueue.elementAt(0)).intValue();
        achievementQueue.removeElementAt(0);
        popupTicks = POPUP_TICKS;
        showPopup = true;
    }

    /**
     * Places a w x h popup next to the point (ax, ay) with its arrow pointing at the point:
     * {x, y, arrow frame (0 up, 1 down), arrow x, arrow y}.
     */
    public static int[] placePopup(int ax, int ay, int w, int h) {
        int[] r = new int[5];
        // Centred on ax, then kept 5 px inside both edges. With ax 100 and w 220, x would be -10
        // and becomes 5.
        r[0] = ax - (w >> 1);
        if (r[0] < 5) {
            r[0] = 5;
        }
        if (r[0] + w > GameCanvas.designWidth - 5) {
            r[0] = GameCanvas.designWidth - 5 - w;
        }
        r[3] = ax - 10;
        // The popup goes below the point when it fits or when the point is in the upper half. With
        // height 320, ay 250 and h 100: 375 > 320 and 250 >= 160, so it goes above, at y 125, with
        // frame 1 and arrow y 225.
        if (ay + 25 + h <= GameCanvas.designHeight || ay < GameCanvas.designHeight >> 1) {
            r[1] = ay + 25;
            r[2] = 0;
            r[4] = ay;
        } else {
            r[1] = ay - 25 - h;
            r[2] = 1;
            r[4] = ay - 25;
        }
        return r;
    }

    /**
     * The arrow's bobbing offset: up to 6 px along its direction, a step every two ticks.
     */
    public static int[] arrowOffset(int tick, int dir) {
        // (tick >> 1) % 4 runs 0,1,2,3 and 3 folds to 1, so over eight ticks d runs
        // 0,0,3,3,6,6,3,3. It moves down for direction 0 and up for 1.
        int d = (tick >> 1) % 4;
        if (d > 2) {
            d = 4 - d;
        }
        d *= 3;
        return dir == 0 ? new int[] {0, d} : new int[] {0, -d};
    }

    // ===== touch and keys =====

    /**
     * Offers a touch (ShareMenu's kinds: 1 press, 2 drag, 0 release) to the overlays first; true
     * when the open news list or the share menu takes it alone.
     */
    private static boolean overlayTakes(int x, int y, int kind) {
        // The news widget sees every touch on the main menu. The open state is read before the
        // touch is forwarded, so the touch that opens the list still reaches the menu, while the
        // one that closes it does not.
        if (widgetShown()) {
            // While the news list is open (the logo hidden) it takes the touch alone.
            boolean open = GameThread.instance.isLogoHidden();
            if (kind == 1) {
                GameThread.instance.onPress(x, y);
            } else if (kind == 2) {
                GameThread.instance.onDrag(x, y);
            } else {
                GameThread.instance.onRelease(x, y);
            }
            if (open) {
                return true;
            }
        }
        // While the share menu is up, it takes every touch and nothing below reacts.
        if (ShareMenu.isReady()) {
            ShareMenu.onTouch(x, y, kind);
            return true;
        }
        return false;
    }

    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            // Overlays get raw canvas coordinates; the offset into the design area is removed only
            // after they pass.
            if (overlayTakes(x, y, 1)) {
                return;
            }
            x -= GameCanvas.offsetX;
            y -= GameCanvas.offsetY;
            pressed = true;
            dragged = false;
            pressX = x;
            pressY = y;
            if (gameState == ST_PLAY && gameView != null) {
                // In a level the press acts at once, and clearing pressed makes the matching
                // release a no-op.
                pressed = false;
                levelTouch(x, y);
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (lock) {
            if (overlayTakes(x, y, 2)) {
                return;
            }
            // Only y is converted, because only the vertical drag scrolls the lists.
            y -= GameCanvas.offsetY;
            // The online list and the leaderboard follow the finger, a row each 25 px.
            if (pressed && gameState == SCR_INFO && screenType != 13 && Math.abs(y - pressY) >= 25) {
                // Each full 25 px is one row. A 60 px drag upward scrolls 2 rows, and the press
                // point moves to the finger, so the leftover 10 px are dropped.
                Menu.scroll(screenType, (pressY - y) / 25);
                pressY = y;
                dragged = true;
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            if (overlayTakes(x, y, 0)) {
                return;
            }
            x -= GameCanvas.offsetX;
            y -= GameCanvas.offsetY;
            // A release counts only after a menu press, not after an overlay or in-level press.
            if (!pressed) {
                return;
            }
            pressed = false;
            // A touch that scrolled a list is not also a tap.
            if (dragged) {
                return;
            }
            // On the level grid a horizontal swipe of more than 80 px turns the page; a swipe to
            // the left goes to the next page.
            if (gameState == SCR_LEVELS && Math.abs(x - pressX) > 80) {
                turnPage(x < pressX ? 1 : -1);
                return;
            }
            // The tap is tested at the press point, not where the finger was lifted.
            menuTap(pressX, pressY);
        }
    }

    public void keyPressed(int keyCode) {
        synchronized (lock) {
            int action = 0;
            try {
                // getGameAction may throw for an unknown code; action then stays 0, which counts
                // as no direction and not as fire.
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
            // Back and fire are also taken from raw key codes, so keys that map to no game action
            // still work.
            boolean back = keyCode == -7 || keyCode == -11 || keyCode == -8;
            boolean fire = action == Canvas.FIRE || keyCode == -6 || keyCode == -5;
            // Up and left step -1 and down and right step +1, so lists and pages move the same way
            // with either axis.
            int step = action == Canvas.UP || action == Canvas.LEFT ? -1 : action == Canvas.DOWN || action == Canvas.RIGHT ? 1 : 0;
            if (gameState == ST_PLAY && gameView != null) {
                levelKey(step, fire, back);
            } else {
                menuKey(step, action, fire, back);
            }
        }
    }

    /**
     * The tile of the menu screen drawn last under (x, y) among the candidates, or -1: a tile
     * whose part holds the point, else one whose part the touch box overlaps.
     */
    private int hitTile(int x, int y, int[] candidates) {
        // Tile numbers only mean something on the screen drawn last, so a tap before that screen
        // has been drawn hits nothing. The expired state is drawn as the info screen and is
        // accepted with it.
        if (drawnScreen != gameState && !(gameState == ST_EXPIRED && drawnScreen == SCR_INFO)) {
            return -1;
        }
        // First pass: a tile whose bounding box holds the point wins, in candidate order.
        for (int i = 0; i < candidates.length; i++) {
            int[] r = tileRect(candidates[i]);
            if (r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3]) {
                return candidates[i];
            }
        }
        // Second pass: a tile whose group has a part under the point, per
        // SceneRenderer.findPartIndex.
        for (int i = 0; i < candidates.length; i++) {
            int t = candidates[i];
            if (itemIds != null && t < itemIds.length && SceneRenderer.findPartIndex(itemIds[t], x, y) >= 0) {
                return t;
            }
        }
        return -1;
    }

    /**
     * {x, y, w, h} of the first part of tile t of the screen drawn last (its group holds the part
     * at its screen position), or null.
     */
    private static int[] tileRect(int t) {
        if (itemIds == null || t < 0 || t >= itemIds.length) {
            return null;
        }
        // Only the group's first part is used. Its width and height come from the extent's far
        // corner minus the part's position.
        int[][] pos = SceneRenderer.getPartPositions(itemIds[t], 0, 0, 0);
        if (pos.length == 0) {
            return null;
        }
        int[] ext = SceneRenderer.getPartExtent(itemIds[t], 0);
        return new int[] {pos[0][0], pos[0][1], ext[0] - pos[0][0], ext[1] - pos[0][1]};
    }

    private void menuTap(int x, int y) {
        int t;
        switch (gameState) {
        case SCR_MENU:
            // Tiles 11-14 select rows 0-3, as a key press on that row would.
            t = hitTile(x, y, new int[] {TILE_EXIT, TILE_SHARE, 11, 12, 13, 14});
            if (t == TILE_EXIT) {
                openExitConfirm();
            } else if (t == TILE_SHARE && shareEnabled) {
                // Opening the share menu builds the product's share link, then shows the overlay
                // with the M8 title.
                ShareMenu.buildShareUrl(Settings.getInt("PROD_ID", 0));
                ShareMenu.init(midlet, Settings.getString("M8"));
            } else if (t >= 11) {
                focusedRow = t - 11;
                selectedItem = -1;
                menuAction(focusedRow);
            }
            break;
        case SCR_OPTIONS:
            // The language name tile acts like the language row, through optionAction row 4.
            t = hitTile(x, y, new int[] {TILE_BACK, TILE_LANGUAGE, 6, 8, 11, 7, 12});
            if (t == TILE_BACK) {
                toMenu();
            } else if (t == TILE_LANGUAGE) {
                optionAction(4);
            } else {
                // Maps the tile to its row: OPTION_TILES[i] is the tile of row i.
                for (int i = 0; i < OPTION_TILES.length; i++) {
                    if (OPTION_TILES[i] == t) {
                        focusedRow = i;
                        selectedItem = -1;
                        optionAction(i);
                    }
                }
            }
            break;
        case SCR_LEVELS:
            t = hitTile(x, y, new int[] {0, 1, 2, 3, 4, 5, TILE_LEVELS_BACK, TILE_PREV, TILE_NEXT});
            if (t == TILE_LEVELS_BACK) {
                toMenu();
            } else if (t == TILE_PREV || t == TILE_NEXT) {
                turnPage(t == TILE_NEXT ? 1 : -1);
            } else if (t >= 0) {
                selectedItem = t;
                // Slot t of the current page starts level page*6+t; startLevel ignores it if that
                // level is locked.
                startLevel(levelPage * LEVELS_PER_PAGE + t);
            }
            break;
        case SCR_EXIT:
            t = hitTile(x, y, new int[] {TILE_YES, TILE_NO, TILE_EXIT_BACK});
            // Yes exits; No and back both return to the menu.
            if (t == TILE_YES) {
                exitGame();
            } else if (t >= 0) {
                toMenu();
            }
            break;
        case SCR_OFFER:
            t = hitTile(x, y, new int[] {TILE_BUY, TILE_OFFER_PREV, TILE_OFFER_NEXT, TILE_OFFER_BACK});
            // While a message is up, the screen's tiles are ignored. A tap outside both buttons
            // gives -1, which messageAnswer ignores.
            if (messageShown) {
                messageAnswer(inside(x, y, messageYes) ? 201 : inside(x, y, messageNo) ? 200 : -1);
            } else if (t == TILE_OFFER_BACK) {
                toMenu();
            } else if (t == TILE_BUY && offerStates[offerIndex] == 1) {
                focusedButton = -1;
                messageType = 1;
                messageShown = true;
            } else if (t == TILE_OFFER_PREV || t == TILE_OFFER_NEXT) {
                // Adding 9 modulo 10 steps back one, so previous from offer 0 wraps to 9.
                offerIndex = (offerIndex + (t == TILE_OFFER_NEXT ? 1 : 9)) % 10;
            }
            break;
        case SCR_INFO:
        case ST_EXPIRED:
            // Apart from the back tile, a tap turns the info page unless the list took it for
            // scrolling. The about page and the expired screen ignore the list.
            if (hitTile(x, y, new int[] {TILE_BACK}) == TILE_BACK) {
                toMenu();
            } else if (gameState == SCR_INFO && (screenType == 13 || !Menu.scrollAt(screenType, x, y))) {
                nextInfoPage();
            }
            break;
        default:
            // On a help page, a tap anywhere but back goes to the next page.
            if (isHelpPage(gameState)) {
                if (hitTile(x, y, new int[] {TILE_BACK}) == TILE_BACK) {
                    toMenu();
                } else {
                    nextHelpPage();
                }
            }
            break;
        }
    }

    private void menuKey(int step, int action, boolean fire, boolean back) {
        switch (gameState) {
        case SCR_MENU:
            if (back) {
                openExitConfirm();
            } else if (step != 0) {
                // The fifth row counts only once either unlock flag is set. With 4 rows, focus 0
                // stepping -1 wraps to (0-1+4)%4 = 3.
                int count = Settings.unlockedFull || Settings.unlockedDemo ? 5 : 4;
                focusedRow = focusedRow < 0 ? 0 : (focusedRow + step + count) % count;
                selectedItem = -1;
            } else if (fire) {
                menuAction(focusedRow < 0 ? 0 : focusedRow);
            }
            break;
        case SCR_OPTIONS:
            if (back) {
                toMenu();
            } else if (action == Canvas.UP || action == Canvas.DOWN) {
                // Only up and down move between the five rows. Left, right and fire change the
                // focused row's setting.
                focusedRow = focusedRow < 0 || focusedRow > 4 ? 0 : (focusedRow + step + 5) % 5;
                selectedItem = -1;
            } else if (fire || action == Canvas.LEFT || action == Canvas.RIGHT) {
                optionAction(focusedRow < 0 || focusedRow > 4 ? 0 : focusedRow);
            }
            break;
        case SCR_LEVELS:
            if (back) {
                toMenu();
            } else if (step != 0) {
                // Stepping off either end of the page turns the page and lands on its far slot.
                // From slot 5, +1 turns to the next page and selects slot 0.
                int next = (selectedItem < 0 || selectedItem > 5 ? 0 : selectedItem) + step;
                if (next < 0 || next >= LEVELS_PER_PAGE) {
                    turnPage(step);
                    next = step > 0 ? 0 : LEVELS_PER_PAGE - 1;
                }
                selectedItem = next;
            } else if (fire && selectedItem >= 0 && selectedItem < LEVELS_PER_PAGE) {
                startLevel(levelPage * LEVELS_PER_PAGE + selectedItem);
            }
            break;
        case SCR_OFFER:
            // On the offer message a direction key switches the focus between Yes (201) and No
            // (200).
            if (messageShown && messageType == 1 && step != 0) {
                focusedButton = focusedButton == 201 ? 200 : 201;
            } else if (messageShown && (fire || back)) {
                // Back always answers No. Fire answers No on the offer unless Yes is focused, and
                // 201 on an answer message, which only closes it.
                messageAnswer(back || messageType == 1 && focusedButton != 201 ? 200 : 201);
            } else if (back) {
                toMenu();
            } else if (step != 0) {
                // Browses the ten offers with wrap-around; the +10 keeps the sum non-negative when
                // stepping back from 0.
                offerIndex = (offerIndex + step + 10) % 10;
            } else if (fire && offerStates[offerIndex] == 1) {
                focusedButton = -1;
                messageType = 1;
                messageShown = true;
            }
            break;
        case SCR_INFO:
            if (back) {
                toMenu();
            } else if (step != 0 && screenType != 13) {
                Menu.scroll(screenType, step);
            } else if (fire) {
                nextInfoPage();
            }
            break;
        case SCR_EXIT:
            if (back) {
                toMenu();
            } else if (step != 0) {
                // Toggles between 0 (No) and 1 (Yes); fire then exits only on Yes.
                exitChoice = 1 - exitChoice;
            } else if (fire) {
                if (exitChoice == 1) {
                    exitGame();
                } else {
                    toMenu();
                }
            }
            break;
        default:
            // Back leaves the expired screen or a help page; fire pages through help only, as the
            // expired screen has no next page.
            if (gameState == ST_EXPIRED || isHelpPage(gameState)) {
                if (back) {
                    toMenu();
                } else if (fire && isHelpPage(gameState)) {
                    nextHelpPage();
                }
            }
            break;
        }
    }

    /**
     * Main menu item 0 play, 1 options, 2 help, 3 info, 4 the full-version offer.
     */
    private void menuAction(int item) {
        switch (item) {
        case 0:
            // Opens the page and slot of the highest open level. If it is level 13, that is page
            // 13/6 = 2, slot 13%6 = 1.
            levelPage = highestOpenLevel() / LEVELS_PER_PAGE;
            selectedItem = highestOpenLevel() % LEVELS_PER_PAGE;
            focusedRow = -1;
            gameState = SCR_LEVELS;
            break;
        case 1:
            focusedRow = 0;
            selectedItem = -1;
            gameState = SCR_OPTIONS;
            break;
        case 2:
            helpPage = 0;
            gameState = HELP_PAGES[0];
            break;
        case 3:
            screenType = 13;
            gameState = SCR_INFO;
            break;
        default:
            break;
        }
    }

    /**
     * Options row 0 language, 1 sound, 2 vibration (not supported), 3 music, 4 language name;
     * each change is saved.
     */
    private void optionAction(int row) {
        // With more than one language, each activation moves to the next language with
        // wrap-around. The share texts and the news widget are refreshed for it.
        if (row == 0 || row == 4) {
            if (langCount > 1) {
                languageIndex = (languageIndex + 1) % langCount;
                Settings.setLanguage(languageChoices[languageIndex].code);
                setupShare();
                navigateNews();
            }
        } else if (row == 1 && flags[3] != -1) {
            flags[3] = 1 - flags[3];
            soundEnabled = flags[3] == 1;
            if (soundEnabled) {
                Music.play();
            } else {
                Music.stop();
            }
        } else if (row == 3) {
            // Music comes back only when sound is also on.
            flags[0] = 1 - flags[0];
            musicEnabled = flags[0] == 1;
            if (musicEnabled && soundEnabled) {
                Music.play();
            } else {
                Music.stop();
            }
        } else {
            // Rows with nothing to change, such as vibration, return without saving.
            return;
        }
        saveProgress();
    }

    /**
     * The answer to a message over the offer screen: Yes (201) to the SMS offer sends it and shows
     * the billing's answer; any other button closes the message.
     */
    private void messageAnswer(int r) {
        // -1 is a tap that missed both buttons; the message stays open.
        if (r == -1) {
            return;
        }
        focusedButton = -1;
        messageShown = false;
        // Yes to the SMS offer sends it, then reopens the message as its answer: 4 when paid, 5
        // when not.
        if (messageType == 1 && r == 201) {
            messageType = buyOffer(offerIndex) ? 4 : 5;
            messageShown = true;
        }
    }

    private static boolean inside(int x, int y, int[] r) {
        // Half-open box: x from r[0] up to but not including r[0]+r[2], so a zero-sized box never
        // matches.
        return x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    /**
     * The info pages, turned like the help pages: about (13), then the leaderboard (12) and the
     * online list (4), each fetched from the game's server on a worker thread, then the menu.
     */
    private void nextInfoPage() {
        // Page order is about (13), leaderboard (12), online list (4), then back to the menu.
        if (screenType == 4) {
            toMenu();
            return;
        }
        final int type = screenType == 13 ? 12 : 4;
        screenType = type;
        // The fetch runs on its own thread, so the game loop and the input handlers never wait on
        // the network.
        new Thread() {
            public void run() {
                Menu.request(type);
            }
        }.start();
    }

    private void openExitConfirm() {
        // Starts with No (0) focused, so a stray fire does not quit.
        exitChoice = 0;
        gameState = SCR_EXIT;
    }

    private static boolean isHelpPage(int state) {
        for (int i = 0; i < HELP_PAGES.length; i++) {
            if (HELP_PAGES[i] == state) {
                return true;
            }
        }
        return false;
    }

    private void nextHelpPage() {
        // Past the last of the four help pages, the next goes back to the menu.
        if (++helpPage >= HELP_PAGES.length) {
            toMenu();
        } else {
            gameState = HELP_PAGES[helpPage];
        }
    }

    private void toMenu() {
        focusedRow = -1;
        selectedItem = -1;
        gameState = SCR_MENU;
    }

    private void turnPage(int step) {
        // Eight pages that wrap: page 0 stepping -1 gives (0-1+8)%8 = 7.
        int pages = LEVEL_COUNT / LEVELS_PER_PAGE;
        levelPage = (levelPage + step + pages) % pages;
    }

    private void exitGame() {
        // Stops the loop before the MIDlet is destroyed.
        running = false;
        midlet.destroyApp(true);
    }

    // ===== levels =====

    static boolean isLevelOpen(int level) {
        // Level 0 is always open; any other level opens when the one before it has at least one
        // star. The bound check comes before the array read, so level 48 is simply closed.
        return level == 0 || level < LEVEL_COUNT && levelResults[level - 1] > 0;
    }

    private static int highestOpenLevel() {
        int level = 0;
        // Scans from level 0 and stops at the first closed one. With stars on levels 0-4, the
        // result is 5.
        while (level + 1 < LEVEL_COUNT && isLevelOpen(level + 1)) {
            level++;
        }
        return level;
    }

    /**
     * Loads the gameplay file and starts level n (0-based) behind its intro panel.
     */
    private void startLevel(int n) {
        // Locked or out-of-range levels are ignored, so callers need not check.
        if (n < 0 || n >= LEVEL_COUNT || !isLevelOpen(n)) {
            return;
        }
        // The gameplay file must be loaded before GameScreen is built on top of it.
        enterPlay();
        // Level music cycles over three tracks, 4 + n % 3; level 7 plays sound 5.
        musicOffset = n % 3;
        menuOnResume = false;
        // Level n takes row n of each of the three tables below.
        gameView = new GameScreen(this, n, LEVEL_LAYOUTS[n], LEVEL_SPAWNS[n], LEVEL_UPGRADES[n]);
        // A fresh start removes any earlier saved level, so the next launch does not continue the
        // old one.
        writeStore(LEVEL_STORE, null);
        gameState = ST_PLAY;
    }

    /**
     * Continues the level saved when the game was last hidden or left; it opens on its pause menu.
     */
    private void restoreLevel() {
        byte[] saved = pendingRestore;
        // Cleared before the attempt, so a save that fails to load is tried only once rather than
        // on every tick.
        pendingRestore = null;
        enterPlay();
        // A restored level opens on its pause menu, where button 2 leads back to the menu.
        menuOnResume = true;
        try {
            gameView = new GameScreen(this, saved);
            musicOffset = gameView.level % 3;
            gameState = ST_PLAY;
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A save that cannot be read is deleted, and the game returns to the main menu with
            // the menu file loaded again.
            gameView = null;
            menuOnResume = false;
            writeStore(LEVEL_STORE, null);
            leaveLevel(SCR_MENU);
        }
    }

    private void enterPlay() {
        // The loading state shows "..." while the gameplay file loads.
        gameState = ST_LOADING;
        Music.stop();
        SceneRenderer.loadLevel(PLAY_FILE, PLAY_MODE);
        backgroundCache = null;
        focusedButton = -1;
        infoEntity = -1;
        messageShown = false;
        promoShown = false;
        // Each new level may store its result once.
        resultStored = false;
        gameActive = true;
    }

    /**
     * Back to the menus (state): the level is dropped and the menu file loaded again.
     */
    private void leaveLevel(int state) {
        stopSound();
        gameView = null;
        gameActive = false;
        messageShown = false;
        promoShown = false;
        infoEntity = -1;
        focusedButton = -1;
        backgroundCache = null;
        // enterPlay replaced the menu file with the gameplay file, so it is loaded again before
        // any menu screen is drawn.
        SceneRenderer.loadLevel(MENU_FILE, 0);
        focusedRow = -1;
        selectedItem = -1;
        gameState = state;
    }

    /**
     * Results: best stars of the level, the new total score, the building upgrades reached, then
     * the achievements that depend on them; saved at once.
     */
    private void storeResult() {
        // Marked first, so a level without stats is also never tried again.
        resultStored = true;
        GameScreen v = gameView;
        if (v.stats == null) {
            return;
        }
        // Only a better star count replaces the stored one; the score adds up over every finish,
        // repeats included.
        if (v.stats[4] > levelResults[v.level]) {
            levelResults[v.level] = v.stats[4];
        }
        totalScore += v.stats[6];
        // Entities from index 8 on are scanned. A unit building's category raises its kind's
        // reached level, capped by [1]: category 4 with a cap of 3 stores 3.
        for (int i = 8; i < v.entities.length; i++) {
            if (v.entities[i] instanceof UnitBuilding) {
                UnitBuilding b = (UnitBuilding) v.entities[i];
                if (b.category > upgradeProgress[b.subtype][0]) {
                    upgradeProgress[b.subtype][0] = Math.min(b.category, upgradeProgress[b.subtype][1]);
                }
            }
        }
        // Achievements are checked after the stars, score and upgrades have been updated, since
        // they depend on them.
        v.checkAchievements(false);
        // A finished level is not continued, so its save is removed.
        writeStore(LEVEL_STORE, null);
        saveProgress();
    }

    /**
     * After the results: the level selection with the next level focused.
     */
    private void finishLevel() {
        // The level after this one, or the same level after the last. From level 47 the grid shows
        // 47 again.
        int next = gameView.level + 1 < LEVEL_COUNT ? gameView.level + 1 : gameView.level;
        leaveLevel(SCR_LEVELS);
        levelPage = next / LEVELS_PER_PAGE;
        selectedItem = next % LEVELS_PER_PAGE;
        // A shop offer queued during the level opens instead of the level grid.
        if (pendingScreen != -1) {
            // a discount pack ran out in the level: the next pack is offered
            offerIndex = pendingScreen;
            pendingScreen = -1;
            gameState = SCR_OFFER;
        }
    }

    /**
     * Panels of a running level, numbered in the order topPanel checks them.
     */
    private static final int PANEL_NONE = 0, PANEL_PROMO = 1, PANEL_MESSAGE = 2, PANEL_CONFIRM = 3, PANEL_GOALS = 4,
            PANEL_HINT = 5, PANEL_PAUSE = 6, PANEL_RESULTS = 7, PANEL_INTRO = 8;

    /**
     * The topmost panel of the level (GameScreen paints them in the reverse order).
     */
    private int topPanel() {
        // The checks run from the topmost panel down. Only that panel receives taps and keys, so a
        // message over the pause menu is answered first.
        GameScreen v = gameView;
        if (promoShown) {
            return PANEL_PROMO;
        }
        if (messageShown) {
            return PANEL_MESSAGE;
        }
        if (infoEntity != -1) {
            return PANEL_CONFIRM;
        }
        if (v.goalsOpen) {
            return PANEL_GOALS;
        }
        if (v.activeItem != -1) {
            return PANEL_HINT;
        }
        if (v.pauseMenuOpen) {
            return PANEL_PAUSE;
        }
        if (v.phase == 0) {
            return PANEL_RESULTS;
        }
        if (v.introShown) {
            return PANEL_INTRO;
        }
        return PANEL_NONE;
    }

    private static boolean yesNoMessage(int type) {
        // Message kinds with Yes and No buttons; any other kind has a single OK.
        return type == 1 || type == 2 || type == 6 || type == 8;
    }

    private void levelTouch(int x, int y) {
        GameScreen v = gameView;
        int panel = topPanel();
        int r;
        switch (panel) {
        // With no panel open, the touch goes to the level itself.
        case PANEL_NONE:
            v.handleTouch(x, y);
            return;
        case PANEL_PROMO:
        case PANEL_CONFIRM:
            r = v.hitButton(x, y, 5);
            break;
        case PANEL_MESSAGE:
            // The number passed to hitButton picks the button set of the panel: two buttons for
            // yes/no messages, one otherwise.
            r = v.hitButton(x, y, yesNoMessage(messageType) ? 6 : 7);
            break;
        case PANEL_GOALS:
            r = v.hitButton(x, y, 4);
            break;
        case PANEL_HINT:
            r = v.hitButton(x, y, 3);
            break;
        case PANEL_PAUSE:
            r = v.hitButton(x, y, 0);
            break;
        case PANEL_RESULTS:
            r = v.hitButton(x, y, 2);
            break;
        default:
            r = v.hitButton(x, y, 1);
            break;
        }
        // A touch on no button does nothing; the panel stays.
        if (r != -1) {
            panelAction(panel, r);
        }
    }

    private void levelKey(int step, boolean fire, boolean back) {
        int panel = topPanel();
        if (panel == PANEL_NONE) {
            // With no panel, back or fire pauses the level: the sound stops and the focus goes to
            // the first pause button.
            if (back || fire) {
                gameView.pauseMenuOpen = true;
                gameActive = false;
                stopSound();
                gameView.setPaused(true);
                focusedButton = 0;
            }
            return;
        }
        if (panel == PANEL_PAUSE) {
            if (back) {
                panelAction(panel, 0);
            } else if (step != 0) {
                // The pause menu has four buttons with wrap-around; an out-of-range focus starts
                // at 0.
                focusedButton = focusedButton < 0 || focusedButton > 3 ? 0 : (focusedButton + step + 4) % 4;
            } else if (fire) {
                panelAction(panel, focusedButton < 0 || focusedButton > 3 ? 0 : focusedButton);
            }
            return;
        }
        // Two-button panels switch the focus with any direction. Back answers No (200), and fire
        // answers what is focused, No unless Yes is.
        boolean twoButtons = panel == PANEL_PROMO || panel == PANEL_CONFIRM || panel == PANEL_MESSAGE && yesNoMessage(messageType);
        if (twoButtons) {
            if (step != 0) {
                focusedButton = focusedButton == 201 ? 200 : 201;
            } else if (fire) {
                panelAction(panel, focusedButton == 201 ? 201 : 200);
            } else if (back) {
                panelAction(panel, 200);
            }
        } else if (fire || back) {
            // A single-button panel answers 201 for a message and 0 for the others, which only
            // close or continue.
            panelAction(panel, panel == PANEL_MESSAGE ? 201 : 0);
        }
    }

    /**
     * What a panel's button does. Of two buttons, 201 (left, T115) is
     * yes and 200 (right, T114) is no; a single button answers 201.
     */
    private void panelAction(int panel, int r) {
        GameScreen v = gameView;
        // Every answer clears the key focus, so the next panel starts unfocused.
        focusedButton = -1;
        switch (panel) {
        case PANEL_PROMO:
            promoShown = false;
            if (r == 201) {
                // Yes on the promotion goes to offer 7 for promo type 3 and to offer 8 for any
                // other, and shows its SMS offer in place of the promotion.
                offerIndex = promoType == 3 ? 7 : 8;
                messageType = 1;
                messageShown = true;
            } else {
                resumeIfClear();
            }
            break;
        case PANEL_MESSAGE:
            messageShown = false;
            // Yes to the leave question (kind 6) saves the level for a later continue and returns
            // to the menu.
            if (messageType == 6 && r == 201) {
                stopGame();
                leaveLevel(SCR_MENU);
            } else if (messageType == 1 && r == 201) {
                messageType = buyOffer(offerIndex) ? 4 : 5;
                messageShown = true;
            } else {
                resumeIfClear();
            }
            break;
        case PANEL_CONFIRM:
            if (r == 201) {
                ((Upgrade) v.entities[infoEntity]).applyUpgrade();
            }
            infoEntity = -1;
            v.setPaused(false);
            break;
        case PANEL_GOALS:
            v.goalsOpen = false;
            v.setPaused(false);
            break;
        case PANEL_HINT:
            v.activeItem = -1;
            v.textLines = -1;
            resumeIfClear();
            break;
        case PANEL_PAUSE:
            // Button 0 continues: the level music loops again, 4 + musicOffset, and the level
            // unpauses.
            if (r == 0) {
                v.pauseMenuOpen = false;
                gameActive = true;
                menuOnResume = false;
                playSound(4 + musicOffset, true);
                v.setPaused(false);
            } else if (r == 1) {
                stopSound();
                // Button 1 restarts the same level from scratch through startLevel.
                startLevel(v.level);
            } else if (r == 2 && menuOnResume) {
                stopGame();
                leaveLevel(SCR_MENU);
            } else if (r == 2) {
                // The shop: the level is kept and continues (on its pause menu) back at the menu.
                pendingRestore = v.serialize();
                stopGame();
                leaveLevel(SCR_OFFER);
                // The shop opens on offer 9.
                offerIndex = 9;
            } else {
                // Any other button asks whether to leave, through message kind 6.
                messageType = 6;
                messageShown = true;
            }
            break;
        case PANEL_RESULTS:
            if (!resultStored) {
                // Stores the result if tick has not yet, then leaves for the level grid.
                storeResult();
            }
            finishLevel();
            break;
        case PANEL_INTRO:
            // Closing the intro starts the level's play.
            v.restart();
            gameActive = true;
            break;
        default:
            break;
        }
    }

    /**
     * Unpauses the level when no panel is left open.
     */
    private void resumeIfClear() {
        GameScreen v = gameView;
        // The level stays paused while any panel or the market is still open.
        if (v != null && topPanel() == PANEL_NONE && !v.marketOpen) {
            v.setPaused(false);
        }
    }

    /**
     * Buys an offer by SMS through the billing service; true when it answered paid, which makes
     * the offer owned.
     */
    private boolean buyOffer(int index) {
        // The SMS text is the product id, the offer index and the device id, separated by spaces.
        // A send that fails leaves the offer unchanged.
        if (!sendSms(smsNumber(), Settings.getString("PROD_ID") + " " + index + " " + deviceId())) {
            return false;
        }
        // 2 marks the offer as owned; menuTap and menuKey allow buying only offers in state 1.
        offerStates[index] = 2;
        // Offers 0-3 are boosts. Offers 4-6 set the active pack with its size, 5, 10 or 20 buys.
        // Offer 9 also marks both tier offers 7 and 8 as owned.
        if (index < 4) {
            boughtBoosts[index] = 1;
        } else if (index < 7) {
            buildState[0] = index - 4;
            buildState[1] = PACK_SIZES[index - 4];
            buildState[2] = 1;
            slotFlags[index] = 1;
        } else if (index == 9) {
            offerStates[7] = 2;
            offerStates[8] = 2;
        }
        saveProgress();
        return true;
    }

    // ===== achievements =====

    public boolean isAchievementQueued(int id) {
        // An achievement counts as queued while it waits or while it is in the popup.
        return achievementQueue.contains(new Integer(id)) || id == popupId && showPopup;
    }

    /**
     * Marks the achievement earned, saves, and shows it in the popup.
     */
    public void queueAchievement(int id) {
        // Out-of-range ids and ones already earned are ignored, so each achievement is queued and
        // saved at most once.
        if (id < 0 || id >= achievementFlags.length || achievementFlags[id] != 0) {
            return;
        }
        achievementFlags[id] = 1;
        achievementQueue.addElement(new Integer(id));
        saveProgress();
    }

    // ===== sound =====

    /**
     * Plays sound id on the shared player; looped sounds are level music (needs music on),
     * others are jingles (need sound on).
     */
    public static void playSound(int id, boolean loop) {
        // Any sound playing is stopped first, since there is a single player; a call that plays
        // nothing still silences it.
        stopSound();
        // A looped sound needs both sound and music on; a jingle needs sound only.
        if (!soundEnabled || loop && !musicEnabled || id < 0 || id >= soundFiles.length) {
            return;
        }
        try {
            soundPlayer = createPlayer(soundFiles[id]);
            if (soundPlayer != null) {
                // A loop count of -1 repeats forever; 1 plays once.
                soundPlayer.setLoopCount(loop ? -1 : 1);
                soundPlayer.start();
            }
        } catch (Exception e) {
            // A failed start releases the half-built player.
            stopSound();
        }
    }

    public static void stopSound() {
        closePlayer(soundPlayer);
        soundPlayer = null;
    }

    static void closePlayer(Player p) {
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
            }
            // Closing releases the player's resources even when stopping it failed.
            p.close();
        }
    }

    /**
     * A realized player for a resource, or null when the file or the media support is missing.
     */
    static Player createPlayer(String path) {
        try {
            InputStream in = MathUtil.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            // The content type comes from the extension: .wav and .amr have their own types, and
            // anything else is taken as MIDI.
            String type = path.endsWith(".wav") ? "audio/x-wav" : path.endsWith(".amr") ? "audio/amr" : "audio/midi";
            Player p = Manager.createPlayer(in, type);
            // Realized here, so start() does not have to load the data first.
            p.realize();
            return p;
        } catch (Throwable e) {
            return null;
        }
    }


    /**
     * Sends an SMS; true when the message went out (the billing service took the payment).
     */
    private static boolean sendSms(String number, String text) {
        StreamConnection c = null;
        try {
            // Any failure to open or write counts as not paid; only a completed write returns
            // true.
            c = (StreamConnection) Connector.open("sms://" + number);
            OutputStream out = c.openOutputStream();
            out.write(text.getBytes());
            out.close();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                c.close();
            } catch (Throwable e) {
            }
        }
    }

    // ===== progress =====

    /**
     * Writes the progress record: stars, score, achievements, counters, tutorials, purchases,
     * upgrades, settings and the trial counters.
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record begins with version byte 1 and the device id. loadProgress reads the
            // fields back in exactly this order, so any change must be made in both methods.
            out.writeByte(1);
            out.writeLong(deviceUid);
            // Each entry of these int arrays is stored as one byte, so values must stay within
            // -128..127 to come back unchanged.
            writeBytes(out, levelResults);
            out.writeInt(totalScore);
            writeBytes(out, achievementFlags);
            for (int i = 0; i < statCounters.length; i++) {
                out.writeInt(statCounters[i]);
            }
            writeBytes(out, tutorialSeen);
            writeBytes(out, boughtBoosts);
            for (int i = 0; i < buildState.length; i++) {
                out.writeInt(buildState[i]);
            }
            writeBytes(out, offerStates);
            writeBytes(out, slotFlags);
            for (int i = 0; i < upgradeProgress.length; i++) {
                writeBytes(out, upgradeProgress[i]);
            }
            // An empty string stands for no language; loadProgress then keeps the current one.
            out.writeUTF(Settings.language == null ? "" : Settings.language);
            out.writeByte(flags[0]);
            out.writeByte(flags[3]);
            // The counters are stored as a count byte, then key and value pairs; a missing value
            // is written as an empty string.
            out.writeByte(counterKeys.length);
            for (int i = 0; i < counterKeys.length; i++) {
                String v = (String) counterValues.get(counterKeys[i]);
                out.writeUTF(counterKeys[i]);
                out.writeUTF(v == null ? "" : v);
            }
            out.close();
            writeStore(PROGRESS_STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Reads the progress record written by saveProgress; without one, a device id is made. Then
     * sets the highest level of each building kind.
     */
    static void loadProgress() {
        byte[] data = readStore(PROGRESS_STORE);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // The version byte is read and not checked.
                in.readByte();
                deviceUid = in.readLong();
                readBytes(in, levelResults);
                totalScore = in.readInt();
                readBytes(in, achievementFlags);
                for (int i = 0; i < statCounters.length; i++) {
                    statCounters[i] = in.readInt();
                }
                readBytes(in, tutorialSeen);
                readBytes(in, boughtBoosts);
                for (int i = 0; i < buildState.length; i++) {
                    buildState[i] = in.readInt();
                }
                readBytes(in, offerStates);
                readBytes(in, slotFlags);
                for (int i = 0; i < upgradeProgress.length; i++) {
                    readBytes(in, upgradeProgress[i]);
                }
                String language = in.readUTF();
                if (language.length() > 0) {
                    Settings.setLanguage(language);
                }
                flags[0] = in.readByte();
                flags[3] = in.readByte();
                // Empty values are skipped, so an unset counter keeps its default rather than
                // becoming an empty string.
                int n = in.readByte();
                for (int i = 0; i < n; i++) {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    if (value.length() > 0) {
                        counterValues.put(key, value);
                    }
                }
            } catch (Exception e) {
            }
        }
        if (deviceUid == 0L) {
            // Masked to 47 bits, then 1 is added, so the id is positive and never 0 and is not
            // drawn again on the next start.
            deviceUid = (random.nextLong() & 0x7FFFFFFFFFFFL) + 1L;
        }
        // Sound and music follow the stored flags even without a record, through the flags array's
        // defaults.
        musicEnabled = flags[0] == 1;
        soundEnabled = flags[3] == 1;
        // The highest level of each building kind: its level in the last level's upgrade table.
        for (int i = 0; i < upgradeProgress.length; i++) {
            // The caps come from the first six columns of the last level's upgrade row, one per
            // building kind.
            upgradeProgress[i][1] = LEVEL_UPGRADES[LEVEL_COUNT - 1][i];
        }
    }

    private static void writeBytes(DataOutputStream out, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            // writeByte keeps the low 8 bits and readByte sign-extends them, so 130 would read
            // back as -126.
            out.writeByte(values[i]);
        }
    }

    private static void readBytes(DataInputStream in, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readByte();
        }
    }

    /**
     * Record 1 of a record store, or null.
     */
    static byte[] readStore(String name) {
        RecordStore rs = null;
        try {
            // The store is opened without creating it, so a missing store gives null rather than
            // an empty store.
            rs = RecordStore.openRecordStore(name, false);
            // Only record 1 is used; an empty store reads as null.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores data as record 1; null deletes the store.
     */
    static void writeStore(String name, byte[] data) {
        if (data == null) {
            // Deleting the whole store is how a saved level is cleared; a store that does not
            // exist is ignored.
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // The first write adds record 1, and later writes replace it, so the store never holds
            // more than one record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ===== helpers other classes use =====

    public static boolean matches(Object obj) {
        return obj == gameMIDlet.instance;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static int randomBelow(int n) {
        // Shifting right by one clears the sign bit before the modulo, so n of 6 gives 0-5; n of 0
        // or less gives 0.
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    public static int sqrt(int z) {
        return SceneRenderer.sqrt(z);
    }

    public static int moveTowards(int value, int target, int step) {
        return SceneRenderer.moveTowards(value, target, step);
    }

    public static int angleBetween(int x1, int y1, int x2, int y2) {
        return SceneRenderer.angleBetween(x1, y1, x2, y2);
    }

    /**
     * The id activation codes are made for: a number kept in the progress record.
     */
    public static String deviceId() {
        // The last eight decimal digits of the device id. An id of 123456789012 gives "56789012".
        return Long.toString(deviceUid % 100000000L);
    }

    // ===== level definitions (layout, spawnTimes, upgradeResult) =====

    private static final int[][] LEVEL_LAYOUTS = {
        {0, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 100, 152, 50, 228, 20, 6, 4, 0, 2, -1},
        {0, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 110, 152, 55, 228, 22, 6, 4, 0, 2, 13, 340, -1},
        {0, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 120, 144, 60, 216, 24, 6, 4, 0, 2, 9, 1, 13, 380},
        {0, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 130, 180, 65, 270, 26, 6, 4, 0, 2, 10, 4, 13, 420},
        {10, 1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 140, 144, 70, 216, 28, 6, 5, 1, 2, 13, 460, -1},
        {10, 1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 150, 156, 75, 234, 30, 6, 5, 1, 2, 9, 1, 13, 500},
        {10, 1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 160, 144, 80, 216, 32, 6, 5, 1, 2, 13, 540, -1},
        {10, 1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 170, 192, 85, 288, 34, 6, 5, 1, 2, 10, 4, 13, 580},
        {10, 1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 180, 180, 90, 270, 36, 6, 6, 1, 3, 9, 1, 13, 620},
        {10, 1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 190, 168, 95, 252, 38, 6, 6, 1, 3, 13, 660, -1},
        {10, 1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 200, 168, 100, 252, 40, 6, 6, 1, 3, 13, 700, -1},
        {10, 1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 210, 228, 105, 342, 42, 6, 6, 1, 3, 9, 1, 10, 4},
        {10, 1, 2, -1, -1, -1, 1, 2, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 220, 180, 110, 270, 44, 7, 7, 2, 3, 13, 780, -1},
        {10, 1, 2, -1, -1, -1, 1, 2, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 230, 180, 115, 270, 46, 7, 7, 2, 3, 13, 820, -1},
        {10, 1, 2, -1, -1, -1, 1, 2, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 240, 204, 120, 306, 48, 7, 7, 2, 3, 9, 2, 13, 860},
        {10, 1, 2, -1, -1, -1, 1, 2, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 250, 240, 125, 360, 50, 7, 7, 2, 3, 11, 5, 13, 900},
        {10, 1, 12, 3, -1, -1, 1, 2, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 260, 204, 130, 306, 52, 7, 8, 3, 4, 13, 940, -1},
        {10, 1, 12, 3, -1, -1, 1, 2, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 270, 228, 135, 342, 54, 7, 8, 3, 4, 9, 2, 13, 980},
        {10, 1, 12, 3, -1, -1, 1, 2, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 280, 204, 140, 306, 56, 7, 8, 3, 4, 13, 1020, -1},
        {10, 1, 12, 3, -1, -1, 1, 2, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 290, 264, 145, 396, 58, 7, 8, 3, 4, 11, 5, 13, 1060},
        {10, 1, 12, 3, -1, -1, 1, 2, 0, 1, 0, 250, 0, 0, 0, 0, 0, 0, 300, 240, 150, 360, 60, 7, 9, 3, 4, 9, 2, 13, 1100},
        {10, 1, 12, 3, -1, -1, 1, 2, 0, 1, 0, 250, 0, 0, 0, 0, 0, 0, 310, 216, 155, 324, 62, 7, 9, 3, 4, 13, 1140, -1},
        {10, 1, 12, 3, -1, -1, 1, 2, 0, 1, 0, 250, 0, 0, 0, 0, 0, 0, 320, 216, 160, 324, 64, 7, 9, 3, 4, 13, 1180, -1},
        {10, 1, 12, 3, -1, -1, 1, 2, 0, 1, 0, 250, 0, 0, 0, 0, 0, 0, 330, 300, 165, 450, 66, 7, 9, 3, 4, 9, 2, 11, 5},
        {10, 1, 12, 3, 4, -1, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 340, 240, 170, 360, 68, 8, 10, 4, 5, 13, 1260, -1},
        {10, 1, 12, 3, 4, -1, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 350, 240, 175, 360, 70, 8, 10, 4, 5, 13, 1300, -1},
        {10, 1, 12, 3, 4, -1, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 360, 276, 180, 414, 72, 8, 10, 4, 5, 9, 3, 13, 1340},
        {10, 1, 12, 3, 4, -1, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 370, 312, 185, 468, 74, 8, 10, 4, 5, 12, 6, 13, 1380},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 380, 252, 190, 378, 76, 8, 11, 5, 5, 13, 1420, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 390, 288, 195, 432, 78, 8, 11, 5, 5, 9, 3, 13, 1460},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 400, 252, 200, 378, 80, 8, 11, 5, 5, 13, 1500, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 410, 324, 205, 486, 82, 8, 11, 5, 5, 12, 6, 13, 1540},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 420, 312, 210, 468, 84, 8, 12, 5, 6, 9, 3, 13, 1580},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 430, 276, 215, 414, 86, 8, 12, 5, 6, 13, 1620, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 440, 276, 220, 414, 88, 8, 12, 5, 6, 13, 1660, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 0, 300, 0, 0, 0, 0, 0, 0, 450, 384, 225, 576, 90, 8, 12, 5, 6, 9, 3, 12, 6},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 460, 288, 230, 432, 92, 8, 13, 5, 6, 13, 1740, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 470, 288, 235, 432, 94, 8, 13, 5, 6, 13, 1780, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 480, 336, 240, 504, 96, 8, 13, 5, 6, 9, 4, 13, 1820},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 490, 360, 245, 540, 98, 8, 13, 5, 6, 12, 6, 13, 1860},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 500, 312, 250, 468, 100, 8, 14, 5, 7, 13, 1900, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 510, 360, 255, 540, 102, 8, 14, 5, 7, 9, 4, 13, 1940},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 520, 312, 260, 468, 104, 8, 14, 5, 7, 13, 1980, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 530, 384, 265, 576, 106, 8, 14, 5, 7, 12, 6, 13, 2020},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 540, 372, 270, 558, 108, 8, 15, 5, 7, 9, 4, 13, 2060},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 550, 324, 275, 486, 110, 8, 15, 5, 7, 13, 2100, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 560, 324, 280, 486, 112, 8, 15, 5, 7, 13, 2140, -1},
        {10, 1, 12, 3, 14, 5, 1, 1, 2, 1, 1, 300, 0, 0, 0, 0, 0, 0, 570, 444, 285, 666, 114, 8, 15, 5, 7, 9, 4, 12, 6}
    };

    /**
     * One row per level, passed to GameScreen as its spawn times; the rows grow from no entries
     * for the first levels to six for the last.
     */
    private static final int[][] LEVEL_SPAWNS = {
        {},
        {},
        {600},
        {600},
        {600},
        {600},
        {600},
        {600},
        {600, 1010},
        {600, 1005},
        {600, 1000},
        {600, 995},
        {600, 990},
        {600, 985},
        {600, 980},
        {600, 975},
        {600, 846, 1093},
        {600, 843, 1086},
        {600, 840, 1080},
        {600, 836, 1073},
        {600, 833, 1066},
        {600, 830, 1060},
        {600, 826, 1053},
        {600, 823, 1046},
        {600, 765, 930, 1095},
        {600, 762, 925, 1087},
        {600, 760, 920, 1080},
        {600, 757, 915, 1072},
        {600, 755, 910, 1065},
        {600, 752, 905, 1057},
        {600, 750, 900, 1050},
        {600, 747, 895, 1042},
        {600, 716, 832, 948, 1064},
        {600, 714, 828, 942, 1056},
        {600, 712, 824, 936, 1048},
        {600, 710, 820, 930, 1040},
        {600, 708, 816, 924, 1032},
        {600, 706, 812, 918, 1024},
        {600, 704, 808, 912, 1016},
        {600, 702, 804, 906, 1008},
        {600, 683, 766, 850, 933, 1016},
        {600, 681, 763, 845, 926, 1008},
        {600, 680, 760, 840, 920, 1000},
        {600, 678, 756, 835, 913, 991},
        {600, 676, 753, 830, 906, 983},
        {600, 675, 750, 825, 900, 975},
        {600, 673, 746, 820, 893, 966},
        {600, 671, 743, 815, 886, 958}
    };

    /**
     * One row per level, passed to GameScreen as its upgrade results; loadProgress reads the last
     * row's first six columns as the building caps.
     */
    private static final int[][] LEVEL_UPGRADES = {
        {2, 0, 0, 0, 0, 0, 3, 3, 0, 3},
        {2, 0, 0, 0, 0, 0, 3, 3, 0, 3},
        {2, 0, 0, 0, 0, 0, 3, 3, 0, 3},
        {2, 0, 0, 0, 0, 0, 3, 3, 0, 3},
        {2, 2, 0, 0, 0, 0, 3, 3, 0, 3},
        {2, 2, 0, 0, 0, 0, 3, 3, 0, 3},
        {3, 2, 0, 0, 0, 0, 3, 3, 0, 3},
        {3, 2, 0, 0, 0, 0, 3, 3, 0, 3},
        {3, 2, 0, 0, 0, 0, 3, 3, 0, 3},
        {3, 2, 0, 0, 0, 0, 3, 3, 0, 3},
        {3, 3, 0, 0, 0, 0, 3, 3, 0, 3},
        {3, 3, 0, 0, 0, 0, 3, 3, 0, 3},
        {4, 3, 2, 0, 0, 0, 3, 3, 1, 3},
        {4, 3, 2, 0, 0, 0, 3, 3, 1, 3},
        {4, 3, 2, 0, 0, 0, 3, 3, 1, 3},
        {4, 3, 2, 0, 0, 0, 3, 3, 1, 3},
        {4, 4, 2, 2, 0, 0, 4, 4, 1, 4},
        {4, 4, 2, 2, 0, 0, 4, 4, 1, 4},
        {5, 4, 3, 2, 0, 0, 4, 4, 1, 4},
        {5, 4, 3, 2, 0, 0, 4, 4, 1, 4},
        {5, 4, 3, 2, 0, 0, 4, 4, 1, 4},
        {5, 4, 3, 2, 0, 0, 4, 4, 1, 4},
        {5, 5, 3, 3, 0, 0, 4, 4, 1, 4},
        {5, 5, 3, 3, 0, 0, 4, 4, 1, 4},
        {5, 5, 4, 3, 2, 0, 4, 4, 2, 4},
        {5, 5, 4, 3, 2, 0, 4, 4, 2, 4},
        {5, 5, 4, 3, 2, 0, 4, 4, 2, 4},
        {5, 5, 4, 3, 2, 0, 4, 4, 2, 4},
        {5, 5, 4, 4, 2, 2, 4, 4, 2, 4},
        {5, 5, 4, 4, 2, 2, 4, 4, 2, 4},
        {5, 5, 5, 4, 3, 2, 4, 4, 2, 4},
        {5, 5, 5, 4, 3, 2, 4, 4, 2, 4},
        {5, 5, 5, 4, 3, 2, 5, 5, 2, 5},
        {5, 5, 5, 4, 3, 2, 5, 5, 2, 5},
        {5, 5, 5, 5, 3, 3, 5, 5, 2, 5},
        {5, 5, 5, 5, 3, 3, 5, 5, 2, 5},
        {5, 5, 5, 5, 4, 3, 5, 5, 3, 5},
        {5, 5, 5, 5, 4, 3, 5, 5, 3, 5},
        {5, 5, 5, 5, 4, 3, 5, 5, 3, 5},
        {5, 5, 5, 5, 4, 3, 5, 5, 3, 5},
        {5, 5, 5, 5, 4, 4, 5, 5, 3, 5},
        {5, 5, 5, 5, 4, 4, 5, 5, 3, 5},
        {5, 5, 5, 5, 5, 4, 5, 5, 3, 5},
        {5, 5, 5, 5, 5, 4, 5, 5, 3, 5},
        {5, 5, 5, 5, 5, 4, 5, 5, 3, 5},
        {5, 5, 5, 5, 5, 4, 5, 5, 3, 5},
        {5, 5, 5, 5, 5, 5, 5, 5, 3, 5},
        {5, 5, 5, 5, 5, 5, 5, 5, 3, 5}
    };
}
