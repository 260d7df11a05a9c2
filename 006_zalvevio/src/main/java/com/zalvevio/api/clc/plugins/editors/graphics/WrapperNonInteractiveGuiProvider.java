/*
 * Wraps another provider, reusing its canvas renderer context but with its own factory settings
 * provider, and passes setToFactory on to the wrapped provider.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

public class WrapperNonInteractiveGuiProvider extends AbstractNonInteractiveGuiProvider {

    protected AbstractNonInteractiveGuiProvider wrappedProvider;
    
    public WrapperNonInteractiveGuiProvider(AbstractNonInteractiveGuiProvider wrappedProvider, EditorModelFactorySettingsProvider factorySettingsProvider) {
        super(wrappedProvider.getCanvasRendererContext(), factorySettingsProvider);
        this.wrappedProvider = wrappedProvider;
    }

    @Override
    public void setToFactory() {
        // The wrapped provider is reset before this one.
        wrappedProvider.setToFactory();
        super.setToFactory();
    }
    
}
