/*
 * Declares the factories the free algorithms come from: each method builds one algorithm (tree
 * construction, sequence shuffling, reverse complement or sequence joining) bound to the given
 * workbench manager.
 */
package com.zalvevio.api.free.algorithms;

import com.zalvevio.api.free.workbench.WorkbenchManager;

public interface FreeAlgorithmFactory
{
  TreeConstructionAlgorithm createTreeConstructionAlgorithm(WorkbenchManager workbenchManager);
  ShuffleSequenceAlgorithm createShuffleSequenceAlgorithm(WorkbenchManager workbenchManager);
  ReverseComplementAlgorithm createReverseComplementAlgorithm(WorkbenchManager workbenchManager);
  JoinSequencesAlgorithm createJoinSequencesAlgorithm(WorkbenchManager workbenchManager);
}
