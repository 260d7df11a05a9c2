/*
 * Holds one process-wide facade, created in the static initializer. The initializer loads a named
 * implementation class through the plugin class loader and calls its no-argument constructor
 * reflectively. If any reflective step fails, the error is logged and the null facade is used in
 * its place.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowTransformationFacadeManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowTransformationFacadeManager.class);
    private static WorkflowTransformationFacade instance;

    static {
        String classToInstantiate = "com.zalvevio.progene.base.workflow.control.WorkflowTransformationFacadeImpl";

        try {
            // Passing true initializes the class as it loads, with the plugin loader making plugin
            // classes reachable.
            Class<?> c = Class.forName(classToInstantiate, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            Constructor<?> ctor = c.getDeclaredConstructor();
            // Allows the constructor to be called even if it is not public.
            ctor.setAccessible(true);
            instance = (WorkflowTransformationFacade) ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating " + classToInstantiate, e);
            instance = NullWorkflowTransformationFacade.NULL_INSTANCE;
        }
    }

    public static WorkflowTransformationFacade getInstance() {
        return instance;
    }
}
