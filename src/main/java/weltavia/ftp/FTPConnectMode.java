package weltavia.ftp;

/**
 * How FTP data connections are made.
 */
public enum FTPConnectMode
{
    /** Active: the server connects to us (PORT). */
    ZRL,
    /** Passive: we connect to the server (PASV). */
    BRL
}
