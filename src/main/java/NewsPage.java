/*
 * Detail view of one NewsItem: a title, an optional image, the body text, optional buy and demo
 * UrlButtons, an optional set of icons shown in turn, and a back button, all over a tiled
 * background. layout builds the widgets, places the children and estimates the positions. Each
 * paint then recomputes the positions from the current image and body heights, places the button
 * and back children again at those positions, and asks the parent to resize when the measured
 * height differs. The y fields carry positions from layout into paint and from one frame to the
 * next.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class NewsPage extends Component implements Paintable
{
	/**
	 * Null when the item has no icon path. Otherwise one image per icon number, each shown for one
	 * second in turn.
	 */
	private GImage[] icons;
	private GImage image;
	private GImage tile;
	private NewsItem item;
	private int bodyY;
	private WrappedText titleText;
	private WrappedText bodyText;
	private int imageY;
	/**
	 * Bottom of the back button plus 4. paint compares it with the current height.
	 */
	private int measuredHeight;
	private int buttonsY;
	private int iconY;
	private int demoButtonY;
	private int backButtonY;
	private UrlButton buyButton;
	private UrlButton demoButton;
	private LayoutItem newsListButton;
	/**
	 * Time in milliseconds at which the current icon cycle started.
	 */
	private long lastSwitchTime;
	
	public final void paint(Graphics g){
		// Sizing uses the measuredHeight set by the previous paint, so the page height follows
		// its content one frame late; it is never shorter than the screen.
		int pageHeight = Math.max(measuredHeight, canvas.getHeight());
		if (height != pageHeight) parent.layout(parent.width, pageHeight);
		
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		// Tiles the background from y 0 in steps of the tile height until the page is covered.
		for (int tileY = 0; tileY < height; tileY += tile.getHeight()){
		  tile.draw(g, 0, tileY, 0);
		}
		
		titleText.paint(g);
		if (image != null) {
		  // Centred horizontally, and placed at x 0 when the image is wider than the page.
		  int imageX = Math.max(0, (width - image.getWidth())/2);
		  image.draw(g, imageX, imageY, 0);
		}
		
		// Recomputed on every frame from the current image height, and the body text is moved
		// there.
		bodyY = imageY + (image == null ? 0 : image.getHeight()) + 4;
		bodyText.setPosition(14, bodyY);
		bodyText.paint(g);
		buttonsY = bodyY + bodyText.getHeight() + 20;
		
		int buyX;
		int demoX;
		// Example: at width 480, buyX is 24 and demoX is 24 + 216 = 240, so the two buttons share
		// one row.
		if (width > 432){
		  // Wide screen: buttons side by side, centred
		  buyX = (width - 432)/2;
		  if (buyButton != null){
		  	// The demo button takes the second slot only when there is a buy button; otherwise it
		  	// takes the first.
		  	demoX = buyX + 200 + 16;
		  }
		  else {
		  	demoX = buyX;
		  }
		  demoButtonY = buttonsY;
		}
		else {
			demoX = 15;
			buyX = 15;
			if (buyButton != null){
				// On narrow screens the demo button goes below the buy button, 38 + 16 pixels
				// lower.
				demoButtonY = buttonsY + 38 + 16;
			}
			else {
				demoButtonY = buttonsY;
			}
		}
		// Only buttons that are already children are placed again. Each one is removed first so
		// that its name is not added twice.
		if (findComponent("BTN_BUY") != null){
		  removeChild("BTN_BUY");
		  place("BTN_BUY", buyButton, buyX, buttonsY);
		}
		if (findComponent("BTN_DEMO") != null){
		  removeChild("BTN_DEMO");
		  place("BTN_DEMO", demoButton, demoX, demoButtonY);
		}
		
		// Animated icons, switching to the next one every second
		iconY = demoButtonY + 34 + 12;
		if (icons != null){
		  // The tallest icon decides how far down the back button goes.
		  int iconHeight = icons[0].getHeight();
		  for (int i = 1; i < icons.length; i++){
		  	iconHeight = Math.max(iconHeight, icons[i].getHeight());
		  }
		  backButtonY = iconY + iconHeight + 8;
		  Calendar calendar;
		  long currentTime = (calendar = Calendar.getInstance()).getTime().getTime();
		  long elapsed = currentTime - lastSwitchTime;
		  // Once a full cycle has passed, a new cycle starts. Example: with 3 icons and 7400 ms
		  // elapsed, 7400 % 3000 = 1400, so frame 1 is shown. This also covers the first paint,
		  // when lastSwitchTime is still 0.
		  if (elapsed >= (1000*icons.length)){
		    lastSwitchTime = currentTime;
		    elapsed %= (long)(1000*icons.length);
		  }
		  
		  // elapsed is now below 1000 times the icon count, so the frame index is always in range.
		  int frame = (int)(elapsed / 1000);
		  int iconX = Math.max(0, (width - icons[frame].getWidth())/2);
		  icons[frame].draw(g, iconX, iconY, 0);
		}
		else {
			backButtonY = iconY + 8;
		}
		
		// Back button
		removeChild("BACK");
		place("BACK", newsListButton, 16, backButtonY);
		measuredHeight = backButtonY + 40 + 4;
	}
	
	public NewsPage(NewsItem item){
		this.item = item;
		tile = AnimatedImage.load(6, 0);
	}
	
	/**
	 * Builds the title, image, body text and buttons, places the children, and sets the first
	 * guess of measuredHeight that paint later corrects.
	 */
	public final void layout(int w, int h){
		width = w;
		height = h;
		
		BitmapFont h1Font = FontFactory.getFont("YCHeadlineRed/1");
		FontFactory.getFont("YCDate/1");
		BitmapFont bodyFont = FontFactory.getFont("YCMain/1");
		BitmapFont buttonFont = FontFactory.getFont("Droid_Sans_w/Droid Sans_w");
		
		String s;
		// Uses fallbackTitle when the item has no title.
		if (item.title != null){
		  s = item.title;
		}
		else {
			s = item.fallbackTitle;
		}
		int h1TextHeight = WrappedText.measureTextHeight(s, h1Font, width);
		titleText = new WrappedText(s, h1Font, 16, 10, width, h1TextHeight + 10, 2);
		if (item.imagePath != null && !item.imagePath.equals("")){
		  image = LazyImage.create(item.imagePath, item.imageActivePath, 128, 40);
		}
		imageY = h1TextHeight + 10 + 8;
		
		bodyY = imageY + (image == null ? 0 : image.getHeight()) + 4;
		// The body box is 16 pixels narrower than the page and 16 pixels taller than the measured
		// text.
		int bodyTextHeight = 16 + WrappedText.measureTextHeight(item.text, bodyFont, width - 16);
		bodyText = new WrappedText(item.text, bodyFont, 14, bodyY, width - 16, bodyTextHeight, 2);
		buttonsY = bodyY + bodyTextHeight + 20;
		
		int buttonsHeight = 38;
		// Both buttons are rebuilt on each layout and stay null when their label is null or empty.
		// paint checks buyButton to choose the demo button's slot.
		buyButton = null;
		if (item.buyLabel != null && !item.buyLabel.equals("")){
		  buyButton = new UrlButton(202, 34, AnimatedImage.load(0, 0), AnimatedImage.load(1, 0), AnimatedImage.load(2, 0), new WrappedText(item.buyLabel, buttonFont, 26, 7, 154, 30, 32), AnimatedImage.load(3, 0), 8, -15, item.buyLink);
		}
		demoButton = null;
		if (item.demoLabel != null && !item.demoLabel.equals("")){
		  demoButton = new UrlButton(202, 34, AnimatedImage.load(0, 0), AnimatedImage.load(1, 0), AnimatedImage.load(2, 0), new WrappedText(item.demoLabel, buttonFont, 16, 2, 154, 30, 96), AnimatedImage.load(4, 0), 0, -17, item.demoLink);
		}
		
		// The side-by-side layout here starts at widths above 432, as in paint.
		if (width > 432){
			int buyX = (width - 432)/2;
			if (buyButton != null){
			  place("BTN_BUY", buyButton, buyX, buttonsY);
			}
			demoButtonY = buttonsY;
			int demoX = buyX + 200 + 16;
			if (demoButton != null){
			  place("BTN_DEMO", demoButton, demoX, buttonsY);
			}
		}
		else {
			if (buyButton != null){
			  place("BTN_BUY", buyButton, 15, buttonsY);
			  demoButtonY = buttonsY + 38 + 16;
			}
			else {
				demoButtonY = buttonsY;
			}
			if (demoButton != null){
			  place("BTN_DEMO", demoButton, 15, demoButtonY);
			}
			// 88 is 38 for the buy button plus the 16 gap plus 34 for the demo button.
			buttonsHeight = 88;
		}
		
		if (item.iconPath != null && !item.iconPath.equals("")){
		  // Each '#' in both icon paths is replaced by the first digit of the 1-based icon number.
		  icons = new GImage[item.iconCount];
		  for (int i = 0; i < item.iconCount; i++){
		    // '#' in the icon paths is replaced by the icon number
		    char digit = String.valueOf(i + 1).charAt(0);
		    String iconPath = item.iconPath.replace('#', digit);
		    String iconActivePath = item.iconActivePath.replace('#', digit);
		    icons[i] = LazyImage.create(iconPath, iconActivePath, 32, 32);
		  }
		  iconY = buttonsY + buttonsHeight + 12;
		  backButtonY = iconY + icons[0].getHeight() + 8;
		}
		else {
			backButtonY = iconY + 8;
		}
		// The back button is 80x40, and the same 40 is added to measuredHeight.
		newsListButton = new LayoutItem(80, 40, AnimatedImage.load(0, 0), AnimatedImage.load(1, 0), AnimatedImage.load(2, 0), new WrappedText("Назад", buttonFont, 4, 2, 56, 30, 96));
		
		place("BACK", newsListButton, 16, backButtonY);
		measuredHeight = backButtonY + 40 + 4;
	}
}
