package com.zalvevio.api.clc.editors.graphics.gradient;

public interface GradientNumberFormat {

	/**
	 * Implementations may ignore min and max, as the NumberFormat wrapper does.
	 */
	String formatInteger(long value, long min, long max);

	/**
	 * @param min The lower end of the range of values, which are
	 * to be fitted on the color gradient
	 * @param max The upper end of the range of values, which are
	 * to be fitted on the color gradient
	 */
	String formatDecimal(double value, double min, double max);

}
