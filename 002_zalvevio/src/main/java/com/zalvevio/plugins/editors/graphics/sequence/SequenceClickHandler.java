package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.awt.event.MouseEvent;

/**
 * Interface for handling clicks inside a particular {@link SequenceTypeEditor}.
 */

public interface SequenceClickHandler {
	/**
	 * Handle a click in the editor.
	 *
	 * @param editor the editor in which the click occurred.
	 * @param indexer indexer for the clicked position.
	 * @param event the click event.
	 */
	public void handleClick(SequenceTypeEditor editor, MultiIndexer indexer, MouseEvent event);
}
