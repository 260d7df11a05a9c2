/*
 * Normalises cell values for JSON output. Integers become Long, floats become Double, and
 * non-finite numbers become null. Text becomes a number only when the whole trimmed string parses
 * in the JVM's default locale; otherwise it stays text.
 */
package com.zalvevio.baseimplementation.exportplugins.report.map;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Converter will try to parse a String to either Long or Double.
 */
public class Converter {
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.getDefault());
    static {
        // Without this, parsing would stop at the decimal separator, so '3.25' would be only
        // partly parsed and kept as a string.
        Converter.NUMBER_FORMAT.setParseIntegerOnly(false);
    }

    public static Object convert(Object value) {
        if (value == null) {
            return value;
        } else if (value instanceof Long || value instanceof Boolean) {
            return value; // already converted
        } else if (value instanceof Double) {
            return convertDouble((Double) value);
        } else if (value instanceof Integer) {
            return Long.valueOf(((Integer) value).longValue());
        } else if (value instanceof Float) {
            return Double.valueOf(((Float) value).doubleValue());
        }
        // Any other object goes through its string form, e.g. ' 42 ' trims to '42' and parses to
        // Long 42.
        final String stringValue = String.valueOf(value).trim();
        if (stringValue.isEmpty()) {
            // Blank text is returned untrimmed, as the original string form.
            return String.valueOf(value);
        } else if (stringValue.equals(String.valueOf(Double.POSITIVE_INFINITY))
                || stringValue.equals(String.valueOf(Double.NEGATIVE_INFINITY))
                || stringValue.equals(String.valueOf(Double.NaN))) {
            return null; // special case, filtered out to prevent invalid json
        } else {
            final ParsePosition position = new ParsePosition(0);
            Number number = NUMBER_FORMAT.parse(stringValue, position);
            if (position.getIndex() != stringValue.length()) {
                // Only part of the string was parsed
                return stringValue;
            }
            // NumberFormat yields a Long for whole numbers and a Double otherwise, so only the
            // Double case needs the non-finite check.
            if (number instanceof Double) {
                return convertDouble((Double) number);
            } else {
                return number;
            }
        }
    }

    static Object convertDouble(Double value) {
        return Double.isFinite(value) && !Double.isNaN(value) ? value : null;
    }

}
