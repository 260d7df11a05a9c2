package com.zalvevio.api.clc.gui.binding;

/**
 * A widget showing or editing a text, exposed as a property.
 */
public interface TextWidget extends Widget {

    Property<String> getTextProperty();
}
