/*
 * Default base for aggregation models: it reports the shared ID, says that no property change has
 * any effect, and skips persistence, since save returns null and load ignores its state.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Property;

public abstract class AbstractAggregationModel implements AggregationModel {

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public EffectOfChange getEffectOfChange(Property<?> agg) {
		return EffectOfChange.NONE;
	}

	@Override
	public State save() {
		return null;
	}

	@Override
	public void load(State state) {
	}
}
