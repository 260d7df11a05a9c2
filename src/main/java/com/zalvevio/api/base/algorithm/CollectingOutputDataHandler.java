package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.misc.Cleanupable;

/**
 * An output handler that collects what is posted to it.
 *
 * @param <T> the type of object posted.
 * @param <R> the type of what is collected.
 * @see OutputDataHandlers
 */
public interface CollectingOutputDataHandler<T, R> extends OutputDataHandler<T>, Cleanupable {

	/**
	 * Waits until posting has ended.
	 *
	 * @return what was collected.
	 */
	R getCollected() throws InterruptedException;

}
