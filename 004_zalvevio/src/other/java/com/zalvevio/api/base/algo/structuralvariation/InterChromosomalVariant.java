/*
 * Records one interchromosomal breakpoint found from an unaligned read end: the chromosome index,
 * the first position of the end's region, the linkage, the read count and the linkage object's
 * mapping scores. asFeatures turns it into a single-position feature that carries these values as
 * annotations under the column titles of InterChromosomalVariantTableColumns. COMPARATOR orders
 * variants by chromosome, then by position.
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

public class InterChromosomalVariant implements Serializable, SizeEstimateable {

	private static final long serialVersionUID = -2636183875836330580L;

	private final int chrIndex;
	private final int pos;
	private final List<Double> mappingScores;
	private final int linkage;
	private final int numberOfReads;
	private final double ratio;

	public InterChromosomalVariant(SignatureUnalignedEnd end, int chrIndex, int linkage, SignatureLinkage linkageObject,
								int numberOfReads, double ratio) {
		this.chrIndex = chrIndex;
		// The breakpoint is the minimum of the region's first position, so the variant is a single
		// point.
		pos = end.getRegion().getFirstPos().getMin();
		mappingScores = linkageObject.getMappingScores();
		this.linkage = linkage;
		this.numberOfReads = numberOfReads;
		this.ratio = end.getNumberOfNonPerfectMappedChilds();
	}

	public Feature asFeatures() {

		// Zero-length region at pos; the same value is also added as the breakpoint note.
		final Feature res = new Feature("Interchromosomal", new Region(pos, pos), "Interchromosomal"); //NOI18N

		InterChromosomalVariantTableColumns.BREAKPOINT_POS.addNote(pos, res);
		InterChromosomalVariantTableColumns.VARIANT_RATIO.addNote(ratio, res);
		InterChromosomalVariantTableColumns.MAPPING_SCORES.addNote(getMappingScoresAsString(), res);
		InterChromosomalVariantTableColumns.READS.addNote(numberOfReads, res);
		InterChromosomalVariantTableColumns.NONPERFECT_PERC.addNote(ratio, res);
		InterChromosomalVariantTableColumns.LINKAGE.addNote(linkage, res);

		return res;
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
	 * Sorts the given list in place before joining it, so the stored mapping scores stay sorted
	 * afterwards. A null list gives an empty string, and [0.8, 0.2] gives "0.8" and "0.2" joined
	 * in sorted order as "0.2,0.8".
	 */
	private <T extends Comparable<? super T>> String convertToString(List<T> list) {
		if (list == null) return "";
		if (list.size() > 1) {
			Collections.sort(list);
		}
		StringBuilder sb = new StringBuilder();
		for (T i: list) {
			if (sb.length() > 0) sb.append(","); //NOI18N
			sb.append(i.toString());
		}
		return sb.toString();
	}

	public static final Comparator<InterChromosomalVariant> COMPARATOR =
			new Comparator<InterChromosomalVariant>() {
				public int compare(InterChromosomalVariant o1, InterChromosomalVariant o2) {
					// Lower chromosome index comes first, then lower position within the same
					// chromosome. The consumer's finish depends on this grouping to visit each
					// chromosome once.
					int chrDiff = o1.chrIndex - o2.chrIndex;
					if (chrDiff == 0) return o1.pos - o2.pos;
					return chrDiff;
				}
			};

	@Override
	public int getEstimatedSizeInBytes() {
		return SizeUnit.REFERENCES.toBytes(1) + SizeUnit.DOUBLES.toBytes(2) + SizeUnit.INTS.toBytes(3);
	}

	public int getLinkage() {
		return linkage;
	}

	/**
	 * The stored value is an int; it is widened to long only for callers.
	 */
	public long getPosition() {
		return pos;
	}

}
