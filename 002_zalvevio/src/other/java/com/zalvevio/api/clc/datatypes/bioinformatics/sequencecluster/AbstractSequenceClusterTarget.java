/*
 * Implements the counting and routing part of a sequence cluster target. put classes each incoming
 * object as an empty cluster (a nucleotide sequence) or an assembly cluster, and requires all
 * clusters to share one de novo setting. Accepted objects go to the subclass through
 * putEmptyCluster or putCluster, which store them. cleanup calls cleanupInner and then reset,
 * which clears the counters and calls resetInner. The choice of constructor decides whether empty
 * and zero-match clusters are kept or discarded.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

public abstract class AbstractSequenceClusterTarget implements SequenceClusterTarget {
    /**
     * Only the de novo-aware constructor sets this; when it is false, nucleotide sequences and
     * zero-match clusters are discarded.
     */
    private final boolean allowEmpty;
    private int clusterCount = 0;
    /**
     * Stays true until a non-sequence cluster is stored, so a target holding only sequences, or
     * nothing at all, reports true.
     */
    private boolean onlyEmptyClusters = true;
    /**
     * Null means undecided, and the first assembly cluster put fixes it; with the boolean
     * constructor it is fixed from the start and survives reset.
     */
    private Boolean isDeNovo;

    protected AbstractSequenceClusterTarget() {
        allowEmpty = false;
        isDeNovo = null;
    }

    protected AbstractSequenceClusterTarget(boolean deNovo) {
        allowEmpty = true;
        isDeNovo = deNovo;
    }

    protected abstract void putEmptyCluster(Sequence value);

    protected abstract void putCluster(AssemblySequenceCluster value);

    protected abstract void cleanupInner();

    protected abstract void resetInner();

    @Override
    public final void put(ClcObject value) {
        if (value instanceof NucleotideSequence) {
            if (!allowEmpty) {
                // The value is discarded without being stored: its usage count is raised and
                // lowered once each, and neither counter changes.
                value.increaseUsage();
                value.decreaseUsage();
                return;
            }
            putEmptyCluster((Sequence) value);
            // Empty clusters count towards clusterCount but leave onlyEmptyClusters true.
            ++clusterCount;
            return;
        }

        if (!(value instanceof AssemblySequenceCluster))
            throw new IllegalArgumentException("Invalid type of object: " + value);

        AssemblySequenceCluster asc = (AssemblySequenceCluster) value;
        // The de novo check runs only for assembly clusters, so sequences never set or test it,
        // and a mismatch throws before anything is stored.
        if (isDeNovo == null)
            isDeNovo = asc.isDeNovoResult();
        else if (asc.isDeNovoResult() != isDeNovo)
            throw new IllegalArgumentException("Wrong type of cluster. Expected de-novo: " + isDeNovo);

        // When allowEmpty is set, a zero-match cluster is stored and clears onlyEmptyClusters like
        // any other cluster.
        if (asc.getMatchCount() == 0 && !allowEmpty) {
            value.increaseUsage();
            value.decreaseUsage();
            return;
        }

        putCluster(asc);
        onlyEmptyClusters = false;
        ++clusterCount;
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

    protected final void reset() {
        clusterCount = 0;
        onlyEmptyClusters = true;
        // Only the undecided mode forgets the de novo setting, and a setting fixed by the
        // constructor is kept.
        if (!allowEmpty)
            isDeNovo = null;
        resetInner();
    }
}
