package com.zalvevio.api.base.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class InterleavedIterator<E> implements Iterator<E> {
	final Iterator<? extends E> left;
	final Iterator<? extends E> right;
	InterleavedIterator(final Iterator<? extends E> left, final Iterator<? extends E> right) {
		this.left = left;
		this.right = right;
		this.useLeftNext = left.hasNext();
		this.lastSource = null;
	}
	@Override
	public boolean hasNext() {
		return useLeftNext ? left.hasNext() : right.hasNext();
	}
	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		lastSource = useLeftNext ? left : right;
		final E next = lastSource.next();
		// Alternate between the iterators while the other one still has elements;
		// fall back to the left iterator once the right one is exhausted.
		useLeftNext = lastSource == right ? left.hasNext() || !right.hasNext() : !right.hasNext();
		return next;
	}
	private Iterator<? extends E> lastSource;
	private boolean useLeftNext;
	@Override
	public void remove() {
		if (lastSource == null) {
			throw new IllegalStateException();
		}
		lastSource.remove();
		lastSource = null;
	}
}
