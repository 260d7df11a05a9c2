/*
 * Holds the single shared registry entry for graphlet view models, built with the non-interactive
 * widget factory; the private constructor makes INSTANCE the only instance.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

public class GraphletViewModelNonInteractiveRegistryEntry extends AbstractGraphletViewModelRegistryEntry  {
    
    public static final GraphletViewModelNonInteractiveRegistryEntry INSTANCE = new GraphletViewModelNonInteractiveRegistryEntry();
    
    private GraphletViewModelNonInteractiveRegistryEntry() {
        super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
    }
}
