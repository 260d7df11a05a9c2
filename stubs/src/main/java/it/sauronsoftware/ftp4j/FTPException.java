// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// A reply that reports failure, with its code.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    private final int code;

    FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
