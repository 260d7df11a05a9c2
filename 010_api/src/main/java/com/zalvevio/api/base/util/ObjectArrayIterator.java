/*
 * Walks an object array through one cursor index that next advances and moveTo repositions. Right
 * after next, getPosition minus one is the index of the element just returned, so a subclass can
 * read a parallel array at that index.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;

import java.util.NoSuchElementException;

class ObjectArrayIterator<E> implements MovableObjectIterator<E> {
	final E[] objects;
	ObjectArrayIterator(final E[] elements) {
		this.objects = elements;
		this.index = 0;
	}

	@Override
	public boolean hasNext() {
		return index < objects.length;
	}

	@Override
	public E next() {
		if (index == objects.length) {
			throw new NoSuchElementException();
		}
		return objects[index++];
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private int index;
	public void moveTo(final int position) {
		// A position equal to objects.length is allowed and leaves hasNext false.
		if (position < 0 || position > objects.length) {
			throw new IndexOutOfBoundsException(strings[0] + objects.length + strings[1] + position);
		}
		index = position;
	}
	public int getPosition() {
		return index;
	}

	private static final String[] strings = new String[] { "", "" };
}
