package weltavia.ftp;

/**
 * Static helpers for sleeping and reading the clocks.
 */
public class Clock
{
    /**
     * Sleeps, ignoring interruptions.
     * @param ms is the time to sleep in ms
     */
    public static void sleep(long ms) {
        // An interrupt ends the sleep early and is dropped, so the wait can be shorter than ms.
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
    public static long millis() {
        return System.currentTimeMillis();
    }

    /**
     * Monotonic clock, for measuring durations.
     * @return the monotonic time in ms
     */
    public static long monotonicMillis() {
        // nanoTime has an arbitrary origin, so only differences between two calls mean anything;
        // 1,500,000 ns gives 1 ms.
        return System.nanoTime() / 1000000L;
    }
}
