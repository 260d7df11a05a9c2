/*
 * Static helpers for paired-end structural variant work. They count the DNA alphabet's most
 * ambiguous symbol in a sequence range, read a "pvalue" annotation, measure the distance between a
 * read and its mate, check pair orientation against a read group, and pick a match's read group. A
 * distance comes either from a PairedEndLocalAlignment's span or from a single match plus its mate
 * annotation. Rejected cases return INVALID_DISTANCE (-1) so callers can filter them out.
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
	 * The raw symbol bytes from the iterators are compared against this index.
	 */
	private static final byte N = AlphabetTools.getDnaAlphabet().getMostAmbiguousSymbolIndex();

	public static final int INVALID_DISTANCE = -1;

	public static boolean containsPercentOfNs(SymbolSource seq, double percentage, Alphabet a, int start, int end) {
		BulkByteIterator it = seq.getSymbolIterator(start, end);
		int countNs = 0;
		// The threshold is rounded, and true needs strictly more Ns than it; a 100-symbol range at
		// 0.05 needs 6 Ns. The scan returns as soon as the count passes the threshold.
		int minNumNs = (int) Math.round((end - start) * percentage);
		while (it.hasNext()) {
			byte b = it.next();
			if (b == N) {
				countNs++;
			}
			if (countNs > minNumNs) {
				return true;
			}
		}
		return false;
	}

	public static double getPValue(Feature feature) {
		// Only the first value of the annotation is parsed; Double.parseDouble throws
		// NumberFormatException on non-numeric text.
		return Double.parseDouble(feature.getAnnotation("pvalue")[0].toString());
	}

	public static double percentOfNs(SymbolSource seq, int startPos, int endPos) {
		BulkByteIterator it = seq.getSymbolIterator(startPos, endPos);
		int countNs = 0;
		while (it.hasNext()) {
			byte b = it.next();
			if (b == N) {
				countNs++;
			}
		}
		// An empty range divides 0.0 by 0 and yields NaN.
		return (double) countNs / (endPos - startPos);
	}

	/**
	 * Returns the distance between two paired matches, or INVALID_DISTANCE. An unpaired
	 * match is only measured when its mate is uniquely mapped on the same chromosome.
	 */
	public static int getDistanceOnlyCountFirstBrokenPair(ScatteredLocalAlignment match, ReadGroup rg) {
		if (match instanceof PairedEndLocalAlignment) {
			return getDistance((PairedEndLocalAlignment) match);
		}
		if (PairedEndInfoTools.isMatchAndMateUniquelyMapped(match)) {
			PairedEndAnnotation mate = PairedEndInfoTools.getPairedEndAnnotation(match);
			// This path adds only the start-before-end check; getDistance then repeats the mapping
			// and chromosome checks and adds the orientation check and the 50000 cap.
			if (mate.isMateOnSameChromosome() && match.getMainStartPosition() < match.getMainEndPosition()) {
				return getDistance(match, rg);
			}
		}
		return INVALID_DISTANCE;
	}

	/**
	 * Returns the distance between two paired matches.
	 */
	public static int getDistance(ScatteredLocalAlignment match, ReadGroup rg) {
		if (match instanceof PairedEndLocalAlignment) {
			return getDistance((PairedEndLocalAlignment) match);
		}
		if (PairedEndInfoTools.isMatchAndMateUniquelyMapped(match)) {
			PairedEndAnnotation mate = PairedEndInfoTools.getPairedEndAnnotation(match);
			if (PairedEndInfoTools.isMatchAndMateUniquelyMapped(match) && mate.isMateOnSameChromosome() && hasRightOrientation(match, mate, rg)) {
				int distance;
				// The distance is the gap between the two reads. A match at 100–150 with its mate
				// starting at 400 gives 250. A match starting at 600 with its mate ending at 450
				// gives 150.
				if (match.getMainStartPosition() < mate.getMainStart()) {
					distance = mate.getMainStart() - match.getMainEndPosition();
				}
				else {
					distance = match.getMainStartPosition() - mate.getMainEnd();
				}

				if (distance > 50000) {
					return INVALID_DISTANCE;
				}
				// A negative gap means the reads overlap, and it is reported as 0.
				return distance < 0 ? 0 : distance;
			}
		}
		return INVALID_DISTANCE;
	}

	private static int getDistance(PairedEndLocalAlignment pairedMatch) {
		CompoundLocalAlignment left = pairedMatch.getLeftLocalAlignment();
		CompoundLocalAlignment right = pairedMatch.getRightLocalAlignment();
		// Only a positive gap is accepted, but the value returned is the whole span size of the
		// paired match, not the gap.
		int distanceBetweenReads = right.getMainStartPosition() - left.getMainEndPosition();
		if (distanceBetweenReads > 0) {
			return pairedMatch.getMainSpanSize();
		}
		return INVALID_DISTANCE;
	}

	public static boolean hasRightOrientation(ScatteredLocalAlignment match, PairedEndAnnotation mate, ReadGroup rg) {
		// When the match starts before its mate, both strand flags are inverted before they are
		// mapped to a ReadOrientation and compared with the read group's orientation.
		boolean swapped = match.getMainStartPosition() < mate.getMainStart();
		boolean firstOrientation = ReverseTools.isReversed(match);
		boolean secondOrientation = mate.getReversed();

		if (swapped) {
			firstOrientation = !firstOrientation;
			secondOrientation = !secondOrientation;
		}

		PairedSequenceListTools.ReadOrientation orientation = PairedSequenceListTools.ReadOrientation.valueOf(firstOrientation, secondOrientation);

		if (rg.getReadOrientation() == orientation) {
			return true;
		}
		return false;
	}

	public static ReadGroup getReadGroup(ScatteredLocalAlignment match, List<ReadGroup> readGroups) {
		int i = match.getReadGroupIndex();
		// Index 0, or an index past the list, gives DEFAULT_READGROUP, so readGroups.get(0) is
		// never returned.
		if (i != 0 && readGroups.size() > i) {
			return readGroups.get(i);
		}
		return StructuralVariantConstants.DEFAULT_READGROUP;
	}

}
