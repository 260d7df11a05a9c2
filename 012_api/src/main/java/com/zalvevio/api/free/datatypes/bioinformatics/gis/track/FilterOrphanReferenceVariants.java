package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class that filters homozygous reference VariantTracklets from a VariantTracklet if the entry
 * pattern is .,T,T,T..T with the number of .'s in a row equal to the number of T's in a row.
 * Will not recurse this pattern to filter .,.,T,T .. TT. The expected variant and this variant
 * come from two different distributions and their nucleotides should not be correlated. Low probability
 * that both will be same number of reference reads on the same position when 1 of the nucleotides
 * is homozygous and variants on both ends of these patterns are dropped.
 */
public class FilterOrphanReferenceVariants implements VariantTrackletBuilder {
	VariantTrackletBuilder builder;
	/**
	 * Reference variants at the current position that have not yet been matched by a
	 * non-reference variant of the same length.
	 */
	final List<Variant> referenceAlterations = new ArrayList<>();
	/**
	 * Lengths (end − start) of the non-reference variants already seen at the current start.
	 */
	final Set<Integer> intervalsSeen = new TreeSet<>();

	int currentPosition = 0;
	boolean seenZeroLengthInsertionAtCurrentPosition = false;
	int actualAdds = 0;

	public FilterOrphanReferenceVariants(VariantTrackletBuilder builder) {
		this.builder = builder;
	}

	public int getActualAdds() {
		return actualAdds;
	}

	@Override
	public void add(Variant variant) {
		SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
		int variantStartPos = sequenceAlteration.getStart();
		if (variantStartPos < currentPosition) {
			throw new InvalidParameterException("Variants must be added ordered by SequenceAlteration.getStart().");
		}
		// Both collections only describe the current start, so moving on discards unmatched
		// reference variants; these are never forwarded.
		if (variantStartPos > currentPosition) {
			referenceAlterations.clear();
			intervalsSeen.clear();
		}
		if (sequenceAlteration instanceof ReferenceSequenceAlteration) {
			// For example, start 10 and end 11 give length 1. The variant is forwarded at once if
			// a non-reference variant of that length was already seen here; otherwise it is held.
			final int refVariantLen = sequenceAlteration.getEnd() - variantStartPos;
			if (intervalsSeen.contains(refVariantLen)) {
				builder.add(variant);
				actualAdds++;
			} else {
				referenceAlterations.add(variant);
			}
		} else {
			int variantLen = sequenceAlteration.getEnd() - variantStartPos;
			for (Iterator<Variant> it = referenceAlterations.iterator(); it.hasNext();) {
				Variant refVariant = it.next();
				SequenceAlteration refAlteration = refVariant.getSequenceAlteration();
				// Held reference variants of equal length are forwarded before the matching
				// variant, each only once.
				if (refAlteration.getEnd() - refAlteration.getStart() == variantLen) {
					it.remove();
					builder.add(refVariant);
					actualAdds++;
				}
			}
			// Non-reference variants are always forwarded; actualAdds counts both kinds.
			builder.add(variant);
			actualAdds++;
			intervalsSeen.add(variantLen);
		}
		currentPosition = variantStartPos;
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
