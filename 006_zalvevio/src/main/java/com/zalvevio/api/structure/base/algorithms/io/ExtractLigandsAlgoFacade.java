/*
 * Looks up an implementation by its fully qualified class name once, during class initialization,
 * and shares it through getInstance. Callers then ask it for an Algo bound to an
 * ApplicationContext, or for a check of input objects against a target.
 */
package com.zalvevio.api.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class ExtractLigandsAlgoFacade {

    private static ExtractLigandsAlgoFacade createInstance() {
        try {
            return (ExtractLigandsAlgoFacade) Class.forName("com.zalvevio.structure.base.algorithms.io.ExtractLigandsAlgoFacadeImpl")
                    .newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.structure.base.algorithms.io.ExtractLigandsAlgoFacadeImpl'", ex);
            return null;
        }
    }
    /**
     * Set once; every later call returns this same object, or null if loading failed.
     */
    private static final ExtractLigandsAlgoFacade INSTANCE = createInstance();

    public static final ExtractLigandsAlgoFacade getInstance() {
        return INSTANCE;
    }

    public abstract Algo createExtractLigandsAlgo(final ApplicationContext context);
    
    public abstract String validateAddingInput(ClcObject[] clcobjs, ClcObject target);

}
