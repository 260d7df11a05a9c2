/*
 * Always reports the input as known, and reads the wrapped algorithm's inputs each time they are
 * asked for, so later changes to the algorithm show up. Both channel lookups throw
 * UnsupportedOperationException.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

class AlgoInputSelectionAlgo implements AlgoInputSelection {
	private final Algo algo;

	public AlgoInputSelectionAlgo(Algo algo) {
		this.algo = algo;
	}

	@Override public boolean isInputKnown() {
		return true;
	}

	@Override public ClcObject[] getAllInput() {
		// Builds a new array on every call from the algorithm's current input collection.
		return algo.getInputs().toArray(ClcObject[]::new);
	}

	@Override public List<ChannelDescription<? extends ClcObject>> getInputChannels() {
		throw new UnsupportedOperationException();
	}

	@Override public ClcObject[] getInputOn(ChannelDescription<? extends ClcObject> inputChannel) {
		throw new UnsupportedOperationException();
	}
}
