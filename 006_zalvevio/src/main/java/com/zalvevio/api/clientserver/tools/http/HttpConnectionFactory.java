/*
 * Declares one operation that opens an HttpURLConnection from a URL string.
 */
package com.zalvevio.api.clientserver.tools.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface HttpConnectionFactory {
    HttpURLConnection createConnection(String urlString) throws IOException;
}
