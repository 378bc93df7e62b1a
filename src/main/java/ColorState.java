/**
 * Plain data holder with no behaviour.
 */
final class ColorState {
    byte flags;
    int count;
    int start;
    int end;
    byte kind;
    byte level;
    int length;
    byte weight;
}
