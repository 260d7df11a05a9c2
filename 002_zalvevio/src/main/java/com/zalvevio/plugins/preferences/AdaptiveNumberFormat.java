/*
 * Formats doubles by picking one of two delegate formats: nonzero values smaller in magnitude than
 * smallNumber, and values at or beyond ±1.0E7, go to decFormat. Everything else, zero included,
 * goes to fpFormat, and NaN is written as literal text.
 */
package com.zalvevio.plugins.preferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;

/**
 * Number format with adaptive behaviour depending on the value.
 */
class AdaptiveNumberFormat extends DecimalFormat
{
	private static final long serialVersionUID = -6306189237821326541L;
	
	final TabularNumberFormatPreferencePlugin owner;
	final double smallNumber;
	final NumberFormat decFormat;
	final NumberFormat fpFormat;
	
	AdaptiveNumberFormat(TabularNumberFormatPreferencePlugin owner, String exp, DecimalFormatSymbols symbolsFmt, double smallNumber, NumberFormat engFormat, NumberFormat decFormat)
	{
		super(exp, symbolsFmt);
		this.owner = owner;
		this.smallNumber = smallNumber;
		// The fifth constructor argument is stored in decFormat and the sixth in fpFormat.
		this.decFormat = engFormat;
		this.fpFormat = decFormat;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.text.DecimalFormat#format(double, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition)
	{
		StringBuffer buffer;
		if (Double.isNaN(number))
		{
			buffer = result;
			buffer.append("NaN");
		}
		else
		{
			// With smallNumber 0.001, the values 0.0005 and 2.0E7 use decFormat, while 0 and 12.3
			// use fpFormat.
			if (Math.abs(number) != 0.0 && -smallNumber < number && number < smallNumber || number <= -1.0E7 || (1.0E7 <= number))
			{
				buffer = decFormat.format(number, result, fieldPosition);
			}
			else
			{
				buffer = fpFormat.format(number, result, fieldPosition);
			}
		}
		return buffer;
	}
}
