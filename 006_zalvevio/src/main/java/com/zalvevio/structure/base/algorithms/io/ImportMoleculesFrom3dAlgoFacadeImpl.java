/*
 * Supplies new instances of the 3D molecule import algorithm through the facade type.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom3dAlgoFacade;

/**
 * 
 * Facade creating the algorithm for importing molecules from a file.
 */

public class ImportMoleculesFrom3dAlgoFacadeImpl extends ImportMoleculesFrom3dAlgoFacade
{

    // Constructor
    // ----------------------------------------------------------------------
    public ImportMoleculesFrom3dAlgoFacadeImpl() {
    }

    // Implementation of the Facade
    // ----------------------------------------------------------------------

    @Override
    public Algo createImportMoleculesFrom3dAlgo(final ApplicationContext context) {
        // Each call builds a fresh algorithm bound to the given context; no instance is cached.
        return new ImportMoleculesFrom3dAlgo(context);
    }

}
