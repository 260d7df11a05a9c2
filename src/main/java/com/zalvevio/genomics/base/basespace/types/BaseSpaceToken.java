package com.zalvevio.genomics.base.basespace.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * Answer of BaseSpace to a request for an access token. While the user has not yet approved the
 * device, the answer holds an error instead of a token.
 */
public class BaseSpaceToken {

	@JsonProperty("access_token")
	String accessToken;

	@JsonProperty("error")
	String error;

	@JsonProperty("error_description")
	String errorDescription;

	/**
	 * Get the access token.
	 *
	 * @return Access token, or null if the answer holds an error
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Get the error code, such as "authorization_pending".
	 *
	 * @return Error code, or null if a token was granted
	 */
	public String getError() {
		return error;
	}

	/**
	 * Get the description of the error.
	 *
	 * @return Error description, or null
	 */
	public String getErrorDescription() {
		return errorDescription;
	}

	/**
	 * Deserialize from JSON.
	 *
	 * @param json The JSON to deserialize
	 * @return Resulting object, empty only when parsing fails
	 */
	public static Optional<BaseSpaceToken> fromJson(final String json) {
		return JsonDeserializer.deserialize(json, BaseSpaceToken.class);
	}

	@Override
	public String toString() {
		// The token itself is left out, so it does not end up in logs.
		return "BaseSpaceToken [error=" + error + ", errorDescription=" + errorDescription + "]";
	}

}
