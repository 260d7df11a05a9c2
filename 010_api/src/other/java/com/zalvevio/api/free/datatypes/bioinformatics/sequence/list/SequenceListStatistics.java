package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import java.util.Set;

/**
 * A human and machine readable description of a SequenceList.
 */
public interface SequenceListStatistics {
	public static int KNOWS_FEATURE_TYPES = 0;
	public static int KNOWS_ANNOTATION_KEYS = 1;
	public static int KNOWS_MIN_SEQ_LENGTH = 1;
	public static int KNOWS_MAX_SEQ_LENGTH = 0;

	int getVersion();

	/**
	 * Returns -1 if unknown.
	 * @return the minimum sequence length
	 */
	int getMinSequenceLength();

	/**
	 * Returns -1 if unknown.
	 * @return the maximum sequence length
	 */
	int getMaxSequenceLength();

	/**
	 * Returns null if unknown.
	 * @return the feature types if known, otherwise null
	 */
	Set<String> getFeatureTypes();

	/**
	 * Returns null if unknown.
	 * @return the annotation keys if known, otherwise null
	 */
	Set<Object> getAnnotationKeys();
}
