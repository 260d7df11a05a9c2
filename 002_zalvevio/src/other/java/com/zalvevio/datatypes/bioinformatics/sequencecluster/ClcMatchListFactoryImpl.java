/*
 * Builds update handles for match lists by checking the concrete type of the argument and
 * delegating to that object's own createUpdateHandle, throwing IllegalArgumentException for any
 * other implementation.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ClcMatchListFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateHandle;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

public class ClcMatchListFactoryImpl
implements ClcMatchListFactory
{
    @Override
    public MatchListUpdateHandle createUpdateHandle( MatchList matchList )
    {
        // Checked before the cluster case, so an object that is both a MatchListImpl and an
        // AssemblySequenceCluster gets its handle from the match list path.
        if (matchList instanceof MatchListImpl)
        {
            MatchListImpl modifiableMatchList = (MatchListImpl)matchList ;
            return modifiableMatchList.createUpdateHandle() ;
        }
        
        if ( matchList instanceof AssemblySequenceCluster )
        {
        	// A plain cluster uses the default conflict resolution mode, with cumulative set to
        	// false.
        	return createUpdateHandle( (AssemblySequenceCluster)matchList,
        	        ConflictResolutionMode.DEFAULT, false ) ;
        }
        
        throw new IllegalArgumentException(
                "Unknown MatchList implementation: "+matchList ) ;
    }
    
    @Override
    public MatchListUpdateHandle createUpdateHandle(
            AssemblySequenceCluster assemblySequenceCluster,
            ConflictResolutionMode conflictResolutionMode,
            boolean cumulative )
    {
        // Only LazySequenceCluster can make handles here, and the mode and cumulative flag are
        // passed through unchanged.
        if (assemblySequenceCluster instanceof LazySequenceCluster)
        {
            LazySequenceCluster cluster =
                    (LazySequenceCluster)assemblySequenceCluster ;
            return cluster.createUpdateHandle(conflictResolutionMode, cumulative) ;
        }
        throw new IllegalArgumentException(
                "Unknown AssemblySequenceCluster implementation: "+
                assemblySequenceCluster ) ;
    }
}
