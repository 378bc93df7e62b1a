import java.util.Calendar;

/**
 * Keeps one recorded wall-clock time and derives small non-negative seeds from it.
 */
public final class GameClock
{
    private static long startTime;

    public static int getTimeSeed()
    {
        // Only the low 32 bits of the millisecond time are kept before taking the absolute value.
        return Math.abs((int)startTime);
    }

    public static int getTimeSeedDelta(int i)
    {
        return Math.abs(Math.abs((int)startTime) - i);
    }

    public static void recordTime()
    {
        Calendar calendar = Calendar.getInstance();
        startTime = calendar.getTime().getTime();
    }
}
