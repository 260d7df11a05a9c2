package com.zalvevio.api.base.util;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public final class NumberTools {

    //
    // Primitive number parsing using Locale
    //

    public static double parseDouble(String str) {
        // Throws the same NumberFormatException as parse, using the default locale.
        Number number = parse(str);

        double result = number.doubleValue();
        return result;
    }

    /**
     * Parses a string in the current Locale to a Number.
     * Tries first to parse the string as given, then in upper case.
     *
     * @param str String to parse
     * @return the parsed Number
     * @throws NumberFormatException if not a number, or if the number is Infinity or NaN
     */
    public static Number parse(String str) {
        Locale locale = Locale.getDefault();
        return parse(str, locale);
    }

    /**
     * str must not be null. Passing a ParsePosition lets the check below reject trailing text, so
     * "12abc" fails instead of giving 12. An empty string yields no number and ends in
     * NumberFormatException.
     */
    public static Number parse(String str, Locale locale) {
        // Try standard numberformat first (uses locale defined '.' as decimal sep.
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        ParsePosition pp = new ParsePosition(0);
        Number number = numberFormat.parse(str, pp);

        // Check ParsePosition for successful parsing
        if (pp.getIndex() == str.length() && number != null) {
            // Got number in current locale format
        } else {
            // Retry with the input in upper case
            String strUpper = str.toUpperCase(locale);
            pp = new ParsePosition(0);
            number = numberFormat.parse(strUpper, pp);

            // Check ParsePosition for successful parsing
            if (pp.getIndex() == strUpper.length() && number != null) {
                // Got number in current locale format
            } else {
                // No success, give up
                throw new NumberFormatException(str);
            }
        }

        // Verify returned number is not NaN or Infinity or -Infinity
        double valueOfNumber = number.doubleValue();
        if (Double.isNaN(valueOfNumber) || Double.isInfinite(valueOfNumber)) {
            throw new NumberFormatException(str);
        }

        // Got good number, return it.
        return number;
    }


}
