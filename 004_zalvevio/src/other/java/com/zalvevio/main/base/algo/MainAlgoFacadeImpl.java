/*
 * Supplies two algorithms for the facade, each method building a new instance bound to the given
 * application context.
 */
package com.zalvevio.main.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.main.base.algo.MainAlgoFacade;
import com.zalvevio.main.base.algo.experiment.HierarchicalSampleClustering;

public class MainAlgoFacadeImpl extends MainAlgoFacade
{
	
	public static final int UNOBFUSCATED = 0;
     public Algo createExtractAnnotationsAlgo( ApplicationContext context )
     {
          return new ExtractAnnotations( context );
     }
     public Algo createHierarchicalClusteringOfSamplesAlgo( ApplicationContext context )
     {
          return new HierarchicalSampleClustering( context );
     }
}
