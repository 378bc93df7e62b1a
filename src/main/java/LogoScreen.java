public final class LogoScreen extends BackdropScreen {

	public LogoScreen(Component parent, int x, int y, GImage l, GImage m, GImage r, WrappedText text) {
		
		super(x, y, l, m, r, text);
		this.parent = parent;
	}
	
	
	public final void onClick(int x, int y) {
		
		// The parent is assumed to be a NewsListScreen; any other parent throws ClassCastException
		// here.
		NewsListScreen recipient = (NewsListScreen)parent;
		// Back to the screen's height, as the page's back does, if a page had made it taller.
		if (recipient.height != recipient.canvas.getHeight()) recipient.layout(recipient.width, recipient.canvas.getHeight());
		recipient.reset();
		
		// The logo panel is shown again and focus cleared after the reset, so the click returns
		// to the game with no focused window.
		NewsPanel panel = (NewsPanel)recipient.canvas.findScene("ID_WINDOW_LOGO");
		panel.setVisible(true);
		recipient.canvas.setCurrentScene(null);
	}
}
