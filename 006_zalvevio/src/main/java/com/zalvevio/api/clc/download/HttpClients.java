package com.zalvevio.api.clc.download;

import java.net.Authenticator;
import java.net.http.HttpClient;

/**
 * Provides a seamless access to HTTPClient from the
 * Java standard library. 
 */
public final class HttpClients {

	// A shared client that follows redirects
    private static final HttpClient FOLLOW_REDIRECTS_CLIENT 
    	= createHttpClient(HttpClient.Redirect.ALWAYS);

    // A shared client with redirects disabled
    private static final HttpClient NEVER_FOLLOW_REDIRECTS_CLIENT 
		= createHttpClient(HttpClient.Redirect.NEVER);
    
    /**
     * The default Authenticator is read once, when the client is built. The shared clients are
     * built when the class loads, so they never see an authenticator installed later.
     */
    public static HttpClient createHttpClient(HttpClient.Redirect followRedirects) {
		Authenticator defaultAuthenticator = Authenticator.getDefault();
		HttpClient.Builder httpClientBuilder = HttpClient.newBuilder()
			.followRedirects(followRedirects);
		if (defaultAuthenticator != null) {
			httpClientBuilder.authenticator(defaultAuthenticator);
		}
		return httpClientBuilder.build();
    }
    
    public static HttpClient getFollowRedirectsClient() {
    	return FOLLOW_REDIRECTS_CLIENT;
    }
    
    public static HttpClient getNeverFollowRedirectsClient() {
    	return NEVER_FOLLOW_REDIRECTS_CLIENT;
    }
    
}
