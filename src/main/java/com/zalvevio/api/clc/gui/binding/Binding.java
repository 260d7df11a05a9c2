package com.zalvevio.api.clc.gui.binding;

import javax.swing.event.ChangeListener;

/**
 * A link that keeps two values in step; it listens to property changes until unbound.
 */
public interface Binding extends ChangeListener {

    /**
     * Stops listening, so the values are no longer kept in step.
     */
    void unbind();
}
