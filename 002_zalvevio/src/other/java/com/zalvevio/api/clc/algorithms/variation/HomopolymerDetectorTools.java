package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;

/**
 * Helper class for a very heuristic homopolymer detection.
 */
public class HomopolymerDetectorTools {

	/**
	 * Length of reads before and after an insertion that has to consist of the same character for the position to be
	 * considered part of a homopolymer.
	 */
	public static final int HOMOPOLYMER_INSERTION_LENGTH = 1;

	/**
	 * Length of reads before and after a potential deletion that has to consist of the same character for the position
	 * to be considered part of a homopolymer.
	 */
	public static final int HOMOPOLYMER_DELETION_LENGTH = 1;

	/**
	 * Query to see if the given residue is a homopolymer. Note that the homopolymer must be either either to the left
	 * or to the right of the query of insertions and deletions, but it must not be before a deletion since this causes
	 * ambiguous alignments of variations.
	 *
	 * @param residueIterator The iterator over the sequence.
	 * @param residue         The symbol that might be part of the homopolymer.
	 * @param position        The position of the symbol.
	 * @param residueBuffer   Buffer for storing residues.
	 * @return True if this symbol is within a homopolymer, false if the position clearly is not in a homopolymer. Note
	 *         that there may be false negatives, especially in the case of deletions. False negatives have the effect that
	 *         indels are called at a different position than expected for pure insertions or pure deletions.
	 */
	public static boolean isHomopolymerBefore(BulkByteIterator residueIterator, byte residue, int position,
	                                          byte[] residueBuffer) {
		// This looks at the length residues just before position, i.e. position - length up to
		// position - 1. Example: length 1 at position 5 reads residue 4.
		int length = residueBuffer.length;
		// Too close to the start to fill the buffer. Returning here also keeps moveTo from getting
		// a negative index.
		if (position < length) return false;
		residueIterator.moveTo(position - length);
		residueIterator.fill(residueBuffer);
		// Every residue in the window must equal the queried one.
		return ArrayTools.countOccurrences(residueBuffer, residue) == length;
	}

	/**
	 * Query to see if the given residue is a homopolymer. Note that the homopolymer must be either either to the left
	 * or to the right of the query of insertions and deletions, but it must not be before a deletion since this causes
	 * ambiguous alignments of variations.
	 *
	 * @param residueIterator The iterator over the sequence.
	 * @param residue         The symbol that might be part of the homopolymer.
	 * @param position        The position of the symbol.
	 * @param residueBuffer   Buffer for storing residues.
	 * @return True if this symbol is within a homopolymer, false if the position clearly is not in a homopolymer. Note
	 *         that there may be false negatives, especially in the case of deletions. False negatives have the effect that
	 *         indels are called at a different position than expected for pure insertions or pure deletions.
	 */
	public static boolean isHomopolymerAfter(BulkByteIterator residueIterator, byte residue, int position,
	                                         byte[] residueBuffer) {
		int length = residueBuffer.length;
		residueIterator.moveTo(position);
		// fill returns how many residues it read. A short read, as near the end of the sequence,
		// counts as no homopolymer.
		int n = residueIterator.fill(residueBuffer);
		if (n != length) return false;
		return ArrayTools.countOccurrences(residueBuffer, residue) == length;
	}
}
