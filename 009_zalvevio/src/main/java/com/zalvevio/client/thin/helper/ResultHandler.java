package com.zalvevio.client.thin.helper;

/**
 * Basic interface for small helper classes used to wrap communication from 
 * Dialogs to the pages that create them, in the manner of the Command pattern.
 *
 */
public interface ResultHandler<V> {
	/**
	 * Called with the result of the invoked task.
	 */
	public void handleResult(V result);
	/**
	 * Called when the invoked task did not produce a result.
	 */
	public void handleError(Throwable result);
}
