// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// The server sent a reply that is not a well-formed FTP reply.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

    FTPIllegalReplyException(Throwable cause) {
        super(cause);
    }
}
