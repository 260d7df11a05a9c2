package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;

/**
 * Helper class to check for homopolymers, is using the BulkByteIterator and user arrays are used for
 * greater speed but this makes the functions not thread secure
 *
 */
public class HomopolymerDetectorTools {

	/** Length of the homopolymer common insertions occur in. */
	public static final int HOMOPOLYMER_INSERTION_LENGTH = 1;
	/** Length of the homopolymer common deletions occur in. */
	public static final int HOMOPOLYMER_DELETION_LENGTH = 1;

	/**
	 * Determines if there is a homopolymer that ends at a given position in the reference.
	 * This method is NOT thread-safe.
	 * @param residues A {@link BulkByteIterator} to use to iterate reference residues
	 * @param residue The residue in question.  
	 * @param position The 0-based position in the reference where we are looking one step back.
	 * @param buffer A buffer to use as input to residues
	 * @return true if there is a homopolymer before, false otherwise.
	 */
	public static boolean isHomopolymerBefore(BulkByteIterator residues, byte residue, int position, byte[] buffer) {
		int homopolymerLength = buffer.length;
		// There is no full run before a position closer to the start than the run length, so this
		// returns false instead of moving to a negative position.
		if (position < homopolymerLength) {
			return false;
		}
		// check the residues before this one
		residues.moveTo(position - homopolymerLength);
		residues.fill(buffer);
		// Every residue read must equal the candidate.
		return ArrayTools.countOccurrences(buffer, residue) == homopolymerLength;
	}

	/**
	 * Determines if there is a homopolymer that begins at a given position in the reference.
	 * This method is NOT thread-safe.
	 * @param residues A {@link BulkByteIterator} to use to iterate reference residues
	 * @param residue The residue in question.  
	 * @param position The 0-based position in the reference where we are looking.
	 * @param buffer A buffer to use as input to residues
	 * @return true if there is a homopolymer after, false otherwise.
	 */
	public static boolean isHomopolymerAfter(BulkByteIterator residues, byte residue, int position, byte[] buffer) {
		int homopolymerLength = buffer.length;
		residues.moveTo(position);
		// Near the end of the sequence fewer residues may be filled than requested, which counts
		// as no run.
		if (residues.fill(buffer) != homopolymerLength) {
			return false;
		}
		return ArrayTools.countOccurrences(buffer, residue) == homopolymerLength;
	}



}
