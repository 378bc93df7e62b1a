/*
 * Presents one animation entry as a GImage, so code that draws images can draw an animation frame
 * instead; every draw and size query is forwarded to Animations with the stored id and frame. load
 * always sets the frame to 0, so draw, drawRegion, getWidth and getHeight all use frame 0, and
 * only drawFrame picks another frame.
 */
import javax.microedition.lcdui.Graphics;

/** Image backed by a frame of an Animations entry. */
public final class AnimatedImage extends GImage {

  private int animId;
  private int frame;

  /**
   * Only the arguments in the anchor and y positions reach Animations, as the drawing position;
   * the other region values and the flags are not used.
   */
  public final void drawRegion(
      Graphics g, int destX, int destY, int width, int height, int srcX, int anchor, int y, int flags) {
    Animations.drawFrame(g, anchor, y, animId, frame);
  }

  public final void drawFrame(Graphics g, int x, int y, int frameDir) {
    // Single-frame animations always draw frame 0; with 5 frames, frameDir 7 becomes 7 % 4 = 3,
    // while frameDir 4 stays 4 because it is not greater than 4.
    int frameNo = frameDir;
    if (Animations.getFrameCount(animId) == 1) {
      frameNo = 0;
    } else if (Animations.getFrameCount(animId) - 1 < frameDir) {
      frameNo = frameDir % (Animations.getFrameCount(animId) - 1);
    }
    Animations.drawFrame(g, x, y, animId, frameNo);
  }

  public final void draw(Graphics g, int rb, int x, int y) {
    // The second and third arguments become the drawing position.
    Animations.drawFrame(g, rb, x, animId, frame);
  }

  public final int getWidth() {
    return Animations.getBoundsWidth(animId, frame);
  }

  public final int getHeight() {
    return Animations.getBoundsHeight(animId, frame);
  }

  /**
   * frameDir is not used; the image always starts on frame 0, and null is returned if creating it
   * throws.
   */
  public static AnimatedImage load(int id, int frameDir) {
    AnimatedImage frame = null;
    try {
	
      frame = new AnimatedImage();
      frame.animId = id;
      frame.frame = 0;
    } catch (Exception exception) {
      GameThread.instance.logMessage(
          new StringBuffer()
              .append("GImage::loadFromAnimation: \"")
              .append(exception.getMessage())
              .toString());
    }
    return frame;
  }
}
