/*
 * Declares a row-indexed source of ClusterDigest values along with aggregate match, pair and
 * empty-cluster counts. It extends BlockChangeListener over ClcObject, so implementers also
 * receive block-change events. ClusterDigestTableModel reads its size, getDigest and
 * isDeNovoResult.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;

import java.util.List;

interface ClusterDigestSource extends BlockChangeListener<ClcObject> {

    boolean isDeNovoResult();

    List<AssemblySequenceCluster> getNonEmptyClusterView(List<ClcObject> clusterKeys);

    List<Sequence> getEmptyClusterView(List<ClcObject> clusterKeys);

    long getMatchCount();

    int getEmptyClusterCount();

    boolean knowsPairedEndCount();

    long getPairedEndCount();

    int size();

    ClusterDigest getDigest(int index);
}
