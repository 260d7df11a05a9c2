/*
 * Subtype of the sequence renderer context with no members of its own.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

public interface ProteinSequenceCanvasRendererContext extends SequenceCanvasRendererContext {
}
