package com.zalvevio.api.base.math.permutation;

import java.util.List;

/**
 * Maps the ids 0..getOldLength()-1 of an old order to the ids 0..getNewLength()-1 of a new
 * order. Ids may be removed (their new id is {@link PermutationTools#NEW_ID_DELETE}) and new ids
 * may be inserted, which then have no old id.
 *
 * @see PermutationTools
 */
public interface Permutation {

	/**
	 * @return true if every id keeps its place and nothing is removed or inserted.
	 */
	boolean isIdentity();

	/**
	 * @return true if nothing is removed or inserted, so only the order changes.
	 */
	boolean isRearrangement();

	int getOldLength();

	int getNewLength();

	int getRemoveCount();

	int getInsertCount();

	/**
	 * @return the old ids that are removed.
	 */
	int[] getRemovedIds();

	/**
	 * @return the new ids that are inserted.
	 */
	int[] getInsertedIds();

	/**
	 * @return the new id of the given old id, or {@link PermutationTools#NEW_ID_DELETE} if it is
	 *         removed.
	 */
	int getNewId(int oldId);

	/**
	 * @return the permutation that takes the new order back to the old one.
	 */
	Permutation getInverse();

	/**
	 * Permutes the list in place.
	 */
	void permute(List<?> list);

	/**
	 * Permutes the array in place. The array length is not changed, so the permutation must be a
	 * rearrangement; the same holds for the other array forms.
	 */
	void permute(Object[] array);

	void permute(double[] array);

	void permute(float[] array);

	void permute(long[] array);

	void permute(int[] array);

	/**
	 * Permutes the part of the array that starts at offset.
	 */
	void permute(int[] array, int offset);

	void permute(char[] array);

	void permute(short[] array);

	void permute(byte[] array);

	void permute(boolean[] array);

	/**
	 * @return a new list holding the elements in the new order.
	 */
	<T> List<T> getPermuted(List<T> list);

	<T> T[] getPermuted(T[] array);

	boolean[] getPermuted(boolean[] array);

	int[] getPermuted(int[] array);

}
