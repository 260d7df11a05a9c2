package com.zalvevio.api.clc.algorithms.sequencegraphs;

/**
 * An edge that reads no symbol; it only moves between nodes.
 */
public class SequenceGraphEdgeRed extends AbstractSequenceGraphEdge {

    public SequenceGraphEdgeRed(SequenceGraphNode start, SequenceGraphNode end, double probability) {
        super(start, end, probability);
    }
}
