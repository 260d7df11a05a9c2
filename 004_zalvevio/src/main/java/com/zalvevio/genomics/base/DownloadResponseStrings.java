/*
 * Turns a download response into one string holding its type and token, and parses such a string
 * back into a response.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse.ReferenceDataItemDownloadResponseType;

import org.apache.commons.lang3.StringUtils;

public class DownloadResponseStrings {

    // Format: "ReferenceDataItemDownloadResponse:<type>/<token>"
    public static String encode(ReferenceDataItemDownloadResponse response) {
        StringBuilder sb = new StringBuilder();
        sb.append("ReferenceDataItemDownloadResponse").append(':');
        sb.append(response.getType().getAsString()).append('/');
        // A null token is appended as the text "null", and decoding then gives that text as the
        // token.
        sb.append(response.getToken());
        return sb.toString();
    }

    public static boolean isDownloadResponse(String text) {
        // StringUtils.startsWith returns false for null, so decode rejects null with an
        // IllegalArgumentException.
        return StringUtils.startsWith(text, "ReferenceDataItemDownloadResponse:");
    }

    public static ReferenceDataItemDownloadResponse decode(final String text) {
        if (!isDownloadResponse(text)) {
            throw new IllegalArgumentException("Not a download response " + text);
        }
        String rest = text.substring("ReferenceDataItemDownloadResponse:".length());

        // Exactly one slash is required, so a token that itself contains a slash cannot be
        // decoded.
        if (StringUtils.countMatches(rest, "/") != 1) {
            throw new IllegalArgumentException("Unexpected status description " + text);
        }

        String typeStr = StringUtils.substringBefore(rest, "/");

        ReferenceDataItemDownloadResponseType type = ReferenceDataItemDownloadResponseType.getFromString(typeStr);
        // Everything after the single slash becomes the token, unchanged.
        String token = StringUtils.substringAfter(rest, "/");


        return new ReferenceDataItemDownloadResponse(token, type);
    }

}
