/*
 * Subtype of the linear renderer context that declares no methods of its own.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

public interface SequenceCanvasRendererContext extends LinearSequenceTypeCanvasRendererContext {
}
