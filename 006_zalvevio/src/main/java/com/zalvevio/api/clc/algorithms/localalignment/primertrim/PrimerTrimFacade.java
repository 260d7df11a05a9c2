/*
 * Provides a single process-wide facade that creates primer trim and primer-dimer trim handler
 * factories from their argument objects. The concrete class is loaded reflectively by name when
 * this class is initialised.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.logging.ClcLogger;

public abstract class PrimerTrimFacade {

    private static final PrimerTrimFacade INSTANCE = createInstance();

    private static PrimerTrimFacade createInstance() {
        final String className = "com.zalvevio.algorithms.localalignment.primertrim.PrimerTrimFacadeImpl";
        try {
            return (PrimerTrimFacade)Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            ClcLogger.Core.error(String.format("Problem instantiating '%s'", className), e);
            // Any failure to load or construct the class is logged and leaves INSTANCE null, so
            // getInstance returns null in that case.
            return null;
        }
    }

    public static PrimerTrimFacade getInstance() {
        return INSTANCE;
    }

    public abstract PrimerTrimHandlerFactory getPrimerTrimHandlerFactory(PrimerTrimHandlerFactoryArguments args);

    public abstract PrimerDimerTrimHandlerFactory getPrimerDimerTrimHandlerFactory(PrimerDimerTrimHandlerFactoryArguments args);

}
