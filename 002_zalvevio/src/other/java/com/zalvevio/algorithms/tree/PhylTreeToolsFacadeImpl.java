/*
 * Routes both tree-building requests straight to static builders: neighbour joining goes to
 * NeighborJoining.buildTree and UPGMA goes to UpgmaTreeBuilder.buildTree. The sequences, the
 * distance matrix and the boolean flag are passed through unchanged, and their tree is returned.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.tree.PhylTreeToolsFacade;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

/**
 * This class is a facade on the functionality for building phylogenetic trees.
 */
public class PhylTreeToolsFacadeImpl extends PhylTreeToolsFacade {

    public static final int UNOBFUSCATED = 0;

    @Override
    public PhyloTree getNeighbourJoinTree(Sequence[] seqs, Matrix dist, boolean obf) {
        return NeighborJoining.buildTree(seqs, dist, obf);
    }

    @Override
    public PhyloTree getUPGMATree(Sequence[] seqs, Matrix dist, boolean obf) {
        return UpgmaTreeBuilder.buildTree(seqs, dist, obf);
    }
}
