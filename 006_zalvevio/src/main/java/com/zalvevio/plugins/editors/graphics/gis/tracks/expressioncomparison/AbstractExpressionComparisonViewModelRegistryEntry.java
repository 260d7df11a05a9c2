/*
 * Supplies the defaults for expression comparison tracks: a widget id, a new default height model,
 * a fixed granularity threshold and a set of view models built through the session registry.
 * createDefaultViewModels creates five models and links two pairs of properties between them with
 * Binder. It returns only four of the five. The font model is reached only through its binding to
 * the feature font model.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expressioncomparison;

import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.DefaultHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

/**
 * Registry with view model-related information for the expression comparison track rendering.
 * 
 */
public abstract class AbstractExpressionComparisonViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry {

	/**
	 * Creates the registry entry.
	 * 
	 * @param widgetFactory {@link TrackViewModelRegistryEntryWidgetFactory} instance
	 */
	protected AbstractExpressionComparisonViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory) {
		// The three model classes after the factory go to the superclass together with the widget
		// id for this entry.
		super(WidgetId.of("expressioncomparison", "Expression Comparison", "Expression comparison properties"), widgetFactory, FeatureFontModel.class, HeightModel.class, BarPlotColorModel.class);
	}

	@Override
	public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
		// A new DefaultHeightModel is built on each call, whatever the track type.
		return new DefaultHeightModel();
	}

	@Override
	public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
		// Every track type gets the same threshold, HUNDRED.
		return Granularity.HUNDRED;
	}

	@Override
	public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
		// font model is not returned, only bound to the feature font model
		FontModel fm = sessionRegistry.createDefaultViewModel(trackType, FontModel.class);
		// Each model comes from the session registry for this track type, so the defaults come
		// from that registry and not from here.
		BarPlotColorModel bpcm = sessionRegistry.createDefaultViewModel(trackType, BarPlotColorModel.class);
		FeatureFontModel ffm = sessionRegistry.createDefaultViewModel(trackType, FeatureFontModel.class);
		FeatureLayoutModel flm = sessionRegistry.createDefaultViewModel(trackType, FeatureLayoutModel.class);
		FeatureColorModel fcm = sessionRegistry.createDefaultViewModel(trackType, FeatureColorModel.class);
		// Binds the "font" property of the feature font model to the "font" property of the
		// unreturned FontModel, typed as Font.
		Binder.bind(ffm.getProperties(), "font", fm.getProperties(), "font", Font.class);
		// Binds the bar plot's "fillColor" to the feature colour model's "base color" property,
		// typed as Color.
		Binder.bind(bpcm.getProperties(), "fillColor", fcm.getProperties(), "base color", Color.class);
		// The fixed-size list holds four models in this order; the FontModel is left out.
		return Arrays.asList(bpcm, ffm, fcm, flm);
	}

}
