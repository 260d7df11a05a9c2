/*
 * Interface for a maximum likelihood tree calculator whose progress can be measured. It runs the
 * search, either whole or as single runs that fill a statistics array, and applies the best scored
 * modification to the current tree. It also exposes the child rate propagators, takes a map from
 * each pattern to its alignment position and count, and reports the optimized tree, its log
 * likelihood and the transition/transversion ratio.
 */
package com.zalvevio.api.clc.base.algo.tree;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Map;

public interface PhyMlCalculator extends ProgressMeasurable {

    void runAlgorithm() throws CloneNotSupportedException, InterruptedException;

    void doSinglePhyMlRun(int numberOfRuns, int[] statistics, Activity workflowActivity) throws CloneNotSupportedException, InterruptedException;

    void setNodes();

    void applyModificationsToCurrentTree(ConfigurationAndScoreHolder bestModification);

    void computeAllModifications() throws InterruptedException;

    void computeAllModifications(Activity workflowActivity) throws InterruptedException;

    int getSingleBranchIterations();

    ReversibleRatePropagator[][] getChildPropagators();

    void setPatternNumberToAlignmentPosition(Map<Pattern, PatternAndAlignmentPositionProvider> patternNumberToAlignmentPosition);

    PhyloTree getOptimizedTree();

    double getOptimizedLogLikelihood();

    double getTransitionTransversionRatio();

}
