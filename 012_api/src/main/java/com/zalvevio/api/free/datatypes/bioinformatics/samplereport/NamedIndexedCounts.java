/*
 * Extends IndexedCounts with a String name, returned by getName.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

public interface NamedIndexedCounts extends IndexedCounts {
	public String getName();
}
