package com.zalvevio.api.base.util.iterator;

import java.util.NoSuchElementException;

/**
 * A movable iterator with no elements.
 */
public final class EmptyMovableObjectIterator<T> implements MovableObjectIterator<T> {

	/**
	 * The iterator has no state, so one raw instance serves every T.
	 */
	@SuppressWarnings("rawtypes")
	private static final EmptyMovableObjectIterator INSTANCE = new EmptyMovableObjectIterator();

	private EmptyMovableObjectIterator() {
	}

	@SuppressWarnings("unchecked")
	public static <T> EmptyMovableObjectIterator<T> getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public T next() {
		throw new NoSuchElementException();
	}

	/**
	 * There is nothing to move over, so the iterator stays empty wherever it is moved.
	 */
	@Override
	public void moveTo(int position) {
	}

	@Override
	public int getPosition() {
		return 0;
	}

}
