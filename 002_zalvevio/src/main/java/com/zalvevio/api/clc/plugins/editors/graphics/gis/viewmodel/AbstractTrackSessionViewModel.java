/*
 * Delegates state loading and saving to the Properties returned by getProperties, so subclasses
 * only need to supply that object.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel;

import com.zalvevio.api.base.util.State;

public abstract class AbstractTrackSessionViewModel implements TrackSessionViewModel {
	
	@Override
	public void load(State state) {
		getProperties().load(state);
	}

	@Override
	public State save() {
		return getProperties().save();
	}

}
