/*
 * Creates an output-object metadata recorder by loading a fixed implementation class through the
 * plugin class loader and calling its no-argument constructor reflectively. Any reflective failure
 * is logged at most once, and the shared null recorder is returned instead, so callers always
 * receive a usable recorder.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class OutputObjectMetadataRecorderProvider {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataBuilderProvider.class);

  /**
   * Set after the first failure so later failures return the null recorder without logging again.
   */
  private static boolean alreadyWarned = false;

  public static OutputObjectMetadataRecorder newProvider() {

    String className = "com.zalvevio.progene.base.workflow.metadata.OutputObjectMetadataRecorderImpl";
    try {
      Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);

      Constructor<?> constructor = clazz.getDeclaredConstructor();
      // Allows the constructor to be called even when it is not public.
      constructor.setAccessible(true);
      OutputObjectMetadataRecorder instance = (OutputObjectMetadataRecorder) constructor.newInstance();
      return instance;
    }
    catch(ReflectiveOperationException e) {
      if(!alreadyWarned) {
        LOGGER.error("Error instantiating " + className, e);
        alreadyWarned = true;
      }
      return NullOutputObjectMetadataRecorder.NULL_INSTANCE;
    }
  }
}
