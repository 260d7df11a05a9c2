package com.zalvevio.genomics.base.basespace.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * Device authorization response from BaseSpace.
 */
public class BaseSpaceDeviceAuthorization {

	@JsonProperty("verification_uri")
	String verificationUri;

	@JsonProperty("verification_with_code_uri")
	String verificationWithCodeUri;

	@JsonProperty("user_code")
	String userCode;

	/**
	 * Kept as the raw string from the JSON. Callers must parse it themselves, and it is null when
	 * the field is absent.
	 */
	@JsonProperty("expires_in")
	String expiresIn;

	@JsonProperty("device_code")
	String deviceCode;

	/**
	 * Also a raw string, and null when absent. Parse it before using it as a polling delay.
	 */
	@JsonProperty("interval")
	String interval;

	/**
	 * Get verification URI.
	 *
	 * @return Verification URI
	 */
	public String getVerificationUri() {
		return verificationUri;
	}

	/**
	 * Get verification URI which includes the user code.
	 *
	 * @return Verification URI directly with user code
	 */
	public String getVerificationWithCodeUri() {
		return verificationWithCodeUri;
	}

	/**
	 * Get user code for logging in.
	 * This code must be put into the {@link #getVerificationUri}.
	 *
	 * @return User code
	 */
	public String getUserCode() {
		return userCode;
	}

	/**
	 * Get the time before this auth offer expires.
	 *
	 * @return Expires in string
	 */
	public String getExpiresIn() {
		return expiresIn;
	}

	/**
	 * Get device code to pass to get access token.
	 *
	 * @return Device code
	 */
	public String getDeviceCode() {
		return deviceCode;
	}

	/**
	 * Get the interval that can be used to retry getting an access token.
	 *
	 * @return Retry interval (string).
	 */
	public String getInterval() {
		return interval;
	}

	/**
	 * Deserialize from JSON.
	 *
	 * @param json The JSON to deserialize
	 * @return Resulting object
	 */
	public static Optional<BaseSpaceDeviceAuthorization> fromJson(final String json) {
		// Returns empty only when parsing fails. Members missing from the JSON leave their fields
		// null rather than causing a failure.
		return JsonDeserializer.deserialize(json, BaseSpaceDeviceAuthorization.class);
	}

	@Override
	public String toString() {
		return "BaseSpaceDeviceAuthorization [verificationUri=" + verificationUri + ", verificationWithCodeUri=" + verificationWithCodeUri + ", userCode=" + userCode + ", expiresIn=" + expiresIn + ", deviceCode=" + deviceCode + ", interval=" + interval + "]";
	}

}
