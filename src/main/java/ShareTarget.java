/**
 * Plain holder for one share button's settings.
 */
final class ShareTarget {
    public int type;
    public String label;
    public int slot;
    public boolean visible;

    ShareTarget(int type, String label, int slot, boolean visible) {
        this.type = type;
        this.label = label;
        this.slot = slot;
        this.visible = visible;
    }
}
