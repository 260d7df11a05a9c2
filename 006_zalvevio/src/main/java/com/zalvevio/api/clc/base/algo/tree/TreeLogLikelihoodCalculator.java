/*
 * Declares the contract of a calculator that scores a PhyloTree against an Alignment or a Sequence
 * array, and joins the ProgressMeasurable and LogLikelihoodCalculator contracts. Callers set the
 * tree and the data through the setters, then read the overall log-likelihood, per-pattern
 * likelihoods at a given distance, or values that include rate variation. The doExpMax methods and
 * the expMaxClear, expMaxAdd and expMaxUpdate steps expose an iterative refinement. Rate
 * categories, the gamma parameter, propagators and square-root factors are configured and read
 * through paired setters and getters.
 */
package com.zalvevio.api.clc.base.algo.tree;

import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Map;

public interface TreeLogLikelihoodCalculator extends ProgressMeasurable, LogLikelihoodCalculator {
	public void setTree(PhyloTree tree);

	public PhyloTree getTree();

	public void setAlignment(Alignment alignmnet);

	public void setSequences(Sequence[] sequences);

	public Alignment getAlignment();

	public Sequence[] getSequences();

	public State[] inititalizeStates(int length);

	public double getLogLikelihood();

	public double getLikelihood(int patternIndex, double distance);

	public double getLogLikelihood(double distance);

	public double getLogLikelihoodIncludingRateVariation();

	/**
	 * The annotation silences an IDE inspection that reports a parameter receiving the same value
	 * at every call site.
	 */
	@SuppressWarnings("SameParameterValue") public void doExpMax(int maxIterations, int treeOptimKind) throws InterruptedException;

	/**
	 * The three flags choose whether the alignment, the gamma parameter and the model are also
	 * updated during the iterations; both forms declare InterruptedException, so a long run can be
	 * stopped by interrupting its thread.
	 */
	public void doExpMax(int maxIterations, int treeOptimKind, boolean updateAlignment,
			boolean updateGamma, boolean updateModel) throws InterruptedException;

	public void expMaxClear();

	public void expMaxAdd();

	public void expMaxUpdate(int position);

	public void expMaxUpdate(int position, boolean patternsOnly, boolean again);

	public TreeCalculator getTreeCalculator();

	public int getAlphaSize();

	public int getAlignmentLength();

	public double[] getGlobalWaitCounts();

	public Map<Pattern, PatternAndAlignmentPositionProvider> getPatternNumberToAlignmentPosition();

	public Map<String, Integer> getIdToIndex();

	public double getGammaDistributionParameter();

	public boolean isUseRateVariation();

	public boolean isEstimateGammaParameter();

	public boolean isEstimateModelParameters();

	public int getRateCategories();

	public void setSqrtFactors();

	public void setPropagators(Propagator[] propagators);

	public void setUseDifferentRates(boolean useDifferentRates);

	public void setRateCategories(int rateCategories);

	public void setOptimizeGammaParameter(boolean optimizeGammaParameter);

	public void setEstimateSubstitutionRateParameters(boolean estimateSubstitutionRateParameters);

	public void setGammaDistributionParameter(double gammaDistributionParameter);

	public double getEstimatedGammaDistributionParameter();

	/**
	 * Returned as a four-level nested array, and paired with setSqrtFactors, which takes no
	 * arguments.
	 */
	public double[][][][] getSqrtFactors();

	public Propagator[] getPropagators();
}
