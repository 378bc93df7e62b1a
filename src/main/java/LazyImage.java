/*
 * Wraps an image that downloads in the background and shows a looping placeholder animation until
 * it arrives. create enqueues the instance with Downloader, whose thread later calls store with
 * the bytes. A state field picks the behavior: 0 (no url) draws nothing and reports size 0, 1
 * draws the placeholder and reports the requested size, and 2 draws and sizes the real image.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A special class that provides "lazy-loaded" image behavior.
 */
public final class LazyImage extends GImage implements Storable {

	
	/**
	 * Image URL; a non-empty value is what makes the constructor start in state 1 instead of 0.
	 */
	private String url;
	private String cacheKey;
	private int width;
	private int height;
	
	private int state;
	
	private static AnimatedImage animator = AnimatedImage.load(7, 0);
	private long lastFrameTime = 0;
	
	
	public final String getUrl() {
		return url;
	}
	
	
	public final String getPath() {
		return cacheKey;
	}
	
	
	/** 
	 * Creates a new, lazy-loaded image, enqueues it in the downloader to fetch and draws
	 * a placeholder image until the real one is downloaded.
	 */
	public static LazyImage create(String url, String cacheKey, int width, int height) {
		
		LazyImage img = null;
		Downloader.enqueue(img = new LazyImage(url, cacheKey, width, height));
		
		return img;
	}
	
	
	public final void store(byte[] data, String message) {
		
		// A null body or a message not starting with "Ok" leaves state 1, so the placeholder keeps
		// animating; an undecodable image does the same.
		if(data != null && message.startsWith("Ok")) {
			
			GameThread.instance.logMessage("Img(" + cacheKey + ") dl: " + message);
			
			try {
				synchronized(this) {
					super.image = Image.createImage(data, 0, data.length);
					state = 2;
				}
			}
			catch(Exception e) {
				GameThread.instance.logMessage("DlImg::onDlCmplt: invalid image received (" + cacheKey + ", " + url + " " + e.getMessage());
			}
			
		} else {
			GameThread.instance.logMessage("Img(" + cacheKey + ") dl: failed/" + message);
		}
	}
	
	
	public final void draw(Graphics g, int x, int y, int anchor) {
		
		switch(state) {
			
			case 0:
				break;
				
			case 1:
				drawAnimated(g, x, y, anchor);
				break;
			
			case 2:
				super.draw(g, x, y, anchor);
				break;
		}
	}
	
	
	public final void drawRegion(Graphics g, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		
		switch(state) {
			
			case 0:
				break;
				
			case 1:
				drawAnimated(g, x_dest, y_dest, anchor);
				break;
			
			case 2:
				super.drawRegion(g, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
				break;
		}
	}
	
	
	private void drawAnimated(Graphics g, int x, int y, int anchor) {
		
		long delta, current;
		Calendar cal = Calendar.getInstance();
		
		current = cal.getTime().getTime();
		delta = current - lastFrameTime;
		
		// the placeholder animation loops every 1200 ms, 100 ms per frame
		if(delta >= 1200L) {
			
			// Moves the loop start forward by whole periods. With lastFrameTime 1000 and current
			// 3500, delta is 2500, lastFrameTime becomes 3400 and frame 1 is drawn.
			lastFrameTime = current - delta % 1200L;
			delta = delta % 1200L;
			
		}
		
		animator.drawFrame(g, x, y, (int)(delta / 100L));
	}
	
	
	private LazyImage(String url, String cacheKey, int width, int height) {
		
		this.url = url;
		this.cacheKey = cacheKey;
		this.width = width;
		this.height = height;
		
		state = 0;
		
		// A null or empty url never reaches state 1, so such an image stays blank.
		if(this.url != null && this.url.length() > 0) {
			state = 1;
		}
	}
	
	
	public final int getWidth() {
		
		int w = 0;
		
		switch(state) {
			
			case 1:
				w = width;
				break;
				
			case 2:
				w = super.getWidth();
				break;
		}
		
		return w;
	}
	
	
	public final int getHeight() {
		
		int h = 0;
		
		switch(state) {
			
			case 1:
				h = height;
				break;
				
			case 2:
				h = super.getHeight();
				break;
		}
		
		return h;
	}
}
