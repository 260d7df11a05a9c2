package com.zalvevio.api.clc.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding util, -- i.e. base64 encode and decode.
 */
public class EncodingUtil {

    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Marks a null input. "-" is not in the standard Base64 alphabet, so no encoded string equals
     * it, and "-" itself encodes to "LQ==".
     */
    private static final String NULL_PLACEHOLER = "-";

    /**
     * Encodes the the provide UTF-8 String
     *
     * <p>
     * To be able to communicate the nullness of the String the null input
     * <emph>string</emph> will be encoded as the <emph>the -</emph> string. As
     * a consequence a null string cannot be distinction from a "-" string...
     * </p>
     *
     * @param s the string
     * @return the encoded string
     */
    public static String encode(String s) {
        if (s != null) {
            return Base64.getEncoder().encodeToString(s.getBytes(CHARSET));
        } else {
            return NULL_PLACEHOLER;
        }
    }

    /**
     * Decodes the provided UTF_8
     *
     * @param s an encoded string
     * @return the decode string or (@code null) if the encoded string was the
     * null-placeholder (see @code {{@link #encode(String)}
     * @throws IllegalArgumentException if the string cannot be decoded
     */
    public static String decode(String s) throws IllegalArgumentException {
        // Any other input must be standard Base64, or the decoder throws IllegalArgumentException.
        if (!NULL_PLACEHOLER.equals(s)) {
            byte[] bytes = Base64.getDecoder().decode(s);
            return new String(bytes, CHARSET);
        } else {
            return null;
        }
    }

}
