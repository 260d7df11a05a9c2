package com.zalvevio.api.base.math.misc;

/**
 * A collection of numerical tools,
 * only including static methods
 * for mathematical operations
 * such as logarithms and exponential.
 */
public final class NumericTools {
	
	public final static double SQRT2 = Math.sqrt(2);
	public final static double SQRT_HALF = Math.sqrt(0.5);
	public final static double LOG2  = Math.log(2);
	public final static double LOG10 = Math.log(10);
	
	
	private NumericTools() {}
	
	
	public final static double log2(double value) { return Math.log(value) / LOG2; }
	
	public final static double log2(int value) {
		// A single set bit means an exact power of two, answered from the bit position so the
		// result is a whole number free of floating rounding. Zero and negatives go to Math.log.
		return Integer.bitCount(value) == 1 ? log2RoundDown(value) : Math.log(value) / LOG2;
	}
	
	public final static double log2(long value) {
		return Long.bitCount(value) == 1 ? log2RoundDown(value) : Math.log(value) / LOG2;
	}
	
	/**
	 * Computes {@code log2(x)} rounded downwards.
	 * 
	 * @param value Value to query for logarithm of
	 * 
	 * @return The logarithm of {@code value}
	 * 
	 * @throws IllegalArgumentException If {@code value} is non-positive
	 * 
	 * @see #log2RoundUp(int)
	 */
	public final static int log2RoundDown(int value) {
		if (value <= 0) throw new IllegalArgumentException("value must be positive, was " + value);
		// Index of the highest set bit: 8 and 9 both give 3.
		return 31 - Integer.numberOfLeadingZeros(value);
	}


	/**
	 * Computes {@code log2(x)}, rounded upwards.
	 * 
	 * @param value Value to query for logarithm of
	 * 
	 * @return The logarithm of {@code value}
	 * 
	 * @throws IllegalArgumentException If {@code value} is non-positive
	 * 
	 * @see #log2RoundDown(int)
	 */
	public final static int log2RoundUp(int value) {
		if (value <= 0) throw new IllegalArgumentException("value must be positive, was " + value);
		// Subtracting one keeps exact powers from rounding up: 8 gives 3, 9 gives 4, 1 gives 0.
		return 32 - Integer.numberOfLeadingZeros(value - 1);
	}
	
	
	/**
	 * Computes {@code log2(x)} rounded downwards.
	 * 
	 * @param value Value to query for logarithm of
	 * 
	 * @return The logarithm of {@code value}
	 * 
	 * @throws IllegalArgumentException If {@code value} is non-positive
	 * 
	 * @see #log2RoundUp(long)
	 */
	public final static int log2RoundDown(long value) {
		if (value <= 0) throw new IllegalArgumentException("value must be positive, was " + value);
		// Same as the int version, over 64 bits: 2^40 gives 40.
		return 63 - Long.numberOfLeadingZeros(value);
	}


	/**
	 * Computes {@code log2(x)}, rounded upwards.
	 * 
	 * @param value Value to query for logarithm of
	 * 
	 * @return The logarithm of {@code value}
	 * 
	 * @throws IllegalArgumentException If {@code value} is non-positive
	 * 
	 * @see #log2RoundDown(long)
	 */
	public final static int log2RoundUp(long value) {
		if (value <= 0) throw new IllegalArgumentException("value must be positive, was " + value);
		return 64 - Long.numberOfLeadingZeros(value - 1);
	}
	
	
	/**
	 * Computes 2 raised to {@code power},
	 * exactly by bit shifts
	 * for exponents of magnitude below 63.
	 */
	public final static double pow2(int power) {
		// 1L << 63 would be negative, so shifts stop at 62. Negative powers divide by an exact
		// power of two, so the result stays exact.
		if (0 <= power && power < 63) return (1L << power);
		if (-63 < power && power < 0) return 1d / (1l << -power);
		return Math.pow(2.0d,  power);
	}
	
	
	private final static double[] NEGATIVE_POWERS_OF_TEN = new double[] { 0.1d,  1e-2, 1e-3, 1e-4, 1e-5, 1e-6, 1e-7, 1e-8, 1e-9, 1e-10, 1e-11, 1e-12, 1e-13, 1e-14, 1e-15, 1e-16, 1e-17, 1e-18, 1e-19, 1e-20, 1e-21, 1e-22, 1e-23, 1e-24 };
	private final static double[] POSITIVE_POWERS_OF_TEN = new double[] { 10.0d, 1e2,  1e3,  1e4,  1e5,  1e6,  1e7,  1e8,  1e9,  1e10,  1e11,  1e12,  1e13,  1e14,  1e15,  1e16,  1e17,  1e18,  1e19,  1e20,  1e21,  1e22,  1e23,  1e24  };
	
	/**
	 * Computes 10 raised to {@code power},
	 * using tables for magnitudes up to 24.
	 */
	public final static double pow10(int power) {
		// The table literals are the nearest doubles to each power, which Math.pow may miss. The
		// index is power-1 because 10^0 is handled separately.
		if (0 < power && power <= POSITIVE_POWERS_OF_TEN.length) return POSITIVE_POWERS_OF_TEN[power-1];
		if (0 < -power && -power <= NEGATIVE_POWERS_OF_TEN.length) return NEGATIVE_POWERS_OF_TEN[-power - 1];
		if (power == 0) return 1d;
		return Math.pow(10.0d,  power);
	}
	
}
