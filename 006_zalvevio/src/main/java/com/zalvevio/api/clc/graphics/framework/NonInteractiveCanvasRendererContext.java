package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.misc.Cleanupable;

/**
 * Renderer context used by NonInteractiveCanvas.
 */
public interface NonInteractiveCanvasRendererContext extends CanvasRendererContext, ClcPlugin, Cleanupable {
}
