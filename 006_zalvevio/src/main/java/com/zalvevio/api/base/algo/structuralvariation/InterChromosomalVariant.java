/*
 * Holds one interchromosomal breakpoint call and turns it into an annotated single-position
 * Feature for track output. The call records the chromosome index, position, supporting reads and
 * mapping scores. The position is taken from the start of the unaligned-end signature's region,
 * and the scores come from the linkage passed in. COMPARATOR orders calls by chromosome, then by
 * position, and the consumer relies on that order to emit them chromosome by chromosome.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InterChromosomalVariant implements Serializable,
		SizeEstimateable {

	private static final long serialVersionUID = -2636183875836330580L;
	private final int chrIndex;
	private final int pos;
	private final List<Double> mappingScores;
	private final int linkage;
	private final int numberOfReads;
	private final double ratio;

	public InterChromosomalVariant(SignatureUnalignedEnd breakpoint,
			int chrIndex, int linkage, SignatureLinkage last, int numberOfReads, double ratio) {
		this.chrIndex = chrIndex;
		this.pos = breakpoint.getRegion().getFirstPos().getMin();
		// the passed ratio is replaced by the breakpoint's non-perfectly mapped count
		ratio = breakpoint.getNumberOfNonPerfectMappedChilds();
		// The linkage's list is stored as is, not copied, so sorting it here later also reorders
		// the linkage's scores.
		this.mappingScores = last.getMappingScores();
		this.linkage = linkage;
		this.numberOfReads = numberOfReads;
		this.ratio = ratio;
	}

	public Feature asFeatures() {
		Feature f = new Feature("Interchromosomal", new Region(pos, pos),
				"Interchromosomal");
		InterChromosomalVariantTableColumns.BREAKPOINT_POS.addNote(pos, f);
		// The same ratio value fills both the variant ratio column and the non-perfectly-mapped
		// fraction column.
		InterChromosomalVariantTableColumns.VARIANT_RATIO.addNote(ratio, f);
		InterChromosomalVariantTableColumns.MAPPING_SCORES
				.addNote(getMappingScoresAsString(), f);
		InterChromosomalVariantTableColumns.READS.addNote(numberOfReads, f);
		InterChromosomalVariantTableColumns.NONPERFECT_PERC.addNote(
				ratio, f);
		InterChromosomalVariantTableColumns.LINKAGE.addNote(linkage, f);
		return f;
	}

	/**
	 * A fixed estimate of one reference, two doubles and three ints, independent of how many
	 * scores the list holds.
	 */
	@Override
	public int getEstimatedSizeInBytes() {
		return SizeUnit.REFERENCES.toBytes(1) + SizeUnit.DOUBLES.toBytes(2)
				 + SizeUnit.INTS.toBytes(3);
	}

	public int getChrIndex() {
		return chrIndex;
	}

	public Region getRegion() {
		return new Region(pos, pos);
	}

	public String getMappingScoresAsString() {
		return convertToString(mappingScores);
	}

	/**
	 * Sorts the list in place, then joins it with commas, so [0.9, 0.5] yields "0.5,0.9"; a null
	 * list gives an empty string.
	 */
	private <T extends Comparable<? super T>> String convertToString(
			List<T> list) {
		if (list == null) {
			return "";
		}
		if (list.size() > 1) {
			Collections.sort(list);
		}
		StringBuilder sb = new StringBuilder();
		for (T val : list) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(val.toString());
		}
		return sb.toString();
	}

	public static final Comparator<InterChromosomalVariant> COMPARATOR = new Comparator<InterChromosomalVariant>() {
		@Override
		public int compare(InterChromosomalVariant o1,
				InterChromosomalVariant o2) {
			int c = o1.chrIndex - o2.chrIndex;
			if (c == 0) {
				return o1.pos - o2.pos;
			}
			return c;
		}
	};

	public int getLinkage() {
		return linkage;
	}

	public long getPosition() {
		return this.pos;
	}
}
