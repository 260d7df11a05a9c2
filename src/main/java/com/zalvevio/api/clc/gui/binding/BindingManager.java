package com.zalvevio.api.clc.gui.binding;

/**
 * Keeps the bindings made for a view, so they can all be unbound when the view goes away.
 */
public interface BindingManager {

    /**
     * A manager that keeps nothing: bindings added to it stay bound for as long as their
     * properties live.
     */
    BindingManager NULL = new BindingManager() {
        @Override
        public void add(Binding binding) {
        }

        @Override
        public void cleanup() {
        }
    };

    void add(Binding binding);

    /**
     * Unbinds every binding added so far.
     */
    void cleanup();
}
