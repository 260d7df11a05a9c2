package com.zalvevio.api.clientserver.tools.http;

/**
 * The outcome of a connection test: whether the server answered at the address tried or
 * redirected to another one, and the protocol, host and port where it was finally reached.
 */
public class ConnectionTestResult {

    public enum CONNECTION_RESULT {
        /** The server answered at the address tried. */
        CONNECTED,
        /** The server redirected, and was reached at the address it redirected to. */
        REDIRECT
    }

    private final CONNECTION_RESULT result;
    private final String protocol;
    private final String host;
    private final int port;

    /**
     * @param port -1 when the protocol's default port is used.
     */
    public ConnectionTestResult(CONNECTION_RESULT result, String protocol, String host, int port) {
        this.result = result;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public CONNECTION_RESULT getResult() {
        return result;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return result + ": " + protocol + "://" + host + (port == -1 ? "" : ":" + port);
    }
}
