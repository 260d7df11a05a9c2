/*
 * Provides one shared symbol view-model registry entry built with the non-interactive widget
 * factory; the private constructor makes INSTANCE the only object.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

public class SymbolViewModelNonInteractiveRegistryEntry extends AbstractSymbolViewModelRegistryEntry {

    public static final SymbolViewModelNonInteractiveRegistryEntry INSTANCE = new SymbolViewModelNonInteractiveRegistryEntry();

    private SymbolViewModelNonInteractiveRegistryEntry() {
        super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
    }
}
