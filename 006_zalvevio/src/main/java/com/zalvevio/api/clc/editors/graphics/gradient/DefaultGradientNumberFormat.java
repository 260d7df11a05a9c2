package com.zalvevio.api.clc.editors.graphics.gradient;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DefaultGradientNumberFormat implements GradientNumberFormat {

	private static final int DEFAULT_USE_SCIENTIFIC_NOTATION_AT_DIGITS = 8;
	private static final DecimalFormat DECIMAL_FORMAT_SCIENTIFIC = new DecimalFormat("0.0E0");
	private int useScientificNotationAtDigits = DEFAULT_USE_SCIENTIFIC_NOTATION_AT_DIGITS;

	public DefaultGradientNumberFormat() {

	}

	@Override
	public String formatInteger(long value, long min, long max) {
		return NumberFormat.getIntegerInstance().format(value);
	}

	@Override
	public String formatDecimal(double value, double min, double max) {
		// if min == max, the number of digits depends only on the magnitude of the value
		if (min == max) {
		  double abs = Math.abs(value);
		  // Zero is special-cased because log10(0) is -Infinity. Value 0.05 gives ceil(-1.3) = -1,
		  // so 2 fraction digits ("0.05"). Value 123 gives 3, so a negative count, which
		  // DecimalFormat treats as 0 ("123").
		  int digitsVal = abs == 0 ? 1 : (int)Math.ceil(Math.log10(abs));
		  int desiredDigits = -digitsVal + 1;
		  DecimalFormat format = getDecimalFormat(desiredDigits);
		  return format.format(value);
		}
		// if there is a range of at least 10 use whole numbers
		if (max - min >= 10) {
		  long round;
		  // The minimum is floored and the maximum ceiled so the end labels enclose the whole
		  // range, e.g. -0.4 shows as -1.
		  if (value == min) {
		    // round it down
		    round = Math.round(Math.floor(value));
		  }
		  else if (value == max) {
		    // round up
		    round = Math.round(Math.ceil(value));
		  }
		  else {
		    round  = Math.round(value);
		  }
		  String sign = "";
		  // Small negatives round to 0 but keep their sign, so -0.3 shows as "-0".
		  if (round == 0 && value < 0) {
		    sign = "-";
		  }
		  return sign + Long.toString(round);
		}
		// otherwise calculate the number of needed significant digits

		double diff = max - min;
		// number of digits in the decimal part before the "dot"
		int diffDigits = (int)Math.ceil(Math.log10(diff));
		int desiredDigits;
		if (diffDigits < 0) {
		  // number of digits before the dot in value
		  double abs = Math.abs(value);
		  int valDigits = abs == 0 ? 1 : (int)Math.ceil(Math.log10(abs));
		  // an example: 0.0015999999999577783. The first non-zero digit is the third after the dot.
		  // the difference is from 1.0 to 1.0015999999999577783. We need 4 digits:
		  // 1.001 (3 digits) because we have to show 1
		  // .6000000000 (4 digits) to distinguish from 0.001
		  int min1 = Math.min(valDigits, diffDigits);
		  // Range 0 to 0.05 with value 0.02: both digit counts are -1, so 2 fraction digits give
		  // "0.02".
		  desiredDigits = -min1 + 1;
		}
		else {
		  // Reached for ranges above 0.1 and below 10, which all get one fraction digit.
		  desiredDigits = 1;
		}
		DecimalFormat format = getDecimalFormat(desiredDigits);
		return format.format(value);
	}

	/**
	 *
	 * @param useScientificNotationAtDigits The number of digits after the dot, if it's greater equal, than scientific notation is used.
	 */
	public void setUseScientificNotationAtDigits(int useScientificNotationAtDigits) {
		this.useScientificNotationAtDigits = useScientificNotationAtDigits;
	}

	private DecimalFormat getDecimalFormat(int desiredDigits) {
		// Threshold 8 by default, e.g. a lone value 1e-9 needs 10 digits and is shown as "1.0E-9".
		if(desiredDigits >= useScientificNotationAtDigits) {
			return DECIMAL_FORMAT_SCIENTIFIC;
		}
		else {
			DecimalFormat format = new DecimalFormat("#.#");
		    // Minimum equals maximum, so trailing zeros stay and labels for one range have equal
		    // precision.
		    format.setMinimumFractionDigits(desiredDigits);
		    format.setMaximumFractionDigits(desiredDigits);
		    return format;
		}
	}

}
