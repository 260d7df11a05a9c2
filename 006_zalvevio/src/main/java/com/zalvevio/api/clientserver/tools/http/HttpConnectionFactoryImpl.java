/*
 * Parses the string with java.net.URL and casts the connection it opens to HttpURLConnection, so a
 * scheme whose connection is not HTTP fails at the cast.
 */
package com.zalvevio.api.clientserver.tools.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpConnectionFactoryImpl implements HttpConnectionFactory {

    @Override
    public HttpURLConnection createConnection(String urlString) throws IOException {
        URL u = new URL(urlString);
        return (HttpURLConnection)u.openConnection();
    }
}
