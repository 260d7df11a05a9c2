package com.zalvevio.api.base.algorithm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Gives iterators over a known number of elements, so progress can be told while iterating.
 * Each call to {@link #iterator()} starts from the first element.
 */
public abstract class KnownEndIteratorProvider<E> implements Iterable<E> {

	private final int size;

	protected KnownEndIteratorProvider(int size) {
		this.size = size;
	}

	/**
	 * @return a new iterator over the elements.
	 */
	protected abstract Iterator<E> getNewIterator();

	@Override
	public KnownEndIterator<E> iterator() {
		return new KnownEndIterator<E>(getNewIterator(), size);
	}

	/**
	 * @return the number of elements.
	 */
	public int size() {
		return size;
	}

	public static <E> KnownEndIteratorProvider<E> of(Collection<E> collection) {
		return new CollectionAsKnownEndIteratorProvider<E>(collection);
	}

	@SafeVarargs
	public static <E> KnownEndIteratorProvider<E> of(E... elements) {
		return of(elements.length == 0 ? Collections.<E>emptyList() : Arrays.asList(elements));
	}

}
