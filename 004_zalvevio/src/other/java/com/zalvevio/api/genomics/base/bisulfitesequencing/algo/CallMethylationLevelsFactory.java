/*
 * Gives access to one process-wide factory for methylation-level calling algorithms and their
 * parameter interpreters. The concrete subclass is loaded by name through reflection when this
 * class is initialised, and getInstance hands it out.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public
abstract
class CallMethylationLevelsFactory
{

   /**
    * Created once during class initialisation; it stays null for the whole run if loading failed.
    */
   private static final CallMethylationLevelsFactory INSTANCE = createInstance();

   private static
   String getDefaultClassName()
   {
      return "com.zalvevio.genomics.base.bisulfitesequencing.algo.c";
   }

   private static
   CallMethylationLevelsFactory createInstance()
   {
      String className = getDefaultClassName();
      // The thread's context class loader is used, so the implementation must be visible to it.
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      try
      {
         // Needs a no-argument constructor, and the loaded class must extend this factory or the
         // cast fails.
         return (CallMethylationLevelsFactory)Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException reflectiveOperationException)
      {
         ClcLogger.Core.error("Problem instantiating 'com.zalvevio.genomics.base.bisulfitesequencing.algo.CallMethylationLevelsAlgoFactory'", reflectiveOperationException);
      }
      return null;
   }

   public static
   CallMethylationLevelsFactory getInstance()
   {
      // Returns null when creation failed, so callers must handle that case.
      return INSTANCE;
   }

   public abstract
   Algo createCallMethylationLevelsAlgo(ApplicationContext applicationContext);

   public abstract
   AlgoParametersInterpreter createCallMethylationLevelsParametersInterpreter(AlgoParameters parameters);

}
