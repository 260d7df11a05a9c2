/*
 * Receives sequences and assembly clusters, filters them, and hands the accepted ones to subclass
 * storage. put() tracks how many were accepted and whether all of them were empty; reset() clears
 * that state after cleanupInner() or a subclass's own output step.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

public abstract class AbstractSequenceClusterTarget implements SequenceClusterTarget {

    /**
     * Set only by the constructor. When true, bare sequences and clusters with no matches are
     * kept; when false, both are dropped.
     */
    private final boolean allowEmpty;
    /**
     * Stays null until the first cluster sets it in the no-argument mode; the boolean constructor
     * fixes it up front.
     */
    private Boolean isDeNovo;

    private int clusterCount = 0;
    /**
     * Becomes false once any cluster is stored, even one with no matches. A bare sequence leaves
     * it true.
     */
    private boolean onlyEmptyClusters = true;

    protected AbstractSequenceClusterTarget() {
        allowEmpty = false;
        isDeNovo = null;
    }

    protected AbstractSequenceClusterTarget(boolean isDeNovo) {
        allowEmpty = true;
        this.isDeNovo = isDeNovo;
    }

    abstract protected void putEmptyCluster(Sequence seq);

    abstract protected void putCluster(AssemblySequenceCluster cluster);

    @Override
    public final void put(ClcObject ro) {
        if (ro instanceof NucleotideSequence) {
            if (allowEmpty) {
                putEmptyCluster((Sequence) ro);
                ++clusterCount;
            } else {
                // A rejected object is not stored; it is only passed through an increase/decrease
                // usage pair.
                ro.increaseUsage();
                ro.decreaseUsage();
            }

        } else if (ro instanceof AssemblySequenceCluster) {
            AssemblySequenceCluster cluster = (AssemblySequenceCluster) ro;

            if (isDeNovo == null) {
                isDeNovo = cluster.isDeNovoResult();
            } else {
                // Every cluster in a batch must agree with the first one on the de-novo flag. For
                // example, once a de-novo cluster has set the flag, a read-mapping cluster throws.
                if (cluster.isDeNovoResult() != isDeNovo.booleanValue()) {
                    throw new IllegalArgumentException("Wrong type of cluster. Expected de-novo: " + isDeNovo);
                }
            }

            if (cluster.getMatchCount() != 0 || allowEmpty) {
                putCluster(cluster);
                onlyEmptyClusters = false;
                ++clusterCount;
            } else {
                ro.increaseUsage();
                ro.decreaseUsage();
            }

        } else {
            throw new IllegalArgumentException("Invalid type of object: " + ro);
        }
    }

    @Override
    public final int getClusterCount() {
        return clusterCount;
    }

    @Override
    public final boolean hasOnlyEmptyClusters() {
        return onlyEmptyClusters;
    }

    protected Boolean isDeNovo() {
        return isDeNovo;
    }

    @Override
    public final void cleanup() {
        cleanupInner();
        reset();
    }

    abstract protected void cleanupInner();

    protected final void reset() {
        clusterCount = 0;
        onlyEmptyClusters = true;

        // Only the no-argument mode forgets the learned flag, so its next batch can set it again;
        // a fixed flag survives the reset.
        if (allowEmpty == false) {
            isDeNovo = null;
        }
        resetInner();
    }

    abstract protected void resetInner();
}
