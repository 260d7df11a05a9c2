/*
 * Keeps a list of clusters behind a lazily loaded reference, where each entry is either an
 * assembly cluster or a plain Sequence that stands for an empty cluster, and keeps a statistics
 * object that supplies counts, per-index digests and typed views of that list. Nearly every
 * accessor checks the list out first, because each checkout re-attaches this object as the list's
 * context and re-registers the statistics as its block-change listener before any statistics are
 * read. The read-mapping and basic-sequence views are anonymous classes built over the checked-out
 * list. Cloning, a value object for serialization and a change listener that checks the list back
 * in cover persistence.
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

class SequenceClusterListImpl extends AbstractClcObject implements SequenceClusterList, Replaceable,
        LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable {

    /**
     * Fixed byte estimate for this object itself; only the statistics are added to it, since the
     * clusters sit behind a lazy reference.
     */
    private static final int BASE_SIZE = 100;

    /**
     * Lazy reference to the stored cluster list; restoreState replaces it with one rebuilt from
     * stored ids.
     */
    private ClustersReference clusters;

    /**
     * Shared with every list instance the reference hands out, as its block-change listener, so
     * the counts and digests follow edits to the list.
     */
    private SequenceClusterListStatistics statistics;

    /**
     * A blockSize of 0 or less makes the reference create its list with the default block size.
     */
    SequenceClusterListImpl(final boolean isDeNovoResult, final int blockSize) {
        statistics = new SequenceClusterListStatisticsImpl(isDeNovoResult);
        clusters = new ClustersReference(blockSize);

        initSubObjectChangeListening();
    }

    @Override
    public String getTypeName() {
        return "Read Mapping List";
    }

    private void initSubObjectChangeListening() {
        addClcObjectListener(new ClcObjectListenerAdapter() {
            @Override
            public void objectChanged(final ClcObject o) {
                // Only a reference that already carries a nonzero id is checked out and back in
                // when this object changes; a fresh reference with id 0 is left untouched.
                if (0 != clusters.getId()) {
                    clusters.checkIn(clusters.checkOut());
                }
            }
        });
    }

    @Override
    public ReadMapping asSequenceMapping() {
        return new ReadMapping() {

            // Shadows the outer clusters reference, so inside this view clusters means the
            // unmodifiable list taken from getAllClusters when the view was built.
            private List<ClcObject> clusters = getAllClusters();

            @Override
            public int size() {
                return clusters.size();
            }

            @Override
            public ReadMappingObject getObject() {
                return SequenceClusterListImpl.this;
            }

            @Override
            public boolean isBasedOnPairedData() {
                // A positive paired-end count in the statistics settles it at once; otherwise each
                // cluster that is itself a read mapping is asked in turn.
                if (0 < statistics.getPairedEndCount()) {
                    return true;
                }
                // clusters that are read mappings themselves may know about paired data
                for (ClcObject cluster : clusters) {
                    if (cluster instanceof ReadMappingObject
                            && ((ReadMappingObject) cluster).asSequenceMapping().isBasedOnPairedData()) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public long getReadCount() {
                final BasicSequenceAccessor bsa = getBasicSequenceAccessor();
                // Paired reads count twice and single reads once, so 10 groups of 2 plus 5 groups
                // of 1 give 2*10 + 5 = 25.
                return (int) (
                        2 * bsa.getGroupedBasicSequenceCount(
                                SequenceType.REGULAR,
                                2)
                                + bsa.getGroupedBasicSequenceCount(

                                SequenceType.REGULAR,
                                1));

            }

            @Override
            public boolean isDeNovo() {
                return isDeNovoResult();
            }

            @Override
            public SymbolSource getMainSequence(int index) {
                checkIndex(index);
                final ClcObject cluster = clusters.get(index);
                // An empty cluster is a Sequence and serves as its own main sequence; every other
                // entry is taken to be an AssemblySequenceCluster.
                return cluster instanceof Sequence ? (Sequence) cluster : ((AssemblySequenceCluster) cluster).getMainSequence();
            }

            @Override
            public MatchList getMatchList(int index) {
                checkIndex(index);
                final ClcObject cluster = clusters.get(index);
                // Empty clusters carry no matches, so they yield null here.
                return cluster instanceof MatchList ? (MatchList) cluster : null;
            }

            @Override
            public Chromosome getChromosome(int index) {
                checkIndex(index);
                // Relies on the statistics digests being indexed in the same order as the cluster
                // list.
                return statistics.getDigest(index).asChromosome();
            }

            @Override
            public ClcObject getObject(final int index) {
                checkIndex(index);
                return clusters.get(index);
            }

            private void checkIndex(int index) {
                final int n = clusters.size();
                // Valid indices run from 0 to n - 1; with an empty list, every index throws.
                if ((0 > index) || (n <= index)) {
                    throw new IndexOutOfBoundsException("Index " + index + " is out of bounds [0.." + n + "[");
                }
            }
        };
    }

    @Override
    public final List<ClcObject> getContainedObjects() {
        // Read-only wrapper over the checked-out list, so callers cannot add or remove clusters
        // through it.
        return Collections.unmodifiableList(checkOutClusterList());
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        // The cluster reference is the only lazy child, which is why the eager list below is
        // empty.
        return Collections.singletonList((LazyReference<?>) clusters);
    }

    @Override
    public List<ClcObject> getEagerContainedObjects() {
        return Collections.emptyList();
    }

    @Override
    public void effectEagerToLazyTransition() {
        // Nothing to do here; all children are lazy
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // Clusters are not counted, since they are loaded and sized through the lazy reference.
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
        // The checkout is done only for its side effect: the list is loaded and the statistics are
        // registered on it before the table model reads them.
        checkOutClusterList();
        return new SequenceClusterListTableModel(statistics);
    }

    @Override
    public int size() {
        // The count comes from the list itself, not from the statistics.
        return clusters.checkOut().size();
    }

    @Override
    public boolean isDeNovoResult() {
        checkOutClusterList();
        return statistics.isDeNovoResult();
    }

    @Override
    public final List<AssemblySequenceCluster> getClusters() {
        // The first checkout makes sure the statistics are hooked to the loaded list; the second
        // supplies the list that gets split into the non-empty view.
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

    /**
     * One entry per cluster, taken from the main length in each statistics digest; size() checks
     * the list out once more.
     */
    public int[] getMainSequenceLengths() {
        checkOutClusterList();
        final int[] result = new int[size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = statistics.getDigest(i).mainLength;
        }
        return result;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        checkOutClusterList();
        final SequenceClusterListImpl other = (SequenceClusterListImpl) o;
        // Differing statistics rule out a match early, before any clusters are compared.
        if (!this.statistics.equals(other.statistics)) {
            return false;
        }
        final IoList<ClcObject> children1 = checkOutClusterList();
        final IoList<ClcObject> children2 = other.checkOutClusterList();
        if (children1.size() != children2.size()) {
            return false;
        }
        // Equal to both list sizes here, since unequal sizes have already returned false.
        final int n = size();
        for (int i = 0; i < n; i++) {
            if (!children1.get(i).sameContentsAs(children2.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public BasicSequenceAccessor getBasicSequenceAccessor() {
        return new AbstractBasicSequenceAccessor() {

            final IoList<ClcObject> clusters = checkOutClusterList();
            // Each cluster gives one special sequence, and when the result is not de novo each
            // non-empty cluster gives one more; for example, 10 clusters with 3 empty give 10 + 7
            // = 17, or 10 if de novo.
            final int specialSequenceCount = clusters.size() + (isDeNovoResult() ? 0 : clusters.size() - statistics.getEmptyClusterCount());

            @Override
            public BasicSequenceAccessible getBasicSequenceAccessible() {
                return SequenceClusterListImpl.this;
            }

            @Override
            public long getBasicSequenceCount(final SequenceType type) {
                switch (type) {
                    case ALL:
                        // ALL is the special sequences plus the regular matches; with 17 special
                        // and 100 matches that is 117.
                        return specialSequenceCount + statistics.getMatchCount();
                    case REGULAR:
                        return statistics.getMatchCount();
                    case SPECIAL:
                        return specialSequenceCount;
                    default:
                        throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            @Override
            public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type) {
                // Clusters are mapped one at a time to their own accessor's iterator and the
                // results flattened, so every cluster must be BasicSequenceAccessible.
                return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new Mapper<ClcObject, Iterator<BasicSequence>>() {
                    @Override
                    public Iterator<BasicSequence> getMappingOf(final ClcObject cluster) {
                        // skip empty clusters when looking for regular sequences
                        if (type == SequenceType.REGULAR && cluster instanceof Sequence) {
                            return IteratorTools.getEmptyIterator();
                        }
                        return ((BasicSequenceAccessible) cluster).getBasicSequenceAccessor().getBasicSequenceIterator(type);
                    }
                }));
            }

            @Override
            public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
                return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new Mapper<ClcObject, Iterator<Sequence>>() {
                    @Override
                    public Iterator<Sequence> getMappingOf(final ClcObject cluster) {
                        // skip empty clusters when looking for regular sequences
                        if (type == SequenceType.REGULAR && cluster instanceof Sequence) {
                            return IteratorTools.getEmptyIterator();
                        }
                        return ((BasicSequenceAccessible) cluster).getBasicSequenceAccessor().getSequenceIterator(type);
                    }
                }));
            }

            @Override
            public boolean knowsGroupedBasicSequenceCounts() {
                // Grouped counts are reliable only when the statistics know the paired-end count.
                return statistics.knowsPairedEndCount();
            }

            @Override
            public long getGroupedBasicSequenceCount(final SequenceType type, final int groupSize) {
                // Only groups of one or two are recognised; any other size counts as zero.
                if (1 > groupSize || 2 < groupSize) {
                    return 0;
                }
                switch (type) {
                    case ALL:
                        // With 17 special sequences, 100 matches and a paired-end count of 20,
                        // group size 1 gives 17 + 100 - 20 = 97 and group size 2 gives 20.
                        return groupSize == 1 ? specialSequenceCount + statistics.getMatchCount() - statistics.getPairedEndCount() : statistics.getPairedEndCount();
                    case REGULAR:
                        return groupSize == 1 ? statistics.getMatchCount() - statistics.getPairedEndCount() : statistics.getPairedEndCount();
                    case SPECIAL:
                        // Special sequences are never grouped, so group size 2 always yields 0 for
                        // them.
                        return groupSize == 1 ? specialSequenceCount : 0;
                    default:
                        throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            @Override
            public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type) {
                return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new Mapper<ClcObject, Iterator<BasicSequenceGroup>>() {
                    @Override
                    public Iterator<BasicSequenceGroup> getMappingOf(final ClcObject cluster) {
                        // skip empty clusters when looking for regular sequences
                        if (type == SequenceType.REGULAR && cluster instanceof Sequence) {
                            return IteratorTools.getEmptyIterator();
                        }
                        return ((BasicSequenceAccessible) cluster).getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
                    }
                }));
            }
        };
    }

    @Override
    public boolean acceptsChildHistories() {
        return false;
    }

    /**
     * Every call goes through ClustersReference.checkOut, which resets the transient context and
     * the statistics listener on the returned list.
     */
    private ClcObjectIoList<ClcObject> checkOutClusterList() {
        return clusters.checkOut();
    }

    @Override
    protected ClcObject createObjectInner() {
        final ClcObjectIoList<ClcObject> origClusters = checkOutClusterList();
        // The clone keeps the de novo flag and the block size of the source list; its constructor
        // also gives it a fresh reference and new statistics.
        final SequenceClusterListImpl clone = new SequenceClusterListImpl(isDeNovoResult(), origClusters.getMaxBlockSize());
        // Copying fields and filling the clone's list happen between startNoUndoBlock and
        // endNoUndoBlock.
        clone.startNoUndoBlock();
        super.copyFields(clone);

        final ClcObjectIoList<ClcObject> cloneClusters = clone.checkOutClusterList();
        final Iterator<ClcObject> cloningIterator = new Iterator<ClcObject>() {
            private final Iterator<ClcObject> inner = origClusters.iterator();

            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public ClcObject next() {
                // Each cluster is cloned only when replace pulls it, and the clone's cluster is
                // attached to the new list as its container.
                final ClcObject clonedCluster = inner.next().createObject();
                clonedCluster.getObjectHolder().setContainerObject(clone, clonedCluster, false);
                return clonedCluster;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        // Fills the clone's freshly created list from the cloning iterator.
        cloneClusters.replace(0, 0, origClusters.size(), cloningIterator, null);
        // Checks the filled list back into the clone's own reference.
        clone.clusters.checkIn(cloneClusters);

        clone.endNoUndoBlock();
        return clone;
    }

    /**
     * Used for deserialization: clusters and statistics stay null until restoreState sets them.
     */
    SequenceClusterListImpl() {
        initSubObjectChangeListening();
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        final SequenceClusterListImplValue value = (SequenceClusterListImplValue) o;
        super.restoreStateClcObject(value);
        // The rebuilt reference has block size -1, so a list created through it uses the default
        // block size.
        this.clusters = new ClustersReference(value.clustersUniqueId, value.clustersId);
        this.statistics = (SequenceClusterListStatistics) value.statistics;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SequenceClusterListImplValue value = new SequenceClusterListImplValue();
        super.writeReplaceClcObject(value);
        // The clusters are written only as the reference's id and unique id; the list is reloaded
        // through those.
        value.clustersId = clusters.getId();
        value.clustersUniqueId = clusters.getUniqueId();
        value.statistics = statistics;
        return value;
    }

    /**
     * Every way of getting the list (createObject, setContextOn and checkOut) sets the outer
     * object as its context and the statistics as its block-change listener, so the statistics
     * follow whichever list instance is in use.
     */
    private final class ClustersReference extends LazyReference<ClcObjectIoList<ClcObject>> {

        private static final long serialVersionUID = 1L;

        /**
         * Any value of 0 or less takes the default path in createObject.
         */
        private final int blockSize; // -1 means the list's default block size is used

        ClustersReference(int blockSize) {
            // A new reference gets a fresh unique id, and its id is left unset.
            super(SequenceClusterListImpl.this, LazyReference.getNewUniqueId());
            this.blockSize = blockSize;
        }

        ClustersReference(String uniqueId, int id) {
            super(SequenceClusterListImpl.this, uniqueId);
            setId(id);
            this.blockSize = -1;
        }

        @Override
        public ClcObjectIoList<ClcObject> createObject() {
            final ClcObjectIoList<ClcObject> result;
            if (0 < blockSize) {
                result = new ClcObjectIoList<ClcObject>(SequenceClusterListImpl.this, null, blockSize);
            } else {
                result = new ClcObjectIoList<ClcObject>(SequenceClusterListImpl.this, null);
            }
            // Statistics are read when the list is created rather than when the reference is
            // built, so restoreState can assign them after creating the reference.
            result.setBlockChangeListener(statistics);
            return result;
        }

        @Override
        public synchronized void setContextOn(ClcObjectIoList<ClcObject> object) throws PersistenceExceptionUnchecked {
            object.setTransientContext(SequenceClusterListImpl.this, null);
            object.setBlockChangeListener(statistics);
        }

        @Override
        public ClcObjectIoList<ClcObject> checkOut() {
            final ClcObjectIoList<ClcObject> list = super.checkOut();
            list.setTransientContext(SequenceClusterListImpl.this, null);
            list.setBlockChangeListener(statistics);
            return list;
        }
    }

    /**
     * Adds the given clusters to this list, making this list their container,
     * and checks the updated cluster list back in.
     * 
     * @param buffer the clusters to add
     */
    void addData(final List<? extends ClcObject> buffer) {
        // Checking out also registers the statistics as the list's block listener before the
        // clusters are added.
        final ClcObjectIoList<ClcObject> list = checkOutClusterList();
        for (ClcObject o : buffer) {
            o.getObjectHolder().setContainerObject(this, o, false);
        }
        list.addAll(buffer);
        // Checking the list back in is what stores the additions in the reference.
        clusters.checkIn(list);
    }

}
