/*
 * Builds the non-interactive GUI provider from a renderer context and pairs it with a factory
 * settings provider made over that same context's editor model.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.AbstractNonInteractiveGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorModelFactorySettingsProvider;

public class FreeBasicNonInteractiveGuiProvider extends AbstractNonInteractiveGuiProvider
{
	public FreeBasicNonInteractiveGuiProvider(SequenceTypeCanvasRendererContext canvasRendererContext)
	{
		super(canvasRendererContext, new FreeBasicEditorModelFactorySettingsProvider(canvasRendererContext.getEditorModel()));
	}
}
