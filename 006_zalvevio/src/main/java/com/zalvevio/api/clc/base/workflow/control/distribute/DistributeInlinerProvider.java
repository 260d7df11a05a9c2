/*
 * Supplies a DistributeInliner by loading a named implementation class through the plugin class
 * loader and calling its no-argument constructor reflectively. The class is loaded and a new
 * instance is built on every call. If reflection fails, the caller gets the shared
 * NullDistributeInliner instance instead of an exception.
 */
package com.zalvevio.api.clc.base.workflow.control.distribute;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class DistributeInlinerProvider {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, DistributeInlinerProvider.class);

    /**
     * Static flag, so the error is logged on the first failure only, while later failures still
     * return the null instance silently.
     */
    private static boolean alreadyWarned = false;

    public static DistributeInliner getDistributeInliner() {
        String className = "com.zalvevio.progene.base.workflow.control.distribute.DistributeInlinerImpl";
        try {
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // Makes the constructor callable even when it is not public.
            constructor.setAccessible(true);
            DistributeInliner instance = (DistributeInliner) constructor.newInstance();
            return instance;
        } catch (ReflectiveOperationException e) {
            if (!alreadyWarned) {
                LOGGER.error("Error instantiating " + className, e);
                alreadyWarned = true;
            }
            // A workflow passed to this fallback comes back unchanged.
            return NullDistributeInliner.NULL_INSTANCE;
        }
    }
    
    
}
