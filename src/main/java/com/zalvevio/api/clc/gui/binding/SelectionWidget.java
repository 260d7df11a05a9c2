package com.zalvevio.api.clc.gui.binding;

/**
 * A widget for choosing a value; the chosen value is the selected item property.
 */
public interface SelectionWidget<T> extends Widget {

    Property<T> getSelectedItemProperty();
}
