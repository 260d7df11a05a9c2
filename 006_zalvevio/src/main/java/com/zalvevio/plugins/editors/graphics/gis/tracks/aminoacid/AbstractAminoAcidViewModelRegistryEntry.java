/*
 * Registry entry for amino acid tracks that supplies their default settings. It fixes a
 * granularity threshold and a height model. It builds the default view models through the session
 * registry, then binds font and color properties across those models so they share values.
 * Subclasses only provide the widget factory.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.aminoacid.AminoAcidColorModeModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractAminoAcidViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry
{

	/**
	 * Passes the "features" widget id and three model classes to the base class; the caller
	 * chooses the widget factory.
	 */
	protected AbstractAminoAcidViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory)
	{
		super(WidgetId.of("features", "Annotations", "Annotation properties"), widgetFactory, FeatureFontModel.class, HeightModel.class, BarPlotColorModel.class);
	}

	/**
	 * The same threshold for every track type.
	 */
	@Override
	public Granularity getDefaultGranularityThreshold(TrackType<?> trackType)
	{
		return Granularity.TEN;
	}

	/**
	 * Every model comes from the session registry for this track type. The bindings are made after
	 * all six exist, because each bind needs the properties of both models.
	 */
	@Override
	public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry)
	{
		FontModel fm = sessionRegistry.createDefaultViewModel(trackType, FontModel.class);
		BarPlotColorModel bpcm = sessionRegistry.createDefaultViewModel(trackType, BarPlotColorModel.class);
		FeatureFontModel ffm = sessionRegistry.createDefaultViewModel(trackType, FeatureFontModel.class);
		FeatureColorModel fcm = sessionRegistry.createDefaultViewModel(trackType, FeatureColorModel.class);
		FeatureLayoutModel flm = sessionRegistry.createDefaultViewModel(trackType, FeatureLayoutModel.class);
		AminoAcidColorModeModel colorModel = sessionRegistry.createDefaultViewModel(trackType, AminoAcidColorModeModel.class);
		// Ties the feature font model's "font" property to the general font model's "font"
		// property, typed as Font.
		Binder.bind(ffm.getProperties(), "font", fm.getProperties(), "font", Font.class);
		// Ties the bar plot's "fillColor" to the feature color model's "base color", typed as
		// Color.
		Binder.bind(bpcm.getProperties(), "fillColor", fcm.getProperties(), "base color", Color.class);
		// Six models, in creation order. The height model is not in this list;
		// getDefaultHeightModel supplies it.
		return Arrays.<TrackSessionViewModel>asList(fm, bpcm, ffm, fcm, flm, colorModel);
	}

	@Override
	public HeightModel getDefaultHeightModel(TrackType<?> trackType)
	{
		// Starts at 100, can shrink to 70, and has no upper limit.
		return new AbstractHeightModel()
		{
			@Override
			public double getMinHeight()
			{
				return 70;
			}

			@Override
			public double getMaxHeight()
			{
				return Double.POSITIVE_INFINITY;
			}

			@Override
			public double getHeight()
			{
				return 100;
			}
		};
	}
}
