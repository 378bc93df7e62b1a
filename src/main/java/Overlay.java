import javax.microedition.lcdui.Graphics;

/**
 * The share overlay painted over the scene while MathUtil.showOverlay is set.
 */
public class Overlay {

    /**
     * The overlay consists only of the buttons ShareMenu paints.
     */
    public static void paint(Graphics g) {
        ShareMenu.paintButtons(g);
    }
}
