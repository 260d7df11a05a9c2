package com.zalvevio.genomics.base.combinedvariantcaller.util;

import org.apache.commons.math3.util.FastMath;
import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.map.primitive.IntIntMap;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;

public final class MannWhitneyUtil {

    /**
     * Calculates the normalized Mann-Whitney U
     *
     * @param valueMap1 the first map from value to count.
     * @param valueMap2 the second map from value to count.
     * @return the normalized Mann-Whitney U value: ~N(0,1)
     */
    public static final double calcMannWhitneyZ(IntIntMap valueMap1, IntIntMap valueMap2) {
        IntSet keys1 = valueMap1.keySet();
        IntSet keys2 = valueMap2.keySet();
        MutableIntSet uniqueKeys = new IntHashSet(keys1.size() + keys2.size());
        uniqueKeys.addAll((IntIterable) keys1);
        uniqueKeys.addAll((IntIterable) keys2);

        double sumRank1 = 0;
        int n1 = 0;
        int n2 = 0;
        // Keys are visited in ascending order so ranks grow monotonically; a key absent from one
        // map contributes count 0.
        for (int i : uniqueKeys.toSortedArray()) {
            long valuesSeenSoFar = n1 + n2;
            final int countsIn1 = valueMap1.get(i);
            final int countsIn2 = valueMap2.get(i);
            // Tied values share the mean rank: 3 values already seen and 2+1 at this key give
            // ranks 4,5,6, averaging 3 + (3+1)/2 = 5.
            double averageRank = valuesSeenSoFar + (countsIn1 + countsIn2 + 1) / 2.0;
            n1 += countsIn1;
            n2 += countsIn2;
            sumRank1 += averageRank * countsIn1;
        }

        // Normal approximation of U
        final double u1 = sumRank1 - (n1 * (n1 + 1.0) / 2.0);
        // Widened to long so large counts do not overflow int.
        long n1n2prod = (long) n1 * n2;
        double eU = n1n2prod / 2.0;
        // If either map is empty, varU is 0 and u1 - eU is 0, so the result is NaN.
        double varU = (n1n2prod * (n1 + n2 + 1)) / 12.0;
        final double z1 = (u1 - eU) / FastMath.sqrt(varU);
        return z1;
    }

}
