/**
 * Widget that asks the MIDlet platform to open its stored URL when clicked, logging a message if
 * the request throws.
 */
public final class UrlButton extends Widget {
   private String url;

   public final void onClick(int x, int y) {
      try {
         GameThread.midlet.platformRequest(this.url);
      } catch (Exception exc) {
          GameThread.instance.logMessage("UrlButton::onClick: cannot connect to " + this.url);
      }

   }

   public UrlButton(int width, int height, GImage normal, GImage focused, GImage pressed, WrappedText label, GImage icon, int iconX, int iconY, String url) {
      // The size passed to Widget is always 202 by 34, whatever width and height are given.
      super(202, 34, normal, focused, pressed, label, icon, iconX, iconY);
      this.url = url;
   }
}
