/*
 * Shows a scrollable list of LinkButton rows made from NewsItem objects, with a close button below
 * a divider and optionally a NewsPage child named NEWS_PAGE on top of the list. paint draws the
 * rows clipped to the area above footerY+18, then the grey footer band and tiled divider when no
 * page is open, then the close button. onClick and scrollBy use the same running sum of row
 * heights minus scrollOffset to map screen y to rows. layout sets footerY and contentY and
 * rebuilds the close button on every call. Every walk over items locks on the Vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class NewsListScreen extends Screen implements Paintable, Clickable
{
	/**
	 * Strip image tiled across the screen at footerY.
	 */
	private GImage divider;
	private BackdropScreen closeButton;
	/**
	 * LinkButton rows in drawing order, top to bottom. setItems can replace this Vector, so each
	 * lock is held on the instance that is current at the time.
	 */
	private Vector items;
	/**
	 * Pixels the list is scrolled up. Row i is drawn at the sum of the heights of the rows above
	 * it minus this value.
	 */
	private int scrollOffset;
	/**
	 * Top of the divider. The list viewport is footerY+18 pixels tall.
	 */
	private int footerY;
	/**
	 * Top of the close button: the divider height plus 4 below footerY.
	 */
	private int contentY;
	private boolean newsPageOpen;
	
	public final void paint(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		int headerHeight = footerY + 18;
		int scrollMax = totalItemsHeight();
		// Keep the scroll position inside the list after it has shrunk
		if (scrollMax > 0 && scrollOffset > 0 && scrollOffset + headerHeight > scrollMax){
		  scrollOffset = Math.max(0, scrollOffset - (headerHeight - (scrollMax - scrollOffset)));
		}
		headerHeight = footerY + 18;
		g.setClip(0, 0, width, headerHeight);
		int offset = -scrollOffset;
		if (items != null){
			synchronized (items){
			  for (int i = 0; i < items.size(); i++){
			  	LinkButton item = (LinkButton)items.elementAt(i);
			  	g.translate(0, offset);
				  item.paint(g);
				  g.translate(0, -offset);
				  offset += item.height;
			  }
			}
		}
		
		int i = width;
		g.setClip(0, 0, i, height);
		// The footer band and divider are drawn only without an open page.
		if (findComponent("NEWS_PAGE") == null){
			g.setColor(-3488829);
			headerHeight = footerY + 18;
			g.fillRect(0, headerHeight, width, height - footerY - 18);
			// Tile the divider across the screen
			for (i = 0; i < width; i += divider.getWidth() - 1){
			  divider.draw(g, i, footerY, 0);
			}
		}
		g.translate(closeButton.layout.x, closeButton.layout.y);
		closeButton.paint(g);
		g.translate(-closeButton.layout.x, -closeButton.layout.y);
	}
	
	/**
	 * Sum of all row heights, which is the full scrollable height. It is 0 when there is no list.
	 */
	private int totalItemsHeight(){
		int itemsHeight = 0;
		if (items != null){
			synchronized (items){
			  LinkButton item;
			  for (int i = 0; i < items.size(); i++) itemsHeight += (item = (LinkButton)items.elementAt(i)).height;
			}
		}
		return itemsHeight;
	}
	
	/**
	 * Returns the index of the row under screen y, or -1. The bounds are inclusive, so a y on the
	 * border between two rows selects the upper row.
	 */
	private int itemIndexAt(int offset){
		int itemOffset = -scrollOffset;
		if (items != null){
			synchronized (items){
			  LinkButton item;
			  for (int i = 0; i < items.size(); i++){
			    item = (LinkButton)items.elementAt(i);
			    if (offset >= itemOffset && offset <= itemOffset + item.height) return i;
			    itemOffset += item.height;
			  }
			  return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Same walk as itemIndexAt, but returns the top of the hit row in screen coordinates, or 0
	 * when no row is hit. onClick subtracts it to make y local to the row.
	 */
	private int itemTopAt(int offset){
		int itemOffset = -scrollOffset;
		if (items != null){
			synchronized (items){
			  LinkButton item;
			  for (int i = 0; i < items.size(); i++){
			    item = (LinkButton)items.elementAt(i);
			    if (offset >= itemOffset && offset <= itemOffset + item.height) return itemOffset;
			    itemOffset += item.height;
			  }
			  return 0;
			}
		}
		return 0;
	}
	
	public final void onClick(int x, int y){
		int offset;
		// Hit test against the close button, with its edges counted inside. Any click outside it
		// goes to a row; x is passed unchanged because rows start at x 0.
		if (closeButton == null || x < closeButton.layout.x || x > closeButton.layout.x + closeButton.width || y < closeButton.layout.y || y > closeButton.layout.y + closeButton.height){
			offset = itemIndexAt(y);
			if (items != null && offset != -1) ((LinkButton)items.elementAt(offset)).onClick(x, y - itemTopAt(y));
		}
		else closeButton.onClick(x - closeButton.layout.x, y - closeButton.layout.y);
	}
	
	/**
	 * Returns false and leaves the list where it is while a page is open. Scrolling down is capped
	 * at the total row height minus the viewport: with rows totalling 400 and footerY 282, the cap
	 * is 100. Scrolling up stops at 0.
	 */
	public final boolean scrollBy(int offset){
		if (newsPageOpen) return false;
		if (offset <= 0) scrollOffset = Math.max(0, scrollOffset + offset);
		else {
			int i = totalItemsHeight() - footerY - 18;
			if (i < 0) i = 0;
			scrollOffset = Math.min(i, scrollOffset + offset);
		}
		return true;
	}
	
	public final void onSizeChanged(int w, int h){
		layout(w, h); 
	}
	
	public NewsListScreen(String name, SceneCanvas parent){
		divider = null;
		closeButton = null;
		scrollOffset = 0;
		newsPageOpen = false;
		layout.name = name;
		canvas = parent;
		// The divider must be loaded before layout, which reads its height.
		divider = AnimatedImage.load(13, 0);
		layout(((Displayable)parent).getWidth(), ((Displayable)parent).getHeight());
		events.addListener("CLICK", new PrimaryMessageHandler(this));
	}
	
	/**
	 * Sizes the screen from the bottom up: footerY = h - close button height - 4 - divider height.
	 * It rebuilds the close button with launchArgs[0] as its label. An open page is laid out at
	 * w-54, matching its x of 27 on both sides. Otherwise every row is laid out at width w and
	 * height 60.
	 */
	public final void layout(int w, int h){
		width = w;
		height = h;
		contentHeight = h;
		
		BitmapFont font = FontFactory.getFont(Theme.getInstance().getMainFontPath());
		int bgHeight = AnimatedImage.load(1, 0).getHeight();
		int dividerHeight = divider.getHeight();
		footerY = h - bgHeight - 4 - dividerHeight;
		
	  contentY = footerY + dividerHeight + 4;
	  
	  String label = GameThread.instance.launchArgs[0];
	  closeButton = new LogoScreen(this, width - 16, bgHeight, AnimatedImage.load(0, 0), AnimatedImage.load(1, 0), AnimatedImage.load(2, 0), new WrappedText(label, font, 2, 2, width - 8 - 2, bgHeight - 6, 96));
		closeButton.setPosition(14, contentY);
		
		if (items != null){
		  if (newsPageOpen){
			  NewsPage newsPage;
			  (newsPage = (NewsPage)findComponent("NEWS_PAGE").component).layout(w - 54, h);
			  closeButton.refresh();
			}
			else {
				synchronized (items){
				  for (int i = 0; i < items.size(); i++){
				  	LinkButton item = (LinkButton)items.elementAt(i);
				  	if (item != null){
				  	  item.layout(w, 60);
				  	}
				  }
				}
			}
		}
	}
	
	/**
	 * Without append, the list is replaced, and null clears it; an empty Vector leaves the list
	 * unchanged. With append, each new row is inserted at index 0, so the last element of items2
	 * ends up at the top.
	 */
	public final void setItems(Vector items2, boolean append){
		if (!append && items2 == null){
			items = null;
		}
		if (items2 != null && items2.size() != 0){
		  if (!append) items = null;
		  if (!append){
		  	scrollOffset = 0;
		  }
		  else if (items != null){
		  	// Scrolls down 60 pixels per added row, the row height that layout gives, so the rows
		  	// already in view keep their place.
		  	scrollOffset += items2.size() * 60;
		  }
		  if (items == null){
		  	items = new Vector();
		  }
		  synchronized (items){
		    // Newest items go to the top of the list
		    for (int itemIndex = 0; itemIndex < items2.size(); itemIndex++){
		    	NewsItem newsElem = (NewsItem)items2.elementAt(itemIndex);
		    	LinkButton item = new LinkButton(this, newsElem);
		    	items.insertElementAt(item, append ? 0 : items.size());
		    	item.events.addListener("CLICK", new SecondaryMessageHandler(this));
		    	// Rows added while the screen is visible are entered here, because onShow only
		    	// enters the rows that exist at that moment.
		    	if (layout.visible) item.onEnter();
		    }
		  }
		}
	}
	
	public final void onShow(boolean pushTransition){
		setSoftKeys(activeSoftKey, null);
		layout.active = layout.visible = true;
		if (items != null){
			synchronized (items){
			  for (int i = 0; i < items.size(); i++){
			  	((LinkButton)items.elementAt(i)).onEnter();
				}
			}
		}
	}
	
	public final void onHide(){
		setSoftKeys(idleSoftKey, null);
		layout.active = layout.visible = false;
	}
	
	/**
	 * Closes any page, exits every row, then hides the screen and restores the idle soft keys.
	 */
	public final void reset(){
		newsPageOpen = false;
		removeChild("NEWS_PAGE");
		if (items != null){
			synchronized (items){
			  for (int i = 0; i < items.size(); i++){
			  	((LinkButton)items.elementAt(i)).onExit();
				}
			}
		}
		onHide();
	}
	
	protected final void resetNewsPage(boolean newPageOpen){
		newsPageOpen = newPageOpen;
		removeChild("NEWS_PAGE");
	}
	
	/** Opens the page of item over the list (its Back button closes it). */
	public final void openNewsPage(NewsItem item){
		// The flag is set before layout so that layout sizes the page instead of the rows.
		newsPageOpen = true;
		place("NEWS_PAGE", new NewsPage(item), 27, 0);
		layout(width, height);
	}
}
