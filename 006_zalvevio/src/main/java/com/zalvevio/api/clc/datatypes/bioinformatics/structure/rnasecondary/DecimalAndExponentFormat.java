package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * NumberFormat implementation that will use exponential notation for nonzero
 * values whose absolute value is below the threshold, and plain number format
 * otherwise. This guarantees that small numbers are shown accurately
 */
public final class DecimalAndExponentFormat extends NumberFormat {
	private static final long serialVersionUID = -1997123493092200921L;

	final private NumberFormat decimalFormat;
	final private NumberFormat expFormat;
	final private double threshold;

	/**
	 * @param threshold Numbers with an absolute value less than the threshold
	 * (except 0) will be shown in exponential notation.
	 */
	public DecimalAndExponentFormat(double threshold) {
		// getNumberInstance follows the default locale; the patterns below are applied only when
		// it returns a DecimalFormat, otherwise its own format stays.
		this.decimalFormat = getNumberInstance();
		this.expFormat = getNumberInstance();

		if (decimalFormat instanceof DecimalFormat) {
			((DecimalFormat)decimalFormat).applyPattern("0.000");
		}

		if (expFormat instanceof DecimalFormat) {
			((DecimalFormat)expFormat).applyPattern("0.00E0");
		}

		this.threshold = threshold;
	}

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo,
			FieldPosition pos) {

		// Zero is excluded so it prints as 0.000, not 0.00E0. With threshold 0.001, 0.0005 prints
		// as 5.00E-4 and 0.002 as 0.002.
		if (number != 0 && Math.abs(number) < threshold) {
			return expFormat.format(number, toAppendTo, pos);
		} else {
			return decimalFormat.format(number, toAppendTo, pos);
		}
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo,
			FieldPosition pos) {
		// Longs always use the plain pattern, whatever the threshold.
		return decimalFormat.format(number, toAppendTo, pos);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		// An exponent marker in either case sends the text to the exponential format.
		if (source.indexOf("e") >= 0 || source.indexOf("E") >= 0) {
			return expFormat.parse(source, parsePosition);
		} else {
			return decimalFormat.parse(source,  parsePosition);
		}
	}
}
