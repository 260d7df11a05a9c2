/*
 * Creates match-list update handles, either around an existing match list or from an assembly
 * sequence cluster together with a conflict-resolution mode and a flag for determining a
 * consensus.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

public interface ClcMatchListFactory {
    MatchListUpdateHandle createUpdateHandle(MatchList matchList);

    MatchListUpdateHandle createUpdateHandle(AssemblySequenceCluster originalData, ConflictResolutionMode crm, boolean determineConsensus);
}
