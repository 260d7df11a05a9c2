package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Helper class for a very heuristic homopolymer detection.
 */
public class HomopolymerDetector {

	/**
	 * The source of the sequence.
	 */
	private final SymbolSource symbolSource;

	/**
	 * Buffer for residues in the case of deletion.
	 */
	private final byte[] deleteResidues;

	/**
	 * Buffer for residues in the case of insertion.
	 */
	private final byte[] insertResidues;

	/**
	 * Iterator to get residues. The iterator is lazily initialized.
	 */
	private BulkByteIterator residueIterator;

	/**
	 * Creates the detector that will find residues in this sequence.
	 *
	 * @param symbolSource The sequence to scan.
	 */
	public HomopolymerDetector(SymbolSource symbolSource) {
		// The buffer length sets how many neighbouring residues must equal the symbol.
		deleteResidues = new byte[HomopolymerDetectorTools.HOMOPOLYMER_DELETION_LENGTH];
		insertResidues = new byte[HomopolymerDetectorTools.HOMOPOLYMER_INSERTION_LENGTH];
		this.symbolSource = symbolSource;
	}

	/**
	 * Query to see if the given residue is a homopolymer. Note that the homopolymer must be either either to the left
	 * or to the right of the query of insertions and deletions, but it must not be before a deletion since this causes
	 * ambiguous alignments of variations.
	 *
	 * @param symbol      The symbol that might be part of the homopolymer.
	 * @param position    The position of the symbol.
	 * @param insert      True if this is called from an insertion context, false if it is called from a deletion context.
	 * @return True if this symbol is within a homopolymer, false if the position clearly is not in a homopolymer. Note
	 * that there may be false negatives, especially in the case of deletions. False negatives have the effect that
	 * indels are called at a different position than expected for pure insertions or pure deletions.
	 */
	public synchronized boolean isHomopolymerBefore(byte symbol, int position, boolean insert) {
		// The iterator and the buffers are shared mutable state that every query moves and
		// overwrites, which is why these methods are synchronized.
		if (residueIterator == null) residueIterator = symbolSource.getResidueIterator();
		// Insertion and deletion use separate buffers, so their window lengths can differ.
		byte[] buffer = insert ? insertResidues : deleteResidues;
		return HomopolymerDetectorTools.isHomopolymerBefore(residueIterator, symbol, position, buffer);
	}

	/**
	 * Query to see if the given residue is a homopolymer. Note that the homopolymer must be either either to the left
	 * or to the right of the query of insertions and deletions, but it must not be before a deletion since this causes
	 * ambiguous alignments of variations.
	 *
	 * @param symbol      The symbol that might be part of the homopolymer.
	 * @param position    The position of the symbol.
	 * @param insert      True if this is called from an insertion context, false if it is called from a deletion context.
	 * @return True if this symbol is within a homopolymer, false if the position clearly is not in a homopolymer. Note
	 * that there may be false negatives, especially in the case of deletions. False negatives have the effect that
	 * indels are called at a different position than expected for pure insertions or pure deletions.
	 */
	public synchronized boolean isHomopolymerAfter(byte symbol, int position, boolean insert) {
		if (residueIterator == null) residueIterator = symbolSource.getResidueIterator();
		byte[] buffer = insert ? insertResidues : deleteResidues;
		// In a deletion context the residue at position is the deleted one, so the check after it
		// starts one residue further on. Example: position 20 checks from 21 for a deletion and
		// from 20 for an insertion.
		int offset = insert ? 0 : 1;
		return HomopolymerDetectorTools.isHomopolymerAfter(residueIterator, symbol, position + offset, buffer);
	}

	/**
	 * Query to see if the given residue is a homopolymer. Note that the homopolymer must be either either to the left
	 * or to the right of the query of insertions and deletions, but it must not be before a deletion since this causes
	 * ambiguous alignments of variations.
	 *
	 * @param symbol      The symbol that might be part of the homopolymer.
	 * @param position    The position of the symbol.
	 * @param insert      True if this is called from an insertion context, false if it is called from a deletion context.
	 * @return True if this symbol is within a homopolymer, false if the position clearly is not in a homopolymer. Note
	 * that there may be false negatives, especially in the case of deletions. False negatives have the effect that
	 * indels are called at a different position than expected for pure insertions or pure deletions.
	 */
	public synchronized boolean isHomopolymer(byte symbol, int position, boolean insert) {
		if (residueIterator == null) residueIterator = symbolSource.getResidueIterator();
		byte[] buffer = insert ? insertResidues : deleteResidues;
		// The before check runs first, and the after check runs only when it fails. The before
		// side gets no offset in either context.
		if (HomopolymerDetectorTools.isHomopolymerBefore(residueIterator, symbol, position, buffer))
			return true;
		int offset = insert ? 0 : 1;
		return HomopolymerDetectorTools.isHomopolymerAfter(residueIterator, symbol, position + offset, buffer);
	}
}
