package com.zalvevio.api.base.util.primitive;

import com.zalvevio.api.base.math.permutation.Permutation;

import java.util.List;

/**
 * What lists of primitives have in common.
 *
 * @param <B> the boxed element type.
 * @param <A> the array type of the primitives.
 */
public interface PrimitiveList<B, A> {

	int size();

	boolean isEmpty();

	void clear();

	/**
	 * @return a new array holding the elements in order.
	 */
	A toArray();

	/**
	 * @return a new list holding the elements in order.
	 */
	List<B> toList();

	/**
	 * Reverses the order of the elements.
	 */
	void reverse();

	/**
	 * Sorts the elements in ascending order.
	 */
	void sort();

	/**
	 * Rearranges the elements by the given permutation, which must be a rearrangement.
	 */
	void permute(Permutation p);

}
