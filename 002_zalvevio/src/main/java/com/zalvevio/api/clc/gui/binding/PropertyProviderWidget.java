package com.zalvevio.api.clc.gui.binding;

/**
 * A widget whose edited value is exposed as a single property.
 */
public interface PropertyProviderWidget<T> extends Widget {

    /**
     * Get the property exposed by the widget.
     */
    public Property<T> getProperty();
}
