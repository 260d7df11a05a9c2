/*
 * Holds the single WorkflowTransformationFacade, created once at class initialization by
 * reflectively loading an implementation class through the plugin class loader.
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
        String className = "com.zalvevio.progene.base.workflow.control.WorkflowTransformationFacadeImpl";

        try {
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);

            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // setAccessible allows a non-public no-argument constructor.
            constructor.setAccessible(true);

            instance = (WorkflowTransformationFacade) constructor.newInstance();

        } catch (ReflectiveOperationException ex) {
            LOGGER.error("Error instantiating " + className, ex);
            instance = NullWorkflowTransformationFacade.NULL_INSTANCE;
        }
    }

    public static WorkflowTransformationFacade getInstance() {
        return instance;
    }

}
