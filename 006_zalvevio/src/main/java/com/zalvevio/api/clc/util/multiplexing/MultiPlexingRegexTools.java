/*
 * Builds regex fragments that match any characters of a fixed length or a length range, as either
 * a capturing or a non-capturing group.
 */
package com.zalvevio.api.clc.util.multiplexing;

public class MultiPlexingRegexTools {

    public static String getForFixedLengthDiscardResult(int length) {
        return "(?:.{" + length + "})";
    }

    public static String getForFixedLengthRetrieveResult(int length) {
        // E.g. length 8 gives (.{8}).
        return "(.{" + length + "})";
    }

    public static String getForLengthRangeDiscardResult(int minLength, int maxLength) {
        return "(?:.{" + minLength + "," + maxLength + "})";
    }

    public static String getForLengthRangeRetrieveResult(int minLength, int maxLength) {
        return "(.{" + minLength + "," + maxLength + "})";
    }
}
