/*
 * Keeps per-block summary digests for a lazily loaded list of clusters and sequences, and derives
 * list-wide totals and views from them. The block callbacks store one ClusterDigest per object
 * under the block id and mark the totals stale. The synchronized query methods then call
 * updateGlobals, which rebuilds the flat digest list and counts by walking the block ids of the
 * attached lazy list. Because that list is transient and only set through setBlockChangeSubject,
 * it must be attached before any query that follows a change or a restoreState. Serialization goes
 * through writeReplace and restoreState, and saves only the de novo flag and the per-block digest
 * map.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.AbstractLazyIoList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.table.SequenceClusterListStatisticsImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SequenceClusterListStatisticsImpl implements ClusterContainer, Replaceable {
    private boolean isDeNovoResult;
    /**
     * Per-block digest lists keyed by block id; the only source the global fields below are
     * rebuilt from.
     */
    private Map<String, List<ClusterDigest>> blockDigests;
    private long globalReadCount = 0L;
    private long globalPairedEndCount = 0L;
    private int globalEmptyClusterCount = 0;
    private final List<ClusterDigest> globalDigests = new ArrayList<>();
    /**
     * Set by every block change, discard, rename or restore, and cleared once updateGlobals has
     * rebuilt the totals.
     */
    private boolean updateNeeded;
    private transient AbstractLazyIoList<ClcObject> list;

    SequenceClusterListStatisticsImpl( boolean isDeNovoResult ) {
        blockDigests = new LinkedHashMap<>();
        this.isDeNovoResult = isDeNovoResult;
    }

    @Override
    public boolean isDeNovoResult() {
        return isDeNovoResult;
    }

    @Override
    public boolean knowsPairedEndCount() {
        return true;
    }

    @Override
    public synchronized int size() {
        updateGlobals();
        return globalDigests.size();
    }

    @Override
    public synchronized int getEmptyClusterCount() {
        updateGlobals();
        return globalEmptyClusterCount;
    }

    @Override
    public synchronized long getPairedEndCount() {
        updateGlobals();
        return globalPairedEndCount;
    }

    @Override
    public synchronized long getMatchCount() {
        updateGlobals();
        // Matches are reads minus paired-end counts: digests with (reads 4, pairs 1) and (reads 6,
        // pairs 2) give 10 - 3 = 7.
        return globalReadCount - globalPairedEndCount;
    }

    @Override
    public synchronized ClusterDigest getDigest( int index ) {
        updateGlobals();
        return globalDigests.get( index );
    }

    @Override
    public synchronized List<Sequence> getEmptyClusterView( List<ClcObject> list ) {
        updateGlobals();
        if( globalEmptyClusterCount == 0 ) {
            return Collections.emptyList();
        } else {
            // Maps each kept entry to a Sequence: a cluster yields its main sequence, a Sequence
            // is returned as is, and any other type raises a RuntimeException naming its class.
            return MappedCollections.oneWayMappedList( getPermutedView( list, false ), new Mapper<ClcObject, Sequence>() {
                @Override
                public Sequence getMappingOf( ClcObject arg ) {
                    if( arg instanceof AssemblySequenceCluster ) {
                        return ( ( AssemblySequenceCluster ) arg ).getMainSequence();
                    }
                    try {
                        if( arg instanceof Sequence ) {
                            return ( Sequence ) arg;
                        }
                    } catch( RuntimeException ex ) {
                        throw rethrow( ex );
                    }
                    throw new RuntimeException( "Corrupt read mapping detected. Found object with type: " + arg.getClass() );
                }

                private static RuntimeException rethrow( RuntimeException ex ) {
                    return ex;
                }

            } );
        }
    }

    @Override
    public synchronized List<AssemblySequenceCluster> getNonEmptyClusterView( List<ClcObject> list ) {
        updateGlobals();
        // When every entry of the list is an empty cluster, no non-empty view is built.
        if( globalEmptyClusterCount == list.size() ) {
            return Collections.emptyList();
        }
        return CollectionTools.downCastList( getPermutedView( list, true ) );
    }

    private List<ClcObject> getPermutedView( List<ClcObject> list, boolean isNotEmpty ) {
        int[] permutationData = new int[list.size()];
        int resultIndex = 0;
        for( int i = 0; i < permutationData.length; i++ ) {
            final ClusterDigest digest = globalDigests.get( i );
            // Entries on the excluded side get -1, and kept entries get consecutive target slots.
            // Example: read counts [5, 0, 3] with isNotEmpty true give [0, -1, 1] and resultIndex
            // 2. Indexing globalDigests by list position assumes both follow the same block order.
            if( isNotEmpty == ( digest.readCount == 0L ) ) {
                permutationData[i] = -1;
            } else {
                permutationData[i] = resultIndex++;
            }
        }
        return PermutationTools.getPermutedView( PermutationTools.getPermutation( permutationData, resultIndex ), list );
    }

    public synchronized void setBlockChangeSubject( AbstractLazyIoList<ClcObject> subject ) {
        this.list = subject;
    }

    public synchronized void blockDiscarded( String id ) {
        blockDigests.remove( id );
        updateNeeded = true;
    }

    public synchronized void blockChanged( String id, List<ClcObject> objects ) {
        // Digest kind per object: clusters get a full digest. Any other object is cast to Sequence
        // and gets an empty de novo or empty read mapping digest, depending on the flag fixed at
        // construction. An object of another type fails the cast.
        List<ClusterDigest> blockList = new ArrayList<>( objects.size() );
        for( ClcObject clcObject : objects ) {
            if( clcObject instanceof AssemblySequenceCluster ) {
                blockList.add( ClusterDigest.of( ( AssemblySequenceCluster ) clcObject ) );
            } else if( isDeNovoResult ) {
                blockList.add( ClusterDigest.ofEmptyDeNovo( ( Sequence ) clcObject ) );
            } else {
                blockList.add( ClusterDigest.ofEmptyReadMapping( ( Sequence ) clcObject ) );
            }
        }
        synchronized( this ) {
            blockDigests.put( id, blockList );
            updateNeeded = true;
        }
    }

    public synchronized void blocksChanged( Iterator<Pair<String, List<ClcObject>>> it ) {
        // Replaces the whole map: blocks missing from the iterator lose their digests.
        blockDigests.clear();
        while( it.hasNext() ) {
            Pair<String, List<ClcObject>> pair = it.next();
            blockChanged( pair.left(), pair.right() );
        }
        updateNeeded = true;
    }

    public synchronized void blockReceivedNewID( String oldID, String newID ) {
        // Moves the digest list to the new id so the totals keep finding it under the list's
        // renamed block.
        CollectionTools.changeKey( blockDigests, oldID, newID );
        updateNeeded = true;
    }

    private void updateGlobals() {
        if( !updateNeeded ) {
            return;
        }
        globalReadCount = 0L;
        globalPairedEndCount = 0L;
        globalEmptyClusterCount = 0;
        globalDigests.clear();
        // Block order and membership come from the attached list's block size keys, not from this
        // map's insertion order. Ids with no stored digests are skipped, and digests whose id the
        // list no longer reports are left out of the totals.
        Set<String> ids = ( Set<String> ) ( Set ) list.getBlockSizes().keySet();
        for( String id : ids ) {
            final List<ClusterDigest> blockList = blockDigests.get( id );
            if( blockList == null ) {
                continue;
            }
            for( ClusterDigest digest : blockList ) {
                globalReadCount += digest.readCount;
                globalPairedEndCount += digest.pairedMatchCount;
                // A digest with zero reads is what marks an empty cluster across these statistics.
                if( digest.readCount == 0L ) {
                    globalEmptyClusterCount++;
                }
            }
            globalDigests.addAll( blockList );
        }
        updateNeeded = false;
    }

    /*
     * Object functions
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( !( obj instanceof SequenceClusterListStatisticsImpl ) ) {
            return false;
        }
        SequenceClusterListStatisticsImpl other = ( SequenceClusterListStatisticsImpl ) obj;
        // Equality compares the de novo flag and the flattened global digest lists, so two
        // instances with different block ids but the same digests in the same order are equal.
        if( this.isDeNovoResult != other.isDeNovoResult ) {
            return false;
        }

        final List<ClusterDigest> thisList;
        final ArrayList<ClusterDigest> otherList;
        // Each instance's totals are refreshed and copied under its own lock in turn; the two
        // locks are never held together.
        synchronized( this ) {
            updateGlobals();
            thisList = new ArrayList<>( globalDigests );
        }
        synchronized( other ) {
            other.updateGlobals();
            otherList = new ArrayList<>( other.globalDigests );
        }
        return thisList.equals( otherList );
    }

    @Override
    public int hashCode() {
        int hash = 19;
        hash = 31 * hash + ( isDeNovoResult ? 1 : 0 );
        synchronized( this ) {
            updateGlobals();
            // Uses the same fields as equals: the de novo flag and the flattened digest list.
            hash = 31 * hash + globalDigests.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        synchronized( this ) {
            updateGlobals();
            return "SequenceClusterListStatisticsImpl[" + isDeNovoResult + ", " + globalDigests.toString() + "]";
        }
    }

    /*
     * Deserialization
     */
    @SuppressWarnings( "unused" )
    SequenceClusterListStatisticsImpl() {
    }

    @Override
    public void restoreState( Object value ) throws ObjectStreamException {
        SequenceClusterListStatisticsImplValue v = ( SequenceClusterListStatisticsImplValue ) value;
        isDeNovoResult = v.isDeNovo;
        // The stored map is adopted through a raw cast. Forcing updateNeeded makes the first query
        // rebuild the totals, which needs the list to be attached first.
        blockDigests = ( Map ) v.clusterDigests;
        updateNeeded = true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SequenceClusterListStatisticsImplValue v = new SequenceClusterListStatisticsImplValue();
        v.isDeNovo = isDeNovoResult;
        // Only the flag and the per-block map are written; the global totals are rebuilt from them
        // after reading.
        v.clusterDigests = blockDigests;
        return v;
    }

}
