/*
 * Defines what the cluster list needs from its statistics: counts of matches, empty clusters and
 * paired ends, per-index digests, and views that split a cluster list into non-empty and empty
 * clusters, all kept current as a block-change listener.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;

import java.util.List;

interface SequenceClusterListStatistics extends BlockChangeListener<ClcObject> {

    boolean isDeNovoResult();

    List<AssemblySequenceCluster> getNonEmptyClusterView(final List<ClcObject> clusters);

    List<Sequence> getEmptyClusterView(final List<ClcObject> clusters);

    long getMatchCount();

    int getEmptyClusterCount();

    boolean knowsPairedEndCount();

    long getPairedEndCount();

    int size();

    ClusterDigest getDigest(int index);
}
