/*
 * Routes requests for match list update handles to the concrete implementation that can build
 * them, by checking the runtime type of the argument. Plain match lists delegate to their own
 * factory method. Assembly clusters must be lazy clusters, which receive the conflict mode and
 * annotation flag. Any other type is rejected with an IllegalArgumentException rather than a null
 * result.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ClcMatchListFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateHandle;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

public class ClcMatchListFactoryImpl implements ClcMatchListFactory
{
  @Override
  public MatchListUpdateHandle createUpdateHandle(final MatchList matchList)
  {
    if (matchList instanceof MatchListImpl)
    {
      return ((MatchListImpl)matchList).createUpdateHandle();
    }
    else if (matchList instanceof AssemblySequenceCluster)
    {
      // Assembly clusters reached through the generic overload get the default conflict mode and
      // no conflict annotation.
      return createUpdateHandle((AssemblySequenceCluster)matchList, ConflictResolutionMode.DEFAULT, false);
    }
    throw new IllegalArgumentException("Unknown MatchList implementation: " + matchList);
  }

  @Override
  public MatchListUpdateHandle createUpdateHandle(
      final AssemblySequenceCluster cluster,
      final ConflictResolutionMode crm,
      final boolean annotateConflicts
      )
  {
    if (cluster instanceof LazySequenceCluster)
    {
      return ((LazySequenceCluster)cluster).createUpdateHandle(crm, annotateConflicts);
    }
    throw new IllegalArgumentException("Unknown AssemblySequenceCluster implementation: " + cluster);
  }
}
