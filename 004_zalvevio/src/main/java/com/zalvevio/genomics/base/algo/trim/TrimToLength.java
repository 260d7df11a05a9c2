/*
 * Keeps at most length bases of a sequence by narrowing the region held in positionsToTrim. With
 * THREE_PRIME the end is capped at length, and with any other option the start is raised to
 * seqLength minus length. A sequence no longer than length is left alone.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.algorithm.parameter.interpreters.SequenceEndParameterOption;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/*
 * Trims the 5' or 3' end to a specific length
 */

public class TrimToLength implements TrimMethod {

	private final SequenceEndParameterOption endOption;
	private final int length;
	
	public static final String DISPLAY_NAME = "Trimmed to a fixed length";

	public TrimToLength(final int length, final SequenceEndParameterOption endOption) {
		this.length = length;
		this.endOption = endOption;
	}
	

	@Override
	public TrimResult2 trim(final BasicSequence sequenceToTrim, final ReadPairType reason, final DoubleInt positionsToTrim) {
		final int seqLength = sequenceToTrim.getLength();
		if (positionsToTrim.n1 < 0 || positionsToTrim.n1 > seqLength || positionsToTrim.n2 < 0 || positionsToTrim.n2 > seqLength)
		{
			throw new IllegalArgumentException("Trim positions are not valid " + positionsToTrim.toString());
		}
		// This compares against the full sequence length, not the current region, so a 100-base
		// read with length 100 is never trimmed.
		if (length >= seqLength)
			return TrimResult2.NOTHING_TRIMMED;
		
		// With seqLength 150 and length 100, THREE_PRIME caps n2 at 100 and any other option
		// raises n1 to at least 50.
		if (endOption == SequenceEndParameterOption.THREE_PRIME)
			positionsToTrim.n2 = Math.min(positionsToTrim.n2, length);
		else
			positionsToTrim.n1 = Math.max(positionsToTrim.n1, seqLength - length);
		return TrimResult2.TRIMMED;
		
		
	}

	@Override
	public String getDescription() {
		return "Trimmed to a fixed length of " + Integer.toString(length) + " from " + endOption.getName();
	}

	@Override
	public String getName() {
		return DISPLAY_NAME;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof TrimToLength);
	}
	
	
}
