/**
 * Plain record of a tag with amount, cost and duration values.
 */
final class Slot
{
    byte tag;
    int amount;
    int cost;
    int duration;

    Slot()
    {
    }
}
