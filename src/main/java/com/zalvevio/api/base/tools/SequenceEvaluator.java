package com.zalvevio.api.base.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Decides which sequences an algorithm keeps, and tells why a sequence is left out.
 */
public interface SequenceEvaluator {

	/**
	 * @return true if the sequence should be kept.
	 */
	boolean keepSequence(BasicSequence sequence);

	/**
	 * @return why the sequence is left out. Only valid after keepSequence has returned false.
	 */
	String getReason(BasicSequence sequence);

}
