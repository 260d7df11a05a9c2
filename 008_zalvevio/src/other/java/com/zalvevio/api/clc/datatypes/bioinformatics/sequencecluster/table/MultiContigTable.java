/*
 * MultiContigTable is a deprecated data object that holds a lazily loaded list of assembly
 * clusters together with a parallel list of per-cluster table records and optional aggregate
 * statistics. The cluster list is obtained with checkOut on the lazy reference and written back
 * with checkIn. addClusters extends the records and the clusters in step. getRecords builds the
 * record list on demand, including rebuilding it in cluster order from an id-keyed map when the
 * table was restored from the oldest serialized form. Counts and lengths prefer the statistics and
 * fall back to walking clusters or records. writeReplace always emits the newest value form, while
 * restoreState accepts three forms, and only the newest of them carries statistics.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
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

@Deprecated
public final class MultiContigTable extends AbstractClcObject implements MultiContigTableIF, Replaceable, LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable {
    public static final int BLOCK_SIZE = 50;
    /**
     * Lazy reference to the cluster list; methods check the list out to read it and check it back
     * in after changing it.
     */
    MultiContigLazyReference mcLazyList;
    /**
     * Index-aligned with the cluster list: getObservedCluster and getRecord assume record i
     * belongs to cluster i.
     */
    List<MultiContigTableRecord> records;
    /**
     * New tables start with an empty statistics object; restoreState sets it to null for the two
     * older state forms, which sends callers to the computed fallbacks.
     */
    MultiContigStatistics statistics = new com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigStatistics();
    /**
     * Set only by restoring the oldest state form, keyed by cluster id; getRecords consumes it and
     * sets it back to null.
     */
    private transient Map<String, MultiContigTableRecord> oldRecords;
    public static boolean guardFlag;
    private static final String ICON_NAME;
    private static final String TYPE_NAME;
    private static final String CLASS_KEY;
    private static final String HISTORY_DESCRIPTION;

    public MultiContigTable() {
        // Each new table gets a fresh unique id for its cluster reference.
        mcLazyList = new MultiContigLazyReference(this, LazyReference.getNewUniqueId());

        // On any change to this object, the current cluster list is checked out and checked back
        // in, unless the reference id is 0.
        addClcObjectListener(new ClcObjectListenerAdapter() {
            public void objectChanged(ClcObject gbRecord1) {
                boolean flag = MultiContigTable.guardFlag;
                MultiContigLazyReference multiContigTable = mcLazyList;
                if (!flag) {
                    if (multiContigTable.getId() == 0) {
                        return;
                    }
                    multiContigTable = mcLazyList;
                }
                multiContigTable.checkIn(mcLazyList.checkOut());

            }
        });
    }

    public int size() {
        return checkOutClusterList().size();
    }

    /**
     * With statistics, the result is true exactly when the consensus count is 0, so 0 gives true
     * and 4 gives false. Without statistics, it is true when there are no clusters or when the
     * first cluster has no consensus.
     */
    public boolean isDeNovoResult() {
        boolean flag = MultiContigTable.guardFlag;
        MultiContigTable parameterData = this;
        if (!flag) {
            if (parameterData.statistics != null) {
                int itemsArray = this.statistics.getConsensusCount();
                if (!flag) {
                    itemsArray = itemsArray == 0 ? 1 : 0;
                }
                return itemsArray != 0;
            }
            parameterData = this;
        }
        boolean varId = parameterData.getClusters().isEmpty();
        if (!flag) {
            varId = varId || ((AssemblySequenceCluster) this.getClusters().get(0)).getConsensus() == null;
        }
        return varId;
    }

    /**
     * The statistics' lengths are returned when present. Otherwise the array is sized to the
     * cluster list and filled with each cluster's main sequence length in list order.
     */
    public int[] getMainSequenceLengths() {
        boolean flag = MultiContigTable.guardFlag;
        MultiContigTable parameterData = this;
        if (!flag) {
            if (parameterData.statistics != null) {
                return this.statistics.getMainLengths();
            }
            parameterData = this;
        }
        IoList list = parameterData.checkOutClusterList();
        int[] anInt = new int[list.size()];
        int itemsArray = 0;
        int[] nodeNameList;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            AssemblySequenceCluster s = (AssemblySequenceCluster) iterator.next();
            nodeNameList = anInt;
            if (flag) {
                break;
            }
            nodeNameList[itemsArray++] = s.getMainSequence().getLength();
            if (flag) {
                break;
            }
        }

        nodeNameList = anInt;
        return nodeNameList;
    }

    public BasicSequenceAccessor getBasicSequenceAccessor() {
        return new MultiContigTableAccessor(this);
    }

    public boolean acceptsChildHistories() {
        return false;
    }

    /**
     * Every caller checks out the list anew rather than caching it.
     */
    private ClcObjectIoList<AssemblySequenceCluster> checkOutClusterList() {
        return mcLazyList.checkOut();
    }

    /**
     * Returns the record list, creating it on first use. If neither records nor oldRecords exists,
     * an empty list is created and kept. If only oldRecords exists, the list is rebuilt from the
     * map below.
     */
    private List<MultiContigTableRecord> getRecords() {
        boolean flag = MultiContigTable.guardFlag;
        List data = records;
        if (!flag) {
            MultiContigTable parameterData;
            if (data == null) {
                parameterData = this;
                if (!flag) {
                    if (parameterData.oldRecords == null) {
                        this.records = new ArrayList<MultiContigTableRecord>();
                        if (!flag) {
                            List s = records;
                            return s;
                        }
                    }
                    parameterData = this;
                }
            } else {
                parameterData = this;
            }
            data = parameterData.records;
        }
        if (flag) {
            return data;
        } else {
            // Rebuild the record list from the old id-keyed map, in cluster order
            if (data == null) {
                // Capacity comes from the map, and the loop walks clusters in order so that the
                // rebuilt list lines up with the cluster list.
                this.records = new ArrayList<MultiContigTableRecord>(oldRecords.size());
                List oldid = checkOutClusterList();
                int i = 0;
                int oldparentRead = oldid.size();
                while (true) {
                    if (i < oldparentRead) {
                        SequenceCluster cameFromId = (SequenceCluster) oldid.get(i);
                        String parentId = cameFromId.getId();
                        // A cluster whose id is missing from the map yields null here, and
                        // updateName then throws NullPointerException.
                        MultiContigTableRecord parent = oldRecords.get(parentId);
                        // The record's name is refreshed from its cluster before it is stored.
                        parent.updateName(cameFromId);
                        records.add(parent);
                        i++;
                        if (flag) {
                            break;
                        }
                        if (!flag) {
                            continue;
                        }
                    }
                    // Dropping the map after the rebuild makes later calls return the rebuilt list
                    // directly.
                    oldRecords = null;
                    break;
                }
            }

            data = records;
            return data;
        }
    }

    /**
     * For each cluster, sets this table as its container, either through its object holder or
     * directly, and appends a matching record. The clusters themselves join the cluster list only
     * after the loop.
     */
    public void addClusters(List<AssemblySequenceCluster> clusters, boolean useObjectHolder, Activity activity) throws InterruptedException {
        boolean flag = MultiContigTable.guardFlag;
        ClcObjectIoList clusterList = checkOutClusterList();
        int done = 0;
        double total = clusters.size();
        List compare = getRecords();
        Iterator clusterIterator = clusters.iterator();
        Activity activity2;
        while (clusterIterator.hasNext()) {
            SequenceCluster cluster = (AssemblySequenceCluster) clusterIterator.next();
            // The object-holder route is used only when useObjectHolder is true; otherwise the
            // cluster is attached directly.
            if (!flag && useObjectHolder) {
                cluster.getObjectHolder().setContainerObject(this, cluster, false);
            } else {
                cluster.setContainerObject(this);
            }
            compare.add(new MultiContigTableRecord(cluster));
            activity2 = activity;
            if (flag) {
                break;
            }
            if (activity2 != null) {
                // checkStop may throw InterruptedException mid-loop. By then, records for earlier
                // clusters are already appended, but no cluster has been added to the list.
                activity.checkStop();
                activity2 = activity;
                // The post-increment reports progress before counting the current cluster, so 4
                // clusters report 0, 0.25, 0.5 and 0.75. The double total avoids integer division,
                // and an empty input never enters the loop.
                activity2.setProgress((double) (done++) / total);
            }
        }

        clusterList.addAll(clusters);
        // Checking the list back in stores the appended clusters in the lazy reference.
        mcLazyList.checkIn(clusterList);
    }

    @Override
    protected ClcObject createObjectInner() {
        boolean flag = MultiContigTable.guardFlag;
        final MultiContigTable copy = new MultiContigTable();
        // The copy is filled inside a no-undo block, closed at the end, so building it records no
        // undo steps.
        copy.startNoUndoBlock();
        super.copyFields(copy);
        final ClcObjectIoList sourceClusters = checkOutClusterList();

        final ClcObjectIoList copyClusters = copy.checkOutClusterList();

        // Each source cluster is copied with createObject and attached to the new table as it is
        // handed out. The copies are produced one at a time as the list consumes the iterator.
        Iterator clusterCopies = new Iterator<AssemblySequenceCluster>() {
            private final Iterator<AssemblySequenceCluster> inner = sourceClusters.iterator();

            public boolean hasNext() {
                return inner.hasNext();
            }

            public AssemblySequenceCluster next() {
                AssemblySequenceCluster cluster = (AssemblySequenceCluster) inner.next().createObject();
                cluster.getObjectHolder().setContainerObject(copy, cluster, false);
                return cluster;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };

        // The copying iterator and the source size are handed to the copy's initially empty
        // cluster list, which is then checked in.
        copyClusters.replace(0, 0, sourceClusters.size(), clusterCopies, null);
        copy.mcLazyList.checkIn(copyClusters);
        // getRecords is used rather than the field, so a table restored from the oldest form has
        // its records rebuilt before they are copied.
        List sourceRecords = getRecords();
        copy.records = new ArrayList<MultiContigTableRecord>(sourceRecords.size());
        int i = 0;

        for (int size = sourceRecords.size(); i < size; ++i) {
            // Each record is duplicated with its copy constructor, keeping the records aligned
            // with the copied clusters.
            copy.records.add(new MultiContigTableRecord((MultiContigTableRecord) sourceRecords.get(i)));
            if (flag) {
                AbstractDrawingNode.guardCounter = AbstractDrawingNode.guardCounter + 1;
                break;
            }
        }

        // The copy's history refers back to this table as its source, and the copy is marked
        // dirty.
        HistoryEntry entry = new HistoryEntry(HISTORY_DESCRIPTION);
        entry.addReferredObject(this);
        copy.addHistory(entry);
        copy.setDirty(true);
        copy.endNoUndoBlock();
        return copy;
    }

    /**
     * Accepts the table-package MultiContigTableValue (records without statistics),
     * MultiContigTableValue2 (records and statistics) and the sequencecluster-package
     * MultiContigTableValue (an id-keyed record map). Any other state fails with
     * ClassCastException at the MultiContigTableValue2 cast.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        if (!(state instanceof MultiContigTableValue)) {
            if (state instanceof com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue) {
                com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue value = (com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue) state;
                super.restoreStateClcObject(value);
                mcLazyList = new MultiContigLazyReference(this, value.clustersUniqueId);
                mcLazyList.setId(value.clustersId);
                records = value.records;
                statistics = null;
                return;
            }

            MultiContigTableValue2 value = (MultiContigTableValue2) state;
            super.restoreStateClcObject(value);
            mcLazyList = new MultiContigLazyReference(this, value.clustersUniqueId);
            mcLazyList.setId(value.clustersId);
            records = value.records;
            statistics = (MultiContigStatistics) value.statistics;
            return;
        }

        MultiContigTableValue value = (MultiContigTableValue) state;
        super.restoreStateClcObject(value);
        mcLazyList = new MultiContigLazyReference(this, value.uniqueId);
        // This oldest form stores the id as an int, so it is boxed for setId. Its record map goes
        // to oldRecords for getRecords to rebuild.
        mcLazyList.setId(new Integer(value.id));
        oldRecords = value.recordmap;
        statistics = null;
    }

    /**
     * Always writes the MultiContigTableValue2 form. Because getRecords rebuilds any pending
     * oldRecords map, only the record list is serialized.
     */
    public Object writeReplace() throws ObjectStreamException {
        MultiContigTableValue2 value = new MultiContigTableValue2();
        super.writeReplaceClcObject(value);
        value.clustersId = mcLazyList.getId();
        value.clustersUniqueId = mcLazyList.getUniqueId();
        value.records = getRecords();
        value.statistics = statistics;
        return value;
    }

    public List<LazyReference<?>> getLazyChildren() {
        return Collections.singletonList(mcLazyList);
    }

    public final List<ClcObject> getContainedObjects() {
        return Collections.<ClcObject>unmodifiableList(checkOutClusterList());
    }

    public final List<AssemblySequenceCluster> getClusters() {
        return Collections.unmodifiableList(checkOutClusterList());
    }

    public AssemblySequenceCluster getObservedCluster(int index) {
        // The cluster and the record at the same index are paired: the record is attached as a
        // listener on the cluster before the cluster is returned.
        AssemblySequenceCluster data = (AssemblySequenceCluster) checkOutClusterList().get(index);
        ((MultiContigTableRecord) getRecords().get(index)).attachListener(data);
        return data;
    }

    public MultiContigTableRecord getRecord(int presultItemValue) {
        return (MultiContigTableRecord) getRecords().get(presultItemValue);
    }

    public int getRecordCount() {
        return getRecords().size();
    }

    /**
     * The estimate is 50 bytes plus 50 per record and 50 per entry in the old map, so 10 records
     * and no map give 550.
     */
    public int getEstimatedSizeInBytes() {
        boolean flag = MultiContigTable.guardFlag;
        int sizeActualWidth = 50;
        MultiContigTable startIndex = this;
        if (!flag) {
            if (startIndex.records != null) {
                sizeActualWidth += 50 * this.records.size();
            }
            startIndex = this;
        }

        if (startIndex.oldRecords != null) {
            sizeActualWidth += 50 * this.oldRecords.size();
        }

        return sizeActualWidth;
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    public void effectEagerToLazyTransition() {
    }

    public List<ClcObject> getEagerContainedObjects() {
        return Collections.emptyList();
    }

    /**
     * Requires at least one record. A null or empty reference name on the first record means a de
     * novo assembly; any other name means a reference assembly.
     */
    public TableType getTableType() {
        String referenceName = getRecord(0).getReferenceName();
        if (!MultiContigTable.guardFlag) {
            if (referenceName == null) {
                return TableType.NOVO_ASSEMBLY;
            }
            referenceName = getRecord(0).getReferenceName();
        }
        return referenceName.equals("") ? TableType.NOVO_ASSEMBLY : TableType.REFERENCE_ASSEMBY;
    }

    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon(ICON_NAME);
    }

    /**
     * Always empty for this table.
     */
    public List<Sequence> getEmptyClusters() {
        return Collections.emptyList();
    }

    public List<ClcObject> getAllClusters() {
        // Read-only view of the checked-out clusters, typed as ClcObject.
        return CollectionTools.upcastUnmodifiableList(checkOutClusterList());
    }

    @Override
    public MultiContigTableBaseTableModel getTableModel() {
        return new MultiContigTableBaseTableModel(this);
    }

    static {
        ICON_NAME = decode("");
        TYPE_NAME = decode("");
        CLASS_KEY = decode("");
        HISTORY_DESCRIPTION = decode("");
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
