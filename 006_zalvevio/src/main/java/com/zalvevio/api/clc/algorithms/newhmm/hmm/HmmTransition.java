/*
 * A directed edge between two state indices, with a probability, a lock flag and a running
 * expected count for expectation maximization. The count is transient and is reset by expMaxClear
 * before expMaxAdd accumulates into it. Serialization goes through writeReplace and restoreState,
 * which carry only the source, the destination and the probability.
 */
package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.HmmTransitionValue;

import java.io.ObjectStreamException;

public class HmmTransition implements Replaceable {

	private static final long serialVersionUID = -7678637041574665165L;
	private int srcState;
	private int dstState;
	private double probability;
	private boolean isExpMaxLocked;
	private transient double expMaxCount;

	/**
	 * Leaves every field at its default; restoreState fills in the indices and the probability
	 * afterwards.
	 */
	public HmmTransition() {
	}

	public HmmTransition( int srcState, int dstState, double probability ) {
		this.isExpMaxLocked = false;
		this.dstState = dstState;
		this.probability = probability;
		this.srcState = srcState;
	}

	public int getSrcState() {
		return srcState;
	}

	public int getDstState() {
		return dstState;
	}

	public double getProbability() {
		return probability;
	}

	public void setProbability( double probability ) {
		this.probability = probability;
	}

	public boolean isExpMaxLocked() {
		return isExpMaxLocked;
	}

	public void setExpMaxLocked( boolean locked ) {
		this.isExpMaxLocked = locked;
	}

	public void expMaxClear() {
		expMaxCount = 0.0;
	}

	public void expMaxAdd( double count ) {
		expMaxCount += count;
	}

	public double getExpMaxCount() {
		return expMaxCount;
	}

	public Object writeReplace() throws ObjectStreamException {
		HmmTransitionValue rv = new HmmTransitionValue();
		rv.srcState = srcState;
		rv.dstState = dstState;
		rv.probability = probability;
		return rv;
	}

	/**
	 * The lock flag is not part of the value object, so this instance keeps whatever flag it
	 * already had; a value of any other type throws ClassCastException.
	 */
	public void restoreState( Object value ) throws ObjectStreamException {
		HmmTransitionValue rv = (HmmTransitionValue) value;
		srcState = rv.srcState;
		dstState = rv.dstState;
		probability = rv.probability;
	}

}
