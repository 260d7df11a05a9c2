/*
 * Declares a view model that gives the FeatureNameMode for features; NAME_MODE_PROPERTY is the
 * name under which that mode is exposed.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;

public interface FeatureLayoutModel extends TrackSessionViewModel {
	public static final String ID = "FeatureLayout";
	public static final String NAME_MODE_PROPERTY = "nameMode";

	public FeatureNameMode getNameMode();
}
