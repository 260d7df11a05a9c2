/*
 * Gives one shared instance that builds primer trim and primer-dimer trim handler factories from
 * their argument objects; the instance is made once, at class initialisation, by reflection.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.logging.ClcLogger;

public abstract class PrimerTrimFacade {
    private static final PrimerTrimFacade INSTANCE = createInstance();

    /**
     * Retrieve the singleton instance.
     *
     * @return The facade.
     */
    public static PrimerTrimFacade getInstance() {
        return INSTANCE;
    }

    private static PrimerTrimFacade createInstance() {
        String className = "com.zalvevio.algorithms.localalignment.primertrim.m";
        try {
            return (PrimerTrimFacade) Class.forName(className).newInstance();
        } catch (Exception ex) {
            ClcLogger.Core.error(String.format("Problem instantiating '%s'", className), ex);
            return null;
        }
    }

    public abstract PrimerTrimHandlerFactory getPrimerTrimHandlerFactory(
            PrimerTrimHandlerFactoryArguments args);

    public abstract PrimerDimerTrimHandlerFactory getPrimerDimerTrimHandlerFactory(PrimerDimerTrimHandlerFactoryArguments args);

}
