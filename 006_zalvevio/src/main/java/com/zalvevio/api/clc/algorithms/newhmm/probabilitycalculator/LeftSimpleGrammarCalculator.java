/*
 * Scores a grammar rule that takes the provider's L symbols from the left of a span and leaves the
 * rest to its children. Inside, outside and CYK each read a stored value from a small ring buffer
 * and combine it with the provider's probability for the consumed symbols: a product, or for CYK a
 * sum with the log. Each set method writes the same buffer slot, keyed by the start position.
 * getPositions and getBestPath report the child span, which begins just after the consumed
 * symbols.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.List;

public class LeftSimpleGrammarCalculator extends SimpleGrammarCalculator {

    /**
     * Ring buffer of L slots indexed by startPosition % L, so a start L positions later reuses the
     * same slot. Shadows any same-named field of the superclass; it is allocated in
     * initializeInside.
     */
    private double lastProbability[];
    
    public LeftSimpleGrammarCalculator(ProbabilityProvider probabilityProvider) {

        super(probabilityProvider);
    }

    public void initializeInside(int startPosition, int endPosition) {

        // A fresh zeroed array sized by the provider length; when L is 0 it is empty and the L > 0
        // guards below skip every index.
        lastProbability = new double[probabilityProvider.getLength()];
    }

    public double calculateProbabilityInside(int startPosition, int endPosition) {
        
        // The span must be at least L long. For L=3, start 4, end 9: 4+3=7 <= 9, so the slot is 4
        // % 3 = 1 and the result is lastProbability[1] times the provider probability at 4.
        // Shorter spans give 0.
        if ((probabilityProvider.getLength() > 0)
                && (startPosition + probabilityProvider.getLength() <= endPosition)) {

            double prob = lastProbability[startPosition
                    % probabilityProvider.getLength()]
                    * probabilityProvider
                            .calculateProbability(startPosition);

            return prob;
            
        } else {
            
            return 0;
        }
    }

    public void setProbabilityInside(int startPosition, int endPosition,
            double probability) {

        // The guard keeps startPosition % 0 from being evaluated when the provider has no length.
        if (probabilityProvider.getLength() > 0) {
        
            lastProbability[startPosition % probabilityProvider.getLength()] = probability;
        }
    }

    public double calculateProbabilityOutside(int startPosition, int endPosition) {
        
        // Outside looks left: the consumed symbols sit at startPosition - L, so the start must be
        // at least L. The buffer slot is still chosen by startPosition.
        if ((probabilityProvider.getLength() > 0)
                && (startPosition - probabilityProvider.getLength() >= 0)) {

            double prob = lastProbability[startPosition
                    % probabilityProvider.getLength()]
                    * probabilityProvider
                            .calculateProbability(startPosition - probabilityProvider.getLength());

            return prob;
            
        } else {
            
            return 0;
        }
    }

    public void setProbabilityOutside(int startPosition, int endPosition,
            double probability) {

        if (probabilityProvider.getLength() > 0) {
            
            lastProbability[startPosition % probabilityProvider.getLength()] = probability;
        }
    }

    public double calculateProbabilityCYK(int startPosition, int endPosition) {
        
        // Works in log space, so the stored value is a log probability and the provider term is
        // added as a log. Negative infinity is the log of zero for spans shorter than L.
        if ((probabilityProvider.getLength() > 0)
                && (endPosition - probabilityProvider.getLength() >= startPosition)) {

                double prob = lastProbability[startPosition
                        % probabilityProvider.getLength()]
                        + Math.log(probabilityProvider
                                .calculateProbability(startPosition));

                return prob;
            } else {
                
                return Double.NEGATIVE_INFINITY;
            }
    }

    public void setProbabilityCYK(int startPosition, int endPosition,
            double probability) {

        if (probabilityProvider.getLength() > 0) {
            
            lastProbability[startPosition % probabilityProvider.getLength()] = probability;
        }
    }

    public int[] getBestPath(List<PathInformation> path, int startPosition, int endPosition) {
        
        // Inserting at index 0 lets a path built from the end backwards read from first to last.
        path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, probabilityProvider.getModel(), startPosition, endPosition));

        return getPositions(startPosition, endPosition);
    }

    public int[] getPositions(int startPosition, int endPosition) {
        
        // For L=3, start 4, end 9 this gives {7, 9}.
        return new int[]{startPosition + probabilityProvider.getLength(), endPosition};
    }    
}
