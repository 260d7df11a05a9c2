/*
 * Gives static access to one tree-building implementation loaded by reflection, and declares
 * neighbor joining, non-negative neighbor joining and UPGMA builders that take sequences and a
 * matrix.
 */
package com.zalvevio.api.clc.base.algo.tree;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.lang.reflect.Constructor;

public abstract class PhylTreeToolsFacade {

    private static PhylTreeToolsFacade instance = null;

    /**
     * Loads the implementation from a fixed class name and calls its no-argument constructor; any
     * reflective failure is logged and null is returned.
     */
    private static PhylTreeToolsFacade createInstance() {
        try {
            Class<?> cls = Class.forName("com.zalvevio.algorithms.tree.PhylTreeToolsFacadeImpl");
            Constructor<?> constructor = cls.getDeclaredConstructor();
            return (PhylTreeToolsFacade) constructor.newInstance();
        } catch (ReflectiveOperationException roe) {
            ClcLogger.Core.error("", roe);
        }
        return null;
    }

    /**
     * Creates the instance on the first call; if creation gave null, the field stays null, the
     * next call tries again, and callers must handle a null result.
     */
    public static PhylTreeToolsFacade getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Delegates to the three-argument form with force set to false.
     */
    public PhyloTree getNeighbourJoinTree(Sequence[] seqs, Matrix matrix) {
        return getNeighbourJoinTree(seqs, matrix, false);
    }

    /**
     * Delegates to the three-argument form with useBranchLengths set to false.
     */
    public PhyloTree getUPGMATree(Sequence[] seqs, Matrix matrix) {
        return getUPGMATree(seqs, matrix, false);
    }

    public abstract PhyloTree getNeighbourJoinTree(Sequence[] seqs, Matrix matrix, boolean force);

    public abstract PhyloTree getNonNegativeNeighbourJoinTree(Sequence[] seqs, Matrix matrix);

    public abstract PhyloTree getUPGMATree(Sequence[] seqs, Matrix matrix, boolean useBranchLengths);
}
