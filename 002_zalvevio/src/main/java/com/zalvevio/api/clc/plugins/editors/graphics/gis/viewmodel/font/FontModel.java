/*
 * Declares a track view model that supplies a single Font; FONT_PROPERTY names it with the same
 * string FeatureFontModel uses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Font;

public interface FontModel extends TrackSessionViewModel {
	public static final String ID = "Font";
	public static final String FONT_PROPERTY = "font";

	public Font getFont();
}
