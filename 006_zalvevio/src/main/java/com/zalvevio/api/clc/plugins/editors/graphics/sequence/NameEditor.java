/*
 * Joins the GraphicsEditor contract with the name renderer context; it declares no methods itself.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.TextDrawingContext;

@SuppressWarnings("UnusedDeclaration")
public interface NameEditor extends GraphicsEditor, TextDrawingContext, NameCanvasRendererContext {
}
