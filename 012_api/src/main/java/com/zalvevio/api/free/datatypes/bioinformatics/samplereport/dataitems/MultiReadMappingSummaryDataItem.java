package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

import java.util.Map;

/**
 * Adds container names and reference and consensus length data to the single-mapping summary. All
 * three added getters may return null, as documented below, and callers must handle that.
 * Composition rows must keep the index order A, C, G, T, Other, five rows in all.
 */
public interface MultiReadMappingSummaryDataItem extends ReadMappingSummaryDataItem {

	/**
	 * Any significant containers should present a map which will translate the container-id into human-readable name.
	 *
	 * If there is only one container with mappings, this map can not be expected to exist, and this method should return
	 * 'null'.
	 *
	 * @return map: container-id -> human-readable name. 'null' if no map is necessary for translation
	 */
	Map<String, String> getContainerIdToNameMap();

	/**
	 * Get reference sequence length counts and nucleotide composition.
	 *
	 * The part of the IndexedCounts containing the nucleotide composition data must be a Counts2D which has the primary
	 * indexes of the array corresponds to 0: A, 1: C, 2: G. 3: T, 4: Other.
	 *
	 * This if given this returns 'null', the presenter is expected to display dummy values of reference sequences
	 * lengths.
	 *
	 * @return 'ReferenceLengths' nucleotide composition data item. May be 'null'
	 */
	IndexedCounts getReferenceLengths();

	/**
	 * Get consensus sequence length counts and nucleotide composition.
	 *
	 * The part of the IndexedCounts containing the nucleotide composition data must be a Counts2D which has the primary
	 * indexes of the array corresponds to 0: A, 1: C, 2: G. 3: T, 4: Other.
	 *
	 * This if given this returns 'null', the presenter is expected to display dummy values of reference sequences
	 * lengths.
	 *
	 * @return 'ConsensusLengths' nucleotide composition data item. May be 'null'
	 */
	IndexedCounts getConsensusLengths();
}
