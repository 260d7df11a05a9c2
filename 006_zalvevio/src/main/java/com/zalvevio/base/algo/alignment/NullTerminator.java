/*
 * Stands in for a terminator that adds nothing: terminate always gives zero weight, and both
 * distribution methods return null, so callers must handle null results.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;

public class NullTerminator implements Terminator {

	public double terminate(State state) {
		return 0;
	}

	public double[] distribution(State state) {
		return null;
	}

	public double[][] simultaneusDistribution(State s1, State s2, Propagator propagator, Joiner joiner) {
		return null;
	}
}
