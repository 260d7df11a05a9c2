package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Algorithm class that calculates the sum of the lengths of the input sequences. Note that this version of the algo
 * class extends Algo and processes all sequences when the calculate method is called.
 * 
 * @see Algo
 */
public class SumSeqLengthsAlgo extends Algo {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "SumSeqLengthsAlgo");

	public SumSeqLengthsAlgo(ApplicationContext context) {
		super(context);
	}

	/*
	 * Get the user readable name
	 */
	@Override
	public String getName() {
		return "FreeReadingFramesAlgo";
	}

public void sumLengths(OutputHandler output, CallableExecutor executor) throws Exception {

		// get an iterator over the input objects:
		final KnownEndIterator iterator = this.getInputObjectsIterator();

		// A long accumulator keeps totals past the int range from overflowing.
		long sum = 0;

		int i = 0; // counter
		// loop over objects in iterator
		final double progressIncrement = 1.0 / iterator.getElementCount();
		for (final Iterator iter = iterator; iter.hasNext();) {

			// report progress:
			this.setProgress(i++ * progressIncrement);

			final Sequence seq = (Sequence)iter.next();
			sum += seq.getLength();
		}
		// The sum is only logged; no output object is posted.
		logger.info("sum " + sum);
		// Completion is set explicitly because the loop's last report is (n-1)/n.
		this.setProgress(1.0); // declare completion
	}

	/**
	 * This algorithm reports that it cannot be cancelled.
	 */
	public boolean isCancelable() {
		return false;
	}

	public void clear() {
	}


	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor allocator) throws AlgoException, InterruptedException {
		try {
			sumLengths(outputHandler, allocator);
		} catch (InterruptedException e) {
			// Interruption is rethrown as is; all other exceptions are wrapped in AlgoException.
			throw e;
		} catch (Exception e) {
			throw new AlgoException(e);
		}
	}


	public double getVersion() {
		return 1;
	}


	public int getRetryCount() {
		return 0;
	}

	/*
	 * Return the string that identifies the algorithm.
	 */
	@Override
	public String getClassKey() {
		return "SumSeqLengthsAlgo";
	}
}
