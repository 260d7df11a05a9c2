/*
 * Propagator that changes nothing: the one-argument form returns the same state, and the
 * two-argument form copies the state into destination.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;

public class NullPropagator implements Propagator {

    @Override
    public State propagate(State state) {
        return state;
    }

    @Override
    public void propagate(State state, State destination) {
        destination.setTo(state);
    }

}
