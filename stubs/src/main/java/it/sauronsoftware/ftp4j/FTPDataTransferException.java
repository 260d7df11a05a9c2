// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// The data connection failed during a transfer.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

    FTPDataTransferException(Throwable cause) {
        super(cause);
    }
}
