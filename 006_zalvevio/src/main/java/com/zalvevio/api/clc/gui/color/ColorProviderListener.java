package com.zalvevio.api.clc.gui.color;

import java.awt.Color;

/**
 * Both methods default to no-ops, so implementors override only what they need.
 */
public interface ColorProviderListener<C extends Colorable> {

    /**
     * Fired after a color is changed.
     */
    default void onColorChanged(C colorable, Color newColor) { /* empty */ }

    /**
     * Fired after multiple colors are changed.
     */
    default void onEndColoringChanges() { /* empty */ }
}
