package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;

/**
 * An implementation of the context running in an Algo
 *
 */
public class AlgoRnaSeqContext implements RnaSeqContext {

	/**
	 * Default value for thread count
	 */
	public static final int DEFAULT_THREAD_COUNT = 1;

	/**
	 * The application context from Algo
	 */
	private final ApplicationContext applicationContext;

	/**
	 * The TOM given at construction
	 */
	private final TemporaryObjectManager tom;

	/**
	 * The activity
	 */
	private final Activity activity;

	/**
	 * The message handler
	 */
	private final MessageHandler messageHandler;

	/**
	 * Create the context from Algo, output handler and TOM.
	 * <p>
	 * The Activity is retrieved from the Algo
	 *
	 * @param algo Algo
	 * @param outputHandler Output handler
	 * @param tom TOM
	 */
	public AlgoRnaSeqContext(final Algo algo, final OutputHandler outputHandler,
			final TemporaryObjectManager tom) {
		// Reports to the Algo's own activity; use the four-argument constructor to report to a
		// different one.
		this(algo, outputHandler, tom, algo.getActivity());
	}

	/**
	 * Create the context from Algo, output handler, TOM and {@link Activity}
	 *
	 * @param algo Algo
	 * @param outputHandler Output handler
	 * @param tom TOM
	 * @param activity Activity
	 */
	public AlgoRnaSeqContext(final Algo algo, final OutputHandler outputHandler,
			final TemporaryObjectManager tom, final Activity activity) {
		this.applicationContext = algo.getApplicationContext();
		this.tom = tom;
		this.activity = activity;
		// The algo is passed in with the output handler, so messages go through the output handler
		// rather than directly to the caller.
		this.messageHandler = new OutputHandlerAsMessageHandler(outputHandler, algo);
	}

	@Override
	public ApplicationContext getApplicationContext() {
		return this.applicationContext;
	}

	@Override
	public TemporaryObjectManager getTemporaryObjectManager() {
		return this.tom;
	}

	@Override
	public Activity getActivity() {
		return this.activity;
	}

	@Override
	public MessageHandler getMessageHandler() {
		return this.messageHandler;
	}

	/**
	 * Suspension marks are ignored here, so a markSuspendable/markNotSuspendable pair has no
	 * effect when running in an Algo.
	 */
	@Override
	public void markSuspendable() {
		// Not needed in Algo.
	}

	@Override
	public void markNotSuspendable() {
		// Not needed in Algo.
	}

	@Override
	public int getThreadCount() {
		// This context always allows exactly one thread, whatever the machine offers.
		return DEFAULT_THREAD_COUNT;
	}

}
