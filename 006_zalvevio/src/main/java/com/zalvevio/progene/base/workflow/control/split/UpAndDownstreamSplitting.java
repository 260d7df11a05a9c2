package com.zalvevio.progene.base.workflow.control.split;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Splits a collection of elements into clusters depending on how the elements
 * relate to a collection of pivots. See {@link #splitByUpAndDownstream}.
 *
 * The elements are divided into:
 * - Elements that are not downstream of any pivot (one cluster).
 * - Elements that are downstream of some pivot but not upstream of any (one cluster).
 * - Elements that are both downstream of pivots and upstream of pivots, divided
 *	into clusters such that no cluster is downstream of a pivot that one of its
 *	members is upstream of, and no cluster is upstream of a pivot that one of its
 *	members is downstream of.
 */
class UpAndDownstreamSplitting<E, T> {
	
	/**
	 * allClusters holds the two fixed clusters only when they are non-empty, followed by every
	 * up-and-downstream cluster. Each of those always has at least one member.
	 */
	private final Cluster<E> notDownstream;
	private final Cluster<E> onlyDownstream;
	private final Collection<ClusterForUpAndDownstream<E, T>> upAndDownstream;
	private final Collection<Cluster<E>> allClusters;
	
	public UpAndDownstreamSplitting(
			Cluster<E> notDownstream,
			Cluster<E> onlyDownstream,
			Collection<ClusterForUpAndDownstream<E, T>> upAndDownstream) {
		this.notDownstream = notDownstream;
		this.onlyDownstream = onlyDownstream;
		this.upAndDownstream = upAndDownstream;

		// Prepare for returning all clusters
		allClusters = new ArrayList<>();
		// Empty fixed clusters are left out, so getAllClusters never returns an empty cluster.
		if (notDownstream.hasMembers()) {
			allClusters.add(notDownstream);
		}
		if (onlyDownstream.hasMembers()) {
			allClusters.add(onlyDownstream);
		}
		allClusters.addAll(upAndDownstream);
	}
	
	public Cluster<E> getNotDownstream() {
		return notDownstream;
	}
	
	public Cluster<E> getOnlyDownstream() {
		return onlyDownstream;
	}
	
	public Collection<ClusterForUpAndDownstream<E, T>> getUpAndDownstream() {
		return upAndDownstream;
	}
	
	public Collection<Cluster<E>> getAllClusters() {
		return allClusters;
	}

	/**
	 * Elements absent from both maps go to notDownstream. Input order is kept within each cluster,
	 * and it decides how up-and-downstream elements are grouped.
	 */
	public static <E, T> UpAndDownstreamSplitting<E, T> splitByUpAndDownstream(
			Collection<E> elements,
			Map<T, Collection<E>> pivotToDownstream,
			Map<T, Collection<E>> pivotToUpstream
			) {
		// Quick lookup of elements which are downstream of at least one pivot
		Set<E> downstreamOfAny = new HashSet<>();
		for (Collection<E> downstream : pivotToDownstream.values()) {
			downstreamOfAny.addAll(downstream);
		}
		Set<E> upstreamOfAny = new HashSet<>();
		for (Collection<E> upstream : pivotToUpstream.values()) {
			upstreamOfAny.addAll(upstream);
		}
		
		// First split by existence in downstream
		Cluster<E> notDownstream = new Cluster<>();
		Cluster<E> onlyDownstream = new Cluster<>();
		Collection<E> upAndDownstreamElements = new ArrayList<>();
		for (E element : elements) {
			// Downstream membership is tested first, so an element that is only upstream of pivots
			// lands in notDownstream.
			if (!downstreamOfAny.contains(element)) {
				notDownstream.add(element);
			} else if (!upstreamOfAny.contains(element)) {
				onlyDownstream.add(element);
			} else {
				upAndDownstreamElements.add(element);
			}
		}
		
		// Split up components that are both up and downstream of something
		Collection<ClusterForUpAndDownstream<E, T>> upAndDownstream;
		// The map inversions are skipped when no element is both up and downstream.
		// Collections.emptySet is immutable.
		if (upAndDownstreamElements.size() > 0) {
			upAndDownstream = splitElementsIntoClustersByDependencyBothUpAndDownstream(upAndDownstreamElements, pivotToDownstream, pivotToUpstream);
		} else {
			upAndDownstream = Collections.emptySet();
		}

		return new UpAndDownstreamSplitting<>(notDownstream, onlyDownstream, upAndDownstream);
	}
	
	/**
	 * Greedy first fit: each element joins the first cluster it does not conflict with, or else
	 * starts a new one. With pivots P and Q, a is downstream of P and upstream of Q and forms {a}.
	 * b is downstream of Q and upstream of P. {a} is downstream of P, so b starts {b}. c,
	 * downstream of P and upstream of Q, joins {a}.
	 */
	private static <E, T> Collection<ClusterForUpAndDownstream<E, T>> splitElementsIntoClustersByDependencyBothUpAndDownstream(
			Collection<E> upAndDownstream,
			Map<T, Collection<E>> pivotToDownstream,
			Map<T, Collection<E>> pivotToUpstream) {
		Collection<ClusterForUpAndDownstream<E, T>> clusters = new ArrayList<>();
		
		Map<E, Collection<T>> elementToDownstreamOf = invert(pivotToDownstream);
		Map<E, Collection<T>> elementToUpstreamOf = invert(pivotToUpstream);
		
		for (E element : upAndDownstream) {
			boolean addedToExisting = false;
			
			// The defaults keep these lookups free of null, even for an element missing from an
			// inverted map.
			Collection<T> elementIsDownstreamOf = elementToDownstreamOf.getOrDefault(element, Collections.emptySet());
			Collection<T> elementIsUpstreamOf = elementToUpstreamOf.getOrDefault(element, Collections.emptySet());
			
			for (ClusterForUpAndDownstream<E, T> existingCluster : clusters) {
				if (existingCluster.isValidToAddPotentialMember(elementIsDownstreamOf, elementIsUpstreamOf)) {
					existingCluster.add(element, elementIsDownstreamOf, elementIsUpstreamOf);
					addedToExisting = true;
					break;
				}
			}
			
			if (!addedToExisting) {
				ClusterForUpAndDownstream<E, T> newCluster = new ClusterForUpAndDownstream<>();
				newCluster.add(element, elementIsDownstreamOf, elementIsUpstreamOf);
				clusters.add(newCluster);
			}
		}
		
		return clusters;
	}
	
	/**
	 * Turns pivot-to-elements into element-to-pivots, e.g. {P:[a,b], Q:[a]} becomes {a:[P,Q],
	 * b:[P]}. Pivots with empty collections disappear. An element listed twice under one pivot
	 * gets that pivot twice.
	 */
	private static <K, V> Map<V, Collection<K>> invert(Map<K, Collection<V>> mapToCollection) {
		Map<V, Collection<K>> result = new HashMap<>();
		for (Map.Entry<K, Collection<V>> entry : mapToCollection.entrySet()) {
			K key = entry.getKey();
			Collection<V> collection = entry.getValue();
			for (V value : collection) {
				Collection<K> forValue = result.get(value);
				if (forValue == null) {
					forValue = new ArrayList<>();
					result.put(value, forValue);
				}
				forValue.add(key);
			}
		}
		return result;
	}
	
	public static class Cluster<E> implements Iterable<E> {
		
		private final Collection<E> members = new ArrayList<>();
		
		public void add(E newMember) {
			members.add(newMember);
		}
		
		public boolean contains(E test) {
			return members.contains(test);
		}
		
		public Collection<E> getMembers() {
			return members;
		}
		
		public boolean hasMembers() {
			return members.size() > 0;
		}
		
		@Override
		public Iterator<E> iterator() {
			return members.iterator();
		}
		
		@Override
		public String toString() {
			return members.toString();
		}
		
	}
	
	public static class ClusterForUpAndDownstream<E, T> extends Cluster<E> {
		
		/**
		 * Linked sets keep the first-seen pivot order and drop repeats.
		 */
		private final Collection<T> clusterIsDownstreamOf = new LinkedHashSet<>();
		private final Collection<T> clusterIsUpstreamOf = new LinkedHashSet<>();
		
		/**
		 * A member conflicts if it is upstream of a pivot the cluster is downstream of, or
		 * downstream of a pivot the cluster is upstream of. Clusters without pivots accept
		 * anything.
		 */
		public boolean isValidToAddPotentialMember(Collection<T> memberIsDownstreamOf, Collection<T> memberIsUpstreamOf) {
			if (CollectionUtils.containsAny(clusterIsDownstreamOf, memberIsUpstreamOf)) {
				return false;
			}
			if (CollectionUtils.containsAny(clusterIsUpstreamOf, memberIsDownstreamOf)) {
				return false;
			}
			return true;
		}
		
		public void add(E newMember, Collection<T> memberIsDownstreamOf, Collection<T> memberIsUpstreamOf) {
			add(newMember);
			clusterIsDownstreamOf.addAll(memberIsDownstreamOf);
			clusterIsUpstreamOf.addAll(memberIsUpstreamOf);
		}
		
		public Collection<T> getClusterIsDownstreamOf() {
			return clusterIsDownstreamOf;
		}
		
		public Collection<T> getClusterIsUpstreamOf() {
			return clusterIsUpstreamOf;
		}
		
		@Override
		public String toString() {
			return super.toString() + "; downstream of " + clusterIsDownstreamOf + "; upstream of " + clusterIsUpstreamOf;
		}
		
	}
	
}
