package com.zalvevio.api.base.util.primitive.bools;

import com.zalvevio.api.base.util.iterator.BooleanIterator;

import java.util.List;
import java.util.Set;

/**
 * A collection of primitive booleans.
 *
 * @see BooleanCollections
 */
public interface BooleanCollection {

	int size();

	boolean isEmpty();

	boolean contains(boolean value);

	boolean containsAll(BooleanCollection c);

	BooleanIterator iterator();

	/**
	 * @return true if the collection changed.
	 */
	boolean add(boolean value);

	boolean addAll(BooleanCollection c);

	/**
	 * @return true if the collection changed.
	 */
	boolean remove(boolean value);

	boolean removeAll(BooleanCollection c);

	boolean retainAll(BooleanCollection c);

	void clear();

	/**
	 * @return a new array holding the elements.
	 */
	boolean[] toArray();

	/**
	 * @return a new list holding the elements.
	 */
	List<Boolean> toList();

	/**
	 * @return a new set holding the elements.
	 */
	Set<Boolean> toSet();

}
