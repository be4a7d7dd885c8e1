package weltavia.ftp;

/**
 * How FTP data connections are made.
 */
public enum FTPConnectMode
{
    /** Active: the server connects to us (PORT). */
    ACTIVE,
    /** Passive: we connect to the server (PASV). */
    PASSIVE
}
