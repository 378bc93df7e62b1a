/**
 * Plain holder for one leaderboard row.
 */
final class ShareTarget {
    public int rank;
    public String label;
    public int score;
    public boolean visible;

    /**
     * Stores the four values exactly as given, with no checks; the fields stay public and mutable.
     */
    ShareTarget(int rank, String label, int score, boolean visible) {
        this.rank = rank;
        this.label = label;
        this.score = score;
        this.visible = visible;
    }
}
