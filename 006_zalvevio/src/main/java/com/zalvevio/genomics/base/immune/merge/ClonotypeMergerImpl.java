/*
 * Runs the clonotype merges by delegation. Ambiguous-segment merging and CDR3 merging each build a
 * fresh merger per call and pass it the input's clonotypes, callback and activity, while the
 * general merge hands the whole input to ClonotypeMergerImplementor. It also supplies the fixed
 * ordering, lightest weight first, that both mergers use to walk their groups.
 */
package com.zalvevio.genomics.base.immune.merge;

import com.zalvevio.api.genomics.base.immune.merge.ClonotypeMerger;
import com.zalvevio.api.genomics.base.immune.merge.ClonotypeMergerInput;
import com.zalvevio.api.genomics.base.immune.merge.MergeByAmbiguousSegmentsInput;
import com.zalvevio.api.genomics.base.immune.merge.MergeByCdr3Input;
import com.zalvevio.api.genomics.base.immune.merge.MergeableClonotype;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.merger.AmbiguousSegmentMerger;
import com.zalvevio.genomics.base.immune.merger.Cdr3Merger;
import com.zalvevio.genomics.base.immune.merger.ClonotypeMergerImplementor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ClonotypeMergerImpl implements ClonotypeMerger {

	@Override
	public <C extends MergeableClonotype> void mergeByAmbiguousSegments(MergeByAmbiguousSegmentsInput<C> input) {
		AmbiguousSegmentMerger merger = new AmbiguousSegmentMerger();
		merger.merge(input.getClonotypes(), input.getCallback(), input.getActivity());
	}

	@Override
	public <C extends MergeableClonotype> void mergeByCdr3(MergeByCdr3Input<C> input) {
		// Each of the four tuning values is read from the input, so the builder's defaults are
		// always overwritten here.
		Cdr3Merger cdr3merger = new Cdr3Merger.Builder()
				.minClusterRatio(input.getMinClusterRatio())
				.maxErrors(input.getMaxErrors())
				.lowQualDifferenceThreshold(input.getLowQualDifferenceThreshold())
				.maxLowQualErrors(input.getMaxLowQualErrors())
				.build();
		
		cdr3merger.merge(input.getClonotypes(), input.getCallback(), input.getActivity());
	}

	@Override
	public <C extends MergeableClonotype> void merge(ClonotypeMergerInput<C> input) {
		ClonotypeMergerImplementor.merge(input);
	}

	/**
	 * Orders clonotypes by their weight first, and as a tie breaker, their string representation.
	 */
	public static <C extends MergeableClonotype> List<C> sortClonotypesByWeightAndThenStringRepresentation(Collection<C> clonotypes) {
		List<C> clonotypesSorted = new ArrayList<C>(clonotypes);
		Comparator<C> readCountComparator = Comparator.comparingDouble(MergeableClonotype::getWeight);
		Comparator<C> stringComparator = Comparator.comparing(c -> getString(c));

		// Sorts a copy in ascending weight, so index 0 is the lightest; equal weights fall back to
		// the segment-and-CDR3 string, which gives ties a fixed order whenever those strings
		// differ, so which clonotype absorbs which does not depend on the caller's iteration
		// order.
		Collections.sort(clonotypesSorted, readCountComparator.thenComparing(stringComparator));
		return clonotypesSorted;
	}

	private static <C extends MergeableClonotype> String getString(C clonotype) {
		// The key is the text of each segment type's id collection, in SegmentType declaration
		// order, joined by colons and followed by the CDR3.
		return Arrays.stream(SegmentType.values())
				.map(segmentType -> clonotype.getSegmentIds(segmentType).toString())
				.collect(Collectors.joining(":")) + ":" + clonotype.getCdr3();
	}
}
