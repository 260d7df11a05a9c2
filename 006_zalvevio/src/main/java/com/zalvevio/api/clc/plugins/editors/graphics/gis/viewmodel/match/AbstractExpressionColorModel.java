/*
 * Base for expression color models built on the track session view model. It fixes the id as a
 * final literal string that subclasses cannot change, and it exposes an empty property set.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractExpressionColorModel extends AbstractTrackSessionViewModel implements ExpressionColorModel {
	@Override
	public final String getId() {
		return "ExpressionColorModel";
	}

	@Override
	public Properties getProperties() {
		return Properties.create();
	}

	/**
	 * Every call throws, so no caller may ask this class how a property change affects rendering
	 * unless a subclass overrides the method.
	 */
	@Override
	public EffectOfChange getEffectOfChange(Property<?> prop) {
		throw new UnsupportedOperationException();
	}
}
