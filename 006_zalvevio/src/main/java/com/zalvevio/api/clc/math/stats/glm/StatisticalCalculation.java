package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
 *
 * Enum containing calculation rules used during generation of statistical results.
 *
 *
 */
public enum StatisticalCalculation {

	WALD {
		/**
		 *
		 * @param gene
		 * @param factor
		 * @param groupOfInterest
		 * @return The p-value for the coefficient of the group defined by the factor and groupOfInterest parameter
		 */
		@Override
		double getPvalue(TagSpecificInfoContainer gene, Factor factor, Group groupOfInterest) {

			// Coefficients are evaluated at the refined dispersion of the alternative model.
			List<GlmCoefficient> coefficients = gene.getAlternativeHypothesisSolver().getCoefficients(gene.getAlternativeHypothesisDispersionRefined());
			GlmCoefficient coefficient = gene.findCoefficient(factor, groupOfInterest, coefficients);

			return coefficient.getpValueNonZero();

		}

		@Override
		double getLog2FoldChange(TagSpecificInfoContainer gene, Factor factor, List<Group> groupList, Group groupOfInterest, Group baselineGroup) {
			return gene.calculateLog2FoldChange(factor, groupOfInterest, baselineGroup);
		}

		@Override
		double getMaxGroupMeans(TagSpecificInfoContainer gene, Factor factor, Map<Group, List<Integer>> samplesOfGroups, Group groupOfInterest, Group baselineGroup) {
			double interestMean = gene.getMean(groupOfInterest, samplesOfGroups);
			double baselineMean = gene.getMean(baselineGroup, samplesOfGroups);
			return Math.max(interestMean, baselineMean);
		}
	},
	LIKELIHOOD_RATIO {
		/**
		 * The argument for group of interest is ignored.
		 *
		 * @param gene
		 * @param factor
		 * @param groupOfInterest - unused
		 * @return The p-value of the likelihood ratio test of the full model against the null model
		 */
		@Override
		double getPvalue(TagSpecificInfoContainer gene, Factor factor, Group groupOfInterest) {
			double alternativeHypothesisDispersionRefined = gene.getAlternativeHypothesisDispersionRefined();

			GlmSolver alternativeHypothesisSolver = gene.getAlternativeHypothesisSolver();
			double[] observationWeights = alternativeHypothesisSolver.getObservationWeights();
			double h1LogLikelihood = alternativeHypothesisSolver.calculateTotalLogLikelihood(alternativeHypothesisDispersionRefined);
			GlmSolver nullHypothesisSolver = gene.getNullHypothesisSolver();
			// The null solver takes the alternative model's observation weights, and both use the
			// same dispersion, so the two log-likelihoods differ only in the model. This call
			// changes the null solver's state.
			nullHypothesisSolver.setObservationWeights(observationWeights);
			double h0LogLikelihood = nullHypothesisSolver.calculateTotalLogLikelihood(alternativeHypothesisDispersionRefined);

			// Statistic is 2 * (h1 - h0). Degrees of freedom are the number of groups minus one,
			// so 3 groups give 2. The p-value is the upper tail. A factor with a single group
			// gives 0 degrees of freedom, which ChiSquaredDistribution rejects.
			double likelihoodRatio = -2 * (h0LogLikelihood - h1LogLikelihood);
			ChiSquaredDistribution chiSquared = new ChiSquaredDistribution(factor.getGroups().size() - 1);
			return 1 - chiSquared.cumulativeProbability(likelihoodRatio);
		}

		// Checks every pair i < j and keeps the largest absolute log2 fold change, reported as the
		// later group vs. the earlier one; ties keep the first pair found. With fewer than two
		// groups, or all changes zero, it returns 0 and adds no annotation.
		@Override
		double getLog2FoldChange(TagSpecificInfoContainer gene, Factor factor, List<Group> groupList, Group groupOfInterest, Group baselineGroup) {
			double logFoldChange = 0;
			Pair<Group, Group> currentComparison = null;
			for (int i = 0; i < groupList.size() - 1; i++) {
				for (int j = i + 1; j < groupList.size(); j++) {
					Group groupI = groupList.get(i);
					Group groupJ = groupList.get(j);
					double currentFoldChange = gene.calculateLog2FoldChange(factor, groupJ, groupI);

					if (Math.abs(currentFoldChange) > Math.abs(logFoldChange)) {
						logFoldChange = currentFoldChange;
						currentComparison = Pair.of(groupJ, groupI);
					}
				}
			}
			if (currentComparison != null) {
				gene.addAnnotation("Largest fold change", currentComparison.left().getName() + " vs. " + currentComparison.right().getName());
			}
			return logFoldChange;
		}

		@Override
		double getMaxGroupMeans(TagSpecificInfoContainer gene, Factor factor, Map<Group, List<Integer>> samplesOfGroups, Group groupOfInterest, Group baselineGroup) {
			return factor.getGroups().stream()
					.mapToDouble(x
							-> gene.getMean(x, samplesOfGroups))
					.max()
					.getAsDouble();
		}
	};

	/**
	 * @param gene            The Tag and associated information
	 * @param factor          The factor being tested
	 * @param groupOfInterest The group for which contrasts are performed
	 * @return p-value for the specified combination of factor and group of interest
	 */
	abstract double getPvalue(TagSpecificInfoContainer gene, Factor factor, Group groupOfInterest);

	abstract double getLog2FoldChange(TagSpecificInfoContainer gene, Factor factor, List<Group> groupList, Group groupOfInterest, Group baselineGroup);

	abstract double getMaxGroupMeans(TagSpecificInfoContainer gene, Factor factor, Map<Group, List<Integer>> samplesOfGroups, Group groupOfInterest, Group baselineGroup);
}
