package com.zalvevio.api.free.gui.components.inputvalidation;

import com.zalvevio.api.clc.util.string.NumberFormatTools;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * A component for entering doubles. Illegal values are those not parseable
 * into doubles.
 */
public class ClcDoubleInputField extends ClcValidatedNumberInputField {
    private static final long serialVersionUID = 7128405722930997486L;

    private final DecimalFormat format = NumberFormatTools.getDecimalFormatForParse();

    /**
     * Integer.MAX_VALUE keeps scientific notation off, since zeroCount never exceeds a few hundred
     * for any double.
     */
    private int scientificDecimalCutoff = Integer.MAX_VALUE;

    /**
     * Current value
     * 
     * @return the double described by the field
     * @throws IllegalArgumentException
     *             if field does not hold legal data
     */
    public double getValue() {
        // A null here means the text does not parse, so there is no value to return.
        final Number n = getValidatedNumber();
        if (n == null) {
            throw new IllegalArgumentException("Getting value in invalid field");
        }
        return n.doubleValue();
    }

    /**
     * @param value
     *            value to set
     */
    public void setValue(double value) {
        // NaN is shown as an empty field.
        if (Double.isNaN(value)) {
            setText("");
            return;
        }

        int zeroCount = 0;
        if (value != 0) {
            // Counts zeros between the decimal point and the first significant digit: 0.00123
            // gives log10 ≈ -2.91, ceil -2, zeroCount 2. Values of 1 or more give zero or less.
            zeroCount = -(int) Math.ceil(Math.log10(Math.abs(value)));
        }

        String formatted = format.format(value);

        if ((value != 0) && (zeroCount >= scientificDecimalCutoff)) {
            // From 100 zeros on, the text is redone with zeroCount + 1 fraction digits, so it
            // keeps the first significant digit.
            if (zeroCount >= 100) {
                DecimalFormat df = NumberFormatTools.getDecimalFormatForParse();
                df.setMaximumFractionDigits(zeroCount + 1);
                formatted = df.format(value);
            }
            final char[] text = formatted.toCharArray();
            StringBuffer formatString = new StringBuffer();
            formatString.append("#.");
            // One '#' per character after the leading zeros: "0.00123" has length 7, zeroCount 2,
            // so the pattern is "#.####E0".
            char[] fchars = new char[text.length - (zeroCount + 1)];
            Arrays.fill(fchars, '#');
            formatString.append(fchars);
            formatString.append("E0");
            DecimalFormat df = new DecimalFormat(formatString.toString());
            setText(df.format(value));

        } else {
            setText(formatted);
        }
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be a real number";
    }

    /**
     * @param scientificDecimalCutoff
     *            the decimal cutoff from which to display specific number of
     *            significant decimals. Before this number of decimals the
     *            number is shown in the regular format, after it in scientific
     *            format with scientificDecimalCutoff specific decimals
     */
    public void setScientificDecimalCutoff(int scientificDecimalCutoff) {
        this.scientificDecimalCutoff = scientificDecimalCutoff;
        /*
         * An empty field only gets the new cutoff; any other content is
         * reformatted with it.
         */
        if (!"".equals(getText())) {
            // getValue throws here if the text is non-empty but does not parse.
            setValue(getValue());
        }
    }
}
