/*
 * Scores a span of the sequence for a grammar production whose fixed-length child sits at the
 * right end of the span. The inside, outside and CYK passes each read a rolling two-dimensional
 * table, indexed by end position modulo the provider length and by start position, and combine it
 * with the provider's probability for a block of length positions. Each set method writes into
 * that same table, so only one pass can run at a time, after the matching initialize call in the
 * parent has sized it. getBestPath records the span and returns the span that remains once the
 * right child is removed.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.List;

public class RightSimpleGrammarCalculator extends SimpleGrammarCalculator {

    public RightSimpleGrammarCalculator(ProbabilityProvider probabilityProvider) {
        super(probabilityProvider);
    }


    /**
     * Because endPosition and endPosition minus length share a slot under the modulo, this reads
     * the value stored for the span that ends before the child, then multiplies by the child's
     * probability. For length 2, start 0 and end 5 it reads lastProbability[1][0] times the
     * probability at position 3. A span shorter than the child gives 0, and so does a zero-length
     * provider.
     */
    public double calculateProbabilityInside(int startPosition, int endPosition) {
        if ((probabilityProvider.getLength()>0) && (endPosition - probabilityProvider.getLength() >= startPosition)) {
            double prob = lastProbability[endPosition % probabilityProvider.getLength()][startPosition] * probabilityProvider.calculateProbability(endPosition-probabilityProvider.getLength());
            return prob;
        } else {
            return 0.0;
        }
    }


    public void setProbabilityInside(int startPosition, int endPosition, double probability) {
        if (probabilityProvider.getLength() > 0) {
            lastProbability[endPosition % probabilityProvider.getLength()][startPosition] = probability;
        }
    }

    public double calculateProbabilityOutside(int startPosition, int endPosition) {
        // Here the child starts at endPosition itself and must fit inside the data. With 10
        // symbols and length 2, end positions up to 8 score and larger ones give 0.
        if ((probabilityProvider.getLength()>0) && (endPosition + probabilityProvider.getLength()<=dataObject.getLength())) {
            double prob = lastProbability[endPosition % probabilityProvider.getLength()][startPosition] * probabilityProvider.calculateProbability(endPosition);
            return prob;
        } else {
            return 0.0;
        }
    }


    public void setProbabilityOutside(int startPosition, int endPosition, double probability) {
        if (probabilityProvider.getLength() > 0) {
            lastProbability[endPosition % probabilityProvider.getLength()][startPosition] = probability;
        }
    }


    public double calculateProbabilityCYK(int startPosition, int endPosition) {
        if ((probabilityProvider.getLength()>0) && (endPosition - probabilityProvider.getLength() >= startPosition)) {
            // Works in log space: the log of the child probability is added rather than
            // multiplied. A span too short for the child gives negative infinity, the log of zero.
            double prob = lastProbability[endPosition % probabilityProvider.getLength()][startPosition] + Math.log(probabilityProvider.calculateProbability(endPosition-probabilityProvider.getLength()));
            return prob;
        } else {
            return Double.NEGATIVE_INFINITY;
        }
    }


    public void setProbabilityCYK(int startPosition, int endPosition, double probability) {
        if (probabilityProvider.getLength() > 0) {
            lastProbability[endPosition % probabilityProvider.getLength()][startPosition] = probability;
        }
    }

    public int[] getBestPath(List<PathInformation> path, int startPosition, int endPosition) {
        path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, probabilityProvider.getModel(), startPosition, endPosition));
        return getPositions(startPosition,endPosition);
    }

    public int[] getPositions(int startPosition, int endPosition) {
        // For length 3 and span 2..9 this returns {2, 6}, the span left of the right child.
        return new int[]{startPosition,endPosition-probabilityProvider.getLength()};
    }    


}
