package com.zalvevio.genomics.base.algo.localrealignment.util;

/**
 * Small helpers shared by the local realignment graph and aligner.
 */
public final class Util {

	private Util() {
	}

	/**
	 * Clamps a value to [min, max]: for example, min 10 and max 20 give 10 for 3, 15 for 15 and
	 * 20 for 25.
	 */
	public static int getMinMax(int min, int max, int value) {
		return Math.max(min, Math.min(max, value));
	}
}
