package com.zalvevio.api.structure.base.matching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tools for permutating things. The class caches mappings for previously used values so that the actual mapping
 * generation algorithm does not need to be particularly fast.
 * <p/>
 * Access to the cache is synchronized.
 */
public final class PermutationTools
{
    private PermutationTools()
    {
        // This only fails when assertions are enabled; the private constructor already prevents
        // outside instantiation.
        assert false;
    }

    private static class Pair
    {
        int first;
        int second;

        Pair(int first, int second)
        {
            this.first = first;
            this.second = second;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + first;
            result = prime * result + second;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Pair other = (Pair) obj;
            if (first != other.first)
                return false;
            if (second != other.second)
                return false;
            return true;
        }
    }

    /**
     * The cache of computed mappings
     */
    private static Map<Pair, List<int[]>> mappingsCache = new HashMap<Pair, List<int[]>>();

    /**
     * Thread safe access to the permutation cache.
     *
     * @param count The length of int[] that will be genereted for each instance. Each value is in the range
     *              <pre>[0;maxMapping[</pre>
     * @param maxMapping The maximum mapping number for the permutations
     *
     * @return A list of permutation pattern, or null if count is larger than maxMapping.
     */
    public static synchronized List<int[]> getPermutations(int count, int maxMapping)
    {
        // The whole lookup and any generation run under the class lock, so two threads never fill
        // the same key twice.
        Pair key = new Pair(count, maxMapping);
        if (!mappingsCache.containsKey(key))
        {
            // A null result for count > maxMapping is cached as well. Cached lists and their
            // arrays are handed out shared.
            mappingsCache.put(key, getMappings(count, maxMapping));
        }
        return mappingsCache.get(key);
    }

    /**
     * Builds every ordered selection of count distinct values from 0 to maxMapping-1, giving
     * maxMapping!/(maxMapping-count)! arrays. For (2, 3) the result is [0,1], [0,2], [1,0], [1,2],
     * [2,0], [2,1].
     */
    private static List<int[]> getMappings(int count, int maxMapping)
    {
        if (count > maxMapping)
            return null; // Return null to indicate that it is not possible (rather than wrap with an exception)

        if (count == 1)
        {
            // Quick path.
            List<int[]> subPermutations = new ArrayList<int[]>(maxMapping);
            for (int i = 0; i < maxMapping; i++)
            {
                subPermutations.add(new int[] { i });
            }
            return subPermutations;
        }
        else
        {
            List<int[]> subPermutations;
            List<int[]> permutations = new ArrayList<int[]>();
            for (int i = 0; i < maxMapping; i++)
            {
                // This is regenerated for each i rather than once, because the loop below shifts
                // the sub-permutation arrays in place. Reusing them would carry over shifts from
                // earlier values of i.
                subPermutations = getMappings(count - 1, maxMapping - 1);
                for (int[] subPermutation : subPermutations)
                {
                    // Shift the sub-permutation values >= i up by one and prepend i
                    int[] pre = new int[subPermutation.length + 1];
                    pre[0] = i;
                    for (int j = 0; j < subPermutation.length; j++)
                    {
                        // Skipping the value i keeps the entries distinct. The sub-results for (1,
                        // 2) are [0] and [1], which become [1] and [2] when i is 0.
                        if (subPermutation[j] >= i)
                        {
                            subPermutation[j]++;
                        }
                        pre[j + 1] = subPermutation[j];
                    }
                    permutations.add(pre);
                }
            }
            return permutations;
        }
    }
}
