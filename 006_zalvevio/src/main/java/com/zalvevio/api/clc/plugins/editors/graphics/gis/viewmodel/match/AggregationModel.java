/*
 * Declares a track session view model with one on/off aggregation flag, plus its id and the
 * property name for that flag.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

public interface AggregationModel extends TrackSessionViewModel {
	String ID = "Aggregation";
	String AGGREGATION_PROPERTY = "aggregation";

	boolean isAggregated();
	void setAggregated(final boolean value);
}
