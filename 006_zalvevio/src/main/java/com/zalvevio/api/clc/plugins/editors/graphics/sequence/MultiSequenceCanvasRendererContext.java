/*
 * Adds to the linear renderer context a query whether an index is marked.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

public interface MultiSequenceCanvasRendererContext extends LinearSequenceTypeCanvasRendererContext {
	boolean isMarked(int sequence);
}
