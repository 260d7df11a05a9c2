/*
 * Declares a tree calculator that reports progress: it runs a whole algorithm or a single run over
 * sampled pattern indices, computes modifications and applies a chosen configuration to the
 * current tree, then exposes the optimized tree, its log likelihood and a transition/transversion
 * ratio.
 */
package com.zalvevio.api.base.algo.tree;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.clc.base.algo.tree.ConfigurationAndScoreHolder;
import com.zalvevio.api.clc.base.algo.tree.Pattern;
import com.zalvevio.api.clc.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Map;

public interface PhyMlCalculator extends ProgressMeasurable {
  public void runAlgorithm() throws CloneNotSupportedException, InterruptedException;
  /**
   * Like runAlgorithm, this can throw CloneNotSupportedException and InterruptedException, which
   * callers must catch or declare.
   */
  public void doSinglePhyMlRun(int i, int[] samplePatternIndices, Activity act) throws CloneNotSupportedException, InterruptedException;
  public void setNodes();
  public void applyModificationsToCurrentTree(ConfigurationAndScoreHolder bestConf);
  public void computeAllModifications() throws InterruptedException;
  public void computeAllModifications(Activity act) throws InterruptedException;
  public int getSingleBranchIterations();
  public ReversibleRatePropagator[][] getChildPropagators();
  /**
   * Takes a map of the same type that
   * TreeLogLikelihoodCalculator.getPatternNumberToAlignmentPosition returns.
   */
  public void setPatternNumberToAlignmentPosition(Map<Pattern,PatternAndAlignmentPositionProvider> patternNumberToAlignmentPosition);
  public PhyloTree getOptimizedTree();
  public double getOptimizedLogLikelihood();
  public double getTransitionTransversionRatio();
}
