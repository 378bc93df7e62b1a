/*
 * Backdrop screen that also draws an icon at a fixed offset and then an optional overlay. paint
 * calls the superclass first, so the icon and overlay appear above its output.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget extends BackdropScreen implements Paintable, Clickable {
    private GImage icon;
    private int iconX;
    private int iconY;

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        // icon must not be null, since draw is called without a check.
        this.icon.draw(graphics, this.iconX, this.iconY, 0);
        if(this.overlay != null) {
            this.overlay.paint(graphics);
        }
    }
    
    public Widget(int width, int height, GImage normal, GImage focused, GImage pressed, WrappedText label, GImage icon, int iconX, int iconY) {
        super(width, height, normal, focused, pressed, label);
        this.icon = icon;
        this.iconX = iconX;
        this.iconY = iconY;
    }
}
