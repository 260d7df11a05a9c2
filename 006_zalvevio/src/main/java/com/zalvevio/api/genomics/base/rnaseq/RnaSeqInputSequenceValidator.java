package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

/**
 * Validator for input sequence sources.
 *
 */
public class RnaSeqInputSequenceValidator {

	/**
	 * Maximum read length allowed.
	 */
	public static final int MAX_READ_LENGTH = 99999;

	/**
	 * Validate an input sequence with given parameter set.
	 *
	 * @param input Input sequence
	 * @param parameters Parameter set
	 * @return Error message or <code>null</code> if input is valid
	 */
	public static String validateInputSequence(final NucleotideSequenceSource input, final RnaSeqParameters parameters) {
		return validateInputSequence(input, parameters.getStrandSpecific());
	}

	/**
	 * Validate an input sequence with a strand specific mode.
	 *
	 * @param input Input sequence
	 * @param strandSpecific strand specific
	 * @return Error message or <code>null</code> if input is valid
	 */
	public static String validateInputSequence(final NucleotideSequenceSource input,
			final RnaSeqInterpreter.StrandSpecific strandSpecific) {
		// Starts at 0, so if no length is reported the length check passes. Only the maximum is
		// requested.
		final SingleInt max = new SingleInt(0);
		SequenceTools.getMinMaxSequenceLength(SequenceType.REGULAR, null, max, input);
		// Strictly greater fails: exactly 99,999 bp is accepted and 100,000 bp is rejected.
		if (MAX_READ_LENGTH < max.n) {
			// %,d adds grouping separators, giving e.g. 99,999 in an English locale.
			return String.format("Maximum read length allowed is %,d bp which is violated by input %s",
					MAX_READ_LENGTH, input.getName());
		}
		// The strand compatibility check is skipped when both strands are used. A length error is
		// reported before any strand error.
		if (strandSpecific != RnaSeqInterpreter.StrandSpecific.BOTH_STRANDS) {
			final String byStrand = RnaSeqInterpreter.checkStrandSpecificCompatibleWithInput(input);
			if (byStrand != null) {
				return byStrand;
			}
		}
		return null;
	}

}
