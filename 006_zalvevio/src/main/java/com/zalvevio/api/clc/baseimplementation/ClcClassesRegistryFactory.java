/*
 * Loads the registry implementation by reflection once, when this class is initialized, and hands
 * out that single instance. A failure during loading is logged and kept, so every later
 * getInstance call rethrows it wrapped in IllegalStateException, while isAvailable just reports
 * false.
 */
package com.zalvevio.api.clc.baseimplementation;

import com.zalvevio.api.base.logging.ClcLogger;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class ClcClassesRegistryFactory {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ClcClassesRegistryFactory.class);

    private static final String CLASS_NAME = "com.zalvevio.baseimplementation.ClcClassesRegistryImpl";
    private static ClcClassesRegistry instance = null;
    private static Exception instantiateException;

    static {
        try {
            // Loading by name keeps this module free of any compile-time reference to the
            // implementation class, which must have a no-argument constructor.
            Class<?> clazz = Class.forName(CLASS_NAME);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            instance = (ClcClassesRegistry) constructor.newInstance();
        } catch (Exception e) {
            instantiateException = e;
            LOGGER.error("Failed to instantiate " + CLASS_NAME, e);
        }
    }

    public static ClcClassesRegistry getInstance()  {
        if (instantiateException != null) {
            throw new IllegalStateException("Failed to instantiate " + CLASS_NAME, instantiateException);
        }
        return instance;
    }

    public static boolean isAvailable() {
        return instance != null;
    }
}
