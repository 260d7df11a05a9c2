/*
 * Supplies the default feature layout model for any track type, with feature names set to
 * FeatureNameMode.NONE.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class FeatureLayoutModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<FeatureLayoutModel>  {

    public static final FeatureLayoutModelNonInteractiveRegistryEntry INSTANCE = new FeatureLayoutModelNonInteractiveRegistryEntry();

    protected FeatureLayoutModelNonInteractiveRegistryEntry() {
    }

    @Override
    public FeatureLayoutModel createDefaultViewModel(TrackType<?> trackType) {
        // Every track, whatever its type, starts with the NONE name mode.
        return new DefaultFeatureLayoutModel( FeatureNameMode.NONE );
    }
}
