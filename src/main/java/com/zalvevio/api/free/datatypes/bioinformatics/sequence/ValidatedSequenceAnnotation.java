package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

/**
 * An annotation value of a sequence that is only valid for some sequences (e.g. one quality score
 * per residue), and checks that when it is put on one.
 */
public interface ValidatedSequenceAnnotation {

	/**
	 * Throws if the annotation is not valid for the sequence.
	 */
	public void assumeValidFor(BasicSequence bs) throws IllegalArgumentException;
}
