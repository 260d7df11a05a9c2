package com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph;

/**
 * This is the base interface for factories for graphs based on
 * sequence information.
 */
public interface SequenceGraphFactory {
    /**
     * Create a graph that show the GC distribution across a
     * sequence.
     *
     * @param windowSize the window size
     * @return the sequence graph implementation
     */
    SequenceGraph createGcContentsGraph(int windowSize);
}
