/*
 * Static helpers for structural-variant work: counting ambiguous symbols in a sequence range,
 * reading a feature's p-value, and measuring the distance between a read and its mate. The two
 * public distance methods return a non-negative distance, or -1 (INVALID_DISTANCE) when the pair
 * cannot be measured. For separate reads, both must be uniquely mapped on one chromosome, and
 * hasRightOrientation must match the read group's orientation. getReadGroup maps an alignment's
 * read-group index to a ReadGroup, falling back to the default.
 */
package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.algo.structuralvariation.StructuralVariantConstants;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

public final class StructuralVariantTools {



	/**
	 * Symbols are compared against the DNA alphabet's most ambiguous symbol index.
	 */
	private static final byte AMBIGUOUS_SYMBOL = AlphabetTools.getDnaAlphabet().getMostAmbiguousSymbolIndex();
    public static final int INVALID_DISTANCE = -1;


	public static boolean containsPercentOfNs(SymbolSource source, double percent, Alphabet alpa1, int start, int end) {
		BulkByteIterator iter = source.getSymbolIterator(start, end);
		int nCount = 0;
		int length = end - start;
		// percent is a fraction: with length 100 and percent 0.1 the limit is 10, so the method
		// returns true at the 11th ambiguous symbol without reading further.
		int amountMax = (int) (Math.round(length * percent));
		while(iter.hasNext()) {
			if(iter.next() == AMBIGUOUS_SYMBOL) {
				nCount++;
			}
			if(nCount > amountMax) {
				return true;
			}
		}
		return false;
	}
	public static double getPValue(Feature f)
	{
		// Only the first value of the pvalue annotation is read and parsed.
		return Double.parseDouble(f.getAnnotation("pvalue")[0].toString());
	}

	public static double percentOfNs(SymbolSource source, int start, int end) {
		BulkByteIterator iter = source.getSymbolIterator(start, end);
		int nCount = 0;
		while(iter.hasNext()) {
			if(iter.next() == AMBIGUOUS_SYMBOL) {
				nCount++;
			}
		}
		// The result is a fraction from 0 to 1, not a percent, and an empty range gives 0/0, which
		// is NaN in double arithmetic.
		double percentNs = ((double) nCount / (double) (end - start));
		return percentNs;
	}







	public static int getDistanceOnlyCountFirstBrokenPair(ScatteredLocalAlignment sp, ReadGroup rg){
        // Combined pair alignments are measured directly. Separate reads are measured only when
        // both are uniquely mapped, the mate is on the same chromosome and the main start is below
        // the main end.
        if(sp instanceof PairedEndLocalAlignment){
            return getDistance((PairedEndLocalAlignment)sp);
        }
        if(PairedEndInfoTools.isMatchAndMateUniquelyMapped(sp)){
            PairedEndAnnotation pea = PairedEndInfoTools.getPairedEndAnnotation(sp);
            if(pea.isMateOnSameChromosome() && sp.getMainStartPosition() < sp.getMainEndPosition()){
                return getDistance(sp, rg);
            }
        }
        return INVALID_DISTANCE;
    }
	public static int getDistance(ScatteredLocalAlignment sp, ReadGroup rg) {
		if(sp instanceof PairedEndLocalAlignment) {
			return getDistance((PairedEndLocalAlignment) sp);
		} else if(PairedEndInfoTools.isMatchAndMateUniquelyMapped(sp)) {
			PairedEndAnnotation pea = PairedEndInfoTools.getPairedEndAnnotation(sp);
			if(PairedEndInfoTools.isMatchAndMateUniquelyMapped(sp) && pea.isMateOnSameChromosome()) {
				if(StructuralVariantTools.hasRightOrientation(sp, pea, rg)) {
					int mp1 = sp.getMainStartPosition();
					int mp2 = pea.getMainStart();
					int distance;
					// The distance is the gap from the end of the leftmost read to the start of
					// the other. A read at 100-199 whose mate starts at 400 gives 201.
					if(mp1 < mp2) {
						distance = pea.getMainStart() - sp.getMainEndPosition();
					} else {
						distance = sp.getMainStartPosition() - pea.getMainEnd();
					}
					// Gaps over 50000 are rejected as -1, and overlaps become 0.
					if(distance > 50000) {
						return -1;
					} else if(distance < 0) {
						return 0;
					} else {
						return distance;
					}
				}
			}
		}
		return -1;
	}
	private static int getDistance(PairedEndLocalAlignment sp)
	{

		CompoundLocalAlignment left = sp.getLeftLocalAlignment();
		int distance = sp.getRightLocalAlignment().getMainStartPosition() - left.getMainEndPosition();
		// When the right part starts after the left ends, the whole span of the pair is returned,
		// not the gap; touching or overlapping parts give -1.
		if(distance > 0) {
			return sp.getMainSpanSize();
		} else {
			return -1;
		}
	}
	public static boolean hasRightOrientation(ScatteredLocalAlignment sp, PairedEndAnnotation pea, ReadGroup rg) {
		// When this read starts before its mate, both reversal flags are inverted before the local
		// orientation is built and compared with the read group's.
		boolean inverseOne = sp.getMainStartPosition() < pea.getMainStart();

		boolean firstReversed = ReverseTools.isReversed(sp);
		boolean secondReversed = pea.getReversed();
		if(inverseOne) {
			firstReversed = !firstReversed;
			secondReversed = !secondReversed;
		}

		PairedSequenceListTools.ReadOrientation pairOrientationLocal = PairedSequenceListTools.ReadOrientation.valueOf(firstReversed, secondReversed);
		PairedSequenceListTools.ReadOrientation pairOrientationGlobal = rg.getReadOrientation();
		return pairOrientationGlobal == pairOrientationLocal;
	}

	public static ReadGroup getReadGroup(ScatteredLocalAlignment sp, List<ReadGroup> readGroups) {
		int index = sp.getReadGroupIndex();
		// Index 0 and any index past the list both map to the default read group, so the list's
		// own first entry is never returned.
		if(index == 0 || readGroups.size() <= index) {
			return StructuralVariantConstants.DEFAULT_READGROUP;
		} else {
			return readGroups.get(index);
		}
	}

}
