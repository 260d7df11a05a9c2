/*
 * Grammar-rule calculator in which a left provider emits probabilityProvider.getLength() symbols
 * at the start of a span and a right provider emits probabilityProvider2.getLength() symbols at
 * its end, around an inner span. setDataObject binds the same data object to both providers. Each
 * set method stores a value under a key derived from the span it is given. The matching calculate
 * method reads that value back for the enclosing span. Inside and outside multiply in the two
 * emission probabilities, and CYK adds their logarithms.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.List;

public class LeftAndRightSimpleGrammarCalculator extends SimpleGrammarCalculator {
    /**
     * Right-hand provider. Its length is the number of symbols the rule consumes at the end of a
     * span.
     */
    private ProbabilityProvider probabilityProvider2;
    /**
     * Used only when both lengths are positive, indexed [start mod left length][end mod right
     * length][key], with the key running from 0 to the data length. When one length is zero, the
     * inherited two-dimensional lastProbability is used instead, indexed by the other provider's
     * residue.
     */
    private double leftAndRightLastProbability[][][];

    public LeftAndRightSimpleGrammarCalculator(ProbabilityProvider probabilityProvider1, ProbabilityProvider probabilityProvider2) {
        super(probabilityProvider1);
        this.probabilityProvider2 = probabilityProvider2;
    }

    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        probabilityProvider2.setDataObject(dataObject);
    }

    public void initializeInside(int start, int end) {
        if (probabilityProvider.getLength() > 0 && probabilityProvider2.getLength() > 0) {
            // When only the left length is positive, nothing is allocated here and the inherited
            // lastProbability is used as it is. When both lengths are zero, no branch in the
            // calculate methods matches and they return their default.
            leftAndRightLastProbability = new double[probabilityProvider.getLength()][probabilityProvider2.getLength()][dataObject.getLength()+1];
        }
        else if (probabilityProvider2.getLength() > 0) {
            lastProbability = new double[probabilityProvider2.getLength()][dataObject.getLength()+1];
        }
    }

    public double calculateProbabilityInside(int start, int end) {
        // The guard keeps start+end within the key range and leaves room for both emissions
        // between start and end. Example with lengths 1 and 2: calculate(2, 7) reads [0][1][9] and
        // multiplies it by provider(2) and provider2(5).
        if (end+start <= dataObject.getLength() && start +probabilityProvider.getLength() <= end && end -probabilityProvider2.getLength() >= start) {
            if (probabilityProvider.getLength() > 0 && probabilityProvider2.getLength() > 0)
                return leftAndRightLastProbability[start%probabilityProvider.getLength()][end%probabilityProvider2.getLength()][start+end] * probabilityProvider.calculateProbability(start) * probabilityProvider2.calculateProbability(end-probabilityProvider2.getLength());
            else if (probabilityProvider.getLength() > 0)
                return lastProbability[start%probabilityProvider.getLength()][start+end] * probabilityProvider.calculateProbability(start);
            else if (probabilityProvider2.getLength() > 0)
                return lastProbability[end%probabilityProvider2.getLength()][start+end] * probabilityProvider2.calculateProbability(end-probabilityProvider2.getLength());
        }
        return 0;
    }

    public void setProbabilityInside(int start, int end, double probability) {
        // Computes the key of the enclosing span. With lengths 1 and 2, set(3, 5) writes
        // [0][1][3-1+5+2 = 9], which calculateProbabilityInside(2, 7) then reads. Slots that share
        // residues and key are overwritten, so a read returns the latest value written there.
        int pos2 = start-probabilityProvider.getLength()+end+probabilityProvider2.getLength();
        if (pos2 >= 0 && pos2 <= dataObject.getLength()) {
            if (probabilityProvider.getLength() > 0 && probabilityProvider2.getLength() > 0)
                leftAndRightLastProbability[start%probabilityProvider.getLength()][end%probabilityProvider2.getLength()][pos2] = probability;
            else if (probabilityProvider.getLength() > 0)
                lastProbability[start%probabilityProvider.getLength()][pos2] = probability;
            else if (probabilityProvider2.getLength() > 0)
                lastProbability[end%probabilityProvider2.getLength()][pos2] = probability;
        }
    }

    public double calculateProbabilityOutside(int start, int end) {
        // Mirrors inside, but the emissions lie just outside the span: the left one ends at start
        // and the right one begins at end. Both must fit within the data.
        if (end+start <= dataObject.getLength() && start -probabilityProvider.getLength() >= 0 && end +probabilityProvider2.getLength() <= dataObject.getLength()) {
            if (probabilityProvider.getLength() > 0 && probabilityProvider2.getLength() > 0)
                return leftAndRightLastProbability[start%probabilityProvider.getLength()][end%probabilityProvider2.getLength()][start+end] * probabilityProvider.calculateProbability(start-probabilityProvider.getLength()) * probabilityProvider2.calculateProbability(end);
            else if (probabilityProvider.getLength() > 0)
                return lastProbability[start%probabilityProvider.getLength()][start+end] * probabilityProvider.calculateProbability(start-probabilityProvider.getLength());
            else if (probabilityProvider2.getLength() > 0)
                return lastProbability[end%probabilityProvider2.getLength()][start+end] * probabilityProvider2.calculateProbability(end);
        }
        return 0;

    }

    public void setProbabilityOutside(int start, int end, double probability) {
        // Uses the same key formula and buffers as setProbabilityInside, so inside and outside
        // writes land in the same slots.
        int pos2 = start-probabilityProvider.getLength()+end+probabilityProvider2.getLength();
        if (pos2 >= 0 && pos2 <= dataObject.getLength()) {
            if (probabilityProvider.getLength() > 0 && probabilityProvider2.getLength() > 0)
                leftAndRightLastProbability[start%probabilityProvider.getLength()][end%probabilityProvider2.getLength()][pos2] = probability;
            else if (probabilityProvider.getLength() > 0)
                lastProbability[start%probabilityProvider.getLength()][pos2] = probability;
            else if (probabilityProvider2.getLength() > 0)
                lastProbability[end%probabilityProvider2.getLength()][pos2] = probability;
        }
    }

    /**
     * Same allocation as initializeInside. CYK values go into the same buffers, stored as
     * logarithms.
     */
    public void initializeCYK(int start, int end) {
        if (probabilityProvider.getLength() > 0 && probabilityProvider2.getLength() > 0) {
            leftAndRightLastProbability = new double[probabilityProvider.getLength()][probabilityProvider2.getLength()][dataObject.getLength()+1];
        }
        else if (probabilityProvider2.getLength() > 0) {
            lastProbability = new double[probabilityProvider2.getLength()][dataObject.getLength()+1];
        }
    }

    public double calculateProbabilityCYK(int start, int end) {
        // Log-space form of calculateProbabilityInside. A zero emission gives negative infinity,
        // and an invalid span returns negative infinity, matching the 0 returned there.
        if (end+start <= dataObject.getLength() && start +probabilityProvider.getLength() <= end && end -probabilityProvider2.getLength() >= start) {
            if (probabilityProvider.getLength() > 0 && probabilityProvider2.getLength() > 0)
                return leftAndRightLastProbability[start%probabilityProvider.getLength()][end%probabilityProvider2.getLength()][start+end] + Math.log(probabilityProvider.calculateProbability(start)) + Math.log(probabilityProvider2.calculateProbability(end-probabilityProvider2.getLength()));
            else if (probabilityProvider.getLength() > 0)
                return lastProbability[start%probabilityProvider.getLength()][start+end] + Math.log(probabilityProvider.calculateProbability(start));
            else if (probabilityProvider2.getLength() > 0)
                return lastProbability[end%probabilityProvider2.getLength()][start+end] + Math.log(probabilityProvider2.calculateProbability(end-probabilityProvider2.getLength()));
        }
        return Double.NEGATIVE_INFINITY;
    }

    public void setProbabilityCYK(int start, int end, double probability) {
        int pos2 = start-probabilityProvider.getLength()+end+probabilityProvider2.getLength();
        if (pos2 >= 0 && pos2 <= dataObject.getLength()) {
            if (probabilityProvider.getLength() > 0 && probabilityProvider2.getLength() > 0)
                leftAndRightLastProbability[start%probabilityProvider.getLength()][end%probabilityProvider2.getLength()][pos2] = probability;
            else if (probabilityProvider.getLength() > 0)
                lastProbability[start%probabilityProvider.getLength()][pos2] = probability;
            else if (probabilityProvider2.getLength() > 0)
                lastProbability[end%probabilityProvider2.getLength()][pos2] = probability;
        }
    }

    /**
     * Records only the left provider's model, inserted at the front of path, then returns the
     * inner span to descend into.
     */
    public int[] getBestPath(List<PathInformation> path, int start, int end) {
        path.add(0,new PathInformation(PathInformation.EVENT_ENTERED,probabilityProvider.getModel(),start, end));
        return getPositions(start, end);
    }

    /**
     * Gives the inner span left after both emissions. With lengths 1 and 2, (2, 7) gives {3, 5}.
     */
    public int[] getPositions(int start, int end) {
        return new int[]{start +probabilityProvider.getLength(), end -probabilityProvider2.getLength()};
    }
}
