package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
 * Creates alignments.
 */
public interface AlignmentFactory {

	/**
	 * A builder of a new alignment.
	 */
	public AlignmentBuilder createBuilder();

	/**
	 * An alignment of the one sequence, named after it.
	 */
	public Alignment createAlignment(Sequence sequence);

	/**
	 * An alignment of the given aligned strings (with gap symbols), with the given names.
	 */
	public Alignment createAlignment(Alphabet alphabet, String[] names, String[] seqStrings);

	/**
	 * An alignment of the sequences; residues[i] tells, for each alignment column from
	 * startPositions[i] on, whether sequence i has a residue there (or a gap).
	 */
	public Alignment createAlignment(Sequence[] seqs, int[] startPositions, boolean[][] residues);

	/**
	 * An alignment of alignments, joined in the same way.
	 */
	public Alignment createAlignment(Alignment[] alignments, int[] startPositions, boolean[][] residues);
}
