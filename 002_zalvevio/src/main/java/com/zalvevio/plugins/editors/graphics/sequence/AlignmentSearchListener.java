/*
 * Turns alignment search results into alignment selections. selectRegion does one of three things:
 * it clears the selection and shows a temporary message, it selects the found region across every
 * sequence, or it selects the region only in the sequence the searcher last matched and asks that
 * sequence to center on it. When the alignment's sequences are permuted, the searcher is cleared.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.algorithms.search.AlignmentSearcher;
import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSequencesPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

import java.util.Arrays;

public class AlignmentSearchListener extends AbstractLocalSearchListener {
		
	/**
	 * Kept with its concrete type so getAlignment can be called without a cast; it is the same
	 * object that is passed to the superclass.
	 */
	private AlignmentEditor alignmentEditor;

	public AlignmentSearchListener(AlignmentEditor editor, Searcher searcher,
			SearchModel sequenceSearchModel) {
		super(editor, searcher, sequenceSearchModel);
		this.alignmentEditor = editor;
	}


	@Override
	protected void selectRegion(Region region, boolean createNewSelection) {
		// isSelecting is true only while this method changes the selection, and it is reset at the
		// end.
		isSelecting = true;
		AlignmentSelection sel = alignmentEditor.getAlignment().getSelection();
    	if (region == null) {
    		sel.clear();
    		postTemporaryText("Not found, search again to start from beginning.");
    	} else {
    		clearText();
    		if (createNewSelection) {
    			// One flag per sequence, all set, so the region is selected in every row; for
    			// example, 4 sequences give {true, true, true, true}.
    			boolean[] selectedSequences = new boolean[alignmentEditor.getAlignment().getSequenceCount()];
    			Arrays.fill(selectedSequences, true);
    			sel.setSelectionAndActivePosition(selectedSequences, region);
    		} else {
    			// This cast requires the searcher to be an AlignmentSearcher; the found region is
    			// converted with an indexer for that sequence into alignment coordinates before it
    			// is selected.
    			int sequenceNumber = ((AlignmentSearcher)searcher).getSequenceNumber();
    			sel.setSelection(sequenceNumber, RegionTools.convertToAlignmentCoordinates(region, new AlignmentSequenceIndexer(alignmentEditor.getAlignment(), sequenceNumber)));
				Sequence sequence = alignmentEditor.getAlignment().getSequence(sequenceNumber);
                sequence.fireEvent(new SequenceCenterSelectionEvent(sequence));
    		}
    	}
    	isSelecting = false;
	}


	@Override
	public void eventOccurred(ObjectEvent event) {
		super.eventOccurred(event);

		// A permutation changes which sequence a given sequence number picks out, so the searcher
		// is cleared instead of being reused.
		if (event instanceof AlignmentSequencesPermutedEvent) {
			searcher.clear();
		}
		
	}


}
