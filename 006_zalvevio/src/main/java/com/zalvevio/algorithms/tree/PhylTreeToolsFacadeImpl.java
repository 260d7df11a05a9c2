/*
 * Routes each tree request to a static builder, either neighbour joining (plain or non-negative)
 * or UPGMA, passing the sequences and distance matrix through unchanged; the class holds no state
 * of its own.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.clc.base.algo.tree.PhylTreeToolsFacade;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

/**
 * Implementation that delegates to NeighbourJoin and UPGMA.
 */
public class PhylTreeToolsFacadeImpl extends PhylTreeToolsFacade {

	@Override
	public PhyloTree getNeighbourJoinTree(
			final Sequence[] sequences,
			final Matrix distance,
			final boolean isBootstrapCopy) {
		return NeighbourJoin.getTree(sequences, distance, isBootstrapCopy);
	}
	
	@Override
	public PhyloTree getNonNegativeNeighbourJoinTree(final Sequence[] sequences,
			final Matrix distance) {
		// No bootstrap flag is passed here, since this facade method receives none.
		return NeighbourJoin.getNonNegativeTree(sequences, distance);
	}

	@Override
	public PhyloTree getUPGMATree(
			final Sequence[] sequences,
			final Matrix distance,
			final boolean isBootstrapCopy) {
		return UPGMA.getTree(sequences, distance, isBootstrapCopy);
	}

}
