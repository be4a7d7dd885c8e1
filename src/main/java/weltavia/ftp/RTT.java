package weltavia.ftp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class RTT
	implements Runnable
{
	private boolean running;
	private String host;
	private int port, count;
	private long startTime;
	private int[] samples;

	/**
	 * Connect to test latency
	 * @param ia is the destination IP address
	 * @param port is port to test
	 * @return the latency in ms or -1 on failure
	 */
	private int connectRtt(final InetAddress ia, final int port) {
        
		int result = -1;
        // Create ip socket and connect
		Socket s = null;
        try {
			startTime = Clock.millis();
			// Elapsed time uses the monotonic clock; startTime uses wall time only as a progress
			// mark for the watchdog in start.
			long t = Clock.monotonicMillis();
			// TCP RTT measurement via socket connect
			final SocketAddress socketAddress = new InetSocketAddress(ia, port);
			s = new Socket();
			s.bind(null);
			s.connect(socketAddress, 2000); // 2 second connect timeout
			s.setSoLinger(true, 2); // linger up to 2s on close
			long now = Clock.monotonicMillis();
			// Refreshing startTime after each connect tells start that progress is being made.
			startTime = Clock.millis();

			// return latency
            result = Math.max(1, (int)(now - t));
        }
        catch (final Throwable t) {
            // DELIBERATELY IGNORE ALL EXCEPTIONS
        }finally{
        	try{
        		s.close();
        	}
        	catch(Throwable t){
        		//swallow intentionally
        	}
        }
        return result;
    }

	/**
	 * Start the RTT test and wait while it makes progress
	 * @param host is the host being tested
	 * @param port is the port to connect to
	 * @param count is the number of connects to measure
	 */
	public void start(final String host, final int port, final int count) {
		this.running = true;
		this.host = host;
		this.port = port;
		this.count = count;
		final Thread thread = new Thread(this, "Ftp-RTT");
		thread.start();
		// This call blocks until the thread ends or 8 s pass with no connect finishing.
		this.startTime = Clock.millis();
		// startTime is refreshed by each connect, so this waits until 8s pass without progress
		while (thread.isAlive() && Clock.millis()-this.startTime < 8000) {
			try { thread.join(1000); } catch (final Throwable t) { }
		}
		// The probe loop in run then stops after its current connect, and the remaining samples
		// keep 0.
		this.running = false;
	}

	/**
	 * Returns samples
	 * @return int[] is RTT latency samples
	 */
	public int[] getSamples(){
		return samples;
	}

	/**
	 * Returns minimum value
	 * @return int
	 */
	public int getMin(){
		int min = -1;
		for (int i = 0; samples != null && i < samples.length; i++) {
			// Negative samples, which are failures, are skipped. The result is -1 when every
			// sample failed or there are none.
			min = samples[i] >= min && min != -1 || samples[i] < 0 ? min : samples[i];
		}
		return min;
	}

	/**
	 * Returns maximum value
	 * @return int
	 */
	public int getMax(){
		int max = -1;
		for (int i = 0; samples != null && i < samples.length; i++) {
			max = samples[i] <= max && max != -1 ? max : samples[i];
		}
		return max;
	}

	/**
	 * Returns average value
	 * @return int
	 */
	public int getAverage(){
		int sum = 0;
		int num = 0;
		for (int i = 0; samples != null && i < samples.length; i++) {
			if (samples[i] >= 0) {
				sum += samples[i];
				num++;
			}
		}
		// Failed samples are left out and integer division truncates: 10, 11, 12 and -1 give 33/3
		// = 11.
		return num > 0 ? sum/num : -1;
	}
	
    /**
     * Resolves the host and measures the connect time the configured number of times.
     */
    public void run() {
        startTime = Clock.millis();
        
        // Need to resolve destination? 
		InetAddress ia = null;
		try {
			ia = InetAddress.getByName(InetAddress.getByName(this.host).getHostAddress());
		} catch (final Throwable t) {
			// SWALLOW ALL EXCEPTIONS
		}
		if (ia != null) {
			startTime = Clock.millis();

		    int p = this.port;
		    // A port of 0 or below falls back to 80.
		    if (p <= 0) p = 80;
	        
		    // try at least once
		    connectRtt(ia, p);
		    int[] curSamples = (this.count > 0 ? new int[this.count] : null);
	        for (int i = 0; this.running && i < this.count; i++) {
	            curSamples[i] = connectRtt(ia, p);
	        }
	        // append current to existing samples
	        int[] allSamples = new int[curSamples.length + (samples == null ? 0 : samples.length)];
	        if (samples != null) System.arraycopy(samples, 0, allSamples, 0, samples.length);
	        System.arraycopy(curSamples, 0, allSamples, allSamples.length - curSamples.length, curSamples.length);
	        samples = allSamples;
		} // ia != null
   }
	
}
