/*
 * Holds a list of read mapping clusters whose contents live in a lazily referenced, block-based
 * list. Alongside it is a statistics object that summarises the clusters without loading them.
 * Every access to the contents goes through checkOutClusterList, whose checkOut sets this object
 * as the list's context and registers the statistics as its block change listener, so methods that
 * read statistics check out first. Changes are written back by checking the list in again, either
 * explicitly or from the change listener. Persistence stores the reference ids and the statistics,
 * and cloning copies each cluster.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.table.SequenceClusterListImplValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * The full implementation of the {@link SequenceClusterList} interface.
 */
class SequenceClusterListImpl extends AbstractClcObject implements SequenceClusterList, Replaceable, LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable {
  
  /**
   * This is the fixed part of the size estimate. The clusters are not counted because they are
   * held through a lazy reference, so only the statistics are added on top; on a 64-bit platform
   * the result is 100 plus the statistics estimate.
   */
  private static final int BASE_SIZE = Platform.is64BitArch() ? 100 : 50;

  private ClustersReference clusters; // The main content of the Cluster List.
  ClusterDigestSource statistics; // This is a set of statistics about this object that can be computed without referencing the main contents (clusters).
  
  /**
   * Statistics must exist before the reference, because creating or checking out the cluster list
   * registers the current statistics object as its block change listener.
   */
  SequenceClusterListImpl(boolean isDenovo, int blockThreshold) {
    this.statistics = new SequenceClusterListStatisticsImpl(isDenovo);
    this.clusters = new ClustersReference(blockThreshold);
    initSubObjectChangeListening();
  }

 

  @Override
  public String getTypeName() {
    return "Read Mapping List";
  }
  
  private void initSubObjectChangeListening() {
    // On every change of this object, a check-out followed by a check-in writes the current list
    // back. This is skipped while the reference id is still 0.
    addClcObjectListener(new ClcObjectListenerAdapter() {
      public void objectChanged(ClcObject co) {
        if (SequenceClusterListImpl.this.clusters.getId() != 0) { // Flush any extended changes made by the IoList.
          SequenceClusterListImpl.this.clusters.checkIn(SequenceClusterListImpl.this.clusters.checkOut());
        }
      }
    });
  }

  @Override
  public ReadMapping asSequenceMapping() {
    return new ReadMappingView(this);
  }

  @Override
  public final List<ClcObject> getContainedObjects() {
    // The unmodifiable wrapper is a view, so it reflects later changes made through the
    // checked-out list but rejects changes made through itself.
    return Collections.unmodifiableList(checkOutClusterList());
  }

  @Override
  public List<LazyReference<?>> getLazyChildren() {
    // The cluster list is the only lazy child and nothing is held eagerly, which is why the
    // eager-to-lazy transition below has nothing to move.
    return Collections.<LazyReference<?>>singletonList(clusters);
  }

  @Override
  public List<ClcObject> getEagerContainedObjects() {
    return Collections.emptyList();
  }

  @Override
  public void effectEagerToLazyTransition() {
    // No reason to do anything special here
  }

  @Override
  public int getEstimatedSizeInBytes() {
    return BASE_SIZE + EstimateSize.of(statistics);
  }

  @Override
  public String getClassKey() {
    return "com.zalvevio.datatypes.bioinformatics.sequencecluster.SequenceClusterListImpl";
  }

  @Override
  public Icon getIcon() {
    return IconLoader.loadIcon("clcobjects/multicontig.png");
  }

  @Override
  public TypedClcTableModel getTableModel() {
    // The list is checked out only for its side effect of attaching the statistics as block change
    // listener before the table model reads them.
    checkOutClusterList();
    return new ClusterDigestTableModel(statistics);
  }

  @Override
  public int size() {
    // Counts every entry of the checked-out list, so it includes both what getClusters and what
    // getEmptyClusters return.
    return clusters.checkOut().size();
  }

  @Override
  public boolean isDeNovoResult() {
    checkOutClusterList();
    return statistics.isDeNovoResult();
  }

  @Override
  public final List<AssemblySequenceCluster> getClusters() {
    // The statistics split the same list into two views: non-empty clusters here, and empty ones
    // as sequences in getEmptyClusters.
    checkOutClusterList();
    return statistics.getNonEmptyClusterView(checkOutClusterList());
  }

  @Override
  public List<Sequence> getEmptyClusters() {
    checkOutClusterList();
    return statistics.getEmptyClusterView(checkOutClusterList());
  }

  @Override
  public List<ClcObject> getAllClusters() {
    return Collections.unmodifiableList(checkOutClusterList());
  }

  public int[] getMainSequenceLengths() {
    checkOutClusterList(); // Must do here, since we query statistics.
    // Builds one length per cluster index, read from the statistics digests rather than from the
    // clusters themselves. An empty list yields an empty array.
    final int[] res = new int[size()];
    for (int i = 0; i < res.length; i++)
      res[i] = this.statistics.getDigest(i).mainLength;
    return res;
  }

  @Override
  protected boolean sameContentsAsInner(AbstractClcObject o) {
    // Compares the statistics first, then the list sizes, and only then each cluster by position.
    // Two lists holding equal clusters in a different order are therefore not the same.
    checkOutClusterList();
    SequenceClusterListImpl other = (SequenceClusterListImpl) o;
    if (!statistics.equals(other.statistics))
      return false;
    IoList<ClcObject> myClusters = checkOutClusterList();
    IoList<ClcObject> otherClusters = other.checkOutClusterList();
    if (myClusters.size() != otherClusters.size())
      return false;
    // Equals myClusters.size(), since size() checks out the same list.
    int n = size();
    for (int i = 0; i < n; i++)
      if (!myClusters.get(i).sameContentsAs(otherClusters.get(i)))
        return false;
    
    return true;
  }

  @Override
  public BasicSequenceAccessor getBasicSequenceAccessor() {
    return new BasicSequenceAccessorImpl(this);
  }

  public boolean acceptsChildHistories() {
    return false;
  }
  
  /**
   * This is the single entry point for the contents. Going through ClustersReference.checkOut
   * means the context and listener are set again on every call.
   */
  final ClcObjectIoList<ClcObject> checkOutClusterList() {
    return clusters.checkOut();
  }
  
  // CloningSupport

  protected ClcObject createObjectInner() {
    // The clone gets the same de novo flag and block size, and is filled inside a no-undo block
    // after the base fields are copied.
    final ClcObjectIoList<ClcObject> origClusters = checkOutClusterList();
    final SequenceClusterListImpl res = new SequenceClusterListImpl(isDeNovoResult(), origClusters.getMaxBlockSize());
    res.startNoUndoBlock();
    super.copyFields(res);
    final ClcObjectIoList<ClcObject> resList = res.checkOutClusterList();
    resList.replace(0, 0, origClusters.size(),
        new Iterator<ClcObject>() {
          // Produces copies of the original clusters in order, one at a time as replace consumes
          // them; removal is not supported.
          private final Iterator<ClcObject> origIterator = origClusters.iterator();
          @Override
          public boolean hasNext() {
            return origIterator.hasNext();
          }
          @Override
          public ClcObject next() {
            final ClcObject n = (ClcObject) origIterator.next().createObject();
            n.getObjectHolder().setContainerObject(res, n, false); // attach the copy to the clone
            return n;
          }
          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
          
        }
        , null);
    // Checking the filled list in stores it in the clone's reference before the no-undo block
    // ends.
    res.clusters.checkIn(resList);
    res.endNoUndoBlock();
    return res;
  }
  
  /**
   * Leaves clusters and statistics null until restoreState sets them; only the change listener is
   * installed here.
   */
  SequenceClusterListImpl() {
    initSubObjectChangeListening();
  }
  
  @Override
  public void restoreState(Object paramObject) throws ObjectStreamException {
    SequenceClusterListImplValue fdv = (SequenceClusterListImplValue) paramObject;
    super.restoreStateClcObject(fdv);
    // The rebuilt reference has block size -1, so any list it creates uses the list's default
    // block size.
    clusters = new ClustersReference(fdv.clustersUniqueId, fdv.clustersId);
    statistics = (ClusterDigestSource) fdv.statistics;
  }
  
  public Object writeReplace() throws ObjectStreamException {
    SequenceClusterListImplValue fdv = new SequenceClusterListImplValue();
    super.writeReplaceClcObject(fdv);
    // Only the reference ids and the statistics go into the value; the clusters themselves are not
    // copied into it.
    fdv.clustersId = clusters.getId();
    fdv.clustersUniqueId = clusters.getUniqueId();
    fdv.statistics = statistics;
    return fdv;
  }
  
  void addData(List<? extends ClcObject> list) {
    // Each new cluster is attached to this object before being added, and the list is checked in
    // afterwards so the addition is kept. An empty input still checks the list in.
    ClcObjectIoList<ClcObject> myClusters = checkOutClusterList();
    for (ClcObject co : list) 
      co.getObjectHolder().setContainerObject(this, co, false);
    myClusters.addAll(list);
    clusters.checkIn(myClusters);
  }
  
  /**
   * Declared as an inner class rather than static, so its list setup reads whatever statistics the
   * enclosing object holds at that moment, including after restoreState replaces them.
   */
  private final class ClustersReference extends LazyReference<ClcObjectIoList<ClcObject>> {

    private static final long serialVersionUID = 1L;
    
    /**
     * This is positive for a freshly created reference built with a positive threshold, and -1 for
     * one rebuilt from persisted ids.
     */
    private final int blockSize;
    
    ClustersReference(int blockThreshold) {
      super(SequenceClusterListImpl.this, LazyReference.getNewUniqueId());
      this.blockSize = blockThreshold;
    }
    
    ClustersReference(String uniqueId, int refId) {
      super(SequenceClusterListImpl.this, uniqueId);
      this.setId(refId);
      this.blockSize = -1;
    }

    @Override
    public ClcObjectIoList<ClcObject> createObject() {
      final ClcObjectIoList<ClcObject> clusters;
      // Any positive block size is passed on, while 0 or the restored -1 selects the default
      // constructor. For example, a new reference made with blockThreshold 0 also gets the
      // default.
      if (0 < this.blockSize)
        clusters = new ClcObjectIoList<ClcObject>(SequenceClusterListImpl.this, null, this.blockSize);
      else
        clusters = new ClcObjectIoList<ClcObject>(SequenceClusterListImpl.this, null);
      clusters.setBlockChangeListener(statistics);
      return clusters;
    }
    
    @Override
    public synchronized void setContextOn(ClcObjectIoList<ClcObject> list) throws PersistenceExceptionUnchecked {
      // Sets the same context and listener that checkOut sets.
      list.setTransientContext(SequenceClusterListImpl.this, null);
      list.setBlockChangeListener(statistics);
    }

    @Override
    public ClcObjectIoList<ClcObject> checkOut() {
      // Whatever list the superclass returns is given this object as transient context and the
      // current statistics as block listener. This holds even for a list not made by createObject.
      final ClcObjectIoList<ClcObject> res = super.checkOut();
      res.setTransientContext(SequenceClusterListImpl.this, null);
      res.setBlockChangeListener(statistics);
      return res;
    }

  }

}
