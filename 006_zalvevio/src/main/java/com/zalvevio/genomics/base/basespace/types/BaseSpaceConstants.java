package com.zalvevio.genomics.base.basespace.types;

/**
 * BaseSpace constants.
 */
public final class BaseSpaceConstants {

	/**
	 * BaseSpace client ID.
	 */
	public static final String CLIENT_ID = System.getProperty("basespace.client_id", "YOUR_CLIENT_ID");

	/**
	 * BaseSpace client secret.
	 */
	public static final String CLIENT_SECRET = System.getProperty("basespace.client_secret", "YOUR_CLIENT_SECRET");

	/**
	 * Maximum number of items we can fetch from BaseSpace in one request.
	 */
	public static final Long REQUEST_LIMIT = Long.valueOf(System.getProperty("basespace.request_limit", "250"));

	/**
	 * Default access token.
	 */
	public static final String DEFAULT_ACCESS_TOKEN = System.getProperty("basespace.access_token", "");

	/**
	 * BaseSpace protocol name.
	 */
	public static final String BASESPACE_PROTOCOL = "basespace";

}
