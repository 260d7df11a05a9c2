/*
 * Base callback whose subclasses handle values; exceptions are only logged as warnings.
 */
package com.zalvevio.api.clientserver.tools.bulkinvocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OnValue<R> implements Callback<R> {

	@Override
	abstract public void value(R value);

	/**
	 * Final, so subclasses cannot override it; nothing is rethrown.
	 */
	@Override
	public final void exception(Throwable t) {
		final Logger logger = LoggerFactory.getLogger(OnValue.class);
		logger.warn("exception", t);
	}

}
