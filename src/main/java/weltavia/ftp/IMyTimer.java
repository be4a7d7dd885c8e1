package weltavia.ftp;

/**
 * An object implementing this interface expects to be notified when the timer expires.
 *
 */
public interface IMyTimer {

	/**
	 * Called from a separate callback thread, never from the timer thread.
	 */
	public void timeExpired(MyTimer timer);


}
