package weltavia.ftp;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP client for one test step, handing the FTP work on to commons-net.
 * Counts the bytes of each transfer and can be stopped from another thread.
 */
public class FTPClient
{
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    /**
     * Volatile because abort() reads it from another thread while get or put is copying.
     */
    private volatile Closeable transfer = null; // data stream of the last transfer, closed by abort()
    private static final int READ = 0, WRITTEN = 1;
    private long[] bytes = new long[2]; // read by get, written by put

    /**
     * Opens the control connection.
     * @param host is the server's name or IP
     * @param port is the server's port
     * @param timeoutMs is the connect timeout and the read timeout of the sockets
     * @throws IOException if the server cannot be reached or its greeting isn't positive
     */
    public FTPClient(String host, int port, int timeoutMs) throws IOException {
        // All three timeouts are set before connect, since the default timeout is applied to the
        // control socket when it opens.
        ftp.setConnectTimeout(timeoutMs);
        ftp.setDefaultTimeout(timeoutMs);
        ftp.setDataTimeout(Duration.ofMillis(timeoutMs));
        ftp.connect(host, port);
        // A negative greeting does not make connect throw, so the reply code is checked here.
        check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
    }

    /**
     * Prints each command and the server's reply to standard output, the login hidden.
     * @param verbose true to print
     */
    public void setVerbose(boolean verbose) {
        if (verbose) {
            // Passing true hides the login details from the output. Each call with true adds one
            // more listener, and false removes none.
            ftp.addProtocolCommandListener(new PrintCommandListener(System.out, true));
        }
    }

    /**
     * Logs in.
     * @param user is the user code
     * @param password is the password
     * @throws IOException carrying the server's reply if refused
     */
    public void login(String user, String password) throws IOException {
        // A refused login returns false rather than throwing; check turns it into an IOException
        // with the reply text.
        check(ftp.login(user, password));
    }

    /**
     * Sets the transfer type.
     * @param type is the transfer type
     * @throws IOException if refused
     */
    public void setType(FTPTransferType type) throws IOException {
        check(ftp.setFileType(type.fileType));
    }

    /**
     * Sets how the data connections of the next transfers are made.
     * @param mode is active or passive
     */
    public void setConnectMode(FTPConnectMode mode) {
        if (mode == FTPConnectMode.ACTIVE) {
            ftp.enterLocalActiveMode();
        } else {
            ftp.enterLocalPassiveMode();
        }
    }

    /**
     * Sets the transfer mode.
     * @param mode is the FTP letter of the mode, e.g. "S" for stream
     * @throws IOException if refused
     */
    public void setTransferMode(String mode) throws IOException {
        // sendCommand returns the reply code, not a success flag.
        check(FTPReply.isPositiveCompletion(ftp.sendCommand("MODE", mode)));
    }

    /**
     * Downloads a file, counting the bytes read and throwing the data away.
     * @param remoteFile is the file on the server
     * @throws IOException if refused or not completed
     */
    public void get(String remoteFile) throws IOException {
        // Reset first so the count covers only this download, not the sum of all of them.
        bytes[READ] = 0;
        // Gives null when the server refuses the file or the data connection cannot be opened.
        InputStream in = ftp.retrieveFileStream(remoteFile);
        check(in != null);
        // Published before copying so abort() can close it while a read is blocked.
        transfer = in;
        copy(in, OutputStream.nullOutputStream(), READ);
    }

    /**
     * Uploads a local file, counting the bytes written.
     * @param remoteFile is the name on the server
     * @param localPath is the local file
     * @throws IOException if refused or not completed
     */
    public void put(String remoteFile, String localPath) throws IOException {
        // Reset first so the count covers only this upload.
        bytes[WRITTEN] = 0;
        OutputStream out = ftp.storeFileStream(remoteFile);
        check(out != null);
        // Published before copying so abort() can close it while a write is blocked.
        transfer = out;
        copy(new FileInputStream(localPath), out, WRITTEN);
    }

    /**
     * Sends QUIT and closes the connection.
     * @throws IOException on a connection error
     */
    public void quit() throws IOException {
        ftp.logout();
        ftp.disconnect();
    }

    /**
     * @return the last reply code from the server
     */
    public int getReplyCode() {
        return ftp.getReplyCode();
    }

    /**
     * @return the bytes read by the last download
     */
    public long getBytesRead() {
        return bytes[READ];
    }

    /**
     * @return the bytes written by the last upload
     */
    public long getBytesWritten() {
        return bytes[WRITTEN];
    }

    /**
     * Stops at once, from another thread: ends a transfer in progress and closes the connection.
     * @throws IOException on a close error
     */
    public void abort() throws IOException {
        // Read once so the null check and the close act on the same stream.
        Closeable t = transfer;
        if (t != null) {
            // Closing the data stream makes the blocked read or write in copy() fail on the other
            // thread.
            t.close();
        }
        ftp.disconnect();
    }

    /**
     * Copies a transfer's data until its end, counting the bytes, and closes both streams.
     */
    private void copy(InputStream in, OutputStream out, int counter) throws IOException {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                bytes[counter] += n;
            }
        }
        finally {
            // Both streams must be closed before completePendingCommand, because the final reply
            // comes only after the data connection ends.
            in.close();
            out.close();
        }
        // Reads the transfer's final reply; false unless it is a positive completion.
        check(ftp.completePendingCommand());
    }

    private void check(boolean ok) throws IOException {
        if (!ok) {
            // The reply string holds the code and text; trim drops the trailing line end.
            throw new IOException(ftp.getReplyString().trim());
        }
    }
}
