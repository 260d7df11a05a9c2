/*
 * Declares Y-axis bounds for graph tracks: whether the bound is fixed, plus its minimum and
 * maximum; its ID string is MatchTrackYBounds rather than the type name.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

public interface GraphYBoundsModel extends TrackSessionViewModel {
	public static final String ID = "MatchTrackYBounds";
	public static final String Y_AXIS_BOUNDS_PROPERTY = "yAxisBounds";

	public boolean isFixedYBound();

	public double getMaxYBound();

	public double getMinYBound();
}
