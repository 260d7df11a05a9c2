package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Interface for actions that does something with the feature that a user clicked on
 * in a sequence type editor.
 */
public interface SequenceTypeFeatureAction extends Cleanupable {

	/**
	 * Hands the action the editor, the sequence and the feature the user clicked on, before it
	 * runs.
	 */
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo);

	/**
	 * Releases what setContext handed over.
	 */
	@Override
	public void cleanup();
}
