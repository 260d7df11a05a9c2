/*
 * Base for graph Y-bounds models: getId is final and returns GraphYBoundsModel.ID, getProperties
 * returns Properties.create(), and getEffectOfChange throws
 * javax.help.UnsupportedOperationException for any property.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractGraphYBoundsModel extends AbstractTrackSessionViewModel implements GraphYBoundsModel {
	public final String getId() {
	    return ID;
	}

	/**
	 * Calls Properties.create() on every call, and no result is kept in a field.
	 */
	public Properties getProperties() {
	    return Properties.create();
	}

	public EffectOfChange getEffectOfChange( Property<?> property ) {
	    throw new javax.help.UnsupportedOperationException();
	}
}
