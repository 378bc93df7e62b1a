/**
 * Relayout after the screen size changes outside the main menu.
 */
public class Layout {

    public static void onResize(int width, int height) {
        // Centres the design area. A 360-wide screen with a design width of 240 gives an offset of
        // 60.
        GameCanvas.offsetX = (width - GameCanvas.designWidth) >> 1;
        GameCanvas.offsetY = (height - GameCanvas.designHeight) >> 1;
        if (gameMIDlet.gameScreen != null) {
            gameMIDlet.gameScreen.backgroundCache = null;
        }
    }
}
