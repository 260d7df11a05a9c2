/*
 * Supplies the number format used for table cells, plus a default format that switches between
 * fixed and scientific notation by magnitude. The single instance is chosen when the class loads:
 * an implementation is looked up by class name, and the default subclass is used if it can't be
 * loaded reflectively. The default format wraps a fixed-point delegate and a scientific delegate
 * inside TabularNumberFormat, which picks one of them for each value.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.math.misc.NumericTools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class TabularNumberFormatPreferenceFetcher {

	private static final TabularNumberFormatPreferenceFetcher INSTANCE=newInstance();

	/**
	 * Any ReflectiveOperationException, such as a missing class or constructor, selects the
	 * built-in default instead.
	 */
	private static TabularNumberFormatPreferenceFetcher newInstance(){
		try {
			return (TabularNumberFormatPreferenceFetcher)Class.forName("com.zalvevio.framework.preference.TabularNumberFormatPreferenceFetcherImpl").getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e){
			return new TabularNumberFormatPreferenceFetcherDefault();
		}
	}

	public static TabularNumberFormatPreferenceFetcher getInstance(){
		return INSTANCE;
	}
	abstract public NumberFormat getNumberFormat();
	public final NumberFormat getDefaultNumberFormat(){
		final Locale locale=Locale.getDefault();
		final int fractionDigits = 3;
		return getDefaultNumberFormat(locale, fractionDigits);
	}

	/**
	 * The exponent passed to pow10 is fractionDigits/2 + fractionDigits%2 - fractionDigits - 1 in
	 * integer arithmetic, which is -2 for 3 digits and -3 for 4.
	 */
	public static NumberFormat getDefaultNumberFormat(final Locale locale, final int fractionDigits) {
		final NumberFormat numberFormat=NumberFormat.getInstance(locale);
		numberFormat.setMinimumFractionDigits(fractionDigits);
		numberFormat.setMaximumFractionDigits(fractionDigits);
		final NumberFormat decFormat=new DecimalFormat("#.#E0", new DecimalFormatSymbols(locale));
		decFormat.setMinimumFractionDigits(fractionDigits);
		decFormat.setMaximumFractionDigits(fractionDigits);
		final double smallNumber=NumericTools.pow10(fractionDigits/2+fractionDigits%2-fractionDigits-1);
		final DecimalFormat format = new TabularNumberFormat(locale, smallNumber, decFormat, numberFormat, fractionDigits);
		format.setMaximumFractionDigits(fractionDigits);
		return format;
	}

	private static class TabularNumberFormatPreferenceFetcherDefault extends TabularNumberFormatPreferenceFetcher{
		@Override
		public NumberFormat getNumberFormat(){
			return getDefaultNumberFormat();
		}
	}
	private static final class TabularNumberFormat extends DecimalFormat{
		private static final long serialVersionUID = -7297043237169220690L;
		private final double smallNumber;
		private NumberFormat decFormat;
		private NumberFormat numberFormat;
		private final int fractionDigits;

		private TabularNumberFormat(Locale locale, double smallNumber, NumberFormat decFormat, NumberFormat numberFormat, int fractionDigits) {
			super("##.##E00", new DecimalFormatSymbols(locale));
			this.smallNumber = smallNumber;
			this.decFormat = decFormat;
			this.numberFormat = numberFormat;
			this.fractionDigits = fractionDigits;
		}

		@Override
		public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
			if(Double.isNaN(number)) {
				result.append("NaN");
				return result;
			}
			// Zero, including -0.0, and values whose magnitude runs from smallNumber up to just
			// below 1e7 use the fixed delegate. Nonzero values strictly between -smallNumber and
			// smallNumber, and values at or beyond ±1e7, use the scientific one, so 12345678 is
			// shown in scientific form and 1234.5 in fixed form.
			if(Math.abs(number)!=0 && -smallNumber < number && number < smallNumber || number<=-1e7 || 1e7<=number){
				// Caps the delegate's digits by this format's own maximum, so callers can lower
				// the digits shown but can't raise them above fractionDigits. This changes the
				// delegate each time format runs.
				decFormat.setMaximumFractionDigits(Math.min(fractionDigits, getMaximumFractionDigits()));
				return decFormat.format(number, result, fieldPosition);
			}
			else{
				numberFormat.setMaximumFractionDigits(Math.min(fractionDigits, getMaximumFractionDigits()));
				return numberFormat.format(number, result, fieldPosition);
			}
		}

		@Override
		public TabularNumberFormat clone(){
			final TabularNumberFormat clone=(TabularNumberFormat)super.clone();
			clone.decFormat = (NumberFormat) decFormat.clone();
			clone.numberFormat = (NumberFormat) numberFormat.clone();
			return clone;
		}
	}
}
