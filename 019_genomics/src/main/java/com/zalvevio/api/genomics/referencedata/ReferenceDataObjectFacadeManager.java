/*
 * Loads one facade implementation by reflection when this class is initialized and hands it out as
 * a shared instance. A reflective failure is stored and logged rather than rethrown, so this class
 * still loads and the error shows up on each getInstance call.
 */
package com.zalvevio.api.genomics.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class ReferenceDataObjectFacadeManager
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ReferenceDataObjectFacadeManager.class);

    private static ReferenceDataObjectFacade instance;
    private static Exception instantiationException;

    static {
        final String className = "com.zalvevio.genomics.referencedata.ReferenceDataObjectFacadeImpl";
        try {
            // Loads the class through the plugin class loader and runs its static initialization.
            final Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            final Constructor<?> constructor = clazz.getDeclaredConstructor();
            // Allows the no-argument constructor to be called even when it is not public.
            constructor.setAccessible(true);
            instance = (ReferenceDataObjectFacade) constructor.newInstance();
        } catch (final ReflectiveOperationException e) {
            instantiationException = e;
            LOGGER.error("Error instantiating " + className, e);
        }
    }

    public static ReferenceDataObjectFacade getInstance()
    {
        if (instance == null)
        {
            // Attaches the stored reflective failure as the cause.
            throw new IllegalStateException("The reference data object facade could not be instantiated", instantiationException);
        }
        return instance;
    }
}
