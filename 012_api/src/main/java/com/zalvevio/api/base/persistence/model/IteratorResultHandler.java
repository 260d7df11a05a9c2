package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.util.Iterator;

/**
 * Result handler for the list and search methods in PersistenceContainer.
 * It provides a common interface for the persistence layer in order to 
 * simulate returning a value in an asynchronous fashion.
 */
public abstract class IteratorResultHandler implements ResultHandler {
	
	@Override
	public void callHandler(Object result) {
		// Exceptions arrive through the same Object argument as results, so they are checked
		// first. Any other value, including null, goes to handleResult.
		if (result instanceof PersistenceException) {
			handleException((PersistenceException)result);
		} else {
			// Only the cast to Iterator is checked at runtime, and any other object throws
			// ClassCastException here. The element type is never checked.
			@SuppressWarnings("unchecked")
			Iterator<PersistenceStructure> res = (Iterator<PersistenceStructure>) result;
			handleResult(res);			
		}
	}
	
	
	/**
	 * Method for handling the result of Iterator method.
	 * @param result
	 */
	protected abstract void handleResult(Iterator<PersistenceStructure> result);
	/**
	 * Method for handling any exception thrown during a persistence operation.
	 * @param pe
	 */
	protected abstract void handleException(PersistenceException pe);
	
}
