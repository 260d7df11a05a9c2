/*
 * Formats numbers with a three-decimal pattern, switches to scientific notation for nonzero values
 * below a chosen magnitude, and parses either form back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public final class DecimalAndExponentFormat extends NumberFormat
{
	private static final long serialVersionUID = -1997123493092200921L;
	private final NumberFormat decimalFormat = NumberFormat.getNumberInstance();
	private final NumberFormat expFormat = NumberFormat.getNumberInstance();
	/**
	 * With 0.001 and '.' as the decimal separator, 0.0005 prints as 5.00E-4 and 0.5 as 0.500.
	 */
	private final double threshold;

	public DecimalAndExponentFormat(double threshold)
	{
		super();
		if (decimalFormat instanceof DecimalFormat)
		{
			((DecimalFormat) decimalFormat).applyPattern("0.000");
		}
		if (expFormat instanceof DecimalFormat)
		{
			((DecimalFormat) expFormat).applyPattern("0.00E0");
		}
		this.threshold = threshold;
	}

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
	{
		// Zero is excluded, so it prints as 0.000 rather than in exponent form.
		if (number != 0 && Math.abs(number) < threshold)
		{
			return expFormat.format(number, toAppendTo, pos);
		}
		return decimalFormat.format(number, toAppendTo, pos);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
	{
		// Longs always use the decimal pattern, whatever the threshold.
		return decimalFormat.format(number, toAppendTo, pos);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition)
	{
		// An e or E anywhere in the text selects the exponent parser.
		if (source.indexOf("e") >= 0 || source.indexOf("E") >= 0)
		{
			return expFormat.parse(source, parsePosition);
		}
		return decimalFormat.parse(source, parsePosition);
	}
}
