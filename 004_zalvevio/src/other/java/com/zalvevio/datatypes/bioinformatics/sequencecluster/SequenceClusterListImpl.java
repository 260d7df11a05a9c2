/*
 * Keeps the clusters of a read mapping in a lazily loaded, block-based list, together with a
 * statistics object that holds per-cluster digests, counts and the de novo flag. The statistics
 * object is attached as block change listener each time the list is created or checked out, which
 * is why most accessors check the list out before reading statistics. Views over the list come in
 * several forms: a ReadMapping row view, flattened sequence iterators and counts, a table model,
 * and filtered lists of empty and non-empty clusters. Copying clones every cluster into a fresh
 * list inside a no-undo block. Persistence stores only the lazy reference ids and the statistics,
 * and rebuilds the reference from them.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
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

class SequenceClusterListImpl extends AbstractClcObject implements SequenceClusterList, Replaceable, LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable {
  
  /**
   * Lazy handle to the list of cluster entries; each entry is either a plain Sequence or a cluster
   * object.
   */
  private ClustersReference clusters;
  /**
   * Holds digests and counts that read methods consult in place of walking the list; serialized
   * directly with this object.
   */
  private ClusterContainer statistics;

  @Override
  public String getTypeName() { return "Read Mapping List"; }
  

  /**
   * A block size that is not positive makes the reference build a list with the list's default
   * block size.
   */
  SequenceClusterListImpl(boolean isDeNovo, int maxClusterBlockSize) {

    statistics = new SequenceClusterListStatisticsImpl(isDeNovo);
    clusters   = new ClustersReference(maxClusterBlockSize);
    
    initSubObjectChangeListening();
    
  }

  private void initSubObjectChangeListening() {
    
    // On any change, and only once the reference has a non-zero id, the current list is checked
    // out and handed straight back to the reference.
    addClcObjectListener(new ClcObjectListenerAdapter(){

      @Override
      public void objectChanged(ClcObject object){
        
        // check the cluster list back in when this object changes
        if (clusters.getId() != 0) {
          clusters.checkIn(clusters.checkOut());
        }
        
      }
      
    });
    
  }

  public ReadMapping asSequenceMapping() {
    // Row views are indexed over the unmodifiable view taken when the mapping is created; row i of
    // the digests in statistics is assumed to describe entry i.
    return new ReadMapping() {
      
      private List<ClcObject> allClusters = getAllClusters();

      @Override
      public int size() { return allClusters.size(); }

      @Override
      public ReadMappingObject getObject() { return SequenceClusterListImpl.this; }

      @Override
      public boolean isBasedOnPairedData() { 

        // A positive paired-end count settles it without scanning; otherwise nested read mapping
        // entries are asked in list order and the first paired one wins.
        if (0 < statistics.getPairedEndCount()) {
          return true;
        }
        
        for (ClcObject object : allClusters) {
          
          if (object instanceof ReadMappingObject) {
            ReadMapping mapping = ((ReadMappingObject) object).asSequenceMapping();
            if (mapping.isBasedOnPairedData()) {
              return true;
            }
          }
          
        }
        
        return false;
        
      }

      @Override
      public long getReadCount() {
        BasicSequenceAccessor accessor = getBasicSequenceAccessor();
        // Pairs count twice and singles once; with 30 matches of which 10 are paired, this gives
        // 2*10 + 20 = 40. The sum is cast through int before widening to long.
        return (int)(2 * accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2)
            + accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1));
      }

      @Override
      public boolean isDeNovo() {
        return isDeNovoResult();
      }

      @Override
      public SymbolSource getMainSequence(int row) {
        checkIndex(row);
        ClcObject object = allClusters.get(row);
        // Plain Sequence entries act as their own main sequence; every other entry must be an
        // AssemblySequenceCluster or the cast throws.
        if (object instanceof Sequence)
          return (Sequence)object;
        AssemblySequenceCluster cluster = (AssemblySequenceCluster)object;
        return cluster.getMainSequence();
      }

      @Override
      public MatchList getMatchList(int row) {
        checkIndex(row);
        ClcObject object = allClusters.get(row);
        // Entries that are not match lists, such as plain sequences, yield null instead of an
        // exception.
        return (object instanceof MatchList ? (MatchList)object : null);
      }

      @Override
      public Chromosome getChromosome(int row) {
        checkIndex(row);
        return statistics.getDigest(row).asChromosome();
      }

      @Override
      public ClcObject getObject(int row) {
        checkIndex(row);
        return allClusters.get(row);
      }

      // Bounds are half-open: with 5 entries, rows 0 to 4 pass and row 5 throws, shown as [0..5[
      // in the message.
      private void checkIndex(int row) {
        int count = allClusters.size();
        if (row < 0 || count <= row) {
          throw new IndexOutOfBoundsException("Index " + row + " is out of bounds [0.." + count + "[");
        }
      }

    };
  }

  public final List<ClcObject> getContainedObjects() {
    // Returns a read-only view over the checked-out list, not a copy.
    return Collections.unmodifiableList(checkOutClusterList());
  }

  public List<LazyReference<?>> getLazyChildren() {
    // The cluster list is the only lazy child, and no contained object is eager, so there is
    // nothing to convert during the eager-to-lazy transition.
    return Collections.singletonList((LazyReference<?>)clusters);
  }

  public List<ClcObject> getEagerContainedObjects() {
    return Collections.emptyList();
  }

  public void effectEagerToLazyTransition() { /*no-op*/ }
 
  /**
   * Counts a fixed 100 bytes plus the statistics; the lazily stored clusters are not included.
   */
  public int getEstimatedSizeInBytes() {
    int result = 100;
    result += EstimateSize.of(statistics);
    return result;
  }

  @Override
  public String getClassKey() { return "com.zalvevio.datatypes.bioinformatics.sequencecluster.SequenceClusterListImpl"; }

  @Override
  public Icon getIcon() { return IconLoader.loadIcon("clcobjects/multicontig.png"); }

  public TypedClcTableModel getTableModel() {
    // Checked out first so the statistics are attached to the list before the table model reads
    // them.
    checkOutClusterList();
    return new ClusterDigestTableModel(statistics);
  }

  /**
   * Checks out through the reference directly, bypassing the helper.
   */
  public int size() { return clusters.checkOut().size(); }

  public boolean isDeNovoResult() {
    checkOutClusterList();
    return statistics.isDeNovoResult();
  }

  public final List<AssemblySequenceCluster> getClusters() {
    checkOutClusterList();
    IoList<ClcObject> list = checkOutClusterList();
    // Statistics builds the filtered view over the given list; empty clusters are left to
    // getEmptyClusters.
    return statistics.getNonEmptyClusterView(list);
  }

  public List<Sequence> getEmptyClusters() {
    checkOutClusterList();
    return statistics.getEmptyClusterView(checkOutClusterList());
  }

  public List<ClcObject> getAllClusters() {
    return Collections.unmodifiableList(checkOutClusterList());
  }
  
  public int[] getMainSequenceLengths() {
    checkOutClusterList();
    // One length per entry, read from the digests instead of loading each cluster's sequence.
    int[] result = new int[size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = statistics.getDigest(i).mainLength;
    }
    return result;
  }

  @Override
  protected boolean sameContentsAsInner(AbstractClcObject obj) {
    checkOutClusterList(); 
    final SequenceClusterListImpl sobj = (SequenceClusterListImpl) obj;
    
    // Cheap checks run first: statistics, then list sizes, and only then entry by entry in order,
    // stopping at the first mismatch.
    if (!statistics.equals(sobj.statistics)) { return false; }
    
    final IoList<ClcObject> leftList  = (IoList<ClcObject>) checkOutClusterList();
    final IoList<ClcObject> rightList = sobj.checkOutClusterList();
      
    if (leftList.size() != rightList.size()) { return false; }

    int count = size();
    for (int i = 0; i < count; i++) {
      if (!leftList.get(i).sameContentsAs(rightList.get(i))) { return false; }
    }
    return true;
  }

  @Override
  public BasicSequenceAccessor getBasicSequenceAccessor() {

    return new AbstractBasicSequenceAccessor() {
      
      // Both the list and the counts are captured once when the accessor is created, so later
      // changes to the list do not alter these counts.
      final IoList<ClcObject> list  = checkOutClusterList();
      final int emptyClusterCount   = 
          ( isDeNovoResult() ? 0 : ( list.size() - statistics.getEmptyClusterCount() ) );
      final int count               = list.size() + emptyClusterCount;

      public BasicSequenceAccessible getBasicSequenceAccessible() {
        return SequenceClusterListImpl.this;
      }

      // REGULAR counts matched reads from statistics, SPECIAL counts entries from the captured
      // count, and ALL adds the two together.
      public long getBasicSequenceCount(SequenceType type) {
        switch( type ) {
          case REGULAR:
            return statistics.getMatchCount();
          case SPECIAL:
            return count;
          case ALL:
            return count + statistics.getMatchCount();
          default:
            throw new IllegalArgumentException( "Unknown SequenceType: " + type );
        }
      }

      public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type) {
        // Each entry's iterator is flattened in list order. For REGULAR, plain Sequence entries
        // contribute nothing; for other types every entry is cast to BasicSequenceAccessible, and
        // one that is not throws ClassCastException.
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(list.iterator(), new Mapper<ClcObject, Iterator<BasicSequence>>() {

          public Iterator<BasicSequence> getMappingOf(ClcObject object) {
            if (type == SequenceType.REGULAR && object instanceof Sequence) {
              return IteratorTools.getEmptyIterator();
            } else {
              return ((BasicSequenceAccessible)object).getBasicSequenceAccessor().getBasicSequenceIterator(type);
            }
          }

        }));
      }

      public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
        // Same flattening as the basic sequence iterator, yielding full sequences.
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(list.iterator(), new Mapper<ClcObject, Iterator<Sequence>>() {

          public Iterator<Sequence> getMappingOf(ClcObject object) {
            if (type == SequenceType.REGULAR && object instanceof Sequence) {
              return IteratorTools.getEmptyIterator();
            } else {
              return ((BasicSequenceAccessible)object).getBasicSequenceAccessor().getSequenceIterator(type);
            }
          }

        }));
      }

      public boolean knowsGroupedBasicSequenceCounts() {
        return statistics.knowsPairedEndCount();
      }

      public long getGroupedBasicSequenceCount(SequenceType type, int groupSize) {
        // Only groups of one or two exist; any other size counts zero.
        if (groupSize < 1 || 2 < groupSize) {
          return 0;
        }
        switch( type ) {
          case REGULAR:
            // Pairs form groups of two and the remaining matches are singles: 30 matches with 10
            // pairs give 20 for size 1 and 10 for size 2.
            return (groupSize == 1 ? statistics.getMatchCount() - statistics.getPairedEndCount() : statistics.getPairedEndCount());
          case SPECIAL:
            // Entries are only ever single, so size 2 is zero for SPECIAL.
            return (groupSize == 1 ? count : 0);
          case ALL:
            return (groupSize == 1 ? count + statistics.getMatchCount() - statistics.getPairedEndCount() : statistics.getPairedEndCount());
          default:
            throw new IllegalArgumentException( "Unknown SequenceType: " + type );
        }
      }

      public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type) {
        // Groups are flattened per entry with the same skipping rule as the ungrouped iterators.
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(list.iterator(), new Mapper<ClcObject, Iterator<BasicSequenceGroup>>() {

          public Iterator<BasicSequenceGroup> getMappingOf(ClcObject object) {
            if (type == SequenceType.REGULAR && object instanceof Sequence) {
              return IteratorTools.getEmptyIterator();
            } else {
              return ((BasicSequenceAccessible)object).getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
            }
          }

        }));
      }

    };

  }

  public boolean acceptsChildHistories() { return false; }
  
  private ClcObjectIoList<ClcObject> checkOutClusterList() { return clusters.checkOut(); }

  @SuppressWarnings("unchecked")
  @Override
  protected ClcObject createObjectInner() {
    
    final ClcObjectIoList<ClcObject> origClusters  = checkOutClusterList();
    
    // The clone keeps the de novo flag and the original block size, so its reference builds a list
    // with matching blocks.
    final SequenceClusterListImpl clone  = new SequenceClusterListImpl(isDeNovoResult(), ((ClcObjectIoList<ClcObject>)origClusters).getMaxBlockSize());
    // Fields and clusters are filled without recording undo steps; endNoUndoBlock below must run
    // to close the block.
    clone.startNoUndoBlock();
    super.copyFields(clone);
    
    final ClcObjectIoList<ClcObject> cloneList = clone.checkOutClusterList();
 
    // Copying is deferred: each cluster is cloned and re-parented to the clone only when the list
    // pulls it from this iterator.
    Iterator<ClcObject> i = new Iterator<ClcObject>() {
      final Iterator<ClcObject> source = origClusters.iterator();

      public boolean hasNext() { return source.hasNext(); }

      public ClcObject next() {
        ClcObject object = source.next().createObject();
        object.getObjectHolder().setContainerObject(clone, object, false);
        return object;
      }

      public void remove() { throw new UnsupportedOperationException(); }

    };

    // Hands the copying iterator and the original size to replace, so copies are made as the list
    // consumes them.
    cloneList.replace(0, 0, origClusters.size(), i , null);

    // Stores the filled list in the clone's reference.
    clone.clusters.checkIn(cloneList);

    clone.endNoUndoBlock();
    
    return clone;
    
  }
  
  @SuppressWarnings("unused")
  // No-args constructor; the fields are set by restoreState
  SequenceClusterListImpl() { initSubObjectChangeListening(); }

  @Override
  public void restoreState(Object absReplacePlaceholder) throws ObjectStreamException {
    // Rebuilds the reference from the saved ids; its block size of -1 means a freshly created list
    // will use the default block size.
    SequenceClusterListImplValue value = (SequenceClusterListImplValue)absReplacePlaceholder;
    super.restoreStateClcObject(value);
    clusters   = new ClustersReference(value.clustersUniqueId, value.clustersId);
    statistics = (ClusterContainer)value.statistics;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    SequenceClusterListImplValue value = new SequenceClusterListImplValue();
    super.writeReplaceClcObject(value);
    // Only the reference ids go into the saved value; the clusters themselves are not copied here.
    value.clustersId     = clusters.getId();
    value.clustersUniqueId = clusters.getUniqueId();
    value.statistics     = statistics;
    return value;
  }
  
  
  /**
   * Inner class, so each reference is bound to its owning list object and to that object's
   * statistics.
   */
  private final class ClustersReference extends LazyReference<ClcObjectIoList<ClcObject>> {
    
    private static final long serialVersionUID = 1L;
    
    private final int blockSize;

    ClustersReference(int blockSize) {
      super (SequenceClusterListImpl.this, getNewUniqueId());
      this.blockSize = blockSize;
    }

    ClustersReference(String uniqueId, int id) {
      super(SequenceClusterListImpl.this, uniqueId);
      // A reference restored from storage gets its saved id set at once, and its block size marks
      // it as unsized.
      setId(id);
      blockSize = -1;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ClcObjectIoList<ClcObject> createObject() {
      
      ClcObjectIoList<ClcObject> result;
      if (0 < blockSize)
        result = new ClcObjectIoList<ClcObject>(SequenceClusterListImpl.this, null, blockSize);
      else
        result = new ClcObjectIoList<ClcObject>(SequenceClusterListImpl.this, null);
      // The statistics listener is attached here as well as on every checkout.
      result.setBlockChangeListener(statistics);
      return result;
    } 
    
    @Override
    public synchronized void setContextOn(ClcObjectIoList<ClcObject> clustersList) throws PersistenceExceptionUnchecked {
      // Context and listener are set on the list the reference hands back, so a list loaded from
      // storage still reports block changes to statistics.
      clustersList.setTransientContext(SequenceClusterListImpl.this, null);
      clustersList.setBlockChangeListener(statistics);
    }
    
    @Override
    public ClcObjectIoList<ClcObject> checkOut() {
      ClcObjectIoList<ClcObject> result = super.checkOut();
      // Context and listener are re-set on every checkout, whether the list was newly created or
      // loaded.
      result.setTransientContext(SequenceClusterListImpl.this, null);
      result.setBlockChangeListener(statistics);
      return result;
    }
  }

  @SuppressWarnings("unchecked")
  void addData(List<? extends ClcObject> list) {
    ClcObjectIoList<ClcObject> clusterList = checkOutClusterList();
    
    for (ClcObject cluster : list) {
      cluster.getObjectHolder().setContainerObject(this, cluster, false);
    }
    
    clusterList.addAll(list);
    clusters.checkIn(clusterList);
    
  }
}
