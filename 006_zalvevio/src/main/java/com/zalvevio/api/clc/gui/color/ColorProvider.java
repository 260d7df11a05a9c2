package com.zalvevio.api.clc.gui.color;

import java.awt.Color;

/**
 * Provide colors for colorables.
 */
public interface ColorProvider<C extends Colorable> {

    /**
     * Get color for a colorable.
     */
    Color getColor(C colorable);

    /**
     * Set a color for a colorable.
     */
    void setColor(C colorable, Color newColor);

    /**
     * Revert to factory colors for all colorables.
     */
    void setToFactory();

    /**
     * Use before coloring multiple colorables. Should call endChangeMultiple() afterwards.
     */
    void beginChangeMultiple();

    /**
     * Use this after beginChangeMultiple().
     */
    void endChangeMultiple();

    /**
     * Listeners get onColorChanged for each changed colorable and one onEndColoringChanges per
     * change or batch.
     */
    void addListener(ColorProviderListener<C> listener);

    void removeListener(ColorProviderListener<C> listener);

}
