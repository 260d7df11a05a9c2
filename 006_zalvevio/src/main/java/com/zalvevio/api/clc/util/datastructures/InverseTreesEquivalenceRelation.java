package com.zalvevio.api.clc.util.datastructures;

/**
 * an equivalence relation based on merging inverse trees
 * 
 */
public final class InverseTreesEquivalenceRelation implements EquivalenceRelation
{

	/** canonicals[e] = canonical, parent or self */
	private final int[] canonicals;

	/** treeSizes[e] = |class| if e is canonical */
	private final int[] treeSizes;

	private int classCount;

	/**
	 * initializes a new relation with n elements
	 * */
	public InverseTreesEquivalenceRelation(int n)
	{
		if (n < 0)
		{
			throw new IllegalArgumentException("n must be non-negative, was: " + n);
		}
		canonicals = new int[n];
		treeSizes = new int[n];
		// mark everything as self-references
		for (int i = 0; i < n; i++)
		{
			canonicals[i] = i;
			treeSizes[i] = 1;
		}
		classCount = n;
	}

	/**
	 * checks whether index1 and index2 are in the same equivalence class, i.e. have equal
	 * {@link #getCanonical(int)}.
	 */

	public boolean areEquivalent(int index1, int index2)
	{
		return getCanonical(index1) == getCanonical(index2);
	}

	/**
	 * returns the canonical representative for index's equivalence class
	 */

	public int getCanonical(int index)
	{
		if (index < 0 || canonicals.length <= index)
		{
			throw new IndexOutOfBoundsException("index " + index + " is out of bounds [0.." + canonicals.length + "[");
		}
		if (canonicals[index] != index)
		{
			// path compression: point directly at the canonical element
			canonicals[index] = getCanonical(canonicals[index]);
		}
		return canonicals[index];
	}

	/** get the size of equivalence class index is a member of **/
	public int getClassSize(int index)
	{
		return treeSizes[getCanonical(index)];
	}

	/** get the number of equivalence classes, i.e. the number of canonical representatives **/
	public int getClassCount()
	{
		return classCount;
	}

	/** joins the equivalence class of index1 and index2 into one class, and returns its canonical element **/
	public int join(int index1, int index2)
	{
		final int can1 = getCanonical(index1);
		final int can2 = getCanonical(index2);

		// already in the same equivalence class
		if (can1 == can2)
		{
			return can1;
		}
		// Only reached when two distinct classes merge, so classCount stays equal to the number of
		// canonicals.
		--classCount;

		// The smaller tree goes under the larger; on equal sizes can1 goes under can2. treeSizes
		// is only kept up to date at canonical elements.
		if (treeSizes[can1] > treeSizes[can2])
		{
			canonicals[can2] = can1;
			treeSizes[can1] += treeSizes[can2];
			return can1;
		} else
		{
			canonicals[can1] = can2;
			treeSizes[can2] += treeSizes[can1];
			return can2;
		}
	}

}
