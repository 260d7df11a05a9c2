package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Provide general algorithmic helper methods for DNA change functionality.
 */
abstract class DnaChangeHelperBase {

	/**
	 * Symbols are matched against this alphabet only, so a byte outside it never counts as a
	 * match, not even against itself.
	 */
	private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

	/**
	 * Finds repetition period by repetitive self eg. if {@code variant.equals("atcatc")} -> 3.
	 * 
	 * @param variant the variant, not null.
	 * @return the repetition period >= 1.
	 */
	protected static int getRepetitionLengthOfSelf(byte[] variant) {
		// An empty variant skips the loop and returns 0.
		int variantLength = variant.length;
		int currentShortest = variantLength;
		// Only counts that divide the length evenly are tried; if no split is valid, the whole
		// length stays as the period.
		for (int tryRepeatOfSelfCount = variantLength; tryRepeatOfSelfCount > 1; tryRepeatOfSelfCount--) {
			if (variantLength % tryRepeatOfSelfCount == 0) {
				int repeatLength = variantLength / tryRepeatOfSelfCount;
				// Example: "atcatc" fails at period 1 (count 6) and period 2 (count 3), and passes
				// at period 3 (count 2).
				if (isValidRepetitionPeriod(variant, repeatLength)) {
					currentShortest = repeatLength;
				}
			}
		}
		return currentShortest;
	}

	/**
	 * Determines if {@code variant} is repeated by the specified repetition period eg.
	 * {@code isValidRepetitionPeriod("atcatc",3) == true}.
	 * 
	 * @param variant the variant, not null.
	 * @param repeatLength the repetition period.
	 * @return true if it is valid.
	 */
	private static boolean isValidRepetitionPeriod(byte[] variant, int repeatLength) {
		// The caller must pass a repeatLength that divides the length evenly and is at least 1;
		// otherwise trailing symbols go unchecked or the division fails.
		int variantLength = variant.length;
		// Each symbol of the first block is compared with the same offset in every later block,
		// e.g. period 3 on "atcatc" compares 0↔3, 1↔4 and 2↔5.
		for (int i = 0; i < repeatLength; i++) {
			int repeatCount = variantLength / repeatLength;
			for (int j = 1; j < repeatCount; j++) {
				byte lhs = variant[i];
				byte rhs = variant[i + j * repeatLength];
				if (!isSymbolMatch(lhs, rhs)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Determines if the variant matches the reference sequence with a shifted position.
	 * 
	 * @param seq the sequence object summing up the aligned consensus sequence of the {@linkplain AlignmentList}.
	 * @param seqStart the start of the region to compare, in coordinates about the sequence object.
	 * @param seqEnd the end of the region to compare, in coordinates about the sequence object.
	 * @param variant the variant.
	 * @param relativeShiftedStart the relative start shift to use for the given start and end coordinates.
	 * @return true if the variant matches.
	 */
	protected static boolean isMatchingWithShifting(SymbolSource seq, int seqStart, int seqEnd,
													byte[] variant, int relativeShiftedStart) {
		int shiftedSeqStart = seqStart + relativeShiftedStart;
		int shiftedSeqEnd = seqEnd + relativeShiftedStart;
		// A shift that leaves the sequence gives false instead of an out-of-range read.
		if (!isWithinBounds(seq, shiftedSeqStart, shiftedSeqEnd)) {
			return false;
		}

		byte[] ref = getRef(seq, shiftedSeqStart, shiftedSeqEnd);
		// The shifted region must be at least variant.length long, and only its first
		// variant.length symbols are compared.
		for (int i = 0; i < variant.length; i++) {
			if (!isSymbolMatch(variant[i], ref[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the last part of the {@code variant} could be infinitely extended with the sequence from the
	 * reference that precedes {@code refPosition}.
	 * 
	 * @param seq the source object containing the reference sequence, not null.
	 * @param refPosition the start position of the variant in the reference and end position of the reference-part
	 *         to extend with.
	 * @param variant the variant in plus strand, not null and length should be at least 1.
	 * @param slideBy the amount of slide, not greater than {@code variant.length}.
	 * @return true if the variant can be infinitely extended with the preceding sequence.
	 */
	protected static boolean isValidSlideBackwards(SymbolSource seq, int refPosition, byte[] variant, int slideBy) {
		// The reference part is the slideBy symbols just before refPosition, that is [refPosition
		// - slideBy, refPosition).
		int refStart = refPosition - slideBy;
		int refEnd = refPosition;
		// Returns false when refPosition < slideBy, so there is no negative read.
		if (!isWithinBounds(seq, refStart, refEnd)) {
			return false;
		}

		int variantLength = variant.length;
		byte[] ref = getRef(seq, refStart, refEnd);
		for (int i = 0; i < slideBy; i++) {
			byte refSymbol = ref[i];
			// This is the tail of the variant. Example: variant "ga", slideBy 1 needs
			// reference[refPosition - 1] == 'a'. slideBy must not exceed the variant length, or
			// the index goes negative.
			byte varSymbol = variant[variantLength - slideBy + i];
			if (!isSymbolMatch(refSymbol, varSymbol)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the first part of the {@code variant} could be infinitely extended with the sequence from the
	 * reference that lies after {@code refPosition}.
	 * 
	 * @param seq the source object containing the reference sequence, not null.
	 * @param refPosition the start position of the variant and start position of the reference-part to extend with.
	 * @param variant the variant in plus strand, not null and length should be at least 1.
	 * @param slideBy the amount of slide, not greater than {@code variant.length}.
	 * @return true if the variant can be infinitely extended with the succeeding reference.
	 */
	protected static boolean isValidSlideForwards(SymbolSource seq, int refPosition, byte[] variant, int slideBy) {
		int refStart = refPosition;
		// The reference part is [refPosition, refPosition + slideBy), compared with the head of
		// the variant.
		int refEnd = refPosition + slideBy;
		if (!isWithinBounds(seq, refStart, refEnd)) {
			return false;
		}

		byte[] ref = getRef(seq, refStart, refEnd);
		for (int i = 0; i < slideBy; i++) {
			byte refSymbol = ref[i];
			byte varSymbol = variant[i];
			if (!isSymbolMatch(refSymbol, varSymbol)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the new variant, cycled by the amount {@code slideBy} backwards, by swapping rear {@code slideBy} symbols
	 * of {@code variant} to the front.
	 * 
	 * @param variant the variant in plus strand, not null and length should be at least {@code slideBy}.
	 * @param slideBy the amount of slide.
	 * @return the new variant.
	 */
	protected static byte[] getVariantCycledBackwards(byte[] variant, int slideBy) {
		int variantLength = variant.length;
		byte[] cycledVariant = new byte[variantLength];
		for (int i = 0; i < variantLength; i++) {
			// Adding variantLength keeps the index non-negative, because Java's % keeps the
			// dividend's sign. This needs slideBy <= variantLength. Example: "atg" cycled back by
			// 1 gives "gat".
			cycledVariant[i] = variant[(i - slideBy + variantLength) % variantLength];
		}
		return cycledVariant;
	}

	/**
	 * Gets the new variant, cycled by the amount {@code slideBy} forwards, by swapping front {@code slideBy} symbols
	 * of {@code variant} to the rear.
	 * 
	 * @param variant the variant in plus strand, not null and length should be at least {@code slideBy}.
	 * @param slideBy the amount of slide.
	 * @return the new variant.
	 */
	protected static byte[] getVariantCycledForwards(byte[] variant, int slideBy) {
		int variantLength = variant.length;
		byte[] cycledVariant = new byte[variant.length];
		for (int i = 0; i < variant.length; i++) {
			// Example: "atg" cycled forwards by 1 gives "tga". An empty variant returns an empty
			// array without reaching the modulo.
			cycledVariant[i] = variant[(i + slideBy) % variantLength];
		}
		return cycledVariant;
	}

	/**
	 * Determines if the region is within sequence bounds.
	 * 
	 * @param seq the sequence.
	 * @param seqStart the start of a region to check if is within bounds.
	 * @param seqEnd the end of a region to check if is within bounds.
	 * @return true if the region is within sequence bounds.
	 */
	protected static boolean isWithinBounds(SymbolSource seq, int seqStart, int seqEnd) {
		// The region is half-open, so seqEnd equal to the length is allowed. The order of seqStart
		// and seqEnd is not checked here.
		if (seqStart < 0) {
			return false;
		}
		if (seqEnd > seq.getLength()) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the variant in plus strand. This assumes that the actual variant is defined by the minus strand
	 * direction if the reference is in minus strand.
	 * 
	 * @param trimmedVariant the variant in minus strand if {@code minusStrand == true}, otherwise in plus strand, not null.
	 * @param minusStrand true if the reference is in minus strand and false otherwise.
	 * @return the variant in plus strand with the same content if the reference is not in the minus strand and a
	 *         reverse complemented copy otherwise.
	 */
	protected static byte[] getPlusStrandVariant(byte[] trimmedVariant, boolean minusStrand) {
		return PolymorphismTools.reverseIfMinus(trimmedVariant, minusStrand);
	}

	/**
	 * Gets an array containing the symbols from the specified range.
	 * 
	 * @param seq the sequence, not null.
	 * @param seqStart the start of the region, in coordinates with respect to the sequence.
	 * @param seqEnd the end of the region, in coordinates with respect to the sequence.
	 * @return the symbols, not null.
	 */
	protected static byte[] getRef(SymbolSource seq, int seqStart, int seqEnd) {
		// The end is exclusive. seqEnd below seqStart makes this allocation throw
		// NegativeArraySizeException.
		byte[] ref = new byte[seqEnd - seqStart];
		BulkByteIterator iterator = seq.getSymbolIterator(seqStart, seqEnd);
		iterator.fill(ref);
		return ref;
	}

	/**
	 * Determines if two symbols match.
	 * 
	 * @param lhs the 1st symbol.
	 * @param rhs the 2nd symbol.
	 * @return true if the symbols match.
	 */
	protected static boolean isSymbolMatch(byte lhs, byte rhs) {
		// Unequal bytes are rejected before the alphabet lookup.
		if (lhs != rhs) {
			return false;
		}
		// Equal bytes match only if their residue index lies in [0, DNA.size()).
		int index = DNA.getResidueIndex(lhs);
		return 0 <= index && index < DNA.size();
	}

	/**
	 * Defines the optional directions for checking reference for whether nucleotide changes correspond to change
	 * duplication of reference.
	 * 
	 * @see DnaChangeDuplicationChecker
	 */
	protected enum ShiftingDirection {
		/** Whether a nucleotide change is a duplicate of the sequence that follows. */
		FORWARD(DnaChangeDuplicationChecker.ReferenceSide.SUCCEEDING),
		/** Whether a nucleotide change is a duplicate of the sequence that precedes. */
		BACKWARD(DnaChangeDuplicationChecker.ReferenceSide.PRECEDING);

		private final DnaChangeDuplicationChecker.ReferenceSide matchingReferenceSide;

		ShiftingDirection(DnaChangeDuplicationChecker.ReferenceSide matchingReferenceSide) {
			this.matchingReferenceSide = matchingReferenceSide;
		}

		/**
		 * Determines whether the reference region that should be checked is preceding or succeeding side of the
		 * position.
		 * 
		 * @param referenceSide the preceding or succeeding side of reference to check against.
		 * @return true if the reference side to check matches {@code referenceSide}.
		 */
		public boolean isCheckGivenReferenceSide(DnaChangeDuplicationChecker.ReferenceSide referenceSide) {
			// Identity comparison is enough because both sides are enum constants.
			return matchingReferenceSide == referenceSide;
		}

		/**
		 * Gets the shifting direction based on whether the sequence is reversed.
		 * 
		 * @param minusStrand true if the sequence is defined in minus strand, false otherwise.
		 * @return the computed shifting direction.
		 */
		public static ShiftingDirection byMinusStrand(boolean minusStrand) {
			// Minus strand maps to BACKWARD, which checks the PRECEDING side; plus strand maps to
			// FORWARD, which checks the SUCCEEDING side.
			return (minusStrand ? BACKWARD : FORWARD);
		}
	}
}
