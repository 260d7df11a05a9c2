/*
 * Defines the source of cluster data that a cluster list reads from: views of non-empty clusters
 * and of empty-cluster sequences built over a given list of loaded objects, a digest per index,
 * counts of matches, empty clusters and paired-end reads, whether that paired-end count is known,
 * and block-change notifications.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;

import java.util.List;

/**
 * Interface for source of assemblysequenceclusters to use by
 * ClusterList
 *
 */
interface ClusterContainer extends BlockChangeListener<ClcObject> {

   boolean isDeNovoResult();

   List<AssemblySequenceCluster> getNonEmptyClusterView(List<ClcObject> data);

   List<Sequence> getEmptyClusterView(List<ClcObject> data);

   long getMatchCount();
   
   int size();
   
   ClusterDigest getDigest(int i);

   int getEmptyClusterCount();

   boolean knowsPairedEndCount();

   long getPairedEndCount();

}
