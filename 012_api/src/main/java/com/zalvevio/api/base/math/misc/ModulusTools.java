package com.zalvevio.api.base.math.misc;

/** Supports coordinates on a modular range */
public class ModulusTools {
	
	private ModulusTools() {}
	
	public static int nonNegativeMod(int value, int n) {
		// Java % keeps the sign of value, so -3 % 10 is -3, and adding n gives 7. n must be
		// positive.
		int mod = value % n;
		return (mod < 0 ? n + mod : mod);
	}
	
	public static float nonNegativeMod(float value, int n) {
		float mod = value % n;
		return (mod < 0 ? n + mod : mod);
	}
	
	public static double nonNegativeMod(double value, int n) {
		double mod = value % n;
		return (mod < 0 ? n + mod : mod);
	}
	
	
	public static int bucketCount(int count, int bucketSize) {
		if (count < 0) throw new IllegalArgumentException("negative count: " + count);
		if (bucketSize <= 0) throw new IllegalArgumentException("non-positive bucketSize: " + bucketSize);
		// Division rounded up: 10 items in buckets of 4 need 3 buckets, and 0 items need 0.
		int div = count / bucketSize;
		return count == div * bucketSize ? div : div + 1;
	}
	
	/**
	 * Rounds {@code m} up to the nearest multiple of {@code n}.
	 */
	public static int roundUpToNearestMultipleOf(int n, int m) {
		int mod = nonNegativeMod(m, n);
		// n 4, m 10 gives 12; m -5 gives -4, since the remainder is taken non-negative.
		return mod == 0 ? m : m + (n-mod);
	}
	
	/**
	 * Rounds {@code m} down to the nearest multiple of {@code n}.
	 */
	public static int roundDownToNearestMultipleOf(int n, int m) {
		int mod = nonNegativeMod(m, n);
		// n 4, m -5 gives -8, rounding toward minus infinity rather than toward zero.
		return m - mod;
	}
	
}
