package com.zalvevio.api.clc.plugins.editors.graphics;

/**
 * Provides factory settings for an editor, which are applied
 * to a {@code CanvasRendererGuiProvider}
 * <p>
 *
 */
//------------------------------------------------------------------------
public interface EditorModelFactorySettingsProvider
//------------------------------------------------------------------------
{
    //------------------------------------------------------------------------
    public void setToFactory(CanvasRendererGuiProvider guiProvider);
    //------------------------------------------------------------------------
}
