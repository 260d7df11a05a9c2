/*
 * Loads the combiner class by name through the plugin class loader, using its no-argument
 * constructor made accessible even if it is not public. The first reflective failure is logged
 * with its cause. Every failure, logged or not, returns
 * NullWorkflowResultMetadataCombiner.NULL_INSTANCE.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Provides an implementation of {@link WorkflowResultMetadataCombiner}.
 * If no such implementation is found, {@link NullWorkflowResultMetadataCombiner#NULL_INSTANCE} is returned.
 */
public class WorkflowResultMetadataCombinerProvider {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataCombinerProvider.class);
  /**
   * This field belongs to this class alone, so combiner failures are logged independently of
   * builder failures in the other provider.
   */
  private static boolean alreadyWarned = false;

  public static WorkflowResultMetadataCombiner newCombiner() {
    String implementationClassName = "com.zalvevio.progene.base.workflow.metadata.WorkflowResultMetadataCombinerImpl";
    try {
      Class<?> cls = Class.forName(implementationClassName, true, ApplicationContext.PLUGIN_CLASS_LOADER);
      Constructor<?> ctor = cls.getDeclaredConstructor();
      ctor.setAccessible(true);
      WorkflowResultMetadataCombiner combiner = (WorkflowResultMetadataCombiner) ctor.newInstance();
      return combiner;
    } catch (ReflectiveOperationException ex) {
      if (! alreadyWarned) {
        LOGGER.error("Error instantiating " + implementationClassName, ex);
        alreadyWarned = true;
      }
    }
    
    return NullWorkflowResultMetadataCombiner.NULL_INSTANCE;
  }

}
