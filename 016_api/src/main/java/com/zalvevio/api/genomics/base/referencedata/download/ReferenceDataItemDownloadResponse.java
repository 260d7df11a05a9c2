package com.zalvevio.api.genomics.base.referencedata.download;

/**
 * 
 * Object class that represent the data that is returned from a request for downloading larger reference data. 
 * 
 *
 */
public class ReferenceDataItemDownloadResponse {

	
	private final String token;
	private final ReferenceDataItemDownloadResponseType type;



	/**
	 * getAsString and getFromString round-trip through the constant names, so renaming a constant
	 * breaks strings stored earlier.
	 */
	public enum ReferenceDataItemDownloadResponseType {
		/** A new download has been started */
		STARTED,
		/** The download is already running or pending */
		ALREADY_DOWNLOADING,
		/** The download has already been downloaded */
		ALREADY_DOWNLOADED;

		public String getAsString() {
			return this.name();
		}

		/**
		 * Obtain the enum type of this enum from its string representation.
		 * 
		 * @param encoded
		 *            The string representation as found from getAsString.
		 * @return The corresponding enumeration
		 * 
		 * @throws IllegalArgumentException
		 *             if no matching enum could be found.
		 */
		public static ReferenceDataItemDownloadResponseType getFromString(final String encoded) throws IllegalArgumentException {
			// Matching is case-sensitive; an unknown name throws IllegalArgumentException and null
			// throws NullPointerException.
			return valueOf(encoded);
		}
	}


	public ReferenceDataItemDownloadResponse(String token, ReferenceDataItemDownloadResponseType type) {
		this.token=token;
		this.type=type;
	}
	
	
	public String getToken() {
		return token;
	}

	public ReferenceDataItemDownloadResponseType getType() {
		return type;
	}
	

	public static ReferenceDataItemDownloadResponse started(String token) {
		return new ReferenceDataItemDownloadResponse(token,ReferenceDataItemDownloadResponseType.STARTED);
	}
	
	public static ReferenceDataItemDownloadResponse alreadyDownloaded() {
		// A finished download has no token, so getToken returns null for this type.
		return new ReferenceDataItemDownloadResponse(null,ReferenceDataItemDownloadResponseType.ALREADY_DOWNLOADED);
	}
	
	public static ReferenceDataItemDownloadResponse alreadyDownloading(String token) {
		return new ReferenceDataItemDownloadResponse(token,ReferenceDataItemDownloadResponseType.ALREADY_DOWNLOADING);
	}
	
	/**
	 * Accepts any type with any token, including a null token, with none of the pairing the other
	 * factories fix.
	 */
	public static ReferenceDataItemDownloadResponse createOnlyToBeUsedByDirectCommandBean(String token,
			ReferenceDataItemDownloadResponseType type) {
		return new ReferenceDataItemDownloadResponse(token, type);
	}



	
}
