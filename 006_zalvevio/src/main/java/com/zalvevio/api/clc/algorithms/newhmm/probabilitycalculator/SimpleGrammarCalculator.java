/*
 * Adds to the sequential calculator a two-dimensional table, with one row per block offset and one
 * column per start position up to the data length. The inside, outside and CYK passes share this
 * table, and each initialize call allocates it afresh with zeros. A data object must therefore be
 * set before any of these initialize calls.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

/**
 * The simple grammar calculator assumes that the productions produces a child value with 
 * a fixed probability. 
 * 
 */
public class SimpleGrammarCalculator extends SimpleCalculator {

    /**
     * This field and the provider field below are separate from the private fields of the same
     * names in the parent. The subclass methods read these.
     */
    public double[][] lastProbability;
    public ProbabilityProvider probabilityProvider;
    
    public SimpleGrammarCalculator(ProbabilityProvider probabilityProvider) {
        super(probabilityProvider);

        this.probabilityProvider = probabilityProvider;
    }

    @Override
    public void initializeInside(int startPosition, int endPosition) {
        lastProbability = new double[probabilityProvider.getLength()][dataObject.getLength()+1];
    }

    @Override
    public void initializeOutside(int startPosition, int endPosition) {
        lastProbability = new double[probabilityProvider.getLength()][dataObject.getLength()+1];
    }

    @Override
    public void initializeCYK(int startPosition, int endPosition) {
        lastProbability = new double[probabilityProvider.getLength()][dataObject.getLength()+1];
    }
}
