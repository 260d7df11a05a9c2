// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// One entry of a directory listing.
package it.sauronsoftware.ftp4j;

import java.util.Calendar;
import java.util.Date;

public class FTPFile {

    public static final int TYPE_DIRECTORY = org.apache.commons.net.ftp.FTPFile.DIRECTORY_TYPE;

    private final org.apache.commons.net.ftp.FTPFile file;

    FTPFile(org.apache.commons.net.ftp.FTPFile file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public long getSize() {
        return file.getSize();
    }

    /** null when the listing gives no time. */
    public Date getModifiedDate() {
        Calendar timestamp = file.getTimestamp();
        return timestamp == null ? null : timestamp.getTime();
    }

    public int getType() {
        return file.getType();
    }
}
