package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
 * Builds an alignment from aligned sequence strings (with gap symbols), sequence by sequence.
 * init must be called first; finish ends the build.
 */
public interface AlignmentBuilder {

	/**
	 * Starts a new alignment of sequences of the given alphabet.
	 */
	public void init(Alphabet alphabet);

	/**
	 * Sets the name of the sequence with the given number.
	 */
	public void setName(int sequenceNumber, String name);

	/**
	 * Appends aligned symbols to the sequence with the given number.
	 */
	public void addInfo(int sequenceNumber, String alignmentString);

	/**
	 * Appends aligned symbols to the sequence with the given number, where matchSymbol stands for
	 * the symbol of the first sequence at the same column.
	 */
	public void addInfo(int sequenceNumber, String alignmentString, char matchSymbol);

	/**
	 * Finishes the alignment.
	 */
	public Alignment finish();
}
