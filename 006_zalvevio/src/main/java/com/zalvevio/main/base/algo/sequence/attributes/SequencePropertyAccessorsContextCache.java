/*
 * Keeps one accessors context and returns it as long as the sequence lists' ids match, in order,
 * the ids it was built for. A different id list, including the same ids in a new order, builds a
 * new context and caches it in place of the old one.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessorsContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SequencePropertyAccessorsContextCache {
	private SequencePropertyAccessorsContext cachedSequencePropertyAccessorsContext;

	// ids of the sequence lists the cached context was made for
	private List<String> cachedForInputIds;

	public SequencePropertyAccessorsContext getSequencePropertyAccessorsContext(
			Collection<? extends SequenceList> sequenceLists) {
		List<String> inputIds = new ArrayList<>(sequenceLists.size());
		for (ClcObject each : sequenceLists) {
			inputIds.add(each.getId());
		}

		// The first call always builds, because no ids are cached yet; an empty id list is cached
		// like any other.
		if (cachedForInputIds != null) {
			if (cachedForInputIds.equals(inputIds)) {
				return cachedSequencePropertyAccessorsContext;
			}
		}

		SequencePropertyAccessorsContext sequencePropertyAccessorsContext =
				new SequencePropertyAccessorsContext(sequenceLists);
		cachedForInputIds = inputIds;
		cachedSequencePropertyAccessorsContext = sequencePropertyAccessorsContext;
		return sequencePropertyAccessorsContext;
	}
}
