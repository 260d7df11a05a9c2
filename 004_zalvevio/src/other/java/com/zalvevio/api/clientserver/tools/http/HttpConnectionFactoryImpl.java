package com.zalvevio.api.clientserver.tools.http;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implementation of HttpConnectionFactory.
 */

public final class HttpConnectionFactoryImpl implements HttpConnectionFactory {
	/**
	 * Simply uses the URL constructor and does not validate param
	 */
	@Override
	public HttpsURLConnection createConnection(final String httpsUrl) throws IOException {
		URL url = new URL(httpsUrl);
		return (HttpsURLConnection)url.openConnection();
	}
}
