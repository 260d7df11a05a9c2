/*
 * Declares how features are colored: foreground and background each come in a per-feature color, a
 * per-feature partial-data color and a feature-independent missing-data color; BASE_COLOR_PROPERTY
 * names the base-color setting.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.awt.Color;

public interface FeatureColorModel extends TrackSessionViewModel {
	public static final String ID = "FeatureColor";
	public static final String BASE_COLOR_PROPERTY = "base color";

	public Color foreground( Feature feature );

	public Color foregroundPartialData( Feature feature );

	public Color foregroundMissingData();

	public Color background( Feature feature );

	public Color backgroundPartialData( Feature feature );

	public Color backgroundMissingData();
}
