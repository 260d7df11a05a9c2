package com.zalvevio.api.clc.base.taxonomy;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Facade for accessing taxonomy structures such as taxonomy sources
 * and taxonomy formatters.
 */
public class TaxonomyFacadeManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TaxonomyFacadeManager");

    private static TaxonomyFacade instance;
    private static Exception instantiationException;
    static {
        // The implementation is loaded by name through the plugin class loader, so this class has
        // no compile-time dependency on it.
        String className = "com.zalvevio.base.taxonomy.TaxonomyFacadeImpl";
        try {
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // This allows a non-public no-argument constructor to be used.
            constructor.setAccessible(true);
            instance = (TaxonomyFacade) constructor.newInstance();
        } catch (ReflectiveOperationException ex) {
            // The failure is kept so that every later call can report the original cause. Loading
            // is tried only once, when this class initialises.
            instantiationException = ex;
            LOGGER.error("Error instantiating "+className, ex);
        }
    }

    /**
     * Returns a standard taxonomy facade or throws an exception if no such
     * can be provided.
     *
     * @return a taxonomy facade
     * @throws IllegalStateException if a taxonomy facade could not be provided
     */
    public static TaxonomyFacade getTaxonomyFacade() {
        // A failed load is permanent: every call throws until the class is loaded again.
        if (instance == null) {
            if (instantiationException != null) {
                throw new IllegalStateException("The taxonomy facade could not be instantiated; reason back then: "+instantiationException.getMessage(), instantiationException);
            } else {
                throw new IllegalStateException("The taxonomy facade could not be instantiated");
            }
        } else {
            return instance;
        }
    }
}
