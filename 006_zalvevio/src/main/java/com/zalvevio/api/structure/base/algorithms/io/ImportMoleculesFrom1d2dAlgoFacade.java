/*
 * Gives callers one reflectively created implementation whose only job here is building the Algo
 * returned by createImportMoleculesFrom1d2dAlgo for a given ApplicationContext.
 */
package com.zalvevio.api.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class ImportMoleculesFrom1d2dAlgoFacade {

    private static ImportMoleculesFrom1d2dAlgoFacade createInstance() {
        try {
            // The cast is outside the caught exceptions, so a loaded class that does not extend
            // this type throws ClassCastException and fails class initialization instead of
            // yielding null.
            return (ImportMoleculesFrom1d2dAlgoFacade) Class.forName("com.zalvevio.structure.base.algorithms.io.ImportMoleculesFrom1d2dAlgoFacadeImpl")
                    .newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.structure.base.algorithms.io.ImportMoleculesFrom1d2dAlgoFacadeImpl'", ex);
            return null;
        }
    }
    private static final ImportMoleculesFrom1d2dAlgoFacade INSTANCE = createInstance();

    public static final ImportMoleculesFrom1d2dAlgoFacade getInstance() {
        return INSTANCE;
    }

    public abstract Algo createImportMoleculesFrom1d2dAlgo(final ApplicationContext context);

}
