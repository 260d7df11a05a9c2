/*
 * Builds the default feature color model for a track. A feature track with exactly one feature
 * type gets a single-color model in that type's FeatureColorMap color. Every other case, including
 * non-feature tracks and empty or multi-type sets, gets a multi-color model with
 * ColorTools.BAR_PLOT as base color.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureColorMap;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Set;

public class FeatureColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<FeatureColorModel> {

    public static final FeatureColorModelNonInteractiveRegistryEntry INSTANCE = new FeatureColorModelNonInteractiveRegistryEntry();

    protected FeatureColorModelNonInteractiveRegistryEntry() {
    }

    @Override
    public FeatureColorModel createDefaultViewModel(TrackType<?> trackType) {
        if (trackType instanceof FeatureTrackType) {
            Set<String> featureTypes = ((FeatureTrackType) trackType).getFeatureTypes();
            // For example, {GENE} gives a single-color model, while {GENE, CDS} falls through to
            // the multi-color model, where each feature is colored by type.
            if (featureTypes.size() == 1) {
                return DefaultFeatureColorModel.createSingleColorModel(FeatureColorMap.getColor(featureTypes.iterator().next()));
            }
        }
        return DefaultFeatureColorModel.createMultiColorModel(ColorTools.BAR_PLOT);
    }
}
