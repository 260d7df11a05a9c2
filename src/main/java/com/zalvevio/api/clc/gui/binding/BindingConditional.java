package com.zalvevio.api.clc.gui.binding;

/**
 * Decides whether a binding may copy the value of source into target.
 */
public interface BindingConditional<T> {

    boolean proceed(Property<T> source, Property<T> target);
}
