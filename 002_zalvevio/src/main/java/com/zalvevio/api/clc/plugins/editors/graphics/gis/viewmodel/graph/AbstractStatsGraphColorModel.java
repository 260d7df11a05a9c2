/*
 * Base for stats-graph color models; getId is final and returns StatsGraphColorModel.ID for every
 * subclass.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractStatsGraphColorModel extends AbstractTrackSessionViewModel implements StatsGraphColorModel {
	public final String getId() {
    	return ID;
    }
}
