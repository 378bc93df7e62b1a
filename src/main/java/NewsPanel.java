/*
 * A clickable news badge that draws an animated background and, while there are unread items,
 * blinks an alert icon and an unread counter over it. Clicking hides the badge and switches to the
 * news list scene. The counter text is rebuilt from engine.countUnread() in paint during the first
 * 100 of every 1250 clock units, and in render at least 30000 units after the last refresh. render
 * shifts the graphics origin to the layout position around paint.
 */
import javax.microedition.lcdui.Graphics;

public final class NewsPanel extends Component implements Paintable, Clickable {

  private int lastRefreshTime = 0;
  private GImage alertIcon;
  private AnimatedImage background;
  private WrappedText counterLabel;

  public final void onClick(int x, int y) {
    GameThread.instance.logMessage("EVENT_OPEN_NEWS triggered");
    resetState();
    setVisible(false);
    // The cast holds only if the scene registered under this id is a NewsListScreen.
    NewsListScreen wnd = (NewsListScreen) canvas.findScene("ID_WINDOW_NEWS");
    wnd.onShow(false);
    canvas.setCurrentScene(wnd);
  }

  public final void paint(Graphics g) {
    int rb;
    // Time slot of 1250: the counter refreshes in the first 100 of it, and the alert blinks on
    // above 500 when engine.countUnread() is non-zero.
    if ((rb = GameClock.now() % 1250) < 100) {
      updateCounter(GameThread.engine.countUnread());
    }
    background.draw(g, 0, 0, 0);
    if (rb > 500 && GameThread.engine.countUnread() != 0) {
      // The icon sits at 80% of the background width and 75% of its height; a 100 x 60 background
      // puts it at (80, 45).
      alertIcon.draw(g, (int)(background.getWidth() * 0.8F), (int) (background.getHeight() * 0.75F), 0);
      counterLabel.setPosition(Theme.getInstance().getCounterX(), Theme.getInstance().getCounterY());
      counterLabel.paint(g);
    }
  }

  public final void render(Graphics g, int layer) {

    if (GameClock.elapsedSince(lastRefreshTime) >= 30000) {
      lastRefreshTime = GameClock.now();
      updateCounter(GameThread.engine.countUnread());
    }

	
    // Translating lets paint draw at (0, 0); translating back restores the origin for whatever is
    // drawn after this panel.
    g.translate(layout.x, layout.y);
    paint(g);
    g.translate(-layout.x, -layout.y);
  }

  public NewsPanel(String id, SceneCanvas canvas) {
    layout.name = id;
    super.canvas = canvas;
    // The background must load before setSize, since the panel takes its size from it.
    background = AnimatedImage.load(9, 0);
    setSize(background.getWidth(), background.getHeight());
    alertIcon = AnimatedImage.load(10, 0);
    // Builds the label once at zero so paint always has a counter object before the first refresh.
    updateCounter(0);
    events.addListener("CLICK", new PointerMessageHandler(this));

  }

  public final void onSizeChanged(int x, int y) {}

  /**
   * Each call replaces the label with a new WrappedText holding the count as decimal text.
   */
  public final void updateCounter(int unreadCount) {
    counterLabel =
        new WrappedText(
            String.valueOf(unreadCount),
            FontFactory.getFont(Theme.getInstance().getLogoCounterFontPath()),
            26,
            25,
            16,
            16,
            96);
  }
}
