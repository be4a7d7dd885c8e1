package weltavia.ftp;

/**
 * Static helpers for sleeping and reading the clocks.
 */
public class U
{
    /**
     * Sleeps, ignoring interruptions.
     * @param ms is the time to sleep in ms
     */
    public static void TP(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            // ignored
        }
    }

    /**
     * Wall clock.
     * @return the current time in ms
     */
    public static long VR() {
        return System.currentTimeMillis();
    }

    /**
     * Monotonic clock, read at the start of a measurement.
     * @return the monotonic time in ms
     */
    public static long IW() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * Monotonic clock, read at the end of a measurement: the same clock as IW().
     * @return the monotonic time in ms
     */
    public static long JW() {
        return IW();
    }
}
