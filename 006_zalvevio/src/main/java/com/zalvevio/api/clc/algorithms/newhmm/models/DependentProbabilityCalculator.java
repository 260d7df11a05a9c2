/*
 * Combines several child probability calculators that share one data object, which must be a
 * LastResidueDataObject, and links them through its last-residue distribution. A forward value
 * that is set is split across the children by that distribution, and the forward probability is
 * the plain sum of the children. A backward value that is set goes to each child unchanged, and
 * the backward probability is the children's results weighted by the distribution.
 * Expectation-maximization calls are forwarded to each child with its weight scaled by that
 * child's distribution entry. setDataObject must be called before any method that reads the
 * distribution.
 */
package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LastResidueDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.ExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.OverallExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.AbstractProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.PathInformation;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;

import java.util.List;

/**
 * Manages several dependent models.
 *
 */
public class DependentProbabilityCalculator extends AbstractProbabilityCalculator implements PositionExpectationMaximizer, OverallExpectationMaximizer {
    
    /**
     * Index i pairs calculators[i] with entry i of the last-residue distribution, so every
     * distribution read here needs at least calculators.length entries.
     */
    private ProbabilityCalculator[] calculators;
    
    public DependentProbabilityCalculator(ProbabilityCalculator[] calculators) {
        this.calculators = calculators;
    }
    
    public void setDataObject(SequentialDataObject dataObject) {
        // Storing the object in the inherited dataObject field first matters because
        // getLastResidueDistribution casts that field; every child receives the same data object.
        super.setDataObject(dataObject);
        for (int i = 0; i < calculators.length; i++) {
            calculators[i].setDataObject(dataObject);
        }
    }
    
    public int getBestPath(List<PathInformation> path, int p) {
        return 0;
    }
    
    public double calculateViterbiProbability(int p) {
        return 0;
    }
    
    /**
     * Sets the Viterbi probability
     */
    public void setProbabilityViterbi(int p, double probability) {
        super.setProbabilityViterbi(p, probability);
    }
    
    public void initializeForward(int startPosition) {
        super.initializeForward(startPosition);
        for (int i = 0; i < calculators.length; i++) {
            calculators[i].initializeForward(startPosition);
        }
    }
    
    public double calculateProbabilityForward(int endPosition) {
        checkCalculateForward(endPosition);
        // No weights are applied here because setProbabilityForward already scaled the values
        // handed to each child.
        double prob = 0;
        for (int i = 0; i < calculators.length; i++) {
            prob += calculators[i].calculateProbabilityForward(endPosition);
        }
        return prob;
    }
    
    public void setProbabilityForward(int endPosition, double probability) {
        super.setProbabilityForward(endPosition, probability);
        double[] residueDistribution = getLastResidueDistribution(endPosition);
        for (int i = 0; i < calculators.length; i++) {
            // The distribution at endPosition splits the value, for example probability 0.8 with
            // distribution {0.25, 0.75} gives the children 0.2 and 0.6.
            calculators[i].setProbabilityForward(endPosition, probability * residueDistribution[i]);
        }
    }
    
    public void initializeBackward(int endPosition) {
        super.initializeBackward(endPosition);
        for (int i = 0; i < calculators.length; i++) {
            calculators[i].initializeBackward(endPosition);
        }
    }

    public double calculateProbabilityBackward(int startPosition) {
        checkCalculateBackward(startPosition);
        double prob = 0;
        // Backward weighting is done on read, not on write, at startPosition: child results 0.5
        // and 0.4 with distribution {0.25, 0.75} give 0.125 + 0.3 = 0.425.
        double[] residueDistribution = getLastResidueDistribution(startPosition); 
        for (int i = 0; i < calculators.length; i++) {
            prob += calculators[i].calculateProbabilityBackward(startPosition) * residueDistribution[i];
        }
        return prob;
    }
    
    public void setProbabilityBackward(int startPosition, double probability) {
        super.setProbabilityBackward(startPosition, probability);
        
        for (int i = 0; i < calculators.length; i++) {
            // Each child gets the full backward value, since calculateProbabilityBackward applies
            // the weights later.
            calculators[i].setProbabilityBackward(startPosition, probability);
        }
    }
    

    private double[] getLastResidueDistribution(int position) {
        // Throws ClassCastException if the data object is not a LastResidueDataObject.
        return ((LastResidueDataObject)dataObject).getLastResidueDistribution(position);
    }

    public void expMaxAdd(int position, double weight) {
        double[] dist = getLastResidueDistribution(position);
        for (int i = 0; i < calculators.length; i++) {
            // Only children that implement the interface receive their share, so the weight of any
            // other child is not passed on.
            if (calculators[i] instanceof PositionExpectationMaximizer) {
                ((PositionExpectationMaximizer)calculators[i]).expMaxAdd(position, dist[i] * weight);
            }
        }
    }
    public void addPosteriorLabeling(int position, double weight) {
        double[] dist = getLastResidueDistribution(position);
        for (int i = 0; i < calculators.length; i++) {
            // The weights follow the same rule as expMaxAdd: dist[i] times weight, using the
            // distribution at this position.
            if (calculators[i] instanceof PositionExpectationMaximizer) {
                ((PositionExpectationMaximizer)calculators[i]).addPosteriorLabeling(position, dist[i] * weight);
            }
        }        
    }
    
    public void expMaxClear() {
        for (int i = 0; i < calculators.length; i++) {
            // Clear and update take no weights, so they go unchanged to every child that is an
            // ExpectationMaximizer.
            if (calculators[i] instanceof ExpectationMaximizer) {
                ((ExpectationMaximizer)calculators[i]).expMaxClear();
            }
        }        
    }
    
    public void expMaxUpdate() {
        for (int i = 0; i < calculators.length; i++) {
            if (calculators[i] instanceof ExpectationMaximizer) {
                ((ExpectationMaximizer)calculators[i]).expMaxUpdate();
            }
        }        
    }
    
    public void expMaxAdd(double weight, double totalProbability) {
        // Overall counts are weighted by the distribution at position 0 only, not by a
        // per-position distribution; totalProbability is passed to each child unchanged.
        double[] dist = getLastResidueDistribution(0);
        for (int i = 0; i < calculators.length; i++) {
            if (calculators[i] instanceof OverallExpectationMaximizer) {
                ((OverallExpectationMaximizer)calculators[i]).expMaxAdd(dist[i]*weight, totalProbability);
            }
        }        
    }
    
    public void addPosteriorLabeling(double weight, double totalProbability) {
        double[] dist = getLastResidueDistribution(0);
        for (int i = 0; i < calculators.length; i++) {
            if (calculators[i] instanceof OverallExpectationMaximizer) {
                ((OverallExpectationMaximizer)calculators[i]).addPosteriorLabeling(dist[i]*weight, totalProbability);
            }
        }        
    }
    
}
