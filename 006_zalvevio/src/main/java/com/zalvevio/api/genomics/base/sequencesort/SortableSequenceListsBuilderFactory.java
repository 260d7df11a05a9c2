/*
 * Creates separate builders for the merging and sorting phases.
 */
package com.zalvevio.api.genomics.base.sequencesort;

public interface SortableSequenceListsBuilderFactory {

	SortableSequenceListsBuilder createBuilderForMerging();
	
	SortableSequenceListsBuilder createBuilderForSorting();
}
