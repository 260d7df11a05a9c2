/*
 * Combines two states, either into a returned state or by adding one into another.
 */
package com.zalvevio.api.clc.base.algo.alignment.emodel.rate;

import com.zalvevio.api.clc.base.algo.alignment.State;

public interface Joiner {
	State join(State a, State b);
	void addTo(State a, State b);
}
