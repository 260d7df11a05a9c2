package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
 * Methods for calculating statistics from the full and reduced models. These calculations differ between
 * statistical tests.
 *
 *
 * @see TagSpecificInfoContainer
 */
public enum StatisticalCalculation {

    /**
     * Uses Wald test for calculation of p-value.
     * The max group mean is the max of the means of two groups to be compared.
     *
     */
    WALD {
        // Takes the p-value of the given group's coefficient in the full model fitted at its
        // refined dispersion. The group needs a coefficient of its own, because findCoefficient
        // returns null for a group that has none.
        @Override
        double getPvalue(TagSpecificInfoContainer container, Factor factor, Group group) {
            // calculate the Wald p-value
            return container.findCoefficient(factor, group, container.getAlternativeHypothesisSolver().
                    getCoefficients(container.getAlternativeHypothesisDispersionRefined())).getpValueNonZero();
        }

        @Override
        double getLog2FoldChange(TagSpecificInfoContainer container, Factor factor,
                                 List<Group> groups, Group g1, Group g2) {
            // Only g1 and g2 are used and the groups list is ignored. A positive result means g1
            // lies above g2.
            return container.calculateLog2FoldChange(factor, g1, g2);
        }

        @Override
        double getMaxGroupMeans(TagSpecificInfoContainer container, Factor factor,
                                Map<Group, List<Integer>> sampleIndexMap, Group g1, Group g2) {
            // Means come from the expression measure held by the container, not from the fitted
            // model.
            return Math.max(container.getMean(g1, sampleIndexMap), container.getMean(g2, sampleIndexMap));
        }
    },

    /**
     * Uses likelihood ratio test for calculation of p-value.
     * The max group Mean the max of all means of the factor.
     *
     *
     */
    LIKELIHOOD_RATIO {
        @Override
        double getPvalue(TagSpecificInfoContainer container, Factor factor, Group group) {

            // calculate likelihood ratio
            double logLikelihood = container.getAlternativeHypothesisSolver().
                    calculateTotalLogLikelihood(container.getAlternativeHypothesisDispersionRefined());
            // The reduced model is evaluated at the full model's refined dispersion, so both
            // likelihoods share one dispersion and differ only in their coefficients.
            double logLikelihoodReduced = container.getNullHypothesisSolver().
                    calculateTotalLogLikelihood(container.getAlternativeHypothesisDispersionRefined());

            // This is the deviance difference 2 * (full - reduced). It is non-negative whenever
            // the full model fits at least as well as the reduced one.
            double nstats = -2.0 * (logLikelihoodReduced - logLikelihood);
            // get p-value
            ChiSquaredDistribution csd = new ChiSquaredDistribution(factor.getGroups().size() - 1);
            // Upper tail with (number of groups - 1) degrees of freedom. For example, 3 groups and
            // a statistic of 5.99 give a p-value of about 0.05.
            return 1.0 - csd.cumulativeProbability(nstats);
        }

        @Override
        double getLog2FoldChange(TagSpecificInfoContainer container, Factor factor,
                                 List<Group> groups, Group g1, Group g2) {
            // iterate over groups and get the largest fold change
            // the log2FoldChange variable is updated to be the largest fold change
            double log2FoldChange = 0;

            Pair<Group, Group> groupPair = null;
            // Visits every unordered pair once, so 4 groups give 6 pairs.
            for (int i = 0; i < groups.size() - 1; i++) {
                for (int j = i + 1; j < groups.size(); j++) {
                    // one group will be group number i
                    // and the other will be group number j
                    final Group group1 = groups.get(i);
                    final Group group2 = groups.get(j);
                    // Arguments are (later, earlier), so the sign reads as group j relative to
                    // group i.
                    double tmpLog2FoldChange = container.calculateLog2FoldChange(factor, group2, group1);
                    // The comparison is strict, so ties keep the first pair found. If every pair's
                    // change is 0, groupPair stays null and no annotation is added.
                    if (Math.abs(tmpLog2FoldChange) > Math.abs(log2FoldChange)) {
                        log2FoldChange = tmpLog2FoldChange;
                        // The pair keeps the argument order, so "left vs. right" in the annotation
                        // matches the sign of the result.
                        groupPair = Pair.of(group2, group1);
                    }
                }
            }
            // if log2 fold change undefined (i.e. only one biological group) we keep it at it's default of 0
            if (groupPair != null) {
                // Each call appends a new entry and nothing removes earlier ones.
                container.addAnnotation("Largest fold change", groupPair.left().getName() + " vs. " +
                                        groupPair.right().getName());
            }

            return log2FoldChange;
        }

        @Override double getMaxGroupMeans(TagSpecificInfoContainer container, Factor factor, Map<Group, List<Integer>> sampleIndexMap, Group g1, Group g2) {

            // g1 and g2 are ignored here. getAsDouble throws NoSuchElementException if the factor
            // has no groups.
            return factor.getGroups().stream().mapToDouble(g -> container.getMean(g, sampleIndexMap)).max().getAsDouble();
        }
    };

    /**
     * Retrieve the prob value for this tag given a factor and a group
     *
     * @param container container object for data of this Tag
     * @param factor
     * @param group
     * @return the p-value
     */
    abstract double getPvalue(TagSpecificInfoContainer container, Factor factor, Group group);

    /**
     * Calculate the log2 fold change.
     * <p>
     * This depends on which test is selected. WALD uses the two given groups.
     * LIKELIHOOD_RATIO uses the largest fold change over all pairs of groups in the factor.
     *
     * @param container container object for data of this Tag
     * @param factor
     * @param groups   all the groups in the factor
     * @param g1       one of the groups that the fold change will be calculated between
     * @param g2       the other group that the fold change will be calculated between
     * @return the log2 fold change between two groups
     */
    abstract double getLog2FoldChange(TagSpecificInfoContainer container, Factor factor, List<Group> groups, Group g1,
                                      Group g2);

    /**
     * Get the max group means. The means of (a) one of the two groups
     * compared  or (b) the max mean of the whole factor
     *
     * @param container      container object for data of this Tag
     * @param factor
     * @param sampleIndexMap
     * @param g1             one of the two groups that the maximum mean will be based on
     * @param g2             the other of the two groups that the maximum mean will be based on
     * @return
     */
    abstract double getMaxGroupMeans(TagSpecificInfoContainer container, Factor factor, Map<Group, List<Integer>> sampleIndexMap, Group g1, Group g2);
}
