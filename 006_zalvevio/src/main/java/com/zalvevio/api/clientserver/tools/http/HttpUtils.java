/*
 * Checks whether a host and port answer an HTTP HEAD request, trying plain http first and https
 * second, and reports the protocol, host and port finally reached. The public overloads fill in
 * defaults or turn failures into null, and all of them lead to the private URL-based check. That
 * check opens one connection per hop and follows 301 and 302 itself. It does so by calling back
 * into the host-and-port overload, so each redirect target is again tried with http before https.
 */
package com.zalvevio.api.clientserver.tools.http;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.UriUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;

public final class HttpUtils {

    private HttpUtils() {
        // Intentionally left empty
    }

    /**
     * Defaults: at most 3 redirects, 10000 ms to connect and 5000 ms to read.
     */
    public static ConnectionTestResult testConnection(final String hostName, final int port, final boolean followRedirects) throws MalformedURLException, MalformedRedirectURLException, MalformedRedirectURLException, SSLHandshakeException, IOException, UnknownProtocolException, UnknownResponseCode, MaxRedirectsException {
        return testConnection(hostName, port, followRedirects, 3, 10000, 5000);
    }

    public static ConnectionTestResult testConnection(final String host, int port, final boolean followRedirects, final int maximumRedirectCount, final int connectionTimeout, final int readTimeout) throws MalformedURLException, MalformedRedirectURLException, MalformedRedirectURLException, SSLHandshakeException, IOException, UnknownProtocolException, UnknownResponseCode, MaxRedirectsException {
        // java.net.URL reports an absent port as -1. It becomes 80 here, and the https retry below
        // reuses that value, so the retry also goes to port 80.
        if (port == -1) {
            port = 80;                      // Use 80 as defaut http port
        }
        final URL nonSslUrl = new URL(UriUtil.uriString("http", host, port));
        // SSLHandshakeException is an IOException, so it has to be caught before the multi-catch
        // to escape without the https retry.
        try {
            return testConnection(nonSslUrl, followRedirects, maximumRedirectCount, connectionTimeout, readTimeout);
        } catch (SSLHandshakeException e) {
            throw e;
        } catch (IOException | UnknownResponseCode e) {
            LOGGER.debug("Exception when connecting host {}, port {}, followRedirects {}, maximumRedirectCount {}, connectionTimeout {}, readTimeout {}", host, port, followRedirects, maximumRedirectCount, connectionTimeout, readTimeout, e);
        }
        // Plain http failed, retry the same host and port with https
        final URL sslUrl = new URL(UriUtil.uriString("https", host, port));
        // Any result or exception from the https attempt goes to the caller unchanged; there is no
        // further fallback.
        return testConnection(sslUrl, followRedirects, maximumRedirectCount, connectionTimeout, readTimeout);
    }

    /**
     * Returns null for every listed failure, including MalformedURLException and
     * SSLHandshakeException, which are IOExceptions, so callers must check for null.
     */
    public static ConnectionTestResult testConnectionWithoutExceptions(final String host, final int port, final boolean followRedirects) {
        try {
            return testConnection(host, port, followRedirects);
        } catch (MalformedRedirectURLException | IOException | UnknownProtocolException | UnknownResponseCode | MaxRedirectsException e) {
            return null;
        }
    }

    public static ConnectionTestResult testConnectionWithoutExceptions(final String host, final int port, final boolean followRedirects, int maximumRedirectCount, int connectionTimeout, int readTimeout) {
        try {
            return testConnection(host, port, followRedirects, maximumRedirectCount, connectionTimeout, readTimeout);
        } catch (MalformedRedirectURLException | IOException | UnknownProtocolException | UnknownResponseCode | MaxRedirectsException e) {
            return null;
        }
    }

    /**
     *
     * @param url The url to connect to
     * @param remainingRedirectCount The number of redirects to try before giving up.
     */
    private static ConnectionTestResult testConnection(final URL url, final boolean followRedirects, int remainingRedirectCount, int connectionTimeout, int readTimeout) throws MalformedRedirectURLException, SSLHandshakeException, IOException, UnknownProtocolException, UnknownResponseCode, MaxRedirectsException {
        // Declared outside the try so the finally block can disconnect it. It stays null when the
        // URL yields no HttpURLConnection.
        HttpURLConnection openConnection = null;
        try {
            final URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                openConnection = (HttpURLConnection)urlConnection;
                openConnection.setConnectTimeout(connectionTimeout);
                openConnection.setReadTimeout(readTimeout);
                // Redirects are followed by hand so each hop counts against remainingRedirectCount
                // and goes through the http-then-https logic again.
                openConnection.setInstanceFollowRedirects(false);
                openConnection.setRequestMethod("HEAD");
                openConnection.connect();
                int responseCode = openConnection.getResponseCode();
                // getResponseCode gives -1 when no valid status line can be read; codes below 1
                // are rejected.
                if (responseCode < 1 ) {
                    throw new UnknownResponseCode("Unknown response code: " + responseCode, responseCode);
                }

                // Only 301 and 302 are followed. Any other code, such as 307 or 404, counts as a
                // successful connection below.
                if ((responseCode == 302 || responseCode == 301) && followRedirects) {
                    final String headerField = openConnection.getHeaderField("Location");
                    try {
                        // Location must be absolute: a relative value like "/login" throws
                        // MalformedURLException, which is rethrown as
                        // MalformedRedirectURLException.
                        final URL redirectUrl = new URL(headerField);
                        final int redirectPort;
                        if (redirectUrl.getPort() == -1 && redirectUrl.getProtocol().equalsIgnoreCase("https")) {
                            redirectPort = 443;         // 443 is well known standard for https
                        } else {
                            redirectPort = redirectUrl.getPort();
                        }
                        LOGGER.debug("Redirect: {}://{}:{} -> {}://{}:{}",
                                url.getProtocol(), url.getHost(), url.getPort(),
                                redirectUrl.getProtocol(), redirectUrl.getHost(), redirectPort);
                        // The check comes before the decrement. With the default of 3, counts 3, 2
                        // and 1 each allow a hop, and a fourth redirect throws.
                        if (remainingRedirectCount<= 0) {
                            throw new MaxRedirectsException("All redirects has been used. Last tried url was: " + url + " which redirected to " + redirectUrl);
                        }
                        --remainingRedirectCount;
                        // Only the host and port of the target are checked; its path, query and
                        // scheme are dropped, and http is tried first again.
                        final ConnectionTestResult testConnection = testConnection(redirectUrl.getHost(), redirectPort, followRedirects, remainingRedirectCount, connectionTimeout, readTimeout);
                        // The result is tagged REDIRECT but holds the protocol, host and port of
                        // the last hop.
                        return new ConnectionTestResult(ConnectionTestResult.CONNECTION_RESULT.REDIRECT, testConnection.getProtocol(), testConnection.getHost(), testConnection.getPort());
                    } catch (MalformedURLException e) {
                        throw new MalformedRedirectURLException("Malformed redirect URL: (\"" + headerField + "\"). The redirect URL was set in the header of a response from \"" + url + "\"", e);
                    }
                } else if (url.getProtocol().equalsIgnoreCase("http")) {
                    if (urlConnection instanceof HttpsURLConnection) {
                        throw new UnknownProtocolException("Got a https connection when connecting to a http url: " + url);
                    }
                    return new ConnectionTestResult(ConnectionTestResult.CONNECTION_RESULT.CONNECTED, url.getProtocol(), url.getHost(), url.getPort());
                }
            }

            // Reached for https URLs without a followed redirect, and for connections that are not
            // HttpURLConnection. Those always end in UnknownProtocolException, since
            // HttpsURLConnection is a subclass of HttpURLConnection.
            if (urlConnection instanceof HttpsURLConnection) {
                if (!url.getProtocol().equalsIgnoreCase("https")) {
                    throw new UnknownProtocolException("Wrong protocol type, expected https. Url: " + url);
                }
                return new ConnectionTestResult(ConnectionTestResult.CONNECTION_RESULT.CONNECTED, url.getProtocol(), url.getHost(), url.getPort());
            } else {
                throw new UnknownProtocolException("Unknown connection type: " + urlConnection.getClass() + ". Tried to connect to with URL " + url);
            }
        } finally {
            if(openConnection != null) {
                if (openConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection)openConnection).disconnect();
                }
            }
        }
    }

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, HttpUtils.class);
}
