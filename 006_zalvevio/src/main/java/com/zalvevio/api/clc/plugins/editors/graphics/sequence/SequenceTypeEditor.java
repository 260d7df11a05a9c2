package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

@SuppressWarnings("UnusedDeclaration")
/**
 * An editor based on an approach of linear sequences, features and sequence view listeners
 * It can be viewed graphically via side panels
 */
public interface SequenceTypeEditor extends NameEditor, SequenceTypeCanvasRendererContext {

	EditorGuiProvider getGuiProvider();

	SequenceLayoutView createSequenceLayoutView();

	/**
	 * Has the same signature as in LinearSequenceTypeCanvasRendererContext. An editor implementing
	 * both fulfills them with one method.
	 */
	void updateFeatureTypes();

	boolean isInModelUpdateBlock();

	boolean hasSelection();

	MultiIndexer getMultiIndexer();

}
