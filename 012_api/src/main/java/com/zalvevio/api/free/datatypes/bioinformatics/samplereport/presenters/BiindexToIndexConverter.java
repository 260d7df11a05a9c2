/*
 * Declares one conversion that collapses two-index counts into one-index counts.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

/**
 * Interface for converting BiindexedCounts to IndexedCounts.
 *
 */
public interface BiindexToIndexConverter {
	/**
	 * How the two indices are merged is left to each implementation.
	 */
	IndexedCounts convert(BiindexedCounts counts);
}
