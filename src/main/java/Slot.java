/**
 * One part of a sprite: a tile of an image sheet and its offset.
 */
final class Slot
{
    byte sheet;
    int tile;
    int x;
    int y;

    Slot()
    {
    }
}
