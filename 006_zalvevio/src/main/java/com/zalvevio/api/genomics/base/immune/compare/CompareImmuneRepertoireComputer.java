/*
 * Declares one entry point that compares clonotype sources given an input, output handler and
 * context, and may throw user, comparison or interruption exceptions.
 */
package com.zalvevio.api.genomics.base.immune.compare;

public interface CompareImmuneRepertoireComputer {

	/**
	 * Compare the immune repertoire clonotypes sources.
	 */
	void compute(CompareImmuneRepertoireInput input, CompareImmuneRepertoireOutputHandler outputHandler,
			CompareImmuneRepertoireContext context)
			throws CompareImmuneRepertoireUserException, CompareImmuneRepertoireException, InterruptedException;

}
