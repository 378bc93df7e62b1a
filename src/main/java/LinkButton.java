import javax.microedition.lcdui.Graphics;

/**
 * One clickable news-list entry. In its collapsed state it shows a title row
 * and icon; in its expanded state it also shows the full description and, when
 * the entry has a link, an animated badge.
 *
 * <p>Clicking the button toggles expansion. On an expanded button a click in
 * the lower right area opens the link URL instead. The height and background
 * colour animate over 750 milliseconds.</p>
 */
public final class LinkButton extends Component implements Paintable, Clickable {

	/** True while the background fades after the entry was first opened. */
	private boolean highlighted;
	private boolean expanded;
	private int expandProgress;
	private int colorProgress;
	private int startTime;
	/* icon at left */
	private GImage icon;
	/* title line */
	private WrappedText titleLabel;
	/* full description shown when expanded */
	private WrappedText descLabel;
	private NewsItem item;
	/* animated link badge under the description */
	private AnimatedImage badge;
	/** Height of a collapsed entry. */
	private static int headerHeight = 60;
	/** Background of entries already opened. */
	private static int activeColor = 0xffffffff;
	/** Background of entries not opened yet. */
	private static int normalColor = Theme.getDefaultColor();

	/**
	 * Toggles expansion on click and refreshes the logo counter; on an expanded
	 * entry, a click in the lower right area opens the link URL instead.
	 */
	@Override
	public final void onClick(int px, int py) {
		if (this.expanded) {
			// The link opens only from the lower right area: the right third of the width and the
			// lower half of the height, and only with a non-empty URL.
			if (px >= 2 * super.width / 3) {
				if (py >= this.height / 2 && this.item.url != null && this.item.url.length() > 0) {
					try {
						GameThread.midlet.platformRequest(this.item.url);
						return;
					} catch (Exception e) {
						GameThread.instance.logMessage(new StringBuffer().append("UrlButton::onClick: cannot connect to ").append(this.item.url).toString());
						return;
					}
				}
				if (py >= this.height / 2 && this.item.hasPage()) {
					((NewsListScreen) this.parent).openNewsPage(this.item);
					return;
				}
			}
		}
		this.expanded = !this.expanded;
		this.expandProgress = 0;
		this.colorProgress = 0;
		this.startTime = GameClock.now();
		// The first open marks the item read (and stores it) and starts the background fade from
		// the unread colour to the read colour.
		if (!this.item.read) {
			this.highlighted = true;
			this.item.read = true;
			GameThread.engine.markRead(this.item.id);
		}
		NewsPanel logo = (NewsPanel) this.parent.canvas.findScene("ID_WINDOW_LOGO");
		logo.updateCounter(GameThread.engine.countUnread());
	}

	@Override
	public final void paint(Graphics g) {
		int y = headerHeight - 6;
		int bw = this.badge == null ? 0 : this.badge.getWidth();
		int bh = this.badge == null ? 0 : this.badge.getHeight();
		int bx = super.width - bw - 10;
		int by = y + this.descLabel.getTextHeight() + 4;
		int extraHeight = (this.descLabel.getTextHeight() + 4) + bh;
		// Height animates over 750 ms between the collapsed height and collapsed plus description
		// and badge height; halfway through expanding with 100 extra pixels gives 60 + 50 = 110.
		if (this.expandProgress < 750) {
			this.expandProgress = Math.min(GameClock.elapsedSince(this.startTime), 750);
			if (this.expanded) {
				this.height = headerHeight + this.expandProgress * extraHeight / 750;
			} else {
				this.height = headerHeight + (750 - this.expandProgress) * extraHeight / 750;
			}
		}
		boolean ef = this.expanded && this.expandProgress == 750;
		int c2 = this.highlighted ? normalColor : activeColor;
		int c1 = activeColor;
		int curColor = c1;
		if (this.colorProgress < 750 && this.highlighted) {
			this.colorProgress = Math.min(GameClock.elapsedSince(this.startTime), 750);
			float percent = (float) this.colorProgress / 750.0F;
			// Linear blend per channel; at 0 ms the colour is fully the unread colour, and at 750
			// ms it is fully the read colour.
			int red = (int) (percent * (float) (c1 >> 16 & 255) + (1.0 - percent) * (float) (c2 >> 16 & 255)) & 255;
			int green = (int) (percent * (float) (c1 >> 8 & 255) + (1.0 - percent) * (float) (c2 >> 8 & 255)) & 255;
			int blue = (int) (percent * (float) (c1 & 255) + (1.0 - percent) * (float) (c2 & 255)) & 255;
			curColor = 0xff000000 | red << 16 | green << 8 | blue;
		} else {
			this.highlighted = false;
			if (this.item.read) {
				curColor = activeColor;
			} else {
				curColor = normalColor;
			}
		}
		g.setColor(curColor);
		g.fillRect(0, 0, super.width, this.height);
		if (this.icon != null) {
			this.icon.draw(g, headerHeight / 2, headerHeight / 2, 3);
		}
		if (this.titleLabel != null) {
			this.titleLabel.paint(g);
		}
		g.setColor(0xffd7d7d7);
		g.drawLine(0, this.height - 2, super.width, this.height - 2);
		g.setColor(0xffc7c7c7);
		g.drawLine(0, this.height - 1, super.width, this.height - 1);
		// Once a collapse animation has ended, the description is not drawn.
		if ((this.expandProgress >= 750) && !ef) {
			return;
		}
		int oclipx = g.getClipX();
		int oclipy = g.getClipY();
		int oclipw = g.getClipWidth();
		int ocliph = g.getClipHeight();
		// Clips to the current animated height so the description and badge are cut while the
		// entry opens or closes.
		g.setClip(0, 0, super.width, this.height);
		g.translate(16, y);
		this.descLabel.paint(g);
		g.translate(-16, -y);
		g.translate(bx, by);
		if (this.badge != null) {
			this.badge.drawFrame(g, 0, 0, GameClock.now() / 80);
		}
		g.translate(-bx, -by);
		g.setClip(oclipx, oclipy, oclipw, ocliph);
	}

	public LinkButton(Component parent, NewsItem item) {
		super(1, 1);
		this.highlighted = false;
		this.expandProgress = 0;
		this.colorProgress = 0;
		this.startTime = 0;
		this.parent = parent;
		this.item = item;
		// Starts with both animations marked finished, so a new entry draws collapsed at once
		// without animating.
		this.expandProgress = 750;
		this.colorProgress = 750;
		setSize(parent.width, headerHeight);
	}

	/** Resizes and re-lays out all text for the given width/height. */
	public final void setSize(int w, int h) {
		super.width = w;
		this.height = h;
		BitmapFont fontHeaderPrint = FontFactory.getFont(Theme.getInstance().getHeadlineRedFontPath());
		BitmapFont fontNormal = FontFactory.getFont(Theme.getInstance().getMainFontPath());
		this.titleLabel = new WrappedText(item.title, fontHeaderPrint, 55, 23, super.width - 75, 17, 2);
		int descHeight = WrappedText.measureTextHeight(this.item.text, fontNormal, super.width - 32);
		this.descLabel = new WrappedText(this.item.text, fontNormal, 0, 0, super.width - 32, descHeight, 2);
		// Requires launch args to be set before an entry is sized.
		String lang = GameThread.instance.launchArgs[1];
		new WrappedText(lang, fontNormal, 0, 0, super.width, 16, 66);
	}

	/** Loads the badge (if there is a URL) and the lazy icon when shown. */
	@Override
	public final void onEnter() {
		this.layout.visible = true;
		if ((this.item.url != null) && (!this.item.url.equals(""))) {
			this.badge = AnimatedImage.load(8, 0);
		}
		AnimatedImage.load(5, 0);
		this.icon = LazyImage.create(this.item.imagePath, this.item.imageActivePath, 32, 35);
	}

	/** Releases the badge and icon. */
	@Override
	public final void onExit() {
		this.layout.visible = false;
		this.badge = null;
		this.icon = null;
	}
}
