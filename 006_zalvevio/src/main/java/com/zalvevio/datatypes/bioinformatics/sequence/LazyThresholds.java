package com.zalvevio.datatypes.bioinformatics.sequence;

/**
 * defines the thresholds from which symbols and features are handled lazily
 */
public final class LazyThresholds {
	/**
	 * Integer.valueOf keeps these from being compile-time constants, so callers read them at run
	 * time.
	 */
	public static final int SYMBOLS = Integer.valueOf(25_000);
	public static final int FEATURES = Integer.valueOf(20);
}
