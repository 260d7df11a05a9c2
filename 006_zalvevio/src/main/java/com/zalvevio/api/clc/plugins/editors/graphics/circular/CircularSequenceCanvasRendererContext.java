package com.zalvevio.api.clc.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;

/**
 * An interface which graphics nodes can use to get information about the editor
 * they are part of.
 */
public interface CircularSequenceCanvasRendererContext extends SequenceTypeCanvasRendererContext {
}
