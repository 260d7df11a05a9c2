/*
 * Holds one implementation, created by reflection at class initialization, that builds the Algo
 * returned by createImportMoleculesFrom3dAlgo.
 */
package com.zalvevio.api.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class ImportMoleculesFrom3dAlgoFacade {

    /**
     * Declaring this before createInstance works because static methods exist before static fields
     * are initialized, so this initializer can call it during class loading.
     */
    private static final ImportMoleculesFrom3dAlgoFacade INSTANCE = createInstance();

    private static ImportMoleculesFrom3dAlgoFacade createInstance() {
        try {
            return (ImportMoleculesFrom3dAlgoFacade) Class.forName("com.zalvevio.structure.base.algorithms.io.ImportMoleculesFrom3dAlgoFacadeImpl")
                    .newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.structure.base.algorithms.io.ImportMoleculesFrom3dAlgoFacadeImpl'", ex);
            return null;
        }
    }

    public static final ImportMoleculesFrom3dAlgoFacade getInstance() {
        return INSTANCE;
    }

    /**
     * Called on the object from getInstance, which is null if loading failed.
     */
    public abstract Algo createImportMoleculesFrom3dAlgo(final ApplicationContext context);
}
