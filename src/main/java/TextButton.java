/**
 * A TextLabel built from a position and text; constructing it also creates a Tracker whose
 * reference is not kept.
 */
public class TextButton extends TextLabel {

  public TextButton(int x, int y, String text_str) {
    super(x, y, text_str);
    new Tracker();
  }
}
