package com.zalvevio.api.base.util.primitive.ints;

import com.zalvevio.api.base.util.iterator.IntegerIterator;

import java.util.List;
import java.util.Set;

/**
 * A collection of primitive ints.
 *
 * @see IntegerCollections
 */
public interface IntegerCollection {

	int size();

	boolean isEmpty();

	boolean contains(int value);

	boolean containsAll(IntegerCollection c);

	IntegerIterator iterator();

	/**
	 * @return true if the collection changed.
	 */
	boolean add(int value);

	boolean addAll(IntegerCollection c);

	/**
	 * @return true if the collection changed.
	 */
	boolean remove(int value);

	boolean removeAll(IntegerCollection c);

	boolean retainAll(IntegerCollection c);

	void clear();

	/**
	 * @return a new array holding the elements.
	 */
	int[] toArray();

	/**
	 * @return a new list holding the elements.
	 */
	List<Integer> toList();

	/**
	 * @return a new set holding the elements.
	 */
	Set<Integer> toSet();

}
