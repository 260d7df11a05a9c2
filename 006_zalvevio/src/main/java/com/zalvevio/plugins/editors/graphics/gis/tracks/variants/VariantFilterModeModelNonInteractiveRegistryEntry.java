/*
 * Supplies the default filter mode model for a track session's variant view, ignoring the track
 * type and always starting in the DEFAULT filter mode; callers go through the shared INSTANCE.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantFilterModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class VariantFilterModeModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<VariantFilterModeModel> {
    public static final VariantFilterModeModelNonInteractiveRegistryEntry INSTANCE = new VariantFilterModeModelNonInteractiveRegistryEntry();

    protected VariantFilterModeModelNonInteractiveRegistryEntry() {
    }

    @Override
    public VariantFilterModeModel createDefaultViewModel(final TrackType<?> trackType) {
        // A new model is built on every call, so sessions never share one filter mode object.
        return new DefaultVariantFilterModeModel(VariantFilterModeModel.FilterMode.DEFAULT);

    }

}
