/*
 * Moves the selection in a sequence cluster editor to each search hit and resets the search when
 * the cluster changes. selectRegion either clears the active sequence's selection and posts a
 * not-found message, or selects the hit and fires a centre-selection event so the view centres on
 * it. Alignment hits go to the main sequence, and other hits go to the sequence found through the
 * searcher's locator. The inherited isSelecting flag stays true for the whole update.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.algorithms.search.SequenceClusterSearcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

class ClusterSearchListener extends AbstractLocalSearchListener {

	private final FreeSequenceClusterEditor editor;

	ClusterSearchListener(FreeSequenceClusterEditor editor, Searcher searcher, SearchModel model) {
		super(editor, searcher, model);
		this.editor = editor;
	}

	@Override
	protected void selectRegion(Region region, boolean alignment) {
		// Set before any selection change and cleared at the end, so listeners can tell these
		// changes come from the search.
		isSelecting = true;
		SequenceCluster cluster = editor.getCluster();
		Sequence mainSeq = cluster.getMainSequence();
		// A null region means no further hit was found; the active sequence may itself be null, so
		// it is checked before its selection is cleared.
		if(region == null) {
			if(cluster.getActiveSequence() != null) {
				cluster.getActiveSequence().getSelection().clear();
			}
			postTemporaryText("Not found, search again to start from beginning.");
		} else {
			clearText();
			if(alignment) {
				mainSeq.getSelection().setRegion(region);
				mainSeq.fireEvent(new SequenceCenterSelectionEvent(mainSeq));
			} else {
				// Non-alignment hits are resolved through the searcher's locator, so the searcher
				// must be a SequenceClusterSearcher on this path.
				SequenceLocator loc = ((SequenceClusterSearcher) searcher).getSequenceLocator();
				Sequence sequence = editor.getMultiIndexer().getSequence(loc);
				sequence.getSelection().setRegion(region);
				sequence.fireEvent(new SequenceCenterSelectionEvent(sequence));
			}
		}
		isSelecting = false;

	}

	@Override
	public void eventOccurred(ObjectEvent evt) {
		super.eventOccurred(evt);
		// The superclass handles the event first; after any cluster change the searcher is
		// cleared, so the next search starts afresh.
		if(evt instanceof SequenceClusterChangedEvent) {
			searcher.clear();
		}
	}

}
