/*
 * Supplies the default feature font model for any track type, with no track-specific choice.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class FeatureFontModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<FeatureFontModel>  {

    public static final FeatureFontModelNonInteractiveRegistryEntry INSTANCE = new FeatureFontModelNonInteractiveRegistryEntry();

    protected FeatureFontModelNonInteractiveRegistryEntry() {
    }

    @Override
    public FeatureFontModel createDefaultViewModel(TrackType<?> trackType) {
        // The font starts as null; the feature registry entry then binds this "font" property to
        // the session FontModel's font.
        return new DefaultFeatureFontModel(null);
    }
}
