/*
 * Binds SimpleMultiSearcher to a sequence list: a SequenceListIndexer walks the list's sequences,
 * and the selection hooks start from the list's active sequence at the start of its selection.
 * getSequenceNumber reports the index of the sequence currently being searched.
 */
package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.SequenceListSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Simple implementation of SequenceListSearcher.
 *
 * An implementation based on the SequenceSearcher and on SimpleMultiSearcher.
 * @see SequenceSearcher
 * @see SequenceListSearcher
 * @see SimpleMultiSearcher
 */
public class SimpleSequenceListSearcher extends SimpleMultiSearcher implements SequenceListSearcher {
	private SequenceList sequenceList;

	public void setSequenceList(SequenceList sequenceList) {
		this.sequenceList = sequenceList;
		// Installing the indexer clears the current locator, so the next search chooses its
		// starting sequence from the selection again.
		setMultiIndexer(new SequenceListIndexer(sequenceList));
	}

	public int getSequenceNumber() {
		// The cast assumes the indexer produces IndexSequenceLocator values, and a search must
		// have set the current locator first.
		return ((IndexSequenceLocator)getSequenceLocator()).getIndex();
	}

	protected SequenceLocator getSequenceFromSelection(MultiIndexer multiIndexer) {
		Sequence activeSequence = sequenceList.getActiveSequence();
		// An active sequence without a selected region is not a starting point; the base class
		// then begins at the first sequence in the list.
		if (activeSequence == null || activeSequence.getSelection().getRegion() == null) {
			return null;
		}
		return multiIndexer.getSequenceLocator(activeSequence);
	}

	protected int getSequencePositionFromSelection(MultiIndexer multiIndexer, SequenceLocator sequenceLocator) {
		Sequence sequence = multiIndexer.getSequence(sequenceLocator);
		Region ret = sequence.getSelection().getRegion();
		if (ret == null) {
			return -1;
		}
		// Returns the lowest position of the first selected interval, or -1 above to let the inner
		// searcher use its own selection or 0.
		return ret.getIntervalAt(0).getFirstPos().getMin();
	}

}
