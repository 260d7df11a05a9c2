/*
 * Merges clonotypes that have ambiguous segment calls into compatible clonotypes with the same
 * chain and the exact same CDR3. Clonotypes are grouped by chain and then by CDR3, and each group
 * is sorted lightest first. Any candidate with more than one id for some segment type is offered
 * to every member of its group that has not been absorbed and that passes canMerge. If any members
 * match, the callback absorbs the candidate into all of them at once, and the candidate is
 * recorded so that later candidates skip it as an absorbent.
 */
package com.zalvevio.genomics.base.immune.merger;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.immune.merge.MergeClonotypeCallback;
import com.zalvevio.api.genomics.base.immune.merge.MergeableClonotype;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.merge.ClonotypeMergerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmbiguousSegmentMerger {

	public <C extends MergeableClonotype> void merge(Iterable<C> clonotypes, MergeClonotypeCallback<C> callback, Activity activity) {
		Collection<? extends Collection<C>> groupedByChain = MergerUtils.groupByChain(clonotypes);
		for (Collection<C> groupedClonotypesByChain : groupedByChain) {
			
			Collection<? extends Collection<C>> groupedByCdr3 = MergerUtils.groupByProperty(groupedClonotypesByChain, MergeableClonotype::getCdr3);
			for (Collection<C> groupedClonotypesByCdr3 : groupedByCdr3) {
				List<C> ordered = ClonotypeMergerImpl.sortClonotypesByWeightAndThenStringRepresentation(groupedClonotypesByCdr3);
				
				// Absorption is tracked per CDR3 group and looked up through C's equals and
				// hashCode.
				Set<C> hasBeenAbsorbed = new HashSet<C>();
				// candidate is absorbed by absorbent
				for (C candidate : ordered) {
					if (!hasAmbiguousSegments(candidate)) {
						continue;
					}
					
					Collection<C> absorbents = new ArrayList<C>();
					// Absorbents may be lighter or heavier than the candidate and may themselves
					// be ambiguous; only clonotypes absorbed earlier in this group are excluded.
					for (C absorbent : ordered) {
						if(hasBeenAbsorbed.contains(absorbent)) {
							continue;
						}
						
						if (canMerge(absorbent, candidate)) {
							absorbents.add(absorbent);
						}
					}
					if (!absorbents.isEmpty()) {
						callback.absorb(candidate, absorbents);
						hasBeenAbsorbed.add(candidate);
					}
				}
			}
		}
	}
	
	private static boolean hasAmbiguousSegments(MergeableClonotype clonotype) {
		return Arrays.stream(SegmentType.values()).anyMatch(segmentType -> clonotype.getSegmentIds(segmentType).size() > 1);
	}

	static boolean canMerge(MergeableClonotype absorbent, MergeableClonotype candidate) {
		// The inner loop walks the same list as the outer one, so this identity check keeps a
		// clonotype from absorbing itself.
		if (absorbent == candidate) {
			return false;
		}

		if (absorbent.getChain() != candidate.getChain()) {
			return false;
		}

		// Segment compatibility is decided entirely by MergerUtils.canMergeSegments.
		if (!MergerUtils.canMergeSegments(absorbent, candidate)) {
			return false;
		}
		return true;
	}

}
