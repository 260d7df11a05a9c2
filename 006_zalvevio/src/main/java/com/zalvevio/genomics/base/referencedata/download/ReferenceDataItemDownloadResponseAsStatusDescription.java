/*
 * Encodes a download response as the prefix, the type's string form, a slash and the token, and
 * parses that text back. With type string "T" and token "abc", the text is
 * "ReferenceDataItemDownloadResponse:T/abc".
 */
package com.zalvevio.genomics.base.referencedata.download;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Serialize an {@link ReferenceDataItemDownloadResponse} as a (private) format
 * for an {@link Activity}
 *
 */
public class ReferenceDataItemDownloadResponseAsStatusDescription {
	private static final String PREFIX = "ReferenceDataItemDownloadResponse:";
	private static final String SEPARATOR = "/";

	public static String asStatusDescription(ReferenceDataItemDownloadResponse response) {
		return PREFIX + response.getType().getAsString() + SEPARATOR + response.getToken();
	}

	public static boolean isReferenceDataItemDownloadResponse(String s) {
		// StringUtils.startsWith returns false for null, so fromStatusDescription rejects a null
		// description.
		return StringUtils.startsWith(s, PREFIX);
	}

	public static ReferenceDataItemDownloadResponse fromStatusDescription(String s) {
		if(!isReferenceDataItemDownloadResponse(s)) {
			throw new IllegalArgumentException("Not a download response " + s);
		}
		String afterPrefix = s.substring(PREFIX.length());

		// Exactly one slash is required after the prefix, so a type string or token that contains
		// a slash cannot be parsed back.
		if (StringUtils.countMatches(afterPrefix, SEPARATOR) != 1) {
			throw new IllegalArgumentException("Unexpected status description " + s);
		}
		String responseTypeString = StringUtils.substringBefore(afterPrefix, SEPARATOR);
		ReferenceDataItemDownloadResponse.ReferenceDataItemDownloadResponseType responseType = ReferenceDataItemDownloadResponse.ReferenceDataItemDownloadResponseType.getFromString(responseTypeString);

		String token = StringUtils.substringAfter(afterPrefix, SEPARATOR);

		return new ReferenceDataItemDownloadResponse(token, responseType);
	}
}
