/*
 * Wraps a lazily stored list of assembly clusters together with a parallel list of per-cluster
 * table records and optional precomputed statistics, and exposes them as a read mapping and as a
 * basic-sequence accessor. The cluster list is reached through a lazy reference that is checked
 * out on demand, while records and statistics live on the object itself. Restoring from any of
 * three saved state forms sets these three pieces of state, and writing always produces the newest
 * form. When a restored state carries records as a map keyed by cluster local id, they are turned
 * into an index-aligned list on first access, so that record i always describes cluster i.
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

/**
 * Record index i and cluster index i must refer to the same contig; getObservedCluster,
 * getChromosome and the copy logic all rely on this alignment.
 */
@Deprecated
public final class MultiContigTable extends AbstractClcObject implements MultiContigTableIF, Replaceable, LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable
{
	public static final int BLOCK_SIZE = 50;
	
	/**
	 * Lazy reference to the cluster list; it is replaced on every restoreState, so callers should
	 * not keep it across a restore.
	 */
	private MultiContigLazyReference mcLazyList;
	/**
	 * Index-aligned with the cluster list; null until restored, built, or filled from oldRecords
	 * by getRecords.
	 */
	private List<MultiContigTableRecord> records;
	/**
	 * Precomputed counts and lengths; set to null when restoring the two older state forms, which
	 * makes the count methods fall back to scanning clusters or records.
	 */
	MultiContigStatistics statistics = new MultiContigStatistics();

	/** Map of Localid to MultiContigTableRecord. */
	private transient Map<String, MultiContigTableRecord> oldRecords;
	
	
	/**
	 * Creates an empty table with a fresh unique id for the lazy reference.
	 */
	public MultiContigTable()
	{
		mcLazyList = new MultiContigLazyReference(this, LazyReference.getNewUniqueId());
		addClcObjectListener(new ClcObjectListenerAdapter(){
			@Override
			public void objectChanged(ClcObject object) {
				// On every change, the cluster list is checked out and checked straight back in,
				// but only when the reference has a non-zero id.
				if (mcLazyList.getId() != 0) {
					IoList<AssemblySequenceCluster> tmp = mcLazyList.checkOut();
					mcLazyList.checkIn(tmp);
				}
			}
		});
	}

	@Override
	public ReadMapping asSequenceMapping() {
		return new ReadMapping() {
			// Taken once when the mapping is created, so size and index checks use that snapshot
			// of the cluster list.
			private List<AssemblySequenceCluster> clusters = getClusters();

			@Override
			public int size() {
				return clusters.size();
			}

			@Override
			public ReadMappingObject getObject() {
				return MultiContigTable.this;
			}

			@Override
			public boolean isDeNovo() {
				return isDeNovoResult();
			}

			@Override
			public boolean isBasedOnPairedData() {
				for (AssemblySequenceCluster cluster : clusters) {
					if (cluster.asSequenceMapping().isBasedOnPairedData())
						return true;
				}
				return false;
			}

			@Override
			public long getReadCount() {				
				BasicSequenceAccessor bsAccessor = getBasicSequenceAccessor();
				// Group 2 counts read pairs, so each one adds two reads; for example 120 pair
				// groups and 380 single groups give 2*120+380 = 620.
				return (int) (2*bsAccessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2) + bsAccessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1));
			}
	
			@Override
			public SymbolSource getMainSequence(int i) {
				checkIndex(i);
				return clusters.get(i).getMainSequence();
			}

			@Override
			public MatchList getMatchList(int i) {
				checkIndex(i);
				return clusters.get(i);
			}

			@Override
			public ClcObject getObject(int i) {
				checkIndex(i);
				return clusters.get(i);
			}

			@Override
			public Chromosome getChromosome(int i) {
				checkIndex(i);
				return getRecord(i).asChromosome();
			}

			// Rejects indices outside [0, size) before list access, with a message naming the
			// half-open range.
			private void checkIndex(int i) {
				int size = clusters.size();
				if (i < 0 || size <= i)
					throw new IndexOutOfBoundsException("Index " + i + " is out of bounds [0.." + size + "[");
			}
		};
	}
	
	@Override
	public int size() {
		return checkOutClusterList().size();
	}
	
	@Override
	public boolean isDeNovoResult() {
		if (statistics != null) {
			return statistics.getConsensusCount() == 0;
		}
		// Without statistics, an empty table counts as de novo, and only the first cluster's
		// consensus is checked for the whole table.
		return 0 == getClusters().size() // Empty result == de novo result
			|| getClusters().get(0).getConsensus() == null; // Assume that if first one is de novo, then all are
	}
	
	/**
	 * Uses the stored lengths when statistics exist, otherwise reads each cluster's main sequence
	 * length in list order.
	 */
	public int[] getMainSequenceLengths() {
		if (statistics != null) {
			return statistics.getMainLengths();
		}
		IoList<AssemblySequenceCluster> cluster = checkOutClusterList();
		int[] res = new int[cluster.size()];
		int count = 0;
		for (AssemblySequenceCluster  clust: cluster) {
			res[count++] = clust.getMainSequence().getLength();
		}
		return res;
	}

	@Override
	public BasicSequenceAccessor getBasicSequenceAccessor()	{
		return new AbstractBasicSequenceAccessor() {
			// Checks out the cluster list once, when the accessor is built; all later counts and
			// iterators work on that list.
			private final IoList<AssemblySequenceCluster> clusters = mcLazyList.checkOut();
			
			private final long matchCount;
			private final long pairedEndCount;
			private final int consensusCount;
			
			{
				// The three counts are fixed at construction; pairedEndCount is -1 without
				// statistics, but it is only read in the branch where statistics are present.
				matchCount = statistics == null ? countMatches() : statistics.getMatchCount();
				pairedEndCount = statistics == null ? -1 : statistics.getPairedEndCount();
				consensusCount = statistics == null ? countConsensus() : statistics.getConsensusCount();
			}
			private long countMatches() {
				long mCount = 0;
				for(MultiContigTableRecord record : records){
					mCount += record.getReadCount();
				}
				return mCount;
			}
			// Counts records whose reference length is non-zero, i.e. contigs that have a
			// consensus.
			private int countConsensus() {
				int count = 0;
				for (MultiContigTableRecord rec : records) {
					count += rec.getLenReference() == 0 ? 0 : 1;
				}
				return count;
			}
			
			@Override
			public BasicSequenceAccessible getBasicSequenceAccessible() {
				return MultiContigTable.this;
			}

			// Special sequences are one main sequence per cluster plus the consensuses, and
			// regular ones are the matches; for example 3 clusters, 2 consensuses and 500 matches
			// give SPECIAL 5, REGULAR 500, ALL 505.
			@Override
			public long getBasicSequenceCount(SequenceType type) {
				switch (type) {
					case ALL:
						return clusters.size() + consensusCount + matchCount;
					case REGULAR:
						return matchCount;
					case SPECIAL:
						return clusters.size() + consensusCount;
					default:
						throw new IllegalArgumentException("Unknown SequenceType: " + type);
				}
			}

			// Yields each cluster's sequences in cluster-list order, flattening the per-cluster
			// iterators one after another.
			@Override
			public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type) {
				return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new Mapper<AssemblySequenceCluster, Iterator<BasicSequence>>() {
					@Override
					public Iterator<BasicSequence> getMappingOf(AssemblySequenceCluster v) {
						return v.getBasicSequenceAccessor().getBasicSequenceIterator(type);
					}
				}));
			}
			
			@Override
			public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
				return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new Mapper<AssemblySequenceCluster, Iterator<Sequence>>() {
					@Override
					public Iterator<Sequence> getMappingOf(AssemblySequenceCluster v) {
						return v.getBasicSequenceAccessor().getSequenceIterator(type);
					}
				}));
			}

			@Override
			public boolean knowsGroupedBasicSequenceCounts() {
				return statistics != null;
			}

			@Override
			public long getGroupedBasicSequenceCount(SequenceType type, int forGroup) {
				// Only groups 1 (single) and 2 (paired) exist; any other group number yields 0
				// rather than an error.
				if (forGroup < 1 || forGroup > 2)
					return 0;
				// Without statistics, the per-cluster grouped counts are summed, which touches
				// every cluster.
				if (statistics == null) {
					long count = 0;
					for( Object o: clusters) {
						count += ((BasicSequenceAccessible) o).getBasicSequenceAccessor().getGroupedBasicSequenceCount(type, forGroup);
					}
					return count;
				}
				// With statistics, paired-end sequences form group 2 and the rest group 1; for
				// example matchCount 500 and pairedEndCount 120 give REGULAR group 1 = 380 and
				// group 2 = 120.
				switch(type) {
					case ALL:
						return forGroup == 1 ? clusters.size() + consensusCount + matchCount -pairedEndCount : pairedEndCount;
					case SPECIAL:
						return forGroup == 1 ? clusters.size() + consensusCount : 0;
					case REGULAR:
						return forGroup == 1 ? matchCount - pairedEndCount : pairedEndCount;
					default:
						throw new IllegalArgumentException("Unknown SequenceType: " + type);
				}
			}

			@Override
			public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type) {
				return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new Mapper<AssemblySequenceCluster, Iterator<BasicSequenceGroup>>(){
					@Override
					public Iterator<BasicSequenceGroup> getMappingOf(AssemblySequenceCluster arg) {
						return arg.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
					}
				}));
			}
		};
	}


	@Override
	public boolean acceptsChildHistories() {
		return false;
	}
		

	private ClcObjectIoList<AssemblySequenceCluster> checkOutClusterList() {
			return mcLazyList.checkOut();
	}
	
    /**
     * Returns the aligned record list, building it lazily: it is empty when nothing was restored,
     * or rebuilt from oldRecords in cluster order.
     */
    private List<MultiContigTableRecord> getRecords() {
    	if (records == null && oldRecords == null) {
    		records = new ArrayList<MultiContigTableRecord>();
    	} else if (records == null) {
    		records = new ArrayList<MultiContigTableRecord>(oldRecords.size());
    		List<? extends SequenceCluster> tmpList = checkOutClusterList();
    		int length = tmpList.size();
    		for (int i = 0; i < length; i++) {
    			SequenceCluster sCluster = tmpList.get(i);
    			String tmpName = sCluster.getLocalId();
    			MultiContigTableRecord recod = oldRecords.get(tmpName);
    			recod.updateName(sCluster);
    			records.add(recod);    			
    		}  
    		// Dropping the map makes this conversion run once and keeps it out of the size
    		// estimate.
    		oldRecords = null;
    	}
    	return records;
	} 

    /**
     * Builds a new table whose clusters and records are copies of this table's, with all edits
     * made inside a no-undo block.
     */
    @Override
    protected ClcObject createObjectInner() {
    	MultiContigTable mcCopy = new MultiContigTable();
    	mcCopy.startNoUndoBlock();
    	super.copyFields(mcCopy);
    	
    	
    	final ClcObjectIoList<AssemblySequenceCluster> myClusters = this.checkOutClusterList();
    	ClcObjectIoList<AssemblySequenceCluster> theirClusters = mcCopy.checkOutClusterList();
    	
    	final Iterator<AssemblySequenceCluster> inner = myClusters.iterator();
    	final MultiContigTable todoParent = mcCopy;
    	// Copies one cluster on each next() call, so copies are created only as the target list
    	// pulls them in.
    	Iterator<AssemblySequenceCluster> builder = new Iterator<AssemblySequenceCluster>() {
			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}
			@Override
			public AssemblySequenceCluster next() {
				AssemblySequenceCluster clusterCopy = (AssemblySequenceCluster) inner.next().createObject();
				// Sets the copy table as the container of each copied cluster.
				clusterCopy.getObjectHolder().setContainerObject(todoParent, clusterCopy, false);
				return clusterCopy;
			}
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
    	
    	// Feeds myClusters.size() copies from the builder into the new table's list, then checks
    	// that list back in so it is stored.
    	theirClusters.replace(0, 0, myClusters.size(), builder, null);    	
    	mcCopy.mcLazyList.checkIn(theirClusters);

    	{
			// Records go through getRecords, so pending oldRecords are first converted, then each
			// record is copied with its copy constructor to keep the index alignment.
			List<MultiContigTableRecord> myRecords = getRecords();
			mcCopy.records = new ArrayList<MultiContigTableRecord>(myRecords.size());
			for (int i = 0, n = myRecords.size(); i < n; i++) {
				mcCopy.records.add(new MultiContigTableRecord(myRecords.get(i)));
			}
    	}
    	
    	// Add copy history
    	HistoryEntry historyEntry = new HistoryEntry("Created a copy");
    	historyEntry.addReferredObject(this);
    	mcCopy.addHistory(historyEntry);   		    	
    	mcCopy.setDirty(true);
    	
    	mcCopy.endNoUndoBlock();
    	return mcCopy; 
    	   	
    }
    
	/**
	 * Chooses the state form by its type; a state that is none of the three ends in a
	 * ClassCastException at the final cast.
	 */
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		if (state instanceof MultiContigTableValue) {
			MultiContigTableValue mcTabVal = (MultiContigTableValue) state;
			super.restoreStateClcObject(mcTabVal);
			mcLazyList = new MultiContigLazyReference(this, mcTabVal.uniqueId);
			// The oldest form stores the id as text and its records as a map, which getRecords
			// later aligns with the clusters.
			mcLazyList.setId(Integer.parseInt(mcTabVal.id));
			oldRecords = mcTabVal.recordmap;
			statistics = null;
		} else if (state instanceof com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue) {
			com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue mcTabVal = (com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue) state;
			super.restoreStateClcObject(mcTabVal);
			mcLazyList = new MultiContigLazyReference(this, mcTabVal.clustersUniqueId);  
			mcLazyList.setId( mcTabVal.clustersId );
			records =  mcTabVal.records;
			statistics = null;
			
		} else {
			// The newest form, matching what writeReplace produces, is the only one that carries
			// statistics.
			MultiContigTableValue2 mcTabVal = (MultiContigTableValue2) state;
			super.restoreStateClcObject(mcTabVal);
			mcLazyList = new MultiContigLazyReference(this, mcTabVal.clustersUniqueId);  
			mcLazyList.setId( mcTabVal.clustersId );
			records =  mcTabVal.records;
			statistics = (MultiContigStatistics) mcTabVal.statistics;
		}
	}
	
    /**
     * Always writes the newest state form, whatever form was restored.
     */
    @Override
	public Object writeReplace() throws ObjectStreamException 
    {
    	MultiContigTableValue2 mvalue = new MultiContigTableValue2();
    	super.writeReplaceClcObject(mvalue);
    	mvalue.clustersId = mcLazyList.getId();    
    	mvalue.clustersUniqueId = mcLazyList.getUniqueId();
    	// Calls getRecords rather than reading the field, so a pending oldRecords map is saved as
    	// an aligned list.
    	mvalue.records = getRecords();
    	mvalue.statistics = statistics;
    	return mvalue;
    }

	/**
	 * The cluster list is the only lazily loaded child.
	 */
	@Override
	public List<LazyReference<?>> getLazyChildren() {
		return Collections.<LazyReference<?>> singletonList(mcLazyList);
	}

	@Override
	public final List<ClcObject> getContainedObjects() {
		return Collections.<ClcObject> unmodifiableList(checkOutClusterList());
	}

	@Override
	public final List<AssemblySequenceCluster> getClusters() {
		return Collections.unmodifiableList(checkOutClusterList());
	} 
	
	/**
	 * Attaches the record at the same index as a listener on the returned cluster.
	 */
	@Override
	public AssemblySequenceCluster getObservedCluster(int i) {
		AssemblySequenceCluster retValue = checkOutClusterList().get(i);
		MultiContigTableRecord  rec = getRecords().get(i);
		rec.attachListener(retValue);		
		return retValue;
	}
	
	@Override 
	public MultiContigTableRecord getRecord(int i) {
		return getRecords().get(i);
	}	
	
	@Override
	public int getRecordCount() {
		return getRecords().size();
	}
	
		
	/**
	 * Rough estimate of 50 bytes plus 50 per record, whether held as list or map; for example 10
	 * records give 550.
	 */
	@Override
	public int getEstimatedSizeInBytes() {
		int sizeInBs = 50;
		if (records != null)
			sizeInBs += 50 * records.size();
		if (oldRecords != null)
			sizeInBs += 50 * oldRecords.size();
		return sizeInBs;
	}


	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTable";
	}


	/**
	 * Nothing to convert, as the clusters are only reached through the lazy reference.
	 */
	@Override
	public void effectEagerToLazyTransition() {	}

	@Override
	public List<ClcObject> getEagerContainedObjects() {		
		return Collections.<ClcObject> emptyList();
	}
	
	/**
	 * Reads only the first record, so the table needs at least one record; a null or empty
	 * reference name there means de novo.
	 */
	public TableType getTableType() {
		if (getRecord(0).getReferenceName() == null || getRecord(0).getReferenceName().equals(""))
			return TableType.NOVO_ASSEMBLY;
		return TableType.REFERENCE_ASSEMBY;
	}

	@Override
	public String getTypeName() {
		return "Read Mapping List";
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/multicontig.png");
	}

	/**
	 * This table type reports no empty clusters.
	 */
	@Override
	public List<Sequence> getEmptyClusters() {
		return Collections.<Sequence> emptyList();
	}

	public List<ClcObject> getAllClusters() {
		return CollectionTools.upcastUnmodifiableList(checkOutClusterList());
	}	
	
	@Override
	public MultiContigTableBaseTableModel getTableModel() {
		return new MultiContigTableBaseTableModel(this);
	}

}
