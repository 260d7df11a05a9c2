/*
 * Grammar-rule calculator whose provider emits probabilityProvider.getLength() symbols at the
 * start of a span, leaving the rest up to end as the inner span. It keeps one stored value per
 * start residue modulo that length. The set methods write that value and the calculate methods
 * read it, multiplying it by the emission probability for inside and outside, or adding the
 * emission's log for CYK.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.List;

public class LeftSimpleGrammarCalculator extends SimpleGrammarCalculator {
    /**
     * This class's own one-dimensional buffer, with one slot per provider symbol, indexed by start
     * mod length; end plays no part in the key.
     */
    private double lastProbability[];

    public LeftSimpleGrammarCalculator(ProbabilityProvider probabilityProvider) {
        super(probabilityProvider);
    }

    public void initializeInside(int start, int end) {
        // With a zero length the array is empty. Every access is guarded by a positive length,
        // which also avoids a modulo by zero.
        lastProbability = new double[probabilityProvider.getLength()];
    }

    public double calculateProbabilityInside(int start, int end) {
        if (probabilityProvider.getLength() > 0 && start +probabilityProvider.getLength() <= end)
            return lastProbability[start%probabilityProvider.getLength()] * probabilityProvider.calculateProbability(start);
        else
            return 0;
    }

    public void setProbabilityInside(int start, int end, double probability) {
        if (probabilityProvider.getLength() > 0)
            lastProbability[start%probabilityProvider.getLength()] = probability;
    }

    public double calculateProbabilityOutside(int start, int end) {
        // The emitted symbols must fit before start, and they are read from start minus length.
        if (probabilityProvider.getLength() > 0 && start -probabilityProvider.getLength() >= 0)
            return lastProbability[start%probabilityProvider.getLength()] * probabilityProvider.calculateProbability(start-probabilityProvider.getLength());
        else
            return 0;
    }

    public void setProbabilityOutside(int start, int end, double probability) {
        if (probabilityProvider.getLength() > 0)
            lastProbability[start%probabilityProvider.getLength()] = probability;
    }

    public double calculateProbabilityCYK(int start, int end) {
        // Uses the same span test as inside, start + length <= end, but in log space. Returns
        // negative infinity when the span is too short or the length is zero.
        if (probabilityProvider.getLength() > 0 && end -probabilityProvider.getLength() >= start)
            return lastProbability[start%probabilityProvider.getLength()] + Math.log(probabilityProvider.calculateProbability(start));
        else
            return Double.NEGATIVE_INFINITY;
    }

    public void setProbabilityCYK(int start, int end, double probability) {
        if (probabilityProvider.getLength() > 0)
            lastProbability[start%probabilityProvider.getLength()] = probability;
    }

    public int[] getBestPath(List<PathInformation> path, int start, int end) {
        path.add(0,new PathInformation(PathInformation.EVENT_ENTERED,probabilityProvider.getModel(),start, end));
        return getPositions(start, end);
    }

    public int[] getPositions(int start, int end) {
        // Only the left side shrinks: for length 3, (4, 10) gives {7, 10}.
        return new int[]{start +probabilityProvider.getLength(), end};
    }


}
