/*
 * Terminator that ignores its input: termination is always zero and both distributions are null.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;

public class ZeroTerminator implements Terminator {

	@Override
	public double terminate(State s) {
		return 0D;
	}

	@Override
	public double[] distribution(State s) {
		// Gives null, not an array, so callers must allow for a missing distribution.
		return null;
	}

	@Override
	public double[][] simultaneusDistribution(State state1, State state2, Propagator p, Joiner j) {
		return null;
	}

}
