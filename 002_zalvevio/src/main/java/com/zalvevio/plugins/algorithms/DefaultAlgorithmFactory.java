/*
 * Supplies the free plugin's algorithm objects. Each factory method builds a new concrete
 * algorithm bound to the given workbench manager and returns it as the API interface type, so
 * callers never depend on the implementing classes. Tree construction and shuffling come from
 * classes in other packages, while statistics, reverse complement and join come from this package.
 */
package com.zalvevio.plugins.algorithms;

import com.zalvevio.algorithms.tree.TreeConstructionJob;
import com.zalvevio.api.free.algorithms.FreeAlgorithmFactory;
import com.zalvevio.api.free.algorithms.JoinSequencesAlgorithm;
import com.zalvevio.api.free.algorithms.ReverseComplementAlgorithm;
import com.zalvevio.api.free.algorithms.SequenceStatisticsAlgorithm;
import com.zalvevio.api.free.algorithms.ShuffleSequenceAlgorithm;
import com.zalvevio.api.free.algorithms.TreeConstructionAlgorithm;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.algorithms.shuffle.ShuffleSequenceAlgorithm2;

/**
 * Default plugin class for creating Free algorithms.
 */
public class DefaultAlgorithmFactory implements FreeAlgorithmFactory {
	@Override
	public TreeConstructionAlgorithm createTreeConstructionAlgorithm(WorkbenchManager wbmgr) {
		return new TreeConstructionJob(wbmgr);
	}

	@Override
	public ShuffleSequenceAlgorithm createShuffleSequenceAlgorithm(WorkbenchManager wbmgr) {
		return new ShuffleSequenceAlgorithm2(wbmgr);
	}

	@Override
	public SequenceStatisticsAlgorithm createSequenceStatisticsAlgorithm(
			WorkbenchManager wbmgr, boolean excludeSingleStrandedFilterOn, boolean excludeGapSymbolsOn, boolean countQuestionMarksOn) {
		// The three filter flags are not kept by the factory; they go straight into the statistics
		// wrapper, which passes them to the base statistics algorithm it builds.
		return new SequenceStatisticsAlgo(wbmgr, excludeSingleStrandedFilterOn, excludeGapSymbolsOn, countQuestionMarksOn);
	}

	@Override
	public ReverseComplementAlgorithm createReverseComplementAlgorithm(WorkbenchManager wbmgr) {
		return new ReverseComplementAlgo(wbmgr);
	}

	@Override
	public JoinSequencesAlgorithm createJoinSequencesAlgorithm(WorkbenchManager wbmgr) {
		return new JoinSequencesAlgo(wbmgr);
	}

}
