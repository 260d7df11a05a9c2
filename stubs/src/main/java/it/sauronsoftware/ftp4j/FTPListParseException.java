// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// No parser fits the server's directory listing.
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

    FTPListParseException(Throwable cause) {
        super(cause);
    }
}
