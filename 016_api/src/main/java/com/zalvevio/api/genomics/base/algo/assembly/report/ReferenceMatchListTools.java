/*
 * Turns iterators or collections of assembly clusters and plain sequences into iterators of
 * ReferenceMatchList, wrapping each element in a ReferenceMatchListHelper together with a
 * reference index. The index is the source iterator's position, read just before advancing. When a
 * mapper is given, the Integer the mapper returns is used instead, and null becomes -1. Each
 * wrapper passes on its source's element count so the result still reports a known end, and the
 * combined forms add the two counts. The two static mappers read a "referenceNumber" annotation so
 * they can serve as those mappers.
 */
package com.zalvevio.api.genomics.base.algo.assembly.report;

import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

import java.util.Collection;
import java.util.Iterator;

public final class ReferenceMatchListTools {
	
	/**
	 * Casts the "referenceNumber" annotation to Integer. A null annotation gives null, which the
	 * iterators turn into -1, and a value that is not an Integer throws ClassCastException.
	 */
	public final static Mapper<AssemblySequenceCluster, Integer> clusterIndexMapper = new Mapper<AssemblySequenceCluster, Integer>() {

		public Integer getMappingOf(AssemblySequenceCluster source) {
			return (Integer)source.getAnnotation("referenceNumber");
		}
	};
	
	/**
	 * Same lookup as clusterIndexMapper, applied to single sequences.
	 */
	public final static Mapper<BasicSequence, Integer> sequenceIndexMapper = new Mapper<BasicSequence, Integer>() {

		public Integer getMappingOf(BasicSequence source) {
			return (Integer)source.getAnnotation("referenceNumber");
		}
	};
	
	public static KnownEndIterator<ReferenceMatchList> getIteratorFromClusters(final KnownEndIterator<AssemblySequenceCluster> clusterIt) {
		// With no mapper, each list is numbered by its position in clusterIt.
		return getIteratorFromClusters(clusterIt, null);
	}
	
	public static KnownEndIterator<ReferenceMatchList> getIteratorFromClusters(final KnownEndIterator<AssemblySequenceCluster> clusterIt, final Mapper<AssemblySequenceCluster, Integer> referenceIndexMapper) {
		return new KnownEndIterator<ReferenceMatchList>(new Iterator<ReferenceMatchList>() {

			public boolean hasNext() {
				return clusterIt.hasNext();
			}

			public ReferenceMatchList next() {
				// Taken before next() advances clusterIt; a non-null mapper replaces it.
				int index = clusterIt.getPosition();
				AssemblySequenceCluster cluster = clusterIt.next();
				if (referenceIndexMapper != null) {
					Integer i = referenceIndexMapper.getMappingOf(cluster);
					// For example, a mapper returning 7 gives index 7, and a mapper returning null
					// gives -1.
					index = i == null ? -1 : i.intValue();
				}
				return new ReferenceMatchListHelper(cluster, index);
			}

			public void remove() {
				// The wrapper is read-only, so removal is rejected.
				throw new UnsupportedOperationException();
			}
		}, clusterIt.getElementCount());
	}
	
	public static KnownEndIterator<ReferenceMatchList> getIteratorFromSequences(final KnownEndIterator<BasicSequence> sequenceIt) {
		return getIteratorFromSequences(sequenceIt, null);
	}
	
	public static KnownEndIterator<ReferenceMatchList> getIteratorFromSequences(final KnownEndIterator<BasicSequence> sequenceIt, final Mapper<BasicSequence, Integer> referenceIndexMapper) {
		return new KnownEndIterator<ReferenceMatchList>(new Iterator<ReferenceMatchList>() {

			public boolean hasNext() {
				return sequenceIt.hasNext();
			}

			public ReferenceMatchList next() {
				int index = sequenceIt.getPosition();
				BasicSequence sequence = sequenceIt.next();
				if (referenceIndexMapper != null) {
					Integer i = referenceIndexMapper.getMappingOf(sequence);
					index = i == null ? -1 : i.intValue();
				}
				return new ReferenceMatchListHelper((BasicSequence)sequence, index);
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		}, sequenceIt.getElementCount());
	}	

	public static KnownEndIterator<ReferenceMatchList> getIteratorFromIterators(KnownEndIterator<ReferenceMatchList> it1,KnownEndIterator<ReferenceMatchList> it2) {
		// The known count is the sum of both, so 3 clusters and 5 sequences report 8.
		return new KnownEndIterator<ReferenceMatchList>(Comprehension.flattenIterators(it1, it2), it1.getElementCount() + it2.getElementCount());
	}
	
	/**
	 * Returns an iterator to iterate over references.
	 * 
	 * @param clusterIt the iterator returning the clusters
	 * @return the iterator
	 */
	public static KnownEndIterator<ReferenceMatchList> getIteratorClustersAndSequences(KnownEndIterator<AssemblySequenceCluster> clusterIt, KnownEndIterator<BasicSequence> sequenceIt) {
		return getIteratorClustersAndSequences(clusterIt, null, sequenceIt, null);
	}
	
	public static KnownEndIterator<ReferenceMatchList> getIteratorClustersAndSequences(KnownEndIterator<AssemblySequenceCluster> clusterIt, Mapper<AssemblySequenceCluster, Integer> clusterIndexMapper,
			KnownEndIterator<BasicSequence> sequenceIt, Mapper<BasicSequence, Integer> sequenceIndexMapper) {
		// Clusters and sequences are each wrapped with their own mapper before being joined, so
		// the two index schemes stay independent.
		return getIteratorFromIterators(
				getIteratorFromClusters(clusterIt, clusterIndexMapper),
				getIteratorFromSequences(sequenceIt, sequenceIndexMapper));
	}
	
	public static KnownEndIterator<ReferenceMatchList> getIteratorClustersAndSequences(Collection<AssemblySequenceCluster> clusters, Collection<BasicSequence> sequences) {
		return getIteratorClustersAndSequences(clusters, null, sequences, null);
	}
	
	public static KnownEndIterator<ReferenceMatchList> getIteratorClustersAndSequences(Collection<AssemblySequenceCluster> clusters, Mapper<AssemblySequenceCluster, Integer> clusterIndexMapper, Collection<BasicSequence> sequences, 
			Mapper<BasicSequence, Integer> sequenceIndexMapper) {

		// The sizes are read here, so the counts reflect the collections at the moment of the
		// call.
		return getIteratorClustersAndSequences(
				new KnownEndIterator<AssemblySequenceCluster>(clusters.iterator(), clusters.size()), clusterIndexMapper, 
				new KnownEndIterator<BasicSequence>(sequences.iterator(), sequences.size()), sequenceIndexMapper);
	}
}
