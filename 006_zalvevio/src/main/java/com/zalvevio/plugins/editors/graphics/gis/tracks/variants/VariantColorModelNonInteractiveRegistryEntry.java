/*
 * Supplies the default colour model for a track session's variant view. Tracks of a variant track
 * type get a single colour, taken from the feature colour map's VARIATION entry. Any other track
 * type gets a multi-colour model built from the bar plot palette. Callers use the shared INSTANCE;
 * the constructor is protected, so only subclasses or this package can make more.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureColorMap;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.awt.Color;

public class VariantColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<VariantColorModel> {
    public static final VariantColorModelNonInteractiveRegistryEntry INSTANCE = new VariantColorModelNonInteractiveRegistryEntry();

    protected VariantColorModelNonInteractiveRegistryEntry() {
    }

    @Override
    public VariantColorModel createDefaultViewModel(final TrackType<?> trackType) {
        if (trackType instanceof VariantTrackType) {
            final Color color = FeatureColorMap.getColor(FeatureTypes.VARIATION);
            return DefaultVariantColorModel.createSingleColorModel(color);
        }
        return DefaultVariantColorModel.createMultiColorModel(ColorTools.BAR_PLOT);
    }

}
