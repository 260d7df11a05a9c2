/*
 * Creates update handles by dispatching on the concrete list type. MatchListImpl builds its own
 * handle. An AssemblySequenceCluster goes to the cluster overload, which accepts only
 * LazySequenceCluster, and any other type raises IllegalArgumentException.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ClcMatchListFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateHandle;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

public class MatchListFactoryImpl implements ClcMatchListFactory {
    @Override
    public MatchListUpdateHandle createUpdateHandle(MatchList toBeUpdated)
    {
        if(toBeUpdated instanceof MatchListImpl)
        {
          return ((MatchListImpl) toBeUpdated).createUpdateHandle();
        }
        else if(toBeUpdated instanceof AssemblySequenceCluster)
        {
            // A cluster passed as a plain MatchList is updated with DEFAULT conflict resolution
            // and does not keep its current consensus.
            return createUpdateHandle((AssemblySequenceCluster) toBeUpdated, ConflictResolutionMode.DEFAULT, false);
        }
        else
        {
          throw new IllegalArgumentException("Unknown MatchList implementation: " + toBeUpdated);
        }
    }
    @Override
    public MatchListUpdateHandle createUpdateHandle(AssemblySequenceCluster toBeUpdated, ConflictResolutionMode conflictResolution, boolean keepCurrentConsensus)
    {
        // Only a LazySequenceCluster can create a handle; conflictResolution and
        // keepCurrentConsensus are passed on unchanged.
        if(toBeUpdated instanceof LazySequenceCluster)
        {
            return ((LazySequenceCluster) toBeUpdated).createUpdateHandle(conflictResolution, keepCurrentConsensus);
        }
        else
        {
            throw new IllegalArgumentException("Unknown AssemblySequenceCluster implementation: " + toBeUpdated);
        }
    }
}
