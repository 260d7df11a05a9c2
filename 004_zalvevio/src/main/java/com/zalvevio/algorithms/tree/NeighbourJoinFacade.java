/*
 * Static entry points that build a neighbour-joining tree with either the capped or the
 * non-negative builder. A fresh builder is created per call because builders keep their working
 * state in fields.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

/**
 * A package level facade for building trees based on the neighbour join
 * algorithm.
 */
public final class NeighbourJoinFacade {

    private NeighbourJoinFacade() {
    }

    /**
     * Leaves carry their sequences rather than generated unique names.
     */
    public static PhyloTree neighbourJoinTree(Sequence[] seqs, Matrix dist) {
        return neighbourJoinTree(seqs, dist, false);
    }

    /**
     * When genNames is true, each leaf is named with a unique sequence id instead of holding the
     * sequence.
     */
    public static PhyloTree neighbourJoinTree(Sequence[] seqs, Matrix dist, boolean genNames) {
        CappedJoinTreeBuilder builder = new CappedJoinTreeBuilder();
        return builder.build(seqs, dist, genNames);
    }

    public static PhyloTree nonNegativeNeighbourJoinTree(Sequence[] seqs, Matrix dist) {
        NonNegativeJoinTreeBuilder builder = new NonNegativeJoinTreeBuilder();
        return builder.build(seqs, dist, false);
    }

}
