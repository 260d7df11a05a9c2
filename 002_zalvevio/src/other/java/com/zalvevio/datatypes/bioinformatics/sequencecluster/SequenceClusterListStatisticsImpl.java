package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.util.CollectionTools;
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
 * Keeps cluster digests per block, keyed by block ID. The global totals and the flat digest list
 * are rebuilt lazily, in the block order of the observed list, whenever a block edit has set
 * updateNeeded.
 */
class SequenceClusterListStatisticsImpl implements ClusterDigestSource, Replaceable {

  //--------------------------------------------------------------------------
  // Data creation, following the observer pattern.
  // We observe lists for changes and receive the new cluster data when blocks change.

  private Map<String,List<ClusterDigest>> blockDigests;

  //--------------------------------------------------------------------------
  // Global summaries - these variables must be accessed through updateGlobals(), which
  // will ensure a coherent view on all blocks when records are added, removed and re-ordered.

  private long            globalReadCount       = 0;
  private long            globalPairedEndCount  = 0;
  private int             globalEmptyClusterCount = 0;
  private final List<ClusterDigest> globalDigests = new ArrayList<ClusterDigest>();
  private boolean         updateNeeded;

  //-----------------------------------------------------------
  // Creation
 /**
  * Create an instance. We need to know whether this is a de-novo assembly or not.
  */
  SequenceClusterListStatisticsImpl(boolean deNovoResult){
    // Insertion order here does not decide the global order; updateGlobals walks the block order
    // reported by the observed list instead.
    blockDigests      = new LinkedHashMap<String,List<ClusterDigest>>();
    this.isDeNovoResult   = deNovoResult;
  }

  //----------------------------------------------------------------
  // Properties
  
  /** Is this a de novo assembly rather than a ref-map? */
  private boolean isDeNovoResult;
  
  @Override
  public boolean isDeNovoResult(){
    return isDeNovoResult;
  }
  
  @Override
  public boolean knowsPairedEndCount(){
    return true;
  }
  
  //----------------------------------------------------------------
  // Queries

  @Override
  public synchronized int size() {
    updateGlobals();
    return globalDigests.size();
  }

  @Override
  public synchronized int getEmptyClusterCount(){
    updateGlobals();
    return globalEmptyClusterCount;
  }

  @Override
  public synchronized long getPairedEndCount(){
    updateGlobals();
    return globalPairedEndCount;
  }

  @Override
  public synchronized long getMatchCount() {
    updateGlobals();
    // Paired-end counts are subtracted from the read total. For example, 10 reads of which 4 are
    // paired gives 6.
    return globalReadCount - globalPairedEndCount;
  }

  @Override
  public synchronized ClusterDigest getDigest(int i){
    updateGlobals();
    return globalDigests.get(i);
  }

  @Override
  public synchronized List<Sequence> getEmptyClusterView(List<ClcObject> clusters){
    updateGlobals();
    // With no empty clusters the filtered view would be empty anyway, so the permutation is
    // skipped.
    if(globalEmptyClusterCount == 0) return Collections.emptyList();
    return CollectionTools.downCastList(getPermutedView(clusters, false));
  }

  @Override
  public synchronized List<AssemblySequenceCluster> getNonEmptyClusterView(List<ClcObject> clusters){
    updateGlobals();
    // Every cluster is empty, so there is nothing non-empty to show.
    if(globalEmptyClusterCount == clusters.size()) return Collections.emptyList();
    return CollectionTools.downCastList(getPermutedView(clusters, true));
  }

 /**
  * Get a view of a list that only includes the empty or the non-empty cases. Under the hood, we
  * keep the two cases in the original order.
  */
  private List<ClcObject> getPermutedView(List<ClcObject> clusters, boolean filterIsEmpty){
    // The clusters list must line up index for index with globalDigests. Its size bounds the loop,
    // so a list longer than the digests fails in get(j).
    int[] positions     = new int[clusters.size()];
    int newIndex        = 0;
    for(int j=0; j<positions.length; j++){
      final ClusterDigest d = globalDigests.get(j);
      // Example: read counts [5, 0, 2] with filterIsEmpty true give positions [0, -1, 1] and an
      // output length of 2. With false they give [-1, 0, -1] and a length of 1.
      if( (d.readCount == 0) == filterIsEmpty){
        positions[j] = -1;
      } else positions[j] = newIndex++;
    }
    final int outputLength  = newIndex;
    return PermutationTools.getPermutedView(PermutationTools.getPermutation(positions,outputLength), clusters);
  }

  //-----------------------------------------------------------
  // handle changes to data (cluster edits)
 /**
  * Set the list whose block order is used when the global summaries are computed.
  */
  public synchronized void setBlockChangeSubject(AbstractLazyIoList<ClcObject> list){
    this.list = list;
  }

  /**
   * Clear any information about a no longer existing block.
   */
  public synchronized void blockDiscarded(String blockID){
    // Only the per-block entry is dropped; the totals are recomputed on the next query.
    blockDigests.remove(blockID);
    updateNeeded = true;
  }

  /**
  * React on a change in the cluster list: Extract the cluster data from the clusters now covered
  * by this block.
   */
  public synchronized void blockChanged(String blockID, List<ClcObject> clusters) {
    // Each element must be either an AssemblySequenceCluster or a Sequence; anything else fails
    // the cast below.
    final List<ClusterDigest> ds = new ArrayList<ClusterDigest>(clusters.size());
    for(ClcObject co : clusters){
      if(co instanceof AssemblySequenceCluster){
        final AssemblySequenceCluster cluster = (AssemblySequenceCluster) co;
        ds.add(ClusterDigest.of(cluster));
      } else {
        if(isDeNovoResult) ds.add(ClusterDigest.ofEmptyDeNovo((Sequence) co));
        else ds.add(ClusterDigest.ofEmptyReadMapping((Sequence) co));
      }
    }
    synchronized(this){
      blockDigests.put(blockID, ds);
      updateNeeded = true;
    }
  }

  public synchronized void blocksChanged(Iterator<Pair<String, List<ClcObject>>> edits) {
    // This replaces all block data. A block that is not in edits loses its digests.
    blockDigests.clear();
    while(edits.hasNext()) {
      final Pair<String, List<ClcObject>> edit = edits.next();
      blockChanged(edit.left(), edit.right());
    }
    updateNeeded = true;
  }

  /**
   * React on a block receiving a new ID.
   */
  public synchronized void blockReceivedNewID(String oldID, String newID){
    // The digests move to the new key, so the block keeps its data under its new ID.
    CollectionTools.changeKey(blockDigests, oldID, newID);
    updateNeeded = true;
  }

  //-----------------------------------------------------------
  // Update global data

  private transient AbstractLazyIoList<ClcObject> list;

  /**
  * Our data is only updated when a global query is asked for. This allows bulk block changes
  * without having to go through the entire data for each block.
  */
  private void updateGlobals(){
    if (!updateNeeded) return;


    globalReadCount = 0;
    globalPairedEndCount = 0;
    globalEmptyClusterCount = 0;
    globalDigests.clear();

    // setBlockChangeSubject must have been called first. The field is transient and restoreState
    // does not set it, so after deserialization it must be set again before any query.
    final Map<?, ?> blocks = list.getBlockSizes();

    // Go through the blocks in list order, consistent with the expectation
    // from clients.
    for (String blockID : (Set<String>) (Set) blocks.keySet()) {
      final List<ClusterDigest> clusters = blockDigests.get(blockID);
      // A block the list reports but that has no digests yet adds nothing.
      if(clusters == null) continue;
      for(ClusterDigest clusterData : clusters){
        globalReadCount += clusterData.readCount;
        globalPairedEndCount += clusterData.pairedMatchCount;
        if(clusterData.readCount == 0) globalEmptyClusterCount++;
      }
      globalDigests.addAll(clusters);
    }
    updateNeeded = false;
  }

  //-----------------------------------------------------------
  // java.lang.Object type methods

  @Override
  public boolean equals(Object obj){
    if(obj == this) return true;
    if (!(obj instanceof SequenceClusterListStatisticsImpl)) return false;
    SequenceClusterListStatisticsImpl other = (SequenceClusterListStatisticsImpl) obj;
    if(isDeNovoResult != other.isDeNovoResult) return false;
    final List<ClusterDigest> thisDigests;
    // Each snapshot is taken under its own lock, so the two locks are never held at once. Two
    // instances comparing each other therefore cannot lock each other out.
    synchronized(this){
      updateGlobals();
      thisDigests = new ArrayList<ClusterDigest>(globalDigests);
    }
    final ArrayList<ClusterDigest> otherDigests;
    synchronized(other){
      other.updateGlobals();
      otherDigests = new ArrayList<ClusterDigest>(other.globalDigests);
    }
    return thisDigests.equals(otherDigests);
  }

  @Override
  public int hashCode(){
    int result = 19;
    result = 31 * result + (isDeNovoResult ? 1 : 0);
    synchronized(this){
      updateGlobals();
      result = 31 * result + globalDigests.hashCode();
    }
    return result;
  }

  @Override
  public String toString(){
    synchronized(this) {
      updateGlobals();
      return "SequenceClusterListStatisticsImpl[" + isDeNovoResult + ", " + globalDigests.toString() + "]";
    }
  }

  //-----------------------------------------------------
  // Replaceable

  SequenceClusterListStatisticsImpl(){
  }

  @Override
  public void restoreState(Object replacement) throws ObjectStreamException{
    final SequenceClusterListStatisticsImplValue r = (SequenceClusterListStatisticsImplValue) replacement;
    isDeNovoResult  = r.isDeNovo;
    // Setting updateNeeded makes the first query rebuild the globals from the restored blocks.
    blockDigests    = (Map) r.clusterDigests;
    updateNeeded    = true;
  }

  /**
   * Only the flag and the per-block digests are written; the globals can always be rebuilt from
   * them.
   */
  public Object writeReplace() throws ObjectStreamException{
    final SequenceClusterListStatisticsImplValue r = new SequenceClusterListStatisticsImplValue();
    r.isDeNovo        = isDeNovoResult;
    r.clusterDigests  = blockDigests;
    return r;
  }

}
