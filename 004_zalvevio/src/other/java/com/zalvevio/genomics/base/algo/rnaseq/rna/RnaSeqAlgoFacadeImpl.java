/*
 * Supplies the RNA-Seq algorithm by returning a new RnaSeqAnalysis bound to the given application
 * context.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqAlgoFacade;

public class RnaSeqAlgoFacadeImpl extends RnaSeqAlgoFacade {

	//******************************************************
	//CONSTANTS
	//******************************************************

	public static final int UNOBFUSCATED = 0;

	//******************************************************
	//PUBLIC METHODS
	//******************************************************

	public Algo createRnaSeqAlgo(ApplicationContext appContext) {

		// Each call builds a new instance; nothing is cached.
		return new RnaSeqAnalysis(appContext);

	}

}
