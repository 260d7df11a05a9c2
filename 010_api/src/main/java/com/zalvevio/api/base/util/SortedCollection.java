package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.Comparator;

/**
 * This interface defines a collection which is ordered by natural order or according to a comparator.
 * @param <E> element type
 */
public interface SortedCollection <E> extends Collection <E> {

	/**
	 * Get the comparator used for this collection, or <code>null</code> if natural order is used.
	 * @return the comparator used by this collection, or <code>null</code>
	 */
	public Comparator <? super E> comparator();

	/**
	 * Get first element in collection.
	 * @return first element in collection
	 * @throws NoSuchElementException if the collection is empty
	 */
	public E first();

	/**
	 * Get last element in collection.
	 * @return last element in collection
	 * @throws NoSuchElementException if the collection is empty
	 */
	public E last();

	/**
	 * Get a sorted collection containing elements strictly less than input element.
	 * @param toElement defines sub-collection
	 * @return see description
	 */
	public SortedCollection <E> headCollection(E toElement);

	/**
	 * Get a sorted collection containing elements greater than or equal to input element.
	 * @param fromElement defines sub-collection
	 * @return see description
	 */
	public SortedCollection <E> tailCollection(E fromElement);

	/**
	 * Get a sorted collection containing elements greater than or equal to <tt>fromElement</tt> and strictly less than <tt>toElement</tt>.
	 * @param fromElement included lower bound
	 * @param toElement excluded upper bound
	 * @return see description
	 */
	public SortedCollection <E> subCollection(E fromElement, E toElement);
}
