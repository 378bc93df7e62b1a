/**
 * One text label of a screen: font, text number, position, anchor, origin and width.
 */
final class ColorState {
    byte font;
    int textId;
    int x;
    int y;
    byte anchor;
    byte origin;
    int maxWidth;
    byte weight;
}
