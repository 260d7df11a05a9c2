package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.List;

public interface OverflowSequenceList extends Iterable<SequenceList> {

	/**
	 *
	 * @return the sequence lists this OverflowSequenceList consists of
	 */
	List<? extends SequenceList> getSequenceLists();

	/**
	 * Get the name suffix that is given to different sequence list segments
	 * @param sequenceListIndex
	 * @return the suffix to add to the name of a sequence list
	 */
	static String getSequenceListNameSuffix(int sequenceListIndex) {
		// Index 0 gets no suffix, so the first segment keeps the plain name; index 3 gives "+3".
		if (0 == sequenceListIndex) {
			return "";
		}
		return "+" + sequenceListIndex;
	}
}
