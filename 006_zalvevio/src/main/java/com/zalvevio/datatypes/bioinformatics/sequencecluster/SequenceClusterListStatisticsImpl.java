/*
 * Keeps cluster digests for each block of a lazily loaded cluster list and derives global totals
 * from them on demand. The block callbacks replace, drop or rekey entries in blockDigests and set
 * a dirty flag. Each count, digest or view query first calls updateGlobals, which rebuilds one
 * flat digest list and its totals in the block order of the subject list. That subject must be set
 * through setBlockChangeSubject before a query runs on dirty data, because the rebuild reads the
 * block order from it. Serialization goes through a value object that carries only the de novo
 * flag and the block map.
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

/**
 * Implementation of {@link SequenceClusterListStatistics}. This class encapsulates digests of all
 * clusters. A digest is a subset of the data in the cluster that suffices as
 * statistics.
 */
class SequenceClusterListStatisticsImpl implements
	SequenceClusterListStatistics,
	Replaceable
{
    private boolean isDeNovoResult;
    private long globalReadCount = 0L;
    private long globalPairedEndCount = 0L;
    private int globalEmptyClusterCount = 0;
    /**
     * Flat digests, one per cluster in block order, so index i lines up with cluster i of the list
     * passed to the view methods.
     */
    private final List<ClusterDigest> globalDigests = new ArrayList<ClusterDigest>();
    /**
     * Set by every block callback and by restoreState, and cleared only at the end of
     * updateGlobals.
     */
    private boolean updateNeeded;
    /**
     * Transient, so after deserialization it is null until setBlockChangeSubject runs again, and
     * updateGlobals needs it whenever updateNeeded is true.
     */
    private transient AbstractLazyIoList<ClcObject> list;
    /**
     * Keyed by block id; the insertion order of this map is not used, since updateGlobals orders
     * blocks by the subject list's block ids.
     */
    private Map<String, List<ClusterDigest>> blockDigests;

    SequenceClusterListStatisticsImpl(boolean isDeNovoResult){
	blockDigests = new LinkedHashMap<String, List<ClusterDigest>>();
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
	// A pair is counted once as a match, so 10 reads with 3 paired-end matches give 7 matches.
	return globalReadCount - globalPairedEndCount;
    }

    @Override
    public synchronized ClusterDigest getDigest(int index) {
	updateGlobals();
	return globalDigests.get(index);
    }

    /**
     * Returns a view of the empty clusters as sequences
     */
    @Override
    public synchronized List<Sequence> getEmptyClusterView(List<ClcObject> clusters) {
	updateGlobals();
	// With no empty clusters the filtered view would be empty anyway, so no permutation is built.
	if(globalEmptyClusterCount==0)
	    return Collections.emptyList();
	else
	    return MappedCollections.oneWayMappedList(getPermutedView(clusters,false), new Mapper<ClcObject, Sequence>() {
		public Sequence getMappingOf(ClcObject o) {
		    if(o instanceof AssemblySequenceCluster) {
			return ((AssemblySequenceCluster) o).getMainSequence();
		    }else if(o instanceof Sequence) {
			return (Sequence) o;
		    } else {
			throw new RuntimeException("Corrupt read mapping detected. Found object with type: "+o.getClass());
		    }
		}
	    });
    }

    /**
     * Returns a view of the non-empty clusters
     */
    @Override
    public synchronized List<AssemblySequenceCluster> getNonEmptyClusterView(List<ClcObject> clusters) {
	updateGlobals();
	// If every cluster in the passed list is empty, no permutation is built.
	if(globalEmptyClusterCount==clusters.size())
	    return Collections.emptyList();
	else
	    return CollectionTools.downCastList(getPermutedView(clusters,true));
    }


    /**
     * Gets a permuted view holding either only the non-empty or only the empty clusters.
     * @param list The list to wrap
     * @param filterEmpty true to keep only non-empty clusters, false to keep only empty ones
     * @return The permuted view
     */
    private List<ClcObject> getPermutedView(List<ClcObject> list,boolean filterEmpty) {
	// The size comes from the given list but digests are read from globalDigests at the same
	// index, so the list may hold no more elements than globalDigests.
	int [] permutedIndices = new int[list.size()];
	int newIndex = 0;
	for(int i=0; i<permutedIndices.length;i++) {
	    ClusterDigest digest = globalDigests.get(i);
	    // Elements that are filtered out get -1 and kept ones get consecutive positions. For read
	    // counts [5,0,2], filterEmpty true gives [0,-1,1] with newIndex 2, and false gives
	    // [-1,0,-1] with newIndex 1.
	    if(filterEmpty==(digest.readCount==0L)) {
		permutedIndices[i]=-1;
	    } else {
		permutedIndices[i]=newIndex++;
	    }
	}
	// newIndex ends as the number of kept elements and so sets the size of the view.
	return PermutationTools.getPermutedView(PermutationTools.getPermutation(permutedIndices, newIndex), list);
    }

    public synchronized void setBlockChangeSubject(AbstractLazyIoList<ClcObject> list) {
	this.list = list;
    }

    public synchronized void blockDiscarded(String blockId) {
	// The block's clusters drop out of the globals at the next rebuild.
	blockDigests.remove(blockId);
	updateNeeded = true;
    }

    public synchronized void blockChanged(String blockId, List<ClcObject> data) {
	// Objects that are not clusters are cast to Sequence and digested as empty clusters, in the de
	// novo or read-mapping form chosen at construction; any other type makes the cast throw
	// ClassCastException.
	List<ClusterDigest> newBlockDigests = new ArrayList<ClusterDigest>(data.size());
	for (ClcObject o : data) {
	    if(o instanceof AssemblySequenceCluster) {
		newBlockDigests.add(ClusterDigest.of((AssemblySequenceCluster)o));
	    } else {
		if(isDeNovoResult) {
		    newBlockDigests.add(ClusterDigest.ofEmptyDeNovo((Sequence)o));
		} else {
		    newBlockDigests.add(ClusterDigest.ofEmptyReadMapping((Sequence)o));
		}
	    }
	}
	synchronized (this) {
	    blockDigests.put(blockId, newBlockDigests);
	    updateNeeded = true;
	}
    }

    public synchronized void blocksChanged(Iterator<Pair<String, List<ClcObject>>> blocks) {
	// Clearing first means blocks missing from the iterator lose their digests, and each block
	// given is then rebuilt through blockChanged.
	blockDigests.clear();
	while(blocks.hasNext()) {
	    Pair<String, List<ClcObject>> block = blocks.next();
	    blockChanged(block.left(),block.right());
	}
	updateNeeded = true;
    }

    public synchronized void blockReceivedNewID(String oldBlockId, String newBlockId) {
	// Moves the digests under the new id so the rebuild still finds them when the subject list
	// reports the new id.
	CollectionTools.changeKey(blockDigests, oldBlockId, newBlockId);
	updateNeeded = true;
    }

    private void updateGlobals() {
	if(!updateNeeded) return;
	globalReadCount = 0L;
	globalPairedEndCount = 0L;
	globalEmptyClusterCount = 0;
	globalDigests.clear();
	// The subject list's block order sets the order of globalDigests, which keeps digest indices
	// in step with list positions.
	Set<String> blockIds = list.getBlockSizes().keySet();
	for (String blockId : blockIds) {
	    List<ClusterDigest> digests = blockDigests.get(blockId);
	    // A block the list knows but that has no digests yet adds no rows and no counts.
	    if(digests==null) continue;
	    for (ClusterDigest digest : digests) {
		globalReadCount+=digest.readCount;
		globalPairedEndCount+=digest.pairedMatchCount;
		// A cluster with zero reads counts as empty.
		if(digest.readCount==0) globalEmptyClusterCount++;
	    }
	    globalDigests.addAll(digests);
	}
	updateNeeded=false;
    }

    @Override
    public boolean equals(Object obj) {
	if(obj==this) {
	    return true;
	} else if(obj instanceof SequenceClusterListStatisticsImpl) {
	    SequenceClusterListStatisticsImpl other = (SequenceClusterListStatisticsImpl) obj;
	    if(isDeNovoResult!=other.isDeNovoResult) return false;
	    List<ClusterDigest> digests;
	    // Each snapshot is taken under its own object's lock, one after the other rather than both
	    // at once, and the two copies are compared outside the locks.
	    synchronized (this) {
		updateGlobals();
		digests = new ArrayList<ClusterDigest>(globalDigests);
	    }
	    List<ClusterDigest> otherDigests;
	    synchronized (other) {
		other.updateGlobals();
		otherDigests = new ArrayList<ClusterDigest>(other.globalDigests);
	    }
	    return digests.equals(otherDigests);
	} else {
	    return false;
	}
    }

    @Override
    public int hashCode() {
	int result = 19;
	// Combines the same two things equals compares: the de novo flag and the rebuilt digest list.
	result = 31 * result + (isDeNovoResult ? 1 : 0);
	synchronized (this) {
	    updateGlobals();
	    result = 31 * result + globalDigests.hashCode();
	}
	return result;
    }

    @Override
    public String toString() {
	synchronized (this) {
	    updateGlobals();
	    return "SequenceClusterListStatisticsImpl["+isDeNovoResult+", "+globalDigests.toString()+"]";
	}
    }

    //
    // Replaceable methods
    //
    SequenceClusterListStatisticsImpl(){
        // blockDigests and list stay null here, so restoreState and setBlockChangeSubject must
        // both run before any query.
        super();
    }

    @Override
    public void restoreState(final Object obj) throws ObjectStreamException {
        final SequenceClusterListStatisticsImplValue value = (SequenceClusterListStatisticsImplValue) obj;
        this.isDeNovoResult = value.isDeNovo;
        this.blockDigests = (Map) value.clusterDigests;
        // Marks the globals dirty so they are rebuilt from the restored block map on the first
        // query.
        updateNeeded = true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SequenceClusterListStatisticsImplValue value = new SequenceClusterListStatisticsImplValue();
        // Only the flag and the block digests are written; the globals are rebuilt from them and
        // the list is transient.
        value.isDeNovo = isDeNovoResult;
        value.clusterDigests = (Map) blockDigests;
        return value;
    }

}
