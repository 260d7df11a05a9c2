/*
 * Scores a rule that matches a span made only of the provider's L symbols, leaving nothing for
 * children. Inside, outside and CYK apply only when the span length equals L. Each combines a cell
 * of the inherited two-index lastProbability table, keyed by start % L and the end position, with
 * the provider probability at the span start: a product, or for CYK a sum with the log. The set
 * methods write that same cell.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.List;

public class OnlyTerminalCalcuator extends SimpleGrammarCalculator {

    public OnlyTerminalCalcuator(ProbabilityProvider probabilityProvider) {
        
        super(probabilityProvider);
    }

    public double calculateProbabilityInside(int startPosition, int endPosition) {
        
        // For L=2, start 3, end 5: 3+2 == 5, so the result is lastProbability[1][5] times the
        // provider probability at 3. End 6 would give 0.
        if ((probabilityProvider.getLength() > 0)
                && (startPosition + probabilityProvider.getLength() == endPosition)) {

            double prob = lastProbability[startPosition
                    % probabilityProvider.getLength()][endPosition]
                    * probabilityProvider
                            .calculateProbability(startPosition);

            return prob;
            
        } else {
            
            return 0;
        }
    }

    public void setProbabilityInside(int startPosition, int endPosition,
            double probability) {

        // The guard keeps % 0 from being evaluated. Keying by end as well keeps spans whose starts
        // share a residue apart when their ends differ.
        if (probabilityProvider.getLength() > 0) {
        
            lastProbability[startPosition % probabilityProvider.getLength()][endPosition] = probability;
        }
    }

    public double calculateProbabilityOutside(int startPosition, int endPosition) {
        
        // Outside uses the same exact-length test and the same symbol position as inside.
        if ((probabilityProvider.getLength() > 0)
                && (startPosition + probabilityProvider.getLength() == endPosition)) {

            double prob = lastProbability[startPosition
                    % probabilityProvider.getLength()][endPosition]
                    * probabilityProvider
                            .calculateProbability(startPosition);

            return prob;
            
        } else {
            
            return 0;
        }
    }

    public void setProbabilityOutside(int startPosition, int endPosition,
            double probability) {

        if (probabilityProvider.getLength() > 0) {
            
            lastProbability[startPosition % probabilityProvider.getLength()][endPosition] = probability;
        }
    }

    public double calculateProbabilityCYK(int startPosition, int endPosition) {
        
        if ((probabilityProvider.getLength() > 0)
                && (startPosition + probabilityProvider.getLength() == endPosition)) {

                double prob = lastProbability[startPosition
                        % probabilityProvider.getLength()][endPosition]
                        + Math.log(probabilityProvider
                                .calculateProbability(startPosition));

                return prob;
            } else {
                
                // Log of zero, for spans whose length differs from L.
                return Double.NEGATIVE_INFINITY;
            }
    }

    public void setProbabilityCYK(int startPosition, int endPosition,
            double probability) {

        if (probabilityProvider.getLength() > 0) {
            
            lastProbability[startPosition % probabilityProvider.getLength()][endPosition] = probability;
        }
    }

    public int[] getBestPath(List<PathInformation> path, int startPosition, int endPosition) {
        
        path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, probabilityProvider.getModel(), startPosition, endPosition));

        return getPositions(startPosition, endPosition);
    }

    public int[] getPositions(int startPosition, int endPosition) {
        
        // Nothing remains for children, so an empty span at the end is returned: start 3, end 5
        // gives {5, 5}.
        return new int[]{endPosition, endPosition};
    }    
}
