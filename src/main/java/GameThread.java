/*
 * Starts the application on its own thread and then receives paint calls and pointer input for it.
 * create builds the instance, which also publishes itself and the MIDlet in static fields, and
 * starts it. run then builds the SceneCanvas, chooses a theme by screen size, stacks the logo and
 * news scenes, and checks or rebuilds the record store's version tag. Last, it starts the
 * NewsUpdater and sets started. Every input and paint method, plus navigate, does nothing or waits
 * until started is true. Pointer events are stored through Pointer and turned into press, release
 * or scroll calls by update.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Central application container. Owns the news fetcher, shared storage and the
 * rendering surface with its scenes; forwards paint calls and pointer input to
 * that surface.
 */
public final class GameThread extends Thread {

	/** Singleton instance. */
	public static GameThread instance = null;
	/** News fetch engine. */
	public static NewsUpdater engine = null;
	/** Persistent storage holder. */
	public static StorageHolder storage = null;
	/** Host MIDlet reference. */
	public static MIDlet midlet = null;
	public String[] launchArgs = { "", "" };
	private int gameId;
	private int windowWidth;
	private int windowHeight;
	private String serverUrl;
	/** Active language code. */
	private String baseName;
	private int[] layoutBounds;
	private int posX;
	private int posY;
	private int alignment;
	/** True once startup has completed. */
	private volatile boolean started;
	private boolean loaded;
	private boolean ready;
	private Vector pending;
	private static boolean debugEnabled = false;
	private int sessionId;
	/** The rendering surface. */
	private SceneCanvas canvas;
	private NewsPanel logoWindow;
	private NewsListScreen newsWindow;

	/** Builds and starts the game thread. */
	public static GameThread create(MIDlet midlet, int gameId, String serverUrl, int windowWidth, int windowHeight,
			int option, String baseName, int[] layoutBounds, int requestedX, int posY, int requestedAlignment) {
		GameThread thread = new GameThread(midlet, gameId, serverUrl, windowWidth, windowHeight, baseName, layoutBounds,
				27, posY, 12);
		Connection connection = null;
		// opens an HTTP connection once and closes it again right away
		try {
			connection = (HttpConnection) Connector.open("http://publisher.example", Connector.READ);
		} catch (Exception ignored) {
		} finally {
			try {
				// If Connector.open failed, connection is still null and the exception from close
				// is swallowed here.
				connection.close();
			} catch (Exception ignored) {
			}
		}
		// run executes on the new thread, so the canvas, storage and engine do not exist yet when
		// create returns.
		thread.start();
		return thread;
	}

	public final void setLaunchArgs(String[] args) {
		// Copies the first two elements, so args must hold at least two entries.
		this.launchArgs = new String[] { args[0], args[1] };
	}

	public final String getBaseName() {
		return baseName;
	}

	private GameThread(MIDlet midlet, int gameId, String serverUrl, int windowWidth, int windowHeight, String baseName,
			int[] layoutBounds, int posX, int posY, int alignment) {
		this.pending = new Vector();
		this.sessionId = -1;
		this.canvas = null;
		this.logoWindow = null;
		this.newsWindow = null;
		// Each construction replaces the static instance and midlet references.
		GameThread.instance = this;
		GameThread.midlet = midlet;
		this.gameId = gameId;
		this.windowWidth = windowWidth;
		this.windowHeight = windowHeight;
		this.serverUrl = serverUrl;
		this.baseName = baseName;
		this.layoutBounds = layoutBounds;
		this.posX = posX;
		this.posY = posY;
		this.alignment = alignment;
		this.started = false;
		this.loaded = false;
		this.ready = false;
	}

	public final void run() {
		this.canvas = new SceneCanvas();
		this.canvas.setFullScreenMode(true);

		// Comparing short and long sides lets the theme choice work in both portrait and
		// landscape.
		int shortSide = Math.min(canvas.getWidth(), canvas.getHeight());
		int longSide = Math.max(canvas.getWidth(), canvas.getHeight());
		if (longSide >= 640 && shortSide >= 480) { // larger theme for screens of at least 640x480
			Theme.instance = new FontConfig();
			Animations.load("/yourcraft/480/anims", 0);
		} else {
			Theme.instance = new FontPaths();
			Animations.load("/yourcraft/anims", 0);
		}
		// The logo panel is positioned and inactive and the news list is put through onExit before
		// both are pushed, the logo first.
		this.logoWindow = new NewsPanel("ID_WINDOW_LOGO", this.canvas);
		this.logoWindow.setPosition(posX, posY, alignment);
		this.logoWindow.setActive(false);
		this.newsWindow = new NewsListScreen("ID_WINDOW_NEWS", this.canvas);
		this.newsWindow.onExit();
		this.canvas.pushScene(this.logoWindow);
		this.canvas.pushScene(this.newsWindow);

		StorageHolder storageHolder = storage = new StorageHolder();
		try {
			storageHolder.recordStore = RecordStore.openRecordStore("YourCraft", true,
					RecordStore.AUTHMODE_ANY, true);
			if (storageHolder.recordStore.getNumRecords() != 0) {
				// Record 1 must be exactly 16 bytes: an 8-byte name "version#" followed by an
				// 8-byte version string.
				if (storageHolder.recordStore.getRecordSize(1) != 16) {
					throw new Exception("Version tag invalid size");
				}
				byte[] header = new byte[16];
				storageHolder.recordStore.getRecord(1, header, 0);
				String tagName = new String(header, 0, 8);
				String tagVersion = new String(header, 8, 8);
				if (!tagName.equals("version#")) {
					throw new Exception("Version tag invalid name");
				}
				if (!tagVersion.equals("1.0.0.1 ")) {
					throw new Exception("Invalid version");
				}
			} else {
				// a new store starts with its version tag as record 1
				storageHolder.recordStore.addRecord("version#1.0.0.1 ".getBytes(), 0, 16);
			}
		} catch (Exception e) {
			instance.logMessage(new StringBuffer().append("FileService::init: ").append(e.getMessage()).toString());
			// On any failure the store is deleted and recreated with only the version record, so
			// all earlier records are lost.
			try {
				storageHolder.recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("YourCraft");
				storageHolder.recordStore = RecordStore.openRecordStore("YourCraft", true,
						RecordStore.AUTHMODE_ANY, true);
				try {
					byte[] versionBuf = "version#1.0.0.1 ".getBytes();
					storageHolder.recordStore.addRecord(versionBuf, 0, 16);
				} catch (Exception ignored) {
				}
			} catch (Exception ignored) {
			}
		}
		try {
			storageHolder.recordStore.closeRecordStore();
		} catch (Exception ignored) {
		}

		// The engine is created with session id -1 and the current language as its base name.
		engine = new NewsUpdater(gameId, this.serverUrl, windowWidth, windowHeight, this.sessionId, 1,
				this.baseName, layoutBounds);
		engine.start();
		// Set last; because started is volatile, a thread that sees it true also sees the canvas,
		// scenes and engine assigned before it.
		this.started = true;
	}

	public final void navigate(String language, String[] argsMaybe) {
		// Polls every 50 ms until run has finished, so a call made early blocks the caller.
		while (!this.started) {
			try {
				Thread.sleep(50L);
			} catch (Exception ignored) {
			}
		}
		this.baseName = language;
		engine.setLanguage(language);
		setLaunchArgs(argsMaybe);
		int posX = this.canvas.getWidth();
		int posY = this.canvas.getHeight();
		int textSize = posX;
		GameThread thread = this;
		if (thread.started) {
			SceneCanvas sc = thread.canvas;
			if (sc != null) {
				Enumeration e = sc.scenes.elements();
				while (e.hasMoreElements()) {
					Component scm = (Component) e.nextElement();
					// Every scene gets onSizeChanged with the canvas width and height, so layouts
					// are rebuilt for the new language.
					scm.onSizeChanged(textSize, posY);
				}
				// Scrolling down by one and back by one leaves the scroll position unchanged.
				sc.scroll(0, 1);
				sc.scroll(0, -1);
			}
		}
	}

	public final void paint(Graphics g, int width) {
		if (!this.started) {
			return;
		}
		GameClock.recordTime();
		this.canvas.paintScenes(g, 0);
	}

	public final void update() {
		if (!this.started) {
			return;
		}
		Pointer.update();
		// Without a drag or scroll in progress, a press takes precedence over a release within the
		// same update.
		if (!Pointer.isDragging() && !Pointer.isScrolling()) {
			if (Pointer.isPressed()) {
				this.canvas.pointerPressed(Pointer.x, Pointer.y);
				return;
			} else if (Pointer.isReleased()) {
				this.canvas.pointerReleased(Pointer.x, Pointer.y);
			}
			return;
		}
		int dx = (Pointer.x - Pointer.originX) - Pointer.offsetX;
		// Vertical movement is negated: a pointer moved from originY 100 to y 130 with offsetY 10
		// gives dy = -(30 - 10) = -20.
		int dy = -((Pointer.y - Pointer.originY) - Pointer.offsetY);
		this.canvas.scroll(dx, dy);
	}

	public final void onPress(int x, int y) {
		if (!this.started) {
			return;
		}
		// Pointer.record takes the event kind as 1 for press, 0 for release and 2 for drag.
		Pointer.record(x, y, 1);
	}

	public final void onRelease(int x, int y) {
		if (!this.started) {
			return;
		}
		Pointer.record(x, y, 0);
	}

	public final void onDrag(int x, int y) {
		if (!this.started) {
			return;
		}
		Pointer.record(x, y, 2);
	}

	/**
	 * Returns true only after startup, with a logo panel present whose layout is not visible.
	 */
	public final boolean isLogoHidden() {
		boolean hiddenDefault;
		if (!this.started) {
			hiddenDefault = false;
			return hiddenDefault;
		}
		if (this.logoWindow == null) {
			hiddenDefault = false;
		} else {
			NewsPanel sc = this.logoWindow;
			if (sc.layout.visible) {
				hiddenDefault = false;
			} else {
				hiddenDefault = true;
			}
		}
		return hiddenDefault;
	}

	public final void logMessage(String msg) {
		if (!this.started) {
			return;
		}
	}

	public final void updateNews(int unreadCount, Vector entries, boolean refresh) {
		// No started check here; the panels are null-checked because run creates them.
		if (this.logoWindow != null) {
			this.logoWindow.updateCounter(unreadCount);
		}
		if (this.newsWindow != null) {
			this.newsWindow.setItems(entries, refresh);
		}
	}
}
