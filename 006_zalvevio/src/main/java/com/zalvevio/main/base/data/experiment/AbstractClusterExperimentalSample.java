/*
 * A sample whose row objects are AssemblySequenceCluster instances, with an
 * AssemblySequenceClusterIoListStatistics as the block listener. The accessors read match and
 * paired-end totals from these statistics, so counts need no pass over the clusters. It exposes
 * the clusters as a SequenceMapping, as read-only lists and through a BasicSequenceAccessor. The
 * accessor's iterators chain each cluster's own accessor in list order.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.EmptyBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterIoListStatistics;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

abstract class AbstractClusterExperimentalSample
	extends AbstractClcObjectExperimentalSample<AssemblySequenceCluster>
	implements AssemblySequenceClusterSource
{
	private static final long serialVersionUID = 1L;

	AbstractClusterExperimentalSample(int rowCount) {
		super(rowCount);
		// Installed in the constructor so that lists created or checked out later are wired to
		// these statistics.
		statistics = new AssemblySequenceClusterIoListStatistics();
	}

	@Override
	public final SequenceMapping asSequenceMapping() {
		// Index i is row i, and the methods read through getRowObject, so they follow its
		// hasRowObjects check.
		return new SequenceMapping() {
			@Override
			public int size() {
				return getRowCount();
			}
			@Override
			public MatchList getMatchList(int index) {
				return getRowObject(index);
			}
			@Override
			public SymbolSource getMainSequence(int index) {
				return getRowObject(index).getMainSequence();
			}
			@Override
			public ClcObject getObject(int index) {
				return getRowObject(index);
			}
			public SequenceMappingObject getObject() {
				return AbstractClusterExperimentalSample.this;
			}
		};
	}

	@Override
	public final List<AssemblySequenceCluster> getClusters() {
		if(!hasRowObjects()) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(this.rowObjects.checkOut());
	}
	
	@Override
	public final List<ClcObject> getAllClusters() {
		if(!hasRowObjects()) {
			return Collections.emptyList();
		}
		// Same content as getClusters, upcast to a read-only list of ClcObject.
		return CollectionTools.upcastUnmodifiableList(this.rowObjects.checkOut());
	}

	@Override
	public final List<Sequence> getEmptyClusters() {
		// No cluster is reported as empty.
		return Collections.emptyList();
	}

	/**
	 * One main sequence length per cluster in list order, or an empty array when there are no row
	 * objects.
	 */
	public int[] getMainSequenceLengths() {
		if(!hasRowObjects()) {
			return new int[0];
		}
		final List<AssemblySequenceCluster> clusters = this.rowObjects.checkOut();
		final int[] result = new int[clusters.size()];
		int i=0;
		for(AssemblySequenceCluster c : clusters) {
			result[i++] = c.getMainSequence().getLength();
		}
		return result;
	}

	@Override
	public final BasicSequenceAccessor getBasicSequenceAccessor() {
		if(!hasRowObjects()) {
			// Without a full set of row objects, an empty accessor is returned instead of one over
			// the list.
			return new EmptyBasicSequenceAccessor(this);
		}
		return new AbstractBasicSequenceAccessor() {
			// Counts come from the statistics, while the list is checked out once when the
			// accessor is created.
			private final AssemblySequenceClusterIoListStatistics stats = (AssemblySequenceClusterIoListStatistics) statistics;
			private final IoList<AssemblySequenceCluster> clusters = rowObjects.checkOut();

			public BasicSequenceAccessible getBasicSequenceAccessible() {
				return AbstractClusterExperimentalSample.this;
			}
			@Override
			public long getBasicSequenceCount(final SequenceType type) {
				switch(type)
				{
				case ALL:
					return 2*clusters.size() + stats.getMatchCount();
				case REGULAR:
					return stats.getMatchCount();
				case SPECIAL:
					return clusters.size()*2;
				default:
					throw new IllegalArgumentException("Unknown SequenceType: "+type);
				}
			}
			@Override
			public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type) {
				return 
				Comprehension.flattenIteratorOfIterators(
					IteratorTools.getMappedIterator(
						clusters.iterator(), 
						new Mapper<AssemblySequenceCluster,Iterator<BasicSequence>>() {
							@Override
							public Iterator<BasicSequence> getMappingOf(
									AssemblySequenceCluster cluster) {
								return cluster.getBasicSequenceAccessor().getBasicSequenceIterator(type);
							}
					}));
			}
			@Override
			public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
				return 
				Comprehension.flattenIteratorOfIterators(
					IteratorTools.getMappedIterator(
						clusters.iterator(), 
						new Mapper<AssemblySequenceCluster,Iterator<Sequence>>() {
							@Override
							public Iterator<Sequence> getMappingOf(
									AssemblySequenceCluster cluster) {
								return cluster.getBasicSequenceAccessor().getSequenceIterator(type);
							}
					}));
			}
			@Override
			public long getGroupedBasicSequenceCount(SequenceType type, int groupSize) {
				final long pairedEndCount = ((AssemblySequenceClusterIoListStatistics) statistics).getPairedEndCount();
				final long singleCount = ((AssemblySequenceClusterIoListStatistics) statistics).getMatchCount() - pairedEndCount;
				switch(type)
				{
				case ALL:
					return groupSize==1 ? 2*clusters.size() + singleCount : groupSize==2 ? pairedEndCount : 0;
				case REGULAR:
					return groupSize==1 ? singleCount : groupSize==2 ? pairedEndCount : 0;
				case SPECIAL:
					return groupSize==1 ? 2*clusters.size() : 0;
				default:
					throw new IllegalArgumentException("Unknown SequenceType: "+type);
				}
			}
			@Override
			public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type) {
				return 
				Comprehension.flattenIteratorOfIterators(
					IteratorTools.getMappedIterator(
						clusters.iterator(), 
						new Mapper<AssemblySequenceCluster,Iterator<BasicSequenceGroup>>() {
							@Override
							public Iterator<BasicSequenceGroup> getMappingOf(
									AssemblySequenceCluster cluster) {
								return cluster.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
							}
					}));
			}			
		};
	}

	/**
	 * For deserialization; statistics then comes from restoreState instead of being created here.
	 */
	AbstractClusterExperimentalSample() {
	}

}
