/*
 * Holds assembly sequence clusters behind a lazy reference, together with one summary record per
 * cluster and cached statistics. Cluster access goes through checking the list out and, after
 * changes, checking it back in; a listener also checks the list in after any object change once
 * the reference has a non-zero id. Records are made as clusters are added, or rebuilt on first
 * access from an old-format map by matching each cluster's local id. State is always written as
 * MultiContigTableValue2 and can be restored from it or from two older value types, of which only
 * MultiContigTableValue2 carries statistics; while statistics are null, queries compute their
 * answers from the clusters.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.MultiContigTableValue;
import com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue2;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Table of MultiContigTableRecords.
 * 
 * @see com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableRecord
 */

@Deprecated
public final class MultiContigTable extends AbstractClcObject implements MultiContigTableIF, Replaceable, LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable {

    /**
     * Batch size used when clusters are added through the builder.
     */
    public static final int BLOCK_SIZE = 50;

    /**
     * Lazy reference to the cluster list; restoreState replaces it with one built from the saved
     * ids.
     */
    MultiContigLazyReference mcLazyList;

    /**
     * One record per cluster, kept in the same index order as the cluster list; null until first
     * needed or restored.
     */
    List<MultiContigTableRecord> records;

    /**
     * Null after restoring from the two older formats, which makes isDeNovoResult and
     * getMainSequenceLengths compute from the clusters.
     */
    MultiContigStatistics statistics = new MultiContigStatistics();

    /**
     * Records restored from the old value format, keyed by the local id of their cluster. They are turned into the record list on first access.
     */

    private transient Map<String, MultiContigTableRecord> oldRecords;

    /**
     * Create a new empty list of mappings
     */

    public MultiContigTable() {
        // Each new table gets a fresh unique id for its cluster list.
        mcLazyList = new MultiContigLazyReference(this, LazyReference.getNewUniqueId());
        addClcObjectListener(new ClcObjectListenerAdapter() {
            @Override
            public void objectChanged(ClcObject o) {
                // Check the cluster list back in after any change once it has an id
                if (mcLazyList.getId() != 0) {
                    // Skipped while the reference id is still 0.
                    mcLazyList.checkIn(mcLazyList.checkOut());
                }
            }
        });

    }

    public ReadMapping asSequenceMapping() {
        return new MultiContigReadMapping(this);
    }

    public int size() {
        // Counts clusters in the checked-out list, not records.
        return checkOutClusterList().size();
    }

    public boolean isDeNovoResult() {
        if (statistics != null) {
            // With statistics, a table whose consensus count is zero counts as de novo.
            return statistics.getConsensusCount() == 0;
        } else {
            // Without statistics only the first cluster is checked: an empty list, or a first
            // cluster without a consensus, counts as de novo.
            List<AssemblySequenceCluster> clus = getClusters();
            return clus.isEmpty() || clus.get(0).getConsensus() == null;
        }
    }

    public int[] getMainSequenceLengths() {
        if (statistics != null) {
            return statistics.getMainLengths();
        } else {
            // Example: two clusters whose main sequences have lengths 1200 and 800 give {1200,
            // 800}, in cluster order.
            List<AssemblySequenceCluster> clusters = checkOutClusterList();
            int[] mainLengths = new int[clusters.size()];
            int i = 0;
            for (AssemblySequenceCluster cluster : clusters) {
                mainLengths[i++] = cluster.getMainSequence().getLength();
            }
            return mainLengths;
        }
    }

    public BasicSequenceAccessor getBasicSequenceAccessor() {
        return new MultiContigBasicSequenceAccessor(this);
    }

    public boolean acceptsChildHistories() {
        return false;
    }

    private ClcObjectIoList<AssemblySequenceCluster> checkOutClusterList() {
        return mcLazyList.checkOut();
    }

    private List<MultiContigTableRecord> getRecords() {
        // Three cases: nothing restored gives an empty list, an already built list is returned as
        // is, and an old-format map is turned into a list.
        if (records == null && oldRecords == null) {
            records = new ArrayList<MultiContigTableRecord>();
        } else if (records == null) {
            // The order comes from the cluster list, with each cluster's local id used to look up
            // its record in the map.
            records = new ArrayList<MultiContigTableRecord>(oldRecords.size());
            List<AssemblySequenceCluster> clusters = checkOutClusterList();
            for (int i = 0, n = clusters.size(); i < n; i++) {
                SequenceCluster sc = clusters.get(i);
                String id = sc.getLocalId();
                MultiContigTableRecord rec = oldRecords.get(id);
                // The record's name is refreshed from its cluster while converting.
                rec.updateName(sc);
                records.add(rec);

            }
            // Dropping the map makes the conversion run only once.
            oldRecords = null;
        }
        return records;
    }

    /**
     * Add the clusters to this object and update the record list accordingly
     */
    public void addClusters(List<AssemblySequenceCluster> clusters, boolean inHolder, Activity a) throws InterruptedException {
        // The list is checked out once, appended to after every cluster has been attached, and
        // then checked back in.
        ClcObjectIoList<AssemblySequenceCluster> clusterlist = checkOutClusterList();
        int child = 0;
        // Held as a double so the progress is a fraction; with 4 clusters it reports 0, 0.25, 0.5
        // and 0.75.
        double N = (double) clusters.size();
        List<MultiContigTableRecord> rlist = getRecords();

        for (SequenceCluster sc : clusters) {
            try {
                // inHolder chooses whether the container is set through the cluster's object
                // holder or on the cluster directly.
                if (inHolder) {
                    sc.getObjectHolder().setContainerObject(this, sc, false);
                } else {
                    sc.setContainerObject(this);
                }
            } catch (InterruptedException e) {

                throw e;
            }
            // A record is appended per cluster in the same order, keeping records and clusters
            // aligned.
            rlist.add(new MultiContigTableRecord(sc));
            if (a != null) {
                a.checkStop();
                a.setProgress(child++ / N);
            }
        }
        clusterlist.addAll(clusters);
        mcLazyList.checkIn(clusterlist);

    }

    @Override
    protected ClcObject createObjectInner() {
        final MultiContigTable copy = new MultiContigTable();
        // The copy is built with undo suspended until the block ends just before it is returned.
        copy.startNoUndoBlock();

        super.copyFields(copy);

        final ClcObjectIoList<AssemblySequenceCluster> origClusters = checkOutClusterList();
        final ClcObjectIoList<AssemblySequenceCluster> newClusters = copy.checkOutClusterList();

        // Clusters are copied one at a time as the iterator is consumed, and each copy's holder is
        // pointed at the new table rather than this one.
        Iterator<AssemblySequenceCluster> it = new Iterator<AssemblySequenceCluster>() {
            Iterator<AssemblySequenceCluster> inner = origClusters.iterator();

            public boolean hasNext() {
                return inner.hasNext();
            }

            public AssemblySequenceCluster next() {
                AssemblySequenceCluster c = inner.next();
                ClcObject copiedCluster = c.createObject();
                AssemblySequenceCluster c2 = (AssemblySequenceCluster) copiedCluster;
                c2.getObjectHolder().setContainerObject(copy, copiedCluster, false);
                return c2;

            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };

        // Fills the copy's empty list with origClusters.size() cluster copies drawn from the
        // iterator, then checks that list in.
        newClusters.replace(0, 0, origClusters.size(), it, null);
        copy.mcLazyList.checkIn(newClusters);

        List<MultiContigTableRecord> r = getRecords();
        copy.records = new ArrayList<MultiContigTableRecord>(r.size());
        // Each record is copied through the record copy constructor, so the two tables do not
        // share record objects.
        for (int i = 0, n = r.size(); i < n; i++) {
            copy.records.add(new MultiContigTableRecord(r.get(i)));
        }

        // The history entry refers back to this table, and the copy is marked dirty.
        HistoryEntry here = new HistoryEntry("Created a copy");
        here.addReferredObject(this);
        copy.addHistory(here);
        copy.setDirty(true);

        copy.endNoUndoBlock();
        return copy;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // The oldest format stores the cluster list id as a string, and its records as a map keyed
        // by local cluster id that getRecords converts later.
        if (value instanceof MultiContigTableValue) {
            MultiContigTableValue restore = (MultiContigTableValue) value;
            super.restoreStateClcObject(restore);
            mcLazyList = new MultiContigLazyReference(this, restore.uniqueId);
            mcLazyList.setId(Integer.parseInt(restore.id));
            oldRecords = restore.recordmap;
            statistics = null;
        } else if (value instanceof com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue) {
            // The intermediate format already stores records as a list but has no statistics.
            com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue restore = (com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue) value;
            super.restoreStateClcObject(restore);
            mcLazyList = new MultiContigLazyReference(this, restore.clustersUniqueId);
            mcLazyList.setId(restore.clustersId);
            records = restore.records;
            statistics = null;
        } else {
            // Any other value is cast to MultiContigTableValue2, the only restored format that
            // includes statistics.
            MultiContigTableValue2 restore = (MultiContigTableValue2) value;
            super.restoreStateClcObject(restore);
            mcLazyList = new MultiContigLazyReference(this, restore.clustersUniqueId);
            mcLazyList.setId(restore.clustersId);
            records = restore.records;
            statistics = (MultiContigStatistics) restore.statistics;
        }

    }

    /**
     * Always writes the newest format; calling getRecords first turns any old-format map into the
     * record list being saved.
     */
    public Object writeReplace() throws ObjectStreamException {

        MultiContigTableValue2 v = new MultiContigTableValue2();
        super.writeReplaceClcObject(v);
        v.clustersId = mcLazyList.getId();
        v.clustersUniqueId = mcLazyList.getUniqueId();
        v.records = getRecords();
        v.statistics = statistics;
        return v;
    }

    public List<LazyReference<?>> getLazyChildren() {
        // The cluster list is the table's only lazy child.
        return Collections.<LazyReference<?>> singletonList(mcLazyList);
    }

    public final List<ClcObject> getContainedObjects() {
        // Read-only views over the checked-out cluster list.
        return Collections.<ClcObject> unmodifiableList(checkOutClusterList());
    }

    public final List<AssemblySequenceCluster> getClusters() {
        return Collections.unmodifiableList(checkOutClusterList());
    }

    public AssemblySequenceCluster getObservedCluster(final int i) {
        // Attaches the record at the same index as a listener on the cluster, which relies on
        // records and clusters being in the same order.
        AssemblySequenceCluster r = checkOutClusterList().get(i);
        getRecords().get(i).attachListener(r);
        return r;
    }

    /**
     * @param i
     *            position in cluster list
     * @return record in i'th position
     */
    public MultiContigTableRecord getRecord(final int i) {
        return getRecords().get(i);
    }

    public int getRecordCount() {
        return getRecords().size();
    }

    public int getEstimatedSizeInBytes() {
        // A fixed estimate of 50 bytes plus 50 per record in whichever form is loaded, so 10
        // records give 550; it does not force old records to be converted.
        int size = 50;
        if (records != null) {
            size += 50 * records.size();
        }
        if (oldRecords != null) {
            size += 50 * oldRecords.size();
        }
        return size;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTable";
    }

    public void effectEagerToLazyTransition() {

    }

    public List<ClcObject> getEagerContainedObjects() {
        return Collections.emptyList();
    }

    public MultiContigTableIF.TableType getTableType(){
    	// Decided from the first record alone, so at least one record is needed: a null or empty
    	// reference name means de novo, anything else means reference assembly.
    	if (getRecord(0).getReferenceName() == null || getRecord(0).getReferenceName().equals("")){
    		return TableType.NOVO_ASSEMBLY;
    	} else {
    		return TableType.REFERENCE_ASSEMBY;
    	}
    }
    
    public String getTypeName() {

        return "Read Mapping List";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/multicontig.png");
    }

    public List<Sequence> getEmptyClusters() {
        // The table never reports empty clusters.
        return Collections.emptyList();
    }

    public List<ClcObject> getAllClusters() {
        return CollectionTools.upcastUnmodifiableList(checkOutClusterList());
    }

	@Override
	public MultiContigTableBaseTableModel getTableModel() {
		// A new model is made on each call, and it reads the table type when it is built.
		return new MultiContigTableBaseTableModel(this);
	}
}
