import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Menu music: one looping player for MathUtil.soundFiles[0]; plays only while music is on.
 */
public class Music {
    private static Player player;

    /**
     * Player state, or -1 when there is no player.
     */
    public static int getState() {
        return player == null ? -1 : player.getState();
    }

    public static void start() {
        if (!MathUtil.musicEnabled) {
            return;
        }
        try {
            if (player == null) {
                player = MathUtil.createPlayer(MathUtil.soundFiles[0]);
                if (player == null) {
                    return;
                }
                // A loop count of -1 repeats without end, so the track only ends when it is
                // stopped.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // After a failed start the player is dropped, so the next start builds a fresh one.
            stop();
        }
    }

    public static void play() {
        // start is called only when not already playing; restart always rebuilds the player.
        if (getState() != Player.STARTED) {
            start();
        }
    }

    public static void stop() {
        MathUtil.closePlayer(player);
        player = null;
    }

    public static boolean isActive() {
        return getState() == Player.STARTED;
    }

    /**
     * {position in ms, 1 while playing or 0 once ended}; the music loops, so it ends only when
     * stopped.
     */
    public static int[] getPosition() {
        int[] pos = new int[] {0, isActive() ? 1 : 0};
        if (player != null) {
            // getMediaTime is in microseconds; dividing by 1000 gives ms.
            pos[0] = (int) (player.getMediaTime() / 1000L);
        }
        return pos;
    }

    public static void restart() {
        stop();
        start();
    }
}
