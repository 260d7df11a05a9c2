/*
 * Logs the name and length of one input nucleotide sequence, marks progress as complete, adds a
 * history entry to that sequence and posts the same object as output. calculate wraps
 * processSequences, passing InterruptedException through and turning any other exception into an
 * AlgoException.
 */
package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import org.slf4j.Logger;

public class PrintSeqNameAlgo extends Algo {

	/**
	 * Holds the sequence taken by the latest processSequences call. Nothing else in the class
	 * reads it.
	 */
	private NucleotideSequence sequence;


	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "SeqNameAlgo");

	public PrintSeqNameAlgo(ApplicationContext aApplicationContext) {
		super(aApplicationContext);
	}

	//	 Get the user readable name
	@Override
	public String getName() {
		return "SeqNameAlgo";
	}

	public void clear() {
	}

	/**
	 * Reports that the calculation cannot be stopped, and processSequences itself has no stop
	 * check.
	 */
	public boolean canStop() {
		return false;
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {

		try {
			processSequences(outputHandler, executor);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new AlgoException(e);
		}
	}

	public void processSequences(OutputHandler outputHandler, CallableExecutor executor) throws Exception {

		getActivity().setCurrentActivity("Seq name algo"); // change the string that is shown during the calculation

		// Only the first element of the input iterator is read. If that element is not a
		// NucleotideSequence, the cast throws ClassCastException, which calculate wraps as an
		// AlgoException.
		sequence = (NucleotideSequence) getInputObjectsIterator().next();
		logger.info(sequence.getName() + " length: " + sequence.getLength());
		// Report progress
		setProgress(1.0);
		sequence.addHistory(new HistoryEntry("abe",getApplicationContext()));
		outputHandler.postOutputObjects(CreateList.of(sequence), this);
	}

	public double getVersion() {
		return 1;
	}

	// Return the string that identifies the algorithm.
	@Override
	public String getClassKey() {
		return "SeqNameAlgo";
	}

	public int getPriority() {
		return 0;
	}

}
