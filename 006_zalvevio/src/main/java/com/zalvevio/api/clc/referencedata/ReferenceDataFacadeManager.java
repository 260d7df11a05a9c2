package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Class for instantiating implementations of the internal reference data facade.
 * <p>
 * In this class no direct references to the internal implementation is made
 * so it can fail gracefully (=throw an {@code IllegalStateException}) when the
 * implementation is not available.
 */
public class ReferenceDataFacadeManager {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ReferenceDataFacadeManager");
    private static ReferenceDataFacade instance;
    private static Exception instantiationException;
    
    static {
        // The implementation is named only as a string, so this class loads without it. If loading
        // fails, instance stays null.
        String className = "com.zalvevio.genomics.referencedata.ReferenceDataFacadeImpl";
        try {
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // The constructor may be non-public, so access is forced.
            constructor.setAccessible(true);
            instance = (ReferenceDataFacade) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // The static initializer runs once, so the cause is kept for reporting on every later
            // call.
            instantiationException = e;
            LOGGER.debug("Error instantiating " + className, e);
        } 
    }
    
    public static boolean isReferenceDataFacadeAvailable() {
        return instance != null;
    }

    /**
     * Throws instead of returning null when no implementation was loaded.
     */
    public static ReferenceDataFacade getReferenceDataFacade() throws IllegalStateException {
        if (instance == null) {
            if (instantiationException != null) {
                throw new IllegalStateException("The reference data facade could not be instantiated; reason back then: " + instantiationException.getMessage(), instantiationException);
            } else {
                throw new IllegalStateException("The reference data facade could not be instantiated");
            }
        }
        return instance;
    }
}
