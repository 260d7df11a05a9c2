/*
 * Registry entry that gives statistical comparison tracks a new
 * DefaultStatisticalComparisonColorModel whenever a default is requested, whatever the track type.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonColorModel;

public class StatisticalComparisonColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<StatisticalComparisonColorModel> {

    /**
     * Shared instance. The constructor is protected, so other code uses this instance or a
     * subclass.
     */
    public static final StatisticalComparisonColorModelNonInteractiveRegistryEntry INSTANCE = new StatisticalComparisonColorModelNonInteractiveRegistryEntry();

    protected StatisticalComparisonColorModelNonInteractiveRegistryEntry() {
    }

    @Override
    public StatisticalComparisonColorModel createDefaultViewModel(TrackType<?> trackType) {
        return new DefaultStatisticalComparisonColorModel();
    }
}
