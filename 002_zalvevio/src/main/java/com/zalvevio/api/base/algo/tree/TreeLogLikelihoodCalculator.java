/*
 * Declares a progress-reporting likelihood calculator for a phylogenetic tree over an alignment or
 * a sequence array. It takes a tree and data, plus settings for rate variation, rate categories,
 * the gamma parameter and which parameters to estimate. It returns log likelihoods and performs
 * the steps of the doExpMax and expMax methods. Its four-dimensional sqrt-factor array has the
 * type that ReversibleRatePropagator.setSqrtFactors accepts.
 */
package com.zalvevio.api.base.algo.tree;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.clc.base.algo.tree.LogLikelihoodCalculator;
import com.zalvevio.api.clc.base.algo.tree.Pattern;
import com.zalvevio.api.clc.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Map;

public interface TreeLogLikelihoodCalculator extends ProgressMeasurable, LogLikelihoodCalculator {

	  @Override
	  public void setTree (PhyloTree tree);

	  public PhyloTree getTree ();

	  @Override
	  public void setAlignment (Alignment a); 

	  @Override
	  public void setSequences(Sequence[] sequences);

	  public Alignment getAlignment ();
	  
	  public Sequence[] getSequences();

	  public State[] inititalizeStates (int length);
	  
	  @Override
	  public double getLogLikelihood ();
	  @Override
	  public double getLikelihood(int alnPos, double rate);
	  /**
	   * An overload that takes a gamma parameter value, alongside the no-argument form and the
	   * form that includes rate variation.
	   */
	  public double getLogLikelihood (double gammaA);
	  public double getLogLikelihoodIncludingRateVariation ();
	  
	  public void doExpMax (int i1, int i2) throws InterruptedException;

	  /**
	   * In this overload three flags choose whether rates, frequencies and the gamma parameter are
	   * updated; the two-int form takes no flags.
	   */
	  public void doExpMax (int i1, int i2, boolean updateRates, boolean updateFreqs, boolean updateGamma)   throws InterruptedException;;
	  
	  public void expMaxClear();
	  public void expMaxAdd();
	  public void expMaxUpdate(int pos);
	  public void expMaxUpdate(int pos, boolean updateRates, boolean updateFreqs);
	  public TreeCalculator getTreeCalculator();
	  public int getAlphaSize ();
	  public int getAlignmentLength();
	  public double[] getGlobalWaitCounts();
	  /**
	   * Returns the map type that PhyMlCalculator.setPatternNumberToAlignmentPosition accepts.
	   */
	  public Map<Pattern,PatternAndAlignmentPositionProvider> getPatternNumberToAlignmentPosition();
	  public Map<String,Integer> getIdToIndex();

	  public double getGammaDistributionParameter();
	  public boolean isUseRateVariation();
	  public boolean isEstimateGammaParameter();
	  public boolean isEstimateModelParameters();
	  public int getRateCategories();
	  public void setSqrtFactors();
	  public void setPropagators(Propagator []propagators);
	  
	  public void setUseDifferentRates(boolean useDifferentRates);
	  public void setRateCategories(int rateCategories);
	  public void setOptimizeGammaParameter(boolean optimizeGammaParameter);
	  public void setEstimateSubstitutionRateParameters(boolean estimateSubstitutionRateParameters);
	  public void setGammaDistributionParameter(double gammaDistributionParameter);

	  /**
	   * Declared separately from getGammaDistributionParameter, which pairs with
	   * setGammaDistributionParameter.
	   */
	  public double getEstimatedGammaDistributionParameter();
	  
	  public double[][][][] getSqrtFactors();

	  public Propagator[] getPropagators();

}
