/*
 * Wraps a MIDP Image and forwards drawing and size queries to it; subclasses such as AnimatedImage
 * override these methods to draw something else. Images come either from PNG resources under
 * /yourcraft/images/ or from an ARGB pixel array.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Loaded bitmap. */
public class GImage {

  /**
   * Loaded once when the class initialises; if this resource is missing, loadImage falls back to
   * noImage, which is still null at that moment, so it stays null.
   */
  private static GImage noImage = loadImage("no_image");


  public Image image = null;

  private static GImage loadImage(String fileName) {
    String fullUrl = new StringBuffer().append("/yourcraft/images/").append(fileName).toString();
    GImage img = null;
    try {
      
		img = new GImage();
		img.image = Image.createImage(new StringBuffer().append(fullUrl).append(".png").toString());
    } catch (IOException io_exception) {
	

		
      GameThread.instance.logMessage(new StringBuffer().append("GImage: \"").append(fullUrl).append("\" not found").toString());		
      // A missing file is logged and replaced by the shared placeholder rather than raising an
      // error.
      img = noImage;
 
	
    }

    return img;
  }
  public static GImage fromRgb(int w, int h, int[] rgb) {
    GImage result = new GImage();
    // The true flag makes the alpha byte of each pixel count.
    result.image = Image.createRGBImage(rgb, w, h, true);
    return result;
  }
  
  public void draw(Graphics g, int x, int y, int anchor) {
    g.drawImage(image, x, y, anchor);
  }

  public void drawRegion(
      Graphics g, int x, int y, int w, int h, int anchor, int destX, int destY, int flags) {
    g.drawRegion(image, x, y, w, h, anchor, destX, destY, flags);
  }
  
    public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }
  
    /**
     * The whole image is always read, row by row with a scan length equal to its width, into an
     * array of width * height; the arguments do not select a region.
     */
    public final int[] getRgb(int x, int y, int w, int h) {
    int width = getWidth();
    int height = getHeight();
    int pixels[] = new int[width * height];
    image.getRGB(pixels, 0, getWidth(), 0, 0, width, height);
    return pixels;
  }

}
