package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.HmmTransitionValue;

import java.io.ObjectStreamException;

/**
 * This class describes a single transition
 */
public class HmmTransition implements Replaceable
{
    private static final long serialVersionUID = -7678637041574665165L;
    
    // model data
    private int srcState;
    private int dstState;
    private double probability;
    private boolean isExpMaxLocked;
    
    // runtime data
    private transient double expMaxCount;
    
    /**
     * constructor for deserialization 
     */
    public HmmTransition()
    {
    }
    
    /**
     * new transition constructor
     */
    public HmmTransition(int src, int dst, double prob)
    {
        isExpMaxLocked = false;
        dstState = dst;
        probability = prob;
        srcState = src;
    }
    
    /**
     * get source state index
     */
    public int getSrcState()
    {
        return srcState;
    }
    
    /**
     * get destination state index
     */
    public int getDstState()
    {
        return dstState;
    }
    
    /**
     * get probability of this transitions
     */
    public double getProbability()
    {
        return probability;
    }
    
    /**
     * set probability of this transitions
     */
    public void setProbability(double value)
    {
        probability = value;
    }
    
    /**
     * is this transition locked for Expected maximization
     */
    public boolean isExpMaxLocked()
    {
        return isExpMaxLocked;
    }
    
    /**
     * set whether this transition is locked for Expected maximization
     */
    public void setExpMaxLocked(boolean lock)
    {
        isExpMaxLocked = lock;
    }
    
    /**
     * clear the exp max counts
     */
    public void expMaxClear()
    {
        expMaxCount = 0;
    }
    
    /**
     * increase the exp max count
     */
    public void expMaxAdd(double value)
    {
        // Counts accumulate across calls until expMaxClear resets them.
        expMaxCount += value;
    }
    
    /**
     * return exp max count
     */
    public double getExpMaxCount()
    {
        return expMaxCount;
    }
    
    /**
     * Replaces this transition with a HmmTransitionValue for serialization
     */
    public Object writeReplace() throws ObjectStreamException
    {
        // Only source, destination and probability are written. The lock flag and the
        // expected-maximization count are not, so a restored transition is unlocked with a zero
        // count.
        HmmTransitionValue tv = new HmmTransitionValue();
        
        tv.srcState = srcState;
        tv.dstState = dstState;
        tv.probability = probability;
        
        return tv;
    }
    
    /**
     * restore state from serialization - this is expected to be called on the newly created model
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException
    {
        // The value must be an HmmTransitionValue; anything else fails with ClassCastException.
        HmmTransitionValue vt = (HmmTransitionValue)value;
        
        this.srcState = vt.srcState;
        this.dstState = vt.dstState;
        this.probability = vt.probability;
    }
   
}
