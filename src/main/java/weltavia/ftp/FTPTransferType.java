package weltavia.ftp;

import org.apache.commons.net.ftp.FTP;

/**
 * The type of FTP transfers.
 */
public enum FTPTransferType
{
    /** Binary transfers (TYPE I). */
    BINARY(FTP.BINARY_FILE_TYPE);

    /** The commons-net file type. */
    final int fileType;

    /**
     * fileType is the commons-net constant passed to setFileType.
     */
    FTPTransferType(int fileType) {
        this.fileType = fileType;
    }
}
