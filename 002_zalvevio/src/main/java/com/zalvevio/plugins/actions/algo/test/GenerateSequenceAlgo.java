package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import org.slf4j.Logger;

public class GenerateSequenceAlgo extends Algo {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "GenerateSeqAlgo");

	/**
	 * This default is always replaced by the constructor's seqCount. A count of zero or less
	 * produces no sequences, and only "done" is logged.
	 */
	int sequenceCount = 5;

	public GenerateSequenceAlgo(ApplicationContext context, int seqCount) {

		super(context);
		sequenceCount = seqCount;
	}

	/*
	 * Get the user readable name
	 */
	@Override
	public String getName() {
		return "GenerateSeqAlgo";
	}

	@Override
	public void calculate(OutputHandler output, CallableExecutor executor) throws AlgoException, InterruptedException {

		try {
			generateSequences(output, executor);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new AlgoException(e);
		}
	}


	/*
	 * Generates the requested number of short DNA sequences, posting each one as it is made
	 */
	public void generateSequences(OutputHandler output, CallableExecutor executor) throws Exception {

		for (int i = 0; i < sequenceCount; i++) {
			// simulate that making this sequence takes some time:
			final long dur = System.currentTimeMillis() % 10000;
			logger.info("Sleeping " + dur);
			// If the thread is interrupted, sleep throws InterruptedException, which calculate
			// rethrows, ending the loop.
			Thread.sleep(dur);	
			// use the sequence factory to create the sequence:
			final Sequence seq = FactoryManager.getInstance().getSequenceFactory().createSequence("Seq" + i, "ACGT", AlphabetTools.DNATYPE);
			output.postStatus("Produced "+seq.getName(), this);
			// Each sequence is posted inside the loop, so outputs appear one at a time rather than
			// at the end.
			output.postOutputObjects(CreateList.of(seq), this);
		}
		logger.info("done");

	}

	public double getVersion() {
		return 1;
	}


	/*
	 * Return the string that identifies the algorithm.
	 */
	@Override
	public String getClassKey() {
		return "GenerateSeqAlgo";
	}
}
