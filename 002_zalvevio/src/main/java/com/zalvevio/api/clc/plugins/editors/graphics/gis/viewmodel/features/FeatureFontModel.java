/*
 * Declares a view model supplying one Font for features; FONT_PROPERTY uses the string font, the
 * same name FontModel uses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Font;

public interface FeatureFontModel extends TrackSessionViewModel {
	public static final String ID = "FeatureFont";
	public static final String FONT_PROPERTY = "font";

	public Font getFont();
}
