/*
 * A weighted edge from one HMM state index to another, carrying its probability and an
 * expectation-maximization accumulator. expMaxClear resets expMaxCount and expMaxAdd adds to it.
 * Serialization goes through writeReplace, which copies only the source, the destination and the
 * probability into an HmmTransitionValue; restoreState reads those three fields back.
 */
package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.HmmTransitionValue;

import java.io.ObjectStreamException;

public class HmmTransition implements Replaceable{
	private static final long serialVersionUID = -7678637041574665165L;

    private int srcState;
    private int dstState;
    private double probability;
    /**
     * Not copied by writeReplace or restoreState, so the lock flag is not part of the serialized
     * value.
     */
    private boolean isExpMaxLocked = false;
    /**
     * Transient running total, changed only by expMaxClear and expMaxAdd; it is never written out.
     */
    private transient double expMaxCount;
    
    /**
     * Leaves every field at its default until restoreState or the setters fill it.
     */
    public HmmTransition(){
    	
    }
    
    public HmmTransition( int srcState, int dstState, double probability){
        this.dstState = dstState;
        this.probability=probability;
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

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public boolean isExpMaxLocked() {
        return isExpMaxLocked;
    }

    public void setExpMaxLocked(boolean isExpMaxLocked) {
        this.isExpMaxLocked = isExpMaxLocked;
    }

    public void expMaxClear() {
        expMaxCount=0;
    }

    public void expMaxAdd( double v ) {
        expMaxCount+=v;
    }

	@Override
	public Object writeReplace() throws ObjectStreamException {
		HmmTransitionValue value = new HmmTransitionValue();
		value.srcState = srcState;
		value.dstState = dstState;
		value.probability = probability;
		
		return value;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		// Unchecked cast; a state of any other type raises ClassCastException.
		HmmTransitionValue value = (HmmTransitionValue) state;
		srcState = value.srcState;
		dstState = value.dstState;
		probability = value.probability;
	}

	public double getExpMaxCount() {
		return expMaxCount;
	}
}
