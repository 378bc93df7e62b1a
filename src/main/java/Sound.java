/*
 * Plays one sound effect at a time: play returns at once when sound is off or the id has no file,
 * else closes the last Player and starts a new one for the id's file, and any exception leaves no
 * player.
 */
import javax.microedition.media.Player;

/**
 * Short sound effects; each play replaces the previous effect.
 */
public class Sound {
    private static Player player;

    public static void play(int id) {
        if (!MathUtil.soundEnabled || id < 0 || id >= MathUtil.soundFiles.length) {
            return;
        }
        try {
            if (player != null) {
                player.close();
            }
            player = MathUtil.createPlayer(MathUtil.soundFiles[id]);
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            player = null;
        }
    }
}
