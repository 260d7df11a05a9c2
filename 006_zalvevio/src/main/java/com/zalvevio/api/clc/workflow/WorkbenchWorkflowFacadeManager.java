/*
 * Loads a workflow facade implementation by class name through the plugin class loader, once,
 * while this class initialises, and keeps it in a static field. getFacade returns that object, or
 * throws IllegalStateException if loading failed; the failure's cause appears only in the log.
 */
package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Managed access to a workbench workflow facade.
 */
public class WorkbenchWorkflowFacadeManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkbenchWorkflowFacadeManager.class);

    private static WorkbenchWorkflowFacade instance;

    static {
        String className = "com.zalvevio.progene.workflow.WorkbenchWorkflowFacadeImpl";
        try {
            // Any reflective failure, such as a missing class, no no-argument constructor or a
            // constructor that throws, is caught below and leaves instance null.
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            instance = (WorkbenchWorkflowFacade)constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating " + className, e);
        }
    }

    public static WorkbenchWorkflowFacade getFacade() {
        // Loading is never retried, so after a failed load every call throws.
        if(instance == null) {
            throw new IllegalStateException("Could not access facade");
        }
        return instance;
    }
}
