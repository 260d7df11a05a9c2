package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ListBuilderSequenceClusterTarget;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;

import java.util.List;

/**
 * Default implementation of the sequence cluster target.
 */
public class DefaultAssemblySequenceClusterTarget extends AbstractAssemblySequenceClusterTarget {
    /**
     * Owns inner. It is registered for cleanup until one of the result getters hands its contents
     * over to a ClcObject.
     */
    private final TemporaryObjectManager tmpObjectManager;
    private ListBuilderSequenceClusterTarget inner;
    /**
     * Create a new instance.
     *
     * @param tmpObjectManager Used to keep track of objects to clean up, and to make sure any {@link ClcObject} is
     *                         properly registered.
     * @param isDeNovo True if this is de novo.
     */
    public DefaultAssemblySequenceClusterTarget(TemporaryObjectManager tmpObjectManager, boolean isDeNovo) {
        this.tmpObjectManager = tmpObjectManager;
        // Registered at once, so the list builder is cleaned up even if no result is ever taken.
        this.inner            = new ListBuilderSequenceClusterTarget(isDeNovo);
        tmpObjectManager.registerCleanupable(inner);
    }

    /**
     * Releases inner through the same manager that registered it.
     */
    public void dispose() {
        tmpObjectManager.disposeCleanupable(inner);
    }


    public List<AssemblySequenceCluster> getClusters() {
        return inner.getClusters();
    }


    public List<Sequence> getEmptyClusters() {
        return inner.getEmptyClusters();
    }


    public List<ClcObject> getAllClusters() {
        return inner.getAllClusters();
    }


    /**
     * Valid only after the target has ended. inner is deregistered before the list is created, and
     * the result is registered as a ClcObject, so the manager then tracks the result instead of
     * the builder.
     */
    public SequenceClusterList getClusterList() {
        if (!hasEnded()) {
            throw new IllegalStateException();
        }
        tmpObjectManager.deregisterCleanupable(inner);
        SequenceClusterList result = inner.createClusterList();
        tmpObjectManager.registerClcObject(result);
        return result;
    }

    /**
     * {@inheritDoc}.
     *
     * Note that the {@code ClusterBasedReadMappingObject} returned by this class is registered as an
     * {@link ClcObject}, and may as such be <b>deleted</b> by the same mechanisms.
     */
    public ClusterBasedReadMappingObject getClusterSource() {
        // Same hand-over as getClusterList: requires the end to have been reached, and the manager
        // tracks the returned object instead of inner.
        if (!hasEnded()) {
            throw new IllegalStateException();
        }
        tmpObjectManager.deregisterCleanupable(inner);
        ClusterBasedReadMappingObject result = inner.createClusterSource();
        tmpObjectManager.registerClcObject(result);
        return result;
    }

    @Override
    protected void putEmptyInner(Sequence sequence, int index, int count) throws InterruptedException {
        // The subclass hook runs before the sequence is stored, so changes made there are what
        // inner keeps.
        finalizeEmpty(sequence, index, count);
        inner.put(sequence);
    }

    @Override
    protected void putInner(AssemblySequenceCluster cluster, int index, int count) throws InterruptedException {
        // This finalize overload takes cluster arguments and is not Object.finalize(). It runs
        // before the cluster is stored.
        finalize(cluster, index, count);
        inner.put(cluster);
    }

    /**
     * called just before adding the empty cluster sequence to the list.
     */
    protected void finalizeEmpty(Sequence s, int index, int count) throws InterruptedException {}

    /**
     * called just before adding the cluster to the list.
     */
    protected void finalize(AssemblySequenceCluster cluster, int index, int count) throws InterruptedException {}
}
