/**
 * Component that can handle a screen-space click.
 */
public interface Clickable {

	/** Handles a click at the given screen coordinates. */
	void onClick(int x, int y);
}
