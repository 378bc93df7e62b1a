/**
 * Plain record of a tile column, row, count and kind.
 */
final class SpawnRecord {
    int tileCol;
    int tileRow;
    int tileCount;
    byte tileKind;
}
