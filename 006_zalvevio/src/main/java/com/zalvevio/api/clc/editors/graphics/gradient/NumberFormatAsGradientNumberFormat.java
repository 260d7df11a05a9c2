/*
 * Adapts a plain NumberFormat to GradientNumberFormat by formatting every value with that format
 * alone.
 */
package com.zalvevio.api.clc.editors.graphics.gradient;

import java.text.NumberFormat;

/**
 * class to wrap an ordinary numberformat as a GradientNumberFormat
 */
public class NumberFormatAsGradientNumberFormat implements GradientNumberFormat {

	private final NumberFormat numberFormat;

	public NumberFormatAsGradientNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * The min and max range arguments are ignored by both methods, so digits never adapt to the
	 * range.
	 */
	@Override
	public String formatInteger(long value, long min, long max) {
		return numberFormat.format(value);
	}

	@Override
	public String formatDecimal(double value, double min, double max) {
		return numberFormat.format(value);
	}
}
