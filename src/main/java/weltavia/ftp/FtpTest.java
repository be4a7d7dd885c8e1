/*
 * Runs a repeated FTP transfer probe against one host and reports per-step and summary results as
 * query-string fragments. runTest resolves the host, prepares the upload file and sizes every
 * per-step result array, then for each step calls runTestInner (listening check, login, get and/or
 * put, quit, throughput maths), optionally measureRtt, and sends resultString to the engine. A
 * MyTimer started in each step calls timeExpired on another thread, which aborts ftpClient and
 * sets timedOut, so that field and ftpClient are shared across threads. The list, average and
 * result-string helpers read the arrays that runTest allocates, so they need runTest to have run
 * first.
 */
package weltavia.ftp;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.IP;
import myspeedserver.rta.RTAPluginTest;

/**
 * This is a plugin for testing Ftp
 */
public class FtpTest
 extends RTAPluginTest
 implements IMyTimer
{
    /**
     * Set by timeExpired or stopTest from another thread and reset at the start of each step;
     * runTest reads it after the step to record failure code 2.
     */
    private boolean timedOut = false;
    /**
     * Cleared only by stopTest; runTest checks it before each step, so the step in progress still
     * finishes.
     */
    private boolean running = true;
    private String ip, host, instanceId;
    private int testSpecId, intervalMs, timeoutMs, port;
    private String userCode, password, mode, getFile, putFile, putFilePath;
    private int rttNumTests, rttPort;
    private long durationMs;
    private int count;
    /**
     * All result arrays below are allocated in runTest with one slot per step and indexed by the
     * step number.
     */
    private long[] latencies = null; // list with result for all tests
    /**
     * Failure codes per step: -1 not run, 0 passed, 1 failed, 2 timed out.
     */
    private long[] failures = null; // list with result for all tests
    private long[] kbReads = null; // list with result for all tests
    private long[] kbWrites = null; // list with result for all tests
    private long[] kbSecReads = null; // list with result for all tests
    private long[] kbSecWrites = null; // list with result for all tests
    private int[] rttMins = null; // list with result for all tests
    private int[] rttMaxs = null; // list with result for all tests
    private int[] rttAvgs = null; // list with result for all tests
    /**
     * Recreated each step and read by the timer callback thread, which aborts it.
     */
    private FTPClient ftpClient = null;
    private MyTimer timer;
    /**
     * Only ever set to 0 at the start and 100 at the end of runTest.
     */
    private double percentComplete;

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;

    /**
     * Constructor
     * @param options the test options
     * @param testDetails the AgentTest wrapper
     */
        public FtpTest(Hashtable options, AgentTest testDetails)
        {
            super(options, testDetails);
            instanceId = testDetails.getInstanceId();
            testSpecId = testDetails.getTestSpecId();
            // The duration option is in minutes; the default 5 gives 5*60*1000 = 300000 ms.
            durationMs = getTestOption("duration", 5)*60*1000;
            host = getTestOption("host","localhost");
            port = getTestOption("port", 21);
            intervalMs = getTestOption("interval", 5000);
            timeoutMs = getTestOption("timeout", 8000); // timeout for connect
            userCode = getTestOption("usercode", "");
            password = getTestOption("password", "");
            mode = getTestOption("mode", "active");
            getFile = getTestOption("getfile", null);
            putFile = getTestOption("putfile", null);
            rttNumTests = getTestOption("rttnumtests", 4);
            rttPort = getTestOption("rttport", 0);
            // An rttport of 0 means the RTT connects go to the FTP port itself.
            rttPort = rttPort == 0 ? port : rttPort;
            count = getTestOption("count", 0);
            // With neither transfer configured, a put is done; runTest reads a numeric putFile as
            // a size in kbytes, so this uploads a generated 1024 kbyte file.
            if( getFile == null && putFile == null) putFile = "1024";
        }

    public int doMore(int n) {
    	return 0;
    }
        
    /**
     * Timeout  for test.
     */
    public int getTestTimeout() {
        // Twice the run duration in seconds, e.g. 300000 ms gives 300000/1000*2 = 600.
        return (int)durationMs/1000*2;
    }

    /**
     * If overriden this allows the test to be terminated
     */
    public void stopTest() {
        OUT("ftpTest.stopTest "+ip+":"+port);
        running = false;
        timedOut = true;
        // If no client exists yet the call throws and the exception is swallowed; the abort
        // interrupts a blocked transfer so the current step ends early.
        try {
        	ftpClient.abort();
        }
        catch (Exception e) {
            // SWALLOW
        }
        
        if (timer != null) {
        	timer.cancel();
        }
    }

    /**
     * If overriden this allows the test to report back on its progress to the Engine
     * @return the <code>ErrorCode</code> object or <code>null</code> to indicate no change
     */
    public ErrorCode getErrorCode() {
        return null;
    }

    /** 
     * Get overall progress          
     * @return a value indicating the % of the test which has completed
     */
    public int getPercentComplete() {
        return (int)percentComplete;
    }

    /**
     * is a string a number
     * @param s is a string...
     */
    public static boolean isNumeric(String s) {
        // True only for a non-empty string whose trimmed characters are all digits, e.g. " 64 " is
        // true while "-5" and "1.5" are false; null or "" gives false.
        boolean result = false;
        if (s != null && s.length() >= 1)
        {
			s = s.trim().toLowerCase();
			result = true;
			for (int i = 0; i < s.length(); i++) {
				if (Character.isDigit(s.charAt(i)))
				{
				}
				else {
					result = false;
					break;
				}
			}
        }
		return result;
    }

    /**
     * does ftpserver answers on port ?
     * @param ip is host IP
     * @param port is remote port
     * @param step is text prefix for log
     */
    public boolean isServerListening(String ip, int port, int step) {
		// Plain TCP connect with a fixed 2 s timeout, independent of timeoutMs; any exception from
		// resolving or connecting yields false. step only labels the log line.
		boolean isServerUp = false;
        Socket s = null;
		OUT("step "+step+"/4 serverListening check ip="+ip+" port="+port);

		try {
			InetAddress address = InetAddress.getByName(ip);
			SocketAddress socketAddress = new InetSocketAddress(address, port);
			s = new Socket();
			// Binding to null picks an ephemeral local address and port.
			s.bind(null);
			s.connect(socketAddress, 2000); // THROWS if cannot connect
			s.setSoLinger(true, 2); // linger up to 2s on close
			isServerUp = true;
		}
		catch (Exception e) {
			// not listening
		}
		// Runs whether or not the connect succeeded, so the probe socket is always closed when it
		// was created.
		try{
			if (s != null) {
				s.close();				
			}
		}
		catch (Exception e) {
			// ignored
		}
        return isServerUp;
    }

    /**
     * Comma-joins the values, e.g. {120,0,95} gives "120,0,95"; an unallocated array gives "".
     */
    private String latencyList() {
        StringBuffer sb = new StringBuffer();
        int numTests = (latencies == null) ? 0 : latencies.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+latencies[i]);
        }
        return sb.toString();
    }

    /**
     * Averages only positive entries, e.g. {120,0,90} gives 210/2 = 105; -1 when no step has a
     * positive latency.
     */
    private int averageLatency() {
        int sum = 0, ok = 0;
        int numTests = latencies.length;
        for (int i = 0; i < numTests; i++)
        {
    		if (latencies[i] > 0) {	// WARNING latency=0 means failure
		        sum += latencies[i];
		        ok++;
    		}
        }
        return ok > 0 ? sum/ok : -1;
    }

    private String failureList() {
        StringBuffer sb = new StringBuffer();
        int numTests = (failures == null) ? 0 : failures.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+failures[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the worst code over all steps, e.g. {0,2,1} gives 2; -1 when there are no steps.
     */
    private long maxFailure() {
        long max = -1;
        int numTests = (failures == null) ? 0 : failures.length;
        for (int i = 0; i < numTests; i++)
        {
        	max = Math.max(max, failures[i]);
        }
        return max;
    }

    private String kbReadList() {
        StringBuffer sb = new StringBuffer();
        int numTests = (kbReads == null) ? 0 : kbReads.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+kbReads[i]);
        }
        return sb.toString();
    }

    /**
     * Integer mean of positive byte counts, e.g. {4000,0,2000} gives 3000; 0 when none are
     * positive.
     */
    private long averageKbRead() {
        long sum = 0, ok = 0;
        long numTests = kbReads.length;
        for (int i = 0; i < numTests; i++)
        {
    		if (kbReads[i] > 0) {	// WARNING kbRead=0 means failure
		        sum += kbReads[i];
		        ok++;
    		}
        }
        return ok > 0 ? sum/ok : 0;
    }

    private String kbWriteList() {
        StringBuffer sb = new StringBuffer();
        int numTests = (kbWrites == null) ? 0 : kbWrites.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+kbWrites[i]);
        }
        return sb.toString();
    }

    private long averageKbWrite() {
        long sum = 0, ok = 0;
        long numTests = kbWrites.length;
        for (int i = 0; i < numTests; i++)
        {
    		if (kbWrites[i] > 0) {	// WARNING kbWrite=0 means failure
		        sum += kbWrites[i];
		        ok++;
    		}
        }
        return ok > 0 ? sum/ok : 0;
    }

    private String kbSecReadList() {
        StringBuffer sb = new StringBuffer();
        int numTests = (kbSecReads == null) ? 0 : kbSecReads.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+kbSecReads[i]);
        }
        return sb.toString();
    }

    /**
     * Float mean of positive rates, skipping the -1 written for empty transfers, e.g. {800,-1,600}
     * gives 700.0; -1 when none are positive.
     */
    private float averageKbSecRead() {
        long sum = 0, ok = 0;
        long numTests = kbSecReads.length;
        for (int i = 0; i < numTests; i++)
        {
    		if (kbSecReads[i] > 0) {	// WARNING kbSec=0 means failure
		        sum += kbSecReads[i];
		        ok++;
    		}
        }
        return ok > 0 ? (float)sum/ok : -1;
    }

    private String kbSecWriteList() {
        StringBuffer sb = new StringBuffer();
        int numTests = (kbSecWrites == null) ? 0 : kbSecWrites.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+kbSecWrites[i]);
        }
        return sb.toString();
    }

    private float averageKbSecWrite() {
        long sum = 0, ok = 0;
        long numTests = kbSecWrites.length;
        for (int i = 0; i < numTests; i++)
        {
    		if (kbSecWrites[i] > 0) {	// WARNING kbSec=0 means failure
		        sum += kbSecWrites[i];
		        ok++;
    		}
        }
        return ok > 0 ? (float)sum/ok : -1;
    }

    private String rttMinList() {
        StringBuffer sb = new StringBuffer();
        int numTests = rttMins.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+rttMins[i]);
        }
        return sb.toString();
    }

    /**
     * RTT reports -1 for a failed sample set, so only positive values count; 0 when none are.
     */
    private int averageRttMin() {
        int sum = 0, ok = 0;
        int numTests = rttMins.length;
        for (int i = 0; i < numTests; i++)
        {
    		if (rttMins[i] > 0) {	// rttMins=0 means no rtt
		        sum += rttMins[i];
		        ok++;
    		}
        }
        return ok > 0 ? sum/ok : 0;
    }

    private String rttMaxList() {
        StringBuffer sb = new StringBuffer();
        int numTests = rttMaxs.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+rttMaxs[i]);
        }
        return sb.toString();
    }

    private int averageRttMax() {
        int sum = 0, ok = 0;
        int numTests = rttMaxs.length;
        for (int i = 0; i < numTests; i++)
        {
    		if (rttMaxs[i] > 0) {	// rttMaxs=0 means no rtt
		        sum += rttMaxs[i];
		        ok++;
    		}
        }
        return ok > 0 ? sum/ok : 0;
    }

    private String rttAvgList() {
        StringBuffer sb = new StringBuffer();
        int numTests = rttAvgs.length;
        for (int i = 0; i < numTests; i++)
        {
            sb.append((i > 0 ? "," : "")+rttAvgs[i]);
        }
        return sb.toString();
    }

    private int averageRttAvg() {
        int sum = 0, ok = 0;
        int numTests = rttAvgs.length;
        for (int i = 0; i < numTests; i++)
        {
    		if (rttAvgs[i] > 0) {	// rttAvgs=0 means no rtt
		        sum += rttAvgs[i];
		        ok++;
    		}
        }
        return ok > 0 ? sum/ok : 0;
    }
    
      
    /**
     * Invoked on MyTimer's callback thread once timeoutMs has passed without cancel. Unlike
     * stopTest it leaves running set, so later steps still run; only this step is marked as timed
     * out.
     */
    public void timeExpired(MyTimer myTimer) {
        OUT("ftpTest.timeExpired "+ip+":"+port);
        timedOut = true;
        // kill IO operations with socket download timeout
        try {
        	ftpClient.abort();
		}
        catch (Exception e) {
        	// ignored
        }
        if (timer != null) timer.cancel();
    }

    private void measureRtt(int step)
    {
        // A 250 ms pause between the FTP step and the RTT connects.
        Clock.sleep(250);
    	StringBuffer sb = new StringBuffer();
    	sb.append("step "+step+"/11 performing "+rttNumTests+" RTT tests ");
    	RTT rtt = new RTT();
		// Blocks until the RTT thread ends or 8 s pass without a connect making progress; min, max
		// and average are then stored at this step's index.
		rtt.start(ip, rttPort, rttNumTests);
		rttMins[step] = rtt.getMin();
		rttMaxs[step] = rtt.getMax();
		rttAvgs[step] = rtt.getAverage();
		sb.append(" max="+rttMaxs[step]+" ms, avg="+rttAvgs[step]+" ms, min="+rttMins[step]+"ms");
		int[] samples = rtt.getSamples();
		for (int i = 0; samples != null && i < samples.length; i++)
		{
			sb.append(" #"+i+"="+samples[i]+" ms");
		}
		OUT(sb.toString());
    }

  /**
   * Called once per test, as many times as configured by count or by duration and interval.
   * @param step is the index of the test
   */
      public void runTestInner(int step)
      {
          // A zero timestamp means that phase was never reached; the calculation block below fills
          // it in.
          long start = 0L;
          long end = 0L;
          long startPut = 0L;
          long endPut = 0L;

          try {
              timedOut = false;
              ftpClient = null;
              // A fresh timer per step, started before the listening check and cancelled at the
              // end, so timeoutMs bounds the whole step, transfers included.
              timer = new MyTimer(this, timeoutMs);
              if (!isServerListening(ip,port,step)) {
                  OUT("ERROR ftp server not listening");
                  // Returning here skips the calculation block, so this step's byte, rate and
                  // latency slots stay 0.
                  failures[step] = 1;
                  timer.cancel();
                  return; // FAIL test
              }
              OUT("step "+step+"/5 starting connect");
              ftpClient = new FTPClient(ip, port, timeoutMs);
              ftpClient.setVerbose(true);    
              ftpClient.login(userCode,password);
              OUT("step "+step+"/6 done login");
              ftpClient.setType(FTPTransferType.BINARY);
              // Any mode other than "active" (case-insensitive) selects passive.
              if ("ACTIVE".equalsIgnoreCase(mode)) {
                  ftpClient.setConnectMode(FTPConnectMode.ACTIVE);  
              } else {
                  ftpClient.setConnectMode(FTPConnectMode.PASSIVE); 
              }
              ftpClient.setTransferMode("S"); // stream transfer mode
              if (getFile != null)
              {
                  OUT("step "+step+"/7 commencing get");
                  start = Clock.millis();
                  ftpClient.get(getFile);
                  end = Clock.millis();
              }
              if (putFile != null)
              {
                  OUT("step "+step+"/7 commencing put");
                  startPut = Clock.millis();
                  // runTest sets putFilePath to either the existing file or the generated one.
                  ftpClient.put(putFile, putFilePath);
                  endPut = Clock.millis();
              }
              OUT("step "+step+"/8 done traffic");
              ftpClient.quit(); // close ftpClient
              OUT("step "+step+"/9 done logoff");
              failures[step] = 0;
    		  timer.cancel();
            }
            catch (Exception e) {
                // Test failed
                failures[step] = 1;
                int errorCode = 0;
                OUT("error "+e.getMessage());
                if (ftpClient != null) {
                    // Reply codes 0 and 200 are not logged.
                    errorCode = ftpClient.getReplyCode();
                    if (errorCode != 0 && errorCode != 200) { // connection down?
                        OUT("errorCode="+errorCode);
                    }
                }
        		if (timer != null) timer.cancel();
            }
	        // Runs after success and failure alike so partial transfers are still recorded;
	        // skipped only when no client was created.
	        try {
		        	if (ftpClient != null) {
			            if (getFile != null) {
					        kbReads[step] = ftpClient.getBytesRead(); // kbyte bytes
			                // If the transfer threw before its timestamps were set, missing ones
			                // become now, giving a near-zero duration that Math.max clamps to 1
			                // ms.
			                end = end == 0 ? Clock.millis() : end;
			                start = start == 0 ? Clock.millis() : start;
					        // Bytes*8 per millisecond equals kbit/s, e.g. 500000 bytes in 2000 ms
					        // gives 500000*8/2000 = 2000; -1 when nothing was read.
					        kbSecReads[step] = ftpClient.getBytesRead() > 0 ? ftpClient.getBytesRead()*8L/Math.max(1, end-start) : -1; // kbit/sec
				        }
			            if (putFile != null) {
			            	kbWrites[step] = ftpClient.getBytesWritten(); // kbyte
			                endPut = endPut == 0 ? Clock.millis() : endPut;
			                startPut = startPut == 0 ? Clock.millis() : startPut;
			                kbSecWrites[step] = ftpClient.getBytesWritten() > 0 ? ftpClient.getBytesWritten()*8L/Math.max(1, endPut-startPut) : -1; // kbit/sec
				        }
			            // Sum of the get and put durations, e.g. 300 ms get plus 450 ms put gives
			            // 750; an unconfigured phase contributes 0-0.
			            latencies[step] = (int)(end-start+endPut-startPut);
		        	}
            }
            catch (Exception e) {
                OUT("runTestInner calculation exception:"+e.getMessage());
            }
            OUT("step "+step+"/10 done calculations");
      }
      

    /**
     * Run the test...
     */
      public void runTest() 
      {
        int numTests;
        
        percentComplete = 0.0;
        running = true;
		OUT("step 1 commencing for "+host);

        // resolve destination
        if (!IP.isIP(host)) {
	        try {
				ip = IP.getAllByName(host)[0].toIP();
			}
	        catch (Exception e) {
	            ip = host; // unresolved, so the step fails
			}
        }
        else {
			ip = host;
        }
	    OUT("step 2 commencing ip "+ip);
   
        // measure putFile
        MakeDataBin mkfile = new MakeDataBin();
        if (putFile != null) {
            // An existing path is uploaded as is; otherwise putFile is a size in kbytes,
            // non-numeric values fall back to 1024, and e.g. "64" creates a 65536 byte file whose
            // name then replaces putFile.
            if (new File(putFile).exists()) {
				putFilePath = putFile;
				OUT("step 3 putfile found");
            }
            else {
	            if (!isNumeric(putFile)) {
					putFile = "1024";							
	            }
	            int kbytes = Integer.parseInt(putFile);
				mkfile.create(kbytes*1024, instanceId+"-"+host+"-"+putFile);
				putFilePath = mkfile.getFileName();
				putFile = mkfile.getFileName();
				OUT("step 3 putfile created size "+kbytes);
            }
        }

        
        // Without count, steps = duration / interval, e.g. 300000/5000 = 60.
        numTests = count == 0 ? (int)durationMs/intervalMs : count;
        latencies = new long[numTests];
        failures = new long[numTests];
        kbReads = new long[numTests];
        kbWrites = new long[numTests];
        kbSecReads = new long[numTests];
        kbSecWrites = new long[numTests];
        rttMins = new int[numTests];
        rttMaxs = new int[numTests];
        rttAvgs = new int[numTests];
        
        for (int i = 0; i < numTests; i++)
        {
            // Steps skipped after stopTest keep -1, which marks them as not run.
            failures[i] = -1;
	        kbSecWrites[i] = kbSecReads[i] = kbWrites[i] = kbReads[i] = latencies[i] = rttAvgs[i] =  rttMaxs[i] = rttMins[i]  = 0;
        }
        
        for (int i = 0; i < numTests; i++)
        {
            if (!running) break;
            // access this network
	        runTestInner(i);
	        if (rttNumTests > 0) measureRtt(i);

            // Checked after measureRtt, so a timeout in the FTP step is still seen; it overrides
            // the failure 1 set by the aborted transfer.
            if (timedOut) failures[i] = 2; // indicates test timed out 
            OUT("step "+i+"/12 completed tests");

            // send result for this test to engine NOW
	        sendToEngine(resultString(i), instanceId, testSpecId);
	        OUT("step "+i+"/13 send to engine the result string "+resultString(i));
            // The interval sleep also follows the last step.
            try { Thread.sleep(intervalMs); } catch (Exception e) { }
        }
        // done run the test
        try {new File(mkfile.getFileName()).delete();} catch (Exception e) {}
		percentComplete = 100.0;
    }

    /**
     * Return Engine result string for this test
     * @param idx index number        
     * @return string for the Engine
     */
    public String resultString(int idx)
    {
        // loss and failure both carry the step's failure code; e.g. a passing put-only step gives
        // "&ttype=6&loss=0&failure=0&ms=750&kbwrite=...&kbsecwrite=...".
        return "&ttype=6&loss="+failures[idx]+"&failure="+failures[idx]+"&ms="+latencies[idx]
        		+(getFile != null ? "&kbread="+kbReads[idx]+"&kbsecread="+kbSecReads[idx] : "")
        		+(putFile != null ? "&kbwrite="+kbWrites[idx]+"&kbsecwrite="+kbSecWrites[idx] : "")
        ;
    }
    

    /**
     * Description of put and get files.
     */
    public String getPutDescription() {
		// The transfer mode is included only when a GET is configured.
		if (getFile != null && putFile != null)
			return mode+" GET "+getFile+" then PUT "+putFile;
		if (getFile != null)
			return mode+" GET "+getFile;
		return "PUT "+putFile;
    }
    
           
    /*
     * Get detailed stats for extra information. 
     * @return CSV lists of the values for all tests
     */
    public String getDetailResults() {
        // convert detailed latencies, failures, rtt and transfer values to CSV lists
        return "&detail.latency="+latencyList()
		+"&detail.failure="+failureList()
		+"&detail.getput="+getPutDescription()
        +(rttNumTests > 0 ? "&detail.rttmin="+rttMinList()
		+"&detail.rttmax="+rttMaxList()
		+"&detail.rttavg="+rttAvgList() : "")
        +(getFile != null ? "&detail.kbread="+kbReadList()+"&detail.kbsecread="+kbSecReadList() : "")
        +(putFile != null ? "&detail.kbwrite="+kbWriteList()+"&detail.kbsecwrite="+kbSecWriteList() : "")
        ;
    }
    

    /**
     * Get rollup stats for tests
     * @return averages (and maximum failure) over all tests
     */
    public String getResults() {
		// Summary over all steps: positive-only averages, the worst failure code, and RTT and
		// transfer fields only for the parts that were configured.
		return "&ftp.latency="+averageLatency()
		+"&ftp.failure="+maxFailure()
		+"&ftp.getput="+getPutDescription()
        +(rttNumTests > 0 ? "&ftp.rttmin="+averageRttMin()
		+"&ftp.rttmax="+averageRttMax()
		+"&ftp.rttavg="+averageRttAvg() : "")
        +(getFile != null ? "&ftp.kbread="+averageKbRead()+"&ftp.kbsecread="+averageKbSecRead() : "")
        +(putFile != null ? "&ftp.kbwrite="+averageKbWrite()+"&ftp.kbsecwrite="+averageKbSecWrite() : "")
        ;
    }        
}
