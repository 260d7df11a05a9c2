package com.zalvevio.baseimplementation.exportplugins.report;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class ValueNormalizer {
    /**
     * Parsing follows the JVM default locale: "1,5" is 1.5 where the comma is the decimal
     * separator, but 15 under a US locale, where it is a grouping separator.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.getDefault());

    static {
        // Fractional parts are parsed too, not only the integer part.
        NUMBER_FORMAT.setParseIntegerOnly(false);
    }
    
    /**
     * Takes a value from metadata and attempts to transform it to a number. If the
     * value cannot be parsed as a number, the value will be exported as a String.
     */
    public static Object normalizeValue(Object value) {
        // Null passes through; Integer is widened to Long and Float to Double, so numbers leave
        // here as Long, Double or null.
        if (value == null) {
            return value;
        }
        if (value instanceof Long || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double) {
            return finiteOrNull((Double)value);
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        
        // Check for string-values possibly containing numbers
        String stringValue = String.valueOf(value).trim();
        // A blank string is returned untrimmed, as it came in.
        if (stringValue.isEmpty()) {
            return String.valueOf(value);
        }
        // These compare against "Infinity", "-Infinity" and "NaN", the Java spellings of the
        // non-finite doubles.
        if (stringValue.equals(String.valueOf(Double.POSITIVE_INFINITY))
            || stringValue.equals(String.valueOf(Double.NEGATIVE_INFINITY))
            || stringValue.equals(String.valueOf(Double.NaN))) {
          // We do not append String literals for non-finite values
          return null;
        }

        ParsePosition pos = new ParsePosition(0);
        Number parsed = NUMBER_FORMAT.parse(stringValue, pos);
        // The parse must consume the whole trimmed string; "12 kb" stops at index 2, so the
        // trimmed text is returned instead.
        if (pos.getIndex() != stringValue.length()) {
            // We know we have a string.  Don't check for invalid number value.
            return stringValue;
        }
        
        // Integral results such as "42" come back as Long, fractional ones such as "4.2" as
        // Double.
        if (parsed instanceof Double) {
            return finiteOrNull((Double)parsed);
        }
        else {
            return parsed;
        }
    }
    
    // Ensure Infinity, -Infinity and Not-a-number values return null
    static Object finiteOrNull(Double value) {
        double doubleValue = value;
        if (!Double.isFinite(doubleValue)) {
            return null;
        }
        if (Double.isNaN(doubleValue)) {
            return null;
        }
        
        return value;
    }
}
