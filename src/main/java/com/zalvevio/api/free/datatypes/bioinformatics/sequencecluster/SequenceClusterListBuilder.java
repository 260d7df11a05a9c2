package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.List;

/**
 * Builds a sequence cluster list from clusters, and from sequences that got no matches (empty
 * clusters).
 */
public interface SequenceClusterListBuilder extends Cleanupable {

    public void add(AssemblySequenceCluster cluster);

    /**
     * Adds a sequence that got no matches; isDeNovo tells whether it comes from a de novo
     * assembly rather than being a reference.
     */
    public void add(Sequence emptyCluster, boolean isDeNovo);

    /**
     * The number of clusters and empty clusters added.
     */
    public int getCount();

    public List<AssemblySequenceCluster> getClusters();

    public List<Sequence> getEmptyClusters();

    /**
     * The clusters and empty clusters, in the order added.
     */
    public List<ClcObject> getAllClusters();

    /**
     * Finishes the list; the builder can be used again afterwards.
     */
    public SequenceClusterList finish();
}
