/*
 * Creates the single workflow exporter factory once, when the class is loaded. A static
 * initializer loads a named implementation class through the plugin class loader and calls its
 * no-argument constructor, even if that constructor is not public. If any reflective step fails,
 * the error is logged and the NULL factory is used instead, so getInstance never returns null.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public final class WorkflowExporterFactoryManager {

    private static final Logger LOGGER = ClcLogger.getLogger(
            ClcLogger.Core, WorkflowExporterFactoryManager.class
    );

    private static WorkflowExporterFactory instance;

    static {
        String className = "com.zalvevio.progene.base.workflow.export.DefaultWorkflowExporterFactory";
        try {
            Class<?> clazz = Class.forName(
                    className, true,
                    ApplicationContext.PLUGIN_CLASS_LOADER
            );
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance = (WorkflowExporterFactory) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating " + className, e);
            instance = WorkflowExporterFactory.NULL;
        }
    }

    public static WorkflowExporterFactory getInstance() {
        return instance;
    }


}
