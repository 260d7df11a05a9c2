package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.algorithms.search.SequenceClusterSearcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/**
 * Extends AbstractLocalSearchListener to work with Sequence Clusters.
 *
 */
public abstract class AbstractLocalSequenceClusterSearchListener extends AbstractLocalSearchListener {
	/**
	 * Constructor.
	 *
	 * @param editor This editor.
	 * @param searcher This searcher.
	 * @param searchModel Model containing data for this search.
	 */
	public AbstractLocalSequenceClusterSearchListener(SequenceTypeEditor editor, Searcher searcher, SearchModel searchModel) {
		super(editor, searcher, searchModel);
	}

	/**
	 * Selects the results.
	 *
	 * @param region The range to select.
	 * @param isPositionSearch True if it was a position search.
	 */
	@Override
	protected void selectRegion(Region region, boolean isPositionSearch) {
		// The flag stays raised until the end of the method and so covers every selection change
		// below, including the clear on a failed search.
		isSelecting = true;
		SequenceCluster cluster = getSequenceCluster();
		Sequence mainSeq = cluster.getMainSequence();
		// A null region means no match. The active sequence's selection is cleared, if there is an
		// active sequence, and the next search starts over from the beginning.
		if (region == null) {
			if (cluster.getActiveSequence() != null) {
				cluster.getActiveSequence().getSelection().clear();
			}
			postTemporaryText("Not found, search again to start from beginning.");
		} else {
			clearText();
			// Position searches always select on the main sequence. Text searches select on
			// whichever sequence the searcher's locator points to.
			if (isPositionSearch) {
				mainSeq.getSelection().setRegion(region);
				mainSeq.fireEvent(new SequenceCenterSelectionEvent(mainSeq));
			} else {
				// This cast requires the searcher passed to the constructor to be a
				// SequenceClusterSearcher. Any other searcher fails here with a
				// ClassCastException.
				SequenceLocator locator = ((SequenceClusterSearcher) searcher).getSequenceLocator();
				Sequence s = editor.getMultiIndexer().getSequence(locator);
				s.getSelection().setRegion(region);
				s.fireEvent(new SequenceCenterSelectionEvent(s));
			}
		}
		isSelecting = false;
	}

	/**
	 * Sub-classes must provide the sequence cluster.
	 *
	 * @return The sequence cluster currently being edited.
	 */
	protected abstract SequenceCluster getSequenceCluster();

}
