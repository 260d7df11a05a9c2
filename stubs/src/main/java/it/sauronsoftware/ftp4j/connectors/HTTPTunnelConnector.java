// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// Connects through an HTTP proxy with CONNECT, for the control and the data connections.
package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

import org.apache.commons.net.ftp.FTPHTTPClient;

public class HTTPTunnelConnector extends FTPConnector {

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPassword;

    public HTTPTunnelConnector(String proxyHost, int proxyPort) {
        this(proxyHost, proxyPort, null, null);
    }

    public HTTPTunnelConnector(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    @Override
    protected org.apache.commons.net.ftp.FTPClient createClient() {
        return new FTPHTTPClient(proxyHost, proxyPort, proxyUser, proxyPassword);
    }
}
