/*
 * Base for match color models on the track session view model: the id is pinned to the interface
 * ID, and the property set starts empty.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractMatchColorModel extends AbstractTrackSessionViewModel implements MatchColorModel {
	
	@Override
	public final String getId() {
		return ID;
	}

	@Override
	public Properties getProperties() {
		return Properties.create();
	}

	/**
	 * Every call throws, so a subclass must override this before anything queries the effect of a
	 * property change.
	 */
	@Override
	public EffectOfChange getEffectOfChange(Property<?> prop) {
		throw new UnsupportedOperationException();
	}
}
