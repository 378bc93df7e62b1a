import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's canvas and controller: start-up, game loop, menus, levels, sound and saved progress.
 * Other classes read and write its static state directly.
 */
public class MathUtil extends GameCanvas implements Runnable {

    // ===== lifecycle =====
    public static boolean destroyed = false;
    public static boolean suspended = false;
    public static Object encodedData = new byte[0];
    public static int gameState = 0;
    public static boolean showOverlay = false;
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
    public static int currentLevel = -1;
    public static int selectedItem = -1;
    public static int[] itemIds;
    public static boolean compactMenu = false;
    public static boolean menuLocked = false;
    public static boolean hideAll = false;
    public static boolean showAll = false;
    public static boolean featureEnabled = false;
    public static int[] slotStates = new int[] {4, 4, 4, 4, 4, 0, 0};
    public static int[] flags = new int[] {1, -1, -1, 1};
    public static int[] options = new int[3];
    public static boolean optionSupported = false;
    public static int optionIndex = 0;
    public static int tabGroupLeft = 0;
    public static int tabGroupRight = 0;
    public static int langCount = 1;
    public static MenuEntry[] entries = new MenuEntry[] {new MenuEntry("", "")};
    public static int entryIndex = 0;
    public static int lineGap = 0;
    public static int[] badgeRect = new int[4];
    public static int blinkTick = 0;
    public static int screenType = 0;
    public static int shareMode = 0;
    public static int pendingScreen = -1;
    public static int offerIndex = 0;
    public static int[] offerStates = new int[10];
    public static int[] offerValues = new int[2];

    // ===== level dialogs =====
    public static int focusedButton = -1;
    public static int infoEntity = -1;
    public static boolean messageShown = false;
    public static int messageType = 0;
    public static boolean promoShown = false;
    public static int promoType = 0;
    public static boolean plainDialog = false;
    public static PendingAction pendingAction;
    public static boolean menuOnResume = false;
    public static boolean gameActive = false;

    // ===== progress =====
    public static int[] achievementFlags = new int[18];
    public static int[] statCounters = new int[10];
    public static int[] levelResults = new int[48];
    public static int totalScore = 0;
    public static int[][] upgradeProgress = new int[6][2];
    public static int[] tutorialSeen = new int[32];
    public static int[] boughtBoosts = new int[4];
    public static int[] buildState = new int[] {-1, 0, 0};
    public static int[] slotFlags = new int[7];

    // ===== trial / licence / SMS =====
    public static String trialKey = "TRIAL";
    public static String[] counterKeys = new String[] {trialKey};
    public static Hashtable counterValues = new Hashtable();
    public static int trialLimit = 36000;
    public static int maxCounter = 36000;
    public static boolean trackRemaining = true;
    public static long remainingTime = Long.MAX_VALUE;
    public static String[] accountInfo;
    public static String[] accountTemplates = new String[] {"T149", "T150", "T151", "T152"};
    public static int smsMode = 0;
    public static int smsIndex = 0;
    public static SmsNumber[] smsNumbers = new SmsNumber[0];
    public static String defaultSmsNumber = "";

    // ===== instance =====
    public boolean freeSlot = false;
    public GameScreen gameView;
    public Image backgroundCache;
    private final gameMIDlet midlet;

    public MathUtil(gameMIDlet midlet) {
        this.midlet = midlet;
    }

    public static void init() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stopGame() {
    }

    public void run() {
    }

    public void setState(int state) {
        gameState = state;
    }

    public boolean isAchievementQueued(int id) {
        return false;
    }

    public void queueAchievement(int id) {
    }

    public static boolean matches(Object obj) {
        return obj == gameMIDlet.instance;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private static final java.util.Random random = new java.util.Random();

    public static int randomBelow(int n) {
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

    public static void paintPopup(Graphics g) {
    }

    /**
     * Plays sound id on the shared player; looped sounds are level music (needs music on),
     * others are jingles (need sound on).
     */
    public static void playSound(int id, boolean loop) {
        stopSound();
        if (!soundEnabled || loop && !musicEnabled || id < 0 || id >= soundFiles.length) {
            return;
        }
        try {
            soundPlayer = createPlayer(soundFiles[id]);
            if (soundPlayer != null) {
                soundPlayer.setLoopCount(loop ? -1 : 1);
                soundPlayer.start();
            }
        } catch (Exception e) {
            stopSound();
        }
    }

    public static void stopSound() {
        if (soundPlayer != null) {
            try {
                soundPlayer.stop();
            } catch (Exception e) {
            }
            soundPlayer.close();
            soundPlayer = null;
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
            String type = path.endsWith(".wav") ? "audio/x-wav" : path.endsWith(".amr") ? "audio/amr" : "audio/midi";
            Player p = Manager.createPlayer(in, type);
            p.realize();
            return p;
        } catch (Throwable e) {
            return null;
        }
    }

    public static void saveProgress() {
    }

    public static String deviceId() {
        return "";
    }

    public static int[] placePopup(int ax, int ay, int w, int h) {
        return new int[5];
    }

    public static int[] arrowOffset(int tick, int dir) {
        return new int[2];
    }
}
