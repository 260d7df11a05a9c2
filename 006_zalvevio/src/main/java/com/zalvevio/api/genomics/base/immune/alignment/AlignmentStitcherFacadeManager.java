/*
 * Holds a single process-wide AlignmentStitcherFacade, created by reflection through the plugin
 * class loader when this class is initialized.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class AlignmentStitcherFacadeManager {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AlignmentStitcherFacadeManager");
    private static AlignmentStitcherFacade instance;

    static {
        // The implementation is looked up by name, so this module does not depend on it at compile
        // time; a reflective failure is only logged and leaves instance null.
        String className = "com.zalvevio.genomics.base.immune.clonotype.alignment.AlignmentStitcherFacadeImpl";
        try {
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            instance = (AlignmentStitcherFacade) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating " + className, e);
        }
    }

    /**
     * Throws IllegalStateException if static initialization could not create the implementation,
     * giving callers a clear error instead of a null.
     */
    public static AlignmentStitcherFacade getAlignmentStitcherFacade() {
        if (instance == null) {
            throw new IllegalStateException("Could not access alignment stitcher");
        }

        return instance;
    }
}
