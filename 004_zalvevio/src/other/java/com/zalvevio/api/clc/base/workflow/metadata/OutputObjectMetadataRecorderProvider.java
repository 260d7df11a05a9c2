package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * The purpose of this class is to provide an implementation of {@link OutputObjectMetadataRecorder}.
 * If no such implementation is found, the provided implementation is an instance of
 * {@link NullOutputObjectMetadataRecorder#NULL_INSTANCE}.
 */
public class OutputObjectMetadataRecorderProvider {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataBuilderProvider.class);
  /**
   * Only the first failed load is logged; later failures return the null recorder without logging.
   */
  private static boolean alreadyWarned = false;

  public static OutputObjectMetadataRecorder newProvider() {
    String implementationClassName = "com.zalvevio.progene.base.workflow.metadata.OutputObjectMetadataRecorderImpl";
    
    try {
      // Looks the class up by name through the plugin class loader, so this class has no
      // compile-time dependency on it.
      Class<?> cls = Class.forName(implementationClassName, true, ApplicationContext.PLUGIN_CLASS_LOADER);
      Constructor<?> ctor = cls.getDeclaredConstructor();
      // Lets a non-public no-argument constructor be used.
      ctor.setAccessible(true);
      OutputObjectMetadataRecorder recorder = (OutputObjectMetadataRecorder) ctor.newInstance();
      return recorder;
    } catch (ReflectiveOperationException ex) {
      if (! alreadyWarned) {
        LOGGER.error("Error instantiating " + implementationClassName, ex);
        alreadyWarned = true;
      }
    }
    
    // Reached when the class, its no-argument constructor or the constructor call fails.
    return NullOutputObjectMetadataRecorder.NULL_INSTANCE;
  }
}
