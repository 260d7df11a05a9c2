package com.zalvevio.api.clc.algorithms.sequencegraphs;

/**
 * An edge that reads one symbol; it carries the probability of each symbol of the alphabet.
 */
public class SequenceGraphEdgeBlue extends AbstractSequenceGraphEdge {

    private final double[] probabilityVector;

    /**
     * @param probabilityVector probability of each symbol, one entry per symbol of the alphabet.
     */
    public SequenceGraphEdgeBlue(SequenceGraphNode start, SequenceGraphNode end, double probability, double[] probabilityVector) {
        super(start, end, probability);
        this.probabilityVector = probabilityVector;
    }

    public double[] getProbabilityVector() {
        return probabilityVector;
    }
}
