/*
 * Paints a horizontal bar from a tiled middle image and two end caps, with an optional text
 * overlay, and forwards clicks through a PointerMessageHandler.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BackdropScreen extends TextButton implements Paintable, Clickable {

	
	private GImage leftCap;
	private GImage middleTile;
	private GImage rightCap;
	public WrappedText overlay;
	
	
	public void paint(Graphics g) {
		
		// Tiles run from x 0 while they start before the right cap; the caps are drawn after, over
		// the tile ends.
		for(int i = 0; i < width - rightCap.getWidth(); i += middleTile.getWidth()) {
			middleTile.draw(g, i, 0, 0);
		}
		
		leftCap.draw(g, 0, 0, 0);
		rightCap.draw(g, width - rightCap.getWidth(), 0, 0);
		
		if(overlay != null) {
			overlay.paint(g);
		}
		
	}
	
	
	public BackdropScreen(int x, int y, GImage l, GImage m, GImage r, WrappedText text) {
		
		 super(x, y, "");
		 
		 leftCap = l;
		 middleTile = m;
		 rightCap = r;
		 
		 overlay = text;
		 
		 events.addListener("CLICK", new PointerMessageHandler(this));
	}
}
