/*
 * Holds one shared PrimerTrimFacade that is loaded by class name through reflection when the class
 * initializes. Callers get it from getInstance and ask it for primer-trim and primer-dimer-trim
 * handler factories.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.logging.ClcLogger;

public abstract class PrimerTrimFacade {

    private static final PrimerTrimFacade INSTANCE = createInstance();
    
    private static PrimerTrimFacade createInstance() {
        String className = "com.zalvevio.algorithms.localalignment.primertrim.m";
        try {
            Class _cls = Class.forName(className);
            return  (PrimerTrimFacade) _cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any failure to find or construct the class is logged and then swallowed, so INSTANCE
            // becomes null and getInstance returns null from then on.
            ClcLogger.Core.error(String.format("Problem instantiating '%s'", className), e);
        }
        return null;
    }
    
    public static  PrimerTrimFacade getInstance() {
        return INSTANCE;
    }

    public abstract PrimerTrimHandlerFactory getPrimerTrimHandlerFactory(PrimerTrimHandlerFactoryArguments arguments);

    public abstract PrimerDimerTrimHandlerFactory getPrimerDimerTrimHandlerFactory(PrimerDimerTrimHandlerFactoryArguments arguments);

}
