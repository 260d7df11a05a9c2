/*
 * Supplies the default color model for bar plot tracks: one shared instance creates, for any track
 * type, a new color model whose fill is the bar plot color from the color tools.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class BarPlotColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<BarPlotColorModel> {

    public static final BarPlotColorModelNonInteractiveRegistryEntry INSTANCE = new BarPlotColorModelNonInteractiveRegistryEntry();

    protected BarPlotColorModelNonInteractiveRegistryEntry() {
    }

    @Override
    public BarPlotColorModel createDefaultViewModel(TrackType<?> track) {
        // The track argument is not read, so each call returns an equal but separate model.
        return new DefaultBarPlotColorModel(ColorTools.BAR_PLOT);
    }

}
