/*
 * MIDlet entry point. The first startApp reads the version (default "1.0"), turns
 * MathUtil.encodedData from bytes into a String, creates and initialises the game screen, loads
 * saved progress and shows the screen; every startApp then resumes it. destroyApp runs its cleanup
 * only once, guarded by MathUtil.destroyed, but always calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {

    public static String appVersion;
    private static boolean firstStart = true;
    public static gameMIDlet instance;
    public static MathUtil gameScreen;

    public gameMIDlet() {
        instance = this;
    }

    public void startApp() {
        if (firstStart) {
            if ((appVersion = getAppProperty("MIDlet-Version")) == null) {
                appVersion = "1.0";
            }
            firstStart = false;
            MathUtil.encodedData = new String((byte[]) MathUtil.encodedData);
            gameScreen = new MathUtil(instance);
            MathUtil.init();
            ProgressStore.load();
            Display.getDisplay(this).setCurrent(gameScreen);
        }
        gameScreen.resume();
    }

    public void pauseApp() {
        // Pausing is skipped after destruction, while suspended, or before the screen exists.
        if(!MathUtil.destroyed && !MathUtil.suspended && gameScreen != null)
        {
            gameScreen.pause();
            notifyPaused();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (!MathUtil.destroyed) {
            MathUtil.destroyed = true;
            ProgressStore.saveAndClose();
            ShareMenu.release(true);
            if (GameScreen.lastSaveTime < 0) {
                gameScreen.stopGame();
            }
            if (MathUtil.soundPlayer != null) {
                MathUtil.soundPlayer.deallocate();
                MathUtil.soundPlayer.close();
            }
            MathUtil.soundPlayer = null;
            if (MathUtil.musicEnabled) {
                Music.stop();
            }
            System.gc();
        }
        notifyDestroyed();
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            // Comparison is delegated to MathUtil.matches; if that throws, the default identity
            // comparison is used.
            return MathUtil.matches(obj);
        } catch (Exception _ex) {
            return super.equals(obj);
        }
    }

}
