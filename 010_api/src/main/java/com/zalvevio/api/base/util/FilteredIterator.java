/*
 * Yields only the source elements that the filter includes, by always holding one match ahead.
 * findNext pulls from the source until a match, stores it in next and records whether one was
 * found, which hasNext reports.
 */
package com.zalvevio.api.base.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class FilteredIterator<E> implements Iterator<E> {
	final Iterator<E> iterator;
	final Filter<? super E> filter;
	FilteredIterator(final Iterator<E> iterator, final Filter<? super E> filter) {
		this.iterator = iterator;
		this.filter = filter;
		// The look-ahead runs here, so source elements are consumed before the first hasNext call.
		this.next = findNext();
	}

	@Override
	public boolean hasNext() {
		return found;
	}

	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final E result = next;
		next = findNext();
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private boolean found;
	private E next;
	private E findNext() {
		while (iterator.hasNext()) {
			E result = iterator.next();
			if (filter.doesInclude(result)) {
				found = true;
				return result;
			}
		}
		// hasNext relies on this flag rather than on null, so a null element that passes the
		// filter is still returned.
		found = false;
		return null;
	}
}
