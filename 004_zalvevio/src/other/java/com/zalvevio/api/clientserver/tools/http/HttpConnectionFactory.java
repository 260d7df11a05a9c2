package com.zalvevio.api.clientserver.tools.http;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

/**
 * An abstraction of the java.net.URL factory.
 * Introduces convenience methods and enables mocking.
 */
public interface HttpConnectionFactory {
	/**
	 * Instantiate a new URL
	 * and converts it into a HttpsUrlConnection that can be further configured
	 * @param httpsUrl - will be passed unchecked to URL constructor 
	 * @return the connection instance
	 * @throws IOException
	 */
	public HttpsURLConnection createConnection(final String httpsUrl) throws IOException;
}
