package com.zalvevio.api.clc.persistence.fulltextsearch;

import java.text.DecimalFormat;

/**
 * Utility class for affecting how numbers are indexed.
 */
public final class NumberUtils {

	private NumberUtils() {
	}

	// pads the integer part to 11 digits
	private final static DecimalFormat formatter = new DecimalFormat("00000000000");

	/**
	 * Pads to 11 digits so that text order follows numeric order for non-negative values; 42 gives
	 * "00000000042".
	 */
	public static String pad(int integer) {
		return formatter.format(integer);
	}
}
