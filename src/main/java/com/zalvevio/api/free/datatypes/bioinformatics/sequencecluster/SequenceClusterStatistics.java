package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import java.util.Set;

/**
 * Statistics of the matches of a match list: the paired matches, and the feature types and
 * annotation keys found on the match sequences.
 */
public interface SequenceClusterStatistics {

	/**
	 * The version of the statistics; older stored statistics hold the feature types only.
	 */
	public int getVersion();

	/**
	 * The number of paired matches.
	 */
	public int getPairedEndCount();

	/**
	 * The feature types found on the match sequences (read-only).
	 */
	public Set<String> getFeatureTypes();

	/**
	 * The annotation keys found on the match sequences (read-only).
	 */
	public Set<Object> getAnnotationKeys();
}
