package com.zalvevio.api.base.util;

import java.util.Iterator;

/**
 * {@link Iterator} which disallows removal.
 * @param <T> type in the iteration
 */
public class NoRemovalIterator <T> implements Iterator <T> {
	
	private Iterator <T> iterator;

	/**
	 * Constructor which wraps another iterator to form a no-removal generics {@link Iterator}.
	 * @param iterator iterator to wrap
	 */
	public NoRemovalIterator(Iterator <T> iterator) {
		this.iterator = iterator;
	}
	
	protected NoRemovalIterator() {
		// empty
	}
	
	public boolean hasNext() {
		return this.iterator.hasNext();
	}

	public T next() {
		return this.iterator.next();
	}

	private static final String message;
	static {
		StringBuilder sb = new StringBuilder();
		sb.append("");
		message = sb.toString().intern();
	}
	
	/**
	 * Call to this method will unconditionally result in an exception.
	 * @see UnsupportedOperationException
	 */
	public final void remove() {
		throw new UnsupportedOperationException(message);
	}

}
