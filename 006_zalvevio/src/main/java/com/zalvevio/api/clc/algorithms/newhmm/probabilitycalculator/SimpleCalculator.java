/*
 * Scores a state that emits a fixed-length block of the sequence by taking the probability
 * recorded one block earlier and multiplying it by the provider's probability for that block. The
 * forward, backward and Viterbi passes share one rolling array sized to the block length and
 * indexed by position modulo length. Each initialize call zeroes that array and each set call
 * fills it, so the passes must not interleave. Calls that set the data object or the multiplier
 * are passed on to the provider. Expectation-maximization calls are passed on only when the
 * provider implements PositionExpectationMaximizer.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.Arrays;
import java.util.List;

/**
 * The simple calculator just multiply together the probabilities from a sequential
 */
public class SimpleCalculator extends AbstractProbabilityCalculator implements PositionExpectationMaximizer {

    private ProbabilityProvider probabilityProvider;

    /**
     * Holds the last length probabilities written by the current pass. A zero-length provider
     * yields an empty array, and every access to it is then skipped.
     */
    private double[] lastProbability;

    public SimpleCalculator(ProbabilityProvider probabilityProvider) {
        this.probabilityProvider = probabilityProvider;
        lastProbability = new double[probabilityProvider.getLength()];
    }

    public ProbabilityProvider getProbabilityProvider() {
        return probabilityProvider;
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        probabilityProvider.setDataObject(dataObject);
    }

    public int getLength() {
        return probabilityProvider.getLength();
    }

    /**
     * Only a zero-length state can be passed through without consuming input, so it alone gets
     * probability 1.
     */
    public double getZeroLengthProbability() {
        if (probabilityProvider.getLength() == 0) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    @Override
    public void initializeForward(int startPosition) {
        super.initializeForward(startPosition);

        // setup the lastProbability
        Arrays.fill(lastProbability, 0);
    }

    public double calculateProbabilityForward(int position) {
        super.checkCalculateForward(position);

        // Position counts consumed symbols. With length 3, position 7 reads slot 7 % 3 = 1, which
        // holds the value set for position 4 when positions are set in increasing order, and
        // multiplies it by the probability of the block starting at 4. Positions below length
        // cannot end a whole block and give 0.
        if ( (probabilityProvider.getLength()>0) && (position>=probabilityProvider.getLength())) {
            double prob = lastProbability[position % probabilityProvider.getLength()] * probabilityProvider.calculateProbability(position - probabilityProvider.getLength());
            return prob;
        } else {
            return 0;
        }
    }

    @Override
    public void setProbabilityForward(int position, double probability) {
        super.setProbabilityForward(position, probability);

        if (probabilityProvider.getLength() > 0) {
            // This overwrites the value set length positions back, which the calculation for this
            // position reads, so calculate must come before set for the same position.
            lastProbability[position % probabilityProvider.getLength()] = probability;
        }
    }

    @Override
    public void initializeBackward(int endPosition) {
        super.initializeBackward(endPosition);

        // setup the lastProbability
        Arrays.fill(lastProbability, 0);
    }

    public double calculateProbabilityBackward(int position) {
        super.checkCalculateBackward(position);
        double prob = 0;
        if (probabilityProvider.getLength() >0) {
            // The block starts at position and needs length symbols. With length 2 and 10 symbols
            // the test is position < 9, so blocks may start at positions up to 8.
            if (position < dataObject.getLength()- (probabilityProvider.getLength()-1)) {
                prob = lastProbability[position%probabilityProvider.getLength()]* probabilityProvider.calculateProbability(position);
            }
            return prob;
        } else {
             return 0;
        }
    }

    @Override
    public void setProbabilityBackward(int position, double probability) {
        super.setProbabilityBackward(position, probability);

        if (probabilityProvider.getLength() > 0) {
            lastProbability[position % probabilityProvider.getLength()] = probability;
        }
    }

    @Override
    public void initializeViterbi(int startPosition) {
        super.initializeViterbi(startPosition);

        // setup the lastProbability
        Arrays.fill(lastProbability, 0);
    }

    public double calculateViterbiProbability(int position) {
        super.checkCalculateViterbi(position);

        double prob = 0;
        if (probabilityProvider.getLength()>0) {
            // Uses the same test as forward, position at least length, and the same product. Only
            // the value stored through setProbabilityViterbi differs.
            if (position>probabilityProvider.getLength()-1) {
                prob = lastProbability[position% probabilityProvider.getLength()]*probabilityProvider.calculateProbability(position - probabilityProvider.getLength());
            }

            return prob;
        } else {
            return 0;
        }
    }

    @Override
    public void setProbabilityViterbi(int position, double probability) {
        super.setProbabilityViterbi(position, probability);

        if (probabilityProvider.getLength() > 0) {
            lastProbability[position % probabilityProvider.getLength()] = probability;
        }
    }

    /**
     * Records entry into this state at position and returns where the preceding state ended, one
     * block earlier. With length 2 and position 6 that is 4.
     */
    public int getBestPath(List<PathInformation> path, int position) {
        path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, probabilityProvider.getModel(), position));
        return position- probabilityProvider.getLength();
    }

    public void expMaxClear() {
        // A provider that does not train by position is skipped here and in the three methods
        // below.
        if (probabilityProvider instanceof PositionExpectationMaximizer) {
            ((PositionExpectationMaximizer) probabilityProvider).expMaxClear();
        }
    }

    public void expMaxAdd(int position, double weight) {
        if (probabilityProvider instanceof PositionExpectationMaximizer) {
            ((PositionExpectationMaximizer) probabilityProvider).expMaxAdd(position, weight);
        }
    }

    public void expMaxUpdate() {
        if (probabilityProvider instanceof PositionExpectationMaximizer) {
            ((PositionExpectationMaximizer) probabilityProvider).expMaxUpdate();
        }
    }

    public void addPosteriorLabeling(int position, double weight) {
        if (probabilityProvider instanceof PositionExpectationMaximizer) {
            ((PositionExpectationMaximizer) probabilityProvider).addPosteriorLabeling(position,weight);
        }
    }

    @Override
    public void setMultiplier(double multiplier) {
        // Keeps the parent's multiplier and the provider's in step.
        super.setMultiplier(multiplier);
        probabilityProvider.setMultiplier(multiplier);
    }

    public String toString() {
        return probabilityProvider.toString();
    }
}
