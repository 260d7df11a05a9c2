package com.zalvevio.api.clc.gui.components.number;

import com.zalvevio.api.clc.util.string.NumberFormatTools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;

/**
 * A recognized number or characteristic of a value that can be a number
 */
public abstract class InterpretedNumber {

    /**
     * Stripped from percentage suffixes by makePercentageFormatSane.
     */
    public static final String NBSP = "\u00a0";

    public enum Type {
        BLANK, INVALID, PERCENTAGE, INTEGER, DECIMAL;
    }

    /**
     * Format <code>value</code> as a locale-specific decimal
     *
     * @param value
     * @return the formatted string
     */
    public static String formatDecimal(double value) {
        return getDecimalFormat().format(value);
    }

    /**
     * Format <code>value</code> as a locale-specific percentage
     *
     * @param value
     * @return the formatted string
     */
    public static String formatPercentage(double value) {
        return getPercentageFormat().format(value);
    }

    /**
     * Format <code>value</code> as an integer
     * The integer value can be parsed back using {@link #parse(String)}
     *
     * @param value
     * @return the formatted string
     */
    public static String formatInteger(long value) {
        // Not locale-formatted, so there are no grouping separators and Long.parseLong in parse
        // reads it back exactly.
        return Long.toString(value);
    }

    /**
     * Parses string of locale-specific type number
     * @param string
     */
    public static InterpretedNumber parse(String string) {
        // Null, empty and whitespace-only input all map to the shared BLANK instance.
        if (StringUtils.isBlank(string)) {
            return InterpretedBlank.BLANK;
        }
        // A trailing % is checked first. Failing input here is INVALID and is never retried as a
        // decimal. The percent format yields a fraction: "50%" gives 0.5.
        if (string.endsWith("%")) {
            try {
                double value = getPercentageFormat().parse(string).doubleValue();
                return new InterpretedPercentage(value);
            }
            catch (ParseException e) {
                return InterpretedInvalid.INVALID;
            }
        }
        if (string.contains("e") || string.contains("E")) {
            // the exponent may always be denoted with 'e' or 'E' when presented to the user, or when reading a table.
            // the locale may define these to have a different meaning than the exponent separator, and we recognize
            // this here. When formatting a value, the exponent separator defined by the locale is used.
            DecimalFormat decimalFormat = getDecimalFormat();
            DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
            String exponentSeparator = decimalFormatSymbols.getExponentSeparator();
            // Example: "1.5e3" with a locale separator "E" becomes "1.5E3".
            String withRightExponent = string.replace("e", exponentSeparator).replace("E", exponentSeparator);
            Number number;
            try {
                number = decimalFormat.parse(withRightExponent);
            }
            catch (ParseException e) {
                return InterpretedInvalid.INVALID;
            }
            // With '.' as decimal separator, "2e3" gives INTEGER 2000, while "1.5e3" gives DECIMAL
            // 1500.0 because the input has a separator.
            if (number instanceof Long && !string.contains(Character.toString(decimalFormatSymbols.getDecimalSeparator()))) {
                // exponent parsed and no fraction details. If the value does not have
                // a fractional part, we convert it to an integer.
                return new InterpretedInteger((long)number);
            }
            else {
                return new InterpretedDecimal(((Number)number).doubleValue());
            }
        }
        // Tried before the decimal format so integers stay exact past double precision. Grouped
        // input such as "1,234" and values overflowing long throw here and fall through to the
        // decimal parse.
        try {
            long value = Long.parseLong(string);
            return new InterpretedInteger(value);
        }
        catch (NumberFormatException e) {
            try {
                // not a plain integer; parse as a decimal next
                double value = getDecimalFormat().parse(string).doubleValue();
                return new InterpretedDecimal(value);
            }
            catch (ParseException ex) {
                return InterpretedInvalid.INVALID;
            }
        }
    }
    
    public abstract Type getType();

    public abstract boolean isSameAs(InterpretedNumber that);
    
    private static DecimalFormat getDecimalFormat() {
        return NumberFormatTools.getDecimalFormatForParse();
    }

    /**
     * A new instance each call, so the suffix changes below never touch another caller's format,
     * and DecimalFormat is not shared between threads.
     */
    private static NumberFormat getPercentageFormat() {
        NumberFormat f = NumberFormat.getPercentInstance();
        makePercentageFormatSane(f);
        return f;
    }

    /**
     * Non-DecimalFormat instances are left as they are. With the NBSP removed, plain "50%" parses
     * and values format without it.
     */
    private static void makePercentageFormatSane(NumberFormat f) {
        if (f instanceof DecimalFormat) {
            // some locales may have non-breaking space (a.k.a NBSP) &nbsp; before the % sign in the suffix.
            // we don't want that, and strip it off
            DecimalFormat decimalFormat = (DecimalFormat)f;
            decimalFormat.setNegativeSuffix(sanitizePercentagePattern(decimalFormat.getNegativeSuffix()));
            decimalFormat.setPositiveSuffix(sanitizePercentagePattern(decimalFormat.getPositiveSuffix()));
        }
    }

    private static String sanitizePercentagePattern(String pattern) {
        // Removes every NBSP, not just one before the %.
        return StringUtils.replaceChars(pattern, NBSP, "");
    }

    /**
     * Singleton, so identity is the only equality needed.
     */
    public static class InterpretedBlank extends InterpretedNumber {
        public static final InterpretedNumber BLANK = new InterpretedBlank();

        private InterpretedBlank() {
        }

        @Override
        public boolean isSameAs(InterpretedNumber that) {
            return this == that;
        }

        @Override
        public Type getType() {
            return Type.BLANK;
        }
    }

    public static class InterpretedInvalid extends InterpretedNumber {
        public static final InterpretedNumber INVALID = new InterpretedInvalid();

        private InterpretedInvalid() {
        }

        @Override
        public boolean isSameAs(InterpretedNumber that) {
            return this == that;
        }

        @Override
        public Type getType() {
            return Type.INVALID;
        }
    }

    public static abstract class InterpretedNumberHavingValue extends InterpretedNumber {
        public abstract Number getNumber();
    }

    public static class InterpretedPercentage extends InterpretedNumberHavingValue {
        private final double value;

        public InterpretedPercentage(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }

        @Override
        public Number getNumber() {
            return value;
        }

        /**
         * @param that
         * @return true iff both are percentages and have same value
         */
        @Override
        public boolean isSameAs(InterpretedNumber that) {
            // Plain ==, so NaN never matches itself and 0.0 matches -0.0. A percentage never
            // matches a decimal of equal value.
            if (that instanceof InterpretedPercentage) {
                InterpretedPercentage other = (InterpretedPercentage)that;
                return value == other.getValue();
            }
            else {
                return false;
            }
        }

        @Override
        public Type getType() {
            return Type.PERCENTAGE;
        }
    }

    public static class InterpretedInteger extends InterpretedNumberHavingValue {
        private final long value;

        public InterpretedInteger(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        @Override
        public Number getNumber() {
            return value;
        }

        /**
         * @param that
         * @return true iff both are integers and have same value
         */
        @Override
        public boolean isSameAs(InterpretedNumber that) {
            // An integer 5 and a decimal 5.0 are not the same, since the types must match.
            if (that instanceof InterpretedInteger) {
                InterpretedInteger other = (InterpretedInteger)that;
                return value == other.value;
            }
            else {
                return false;
            }
        }

        @Override
        public Type getType() {
            return Type.INTEGER;
        }
    }

    public static class InterpretedDecimal extends InterpretedNumberHavingValue {
        private final double value;

        public InterpretedDecimal(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }

        @Override
        public Number getNumber() {
            return value;
        }

        @Override
        public boolean isSameAs(InterpretedNumber that) {
            if (that instanceof InterpretedDecimal) {
                InterpretedDecimal other = (InterpretedDecimal)that;
                return value == other.getValue();
            }
            else {
                return false;
            }
        }

        @Override
        public Type getType() {
            return Type.DECIMAL;
        }
    }
}
