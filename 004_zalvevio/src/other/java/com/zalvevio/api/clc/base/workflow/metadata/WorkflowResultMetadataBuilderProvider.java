/*
 * Loads the builder class by name through the plugin class loader and calls its one-argument
 * constructor with the given callback. If any reflective step fails, the error is logged on the
 * first failure only, and NullWorkflowResultMetadataBuilder.NULL_INSTANCE is returned.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowResultMetadataBuilderProvider {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataBuilderProvider.class);
  /**
   * Static and shared by every call, so later failures return the fallback without logging again.
   */
  private static boolean alreadyWarned = false;

  public static WorkflowResultMetadataBuilder newBuilder(WorkflowResultMetadataBuilder.Callback callback) {
    String implementationClassName = "com.zalvevio.progene.base.workflow.metadata.WorkflowResultMetadataBuilderImpl";
    
    try {
      Class<?> cls = Class.forName(implementationClassName, true, ApplicationContext.PLUGIN_CLASS_LOADER);
      Constructor<?> ctor = cls.getDeclaredConstructor(WorkflowResultMetadataBuilder.Callback.class);
      // Lets a non-public constructor be used.
      ctor.setAccessible(true);
      WorkflowResultMetadataBuilder builder = (WorkflowResultMetadataBuilder) ctor.newInstance(callback);
      return builder;
    } catch (ReflectiveOperationException ex) {
      if (! alreadyWarned) {
        LOGGER.error("Error instantiating " + implementationClassName, ex);
        alreadyWarned = true;
      }
    }
    
    return NullWorkflowResultMetadataBuilder.NULL_INSTANCE;
  }
}
