/*
 * Registry entry for the variant view model that hands a non-interactive widget factory to the
 * shared variant registry entry superclass.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

/**
 * Registry entry for a non-interactive variant view model.
 * 
 */
public class VariantViewModelNonInteractiveRegistryEntry
    extends AbstractVariantViewModelRegistryEntry
{

    /**
     * Singleton instance.
     */
    public static final VariantViewModelNonInteractiveRegistryEntry INSTANCE = new VariantViewModelNonInteractiveRegistryEntry();

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private VariantViewModelNonInteractiveRegistryEntry()
    {
        super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
    }
}
