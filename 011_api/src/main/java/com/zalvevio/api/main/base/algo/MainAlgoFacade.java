/*
 * Keeps a single, process-wide facade that is created when the class loads, by reflectively
 * calling the no-argument constructor of the implementation class named in a string. Callers reach
 * the two algorithm factory methods through getInstance.
 */
package com.zalvevio.api.main.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

/**
 * A facade and factory for main algorithm classes that have separate specifications and implementations.
 */
public abstract class MainAlgoFacade {

   private static final MainAlgoFacade INSTANCE = createInstance();

   private static MainAlgoFacade createInstance() {
      try {
         return (MainAlgoFacade) Class.forName("com.zalvevio.main.base.algo.MainAlgoFacadeImpl").getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         ClcLogger.Core.error("Problem instantiating 'com.zalvevio.main.base.algo.MainAlgoFacadeImpl'", e);
         // If loading fails, the error is logged and INSTANCE stays null for the life of the
         // class, so every later getInstance call returns null and is never retried.
         return null;
      }
   }

   public static MainAlgoFacade getInstance() {
      return INSTANCE;
   }

   public abstract Algo createExtractAnnotationsAlgo(ApplicationContext context);

   public abstract Algo createHierarchicalClusteringOfSamplesAlgo(ApplicationContext context);

}
