package com.zalvevio.api.clc.util.datastructures;

/**
 * An equivalence relation on the indices 0 to n-1, where classes can be joined.
 */
public interface EquivalenceRelation
{
	/**
	 * @return true if index1 and index2 are in the same equivalence class
	 */
	boolean areEquivalent(int index1, int index2);

	/**
	 * @return the canonical representative of the equivalence class of index
	 */
	int getCanonical(int index);

	/**
	 * @return the size of the equivalence class index is a member of
	 */
	int getClassSize(int index);

	/**
	 * @return the number of equivalence classes
	 */
	int getClassCount();

	/**
	 * Joins the equivalence classes of index1 and index2 into one class.
	 *
	 * @return the canonical element of the joined class
	 */
	int join(int index1, int index2);
}
