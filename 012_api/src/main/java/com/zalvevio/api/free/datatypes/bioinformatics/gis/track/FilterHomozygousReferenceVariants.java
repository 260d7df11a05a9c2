package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class that filters homozygous variants like
 * chr1 27037492 - 27037493 REF ,G,G,G,G,G,G 8 PASS DP=0;GT=1|1|1|1|1|1|1;VT=REF,SNP,SNP,SNP,SNP,SNP,SNP
 * if the are homozygous sequence alterations of the same length covering the same area.
 * This implies that this variant will be dropped.
 */
public class FilterHomozygousReferenceVariants implements VariantTrackletBuilder {
	/**
	 * Wraps a builder. Non-reference variants are always forwarded. A reference variant is
	 * forwarded only if it overlaps a non-reference alteration, whichever comes first; otherwise
	 * it is held and dropped if nothing overlaps it. Both lists are pruned of entries ending
	 * before the current start.
	 */
	VariantTrackletBuilder builder;
	final List<Variant> refVariants = new ArrayList<>();
	final List<SequenceAlteration> altAlterations = new ArrayList<>();

	int currentPosition = 0;
	int actualAdds = 0;

	public FilterHomozygousReferenceVariants(VariantTrackletBuilder builder) {
		this.builder = builder;
	}

	public int getActualAdds() {
		return actualAdds;
	}

	@Override
	public void add(Variant variant) {
		SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
		int variantStartPos = sequenceAlteration.getStart();
		// Sorted input makes pruning by end < start final, since no later variant starts earlier.
		if (variantStartPos < currentPosition) {
			throw new InvalidParameterException("Variants must be added ordered by SequenceAlteration.getStart().");
		}
		if (sequenceAlteration instanceof ReferenceSequenceAlteration) {
			boolean parentFound = false;
			// parentFound forwards the reference variant at most once, while the loop still goes
			// on pruning.
			for (Iterator<SequenceAlteration> it = altAlterations.iterator(); it.hasNext();) {
				SequenceAlteration altAlteration = it.next();
				if (altAlteration.getEnd() < variantStartPos) {
					it.remove();
				} else if (!parentFound && sequenceAlterationOverlap(altAlteration, sequenceAlteration)) {
					builder.add(variant);
					actualAdds++;
					parentFound = true;
				}
			}
			for (Iterator<Variant> it = refVariants.iterator(); it.hasNext();) {
				Variant refvariant = it.next();
				if (refvariant.getSequenceAlteration().getEnd() < variantStartPos) it.remove();
			}
			// Reference variants still held when finish is called are never forwarded.
			if (!parentFound) refVariants.add(variant);
		} else {
			for (Iterator<Variant> it = refVariants.iterator(); it.hasNext();) {
				Variant refVariant = it.next();
				if (refVariant.getSequenceAlteration().getEnd() < variantStartPos) {
					it.remove();
				} else {
					if (sequenceAlterationOverlap(refVariant.getSequenceAlteration(), sequenceAlteration)) {
						// Removing the held reference variant keeps it from being forwarded twice;
						// it is forwarded before the current variant.
						builder.add(refVariant);
						actualAdds++;
						it.remove();
					}
				}
			}
			for (Iterator<SequenceAlteration> it = altAlterations.iterator(); it.hasNext();) {
				SequenceAlteration altAlteration = it.next();
				if (altAlteration.getEnd() < variantStartPos) {
					it.remove();
				}
			}
			altAlterations.add(sequenceAlteration);
			builder.add(variant);
			actualAdds++;
		}
		// actualAdds counts every variant forwarded, of both kinds.
		currentPosition = variantStartPos;
	}

	/**
	 * Checks if two sequence alterations have overlapping positions. Alterations
	 * whose positions are only adjacent do not overlap, unless they are identical.
	 *
	 * A = (1,2) is adjacent to B=(2,2) and B=(1,1), therefore it does not overlap.
	 * However, two SequenceAlteration with this property will never occur.
	 *
	 * A = (1, 1) overlaps B = (1, 1)
	 *
	 * A = (2, 2) does not overlap C = (4, 4)
	 *
	 * @param seqAlt1
	 * @param seqAlt2
	 * @return true if they overlap, otherwise false.
	 */
	public boolean sequenceAlterationOverlap(SequenceAlteration seqAlt1, SequenceAlteration seqAlt2) {
		// overlap = min end − max start. For (1,3) and (2,5) this is 1, so they overlap. For (1,2)
		// and (2,2) it is 0 and the ends meet, so they do not. A zero-length (2,2) inside (1,3)
		// gives 0 with no ends meeting, so it overlaps.
		final int overlap = Math.min(seqAlt1.getEnd(), seqAlt2.getEnd()) -
				Math.max(seqAlt1.getStart(), seqAlt2.getStart());
		if ((overlap <= 0 &&
				(overlap != 0 ||
						seqAlt1.getEnd() == seqAlt2.getStart() || seqAlt1.getStart() == seqAlt2.getEnd()))
				// identical alterations always overlap
				&& !(seqAlt1.getStart() == seqAlt2.getStart() && seqAlt1.getEnd() == seqAlt2.getEnd())) {
			return false;
		}
		return true;
	}

	@Override
	public VariantTracklet finish() {
		return builder.finish();
	}

	@Override
	public void cleanup() {
		builder.cleanup();
	}
}
