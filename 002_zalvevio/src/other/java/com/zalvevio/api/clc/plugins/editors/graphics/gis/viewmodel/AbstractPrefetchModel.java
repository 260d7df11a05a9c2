/*
 * Fixes the model id to the Prefetch ID and leaves getPrefetch to subclasses. getProperties and
 * getEffectOfChange throw, so the inherited load and save also throw unless a subclass overrides
 * getProperties.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;

public abstract class AbstractPrefetchModel extends AbstractTrackSessionViewModel implements PrefetchModel {
	
	@Override
	public final String getId() {
		return ID;
	}
	
	@Override
	public Properties getProperties() {
		throw new javax.help.UnsupportedOperationException();
	}
	
	@Override
	public EffectOfChange getEffectOfChange(Property<?> property) {
		throw new javax.help.UnsupportedOperationException();
	}
}
