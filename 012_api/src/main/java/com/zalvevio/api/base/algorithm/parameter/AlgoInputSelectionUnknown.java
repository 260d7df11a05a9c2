/*
 * Stateless selection used when the inputs are not known. Callers must check isInputKnown before
 * getAllInput, which throws IllegalStateException here.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

class AlgoInputSelectionUnknown implements AlgoInputSelection {
	/**
	 * The one shared instance that AlgoInputSelection.unknownInput returns. A single instance is
	 * enough because the class holds no state.
	 */
	public final static AlgoInputSelectionUnknown INSTANCE = new AlgoInputSelectionUnknown();

	@Override public boolean isInputKnown() {
		return false;
	}

	@Override public ClcObject[] getAllInput() {
		throw new IllegalStateException("Did not expect this to be called when the input is unknown");
	}

	@Override public List<ChannelDescription<? extends ClcObject>> getInputChannels() {
		throw new UnsupportedOperationException();
	}

	@Override public ClcObject[] getInputOn(ChannelDescription<? extends ClcObject> inputChannel) {
		throw new UnsupportedOperationException();
	}
}
