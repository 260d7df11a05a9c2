/*
 * Formats and parses decimal numbers using the default locale's separators, with no digit
 * grouping. formatDecimal prints whole numbers as plain integers. Other values are rounded to
 * growing precisions with BigDecimal, and it keeps the shortest text that reads back as the same
 * value as the most precise one. formatPercentage picks its fraction digits from the value's
 * magnitude, and parseDecimal reads text with the same parse format that supplies the separators.
 */
package com.zalvevio.api.clc.util.string;

import com.zalvevio.api.base.logging.ClcLogger;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import org.slf4j.Logger;

public class NumberFormatTools {
    public static final int MAXIMUM_DIGITS_WHEN_FORMAT = 100;
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, NumberFormatTools.class);
    private static final String TO_STRING_DECIMAL_SEPARATOR = ".";
    private static final String TO_STRING_EXPONENT_SEPARATOR = "E";
    private static final long DEFAULT_MAX_INTEGER_VALUE = Long.MAX_VALUE;

    public static DecimalFormat getDecimalFormatForParse() {
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(100);
        format.setGroupingUsed(false);
        return format;
    }

    public static NumberFormat getNumberFormatForFormat() {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        return nf;
    }

    public static String getDecimalSeparator() {
        DecimalFormatSymbols symbols = getDecimalFormatForParse().getDecimalFormatSymbols();
        char separatorChar = symbols.getDecimalSeparator();
        return Character.toString(separatorChar);
    }

    public static String getExponentSeparator() {
        DecimalFormatSymbols symbols = getDecimalFormatForParse().getDecimalFormatSymbols();
        return symbols.getExponentSeparator();
    }

    public static String formatDecimal(double d, int maxSignificantDigits) {
        return formatDecimal(d, maxSignificantDigits, Long.MAX_VALUE);
    }

    public static String formatDecimal(double d, int maxSignificantDigits, long maxIntValue) {
        if (maxSignificantDigits < 1) {
            throw new IllegalArgumentException("There must be at least " + maxSignificantDigits + " significant digits");
        } else if (Math.round(d) == d && Math.abs(d) < maxIntValue) {
            return Long.toString((long) d);
        } else {
            if (!Double.isFinite(d)) {
                return Double.toString(d);
            }
            String decimalSeparator = getDecimalSeparator();
            String exponentSeparator = getExponentSeparator();
            double[] reparsed = new double[maxSignificantDigits];
            String[] formatted = new String[maxSignificantDigits];
            int index = 0;
            while (index < maxSignificantDigits) {
                // Precision index+1 rounds the exact binary value half-down. BigDecimal.toString
                // may use exponent form, such as 1E+20, which the replacements below localize.
                MathContext mc = new MathContext(index + 1, RoundingMode.HALF_DOWN);
                BigDecimal bd = new BigDecimal(d, mc);
                String baseToString = bd.toString();
                try {
                    reparsed[index] = Double.parseDouble(baseToString);
                } catch (NumberFormatException e) {
                    // A failed parse leaves that slot at 0.0.
                    LOGGER.info("Failed to parse formatting of " + d + " = " + baseToString, e);
                }
                String withDecimalSeparator = baseToString.replace(".", decimalSeparator);
                String f = withDecimalSeparator.replace("E", exponentSeparator);
                formatted[index] = f;
                index++;
            }
            // Use the fewest significant digits beyond which the reparsed value no longer changes
            for (int i = maxSignificantDigits - 1; i > 0; i--) {
                if (reparsed[i] != reparsed[i - 1]) {
                    return formatted[i];
                }
            }
            return formatted[0];
        }
    }

    public static String formatPercentage(double fraction) {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        if (0.0d == fraction) {
            return numberFormat.format(fraction);
        }
        // The ceiling of log10 sets the fraction digits: 0.0123 gives -1, hence 2 digits and
        // "1.23%", while 0.5 gives "50.0%". A negative fraction makes log10 NaN, which casts to 0
        // and gives 1 digit.
        int magnitudeOfValue = (int) Math.ceil(Math.log10(fraction));
        int iDigitsToDisplay = -magnitudeOfValue + 1;
        numberFormat.setMinimumFractionDigits(iDigitsToDisplay);
        numberFormat.setMaximumFractionDigits(iDigitsToDisplay);
        return numberFormat.format(fraction);
    }

    public static double parseDecimal(String s) throws ParseException {
        DecimalFormat decimalFormat = getDecimalFormatForParse();
        // Upper-casing turns a lower-case e into E before parsing. Parsing starts at the
        // beginning, may leave trailing text unread, and throws ParseException when nothing
        // parses.
        String uc = s.toUpperCase();
        Number parsed = decimalFormat.parse(uc);
        return parsed.doubleValue();
    }
}
