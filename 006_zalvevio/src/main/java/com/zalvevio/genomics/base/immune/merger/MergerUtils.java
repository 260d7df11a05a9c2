package com.zalvevio.genomics.base.immune.merger;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.genomics.base.immune.merge.MergeableClonotype;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Utility class to extract functionality from the {@link ClonotypeMergerImplementor}.
 */
class MergerUtils {
	
	private MergerUtils() {}
	
	/**
	 * Same grouping, keyed by chain alone.
	 */
	static <C extends MergeableClonotype> Collection<? extends Collection<C>> groupByChain(Iterable<C> clonotypes) {
		return groupByProperty(clonotypes, MergeableClonotype::getChain);
	}
	
	/**
	 * Entries land in the same group when their keys are equal by equals and hashCode, so the key
	 * type must implement both consistently. Each input entry ends up in exactly one group.
	 */
	static <C extends MergeableClonotype, T> Collection<? extends Collection<C>> groupByProperty(Iterable<C> clonotypes, Function<C, T> propertyGetter) {
		MapOfLists<T, C> groups = MapOfLists.createEmpty();

		// Make groups by the given property
		for (C candidate : clonotypes) {
			groups.add(propertyGetter.apply(candidate), candidate);
		}

		return groups.asMap().values();
	}
	
	static boolean canMergeSegments(MergeableClonotype absorbent, MergeableClonotype candidate) {
		// The same condition for every segment type: either both are empty, or
		// the absorbent segment identifiers are a subset of the candidate ones
		for (SegmentType segmentType : SegmentType.values()) {
			// Copying into sets makes the comparison ignore order and duplicate ids.
			Set<? extends SegmentId> candidateSegmentIds = new HashSet<>(candidate.getSegmentIds(segmentType));
			Set<? extends SegmentId> absorbentSegmentIds = new HashSet<>(absorbent.getSegmentIds(segmentType));
			if (candidateSegmentIds.isEmpty() != absorbentSegmentIds.isEmpty()) {
				return false;
			} else if (!candidateSegmentIds.containsAll(absorbentSegmentIds)) {
				return false;
			}
		}

		return true; // If there are no negative outcomes it is merger-able
	}
	
}
