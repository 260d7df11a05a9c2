/*
 * Holds the string keys that identify the bisulfite algorithms, such as rrbsTrackKey, which
 * CreateRrbsTrackAlgo returns as its class key. The private constructor throws, so the class is
 * never instantiated.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

/**
 * Contains some keys for algorithms.
 */
public final class AlgoKeys {

	private AlgoKeys() { throw new AssertionError(); }

	public static final String readMappingKey = "bisulfite_read_mapping";
	public static final String rrbsTrackKey = "bisulfite_create_rrbs_track";
	public static final String methylationLevelsKey = "bisulfite_call_methylation_levels";
	public static final String diffMethylationKey = "bisulfite_call_diff_methylation";
	public static final String callMethylationLevelsKey = "call_methylation_levels";
}
