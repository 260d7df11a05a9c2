/*
 * Editor whose marks can be set one at a time, set for all, or inverted.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

public interface MultiSequenceEditor extends SequenceTypeEditor, MultiSequenceCanvasRendererContext {
	void setMarked(int sequenceIndex, boolean value);
	void setMarkedAll(boolean value);
	void invertMarks();
}
