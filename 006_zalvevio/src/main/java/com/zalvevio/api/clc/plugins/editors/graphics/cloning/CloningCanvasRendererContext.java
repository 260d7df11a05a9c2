/*
 * Marker interface that extends SequenceListCanvasRendererContext and adds no members of its own.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.cloning;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListCanvasRendererContext;

public interface CloningCanvasRendererContext extends SequenceListCanvasRendererContext {
}
