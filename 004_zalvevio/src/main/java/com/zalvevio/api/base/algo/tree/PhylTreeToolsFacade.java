package com.zalvevio.api.base.algo.tree;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

/**
 * Access point for tree-building algorithms, with the implementation loaded by class name.
 */
public abstract class PhylTreeToolsFacade {
    private static PhylTreeToolsFacade instance = null;

    /**
     * Returns null instead of throwing when the implementation cannot be loaded; the failure is
     * logged.
     */
    private static PhylTreeToolsFacade createInstance() {
        PhylTreeToolsFacade instance;
        try {
            Class<?> clazz = Class.forName("com.zalvevio.algorithms.tree.PhylTreeToolsFacadeImpl");
            instance = (PhylTreeToolsFacade) clazz.getDeclaredConstructor().newInstance();
            return instance;
        } catch (ReflectiveOperationException ex) {
            ClcLogger.Core.error("", ex);
            return null;
        }

    }

    /**
     * Creation is tried again on each call while the instance is still null, so callers must
     * handle a null return.
     */
    public static PhylTreeToolsFacade getInstance() {

        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Convenience overload that does not add interior nodes.
     */
    public PhyloTree getNeighbourJoinTree(Sequence[] seqs, Matrix dist) {
        return getNeighbourJoinTree(seqs, dist, false);
    }

    /**
     * Convenience overload that does not add interior nodes.
     */
    public PhyloTree getUPGMATree(Sequence[] sequences, Matrix dist) {
        return getUPGMATree(sequences, dist, false);
    }

    /**
     * Builds a phylogenetic tree using the <em>Neighbor Joining</em> algorithm.
     * @param seqs The sequences for the leafs
     * @param dist A matrix with distances 
     * @param addInterior Add interior nodes
     * @return The resulting tree
     */
    public abstract PhyloTree getNeighbourJoinTree(Sequence[] seqs, Matrix dist, boolean addInterior);

    public abstract PhyloTree getNonNegativeNeighbourJoinTree(Sequence[] seqs, Matrix dist);


    /**
     * Creates a phylogenetic tree using the <em>UPGMA</em> algorithm.
     * @param seqs The sequences for the leafs
     * @param dist A matrix with distances 
     * @param addInterior Add interior nodes
     * @return The resulting tree
     */
    public abstract PhyloTree getUPGMATree(Sequence[] seqs, Matrix dist, boolean addInterior);

}
