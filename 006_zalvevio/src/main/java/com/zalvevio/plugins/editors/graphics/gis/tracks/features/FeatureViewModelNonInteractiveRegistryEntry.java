/*
 * Feature registry entry that uses the non-interactive widget factory, kept as a single shared
 * instance.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

public class FeatureViewModelNonInteractiveRegistryEntry extends AbstractFeatureViewModelRegistryEntry {

    public static final FeatureViewModelNonInteractiveRegistryEntry INSTANCE = new FeatureViewModelNonInteractiveRegistryEntry();

    /**
     * The private constructor leaves INSTANCE as the only way to get this entry.
     */
    private FeatureViewModelNonInteractiveRegistryEntry() {
        super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
    }
}
