package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

/**
 * Neighbour Joining clustering, based on:<br>
 * "Neighbour Joining:  A Simple Method for Reconstructing Phylogenetic Trees"
 * - Proceedings of the National Academy of Sciences, PNAS, 1987.
 */
public final class NeighbourJoin {

    /**
     * Static entry points only.
     */
    private NeighbourJoin() {
    }

    /**
     * This method constructs a tree using the Neighbour Joining protocol.
     * Running time: O(N<sup>3</sup>) where N is the number of sequences and
     * each sequence needs to be checked against all other sequences.
     * <p>
     * Branch lengths may become negative; use the getNonNegativeTree method
     * to avoid this.</p>
     * <p>
     * Doesn't set history entry.</p>
     *
     * @param seqs    A Sequence array with all sequences of the alignment
     *                (order-dependent)!
     * @param dist    A matrix with distances between all sequences
     *
     * @return A tree for all added sequences
     */
    public static PhyloTree getTree(Sequence[] seqs, Matrix dist) {
        return getTree(seqs, dist, false);
    }

    /**
     * With isBootstrapCopy true, leaves carry only a unique sequence id. A new calculator is made
     * per call because it keeps per-run state in fields, and the distance matrix is overwritten
     * while joining.
     */
    public static PhyloTree getTree(Sequence[] seqs, Matrix dist, boolean isBootstrapCopy) {
        NeighbourJoinCalculator neighbourJoiner = new NeighbourJoinNormal();
        return neighbourJoiner.getTree(seqs, dist, isBootstrapCopy);
    }


    /**
     * This method constructs a tree using the Neighbour Joining protocol, but
     * instead of allowing negative branch lengths, the trees are modified to
     * use a non-negative constrained matrix.
     * <p>
     * Otherwise, getTree's comments regarding use apply.</p>
     *
     * @param seqs the sequences of the alignment
     * @param dist the distances between all sequences
     *
     * @return the constructed tree
     */
    public static PhyloTree getNonNegativeTree(Sequence[] seqs, Matrix dist) {
        // Same fresh-instance rule; here leaves always hold the sequences.
        NeighbourJoinCalculator neighbourJoiner = new NeighbourJoinNonNegative();
        return neighbourJoiner.getTree(seqs, dist, false);
    }
}
