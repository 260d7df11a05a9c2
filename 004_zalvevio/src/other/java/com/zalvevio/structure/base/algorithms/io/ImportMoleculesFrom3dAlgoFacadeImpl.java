/*
 * Implements ImportMoleculesFrom3dAlgoFacade by returning a new Import3dMoleculesAlgo built with
 * the given application context; the factory holds no state.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom3dAlgoFacade;

public class ImportMoleculesFrom3dAlgoFacadeImpl extends ImportMoleculesFrom3dAlgoFacade {


    public Algo createImportMoleculesFrom3dAlgo(ApplicationContext appContext) {
        return new Import3dMoleculesAlgo(appContext);
    }

    public static final int UNOBFUSCATED = 0;

}
