/*
 * Implements ImportMoleculesFrom1d2dAlgoFacade by returning a new Molecules1d2dImportAlgo built
 * with the given application context; the factory holds no state.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dAlgoFacade;

public class ImportMoleculesFrom1d2dAlgoFacadeImpl extends ImportMoleculesFrom1d2dAlgoFacade {


    @Override
    public Algo createImportMoleculesFrom1d2dAlgo(ApplicationContext appContext) {
        return new Molecules1d2dImportAlgo(appContext);
    }

    public static final int UNOBFUSCATED = 0;

}
