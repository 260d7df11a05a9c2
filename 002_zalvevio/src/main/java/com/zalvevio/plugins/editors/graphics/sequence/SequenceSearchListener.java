/*
 * Turns search results in a single-sequence editor into sequence selections. A found region
 * becomes the selection, and the sequence is asked to center on it. No result clears the selection
 * and posts a temporary message: linear sequences get a message about searching again from the
 * beginning, and others get a plain not-found message.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;

public class SequenceSearchListener extends AbstractLocalSearchListener {

	private SequenceEditor sequenceEditor;

	public SequenceSearchListener(SequenceEditor editor, Searcher searcher,
			SearchModel sequenceSearchModel) {
		super(editor, searcher, sequenceSearchModel);
		this.sequenceEditor = editor;
	}

	@Override
	protected void selectRegion(Region region, boolean createNewSelection) {
		// isSelecting is true only while this method changes the selection.
		isSelecting = true;
		SequenceSelection sel = sequenceEditor.getSequence().getSelection();
    	if (region == null) {
    		sel.clear();
    		if (sequenceEditor.getSequence().isLinear())
    			postTemporaryText("Not found, search again to start from beginning.");
    		else
    			postTemporaryText("Not found.");
    	} else {
    		clearText();
    		sel.setRegion(region);
            sequenceEditor.getSequence().fireEvent(
            		new SequenceCenterSelectionEvent(sequenceEditor.getSequence()));
    	}    	
    	isSelecting = false;
	}

}
