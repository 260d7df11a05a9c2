/*
 * Holds the process-wide WorkflowExporterFactory, chosen once when this class is initialized. A
 * fixed implementation class is loaded through the plugin class loader and built with its
 * no-argument constructor. If reflection fails, the error is logged and the NULL factory is used,
 * so exports then do nothing.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public final class WorkflowExporterFactoryManager {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowExporterFactoryManager.class);

  private static WorkflowExporterFactory instance;

  static {
    final String className = "com.zalvevio.progene.base.workflow.export.DefaultWorkflowExporterFactory";
    try {
      Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      // Allows the constructor to be called even if it is not public.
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
