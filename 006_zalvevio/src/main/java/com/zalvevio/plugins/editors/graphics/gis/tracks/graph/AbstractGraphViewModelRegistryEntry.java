/*
 * Base registry entry for graph tracks. It registers under a graph widget id with the base graph
 * color model class and gives every track type a new default height model. It builds the default
 * view models for a graph track from the session registry. Each call creates the stats color, base
 * color and Y bounds models and binds the base fill color to the stats average fill color. It
 * returns the three models in that order.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.BaseGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.GraphYBoundsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.StatsGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.DefaultHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.awt.Color;
import java.util.List;

public abstract class AbstractGraphViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry {

	protected AbstractGraphViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory) {
		super(
			WidgetId.of("graph","Graph","Graph properties"),
			widgetFactory,
			BaseGraphColorModel.class
		);
	}

	@Override
	public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
		// A new DefaultHeightModel is returned on each call, whatever the track type.
		return new DefaultHeightModel();
	}

	@Override
	public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
		// The models are requested from the session registry on each call, and the binding below
		// links the two models obtained in that call.
		StatsGraphColorModel sgcm = sessionRegistry.createDefaultViewModel(trackType, StatsGraphColorModel.class);
		BaseGraphColorModel bgcm = sessionRegistry.createDefaultViewModel(trackType, BaseGraphColorModel.class);
		GraphYBoundsModel mcybm = sessionRegistry.createDefaultViewModel(trackType, GraphYBoundsModel.class);

		// Keep the base graph fill color bound to the stats graph average fill color
		Binder.bind(
			bgcm.getProperties().getProperty("fillColor", Color.class),
			sgcm.getProperties().getProperty("avgFillColor", Color.class)
		);

		return CreateList.of(sgcm,
			bgcm,
				mcybm
		);
	}

}
