/*
 * Evaluates a grammar rule that consumes a fixed-length block of symbols on the left through one
 * probability provider and on the right through a second one, around an inner interval. For
 * inside, outside and CYK, the base class driver first calls the initialize method, then
 * alternates calculate and set over the intervals. The set methods store each result in a slot
 * keyed by where the rule's outer interval would start and end, so a later calculate on that outer
 * interval reads it back directly. These overrides replace the base class position checks with
 * this slot bookkeeping. getPositions and getBestPath hand the inner interval back to the caller.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.List;

/**
 * Calculates probabilities using left and right probability providers 
 */
public class LeftAndRightSimpleGrammarCalculator extends SimpleGrammarCalculator {
    /**
     * Supplies the block consumed at the right end of an interval; probabilityProvider supplies
     * the left block.
     */
    private ProbabilityProvider probabilityProvider2;
    /**
     * Indexed by start modulo the left length, end modulo the right length, and a sum slot from 0
     * to the data length. It is used only when both lengths are positive; otherwise the inherited
     * lastProbability, with a single residue index, is used. A later set with the same key
     * overwrites an earlier value.
     */
    private double[][][] leftAndRightLastProbability;
    /**
     * Construct a calculator with two probability providers. <code>probabilityProvider</code> will
     * be used to consume symbols on the left side, and <code>probabilityProvider2</code> symbols on the right side.
     * 
     * @param probabilityProvider
     * @param probabilityProvider2
     */
    public LeftAndRightSimpleGrammarCalculator(ProbabilityProvider probabilityProvider, ProbabilityProvider probabilityProvider2) {
        super(probabilityProvider);
        this.probabilityProvider2 = probabilityProvider2;
    }
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        // The right provider gets the same data object so both blocks are scored against one
        // sequence.
        probabilityProvider2.setDataObject(dataObject);
    }
    // Allocates the stored probabilities, indexed by position modulo the provider lengths
    public void initializeInside(int startPosition, int endPosition) {
        // Must run before any calculate or set call, since those index the arrays allocated here.
        // The size data length + 1 covers every slot the set methods accept.
        if (probabilityProvider.getLength()>0 && probabilityProvider2.getLength()>0) {
            leftAndRightLastProbability = new double[probabilityProvider.getLength()][probabilityProvider2.getLength()][dataObject.getLength()+1];
        } else if (probabilityProvider2.getLength()>0) {
            lastProbability = new double[probabilityProvider2.getLength()][dataObject.getLength()+1];
        }
    }
    public double calculateProbabilityInside(int startPosition, int endPosition) {
        // Three range checks: start+end must fit in the slot array, and the interval must be long
        // enough to hold both blocks.
        if ((endPosition+startPosition<=dataObject.getLength()) && ((startPosition+probabilityProvider.getLength())<=endPosition)  && ((endPosition-probabilityProvider2.getLength())>=startPosition)) {
            if (probabilityProvider.getLength()>0 && probabilityProvider2.getLength()>0) {
                // The inner interval (start+len1, end-len2) was stored at slot
                // (start+len1)-len1+(end-len2)+len2 = start+end. Its residues are also unchanged:
                // with len1=2, len2=1, start=3 and end=9, the inner interval (5,8) sits at
                // [1][0][12], and (3,9) reads [3%2][9%1][12]. The stored value is multiplied by
                // both block probabilities.
                return (leftAndRightLastProbability[startPosition%probabilityProvider.getLength()][endPosition%probabilityProvider2.getLength()][startPosition+endPosition]
                        *probabilityProvider.calculateProbability(startPosition)*probabilityProvider2.calculateProbability(endPosition-probabilityProvider2.getLength()));
            } else if (probabilityProvider.getLength()>0) {
                return (lastProbability[startPosition%probabilityProvider.getLength()][startPosition+endPosition]*probabilityProvider.calculateProbability(startPosition));
            } else if (probabilityProvider2.getLength()>0) {
                return (lastProbability[endPosition%probabilityProvider2.getLength()][startPosition+endPosition]*probabilityProvider.calculateProbability(endPosition-probabilityProvider2.getLength()));
            } else {
                return 0.0;
            }
        } else { // the ruleLength exceeds the interval
            return 0.0;
        }
    }
    public void setProbabilityInside(int startPosition, int endPosition, double probability) {
        // Shifts the key so that the interval one rule step outside this one finds the value; see
        // the example at calculateProbabilityInside.
        int number = startPosition-probabilityProvider.getLength()+endPosition+probabilityProvider2.getLength();
        // Values whose key falls outside 0..data length are dropped rather than stored.
        if (number>=0 && number<=dataObject.getLength()) { // If it isn't we are out of bounds		
            if (probabilityProvider.getLength()>0 && probabilityProvider2.getLength()>0) {
                leftAndRightLastProbability[startPosition%probabilityProvider.getLength()][endPosition%probabilityProvider2.getLength()][number]=probability;
            } else if (probabilityProvider.getLength()>0) {
                lastProbability[startPosition%probabilityProvider.getLength()][number]=probability;
            } else if (probabilityProvider2.getLength()>0) {
                lastProbability[endPosition%probabilityProvider2.getLength()][number]=probability;
            }
        }
    }
    public double calculateProbabilityOutside(int startPosition, int endPosition) {
        // Needs room for the left block before start and the right block after end, and start+end
        // must fit in the slot array.
        if ((endPosition+startPosition<=dataObject.getLength()) && ((startPosition-probabilityProvider.getLength())>=0) && ((endPosition+probabilityProvider2.getLength())<=dataObject.getLength())) { // ruleLength doesn't exceed the interval
            if (probabilityProvider.getLength()>0 && probabilityProvider2.getLength()>0) {
                // The left block is scored from start-len1 and the right block from end, i.e. just
                // outside the interval on each side.
                return leftAndRightLastProbability[startPosition%probabilityProvider.getLength()][endPosition%probabilityProvider2.getLength()][startPosition+endPosition]
                                                   *probabilityProvider.calculateProbability(startPosition-probabilityProvider.getLength())*probabilityProvider2.calculateProbability(endPosition);
            } else if (probabilityProvider.getLength()>0) {
                return (lastProbability[startPosition%probabilityProvider.getLength()][startPosition+endPosition]*probabilityProvider.calculateProbability(startPosition-probabilityProvider.getLength()));
            } else if (probabilityProvider2.getLength()>0) {
                return (lastProbability[endPosition%probabilityProvider2.getLength()][startPosition+endPosition]*probabilityProvider.calculateProbability(endPosition));
            }
        }
        return 0.0;
    }
    public void setProbabilityOutside(int startPosition, int endPosition, double probability) {
        int number = startPosition-probabilityProvider.getLength()+endPosition+probabilityProvider2.getLength();
        if (number>=0 && number<=dataObject.getLength()) { // If it isn't we are out of bounds		
            if (probabilityProvider.getLength()>0 && probabilityProvider2.getLength()>0) {
                leftAndRightLastProbability[startPosition%probabilityProvider.getLength()][endPosition%probabilityProvider2.getLength()][number]=probability;
            } else if (probabilityProvider.getLength()>0) {
                lastProbability[startPosition%probabilityProvider.getLength()][number]=probability;
            } else if (probabilityProvider2.getLength()>0) {
                lastProbability[endPosition%probabilityProvider2.getLength()][number]=probability;
            }
        }
    }
    /**
     * Allocates the same arrays as initializeInside; CYK stores log values in them.
     */
    public void initializeCYK(int startPosition, int endPosition) {
        if (probabilityProvider.getLength()>0 && probabilityProvider2.getLength()>0) {
            leftAndRightLastProbability = new double[probabilityProvider.getLength()][probabilityProvider2.getLength()][dataObject.getLength()+1];
        } else if (probabilityProvider2.getLength()>0) {
            lastProbability = new double[probabilityProvider2.getLength()][dataObject.getLength()+1];
        }
    }
    /**
     * The log-space counterpart of calculateProbabilityInside: block probabilities are added as
     * logs instead of multiplied.
     */
    public double calculateProbabilityCYK(int startPosition, int endPosition) {
        if ((endPosition+startPosition<=dataObject.getLength()) && ((startPosition+probabilityProvider.getLength())<=endPosition)  && ((endPosition-probabilityProvider2.getLength())>=startPosition)) {
            if (probabilityProvider.getLength()>0 && probabilityProvider2.getLength()>0) {
                return (leftAndRightLastProbability[startPosition%probabilityProvider.getLength()][endPosition%probabilityProvider2.getLength()][startPosition+endPosition]
                        +Math.log(probabilityProvider.calculateProbability(startPosition))
                        +Math.log(probabilityProvider2.calculateProbability(endPosition-probabilityProvider2.getLength())));
            } else if (probabilityProvider.getLength()>0) {
                return (lastProbability[startPosition%probabilityProvider.getLength()][startPosition+endPosition]+Math.log(probabilityProvider.calculateProbability(startPosition)));
            } else if (probabilityProvider2.getLength()>0) {
                return (lastProbability[endPosition%probabilityProvider2.getLength()][startPosition+endPosition]+Math.log(probabilityProvider.calculateProbability(endPosition-probabilityProvider2.getLength())));
            } else {
                // Negative infinity is log(0), matching the base driver, which sets 0.0 (log 1) on
                // the diagonal and negative infinity elsewhere.
                return Double.NEGATIVE_INFINITY;
            }			
        } else { // the ruleLength exceeds the interval
            return Double.NEGATIVE_INFINITY;
        }
    }
    public void setProbabilityCYK(int startPosition, int endPosition, double probability) {
        int number = startPosition-probabilityProvider.getLength()+endPosition+probabilityProvider2.getLength();
        if (number>=0 && number<=dataObject.getLength()) { // If it isn't we are out of bounds		
            if (probabilityProvider.getLength()>0 && probabilityProvider2.getLength()>0) {
                leftAndRightLastProbability[startPosition%probabilityProvider.getLength()][endPosition%probabilityProvider2.getLength()][number]=probability;
            } else if (probabilityProvider.getLength()>0) {
                lastProbability[startPosition%probabilityProvider.getLength()][number]=probability;
            } else if (probabilityProvider2.getLength()>0) {
                lastProbability[endPosition%probabilityProvider2.getLength()][number]=probability;
            }
        }
    }
    public int[] getBestPath(List<PathInformation> path, int startPosition, int endPosition) {
        // Inserts the entry at the front of the list, so an entry added in a later call comes
        // before one added earlier.
        path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, probabilityProvider.getModel(), startPosition, endPosition));
        return getPositions(startPosition, endPosition);
    }
    public int[] getPositions(int startPosition, int endPosition) {
        // Example: with left length 2 and right length 1, the interval (3,9) maps to the inner
        // interval (5,8).
        return new int[] {startPosition+probabilityProvider.getLength(), endPosition-probabilityProvider2.getLength()};
    }
}
