/*
 * Gives lazy access to a single factory implementation, which is loaded by class name through
 * reflection and creates the SAM import algorithm.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class SamAlgoFactory {
  private static SamAlgoFactory instance = null;
  
  /**
   * The instance is created on the first call only. If reflection fails, the error is logged and
   * null is returned, and the next call tries again. There is no synchronization, so concurrent
   * first calls may each create an instance.
   */
  public static SamAlgoFactory getInstance() {
    if (instance == null) {
      try {
        Class<?> baseClass = Class.forName("com.zalvevio.genomics.base.algo.ngsimport.SamAlgoFactoryImpl");
        instance = (SamAlgoFactory) baseClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException ex) {
        ClcLogger.Core.error("Problem instantiating 'com.zalvevio.genomics.base.algo.ngsimport.SamAlgoFactoryImpl'", ex);
      }
    }
    return instance;
  }
  
  public abstract Algo createSamNgsImportAlgo(ApplicationContext context, SamReadMappingBuilderSupplier supplier);
}
