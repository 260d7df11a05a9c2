/*
 * Left-pads integers and short numeric strings to 11 digits, so 123 becomes "00000000123" and text
 * order in the index follows numeric order.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

public final class NumberUtils {
    private static final DecimalFormat FORMATTER = new DecimalFormat("00000000000");

    private NumberUtils() {
        super();
    }

    public static String pad(final int i) {
        return FORMATTER.format(i);
    }

    public static String pad(final Long i) {
        return pad(i.intValue());
    }

    public static String pad(final String s) {
        // Strings longer than 10 characters come back unchanged, not padded or cut.
        if (s.length() > 10) {
            return s;
        } else {
            return StringUtils.leftPad(s, 11, '0');
        }
    }
}
