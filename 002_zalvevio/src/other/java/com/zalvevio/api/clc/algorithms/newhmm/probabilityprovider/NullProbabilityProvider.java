/*
 * Provides a placeholder emission that consumes no positions: its length is 0, every positional
 * probability is 0, and the zero-length probability is 1. Every training, multiplier and labeling
 * call does nothing. The model is held only so that getModel can return it, and
 * getCompatibleCalculator wraps this provider in a SimpleCalculator.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.NullModel;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;

public class NullProbabilityProvider implements ProbabilityProvider, PositionExpectationMaximizer {

    private NullModel model;

    public NullProbabilityProvider(NullModel model) {
        this.model = model;
    }

    /**
     * Returning 1, the multiplicative identity, makes a zero-length pass through this provider
     * leave a product of probabilities unchanged.
     */
    public double getZeroLengthProbability() {
        return 1;
    }

    @Override
    public double getZeroLengthProbability(int position) {
        // The position is ignored, so every position gets the same value of 1.
        return getZeroLengthProbability();
    }
    public void setMultiplier(double multiplier) {

    }

    /**
     * Both scoring overloads return 0 whatever the input, so any window scored through this
     * provider contributes probability 0.
     */
    public double calculateProbability(int index){return 0;}

    public double calculateProbability(int[] indices){return 0;}

    public void setDataObject(SequentialDataObject dataObject){ }

    public int getLength(){ return 0;}

    public void expMaxAdd(int modelIndex, double weigth){}
    public void expMaxUpdate(){}

    public void addPosteriorLabeling(int index, double weight) {}

    public String toString(int indent) {
        return "";
    }

    public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
        return new SimpleCalculator(this);
    }

    public ModelDescription getModel() {
        return model;
    }

    public void addEdgeCounts(double amount) {

    }

    @Override
    public void expMaxClear() {

    }

    @Override
    public void expMaxAdd(int[] modelIndices, double weight) {

    }

    @Override
    public void addPosteriorLabeling(int[] indices, double weight) {

    }
}
