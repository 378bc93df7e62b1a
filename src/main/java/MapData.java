/**
 * Four package-visible arrays, each null until a caller assigns it.
 */
final class MapData {
    Marker[] layers;
    Marker[] tiles;
    ColorState[] objects;
    int[] timers;
}
