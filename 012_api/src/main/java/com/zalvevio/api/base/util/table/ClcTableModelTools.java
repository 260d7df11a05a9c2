/*
 * Formats table cell values as text in two styles, each paired with a scientific format for tiny
 * values. The data style is built here, with no digit grouping and up to ten fraction digits. The
 * user style comes from the preference fetcher. The public AsData and AsUser methods only choose a
 * pair of formats and pass it on to the shared private formatNumber and getValueAsString methods.
 * getValueAsNumbers reads any cell value as a list of numbers, and getValueAsString formats that
 * list and joins the results with ", ". The data and near-zero formats are created anew on each
 * call.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.tools.NumberString;
import com.zalvevio.api.base.util.StringTools;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * A collection of tools for formatting table cell data.
 * </p>
 * 
 * <p>
 * This class provides tools for formatting table data. Methods that usually should use the user preferences to format data for display to user have two versions of all method, one for user and one for data.
 * </p>
 * 
 */

public final class ClcTableModelTools {
	private ClcTableModelTools() {
	}

	public static String formatNumberAsData(double number) {
		return formatNumber(number, getDataNumberFormat(), getDataNearZeroNumberFormat());
	}

	public static String formatNumberAsData(long number) {
		return formatNumber(number, getDataNumberFormat(), getDataNearZeroNumberFormat());
	}

	/**
	 * A NumberString keeps its surrounding text; only the digits of its long value are replaced by
	 * the formatted number, as done in the last formatNumber overload.
	 */
	public static String formatNumberAsData(NumberString number) {
		return formatNumber(number, getDataNumberFormat(), getDataNearZeroNumberFormat());
	}
	
	public static String formatNumberAsUser(double number) {
		return formatNumber(number, getUserNumberFormat(), getUserNearZeroNumberFormat());
	}

	public static String formatNumberAsUser(long number) {
		return formatNumber(number, getUserNumberFormat(), getUserNearZeroNumberFormat());
	}

	public static String formatNumberAsUser(NumberString number) {
		return formatNumber(number, getUserNumberFormat(), getUserNearZeroNumberFormat());
	}


	/**
	 * The checks run from null, through the known cell types, to a text fallback, and the result
	 * is empty whenever no number can be read. Elements of a MultiValueTableCellNumberStrings with
	 * no long value are dropped, so a cell of three entries with one missing yields two numbers.
	 */
	public static List<? extends Number> getValueAsNumbers(Object value) {
		if (value == null) {
			return Collections.emptyList();
		} else if (value instanceof Number) {
			return Collections.singletonList((Number) value);
		} else if (value instanceof NumberString) {
			NumberString numberString = (NumberString) value;
			// A NumberString with no long value counts as having no number, even if its text holds
			// digits.
			if (numberString.getLong() != null) {
				return Collections.singletonList(numberString.getLong());
			} else {
				return Collections.emptyList();
			}
		} else if (value instanceof MultiValueTableCellLongs) {
			MultiValueTableCellLongs multiValueLongs = (MultiValueTableCellLongs) value;
			return multiValueLongs.getLongs();
		} else if (value instanceof MultiValueTableCellDoubles) {
			MultiValueTableCellDoubles multiValueDoubles = (MultiValueTableCellDoubles) value;
			return multiValueDoubles.getDoubles();
		} else if (value instanceof MultiValueTableCellNumberStrings) {
			MultiValueTableCellNumberStrings multiValueNumberStrings = (MultiValueTableCellNumberStrings) value;
			List<Long> longs = new ArrayList<Long>();
			for (NumberString numberStringElement : multiValueNumberStrings.getNumberStrings()) {
				if (numberStringElement.getLong() != null) {
					longs.add(numberStringElement.getLong());
				}
			}
			return longs;
		} else {
			// Fallback for any other type: the toString text must match
			// StringTools.JAVA_DOUBLE_PATTERN. Texts that StringTools.isJavaLong accepts become a
			// Long, other matches become a Double, and non-matching text gives an empty list.
			String valueString = value.toString();
			if (StringTools.JAVA_DOUBLE_PATTERN.matcher(valueString).matches()) {
				if (StringTools.isJavaLong(valueString)) {
					return Collections.singletonList(Long.valueOf(valueString));
				} else {
					return Collections.singletonList(Double.valueOf(valueString));
				}
			} else {
				return Collections.emptyList();
			}
		}
	}

	public static String getValueAsDataString(Object value) {
		return getValueAsString(value, getDataNumberFormat(), getDataNearZeroNumberFormat());
	}

	public static String getValueAsUserString(Object value) {
		return getValueAsString(value, getUserNumberFormat(), getUserNearZeroNumberFormat());
	}

	/**
	 * There are three paths. A single NumberString and a MultiValueTableCellNumberStrings keep
	 * their text through formatNumber, and everything else goes through getValueAsNumbers and is
	 * formatted number by number. All pieces are joined with ", ", so a null or unreadable value
	 * gives the empty string.
	 */
	private static String getValueAsString(Object value, NumberFormat numberFormat, NumberFormat nearZeroNumberFormat) {
		String result;
		List<String> strings = new ArrayList<String>();
		if (value instanceof NumberString) {
			strings.add(formatNumber((NumberString)value, numberFormat, nearZeroNumberFormat));
		} else {
			if (value instanceof MultiValueTableCellNumberStrings) {
				MultiValueTableCellNumberStrings multiValueNumberStrings = (MultiValueTableCellNumberStrings) value;
				for (NumberString numberString : multiValueNumberStrings.getNumberStrings()) {
					strings.add(formatNumber(numberString, numberFormat, nearZeroNumberFormat));
				}
			} else {
				for (Number number : getValueAsNumbers(value)) {
					String numberString;
					// Integral types are printed with String.valueOf and bypass numberFormat, so
					// no grouping is applied to them even in the user style; Short and Byte are
					// not in this test and take the double path.
					if (number instanceof Long || number instanceof Integer || number instanceof BigInteger) {
						numberString = String.valueOf(number.longValue());
					} else {
						double d = number.doubleValue();
						// The near-zero test comes first, but it fails for NaN because
						// Math.abs(NaN) < 0.01 is false, so NaN still reaches its own branch.
						// Example: 0.005 is nonzero with a magnitude below 0.01 and prints as 5E-3
						// under the 0.###E0 pattern, while 0 and 0.01 use numberFormat.
						if (Math.abs(d) < 0.01 && d != 0) {
							numberString = nearZeroNumberFormat.format(d);
						} else if (Double.isNaN(d)) {
							numberString = "NaN";
						} else if (Double.isInfinite(d)) {
							numberString = (d<0? "-Inf" : "Inf");
						} else {
							numberString = numberFormat.format(d);
						}
					}
					strings.add(numberString);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String string : strings) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(string);
		}
		result = sb.toString();
		return result;
	}



	/**
	 * NumberFormat.getNumberInstance uses the default locale, so the decimal separator in data
	 * strings follows that locale. With grouping off, 1234.5 prints as 1234.5 in an English locale
	 * rather than 1,234.5.
	 */
	private static NumberFormat getDataNumberFormat() {
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(10);
		return nf;
	}
	
	/**
	 * The mantissa has at most three fraction digits, so 0.00125 formats as 1.25E-3.
	 */
	private static NumberFormat getDataNearZeroNumberFormat() {
		return new DecimalFormat("0.###E0");
	}
	
	private static NumberFormat getUserNumberFormat() {
		return TabularNumberFormatPreferenceFetcher.getInstance().getNumberFormat();
	}
	
	public static NumberFormat getUserNearZeroNumberFormat() {
		return new DecimalFormat("0.###E0");
	}

	/**
	 * Unlike the formatting methods, this returns the unshortened text of long table strings: a
	 * MultiValueLongTableString gives its joined full strings and a LongTableString its full
	 * string, while any other value uses toString.
	 */
	public static String getValueAsString(Object value) {
		String result;
		if (value instanceof MultiValueLongTableString) {
			MultiValueLongTableString multiValueLongTableString = (MultiValueLongTableString) value;
			result = multiValueLongTableString.getFullStrings();
		} else if (value instanceof LongTableString) {
			LongTableString longTableString = (LongTableString) value;
			result = longTableString.getFullString();
		} else {
			result = value.toString();
		}
		return result;
	}

	/**
	 * The near-zero format is unused here because a nonzero long never has a magnitude below 0.01.
	 */
	private static String formatNumber(final long number, final NumberFormat numberFormat, final NumberFormat nearZeroNumberFormat) {
		return numberFormat.format(number);
	}
	
	private static String formatNumber(final double number, final NumberFormat numberFormat, final NumberFormat nearZeroNumberFormat) {
		if (Math.abs(number) < 0.01 && number != 0) {
			return nearZeroNumberFormat.format(number);
		} else {
			return numberFormat.format(number);
		}
	}
	
	/**
	 * Example: the text "1234 reads" with long value 1234 stays "1234 reads" in data style, and
	 * with a grouping user format becomes "1,234 reads". replace swaps every occurrence of those
	 * digits, and text without a long value is returned unchanged.
	 */
	private static String formatNumber(final NumberString numberString, final NumberFormat numberFormat, final NumberFormat nearZeroNumberFormat) {
		String result;
		if (numberString.getLong() == null) {
			result = numberString.getString();
		} else {
			final String number = formatNumber(numberString.getLong(), numberFormat, nearZeroNumberFormat);
			result = numberString.getString().replace(numberString.getLong().toString(), number);
		}
		return result;
	}
}
