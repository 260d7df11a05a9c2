/*
 * Builds algorithm instances for the two factory methods it overrides: each method hands the given
 * application context to a new extract-annotations or sample-clustering algorithm and returns it,
 * keeping no state between calls.
 */
package com.zalvevio.main.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.main.base.algo.MainAlgoFacade;
import com.zalvevio.main.base.algo.experiment.HierarchicalClusteringOfSamplesAlgo;
import com.zalvevio.main.base.algo.extract_annotations.ExtractAnnotationsAlgo;

/**
 * Entry point to all algorithms contributed by Main.Base
 * 
 */
public class MainAlgoFacadeImpl extends MainAlgoFacade
{

	@Override
	public Algo createExtractAnnotationsAlgo(final ApplicationContext environment)
	{
		return new ExtractAnnotationsAlgo(environment);
	}

	@Override
	public Algo createHierarchicalClusteringOfSamplesAlgo(final ApplicationContext environment)
	{
		return new HierarchicalClusteringOfSamplesAlgo(environment);
	}

}
