/**
 * Mutable holder for a rectangle's left, top, width and height, all zero until assigned.
 */
final class Bounds {
    int left;
    int top;
    int width;
    int height;

    Bounds() {
    }
}
