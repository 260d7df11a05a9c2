/*
 * Renderer context that joins canvas rendering with text drawing and exposes an EditorNameListener
 * through getNameListener.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.TextDrawingContext;
import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;

public interface NameCanvasRendererContext extends CanvasRendererContext, TextDrawingContext {
// -----------------------------------------------------------------
// GetMethods
// -----------------------------------------------------------------
	EditorNameListener getNameListener();
}
