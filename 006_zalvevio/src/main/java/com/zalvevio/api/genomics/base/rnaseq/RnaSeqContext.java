package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;

/**
 * Context for running an RNA-Seq analysis
 *
 */
public interface RnaSeqContext {

	/**
	 * Get the application context
	 *
	 * @return Application context
	 */
	public ApplicationContext getApplicationContext();

	/**
	 * Get the TOM
	 *
	 * @return TOM
	 */
	public TemporaryObjectManager getTemporaryObjectManager();

	/**
	 * Get the activity
	 *
	 * @return Activity
	 */
	public Activity getActivity();

	/**
	 * Get the message handler
	 *
	 * @return Message handler
	 */
	MessageHandler getMessageHandler();

	/**
	 * Get number of threads allowed
	 *
	 * @return Number of threads
	 */
	public int getThreadCount();

	/**
	 * Mark process as suspendable.
	 */
	void markSuspendable();

	/**
	 * Mark process not being suspendable.
	 * <p>
	 * Clients shall invoke {@link #markSuspendable()} and {@link #markNotSuspendable()} in pairs, preferably in a try/finally block.
	 *
	 */
	void markNotSuspendable();

}
