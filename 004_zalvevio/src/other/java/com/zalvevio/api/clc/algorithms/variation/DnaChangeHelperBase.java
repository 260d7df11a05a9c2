/*
 * Helpers shared by the deletion shifter and the duplication checker: they read reference windows,
 * measure how a symbol array repeats, rotate it, and compare it with the reference base by base.
 * Every comparison goes through isSymbolMatch, so a symbol outside the DNA alphabet never matches,
 * not even itself. getRef is called only after isWithinBounds has accepted the window.
 * ShiftingDirection turns the boolean strand flag into a direction and ties each direction to one
 * ReferenceSide.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

abstract class DnaChangeHelperBase {

	private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

	protected enum ShiftingDirection {
		FORWARD(DnaChangeDuplicationChecker.ReferenceSide.SUCCEEDING),
		BACKWARD(DnaChangeDuplicationChecker.ReferenceSide.PRECEDING);
		private final DnaChangeDuplicationChecker.ReferenceSide matchingReferenceSide;

		private ShiftingDirection(DnaChangeDuplicationChecker.ReferenceSide matchingReferenceSide) {
			this.matchingReferenceSide = matchingReferenceSide;
		}
		public boolean isCheckGivenReferenceSide(DnaChangeDuplicationChecker.ReferenceSide referenceSide) {
			return matchingReferenceSide == referenceSide;
		}
		/**
		 * true selects BACKWARD, false selects FORWARD.
		 */
		public static ShiftingDirection byMinusStrand(boolean minusStrand) {
			return (minusStrand ? ShiftingDirection.BACKWARD : ShiftingDirection.FORWARD);
		}
	}

	/**
	 * The lengths len from n down to 2 that divide n give periods n/len in rising order, and each
	 * valid period overwrites the one before. The result is therefore the largest repeating period
	 * of at most n/2, or n when none repeats. Examples: ACAC gives 2, ACG gives 3, AAAA gives 2,
	 * and a single symbol gives 1.
	 */
	protected static int getRepetitionLengthOfSelf(byte[] permutedVariantSymbols) {
		int permutedVariantSymbolsLength = permutedVariantSymbols.length;
		int repetitionLength = permutedVariantSymbolsLength;
		for (int len = permutedVariantSymbolsLength; len > 1; --len) {
			if (permutedVariantSymbolsLength % len != 0) {
				continue;
			}
			final int rep = permutedVariantSymbolsLength / len;
			if (isValidRepetitionPeriod(permutedVariantSymbols, rep)) {
				repetitionLength = rep;
			}
		}
		return repetitionLength;
	}

	/**
	 * Checks that each of the first rep symbols recurs every rep positions to the end; a non-DNA
	 * symbol fails even where it repeats.
	 */
	private static boolean isValidRepetitionPeriod(byte[] permutedVariantSymbols, int rep) {
		int permutedVariantSymbolsLength = permutedVariantSymbols.length;
		for (int ndx = 0; ndx < rep; ++ndx) {
			for (int i = 1; i < permutedVariantSymbolsLength / rep; ++i) {
				if (!isSymbolMatch(permutedVariantSymbols[ndx], permutedVariantSymbols[ndx + i * rep])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares the symbols with the window moved by shiftedOffset; a moved window outside the
	 * reference counts as a mismatch, which is what ends the shifting loops at the reference
	 * edges.
	 */
	protected static boolean isMatchingWithShifting(SymbolSource ref, int start, int end, byte[] symbols, int shiftedOffset) {
		start += shiftedOffset;
		end += shiftedOffset;
		if (!isWithinBounds(ref, start, end)) {
			return false;
		}
		byte[] refSymbols = getRef(ref, start, end);
		for (int i = 0; i < symbols.length; ++i) {
			if (!isSymbolMatch(symbols[i], refSymbols[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the slide reference bases just before start equal the last slide symbols, e.g. a G
	 * before start with symbols CAG and slide 1.
	 */
	protected static boolean isValidSlideBackwards(SymbolSource reference, int start, byte[] permutedVariantSymbols, int slide) {
		int refStart = start - slide;
		int refEnd = start;
		if (!isWithinBounds(reference, refStart, refEnd)) {
			return false;
		}
		int permutedVariantSymbolsLength = permutedVariantSymbols.length;
		byte[] refSymbols = getRef(reference, refStart, refEnd);
		for (int i = 0; i < slide; ++i) {
			if (!isSymbolMatch(refSymbols[i], permutedVariantSymbols[permutedVariantSymbolsLength - slide + i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the slide reference bases from start on equal the first slide symbols.
	 */
	protected static boolean isValidSlideForwards(SymbolSource reference, int start, byte[] permutedVariantSymbols, int slide) {
		int refStart = start;
		int refEnd = start + slide;
		if (!isWithinBounds(reference, refStart, refEnd)) {
			return false;
		}
		byte[] refSymbols = getRef(reference, refStart, refEnd);
		for (int i = 0; i < slide; ++i) {
			if (!isSymbolMatch(refSymbols[i], permutedVariantSymbols[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a new array rotated right by slide, so CAG with slide 1 becomes GCA; adding the
	 * length keeps the index non-negative for any slide up to the length.
	 */
	protected static byte[] getVariantCycledBackwards(byte[] permutedVariantSymbols, int slide) {
		int permutedVariantSymbolsLength = permutedVariantSymbols.length;
		byte[] permutedVariantSymbolsCopy = new byte[permutedVariantSymbolsLength];
		for (int i = 0; i < permutedVariantSymbolsLength; ++i) {
			permutedVariantSymbolsCopy[i] = permutedVariantSymbols[(i - slide + permutedVariantSymbolsLength) % permutedVariantSymbolsLength];
		}
		return permutedVariantSymbolsCopy;
	}

	/**
	 * Returns a new array rotated left by slide, so CAG with slide 1 becomes AGC.
	 */
	protected static byte[] getVariantCycledForwards(byte[] permutedVariantSymbols, int slide) {
		int permutedVariantSymbolsLength = permutedVariantSymbols.length;
		byte[] permutedVariantSymbolsCopy = new byte[permutedVariantSymbols.length];
		for (int i = 0; i < permutedVariantSymbols.length; ++i) {
			permutedVariantSymbolsCopy[i] = permutedVariantSymbols[(i + slide) % permutedVariantSymbolsLength];
		}
		return permutedVariantSymbolsCopy;
	}

	/**
	 * Checks only the outer limits; start 0 and end equal to the reference length are both
	 * accepted.
	 */
	protected static boolean isWithinBounds(SymbolSource ref, int start, int end) {
		if (start < 0) {
			return false;
		}
		if (end > ref.getLength()) {
			return false;
		}
		return true;
	}

	protected static byte[] getPlusStrandVariant(byte[] allelePlusStrandSymbols, boolean minusStrand) {
		return PolymorphismTools.reverseIfMinus(allelePlusStrandSymbols, minusStrand);
	}

	/**
	 * Copies reference positions from refStart up to, but not including, refEnd into a new array.
	 */
	protected static byte[] getRef(SymbolSource ref, int refStart, int refEnd) {
		byte[] refSymbols = new byte[refEnd - refStart];
		ref.getSymbolIterator(refStart, refEnd).fill(refSymbols);
		return refSymbols;
	}

	protected static boolean isSymbolMatch(byte variantSymbol, byte refSymbol) {
		if (variantSymbol != refSymbol) {
			return false;
		}
		// only exact matches of proper DNA residues count; wildcards etc. never match
		byte index = DNA.getResidueIndex(variantSymbol);
		// The residue index is a byte, so a negative index fails here just as an index at or past
		// the alphabet size does.
		if (!(0 <= index && index < DNA.size())) {
			return false;
		}
		return true;
	}

}
