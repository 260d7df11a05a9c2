/*
 * Facade implementation whose only job is constructing the molecule import algorithm for a given
 * application context; it keeps no state and returns a new instance on every call.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dAlgoFacade;

public class ImportMoleculesFrom1d2dAlgoFacadeImpl extends ImportMoleculesFrom1d2dAlgoFacade {
    
    public ImportMoleculesFrom1d2dAlgoFacadeImpl() {
    }
    
    @Override
    public Algo createImportMoleculesFrom1d2dAlgo(ApplicationContext context) {
        return new ImportMoleculesFrom1d2dAlgo(context);
    }
}
