/*
 * Registry entry base for graphlet tracks. It registers a widget identified as "graphlet" whose
 * view model type is GraphletColorModel, and gives every track type a plain DefaultHeightModel. It
 * leaves the building of default color models to the session registry. Subclasses only supply the
 * widget factory.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graphlet.GraphletColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.DefaultHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.List;

public abstract class AbstractGraphletViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry {

    protected AbstractGraphletViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory) {
        super(WidgetId.of("graphlet", "Graphlet", "Graphlet properties"), widgetFactory, GraphletColorModel.class);
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        return new DefaultHeightModel();
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
        // Asks the session registry for a graphlet model and then a bar plot model for the same
        // track type. The returned list keeps that order, so the graphlet model is at index 0 and
        // the bar plot model at index 1.
        GraphletColorModel gcm = sessionRegistry.createDefaultViewModel(trackType, GraphletColorModel.class);
        BarPlotColorModel bpcm = sessionRegistry.createDefaultViewModel(trackType, BarPlotColorModel.class);
        return CreateList.of(gcm, bpcm);
    }

}
