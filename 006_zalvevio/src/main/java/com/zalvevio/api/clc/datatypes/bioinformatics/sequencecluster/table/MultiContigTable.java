/*
 * Holds a table of assembly clusters in which the clusters sit behind a lazily loaded reference
 * and each row also has a MultiContigTableRecord at the same index. Counts and lengths come from a
 * MultiContigStatistics when one is present. Otherwise they are computed by walking the clusters
 * or records, which can load every cluster. asSequenceMapping and getBasicSequenceAccessor expose
 * the table through adapter objects built over the current cluster list. Serialization always
 * writes MultiContigTableValue2, while restoreState accepts three value formats. For the oldest
 * format, getRecords later turns a record map keyed by cluster local id into a list ordered like
 * the clusters.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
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
public final class MultiContigTable extends AbstractClcObject implements MultiContigTableIF, Replaceable,
		LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable {

	/**
	 * Used in getEstimatedSizeInBytes as a fixed cost for the table and for each record.
	 */
	public static final int BLOCK_SIZE = 50;

	/**
	 * Reference to the cluster list. checkOut returns the list and checkIn stores a changed one
	 * back.
	 */
	private MultiContigLazyReference mcLazyList;

	/**
	 * Row-aligned with the cluster list. It may be null until getRecords builds it.
	 */
	private List<MultiContigTableRecord> records;
	/**
	 * Null after restoring either of the two older formats. Every reader checks for that and falls
	 * back to walking clusters or records.
	 */
	MultiContigStatistics statistics = new MultiContigStatistics();

	// Only needed temporarily when restoring old datatypes
	private transient Map<String, MultiContigTableRecord> oldRecords;

	/**
	 * Each new table gets a fresh unique id for its cluster reference. The listener checks the
	 * list back in on every object change, but only once the reference id is nonzero.
	 */
	public MultiContigTable() {
		this.mcLazyList = new MultiContigLazyReference(this, LazyReference.getNewUniqueId());
		addClcObjectListener(new ClcObjectListenerAdapter() {
			public void objectChanged(ClcObject o) {
				if (mcLazyList.getId() != 0) {
					mcLazyList.checkIn(mcLazyList.checkOut());
				}
			}
		});
	}

	/**
	 * The cluster list is captured when the mapping is created, and every index check and lookup
	 * runs against that captured list.
	 */
	public ReadMapping asSequenceMapping() {
		return new ReadMapping() {
			private List<AssemblySequenceCluster> clusters = getClusters();

			public int size() {
				return clusters.size();
			}

			public ReadMappingObject getObject() {
				return MultiContigTable.this;
			}

			public boolean isDeNovo() {
				return isDeNovoResult();
			}

			public boolean isBasedOnPairedData() {
				for (AssemblySequenceCluster cluster : clusters) {
					if (cluster.asSequenceMapping().isBasedOnPairedData()) {
						return true;
					}
				}
				return false;
			}

			// With 10 pairs and 5 single reads the result is 2 * 10 + 5 = 25.
			public long getReadCount() {
				BasicSequenceAccessor bsa = getBasicSequenceAccessor();
				// Paired end reads are counted as two singles
				return (int) (2 * bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2)
						+ bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1));
			}

			public SymbolSource getMainSequence(int index) {
				checkIndex(index);
				return clusters.get(index).getMainSequence();
			}

			public MatchList getMatchList(int index) {
				checkIndex(index);
				return clusters.get(index);
			}

			public ClcObject getObject(int index) {
				checkIndex(index);
				return clusters.get(index);
			}

			// Reads the record at the same row, which relies on records staying aligned with
			// clusters.
			public Chromosome getChromosome(int index) {
				checkIndex(index);
				return getRecord(index).asChromosome();
			}

			// Valid indexes are 0 to n - 1 of the captured list. For example, with 3 clusters,
			// index 3 throws.
			private void checkIndex(int index) {
				int n = clusters.size();
				if (index < 0 || n <= index) {
					throw new IndexOutOfBoundsException("Index " + index + " is out of bounds [0.." + n + "[");
				}
			}
		};
	}

	public int size() {
		return checkOutClusterList().size();
	}

	/**
	 * With statistics, the result is de novo only when no cluster has a consensus. Without
	 * statistics, only the first cluster is checked, and an empty table also counts as de novo.
	 */
	public boolean isDeNovoResult() {
		if (statistics != null) {
			return statistics.getConsensusCount() == 0;
		} else {
			// May trigger lazy loading of all clusters
			return getClusters().isEmpty() || getClusters().get(0).getConsensus() == null;
		}
	}

	/**
	 * The fallback walks the whole cluster list in order, so its result follows cluster order.
	 */
	public int[] getMainSequenceLengths() {
		if (statistics != null) {
			return statistics.getMainLengths();
		}

		// May trigger lazy loading of all clusters
		IoList<AssemblySequenceCluster> clusters = checkOutClusterList();
		int[] result = new int[clusters.size()];
		int i = 0;
		for (AssemblySequenceCluster c : clusters) {
			result[i++] = c.getMainSequence().getLength();
		}
		return result;
	}

	/**
	 * The counts are fixed when the accessor is created. pairedEndCount is -1 without statistics,
	 * but it is read only in the branch where statistics exist.
	 */
	public BasicSequenceAccessor getBasicSequenceAccessor() {
		return new AbstractBasicSequenceAccessor() {
			private final IoList<AssemblySequenceCluster> clusters = mcLazyList.checkOut();
			private final long matchCount = statistics == null ? countMatches() : statistics.getMatchCount();
			private final long pairedEndCount = statistics == null ? -1 : statistics.getPairedEndCount();
			private final int consensusCount = statistics == null ? countConsensus() : statistics.getConsensusCount();

			// Fallback counts taken from records: read counts are summed, and a record counts as
			// having a consensus when its reference length is nonzero.
			private long countMatches() {
				long result = 0;
				for (MultiContigTableRecord record : records) {
					result += record.getReadCount();
				}
				return result;
			}

			private int countConsensus() {
				int result = 0;
				for (MultiContigTableRecord record : records) {
					result += record.getLenReference() == 0 ? 0 : 1;
				}
				return result;
			}

			public BasicSequenceAccessible getBasicSequenceAccessible() {
				return MultiContigTable.this;
			}

			// With 3 clusters, 2 consensus sequences and 100 matches, ALL is 105, REGULAR is 100
			// and SPECIAL is 5.
			public long getBasicSequenceCount(SequenceType type) {
				switch (type) {
				case ALL:
					return clusters.size() + consensusCount + matchCount;
				case REGULAR:
					return matchCount;
				case SPECIAL:
					return clusters.size() + consensusCount;
				}
				throw new IllegalArgumentException("Unknown SequenceType: " + type);
			}

			// Chains each cluster's own iterator in cluster order, fetching the next cluster's
			// iterator only when the previous one runs out.
			public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type) {
				return Comprehension.flattenIteratorOfIterators(
						IteratorTools.getMappedIterator(
								clusters.iterator(),
								new Mapper<AssemblySequenceCluster, Iterator<BasicSequence>>() {
									public Iterator<BasicSequence> getMappingOf(AssemblySequenceCluster cluster) {
										return cluster.getBasicSequenceAccessor().getBasicSequenceIterator(type);
									}
								}));
			}

			public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
				return Comprehension.flattenIteratorOfIterators(
						IteratorTools.getMappedIterator(
								clusters.iterator(),
								new Mapper<AssemblySequenceCluster, Iterator<Sequence>>() {
									public Iterator<Sequence> getMappingOf(AssemblySequenceCluster cluster) {
										return cluster.getBasicSequenceAccessor().getSequenceIterator(type);
									}
								}));
			}

			public boolean knowsGroupedBasicSequenceCounts() {
				return statistics != null;
			}

			// Only group sizes 1 and 2 are counted; any other size gives 0. Without statistics,
			// each cluster is asked for its own count, which can load all clusters.
			public long getGroupedBasicSequenceCount(SequenceType type, int groupSize) {
				if (groupSize < 1 || 2 < groupSize) {
					return 0;
				}
				if (statistics == null) {
					long result = 0;
					for (ClcObject o : clusters) {
						BasicSequenceAccessible bsa = (BasicSequenceAccessible) o;
						result += bsa.getBasicSequenceAccessor().getGroupedBasicSequenceCount(type, groupSize);
					}
					return result;
				} else {
					// With matchCount 100 and pairedEndCount 30, REGULAR gives 70 for size 1 and
					// 30 for size 2. SPECIAL sequences are never grouped in pairs.
					switch (type) {
					case ALL:
						return groupSize == 1 ? clusters.size() + consensusCount + matchCount - pairedEndCount : pairedEndCount;
					case REGULAR:
						return groupSize == 1 ? matchCount - pairedEndCount : pairedEndCount;
					case SPECIAL:
						return groupSize == 1 ? clusters.size() + consensusCount : 0;
					}
					throw new IllegalArgumentException("Unknown SequenceType: " + type);
				}
			}

			public Iterator<BasicSequenceAccessor.BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type) {
				return Comprehension.flattenIteratorOfIterators(
						IteratorTools.<AssemblySequenceCluster, Iterator<BasicSequenceAccessor.BasicSequenceGroup>>getMappedIterator(
								clusters.iterator(),
								new Mapper<AssemblySequenceCluster, Iterator<BasicSequenceAccessor.BasicSequenceGroup>>() {
									public Iterator<BasicSequenceAccessor.BasicSequenceGroup> getMappingOf(AssemblySequenceCluster cluster) {
										return cluster.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
									}
								}));
			}
		};
	}

	public boolean acceptsChildHistories() {
		return false;
	}

	private ClcObjectIoList<AssemblySequenceCluster> checkOutClusterList() {
		return mcLazyList.checkOut();
	}

	/**
	 * Builds the records on first use. With no stored data it starts an empty list. With an old
	 * record map, it looks up each cluster's record by local id in cluster order and refreshes its
	 * name from the cluster. Clearing oldRecords makes this conversion run only once.
	 */
	private List<MultiContigTableRecord> getRecords() {
		if (records == null && oldRecords == null) {
			records = new ArrayList<MultiContigTableRecord>();
		} else if (records == null) {
			records = new ArrayList<MultiContigTableRecord>(oldRecords.size());
			List<AssemblySequenceCluster> clusters = checkOutClusterList();
			int n = clusters.size();
			for (int i = 0; i < n; i++) {
				SequenceCluster cluster = clusters.get(i);
				String id = cluster.getLocalId();
				MultiContigTableRecord record = oldRecords.get(id);
				record.updateName(cluster);
				records.add(record);
			}
			oldRecords = null;
		}
		return records;
	}

	/**
	 * Builds the copy inside a no-undo block. The cloned clusters are created lazily by the
	 * iterator as the clone's list consumes them, and each is attached to the clone as its
	 * container.
	 */
	protected ClcObject createObjectInner() {
		MultiContigTable clone = new MultiContigTable();
		clone.startNoUndoBlock();
		super.copyFields(clone);

		final ClcObjectIoList<AssemblySequenceCluster> origClusters = checkOutClusterList();
		final ClcObjectIoList<AssemblySequenceCluster> cloneClusters = clone.checkOutClusterList();

		Iterator<AssemblySequenceCluster> cloningIterator = new Iterator<AssemblySequenceCluster>() {
			private final Iterator<AssemblySequenceCluster> inner = origClusters.iterator();

			public boolean hasNext() {
				return inner.hasNext();
			}

			public AssemblySequenceCluster next() {
				AssemblySequenceCluster clonedCluster = (AssemblySequenceCluster) inner.next().createObject();
				clonedCluster.getObjectHolder().setContainerObject(clone, clonedCluster, false);
				return clonedCluster;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};

		// Fills the clone's list from the cloning iterator, then checkIn stores it in the clone's
		// reference.
		cloneClusters.replace(0, 0, origClusters.size(), cloningIterator, null);
		clone.mcLazyList.checkIn(cloneClusters);

		// getRecords is used so that old-format records are converted before copying. Each record
		// is copied with the copy constructor rather than shared.
		List<MultiContigTableRecord> origRecords = getRecords();
		clone.records = new ArrayList<MultiContigTableRecord>(origRecords.size());
		for (int i = 0, n = origRecords.size(); i < n; i++) {
			clone.records.add(new MultiContigTableRecord(origRecords.get(i)));
		}

		HistoryEntry entry = new HistoryEntry("Created a copy");
		entry.addReferredObject(this);
		clone.addHistory(entry);
		clone.setDirty(true);
		clone.endNoUndoBlock();
		return clone;
	}

	/**
	 * Restores from one of three formats. Only MultiContigTableValue2 carries statistics, so the
	 * other two leave statistics null and the fallback paths are used.
	 */
	public void restoreState(Object o) throws ObjectStreamException {
		if (o instanceof MultiContigTableValue) {
			MultiContigTableValue value = (MultiContigTableValue) o;
			super.restoreStateClcObject(value);
			this.mcLazyList = new MultiContigLazyReference(this, value.uniqueId);
			// The oldest format stores the cluster reference id as a string.
			this.mcLazyList.setId(Integer.parseInt(value.id));
			this.oldRecords = value.recordmap;
			this.statistics = null;
		} else if (o instanceof com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue) {
			com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue value =
					(com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue) o;
			super.restoreStateClcObject(value);
			this.mcLazyList = new MultiContigLazyReference(this, value.clustersUniqueId);
			this.mcLazyList.setId(value.clustersId);
			this.records = value.records;
			this.statistics = null;
		} else { // must be MultiContigTableValue2
			MultiContigTableValue2 value = (MultiContigTableValue2) o;
			super.restoreStateClcObject(value);
			this.mcLazyList = new MultiContigLazyReference(this, value.clustersUniqueId);
			this.mcLazyList.setId(value.clustersId);
			this.records = value.records;
			this.statistics = (MultiContigStatistics) value.statistics;
		}
	}

	/**
	 * Always writes the newest format. getRecords first converts any pending old record map, so
	 * oldRecords is never written.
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

	/**
	 * The cluster reference is the only lazy child.
	 */
	public List<LazyReference<?>> getLazyChildren() {
		return Collections.<LazyReference<?>>singletonList(mcLazyList);
	}

	public final List<ClcObject> getContainedObjects() {
		return Collections.<ClcObject>unmodifiableList(checkOutClusterList());
	}

	public final List<AssemblySequenceCluster> getClusters() {
		return Collections.unmodifiableList(checkOutClusterList());
	}

	/**
	 * Attaches the record at the same row as a listener to its cluster before returning it.
	 */
	public AssemblySequenceCluster getObservedCluster(int row) {
		AssemblySequenceCluster cluster = checkOutClusterList().get(row);
		MultiContigTableRecord record = getRecords().get(row);
		record.attachListener(cluster);
		return cluster;
	}

	public MultiContigTableRecord getRecord(int row) {
		return getRecords().get(row);
	}

	public int getRecordCount() {
		return getRecords().size();
	}

	/**
	 * With 10 records, the estimate is 50 + 50 * 10 = 550. Records not yet converted from
	 * oldRecords count the same.
	 */
	public int getEstimatedSizeInBytes() {
		int result = BLOCK_SIZE;
		if (records != null) {
			result += BLOCK_SIZE * records.size();
		}
		if (oldRecords != null) {
			result += BLOCK_SIZE * oldRecords.size();
		}
		return result;
	}

	public String getClassKey() {
		return MultiContigTable.class.getName();
	}

	// Compatibility with Eagerly behaving containers
	public void effectEagerToLazyTransition() {
		// Nothing to do for a lazy container
	}

	/**
	 * Returns an empty list because this container holds its clusters lazily.
	 */
	public List<ClcObject> getEagerContainedObjects() {
		return Collections.emptyList();
	}

	// MultiContigTableIF compatibility stuff

	public TableType getTableType() {
		// Decided by the first record alone: a null or empty reference name means de novo
		// assembly.
		if (getRecord(0).getReferenceName() == null || getRecord(0).getReferenceName().equals("")) {
			return TableType.NOVO_ASSEMBLY;
		} else {
			return TableType.REFERENCE_ASSEMBY;
		}
	}

	@Override
	public String getTypeName() {
		return "Read Mapping List";
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/multicontig.png");
	}

	public List<Sequence> getEmptyClusters() {
		return Collections.emptyList();
	}
	
	public List<ClcObject> getAllClusters() {
		return CollectionTools.upcastUnmodifiableList(checkOutClusterList());
	}

	public MultiContigTableBaseTableModel getTableModel() {
		return new MultiContigTableBaseTableModel(this);
	}
	
}
