/**
 * One placed layer or tile of a screen: sprite group and position.
 */
final class Marker {
    int group;
    int x;
    int y;
}
