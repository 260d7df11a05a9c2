package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

/**
 * <p>
 * Marker interface for all assembly-like sequence cluster editors.</p>
 *
 */
public interface AssemblyCanvasRendererContext extends SequenceClusterCanvasRendererContext {
}
