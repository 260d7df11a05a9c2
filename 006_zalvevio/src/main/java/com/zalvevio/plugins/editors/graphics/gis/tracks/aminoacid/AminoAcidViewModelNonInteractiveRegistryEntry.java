/*
 * Supplies the one shared non-interactive amino acid view-model registry entry, which is built
 * with a non-interactive widget factory; the private constructor keeps INSTANCE the only instance.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

/**
 * A noninteractive presentationmodel registry for amino acid tracks
 */

public class AminoAcidViewModelNonInteractiveRegistryEntry extends AbstractAminoAcidViewModelRegistryEntry {

    public static final AminoAcidViewModelNonInteractiveRegistryEntry INSTANCE = new AminoAcidViewModelNonInteractiveRegistryEntry();

    private AminoAcidViewModelNonInteractiveRegistryEntry() {
        super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
    }
}
