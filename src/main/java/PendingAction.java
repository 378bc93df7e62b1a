/**
 * A deferred step the game runs once the level is paused (MathUtil.pendingAction).
 */
public interface PendingAction {
    /**
     * Takes no arguments, so any state it needs must be captured beforehand.
     */
    void execute();
}
