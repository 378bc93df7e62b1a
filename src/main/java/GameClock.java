import java.util.Calendar;

/**
 * Gives the wall-clock ms recorded on each paint (as a non-negative int) and the time since a given one.
 */
public final class GameClock
{
    private static long recordedTime;

    public static int now()
    {
        // Only the low 32 bits of the millisecond time are kept before taking the absolute value.
        return Math.abs((int)recordedTime);
    }

    public static int elapsedSince(int i)
    {
        return Math.abs(Math.abs((int)recordedTime) - i);
    }

    public static void recordTime()
    {
        Calendar calendar = Calendar.getInstance();
        recordedTime = calendar.getTime().getTime();
    }
}
