package com.zalvevio.api.base.util.primitive.chars;

import com.zalvevio.api.base.util.iterator.CharIterator;

import java.util.List;
import java.util.Set;

/**
 * A collection of primitive chars.
 *
 * @see CharCollections
 */
public interface CharCollection {

	int size();

	boolean isEmpty();

	boolean contains(char value);

	boolean containsAll(CharCollection c);

	CharIterator iterator();

	/**
	 * @return true if the collection changed.
	 */
	boolean add(char value);

	boolean addAll(CharCollection c);

	/**
	 * @return true if the collection changed.
	 */
	boolean remove(char value);

	boolean removeAll(CharCollection c);

	boolean retainAll(CharCollection c);

	void clear();

	/**
	 * @return a new array holding the elements.
	 */
	char[] toArray();

	/**
	 * @return a new list holding the elements.
	 */
	List<Character> toList();

	/**
	 * @return a new set holding the elements.
	 */
	Set<Character> toSet();

}
