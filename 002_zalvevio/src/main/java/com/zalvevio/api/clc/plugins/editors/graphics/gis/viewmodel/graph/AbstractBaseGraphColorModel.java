/*
 * Base for base-graph color models; getId is final and returns BaseGraphColorModel.ID for every
 * subclass.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractBaseGraphColorModel extends AbstractTrackSessionViewModel implements BaseGraphColorModel {
	public final String getId() {
    	return ID;
    }
}
