/*
 * A sink that accepts cluster objects through put and counts them. Callers can read back the empty
 * clusters as sequences, the assembly clusters, or all of them together, and it supports cleanup.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

import java.util.List;

public interface SequenceClusterTarget extends Target<ClcObject>, Cleanupable {
    @Override
    void put(ClcObject value);

    int getClusterCount();

    boolean hasOnlyEmptyClusters();

    List<Sequence> getEmptyClusters();

    List<AssemblySequenceCluster> getClusters();

    List<ClcObject> getAllClusters();
}
