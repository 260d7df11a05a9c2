/*
 * Measures pairwise overlap of clonotype sources with a weighted Jaccard similarity and stores 1
 * minus it as a distance. computeSimilarities fills an n by n matrix by calling
 * computeJaccardSimilarity once per unordered pair, then wraps the matrix and the source list in a
 * private implementation that maps sources back to rows by list position. The similarity uses
 * stored per-clonotype frequencies when both sources have them and count over total fractions
 * otherwise.
 */
package com.zalvevio.api.genomics.base.immune.compare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JaccardSimilaritiesComputer {

    public static ImmuneRepertoireSimilarities computeSimilarities(final List<? extends ComparableClonotypesSource> clonotypesSources) {

        final int n = clonotypesSources.size();
        // Only the upper triangle is computed and each value is mirrored, so distances[i][j]
        // equals distances[j][i] and the diagonal is 0; an empty list gives a 0 by 0 matrix.
        final double[][] distances = new double[n][n];

        for (int i = 0; i < n; i++) {
            for (int j = i; j < n; j++) {
                if (i == j) {
                    distances[i][j] = 0;
                } else {
                    final ComparableClonotypesSource first = clonotypesSources.get(i);
                    final ComparableClonotypesSource second = clonotypesSources.get(j);

                    double s = computeJaccardSimilarity(first, second);
                    // Example: a similarity of 0.176 stores 0.824 in both cells; sources with no
                    // shared keys get distance 1.
                    distances[i][j] = 1 - s;
                    distances[j][i] = 1 - s;
                }
            }
        }

        return new ImmuneRepertoireSimilaritiesImpl(clonotypesSources, distances);
    }

    /**
     * Copies each clonotype's key into a list; repeated keys are kept here and collapse later when
     * the keys go into sets.
     */
    private static Collection<ComparableClonotypeKey> getKeys(final Collection<? extends ComparableClonotype> clonotypes) {
        final Collection<ComparableClonotypeKey> result = new ArrayList<>(clonotypes.size());
        for (ComparableClonotype clonotype : clonotypes) {
            result.add(clonotype.getKey());
        }
        return result;
    }

    public static double computeJaccardSimilarity(final ComparableClonotypesSource x, final ComparableClonotypesSource y) {

        final long xTotalReadCount = x.getTotalCount();
        final long yTotalReadCount = y.getTotalCount();
        // A source with zero total count shares nothing, so the similarity is 0 and the distance
        // 1; this also keeps the count branch from dividing by zero.
        if (xTotalReadCount == 0 || yTotalReadCount == 0) {
            return 0;
        }

        final Collection<? extends ComparableClonotype> xClonotypes = x.getClonotypes();
        final Collection<? extends ComparableClonotype> yClonotypes = y.getClonotypes();

        final Collection<ComparableClonotypeKey> xKeys = getKeys(xClonotypes);
        final Collection<ComparableClonotypeKey> yKeys = getKeys(yClonotypes);

        // The intersection keeps only keys present in both sources, in x's order; y's keys go into
        // a HashSet so each retainAll lookup is a hash lookup.
        final Set<ComparableClonotypeKey> intersection = new LinkedHashSet<>(xKeys);
        final Set<ComparableClonotypeKey> yKeysSet = new HashSet<>(yKeys);

        intersection.retainAll(yKeysSet);

        // Frequencies are used only when both sources provide them; if either lacks them, both
        // sides are converted from counts so they share one scale.
        final boolean allClonotypesHaveFreqs = x.hasFrequencies() && y.hasFrequencies();

        // Example with counts: x has A=60 and B=40 (total 100), y has A=30 and C=70 (total 100);
        // only A is shared, so sumOfMin = min(0.6, 0.3) = 0.3 and the similarity is 0.3 / 1.7 ≈
        // 0.176.
        final double sumOfMin =
                allClonotypesHaveFreqs
                        ? getSumOfMinFromFrequencies(x, y, intersection)
                        : getSumOfMinFromCounts(x, y, intersection, xTotalReadCount, yTotalReadCount);

        // Weighted Jaccard: sum of minima over sum of maxima, where the maxima sum to 2 - sumOfMin
        return sumOfMin / (2 - sumOfMin);
    }

    private static double getSumOfMinFromFrequencies(ComparableClonotypesSource x, ComparableClonotypesSource y, Set<ComparableClonotypeKey> intersection) {
        double sumOfMin = 0;
        for (ComparableClonotypeKey key : intersection) {
            // The stored frequency is divided by 100, treating it as a percentage so the minima
            // are fractions on the same scale as count over total.
            double xFreq = x.getClonotype(key).getFrequency() / 100.0;
            double yFreq = y.getClonotype(key).getFrequency() / 100.0;
            double minFreq = Math.min(xFreq, yFreq);
            sumOfMin += minFreq;
        }
        return sumOfMin;
    }

    private static double getSumOfMinFromCounts(ComparableClonotypesSource x, ComparableClonotypesSource y, Set<ComparableClonotypeKey> intersection, final long xTotalReadCount, final long yTotalReadCount) {
        double sumOfMin = 0;
        for (ComparableClonotypeKey key : intersection) {
            // Casting to double before dividing keeps the fraction; long division would truncate
            // every value below 1 to 0. Totals are nonzero here because of the earlier check.
            double xFreq = (double) x.getClonotype(key).getCount() / xTotalReadCount;
            double yFreq = (double) y.getClonotype(key).getCount() / yTotalReadCount;
            double minFreq = Math.min(xFreq, yFreq);
            sumOfMin += minFreq;
        }
        return sumOfMin;
    }

    private static class ImmuneRepertoireSimilaritiesImpl implements ImmuneRepertoireSimilarities {

        /**
         * Held without copying; each source's position in this list is its row and column in
         * distances.
         */
        private final List<? extends ComparableClonotypesSource> clonotypesSources;
        private final double[][] distances;

        public ImmuneRepertoireSimilaritiesImpl(final List<? extends ComparableClonotypesSource> clonotypesSources, final double[][] distances) {
            this.clonotypesSources = clonotypesSources;
            this.distances = distances;
        }

        @Override
        public double getDistance(final ComparableClonotypesSource lhs, final ComparableClonotypesSource rhs) throws IllegalArgumentException {

            final int lhsIndex = indexOf(lhs);
            final int rhsIndex = indexOf(rhs);
            return distances[lhsIndex][rhsIndex];
        }

        /**
         * Positions come from List.indexOf, which matches by equals and returns the first match; a
         * source not in the list raises IllegalArgumentException instead of indexing with -1.
         */
        private int indexOf(final ComparableClonotypesSource clonotypesSource) {
            final int index = clonotypesSources.indexOf(clonotypesSource);
            if (index < 0) {
                throw new IllegalArgumentException("Unexpected clonotype source " + clonotypesSource);
            }
            return index;
        }
    }

}
