// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// A transfer ended because FTPClient.abortCurrentDataTransfer was called.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

    FTPAbortedException(Throwable cause) {
        super(cause);
    }
}
