package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;

/**
 * An action of the canvas popup menu of a sequence type editor. The editor sets itself as context
 * before the menu shows, and cleans up afterwards.
 */
public interface SequenceTypeCanvasAction extends Cleanupable {

	public void setContext(SequenceTypeEditor editor);

	@Override
	public void cleanup();
}
