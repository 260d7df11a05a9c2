package com.zalvevio.api.genomics.base.rnaseq;

/**
 * The computer for analyses
 *
 */
public interface RnaSeqComputer {

	/**
	 * Compute
	 * @param input Input
	 * @param output Output
	 * @param context Context
	 * @throws RnaSeqComputerException
	 * @throws InterruptedException
	 * @throws RnaSeqComputerEmptyInputException If input is empty
	 * @throws RnaSeqComputerUserException For user problems
	 */
	public abstract void compute(final RnaSeqInput input, final RnaSeqOutputHandler output,
			final RnaSeqContext context) throws RnaSeqComputerException, RnaSeqComputerUserException, RnaSeqComputerEmptyInputException, InterruptedException;

}
