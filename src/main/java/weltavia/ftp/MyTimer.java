package weltavia.ftp;

/**
 * Simple timer object similar to java.util.Timer with a built-in Runnable.
 *
 */
public class MyTimer
implements Runnable
{
	private boolean running = true;

	private IMyTimer listener;

	private long intervalMs;
	private int callbackCount;
	private Thread thread;
	private boolean started;

	/**
	 * Constructor
	 * @param listener object which will be called back
	 * @param interval is time to wait
	 */
	public MyTimer(IMyTimer listener, long interval) {
		this(listener, interval, null);
	}

	/**
	 * Constructor
	 * @param listener object which will be called back
	 * @param interval is time to wait
	 * @param name of thread running timer
	 */
	public MyTimer(IMyTimer listener, long interval, String name) {
		this.listener = listener;
		this.intervalMs = interval;
		this.thread = new Thread(this, name != null ? name : "Timer for " + listener);
		// As a daemon thread, a timer that was never cancelled does not keep the VM alive.
		thread.setDaemon(true);	// VM can exit with this running
		thread.start();
	}

	/**
	 * Cancel ths timer, stopping it from being called back and stopping the thread.
	 */
	public synchronized void cancel() {
		running = false;
		if (thread != null) {
			thread = null;
			// notify wakes the wait in run so that the loop sees running false and ends at once.
			this.notify();
		}
		// A callback that is already running then finds a null listener; that exception is
		// swallowed in run.
		listener = null;
	}

	/**
	 * Run method.  The first call is the timer thread which sleeps the set amount of time then
	 * calls back the listener on a new thread; later calls are that callback.
	 */
	public void run() {
		// The same object is the Runnable for both threads. started tells the timer thread, which
		// sets it, from a callback thread, which sees it already set.
		if (!started) {
			started = true;
			// The loop repeats, so the timer fires again every intervalMs until cancel.
			while (running) {
				if (intervalMs > 0) { // optimization to not schedule the first 0 time
	                try {
						synchronized (this) {
		                    wait(intervalMs);
						}
	                } catch (Exception e) {
	                }
				}
				// While a callback is still running, no second callback starts.
				if (running && callbackCount == 0) {
		            // callback now on another thread so timer can be re-used
	                (new Thread(this, "Timer callback")).start();
				}
			}
		}
		else { // callback mode
            callbackCount++;
	        try {
	        	listener.timeExpired(this);           
	        }
	        catch (Exception e) {
	                // SWALLOW EXCEPTIONS
	        }
            --callbackCount;
		}
    }
}
