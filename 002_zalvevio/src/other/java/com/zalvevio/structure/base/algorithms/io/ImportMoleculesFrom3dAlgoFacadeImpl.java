/*
 * Implements ImportMoleculesFrom3dAlgoFacade by returning a new Import3dMolecules algorithm, built
 * with the given application context, on each call.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom3dAlgoFacade;

public class ImportMoleculesFrom3dAlgoFacadeImpl extends
		ImportMoleculesFrom3dAlgoFacade {

	public static final int UNOBFUSCATED = 0;

	public Algo createImportMoleculesFrom3dAlgo(ApplicationContext applicationContext) {
		return new Import3dMolecules(applicationContext);	
	}

}
