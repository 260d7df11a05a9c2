package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.HmmTransitionValue;

import java.io.ObjectStreamException;

/**
 * A simple transition used in a HMM model
 * A transition defines
 * - two states labeled by "slot" positions
 * - a probabilty defining move from source to destination state
 */

public class HmmTransition implements Replaceable {

    

    /**
     * Constructs an HmmTransition with the given  parameters
     */
    public HmmTransition(int srcState, int dstState, double probability) {
        this.dstState = dstState;
        this.probability = probability;
        this.srcState = srcState; 
        this.isExpMaxLocked = false;
    }

    public HmmTransition() { }

    /** Returns the source state */
    public int getSrcState() { return srcState; }
        
    /** Returns the destination state */
    public int getDstState() { return dstState; }

    /** Returns the probability */
    public double getProbability() { return probability; }

    /** returns true if this transition is locked during an expectation maximization run */
    public boolean isExpMaxLocked() { return isExpMaxLocked; }
    
    /** Set the "locked" flag if bw learning should not update these probabilities */
    public void setExpMaxLocked(boolean value) { isExpMaxLocked = value; }

    /**
     * Clears the expectation maximization counter
     */
    public void expMaxClear() { expMaxCount = 0.0; }

    /** Adds a value to the expectation maximization counter */
    public void expMaxAdd(double value) { expMaxCount += value; }

    /** Returns the expectation maximization counter */
    public double getExpMaxCount() { return expMaxCount; }

    /** Sets the probability */
    public void setProbability(double d) {     
        probability = d; 
    }

     
    public Object writeReplace() throws ObjectStreamException {
		boolean b = NewHmmState.serialToggle;
		HmmTransitionValue value = new HmmTransitionValue();
        value.srcState = this.srcState;
        value.dstState = this.dstState;
        value.probability = this.probability;    
		if(b) {
			Resolver.counter++;
		}
		return value;
	}

    public void restoreState(final Object value) throws ObjectStreamException {
        boolean b = NewHmmState.serialToggle;
        final HmmTransitionValue myValue = (HmmTransitionValue) value;
        this.srcState = myValue.srcState;
        this.dstState = myValue.dstState;
        this.probability = myValue.probability;
		if(Resolver.counter != 0) {
			NewHmmState.serialToggle = !b;
		}
	}

    private static final long serialVersionUID = -7678637041574665165L; 

    /** Source state */  
    private int srcState;
    
    /** Destination state */
    private int dstState;

    /** The transition probability */
    private double probability;

    /**
     * Used in expectation maximization:
     * - clear, add, read
     */
    private transient double expMaxCount;
    
    /**
     * Used in expectation maximization:
     * Do not change probability values in expectation maximization if true
     */
    private boolean isExpMaxLocked;

}
