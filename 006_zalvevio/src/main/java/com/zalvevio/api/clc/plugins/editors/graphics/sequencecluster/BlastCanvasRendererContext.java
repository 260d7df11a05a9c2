package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

/**
 * Context for a Blast editor.
 *
 */
public interface BlastCanvasRendererContext extends SequenceClusterCanvasRendererContext {
}
