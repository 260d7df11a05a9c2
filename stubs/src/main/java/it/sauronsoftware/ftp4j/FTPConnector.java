// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// Opens the control connection, directly here and through a proxy in a subclass. Timeouts are in
// seconds; 0, the default, waits without end.
package it.sauronsoftware.ftp4j;

import java.io.IOException;
import java.time.Duration;

public class FTPConnector {

    private int connectionTimeout;
    private int readTimeout;

    public void setConnectionTimeout(int seconds) {
        connectionTimeout = seconds;
    }

    public void setReadTimeout(int seconds) {
        readTimeout = seconds;
    }

    protected org.apache.commons.net.ftp.FTPClient createClient() {
        return new org.apache.commons.net.ftp.FTPClient();
    }

    /** Data connections are passive, the only mode that works through a proxy or a NAT. */
    org.apache.commons.net.ftp.FTPClient connect(String host) throws IOException {
        org.apache.commons.net.ftp.FTPClient ftp = createClient();
        ftp.setConnectTimeout(connectionTimeout * 1000);
        ftp.setDefaultTimeout(readTimeout * 1000);
        ftp.setDataTimeout(Duration.ofSeconds(readTimeout));
        ftp.connect(host);
        ftp.enterLocalPassiveMode();
        return ftp;
    }
}
