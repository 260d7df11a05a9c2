/*
 * Loads one implementation class of WorkflowCreateFacade by name through the plugin class loader,
 * once, when this class is initialized, and getInstance then returns that same object on every
 * call. If a reflective step fails, the error is logged and the null-object facade is used
 * instead.
 */
package com.zalvevio.api.clc.base.workflow.create;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * @see WorkflowCreateFacade
 */
public class WorkflowCreateFacadeManager {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowCreateFacadeManager.class);

    private static WorkflowCreateFacade instance;

    static {
        String className = "com.zalvevio.progene.base.workflow.channel.create.WorkflowCreateFacadeImpl";

        try {
            // Passing true runs the loaded class's static initializers now, inside this try.
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);

            // Ensure constructor is accessible.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // Allows a no-argument constructor that is not public to be used.
            constructor.setAccessible(true);

            // Instantiate
            instance = (WorkflowCreateFacade) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating " + className, e);
            // Callers still get a usable facade after a failed load, so they need no null check
            // for this case.
            instance = NullWorkflowCreateFacade.NULL_INSTANCE;
        }
    }

    public static WorkflowCreateFacade getInstance() {
        return instance;
    }
}
