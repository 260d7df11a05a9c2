package com.zalvevio.api.base.util.primitive.bytes;

import com.zalvevio.api.base.util.iterator.ByteIterator;

import java.util.List;
import java.util.Set;

/**
 * A collection of primitive bytes.
 *
 * @see ByteCollections
 */
public interface ByteCollection {

	int size();

	boolean isEmpty();

	boolean contains(byte value);

	boolean containsAll(ByteCollection c);

	ByteIterator iterator();

	/**
	 * @return true if the collection changed.
	 */
	boolean add(byte value);

	boolean addAll(ByteCollection c);

	/**
	 * @return true if the collection changed.
	 */
	boolean remove(byte value);

	boolean removeAll(ByteCollection c);

	boolean retainAll(ByteCollection c);

	void clear();

	/**
	 * @return a new array holding the elements.
	 */
	byte[] toArray();

	/**
	 * @return a new list holding the elements.
	 */
	List<Byte> toList();

	/**
	 * @return a new set holding the elements.
	 */
	Set<Byte> toSet();

}
