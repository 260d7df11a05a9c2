/*
 * Base class that forwards every RnaSeqContext call to the context returned by getDelegate. Each
 * method calls getDelegate afresh, so a subclass may switch delegates and later calls go to the
 * new one.
 */
package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;

/**
 * An {@link RnaSeqContext} delegating everything to some context.
 */
public abstract class DelegatingRnaSeqContext implements RnaSeqContext {

	/**
	 * Get the delegate to forward all calls to
	 * @return Delegate, not <code>null</code>
	 */
	protected abstract RnaSeqContext getDelegate();

	@Override
	public ApplicationContext getApplicationContext() {
		return getDelegate().getApplicationContext();
	}

	@Override
	public TemporaryObjectManager getTemporaryObjectManager() {
		return getDelegate().getTemporaryObjectManager();
	}

	@Override
	public Activity getActivity() {
		return getDelegate().getActivity();
	}

	@Override
	public MessageHandler getMessageHandler() {
		return getDelegate().getMessageHandler();
	}

	@Override
	public int getThreadCount() {
		return getDelegate().getThreadCount();
	}

	/**
	 * Forwarding keeps the pairing rule of markSuspendable and markNotSuspendable; with an
	 * AlgoRnaSeqContext delegate both calls do nothing.
	 */
	@Override
	public void markSuspendable() {
		getDelegate().markSuspendable();
	}

	@Override
	public void markNotSuspendable() {
		getDelegate().markNotSuspendable();
	}
}
