/*
 * Implements ImportMoleculesFrom1d2dAlgoFacade by returning a new AbstractMatchConsumer, built
 * with the given application context, on each call.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dAlgoFacade;

public class ImportMoleculesFrom1d2dAlgoFacadeImpl extends
		ImportMoleculesFrom1d2dAlgoFacade {

	public static final int UNOBFUSCATED = 0;

	public Algo createImportMoleculesFrom1d2dAlgo(ApplicationContext applicationContext) {
		return new AbstractMatchConsumer(applicationContext);
	}

}
