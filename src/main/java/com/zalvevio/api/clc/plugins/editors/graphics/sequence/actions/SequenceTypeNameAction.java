package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * An action of the popup menu on a sequence name in a sequence type editor. The editor sets
 * itself and the clicked sequence as context before the menu shows, and cleans up afterwards.
 */
public interface SequenceTypeNameAction extends Cleanupable {

	public void setContext(SequenceTypeEditor editor, Sequence sequence);

	@Override
	public void cleanup();
}
