package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

/**
 * A basic implementation of a cluster target which handles the general logic. Subclasses specify how to process
 * the clusters
 */
public abstract class AbstractSequenceClusterTarget implements SequenceClusterTarget {
    /**
     * Fixed by the constructor used. The no-argument form drops empty clusters and learns the de
     * novo flag from the first cluster. The boolean form keeps empty clusters and fixes the flag.
     */
    private final boolean allowEmpty;
    private Boolean isDeNovo;
    private int clusterCount = 0;
    /**
     * Cleared by every stored AssemblySequenceCluster, even one with no matches. Only stored
     * sequence models keep it true.
     */
    private boolean onlyEmptyClusters = true;

    /**
     * Empty constructor
     */
    protected AbstractSequenceClusterTarget() {
        allowEmpty = false;
        isDeNovo = null;
    }

    /**
     * Constructor for sub classes
     *
     * @param isDeNovo <code>true</code> if the expected clusters are from de novo results, <code>false</code> if they
     *                 are from read mapping results
     */
    protected AbstractSequenceClusterTarget(boolean isDeNovo) {
        allowEmpty = true;
        this.isDeNovo = isDeNovo;
    }

    protected abstract void putEmptyCluster(Sequence sequenceModel);

    protected abstract void putCluster(AssemblySequenceCluster cluster);

    protected abstract void cleanupInner();

    protected abstract void resetInner();

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if consumed
     *                                  * an {@link AssemblySequenceCluster} of the wrong type (de novo vs. mapping)
     *                                  * an object that is neither a sequence model nor an assembly sequence cluster
     */
    @Override
    public final void put(ClcObject clcObject) {
        // A NucleotideSequence is treated as an empty cluster given by its sequence model.
        if (clcObject instanceof NucleotideSequence) {
            if (!allowEmpty) {
                // Discarded: the object is not stored, and its usage count ends where it started.
                clcObject.increaseUsage();
                clcObject.decreaseUsage();
                return;
            }
            putEmptyCluster((Sequence) clcObject);
            ++clusterCount;
        } else if (clcObject instanceof AssemblySequenceCluster) {
            AssemblySequenceCluster cluster = (AssemblySequenceCluster) clcObject;
            // The first cluster seen fixes the flag, even if it is then dropped as empty. The type
            // check runs before the empty check, so an empty cluster of the wrong type still
            // throws.
            if (isDeNovo == null) isDeNovo = cluster.isDeNovoResult();
            else if (cluster.isDeNovoResult() != isDeNovo) {
                throw new IllegalArgumentException("Wrong type of cluster. Expected de-novo: " + isDeNovo);
            }
            if (cluster.getMatchCount() == 0 && !allowEmpty) {
                clcObject.increaseUsage();
                clcObject.decreaseUsage();
                return;
            }
            putCluster(cluster);
            onlyEmptyClusters = false;
            ++clusterCount;
        } else throw new IllegalArgumentException("Invalid type of object: " + clcObject);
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
        // The subclass cleans up before reset, because reset clears the state that cleanup still
        // needs.
        cleanupInner();
        reset();
    }

    protected final void reset() {
        clusterCount = 0;
        onlyEmptyClusters = true;
        // A flag learned from the first cluster is forgotten, so the target can take the other
        // cluster type after reset. A flag fixed by the constructor is kept.
        if (!allowEmpty)
            isDeNovo = null;
        resetInner();
    }
}
