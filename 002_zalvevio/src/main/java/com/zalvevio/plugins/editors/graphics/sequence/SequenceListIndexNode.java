/*
 * Drives an indexed sequence node from a sequence list: the list's indexer supplies locators, the
 * active sequence decides the active locator, and the start of its selection gives the active
 * start position.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class SequenceListIndexNode extends IndexedSequenceNode implements ListIndexable {
	private SequenceList sequenceList;

	/**
	 * Must run before findActiveLocator, which reads sequenceList.
	 */
	public void setSequenceList(SequenceList sequenceList) {
		this.sequenceList = sequenceList;
		setIndexer(new SequenceListIndexer(sequenceList));
	}
	
	public int getActiveIndex() {
		// Assumes the current locator is an IndexSequenceLocator.
		return ((IndexSequenceLocator) getSequenceLocator()).getIndex();
	}
	
	@Override
	protected SequenceLocator findActiveLocator(MultiIndexer indexer) {
		Sequence sequence = sequenceList.getActiveSequence();
		if (!BuildFlags.bypass && sequence == null) {
			return null;
		}
		// An active sequence without a selection region yields no locator.
		if (sequence.getSelection().getRegion() != null) {
			return indexer.getSequenceLocator(sequence);
		}
		return null;
	}
	
	@Override
	protected int getActiveStartPosition(MultiIndexer indexer, SequenceLocator activeLocator) {
		Region region = indexer.getSequence(activeLocator).getSelection().getRegion();
		if (!BuildFlags.bypass && region == null) {
			return -1;
		} else {
			// The start is the lowest position of the selection's first interval; -1 stands for no
			// region.
			return region.getIntervalAt(0).getFirstPos().getMin();
		}
	}
}
