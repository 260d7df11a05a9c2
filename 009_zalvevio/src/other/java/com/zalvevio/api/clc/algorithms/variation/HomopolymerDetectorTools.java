/*
 * Compares a window of residues, either just before a position or starting at it, with a single
 * residue. The window is read into the caller's buffer through a shared iterator, and it matches
 * only if every byte equals the residue.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;

public class HomopolymerDetectorTools {

	public static final int HOMOPOLYMER_DELETION_LENGTH=1;
	public static final int HOMOPOLYMER_INSERTION_LENGTH=1;
	
	public static boolean isHomopolymerBefore(BulkByteIterator residueIterator, byte residue, int position, byte[] next) {
		int length = next.length;
		// The position is too close to the start for a full window before it.
		if (position<length) return false;
		residueIterator.moveTo(position-length);
		residueIterator.fill(next); // careful: this means that next is not immutable
		return ArrayTools.countOccurrences(next, residue) == length;
	}
	
	public static boolean isHomopolymerAfter(BulkByteIterator residueIterator, byte residue, int position, byte[] next) {
		int length = next.length;
		residueIterator.moveTo(position);
		if (residueIterator.fill(next) != length) return false;
		return ArrayTools.countOccurrences(next, residue) == length;
	}
	
	
}
