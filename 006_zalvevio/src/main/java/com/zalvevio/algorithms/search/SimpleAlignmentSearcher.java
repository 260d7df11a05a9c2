/*
 * Binds the multi-sequence search in SimpleMultiSearcher to an alignment: setAlignment installs an
 * AlignmentIndexer, and the two selection hooks tell the base class which row to start from and
 * where in that row. Rows are identified by IndexSequenceLocator indices, which the casts here
 * rely on. Both hooks read the alignment's selection at the moment they are called.
 */
package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.AlignmentSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

/**
 * Simple implementation of AlignmentSearcher.
 *
 * An implementation based on the SequenceSearcher and on SimpleMultiSearcher.
 * @see SequenceSearcher
 */
public class SimpleAlignmentSearcher extends SimpleMultiSearcher implements AlignmentSearcher {
	/**
	 * Read by both selection hooks, so setAlignment must run before any search.
	 */
	private Alignment alignment;

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
		// Installing an indexer clears the base class's current locator, so the next search picks
		// its starting row from the selection again.
		setMultiIndexer(new AlignmentIndexer(alignment));
	}

	/**
	 * Gives -1 while no row is current, for example before the first search or after
	 * searchPositionFor; otherwise the cast assumes the locator is an IndexSequenceLocator, whose
	 * index is the row number.
	 */
	public int getSequenceNumber() {
		SequenceLocator loc = getSequenceLocator();
		if (loc == null) {
			return -1;
		}
		return ((IndexSequenceLocator)loc).getIndex();
	}

	protected SequenceLocator getSequenceFromSelection(MultiIndexer multiIndexer) {
		// Without a selected region there is no starting row, and the base class falls back to the
		// first sequence.
		if (alignment.getSelection().getRegion() == null) {
			return null;
		}
		// The topmost selected row wins: with rows 2 and 4 selected, searching starts in row 2.
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			if (alignment.getSelection().isSequenceSelected(i)) {
				return IndexSequenceLocator.valueOf(i);
			}
		}
		return null;
	}

	protected int getSequencePositionFromSelection(MultiIndexer multiIndexer, SequenceLocator sequenceLocator) {
		int sequenceNumber = ((IndexSequenceLocator)sequenceLocator).getIndex();
		AlignmentSelection selection = alignment.getSelection();
		// -1 makes SimpleSequenceSearcher fall back to its own selection lookup, which gives 0
		// unless the row's sequence carries a selection of its own.
		if (!selection.isSequenceSelected(sequenceNumber)) {
			return -1;
		}
		Region selectedAlignmentRegion = selection.getRegion();
		if (selectedAlignmentRegion == null) {
			return -1;
		}
		// Selection coordinates are alignment columns; the first column of the first interval is
		// converted through this row's indexer into a position in the row's own sequence, which is
		// what the inner searcher scans.
		return RegionTools.convertFromAlignmentCoordinates(selectedAlignmentRegion.getIntervalAt(0).getFirstPos().getMin(), new AlignmentSequenceIndexer(alignment, sequenceNumber));
	}

}
