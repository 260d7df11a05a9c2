package com.zalvevio.api.free.gui.components;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This Tabular Number Format gets the number format used in the tabular datatype.
 */
public interface TabularNumberFormatPreference {
    public static final String ID = "tabular_floating_point_format";

    /**
     * Interface constants are implicitly public static final. These are shared default digit
     * counts.
     */
    public static final int DEFAULT_FRACTION_DIGITS = 2;
    public static final int DEFAULT_MIN_SIGNIFICANT_DIGITS = 1;

    /** @return the number format that should be used in tabular datatype views.
     * @param locale*/
    public NumberFormat getNumberFormat(Locale locale);
}
