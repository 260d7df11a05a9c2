package com.zalvevio.api.clc.util.datastructures;

/**
 * A class representing an equivalence relation using inverse trees.
 * The trees represents the elements in one equivalence class by using pointers to
 * the (a) father of the element. At the root we will point to the root, making it the
 * (a) canonical representant for the equivalence class.
 * When performing a canonical operation, the inverse tree is updated to point directly
 * to the root, making it a fast operation.
 */
public final class InverseTreesEquivalenceRelation implements EquivalenceRelation
{
	/**
	 * Holds the canonical representant for each element.
	 */
    private final int[]	canonicals;
	/**
	 * Holds the size of each tree starting at a given element.
	 * Needed for optimal performance when unions are performed.
	 */
    private final int[] treeSizes;
	/**
	 * Holds the number of different classes.
	 */
    private int classCount;

	/**
	 * Constructs and initializes the equivalence relation for elements in the
	 * range [0 - n[ . Initially there are n different classes.
	 */
    public InverseTreesEquivalenceRelation(int n)
	{
        // n = 0 is allowed and gives an empty relation on which every lookup fails.
        try
        {
            if (n < 0) throw new IllegalArgumentException("n must be non-negative, was: " + n);

            canonicals = new int[n];

            treeSizes = new int[n];

            for (int i = 0; i < n; i++)
            {
                canonicals[i] = i;

                treeSizes[i] = 1;
            }

            classCount = n;
        }
        catch (IllegalArgumentException e)
        {
            throw passException(e);
        }
    }

	/**
	 * Finds the canonical element for both t and s and makes a comparison between
	 * these.
	 */
    @Override
    public boolean areEquivalent(int t, int s)
    {
        try
        {
    		return getCanonical(t) == getCanonical(s);
        }
        catch (IllegalArgumentException e)
        {
            throw passException(e);
        }
	}

	/**
	 * <b>Verifies that t is in the range of this relation.</b><br>
	 * <br>
	 *  During search updates entries, so all entries are pointing at the root
	 * of the tree that they belong to.
	 */
    @Override
    public int getCanonical(int t)
    {
        try
        {
            // Out-of-range t raises IndexOutOfBoundsException, which is not an
            // IllegalArgumentException, so the catch below does not intercept it.
            if (t < 0 || canonicals.length <= t) throw new IndexOutOfBoundsException("index " + t + " is out of bounds [0.." + canonicals.length + "[");

            // Path compression: the recursion returns the root, and each entry on the path is
            // pointed straight at it. Union by size keeps tree depth, and so recursion depth,
            // logarithmic in n.
            if (canonicals[t] != t) canonicals[t] = getCanonical(canonicals[t]);

            return canonicals[t];
        }
        catch (IllegalArgumentException e)
        {
            throw passException(e);
        }
    }

    @Override
    public int getClassSize(int t)
    {
        // Only root entries of treeSizes stay current; a former root keeps a stale size after a
        // join, so the lookup goes through the canonical.
        return treeSizes[getCanonical(t)];
    }

    @Override
    public int getClassCount()
    {
		return classCount;
	}

	/**
	 * Joins the classes of t and s by attaching the smaller tree to the root
	 * of the larger one, and returns the canonical of the joined class.
	 *
	 * <b>Verifies that t and s are in the domain of this relation!</b>
	 */
    @Override
    public int join(int t, int s)
	{
        int ti, si;

        try
        {
            // Both lookups also compress paths; joining already equivalent elements returns before
            // classCount changes.
            ti = getCanonical(t);
            si = getCanonical(s);

            // The roots are the same then return canonical.
            if (ti == si) return ti;

            // The number of classes is decreased.
            --classCount;

            // Union by size; on a tie ti goes under si. Example: in a fresh relation join(0, 1)
            // points 0 at 1, sets treeSizes[1] to 2 and returns 1.
            if (treeSizes[ti] > treeSizes[si])
            {
                // Update the tree pointers.
                canonicals[si] = ti;
                // Update the tree size, adding the smaller tree.
                treeSizes[ti] += treeSizes[si];
                // Return the canonical for the joined tree.
                return ti;
            }
            else
            {
                // Update the tree pointers.
                canonicals[ti] = si;
		        // Update the tree size, adding the smaller tree.
                treeSizes[si] += treeSizes[ti];
                // Return the canonical for the joined tree.
                return si;
            }
		}
		catch (IllegalArgumentException e)
        {
            throw passException(e);
        }
	}

    private static IllegalArgumentException passException(IllegalArgumentException e)
    {
        // Returns e unchanged, so the catch blocks rethrow the original exception.
        return e;
    }
}
