/*
 * Defines the calculator contract that the model code drives over a SequentialDataObject.
 * Position-keyed passes (forward, backward, Viterbi) and span-keyed passes (inside, outside, CYK)
 * each follow an initialize, calculate, set pattern. NewHmmCalculator initializes its state
 * calculators, reads their calculate results at each position, and pushes entry probabilities back
 * through the set methods. Zero-length probabilities let a parent move mass through a state
 * without consuming positions.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;

import java.util.List;

public interface ProbabilityCalculator {

    public void setDataObject(SequentialDataObject dataObject);

    public SequentialDataObject getDataObject();

    public double getProbability();

    public double getBestPathProbability();

    /**
     * NewHmmCalculator treats the returned value as the position where this model's match began,
     * and chooses the previous state there.
     */
    public int getBestPath(List<PathInformation> path, int position);

    public double getProbability(int startPosition, int endPosition);

    /**
     * NewHmmCalculator multiplies this into every transition entering the state, so mass can pass
     * through without using positions.
     */
    public double getZeroLengthProbability();

    public void initializeViterbi(int startPosition);

    public double calculateViterbiProbability(int position);

    public void setProbabilityViterbi(int position, double probability);

    public void initializeForward(int startPosition);

    public double calculateProbabilityForward(int position);

    public void checkCalculateInside(int position);

    public void initializeInside(int startPosition, int endPosition);

    public double calculateProbabilityInside(int startPosition,
            int endPosition);

    public void setProbabilityInside(int startPosition, int endPosition,
            double probability);

    public void checkCalculateOutside(int position);

    public void initializeOutside(int startPosition, int endPosition);

    public double calculateProbabilityOutside(int startPosition,
            int endPosition);

    public void setProbabilityOutside(int startPosition, int endPosition,
            double probability);

    public void initializeCYK(int startPosition, int endPosition);

    public double calculateProbabilityCYK(int startPosition, int endPosition);

    public void setProbabilityCYK(int startPosition, int endPosition,
            double probability);

    /**
     * @return int[0] is start of children, int[1] is end of children
     */
    public int[] getBestPath(List<PathInformation> path, int startPosition,
            int endPosition);

    public int[] getBestPath(List<PathInformation> path, int startPosition,
            int endPosition, int state);

    public void setProbabilityForward(int position, double probability);

    public double getProbabilityBackward();

    public double getProbabilityBackward(int startPosition, int endPosition);

    public void initializeBackward(int endPosition);

    public double calculateProbabilityBackward(int position);

    public void setProbabilityBackward(int position, double probability);

    /**
     * NewHmmCalculator forwards its multiplier to each child through this method.
     */
    public void setMultiplier(double multiplier);

    public double getMultiplier();

    /**
     * The child span left after the rule's own symbols: LeftSimpleGrammarCalculator returns {start
     * + L, end} and OnlyTerminalCalcuator returns {end, end}.
     */
    public int[] getPositions(int startPosition, int endPosition);
}
