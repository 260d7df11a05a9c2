/*
 * Provides one process-wide factory for the multiplex-by-tag algorithm. The implementation class
 * is loaded by name through the current thread's context class loader when this class initialises.
 * If that fails, the error is logged and getInstance returns null.
 */
package com.zalvevio.api.gene.base.algo.multiplex;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class MultiPlexByTagFactory {
  private final static MultiPlexByTagFactory INSTANCE = createInstance();

  private static MultiPlexByTagFactory createInstance() {
    String name = "com.zalvevio.genomics.base.algo.multiplex.MultiPlexByTagAlgoFactory";
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    try {
      return (MultiPlexByTagFactory) Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      ClcLogger.Core.error("Problem instantiating '" + name + "'", e);
      return null;
    }
  }

  public static MultiPlexByTagFactory getInstance() {
    return INSTANCE;
  }

  public abstract Algo createMultiPlexByTagAlgo(ApplicationContext context);
}
