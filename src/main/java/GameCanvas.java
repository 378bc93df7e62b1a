/*
 * Runs a full-screen MIDP canvas that paints the scene, then an overlay and a popup when the
 * MathUtil flags ask for them, and passes resize and visibility changes on to Layout and the game
 * screen. drawScene and the key handlers do nothing here. The static fields hold a 640×360 design
 * size, offsets and a level mode that other code reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas {

    public static int designWidth = 640;
    public static int designHeight = 360;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int levelMode = 2;
    public static boolean fullScreenEnabled = true;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        drawScene(g);
        if (MathUtil.showOverlay) {
            Overlay.paint(g);
        }
        if (MathUtil.showPopup) {
            MathUtil.paintPopup(g);
        }
    }

    public void drawScene(Graphics g) {
    }

    public final void refresh() {
        repaint();
        // serviceRepaints blocks until the queued paint has run, so refresh returns only after the
        // frame has been drawn.
        serviceRepaints();
    }

    public static boolean openPlatformUrl(String url) {
        boolean opened = false;
        try {
            // Any exception from the cast or the request is swallowed and reported as false.
            opened = ((MIDlet) gameMIDlet.instance).platformRequest(url);
        } catch (Exception ignored) {}
        return opened;
    }

    public void sizeChanged(int width, int height) {
        // Resizes that arrive while gameState is 0 are ignored.
        if (MathUtil.gameState != 0) {
            Layout.onResize(width, height);
        }
    }

    public void keyPressed(int keyCode) {}

    public void keyReleased(int keyCode) {}

    /**
     * Pauses the game and marks it hidden, so that it redraws its background on resume.
     */
    protected void hideNotify() {
        if (gameMIDlet.gameScreen != null) {
            gameMIDlet.gameScreen.pause();
            gameMIDlet.gameScreen.wasHidden = true;
        }
    }

    protected void showNotify() {
        // Unlike hideNotify, this does not check gameScreen for null.
        gameMIDlet.gameScreen.resume();
    }

    public static void setScreen(Displayable screen) {
        Display.getDisplay(gameMIDlet.instance).setCurrent(screen);
    }
}
