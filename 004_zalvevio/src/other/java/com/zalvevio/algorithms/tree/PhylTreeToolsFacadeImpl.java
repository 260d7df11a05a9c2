/*
 * Implements the tree-tools facade by passing each request through unchanged. The two
 * neighbour-joining calls go to NeighbourJoinFacade, and the UPGMA call goes to
 * DistanceTreeBuilder2.build with the same arguments.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.tree.PhylTreeToolsFacade;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

public class PhylTreeToolsFacadeImpl extends PhylTreeToolsFacade {

    public static final int UNOBFUSCATED = 0;

    @Override
    public PhyloTree getNeighbourJoinTree(Sequence[] seqs, Matrix dist, boolean genNames) {
        // genNames selects generated unique leaf names over attached sequences.
        return NeighbourJoinFacade.neighbourJoinTree(seqs, dist, genNames);
    }

    @Override
    public PhyloTree getNonNegativeNeighbourJoinTree(Sequence[] seqs, Matrix dist) {
        // Leaves always carry their sequences in this variant, since no naming flag is offered.
        return NeighbourJoinFacade.nonNegativeNeighbourJoinTree(seqs, dist);
    }

    @Override
    public PhyloTree getUPGMATree(Sequence[] plist, Matrix distances, boolean useUnique) {
        // useUnique is forwarded as given.
        return DistanceTreeBuilder2.build(plist, distances, useUnique);
    }

}
