public final class LogoScreen extends BackdropScreen {

	public LogoScreen(ParseContext parent, int x, int y, GImage l, GImage m, GImage r, WrappedText text) {
		
		super(x, y, l, m, r, text);
		this.parent = parent;
	}
	
	
	public final void onClick(int x, int y) {
		
		// The parent is assumed to be a NewsScreen; any other parent throws ClassCastException
		// here.
		NewsScreen recipient = (NewsScreen)parent;
		recipient.reset();
		
		// The logo panel is hidden and focus cleared after the reset, so the click leaves no
		// focused logo window.
		NewsPanel panel = (NewsPanel)recipient.windows.get("ID_WINDOW_LOGO");
		panel.setVisible(false);
		recipient.windows.setFocus(null);
	}
}
