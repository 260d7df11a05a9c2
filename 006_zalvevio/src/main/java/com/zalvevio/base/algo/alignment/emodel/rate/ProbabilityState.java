/*
 * Wraps a probability vector as an alignment state. The constructor and getter share the array
 * rather than copying it, so the joiner and propagator change states in place through it. equals
 * and hashCode compare element values, clone copies the array deeply, and setTo overwrites the
 * values in place.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

import com.zalvevio.api.clc.base.algo.alignment.State;

import java.util.Arrays;

/**
 * State is a 1 D probability vector.
 */
public class ProbabilityState implements State {
	private double[] dist;

	public ProbabilityState(double[] dist) {
		this.dist = dist;
	}

	public double[] getDist() {
		return dist;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(dist);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		ProbabilityState ps = (ProbabilityState) o;
		if (ps.dist.length != dist.length)
			return false;
		for (int i = 0; i < dist.length; i++) {
			if (dist[i] != ps.dist[i])
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		String s = "";
		for (int i = 0; i < dist.length; i++) {
			s += " " + dist[i];
		}
		return s;
	}

	@Override
	public ProbabilityState clone() {
		ProbabilityState state = null;
		try {
			state = (ProbabilityState) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}

		// super.clone copies only the array reference, so the array is duplicated to keep the
		// original and the clone independent.
		state.dist = (double[]) dist.clone();
		return state;
	}

	public void setTo(State pState) {
		ProbabilityState pState1 = (ProbabilityState) pState;
		double[] dist1 = pState1.getDist();
		// This keeps this state's array identity and copies only as many entries as this vector
		// holds.
		for (int i = 0; i < dist.length; i++) {
			dist[i] = dist1[i];
		}
	}
}
